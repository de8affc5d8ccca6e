package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One class merged from many: the constructor's argument list picks the role of each instance.
 * Board(String) is an image, Board(int, boolean) a font, Board(GameScreen) the background
 * particle emitter, Board(GameScreen, boolean) the tutorial input panel, Board(boolean) a player,
 * Board(boolean x2) the tower, (boolean x3) a tower row, (boolean x4) the view that projects the
 * 3-D markers, (boolean x5) a block or marker, (boolean x6) content loaded from the server,
 * (boolean x7) a projected point, Board() and (boolean x8) a menu or dialog, Board(int, int, int) a
 * 3-D point.
 * The statics hold the font cache, the layout data, the 16.16 fixed-point helpers and the HTTP
 * client that RequestQueue's worker uses.
 */
public class Board {
    /** Rows of the tower, including the rows it can grow into. */
    static final int TOWER_ROWS = 55;
    /** Full rows a level starts with: 18 rows of 3 blocks are the 54 blocks of the pool. */
    private static final int START_ROWS = 18;
    private static final int PARTICLE_SLOTS = 32;
    /** Screen pixels per 16.16 world unit, as 16.16: one row (661100) is 9 pixels high. */
    private static final int VIEW_SCALE = 58472;
    /**
     * Screen y per unit of depth, 16.16, 0.4 of VIEW_SCALE. projectPoint adds it to tilt the tower
     * toward the viewer.
     */
    private static final int VIEW_TILT = 23389;
    /** Speed a falling block gains each frame, 16.16 pixels. */
    private static final int FALL_GRAVITY = 65536;
    /** Most a falling block drifts sideways each frame, 16.16 pixels. */
    private static final int FALL_DRIFT = 163840;
    /** How far one push moves a block, and how far it must move to come out, in world units. */
    static final int STEP_UNITS = 4;
    private static final int OUT_UNITS = 40;
    /**
     * The lesson of level 0, one step per popup 0..14: its kind (30 read it and press 5, 32 press
     * the key asked for), that key, and the game phase the step waits for.
     */
    private static final int[] LESSON_KIND = {30, 30, 30, 32, 32, 30, 32, 30, 30, 30, 32, 30, 30, 30, 30};
    private static final int[] LESSON_KEY = {-1, -1, -1, 17, 21, -1, 14, -1, -1, -1, 14, -1, -1, -1, -1};
    private static final int[] LESSON_PHASE = {3, 3, 3, 3, 3, 16, 16, 6, 6, 8, 8, 3, 3, 3, 3};
    /** Frames the computer waits between the keys it presses. */
    private static final int THINK_FRAMES = 6;

    // ---- statics shared by every role ----

    public static Vector fontCache;
    public static GameScreen activeScreen;
    public static Board origin;
    public static Board dropMarker;
    public static Board shadow;
    public static Board highlightTile;
    public static Board normalTile;
    public static int tileSize;
    public static int scrollBase;
    public static int screenHeight = 160;
    /** Blocks taken out of the tower this game. */
    public static int moveCount;
    /** Music per environment; "" means the environment has none. */
    public static final String[] musicFiles = {"/envmusic1.mid", "/envmusic2.mid", "/envmusic3.mid"};
    /** Extra image per environment; "" means the environment has none. */
    public static final String[] particleImagePaths = {"/particlesenv1.png", "/particlesenv2.png", "/particlesenv3.png"};

    private static short[] layoutShorts;

    // ---- image ----

    public Image image;
    private boolean failed;

    // ---- font ----

    private Font font;

    // ---- layout data ----

    private short[] shorts;

    // ---- menu / dialog ----

    public int menuId;
    public int type;
    public char[][] titleLines;
    public char[][][] menuRows;
    public int[] rowIds;
    public int[] rowTargets;
    public int selectedRow;
    public Object leftCommand, rightCommand;
    public int leftAction, rightAction;
    public int width, height, delay;
    public Object[] stateArrays = {new int[8]};

    // ---- owners ----

    public GameScreen owner;
    public GameScreen screen;

    // ---- points, blocks and markers (16.16 world or screen coordinates) ----

    public int posX, posY, posZ;
    public int x, y;
    public int pos;
    public int value;
    public int status;
    public int overlay;
    public int velocityY;
    public int gravity;
    public int frame;
    public int overlayFrame;
    private boolean empty;
    private int frameEnv = -1;
    private boolean frameMarker;
    private boolean frameShadow;

    // ---- tower ----

    public Board[] rows;
    public Board[] cells;
    public Board piece;
    public int extent;
    public int count;
    public int target;
    public int targetParity;
    public int turn;
    public int scrollPos;
    public int score;
    public boolean[] flags;
    public boolean[] active;
    public int[] offsets;

    // ---- tower row ----

    public int slot;
    public int offsetX;
    public int blockCount;

    // ---- view / projector ----

    public int[] speedTable;
    public int[] targets;
    public int[] lowerBounds;
    public int[] upperBounds;
    public int[] counts;
    public int[] delays;
    public int[] headings;
    public int[] faces;
    public int[] savedFaces;
    public int amount;
    public int mode;
    public int speed;
    public int rangeMin, rangeMax;
    public int[] setupValues;

    // ---- particle emitter and scrolling band ----

    public int[][] particles;
    public int start;
    public int current;
    public int delayTicks;
    public int phase;
    public int selection;
    public int scrollX;
    public int step;

    // ---- tutorial input panel ----

    public boolean shown;
    public boolean visible;
    public boolean ready;
    public int stage;
    public boolean finished;
    public boolean highlighted;
    public boolean waiting;
    public long openedAt;

    // ---- player ----

