package unnamed;

import java.io.DataOutputStream;
import javax.microedition.midlet.MIDlet;

public final class GameScreen extends PopupCanvas implements ResultListener, Runnable {

	protected boolean paused;
	private int frameCount;
	private int[] highScores;
	private int tickCount;
	private int selection;
	private int slideOffset;
	private int cursorIndex;
	private int offsetX;
	private int offsetY;
	private int stepCount;
	private int animStep;
	private int lastKey;
	private int toggles;
	private int delay;
	private char[][] highScoreNames;
	private int rotationSpeed;
	private int scoreSlots[];
	private int scoreBonus[];
	private int idleTime;
	private int inputMode;
	private boolean moveActive;
	private Board[][] blockGrid;
	private int activeIndex;
	private char[] labelC;
	private int boardWidth2;
	private int[] glyphWidths;
	private int[] glyphHeights;
	private int[] bounceIntervals;
	private int[] bounceSpeeds;
	private int[] glyphFlags;
	private int[] edgeX;
	private int[] edgeY;
	private int[] boundsBox;
	private boolean dropLocked;
	private int baseOffset;
	public int cursorX;
	public int animTimer;
	public int currentSpeed;
	public int activeColumn;
	public int activeRow;
	public Board[] items2;
	public int controlMode;
	public boolean started;
	public boolean dropEnabled;
	public Board activeSprite;
	public Board[][] boardCells;
	public Board board;
	public Board currentBlock;
	public int bestIndex;
	public Board inputPanel;
	public int bestLevel;
	public int gameMode;
	public boolean bonusReady;
	public boolean canUndo;
	public int phase;
	public int bonusCount = 0;
	public int dirChoice;
	public int cursorTurn;
	public boolean[] awardFlags;
	public int cursorY3;
	char[] nameBuffer;
	int activePlayer;
	int viewHeight;

	// Applies one step of the current move type to the grabbed markers
	private void moveCursor(int step, boolean animate) {
		// Set by the undo paths below so the replayed step skips scoring; cleared here so a stale
		// value can't suppress the next move.
		dropLocked = false;

		Board leftBlock = getLeftBlock(),
			rightBlock = getRightBlock(),
			leftSprite = getLeftSprite(),
			anchor = blockGrid[2][1],
			pivot;

		boolean face = activeSprite.isFacing(activeIndex);
		// When facing, the right block becomes the pivot and the left block takes its place, so
		// both rotation cases turn around the nearer end.
		if (face) {
			pivot = rightBlock;
			rightBlock = leftBlock;
		} else {
			pivot = leftBlock;
		}

		switch (toggles) {
			case 15:
				idleTime++;
				applyMove(pivot, rightBlock, leftSprite, anchor);
				break;

			case 16:
				idleTime++;
				// 5 * Math.abs(2) is always 10, the fixed length of one connector step.
				pushStack(toggles, 5 * Math.abs(2));
				drawConnector(leftSprite, anchor, 5 * Math.abs(2), 1, animate);
				// Undo the step just made when the timer shows it went past the limit (27 or more)
				// and the column is not selected; the timer is then held at 26.
				if (animate && canScrollUp() && animTimer >= 27 && !items2[activeColumn].selected) {
					dropLocked = true;
					animTimer = 26;
					canUndo = false;
					applyMove(pivot, rightBlock, leftSprite, anchor);
				}
				if (animate && inputPanel.finished) {
					animTimer = 17;
				}
				break;

			case 17: {
				idleTime++;
				int limit = GameBoardRenderer.levelSizes[2];
				// Clamp the step so the slide stays within the level bounds
				if (slideOffset - 2 < -limit) {
					step = limit + slideOffset;
					if (step >= 0) {
						startMove();
						return;
					}
				}
				pushStack(toggles, -step);
				slideOffset -= step;
				drawQuad(rightBlock, pivot, leftSprite, anchor, -step);
				if (canScrollUp() && animTimer >= 27 && !items2[activeColumn].selected) {
					dropLocked = true;
					animTimer = 26;
					canUndo = false;
					applyMove(pivot, rightBlock, leftSprite, anchor);
				}
				if (inputPanel.finished) {
					animTimer = 26;
				}
				break;
			}

			case 18: {
				int limit = GameBoardRenderer.levelSizes[2];
				idleTime++;
				// Mirror of case 17: slideOffset never goes above +limit.
				if (slideOffset + 2 > limit) {
					step = limit - slideOffset;
					if (step <= 0) {
						startMove();
						return;
					}
				}
				pushStack(toggles, step);
				slideOffset += step;
				drawQuad(pivot, rightBlock, leftSprite, anchor, step);
				if (canScrollUp() && animTimer >= 27 && !items2[activeColumn].selected) {
					dropLocked = true;
					animTimer = 26;
					canUndo = false;
					applyMove(pivot, rightBlock, leftSprite, anchor);
				}
				if (inputPanel.finished) {
					animTimer = 26;
				}
				break;
			}
			default:
				return;
		}

		startMove();
	}

