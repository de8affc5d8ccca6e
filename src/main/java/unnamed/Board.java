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
    private static final int TOWER_ROWS = 55;
    /** Full rows a level starts with: 18 rows of 3 blocks are the 54 blocks of the pool. */
    private static final int START_ROWS = 18;
    private static final int PARTICLE_SLOTS = 32;
    /** Screen pixels per 16.16 world unit, as 16.16: one row (661100) is 9 pixels high. */
    private static final int VIEW_SCALE = 58472;
    private static final int VIEW_TILT = 23389;
    /** Speed a falling block gains each frame, 16.16 pixels. */
    private static final int FALL_GRAVITY = 65536;

    // ---- statics shared by every role ----

    public static Vector fontCache;
    public static GameScreen activeScreen;
    public static GameScreen gameScreen;
    public static GameScreen mainBoard;
    public static Board origin;
    public static Board dropMarker;
    public static Board shadow;
    public static Board highlightTile;
    public static Board normalTile;
    public static int tileSize;
    public static int scrollBase;
    public static int screenHeight = 160;
    public static int progress;
    public static int moveCount;
    public static int savedCounter;
    public static int turnCount;
    /** Music per environment; "" means the environment has none. */
    public static final String[] musicFiles = {"/envmusic1.mid", "/envmusic2.mid", "/envmusic3.mid"};
    public static final String[] themeNames = musicFiles;
    /** Extra image per environment; "" means the environment has none. */
    public static final String[] envImagePaths = {"/particlesenv1.png", "/particlesenv2.png", "/particlesenv3.png"};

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
    public int parentScreen;
    public Object leftCommand, rightCommand;
    public int leftAction, rightAction;
    public int width, height, delay;
    public Object[] stateArrays = {new int[8]};

    // ---- owners ----

    public GameScreen owner;
    public GameScreen screen;

    // ---- points, blocks and markers (16.16 world or screen coordinates) ----

    public int posX, posY, posZ;
    public int x, y, z;
    public int fixedX, fixedY;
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

    public Board[] columns;
    public Board[] segments;
    public Board[] blocks;
    public Board[] parts;
    public Board[] rows;
    public Board[] cells;
    public Board piece;
    public Board cell;
    public Board label;
    public Board cursorSprite;
    public int extent;
    public int segmentCount;
    public int count;
    public int target;
    public int cursorSlot;
    public int level;
    public int baseRow;
    public int player;
    public int row;
    public int column;
    public int turn;
    public int topY;
    public int layoutId;
    public int headingIndex;
    public int lane;
    public int currentSegment;
    public int scrollPos;
    public int score;
    public boolean[] flags;
    public boolean[] active;
    public int[] offsets;

    // ---- tower row ----

    public Board[] lanes;
    public boolean[] laneFlags;
    public int offset;
    public int slot;
    public int offsetX;
    public int kind;
    public int points;

    // ---- view / projector ----

    public int[] direction;
    public int[] speedTable;
    public int[] targets;
    public int[] lowerBounds;
    public int[] upperBounds;
    public int[] counts;
    public int[] delays;
    public int[] headings;
    public int[] orientations;
    public int[] playerColumns;
    public int[] faces;
    public int[] savedFaces;
    public int amount;
    public int mode;
    public int speed;
    public int rangeMin, rangeMax;
    public int[] setupValues;

    // ---- particle emitter and scrolling band ----

    public int[][] particles;
    public int[][] spriteInfo;
    public boolean[] itemShown;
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

    public int[][] frameTable;
    public boolean playable;
    public int slots;
    public boolean selected;
    public int hits;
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
    public boolean activated;

    // ---- content loaded from the server ----

    public byte[] data;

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
        setScreen(owner);
        active = new boolean[PARTICLE_SLOTS];
        particles = new int[8][PARTICLE_SLOTS];
        itemShown = active;
        spriteInfo = particles;
        offsets = new int[TOWER_ROWS];
        targets = new int[TOWER_ROWS];
        orientations = new int[3];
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
        flags = new boolean[3];
        active = flags;
        offsets = new int[3];
    }

    /** One row of the tower. */
    public Board(boolean a, boolean b, boolean c) {
        cells = new Board[3];
        lanes = cells;
        flags = new boolean[3];
        laneFlags = flags;
    }

    /** The view: turns the camera and projects 3-D markers onto the screen. */
    public Board(boolean a, boolean b, boolean c, boolean d) {
        headings = new int[3];
        orientations = headings;
        playerColumns = headings;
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
        setPos(x, y, z);
    }

    private static void setScreen(GameScreen gs) {
        if (gs != null) {
            activeScreen = gs;
            gameScreen = gs;
            mainBoard = gs;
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
    public static byte[] loadAssets(String path) {
        InputStream in = Board.class.getResourceAsStream(path);
        if (in == null) {
            return null;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[512];
            int n;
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

    public final void drawAnchored(Graphics g, int x, int y, int anchor) {
        draw(g, x, y, anchor);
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

    public final int lineHeight() {
        return font.getHeight();
    }

    public final int getLineHeight() {
        return font.getHeight();
    }

    public final int getHeight() {
        return font.getHeight();
    }

    public final int charsWidth(char[] s, int len) {
        return font.charsWidth(s, 0, len);
    }

    public final int measure(char[] s, int len) {
        return font.charsWidth(s, 0, len);
    }

    public final int stringWidth(char[] s, int len) {
        return font.charsWidth(s, 0, len);
    }

    /**
     * Draws len chars of s with a MIDP anchor. Anchor 0, or one without a horizontal or vertical
     * part, falls back to LEFT or TOP; bits that text anchors don't allow are dropped.
     */
    public final void drawChars(Graphics g, char[] s, int len, int x, int y, int anchor) {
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

    public final void drawText(Graphics g, char[] s, int len, int x, int y, int anchor) {
        drawChars(g, s, len, x, y, anchor);
    }

    public final void drawString(Graphics g, char[] s, int len, int x, int y, int anchor) {
        drawChars(g, s, len, x, y, anchor);
    }

    // ======================================================================
    // menu / dialog
    // ======================================================================

    public final int getType() {
        return type;
    }

    public final int getFrameState() {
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
        return (type == -3 || type == -4) && menuRows.length > 0 ? menuRows[0].length : menuRows.length;
    }

    public final int getSelectedRow() {
        return selectedRow;
    }

    public final int getFocusIndex() {
        return selectedRow;
    }

    public final int getSelectedIndex() {
        return selectedRow;
    }

    public final int getSelection() {
        if (rowIds == null || rowIds.length == 0) {
            return -1;
        }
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
            InputStream in = Board.class.getResourceAsStream("/layout.bin");
            if (in == null) {
                return null;
            }
            DataInputStream dis = new DataInputStream(in);
            try {
                int n = dis.readInt();
                short[] result = new short[n];
                for (int i = 0; i < n; i++) {
                    result[i] = dis.readShort();
                }
                layoutShorts = result;
            } catch (IOException e) {
                return null;
            } finally {
                try {
                    dis.close();
                } catch (IOException e) {
                }
            }
        }
        return layoutShorts;
    }

    // ======================================================================
    // 16.16 fixed point
    // ======================================================================

    public static int fixedMul(int a, int b) {
        return (int) ((long) a * b >> 16);
    }

    public static int multiplyFixed(int a, int b) {
        return fixedMul(a, b);
    }

    public static int fixedDiv(int a, int b) {
        if (b == 0) {
            return a < 0 ? Integer.MIN_VALUE : Integer.MAX_VALUE;
        }
        return (int) (((long) a << 16) / b);
    }

    public static int fixedSqrt(int v) {
        if (v <= 0) {
            return 0;
        }
        long n = (long) v << 16;
        long r = (long) Math.sqrt((double) n);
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
        return v + 32768 & 0xFFFF0000;
    }

    public static int fixedMod(int v) {
        return roundFixed(v);
    }

    public static int toScreen(int v) {
        return roundFixed(v);
    }

    public static int fixedRound(int v) {
        return roundFixed(v);
    }

    // ======================================================================
    // points, blocks and markers
    // ======================================================================

    public final void setPos(int x, int y, int z) {
        posX = x;
        posY = y;
        posZ = z;
        this.x = x;
        this.y = y;
        this.z = z;
        fixedX = x;
        fixedY = y;
        extent = z;
    }

    public final void setPosition(int x, int y, int z) {
        setPos(x, y, z);
    }

    /** Puts a block or marker at a screen position in pixels. */
    public final void setOffset(int x, int y) {
        this.x = x;
        this.y = y;
        pos = x;
        posY = y;
    }

    public final void moveTo(int x, int y) {
        setOffset(x, y);
    }

    public final void reset() {
        empty = false;
        overlay = 0;
        status = 0;
        value = 0;
        amount = 0;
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

    public final boolean isEmpty() {
        return empty;
    }

    /** True where the row has a hole: the cursor jumps over it. */
    public final boolean isOccupied() {
        return empty;
    }

    /** True where the lane is free, so a block can be put there. */
    public final boolean isAvailable() {
        return empty;
    }

    private static Board emptyCell(Board old) {
        Board b = new Board(false, false, false, false, false);
        b.empty = true;
        if (old != null) {
            b.setOffset(old.x, old.y);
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
        score = n;
        points = n;
        kind = n;
    }

    // ======================================================================
    // tower
    // ======================================================================

    /** Empties every row and puts the block pool back to its unused state. */
    public final void resetBoard() {
        owner = screen;
        segments = columns;
        blocks = columns;
        parts = columns;
        rows = columns;
        active = flags;
        piece = null;
        cell = null;
        label = null;
        for (int i = 0; cells != null && i < cells.length; i++) {
            cells[i].reset();
        }
        for (int r = 0; columns != null && r < columns.length; r++) {
            Board line = columns[r];
            line.lanes = line.cells;
            line.laneFlags = line.flags;
            line.slot = line.offset;
            line.offsetX = 0;
            for (int c = 0; c < line.cells.length; c++) {
                line.cells[c] = emptyCell(line.cells[c]);
            }
            line.countCells();
        }
        for (int i = 0; flags != null && i < flags.length; i++) {
            flags[i] = false;
        }
        extent = 0;
        syncCounts();
    }

    /** Builds the starting tower: 18 full rows of three blocks from the block pool. */
    public final void setLevel(int level) {
        int n = START_ROWS;
        if (n * 3 > cells.length) {
            n = cells.length / 3;
        }
        for (int r = 0; r < n; r++) {
            for (int c = 0; c < 3; c++) {
                Board block = cells[r * 3 + c];
                block.reset();
                columns[r].setCell(c, block);
            }
        }
        extent = n;
        syncCounts();
        chooseTarget();
    }

    private void syncCounts() {
        posZ = extent;
        segmentCount = extent;
        count = extent;
    }

    /** Where the carried block goes: the unfinished top row, else a new row above it. */
    private void chooseTarget() {
        int top = extent - 1;
        if (top >= 0 && columns[top].score < 3) {
            target = top;
        } else {
            target = extent;
        }
        if (target >= columns.length) {
            target = columns.length - 1;
        }
        x = 0;
        Board line = columns[target];
        for (int c = 0; c < 3; c++) {
            if (line.cells[c] == null || line.cells[c].empty) {
                x = c;
                break;
            }
        }
        baseRow = target & 1;
        cursorSlot = target;
        level = target;
        player = baseRow;
        row = baseRow;
        column = x;
    }

    /** Takes the block at (row, lane) out of the tower and holds it at a screen position. */
    public final void place(int row, int lane, int x, int y) {
        syncCounts();
        Board block = columns[row].cells[lane];
        columns[row].clearCell(lane);
        block.moveTo(x, y);
        piece = block;
        cell = block;
        label = block;
        chooseTarget();
    }

    public final void spawnAt(int row, int lane, int x, int y) {
        place(row, lane, x, y);
    }

    /** Carries the held block straight to its place above the top row, with no animation. */
    public final void commit(int side) {
        syncCounts();
        GameScreen gs = screen != null ? screen : owner;
        if (piece != null && gs != null && gs.boardCells != null) {
            Board base = gs.boardCells[baseRow][x];
            piece.moveTo(base.posX >> 16, base.y + (-9 * (target + 1 - baseRow) << 16) >> 16);
        }
        if (gs != null) {
            gs.showScreen(8);
        }
    }

    /** True while some row below the top one can still give up a block. */
    public final boolean hasSpace() {
        syncCounts();
        int top = extent - 1;
        if (top >= 0 && columns[top].score < 3) {
            top--;
        }
        for (int r = 0; r < top; r++) {
            if (columns[r].score >= 2) {
                return true;
            }
        }
        return false;
    }

    public final void markRow(int row) {
        syncCounts();
    }

    public final void checkRow(int row) {
        syncCounts();
    }

    public final void clearRow(int row) {
        syncCounts();
    }

    public final boolean isSettled() {
        return true;
    }

    /** The block under the cursor. */
    public final Board getOwner() {
        return selectedBlock();
    }

    public final Board getSpeedClass() {
        return selectedBlock();
    }

    private Board selectedBlock() {
        GameScreen gs = screen != null ? screen : owner;
        return columns[gs.activePlayer].cells[gs.activeRow];
    }

    public final int evaluateMove(int row, int lane, int dz, int dx) {
        return 0;
    }

    public final int measureMove(int pieces, int row, int lane, int position) {
        return 0;
    }

    public final void selectCell(int index) {
    }

    public final void showCell(Board block) {
    }

    public final void alignTo(int row, Board src, Board dst) {
        syncSprite(row, src, dst);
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

    public final void clear() {
        x = 0;
        pos = 0;
    }

    /** Turns the camera by steps on its ring of amount steps. */
    public final void rotate(int steps) {
        setAngle(((x + steps) % amount + amount) % amount);
    }

    public final void setAngle(int angle) {
        x = angle;
    }

    public final void setIndex(int index) {
        pos = index;
    }

    public final boolean isFacing(int side) {
        return false;
    }

    public final boolean isMirrored(int side) {
        return false;
    }

    public final boolean isFlipped(int side) {
        return false;
    }

    public final boolean isFilled(int side) {
        return false;
    }

    public final boolean isActive(int side) {
        return false;
    }

    /**
     * Projects the world point src onto the screen into dst (16.16 pixels). Odd rows lie a quarter
     * turn from even ones; row 2 holds the grabbed block's markers and follows the active row.
     */
    public final void syncSprite(int row, Board src, Board dst) {
        GameScreen gs = screen != null ? screen : activeScreen;
        int parity = row;
        if (row == 2) {
            parity = gs != null ? gs.activePlayer & 1 : 0;
        }
        int steps = amount > 0 ? amount : 16;
        double a = Math.PI * 2 * x / steps + Math.PI / 2 * (parity & 1);
        double cos = Math.cos(a);
        double sin = Math.sin(a);
        int rx = (int) (src.posX * cos - src.posZ * sin);
        int rz = (int) (src.posX * sin + src.posZ * cos);
        int base = 118;
        if (gs != null && gs.board != null && gs.board.scrollPos != 0) {
            base = gs.board.scrollPos;
        }
        int sx = (64 << 16) + fixedMul(rx, VIEW_SCALE);
        int sy = (base << 16) + fixedMul(src.posY, VIEW_SCALE) + fixedMul(rz, VIEW_TILT);
        dst.setPos(sx, sy, rz);
    }

    /** Turns point p about pivot in the horizontal plane by degrees. */
    public final void rotateAround(Board pivot, Board p, int degrees) {
        double a = Math.PI * degrees / 180;
        double cos = Math.cos(a);
        double sin = Math.sin(a);
        int dx = p.posX - pivot.posX;
        int dz = p.posZ - pivot.posZ;
        p.setPos(pivot.posX + (int) (dx * cos - dz * sin), p.posY, pivot.posZ + (int) (dx * sin + dz * cos));
    }

    // ======================================================================
    // particle emitter
    // ======================================================================

    /** Starts the environment's particles afresh and rewinds the row drop. */
    public final void setSprite(int env) {
        extent = env;
        count = env;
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

    public final void selectSlot(int slot) {
    }

    // ======================================================================
    // tutorial input panel
    // ======================================================================

    public final void setVisible(boolean visible) {
        this.visible = visible;
    }

    public final void setEnabled(boolean enabled) {
        setVisible(enabled);
    }

    public final void dismiss() {
        shown = false;
    }

    public final void update() {
    }

    public final void refresh() {
    }

    public final void paint(Graphics g) {
    }

    // ======================================================================
    // player
    // ======================================================================

    public final void activate(boolean on) {
        activated = on;
    }

    public final void setPhase(int phase) {
        this.phase = phase;
    }

    public final int nextKey() {
        return -1;
    }

    public final void endTurn(boolean starting) {
    }

    public final boolean tryMove(int lane, int roll) {
        return false;
    }

    public final void think(boolean pulling) {
    }

    public final void onPlaced(int row, int lane, boolean dropped) {
    }

    public final void moveTo(int row, int lane, boolean confirm) {
    }

    // ======================================================================
    // content loaded from the server
    // ======================================================================

    /** Reads the rest of the stream; returns the number of bytes read, or -1 on failure. */
    public final int load(DataInputStream in) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[256];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            data = out.toByteArray();
            return data.length;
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
            close(conn, out, in);
        }
    }

    private static void writeOptional(DataOutputStream out, String s) throws IOException {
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
                if (in.readInt() <= 0) {
                    return null;
                }
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buf = new byte[512];
                int n;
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
        highlightTile = new Board(false, false, false, false, false);
        normalTile = new Board(false, false, false, false, false);
    }
}
