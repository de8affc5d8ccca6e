package unnamed;
import javax.microedition.midlet.MIDlet;

public final class GameScreen extends PopupCanvas implements ResultListener, Runnable {
    private static int[] actionCodes = {3, 6, 8, 11, 12, 13, 14, 15, 16, 17};
    protected int lastInput;
    protected boolean paused;
    protected boolean dirty;
    private int targetX;
    private int fieldB;
    private int targetY;
    private int distance;
    private int fieldE;
    private int pageSize;
    private int bonusTotal;
    private int fieldI;
    private int direction;
    private int optionIndex;
    private int fieldV;
    private int cursorX;
    private int cursorY;
    private int delay;
    private int menuIndex;
    private int choiceValue;
    private int idleTime;
    private Object backLabel;
    private int choiceCount;
    private int creditIndex;
    private int highScoreIndex;
    private int offsetY;
    private Board[][] blockGrid;
    private int activeSlot;
    private char[] labelB;
    private int[] edgeX;
    private int[] edgeY;
    private int[] boundsBox;
    private boolean confirmed;
    public int boardWidth;
    public int moveLength;
    public int currentSpeed;
    public int activeColumn;
    public int columnIndex;
    public Board[] items2;
    public int dropColumn;
    public Board currentBlock;
    public Board[][] markerGrid;
    public Board activeRow;
    public Board bestRow;
    public int bestIndex;
    public Board inputPanel;
    public int cursorIndex;
    public boolean canUndo;
    public int subState;
    public int bonusCount = 0;
    public int poseIndex;
    public int cursorTurn;
    public int hitCounter;
    public int firstSet;
    int rowIndex;

