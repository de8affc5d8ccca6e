package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Main game screen.
 */
public final class GameScreen extends PopupCanvas implements ResultListener, Runnable {

    // ---- Fields ----
    protected boolean pending;
    protected boolean ready;
    private int maxItemWidth;
    private int posX;
    private int posY;
    private int stepX;
    private int stepY;
    private int ticks;
    private int delay;
    // Height of the list area below the title lines
    private int cursorX;

    // ---- Menu overlay and layout ----
    private boolean enabled;
    private int counter;
    private char[][] labelNames;
    private Image lockIcon;
    private char[][] helpText;
    private Board font;
    private Image icon;
    private char[][] hintLines;
    private Object bPointer;
    private Object contextObj;
    private char[] labelA;
    private char[] labelB;
    private Image backgroundImage;
    public int activeColumn;
    public Board[] items2;
    public Board inputPanel;
    public boolean bonusReady;
    public boolean canUndo;
    public int pageSize;
    public boolean hasMovedOnce;
    char[] nameBuffer;
    int colIndex;

    /**
     * Builds the board for the current menu type and sets up its scroll state.
     */
    public final Board createItem(int levelNum) {
        int menuType = getMenuType();
        int gameState = activeBoard.getType();
        Board newTask = null;
        if (menuType == 1 || menuType == 3 || menuType == 4 || menuType == 5 || menuType == 6 || menuType == 15 || menuType == 16) {
            newTask = createItem2(levelNum);
        } else if (menuType == 7) {
            newTask = createSubBoard(levelNum);
        } else if (menuType == 14) {
            addRow(2, -3, lookupText(7, helpText, 0), -3, -3, null, null);
            addEntry(2, 0, lookupText(62, labelNames, 1), null, -1);
            newTask = buildBoard();
        }

        // Throws NullPointerException for menu types not listed above, because newTask stays null.
        switch (newTask.getType()) {
            case -8: // 0xfffffff8
            case -9: // 0xfffffff7
                int xBounds = 0;
                if (newTask.getTitleLines() != null) {
                    xBounds = (font.getLineHeight() * newTask.getTitleLines().length) + (3 * newTask.getTitleLines().length);
                }
                int iconHgt = 0;
                if (newTask.getType() == -9) {
                    iconHgt = (font.getLineHeight() + 3) * hintLines.length;
                }
                // Space left for the list on the 128px screen after the title block, one line for
                // the soft-key row and, for -9, the hint lines; e.g. line height 10, two title
                // lines and one hint line gives 128 - 26 - 10 - 13 = 79.
                cursorX = 128 - xBounds - font.getLineHeight() - iconHgt;
                break;
            case -7: // 0xfffffff9
            case -6: // 0xfffffffa
            case -5: // 0xfffffffb
            case -2: // 0xfffffffe
                int xBounds2 = 0;
                if (newTask.getTitleLines() != null) {
                    xBounds2 = (font.getLineHeight() * newTask.getTitleLines().length) + (3 * newTask.getTitleLines().length);
                }
                // Same as above but these types reserve no hint lines.
                cursorX = 128 - xBounds2 - font.getLineHeight();
                break;
            case -4: // 0xfffffffc
            case -3: // 0xfffffffd
                int xBounds3 = 0;
                if (newTask.getTitleLines() != null) {
                    // For -4/-3 the trailing 3px gap after the last title line is dropped, so one
                    // title line of height 10 gives 10, not 13.
                    xBounds3 = (font.getLineHeight() * newTask.getTitleLines().length) + (3 * newTask.getTitleLines().length) - 3;
                }
                cursorX = 128 - font.getLineHeight() - xBounds3;
                break;
        }

        // Scroll state is restored only when the board being replaced kept a scroll slot, i.e. its
        // type was not -1, -2, -5 or -6.
        if (gameState != -1 && gameState != -2 && gameState != -5 && gameState != -6) {
            restoreScrollState();
        }

        // Types -1, -2, -5 and -6 take no scroll slot; every other type claims the next slot.
        if (newTask.getType() != -1 && newTask.getType() != -2 && newTask.getType() != -5 && newTask.getType() != -6) {
            int numWords = font.getLineHeight() << 1;
            int maxWordsNum = cursorX - numWords;
            int itemCount = newTask.getItemCount();
            int wordSize = font.getLineHeight() + 3;
            // Slots nest at most four deep; past that the top slot is overwritten rather than
            // growing further.
            int initLeftShift = Math.min(scrollLevel + 1, 4);
            // Each slot is eight shorts: 0 first visible row, 1 visible row count, 2 rows hidden
            // below, 3 row height, 4 item count, 5 to 7 cleared.
            int leftToLoad = initLeftShift << 3;
            scrollLevel = initLeftShift;
            // Only zero if the font line height is -3; guards the division below.
            if (wordSize != 0) {
                int flag = 0;
                // These four screen ids use every row; all others give up one row for the scroll
                // arrows.
                if (!(levelNum == 49 || levelNum == 48 || levelNum == 34 || levelNum == 9)) {
                    flag = 1;
                }
                // e.g. cursorX 79, line height 10: (79 - 20) / 13 - 1 = 3 visible rows.
                short limit = (short) (maxWordsNum / wordSize - flag);
                scrollData[leftToLoad + 1] = limit;
                // May go negative when every item fits; nothing here clamps it.
                scrollData[leftToLoad + 2] = (short) (itemCount - limit);
            } else {
                scrollData[leftToLoad + 2] = scrollData[leftToLoad + 1] = 0;
            }
            scrollData[leftToLoad + 3] = (short) wordSize;
            scrollData[leftToLoad + 4] = (short) itemCount;
            // Writes to index 5 to 7 assume scrollData holds at least five slots of eight.
            scrollData[leftToLoad] = scrollData[leftToLoad + 5] = scrollData[leftToLoad + 7] = scrollData[leftToLoad + 6] = 0;
        }

        int maxWordSize = 0;
        int nameSize = newTask.getType();
        // Types -7 to -9 lay each row out as side-by-side columns, so a row's width is the sum of
        // its cells plus 6px between them.
        if (nameSize <= -7 && nameSize >= -9) {
            for (int j = 0; j < newTask.getItems().length; j++) {
                int maxw = newTask.getItems()[j].length;
                int temp = 0;
                for (int k = 0; k < maxw; k++) {
                    temp += font.stringWidth(newTask.getItems()[j][k], newTask.getItems()[j][k].length);
                    if (k != maxw - 1) {
                        temp += 6;
                    }
                }
                maxWordSize = Math.max(maxWordSize, temp);
            }
        } else {
            for (int k = 0; k < newTask.getItems().length; k++) {
                for (int j = 0; j < newTask.getItems()[k].length; j++) {
                    maxWordSize = Math.max(maxWordSize, font.stringWidth(newTask.getItems()[k][j], newTask.getItems()[k][j].length));
                }
            }
        }

        // Read by paintMenu to centre the list horizontally.
        maxItemWidth = maxWordSize;
        // Screen 5 forces a switch to menu type 5 after the board is built, unless already there.
        if (levelNum == 5 && menuType != 5) {
            changeScreen(5);
        }
        return newTask;
    }