	// Moves the cursor markers along the line through the two given points (16.16 fixed point)
	private void drawConnector(Board from, Board to, int distance, int direction, boolean animate) {
		int startZ = from.posZ;
		int startX = from.posX;
		boolean facing = activeSprite.isFacing(activeIndex);
		int dx = from.posX - to.posX;
		int dz = from.posZ - to.posZ;
		int stepX;
		int stepZ;
		// A vertical line (dx == 0) has no slope, so all of the distance goes to Z.
		if (dx != 0) {
			int slope = Board.fixedDiv(dz, dx);
			// Step along the line for a given length: with slope m = dz/dx, |dx| = distance /
			// sqrt(1 + m*m). Example: distance 10 and slope 1 give about 7.07 in 16.16, and stepZ
			// then matches it.
			stepX = Board.fixedSqrt(Board.fixedDiv(distance * distance << 16, Board.fixedMul(slope, slope) + 65536));
			// The facing decides which way along the line counts as forward.
			if (!facing) {
				stepX = -stepX;
			}
			stepZ = Board.fixedMul(slope, stepX);
		} else {
			stepX = 0;
			stepZ = distance << 16;
		}
		// direction is 1 for a move and -1 for an undo, so the same distance replays the step in
		// reverse.
		int moveZ = stepZ * direction;
		int moveX = stepX * direction;
		for (int i = 0; i < 4; i++) {
			blockGrid[2][i].posX += moveX;
			blockGrid[2][i].posZ += moveZ;
			activeSprite.syncSprite(2, blockGrid[2][i], boardCells[2][i]);
		}
		if (animate) {
			int movedZ = from.posZ - startZ;
			int movedX = from.posX - startX;
			// A move that is being reverted is not scored again; the flag is cleared so only that
			// one call is skipped.
			if (!dropLocked) {
				animTimer = board.evaluateMove(activePlayer, activeRow, movedZ, movedX);
			}
			dropLocked = false;
			commitMove();
		}
		layoutBoard();
	}

	// Rotates the three markers around the pivot and re-syncs their sprites
	private void drawQuad(Board pivot, Board other, Board sprite, Board anchor, int amount) {
		int startZ = sprite.posZ;
		int startX = sprite.posX;
		int anchorX = anchor.posX;
		int anchorZ = anchor.posZ;
		int spriteX = sprite.posX;
		int spriteZ = sprite.posZ;
		activeSprite.rotateAround(pivot, other, amount);
		activeSprite.rotateAround(pivot, sprite, amount);
		activeSprite.rotateAround(pivot, anchor, amount);
		activeSprite.syncSprite(2, pivot, boardCells[2][2]);
		activeSprite.syncSprite(2, other, boardCells[2][3]);
		activeSprite.syncSprite(2, sprite, boardCells[2][0]);
		activeSprite.syncSprite(2, anchor, boardCells[2][1]);
		// scrollPos is the wrap length; adding it before the modulo keeps the result non-negative
		// while pos + amount is at least -scrollPos.
		activeSprite.setIndex((activeSprite.pos + amount + activeSprite.scrollPos) % activeSprite.scrollPos);
		refreshSprites();
		int movedZ = sprite.posZ - startZ;
		int movedX = sprite.posX - startX;
		// Only score the move when the marker distance actually changed
		if (gameMode == 6 && (anchorX - spriteX - (anchor.posX - sprite.posX) != 0 || anchorZ - spriteZ - (anchor.posZ - sprite.posZ) != 0)) {
			if (!dropLocked) {
				animTimer = board.evaluateMove(activePlayer, activeRow, movedZ, movedX);
			}
			commitMove();
			dropLocked = false;
		}
		layoutBoard();
	}