    /**
     * This runs only in modes 5, 6 and 14. It decides whether the current move is accepted,
     * retried or handed to screen 20. It reads the anchor, start and end boards once, before any
     * screen change.
     */
    private void processMove() {
        int mode = this.cursorIndex;
        if (mode == 14 || mode == 6 || mode == 5) {
            currentBlock.selectSlot(activeSlot);
            prepareMove(1);
            // positions are 16.16 fixed-point values
            int anchorX = anchorBoard().posX;
            int anchorZ = anchorBoard().posZ;
            int startX = startBoard().posX;
            int startZ = startBoard().posZ;
            int endX = endBoard().posX;
            int endZ = endBoard().posZ;
            int i = 0;
            // This test and the one below depend on hitCounter, so only one of them runs. The
            // other flag stays 0, and the outcome hinges on the branch that ran.
            if (hitCounter != 1) {
                boolean flag = (rowIndex & 1) == 0;
                computeBounds(flag, true);
                if ((rowIndex & 1) != 0) {
                    // 1376256 is 21 << 16, so the edge runs 21 whole units either side of the
                    // anchor in 16.16 fixed point. On odd rows the anchor's Z becomes the edge's X
                    // and its X becomes the Y, so both ends share one Y.
                    edgeX[0] = -anchorZ - 1376256;
                    edgeX[1] = -anchorZ + 1376256;
                    edgeY[0] = edgeY[1] = anchorX;
                }
                if ((rowIndex & 1) == 0) {
                    // On even rows the axes are not swapped: the edge spans anchorZ ± 21.0 along Y
                    // at X = -anchorX. For example, anchorZ = 2 << 16 gives Y from -19.0 to 23.0.
                    edgeY[0] = anchorZ - 1376256;
                    edgeY[1] = anchorZ + 1376256;
                    edgeX[0] = edgeX[1] = -anchorX;
                }
                if (!intersects(boundsBox[0], boundsBox[1], boundsBox[2], boundsBox[3], edgeX, edgeY)) {
                    i = 1;
                } else {
                    i = 0;
                }
            }
            int j = 0;
            if (hitCounter == 1) {
                boolean flag = (rowIndex & 1) == 0;
                computeBounds(flag, false);
                // With hitCounter 1 the edge is the segment from the start board to the end board,
                // not a fixed-length span around the anchor. The axes are swapped the same way as
                // above, depending on row parity.
                if (!flag) {
                    edgeX[0] = -startZ;
                    edgeX[1] = -endZ;
                    edgeY[0] = startX;
                    edgeY[1] = endX;
                }
                if (flag) {
                    edgeY[0] = startZ;
                    edgeY[1] = endZ;
                    edgeX[0] = -startX;
                    edgeX[1] = -endX;
                }
                if (intersects(boundsBox[0], boundsBox[1], boundsBox[2], boundsBox[3], edgeX, edgeY)) {
                    j = 0;
                } else {
                    j = 1;
                }
            }
            // The move is accepted only when no check failed and fieldE is below 8. Otherwise
            // control falls through to the settle-or-retry logic further down.
            if (i == 0 && j == 0 && fieldE < 8) {
                if (canUndo && idleTime >= choiceCount) {
                    showScreen(7);
                }
                int i1 = this.cursorIndex;
                if (i1 == 6 || i1 == 14) {
                    if (creditIndex != 1) {
                        // fieldB is turned into 16.16 fixed point so it can be compared with
                        // anchorZ. Only the signs matter here: the test passes when both values
                        // lie on the same side of zero, with zero counting as either side.
                        int step = fieldB << 16;
                        if ((anchorZ <= 0 && step <= 0 || anchorZ >= 0 && step >= 0) && creditIndex == 3 && !scrollDown()) {
                            creditIndex = 1;
                        }
                    } else {
                        // 7 << 16 is 458752, which is 7.0 in fixed point. Once the anchor's Z
                        // reaches ±7.0 the direction is fixed and screen 5 is shown. The direction
                        // is 1 when dropColumn is 5 and -1 otherwise.
                        int limit = 7 << 16;
                        if (anchorZ >= limit || anchorZ <= -limit) {
                            direction = -1;
                            if (dropColumn == 5) {
                                direction = 1;
                            }
                            showScreen(5);
                        }
                    }
                }
                placeSprite(activeRow.rows[rowIndex].cells[columnIndex], -18, 0);
                refreshState();
                updateCursor();
                return;
            }
            // Retry path. The row is respawned at its marker position in one of these cases: undo
            // is allowed and the view cannot scroll up; undo is allowed, it can scroll up and the
            // active item has finished; or the row is not settled yet.
            if (canUndo && !canScrollUp() || canUndo && canScrollUp() && items2[activeColumn].finished || !activeRow.isSettled()) {
                int ax = Board.toScreen(markerGrid[2][0].posX) >> 16;
                // Every two rows move the spawn Y by -18 units, shifted into 16.16 before it is
                // added. For example, rowIndex 5 gives (5 >> 1) * -18 = -36.
                int ay = Board.toScreen(markerGrid[2][0].posY + ((rowIndex >> 1) * -18 << 16)) >> 16;
                activeRow.spawnAt(rowIndex, columnIndex, ax, ay);
                showScreen(7);
                return;
            }
            this.fieldI = 3;
            showScreen(20);
        }
    }