    public int[][] gripMemory;
    public boolean playable;
    public int slots;
    public boolean selected;
    public int turnCount;
    public int misses;
    public boolean manual;
    public int side;
    public boolean planned;
    public boolean reversed;
    public int thinkDelay;
    public int moves;
    public int textX, textY;
    public int total;
    public int filled;
    public int bonusCount;
    public int position;
    public int slideOffset;
    public int slideStep;
    public int targetX, targetY;
    public int anchor;
    public int moveState;
    public boolean moving;
    public boolean computerControlled;

    // ---- score history: count entries of names and values, and their total ----

    public String[] names;
    public int[] values;

    // ======================================================================
    // constructors
    // ======================================================================

    /** An image loaded from a resource path. */
    public Board(String path) {
        try {
            image = Image.createImage(path);
        } catch (Exception e) {
            image = null;
        }
        failed = image == null;
    }

    /** A font of the given size; the font info must already be in fontCache. */
    public Board(int size, boolean flag) {
        if (fontCache != null) {
            // The first cached font that lists the size wins. info[3] may be null; if nothing
            // matches, the small proportional system font is used.
            for (int i = 0; i < fontCache.size() && font == null; i++) {
                Object[] info = (Object[]) fontCache.elementAt(i);
                int[] sizes = (int[]) info[3];
                for (int k = 0; sizes != null && k < sizes.length; k++) {
                    if (sizes[k] == size) {
                        font = (Font) info[1];
                        break;
                    }
                }
            }
        }
        if (font == null) {
            font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        }
    }

    /** The background particle emitter, which also drives the level-intro row drop. */
    public Board(GameScreen owner) {
        this.owner = owner;
        // A null owner leaves activeScreen as it was.
        setScreen(owner);
        active = new boolean[PARTICLE_SLOTS];
        // Eight values per particle, with the slot as the second index.
        particles = new int[8][PARTICLE_SLOTS];
        offsets = new int[TOWER_ROWS];
        targets = new int[TOWER_ROWS];
        start = 0;
        y = 128;
    }

    /** The tutorial input panel. */
    public Board(GameScreen owner, boolean flag) {
        this.owner = owner;
        setScreen(owner);
    }

    /** A player, human or computer. */
    public Board(boolean a) {
    }

    /** The tower. */
    public Board(boolean a, boolean b) {
        active = new boolean[3];
        offsets = new int[3];
    }

    /** One row of the tower. */
    public Board(boolean a, boolean b, boolean c) {
        cells = new Board[3];
        flags = new boolean[3];
    }

    /** The view: turns the camera and projects 3-D markers onto the screen. */
    public Board(boolean a, boolean b, boolean c, boolean d) {
        headings = new int[3];
        faces = new int[3];
        savedFaces = new int[3];
        amount = 16;
        scrollPos = 360;
    }

    /** A block of the tower, or a marker such as the drop marker or its shadow. */
    public Board(boolean a, boolean b, boolean c, boolean d, boolean e) {
    }

    /** Content read from a stream that the server sent. */
    public Board(boolean a, boolean b, boolean c, boolean d, boolean e, boolean f) {
    }

    /** A 3-D point projected onto the screen. */
    public Board(boolean a, boolean b, boolean c, boolean d, boolean e, boolean f, boolean g) {
    }

    /** A menu or dialog, filled in by the menu builder. */
    public Board() {
    }

    /** A menu or dialog, like Board(). */
    public Board(boolean a, boolean b, boolean c, boolean d, boolean e, boolean f, boolean g, boolean h) {
    }

    /** A 3-D point in 16.16 world units. */
    public Board(int x, int y, int z) {
        setPosition(x, y, z);
    }

    private static void setScreen(GameScreen gs) {
        if (gs != null) {
            activeScreen = gs;
        }
    }

    // ======================================================================
    // image
    // ======================================================================

    public final boolean loadFailed() {
        return failed;
    }

    public static Image loadImage(String path) {
        try {
            return Image.createImage(path);
        } catch (Exception e) {
            return null;
        }
    }

    /** Reads a whole resource; null when it is missing. */
    public static byte[] readResource(String path) {
        InputStream in = Board.class.getResourceAsStream(path);
        if (in == null) {
            return null;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[512];
            int n;
            // read returns -1 at the end of the stream.
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        } catch (IOException e) {
            return null;
        } finally {
            try {
                in.close();
            } catch (IOException e) {
            }
        }
    }

    public final void release() {
        image = null;
    }

    /**
     * Draws the part of the image at (srcX, srcY) of size w x h with its top left at (x, y). The
     * part is cut to the image's bounds first, so a region that reaches past the image draws only
     * what is there.
     */
    public final void drawRegion(Graphics g, int srcX, int srcY, int x, int y, int w, int h) {
        if (image == null) {
            return;
        }
        // Each cut moves the destination by the same amount as the source. Example: srcX -5 with w
        // 20 draws 15 pixels from srcX 0 at x + 5.
        if (srcX < 0) {
            w += srcX;
            x -= srcX;
            srcX = 0;
        }
        if (srcY < 0) {
            h += srcY;
            y -= srcY;
            srcY = 0;
        }
        if (srcX + w > image.getWidth()) {
            w = image.getWidth() - srcX;
        }
        if (srcY + h > image.getHeight()) {
            h = image.getHeight() - srcY;
        }
        // A region wholly outside the image ends with w or h at 0 or below and draws nothing.
        if (w <= 0 || h <= 0) {
            return;
        }
        g.drawRegion(image, srcX, srcY, w, h, 0, x, y, Graphics.TOP | Graphics.LEFT);
    }