	// Computes the rotation speed from the facing, control mode and speed class
	private void updateRotationSpeed(int amount) {
		if (inputMode == 1 && isLocked() && gameMode == 6) {
			rotationSpeed = 0;
			return;
		}
		int index = this.activeIndex;
		int direction = activeSprite.direction[index];
		int mode = controlMode;
		boolean facing = activeSprite.isFacing(index);
		if (direction != 3) {
			if (mode == 2) {
				rotationSpeed = amount * 15 * (facing ? 1 : -1);
			} else {
				rotationSpeed = 0;
			}
		} else if (mode != 2) {
			rotationSpeed = amount * 15 * (facing ? -1 : 1);
		} else {
			rotationSpeed = 0;
		}
		// Speed class 1 adds half (15 becomes 22), class 2 takes away 45 percent (15 becomes 9,
		// integer division), any other class leaves the speed as it is.
		int speedClass = board.getSpeedClass().value;
		if (speedClass != 1) {
			if (speedClass == 2) {
				rotationSpeed -= rotationSpeed * 45 / 100;
				return;
			}
		} else {
			rotationSpeed += rotationSpeed >> 1;
		}
	}

	// Selects the active player row and scrolls the board to keep it in view
	private void focusCell(int player) {
		activePlayer = player;
		// The low bit of the player picks one of the two marker rows; rows repeat in pairs.
		activeIndex = activePlayer & 1;

		Board cell = board;
		int scrollPos_old = cell.scrollPos;

		int n;
		int row = cell.screen.activePlayer;

		if (cell.posZ > 10) {

			if (PopupCanvas.fullVersion && cell.screen.gameMode == 15 && cell.screen.phase == 3){
				n = -7;
			}else if (cell.posZ - cell.screen.activePlayer + 4 >= 7 && cell.screen.gameMode != 8) {
				n = row - 7;
				if (n < 0) {
					n = 0;
				}
			} else {
				n = cell.posZ - 14 + 4;
			}
		} else {
			n = 0;
		}

		// Each row step scrolls 10 pixels, on top of a base of 13/14 of the board width.
		cell.scrollPos = n * 10 + cell.screen.boardWidth2 * 13 / 14;
		// The block offset moves one step in the same direction as the scroll and snaps to a fixed
		// value at the first and last rows.
		if (cell.scrollPos >= scrollPos_old) {
			if (cell.scrollPos > scrollPos_old) {
				cell.screen.currentBlock.offset += cell.screen.currentBlock.step;
				if (row == cell.screen.board.posZ - 2) {
					cell.screen.currentBlock.offset = Board.scrollBase + (cell.screen.board.posZ - 7 - 2) * cell.screen.currentBlock.step;
				}
			}
		} else {
			cell.screen.currentBlock.offset -= cell.screen.currentBlock.step;
			if (row == 0) {
				cell.screen.currentBlock.offset = Board.scrollBase;
			}
		}
	}