    public final void handleSoftKey(int key) {
        if (key == 22) {
            openSplash();
            return;
        }
        switch (cursorIndex) {
            case 3:
                {
                    int kofs = 0;
                    switch (key) {
                        case 14:
                            if (activeRow.getOwner().status != 3) {
                                showScreen(6);
                            }
                            break;
                        case 15: kofs = 3; break;
                        case 16: kofs = 4; break;
                        case 17: kofs = 1; break;
                        case 18: kofs = 2; break;
                        case 21:
                            if (activeRow.getOwner().status != 3) {
                                moveLength = activeRow.measureMove(2, rowIndex, columnIndex, classifyPosition(1));
                                // The move length is capped at 27. When the cap is hit and the
                                // view cannot scroll up, undo is turned on.
                                if (moveLength > 27) {
                                    moveLength = 27;
                                    if (!canScrollUp()) {
                                        canUndo = true;
                                    }
                                }
                                currentSpeed = moveLength;
                                showScreen(11);
                                // Checked after showScreen(11), so a highlighted panel overrides
                                // the capped length with 13. currentSpeed keeps the pre-override
                                // value.
                                if (inputPanel.highlighted) {
                                    moveLength = 13;
                                }
                            }
                            break;
                        default:
                            break;
                    }
                    if (kofs != 0) {
                        int row = rowIndex;
                        int column = columnIndex;
                        int side = dropColumn;
                        // Odd rows use slot 1 and even rows use slot 0. The slot's orientation and
                        // flip state decide which way "left" steps along the columns.
                        int slot = (row & 1) != 0 ? 1 : 0;
                        int step = 1;
                        int orientation = currentBlock.orientations[slot];
                        boolean flipped = currentBlock.isFlipped(slot);
                        int layout = activeRow.layoutId;
                        // A flipped block facing 3, or an unflipped block facing 11, reverses the
                        // column step. As a result, kofs 1 and 2 move the other way.
                        if (flipped && orientation == 3 || !flipped && orientation == 11) {
                            step = -1;
                        }
                        switch (kofs) {
                            case 1:
                                // Columns run from 0 to 2. If the neighbouring cell is occupied,
                                // the cursor tries to jump two columns over it. When it is blocked
                                // or at the edge, the first press only turns the side to 2 and a
                                // second press calls pushEdge.
                                if (column - step < 3 && column - step >= 0) {
                                    if (activeRow.rows[row].cells[column - step].isOccupied()) {
                                        int jump = column - (step << 1);
                                        if (jump < 3 && jump >= 0) {
                                            if (!activeRow.rows[row].cells[jump].isOccupied()) {
                                                // The cursor only moves when it already faces side 2
                                                // or the orientation is 3. Otherwise this press just
                                                // turns it, and no column change happens.
                                                if (side != 2 && orientation != 3) {
                                                    side = 2;
                                                    break;
                                                }
                                                column = jump;
                                                break;
                                            }
                                            if (side == 2) {
                                                pushEdge(1);
                                                break;
                                            }
                                            side = 2;
                                            break;
                                        }
                                        if (side == 2) {
                                            pushEdge(1);
                                            break;
                                        }
                                        side = 2;
                                        break;
                                    }
                                    if (side != 2 && orientation != 3) {
                                        side = 2;
                                        break;
                                    }
                                    column -= step;
                                    break;
                                }
                                if (side == 2) {
                                    pushEdge(1);
                                    break;
                                }
                                side = 2;
                                break;
                            case 2:
                                // Mirror of case 1 for the other direction, using side 5,
                                // orientation 11 and pushEdge(-1).
                                if (column + step < 3 && column + step >= 0) {
                                    if (activeRow.rows[row].cells[column + step].isOccupied()) {
                                        int jump = column + (step << 1);
                                        if (jump < 3 && jump >= 0) {
                                            if (!activeRow.rows[row].cells[jump].isOccupied()) {
                                                if (side != 5 && orientation != 11) {
                                                    side = 5;
                                                    break;
                                                }
                                                column = jump;
                                                break;
                                            }
                                            if (side == 5) {
                                                pushEdge(-1);
                                                break;
                                            }
                                            side = 5;
                                            break;
                                        }
                                        if (side != 5) {
                                            side = 5;
                                            break;
                                        }
                                        pushEdge(-1);
                                        break;
                                    }
                                    if (side != 5 && orientation != 11) {
                                        side = 5;
                                        break;
                                    }
                                    column += step;
                                    break;
                                }
                                if (side != 5) {
                                    side = 5;
                                    break;
                                }
                                pushEdge(-1);
                                break;
                            case 3:
                                // Rows wrap around: after posZ - 2 comes row 0, and case 4 wraps
                                // the other way. After a row change the column resets to the first
                                // free cell of the new row.
                                if (row == activeRow.posZ - 2) {
                                    row = 0;
                                } else {
                                    row++;
                                }
                                column = firstFreeColumn(row);
                                break;
                            case 4:
                                if (row == 0) {
                                    row = activeRow.posZ - 2;
                                } else {
                                    row--;
                                }
                                column = firstFreeColumn(row);
                                break;
                            default:
                                break;
                        }
                        // The results are written back only after the whole switch. The break
                        // statements above only change these local values.
                        dropColumn = side;
                        columnIndex = column;
                        focusCell(row);
                        // Sprites are laid out again only when focusCell changed the row's layout
                        // id, which avoids redundant work on plain cursor moves.
                        if (layout != activeRow.layoutId) {
                            layoutSprites();
                        }
                        placeCursor();
                        refreshState();
                        return;
                    }
                    return;
                }
            case 6:
                if (key != 14) {
                    int kofs = 0;
                    switch (hitCounter) {
                        case 0:
                            switch (key) {
                                case 15:
                                    {
                                        kofs = 1;
                                        // A creditIndex of -1 becomes 1 only when scrollDown
                                        // fails. Any other value that is not 1 becomes 3, and a
                                        // value of 1 stays as it is.
                                        if (creditIndex == -1 && !scrollDown()) {
                                            creditIndex = 1;
                                        } else if (creditIndex != 1) {
                                            creditIndex = 3;
                                        }
                                        advanceTurn();
                                        idleTime++;
                                        break;
                                    }
                                case 16:
                                    // Key 16 has no effect once creditIndex is 1. In that case
                                    // kofs stays 0 and the turn delta is zero.
                                    if (creditIndex != 1) {
                                        creditIndex = 2;
                                        kofs = -1;
                                        idleTime++;
                                    }
                                    break;
                                default:
                                    return;
                            }
                            applyTurnDelta(kofs);
                            fieldB = menuIndex / 2;
                            moveLength = activeRow.measureMove(countPieces(), rowIndex, columnIndex, classifyPosition(creditIndex));
                            resolveLevel();
                            startMove();
                            showScreen(14);
                            // When halving menuIndex gives 0 but menuIndex is not 0 (that is,
                            // menuIndex is 1), fieldB takes the whole value and fieldI is set to
                            // 1.
                            if (fieldB == 0 && menuIndex != 0) {
                                fieldB = menuIndex;
                                this.fieldI = 1;
                                return;
                            }
                            if (menuIndex == 0) {
                                this.fieldI = 0;
                                return;
                            }
                            return;
                        case 1:
                            if (key != 14) {
                                boolean changed = this.fieldV != key;
                                this.fieldV = key;
                                moveCursor(2, changed);
                                return;
                            }
                            showScreen(3);
                            layoutSprites();
                            return;
                        default:
                            return;
                    }
                }
                showScreen(3);
                layoutSprites();
                refreshState();
                return;
            case 8:
                switch (key) {
                    case 14:
                        confirmed = true;
                        clearInput();
                        showScreen(13);
                        return;
                    case 15:
                    case 16:
                    case 17:
                    case 18:
                        handleKeyPress2(key);
                        clearInput();
                        inputPanel.refresh();
                        return;
                    case 21:
                        clearInput();
                        showScreen(13);
                        return;
                    default:
                        return;
                }
            case 12:
                if (key != 14) {
                    if (key != 16 && key != 15) {
                        return;
                    }
                    break;
                }
                showScreen(9);
                if (!canScrollUp()) {
                    items2[0].moveTo(rowIndex, columnIndex, true);
                    return;
                }
                return;
            case 16:
                items2[activeColumn].highlighted = false;
                if (key != 14) {
                    showScreen(3);
                    // Any key other than 14 clears the highlight, switches to screen 3, and then
                    // handles the same key again under that screen's rules.
                    handleSoftKey(key);
                    return;
                }
                showScreen(6);
                return;
            case 19:
                if (key == 14) {
                    // A negative selectedIndex means nothing is selected. After an event fires,
                    // the index is reset to -1 so the same selection cannot fire twice.
                    if (super.selectedIndex <= -1) {
                        canScrollDown();
                        return;
                    }
                    fireEvent(super.selectedIndex);
                    super.selectedIndex = -1;
                    return;
                }
                return;
            default:
                return;
        }
        // Only case 12 reaches this point, through its break for keys 15 and 16.
        showScreen(13);
    }

