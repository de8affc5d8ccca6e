/*
 * Tests the online dialogs, with both the phone and the tests talking to one server process. The
 * tests set up server state through call() that the phone then reads, and check what the phone
 * sent the same way. Each test leaves the screen where the next expects it: a ends at the main
 * menu, while e leaves the submit result open for f. The rewritten JAD only takes effect if no
 * earlier test class in the run has started the emulator, since Emulator.start builds its host
 * once.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

/**
 * The online screens against the server stand-in (stubs/GameServer.java), which this class starts
 * on a free loopback port; the MIDlet runs from a copy of the JAD that points at it, with the
 * carrier code SPR. The tests run in name order: the first start signs in, the last stops the
 * stand-in.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OnlineTest {
    private static Process server;
    private static String url;
    private static GameScreen screen;

    @BeforeClass
    public static void startServerAndPointTheJadAtIt() throws Exception {
        // Binding port 0 lets the system pick a free port, which is released at once so the server
        // process can bind it.
        ServerSocket free = new ServerSocket(0);
        int port = free.getLocalPort();
        free.close();
        url = "http://127.0.0.1:" + port + "/";
        // The server is a single Java source file run directly by the running JDK's java launcher,
        // with the port as its argument.
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/GameServer.java", "" + port)
                .inheritIO().start();
        // Polls until the server accepts connections, for up to Emulator.waitUntil's 30 seconds.
        Emulator.waitUntil(() -> {
            try {
                new Socket("127.0.0.1", port).close();
                return true;
            } catch (IOException e) {
                return false;
            }
        });
        File jad = new File(System.getProperty("jad.file", "target/blocktower.jad"));
        File online = new File(jad.getParentFile(), "blocktower-online.jad");
        List<String> lines = Files.readAllLines(jad.toPath());
        String built = null;
        for (String line : lines) {
            // Eleven characters is the length of "Server-URL:", so built is the URL the JAD was
            // packaged with.
            if (line.startsWith("Server-URL:")) {
                built = line.substring(11).trim();
            }
        }
        FileWriter out = new FileWriter(online);
        for (String line : lines) {
            // Every occurrence of the packaged URL, not only the Server-URL line, is pointed at
            // the local server.
            out.write(line.replace(built, url) + "\n");
        }
        out.write("Carrier-Code: SPR\n");
        out.close();
        // Emulator.start reads this property to find the JAD to launch.
        System.setProperty("jad.file", online.getPath());
        // Only a payment lifts the trial, and nothing here confirms one: the test lifts it itself.
        GameCanvas.purchaseConfirmed = true;
        screen = Emulator.start();
    }

    @AfterClass
    public static void stopServer() {
        server.destroy();
    }

    @Test
    public void a_firstStartSignsInWithNameAndPassword() throws Exception {
        // Dialog 1 on first start, which the left soft key moves past.
        Emulator.waitUntil(() -> screen.currentDialog == 1);
        Emulator.key(Emulator.LEFT_SOFT);
        // The server knows no name for this phone yet: log in or play offline.
        Emulator.waitUntil(() -> screen.currentDialog == 24);
        Emulator.choose(0);
        assertEquals(25, screen.currentDialog);
        // Each keypad digit pressed once enters the first letter on its key, so 2, 3, 4 give
        // "adg". Likewise the password 56 below gives "jm", the pair test e signs in with.
        Emulator.type("234");
        assertEquals("adg", new String(screen.inputText));
        Emulator.key(Emulator.LEFT_SOFT);
        assertEquals(26, screen.currentDialog);
        Emulator.type("56");
        Emulator.key(Emulator.LEFT_SOFT);
        Emulator.waitUntil(() -> screen.currentDialog == 23);
        assertEquals("adg", new String(screen.menu.getItems()[0][0]));
        // The server itself must now hold the name the phone signed in with.
        assertEquals("adg", call("M7GetValue", 0, "nickname", null));
        Emulator.key(Emulator.LEFT_SOFT);
        Emulator.toMainMenu();
    }

    @Test
    public void b_topScoresListTheRankingsOfTheStoredScores() throws Exception {
        // Two requests from another client store bob's score of 700. The rankings must then show
        // bob first with 700.
        call("M7SignIn", 0, "bob", null);
        call("M7Submit", 1, "700", "bob");
        toOnlineMenu();
        Emulator.choose(0);
        Emulator.waitUntil(() -> screen.currentDialog == 34);
        assertEquals("1 bob", new String(screen.menu.getItems()[0][0]));
        assertEquals("700", new String(screen.menu.getItems()[0][1]));
        Emulator.key(Emulator.RIGHT_SOFT);
        assertEquals(35, screen.currentDialog);
    }

    @Test
    public void c_ratingIsSentAndThanked() throws Exception {
        toOnlineMenu();
        Emulator.choose(1);
        Emulator.choose(2);
        Emulator.waitUntil(() -> screen.currentDialog == 31);
        // Row text joins the item's lines with spaces. Row 1 opens the rating choices, and row 2
        // there gives the rating shown.
        assertEquals("You rated Block Tower: 8 - Very good Thank you!", row(0));
    }

    @Test
    public void d_gamePicksListTheServersGamesAndTheLobbyOpens() throws Exception {
        final List<String> said = new ArrayList<String>();
        // The lobby is opened as an address request, which the emulator reports as a message text.
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable t) {
                said.add(text);
            }
        });
        toOnlineMenu();
        Emulator.choose(3);
        Emulator.waitUntil(() -> screen.currentDialog == 37);
        // The game list is filled from the server's reply, in the server's order.
        assertEquals(GameBoardRenderer.operatorList.toString(), "[Block Tower Deluxe, Pocket Solitaire, Sky Racer]");
        Emulator.key(Emulator.RIGHT_SOFT);
        Emulator.choose(2);
        Emulator.waitUntil(() -> said.toString().contains(url + "lobby?game=blocktower"));
    }

    @Test
    public void e_scoreAfterALevelIsSubmitted() throws Exception {
        Emulator.key(Emulator.RIGHT_SOFT);
        // From the online menu back to the main menu and its row 2, the same row Emulator.newGame
        // uses to start a game.
        Emulator.choose(2);
        Emulator.key(Emulator.FIRE);
        Emulator.waitUntil(() -> screen.getMenuType() == 8);
        // Signed in, the level's end (reached with the cheat that completes it) offers the submit;
        // for SPR it sends the score at once.
        Emulator.type("#3738");
        // Menu 43 is the end-of-level screen offering the submit, reached after the SPR carrier
        // sends the score.
        Emulator.waitUntil(() -> screen.getMenuType() == 16 && screen.menu.menuId == 43);
        call("M7SignIn", 0, "adg", "jm");
        // Signing in again as adg/jm from outside reads back the score the phone stored for that
        // name.
        assertEquals("" + screen.players[0].score, call("M7GetValue", 0, "score", null));
    }

    @Test
    public void f_stoppedServerGivesAFailure() throws Exception {
        // waitFor makes sure the process has ended before the next submit tries to reach it.
        server.destroy();
        server.waitFor();
        // The results, then the next level.
        Emulator.key(Emulator.LEFT_SOFT);
        Emulator.waitUntil(() -> screen.currentDialog == 49);
        Emulator.key(Emulator.FIRE);
        Emulator.waitUntil(() -> screen.getMenuType() == 8 && screen.gamePhase == 3);
        Emulator.type("#3738");
        // The second level's submit cannot connect, so menu 44 shows the failure text instead of
        // 43.
        Emulator.waitUntil(() -> screen.getMenuType() == 16 && screen.menu.menuId == 44);
        assertEquals("Your score could not be sent. Please try again later.", row(0));
    }

    /**
     * Right soft key backs out until the main menu (dialog 5) is on show.
     */
    private static void toOnlineMenu() throws Exception {
        while (screen.currentDialog != 5) {
            Emulator.key(Emulator.RIGHT_SOFT);
        }
        // Row id 35 opens the online menu, dialog 35, the one test b's rankings return to.
        Emulator.choose(35);
    }

    /**
     * All lines of one list item joined with single spaces, for items whose text wraps over
     * several lines.
     */
    private static String row(int i) {
        StringBuilder text = new StringBuilder();
        for (char[] line : screen.menu.getItems()[i]) {
            text.append(text.length() > 0 ? " " : "").append(line);
        }
        return text.toString();
    }

    // One request to the stand-in, as another phone would send it; returns the reply's text.
    private static String call(String command, int id, String a, String b) throws IOException {
        // The request goes to the server's root URL as a POST, like the phone's own requests.
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        DataOutputStream out = new DataOutputStream(conn.getOutputStream());
        // Body: an int 1, the command, the id, then the two strings, each preceded by a flag
        // telling whether it is present. For example, a null b is sent as just false.
        out.writeInt(1);
        out.writeUTF(command);
        out.writeInt(id);
        for (String s : new String[] {a, b}) {
            out.writeBoolean(s != null);
            if (s != null) {
                out.writeUTF(s);
            }
        }
        out.close();
        // The reply starts with an int that is skipped, followed by the text returned.
        DataInputStream in = new DataInputStream(conn.getInputStream());
        in.readInt();
        return in.readUTF();
    }
}
