/*
 * Lays out, draws and drives text popups on a 128-pixel-wide screen, and loads the per-environment
 * images the board renderer reads from static GameBoardRenderer fields. openPopup folds a popup id
 * into one of three layouts, wraps its text into lines and sizes and places the box; paintPopup
 * then draws the framed box, scroll markers and visible lines, plus an award picture for layout 2,
 * while handleKeyEvent scrolls, closes or steps through awards. All three share the scroll state
 * scrollOffset, visibleItems and itemCount. initLayout must run before the first openPopup, since
 * it sets the font and fixed sizes. Subclasses supply the font, line painting, extra images and
 * screen switching.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class PopupCanvas extends GameCanvas implements Runnable, ResultListener {
    /**
     * Its screen's currentLevel picks the environment images in loadAssets, and it paints the
     * screen in paintScreen.
     */
    public GameBoardRenderer renderer;
    // Layout type for each popup id
    private byte[] layoutByPopup;
    /**
     * 0 centres a box sized to its text, 1 puts a scrolling box of up to three lines near the
     * bottom, 2 does the same and adds an award picture above it.
     */
    private int layoutType;
    /**
     * Level whose environment number is copied into slot 21 of envIndexByLevel at the end of
     * loadAssets.
     */
    public int currentLevel;
    // The level to return to after practice (environment 20).
    public int practiceReturnLevel;
    public int extraValue;
    public char[][] extraLines;
    /**
     * Maps a level index to an environment number used in image file names (value plus 1); slots
     * 19 and 20 give environment 0, and slot 21 holds -1 until loadAssets copies the current
     * level's value into it.
     */
    public static int[] envIndexByLevel = new int[]{0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 2, 2, 2, 2, 2, 2, 0, 0, -1};
    /**
     * Read by showIntro to choose screen 18 over screen 3.
     */
    public static boolean splashEnabled = true;
    public static boolean optionFlag = false;
    /**
     * Next popup id that key 11 tries in award mode; reset to 0 by initLayout.
     */
    protected int selectedIndex;

    private int popupWidth;
    private int popupHeight;

    private int popupX;
    private int popupY;

    /**
     * Horizontal inset, one twenty-third of popupWidth: 5 for a width of 119.
     */
    private int padding;
    /**
     * Height cap for layout 0 text, before the 2 extra pixels are added.
     */
    private int maxHeight;
    /**
     * Gap left under layouts 1 and 2; at least 12, raised by initLayout to fit the close image.
     */
    private int minHeight;

    /**
     * Number of wrapped lines in the current popup.
     */
    private int itemCount;
    private int visibleItems;
    /**
     * Index of the first line shown; runs from 0 up to itemCount minus visibleItems.
     */
    private int scrollOffset;

    /**
     * Width of the scroll-up marker, reserved as a column left of the lines when the text can
     * scroll.
     */
    private int textWidth;
    private int lineWidth;
    private int textLeft;

    private char[] scrollUpText;
    private char[] scrollDownText;

    /**
     * True when every line fits, so no marker column is reserved and lines use the full inner
     * width.
     */
    private boolean compact;
    private int downArrowY;
    private int upArrowY;

    /**
     * Used to measure and wrap text; paintPopup asks createFont again for painting the lines.
     */
    private Board popupFont;

    /**
     * Width of one award picture; the awards sheet holds seven pictures side by side.
     */
    private int awardWidth;
    private int awardHeight;

    /**
     * When true, key 11 steps through awards and keys 5 and 14 no longer close the popup.
     */
    protected boolean awardMode;
    /**
     * Set by openPopup; cleared when the popup is dismissed or the award run ends.
     */
    public boolean active;
    public boolean needsReload = false;
    private int state;
    /**
     * Starts at -1 in initLayout and rises by one for each award popup opened.
     */
    private int pendingIndex;
    public int currentPopupId;
    private char[][] lines;
    /**
     * Text table loaded through loadTexts(2); openPopup looks popup texts up in it by id.
     */
    private char[][] pageLines;
    public int lastSelection;

    protected abstract void loadPopupData();

    protected abstract Board createFont();

    protected abstract void loadGameImages();

    protected abstract void updateLayout();

    public final char[][] getPageLines() {
        return pageLines;
    }

    protected final int getState() {
        return this.state;
    }

    protected final void openSplash() {
        this.pushScreen(7);
    }

    /**
     * Draws nothing for layout types other than 0, 1 and 2, and relies on openPopup having set the
     * geometry and lines.
     */
    public final void paintPopup(Graphics g) {
        switch(this.layoutType) {
        case 0:
        case 1:
            drawFrame(g, this.popupX, this.popupY, this.popupWidth, this.popupHeight, false);
            g.setColor(16777215);
            // Markers sit in the left column on the top and bottom rows, and appear only while
            // lines are hidden in that direction.
            if(this.canScrollUp()) {
                this.popupFont.drawChars(g, this.scrollUpText, 1, this.popupX + this.padding, this.upArrowY, 20);
            }

            if(this.canScrollDown()) {
                this.popupFont.drawChars(g, this.scrollDownText, 1, this.popupX + this.padding, this.downArrowY, 20);
            }

            // Draws visibleItems lines starting at scrollOffset, at the x, width and compact flag
            // openPopup chose.
            this.paintItems(g, this.createFont(), this.lines, this.textLeft, this.popupY, this.lineWidth, this.scrollOffset, this.visibleItems, this.compact, 0);
            return;
        case 2:
            drawFrame(g, this.popupX, this.popupY, this.popupWidth, this.popupHeight, false);
            g.setColor(16777215);
            if(this.canScrollUp()) {
                this.popupFont.drawChars(g, this.scrollUpText, this.scrollUpText.length, this.popupX + this.padding, this.upArrowY, 20);
            }

            if(this.canScrollDown()) {
                this.popupFont.drawChars(g, this.scrollDownText, this.scrollDownText.length, this.popupX + this.padding, this.downArrowY, 20);
            }

            g.setColor(16777215);
            this.paintItems(g, this.createFont(), this.lines, this.textLeft, this.popupY, this.lineWidth, this.scrollOffset, this.visibleItems, this.compact, 0);
            // The award picture is skipped entirely when the awards sheet failed to load.
            if(GameBoardRenderer.awardsImage != null) {
                int popupAwardHeight = 4;
                if(GameBoardRenderer.updownFrame != null) {
                    // Half the frame image height is the thickness of one edge strip, as drawFrame
                    // also uses.
                    popupAwardHeight = GameBoardRenderer.updownFrame.image.getHeight() >> 1;
                }

                // Shift binds looser than addition, so this is (edge+1)*2; an 8-pixel-tall frame
                // image gives edge 4, h 10, and y 16 pixels above popupY, where the picture's
                // frame fill ends.
                int h = popupAwardHeight + 1 << 1;
                int y = this.popupY - h - 6;
                // Margins grow with the picture: a 20-pixel-wide award gives marginX 5, so its
                // frame is 30 wide and starts at x 49; hideClose keeps the close button off it.
                int marginX = this.awardWidth / 5 + 1;
                int marginY = this.awardHeight / 14 + 1;
                drawFrame(g, (128 - this.awardWidth >> 1) - marginX, y - this.awardHeight - (marginY << 1), this.awardWidth + (marginX << 1), this.awardHeight + (marginY << 1), true);
                // Source column is the award's frame number times awardWidth, looked up by the
                // unfolded popup id; the picture is centred on the 128-pixel width, marginY inside
                // the frame top.
                GameBoardRenderer.awardsImage.drawRegion(g, GameBoardRenderer.awardFrames[this.currentPopupId] * this.awardWidth, 0, 128 - this.awardWidth >> 1, y - this.awardHeight - marginY, this.awardWidth, this.awardHeight);
            }
        default:
        }
    }

    /**
     * Resets scrolling before anything else, then folds the id to a layout, wraps the text and
     * computes the box geometry that paintPopup and the scroll checks use.
     */
    public final void openPopup(int popupId) {
        this.currentPopupId = popupId;
        this.active = true;
        this.scrollOffset = 0;
        this.compact = false;
        this.visibleItems = 0;
        // Text id uses the id as passed, before the folding below; id 20 reads text 166.
        int textId = popupId + 146;
        // Ids outside 0 to 34 are reported on the console and keep the previous layout and lines.
        if(popupId < 0 || popupId > 34) {
            System.out.println("WRONG POPUP ID");
            return;
        }

        // These three steps fold ids into the layoutByPopup table: 1 to 13 and 33 to 34 become 1,
        // 14 to 25 become 2 to 13, 26 to 32 become 11, and 0 stays 0. For example, id 20 becomes
        // 8, which has layout 1.
        if(popupId >= 1 && popupId <= 13 || popupId > 32) {
            popupId = 1;
        }

        if(popupId > 12 && popupId < 26) {
            popupId -= 12;
        }

        if(popupId >= 26 && popupId <= 32) {
            popupId = 11;
        }

        this.layoutType = this.layoutByPopup[popupId];
        this.scrollUpText = super.textFor(35, super.getHelpText(), 0);
        this.scrollDownText = super.textFor(36, super.getHelpText(), 0);
        // Both markers are measured by the up marker's width, which fixes the left column for the
        // lines.
        this.textWidth = this.popupFont.charsWidth(this.scrollUpText, this.scrollUpText.length);
        // lineWidth and textLeft are passed to paintItems as its width and x. For
        // example, with width 119, padding 5 and text width 10, lineWidth is 119-10-10=99.
        this.lineWidth = this.popupWidth - (this.padding << 1) - this.textWidth;
        this.textLeft = this.popupX + (this.padding << 1) + this.textWidth;
        // Wraps to the narrower lineWidth, so the marker column stays excluded from wrapping even
        // if the box later turns out compact.
        this.lines = wrapText(this.popupFont, super.textFor(textId, this.pageLines, 2), this.lineWidth, null);
        this.itemCount = this.lines.length;
        switch(this.layoutType) {
        case 0:
            // Layout 0 is sized to all lines, capped at maxHeight, and centred vertically; with a
            // line height of 12, 4 lines give 48, under the cap, so the box is compact, becomes 50
            // tall and starts at y 39.
            this.popupHeight = this.itemCount * this.popupFont.getLineHeight();
            if(this.popupHeight >= this.maxHeight) {
                this.popupHeight = this.maxHeight;
            } else {
                this.compact = true;
                this.lineWidth = this.popupWidth - (this.padding << 1);
                this.textLeft = this.popupX + this.padding;
            }

            this.popupHeight += 2;
            this.popupY = 128 - this.popupHeight >> 1;
            break;
        case 1:
        case 2:
            if(this.layoutType == 2) {
                ++this.pendingIndex;
                // An award: the chime, while sound is on.
                if(soundOn) {
                    this.playSound(6, 0);
                }
            }

            // Layouts 1 and 2 show at most three lines and sit minHeight above the bottom; 5 lines
            // at height 12 give 3 visible, a height of 38 and y 78 with minHeight 12.
            this.visibleItems = this.itemCount > 3 ? 3 : this.itemCount;
            this.visibleItems = this.itemCount >= this.visibleItems ? this.visibleItems : this.itemCount;
            // Three or fewer lines never scroll, so the marker column goes back to the text.
            if(this.itemCount <= 3) {
                this.compact = true;
                this.lineWidth = this.popupWidth - (this.padding << 1);
                this.textLeft = this.popupX + this.padding;
            }

            this.popupHeight = this.visibleItems * this.popupFont.getLineHeight() + 1 + 1;
            this.popupY = 128 - this.popupHeight - this.minHeight;
        }

        // Recomputed from the final height so scrolling limits match what fits; a capped layout 0
        // box of 87 pixels with 12-pixel lines allows 7.
        this.visibleItems = this.popupHeight / this.popupFont.getLineHeight();
        this.upArrowY = this.popupY;
        // The down marker sits on the last line row inside the box.
        this.downArrowY = this.popupY + this.popupHeight - this.popupFont.getLineHeight();
    }

    /**
     * Sets the fixed popup geometry and resets award stepping; award and close image sizes only
     * count if those images loaded before this call.
     */
    public final void initLayout() {
        this.popupWidth = 119;
        // Shift binds looser than subtraction: (128-119)>>1 gives x 4.
        this.popupX = 128 - this.popupWidth >> 1;
        this.padding = this.popupWidth / 23;
        this.maxHeight = 85;
        this.minHeight = 12;
        this.popupFont = this.createFont();
        if(GameBoardRenderer.awardsImage != null) {
            this.awardWidth = GameBoardRenderer.awardsImage.image.getWidth() / 7;
            this.awardHeight = GameBoardRenderer.awardsImage.image.getHeight();
        }

        if(GameBoardRenderer.closeImage != null) {
            // Takes the larger of 12 and the close image height minus 1, so a 16-pixel close image
            // gives 15.
            this.minHeight = this.minHeight < GameBoardRenderer.closeImage.image.getHeight() - 1 ? GameBoardRenderer.closeImage.image.getHeight() - 1 : this.minHeight;
        }

        this.pendingIndex = -1;
        this.selectedIndex = 0;
        this.awardMode = false;
        this.lastSelection = -1;
    }

    /**
     * Every path returns true. Step 5 frees images and reloads popup data and texts, then falls
     * into step 6's image loading; steps 5, 6 and 12 end with a text refresh and updateLayout,
     * while 13 and any other index return without them.
     */
    protected final boolean loadAssets(int index) {
        switch(index) {
        case 5:
            GameBoardRenderer.freeImages();
            this.loadPopupData();
            this.pageLines = super.loadTexts(2);
            super.textsChanged = false;
        case 6: {
            if(super.textsChanged) {
                this.pageLines = super.loadTexts(2);
                super.textsChanged = false;
            }

            GameBoardRenderer renderer = this.renderer;
            // Environment images are dropped and collected first, so the old environment's images
            // can be reclaimed before the new ones load.
            GameBoardRenderer.blocksImage = null;
            GameBoardRenderer.particleSprite = null;
            GameBoardRenderer.gradientSprite = null;
            GameBoardRenderer.scrollSprite = null;
            GameBoardRenderer.shadowImage = null;
            GameBoardRenderer.tableSprite = null;
            System.gc();
            // The environment images use envIndexByLevel of the renderer canvas's currentLevel, plus
            // 1, in the file name, so index 21's value -1 would point to file 0.
            if((GameBoardRenderer.blocksImage = new Board(new StringBuffer().append("/blocksenv").append(envIndexByLevel[renderer.screen.currentLevel] + 1)
                    .append(".png").toString())).loadFailed()) {
                GameBoardRenderer.blocksImage = null;
            }
            // The powerup array is built once; an entry that fails to load stays null and is not
            // retried, since the array is no longer null.
            if(GameBoardRenderer.powerupImages == null) {
                int i = 0;
                GameBoardRenderer.powerupImages = new Board[4];
                for(; i < 4; i++) {
                    GameBoardRenderer.powerupImages[i] = new Board(new StringBuffer().append("/powerups").append(i).append(".png")
                            .toString());
                    if(GameBoardRenderer.powerupImages[i].loadFailed()) {
                        GameBoardRenderer.powerupImages[i] = null;
                    }
                }
            }
            renderer.showPieces = true;
            // Each of these loads only while its field is null, so a failed load leaves null and
            // is tried again on the next call.
            if(GameBoardRenderer.hintSprite == null && (GameBoardRenderer.hintSprite = new Board("/prod.png")).loadFailed()) {
                GameBoardRenderer.hintSprite = null;
            }
            if(GameBoardRenderer.arrowsImage == null && (GameBoardRenderer.arrowsImage = new Board("/arrows.png")).loadFailed()) {
                GameBoardRenderer.arrowsImage = null;
            }
            if(GameBoardRenderer.pauseSprite == null && (GameBoardRenderer.pauseSprite = new Board("/pause.png")).loadFailed()) {
                GameBoardRenderer.pauseSprite = null;
            }
            if(GameBoardRenderer.navigatorImage == null && (GameBoardRenderer.navigatorImage = new Board("/navigator.png")).loadFailed()) {
                GameBoardRenderer.navigatorImage = null;
            }
            if(GameBoardRenderer.handSprite == null && (GameBoardRenderer.handSprite = new Board("/hands.png")).loadFailed()) {
                GameBoardRenderer.handSprite = null;
            }
            if(GameBoardRenderer.computerHandSprite == null && (GameBoardRenderer.computerHandSprite = new Board("/aihands.png")).loadFailed()) {
                GameBoardRenderer.computerHandSprite = null;
            }
            // The particle path table is indexed by the environment number itself, without the +1
            // used in file names.
            if(Board.particleImagePaths[envIndexByLevel[renderer.screen.currentLevel]] != ""
                    && (GameBoardRenderer.particleSprite = new Board(Board.particleImagePaths[envIndexByLevel[renderer.screen.currentLevel]])).loadFailed()) {
                GameBoardRenderer.particleSprite = null;
            }
            String gradientPath = new StringBuffer().append("/gradenv").append(envIndexByLevel[renderer.screen.currentLevel] + 1).append(".png")
                    .toString();
            if((GameBoardRenderer.gradientSprite = new Board(gradientPath)).loadFailed()) {
                GameBoardRenderer.gradientSprite = null;
            }
            String bgObjectsPath = new StringBuffer().append("/bgobjectsenv").append(envIndexByLevel[renderer.screen.currentLevel] + 1)
                    .append(".png").toString();
            if(bgObjectsPath != "" && (GameBoardRenderer.scrollSprite = new Board(bgObjectsPath)).loadFailed()) {
                GameBoardRenderer.scrollSprite = null;
            }
            String tablePath = new StringBuffer().append("/tableenv").append(envIndexByLevel[renderer.screen.currentLevel] + 1).append(".png")
                    .toString();
            if((GameBoardRenderer.tableSprite = new Board(tablePath)).loadFailed()) {
                GameBoardRenderer.tableSprite = null;
            }
            String shadowPath = new StringBuffer().append("/shadowenv").append(envIndexByLevel[renderer.screen.currentLevel] + 1)
                    .append(".png").toString();
            if(shadowPath != "" && (GameBoardRenderer.shadowImage = new Board(shadowPath)).loadFailed()) {
                GameBoardRenderer.shadowImage = null;
            }
            // The level number image is recreated on every call, unlike the frame images below.
            if((GameBoardRenderer.levelNumberSprite = new Board("/lnum.png")).loadFailed()) {
                GameBoardRenderer.levelNumberSprite = null;
            }
            if(GameBoardRenderer.updownFrame == null && (GameBoardRenderer.updownFrame = new Board("/updownframe.png")).loadFailed()) {
                GameBoardRenderer.updownFrame = null;
            }
            if(GameBoardRenderer.sidesFrame == null && (GameBoardRenderer.sidesFrame = new Board("/sidesframe.png")).loadFailed()) {
                GameBoardRenderer.sidesFrame = null;
            }
            if(GameBoardRenderer.cornersFrame == null && (GameBoardRenderer.cornersFrame = new Board("/cornersframe.png")).loadFailed()) {
                GameBoardRenderer.cornersFrame = null;
            }
            if(GameBoardRenderer.closeImage == null && (GameBoardRenderer.closeImage = new Board("/close.png")).loadFailed()) {
                GameBoardRenderer.closeImage = null;
            }
            if(GameBoardRenderer.awardsImage == null && (GameBoardRenderer.awardsImage = new Board("/awards.png")).loadFailed()) {
                GameBoardRenderer.awardsImage = null;
            }
            this.loadGameImages();
            // Copies the environment of this canvas's currentLevel into slot 21, so later lookups
            // for level index 21 resolve to it.
            envIndexByLevel[21] = envIndexByLevel[this.currentLevel];
            break;
        }
        // Step 12 loads nothing and only refreshes texts and layout.
        case 12:
            break;
        // Step 13 clears focus and falls into default, skipping updateLayout.
        case 13:
            super.setFocus(-1);
        default:
            return true;
        }

        // Picks up text changes made since any load above, so updateLayout sees current text.
        if(super.textsChanged) {
            this.pageLines = super.loadTexts(2);
            super.textsChanged = false;
        }

        this.updateLayout();
        return true;
    }

    /**
     * Keys 2 and 15 scroll up and 8 and 16 scroll down in both modes; 5 and 14 close only outside
     * award mode, and 11 advances only inside it.
     */
    public final void handleKeyEvent(int keyCode) {
        if(this.awardMode) {
            switch(keyCode) {
            case 2:
            case 15:
                if(this.canScrollUp()) {
                    this.scrollUp();
                }
                break;
            case 8:
            case 16:
                if(this.canScrollDown()) {
                    this.scrollDown();
                }
                break;
            case 11:
                // Skip awards that have no frame
                while(this.selectedIndex <= 32 && GameBoardRenderer.awardFrames[this.selectedIndex] == -1) {
                    ++this.selectedIndex;
                }

                // Past the last award id, 32, the run ends and the popup closes.
                if(this.selectedIndex > 32) {
                    this.active = false;
                    this.awardMode = false;
                    break;
                }

                // Opens the found award and moves past it; if ids 0 and 1 have frame -1, the first
                // press opens 2 and leaves selectedIndex at 3.
                this.openPopup(this.selectedIndex++);
            }
        } else {
            switch(keyCode) {
            case 2:
            case 15:
                if(this.canScrollUp()) {
                    this.scrollUp();
                }
                break;
            case 5:
            case 14:
                this.active = false;
                break;
            case 8:
            case 16:
                if(this.canScrollDown()) {
                    this.scrollDown();
                }
            }
        }

    }

    private void scrollDown() {
        if(this.scrollOffset < this.itemCount - this.visibleItems) {
            ++this.scrollOffset;
        }

    }

    private void scrollUp() {
        if(this.scrollOffset > 0) {
            --this.scrollOffset;
        }

    }

    private boolean canScrollUp() {
        return this.scrollOffset > 0;
    }

    private boolean canScrollDown() {
        // True while the last visible line, scrollOffset plus visibleItems minus 1, comes before
        // the final line.
        return this.scrollOffset + this.visibleItems < this.itemCount;
    }

    /**
     * Sets state 1, which getState reports, then shows screen 18 when splashEnabled is set and
     * screen 3 otherwise.
     */
    protected final void showIntro() {
        this.state = 1;
        switch(this.state) {
        case 1:
            if(!splashEnabled) {
                showScreen(3);
            } else {
                showScreen(18);
            }
        default:
        }
    }

    protected abstract void showScreen(int screenId);

    protected final void clearImageRefs() {
        super.cachedImage = null;
        super.backBuffer = null;
    }

    protected final void clearPageLines() {
        this.pageLines = null;
    }

    protected final void paintScreen(Graphics g) {
        this.renderer.paintScreen(g);
    }

    /**
     * Only this constructor fills layoutByPopup, which openPopup indexes; the flag constructor it
     * calls does nothing.
     */
    public PopupCanvas() {
        this(false);
        // Entry i is the layout for folded id i; folded ids 6, 9 and 11 give layout 2, so ids 18,
        // 21, 23 and 26 to 32 open as awards.
        this.layoutByPopup = new byte[]{0, 1, 1, 0, 1, 1, 2, 0, 1, 2, 0, 2, 0, 0, 2, 0, 0};
    }

    protected abstract int paintItems(Graphics g, Board font, char[][] lines, int x, int y, int width, int firstLine, int lineCount, boolean compact, int style);

    protected abstract void paintSoftKeys(Graphics g, char[] first, char[] second);

    PopupCanvas(boolean flag) {
    }

    /**
     * Paints a 1-pixel black border and a solid fill for the box, then, only when all three frame
     * images loaded, tiles edge strips and corners just outside it; the close image is drawn
     * unless hideClose is set.
     */
    private static void drawFrame(Graphics g, int x, int y, int w, int h, boolean hideClose) {
        g.setColor(0);
        g.fillRect(x - 1, y - 1, w + 2, h + 2);
        g.setColor(7104353);
        g.fillRect(x, y, w, h);
        Board edges = GameBoardRenderer.updownFrame;
        Board sides = GameBoardRenderer.sidesFrame;
        Board corners = GameBoardRenderer.cornersFrame;
        if(edges != null && sides != null && corners != null) {
            // Each frame image holds paired pieces: updownFrame stacks top over bottom, sidesFrame
            // puts left beside right, and cornersFrame holds the four corners as quadrants.
            int edgeHeight = edges.image.getHeight() >> 1;
            int sideWidth = sides.image.getWidth() >> 1;
            int edgeWidth = edges.image.getWidth();
            GameBoardRenderer.drawTiled(g, edges, 0, 0, x - 1, y - edgeHeight - 1, w + 2, edgeHeight, edgeWidth, edgeHeight, 0);
            int bottomY = y + h + 1;
            GameBoardRenderer.drawTiled(g, edges, 0, edgeHeight, x - 1, bottomY, w + 2, edgeHeight, edgeWidth, edgeHeight, 0);
            GameBoardRenderer.drawTiled(g, sides, 0, 0, x - sideWidth - 1, y - 1, sideWidth, h + 2, edgeWidth >> 1, edgeHeight << 1, 0);
            int rightX = x + w + 1;
            GameBoardRenderer.drawTiled(g, sides, sideWidth, 0, rightX, y - 1, sideWidth, h + 2, edgeWidth >> 1, edgeHeight << 1, 0);
            int cornerWidth = corners.image.getWidth() >> 1;
            int cornerHeight = corners.image.getHeight() >> 1;
            int cornerY = y - cornerHeight - 1;
            int cornerX = x - cornerWidth - 1;
            corners.drawRegion(g, 0, 0, cornerX, cornerY, cornerWidth, cornerHeight);
            corners.drawRegion(g, cornerWidth, 0, rightX, cornerY, cornerWidth, cornerHeight);
            corners.drawRegion(g, 0, cornerHeight, cornerX, bottomY, cornerWidth, cornerHeight);
            corners.drawRegion(g, cornerWidth, cornerHeight, rightX, bottomY, cornerWidth, cornerHeight);
        }

        if(!hideClose && GameBoardRenderer.closeImage != null) {
            // Anchor 17 is HCENTER with TOP, so the close image hangs from one pixel above the box
            // bottom, centred at x 64.
            GameBoardRenderer.closeImage.draw(g, 64, y + h - 1, 17);
        }

    }
}