	// Creates the shared board objects on first use
	public final void loadPopupData() {
		started = false;
		dropEnabled = false;

		// Runs only once; activeSprite being set marks that the shared objects are already built.
		if (activeSprite == null) {
			currentBlock = new Board(this);
			inputPanel = new Board(this, false);

			board = new Board(false, false);

			board.posY = 0;
			board.columns = new Board[55];
			board.cells = new Board[54];

			Board origin = new Board(false, false, false, false, false);
			Board.origin = origin;
			origin.posX = 0;
			origin.posZ = 0;
			origin.value = 0;

			Board.dropMarker = new Board(false, false, false, false, false);
			Board.shadow = new Board(false, false, false, false, false);

			Board.dropMarker.reset();
			Board.shadow.reset();

			Board.dropMarker.loadFrames(PopupCanvas.envIndexByLevel[super.envIndex], true, false);
			Board.shadow.loadFrames(PopupCanvas.envIndexByLevel[super.envIndex], false, true);

			for (int i = 0; i < board.cells.length; i++) {
				board.cells[i] = new Board(false, false, false, false, false);
				board.cells[i].reset();
			}

			for (int i = 0; i < board.columns.length; i++) {
				board.columns[i] = new Board(false, false, false);
				board.columns[i].offset = i;
				board.columns[i].cells = new Board[3];
				board.columns[i].score = 0;
				board.columns[i].flags = new boolean[3];
			}

			board.screen = this;
			Board.tileSize = 128 * 7 / 8;

			board.flags = new boolean[3];
			for (int i = 0; i < board.flags.length; i++) {
				board.flags[i] = false;
			}

			board.offsets = new int[3];

			activeSprite = new Board(false, false, false, false);
			activeSprite.direction = new int[3];
			activeSprite.speedTable = new int[3];
			activeSprite.targets = new int[3];
			activeSprite.lowerBounds = new int[3];
			activeSprite.upperBounds = new int[3];
			activeSprite.counts = new int[3];
			activeSprite.delays = new int[3];
			activeSprite.offsets = new int[3];
			activeSprite.screen = this;

			super.assets = new GameBoardRenderer();

			final GameBoardRenderer assetsLocal = super.assets;
			assetsLocal.owner = this;
			assetsLocal.sprite = activeSprite;
			assetsLocal.offsets = new int[3];
			assetsLocal.flag = false;

			Board.gameScreen = this;

			items2 = new Board[4];
			for (int i = 0; i < 2; i++) {
				items2[i] = new Board(false);
				items2[i].offsets = new int[7];
				items2[i].posX = 0;

				if (PopupCanvas.fullVersion) {
					items2[i].posX = 1;
				}

				items2[i].frameTable = new int[2][54];
			}

			// A carried-over bonus is applied only when the screen was not paused, and paused is
			// cleared afterward.
			if (bonusCount > 0 && !paused) {
				items2[0].score = bonusCount;
			}
			paused = false;

			activeColumn = 0;
			scoreSlots = new int[10];
			scoreBonus = new int[10];

			moveActive = false;
			animTimer = 0;

			currentSpeed = animTimer;
			viewHeight = 128;

			// viewHeight was just set to 128, so only the else branch runs; the first branch caps
			// the view at 515 and puts the extra height minus 40 into cursorTurn.
			if (viewHeight > 515) {
				boardWidth2 = viewHeight - 40;
				cursorTurn = boardWidth2 - 515;
				viewHeight = 515;
			} else {
				boardWidth2 = viewHeight;
				cursorTurn = 0;
			}
			super.active = false;
			glyphWidths = new int[28];
			glyphHeights = new int[28];
			bounceIntervals = new int[28];
			bounceSpeeds = new int[28];
			glyphFlags = new int[28];

			edgeX = new int[2];
			edgeY = new int[2];
			boundsBox = new int[4];
		}
	}

	// Resets the board, markers and players for the current level
	public final void updateLayout() {
		board.score = 0;
		super.active = false;
		canUndo = false;
		moveActive = false;

		initLayout();

		inputPanel.setVisible(false);
		if (super.envIndex == 0) {
			inputPanel.setVisible(true);
		}

		nameBuffer = (envIndex + "/" + 18).toCharArray();
		currentBlock.setSprite(envIndexByLevel[envIndex]);

		focusCell(0);
		activeSprite.setup(2090, 2020, 1507328, 737280, 475136, 16);

		int l = -661100;
		// The marker grid is built once and only repositioned on later levels.
		if (blockGrid == null) {
			blockGrid = new Board[3][4];
			for (int r = 0; r < 3; r++) {
				for (int b = 0; b < 4; b++) {
					blockGrid[r][b] = new Board(0, 0, 0);
				}
			}
		}
		// Rows 0 and 1 lie 661100 apart in Y, with the outer markers at ±1015000 in X.
		for (int r = 0; r < 2; r++) {
			blockGrid[r][0].setPos(-1015000, l, 0);
			blockGrid[r][1].setPos(0, l, 0);
			blockGrid[r][2].setPos(1015000, l, 0);
			l -= 661100;
			blockGrid[r][3].setPos(0, 0, 0);
		}
		for (int b = 0; b < 4; b++) {
			blockGrid[2][b].setPos(0, 0, 0);
		}

		if (boardCells == null) {
			boardCells = new Board[3][4];
			for (int r = 0; r < 3; r++) {
				for (int b = 0; b < 4; b++) {
					boardCells[r][b] = new Board(false, false, false, false, false, false, false);
				}
			}
		} else {
			for (int r = 0; r < 3; r++) {
				for (int b = 0; b < 4; b++) {
					boardCells[r][b].setPos(0, 0, 0);
				}
			}
		}

		activeSprite.setMode(1);
		activeSprite.setSpeed(3);
		activeSprite.setRange(1, 8);
		activeSprite.clear();

		board.resetBoard();
		board.setLevel(envIndex);

		for (int r = 0; r < 2; r++) {
			Board item = items2[r];
			boolean playable = r == 1;

			item.step = 0;
			item.playable = playable;
			item.turn = 2;
			item.slots = 2;
			item.selected = false;
			item.hits = 0;
			item.posY = 0;
			item.misses = 0;

			if (playable) {
				item.activate(true);
			}
		}

		if (envIndex == 0) {
			clearToggles(false);
			Board.moveCount = 0;
			bestLevel = 0;
		}

		scrollUp();

		board.turn = 0;
		activeColumn = 0;
		updateBoardCells();

		items2[0].finished = false;
		items2[1].finished = false;

		showScreen(3);
		prepareTurn(false);

		updateBoardCells();
		layoutBoard();
		placeCursor();
		refreshSprites();

		super.assets.reset();
	}

