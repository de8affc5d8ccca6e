package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameScreen extends PopupCanvas implements ResultListener, Runnable {

    private static Random rng;
    protected boolean showIcon;
    protected int tickCount;
    protected boolean busy;
    protected boolean hasMovedOnce;
    protected boolean dirty;
    private int levelScore;
    private int[] highScores;
    private int depthOffset;
    private int comboCount;
    private int dropSpeed;
    private int stackTop;
    private int fallDelay;
    private int speedLevel;
    private int holdTime;
    private int idleTime;
    private int jumpCount;
    private int subIndex;
    private int variant;
    private char[][] highScoreNames;
    private int progressRemaining;
    private int progressTotal;
    private int progressStart;
    private boolean firstRun;
    private boolean progressFrozen;
    private char[][] menuTitle;
    private int[] screenStack;
    private Image lockedIcon;
    private int focusIndex;
    private Image statusIcon;
    private int pendingMode;
    private Sprite font;
    private int pendingIndex;
    private Object menuData;
    private int[] undoValues;
    private Object alertData;
    private int[] undoParams;
    private Object extraData;
    private boolean compact2;
    private Sprite[][] spriteGrid;
    private int activeBlockLeftCell;
    private Object alertObj;
    private int bonusCount;
    private int[] tileKinds;
    private int[] tileRows;
    private int[] tileColumns;
    private byte[] saveData;
    private int[] tileFlags;
    private boolean saveFailed;
    private int[] tileLinks;
    private boolean soundPlayed;
    private boolean cheatUsed;
    public int totalScore;
    public int animTick;
    public int bestScore;
    public int currentBlockNumber;
    public int selectedRow;
    public Sprite[] items;
    public int placeMode;
    public Sprite board;
    public Sprite[][] boardCells;
    public Sprite cursor;
    public Sprite currentBlockRight;
    public int selection;
    public Sprite highlight;
    public boolean gameOver;
    public int moveCount;
    public int hitCounter;
    public boolean[] shownEvents;
    public boolean initialised;
    char[] inputBuffer;
    int position;

    /**
     * Returns the result of saveSettings; a failure there is only recorded in saveFailed and the
     * in-memory snapshot is still attempted. Environment 20 skips both and reports success.
     */
    public final boolean save(int contentType) {
        if (super.envIndex == 20) {
            return true;
        }
        boolean result = saveSettings(-1);
        saveFailed = false;
        if (!result) {
            saveFailed = true;
        }
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        try {
            try {
                writeState(dos);
                dos.flush();
                // saveData is replaced only after writeState and flush both succeed, so an
                // exception leaves the last good snapshot for restoreState.
                saveData = baos.toByteArray();
            } finally {
                // Closing in finally releases the stream even when writeState throws; the outer
                // catch then swallows the failure.
                dos.close();
            }
        } catch (Exception e) {
            // a failed snapshot keeps the previous one
        }
        return result;
    }

    private Sprite buildMenu(int menuId, Object leftCommand, int selected, Object rightCommand, int timeout) {
        beginMenu(menuId, -8, createText(compact2 ? 70 : 112, menuTitle, 1),
                selected, timeout, leftCommand, rightCommand);
        int count = countItems();
        for (int i = 0; i < count; i++) {
            addMenuItem(menuId, i + 1, formatItem(i + 1, highScoreNames[i], highScores[i]), null, -1);
        }
        return endMenu();
    }

    // Bounces the frame index back and forth within [2 - speed, 2 + speed].
    private void animateRange(int first, int last, int range, int neg, int speed) {
        int step = neg;
        for (int j = first; j <= last; j++) {
            // grid is the index the next step would reach; when it leaves [2 - speed, 2 + speed]
            // the direction flips before moving, so range never steps outside the band.
            int grid = range + step;
            this.cursor.parts[j].frame = GameData.waveFrames[range];
            if (grid < 2 - speed || grid > speed + 2) {
                step = -step;
            }
            range += step;
        }
        this.currentBlockRight.overlayFrame = 0;
        // The overlay copies the frame of the part at position only from tick 24 on; before that
        // it stays at frame 0.
        if (animTick >= 24) {
            this.currentBlockRight.overlayFrame = this.cursor.parts[position].frame;
        }
    }

    public final boolean canPlace() {
        boolean canPlace = true;
        // Odd positions test the second board cell, even positions the first; the blocked
        // combinations are the same for both.
        if ((position & 1) != 0) {
            int blockIdx = board.cells[1];
            if (blockIdx == 3 && placeMode == 5) canPlace = false;
            else if (blockIdx == 11 && placeMode == 2) canPlace = false;
        } else {
            int blockIdx = board.cells[0];
            if (blockIdx == 3 && placeMode == 5) canPlace = false;
            else if (blockIdx == 11 && placeMode == 2) canPlace = false;
        }
        return canPlace;
    }

    public final void loadGameImages() {
        byte[] data = Sprite.loadResource("/pack"
                + (PopupCanvas.levelIndexTable[super.envIndex] + 1));
        // Each of the five tables holds 28 bytes, stored back to back from offset 396 (396, 424,
        // 452, 480, 508), so the resource must be at least 536 bytes long.
        for (int i = 0; i < 28; i++) {
            this.tileKinds[i] = data[i + 396];
            tileRows[i] = data[i + 424];
            tileColumns[i] = data[i + 452];
            tileFlags[i] = data[i + 480];
            tileLinks[i] = data[i + 508];
        }
    }

    private final void checkMenuKeys() {
        if (getCommandCode().equals("CNG") || getCommandCode().equals("SPR")
                || getCommandCode().equals("NXT")) {
            if (currentState == 25) setState(26);
            else if (currentState == 26) setState(25);
        }
    }

    public final void resumeGame() {
        if (dirty) return;
        storeProgress(-1);
        save(-1);
    }

    public final void startLevel() {
        onPointerMove(42, 49);
        if (super.envIndex > 0 && super.envIndex <= 19 && canSubmitScores()) {
            submitScore(items[0].frame);
        }
    }

    private void setSubState(int state) {
        hitCounter = state;
        if (state == 1) this.board.showCell(this.board.cells[activeBlockLeftCell]);
    }

    private void pushStack(int v1, int v2) {
        // The stack holds at most ten entries (indices 0 to 9); a push onto a full stack is
        // dropped silently. stackTop must start at -1 for the first push to land at 0.
        if (stackTop < 9) {
            stackTop++;
            undoValues[stackTop] = v1;
            undoParams[stackTop] = v2;
        }
    }

    private int popStack() {
        // Returns -1 on an empty stack, so -1 cannot be told apart from a stored value of -1.
        // undoParams is not popped alongside.
        return stackTop >= 0 ? undoValues[stackTop--] : -1;
    }

    private void reportAction() {
        if (getSubmitId() != -1) getScoreClient().submit(getSubmitId(), "", getSubmitData());
    }

    private int getTurnIndex() {
        return hitCounter == 1 ? 1 : 0;
    }

    private boolean isLocked(int f) {
        return f == -2 && lockedIcon != null;
    }

    public final int mapKey(int k) {
        int t = getMenuType();
        // Directional remapping applies to every menu type except 8, and to type 5 only outside
        // states 19, 25 and 26; everything else returns -1.
        if ((t == 5 && currentState != 19 && currentState != 26 && currentState != 25)
                || (t != 5 && t != 8)) {
            switch (k) {
                case 14:
                    return 5;
                case 15:
                    return 2;
                case 16:
                    return 8;
                case 17:
                    return 4;
                case 18:
                    return 6;
                default:
                    break;
            }
        }
        return -1;
    }

    public static int randomBelow(int n) {
        // The remainder keeps the sign of nextInt, so the negation yields 0..n-1 for positive n.
        // If nextInt returns Integer.MIN_VALUE and n does not divide it, the result is still in
        // range; n of 0 gives 0.
        int v = n != 0 ? rng.nextInt() % n : 0;
        return v < 0 ? -v : v;
    }

    public final int countItems() {
        int i = 0;
        while (i < 10 && highScoreNames[i] != null) i++;
        return i;
    }

    public final void clearToggles(boolean s) {
        for (int i = 0; i < shownEvents.length; i++) shownEvents[i] = false;
    }

    // Progress as a 16.16 fixed-point fraction, or -1.0 when nothing is tracked.
    private int computeOffset() {
        if (this.progressTotal != 0) {
            // Example: total 4, remaining 1 gives 3/4, that is 0xC000 in 16.16. The shift by 16
            // overflows for totals above 32767.
            int diff = Sprite.fixedDiv(this.progressTotal - this.progressRemaining << 16,
                    this.progressTotal << 16);
            if (this.progressStart != 0) {
                if (!this.progressFrozen) {
                    // Maps the fraction onto the rest of the range above progressStart: start
                    // 0x8000 with diff 0xC000 gives 0x8000 + 0x6000 = 0xE000.
                    return this.progressStart + Sprite.fixedMul(65536 - this.progressStart, diff);
                }
                return this.progressStart;
            }
            return diff;
        }
        return -65536;
    }

    public final int getDelay() {
        // The long 1000 ms delay applies only in state 1; every other state ticks every 50 ms.
        return currentState == 1 ? 1000 : 50;
    }

    private void scrollUp() {
        switch (super.envIndex) {
            case 1:  fireEvent(15);  break;
            case 2:  fireEvent(33);  break;
            case 3:  fireEvent(16);  break;
            case 5:  fireEvent(17);  break;
            case 7:  fireEvent(19);  break;
            case 8:  fireEvent(20);  break;
            case 10: fireEvent(34);  break;
            case 13: fireEvent(22);  break;
        }
    }

    private void restoreState() {
        if (saveData != null) {
            ByteArrayInputStream bais = new ByteArrayInputStream(saveData);
            DataInputStream dis = new DataInputStream(bais);
            try {
                try {
                    loadState(dis);
                } finally {
                    dis.close();
                }
            } catch (Exception e) {
                // an unreadable snapshot is ignored
            }
        }
    }

    public final void fireEvent(int event) {
        if (super.envIndex == 20) return;
        // Events are numbered from 15, so event 15 uses slot 0; events below 15 would index out of
        // bounds.
        int index = event - 14 - 1;
        // Events 24 and 25 always fire; the others only while not yet shown.
        if (event != 24 && event != 25 && shownEvents[index]) return;
        // Only event 32 marks itself as shown here, so the once-only check suppresses other events
        // only when they are marked elsewhere.
        if (event == 32) shownEvents[index] = true;
        openPopup(event);
    }

    public final void pushValue(int value) {
        // Pushes value onto the screen stack and reports the transition from the old top. The
        // array has ten slots, so more than nine nested pushes overflow it.
        int top = screenStack[focusIndex];
        focusIndex++;
        screenStack[focusIndex] = value;
        changeState(top, value);
    }

    public final void changeScreen(int bonusScreen) {
        int top = screenStack[focusIndex];
        // Replaces the top in place without changing the depth.
        screenStack[focusIndex] = bonusScreen;
        changeState(top, bonusScreen);
    }

    public final int getRemaining() {
        // Pops before reading; calling this at depth 0 moves focusIndex to -1 and throws.
        changeState(screenStack[focusIndex], screenStack[--focusIndex]);
        return screenStack[focusIndex];
    }

    public final int getMenuType() {
        return screenStack[focusIndex];
    }

    public final boolean canScrollUp() {
        return this.items[this.currentBlockNumber].active;
    }

    private Sprite getRightBlock() {
        return this.spriteGrid[2][3];
    }

    private Sprite getLeftBlock() {
        return this.spriteGrid[2][2];
    }

    private Sprite getLeftSprite() {
        return this.spriteGrid[2][0];
    }

    public final void restart() {
        setState(currentState);
    }

    public GameScreen() {
        // The chained constructors run first, then the screen stack is allocated, so this
        // no-argument form is the one that leaves screenStack usable.
        this(false);
        screenStack = new int[10];
        focusIndex = 0;
        saveFailed = false;
    }

    public GameScreen(boolean t, boolean p) {
        selection     = -1;
        firstRun      = true;
        gameOver      = false;
        speedLevel    = 1;
        moveCount     = 0;
        bonusCount    = 0;
        busy          = false;
        hasMovedOnce  = false;
        cheatUsed     = false;
    }

    public GameScreen(boolean t, boolean p, boolean v) {
        this(false, false);
        initialised = true;
    }

    public GameScreen(boolean Z1) {
        this(false, false, false);
    }

    private static void drawBackground(Graphics g) {
        int oldColour = g.getColor();
        g.setColor(0xC5893D);
        g.fillRect(0, 0, 128, 128);
        g.setColor(0x62ABE8);
        g.fillRect(15, 15, 98, 98);
        g.setColor(oldColour);
    }

    public final void writeHeader(DataOutputStream dos) {
        try {
            // The header starts with the application version string, then three flags and the
            // volume; readers must use the same order.
            dos.writeUTF(((MIDlet) BaseMidlet.instance).getAppProperty("MIDlet-Version"));
            dos.writeBoolean(soundEnabled);
            dos.writeBoolean(demoMode);
            dos.writeBoolean(fullVersion);
            dos.writeInt(getVolume());
        } catch (Throwable e) {
            // Rethrows IOException and anything else unchecked, since this method declares no
            // exceptions.
            throw sneakyThrow(e);
        }
    }

    private void setTurn(int turnIndex2) {
        int y = this.spriteGrid[activeBlockLeftCell][selectedRow].y;
        // Only the vertical position and depth change: y comes from the active cell and
        // depthOffset, a whole-unit value, is shifted into 16.16 before being added to each z.
        getLeftSprite().setPosition(getLeftSprite().x, y, getLeftSprite().z + (this.depthOffset << 16));
        getLeftBlock().setPosition(getLeftBlock().x, y, getLeftBlock().z + (this.depthOffset << 16));
        getRightBlock().setPosition(getRightBlock().x, y, getRightBlock().z + (this.depthOffset << 16));
    }

    private void placeCursor() {
        int ti = this.activeBlockLeftCell;
        this.board.selectCell(ti);
        int x = this.spriteGrid[ti][selectedRow].x;
        int y = this.spriteGrid[ti][selectedRow].y;
        int n = this.spriteGrid[ti][selectedRow].z;
        getLeftSprite().setPosition(x, y, n);
    }

    private void positionSprite(Sprite bar, int turnIndex2, int v1) {
        this.board.alignTo(2, getLeftSprite(), this.boardCells[2][0]);
        int x = Sprite.fixedRound(this.boardCells[2][0].x) >> 16;
        // Each step of two positions lifts the bar 18 pixels; both coordinates are 16.16 and are
        // rounded before the shift back to pixels.
        int y = Sprite.fixedRound(this.boardCells[2][0].y + ((position >> 1) * -18 << 16)) >> 16;
        bar.moveTo(x, y);
    }

    private final void clearInput() {
        int ti = this.cursor.row;
        int x = this.boardCells[ti][this.cursor.column].x >> 16,
            y = this.boardCells[ti][this.cursor.column].y + (-9 * (this.cursor.level + 1 - ti) << 16) >> 16;
        this.cursor.label.moveTo(x, y);
    }

    protected final void onPointerMove(int mode, int index) {
        this.pendingMode  = mode;
        this.pendingIndex = index;
        setState(22);
    }

    private void setIndex(int subIndex) {
        this.subIndex = subIndex;
        showScreen(4);
    }

    private static char[][] formatItem(int idx, char[] text, int score) {
        char[][] lines = new char[2][];
        lines[0] = new StringBuffer().append(idx).append(" ").append(text)
                .toString().toCharArray();
        lines[1] = String.valueOf(score).toCharArray();
        return lines;
    }

    public final char[][] lookupSlots(char[] title, char[][] existing,
            int action, int priority) {
        // Action 44 forces a wrap width of 125 regardless of priority.
        return wrapText(this.font, title, action == 44 ? 125 : priority, existing);
    }

    private Sprite buildPrompt(int menuId, int intro, char[][] intro2, int action,
            char[][] action2, int priority) {
        beginMenu(menuId, -4, createText(intro, intro2, 0), -1, priority, this.alertObj, this.alertData);
        addMenuItem(menuId, 0, createText(action, intro2, 0), action2, -1);
        return endMenu();
    }

    private final void drawOverlay(Graphics g, Sprite sprite, int priority) {
        // A backdrop image, when present, replaces the drawn two-colour background.
        if (getBackdrop() != null) g.drawImage(backdrop, 0, 0, 0);
        else drawBackground(g);
        if (!isLocked(sprite.getFrameState())) {
            // The status icon shows for priority 48 always, and for 49 or 43 only while showIcon
            // is set; it is drawn only when lockedIcon is loaded.
            boolean visState = priority == 48
                    || ((priority == 49 || priority == 43) && showIcon);
            if (visState && lockedIcon != null) {
                Image drawImg = this.statusIcon;
                // Anchor 6 is VCENTER | LEFT, so the icon's left edge sits its own width from the
                // 128-pixel right edge, vertically centred on y 64.
                g.drawImage(drawImg, 128 - drawImg.getWidth(), 64, 6);
            }
        } else {
            Image drawImg = this.lockedIcon;
            g.drawImage(drawImg, 128 - drawImg.getWidth(), 64, 6);
        }
    }

    // Rethrows any throwable without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
