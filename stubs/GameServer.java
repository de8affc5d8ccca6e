/*
 * STAND-IN for the carrier's gaming server that the game talks to online: sign-in, account
 * nickname, score submission, rankings, ratings and recommended games. The real server belongs to
 * a carrier and cannot be had; this plain stand-in speaks the same wire protocol as the client
 * (unnamed.Board's network statics and unnamed.RequestQueue) so that runs and tests have something
 * to talk to. It keeps everything in memory and answers each request from what it was sent and
 * what it stored; nothing survives a restart.
 *
 * Uses only the JDK (com.sun.net.httpserver). Java 8 compatible source.
 *
 *   javac -d /tmp/gs stubs/GameServer.java && java -cp /tmp/gs GameServer [port]
 *
 * Listens on 127.0.0.1 only (default port 8080) and accepts POST on any path; the JAD property
 * Server-URL names it, e.g. http://127.0.0.1:8080/ . Logs one line per request to stdout.
 *
 * Wire protocol (all values in java.io.DataOutput form; every reply is HTTP 200):
 *   request  = int version (1), UTF command, then the command's fields
 *   fields   = int id, then two optional strings a, b (M7GetFile: one), each written as a
 *              boolean "present" and, if true, a UTF
 *   M7SignIn       id 0, name, password?   -> int result (1 ok, 0 refused), UTF nickname/reason
 *   M7GetValue     id 0, value name        -> int result (1 found, 0 not), UTF value/reason
 *                    values of the signed-in account: "nickname", "score" (best), "rank"
 *   M7Submit       id, a, b?               -> int result, UTF message
 *                    a is a number: a score; b, if given, the player name, else the signed-in one;
 *                      result is the player's rank (1 = best), 0 if refused
 *                    otherwise: a game action report (id = action); result is its count so far
 *   M7Rate         id = rating 1..10, page? -> int result (1 ok, 0 refused), UTF message
 *   M7GetFile      int slot, file name?    -> int result (1 found, 0 not); if found, the file bytes
 *   M7RecommendGame (no fields)            -> int 1, int n, n x UTF game name
 *   anything else, a wrong version or a short body -> int -1, UTF reason
 * Files: "" or "rankings" is the ranking list built from the stored scores, page `slot` (10 a
 * page): int total players, int n on this page, n x (int rank, UTF name, int best score).
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class GameServer implements HttpHandler {
    static final int PROTOCOL = 1;
    static final int PAGE_SIZE = 10;

    /** The server's own catalogue of games it recommends (its data, not derived from requests). */
    private final List<String> recommended = new ArrayList<String>();

    /** Registered names and their passwords (null when the name signed in without one). */
    private final Map<String, String> accounts = new LinkedHashMap<String, String>();
    /**
     * The protocol carries no session token, so the caller of M7GetValue / M7Submit / M7Rate is
     * taken to be whoever signed in last.
     */
    private String current;
    /** Every score submitted, per name, in the order they came. */
    private final Map<String, List<Integer>> scores = new LinkedHashMap<String, List<Integer>>();
    /** One rating per rater (name, or "" before anyone signed in), per page ("" for the game). */
    private final Map<String, Integer> ratings = new LinkedHashMap<String, Integer>();
    /** How many times each action id was reported. */
    private final Map<Integer, Integer> actions = new HashMap<Integer, Integer>();

    GameServer() {
        recommended.add("Block Tower Deluxe");
        recommended.add("Pocket Solitaire");
        recommended.add("Sky Racer");
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", new GameServer());
        server.start();
        System.out.println("GameServer (stand-in) listening on http://127.0.0.1:" + port + "/");
    }

    public void handle(HttpExchange ex) throws IOException {
        try {
            if (!"POST".equals(ex.getRequestMethod())) {
                log(ex.getRequestMethod() + " " + ex.getRequestURI() + " -> 405");
                ex.sendResponseHeaders(405, -1);
                return;
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            DataInputStream in = new DataInputStream(ex.getRequestBody());
            String line;
            try {
                synchronized (this) {
                    line = dispatch(in, out);
                }
            } catch (IOException e) {
                // A body cut short (EOF) or otherwise unreadable.
                bytes.reset();
                out.writeInt(-1);
                out.writeUTF("malformed request");
                line = "malformed request (" + e + ") -> -1";
            }
            out.flush();
            byte[] body = bytes.toByteArray();
            ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
            ex.sendResponseHeaders(200, body.length);
            OutputStream os = ex.getResponseBody();
            os.write(body);
            os.close();
            log(line);
        } finally {
            ex.close();
        }
    }

    private static void log(String line) {
        System.out.println(new java.text.SimpleDateFormat("HH:mm:ss").format(new java.util.Date()) + " " + line);
        System.out.flush();
    }

    /** Reads one request from in, writes its reply to out and returns the log line. */
    private String dispatch(DataInputStream in, DataOutputStream out) throws IOException {
        int version = in.readInt();
        if (version != PROTOCOL) {
            return error(out, "unsupported protocol version " + version);
        }
        String cmd = in.readUTF();
        if (cmd.equals("M7RecommendGame")) {
            out.writeInt(1);
            out.writeInt(recommended.size());
            for (String g : recommended) {
                out.writeUTF(g);
            }
            return cmd + " -> 1, " + recommended.size() + " games";
        }
        int id;
        String a;
        String b = null;
        if (cmd.equals("M7GetFile")) {
            id = in.readInt();
            a = readOptional(in);
            return cmd + " slot=" + id + " file=" + q(a) + " -> " + getFile(id, a, out);
        }
        if (cmd.equals("M7SignIn") || cmd.equals("M7GetValue") || cmd.equals("M7Submit") || cmd.equals("M7Rate")) {
            id = in.readInt();
            a = readOptional(in);
            b = readOptional(in);
        } else {
            return error(out, "unknown command " + cmd);
        }
        String head = cmd + " id=" + id + " a=" + q(a) + " b=" + (cmd.equals("M7SignIn") && b != null ? "\"***\"" : q(b));
        if (cmd.equals("M7SignIn")) {
            return head + reply(out, signIn(a, b));
        } else if (cmd.equals("M7GetValue")) {
            return head + reply(out, getValue(a));
        } else if (cmd.equals("M7Submit")) {
            return head + reply(out, submit(id, a, b));
        } else {
            return head + reply(out, rate(id, a));
        }
    }

    private static String readOptional(DataInputStream in) throws IOException {
        return in.readBoolean() ? in.readUTF() : null;
    }

    private static String q(String s) {
        return s == null ? "-" : "\"" + s + "\"";
    }

    private static String error(DataOutputStream out, String why) throws IOException {
        out.writeInt(-1);
        out.writeUTF(why);
        return why + " -> -1";
    }

    private static String reply(DataOutputStream out, Object[] r) throws IOException {
        out.writeInt(((Integer) r[0]).intValue());
        out.writeUTF((String) r[1]);
        return " -> " + r[0] + " \"" + r[1] + "\"";
    }

    private static Object[] r(int result, String text) {
        return new Object[] {Integer.valueOf(result), text};
    }

    private Object[] signIn(String name, String password) {
        name = name == null ? "" : name.trim();
        if (name.length() == 0) {
            return r(0, "name required");
        }
        if (password != null && password.length() == 0) {
            password = null;
        }
        if (!accounts.containsKey(name)) {
            accounts.put(name, password);
        } else {
            String stored = accounts.get(name);
            if (stored != null && !stored.equals(password)) {
                return r(0, "wrong password");
            }
        }
        current = name;
        return r(1, name);
    }

    private Object[] getValue(String name) {
        if (current == null) {
            return r(0, "not signed in");
        }
        if ("nickname".equals(name)) {
            return r(1, current);
        }
        if ("score".equals(name)) {
            int best = best(current);
            return best < 0 ? r(0, "no score") : r(1, String.valueOf(best));
        }
        if ("rank".equals(name)) {
            int rank = rankOf(current);
            return rank < 1 ? r(0, "no score") : r(1, String.valueOf(rank));
        }
        return r(0, "unknown value " + name);
    }

    private Object[] submit(int id, String a, String b) {
        int score;
        try {
            score = Integer.parseInt(a == null ? "" : a.trim());
        } catch (NumberFormatException e) {
            // Not a number: a report of a game action (RequestQueue.queueSubmitAction).
            Integer n = actions.get(Integer.valueOf(id));
            int count = n == null ? 1 : n.intValue() + 1;
            actions.put(Integer.valueOf(id), Integer.valueOf(count));
            return r(count, "action " + id + " reported " + count + " time(s)");
        }
        String name = b != null && b.trim().length() > 0 ? b.trim() : current;
        if (name == null) {
            return r(0, "not signed in");
        }
        if (!accounts.containsKey(name)) {
            return r(0, "unknown player " + name);
        }
        if (score < 0) {
            return r(0, "bad score " + score);
        }
        List<Integer> list = scores.get(name);
        if (list == null) {
            list = new ArrayList<Integer>();
            scores.put(name, list);
        }
        list.add(Integer.valueOf(score));
        int rank = rankOf(name);
        return r(rank, name + " rank " + rank + " of " + scores.size() + ", best " + best(name));
    }

    private Object[] rate(int rating, String page) {
        if (rating < 1 || rating > 10) {
            return r(0, "rating must be 1..10");
        }
        String rater = current == null ? "" : current;
        ratings.put(rater + "\n" + (page == null ? "" : page), Integer.valueOf(rating));
        int sum = 0;
        int n = 0;
        for (Map.Entry<String, Integer> e : ratings.entrySet()) {
            if (e.getKey().endsWith("\n" + (page == null ? "" : page))) {
                sum += e.getValue().intValue();
                n++;
            }
        }
        return r(1, "rated " + rating + ", average " + (sum * 10 / n) / 10.0 + " of " + n);
    }

    private String getFile(int slot, String file, DataOutputStream out) throws IOException {
        if (file == null || !(file.length() == 0 || file.equals("rankings"))) {
            out.writeInt(0);
            return "0 (no such file)";
        }
        List<String> order = ranking();
        int from = slot < 0 ? 0 : slot * PAGE_SIZE;
        int to = Math.min(order.size(), from + PAGE_SIZE);
        out.writeInt(1);
        out.writeInt(order.size());
        out.writeInt(Math.max(0, to - from));
        for (int i = from; i < to; i++) {
            out.writeInt(i + 1);
            out.writeUTF(order.get(i));
            out.writeInt(best(order.get(i)));
        }
        return "1, rankings " + (from + 1) + ".." + to + " of " + order.size();
    }

    private int best(String name) {
        List<Integer> list = scores.get(name);
        return list == null || list.isEmpty() ? -1 : Collections.max(list).intValue();
    }

    /** Names with at least one score, best score first (ties: earlier scorer first). */
    private List<String> ranking() {
        List<String> names = new ArrayList<String>(scores.keySet());
        Collections.sort(names, new Comparator<String>() {
            public int compare(String x, String y) {
                return best(y) - best(x);
            }
        });
        return names;
    }

    private int rankOf(String name) {
        return ranking().indexOf(name) + 1;
    }
}