    private void refreshState() {
        int menuType = this.cursorIndex;
        int slot = this.activeSlot;
        int orientation = this.currentBlock.orientations[slot];
        int flipSlot = slot;
        int side = dropColumn;
        boolean flag = this.currentBlock.isFlipped(flipSlot);
        int offset = 0;
        // The default pose is 1, or 0 when facing side 2. The branches below may replace it with a
        // state-specific pose.
        poseIndex = 1;
        if (side == 2) {
            poseIndex = 0;
        }
        if (creditIndex == 1) {
            // When creditIndex is 1, 20 extra units are added to the Y offset, but only in the
            // non-scroll branches that use stepOffsets[1].
            offset = 20;
        }
        // In these states the pose comes from the per-type tables and both offsets are zeroed. The
        // method returns early, so the block is not repositioned and the cursor is not updated.
        if (menuType == 6 && hitCounter == 1 || menuType == 15 && subState == 5) {
            poseIndex = PoseTables.sidePoses[this.currentBlock.type];
            if (dropColumn == 2) {
                poseIndex = PoseTables.frontPoses[this.currentBlock.type];
            }
            highScoreIndex = 0;
            this.offsetY = 0;
            return;
        }
        if (menuType != 8) {
            if (orientation != 3) {
                if (side != 2) {
                    if ((menuType == 6 || menuType == 14) && creditIndex != 1) {
                        poseIndex = 5;
                    }
                    if (menuType != 11) {
                        // The sign of the offset follows the flip flag, and it is inverted when
                        // the orientation is 3. Mode 11 instead adjusts the current value step by
                        // step through adjustScroll.
                        highScoreIndex = PoseTables.stepOffsets[0][poseIndex] * (flag ? 1 : -1);
                    } else {
                        highScoreIndex = adjustScroll(highScoreIndex, flag, 0, poseIndex);
                    }
                    this.offsetY = 0;
                } else {
                    if ((menuType == 6 || menuType == 14) && creditIndex != 1) {
                        poseIndex = 2;
                    }
                    if (menuType != 11) {
                        this.offsetY = (PoseTables.stepOffsets[1][poseIndex] + offset) * (flag ? 1 : -1);
                    } else {
                        this.offsetY = adjustScroll(this.offsetY, flag ? false : true, 1, poseIndex);
                    }
                    highScoreIndex = 0;
                }
            } else if (side == 2) {
                if ((menuType == 6 || menuType == 14) && creditIndex != 1) {
                    poseIndex = 4;
                }
                if (menuType != 11) {
                    highScoreIndex = PoseTables.stepOffsets[0][poseIndex] * (flag ? -1 : 1);
                } else {
                    highScoreIndex = adjustScroll(highScoreIndex, flag, 0, poseIndex);
                }
                this.offsetY = 0;
            } else {
                if ((menuType == 6 || menuType == 14) && creditIndex != 1) {
                    poseIndex = 3;
                }
                if (menuType != 11) {
                    this.offsetY = (PoseTables.stepOffsets[1][poseIndex] + offset) * (flag ? -1 : 1);
                } else {
                    this.offsetY = adjustScroll(this.offsetY, flag, 1, poseIndex);
                }
                highScoreIndex = 0;
            }
        } else {
            Board block = this.currentBlock;
            int turn = activeRow.turn;
            if (block.orientations[turn] == 3) {
                poseIndex = 14;
            } else {
                poseIndex = 13;
            }
        }
        // The offsets are in whole units and are shifted into 16.16 before being added to the
        // anchor position.
        blockGrid[2][1].setPosition(anchorBoard().posX + (highScoreIndex << 16), anchorBoard().posY, anchorBoard().posZ + (this.offsetY << 16));
        updateCursor();
    }