    /**
     * Paints current menu block
     */
    public final void paintMenu(Graphics g) {
        // Any exception from painting, including a missing board or font, is swallowed so a frame
        // is simply skipped.
        try {
            Board currentTask = null;
            int menuType = getMenuType();

            switch (menuType) {
                case 1:
                case 2:
                case 3:
                case 4:
                case 9:
                case 10:
                case 11:
                case 12:
                case 13:
                case 17:
                    // Type 1 paints a white screen with the centred icon; type 2 leaves the
                    // previous frame; the rest use the solid fill below.
                    if (menuType == 2 || menuType == 1) {
                        if (menuType == 1) {
                            g.setColor(16777215);
                            g.fillRect(0, 0, 128, 128);
                            if (icon != null) {
                                g.drawImage(icon, 64 - (icon.getWidth() >> 1), 64 - (icon.getHeight() >> 1), 20);
                            }
                        }
                    } else {
                        g.setColor(6466536);
                        g.fillRect(0, 0, 128, 128);
                    }

                    int v = computeOffset();
                    // -65536 is the "no progress" marker; the loading bar and caption are skipped
                    // then.
                    if (v != -65536) {
                        if (menuType != 1) {
                            char[] str = null;
                            if (menuType == 9 || menuType == 10 || menuType == 11) {
                                str = lookupText(1, helpText, 0);
                            } else if (menuType == 17) {
                                if (bonusReady) {
                                    str = lookupText(1, helpText, 0);
                                } else {
                                    str = lookupText(3, helpText, 0);
                                }
                            } else {
                                str = lookupText(2, helpText, 0);
                            }

                            g.setColor(16777215);
                            font.drawString(g, str, str.length, 64 - (font.stringWidth(str, str.length) >> 1), 108 - font.getLineHeight(), 20);
                        }

                        g.setColor(0);
                        g.drawRect(19, 109, 89, 5);
                        g.setColor(11206665);
                        // The 16.16 factor is 86.0, so v of 1.0 in fixed point fills the full 86px
                        // inner width of the 89px frame.
                        g.fillRect(21, 111, Board.multiplyFixed(5636096, v) >> 16, 2);
                    }
                    break;
                case 5:
                case 6:
                case 7:
                case 14:
                case 15:
                case 16:
                    currentTask = activeBoard;
                    int idx = currentScreenId;
                    GameScreen gs = this;
                    // On these screens the left soft key is offered only while more items remain
                    // below.
                    if (idx == 12 || idx == 13 || idx == 14 || idx == 15 ||
                            idx == 9 || idx == 48 || idx == 34) {
                        if (!isAtEnd()) {
                            leftLabel = gs.contextObj;
                        } else {
                            leftLabel = null;
                        }
                    }

                    g.setClip(0, 0, 128, 128);
                    switch (currentTask.getType()) {
                        case -11: // 0xfffffff5
                            g.setColor(16777215);
                            g.fillRect(0, 0, 128, 128);
                            if (gs.hasMovedOnce) {
                                int i3 = 128 - (gs.font.getLineHeight() * currentTask.getItems()[0].length) - 3;
                                gs.paintItems(g, gs.font, currentTask.getItems()[0], 0, i3, 128, getScrollOffset(), getVisibleRows(), true, 3);
                            }
                            gs.paintTitle(g, (char[]) leftLabel, (char[]) rightLabel);
                            break;
                        case -8: // 0xfffffff8
                        case -7: // 0xfffffff9
                        case -6: // 0xfffffffa
                        case -5: // 0xfffffffb
                        case -2: // 0xfffffffe
                        case -9: // 0xfffffff7
                            int i = 0;
                            this.drawOverlay(g, currentTask, idx);
                            if (currentTask.getTitleLines() != null) {
                                g.setColor(16777215);
                                for (int i2 = 0; i2 < currentTask.getTitleLines().length; i2++) {
                                    gs.font.drawString(g, currentTask.getTitleLines()[i2], currentTask.getTitleLines()[i2].length, 64, i, 17);
                                    i += gs.font.getLineHeight() + 3;
                                }
                            }

                            if (currentTask.getItems() != null) {
                                int maxHeight = gs.cursorX;

                                GameScreen gs2 = gs;
                                int boardTasksType = currentTask.getType();
                                boolean clip = false;
                                maxHeight -= gs2.font.getLineHeight() << 1;
                                int y = i + gs2.font.getLineHeight();
                                int numWords = maxHeight / (gs2.font.getLineHeight() + 3);
                                int numMenuTasks = currentTask.getItemCount();
                                boolean isCheckLeft = false, isCheckRight = false;

                                // Column types -7 to -9 and types -5, -6 are excluded from the
                                // clip flag that limits how far the second column can move.
                                if ((boardTasksType > -7 || boardTasksType < -9) && boardTasksType != -5 && boardTasksType != -6) {
                                    clip = true;
                                }
                                // Restricts drawing to whole rows of the list area so scrolled
                                // rows do not overlap the title or arrows.
                                g.clipRect(0, y - 3, 128, numWords * (gs2.font.getLineHeight() + 3));

                                // Types -8 and -9 scroll by the stored first-visible row times row
                                // height.
                                if (boardTasksType == -8 || boardTasksType == -9) {
                                    int idx2 = gs2.scrollLevel << 3;
                                    y -= gs2.scrollData[idx2] * gs2.scrollData[idx2 + 3];
                                    isCheckLeft = !gs2.isAtStart();
                                    isCheckRight = !gs2.isAtEnd();
                                } else if (numMenuTasks > numWords) {
                                    isCheckLeft = true;
                                    isCheckRight = true;
                                    // Element 7 of the first state array is read as the cursor
                                    // row.
                                    int curPosY = ((int[]) currentTask.stateArrays[0])[7];
                                    if ((gs2.font.getLineHeight() + 3) * curPosY > maxHeight >> 1) {
                                        int n2 = ((currentTask.getItems()[currentTask.getSelectedRow()].length - 1) * (gs2.font.getLineHeight() + 3) >> 1)
                                                + ((gs2.font.getLineHeight() + 3) * (curPosY - (numWords >> 1)));
                                        int n3 = (numMenuTasks - numWords) * (gs2.font.getLineHeight() + 3);
                                        if (n2 >= n3) {
                                            y -= n3;
                                        } else {
                                            y -= n2;
                                        }
                                    }
                                }

                                int n4 = 0;
                                if (boardTasksType <= -7 && boardTasksType >= -9) {
                                    // Column rows widen the centred block by 10px per extra
                                    // column.
                                    n4 = (currentTask.getItems()[0].length - 1) * 10;
                                }

                                // Shift binds looser than subtraction, so this is (128 - width -
                                // n4) / 2.
                                int x = 128 - gs2.maxItemWidth - n4 >> 1;
                                int x2 = 0;
                                if (gs2.isLocked(boardTasksType)) {
                                    x2 = gs2.lockIcon.getWidth() >> 1;
                                }

                                int x3 = x - x2;
                                final int minLeftOffset = 3;
                                // Keeps the list at least 3px from the left edge when it is wider
                                // than the screen.
                                if (x3 < minLeftOffset) {
                                    x3 = minLeftOffset;
                                }

                                for (int i4 = 0; i4 < currentTask.getItems().length; i4++) {
                                    // Only type -2 highlights the selected row, and screen 48
                                    // suppresses it further down.
                                    boolean currentRow = currentTask.getSelectedRow() == i4 && boardTasksType == -2;

                                    if (boardTasksType == -8 || boardTasksType == -9) {
                                        currentRow = false;
                                    }
                                    int xl = 0;
                                    for (int i5 = 0; i5 < currentTask.getItems()[i4].length; i5++) {
                                        xl = Math.max(xl, gs2.font.stringWidth(currentTask.getItems()[i4][i5], currentTask.getItems()[i4][i5].length));
                                    }
                                    if (currentRow && gs2.currentScreenId != 48) {
                                        int h = gs2.font.getLineHeight() * currentTask.getItems()[i4].length;

                                        g.setColor(1197449);
                                        final int selRectOffset = 5;
                                        final int selRectPadding = 2;
                                        // Highlight extends 5px to each side of the widest cell in
                                        // the row.
                                        g.fillRect(x3 - selRectOffset, y, xl + (selRectOffset * selRectPadding), h);
                                    }

                                    int f2 = 20;
                                    g.setColor(16777215);
                                    int currentX = x3;
                                    int maxWidth = gs2.maxItemWidth;
                                    int n1 = currentTask.getItems()[i4].length;
                                    boolean multiColumn = (currentTask.getType() <= -7 && currentTask.getType() >= -9);
                                    boolean larger2 = n1 > 2;
                                    int y2 = y;
                                    for (int i6 = 0; i6 < n1; i6++) {
                                        char[] names = currentTask.getItems()[i4][i6];

                                        if (multiColumn) {
                                            // Rows with more than two cells are skipped entirely
                                            // in column layout; only two columns are drawn.
                                            if (!larger2) {
                                                gs2.font.drawString(g, names, names.length, currentX, y2, f2);
                                                // Second column is right-aligned: anchor 24 is
                                                // TOP|RIGHT.
                                                f2 = 24;
                                                if (clip) {
                                                    currentX = 128 - x3;
                                                    // Pushes the second column out so it never overlaps
                                                    // the widest first-column text.
                                                    if (currentX - x3 < maxWidth) {
                                                        currentX = x3 + maxWidth;
                                                    }
                                                } else {
                                                    currentX = 128 - x3;
                                                }
                                            }
                                        } else {
                                            gs2.font.drawString(g, names, names.length, x3, y2, f2);
                                            y2 += gs2.font.getLineHeight();
                                        }
                                    }
                                    int viewHeight = 0;
                                    if (!multiColumn) {
                                        viewHeight = n1 * (gs2.font.getLineHeight() + 3);
                                    } else {
                                        viewHeight = gs2.font.getLineHeight() + 3;
                                    }
                                    y += viewHeight;
                                }
                                // Clip is reset before the arrows because they sit outside the
                                // list area.
                                g.setClip(0, 0, 128, 128);
                                g.setColor(0);
                                if (isCheckLeft) {
                                    gs2.font.drawString(g, gs2.labelA, gs2.labelA.length, 64, i - 3, 17);
                                }
                                if (isCheckRight) {
                                    // Down arrow is placed one line above the bottom of the list
                                    // area.
                                    int l2 = i + gs2.cursorX - gs2.font.getLineHeight();
                                    gs2.font.drawString(g, gs2.labelB, gs2.labelB.length, 64, l2, 17);
                                }
                            }
                            if (currentTask.getType() == -9) {
                                g.setColor(16777215);
                                i += gs.cursorX;

                                for (int i2 = 0; i2 < gs.hintLines.length; i2++) {
                                    gs.font.drawString(g, gs.hintLines[i2], gs.hintLines[i2].length, 64, i,
                                            17 | 256);
                                    i += gs.font.getLineHeight() + 3;
                                }
                            }
                            gs.paintTitle(g, (char[]) leftLabel, (char[]) rightLabel);
                            break;
                        case -10: // 0xfffffff6
                            g.setColor(0);
                            g.fillRect(0, 0, 128, 128);
                            if (gs.backgroundImage != null) {
                                g.drawImage(gs.backgroundImage,
                                        64 - (gs.backgroundImage.getWidth() >> 1),
                                        64 - (gs.backgroundImage.getHeight() >> 1),
                                        20);
                            } else {
                                GameScreen.drawBackground(g);
                            }

                            int itemsY = 128 - (gs.font.getLineHeight() * currentTask.getItems()[0].length) - 3;
                            g.setColor(16777215);
                            gs.paintItems(g, gs.font, currentTask.getItems()[0], 0, itemsY, 128, getScrollOffset(), getVisibleRows(), true, 3);
                            gs.paintTitle(g, (char[]) leftLabel, (char[]) rightLabel);
                            break;
                        case -4: // 0xfffffffc
                        case -3: // 0xfffffffd
                            gs.drawOverlay(g, currentTask, idx);
                            int l = 0;
                            if (currentTask.getTitleLines() != null) {
                                l = currentTask.getTitleLines().length * (gs.font.getLineHeight() + 3) - 3;
                                g.setColor(16777215);
                                for (int i2 = 0; i2 < currentTask.getTitleLines().length; i2++) {
                                    // Every title line is drawn at y = 0, so multiple lines
                                    // overlap; l still reserves room for all of them.
                                    gs.font.drawString(g, currentTask.getTitleLines()[i2], currentTask.getTitleLines()[i2].length, 64, 0, 17);
                                }
                            }

                            int n2 = 0;
                            if (currentTask.getItems()[0].length <= getVisibleRows()) {
                                n2 = currentTask.getItems()[0].length * (gs.font.getLineHeight() + 3) - 3;
                            } else {
                                n2 = getVisibleRows() * (gs.font.getLineHeight() + 3) - 3;
                            }

                            GameScreen gs3 = gs;
                            // Vertically centres the visible rows inside the list area, then drops
                            // one line for the up arrow.
                            int k = gs.cursorX - n2 >> 1;
                            k += gs3.font.getLineHeight();
                            gs.paintItems(g, gs3.font, currentTask.getItems()[0], 0, k, 128, getScrollOffset(), getVisibleRows(), true, 3);
                            int l2 = gs.cursorX - gs3.font.getLineHeight() + l;
                            if (!isAtStart()) {
                                gs3.font.drawString(g, gs3.labelA, gs3.labelA.length, 64, l, 17);
                            }
                            if (!isAtEnd()) {
                                gs3.font.drawString(g, gs3.labelB, gs3.labelB.length, 64, l2, 17);
                            }
                            gs.paintTitle(g, (char[]) leftLabel, (char[]) rightLabel);
                            break;
                    }
                    break;
                case 8:
                    gs = this;
                    gs.paintScreen(g);
                    break;
            }
        } catch (Throwable ex) {
        }
    }

