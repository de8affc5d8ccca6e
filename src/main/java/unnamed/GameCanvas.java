/*
 * Runs a game on a Canvas. A loop thread samples the keys, updates the game, repaints and sleeps
 * until the next frame. Key presses from the event thread go into a bit mask under the canvas
 * lock, and `run` copies that mask once per frame. `updateDialog` then reads the copy to move
 * through, select or time out the current dialog board. Dialog boards are assembled with
 * `prepare`, `addRow` and `build`. Texts come lazily from resource tables. Settings and progress
 * go to single-record stores. Sound start and stop requests are queued under `soundLock` and
 * applied by `processSound`.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * The Canvas framework under PopupCanvas: the loop thread, the phone keys as logical codes, the
 * dialog boards and their builder, the text tables, the record stores, the sound players and the
 * keypad name entry. GameScreen supplies the screens and the game.
 */
public abstract class GameCanvas extends Canvas implements Runnable {
    public static Image backBuffer;
    public static Image bufferImage;
    public static boolean soundOn;
    public static boolean vibrationOn = true;
    public static boolean animationsOn = true;
    public static boolean showResume;
    // Only a test may confirm a purchase; nothing in the program does.
    static boolean purchaseConfirmed;

    /**
     * Cleared by `stopThread` or by an exit during `updateFrame`. It is volatile so the loop
     * thread sees a clear made on another thread.
     */
    public volatile boolean running;
    /**
     * Null while no loop runs. `onStart` only starts a thread when this is null, and `stopThread`
     * clears it.
     */
    private Thread thread;
    public Image cachedImage;
    public Image cachedFront;
    public Image cachedBack;
    public boolean demoMode;

    /**
     * Bit k is set for each logical key pressed since the last frame, and also for its `mapKey`
     * alias. All codes, aliases included, must stay below 32 to fit in the int.
     */
    private int keysDown;
    /**
     * The frame's copy of `keysDown`, so every press counts for exactly one frame, however long
     * the frame runs.
     */
    private int keysThisFrame;
    /**
     * The last 16 keypad characters, matched by suffix against the registered codes.
     */
    private StringBuffer typed = new StringBuffer();
    private Vector codes = new Vector();
    /**
     * A matched code handed from the event thread to the loop thread; `run` takes it and clears it
     * under the lock.
     */
    private String pendingCode;

    public Board menu = new Board();
    public int currentDialog = -1;
    public Object leftLabel;
    public Object rightLabel;
    /**
     * Milliseconds gathered toward the board's tick period (its width).
     */
    private int tickTime;
    /**
     * Milliseconds gathered toward the board's time-out (its height). It becomes -1 once the
     * time-out fires, so it fires only once per `showDialog`.
     */
    private int dialogTime;
    /**
     * Builder state: `building` is the header board set by the seven-argument `addRow`, and the
     * three vectors collect rows in order until `build`.
     */
    private Board building;
    private Vector buildRows;
    private Vector buildIds;
    private Vector buildTargets;
    private int focus = -1;
    private int highlight = -1;
    /**
     * Eight shorts per scroll level, so levels 0 to 4. Per slot: offset at +0, visible rows at +1
     * and largest offset at +2.
     */
    public short[] scrollData = new short[40];
    public int scrollLevel;

    /**
     * Cached text tables indexed by table number, filled on demand by `loadTexts`.
     */
    private char[][][] texts = new char[3][][];
    public boolean textsChanged;
    private int language;
    private int chosenLanguage = -1;
    public char[][] resultTexts = new char[5][];

    public Player[] sounds;
    public int currentSound = -1;
    public Object soundLock = new Object();
    /**
     * The latest request not yet applied by `processSound`; -1 for none. These three fields are
     * guarded by `soundLock`.
     */
    private int pendingSound = -1;
    private int pendingStart;
    private boolean stopPending;