    public final void draw(Graphics g, int x, int y, int anchor) {
        if (image != null) {
            g.drawImage(image, x, y, anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
        }
    }

    // ======================================================================
    // font
    // ======================================================================

    /** Font info for the named font: {name, Font, unused, sizes}; the caller fills in slot 3. */
    public static Object[] loadFontInfo(String name) {
        Object[] info = new Object[4];
        info[0] = name;
        info[1] = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        return info;
    }

    public final int getLineHeight() {
        return font.getHeight();
    }

    public final int charsWidth(char[] s, int len) {
        return font.charsWidth(s, 0, len);
    }

    /**
     * Draws len chars of s with a MIDP anchor. Anchor 0, or one without a horizontal or vertical
     * part, falls back to LEFT or TOP; bits that text anchors don't allow are dropped.
     */
    public final void drawChars(Graphics g, char[] s, int len, int x, int y, int anchor) {
        // MIDP text anchors don't allow VCENTER. Masking drops it, and a missing part is filled
        // in, so drawChars always gets a legal anchor.
        int h = anchor & (Graphics.LEFT | Graphics.HCENTER | Graphics.RIGHT);
        int v = anchor & (Graphics.TOP | Graphics.BOTTOM | Graphics.BASELINE);
        if (h == 0) {
            h = Graphics.LEFT;
        }
        if (v == 0) {
            v = Graphics.TOP;
        }
        g.setFont(font);
        g.drawChars(s, 0, len, x, y, h | v);
    }

    // ======================================================================
    // menu / dialog
    // ======================================================================

    public final int getType() {
        return type;
    }

    public final char[][] getTitleLines() {
        return titleLines;
    }

    public final char[][][] getItems() {
        return menuRows;
    }

    // Prompts and pages hold their text as the lines of row 0 and scroll by line.
    public final int getItemCount() {
        if (menuRows == null) {
            return 0;
        }
        // Types -3 and -4 count lines, not rows.
        return (type == -3 || type == -4) && menuRows.length > 0 ? menuRows[0].length : menuRows.length;
    }

    public final int getSelectedRow() {
        return selectedRow;
    }

    public final int getSelection() {
        if (rowIds == null || rowIds.length == 0) {
            return -1;
        }
        // selectedRow must be a valid index into rowIds.
        return rowIds[selectedRow];
    }

    public final void setFocusIndex(int index) {
        selectedRow = index;
        ((int[]) stateArrays[0])[7] = index;
    }

    public final void setWidth(int width) {
        this.width = width;
    }

    public final void setHeight(int height) {
        this.height = height;
    }

    public final void setDelay(int delay) {
        this.delay = delay;
    }

    // ======================================================================
    // layout data
    // ======================================================================

    /** A board over layout data: data itself when given, else the shorts of /layout.bin. */
    public static Board create(String imageName, String dataName, short[] data) {
        Board board = new Board(false, false, false, false, false);
        board.shorts = data;
        return board;
    }

    public final short[] getShorts() {
        if (shorts == null) {
            shorts = readLayout();
        }
        return shorts;
    }

    public static int dataOffset(short[] header) {
        return header[2];
    }

    private static short[] readLayout() {
        if (layoutShorts == null) {
            // /layout.bin is an int count followed by that many big-endian shorts. Only a
            // successful read is cached, so a missing or short file is read again on the next
            // call.
            byte[] bytes = readResource("/layout.bin");
            if (bytes == null) {
                return null;
            }
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(bytes));
            try {
                int n = dis.readInt();
                short[] result = new short[n];
                for (int i = 0; i < n; i++) {
                    result[i] = dis.readShort();
                }
                layoutShorts = result;
            } catch (IOException e) {
                return null;
            }
        }
        return layoutShorts;
    }

    // ======================================================================
    // 16.16 fixed point
    // ======================================================================

    public static int fixedMul(int a, int b) {
        // The product is formed in 64 bits before the shift, so it can't overflow midway. Example:
        // 2.0 * 1.5 = 131072 * 98304 >> 16 = 196608 (3.0). A result outside the int range is cut
        // by the cast.
        return (int) ((long) a * b >> 16);
    }

    public static int fixedDiv(int a, int b) {
        // Division by zero saturates to the sign of a instead of throwing; 0 / 0 gives MAX_VALUE.
        if (b == 0) {
            return a < 0 ? Integer.MIN_VALUE : Integer.MAX_VALUE;
        }
        // a is widened before << 16 so its top bits survive. Example: 1.0 / 2.0 = (65536 << 16) /
        // 131072 = 32768 (0.5).
        return (int) (((long) a << 16) / b);
    }

    public static int fixedSqrt(int v) {
        if (v <= 0) {
            return 0;
        }
        // The root of a 16.16 value is the integer root of v << 16. Example: 4.0 (262144) becomes
        // 2^34, whose root 2^17 = 131072 is 2.0. The two loops correct any rounding in Math.sqrt,
        // so r is the exact floor root.
        long n = (long) v << 16;
        long r = (long) Math.sqrt(n);
        while (r * r > n) {
            r--;
        }
        while ((r + 1) * (r + 1) <= n) {
            r++;
        }
        return (int) r;
    }

    /** Rounds a 16.16 value to the nearest whole unit, still in 16.16 (callers shift by 16). */
    public static int roundFixed(int v) {
        // The + binds tighter than the &, so this is (v + 32768) cut to its whole part, and halves
        // round up. 1.5 (98304) becomes 131072 (2.0); -1.5 (-98304) becomes -65536 (-1.0).
        return v + 32768 & 0xFFFF0000;
    }

    // ======================================================================
    // points, blocks and markers
    // ======================================================================

    public final void setPosition(int x, int y, int z) {
        posX = x;
        posY = y;
        posZ = z;
    }