    /**
     * Scroll handling: moves the offset by a fixed step and switches the
     * screen once the scroll limit for the given position is reached.
     */
    private final int adjustScroll(int v, boolean fwd, int i, int e) {
        // Works on the magnitude so the same logic serves both directions; the sign is restored at
        // the end.
        int direction = 1;
        if (fwd) {
            direction = -1;
        }
        final int initV = v * direction;
        v = Math.abs(initV);

        // Counter 0 means a new pass; the threshold depends on whether scrolling down is possible.
        if (counter == 0) {
            if (scrollDown()) {
                counter = 7;
            } else {
                counter = 21;
            }
        }

        // While enabled and above the threshold, the value grows by 5 per call.
        if (enabled && v > counter) {
            v = initV + 5;
        } else {
            if (enabled) {
                startMove();
                Board it2 = items2[activeColumn];
                // Slides the active column back by at most 10px per call, never past zero.
                if (it2.slideOffset > 0) {
                    it2.slideStep = -10;
                    if (it2.slideOffset <= -it2.slideStep) {
                        it2.slideStep = -it2.slideOffset;
                    }

                    it2.slideOffset += it2.slideStep;
                    Board frame = Board.mainBoard.boardCells[2][1];
                    it2.targetX = frame.fixedX >> 16;
                    // Target sits 18px per half board height above the frame cell at row 2, column
                    // 1.
                    it2.targetY = (frame.fixedY >> 16) + (Board.mainBoard.height >> 1) * -18;
                    it2.anchor = 20;
                    it2.moveState = 1;
                    it2.moving = true;
                }
                // The slide and startMove run once per pass until the limit below re-enables.
                enabled = false;
            }

            v = initV - 5;
            final int scrollFrameMax = GameBoardRenderer.scrollLimits[i][e];
            // Reaching the limit for (i, e) ends the pass: counter resets so the next call picks a
            // new threshold.
            if (Math.abs(v) >= Math.abs(scrollFrameMax)) {
                enabled = true;
                counter = 0;
                // Screen 7 only when undo is allowed and scrolling up is no longer possible;
                // otherwise 16.
                if (canUndo && !canScrollUp()) {
                    showScreen(7);
                } else {
                    showScreen(16);
                }
                inputPanel.refresh();
            }
        }

        if (fwd) {
            direction = -1;
        } else {
            direction = 1;
        }
        v *= direction;
        return v;
    }
}