    public final void onItemEvent(Board item, int command) {
        int menuType = getMenuType();
        if (menuType == 5 || menuType == 6 || menuType == 16 || menuType == 15) {
            int selection = item.getSelection();
            switch (command) {
                case 0:
                    if (GameCanvas.canSelect()) {
                        selectLevel(selection);
                        setFocus(-1);
                        openMenu(13);
                        return;
                    }
                    return;
                case 1:
                    handleCommand(item, command, this.backLabel);
                    return;
                case 3:
                    if (!hasPendingDialog()) {
                        if (musicOn) {
                            playMusic(0, 0);
                        }
                        showDialog(5);
                        return;
                    }
                    showDialog(45);
                    return;
                case 5:
                    if (selection != 0) {
                        if (selection == 4) {
                            if (hasNetwork() && !isLoggedIn()) {
                                labelB = getUserName();
                                showDialog(45);
                                return;
                            }
                            showDialog(19);
                            return;
                        }
                        return;
                    }
                    if (currentBlock == null) {
                        openMenu(9);
                        return;
                    }
                    // Levels whose environment matches that of level 21 open menu 10. All others
                    // open menu 11.
                    if (PopupCanvas.envIndexByLevel[super.envIndex] == PopupCanvas.envIndexByLevel[21]) {
                        resumeFlag = true;
                        openMenu(10);
                        return;
                    }
                    resumeFlag = true;
                    openMenu(11);
                    return;
                case 6:
                    {
                        int changed = 0;
                        if (GameCanvas.canSelect() && selection == 0) {
                            showDialog(17);
                        } else if (selection == 1) {
                            boolean flag = !musicOn;
                            setMusic(flag);
                            if (musicOn) {
                                playMusic(0, 0);
                            }
                            changed = 1;
                        } else if (selection == 4) {
                            boolean flag = !PopupCanvas.vibrationOn;
                            PopupCanvas.vibrationOn = flag;
                            if (flag) {
                                // A short vibration is given only when vibration has just been
                                // switched on, as feedback.
                                GameCanvas.vibrate(100);
                            }
                            changed = 1;
                        } else if (selection == 5) {
                            boolean flag = !PopupCanvas.soundOn;
                            changed = 1;
                            PopupCanvas.soundOn = flag;
                        }
                        // The menu is rebuilt through showDialog(6) to show the toggled setting.
                        // The focus index is saved first and restored afterwards, so the cursor
                        // stays on the same entry.
                        if (changed != 0) {
                            setFocus(-1);
                            int focus = menu.getFocusIndex();
                            showDialog(6);
                            menu.setFocusIndex(focus);
                            return;
                        }
                        return;
                    }
                case 10:
                    if (isInGame()) {
                        optionIndex = -1;
                        showDialog(5);
                        return;
                    }
                    break;
                case 17:
                    if (GameCanvas.canSelect()) {
                        selectLevel(selection);
                        openMenu(12);
                        setFocus(-1);
                        return;
                    }
                    return;
                case 20:
                    if (!hasNetwork()) {
                        openMenu(2);
                        return;
                    }
                    // A stored non-empty user name skips fetching the account. An empty or null
                    // name goes through the network fetch.
                    if (getUserName() != null && getUserName().length != 0) {
                        setEditing(false);
                        showDialog(23);
                        return;
                    }
                    onPointerMove(23, 28);
                    getClient().fetchAccount(getListener());
                    return;
                case 45:
                    if (items2 != null) {
                        items2[0].score = 0;
                        bonusCount = 0;
                    }
                    super.envIndex = 0;
                    openMenu(9);
                    return;
                case 47:
                    // The current environment is kept in popupId before it is switched to 20, so
                    // that it can be restored later.
                    super.needsReload = true;
                    lastInput = item.getFocusIndex();
                    super.popupId = super.envIndex;
                    super.envIndex = 20;
                    if (currentBlock == null) {
                        openMenu(9);
                        return;
                    }
                    if (PopupCanvas.envIndexByLevel[super.envIndex] == PopupCanvas.envIndexByLevel[21]) {
                        resumeFlag = true;
                        openMenu(10);
                        return;
                    }
                    resumeFlag = true;
                    openMenu(11);
                    return;
                case 49:
                    openMenu(8);
                    return;
                default:
                    if (hasNetwork()) {
                        switch (command) {
                            case 23:
                                openMenu(2);
                                return;
                            case 24:
                                if (selection != 0) {
                                    openMenu(2);
                                    setEditing(true);
                                    return;
                                }
                                showDialog(25);
                                return;
                            case 25:
                                if (loginName.length > 0) {
                                    // For the three carrier codes listed, the flow asks for a
                                    // password on dialog 26. Every other carrier logs in with the
                                    // name only.
                                    if (!getCarrierCode().equals("CNG") && !getCarrierCode().equals("SPR")
                                            && !getCarrierCode().equals("NXT")) {
                                        getClient().login(new String(loginName), null, getListener());
                                        onPointerMove(25, 25);
                                        return;
                                    }
                                    showDialog(26);
                                    return;
                                }
                                return;
                            case 26:
                                if (loginPassword.length > 0) {
                                    getClient().login(new String(loginName), new String(loginPassword), getListener());
                                    onPointerMove(26, 26);
                                    return;
                                }
                                return;
                            case 27:
                            case 28:
                            case 29:
                                openMenu(2);
                                return;
                            case 30:
                                reportAction();
                                choiceValue = selection;
                                // The selection is mapped in reverse, so selection 0 requests 10
                                // and selection 3 requests 7.
                                getClient().fetchRankings(10 - selection, getListener());
                                onPointerMove(30, 30);
                                return;
                            case 31:
                            case 32:
                            case 33:
                            case 36:
                            case 37:
                            case 38:
                                showDialog(35);
                                return;
                            case 35:
                                if (selection == 1) {
                                    showDialog(30);
                                    return;
                                }
                                if (selection != 0) {
                                    // Selection 3 fetches the carrier page only for the three
                                    // listed carriers. Selection 2 opens the lobby URL only for
                                    // two of them. Any other combination does nothing.
                                    if (!getCarrierCode().equals("SPR") && !getCarrierCode().equals("CNG")
                                            && !getCarrierCode().equals("NXT") || selection != 3) {
                                        if (!getCarrierCode().equals("SPR") && !getCarrierCode().equals("NXT") || selection != 2) {
                                            return;
                                        }
                                        StringBuffer buffer = new StringBuffer();
                                        // The URL is the lobby URI property followed by the main
                                        // property, taken from the application descriptor.
                                        buffer.append(((MIDlet) BaseMidlet.instance).getAppProperty("PCS-Game-Lobby-URI"));
                                        buffer.append(((MIDlet) BaseMidlet.instance).getAppProperty("PCS-Game-Main"));
                                        GameCanvas.openUrl(buffer.toString());
                                        return;
                                    }
                                    reportAction();
                                    getClient().fetchCarrierPage(getListener());
                                    onPointerMove(3, 35);
                                    return;
                                }
                                reportAction();
                                getClient().fetchNews("", getListener());
                                onPointerMove(34, 35);
                                return;
                            case 43:
                            case 44:
                                if (isInGame()) {
                                    openMenu(15);
                                    return;
                                }
                                goBack();
                                return;
                            default:
                                return;
                        }
                    }
                    return;
            }
            // Only command 10 outside a game reaches this point.
            goBack();
            return;
        }
        if (menuType == 7) {
            onGameItemEvent(item, command);
            return;
        }
        if (menuType == 14) {
            getRemaining();
            return;
        }
    }
}