    public char[] inputText = new char[0];
    public char[] inputBackup = new char[0];
    public char[] passwordText = new char[0];
    public char[] digitChars;
    public char[][] keypadChars;
    public int lastKey = -1;
    public int maxNameLength = 10;
    /**
     * Counted in `editText` calls, which happen once per `updateDialog` frame while editing.
     */
    public int keyTimeout;
    public boolean underscoreOn;
    private int keyAge;
    private int keyPresses;
    private int blinkTime;
    private char[] playerName;
    private int stage;

    RequestQueue client;
    private char[] statusText = new char[0];
    private int statusCode;

    // The screens draw their own soft-key labels over the whole 128x128 display.
    protected GameCanvas() {
        setFullScreenMode(true);
    }

    public abstract void updateFrame(int dt);

    public abstract int getDelay();

    /**
     * Returns a second logical code to set together with k, or a negative value for none.
     * `keyPressed` calls it while holding the canvas lock.
     */
    public abstract int mapKey(int k);

    public abstract int getMenuType();

    public abstract void changeScreen(int state);

    public abstract void pushScreen(int state);

    /**
     * Returning null leaves the current board and labels in place.
     */
    public abstract Board createItem(int id);

    /**
     * Called by `selectRow` when the selected row's target is negative.
     */
    public abstract void onItemEvent(Board item, int command);

    /**
     * Called for a soft key whose action is -1, with the label that key shows.
     */
    public abstract void handleEvent(Board source, int command, Object data);

    public abstract void onDialogTick(int code);

    public abstract void onDialogTimeout(int code);

    /**
     * Runs on the loop thread, before `updateFrame`, for a code that was registered and typed.
     */
    public abstract void handleCheat(String code);

    public abstract void paintMenu(Graphics g);

    public abstract void writeSettings(DataOutputStream dos);

    public abstract void saveState(DataOutputStream dos);

    public abstract void releaseResources();

    /**
     * The returned board measures text through `charsWidth` for `wrapText`.
     */
    protected abstract Board createFont();

    // === Loop ===

    public final void onStart() {
        // A second call while the loop runs does nothing. After `stopThread` a new thread starts.
        if (this.thread == null) {
            this.running = true;
            this.thread = new Thread(this);
            this.thread.start();
        }
    }

    /**
     * Releases resources only; the loop keeps running.
     */
    public final void onPause() {
        releaseResources();
    }

    public final void stopThread() {
        this.running = false;
        Thread t = this.thread;
        this.thread = null;
        // Joining from the loop thread itself would wait forever, so the join happens only from
        // another thread.
        if (t != null && t != Thread.currentThread()) {
            try {
                t.join();
            } catch (InterruptedException e) {
            }
        }
        stopSound();
    }

    public void run() {
        // The first frame gets a dt near zero.
        long last = System.currentTimeMillis();
        while (this.running) {
            long now = System.currentTimeMillis();
            int dt = (int) (now - last);
            last = now;
            String code;
            // Copying and clearing together under the lock means a press arriving mid-frame lands
            // in the next frame's mask, not lost between the copy and the clear.
            synchronized (this) {
                this.keysThisFrame = this.keysDown;
                this.keysDown = 0;
                code = this.pendingCode;
                this.pendingCode = null;
            }
            if (code != null) {
                handleCheat(code);
            }
            updateFrame(dt);
            // Exit clears running on this thread; a destroyed MIDlet's canvas is painted no more.
            if (!this.running) {
                break;
            }
            repaint();
            // Blocks until the paint completes, so a frame is drawn before the next update changes
            // the state.
            serviceRepaints();
            // Sleeps for what is left of the target frame time, never less than 1 ms. For example,
            // with a delay of 50, a 20 ms frame sleeps 30 and a 70 ms frame sleeps 1.
            long wait = getDelay() - (System.currentTimeMillis() - now);
            try {
                Thread.sleep(wait > 1 ? wait : 1);
            } catch (InterruptedException e) {
            }
        }
    }

    protected final void paint(Graphics g) {
        paintMenu(g);
    }