	// Projects the marker rows onto the board cells and places the cursor sprite
	private void updateBoardCells() {
		int i, k, j;
		int state;

		for (i = 0; i < 2; i++) {
			for (k = 0; k < 3; k++) {
				activeSprite.syncSprite(i, blockGrid[i][k], boardCells[i][k]);
				board.columns[i].cells[k].setOffset(boardCells[i][k].posX >> 16, boardCells[i][k].posY >> 16);
			}
		}

		j = board.posZ;
		int p = 1;

		// Higher rows repeat the first two, shifted up 18 pixels per pair
		for (i = 2; i < j; i++) {
			// Odd rows copy marker row 1 and even rows copy row 0; p goes up after each odd row,
			// so rows 2–3 sit 18 pixels higher, rows 4–5 36, and so on.
			state = (i & 1) != 0 ? 1 : 0;
			for (k = 0; k < 3; k++) {
				board.columns[i].cells[k].setOffset(Board.fixedMod(boardCells[state][k].posX) >> 16, Board.fixedMod(boardCells[state][k].posY + (p * -18 << 16)) >> 16);
			}
			if (state == 1) {
				p++;
			}
		}

		if (board.cursorSprite != null) {
			// Cursor height uses the same 18-pixel shift per row pair as the rows above.
			k = Board.fixedMod(boardCells[activeIndex][activeRow].posY + (-18 * (activePlayer >> 1) << 16)) >> 16;

			int boardY = k + baseOffset;

			int boardX = Board.fixedMod(boardCells[2][0].posX) >> 16;

			board.cursorSprite.setOffset(boardX, boardY);
		}
	}

	// Updates the cursor position from the active marker or cell
	private void updateCursor() {

		int k = activePlayer;
		int m = this.activeRow;

		activeSprite.syncSprite(2, blockGrid[2][1], boardCells[2][1]);

		boolean cond1 = dirChoice == 0 || dirChoice == 1;

		if (cond1) {
			cursorY3 = boardCells[2][1].posX >> 16;
			cursorX = boardCells[2][1].posY >> 16;
			// Same shift per row pair as updateBoardCells, so the cursor lines up with its row.
			cursorX += (k >> 1) * (-18);
		} else {
			if (board.cursorSprite == null) {
				cursorY3 = board.columns[k].cells[m].pos;
				cursorX = board.columns[k].cells[m].posY;
			} else {
				cursorY3 = board.cursorSprite.pos;
				cursorX = board.cursorSprite.posY;
			}
		}
	}

	// Reverts the last recorded move
	private void applyMove(Board pivot, Board other, Board sprite, Board anchor) {
		int undoStep = currentAction();
		int undoAngle;

		// cursorIndex + 1 indexes scoreBonus, so -1 reads slot 0; a lower index means no stored
		// amount.
		if (cursorIndex >= -1) {
			undoAngle = scoreBonus[cursorIndex + 1];
		} else {
			undoAngle = -1;
		}

		if (undoStep != -1) {
			switch (undoStep) {
				case 2:
					for (int i = 0; i < 4; i++) {
						blockGrid[2][i].posX -= undoAngle;
						activeSprite.syncSprite(2, blockGrid[2][i], boardCells[2][i]);
					}
					updateBoardCells();
					return;
				case 16:
					// Replays the connector step backwards, with direction -1.
					drawConnector(sprite, anchor, undoAngle, -1, true);
					break;
				case 17:
					// Undoes the slide by taking back its recorded amount; pivot and other change
					// places in case 17 to match the order used when the move was made.
					slideOffset -= undoAngle;
					drawQuad(other, pivot, sprite, anchor, -undoAngle);
					return;
				case 18:
					slideOffset -= undoAngle;
					drawQuad(pivot, other, sprite, anchor, -undoAngle);
					return;
				default:
					break;
			}
		}
	}