    /** Puts a block or marker at a screen position in pixels. */
    public final void moveTo(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public final void reset() {
        empty = false;
        overlay = 0;
        status = 0;
        value = 0;
        amount = 0;
        pos = 0;
        velocityY = 0;
        gravity = FALL_GRAVITY;
        frame = 0;
    }

    /** Picks the frames of a marker (or its shadow) for an environment. */
    public final void loadFrames(int env, boolean marker, boolean shadow) {
        frameEnv = env;
        frameMarker = marker;
        frameShadow = shadow;
    }

    /** True where the row has a hole: no block to take, a free place to put one. */
    public final boolean isEmpty() {
        return empty;
    }

    private static Board emptyCell(Board old) {
        Board b = new Board(false, false, false, false, false);
        b.empty = true;
        // an empty place can't be taken
        b.status = 3;
        if (old != null) {
            b.moveTo(old.x, old.y);
        }
        return b;
    }

    // ======================================================================
    // tower row
    // ======================================================================

    public final void setCell(int lane, Board block) {
        cells[lane] = block;
        countCells();
    }

    public final void clearCell(int lane) {
        // The empty place takes the old block's screen position, so the hole sits where the block
        // stood.
        cells[lane] = emptyCell(cells[lane]);
        countCells();
    }

    private void countCells() {
        int n = 0;
        for (int i = 0; i < cells.length; i++) {
            boolean full = cells[i] != null && !cells[i].empty;
            flags[i] = full;
            if (full) {
                n++;
            }
        }
        blockCount = n;
    }

    // ======================================================================
    // tower
    // ======================================================================

    /** Empties every row and puts the block pool back to its unused state. */
    public final void resetBoard() {
        // Pool blocks are reset but stay in the pool; each row gets fresh empty places.
        owner = screen;
        piece = null;
        for (int i = 0; cells != null && i < cells.length; i++) {
            cells[i].reset();
        }
        for (int r = 0; rows != null && r < rows.length; r++) {
            Board line = rows[r];
            line.offsetX = 0;
            for (int c = 0; c < line.cells.length; c++) {
                line.cells[c] = emptyCell(line.cells[c]);
            }
            line.countCells();
        }
        for (int i = 0; active != null && i < active.length; i++) {
            active[i] = false;
        }
        extent = 0;
    }

    /**
     * Builds the starting tower: 18 full rows of three blocks from the block pool. Each block gets
     * how it sits (value 0 normal, 1 loose, 2 tight) and how it flies when the tower falls.
     */
    public final void buildTower(int level) {
        int n = START_ROWS;
        // Never reads past the pool; a pool under 54 blocks builds fewer rows.
        if (n * 3 > cells.length) {
            n = cells.length / 3;
        }
        for (int r = 0; r < n; r++) {
            for (int c = 0; c < 3; c++) {
                // Row r takes pool blocks 3r to 3r+2.
                Board block = cells[r * 3 + c];
                block.reset();
                block.value = GameScreen.randomBelow(3);
                // Sideways drift is centred on zero by subtracting FALL_DRIFT.
                block.amount = GameScreen.randomBelow(FALL_DRIFT << 1) - FALL_DRIFT;
                // Gravity starts at half of FALL_GRAVITY.
                block.gravity = (FALL_GRAVITY >> 1) + GameScreen.randomBelow(FALL_GRAVITY);
                rows[r].setCell(c, block);
            }
        }
        extent = n;
        chooseTarget();
    }

    /** Where the carried block goes: the unfinished top row, else a new row above it. */
    private void chooseTarget() {
        int top = extent - 1;
        if (top >= 0 && rows[top].blockCount < 3) {
            target = top;
        } else {
            target = extent;
        }
        // Clamped so that a full tower keeps aiming at its last row.
        if (target >= rows.length) {
            target = rows.length - 1;
        }
        x = 0;
        Board line = rows[target];
        for (int c = 0; c < 3; c++) {
            // x becomes the first free lane of the target row, or 0 when it has none.
            if (line.cells[c] == null || line.cells[c].empty) {
                x = c;
                break;
            }
        }
        // The screen markers come in one set per parity; see commit.
        targetParity = target & 1;
    }

    /** Takes the block at (row, lane) out of the tower and holds it at a screen position. */
    public final void takeOut(int row, int lane, int x, int y) {
        // The block is read before clearCell puts an empty place in its cell.
        Board block = rows[row].cells[lane];
        rows[row].clearCell(lane);
        block.moveTo(x, y);
        block.pos = 0;
        piece = block;
        // moveCount is static and counts across towers; score belongs to this tower.
        moveCount++;
        score++;
        chooseTarget();
    }

    /** Carries the held block straight to its place above the top row, with no animation. */
    public final void commit(int side) {
        GameScreen gs = screen != null ? screen : owner;
        if (piece != null && gs != null && gs.screenMarkers != null) {
            Board base = gs.screenMarkers[targetParity][x];
            // The whole sum is shifted, not just the last term: base.posY plus 9 pixels per row as
            // 16.16, then >> 16 to pixels. Each parity counts rows from its own base marker, so
            // target 4 (parity 0) and target 5 (parity 1) both rise 45 pixels. With base.posY at
            // 100 << 16, target 4 lands at y 55.
            piece.moveTo(base.posX >> 16, base.posY + (-9 * (target + 1 - targetParity) << 16) >> 16);
        }
        if (gs != null) {
            gs.showScreen(8);
        }
    }

    /** True while some row below the top one can still give up a block. */
    public final boolean hasTakeableBlock() {
        // An unfinished top row moves the limit down one. Because the loop stops before top, the
        // highest full row gives nothing either. A row needs 2 blocks to keep one after a block
        // leaves.
        int top = extent - 1;
        if (top >= 0 && rows[top].blockCount < 3) {
            top--;
        }
        for (int r = 0; r < top; r++) {
            if (rows[r].blockCount >= 2) {
                return true;
            }
        }
        return false;
    }

    /** Counts the blocks of a row again after one was put in it. */
    public final void markRow(int row) {
        rows[row].countCells();
    }

    /** A row that now holds a block is part of the tower. */
    public final void checkRow(int row) {
        // extent only ever grows here.
        if (row >= extent && rows[row].blockCount > 0) {
            extent = row + 1;
        }
    }

    /** A full row stops wobbling. */
    public final void steadyFullRow(int row) {
        if (rows[row].blockCount == 3) {
            rows[row].offsetX = 0;
        }
    }

    /** False once a row below the top has lost all its blocks: the tower can't stand on it. */
    public final boolean isSettled() {
        // The top row is left out because it may still be empty while it is being built.
        for (int r = 0; r < extent - 1; r++) {
            if (rows[r].blockCount == 0) {
                return false;
            }
        }
        return true;
    }

    /** The block under the cursor. */
    public final Board getCursorBlock() {
        GameScreen gs = screen != null ? screen : owner;
        return rows[gs.activeTowerRow].cells[gs.activeLane];
    }

    /**
     * How much the tower shakes once the block at (row, lane) has moved moved units: its grip
     * (per push step 1 for a loose block, 2 for a normal one, 4 for a tight one) and, growing as
     * it comes out, the gap it leaves in its row. 27 and over is unstable.
     */
    private int strain(int row, int lane, int value, int moved) {
        Board line = rows[row];
        Board block = line.cells[lane];
        // value 0 normal, 1 loose, 2 tight, as buildTower deals them.
        int grip = value == 1 ? 1 : value == 2 ? 4 : 2;
        // An empty place doesn't count itself among the blocks that leave.
        int left = line.blockCount - (block.empty ? 0 : 1);
        int gap;
        if (left <= 0) {
            gap = 36;
        } else if (left == 1) {
            // One block stays. If it is the middle one the row still rests on its centre (12); an
            // end block alone is far worse (30).
            gap = lane != 1 && line.flags[1] ? 12 : 30;
        } else {
            gap = lane == 1 ? 2 : 6;
        }
        // Past OUT_UNITS the block is out, so the strain stops growing.
        if (moved > OUT_UNITS) {
            moved = OUT_UNITS;
        }
        // Multiplying before dividing keeps the part of a push step. Example: a normal block (grip
        // 2) at an end lane of a full row (gap 6), moved all 40 units, gives 2*40/4 + 6*40/40 =
        // 26, just under 27. A tight one gives 46 and a loose middle one 12.
        return grip * moved / STEP_UNITS + gap * moved / OUT_UNITS;
    }

    /**
     * The strain of pushing the block at (row, lane) pieces steps; pushing it at a side lane
     * (position 1 or 2) adds 2.
     */
    public final int measureMove(int pieces, int row, int lane, int position) {
        // Only position 3 adds nothing.
        return strain(row, lane, rows[row].cells[lane].value, pieces * STEP_UNITS) + (position == 3 ? 0 : 2);
    }

    /** The strain once the held block at (row, lane) moved by (dz, dx) more; pos adds them up. */
    public final int evaluateMove(int row, int lane, int dz, int dx) {
        Board block = rows[row].cells[lane];
        // dz and dx are 16.16, and their sum is cut to whole units on each call, so less than one
        // unit per call adds nothing.
        block.pos += (Math.abs(dz) + Math.abs(dx)) >> 16;
        return strain(row, lane, block.value, block.pos);
    }

    // ======================================================================
    // view / projector
    // ======================================================================

    public final void setup(int a, int b, int c, int d, int e, int steps) {
        setupValues = new int[] {a, b, c, d, e, steps};
        amount = steps;
    }

    public final void setMode(int mode) {
        this.mode = mode;
    }

    public final void setSpeed(int speed) {
        this.speed = speed;
    }

    public final void setRange(int min, int max) {
        rangeMin = min;
        rangeMax = max;
    }

    /**
     * Back to the view a level starts with: even rows at heading 3 (seen end on), odd rows a
     * quarter turn on at 7 (seen from the side). Headings run round a ring of amount steps; the
     * block art has the odd ones.
     */
    public final void clear() {
        headings[0] = 3;
        headings[1] = 7;
        selectRowParity(0);
        pos = 0;
        setAngle(x);
        for (int i = 0; i < 3; i++) {
            savedFaces[i] = faces[i];
        }
    }

    /** Selects the rows of parity index: x is their heading, and a block taken there has it too. */
    public final void selectRowParity(int index) {
        x = headings[index];
        headings[2] = x;
    }

    /** The block held in the hand has heading h. */
    public final void setHeldHeading(int h) {
        headings[2] = h;
        x = h;
    }

    /** Turns the tower, with the block still held in it, by steps. */
    public final void rotate(int steps) {
        // Same wrap as setAngle. The held block turns by steps here while setAngle turns the rows.
        headings[2] = ((headings[2] + steps) % amount + amount) % amount;
        setAngle(((x + steps) % amount + amount) % amount);
    }

    /** Turns the tower till the selected rows have heading angle; a block in hand keeps its own. */
    public final void setAngle(int angle) {
        for (int i = 0; i < 2; i++) {
            // Both parities move by the same delta (angle - x), so the quarter-turn offset clear()
            // sets between them is kept. The double % keeps the result in 0..amount-1 even for a
            // negative delta: with amount 16, heading 3 and delta -5 this is ((-2 % 16) + 16) % 16
            // = 14.
            headings[i] = ((headings[i] + angle - x) % amount + amount) % amount;
            faces[i] = Math.cos(angleOf(i)) > 0 ? 1 : 0;
        }
        x = angle;
    }

    public final void setIndex(int index) {
        pos = index;
    }

    /** The angle the rows of this parity are seen at: 0 looks along their blocks. */
    private double angleOf(int index) {
        // Heading 4 is angle 0 and each step is pi/8, so heading 3 is -pi/8 and 7 is 3pi/8. The
        // ring of headings closes on a full turn only when amount is 16, the value the constructor
        // sets.
        return Math.PI * (headings[index] - 4) / 8;
    }

    /** True where the +Z ends of these rows' blocks face the viewer. */
    public final boolean isFacing(int index) {
        return faces[index] != 0;
    }

    /**
     * True where these rows are seen from the side with lane 0 at the back: from there the hand's
     * side of a block is the other end.
     */
    public final boolean isMirrored(int index) {
        double a = angleOf(index);
        // sin > |cos| holds only for angles strictly between pi/4 and 3pi/4.
        return Math.sin(a) > Math.abs(Math.cos(a));
    }

    /** True where these rows show the face they showed when the level began. */
    public final boolean showsStartFace(int index) {
        return faces[index] == savedFaces[index];
    }

    /** True where lane 0 of these rows is the farthest, so their lanes are drawn 0, 1, 2. */
    public final boolean isFirstLaneFarthest(int index) {
        return Math.sin(angleOf(index)) > 0;
    }

    /**
     * Projects the world point src onto the screen into dst (16.16 pixels; posZ is how near it
     * is). Rows of each parity turn by their heading; row 2, the grabbed block's markers, turns
     * with the active row. The tower stands at the scroll position of the board.
     */
    public final void projectPoint(int row, Board src, Board dst) {
        GameScreen gs = screen != null ? screen : activeScreen;
        // Rows 0 and 1 use their own heading. Any other index, the grabbed block's markers,
        // follows the parity of the active tower row.
        double a = angleOf(row < 2 ? row : gs.activeTowerRow & 1);
        double cos = Math.cos(a);
        double sin = Math.sin(a);
        // Rotation about the vertical axis; the int casts truncate toward zero.
        int rx = (int) (src.posX * cos - src.posZ * sin);
        int rz = (int) (src.posX * sin + src.posZ * cos);
        // Horizontal screen centre at pixel 64.
        int sx = (64 << 16) + fixedMul(rx, VIEW_SCALE);
        // Height and depth both move y. One row (661100) times VIEW_SCALE is 9 pixels, and
        // VIEW_TILT is 0.4 of VIEW_SCALE, so depth moves a point less than the same height does.
        // The tower's scrollPos is the screen y of world height 0.
        int sy = (gs.board.scrollPos << 16) + fixedMul(src.posY, VIEW_SCALE) + fixedMul(rz, VIEW_TILT);
        dst.setPosition(sx, sy, rz);
    }

    /** Turns point p about pivot in the horizontal plane by degrees. */
    public final void rotateAround(Board pivot, Board p, int degrees) {
        double a = Math.PI * degrees / 180;
        double cos = Math.cos(a);
        double sin = Math.sin(a);
        int dx = p.posX - pivot.posX;
        int dz = p.posZ - pivot.posZ;
        p.setPosition(pivot.posX + (int) (dx * cos - dz * sin), p.posY, pivot.posZ + (int) (dx * sin + dz * cos));
    }

    // ======================================================================
    // particle emitter
    // ======================================================================

    /** Starts the environment's particles afresh and rewinds the row drop. */
    public final void resetParticles(int env) {
        extent = env;
        amount = 0;
        target = 0;
        current = 0;
        for (int i = 0; i < active.length; i++) {
            active[i] = false;
            for (int k = 0; k < 8; k++) {
                particles[k][i] = 0;
            }
        }
        phase = 0;
        selection = 0;
        delayTicks = 0;
        for (int i = 0; i < offsets.length; i++) {
            offsets[i] = 0;
        }
    }

    // ======================================================================
    // tutorial input panel
    // ======================================================================

    /**
     * Shows or hides the lesson of level 0 and starts it over. While it runs it keeps the tower
     * from falling (finished), gives a test a middling result (highlighted) and lets the test
     * hint show (ready).
     */
    public final void setEnabled(boolean enabled) {
        visible = enabled;
        ready = enabled;
        finished = enabled;
        highlighted = enabled;
        shown = false;
        stage = 0;
        if (enabled) {
            refresh();
        }
    }

    /** Closes the step on show, with its popup, and goes on to the next. */
    public final void dismiss() {
        shown = false;
        // Closing the step also closes the owner's popup.
        owner.active = false;
        refresh();
    }

    /**
     * Opens the next step of the lesson (popup stage, text 146 + stage) once the game has reached
     * the phase it waits for; after the last one the panel goes away.
     */
    public final void refresh() {
        // Only one step is open at a time.
        if (!visible || shown) {
            return;
        }
        if (stage >= LESSON_KIND.length) {
            setEnabled(false);
            return;
        }
        // Each step waits for its game phase, so refresh must be called again once the phase
        // changes.
        if (owner.gamePhase != LESSON_PHASE[stage]) {
            return;
        }
        amount = LESSON_KIND[stage];
        current = LESSON_KEY[stage];
        openedAt = System.currentTimeMillis();
        shown = true;
        // stage is advanced after its value is passed, so popup n opens step n.
        owner.openPopup(stage++);
    }

    /** While a step waits for a key, the navigator blinks under the popup. */
    public final void paint(Graphics g) {
        if (shown && amount == 32 && posX < 4 && GameBoardRenderer.navigatorImage != null) {
            GameBoardRenderer.navigatorImage.draw(g, 64, 127, Graphics.BOTTOM | Graphics.HCENTER);
        }
    }

    // ======================================================================
    // player
    // ======================================================================

    public final void setComputerControlled(boolean on) {
        computerControlled = on;
    }

    public final void setPhase(int phase) {
        this.phase = phase;
    }

    /**
     * The computer's turn begins (starting) or it chooses afresh (phase 8). At the first turn of
     * a level (turnCount counts them; a level starts it at 0) it forgets the grips it tested.
     */
    public final void endTurn(boolean starting) {
        if (starting) {
            // The post-increment tests the count from before this turn, so only the first turn of
            // a level clears the memory.
            if (turnCount++ == 0) {
                for (int i = 0; i < gripMemory[0].length; i++) {
                    gripMemory[0][i] = 0;
                }
            }
            selected = false;
            finished = false;
            // Which kind of block it looks at first: side 0 an end block, side 1 a middle one.
            side = GameScreen.randomBelow(2);
            thinkDelay = THINK_FRAMES;
            // With animations on (posX 1) the cursor is seen going there key by key.
            manual = posX != 0;
        }
        delayTicks = thinkDelay;
        setPhase(8);
    }

    /**
     * The computer picks a block of the given kind (3 the middle block of a row, 1 or 2 an end
     * block, the hand on the side that classifyPosition gives as that kind) to take, roll
     * choosing among the ones it likes best, and sets out to walk the cursor there (phase 0).
     * Of all the blocks below the top row it likes best those whose row keeps another block
     * and that it expects to come out with a strain under 27; then those that aren't their row's
     * last; then any. Settling for one of the last two it takes the risk (selected, finished):
     * the tower may fall. False when there is no block of the kind at the best level.
     */
    public final boolean tryMove(int kind, int roll) {
        Board tower = activeScreen.board;
        // In practice the care follows the difficulty chosen (Very Easy 0 ... Very Hard 4).
        int care = activeScreen.currentLevel == 20 ? activeScreen.practiceDifficulty >> 1 : 2;
        // Care drops one level at a time until some block of any kind meets it. At care 0 every
        // block that is there qualifies.
        while (care > 0 && choices(tower, 0, care, -1) == 0) {
            care--;
        }
        int n = choices(tower, kind, care, -1);
        if (n == 0) {
            return false;
        }
        // A second pass with the same kind and care sees the same n blocks, and roll % n chooses
        // one of them.
        choices(tower, kind, care, roll % n);
        // Below care 2 the strain check was skipped, so the choice is a risk.
        if (care < 2) {
            selected = true;
            finished = true;
        }
        planned = false;
        reversed = false;
        waiting = false;
        // The key it keeps pressing in the block's row where its plan (phase 0) sets none.
        target = 17;
        delayTicks = thinkDelay;
        setPhase(0);
        return true;
    }

    /**
     * Counts the blocks of kind (0 any) that meet care (see tryMove); the pick-th of them, when
     * pick is 0 or more, becomes the computer's choice: row amount, lane current.
     */
    private int choices(Board tower, int kind, int care, int pick) {
        int n = 0;
        // Rows up to extent - 2 only, so the top row never gives up a block.
        for (int row = 0; row <= tower.extent - 2; row++) {
            Board line = tower.rows[row];
            for (int lane = 0; lane < 3; lane++) {
                Board block = line.cells[lane];
                // Kind 3 keeps only lane 1, kinds 1 and 2 only lanes 0 and 2, and kind 0 every
                // lane. Empty places and status 3 are never chosen.
                if (block.empty || block.status == 3 || (kind == 3 ? lane != 1 : kind != 0 && lane == 1)) {
                    continue;
                }
                // && binds tighter than ||. Care 1 and up skips rows that would keep no block, and
                // care 2 also skips blocks expected at 27 or more.
                if (care > 0 && line.blockCount < 2 || care > 1 && expected(tower, row, lane) >= 27) {
                    continue;
                }
                // Post-increment: pick counts from 0, and the loop still counts every match after
                // the pick.
                if (n++ == pick) {
                    amount = row;
                    current = lane;
                }
            }
        }
        return n;
    }

    /**
     * The strain the computer expects once the block at (row, lane) is out: with the grip a test
     * told it, else hoping for a loose one.
     */
    private int expected(Board tower, int row, int lane) {
        // gripMemory holds value + 1, so 0 means untested. An untested block is assumed loose
        // (value 1), the hopeful case.
        int grip = gripMemory[0][poolIndex(tower, tower.rows[row].cells[lane])];
        return tower.strain(row, lane, grip > 0 ? grip - 1 : 1, OUT_UNITS);
    }

    /** Where a block is in the tower's pool of blocks: the index the computer's memory uses. */
    private static int poolIndex(Board tower, Board block) {
        for (int i = 0; i < tower.cells.length; i++) {
            if (tower.cells[i] == block) {
                return i;
            }
        }
        // A block not found in the pool shares memory slot 0.
        return 0;
    }

    /**
     * The next key of the computer's way to the row of its block (amount): up or down, -1 there.
     */
    public final int nextKey() {
        int row = activeScreen.activeTowerRow;
        // 15 while the cursor row is below the block's row, 16 while it is above.
        return row < amount ? 15 : row > amount ? 16 : -1;
    }

    /**
     * The computer reads the test of the block under the cursor (phases 11 and 16 call this each
     * frame while its phase is still 6): it learns the block's grip, and, when mayRefuse and it
     * hasn't settled for a risk, turns to another block (phase 8) if it now expects a strain of
     * 27 or more. Otherwise it takes the block on (waiting: phase 3 then presses a key every
     * thinkDelay till the block is out) and pushes it, or pulls it once the view is turned round
     * to its other end (side 0: the twist keys don't move a block still in its row).
     */
    public final void think(boolean mayRefuse) {
        if (!computerControlled || phase != 6) {
            return;
        }
        GameScreen gs = activeScreen;
        Board tower = gs.board;
        // Stored as value + 1 so that 0 keeps meaning untested; see expected.
        gripMemory[0][poolIndex(tower, tower.getCursorBlock())] = tower.getCursorBlock().value + 1;
        if (mayRefuse && !selected && expected(tower, gs.activeTowerRow, gs.activeLane) >= 27) {
            endTurn(false);
            return;
        }
        side = 0;
        waiting = true;
    }

    /**
     * A block of this player's came out of the tower (dropped false) or went down on top (true).
     * The computer puts one that came out down on top at once (phase 7), which ends its turn.
     */
    public final void onPlaced(int row, int lane, boolean dropped) {
        if (computerControlled && !dropped) {
            setPhase(7);
        }
    }

    // ======================================================================
    // content loaded from the server
    // ======================================================================

    /**
     * Reads the ranking list: int total players, int n, then n times int rank, UTF name and int
     * best score. Returns n, or -1 on failure.
     */
    public final int load(DataInputStream in) {
        try {
            total = in.readInt();
            count = in.readInt();
            // Both arrays are sized from count as it arrives. The int read at 1208 is the rank,
            // read and discarded.
            names = new String[count];
            values = new int[count];
            for (int i = 0; i < count; i++) {
                in.readInt();
                names[i] = in.readUTF();
                values[i] = in.readInt();
            }
            return count;
        } catch (IOException e) {
            return -1;
        }
    }

    // ======================================================================
    // network
    // ======================================================================

    private static final int PROTOCOL = 1;

    /** Opens a POST connection to the server named by the JAD property Server-URL. */
    public static HttpConnection openConnection() throws IOException {
        String url = BaseMidlet.instance.getAppProperty("Server-URL");
        if (url == null) {
            throw new IOException("no Server-URL");
        }
        // The third argument asks for timeout exceptions.
        HttpConnection conn = (HttpConnection) Connector.open(url, Connector.READ_WRITE, true);
        conn.setRequestMethod(HttpConnection.POST);
        conn.setRequestProperty("Content-Type", "application/octet-stream");
        return conn;
    }

    /** Opens the request body and writes the protocol version first. */
    public static DataOutputStream openOutput(HttpConnection conn, int version) throws IOException {
        DataOutputStream out = conn.openDataOutputStream();
        out.writeInt(version);
        return out;
    }

    /** Opens the reply body; any HTTP status other than 200 is an error. */
    public static DataInputStream openInput(HttpConnection conn) throws IOException {
        // getResponseCode sends the request if it hasn't gone yet, so everything must be written
        // before this.
        if (conn.getResponseCode() != HttpConnection.HTTP_OK) {
            throw new IOException("HTTP " + conn.getResponseCode());
        }
        return conn.openDataInputStream();
    }

    /**
     * Sends one command with its string arguments (null ones as absent) and reads the reply: an
     * int result, then a UTF text that goes into text. Returns the result, or -1 on any failure.
     */
    private static int call(String command, int id, String a, String b, StringBuffer text) {
        HttpConnection conn = null;
        DataOutputStream out = null;
        DataInputStream in = null;
        try {
            conn = openConnection();
            out = openOutput(conn, PROTOCOL);
            // The request body is an int protocol, a UTF command and an int id, then a and b, each
            // as a presence boolean followed by UTF when present. The reply is an int result and a
            // UTF text.
            out.writeUTF(command);
            out.writeInt(id);
            writeOptional(out, a);
            writeOptional(out, b);
            out.flush();
            in = openInput(conn);
            int result = in.readInt();
            String reply = in.readUTF();
            if (text != null) {
                text.append(reply);
            }
            return result;
        } catch (Exception e) {
            return -1;
        } finally {
            // The streams are closed before the connection.
            close(conn, out, in);
        }
    }

    private static void writeOptional(DataOutputStream out, String s) throws IOException {
        // The presence flag lets the server tell null from an empty string.
        out.writeBoolean(s != null);
        if (s != null) {
            out.writeUTF(s);
        }
    }

    private static void close(HttpConnection conn, DataOutputStream out, DataInputStream in) {
        if (out != null) {
            try {
                out.close();
            } catch (IOException e) {
            }
        }
        if (in != null) {
            try {
                in.close();
            } catch (IOException e) {
            }
        }
        if (conn != null) {
            try {
                conn.close();
            } catch (IOException e) {
            }
        }
    }

    /** Submits a score or an action; the reply's message goes into message. */
    public static int sendRequest(int id, String a, String b, StringBuffer message) {
        return call("M7Submit", id, a, b, message);
    }

    /** Signs in with a name and an optional password; the reply's text goes into text. */
    public static int lookupText(String name, String password, StringBuffer text) {
        return call("M7SignIn", 0, name, password, text);
    }

    /** Sends a rating (statusId) with an optional page; above 0 means accepted. */
    public static int checkStatus(int statusId, String page) {
        return call("M7Rate", statusId, page, null, null);
    }

    /** Fetches one named value of the signed-in account into value; above 0 means found. */
    public static int fetchValue(String name, StringBuffer value) {
        return call("M7GetValue", 0, name, null, value);
    }

    /**
     * Downloads a stored file: the reply is an int result, above 0 when found, then the file's
     * bytes. Tries up to tries times; null when every try failed.
     */
    public static DataInputStream openSavedStream(int slot, int tries, String fileName) {
        for (int t = 0; t < tries; t++) {
            HttpConnection conn = null;
            DataOutputStream out = null;
            DataInputStream in = null;
            try {
                conn = openConnection();
                out = openOutput(conn, PROTOCOL);
                out.writeUTF("M7GetFile");
                out.writeInt(slot);
                writeOptional(out, fileName);
                out.flush();
                in = openInput(conn);
                // A result of 0 or less is a final answer and isn't retried. Only an exception
                // starts another try.
                if (in.readInt() <= 0) {
                    return null;
                }
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buf = new byte[512];
                int n;
                // The whole file is read into memory, so the returned stream stays readable after
                // finally closes the connection.
                while ((n = in.read(buf)) > 0) {
                    bytes.write(buf, 0, n);
                }
                return new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
            } catch (Exception e) {
                // the next try opens a new connection
            } finally {
                close(conn, out, in);
            }
        }
        return null;
    }

    static {
        // Built once, when the class loads.
        highlightTile = new Board(false, false, false, false, false);
        normalTile = new Board(false, false, false, false, false);
    }
}