    protected void hideNotify() {
        // Releases resources only when the canvas is hidden while the loop runs.
        if (this.running) {
            releaseResources();
        }
    }

    // === Keys ===

    // Digits 0-9, 10 star, 11 pound, 14 fire, 15-18 up/down/left/right, 21/22 the soft keys.
    private int logicalKey(int keyCode) {
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
            return keyCode - KEY_NUM0;
        }
        if (keyCode == KEY_STAR) {
            return 10;
        }
        if (keyCode == KEY_POUND) {
            return 11;
        }
        if (keyCode == -6) {
            return 21;
        }
        if (keyCode == -7) {
            return 22;
        }
        int action;
        try {
            action = getGameAction(keyCode);
        } catch (IllegalArgumentException e) {
            return -1;
        }
        switch (action) {
        case FIRE:
            return 14;
        case UP:
            return 15;
        case DOWN:
            return 16;
        case LEFT:
            return 17;
        case RIGHT:
            return 18;
        default:
            return -1;
        }
    }

    protected final void keyPressed(int keyCode) {
        int k = logicalKey(keyCode);
        // Only key presses are seen, so holding a key marks it for one frame only.
        if (k < 0) {
            return;
        }
        synchronized (this) {
            this.keysDown |= 1 << k;
            int alias = mapKey(k);
            if (alias >= 0) {
                this.keysDown |= 1 << alias;
            }
            // Only digits, star and pound feed the code buffer.
            if (k <= 11) {
                this.typed.append(k == 10 ? '*' : k == 11 ? '#' : (char) ('0' + k));
                if (this.typed.length() > 16) {
                    this.typed.deleteCharAt(0);
                }
                String s = this.typed.toString();
                // `s` stays the text before the clear, so if several codes match, the one
                // registered last wins. For example, with "23" and "123" registered and "123"
                // typed, "123" is taken.
                for (int i = 0; i < this.codes.size(); i++) {
                    String c = (String) this.codes.elementAt(i);
                    if (s.endsWith(c)) {
                        this.pendingCode = c;
                        this.typed.setLength(0);
                    }
                }
            }
        }
    }

    public final boolean isKeyPressed(int k) {
        return (this.keysThisFrame >> k & 1) != 0;
    }

    public final void registerKey(String code) {
        // A code already registered is not added twice.
        if (!this.codes.contains(code)) {
            this.codes.addElement(code);
        }
    }

    // === Dialog boards ===

    public final void showDialog(int id) {
        this.currentDialog = id;
        // Timers restart for every dialog shown, including a redisplay of the same id.
        this.tickTime = 0;
        this.dialogTime = 0;
        rebuildDialog(id);
    }

    // Builds the dialog again, keeping its timers and selected row, e.g. to show a countdown.
    public final void rebuildDialog(int id) {
        // The selected row carries over only when the same dialog is rebuilt; a different dialog
        // starts at row 0. A row beyond the new board's length is dropped and the board keeps its
        // own focus.
        int row = id == this.menu.menuId ? this.menu.getSelectedRow() : 0;
        Board b = createItem(id);
        // `currentDialog` may already name this id while `menu` still shows the old board.
        if (b == null) {
            return;
        }
        if (row < b.getItemCount()) {
            b.setFocusIndex(row);
        }
        this.menu = b;
        this.leftLabel = b.leftCommand;
        this.rightLabel = b.rightCommand;
    }

    /**
     * Must run before the header `addRow`. `build` calls it again, so each board starts with empty
     * lists.
     */
    protected final void prepare() {
        this.building = null;
        this.buildRows = new Vector();
        this.buildIds = new Vector();
        this.buildTargets = new Vector();
    }

    /**
     * Starts a board. Its title wraps to 124 pixels. In `softKey`, an action of -2 selects the
     * current row, -1 sends the label to `handleEvent`, and 0 or more opens that dialog.
     */
    protected final void addRow(int id, int type, char[] title, int leftAction, int rightAction, Object leftCommand, Object rightCommand) {
        Board b = new Board();
        b.menuId = id;
        b.type = type;
        b.titleLines = title == null ? null : wrapText(createFont(), title, 124, null);
        b.leftAction = leftAction;
        b.rightAction = rightAction;
        b.leftCommand = leftCommand;
        b.rightCommand = rightCommand;
        this.building = b;
    }

    protected final void addRow(int id, int rowId, char[] text, char[][] args, int target) {
        // The text wraps to 120 pixels, slightly narrower than the title, and arguments are filled
        // in during wrapping.
        addRow(id, rowId, wrapText(createFont(), text, 120, args), null, target);
    }

    protected final void addRow(int id, int rowId, char[][] cells, char[][] args, int target) {
        // Arguments are replaced in the caller's array itself.
        if (args != null) {
            for (int i = 0; i < cells.length; i++) {
                cells[i] = fillArgs(cells[i], args);
            }
        }
        this.buildRows.addElement(cells);
        this.buildIds.addElement(new Integer(rowId));
        // A target of 0 or more opens that dialog when selected; a negative target goes to
        // `onItemEvent`.
        this.buildTargets.addElement(new Integer(target));
    }

    protected final Board build() {
        // The header `addRow` must come after `prepare`, because `building` starts out null.
        Board b = this.building;
        int n = this.buildRows.size();
        b.menuRows = new char[n][][];
        b.rowIds = new int[n];
        b.rowTargets = new int[n];
        for (int i = 0; i < n; i++) {
            b.menuRows[i] = (char[][]) this.buildRows.elementAt(i);
            b.rowIds[i] = ((Integer) this.buildIds.elementAt(i)).intValue();
            b.rowTargets[i] = ((Integer) this.buildTargets.elementAt(i)).intValue();
        }
        b.setFocusIndex(0);
        prepare();
        return b;
    }

    public final void setFocus(int row) {
        this.focus = row;
    }

    public final void setHighlight(int row) {
        this.highlight = row;
    }

    // Per-frame work of the dialog screens: the dialog's tick (width ms) and time-out (height ms),
    // name entry, and the keys.
    protected final void updateDialog(int dt) {
        Board b = this.menu;
        if (b == null) {
            return;
        }
        int id = this.currentDialog;
        // The tick fires at most once per frame and the remainder carries over. For example, with
        // a width of 1000 and 1030 ms gathered, it fires and leaves 30.
        if (b.width > 0) {
            this.tickTime += dt;
            if (this.tickTime >= b.width) {
                this.tickTime -= b.width;
                onDialogTick(id);
            }
        }
        if (b.height > 0 && this.dialogTime >= 0) {
            this.dialogTime += dt;
            if (this.dialogTime >= b.height) {
                this.dialogTime = -1;
                onDialogTimeout(id);
            }
        }
        // If the tick or time-out switched dialogs, this frame's keys are left alone rather than
        // applied to the new board.
        if (id != this.currentDialog) {
            return;
        }
        b = this.menu;
        // While editing, a used keypad key consumes the frame before any navigation.
        if (isEditing() && editText()) {
            return;
        }
        // Only one action per frame, in the order up, down, fire, left soft, right soft.
        if (isKeyPressed(15)) {
            moveSelection(b, -1);
        } else if (isKeyPressed(16)) {
            moveSelection(b, 1);
        } else if (isKeyPressed(14)) {
            selectRow(b);
        } else if (isKeyPressed(21)) {
            softKey(b, b.leftAction, this.leftLabel);
        } else if (isKeyPressed(22)) {
            softKey(b, b.rightAction, this.rightLabel);
        }
    }

    private void moveSelection(Board b, int step) {
        // A list wraps around. For example, with 4 rows, up from row 0 gives (0 - 1 + 4) % 4 = 3.
        if (b.type == -2) {
            int n = b.getItemCount();
            if (n > 0) {
                b.setFocusIndex((b.getSelectedRow() + step + n) % n);
            }
        } else {
            // Any other board scrolls text within 0 to the slot's largest offset, without
            // wrapping.
            int slot = this.scrollLevel << 3;
            int v = this.scrollData[slot] + step;
            if (v >= 0 && v <= this.scrollData[slot + 2]) {
                this.scrollData[slot] = (short) v;
            }
        }
    }

    private void selectRow(Board b) {
        // A board without rows ignores fire.
        if (b.rowTargets == null || b.rowTargets.length == 0) {
            return;
        }
        int target = b.rowTargets[b.getSelectedRow()];
        if (target >= 0) {
            showDialog(target);
        } else {
            onItemEvent(b, b.menuId);
        }
    }

    // A soft key sends the label it shows, which the painter may have changed (e.g. to "More").
    private void softKey(Board b, int action, Object command) {
        if (command == null) {
            return;
        }
        if (action == -2) {
            selectRow(b);
        } else if (action == -1) {
            handleEvent(b, b.menuId, command);
        } else if (action >= 0) {
            showDialog(action);
        }
    }

    public final void releaseScrollSlot() {
        // Never goes below level 0.
        if (this.scrollLevel > 0) {
            this.scrollLevel--;
        }
    }

    public final int getScrollOffset() {
        return this.scrollData[this.scrollLevel << 3];
    }

    public final int getVisibleRows() {
        return this.scrollData[(this.scrollLevel << 3) + 1];
    }

    public final boolean isAtStart() {
        return getScrollOffset() <= 0;
    }

    public final boolean isAtEnd() {
        return getScrollOffset() >= this.scrollData[(this.scrollLevel << 3) + 2];
    }

    public final void advanceText() {
        moveSelection(this.menu, 1);
    }

    // === Texts ===

    // Reads "/textN.txt": one "id=text" line per text, UTF-8; "\n" in a text breaks the line.
    public final char[][] loadTexts(int table) {
        Vector ids = new Vector();
        Vector values = new Vector();
        int max = -1;
        try {
            // A missing file leaves `max` at -1, so the table comes back empty.
            InputStream in = getClass().getResourceAsStream("/text" + table + ".txt");
            if (in != null) {
                InputStreamReader reader = new InputStreamReader(in, "UTF-8");
                StringBuffer line = new StringBuffer();
                int c;
                do {
                    c = reader.read();
                    if (c == '\n' || c == -1) {
                        String s = line.toString();
                        int eq = s.indexOf('=');
                        // Lines without '=', or with '=' first, are skipped.
                        if (eq > 0) {
                            // A non-numeric id throws. The exception is caught, the rest of the
                            // file is dropped, and texts read so far are kept.
                            int id = Integer.parseInt(s.substring(0, eq).trim());
                            ids.addElement(new Integer(id));
                            values.addElement(unescape(s.substring(eq + 1)));
                            max = Math.max(max, id);
                        }
                        line.setLength(0);
                    } else if (c != '\r') {
                        line.append((char) c);
                    }
                } while (c != -1);
                reader.close();
            }
        } catch (Exception e) {
        }
        // Sized to the highest id; ids not in the file stay null.
        char[][] result = new char[max + 1][];
        for (int i = 0; i < ids.size(); i++) {
            result[((Integer) ids.elementAt(i)).intValue()] = (char[]) values.elementAt(i);
        }
        this.texts[table] = result;
        return result;
    }

    private static char[] unescape(String s) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            // Only backslash followed by n is translated; any other backslash stays as it is.
            if (ch == '\\' && i + 1 < s.length() && s.charAt(i + 1) == 'n') {
                sb.append('\n');
                i++;
            } else {
                sb.append(ch);
            }
        }
        return sb.toString().toCharArray();
    }

    public final char[] textFor(int id, char[][] table, int tableNo) {
        if (table == null) {
            // A table passed in takes precedence. Otherwise the cached table is used, loading it
            // on first use.
            table = this.texts[tableNo] != null ? this.texts[tableNo] : loadTexts(tableNo);
        }
        if (id < 0 || id >= table.length || table[id] == null) {
            // A fresh empty array stands for a missing text.
            return new char[0];
        }
        return table[id];
    }

    public final char[][] getHelpText() {
        return this.texts[0];
    }

    // "%0".."%9" in a text stand for the arguments.
    private static char[] fillArgs(char[] text, char[][] args) {
        if (args == null || text == null) {
            return text;
        }
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < text.length; i++) {
            // A digit with no matching argument stays literal. For example, "%2" with two
            // arguments stays "%2", while "Level %0" with {"3"} becomes "Level 3".
            if (text[i] == '%' && i + 1 < text.length && text[i + 1] >= '0' && text[i + 1] <= '9' && text[i + 1] - '0' < args.length) {
                char[] a = args[text[i + 1] - '0'];
                // A null argument drops the placeholder.
                if (a != null) {
                    sb.append(a);
                }
                i++;
            } else {
                sb.append(text[i]);
            }
        }
        return sb.toString().toCharArray();
    }

    // Breaks the text into lines no wider than width, at spaces where it can and at each '\n'.
    public static char[][] wrapText(Board font, char[] text, int width, char[][] args) {
        text = fillArgs(text, args);
        Vector lines = new Vector();
        int start = 0;
        int n = text == null ? 0 : text.length;
        while (start < n) {
            int end = start;
            int lastSpace = -1;
            while (end < n && text[end] != '\n') {
                if (text[end] == ' ') {
                    lastSpace = end;
                }
                // Measures the line so far including the current character. It breaks before the
                // character that overflows, but always keeps one character per line. A null font
                // means no width limit.
                if (font != null && font.charsWidth(subChars(text, start, end + 1), end + 1 - start) > width && end > start) {
                    break;
                }
                end++;
            }
            // When the width forced the break, the line is pulled back to the last space after its
            // first character. For example, "AAA BBB" overflowing inside "BBB" yields "AAA", then
            // "BBB".
            if (end < n && text[end] != '\n' && lastSpace > start) {
                end = lastSpace;
            }
            lines.addElement(subChars(text, start, end));
            // The space or newline at a break is consumed. A text ending in '\n' gives no trailing
            // empty line, but "\n\n" gives an empty one.
            start = end < n && (text[end] == '\n' || text[end] == ' ') ? end + 1 : end;
        }
        char[][] result = new char[lines.size()][];
        lines.copyInto(result);
        return result;
    }

    private static char[] subChars(char[] text, int from, int to) {
        char[] r = new char[to - from];
        System.arraycopy(text, from, r, 0, to - from);
        return r;
    }

    // One language ships, so the language list is never offered.
    public static boolean hasLanguages() {
        return false;
    }

    public final int languageCount() {
        return 1;
    }

    public final char[] languageName(int i) {
        // The index is ignored; the single name is text 71 of table 1.
        return textFor(71, null, 1);
    }

    public final void selectLanguage(int lang) {
        setChosenLanguage(lang);
        this.textsChanged = true;
    }

    public final void setChosenLanguage(int option) {
        this.chosenLanguage = option;
        // A negative option marks the choice as unset and keeps the current language.
        if (option >= 0) {
            this.language = option;
        }
    }

    public final int getChosenLanguage() {
        return this.chosenLanguage;
    }

    public final boolean isLanguageChosen() {
        return this.chosenLanguage != -1;
    }

    public final void setLanguage(int lang) {
        this.language = lang;
    }

    // === Records ===

    public static byte[] readRecord(String name) {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(name, false);
            // Only record 1 is read. A missing store throws and yields null. The `finally` closes
            // the store even after the return.
            return rs.getNumRecords() > 0 ? rs.getRecord(1) : null;
        } catch (Exception e) {
            return null;
        } finally {
            closeStore(rs);
        }
    }

    private static boolean writeRecord(String name, byte[] data) {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(name, true);
            // Record 1 is overwritten if the store has records; otherwise the data is added as the
            // first record.
            if (rs.getNumRecords() > 0) {
                rs.setRecord(1, data, 0, data.length);
            } else {
                rs.addRecord(data, 0, data.length);
            }
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            closeStore(rs);
        }
    }

    private static void closeStore(RecordStore rs) {
        if (rs != null) {
            try {
                rs.closeRecordStore();
            } catch (Exception e) {
            }
        }
    }

    // Settings, record "b".
    public final boolean saveOptions(int unused) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The settings are serialized in memory first, so the store gets them in a single write.
        writeSettings(new DataOutputStream(bytes));
        return writeRecord("b", bytes.toByteArray());
    }

    // Progress and high scores, record "a".
    public final boolean saveRecords(int unused) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            saveState(new DataOutputStream(bytes));
            return writeRecord("a", bytes.toByteArray());
        } catch (RuntimeException e) {
            // A failure while serializing leaves the stored record untouched.
            return false;
        }
    }

    // === Sound ===

    public final void createPlayer(String path, String type, int slot) {
        try {
            // `sounds` must be allocated beforehand. A missing resource leaves the slot as it was;
            // a failure to create or realize the player clears it.
            InputStream in = getClass().getResourceAsStream(path);
            if (in != null) {
                Player p = Manager.createPlayer(in, type);
                p.realize();
                this.sounds[slot] = p;
            }
        } catch (Exception e) {
            this.sounds[slot] = null;
        }
    }

    public final void setSoundOn(boolean on) {
        soundOn = on;
        if (!on) {
            stopSound();
        }
    }

    public final void setSoundLoops(int slot, int loops) {
        // Slots out of range or empty are ignored.
        if (this.sounds != null && slot >= 0 && slot < this.sounds.length && this.sounds[slot] != null) {
            this.sounds[slot].setLoopCount(loops);
        }
    }

    public final void playSound(int slot, int start) {
        // Only queues the request; the latest request before `processSound` wins.
        synchronized (this.soundLock) {
            this.pendingSound = slot;
            this.pendingStart = start;
        }
    }

    public final void stopSound() {
        synchronized (this.soundLock) {
            // Also drops any queued start.
            this.pendingSound = -1;
            this.stopPending = true;
        }
    }

    // Starts and stops the players on the loop thread, one change a frame.
    public final void processSound() {
        int slot;
        int start;
        boolean stop;
        synchronized (this.soundLock) {
            slot = this.pendingSound;
            start = this.pendingStart;
            // Starting a new sound also stops the current one first.
            stop = this.stopPending || slot >= 0;
            this.pendingSound = -1;
            this.stopPending = false;
        }
        if (this.sounds == null) {
            return;
        }
        try {
            // If `stop` throws, the exception is swallowed and `currentSound` keeps its old slot.
            if (stop && this.currentSound >= 0 && this.sounds[this.currentSound] != null) {
                this.sounds[this.currentSound].stop();
                this.currentSound = -1;
            }
            if (slot >= 0 && slot < this.sounds.length && this.sounds[slot] != null) {
                // `start` is passed unchanged as the media time.
                this.sounds[slot].setMediaTime(start);
                this.sounds[slot].start();
                this.currentSound = slot;
            }
        } catch (Exception e) {
        }
    }

    public static void vibrate(int ms) {
        Display.getDisplay(BaseMidlet.instance).vibrate(ms);
    }

    public static void openUrl(String url) {
        try {
            BaseMidlet.instance.platformRequest(url);
        } catch (Exception e) {
        }
    }

    // === Name entry ===

    public final boolean isEditing() {
        // Dialog 26 edits the password; 19 and 25 edit `inputText`.
        return this.currentDialog == 19 || this.currentDialog == 25 || this.currentDialog == 26;
    }

    // Multi-tap on the keypad: a digit key pressed again within keyTimeout frames steps through
    // its letters; star deletes. Returns true when a key was used.
    private boolean editText() {
        this.keyAge++;
        this.blinkTime++;
        // The cursor underscore toggles every 8 calls.
        if ((this.blinkTime & 7) == 0) {
            this.underscoreOn = !this.underscoreOn;
        }
        boolean password = this.currentDialog == 26;
        char[] text = password ? this.passwordText : this.inputText;
        // Only the lowest pressed keypad key is used per frame.
        for (int k = 0; k <= 11; k++) {
            if (!isKeyPressed(k) || this.keypadChars == null) {
                continue;
            }
            // Star deletes the last character.
            if (k == 10) {
                if (text.length > 0) {
                    text = subChars(text, 0, text.length - 1);
                }
                this.lastKey = -1;
            } else if (this.keypadChars[k] != null) {
                char[] letters = this.keypadChars[k];
                // With `keypadChars[2]` holding "abc", pressing 2 appends 'a'. Pressing it again
                // within the time-out replaces it with 'b', then 'c', then 'a' again.
                if (k == this.lastKey && this.keyAge <= this.keyTimeout && text.length > 0) {
                    this.keyPresses++;
                    text[text.length - 1] = letters[this.keyPresses % letters.length];
                } else if (text.length < this.maxNameLength) {
                    char[] longer = new char[text.length + 1];
                    System.arraycopy(text, 0, longer, 0, text.length);
                    longer[text.length] = letters[0];
                    text = longer;
                    this.keyPresses = 0;
                }
                this.lastKey = k;
            }
            this.keyAge = 0;
            if (password) {
                this.passwordText = text;
            } else {
                this.inputText = text;
            }
            // The dialog is rebuilt so it shows the new text; its row and timers reset.
            showDialog(this.currentDialog);
            return true;
        }
        return false;
    }

    public final void openNameEditor() {
        // Keeps the text as it was before editing.
        this.inputBackup = this.inputText;
        this.lastKey = -1;
        showDialog(this.currentDialog);
    }

    public final void openPasswordEditor() {
        this.lastKey = -1;
        showDialog(this.currentDialog);
    }

    public final char[] getPlayerName() {
        return this.playerName;
    }

    public final void setPlayerName(char[] name) {
        this.playerName = name;
    }

    public final char[] getName() {
        return this.playerName != null ? this.playerName : new char[0];
    }

    public final int getScore() {
        // The score is the stage value set by `setStage`.
        return this.stage;
    }

    public final void setStage(int stage) {
        this.stage = stage;
    }

    public final boolean isMenuVisible() {
        int t = getMenuType();
        return t == 5 || t == 6 || t == 15 || t == 16;
    }

    // === Online ===

    public final String getCode() {
        // An application property; an empty string when it is absent.
        String code = BaseMidlet.instance.getAppProperty("Carrier-Code");
        return code != null ? code : "";
    }

    public final boolean isOnlineEnabled() {
        return getCode().length() > 0 && BaseMidlet.instance.getAppProperty("Server-URL") != null;
    }

    public final boolean isTrial() {
        return !purchaseConfirmed;
    }

    public final RequestQueue getClient() {
        if (this.client == null) {
            this.client = new RequestQueue();
        }
        return this.client;
    }

    public final ResultListener getListener() {
        // Throws `ClassCastException` unless the concrete canvas implements `ResultListener`.
        return (ResultListener) this;
    }

    public final boolean needsNameEntry() {
        return this.playerName == null || this.playerName.length == 0;
    }

    public final char[] getStatusText() {
        return this.statusText;
    }

    public final int getStatusCode() {
        return this.statusCode;
    }

    protected final void setStatus(int code, String text) {
        this.statusCode = code;
        // A null text makes `getStatusText` return null, unlike the initial empty array.
        this.statusText = text != null ? text.toCharArray() : null;
    }
}