	// Banks the level score, fills the result texts and enters a new high score
	public final void completeLevel() {
		Board player = items2[0];
		int score = player.score + player.step;
		if (canScrollUp()) {
			player.score = score;
		}

		super.items[0] = Integer.toString(super.envIndex).toCharArray();
		super.items[1] = buildLabel(true);
		super.items[2] = Integer.toString(board.score).toCharArray();
		super.items[3] = Integer.toString(player.step).toCharArray();
		super.items[4] = Integer.toString(player.score).toCharArray();
		// Levels up to 18 advance only after a success or a ready bonus; level 0 always advances
		// without any high score entry.
		if ((canScrollUp() || bonusReady) && super.envIndex <= 18 || super.envIndex == 0) {
			if (super.envIndex > 0) {
				char[] name = labelC;
				int total = items2[0].score;
				// A missing or empty player name is stored as "DEFAULT".
				if (name == null || name.length == 0) {
					name = "DEFAULT".toCharArray();
				}
				int i = 0;
				int rank = -1;
				int length = highScores.length;
				while (i < length) {
					// The table is kept sorted high to low; a tie does not beat an existing entry.
					if (total <= highScores[i]) {
						i++;
						continue;
					}
					// If this player already has an entry, only the part between the new slot and
					// that entry is shifted, so the old entry is overwritten rather than left as a
					// duplicate.
					if (bestIndex != -1) {
						// Move the entries between the previous best and the new slot down by one
						for (int k = bestIndex; k > i; k--) {
							System.arraycopy(highScoreNames, k - 1, highScoreNames, k, 1);
							System.arraycopy(highScores, k - 1, highScores, k, 1);
						}
					} else {
						// Otherwise everything from i down moves one slot and the last entry drops
						// off.
						int count = length - i - 1;
						System.arraycopy(highScoreNames, i, highScoreNames, i + 1, count);
						System.arraycopy(highScores, i, highScores, i + 1, count);
					}
					// rank is 1-based; -1 means the score did not make the table.
					rank = i + 1;
					bestIndex = i;
					highScoreNames[i] = name;
					highScores[i] = total;
					break;
				}
				animStep = rank;
				lastKey = total;
				if (animStep != -1 && !((GameCanvas) this).isMenuVisible()) {
					((GameCanvas) this).setCursor(-1);
				}
			}
			super.envIndex++;
		}
		((GameCanvas) this).changeScreen(17);
	}

	// Writes the player's progress and high score table to the stream
	public final void saveState(DataOutputStream dataoutputstream) {
		try {
			// Record order: version, name, score, best index, table size, the table entries, then
			// the rest. A reader has to use the same order.
			dataoutputstream.writeUTF(((MIDlet)BaseMidlet.instance).getAppProperty("MIDlet-Version"));
			char[] bf = labelC;

			if (bf == null) {
				bf = GameBoardRenderer.defaultName;
			}
			dataoutputstream.writeUTF(new String(bf));
			int g;
			if (items2 == null || items2[0] == null) {
				g = 0;
			}else{
				g = items2[0].score;
			}
			// A score of zero or less falls back to the banked bonusCount.
			if (g <= 0) {
				g = bonusCount;
			}
			dataoutputstream.writeInt(g);
			dataoutputstream.writeInt(bestIndex);
			int i, j, k;
			if (highScores == null) {
				i = 0;
			}else{
				i = highScores.length;
			}
			dataoutputstream.writeInt(i);
			if (highScores == null) {
				j = 0;
			}else{
				j = highScores.length;
			}

			for (k = 0; k < j; k++) {
				dataoutputstream.writeUTF(new String(getTextRows()[k]));
				dataoutputstream.writeInt(highScores[k]);
			}

			dataoutputstream.writeUTF(new String(((GameCanvas)this).getName()));
			dataoutputstream.writeInt(((GameCanvas) this).getScore());
			dataoutputstream.writeInt(envIndex);
			i = awardFlags.length;
			for (j = 0; j < i; j++) {
				dataoutputstream.writeBoolean(awardFlags[j]);
			}

			dataoutputstream.writeInt(Board.moveCount);
			dataoutputstream.writeInt(bestLevel);
		} catch (Throwable throwable) {
				throw rethrow(throwable);
		}
	}
}
