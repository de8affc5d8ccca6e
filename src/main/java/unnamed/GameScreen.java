/*
 * Runs a block-tower game and its menus on a 128 by 128 screen. updateFrame is called once per
 * frame: it works through queued loading steps for up to 100 ms, then acts on the menu type on top
 * of screenStack, and in menu type 8 it advances the game by gamePhase. changeScreen, pushScreen
 * and getRemaining pass the old and new menu type to changeState, which queues loading steps and
 * picks the dialog to show. Keys reach pressButton, which moves the hand markers in
 * worldMarkers[2]; processMove then tests the block against the box from updateBranches to keep
 * it, take it out or topple the tower. saveState and loadState share one field order.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

public final class GameScreen extends PopupCanvas implements ResultListener, Runnable {
	/**
	 * Seeded from the clock in loading step 1. randomBelow calls nextInt on it, so no random draw
	 * may happen before that step has run.
	 */
	private static Random rng;
	protected boolean signedIn;
	protected int stepCount;
	protected boolean resultReady;
	protected boolean startingOver;
	private int lastValue;
	/**
	 * High-score totals, kept parallel to highScoreNames and sorted from high to low.
	 * completeLevel inserts into both arrays together, and loadState replaces both with arrays
	 * whose length comes from the saved record.
	 */
	private int[] highScores;
	/**
	 * The part of pushStep that applyPushStep adds in the current frame, in whole units. Phase 14
	 * splits one push into two parts, and phase 20 and the end of phase 14 set it back to 0.
	 */
	private int pushStepPart;
	private int bounceStep;
	private int savedValue;
	private int extraValue;
	/**
	 * Heading steps still to turn, on the 16-step ring the towerView headings use. The turning
	 * code takes 2 per tick, and applyDirection, pushEdge and processMove set it.
	 */
	private int turnStepsLeft;
	private int turnDelay;
	private int stepTimer;
	private int tickCount;
	private int direction;
	private int loadIndex;
	/**
	 * Ring buffer of loading step ids, filled by enqueueEvent and drained by updateFrame.
	 * loadQueueHead is the next id to run, loadQueueSize the number left, and loadQueueTotal the
	 * number queued since the queue was last empty, which loadingProgress uses as its denominator.
	 */
	private int[] loadQueue;
	private int loadQueueHead;
	private char[][] highScoreNames;
	private int loadQueueSize;
	private int loadQueueTotal;
	private boolean movingDown;
	private char[][] labelNames;
	private int pushStep;
	private Image lockIcon;
	private Image awardsBackground;
	private char[][] helpText;
	private Board font;
	private Image icon;
	private int soundPromptCountdown;
	private Object selectCommand;
	private Object backCommand;
	private Object chooseCommand;
	private boolean catalogAvailable;
	private Object yesCommand;
	private boolean hasContentFolder;
	private Object noCommand;
	/**
	 * placeCursor sets -1. Key 15 in phase 6 sets 3 (or 1 when the block is not the middle one and
	 * pushMode was -1), key 16 and the turn-round in phase 5 set 2, and processMove turns 3 into 1
	 * when the anchor and the step share a sign. Only at 1 does processMove test for the ±7.0
	 * reach, and refreshState adds 20 to the Z offset.
	 */
	private int pushMode;
	private Object fontItalic;
	private Object menuCommand;
	private boolean bounceActive;
	private Object editCommand;
	/**
	 * World positions in 16.16 fixed point. Rows 0 and 1 hold the three lane markers of even and
	 * odd tower rows. Row 2 is the hand group: [2][0] is the block centre, [2][1] the hand, and
	 * [2][2] and [2][3] the block's two ends.
	 */
	private Board[][] worldMarkers;
	private int frameIndex;
	private int rowParity;
	private int bounceTimer;
	private Object fontMenu;
	private int bounceCount;
	private Object exitCommand;
	private int bounceCenter;
	private Object moreCommand;
	private char[] upArrowText;
	private int bounceTopRow;
	private char[] downArrowText;
	private int bounceBottomRow;
	private int bouncePos;
	private int logoTime;
	private Image splashImage;
	private int extraTurns;
	private char[] versionText;
	private char[] vendorText;
	private char[] appNameText;
	private int[] bounceIntervals;
	private int[] bounceAmplitudes;
	private boolean needsReset;
	private boolean dropLocked2;
	private boolean confirmed;
	private int carryDelay;
	private int dropDistance;
	private int dropStartY;
	private int stepY;
	private int stepX;
	private int slideStep;
	/**
	 * Shake level of the tower. It indexes the 28-entry wobble tables, so it has to be between 0
	 * and 27 whenever startMove or the bounce code in updateFrame reads it.
	 */
	public int towerStrain;
	public int measuredStrain;
	/**
	 * Index into players of the side whose turn it is. updateLayout makes player 1
	 * computer-controlled, and canScrollUp reads that flag for this index.
	 */
	public int currentPlayer;
	/**
	 * Lane, from 0 to 2, of the chosen block within activeTowerRow.
	 */
	public int activeLane;
	public Board[] players;
	/**
	 * The end of the block the hand is at, 2 or 5. canPlace, classifyPosition, the cursor moves in
	 * pressButton and the pose choice in refreshState all depend on it.
	 */
	public int handSide;
	public boolean keepTurn;
	public Board towerView;
	/**
	 * Screen projections of worldMarkers with the same indices, filled by towerView.projectPoint.
	 * Their positions are 16.16 too and are shifted right by 16 before use as pixels.
	 */
	public Board[][] screenMarkers;
	public Board board;
	public Board particleEmitter;
	/**
	 * Game phase within menu type 8, set only through showScreen. updateFrame, pressButton,
	 * refreshState and processMove all switch on it.
	 */
	public int gamePhase;
	public Board lessonPanel;
	public int savedScore = 0;
	public boolean hasMovedOnce;
	public int subState;
	public int poseIndex = 0;
	public int viewTop;
	public int handX;
	/**
	 * Award popups already shown, indexed by event - 15, so the 20 entries cover events 15 to 34.
	 * saveState writes and loadState reads all of them in order.
	 */
	public boolean[] awardFlags;
	public int gripMode;
	public boolean bonusReady;
	char[] textBuffer;
	int activeTowerRow;

	/**
	 * Advances everything by one frame. dt is the elapsed time in milliseconds, and only the
	 * splash timer of menu type 1 adds it up. Loading, sound and System.gc run in every menu type;
	 * the rest depends on getMenuType().
	 */
	public final void updateFrame(int dt) {
		try {
			// loadQueueSize counts loading steps still queued. Once it reaches zero or below, only
			// loadQueueTotal is reset and no loading work runs.
			if (loadQueueSize <= 0) {
				loadQueueTotal = 0;
			} else {
				// Start time of this frame's 100 ms loading budget.
				long currentTime = System.currentTimeMillis();
				// run queued loading steps until the queue is empty or 100 ms have passed
				while (true) {
					// loadQueue lists step ids in order and loadQueueHead is the position of the next
					// step. The ids 0-13 are handled below, and any other id falls through to
					// default and does nothing.
					int step = loadQueue[loadQueueHead];
					switch (step) {
					case 0:
						// Step 0 loads text table 0 into helpText. Step 10, the menus and
						// buildLabel read it through textFor(..., helpText, 0).
						helpText = loadTexts(0);
						break;
					case 1: {
						MIDlet midlet = BaseMidlet.instance;
						// Step 1 copies the version, vendor and name from the application
						// properties, with question marks when one is missing. versionText and
						// vendorText later fill the page that createMenu(15) builds.
						String line = midlet.getAppProperty("MIDlet-Version");
						versionText = ((line != null) ? line.toCharArray() : "?.?.?".toCharArray());
						line = midlet.getAppProperty("MIDlet-Vendor");
						vendorText = ((line != null) ? line.toCharArray() : "??".toCharArray());
						line = midlet.getAppProperty("MIDlet-Name");
						appNameText = ((line != null) ? line.toCharArray() : "??".toCharArray());
						GameScreen.rng = new Random(System.currentTimeMillis());
						// The splash image is kept only until dialog 5 first shows, where the
						// dialog code drops it and calls System.gc.
						splashImage = Board.loadImage("/splash.png");
						setBackground(new Board("/bgstrip.png"));
						lockIcon = Board.loadImage("/tower.png");
						awardsBackground = Board.loadImage("/awardsbgimage.png");
						selectionBox = new Board(false, false, false, false, false, false, false, false);
						selectedSlot = -1;
						levelNumberText = new char[40];
						// Settings start at their defaults here. Step 9, which changeState queues
						// after this step, then replaces them with the saved ones when the
						// record's version matches.
						setSoundOn(false);
						// Key sequences registered here come back through handleCheat. #3000
						// clears the stored player name in any menu type.
						registerKey("#3000");
						setHighlight(-1);
						setFocus(-1);
						setChosenLanguage(-1);

						// keypad letters used for text input
						this.inputText = new char[0];
						this.inputBackup = new char[0];
						this.lastScore = -1;
						this.maxNameLength = 10;
						this.keyTimeout = 15;
						this.digitChars = "0123456789".toCharArray();
						// Entry i holds the characters that keypad key i cycles through, ending
						// with the digit itself. Entry 10 is null and entry 11 gives only an
						// underscore.
						this.keypadChars = new char[][] {
								"0".toCharArray(), "1".toCharArray(), "abc2".toCharArray(), "def3".toCharArray(), "ghi4".toCharArray(),
								"jkl5".toCharArray(), "mno6".toCharArray(), "pqrs7".toCharArray(), "tuv8".toCharArray(),
								"wxyz9".toCharArray(), null, "_".toCharArray()
						};
						this.keyTimeout = 8;

						// An empty table of ten names and ten totals. countItems counts the
						// leading non-null names, so it returns 0 right after this allocation and
						// the built-in table below is used; step 8 may later replace it from the
						// saved record.
						highScoreNames = new char[10][];
						highScores = new int[10];
						if (countItems() == 0) {
							highScores = new int[] { 93500, 85000, 75900, 68100, 50450, 49650, 42800, 30250, 21400, 18600 };
							highScoreNames = new char[][] { "Alex".toCharArray(), "Bea".toCharArray(), "Cal".toCharArray(), "Dot".toCharArray(), "Eli".toCharArray(), "Fay".toCharArray(), "Gus".toCharArray(), "Hal".toCharArray(), "Ivy".toCharArray(),
									"Jo".toCharArray() };
						}
						break;
					}
					case 2:
					case 4:
						if (step == 2) {
							// Step 2 only records which optional application properties are
							// present. The catalog row of dialog 5 and the labels of some rows
							// depend on these two flags.
							catalogAvailable = (BaseMidlet.instance.getAppProperty("UNITYGAMECATALOGURL") != null);
							hasContentFolder = (BaseMidlet.instance.getAppProperty("Content-Folder") != null);
							// The number shown on the sound prompt, dialog 1; onDialogTick counts
							// it down.
							soundPromptCountdown = 10;
							break;
						}
						// Step 4 loads text table 1 into labelNames, which most menu texts read
						// through textFor(..., labelNames, 1).
						labelNames = loadTexts(1);
						break;
					case 3: {
						// Pairs of resource path and content type; pair i becomes player slot i.
						// Slot 0 is the menu tune, slot 2 the collapse sound that showScreen(7)
						// plays, slots 3 to 5 the three envmusic files and slot 6 the chime. The
						// empty path leaves slot 1 without a player.
						String[] soundFiles = { "/menu.mid", "audio/midi", "", "audio/midi", "/collapse.mid", "audio/midi", "/envmusic1.mid", "audio/midi", "/envmusic2.mid", "audio/midi", "/envmusic3.mid", "audio/midi", "/chime.mid", "audio/midi" };
						// Half the array length gives one slot per pair, so 14 entries make 7
						// slots.
						sounds = new Player[soundFiles.length >> 1];
						currentSound = -1;
						soundLock = new Object();
						int size = soundFiles.length;
						for (int i = 0; i < size - 1; i += 2) {
							if (soundFiles[i] != "") {
								if (sounds[i >> 1] == null) {
									createPlayer(soundFiles[i], soundFiles[i + 1], i >> 1);
								}
							}
						}
						break;
					}
					case 5:
						// Step 5 is the full game load that menu type 9 queues. It registers the
						// remaining key sequences before loading the assets; hasExtendedMode
						// returns false, so #4289 is not registered here.
						if (hasExtendedMode()) {
							registerKey("#4289");
						}
						registerKey("#7172");
						registerKey("#2879");
						registerKey("#3738");
						registerKey("#6364");
						registerKey("#3939");
						registerKey("#4686");
						registerKey("#4687");
						registerKey("#9719");
						loadAssets(step);
						break;
					case 6:
					case 12:
						// Steps 6 and 12 are queued by menu types 11 and 10, and step 13 by menu
						// type 17. Each goes to loadAssets with its own id.
						loadAssets(step);
						break;
					case 7:
						prepareMenus();
						break;
					case 8: {
						// Step 8 reads record a back through loadState, so the record must have
						// the layout saveState writes. An empty or unreadable record leaves the
						// current values, and dataLoaded is set either way.
						byte[] array = GameCanvas.readRecord("a");
						if (array != null) {
							DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(array));
							try {
								try {
									loadState(dataInputStream);
								} finally {
									dataInputStream.close();
								}
							} catch (Exception exception) {
							}
						}
						dataLoaded = true;
						if (needsReset) {
							restoreState();
						}
						break;
					}
					case 9: {
						// Step 9 reads record b in the layout writeSettings produces: version,
						// sound, vibration, animations and language. It is applied only when the
						// version matches the running MIDlet's.
						byte[] array = GameCanvas.readRecord("b");
						if (array != null) {
							DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(array));
							try {
								try {
									if (BaseMidlet.instance.getAppProperty("MIDlet-Version").equals(dataInputStream.readUTF())) {
										setSoundOn(dataInputStream.readBoolean());
										PopupCanvas.vibrationOn = dataInputStream.readBoolean();
										PopupCanvas.animationsOn = dataInputStream.readBoolean();
										setChosenLanguage(dataInputStream.readInt());
									}
								} finally {
									dataInputStream.close();
								}
							} catch (Exception exception) {
							}
						}
						dataLoaded = true;
						break;
					}
					case 10:
						// This step reads helpText, so step 0 has to have run before step 10 in
						// loadQueue.
						selectCommand = textFor(18, helpText, 0);
						backCommand = textFor(19, helpText, 0);
						chooseCommand = textFor(22, helpText, 0);
						yesCommand = textFor(16, helpText, 0);
						noCommand = textFor(17, helpText, 0);
						fontItalic = textFor(20, helpText, 0);
						menuCommand = textFor(23, helpText, 0);
						editCommand = textFor(21, helpText, 0);
						fontMenu = textFor(24, helpText, 0);
						exitCommand = textFor(26, helpText, 0);
						// moreCommand takes text 0. paintMenu shows it as the left soft key while
						// a paged dialog has not reached its end.
						moreCommand = textFor(0, helpText, 0);
						// The two arrow texts are drawn centred above and below a list that can
						// scroll further.
						upArrowText = textFor(35, helpText, 0);
						downArrowText = textFor(36, helpText, 0);
						break;
					case 11: {
						loadFontData();
						int[] sizes = new int[1];
						sizes[0] = 72;
						if (Board.fontCache == null) {
							Board.fontCache = new Vector();
						}
						// Step 11 registers the font description with a single size of 72 in
						// Board.fontCache before hudFont and font are built with that size. Every
						// later text width and line height comes from font.
						Object[] fontInfo = Board.loadFontInfo("/PROPORTIONAL_PLAIN_SMALL");
						fontInfo[3] = sizes;
						Board.fontCache.addElement(fontInfo);
						hudFont = new Board(72, false);
						font = new Board(72, false);
						break;
					}
					case 13:
						loadAssets(step);
						break;
					default:
						break;
					}
					// The head and the count change only after a step returns. A step that throws
					// leaves both as they were, and the same step runs again on the next frame.
					loadQueueHead = (loadQueueHead + 1) % loadQueue.length;
					// After the last step the queue array is dropped, but loadQueueTotal is kept.
					// loadingProgress therefore returns 65536 (all done) for the rest of this
					// frame; the next frame takes the branch above, zeroes loadQueueTotal, and
					// loadingProgress then returns -65536, the ready signal.
					if (--loadQueueSize <= 0) {
						loadQueueSize = 0;
						loadQueue = null;
						break;
					}
					// The budget is checked after each step, so at least one step runs per frame
					// and a slow step can run past 100 ms.
					if (System.currentTimeMillis() - currentTime >= 100) {
						break;
					}
				}
			}
			processSound();

			switch (getMenuType()) {
			case 0:
				// Menu type 0 is where screenStack starts. The award flags and the five result
				// texts are created here. Nothing has been queued yet, so loadingProgress already
				// returns -65536, and the first frame moves to type 1, whose changeState queues
				// the loading steps.
				awardFlags = new boolean[20];
				super.resultTexts = new char[5][];
				if (icon == null) {
					icon = Board.loadImage("/iplay.png");
				}
				// A return of -65536 from loadingProgress() is used throughout as the signal that a
				// transition has finished and the next menu can be entered.
				if (loadingProgress() == -65536) {
					changeScreen(1);
				}
				break;
			case 1:
				// logoTime adds up the elapsed dt. After 2000 ms the splash moves on to menu 5.
				logoTime += dt;
				if (loadingProgress() == -65536 && logoTime > 2000) {
					changeScreen(5);
				}
				break;
			case 2:
				// Menu type 2 waits for loading, then for key 14, 21 or 22 or for logoTime past
				// 2000, before moving to the main menu. bonusReady is set on every frame this type
				// shows.
				bonusReady = true;
				if (loadingProgress() == -65536 && (isKeyPressed(14) || isKeyPressed(22) || logoTime > 2000 || isKeyPressed(21))) {
					changeScreen(5);
				}
				break;
			// Types 3 and 12 return to menu type 5, and type 4 goes to type 6, once their loading
			// is done. changeState then picks the dialog from the type they came from.
			case 3:
			case 12:
				if (loadingProgress() == -65536) {
					changeScreen(5);
				}
				break;
			case 4:
				if (loadingProgress() == -65536) {
					changeScreen(6);
				}
				break;
			case 5:
			case 6:
			case 7:
			case 14:
			case 15:
			case 16:
				// Types 5, 6, 7, 14, 15 and 16 are dialog screens run by updateDialog. From dialog
				// 4, key 14 leaves for menu type 2.
				if (currentDialog == 4 && isKeyPressed(14)) {
					changeScreen(2);
					break;
				}

				if (splashImage != null && currentDialog == 5) {
					splashImage = null;
					System.gc();
				}
				updateDialog(dt);
				break;
			case 8: {
				if (bounceActive) {
					// The bounce runs one step each time bounceTimer expires. bouncePos swings
					// within the amplitude bounceAmplitudes gives either side of 2, and the direction
					// flips before it would leave that range.
					bounceTimer--;
					if (bounceTimer <= 0) {
						// next is the swing position after this step. For strain 20 the amplitude
						// is 2, so positions stay between 0 and 4 and the step flips at either
						// end.
						int next = bouncePos + bounceStep;
						if (next < 2 - bounceAmplitudes[towerStrain] || next > 2 + bounceAmplitudes[towerStrain]) {
							bounceStep = -bounceStep;
						}

						bouncePos += bounceStep;
						// The swing is applied twice from the same bouncePos: once from the centre
						// row up to bounceTopRow and once from bounceBottomRow up to the centre
						// row, so the centre row ends with the value of the second call.
						animateRange(bounceCenter, bounceTopRow, bouncePos, bounceStep, bounceAmplitudes[towerStrain]);
						animateRange(bounceBottomRow, bounceCenter, bouncePos, bounceStep, bounceAmplitudes[towerStrain]);
						// Frames between swing steps: 3 for strains 0 to 9, 2 for 10 to 19 and 1
						// for 20 to 27, so a shakier tower swings faster.
						bounceTimer = bounceIntervals[towerStrain];
						bounceCount--;
						if (bounceCount <= 0) {
							// At the end every row in the span gets rowTable[2], the middle
							// position, with a step and speed of 0.
							animateRange(bounceCenter, bounceTopRow, 2, 0, 0);
							animateRange(bounceBottomRow, bounceCenter, 2, 0, 0);
							bounceActive = false;
						}
					}
				}

				// Outside phase 18 the emitter runs falling particles. In phase 18 it drops the
				// tower rows in from above instead.
				Board emitter = this.particleEmitter;
				if (emitter.owner.gamePhase != 18) {
					emitter.target--;
					// A new particle appears only when the countdown has run out and animations
					// are on. With animations off the countdown keeps falling below 0 and nothing
					// is added.
					if (emitter.target <= 0 && PopupCanvas.animationsOn) {
						if (emitter.amount < GameBoardRenderer.itemCounts[emitter.extent]) {
							int k = 0;
							emitter.amount++;
							// amount is below the capacity here, so a free slot exists and the
							// search stops at the first one.
							for (; k < GameBoardRenderer.itemCounts[emitter.extent] && emitter.active[k]; k++) {
							}
							emitter.active[k] = true;
							// Row 0 is the particle's sway centre and row 1 its current horizontal
							// position, both starting at a random value from start up to y of the
							// emitter. Row 2 is its vertical position, starting at the emitter's
							// x, and row 4 is how far it falls per step.
							emitter.particles[0][k] = randomBelow(emitter.y - emitter.start) + emitter.start;
							emitter.particles[1][k] = emitter.particles[0][k];
							emitter.particles[2][k] = emitter.x;
							emitter.particles[4][k] = randomBelow(GameBoardRenderer.stepTable[emitter.extent] - GameBoardRenderer.moveTable[emitter.extent]) + GameBoardRenderer.moveTable[emitter.extent];
							emitter.particles[3][k] = randomBelow(2) != 0 ? 1 : -1;
							emitter.particles[3][k] = randomBelow(2) != 0 ? GameBoardRenderer.stepZ[emitter.extent] : -1;
							// Row 5 counts the frames until the next sideways step, from 2 up to
							// below stepY for this emitter's extent.
							emitter.particles[5][k] = randomBelow(GameBoardRenderer.stepY[emitter.extent] - 2) + 2;
							if (emitter.particles[3][k] > 0) {
								emitter.particles[6][k] = GameBoardRenderer.frameCounts[emitter.extent] - 1;
							}
						}

						// Time until the next particle: at least scoreTable and below headerTable
						// for the emitter's extent.
						emitter.target = randomBelow(GameBoardRenderer.headerTable[emitter.extent] - GameBoardRenderer.scoreTable[emitter.extent]) + GameBoardRenderer.scoreTable[emitter.extent];
					}

					emitter.current--;
					if (emitter.current <= 0) {
						// Each active particle falls by its row 4 speed. Once it passes the
						// 128-pixel screen bottom by half the sprite's height, its slot is freed
						// and all eight of its values are cleared.
						for (int i = 0; i < GameBoardRenderer.itemCounts[emitter.extent]; i++) {
							if (!emitter.active[i]) {
								continue;
							}
							emitter.particles[2][i] += emitter.particles[4][i];

							if (GameBoardRenderer.particleSprite != null) {
								int particleY = emitter.particles[2][i];
								Object label = emitter.owner.menuCommand;
								if (particleY >= 128 + (GameBoardRenderer.particleSprite.image.getHeight() >> 1)) {
									emitter.active[i] = false;
									emitter.amount--;
									for (int k = 0; k < 8; k++) {
										emitter.particles[k][i] = 0;
									}
									continue;
								}
							}

							emitter.particles[5][i]--;
							if (emitter.particles[5][i] <= 0) {
								// origin is the sway centre. The sideways step reverses before the
								// particle would reach range pixels from it: 128 for extent 2 and
								// offsetTable otherwise.
								int origin = emitter.particles[0][i];
								int nextX = emitter.particles[1][i] + emitter.particles[3][i];
								int range;
								if (emitter.extent == 2) {
									Object label = emitter.owner.menuCommand;
									range = 128;
								} else {
									range = GameBoardRenderer.offsetTable[emitter.extent];
								}

								if (nextX >= origin + range || nextX <= origin - range) {
									emitter.particles[3][i] = -emitter.particles[3][i];
								}

								emitter.particles[1][i] += emitter.particles[3][i];
								emitter.particles[5][i] = randomBelow(GameBoardRenderer.stepY[emitter.extent] - 2) + 2;

								// For extents whose flag is set, the animation frame in row 6
								// moves against the sway step each time the row 7 countdown ends,
								// clamped between 0 and frameCounts - 1.
								if (GameBoardRenderer.flags[emitter.extent]) {
									emitter.particles[7][i]--;
									if (emitter.particles[7][i] <= 0) {
										emitter.particles[6][i] -= emitter.particles[3][i];
										if (emitter.particles[6][i] < 0) {
											emitter.particles[6][i] = 0;
										}

										if (emitter.particles[6][i] >= GameBoardRenderer.frameCounts[emitter.extent]) {
											emitter.particles[6][i] = GameBoardRenderer.frameCounts[emitter.extent] - 1;
										}

										emitter.particles[7][i] = GameBoardRenderer.sizeTable[emitter.extent];
									}
								}
							}
						}

						emitter.current = 0;
					}
				} else {
					// In phase 18 a new row starts falling every two ticks until phase reaches the
					// tower's height. Each falling row moves one pixel further per frame than the
					// frame before, through its offsets entry.
					Board ownerBoard = emitter.owner.board;

					emitter.delayTicks--;
					if (emitter.delayTicks <= 0 && emitter.phase < ownerBoard.extent) {
						emitter.phase++;
						emitter.delayTicks = 2;
						emitter.delayTicks = 2;
					}

					for (int row = emitter.selection; row < emitter.phase; row++) {
						Board cell = ownerBoard.rows[row].cells[1];
						emitter.offsets[row]++;
						int shift = emitter.offsets[row];
						int nextY = cell.y + emitter.offsets[row];
						// A row that passes its target is put one pixel below it and lifted back
						// the next frame. With y 95, target 100 and offset 8, nextY is 103, so the
						// shift is 6, to 101; next frame the shift is -1, to 100; the frame after
						// counts the row as landed.
						if (cell.y == emitter.targets[row]) {
							shift = 0;
							emitter.selection++;
							// selection is the first row that has not landed. When it catches up
							// with phase, the turn starts in phase 3, with the lesson panel on
							// only for level 0.
							if (emitter.selection == emitter.phase) {
								emitter.owner.showScreen(3);
								emitter.owner.lessonPanel.setEnabled(false);
								emitter.owner.prepareTurn(false);
								if (emitter.owner.currentLevel == 0) {
									emitter.owner.lessonPanel.setEnabled(true);
								}
							}
						} else if (nextY > emitter.targets[row]) {
							shift = cell.y != emitter.targets[row] + 1 ? emitter.targets[row] - cell.y + 1 : -1;
						}

						// The shift moves all three blocks of the row together.
						for (int p = 0; p < 3; p++) {
							ownerBoard.rows[row].cells[p].y += shift;
						}
					}
				}

				// Key 10 goes straight to pressButton. Otherwise keys go to the lesson panel while
				// it shows, to the computer player or the arrow handling while no popup is active,
				// or to the active popup.
				if (!isKeyPressed(10)) {
					isKeyPressed(9);
					if (lessonPanel.shown && gamePhase != 18) {
						if (!isKeyPressed(22)) {
							for (int key = 0; key <= 22; key++) {
								if (!isKeyPressed(key)) {
									continue;
								}

								Board panel = this.lessonPanel;
								// Keypad 2, 8, 4, 6 and 5 stand for 15, 16, 17, 18 and 14, the
								// same pairs mapKey turns back the other way.
								int mapped = key;
								if (key == 2)
									mapped = 15;
								else if (key == 8)
									mapped = 16;
								else if (key == 4)
									mapped = 17;
								else if (key == 6)
									mapped = 18;
								else if (key == 5)
									mapped = 14;

								// A panel with amount 30 takes any key. One with amount 32 reacts
								// only to the key in current, and it closes when the press leaves
								// current unchanged and current is neither 15 nor 16. Only the
								// first pressed key is handled.
								switch (panel.amount) {
								case 30:
									panel.owner.handleKeyEvent(mapped);
									if (!panel.owner.active) {
										panel.dismiss();
									}
									break;
								case 32:
									if (panel.current == mapped) {
										int before = panel.current;
										panel.owner.pressButton(mapped);
										if (before == panel.current && panel.current != 16 && panel.current != 15) {
											panel.dismiss();
										}
									}
									break;
								default:
									break;
								}
								break;
							}
						} else {
							pressButton(22);
						}
						Board panel = this.lessonPanel;
						// posX cycles from 0 to 7 as the panel's animation counter. A panel with
						// amount 31 closes by itself a second after it opened.
						panel.posX = (panel.posX + 1) % 8;
						if (panel.amount == 31 && System.currentTimeMillis() - panel.openedAt > 1000) {
							panel.dismiss();
						}
					} else if (!super.active) {
						// canScrollUp() is true when the current player is computer-controlled.
						// The computer then acts in phases 3, 6, 8, 12 and 16, and of the keys
						// only 22 (and 10 above) still count.
						if (canScrollUp() && gamePhase != 19) {
							if (isKeyPressed(22)) {
								pressButton(22);
							}

							if (gamePhase == 3 || gamePhase == 6 || gamePhase == 8 || gamePhase == 16 || gamePhase == 12) {
								Board sprite = players[currentPlayer];
								GameScreen screen = Board.activeScreen;

								// Computer player phases: 0 sends its queued keys and then aims, 2
								// and 3 send one turn key per think delay, 4 and 6 press 14, 5
								// presses 21, 7 presses 14 and ends the turn, and 8 picks the lane
								// to take from.
								switch (sprite.phase) {
								case 0:
								case 2:
								case 3:
									sprite.delayTicks--;
									if (sprite.delayTicks <= 0) {
										int key = -1;
										if (sprite.phase == 0) {
											GameScreen game = Board.activeScreen;
											// Without manual, all queued keys are sent at once.
											// With manual, only the first key is taken, and it is
											// sent below, one per think delay.
											key = sprite.nextKey();
											if (!sprite.manual) {
												for (; key != -1; key = sprite.nextKey()) {
													game.pressButton(key);
												}
											}

											// The queue is empty. When the cursor's lane and the
											// hand's side already match the plan, the player moves
											// to phase 5 to test the block. Otherwise it works out
											// once, marked by planned, whether key 17 or 18 leads
											// to that side, and repeats that key each think delay.
											if (key == -1) {
												if (game.activeLane - sprite.current == 0
														&& sprite.selection == game.classifyPosition(sprite.side == 0 ? 1 : 7)) {
													sprite.setPhase(5);
												} else {
													if (!sprite.planned) {
														sprite.planned = true;
														boolean checkLand = Board.activeScreen.canPlace();
														int row = Board.activeScreen.activeLane;
														GameScreen current = Board.activeScreen;
														int column = current.classifyPosition(sprite.side != 0 ? 7 : 1);
														Board other = Board.activeScreen.board.rows[sprite.amount];
														boolean sameColumn = sprite.selection == column;

														if (checkLand) {
															if (sprite.selection != 3) {
																if (row != 0 && (row != 1 || !other.cells[0].isEmpty())) {
																	if (row == 2 || row == 1 && other.cells[2].isEmpty()) {
																		sprite.target = 17;
																		if (sprite.selection == 1)
																			sprite.target = 18;
																	}
																} else {
																	sprite.target = 18;
																	if (sprite.selection == 1)
																		sprite.target = 17;
																}
															} else {
																sprite.target = 17;
															}
														} else if (sprite.selection == 3) {
															if (column == 1) {
																sprite.target = 17;
																if (sprite.current == 0 || sprite.current == 1 && other.cells[0].isEmpty())
																	sprite.target = 18;
															} else if (column == 2) {
																sprite.target = 18;
																if (sprite.current == 0 || sprite.current == 1 && other.cells[0].isEmpty())
																	sprite.target = 17;
															}
														} else if (sameColumn) {
															if (column == 1) {
																sprite.target = 18;
																if (row < sprite.current)
																	sprite.target = 17;
															} else if (column == 2) {
																sprite.target = 17;
																if (row < sprite.current)
																	sprite.target = 18;
															}
														} else if (column == 1) {
															sprite.target = 17;
															if (row == 0 || row == 1 && row >= sprite.current)
																sprite.target = 18;
														} else if (column == 2) {
															sprite.target = 18;
															if (row == 0 || row == 1 && row >= sprite.current)
																sprite.target = 17;
														}
													}
													key = sprite.target;
												}
											}
										} else if (sprite.phase == 2 || sprite.phase == 3) {
											// In phases 2 and 3, a player with side above 0 sends
											// a random key from turnTable, otherwise 16 when
											// reversed and 15 if not. Phase 2 drops to phase 1
											// after this one key.
											sprite.start++;
											if (sprite.side > 0) {
												key = GameBoardRenderer.turnTable[randomBelow(GameBoardRenderer.turnTable.length)];
											} else if (sprite.reversed) {
												key = 16;
											} else {
												key = 15;
											}
											if (sprite.phase == 2) {
												sprite.setPhase(1);
											}
										}

										if (key != -1) {
											screen.pressButton(key);
										}
										// The next action waits thinkDelay frames.
										sprite.delayTicks = sprite.thinkDelay;
									}
									break;
								case 4:
									screen.pressButton(14);
									break;
								case 5:
									screen.pressButton(21);
									sprite.setPhase(6);
									break;
								case 6:
									screen.pressButton(14);
									if (sprite.waiting) {
										sprite.setPhase(3);
									} else {
										sprite.setPhase(2);
									}
									break;
								case 7:
									sprite.moves++;
									screen.pressButton(14);
									sprite.endTurn(false);
									break;
								case 8: {
									// Phase 8 draws one roll from 0 to 99 for tryMove. With side 0
									// it tries lanes 1 and 2 and then, unless current is 1, lane 3
									// on side 1; otherwise it tries 3 first and then 1 and 2 on
									// side 0. The lane that succeeds goes into selection, and when
									// none does the turn ends.
									int roll = randomBelow(100);
									sprite.start = -1;
									if (sprite.side == 0) {
										if (sprite.tryMove(1, roll)) {
											sprite.selection = 1;
											break;
										}
										if (sprite.tryMove(2, roll)) {
											sprite.selection = 2;
											break;
										}
										if (sprite.current != 1) {
											sprite.side = 1;
											if (sprite.tryMove(3, roll)) {
												sprite.selection = 3;
												break;
											}
										}
									} else {
										if (sprite.tryMove(3, roll)) {
											sprite.selection = 3;
											break;
										}
										sprite.side = 0;
										if (sprite.tryMove(1, roll)) {
											sprite.selection = 1;
											break;
										}
										if (sprite.tryMove(2, roll)) {
											sprite.selection = 2;
											break;
										}
									}
									sprite.endTurn(false);
									break;
								}
								default:
									break;
								}
							}
							// frameIndex cycles from 0 to 3 on every frame the computer plays.
							frameIndex = (frameIndex + 1) % 4;
						} else if (isKeyPressed(2) || isKeyPressed(15)) {
							pressButton(15);
						} else if (isKeyPressed(8) || isKeyPressed(16)) {
							pressButton(16);
						} else if (isKeyPressed(4) || isKeyPressed(17)) {
							pressButton(17);
						} else if (isKeyPressed(6) || isKeyPressed(18)) {
							pressButton(18);
						} else if (isKeyPressed(5) || isKeyPressed(14)) {
							pressButton(14);
						} else {
							for (int key = 0; key <= 22; key++) {
								if (isKeyPressed(key)) {
									pressButton(key);
									break;
								}
							}
						}
					} else if (!isKeyPressed(22)) {
						// While a popup is active, the first pressed key goes to handleKeyEvent.
						// Keys other than 5 and 14 stop there. For 5 and 14 the popup's award flag
						// (currentPopupId - 15) is set outside practice level 20 while the lesson
						// panel is not shown, and phase 19 goes on to pressButton(14).
						for (int key = 0; key <= 22; key++) {
							if (!isKeyPressed(key)) {
								continue;
							}

							handleKeyEvent(key);
							if (key != 5 && key != 14) {
								break;
							}
							int selected = super.currentPopupId;
							if (super.currentLevel != 20) {
								int award = selected - 14 - 1;
								if (!this.lessonPanel.shown && award >= 0 && award < awardFlags.length) {
									awardFlags[award] = true;
								}
							}

							if (gamePhase == 19) {
								pressButton(14);
							}
							break;
						}
					} else {
						pressButton(22);
					}
				} else {
					pressButton(10);
				}

				// Per-frame work for the phases that animate without keys.
				int state = this.gamePhase;
				switch (state) {
				case 4:
				case 5:
					// The turnDelay countdown paces each rotation step. turnStepsLeft goes down by 2 per step,
					// and once it reaches 0 the screen moves on to 6 or 3.
					if (turnDelay <= 0) {
						if (turnStepsLeft == 0) {
							if (state == 5) {
								players[currentPlayer].reversed = true;
								// Turned round to the end that sticks out, the hand goes to that end
								// (the side prepareTurn picks for the heading) and now pulls the
								// block (pushMode 2) instead of pushing it.
								pushMode = 2;
								handSide = towerView.headings[rowParity] == 3 ? 5 : 2;
								refreshState();
								setGripMode(1);
								showScreen(6);
								if (lessonPanel.shown)
									lessonPanel.waiting = true;
							} else {
								showScreen(3);
							}

							// If heading 0 is 3 and the view no longer shows its start face, the
							// three saved faces are put back.
							Board sprite = this.towerView;
							if (!sprite.showsStartFace(0) && sprite.headings[0] == 3)
								for (int i = 0; i < 3; i++)
									sprite.faces[i] = sprite.savedFaces[i];
							lessonPanel.refresh();
						} else {
							turnStepsLeft -= 2;
							// Two heading steps per tick with turnDelay 2 in between. From
							// turnStepsLeft 8, the view turns on four ticks three frames apart,
							// and the tick after that leaves for phase 6 or 3.
							towerView.rotate(direction << 1);
							layoutSprites();
							refreshBoard();
						}
						turnDelay = 2;
						break;
					}
					turnDelay--;
					break;
				case 7: {
					boolean settled = true;
					// Phase 7 is the fall. Each block still above the screen bottom moves by its
					// horizontal speed and falls with growing speed. stepTimer goes back to 0
					// while any block moves, so phase 19 follows 34 frames after the last block
					// leaves the screen.
					stepTimer++;
					for (int r = 0; r < board.extent; r++) {
						Board row = board.rows[r];

						for (int c = 0; c < 3; c++) {
							if (!row.cells[c].isEmpty() && row.cells[c].y < Board.screenHeight) {
								// amount, velocityY and gravity are 16.16 fixed point, so only the
								// whole part moves the block.
								row.cells[c].x += row.cells[c].amount >> 16;
								settled = false;
								row.cells[c].y += row.cells[c].velocityY >> 16;
								row.cells[c].velocityY += row.cells[c].gravity;
								stepTimer = 0;
							}
						}
					}

					if (settled && stepTimer > 33) {
						showScreen(19);
					}
					break;
				}
				case 9: {
					// Phase 9 puts the held block on the top row. A new row is opened when target
					// equals extent. nextScreen stays 7, the fall, unless the placement leaves a
					// block that can be taken or the computer is playing.
					int nextScreen = 7;
					Board grid = this.board;
					boolean playerTurn = canScrollUp();

					if (grid.target == grid.extent)
						grid.extent++;
					int row = grid.target;
					int column = grid.x;

					boolean placed;
					if (grid.piece != null) {
						boolean fits = true;
						// For the human player the lane is first filled with a plain or highlight
						// tile to test the row. When no block can be taken after that, the real
						// block is put there and the move counts as failed.
						if (!playerTurn) {
							if (grid.active[column])
								grid.rows[row].setCell(column, Board.highlightTile);
							else
								grid.rows[row].setCell(column, Board.normalTile);
							grid.markRow(row);
							grid.checkRow(row);

							if (!grid.hasTakeableBlock()) {
								grid.rows[row].clearCell(column);
								grid.rows[row].setCell(column, grid.piece);
								grid.piece = null;
								fits = false;
							} else {
								grid.rows[row].clearCell(column);
							}
						}
						if (fits) {
							grid.rows[row].setCell(column, grid.piece);
							grid.markRow(row);
							grid.checkRow(row);
							grid.steadyFullRow(row);

							grid.piece = null;

							for (int i = 0; i < 3; i++)
								grid.active[i] = false;

							grid.owner.layoutSprites();
							placed = grid.hasTakeableBlock();
						} else {
							placed = false;
						}
					} else {
						placed = true;
					}

					// A full top row on a tower of 15, 20 or 25 rows outside level 0 fires event
					// 26, 27 or 28; for 15, 171 + 15 / 5 - 2 - 146 is 26.
					if (grid.rows[grid.target].blockCount == 3 && grid.owner.currentLevel != 0
							&& (grid.extent == 15 || grid.extent == 20 || grid.extent == 25))
						grid.owner.fireEvent(171 + grid.extent / 5 - 2 - 146);

					if (placed || canScrollUp()) {
						prepareTurn(true);
						layoutSprites();
						// The turn passes to the other player unless the lesson panel shows or
						// keepTurn is set. While extraTurns is above 0, one of those turns is used
						// up instead.
						if (!lessonPanel.shown && !keepTurn) {
							if (extraTurns == 0) {
								currentPlayer = (currentPlayer + 1) % 2;
							} else
								extraTurns--;
						}
						if (canScrollUp())
							players[currentPlayer].endTurn(true);

						nextScreen = 3;
						// The shake grows by half with the block put on top, up to the unstable
						// 27 that the wobble tables end at. For example, 8 becomes 12 and then 18.
						towerStrain = Math.min(towerStrain + (towerStrain >> 1), 27);
						measuredStrain = towerStrain;
						startMove();
					}

					showScreen(nextScreen);
					lessonPanel.refresh();
					break;
				}
				case 11:
					players[currentPlayer].think(true);
					refreshBoard();
					break;
				case 13: {
					// Phase 13 moves the held block 4 pixels per frame, down when movingDown is
					// set and up otherwise, between the slot above the target row (minY) and one
					// pixel above its resting place (maxY - 1).
					Board formation = board.piece;
					int y = formation.y;
					int dir = !movingDown ? 1 : 6;
					int newY = dir != 1 ? y + 4 : y - 4;
					int base = board.targetParity;
					// Rows stand 9 pixels apart, counted from the marker of the target row's
					// parity. For target 10 with parity 0, minY is the marker's y minus 99 and
					// maxY its y minus 90.
					int minY = screenMarkers[base][board.x].posY + (-9 * (board.target + 1 - base) << 16) >> 16;
					int maxY = screenMarkers[base][board.x].posY + (-9 * (board.target - base) << 16) >> 16;
					if (newY >= minY) {
						if (newY > maxY - 1) {
							newY = maxY - 1;
							// At the bottom, a confirmed drop goes to phase 9, which places the
							// block, and an unconfirmed one waits in phase 12 for a key. Moving
							// above minY returns to phase 8.
							if (confirmed) {
								confirmed = false;
								showScreen(9);
								players[currentPlayer].onPlaced(activeTowerRow, activeLane, true);
							} else {
								showScreen(12);
								lessonPanel.refresh();
							}
						}
					} else {
						showScreen(8);
						newY = minY;
					}
					formation.y = newY;
					break;
				}
				case 14:
					// Phase 14 shows a push in two parts. With pushStep 5, pressButton sets
					// pushStepPart to 2; at stepTimer 0 it becomes 5 - 2 = 3, so the two frames
					// move 5 in all, and the next frame returns to phase 6.
					stepTimer--;
					if (stepTimer >= 0) {
						if (stepTimer == 0 && pushStepPart != pushStep)
							pushStepPart += pushStep - 2 * pushStepPart;
						refreshBoard();
						break;
					}
					pushStepPart = 0;
					showScreen(6);
					break;
				case 15:
					// Phase 15 carries a removed block to the top of the tower in stages: 0 twists
					// it back, 1 slides it out sideways, 2 scrolls up, 5 turns the view to the top
					// row's heading and 6 moves the block onto it.
					switch (subState) {
					case 0:
						carryDelay--;
						if (carryDelay <= 0) {
							if (turnStepsLeft <= 0) {
								// A pulled block first has its depth run back to 0 over four steps
								// of slideStep in subState 1.
								if (gripMode == 1 && getLeftSprite().posZ != 0) {
									stepTimer = 4;
									slideStep = Board.fixedDiv(0 - getLeftSprite().posZ, stepTimer << 16);
								}
								// A pulled block is then slid sideways, clear of the tower: the hand
								// goes to its side.
								if (gripMode == 1)
									handSide = towerView.headings[rowParity] == 3 ? 2 : 5;
								applyDirection(1);
							} else {
								moveCursor(2, false);
								turnStepsLeft -= 2;
							}
							carryDelay = 1;
						}
						break;
					case 1:
						carryDelay--;
						if (carryDelay <= 0) {
							carryDelay = 1;
							if (gripMode == 1 && getLeftSprite().posZ != 0) {
								stepTimer--;
								int y = worldMarkers[rowParity][activeLane].posY;
								getLeftSprite().setPosition(getLeftSprite().posX, y, getLeftSprite().posZ + slideStep);
								getLeftBlock().setPosition(getLeftBlock().posX, y, getLeftBlock().posZ + slideStep);
								getRightBlock().setPosition(getRightBlock().posX, y, getRightBlock().posZ + slideStep);
								if (stepTimer <= 0) {
									getLeftSprite().setPosition(getLeftSprite().posX, y, 0);
									getLeftBlock().setPosition(getLeftBlock().posX, y, -1048576);
									getRightBlock().setPosition(getRightBlock().posX, y, 1048576);
								}
								refreshBoard();
								moveToMarker(board.piece, -18, 0);
							} else {
								if (gripMode != 1) {
									pushMode = 2;
									applyTurnDelta(-1);
									pushStepPart = pushStep / 2;
									applyPushStep(1);
									moveToMarker(board.piece, -18, 0);
								} else {
									moveType = 16;
									moveCursor(2, false);
									moveToMarker(board.piece, -18, 0);
								}
								// The slide ends once the block's screen x leaves 32 to 96, the
								// middle half of the 128-pixel width. dropDistance keeps how far
								// it moved down meanwhile.
								if (board.piece.x > 96 || board.piece.x < 32) {
									dropDistance = board.piece.y - dropStartY;
									applyDirection(2);
								}
							}
						}
						break;
					case 2:
						carryDelay--;
						if (carryDelay <= 0) {
							focusCell(activeTowerRow + 1);
							// Each tick scrolls one row higher, until four rows past the top of
							// the tower.
							if (activeTowerRow >= board.extent + 4) {
								carryDelay = 1;
								int target = towerView.headings[2];
								int base = board.targetParity;
								int deltaPos = target - towerView.headings[base];
								// Each step below turns the tower's headings by -2 * direction, so
								// a gap upward needs direction -1.
								direction = deltaPos > 0 ? -1 : 1;
								turnStepsLeft = Math.abs(deltaPos);
								// A 16-step ring is assumed: when the gap is more than 8, the
								// rotation goes the other way. For example, a gap of 10 becomes 6
								// steps the other way round.
								if (deltaPos < 0 && deltaPos < -8 || deltaPos > 0 && deltaPos > 8) {
									direction = -direction;
									turnStepsLeft = 16 - Math.abs(deltaPos);
								}
								applyDirection(5);
							} else {
								layoutSprites();
								carryDelay = 1;
							}
						}
						break;
					case 5:
						carryDelay--;
						if (carryDelay <= 0) {
							if (turnStepsLeft <= 0) {
								carryDelay = 1;
								int base = board.targetParity;
								// Four equal steps of stepX and stepY lead toward the slot above
								// the target row, the same place clearInput and phase 13 use.
								int targetX = screenMarkers[base][board.x].posX >> 16;
								int targetY = screenMarkers[base][board.x].posY + (-9 * (board.target + 1 - base) << 16)
										>> 16;
								stepX = (targetX - board.piece.x) / 4;
								stepY = (targetY - board.piece.y) / 4;
								stepTimer = 4;
								applyDirection(6);
							} else {
								carryDelay = 1;
								// Each tick turns the view two heading steps against direction,
								// wrapping within towerView.amount.
								towerView.setAngle((towerView.x - 2 * direction + towerView.amount) % towerView.amount);
								turnStepsLeft -= 2;
								refreshBoard();
							}
						}
						break;
					case 6:
						carryDelay--;
						if (carryDelay <= 0) {
							stepTimer--;
							carryDelay = 1;
							board.piece.moveTo(board.piece.x + stepX, board.piece.y + stepY);
							if (stepTimer <= 0) {
								showScreen(8);
								lessonPanel.refresh();
								// Once 100 moves are reached, event 31 is fired, which fireEvent
								// skips after its award has been shown.
								if (Board.moveCount >= 100) {
									fireEvent(31);
								}
							}
						}
						break;
					default:
						break;
					}
					break;
				case 16:
					players[currentPlayer].think(true);
					break;
				case 17:
					players[currentPlayer].think(false);
					break;
				case 20: {
					stepTimer--;
					if (stepTimer >= 0 && pushStepPart != 0) {
						moveToMarker(board.rows[activeTowerRow].cells[activeLane], -18, 0);
						updateCursor();
						applyPushStep(1);
						break;
					}
					pushStepPart = 0;
					int pos = Board.roundFixed(screenMarkers[2][0].posX) >> 16;
					// Two tower rows share each step of 18 pixels, which is why activeTowerRow is
					// halved.
					int y = Board.roundFixed(screenMarkers[2][0].posY + ((activeTowerRow >> 1) * -18 << 16)) >> 16;
					// takeOut lifts the block out of its row at the hand's screen position.
					// Without animations it is committed at once on the hand's side; with them,
					// phase 15 carries it to the top.
					board.takeOut(activeTowerRow, activeLane, pos, y);
					if (!PopupCanvas.animationsOn) {
						board.commit(handSide);
						lessonPanel.refresh();
						if (Board.moveCount >= 100) {
							fireEvent(31);
						}
					} else {
						stepTimer++;
						applyDirection(0);
						showScreen(15);
					}
					// The current player is told the emptied row and lane with false. Phases 13
					// and 12 call onPlaced with true when a block lands on top.
					players[currentPlayer].onPlaced(activeTowerRow, activeLane, false);
					break;
				}
				default:
					break;
				}
				break;
			}
			case 9:
			case 10:
			case 11:
				// Menu types 9 to 11 load a level. When the load is done the game starts (type 8)
				// and, with sound on and a tune for this environment, that environment's tune is
				// set to loop with -1 and played.
				if (loadingProgress() == -65536) {
					changeScreen(8);
					if (soundOn && Board.musicFiles[PopupCanvas.envIndexByLevel[super.currentLevel]] != "") {
						stopSound();
						setSoundLoops(GameBoardRenderer.envMusicSlots[PopupCanvas.envIndexByLevel[super.currentLevel]], -1);
						playSound(GameBoardRenderer.envMusicSlots[PopupCanvas.envIndexByLevel[super.currentLevel]], 0);
					}
				}
				break;
			case 13:
				if (loadingProgress() == -65536) {
					changeScreen(5);
				}
				break;
			case 17:
				if (loadingProgress() == -65536) {
					if (!hasMovedOnce) {
						// With hasMovedOnce clear: when signed in, on a level below 20, with a
						// submit id and not a trial, the score goes to menu type 16 for
						// submitting; otherwise type 15 shows the results.
						if (signedIn && super.currentLevel < 20 && canSubmitScores() && !isLocked()) {
							changeScreen(16);
							break;
						}
						changeScreen(15);
						break;
					}
					hasMovedOnce = false;
					// With hasMovedOnce set, the flag is cleared and the next level loads at once
					// while levels up to 18 remain, through type 11 when its environment differs
					// from entry 21 and type 10 otherwise; past 18 the menus return.
					if (super.currentLevel <= 18) {
						resumeFlag = false;
						if (PopupCanvas.envIndexByLevel[super.currentLevel] != PopupCanvas.envIndexByLevel[21]) {
							changeScreen(11);
							break;
						}
						changeScreen(10);
						break;
					}
					changeScreen(3);
				}
				break;
			default:
				break;
			}

			// System.gc runs at the end of every frame that did not throw.
			System.gc();
		} catch (Exception exception) {
			// a failing frame is skipped
		}
	}
    private static int[] actionCodes = {3, 6, 8, 11, 12, 13, 14, 15, 16, 17};
    protected int practiceDifficulty;
    protected boolean exiting;
    private int targetX;
    private int targetY;
    private int fieldE;
    private int optionIndex;
    private int listHeight;
    private int choiceValue;
    private int movesSinceUnstable;
    private int movesUntilCollapse;
    private int handOffsetX;
    private int handOffsetZ;
    private int[] edgeX;
    private int[] edgeY;
    private int[] boundsBox;
    public int handY;
    public Board bestRow;
    public int bestIndex = -1;
    public boolean towerUnstable;
    public int firstSet;

    /**
     * This runs only in modes 5, 6 and 14, whenever the tower is laid out. It moves the block by
     * this frame's part of a push (applyPushStep) and decides whether it stays in its row, comes out
     * (screen 20) or brings the tower down (screen 7). It reads the anchor, start and end boards
     * once, before any screen change.
     */
    private void processMove() {
        int mode = this.gamePhase;
        if (mode == 14 || mode == 6 || mode == 5) {
            // selectRowParity chooses which of the two marker rows the view projects.
            // applyPushStep then moves the block by this frame's push part before its positions
            // are read.
            towerView.selectRowParity(rowParity);
            applyPushStep(1);
            // positions are 16.16 fixed-point values
            int anchorX = getLeftSprite().posX;
            int anchorZ = getLeftSprite().posZ;
            int startX = getLeftBlock().posX;
            int startZ = getLeftBlock().posZ;
            int endX = getRightBlock().posX;
            int endZ = getRightBlock().posZ;
            // i is set when a pushed block no longer touches the box, and j when a pulled block's
            // segment no longer does.
            int i = 0;
            // This test and the one below depend on gripMode, so only one of them runs. The
            // other flag stays 0, and the outcome hinges on the branch that ran.
            if (gripMode != 1) {
                updateBranches((activeTowerRow & 1) == 0, true);
                if ((activeTowerRow & 1) != 0) {
                    // For a push the segment is the block's length, 21.0 either side of the anchor
                    // (1376256 is 21 << 16), with Z mapped to x and its sign flipped. Odd and even
                    // rows swap which axis carries the length.
                    edgeX[0] = -anchorZ - 1376256;
                    edgeX[1] = -anchorZ + 1376256;
                    edgeY[0] = edgeY[1] = anchorX;
                }
                if ((activeTowerRow & 1) == 0) {
                    edgeY[0] = anchorZ - 1376256;
                    edgeY[1] = anchorZ + 1376256;
                    edgeX[0] = edgeX[1] = -anchorX;
                }
                if (!segmentsCross(boundsBox[0], boundsBox[1], boundsBox[2], boundsBox[3], edgeX, edgeY)) {
                    i = 1;
                } else {
                    i = 0;
                }
            }
            int j = 0;
            if (gripMode == 1) {
                boolean flag = (activeTowerRow & 1) == 0;
                updateBranches(flag, false);
                // With gripMode 1 the edge is the segment from the start board to the end board,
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
                if (segmentsCross(boundsBox[0], boundsBox[1], boundsBox[2], boundsBox[3], edgeX, edgeY)) {
                    j = 0;
                } else {
                    j = 1;
                }
            }
            // The move is accepted only when no check failed and fieldE is below 8. Otherwise
            // control falls through to the block-out logic further down.
            if (i == 0 && j == 0 && fieldE < 8) {
                // While the tower is unstable, it collapses once movesSinceUnstable reaches the
                // random count that resolveLevel chose.
                if (towerUnstable && movesSinceUnstable >= movesUntilCollapse) {
                    showScreen(7);
                }
                int i1 = this.gamePhase;
                if (i1 == 6 || i1 == 14) {
                    if (pushMode != 1) {
                        // pushStepPart is turned into 16.16 fixed point so it can be compared with
                        // anchorZ. Only the signs matter here: the test passes when both values
                        // lie on the same side of zero, with zero counting as either side.
                        int step = pushStepPart << 16;
                        if ((anchorZ <= 0 && step <= 0 || anchorZ >= 0 && step >= 0) && pushMode == 3 && !scrollDown()) {
                            pushMode = 1;
                        }
                    } else {
                        // 7 << 16 is 458752, which is 7.0 in fixed point. Once the anchor's Z
                        // reaches ±7.0 the direction is fixed and screen 5 turns the view half
                        // round (turnStepsLeft 8 of the 16 steps) to the end that sticks out, where the
                        // push stops. The direction is 1 when handSide is 5 and -1 otherwise.
                        int limit = 7 << 16;
                        if (anchorZ >= limit || anchorZ <= -limit) {
                            direction = -1;
                            if (handSide == 5) {
                                direction = 1;
                            }
                            turnStepsLeft = 8;
                            pushStepPart = 0;
                            showScreen(5);
                        }
                    }
                }
                // The block stays in its row: it is drawn at the hand's screen position, the hand
                // pose follows, and the cursor is updated.
                moveToMarker(board.rows[activeTowerRow].cells[activeLane], -18, 0);
                refreshState();
                updateCursor();
                return;
            }
            // The block is out. It is taken out of its row at its marker position and the tower
            // falls in one of these cases: the tower is unstable on the player's turn; it is
            // unstable on the computer's turn and the computer has finished; or the row the block
            // leaves can't carry the tower.
            if (towerUnstable && !canScrollUp() || towerUnstable && canScrollUp() && players[currentPlayer].finished || !board.isSettled()) {
                int ax = Board.roundFixed(screenMarkers[2][0].posX) >> 16;
                // Every two rows move the spawn Y by -18 pixels, shifted into 16.16 before it is
                // added. For example, activeTowerRow 5 gives (5 >> 1) * -18 = -36.
                int ay = Board.roundFixed(screenMarkers[2][0].posY + ((activeTowerRow >> 1) * -18 << 16)) >> 16;
                board.takeOut(activeTowerRow, activeLane, ax, ay);
                showScreen(7);
                return;
            }
            // Otherwise the block is clear of the tower, and phase 20 finishes the push for up to
            // three more frames before taking it out.
            this.stepTimer = 3;
            showScreen(20);
        }
    }

    /**
     * Carries out a game key in the current gamePhase. Keys 14 to 18 and 21 are confirm, up, down,
     * left, right and test, as the keypad mapping in updateFrame sets them. Key 22 goes to
     * openSplash in any phase.
     */
    public final void pressButton(int key) {
        if (key == 22) {
            openSplash();
            return;
        }
        switch (gamePhase) {
            case 3:
                {
                    // kofs is the cursor move: 1 left, 2 right, 3 one row up and 4 one row down.
                    int kofs = 0;
                    switch (key) {
                        case 14:
                            // Key 14 grabs the block under the cursor (phase 6) and key 21 tests
                            // it (phase 11), unless that block's status is 3.
                            if (board.getCursorBlock().status != 3) {
                                showScreen(6);
                            }
                            break;
                        case 15: kofs = 3; break;
                        case 16: kofs = 4; break;
                        case 17: kofs = 1; break;
                        case 18: kofs = 2; break;
                        case 21:
                            if (board.getCursorBlock().status != 3) {
                                // measureMove with grip mode 2 and the side from classifyPosition
                                // gives the strain the test would cause.
                                towerStrain = board.measureMove(2, activeTowerRow, activeLane, classifyPosition(1));
                                // The test's strain is capped at 27. When the cap is hit on the
                                // player's turn, the tower becomes unstable.
                                if (towerStrain > 27) {
                                    towerStrain = 27;
                                    if (!canScrollUp()) {
                                        towerUnstable = true;
                                    }
                                }
                                measuredStrain = towerStrain;
                                showScreen(11);
                                // Checked after showScreen(11), so a highlighted panel overrides
                                // the capped strain with 13. measuredStrain keeps the pre-override
                                // value.
                                if (lessonPanel.highlighted) {
                                    towerStrain = 13;
                                }
                            }
                            break;
                        default:
                            break;
                    }
                    if (kofs != 0) {
                        int row = activeTowerRow;
                        int column = activeLane;
                        int side = handSide;
                        // slot is the marker row parity of the cursor's row. step, normally 1, is
                        // -1 when the view is mirrored with heading 3 or unmirrored with heading
                        // 11, so left and right keep their screen meaning.
                        int slot = (row & 1) != 0 ? 1 : 0;
                        int step = 1;
                        int orientation = towerView.headings[slot];
                        boolean flipped = towerView.isMirrored(slot);
                        int layout = board.scrollPos;
                        if (flipped && orientation == 3 || !flipped && orientation == 11) {
                            step = -1;
                        }
                        switch (kofs) {
                            case 1:
                                // Going left: over an empty neighbour the cursor jumps to the
                                // block two lanes on. Before a move, the hand first turns to side
                                // 2 when it is not there and the heading is not 3. At the row's
                                // edge with the hand already on side 2, pushEdge turns the view a
                                // quarter round.
                                if (column - step < 3 && column - step >= 0) {
                                    if (board.rows[row].cells[column - step].isEmpty()) {
                                        int jump = column - (step << 1);
                                        if (jump < 3 && jump >= 0) {
                                            if (!board.rows[row].cells[jump].isEmpty()) {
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
                                // Going right mirrors the case above, with side 5, heading 11 and
                                // pushEdge(-1).
                                if (column + step < 3 && column + step >= 0) {
                                    if (board.rows[row].cells[column + step].isEmpty()) {
                                        int jump = column + (step << 1);
                                        if (jump < 3 && jump >= 0) {
                                            if (!board.rows[row].cells[jump].isEmpty()) {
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
                                // Rows wrap around: after extent - 2 comes row 0, and case 4 wraps
                                // the other way. After a row change the column resets to the first
                                // block of the new row.
                                if (row == board.extent - 2) {
                                    row = 0;
                                } else {
                                    row++;
                                }
                                column = firstFreeColumn(row);
                                break;
                            case 4:
                                if (row == 0) {
                                    row = board.extent - 2;
                                } else {
                                    row--;
                                }
                                column = firstFreeColumn(row);
                                break;
                            default:
                                break;
                        }
                        // The new side and lane are stored before focusCell, since placeCursor and
                        // refreshState read them.
                        handSide = side;
                        activeLane = column;
                        focusCell(row);
                        // Sprites are laid out again only when focusCell scrolled the view, which
                        // avoids redundant work on plain cursor moves.
                        if (layout != board.scrollPos) {
                            layoutSprites();
                        }
                        // placeCursor resets the hand group onto the newly chosen block.
                        placeCursor();
                        refreshState();
                        return;
                    }
                    return;
                }
            case 6:
                if (key != 14) {
                    int kofs = 0;
                    // gripMode 0 pushes (15) or pulls back (16) the block along its row. gripMode
                    // 1 sends keys to moveCursor as undo, pull and the two twists.
                    switch (gripMode) {
                        case 0:
                            switch (key) {
                                case 15:
                                    {
                                        kofs = 1;
                                        // A pushMode of -1 becomes 1 only when scrollDown
                                        // fails. Any other value that is not 1 becomes 3, and a
                                        // value of 1 stays as it is.
                                        if (pushMode == -1 && !scrollDown()) {
                                            pushMode = 1;
                                        } else if (pushMode != 1) {
                                            pushMode = 3;
                                        }
                                        // Each push earns points through advanceTurn and counts as
                                        // a move toward the collapse.
                                        advanceTurn();
                                        movesSinceUnstable++;
                                        break;
                                    }
                                case 16:
                                    // Key 16 has no effect once pushMode is 1. In that case
                                    // kofs stays 0 and the turn delta is zero.
                                    if (pushMode != 1) {
                                        pushMode = 2;
                                        kofs = -1;
                                        movesSinceUnstable++;
                                    }
                                    break;
                                default:
                                    return;
                            }
                            applyTurnDelta(kofs);
                            // The step is made over two frames of phase 14, half first.
                            // towerStrain is measured for the position after the whole step, and
                            // resolveLevel turns it into the unstable flag and the collapse count.
                            pushStepPart = pushStep / 2;
                            towerStrain = board.measureMove(countPieces(), activeTowerRow, activeLane, classifyPosition(pushMode));
                            resolveLevel();
                            startMove();
                            showScreen(14);
                            // When halving pushStep gives 0 but pushStep is not 0 (that is,
                            // pushStep is 1), pushStepPart takes the whole value and stepTimer is
                            // set to 1.
                            if (pushStepPart == 0 && pushStep != 0) {
                                pushStepPart = pushStep;
                                this.stepTimer = 1;
                                return;
                            }
                            if (pushStep == 0) {
                                this.stepTimer = 0;
                                return;
                            }
                            return;
                        case 1:
                            if (key != 14) {
                                // changed is passed to moveCursor as animate, which only the pull
                                // (16) uses to measure the strain again and take back a move that
                                // topples the tower.
                                boolean changed = this.moveType != key;
                                this.moveType = key;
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
                        // Key 14 drops the block with confirmed set, so phase 13 places it at the
                        // bottom. Key 21 lowers it without that and stops in phase 12.
                        confirmed = true;
                        movingDown = true;
                        clearInput();
                        showScreen(13);
                        return;
                    case 15:
                    case 16:
                    case 17:
                    case 18:
                        // Arrow keys move the held block to the next free lane of the top row, and
                        // clearInput puts it above that lane.
                        cycleLane(key);
                        clearInput();
                        lessonPanel.refresh();
                        return;
                    case 21:
                        movingDown = true;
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
                // The human player's placement is reported to players[0]; with the computer
                // playing, no report is made here.
                if (!canScrollUp()) {
                    players[0].onPlaced(activeTowerRow, activeLane, true);
                    return;
                }
                return;
            case 16:
                // After a test, any key clears the highlight. Key 14 grabs the block; any other
                // key goes back to phase 3 and is handled there again.
                players[currentPlayer].highlighted = false;
                if (key != 14) {
                    showScreen(3);
                    pressButton(key);
                    return;
                }
                showScreen(6);
                return;
            case 19:
                if (key == 14) {
                    // A negative lastSelection means nothing is selected. After an event fires,
                    // the index is reset to -1 so the same selection cannot fire twice.
                    if (super.lastSelection <= -1) {
                        completeLevel();
                        return;
                    }
                    fireEvent(super.lastSelection);
                    super.lastSelection = -1;
                    return;
                }
                return;
            default:
                return;
        }
        // Only case 12 reaches this point, through its break for keys 15 and 16, which lift the
        // block back up.
        movingDown = false;
        showScreen(13);
    }

    /**
     * Chooses the hand pose (poseIndex) and the hand's offset from the block, then places the hand
     * marker [2][1] at the block centre plus that offset, shifted into 16.16, and updates the
     * cursor.
     */
    private void refreshState() {
        int menuType = this.gamePhase;
        int slot = this.rowParity;
        int orientation = this.towerView.headings[slot];
        int side = handSide;
        boolean flag = this.towerView.isMirrored(slot);
        int offset = 0;
        // Pose 0 for side 2 and 1 for side 5. In phases 6 and 14, while pushMode is not 1, a push
        // replaces it by a pose from 2 to 5 that depends on heading and side.
        poseIndex = 1;
        if (side == 2) {
            poseIndex = 0;
        }
        if (pushMode == 1) {
            // When pushMode is 1, 20 extra units are added to the Y offset, but only in the
            // non-scroll branches that use stepOffsets[1].
            offset = 20;
        }
        if (menuType == 6 && gripMode == 1 || menuType == 15 && subState == 5) {
            poseIndex = GameBoardRenderer.sidePoses[this.towerView.headings[2]];
            if (handSide == 2) {
                poseIndex = GameBoardRenderer.frontPoses[this.towerView.headings[2]];
            }
            handOffsetX = 0;
            this.handOffsetZ = 0;
            return;
        }
        // Outside phase 8, the heading (3 or not) and the side decide whether the offset lies
        // along X (stepOffsets[0]) or Z (stepOffsets[1]), and the mirror flag gives its sign.
        // Phase 8 only picks pose 13 or 14.
        if (menuType != 8) {
            if (orientation != 3) {
                if (side != 2) {
                    if ((menuType == 6 || menuType == 14) && pushMode != 1) {
                        poseIndex = 5;
                    }
                    if (menuType != 11) {
                        // The sign of the offset follows the flip flag, and it is inverted when
                        // the orientation is 3. Mode 11 instead adjusts the current value step by
                        // step through animateTestOffset, which is told the side the offset lies on.
                        handOffsetX = GameBoardRenderer.stepOffsets[0][poseIndex] * (flag ? 1 : -1);
                    } else {
                        handOffsetX = animateTestOffset(handOffsetX, flag, 0, poseIndex);
                    }
                    this.handOffsetZ = 0;
                } else {
                    if ((menuType == 6 || menuType == 14) && pushMode != 1) {
                        poseIndex = 2;
                    }
                    if (menuType != 11) {
                        this.handOffsetZ = (GameBoardRenderer.stepOffsets[1][poseIndex] + offset) * (flag ? 1 : -1);
                    } else {
                        this.handOffsetZ = animateTestOffset(this.handOffsetZ, flag, 1, poseIndex);
                    }
                    handOffsetX = 0;
                }
            } else if (side == 2) {
                if ((menuType == 6 || menuType == 14) && pushMode != 1) {
                    poseIndex = 4;
                }
                if (menuType != 11) {
                    handOffsetX = GameBoardRenderer.stepOffsets[0][poseIndex] * (flag ? -1 : 1);
                } else {
                    handOffsetX = animateTestOffset(handOffsetX, !flag, 0, poseIndex);
                }
                this.handOffsetZ = 0;
            } else {
                if ((menuType == 6 || menuType == 14) && pushMode != 1) {
                    poseIndex = 3;
                }
                if (menuType != 11) {
                    this.handOffsetZ = (GameBoardRenderer.stepOffsets[1][poseIndex] + offset) * (flag ? -1 : 1);
                } else {
                    this.handOffsetZ = animateTestOffset(this.handOffsetZ, !flag, 1, poseIndex);
                }
                handOffsetX = 0;
            }
        } else {
            if (this.towerView.headings[board.targetParity] == 3) {
                poseIndex = 14;
            } else {
                poseIndex = 13;
            }
        }
        worldMarkers[2][1].setPosition(getLeftSprite().posX + (handOffsetX << 16), getLeftSprite().posY, getLeftSprite().posZ + (this.handOffsetZ << 16));
        updateCursor();
    }

    /**
     * Handles a chosen menu row: command is the id of the dialog it was chosen in and selection
     * the row's id. Dialog screens (types 5, 6, 15 and 16) are handled here, the pause menu (type
     * 7) by onGameItemEvent, and type 14 returns to the screen below.
     */
    public final void onItemEvent(Board item, int command) {
        int menuType = getMenuType();
        if (menuType == 5 || menuType == 6 || menuType == 16 || menuType == 15) {
            int selection = item.getSelection();
            switch (command) {
                case 0:
                    if (GameCanvas.hasLanguages()) {
                        selectLanguage(selection);
                        setFocus(-1);
                        changeScreen(13);
                        return;
                    }
                    return;
                case 1:
                    handleCommand(item, command, this.yesCommand);
                    return;
                case 3:
                    if (!hasPendingDialog()) {
                        if (soundOn) {
                            playSound(0, 0);
                        }
                        showDialog(5);
                        return;
                    }
                    showDialog(45);
                    return;
                case 5:
                    // Row 0 of the main menu continues the game. When no game has been loaded
                    // (particleEmitter null) the full load of type 9 runs, otherwise type 10 or 11
                    // depending on whether the level's environment is that of entry 21.
                    if (selection != 0) {
                        if (selection == 4) {
                            if (isOnlineEnabled() && !needsNameEntry()) {
                                chosenName = getPlayerName();
                                showDialog(45);
                                return;
                            }
                            showDialog(19);
                            return;
                        }
                        return;
                    }
                    if (particleEmitter == null) {
                        changeScreen(9);
                        return;
                    }
                    if (PopupCanvas.envIndexByLevel[super.currentLevel] == PopupCanvas.envIndexByLevel[21]) {
                        resumeFlag = true;
                        changeScreen(10);
                        return;
                    }
                    resumeFlag = true;
                    changeScreen(11);
                    return;
                case 6:
                    {
                        int changed = 0;
                        // Settings rows: 0 language, 1 sound, 4 vibration and 5 animations. After
                        // a toggle the dialog is built again with the same row focused, so its on
                        // and off texts are redrawn.
                        if (GameCanvas.hasLanguages() && selection == 0) {
                            showDialog(17);
                        } else if (selection == 1) {
                            setSoundOn(!soundOn);
                            if (soundOn) {
                                playSound(0, 0);
                            }
                            changed = 1;
                        } else if (selection == 4) {
                            boolean flag = !PopupCanvas.vibrationOn;
                            PopupCanvas.vibrationOn = flag;
                            if (flag) {
                                GameCanvas.vibrate(100);
                            }
                            changed = 1;
                        } else if (selection == 5) {
                            changed = 1;
                            PopupCanvas.animationsOn = !PopupCanvas.animationsOn;
                        }
                        if (changed != 0) {
                            setFocus(-1);
                            int focus = menu.getSelectedRow();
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
                    if (GameCanvas.hasLanguages()) {
                        selectLanguage(selection);
                        changeScreen(12);
                        setFocus(-1);
                        return;
                    }
                    return;
                case 20:
                    if (!isOnlineEnabled()) {
                        changeScreen(2);
                        return;
                    }
                    if (getPlayerName() != null && getPlayerName().length != 0) {
                        setOfflineMode(false);
                        showDialog(23);
                        return;
                    }
                    beginWait(23, 28);
                    getClient().queueFetchNickname(getListener());
                    return;
                case 45:
                    if (players != null) {
                        // A new game clears player 0's total and the banked score, when the
                        // players exist, and starts at level 0.
                        players[0].score = 0;
                        savedScore = 0;
                    }
                    super.currentLevel = 0;
                    changeScreen(9);
                    return;
                case 47:
                    // The current level is kept in practiceReturnLevel before it is switched to 20, so
                    // that it can be restored later.
                    super.needsReload = true;
                    practiceDifficulty = item.getSelectedRow();
                    super.practiceReturnLevel = super.currentLevel;
                    super.currentLevel = 20;
                    if (particleEmitter == null) {
                        changeScreen(9);
                        return;
                    }
                    if (PopupCanvas.envIndexByLevel[super.currentLevel] == PopupCanvas.envIndexByLevel[21]) {
                        resumeFlag = true;
                        changeScreen(10);
                        return;
                    }
                    resumeFlag = true;
                    changeScreen(11);
                    return;
                case 49:
                    changeScreen(8);
                    return;
                default:
                    // The remaining dialogs exist only when isOnlineEnabled(). Their rows start
                    // requests through beginWait, whose replies the on... callbacks accept only
                    // while dialog 22 waits for that request.
                    if (isOnlineEnabled()) {
                        switch (command) {
                            case 23:
                                changeScreen(2);
                                return;
                            case 24:
                                if (selection != 0) {
                                    changeScreen(2);
                                    setOfflineMode(true);
                                    return;
                                }
                                showDialog(25);
                                return;
                            case 25:
                                if (inputText.length > 0) {
                                    if (!getCode().equals("CNG") && !getCode().equals("SPR")
                                            && !getCode().equals("NXT")) {
                                        beginWait(25, 25);
                                        getClient().queueLookupText(new String(inputText), null, getListener());
                                        return;
                                    }
                                    showDialog(26);
                                    return;
                                }
                                return;
                            case 26:
                                if (passwordText.length > 0) {
                                    beginWait(26, 26);
                                    getClient().queueLookupText(new String(inputText), new String(passwordText), getListener());
                                    return;
                                }
                                return;
                            case 27:
                            case 28:
                            case 29:
                                changeScreen(2);
                                return;
                            case 30:
                                reportAction();
                                // The chosen row is kept in choiceValue for dialog 31, and the
                                // request sends 10 - selection, so row 0 sends 10.
                                choiceValue = selection;
                                beginWait(30, 30);
                                getClient().queueCheckStatus(10 - selection, getListener());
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
                                    if (!getCode().equals("SPR") && !getCode().equals("CNG")
                                            && !getCode().equals("NXT") || selection != 3) {
                                        if (!getCode().equals("SPR") && !getCode().equals("NXT") || selection != 2) {
                                            return;
                                        }
                                        StringBuffer buffer = new StringBuffer();
                                        buffer.append(BaseMidlet.instance.getAppProperty("PCS-Game-Lobby-URI"));
                                        buffer.append(BaseMidlet.instance.getAppProperty("PCS-Game-Main"));
                                        GameCanvas.openUrl(buffer.toString());
                                        return;
                                    }
                                    reportAction();
                                    beginWait(3, 35);
                                    getClient().queueRecommendGames(getListener());
                                    return;
                                }
                                reportAction();
                                beginWait(34, 35);
                                getClient().queueLoadSavedGame("", getListener());
                                return;
                            case 43:
                            case 44:
                                if (isInGame()) {
                                    changeScreen(15);
                                    return;
                                }
                                getRemaining();
                                return;
                            default:
                                return;
                        }
                    }
                    return;
            }
            // Only dialog 10 outside a game reaches this point, and it returns to the screen
            // below.
            getRemaining();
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
    private int frameCount;
    private int menuTop;
    private int menuBottom;
    private int menuStep;
    private int lastScore;
    private int menuOffset;
    private int screenStackTop;
    private int waitRequest;
    private int waitReturnDialog;
    private char[] chosenName;
    private int savedDialog;
    public int bestLevel;
    public int cursorRow;
    /**
     * Handles a soft key on a dialog: cmd is the dialog id and command the soft-key object,
     * compared by identity with the command fields that loading step 10 set.
     */
    public final void handleCommand(Board source, int cmd, Object command) {
      int rating;
      switch(cmd) {
      case 1:
         // Sound prompt: yes turns sound on and no turns it off; any other command keeps the
         // current setting, as the countdown in onDialogTick also does.
         if(command == this.yesCommand) {
            this.setSoundOn(true);
         } else if(command == this.noCommand) {
            this.setSoundOn(false);
         }

         // When both saves succeed, an online build fetches the player's name unless it already
         // has one, and other builds go to menu type 2. A failed save shows dialog 20.
         if(this.saveOptions(-1) && this.saveRecords(-1)) {
            if(this.isOnlineEnabled()) {
               if(this.getPlayerName() == null || this.getPlayerName().length == 0) {
                  this.beginWait(23, 28);
                  this.getClient().queueFetchNickname(this.getListener());
                  return;
               }

               this.setOfflineMode(false);
               this.showDialog(23);
               return;
            }

            this.changeScreen(2);
            return;
         }

         this.showDialog(20);
         return;
      case 7:
         this.showDialog(6);
         return;
      case 8:
         if(command == this.yesCommand) {
            this.saveRecords(-1);
            this.saveOptions(-1);
            GameCanvas.openUrl(BaseMidlet.instance.getAppProperty("UNITYGAMECATALOGURL"));
            this.showDialog(5);
            return;
         }
         break;
      case 9:
      case 12:
      case 13:
      case 14:
      case 15:
      case 48:
         // Dialogs 9, 12 to 15 and 48 page on with the soft key until their text ends.
         if(!this.isAtEnd()) {
            this.advanceText();
         }
         break;
      case 16:
         if(command == this.yesCommand) {
            this.saveRecords(-1);
            this.saveOptions(-1);
            // The screen is marked as exiting and the data is saved before destroyApp, which ends the
            // MIDlet.
            this.exiting = true;
            BaseMidlet.instance.destroyApp(true);
            return;
         }
         break;
      case 17:
      case 20:
      case 21:
      case 22:
      case 26:
      case 27:
      case 28:
      case 29:
      case 30:
      case 31:
      case 32:
      case 33:
      case 34:
      case 35:
      case 36:
      case 37:
      case 38:
      case 39:
      case 40:
      case 41:
      case 43:
      case 44:
      case 46:
      case 47:
      default:
         if(this.isOnlineEnabled()) {
            switch(cmd) {
            case 22:
               if(command == this.exitCommand) {
                  this.cancelRequest();
                  this.showDialog(this.waitReturnDialog);
                  return;
               }
               break;
            case 23:
               if(command == this.chooseCommand) {
                  this.changeScreen(2);
                  return;
               }
               break;
            case 24:
               if(command == this.selectCommand) {
                  if(source.getSelectedRow() != 0) {
                     this.setOfflineMode(true);
                     this.changeScreen(2);
                     return;
                  }

                  this.showDialog(25);
                  return;
               }
               break;
            case 25:
               if(command == this.selectCommand) {
                  // These providers also ask for a password on the next screen
                  if(this.getCode().equals("CNG") || this.getCode().equals("SPR") || this.getCode().equals("NXT")) {
                     this.showDialog(26);
                     return;
                  }

                  this.beginWait(25, 25);
                  this.getClient().queueLookupText(new String(this.inputText), null, this.getListener());
                  return;
               }

               if(command == this.editCommand) {
                  this.openNameEditor();
                  return;
               }

               if(command == this.backCommand) {
                  this.showDialog(24);
                  return;
               }
               break;
            case 26:
               if(command == this.chooseCommand) {
                  this.beginWait(26, 26);
                  this.getClient().queueLookupText(new String(this.inputText), new String(this.passwordText), this.getListener());
                  return;
               }

               if(command == this.editCommand) {
                  this.openPasswordEditor();
                  return;
               }

               if(command == this.backCommand) {
                  this.showDialog(25);
                  return;
               }
               break;
            case 30:
               if(command == this.chooseCommand) {
                  rating = 10 - source.getSelectedRow();
                  this.reportAction();
                  this.beginWait(30, 30);
                  this.getClient().queueCheckStatus(rating, this.getListener());
                  return;
               }

               this.showDialog(35);
               return;
            case 34:
               if(!this.isAtEnd()) {
                  this.advanceText();
                  return;
               }
               break;
            case 42:
               // Any command other than yesCommand leaves for screen 15; only yesCommand starts the
               // level.
               if(command != this.yesCommand) {
                  this.changeScreen(15);
                  return;
               }

               this.startLevel();
               return;
            }
         }
         break;
      case 18:
         if(command == this.yesCommand) {
            // Restarting clears the level, move count, best level and awards, saves the options,
            // and goes to name entry or straight to the confirmation.
            this.startingOver = true;
            super.currentLevel = 0;
            Board.moveCount = 0;
            this.bestLevel = 0;
            this.clearToggles(false);
            this.saveOptions(-1);
            if(this.isOnlineEnabled() && !this.needsNameEntry()) {
               this.chosenName = this.getPlayerName();
               this.showDialog(45);
               return;
            }

            this.showDialog(19);
            return;
         }

         if(command == this.noCommand) {
            this.showDialog(5);
            return;
         }
         break;
      case 19:
         if(command == this.chooseCommand) {
            if(this.inputText.length > 0) {
               // A typed name is taken only when it is not empty.
               this.chosenName = this.inputText;
               this.showDialog(45);
               return;
            }
         } else {
            if(command == this.editCommand) {
               this.openNameEditor();
               return;
            }

            if(command == this.backCommand) {
               this.showDialog(5);
               return;
            }
         }
         break;
      case 45:
         // The players may not exist yet; player 0's total and the bonus count are cleared only
         // when they do.
         if(this.players != null) {
            this.players[0].score = 0;
            this.savedScore = 0;
         }
         super.currentLevel = 0;
         Board.moveCount = 0;
         this.bestLevel = 0;
         if(this.particleEmitter != null) {
            if(PopupCanvas.envIndexByLevel[super.currentLevel] != PopupCanvas.envIndexByLevel[21]) {
               this.resumeFlag = true;
               this.changeScreen(11);
            } else {
               this.resumeFlag = true;
               this.changeScreen(10);
            }
         } else {
            this.changeScreen(9);
         }

         // This runs after the screen change. Any command other than yesCommand sets bestIndex to
         // -1 and moves to environment 1.
         if(command != this.yesCommand) {
            this.bestIndex = -1;
            super.currentLevel = 1;
            this.clearToggles(false);
         }
         this.saveRecords(-1);
         break;
      case 49:
         // On the results dialog the menu key goes to openSplash and the select key returns to the
         // game.
         if(command == this.menuCommand) {
            this.openSplash();
            return;
         }

         if(command == this.selectCommand) {
            this.changeScreen(8);
            return;
         }
      }

   }

   /**
    * Called by the dialog timer with a code. Codes 3 and 4 rebuild the dialog, and code 1 counts
    * down the sound prompt on menu types 5 and 6.
    */
   public final void onDialogTick(int code) {
      int menuType = this.getMenuType();
      if(menuType == 5 || menuType == 6) {
         if(code == 4 || code == 3) {
            this.rebuildDialog(code);
            return;
         }

         if(code == 1) {
            --this.soundPromptCountdown;
            // From 10 the prompt shows 10 down to 0; on the eleventh tick, at -1, it saves with
            // the current sound setting and moves on as a choice would.
            if(this.soundPromptCountdown <= -1) {
               if(!(this.saveOptions(-1) && this.saveRecords(-1))) {
                  this.showDialog(20);
                  return;
               }

               if(!this.isOnlineEnabled()) {
                  this.changeScreen(2);
                  return;
               }

               if(this.getPlayerName() == null || this.getPlayerName().length == 0) {
                  this.beginWait(23, 28);
                  this.getClient().queueFetchNickname(this.getListener());
                  return;
               }

               this.setOfflineMode(false);
               this.showDialog(23);
               return;
            }

            this.rebuildDialog(code);
         }
      }

   }

   /**
    * Called when a dialog's time runs out. Dialog 3 goes to the main menu, dialog 4 to menu type
    * 2, and dialog 22 cancels the online request and reports the failure.
    */
   public final void onDialogTimeout(int code) {
      switch(this.getMenuType()) {
      case 5:
      case 6:
         switch(code) {
         case 3:
            if(this.isGameActive()) {
               this.changeScreen(9);
               return;
            }

            if(this.soundOn) {
               this.playSound(0, 0);
            }

            this.showDialog(5);
            return;
         case 4:
            this.changeScreen(2);
            return;
         default:
            if(this.isOnlineEnabled()) {
               switch(code) {
               case 22:
                  // Cancel the pending request and report the failure to its handler
                  this.cancelRequest();
                  // waitRequest picks which result handler gets the -1 failure code; states not
                  // listed here go on to the second switch.
                  switch(this.waitRequest) {
                  case 34:
                     this.onNotFound(-1);
                     return;
                  case 3:
                     this.onRecommendFailed(-1);
                     return;
                  case 23:
                     this.onStatusCode(-1, -1);
                     return;
                  default:
                     break;
                  }
                  break;
               default:
                  return;
               }
               switch(this.waitRequest) {
               case 25:
               case 26:
                  this.onStatusResult(-1, null, -1);
                  return;
               case 30:
                  this.onCheckFailed(-1);
                  return;
               case 42:
                  this.onError(-1);
                  return;
               default:
                  return;
               }
            }
            return;
         }
      default:
      }
   }

   /**
    * Runs the side effects of a screen change: event is the menu type being left and stateA the
    * one entered.
    */
   private void changeState(int event, int stateA) {
      switch(stateA) {
      case 1:
         if(GameCanvas.bufferImage == null) {
            GameCanvas.bufferImage = Image.createImage(128, 128);
         }

         // Loading steps for the first start. Step 1's defaults come before the saved settings (9)
         // and progress (8), and helpText (0) comes before the soft-key texts (10) that read it.
         this.enqueueEvent(7);
         this.enqueueEvent(11);
         this.enqueueEvent(1);
         this.enqueueEvent(2);
         this.enqueueEvent(9);
         this.enqueueEvent(8);
         this.enqueueEvent(0);
         this.enqueueEvent(10);
         this.enqueueEvent(3);
         this.enqueueEvent(4);
         return;
      case 2:
         this.cachedFront = null;
         this.cachedBack = null;
         return;
      case 3:
      case 4:
         super.needsReload = false;
         // Level 20 is practice; leaving it puts back the saved practiceReturnLevel
         // and its state.
         if(event == 15 && super.currentLevel == 20) {
            super.currentLevel = super.practiceReturnLevel;
            this.restoreState();
         }

         if(event == 7 || event == 8 || event == 9 || event == 11 || event == 10) {
            if(super.currentLevel == 20) {
               super.currentLevel = super.practiceReturnLevel;
               this.restoreState();
            }

            this.clearPageLines();
            this.resetView();
         }

         this.cachedFront = null;
         this.cachedBack = null;
         // Types 3 and 4 drop the cached faces, queue step 4 (labelNames) again, and stop the
         // sound.
         this.enqueueEvent(4);
         if(this.soundOn) {
            this.stopSound();
            return;
         }
         break;
      case 5:
         if(event == 2) {
            this.icon = null;
            this.showDialog(3);
            return;
         }

         if(event == 6) {
            this.showDialog(5);
            return;
         }

         if(event == 3) {
            this.showDialog(5);
            if(this.soundOn) {
               this.playSound(0, 0);
               return;
            }
            break;
         }

         if(event == 1) {
            if(GameCanvas.hasLanguages() && this.getChosenLanguage() == -1 && !this.isLanguageChosen() || !GameCanvas.hasLanguages()) {
               this.setLanguage(0);
            }

            if(!GameCanvas.hasLanguages() || this.getChosenLanguage() != -1) {
               this.showDialog(1);
               return;
            }

            this.showDialog(0);
            return;
         }

         if(event == 12) {
            this.showDialog(6);
            return;
         }

         if(event == 13) {
            this.showDialog(1);
            return;
         }

         if(event == 14) {
            this.showDialog(this.savedDialog);
            return;
         }
         break;
      case 6:
         if(!this.isOnlineEnabled()) {
            this.showDialog(10);
            return;
         }

         if(this.getCode().equals("SPR") || this.getCode().equals("NXT") || this.getCode().equals("CNG")) {
            this.beginWait(42, 5);
            this.requestContent(this.lastScore);
            return;
         }

         this.showDialog(42);
         return;
      case 7:
         if(event == 8 || event == 9 || event == 11 || event == 10 || event == 15 || event == 16) {
            if(event == 16) {
               // The pause is pushed over state 16; leaving it returns to the results (15) instead.
               this.screenStack[this.screenStackTop - 1] = 15;
            }

            if(event == 8) {
               this.stopSound();
            }

            // Continue shows in the pause menu except over the results (15, 16) outside practice.
            GameCanvas.showResume = true;
            if(event == 15 || event == 16) {
               if(super.currentLevel != 20) {
                  GameCanvas.showResume = false;
               }
            }

            this.showDialog(39);
            return;
         }
         break;
      case 8:
         // The game screen draws its own soft keys (test and menu); the last dialog's go.
         this.leftLabel = null;
         this.rightLabel = null;
         if(event == 9 || event == 11 || event == 10) {
            if(this.chosenName == null) {
               this.chosenName = GameBoardRenderer.defaultName;
            }

            this.showIntro();
            return;
         }

         if(event == 7) {
            this.setMode(0);
            super.renderer.buildImages();
            // Back from the pause menu (dialog 39), the level's tune starts again unless the
            // results (19) or the fall (7) are showing.
            if(this.currentDialog == 39 && this.soundOn && Board.musicFiles[PopupCanvas.envIndexByLevel[super.currentLevel]] != "") {
               int cursor = this.gamePhase;
               if(cursor != 19) {
                  if(cursor != 7) {
                     this.stopSound();
                     this.setSoundLoops(GameBoardRenderer.envMusicSlots[PopupCanvas.envIndexByLevel[super.currentLevel]], -1);
                     this.playSound(GameBoardRenderer.envMusicSlots[PopupCanvas.envIndexByLevel[super.currentLevel]], 0);
                  }
               }
            }

            if(this.getMenuType() == 7) {
               return;
            }

            this.clearImageRefs();
            return;
         }

         if(event != 15 && event != 16) {
            return;
         }

         // Leaving the results: the next level loads while levels up to 18 remain. After that the
         // menus come back, and practice restores the level it was started from.
         if(super.currentLevel <= 18) {
            if(PopupCanvas.envIndexByLevel[super.currentLevel] != PopupCanvas.envIndexByLevel[21]) {
               this.changeScreen(11);
               break;
            }

            this.changeScreen(10);
            return;
         }

         if(super.currentLevel == 20) {
            super.currentLevel = super.practiceReturnLevel;
            this.restoreState();
         } else {
            super.currentLevel = 0;
         }

         this.changeScreen(3);
         return;
      case 9:
      case 10:
      case 11:
         // Any arrival other than from the pause menu drops the previous level. The saved progress
         // is reloaded (step 8) for a level above 0 unless needsReload is set.
         if(event != 7) {
            this.flushImages();
            this.releaseLevel();
            if(event == 5) {
               this.labelNames = null;
               this.flushImages();
            }

            if(super.currentLevel > 0 && !super.needsReload) {
               this.enqueueEvent(8);
            }

            this.setMode(0);
         }

         // Type 9 queues the full load (step 5), type 10 step 12 and type 11 step 6.
         if(stateA == 9) {
            this.enqueueEvent(5);
         }

         if(stateA == 10) {
            this.enqueueEvent(12);
         }

         if(stateA == 11) {
            this.enqueueEvent(6);
         }

         this.cachedFront = null;
         this.cachedBack = null;
         return;
      case 12:
      case 13:
         // After a language change the texts load again: helpText, the soft keys that read it, and
         // labelNames.
         this.enqueueEvent(0);
         this.enqueueEvent(10);
         this.enqueueEvent(4);
         return;
      case 14:
         this.showDialog(2);
         return;
      case 15:
         this.stopSound();
         this.showDialog(49);
         return;
      case 16:
         this.stopSound();
         if(this.getCode().equals("SPR")) {
            this.startLevel();
            return;
         }

         this.showDialog(42);
         return;
      case 17:
         // Type 17 saves the options and progress, then queues step 13.
         this.resumeGame();
         this.enqueueEvent(13);
         return;
      }

   }
    protected boolean completed;
    private int fallingY;
    int clipHeight;
    private int digits;
    private int timerStart;
    private int pageIndex;
    private boolean canSelect;
    private int[] sigIndex;
    private int menuDepth;
    private char[][] hintLines;
    public int screenId;
    public int score;
    public int count = 0;
    public int round;
    char[] levelNumberText;
    int cursorPos;

    // ----------------------------------------------------------
    // === Menu building ===
    // ----------------------------------------------------------

    /** Builds the board for the given screen id; returns the current menu when nothing is built. */
    protected final Board buildDialog(int dialogId) {
        // Each case adds rows with addRow and returns build(). An id with no case, or a case that
        // breaks, returns menu as read after prepare().
        prepare();
        Board result = menu;
        switch (dialogId) {
            case 0:
                if (hasLanguages()) {
                    int i = 0;
                    // Dialog 0 lists the languages for the first choice; dialog 17 below is the
                    // same list reached from the settings.
                    addRow(0, -2, "Language".toCharArray(), -2, -3, chooseCommand, backCommand);
                    while (i < languageCount()) {
                        addRow(0, i, languageName(i), null, -1);
                        i++;
                    }
                    return build();
                }
                break;
            case 1: {
                addRow(1, -3, null, -2, -1, yesCommand, noCommand);
                char[][] content = new char[1][];
                // The count is shown as decimal text, e.g. a soundPromptCountdown of 12 becomes the
                // characters "12".
                content[0] = Integer.toString(soundPromptCountdown).toCharArray();
                if (!soundOn) {
                    addRow(1, 0, textFor(65, labelNames, 1), content, -1);
                } else {
                    addRow(1, 0, textFor(66, labelNames, 1), content, -1);
                }
                Board board = build();
                board.setWidth(1000);
                return board;
            }
            case 3: {
                addRow(3, -10, null, -3, -3, selectCommand, backCommand);
                // When hasContentFolder is false the body row is an empty char array rather than null, so
                // the row still exists.
                if (!hasContentFolder) {
                    addRow(3, 0, "".toCharArray(), null, -1);
                } else {
                    addRow(3, 0, textFor(62, labelNames, 1), null, -1);
                }
                Board board = build();
                board.setWidth(600);
                board.setHeight(10000);
                return board;
            }
            case 4: {
                addRow(4, -11, null, -3, -3, null, backCommand);
                if (!hasContentFolder) {
                    addRow(4, 0, "".toCharArray(), null, 3);
                } else {
                    addRow(4, 0, textFor(62, labelNames, 1), null, 3);
                }
                Board board = build();
                board.setWidth(600);
                board.setHeight(2000);
                return board;
            }
            case 5: {
                addRow(5, -2, textFor(72, labelNames, 1), -2, 16, chooseCommand, exitCommand);
                // Default target of the third row is screen 45; currentLevel 1 to 18 redirects it to
                // 18, and a non-custom or trial build redirects it to 19.
                int target = 45;
                // Only in this currentLevel range does the extra row at index 0 appear; currentLevel 0 and
                // values above 18 skip it.
                if (super.currentLevel > 0 && super.currentLevel <= 18) {
                    target = 18;
                    addRow(5, 0, textFor(60, labelNames, 1), null, -1);
                } else if (!isOnlineEnabled() || isTrial()) {
                    target = 19;
                }
                // Rows 1, 2 and 3 open dialogs 47, the chosen target and 48.
                addRow(5, 1, textFor(63, labelNames, 1), null, 47);
                addRow(5, 2, textFor(61, labelNames, 1), null, target);
                addRow(5, 3, textFor(79, labelNames, 1), null, 48);
                if (isOnlineEnabled() && !isTrial()) {
                    if (!getCode().equals("SPR") && !getCode().equals("NXT")) {
                        if (getCode().equals("CNG")) {
                            addRow(5, 35, textFor(-1, labelNames, 1), null, 35);
                        } else {
                            addRow(5, 35, textFor(123, labelNames, 1), null, 35);
                        }
                    } else {
                        addRow(5, 35, textFor(105, labelNames, 1), null, 35);
                    }
                }
                hasLanguages();
                addRow(5, 5, textFor(64, labelNames, 1), null, 6);
                if (catalogAvailable) {
                    addRow(5, 6, textFor(92, labelNames, 1), null, 8);
                }
                if (!isOnlineEnabled()) {
                    // Only non-custom builds get the row leading to screen 9; hasContentFolder switches
                    // its label from text 112 to 70.
                    final int index = !hasContentFolder ? 112 : 70;
                    addRow(5, 9, textFor(index, labelNames, 1), null, 9);
                }
                addRow(5, 8, textFor(25, helpText, 0), null, 11);
                addRow(5, 10, textFor(20, helpText, 0), null, 16);
                return build();
            }
            case 6: {
                addRow(6, -2, textFor(64, labelNames, 1), -2, 5, chooseCommand, backCommand);
                // Each settings row shows the current state: soundOn picks between two mode
                // texts, and the sound and vibra flags pick between on and off texts.
                final char[] modeText = !soundOn ? textFor(28, helpText, 0) : textFor(27, helpText, 0);
                addRow(6, 1, modeText, null, -1);
                final char[] soundText = PopupCanvas.vibrationOn
                        ? textFor(37, helpText, 0) : textFor(38, helpText, 0);
                addRow(6, 4, soundText, null, -1);
                final char[] vibraText = PopupCanvas.animationsOn
                        ? textFor(39, helpText, 0) : textFor(40, helpText, 0);
                addRow(6, 5, vibraText, null, -1);
                // The language row is added last, after sound and vibra, and only when
                // hasLanguages() returns true.
                if (hasLanguages()) {
                    addRow(6, 0, textFor(71, labelNames, 1), null, -1);
                }
                return build();
            }
            case 7:
                break;
            case 8:
                addRow(8, -3, null, -1, 5, yesCommand, noCommand);
                addRow(8, 0, textFor(67, labelNames, 1), null, -1);
                return build();
            case 9:
                return buildMenu(9, selectCommand, -1, backCommand, 5);
            case 10:
                return buildMenu(10, selectCommand, -2, null, -3);
            case 11:
                return createMenu(dialogId, 5);
            case 12:
            case 13:
            case 14:
            case 15:
                return createMenu(dialogId, 11);
            case 16:
                addRow(16, -3, null, -1, 5, yesCommand, noCommand);
                addRow(16, 0, textFor(74, labelNames, 1), null, -1);
                return build();
            case 17:
                if (hasLanguages()) {
                    int i = 0;
                    addRow(17, -2, textFor(71, labelNames, 1), -2, 6, chooseCommand, backCommand);
                    while (i < languageCount()) {
                        addRow(17, i, languageName(i), null, -1);
                        i++;
                    }
                    return build();
                }
                break;
            case 18:
                addRow(18, -3, null, -1, 5, yesCommand, noCommand);
                addRow(18, 0, textFor(69, labelNames, 1), null, -1);
                return build();
            case 19: {
                char[] text = inputText;
                char[] input;
                if (isEditing()) {
                    input = new char[text.length + 1];
                    final int loc = text.length;
                    System.arraycopy(text, 0, input, 0, text.length);
                    input[loc] = underscoreOn ? '_' : ' ';
                } else {
                    input = text;
                }
                // With empty input the left soft key is hidden (null command, size -3) and the
                // right key goes back; once text exists the left key becomes chooseCommand and the right
                // key editCommand.
                final int leftSize = inputText.length == 0 ? -3 : -1;
                final Object leftCommand = inputText.length != 0 ? chooseCommand : null;
                final Object rightCommand = inputText.length != 0 ? editCommand : backCommand;
                addRow(19, -5, null, leftSize, -1, leftCommand, rightCommand);
                addRow(19, 0, textFor(68, labelNames, 1), null, -1);
                addRow(19, 1, input, null, -1);
                return build();
            }
            case 20:
                addRow(20, -3, null, -2, -3, selectCommand, backCommand);
                addRow(20, 0, textFor(73, labelNames, 1), null, -1);
                return build();
            case 45:
                addRow(45, -3, null, -2, -1, yesCommand, noCommand);
                addRow(45, 0, textFor(78, labelNames, 1), null, -1);
                return build();
            case 47:
                addRow(47, -2, textFor(93, labelNames, 1), -2, 5, chooseCommand, backCommand);
                for (int index = 94; index <= 98; index++) {
                    addRow(47, 0, textFor(index, labelNames, 1), null, -1);
                }
                return build();
            case 48: {
                int base = 80;
                addRow(48, -8, textFor(80, labelNames, 1), -1, 5, moreCommand, backCommand);
                // Rows 0 to 9 take label texts 81 to 90 in order; the text for row 6 is skipped
                // with it.
                for (int index = 0; index <= 9; index++) {
                    base++;
                    // row 6 has no entry
                    if (index != 6) {
                        char[] label = textFor(base, labelNames, 1);
                        // The awardFlags index for row index comes from actionCodes; text 29 shows
                        // when that flag is set and text 30 otherwise.
                        final int key = !awardFlags[actionCodes[index]] ? 30 : 29;
                        char[] select = textFor(key, helpText, 0);
                        addRow(48, index, new char[][] {label, select}, null, -1);
                    }
                }
                return build();
            }
            case 49: {
                prepare();
                int titleIndex;
                if (completed) {
                    // Title 43 when the level just completed was the last one (currentLevel has moved
                    // past 18), 41 otherwise; title 42 when the level was not completed.
                    titleIndex = super.currentLevel > 18 ? 43 : 41;
                } else {
                    titleIndex = 42;
                }
                addRow(49, -8, textFor(titleIndex, helpText, 0), -2, -1, selectCommand, menuCommand);
                // Rows start at result 45 when currentLevel is 20, skipping the first; resultTexts is
                // indexed from 0 for text 44.
                int first = super.currentLevel != 20 ? 44 : 45;
                Board old = players[0];
                int filled = old.step;
                int total = old.score;
                // Row 48 (the total) appears only outside demo mode when the level scored points
                // (filled > 0) that differ from the total; otherwise the rows stop at 47.
                // players[0] must be non-null.
                final int last = !super.demoMode && filled > 0 && filled != total ? 48 : 47;
                for (; first <= last; first++) {
                    addRow(49, 0, new char[][] {textFor(first, helpText, 0), super.resultTexts[first - 44]},
                            null, -1);
                }
                return build();
            }
            default:
                if (isOnlineEnabled()) {
                    switch (dialogId) {
                        case 22: {
                            // While no request is pending (-1) the right soft key is hidden;
                            // otherwise it carries exitCommand.
                            final int rightSize = waitRequest == -1 ? -3 : -1;
                            final Object rightCommand = waitRequest == -1 ? null : exitCommand;
                            addRow(22, -3, null, -3, rightSize, null, rightCommand);
                            addRow(22, 0, textFor(58, helpText, 0), null, -1);
                            Board board = build();
                            board.setHeight(60000);
                            return board;
                        }
                        case 23:
                            addRow(23, -3, textFor(121, labelNames, 1), -1, -3, chooseCommand, null);
                            addRow(23, 0, getPlayerName(), null, -1);
                            return build();
                        case 24:
                            addRow(24, -2, textFor(120, labelNames, 1), -1, -3, selectCommand, backCommand);
                            if (!getCode().equals("SPR") && !getCode().equals("NXT")) {
                                if (getCode().equals("CNG")) {
                                    addRow(24, 0, textFor(-1, labelNames, 1), null, -1);
                                } else {
                                    addRow(24, 0, textFor(124, labelNames, 1), null, -1);
                                }
                            } else {
                                addRow(24, 0, textFor(100, labelNames, 1), null, -1);
                            }
                            addRow(24, 1, textFor(122, labelNames, 1), null, -1);
                            return build();
                        case 25: {
                            if (!getCode().equals("CNG") && !getCode().equals("SPR")
                                    && !getCode().equals("NXT")) {
                                char[] input = inputText;
                                if (isEditing()) {
                                    char[] edited = new char[input.length + 1];
                                    final int loc = input.length;
                                    System.arraycopy(input, 0, edited, 0, input.length);
                                    input = edited;
                                    edited[loc] = underscoreOn ? '_' : ' ';
                                }
                                char[] title = textFor(101, labelNames, 1);
                                final Object leftCommand = inputText.length == 0 ? null : selectCommand;
                                final Object rightCommand = inputText.length != 0 ? editCommand : backCommand;
                                addRow(25, -5, title, -1, -1, leftCommand, rightCommand);
                                addRow(25, 1, textFor(102, labelNames, 1), null, -1);
                                addRow(25, 2, input, null, -1);
                                Board board = build();
                                board.setDelay(0);
                                return board;
                            }
                            char[] text = inputText;
                            char[] input;
                            if (isEditing()) {
                                input = new char[text.length + 1];
                                final int loc = text.length;
                                System.arraycopy(text, 0, input, 0, text.length);
                                input[loc] = underscoreOn ? '_' : ' ';
                            } else {
                                input = text;
                            }
                            char[] second = passwordText;
                            char[] title = textFor(101, labelNames, 1);
                            final Object leftCommand = inputText.length == 0 ? null : selectCommand;
                            final Object rightCommand = inputText.length != 0 ? editCommand : backCommand;
                            addRow(25, -5, title, -1, -1, leftCommand, rightCommand);
                            addRow(25, 1, textFor(102, labelNames, 1), null, -1);
                            if (input.length == 0) {
                                addRow(25, 2, new char[0], null, -1);
                            } else {
                                addRow(25, 2, input, null, -1);
                            }
                            addRow(25, 3, textFor(103, labelNames, 1), null, -1);
                            if (second.length == 0) {
                                addRow(25, 4, new char[0], null, -1);
                            } else {
                                addRow(25, 4, second, null, -1);
                            }
                            return build();
                        }
                        case 26: {
                            if (!getCode().equals("CNG") && !getCode().equals("SPR")
                                    && !getCode().equals("NXT")) {
                                break;
                            }
                            char[] text = passwordText;
                            // The password row of dialog 26 shows a trailing underscore after the
                            // typed characters.
                            char[] second = new char[text.length + 1];
                            System.arraycopy(text, 0, second, 0, text.length);
                            second[second.length - 1] = '_';
                            char[] input = inputText;
                            char[] title = textFor(101, labelNames, 1);
                            // Soft keys follow passwordText here, not inputText, since the second
                            // field is the one being edited.
                            final Object leftCommand = passwordText.length == 0 ? null : chooseCommand;
                            final Object rightCommand = passwordText.length != 0 ? editCommand : backCommand;
                            addRow(26, -6, title, -1, -1, leftCommand, rightCommand);
                            addRow(26, 1, textFor(102, labelNames, 1), null, -1);
                            if (input.length == 0) {
                                addRow(26, 2, new char[0], null, -1);
                            } else {
                                addRow(26, 2, input, null, -1);
                            }
                            addRow(26, 3, textFor(103, labelNames, 1), null, -1);
                            if (second.length == 0) {
                                addRow(26, 4, new char[0], null, -1);
                            } else {
                                addRow(26, 4, second, null, -1);
                            }
                            Board board = build();
                            board.setDelay(3);
                            return board;
                        }
                        case 27: {
                            char[] status = getStatusText();
                            int next = 25;
                            // A status code from -39 to 0 replaces the server's text with a fixed
                            // text for the code in use and drops the row's link (-1). Other codes
                            // link on to dialog 25.
                            if (getStatusCode() <= 0 && getStatusCode() > -40) {
                                next = -1;
                                if (!getCode().equals("SPR") && !getCode().equals("NXT")) {
                                    if (getCode().equals("CNG")) {
                                        status = textFor(-1, labelNames, 1);
                                    } else {
                                        status = textFor(125, labelNames, 1);
                                    }
                                } else {
                                    status = textFor(104, labelNames, 1);
                                }
                            }
                            addRow(27, -3, null, -2, -3, selectCommand, null);
                            addRow(27, 0, status, null, next);
                            return build();
                        }
                        case 28:
                            addRow(28, -3, null, -2, -3, selectCommand, null);
                            if (!getCode().equals("SPR") && !getCode().equals("NXT")) {
                                if (!getCode().equals("CNG")) {
                                    if (getCode().equals("IPC")) {
                                        addRow(28, 0, textFor(126, labelNames, 1), null, -1);
                                    }
                                } else {
                                    addRow(28, 0, textFor(-1, labelNames, 1), null, -1);
                                }
                            } else {
                                addRow(28, 0, textFor(-1, labelNames, 1), null, -1);
                            }
                            return build();
                        case 29:
                            addRow(29, -3, null, -2, -3, selectCommand, backCommand);
                            addRow(29, 0, getStatusText(), null, -1);
                            return build();
                        case 30:
                            if (!getCode().equals("IPC")) {
                                if (!getCode().equals("SPR") && !getCode().equals("NXT")) {
                                    addRow(30, -2, textFor(116, labelNames, 1), -2, 35, chooseCommand, backCommand);
                                    addRow(30, 0, textFor(-1, labelNames, 1), null, -1);
                                    addRow(30, 1, textFor(-1, labelNames, 1), null, -1);
                                    addRow(30, 2, textFor(-1, labelNames, 1), null, -1);
                                    addRow(30, 3, textFor(-1, labelNames, 1), null, -1);
                                    addRow(30, 4, textFor(-1, labelNames, 1), null, -1);
                                    addRow(30, 5, textFor(-1, labelNames, 1), null, -1);
                                    addRow(30, 6, textFor(-1, labelNames, 1), null, -1);
                                    addRow(30, 7, textFor(-1, labelNames, 1), null, -1);
                                    addRow(30, 8, textFor(-1, labelNames, 1), null, -1);
                                    addRow(30, 9, textFor(-1, labelNames, 1), null, -1);
                                } else {
                                    addRow(30, -2, textFor(116, labelNames, 1), -2, 35, chooseCommand, backCommand);
                                    addRow(30, 0, textFor(132, labelNames, 1), null, -1);
                                    addRow(30, 1, textFor(133, labelNames, 1), null, -1);
                                    addRow(30, 2, textFor(134, labelNames, 1), null, -1);
                                    addRow(30, 3, textFor(135, labelNames, 1), null, -1);
                                    addRow(30, 4, textFor(136, labelNames, 1), null, -1);
                                    addRow(30, 5, textFor(137, labelNames, 1), null, -1);
                                    addRow(30, 6, textFor(138, labelNames, 1), null, -1);
                                    addRow(30, 7, textFor(139, labelNames, 1), null, -1);
                                    addRow(30, 8, textFor(140, labelNames, 1), null, -1);
                                    addRow(30, 9, textFor(141, labelNames, 1), null, -1);
                                }
                            } else {
                                addRow(30, -2, textFor(116, labelNames, 1), -2, 35, chooseCommand, backCommand);
                                addRow(30, 5, textFor(127, labelNames, 1), null, -1);
                                addRow(30, 6, textFor(128, labelNames, 1), null, -1);
                                addRow(30, 7, textFor(129, labelNames, 1), null, -1);
                                addRow(30, 8, textFor(130, labelNames, 1), null, -1);
                                addRow(30, 9, textFor(131, labelNames, 1), null, -1);
                            }
                            // Dialog 30 leaves through the final return with result from build(),
                            // with a delay of 5 for CNG.
                            result = build();
                            if (getCode().equals("CNG")) {
                                result.setDelay(5);
                            }
                            break;
                        case 31: {
                            // The text index follows the row numbering of screen 30: IPC maps
                            // option 5 to text 127, SPR and NXT map option 0 to 132, and other
                            // codes use -1, as their rows there do.
                            final int option = choiceValue;
                            char[][] content = new char[1][];
                            int index;
                            if (!getCode().equals("SPR") && !getCode().equals("NXT")) {
                                if (getCode().equals("IPC")) {
                                    index = 127 + (option - 5);
                                } else {
                                    index = -1;
                                }
                            } else {
                                index = option + 132;
                            }
                            content[0] = textFor(index, labelNames, 1);
                            addRow(31, -3, null, -2, 30, moreCommand, backCommand);
                            addRow(31, 0, textFor(117, labelNames, 1), content, -1);
                            return build();
                        }
                        case 32:
                            addRow(32, -3, null, -2, -3, moreCommand, backCommand);
                            addRow(32, 0, textFor(118, labelNames, 1), null, -1);
                            return build();
                        case 33:
                            addRow(33, -3, null, -2, -3, selectCommand, backCommand);
                            addRow(33, 0, textFor(113, labelNames, 1), null, -1);
                            return build();
                        case 34:
                            addRow(34, -9, textFor(112, labelNames, 1), -1, 35, moreCommand, backCommand);
                            // Each history entry becomes a numbered row of name and value.
                            if (getHistory().count != 0) {
                                final int entries = getHistory().count;
                                for (int index = 0; index < entries; index++) {
                                    addRow(34, index + 1,
                                            formatItem(index + 1, getHistory().names[index].toCharArray(),
                                                    getHistory().values[index]),
                                            null, -1);
                                }
                            } else {
                                addRow(34, 0, textFor(119, labelNames, 1), null, -1);
                            }
                            // hintLines is rebuilt on every build of screen 34, wrapped to
                            // width 128; a zero total uses text 143 with no values.
                            if (getHistory().total != 0) {
                                char[][] values = {new StringBuffer().append("").append(getHistory().total).toString()
                                        .toCharArray()};
                                hintLines = wrapText(font, textFor(142, labelNames, 1), 128, values);
                            } else {
                                hintLines = wrapText(font, textFor(143, labelNames, 1), 128, null);
                            }
                            return build();
                        case 35:
                            if (!getCode().equals("SPR") && !getCode().equals("NXT")) {
                                if (getCode().equals("CNG")) {
                                    addRow(35, -2, textFor(-1, labelNames, 1), -2, 5, chooseCommand, backCommand);
                                } else {
                                    addRow(35, -2, textFor(123, labelNames, 1), -2, 5, chooseCommand, backCommand);
                                }
                            } else {
                                addRow(35, -2, textFor(105, labelNames, 1), -2, 5, chooseCommand, backCommand);
                            }
                            addRow(35, 0, textFor(106, labelNames, 1), null, -1);
                            addRow(35, 1, textFor(110, labelNames, 1), null, -1);
                            if (!getCode().equals("SPR") && !getCode().equals("NXT")) {
                                if (getCode().equals("CNG")) {
                                    addRow(35, 3, textFor(107, labelNames, 1), null, -1);
                                }
                            } else {
                                addRow(35, 3, textFor(108, labelNames, 1), null, -1);
                                if (getCode().equals("SPR")) {
                                    addRow(35, 2, textFor(111, labelNames, 1), null, -1);
                                }
                            }
                            return build();
                        case 36:
                            if (!getCode().equals("SPR") && !getCode().equals("NXT")
                                    && !getCode().equals("CNG")) {
                                break;
                            }
                            addRow(36, -3, null, -3, 35, null, backCommand);
                            addRow(36, 0, textFor(109, labelNames, 1), null, -1);
                            return build();
                        case 37: {
                            if (!getCode().equals("SPR") && !getCode().equals("NXT")
                                    && !getCode().equals("CNG")) {
                                break;
                            }
                            addRow(37, -3, textFor(108, labelNames, 1), -3, 35, null, backCommand);
                            StringBuffer buffer = new StringBuffer();
                            buffer.insert(0, textFor(114, labelNames, 1));
                            buffer.append("\n\n");
                            // The operator names follow a blank line, with a space before the
                            // first and commas between them.
                            for (int index = 0; index < GameBoardRenderer.operatorList.size(); index++) {
                                String name = (String) GameBoardRenderer.operatorList.elementAt(index);
                                if (index == 0) {
                                    buffer.append(' ');
                                } else {
                                    buffer.append(',');
                                }
                                buffer.append(name);
                            }
                            char[] text = new char[buffer.length()];
                            buffer.getChars(0, buffer.length(), text, 0);
                            addRow(37, 0, text, null, -1);
                            return build();
                        }
                        case 38:
                            if (!getCode().equals("SPR") && !getCode().equals("NXT")
                                    && !getCode().equals("CNG")) {
                                break;
                            }
                            addRow(38, -3, null, -3, 35, null, backCommand);
                            addRow(38, 0, textFor(115, labelNames, 1), null, -1);
                            return build();
                        case 42:
                            addRow(42, -3, null, -1, -1, yesCommand, noCommand);
                            if (!getCode().equals("CNG")) {
                                addRow(42, 0, textFor(59, helpText, 0), null, -1);
                            } else {
                                addRow(42, 0, textFor(144, helpText, 0), null, -1);
                            }
                            return build();
                        case 43:
                            addRow(43, -3, null, -2, -3, selectCommand, null);
                            addRow(43, 0, textFor(56, helpText, 0), null, -1);
                            return build();
                        case 44:
                            addRow(44, -3, null, -2, -3, selectCommand, null);
                            if (getStatusText() != null) {
                                addRow(44, 0, getStatusText(), null, -1);
                            } else {
                                addRow(44, 0, textFor(57, helpText, 0), null, -1);
                            }
                            return build();
                        default:
                            break;
                    }
                }
                break;
        }
        return result;
    }

    // ---- Fields ----
    protected boolean pending;
    protected boolean ready;
    private int maxItemWidth;
    private int posX;
    private int posY;
    private int ticks;

    // ---- Menu overlay and layout ----
    private boolean testApproaching;
    private int testDepth;
    private Object bPointer;

    /**
     * Builds the board for the current menu type and sets up its scroll state.
     */
    public final Board createItem(int dialogId) {
        // Builds the board for the current menu type: dialogs for the dialog types, the pause menu
        // for 7 and a fixed message for 14.
        int menuType = getMenuType();
        int gameState = menu.getType();
        Board newTask = null;
        if (menuType == 1 || menuType == 3 || menuType == 4 || menuType == 5 || menuType == 6 || menuType == 15 || menuType == 16) {
            newTask = buildDialog(dialogId);
        } else if (menuType == 7) {
            newTask = createSubBoard(dialogId);
        } else if (menuType == 14) {
            addRow(2, -3, textFor(7, helpText, 0), -3, -3, null, null);
            addRow(2, 0, textFor(62, labelNames, 1), null, -1);
            newTask = build();
        }

        switch (newTask.getType()) {
            case -8: // 0xfffffff8
            case -9: // 0xfffffff7
                // Height left for rows: 128 minus the title lines (each a line height plus 3), one
                // line for the soft keys, and for type -9 the hint lines below the list. With line
                // height 10 and two title lines, that is 128 - 26 - 10 = 92.
                int xBounds = 0;
                if (newTask.getTitleLines() != null) {
                    xBounds = (font.getLineHeight() * newTask.getTitleLines().length) + (3 * newTask.getTitleLines().length);
                }
                int iconHgt = 0;
                if (newTask.getType() == -9) {
                    iconHgt = (font.getLineHeight() + 3) * hintLines.length;
                }
                listHeight = 128 - xBounds - font.getLineHeight() - iconHgt;
                break;
            case -7: // 0xfffffff9
            case -6: // 0xfffffffa
            case -5: // 0xfffffffb
            case -2: // 0xfffffffe
                int xBounds2 = 0;
                if (newTask.getTitleLines() != null) {
                    xBounds2 = (font.getLineHeight() * newTask.getTitleLines().length) + (3 * newTask.getTitleLines().length);
                }
                listHeight = 128 - xBounds2 - font.getLineHeight();
                break;
            case -4: // 0xfffffffc
            case -3: // 0xfffffffd
                int xBounds3 = 0;
                if (newTask.getTitleLines() != null) {
                    xBounds3 = (font.getLineHeight() * newTask.getTitleLines().length) + (3 * newTask.getTitleLines().length) - 3;
                }
                listHeight = 128 - font.getLineHeight() - xBounds3;
                break;
        }

        // The previous menu's scroll slot is given back unless it was one of the non-scrolling
        // types -1, -2, -5 and -6.
        if (gameState != -1 && gameState != -2 && gameState != -5 && gameState != -6) {
            releaseScrollSlot();
        }

        if (newTask.getType() != -1 && newTask.getType() != -2 && newTask.getType() != -5 && newTask.getType() != -6) {
            int numWords = font.getLineHeight() << 1;
            int maxWordsNum = listHeight - numWords;
            int itemCount = newTask.getItemCount();
            int wordSize = font.getLineHeight() + 3;
            // Each scrolling menu takes the next of up to four 8-entry slots in scrollData:
            // offset, visible rows, rows beyond them, row height and row count, with the rest
            // cleared.
            int initLeftShift = Math.min(scrollLevel + 1, 4);
            int leftToLoad = initLeftShift << 3;
            scrollLevel = initLeftShift;
            if (wordSize != 0) {
                int flag = 0;
                // Dialogs 49, 48, 34 and 9 show one row more than the others.
                if (!(dialogId == 49 || dialogId == 48 || dialogId == 34 || dialogId == 9)) {
                    flag = 1;
                }
                // e.g. listHeight 79, line height 10: (79 - 20) / 13 - 1 = 3 visible rows.
                short limit = (short) (maxWordsNum / wordSize - flag);
                scrollData[leftToLoad + 1] = limit;
                scrollData[leftToLoad + 2] = (short) (itemCount - limit);
            } else {
                scrollData[leftToLoad + 2] = scrollData[leftToLoad + 1] = 0;
            }
            scrollData[leftToLoad + 3] = (short) wordSize;
            scrollData[leftToLoad + 4] = (short) itemCount;
            scrollData[leftToLoad] = scrollData[leftToLoad + 5] = scrollData[leftToLoad + 7] = scrollData[leftToLoad + 6] = 0;
        }

        int maxWordSize = 0;
        int nameSize = newTask.getType();
        // Types -7 to -9 lay cells side by side, so the width is the sum of the cells plus 6
        // between them; the others stack cells, so the width is the widest single cell.
        if (nameSize <= -7 && nameSize >= -9) {
            for (int j = 0; j < newTask.getItems().length; j++) {
                int maxw = newTask.getItems()[j].length;
                int temp = 0;
                for (int k = 0; k < maxw; k++) {
                    temp += font.charsWidth(newTask.getItems()[j][k], newTask.getItems()[j][k].length);
                    if (k != maxw - 1) {
                        temp += 6;
                    }
                }
                maxWordSize = Math.max(maxWordSize, temp);
            }
        } else {
            for (int k = 0; k < newTask.getItems().length; k++) {
                for (int j = 0; j < newTask.getItems()[k].length; j++) {
                    maxWordSize = Math.max(maxWordSize, font.charsWidth(newTask.getItems()[k][j], newTask.getItems()[k][j].length));
                }
            }
        }

        maxItemWidth = maxWordSize;
        // Building dialog 5 from another menu type also moves the stack to menu type 5.
        if (dialogId == 5 && menuType != 5) {
            changeScreen(5);
        }
        return newTask;
    }

    /**
     * Paints current menu block
     */
    public final void paintMenu(Graphics g) {
        // Draws the current menu type: loading screens with a progress bar, dialog screens by
        // their board type, and the game (type 8) through paintScreen. Any throwable drops the
        // rest of this paint.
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

                    // While loading, a label over the bar is chosen by menu type and, for type 17,
                    // by bonusReady.
                    int progress = loadingProgress();
                    if (progress != -65536) {
                        if (menuType != 1) {
                            char[] str = null;
                            if (menuType == 9 || menuType == 10 || menuType == 11) {
                                str = textFor(1, helpText, 0);
                            } else if (menuType == 17) {
                                if (bonusReady) {
                                    str = textFor(1, helpText, 0);
                                } else {
                                    str = textFor(3, helpText, 0);
                                }
                            } else {
                                str = textFor(2, helpText, 0);
                            }

                            g.setColor(16777215);
                            font.drawChars(g, str, str.length, 64 - (font.charsWidth(str, str.length) >> 1), 108 - font.getLineHeight(), 20);
                        }

                        g.setColor(0);
                        g.drawRect(19, 109, 89, 5);
                        g.setColor(11206665);
                        // 5636096 is 86.0 in 16.16, so the bar fills 0 to 86 pixels inside its
                        // 89-pixel frame; progress 32768 (one half) gives 43.
                        g.fillRect(21, 111, Board.fixedMul(5636096, progress) >> 16, 2);
                    }
                    break;
                case 5:
                case 6:
                case 7:
                case 14:
                case 15:
                case 16:
                    currentTask = menu;
                    int dialogId = currentDialog;
                    GameScreen gs = this;
                    // Paged dialogs show moreCommand on the left key until the last page.
                    if (dialogId == 12 || dialogId == 13 || dialogId == 14 || dialogId == 15 ||
                            dialogId == 9 || dialogId == 48 || dialogId == 34) {
                        if (!isAtEnd()) {
                            leftLabel = gs.moreCommand;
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
                                int itemsTop = 128 - (gs.font.getLineHeight() * currentTask.getItems()[0].length) - 3;
                                gs.paintItems(g, gs.font, currentTask.getItems()[0], 0, itemsTop, 128, getScrollOffset(), getVisibleRows(), true, 3);
                            }
                            gs.paintSoftKeys(g, (char[]) leftLabel, (char[]) rightLabel);
                            break;
                        case -8: // 0xfffffff8
                        case -7: // 0xfffffff9
                        case -6: // 0xfffffffa
                        case -5: // 0xfffffffb
                        case -2: // 0xfffffffe
                        case -9: // 0xfffffff7
                            int lineY = 0;
                            this.drawOverlay(g, currentTask, dialogId);
                            if (currentTask.getTitleLines() != null) {
                                g.setColor(16777215);
                                for (int lineIndex = 0; lineIndex < currentTask.getTitleLines().length; lineIndex++) {
                                    gs.font.drawChars(g, currentTask.getTitleLines()[lineIndex], currentTask.getTitleLines()[lineIndex].length, 64, lineY, 17);
                                    lineY += gs.font.getLineHeight() + 3;
                                }
                            }

                            if (currentTask.getItems() != null) {
                                int maxHeight = gs.listHeight;

                                GameScreen gs2 = gs;
                                int boardTasksType = currentTask.getType();
                                boolean clip = false;
                                maxHeight -= gs2.font.getLineHeight() << 1;
                                int y = lineY + gs2.font.getLineHeight();
                                int numWords = maxHeight / (gs2.font.getLineHeight() + 3);
                                int numMenuTasks = currentTask.getItemCount();
                                boolean isCheckLeft = false, isCheckRight = false;

                                if ((boardTasksType > -7 || boardTasksType < -9) && boardTasksType != -5 && boardTasksType != -6) {
                                    clip = true;
                                }
                                g.clipRect(0, y - 3, 128, numWords * (gs2.font.getLineHeight() + 3));

                                // Types -8 and -9 scroll by whole rows from scrollData. Other long
                                // lists scroll to keep the selected row (curPosY) near the middle,
                                // but not past the last rows.
                                if (boardTasksType == -8 || boardTasksType == -9) {
                                    int scrollSlot = gs2.scrollLevel << 3;
                                    y -= gs2.scrollData[scrollSlot] * gs2.scrollData[scrollSlot + 3];
                                    isCheckLeft = !gs2.isAtStart();
                                    isCheckRight = !gs2.isAtEnd();
                                } else if (numMenuTasks > numWords) {
                                    isCheckLeft = true;
                                    isCheckRight = true;
                                    int curPosY = ((int[]) currentTask.stateArrays[0])[7];
                                    if ((gs2.font.getLineHeight() + 3) * curPosY > maxHeight >> 1) {
                                        int selectionScroll = ((currentTask.getItems()[currentTask.getSelectedRow()].length - 1) * (gs2.font.getLineHeight() + 3) >> 1)
                                                + ((gs2.font.getLineHeight() + 3) * (curPosY - (numWords >> 1)));
                                        int maxScroll = (numMenuTasks - numWords) * (gs2.font.getLineHeight() + 3);
                                        if (selectionScroll >= maxScroll) {
                                            y -= maxScroll;
                                        } else {
                                            y -= selectionScroll;
                                        }
                                    }
                                }

                                int columnExtraWidth = 0;
                                if (boardTasksType <= -7 && boardTasksType >= -9) {
                                    columnExtraWidth = (currentTask.getItems()[0].length - 1) * 10;
                                }

                                // Shift binds looser than subtraction, so this is (128 - width -
                                // columnExtraWidth) / 2.
                                int centredX = 128 - gs2.maxItemWidth - columnExtraWidth >> 1;
                                int iconHalfWidth = 0;
                                if (gs2.isLocked(boardTasksType)) {
                                    iconHalfWidth = gs2.lockIcon.getWidth() >> 1;
                                }

                                int listX = centredX - iconHalfWidth;
                                final int minLeftOffset = 3;
                                if (listX < minLeftOffset) {
                                    listX = minLeftOffset;
                                }

                                for (int row = 0; row < currentTask.getItems().length; row++) {
                                    // Only type -2 highlights the selected row, and not on dialog
                                    // 48.
                                    boolean currentRow = currentTask.getSelectedRow() == row && boardTasksType == -2;

                                    if (boardTasksType == -8 || boardTasksType == -9) {
                                        currentRow = false;
                                    }
                                    int widestCell = 0;
                                    for (int cell = 0; cell < currentTask.getItems()[row].length; cell++) {
                                        widestCell = Math.max(widestCell, gs2.font.charsWidth(currentTask.getItems()[row][cell], currentTask.getItems()[row][cell].length));
                                    }
                                    if (currentRow && gs2.currentDialog != 48) {
                                        int highlightHeight = gs2.font.getLineHeight() * currentTask.getItems()[row].length;

                                        g.setColor(1197449);
                                        final int selRectOffset = 5;
                                        final int selRectPadding = 2;
                                        g.fillRect(listX - selRectOffset, y, widestCell + (selRectOffset * selRectPadding), highlightHeight);
                                    }

                                    int anchor = 20;
                                    g.setColor(16777215);
                                    int currentX = listX;
                                    int maxWidth = gs2.maxItemWidth;
                                    int cellCount = currentTask.getItems()[row].length;
                                    boolean multiColumn = (currentTask.getType() <= -7 && currentTask.getType() >= -9);
                                    boolean tooManyCells = cellCount > 2;
                                    int cellY = y;
                                    for (int cell = 0; cell < cellCount; cell++) {
                                        char[] names = currentTask.getItems()[row][cell];

                                        if (multiColumn) {
                                            if (!tooManyCells) {
                                                gs2.font.drawChars(g, names, names.length, currentX, cellY, anchor);
                                                anchor = 24;
                                                if (clip) {
                                                    currentX = 128 - listX;
                                                    if (currentX - listX < maxWidth) {
                                                        currentX = listX + maxWidth;
                                                    }
                                                } else {
                                                    currentX = 128 - listX;
                                                }
                                            }
                                        } else {
                                            gs2.font.drawChars(g, names, names.length, listX, cellY, anchor);
                                            cellY += gs2.font.getLineHeight();
                                        }
                                    }
                                    int viewHeight = 0;
                                    if (!multiColumn) {
                                        viewHeight = cellCount * (gs2.font.getLineHeight() + 3);
                                    } else {
                                        viewHeight = gs2.font.getLineHeight() + 3;
                                    }
                                    y += viewHeight;
                                }
                                g.setClip(0, 0, 128, 128);
                                g.setColor(0);
                                // The arrows show when rows are hidden above or below.
                                if (isCheckLeft) {
                                    gs2.font.drawChars(g, gs2.upArrowText, gs2.upArrowText.length, 64, lineY - 3, 17);
                                }
                                if (isCheckRight) {
                                    int downArrowY = lineY + gs2.listHeight - gs2.font.getLineHeight();
                                    gs2.font.drawChars(g, gs2.downArrowText, gs2.downArrowText.length, 64, downArrowY, 17);
                                }
                            }
                            // Type -9 draws the hint lines under the list.
                            if (currentTask.getType() == -9) {
                                g.setColor(16777215);
                                lineY += gs.listHeight;

                                for (int lineIndex = 0; lineIndex < gs.hintLines.length; lineIndex++) {
                                    gs.font.drawChars(g, gs.hintLines[lineIndex], gs.hintLines[lineIndex].length, 64, lineY,
                                            17 | 256);
                                    lineY += gs.font.getLineHeight() + 3;
                                }
                            }
                            gs.paintSoftKeys(g, (char[]) leftLabel, (char[]) rightLabel);
                            break;
                        case -10: // 0xfffffff6
                            g.setColor(0);
                            g.fillRect(0, 0, 128, 128);
                            if (gs.splashImage != null) {
                                g.drawImage(gs.splashImage,
                                        64 - (gs.splashImage.getWidth() >> 1),
                                        64 - (gs.splashImage.getHeight() >> 1),
                                        20);
                            } else {
                                GameScreen.drawBackground(g);
                            }

                            int itemsY = 128 - (gs.font.getLineHeight() * currentTask.getItems()[0].length) - 3;
                            g.setColor(16777215);
                            gs.paintItems(g, gs.font, currentTask.getItems()[0], 0, itemsY, 128, getScrollOffset(), getVisibleRows(), true, 3);
                            gs.paintSoftKeys(g, (char[]) leftLabel, (char[]) rightLabel);
                            break;
                        case -4: // 0xfffffffc
                        case -3: // 0xfffffffd
                            gs.drawOverlay(g, currentTask, dialogId);
                            int titleHeight = 0;
                            if (currentTask.getTitleLines() != null) {
                                titleHeight = currentTask.getTitleLines().length * (gs.font.getLineHeight() + 3) - 3;
                                g.setColor(16777215);
                                for (int lineIndex = 0; lineIndex < currentTask.getTitleLines().length; lineIndex++) {
                                    // Every title line is drawn at y = 0, so multiple lines
                                    // overlap; titleHeight still reserves room for all of them.
                                    gs.font.drawChars(g, currentTask.getTitleLines()[lineIndex], currentTask.getTitleLines()[lineIndex].length, 64, 0, 17);
                                }
                            }

                            int rowsHeight = 0;
                            if (currentTask.getItems()[0].length <= getVisibleRows()) {
                                rowsHeight = currentTask.getItems()[0].length * (gs.font.getLineHeight() + 3) - 3;
                            } else {
                                rowsHeight = getVisibleRows() * (gs.font.getLineHeight() + 3) - 3;
                            }

                            GameScreen gs3 = gs;
                            // The rows are centred in listHeight, one line below the top.
                            int listY = gs.listHeight - rowsHeight >> 1;
                            listY += gs3.font.getLineHeight();
                            gs.paintItems(g, gs3.font, currentTask.getItems()[0], 0, listY, 128, getScrollOffset(), getVisibleRows(), true, 3);
                            int downArrowY = gs.listHeight - gs3.font.getLineHeight() + titleHeight;
                            if (!isAtStart()) {
                                gs3.font.drawChars(g, gs3.upArrowText, gs3.upArrowText.length, 64, titleHeight, 17);
                            }
                            if (!isAtEnd()) {
                                gs3.font.drawChars(g, gs3.downArrowText, gs3.downArrowText.length, 64, downArrowY, 17);
                            }
                            gs.paintSoftKeys(g, (char[]) leftLabel, (char[]) rightLabel);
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
     * The hand's test move: moves the offset by a fixed step and switches the
     * screen once the limit for the given axis and pose is reached.
     */
    private final int animateTestOffset(int offset, boolean mirrored, int axis, int pose) {
        int direction = 1;
        if (mirrored) {
            direction = -1;
        }
        final int initV = offset * direction;
        offset = Math.abs(initV);

        if (testDepth == 0) {
            if (scrollDown()) {
                testDepth = 7;
            } else {
                testDepth = 21;
            }
        }

        // With a negative value such as -30 and testDepth 21, calls give -25 and -20; then the
        // approach ends and the value runs -25, -30 and on until its size reaches
        // pairTable[axis][pose].
        if (testApproaching && offset > testDepth) {
            offset = initV + 5;
        } else {
            if (testApproaching) {
                startMove();
                Board it2 = players[currentPlayer];
                // At the start of the retreat, the current player's slide offset is wound back by
                // up to 10 and its hand is sent toward marker [2][1].
                if (it2.slideOffset > 0) {
                    it2.slideStep = -10;
                    if (it2.slideOffset <= -it2.slideStep) {
                        it2.slideStep = -it2.slideOffset;
                    }

                    it2.slideOffset += it2.slideStep;
                    Board frame = Board.activeScreen.screenMarkers[2][1];
                    it2.targetX = frame.posX >> 16;
                    it2.targetY = (frame.posY >> 16) + (Board.activeScreen.activeTowerRow >> 1) * -18;
                    it2.anchor = 20;
                    it2.moveState = 1;
                    it2.moving = true;
                }
                testApproaching = false;
            }

            offset = initV - 5;
            final int scrollFrameMax = GameBoardRenderer.pairTable[axis][pose];
            // Reaching the limit for (axis, pose) ends the pass: testDepth resets so the next call picks a
            // new threshold.
            if (Math.abs(offset) >= Math.abs(scrollFrameMax)) {
                testApproaching = true;
                testDepth = 0;
                if (towerUnstable && !canScrollUp()) {
                    showScreen(7);
                } else {
                    showScreen(16);
                }
                lessonPanel.refresh();
            }
        }

        if (mirrored) {
            direction = -1;
        } else {
            direction = 1;
        }
        offset *= direction;
        return offset;
    }
	private int selection;
	private int slideOffset;
	private int offsetX;
	private int highScoreRank;
	private int moveType;
	private int rotationSpeed;
	private int inputMode;
	private int towerViewHeight;
	private int[] wobbleRowsAbove;
	private int[] wobbleRowsBelow;
	private int[] wobbleSteps;
	private boolean dropLocked;
	private int baseOffset;
	public int controlMode;
	public boolean started;
	public int phase;

	// Applies one step of the current move type to the grabbed markers
	private void moveCursor(int step, boolean animate) {
		dropLocked = false;

		Board leftBlock = getLeftBlock(),
			rightBlock = getRightBlock(),
			leftSprite = getLeftSprite(),
			anchor = worldMarkers[2][1],
			pivot;

		// When the active row faces the other way, the pivot and the other end of the block are
		// swapped.
		boolean face = towerView.isFacing(rowParity);
		if (face) {
			pivot = rightBlock;
			rightBlock = leftBlock;
		} else {
			pivot = leftBlock;
		}

		// Move types: 15 takes back the last move, 16 pulls the block 10 units along its line, and
		// 17 and 18 twist it one way or the other by step.
		switch (moveType) {
			case 15:
				movesSinceUnstable++;
				undoLastMove(pivot, rightBlock, leftSprite, anchor);
				break;

			case 16:
				movesSinceUnstable++;
				pushUndo(moveType, 5 * Math.abs(2));
				drawConnector(leftSprite, anchor, 5 * Math.abs(2), 1, animate);
				// A computer move that reaches strain 27 is taken back with the strain set to 26,
				// so the computer does not topple the tower unless selected is set.
				if (animate && canScrollUp() && towerStrain >= 27 && !players[currentPlayer].selected) {
					dropLocked = true;
					towerStrain = 26;
					towerUnstable = false;
					undoLastMove(pivot, rightBlock, leftSprite, anchor);
				}
				if (animate && lessonPanel.finished) {
					towerStrain = 17;
				}
				break;

			case 17: {
				movesSinceUnstable++;
				int limit = GameBoardRenderer.tailTable[2];
				// Clamp the step so the slide stays within the level bounds
				if (slideOffset - 2 < -limit) {
					// With tailTable[2] 6 and slideOffset -5, step shrinks to 1 and the offset
					// stops at -6; a further press finds step 0 and only starts the wobble.
					step = limit + slideOffset;
					if (step <= 0) {
						startMove();
						return;
					}
				}
				pushUndo(moveType, -step);
				slideOffset -= step;
				drawQuad(rightBlock, pivot, leftSprite, anchor, -step);
				if (canScrollUp() && towerStrain >= 27 && !players[currentPlayer].selected) {
					dropLocked = true;
					towerStrain = 26;
					towerUnstable = false;
					undoLastMove(pivot, rightBlock, leftSprite, anchor);
				}
				if (lessonPanel.finished) {
					towerStrain = 26;
				}
				break;
			}

			case 18: {
				int limit = GameBoardRenderer.tailTable[2];
				movesSinceUnstable++;
				if (slideOffset + 2 > limit) {
					step = limit - slideOffset;
					if (step <= 0) {
						startMove();
						return;
					}
				}
				pushUndo(moveType, step);
				slideOffset += step;
				drawQuad(pivot, rightBlock, leftSprite, anchor, step);
				if (canScrollUp() && towerStrain >= 27 && !players[currentPlayer].selected) {
					dropLocked = true;
					towerStrain = 26;
					towerUnstable = false;
					undoLastMove(pivot, rightBlock, leftSprite, anchor);
				}
				if (lessonPanel.finished) {
					towerStrain = 26;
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
		int dx = from.posX - to.posX;
		int dz = from.posZ - to.posZ;
		// Forward is toward the second point: the hand, where the block is pulled.
		boolean facing = dx < 0;
		int stepX;
		int stepZ;
		// A vertical line (dx == 0) has no slope, so all of the distance goes to Z, toward the
		// hand as well.
		if (dx != 0) {
			int slope = Board.fixedDiv(dz, dx);
			// stepX is the 16.16 length of distance divided by the square root of 1 + slope
			// squared, the X part of a move of that length along the line; stepZ follows from the
			// slope, and direction -1 moves back the same way.
			stepX = Board.fixedSqrt(Board.fixedDiv(distance * distance << 16, Board.fixedMul(slope, slope) + 65536));
			if (!facing) {
				stepX = -stepX;
			}
			stepZ = Board.fixedMul(slope, stepX);
		} else {
			stepX = 0;
			stepZ = dz < 0 ? distance << 16 : -(distance << 16);
		}
		int moveZ = stepZ * direction;
		int moveX = stepX * direction;
		// All four hand markers move together and are projected again.
		for (int i = 0; i < 4; i++) {
			worldMarkers[2][i].posX += moveX;
			worldMarkers[2][i].posZ += moveZ;
			towerView.projectPoint(2, worldMarkers[2][i], screenMarkers[2][i]);
		}
		if (animate) {
			int movedZ = from.posZ - startZ;
			int movedX = from.posX - startX;
			if (!dropLocked) {
				// The strain is measured from how far the block centre moved, unless a computer
				// move was just taken back.
				towerStrain = board.evaluateMove(activeTowerRow, activeLane, movedZ, movedX);
			}
			dropLocked = false;
			resolveLevel();
		}
		layoutSprites();
	}

	// Rotates the three markers around the pivot and re-syncs their sprites
	private void drawQuad(Board pivot, Board other, Board sprite, Board anchor, int amount) {
		int startZ = sprite.posZ;
		int startX = sprite.posX;
		int anchorX = anchor.posX;
		int anchorZ = anchor.posZ;
		int spriteX = sprite.posX;
		int spriteZ = sprite.posZ;
		// other, sprite and anchor turn about pivot by amount, and the view's index moves with
		// them, wrapping within scrollPos.
		towerView.rotateAround(pivot, other, amount);
		towerView.rotateAround(pivot, sprite, amount);
		towerView.rotateAround(pivot, anchor, amount);
		towerView.projectPoint(2, pivot, screenMarkers[2][2]);
		towerView.projectPoint(2, other, screenMarkers[2][3]);
		towerView.projectPoint(2, sprite, screenMarkers[2][0]);
		towerView.projectPoint(2, anchor, screenMarkers[2][1]);
		towerView.setIndex((towerView.pos + amount + towerView.scrollPos) % towerView.scrollPos);
		refreshBoard();
		int movedZ = sprite.posZ - startZ;
		int movedX = sprite.posX - startX;
		// Only score the move when the marker distance actually changed
		if (gamePhase == 6 && (anchorX - spriteX - (anchor.posX - sprite.posX) != 0 || anchorZ - spriteZ - (anchor.posZ - sprite.posZ) != 0)) {
			if (!dropLocked) {
				towerStrain = board.evaluateMove(activeTowerRow, activeLane, movedZ, movedX);
			}
			resolveLevel();
			dropLocked = false;
		}
		layoutSprites();
	}

	// Computes the rotation speed from the facing, control mode and speed class
	private void updateRotationSpeed(int amount) {
		if (inputMode == 1 && isLocked() && gamePhase == 6) {
			rotationSpeed = 0;
			return;
		}
		int index = this.rowParity;
		int direction = towerView.headings[index];
		int mode = controlMode;
		boolean facing = towerView.isFacing(index);
		if (direction != 3) {
			// The speed is 15 per unit in one control mode only, which one depending on the
			// heading. Speed class 1 adds half (30 becomes 45) and class 2 takes 45 percent off
			// (30 becomes 17).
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
		int speedClass = board.getCursorBlock().value;
		if (speedClass != 1) {
			if (speedClass == 2) {
				rotationSpeed -= rotationSpeed * 45 / 100;
				return;
			}
		} else {
			rotationSpeed += rotationSpeed >> 1;
		}
	}

	// Selects the active tower row and scrolls the board to keep it in view
	private void focusCell(int towerRow) {
		activeTowerRow = towerRow;
		// The low bit of the row picks one of the two marker rows; rows repeat in pairs.
		rowParity = activeTowerRow & 1;

		Board tower = board;
		int previousScrollPos = tower.scrollPos;

		int n;
		int row = tower.screen.activeTowerRow;

		// Towers of up to 10 rows do not scroll. Taller ones scroll so the chosen row sits 7 rows
		// from the bottom, except near the top or in phase 8, where the top rows stay shown.
		if (tower.extent > 10) {

			if (PopupCanvas.animationsOn && tower.screen.gamePhase == 15 && tower.screen.phase == 3){
				n = -7;
			}else if (tower.extent - tower.screen.activeTowerRow + 4 >= 7 && tower.screen.gamePhase != 8) {
				n = row - 7;
				if (n < 0) {
					n = 0;
				}
			} else {
				n = tower.extent - 14 + 4;
			}
		} else {
			n = 0;
		}

		// With towerViewHeight 128 the base is 118; extent 20 and row 12 give n = 5 and scrollPos
		// 168.
		tower.scrollPos = n * 10 + tower.screen.towerViewHeight * 13 / 14;
		// A scroll moves the particle emitter's slot by one step the same way, snapping to
		// scrollBase at row 0 and to the value for extent - 9 at row extent - 2.
		if (tower.scrollPos >= previousScrollPos) {
			if (tower.scrollPos > previousScrollPos) {
				tower.screen.particleEmitter.slot += tower.screen.particleEmitter.step;
				if (row == tower.screen.board.extent - 2) {
					tower.screen.particleEmitter.slot = Board.scrollBase + (tower.screen.board.extent - 7 - 2) * tower.screen.particleEmitter.step;
				}
			}
		} else {
			tower.screen.particleEmitter.slot -= tower.screen.particleEmitter.step;
			if (row == 0) {
				tower.screen.particleEmitter.slot = Board.scrollBase;
			}
		}
	}

	// Creates the shared board objects on first use
	public final void loadPopupData() {
		started = false;
		keepTurn = false;

		// Runs only once; towerView being set marks that the shared objects are already built.
		if (towerView == null) {
			particleEmitter = new Board(this);
			lessonPanel = new Board(this, false);

			board = new Board(false, false);

			board.rows = new Board[Board.TOWER_ROWS];
			// 54 cells, three per row.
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

			Board.dropMarker.loadFrames(PopupCanvas.envIndexByLevel[super.currentLevel], true, false);
			Board.shadow.loadFrames(PopupCanvas.envIndexByLevel[super.currentLevel], false, true);

			for (int i = 0; i < board.cells.length; i++) {
				board.cells[i] = new Board(false, false, false, false, false);
				board.cells[i].reset();
			}

			for (int i = 0; i < board.rows.length; i++) {
				board.rows[i] = new Board(false, false, false);
				board.rows[i].slot = i;
			}

			board.screen = this;
			// tileSize is 112, seven eighths of the 128-pixel screen.
			Board.tileSize = 128 * 7 / 8;

			towerView = new Board(false, false, false, false);
			towerView.speedTable = new int[3];
			towerView.lowerBounds = new int[3];
			towerView.upperBounds = new int[3];
			towerView.counts = new int[3];
			towerView.delays = new int[3];
			towerView.offsets = new int[3];
			towerView.screen = this;

			super.renderer = new GameBoardRenderer();

			final GameBoardRenderer assetsLocal = super.renderer;
			assetsLocal.screen = this;
			assetsLocal.view = towerView;
			assetsLocal.slotOrder = new int[3];
			assetsLocal.showPieces = false;

			Board.activeScreen = this;

			// Four player slots, of which the first two are created.
			players = new Board[4];
			for (int i = 0; i < 2; i++) {
				players[i] = new Board(false);
				players[i].offsets = new int[7];
				players[i].posX = 0;

				if (PopupCanvas.animationsOn) {
					players[i].posX = 1;
				}

				players[i].gripMemory = new int[2][54];
			}

			// The banked score is applied only when the player is not starting over, and startingOver is
			// cleared afterward.
			if (savedScore > 0 && !startingOver) {
				players[0].score = savedScore;
			}
			startingOver = false;

			currentPlayer = 0;
			undoMoveTypes = new int[10];
			undoAmounts = new int[10];

			bounceActive = false;
			towerStrain = 0;

			measuredStrain = towerStrain;
			clipHeight = 128;

			// clipHeight was just set to 128, so only the else branch runs; the first branch caps
			// the view at 515 and puts the extra height minus 40 into viewTop.
			if (clipHeight > 515) {
				towerViewHeight = clipHeight - 40;
				viewTop = towerViewHeight - 515;
				clipHeight = 515;
			} else {
				towerViewHeight = clipHeight;
				viewTop = 0;
			}
			super.active = false;
			wobbleRowsAbove = new int[28];
			wobbleRowsBelow = new int[28];
			bounceIntervals = new int[28];
			bounceAmplitudes = new int[28];
			wobbleSteps = new int[28];
			// The wobble for each strain 0..27: how many rows above and below the active one
			// wobble, how many steps it lasts, the frames between steps and its amplitude (at
			// most the 2 pixels rowTable gives).
			for (int t = 0; t < 28; t++) {
				wobbleRowsAbove[t] = t / 3;
				wobbleRowsBelow[t] = t / 6;
				wobbleSteps[t] = 4 + t / 2;
				bounceIntervals[t] = 3 - t / 10;
				bounceAmplitudes[t] = t < 18 ? 1 : 2;
			}
			// The first test of a block starts with the hand's approach.
			testApproaching = true;

			edgeX = new int[2];
			edgeY = new int[2];
			boundsBox = new int[4];
		}
	}

	// Resets the board, markers and players for the current level
	public final void updateLayout() {
		// Starts a level: clears the score and instability, builds the tower for currentLevel,
		// sets player 1 computer-controlled, focuses row 6 for the first turn, and lifts every row
		// 160 pixels so it can drop in.
		board.score = 0;
		super.active = false;
		towerUnstable = false;
		bounceActive = false;

		initLayout();

		lessonPanel.setEnabled(false);
		if (super.currentLevel == 0) {
			lessonPanel.setEnabled(true);
		}

		// For level 3 the text is 3/18.
		levelNumberText = (currentLevel + "/" + 18).toCharArray();
		particleEmitter.resetParticles(envIndexByLevel[currentLevel]);

		focusCell(0);
		towerView.setup(2090, 2020, 1507328, 737280, 475136, 16);

		int l = -661100;
		if (worldMarkers == null) {
			worldMarkers = new Board[3][4];
			for (int r = 0; r < 3; r++) {
				for (int b = 0; b < 4; b++) {
					worldMarkers[r][b] = new Board(0, 0, 0);
				}
			}
		}
		for (int r = 0; r < 2; r++) {
			// Rows 0 and 1 of worldMarkers get the three lanes at -1015000, 0 and 1015000 on X,
			// with row 1 one step of -661100 further on Y. Marker 3 of each row and all of row 2
			// start at the origin.
			worldMarkers[r][0].setPosition(-1015000, l, 0);
			worldMarkers[r][1].setPosition(0, l, 0);
			worldMarkers[r][2].setPosition(1015000, l, 0);
			l -= 661100;
			worldMarkers[r][3].setPosition(0, 0, 0);
		}
		for (int b = 0; b < 4; b++) {
			worldMarkers[2][b].setPosition(0, 0, 0);
		}

		if (screenMarkers == null) {
			screenMarkers = new Board[3][4];
			for (int r = 0; r < 3; r++) {
				for (int b = 0; b < 4; b++) {
					screenMarkers[r][b] = new Board(false, false, false, false, false, false, false);
				}
			}
		} else {
			for (int r = 0; r < 3; r++) {
				for (int b = 0; b < 4; b++) {
					screenMarkers[r][b].setPosition(0, 0, 0);
				}
			}
		}

		towerView.setMode(1);
		towerView.setSpeed(3);
		towerView.setRange(1, 8);
		towerView.clear();

		board.resetBoard();
		board.buildTower(currentLevel);

		for (int r = 0; r < 2; r++) {
			Board item = players[r];
			boolean playable = r == 1;

			// Both players start each level with no level points and no misses; only player 1
			// plays by itself.
			item.step = 0;
			item.playable = playable;
			item.turn = 2;
			item.slots = 2;
			item.selected = false;
			item.turnCount = 0;
			item.posY = 0;
			item.misses = 0;

			if (playable) {
				item.setComputerControlled(true);
			}
		}

		// Level 0 also clears the awards, the move count and bestLevel.
		if (currentLevel == 0) {
			clearToggles(false);
			Board.moveCount = 0;
			bestLevel = 0;
		}

		// scrollUp fires the level's popup event for the levels that have one.
		scrollUp();

		board.turn = 0;
		currentPlayer = 0;
		updateBoardCells();

		players[0].finished = false;
		players[1].finished = false;

		showScreen(3);
		prepareTurn(false);

		updateBoardCells();
		layoutSprites();
		placeCursor();
		refreshBoard();

		// The rows start above the screen and drop in (phase 18), each onto the place it has now.
		for (int r = 0; r < board.extent; r++) {
			particleEmitter.targets[r] = board.rows[r].cells[1].y;
			for (int c = 0; c < 3; c++) {
				board.rows[r].cells[c].y -= 160;
			}
		}

		super.renderer.buildImages();
	}

	// Projects the marker rows onto the board cells and places the cursor sprite
	private void updateBoardCells() {
		int i, k, j;
		int state;

		// Rows 0 and 1 take their cells straight from the projected markers.
		for (i = 0; i < 2; i++) {
			for (k = 0; k < 3; k++) {
				towerView.projectPoint(i, worldMarkers[i][k], screenMarkers[i][k]);
				board.rows[i].cells[k].moveTo(screenMarkers[i][k].posX >> 16, screenMarkers[i][k].posY >> 16);
			}
		}

		j = board.extent;
		int p = 1;

		// Higher rows repeat the first two, shifted up 18 pixels per pair
		for (i = 2; i < j; i++) {
			// Row i copies row i & 1, raised i / 2 times 18 pixels: rows 2 and 3 by 18, row 4 by
			// 36.
			state = (i & 1) != 0 ? 1 : 0;
			for (k = 0; k < 3; k++) {
				board.rows[i].cells[k].moveTo(Board.roundFixed(screenMarkers[state][k].posX) >> 16, Board.roundFixed(screenMarkers[state][k].posY + (p * -18 << 16)) >> 16);
			}
			if (state == 1) {
				p++;
			}
		}

		if (board.piece != null) {
			// The held block goes with the active row, with the same 18-pixel shift per row pair
			// as the rows above.
			k = Board.roundFixed(screenMarkers[rowParity][activeLane].posY + (-18 * (activeTowerRow >> 1) << 16)) >> 16;

			// baseOffset is added on top.
			int boardY = k + baseOffset;

			int boardX = Board.roundFixed(screenMarkers[2][0].posX) >> 16;

			board.piece.moveTo(boardX, boardY);
		}
	}

	// Updates the cursor position from the active marker or cell
	private void updateCursor() {

		int k = activeTowerRow;
		int m = this.activeLane;

		towerView.projectPoint(2, worldMarkers[2][1], screenMarkers[2][1]);

		// Poses 0 and 1 put the hand at the projected hand marker, raised 18 pixels per row pair;
		// other poses put it at the chosen block or the held piece.
		if (poseIndex == 0 || poseIndex == 1) {
			handX = screenMarkers[2][1].posX >> 16;
			handY = screenMarkers[2][1].posY >> 16;
			handY += (k >> 1) * (-18);
		} else {
			if (board.piece == null) {
				handX = board.rows[k].cells[m].x;
				handY = board.rows[k].cells[m].y;
			} else {
				handX = board.piece.x;
				handY = board.piece.y;
			}
		}
	}

	// Reverts the last recorded move
	private void undoLastMove(Board pivot, Board other, Board sprite, Board anchor) {
		int undoStep = popUndo();
		int undoAngle;

		// After the pop, undoTop + 1 indexes the popped amount in undoAmounts, so -1 reads slot 0;
		// a lower index means no stored amount.
		if (undoTop >= -1) {
			undoAngle = undoAmounts[undoTop + 1];
		} else {
			undoAngle = -1;
		}

		// Each move type is reversed with the amount it was recorded with: 2 moves the markers
		// back on X, 16 pulls back along the same line, and 17 and 18 twist back and undo the
		// slide offset.
		if (undoStep != -1) {
			switch (undoStep) {
				case 2:
					for (int i = 0; i < 4; i++) {
						worldMarkers[2][i].posX -= undoAngle;
						towerView.projectPoint(2, worldMarkers[2][i], screenMarkers[2][i]);
					}
					updateBoardCells();
					return;
				case 16:
					drawConnector(sprite, anchor, undoAngle, -1, true);
					break;
				case 17:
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
		Board player = players[0];
		// The level's points in step join the total only when canScrollUp() is true here. The
		// result texts are the level, the tower label, the board score, the level points and the
		// total.
		int score = player.score + player.step;
		if (canScrollUp()) {
			player.score = score;
		}

		super.resultTexts[0] = Integer.toString(super.currentLevel).toCharArray();
		super.resultTexts[1] = buildLabel(true);
		super.resultTexts[2] = Integer.toString(board.score).toCharArray();
		super.resultTexts[3] = Integer.toString(player.step).toCharArray();
		super.resultTexts[4] = Integer.toString(player.score).toCharArray();
		// A level counts as completed when the computer is playing or bonusReady is set on levels
		// up to 18, and level 0 counts in every case; only then does the level number go up.
		completed = (canScrollUp() || bonusReady) && super.currentLevel <= 18 || super.currentLevel == 0;
		if (completed) {
			if (super.currentLevel > 0) {
				char[] name = chosenName;
				int total = players[0].score;
				if (name == null || name.length == 0) {
					name = "DEFAULT".toCharArray();
				}
				int i = 0;
				int rank = -1;
				int length = highScores.length;
				// With 93500, 85000, 75900 at the top and a new total of 80000, slots 0 and 1 are
				// passed, slot 2 takes it with rank 3, and the entries from 2 on move down one
				// with the last dropping off. A later 90000 with bestIndex 2 moves only entry 1
				// into slot 2 and takes slot 1, so the player keeps one entry.
				while (i < length) {
					// The table is kept sorted high to low; a tie does not beat an existing entry,
					// and a total that does not beat the player's own entry leaves the table as it is.
					if (total <= highScores[i]) {
						if (i == bestIndex) {
							break;
						}
						i++;
						continue;
					}
					if (bestIndex != -1) {
						// Move the entries between the previous best and the new slot down by one
						for (int k = bestIndex; k > i; k--) {
							System.arraycopy(highScoreNames, k - 1, highScoreNames, k, 1);
							System.arraycopy(highScores, k - 1, highScores, k, 1);
						}
					} else {
						int count = length - i - 1;
						System.arraycopy(highScoreNames, i, highScoreNames, i + 1, count);
						System.arraycopy(highScores, i, highScores, i + 1, count);
					}
					rank = i + 1;
					bestIndex = i;
					highScoreNames[i] = name;
					highScores[i] = total;
					break;
				}
				highScoreRank = rank;
				lastScore = total;
				// A new rank resets the menu focus unless the menu shows.
				if (highScoreRank != -1 && !this.isMenuVisible()) {
					this.setFocus(-1);
				}
			}
			super.currentLevel++;
		}
		this.changeScreen(17);
	}

	// Writes the player's progress and high score table to the stream
	public final void saveState(DataOutputStream dataoutputstream) {
		// Field order: version, chosen name, total, bestIndex, table size, then name and total per
		// entry, player name, getScore, level, the 20 award flags, move count and bestLevel.
		// loadState reads them back in this order.
		try {
			dataoutputstream.writeUTF(BaseMidlet.instance.getAppProperty("MIDlet-Version"));
			char[] bf = chosenName;

			if (bf == null) {
				bf = GameBoardRenderer.defaultName;
			}
			dataoutputstream.writeUTF(new String(bf));
			int g;
			if (players == null || players[0] == null) {
				g = 0;
			}else{
				g = players[0].score;
			}
			// A score of zero or less falls back to the banked savedScore.
			if (g <= 0) {
				g = savedScore;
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
				dataoutputstream.writeUTF(new String(highScoreNames[k]));
				dataoutputstream.writeInt(highScores[k]);
			}

			dataoutputstream.writeUTF(new String(this.getName()));
			dataoutputstream.writeInt(this.getScore());
			dataoutputstream.writeInt(currentLevel);
			i = awardFlags.length;
			for (j = 0; j < i; j++) {
				dataoutputstream.writeBoolean(awardFlags[j]);
			}

			dataoutputstream.writeInt(Board.moveCount);
			dataoutputstream.writeInt(bestLevel);
		} catch (Throwable throwable) {
				throw sneakyThrow(throwable);
		}
	}
   protected boolean cheatEnabled;
   private int originX;
   private int originY;
   private int turnTarget;
   private int progressBase;
   private boolean progressHeld;
   private char[] summaryText;
   public boolean infoVisible;

   /**
    * Reads the layout saveState writes; a record from another version is skipped whole. A failure
    * partway leaves the fields read so far changed and is rethrown unchecked.
    */
   public final void loadState(DataInputStream stream) {
      try {
         // Only saves written by the same MIDlet version are restored
         if(BaseMidlet.instance.getAppProperty("MIDlet-Version").equals(stream.readUTF())) {
            this.chosenName = stream.readUTF().toCharArray();
            this.savedScore = stream.readInt();
            // The loaded total is copied to the first player only when the players already exist.
            if(this.players != null) {
               Board player;
               if((player = this.players[0]) != null) {
                  player.score = this.savedScore;
               }
            }

            this.bestIndex = stream.readInt();
            int count = stream.readInt();
            this.highScoreNames = new char[count][];
            this.highScores = new int[count];

            for(int index = 0; index < count; ++index) {
               this.highScoreNames[index] = stream.readUTF().toCharArray();
               this.highScores[index] = stream.readInt();
            }

            this.setPlayerName(stream.readUTF().toCharArray());
            this.setStage(stream.readInt());
            super.currentLevel = stream.readInt();
            // The record must hold as many flags as awardFlags has.
            int flagCount = this.awardFlags.length;

            for(int index = 0; index < flagCount; ++index) {
               this.awardFlags[index] = stream.readBoolean();
            }

            Board.moveCount = stream.readInt();
            this.bestLevel = stream.readInt();
         }

      } catch (Throwable thrown) {
         throw sneakyThrow(thrown);
      }
   }

    /**
     * Acts on the key sequences registered in loading steps 1 and 5. Most work only in the game
     * (menu type 8): #7172 adds 5000 to player 0's total, #3738 completes the level, #2879 starts
     * the fall, and #4686 and #4687 set and clear keepTurn.
     */
    public final void handleCheat(String code) {
      int menuType = this.getMenuType();
      if(menuType == 8 && code.equals("#3939")) {
         // #3939 marks award 3, opens popup 18 and leaves selectedIndex at 19.
         super.selectedIndex = 18;
         this.awardFlags[super.selectedIndex - 15] = true;
         this.openPopup(super.selectedIndex++);
         super.awardMode = true;
      }

      if(menuType == 8 && code.equals("#9719")) {
         this.cheatEnabled = true;
      }

      if(code.equals("#3000")) {
         this.setPlayerName(null);
         this.saveRecords(-1);
      }

      if(menuType == 8 && code.equals("#7172")) {
         this.players[0].score = this.players[0].score + 5000;
      }

      if(code.equals("#3738") && this.getMenuType() == 8) {
         this.bonusReady = true;
         this.completeLevel();
      }

      if(menuType == 8 && code.equals("#2879")) {
         this.showScreen(7);
      }

      if(menuType == 8 && code.equals("#6364")) {
         this.infoVisible = true;
      }

      if(menuType == 8 && code.equals("#4686")) {
         this.keepTurn = true;
      }

      if(menuType == 8 && code.equals("#4687")) {
         this.keepTurn = false;
      }

      if(code.endsWith("#4289")) {
         this.lessonPanel.setEnabled(false);
         this.lessonPanel.refresh();
      }

   }

   private void resolveLevel() {
      // movesSinceUnstable is cleared only on calls where towerUnstable was false beforehand.
      if(!this.towerUnstable) {
         this.movesSinceUnstable = 0;
      }

      this.towerUnstable = this.towerStrain >= 27;
      this.measuredStrain = this.towerStrain;
      // Strain 30 gives 4 - 1 = 3 and strain 33 gives 2; the draw then picks 1 up to that many
      // moves, and at least 2 for the computer.
      if(this.towerUnstable) {
         if(this.towerStrain >= 36) {
            if(!this.canScrollUp()) {
               this.movesUntilCollapse = 1;
            } else {
               this.movesUntilCollapse = 2;
            }
         } else {
            this.movesUntilCollapse = 4 - (this.towerStrain - 27) / 3;
         }

         // The result is 1..movesUntilCollapse, assuming randomBelow returns 0..n-1.
         this.movesUntilCollapse = randomBelow(this.movesUntilCollapse);
         ++this.movesUntilCollapse;
         if(this.canScrollUp() && this.movesUntilCollapse <= 1) {
            this.movesUntilCollapse = 2;
         }

         this.towerStrain = 27;
      }

   }

   /**
    * Starts the row wobble for the current strain, except when the strain is 0 or a block is being
    * carried (phase 15).
    */
   private void startMove() {
      if(this.towerStrain != 0 && this.gamePhase != 15) {
         this.bounceActive = true;
         this.bounceTimer = 0;
         // The wobble swings from the middle (2) one step at a time, centred on the active row.
         this.bouncePos = 2;
         this.bounceStep = 1;
         this.bounceCenter = this.activeTowerRow;
         // Strain 12 at row 5 on an 18-row tower spans rows 3 to 9 for 10 swing steps.
         this.bounceTopRow = this.bounceCenter + this.wobbleRowsAbove[this.towerStrain];
         this.bounceBottomRow = this.bounceCenter - this.wobbleRowsBelow[this.towerStrain];
         // Keeps the span [bounceBottomRow, bounceTopRow] inside 0..extent-1 by shifting any
         // overflow to the other end, clamping only when the span is wider than the board.
         if(this.bounceTopRow < this.board.extent) {
            if(this.bounceBottomRow < 0) {
               this.bounceTopRow -= this.bounceBottomRow;
               if(this.bounceTopRow >= this.board.extent) {
                  this.bounceTopRow = this.board.extent - 1;
               }

               this.bounceBottomRow = 0;
            }
         } else {
            // Moves the start down by the overshoot past the last row, e.g. extent 10 and
            // bounceTopRow 12 lowers bounceBottomRow by 3.
            this.bounceBottomRow -= this.bounceTopRow - this.board.extent + 1;
            if(this.bounceBottomRow < 0) {
               this.bounceBottomRow = 0;
            }

            this.bounceTopRow = this.board.extent - 1;
         }

         this.bounceCount = this.wobbleSteps[this.towerStrain];
         // The phone vibrates, when vibration is on, for strains of 27 or more on the player's
         // turn.
         if(this.towerStrain >= 27 && vibrationOn && !this.canScrollUp()) {
            vibrate(500);
         }

      }
   }

    /**
     * Tower height as text. A full top row counts, so the result is extent; otherwise it is extent
     * - 1, and detailed adds text 49 and the top row's count, such as 2/3 after 11 for extent 12.
     */
    public final char[] buildLabel(boolean detailed) {
      int blockCount = this.board.rows[this.board.extent - 1].blockCount;
      String label;
      if(blockCount != 3) {
         StringBuffer buffer = (new StringBuffer()).append(this.board.extent - 1);
         String suffix;
         if(detailed) {
            StringBuffer suffixBuffer = (new StringBuffer()).append(" ");
            String text = String.valueOf(this.textFor(49, this.helpText, 0));
            suffix = suffixBuffer.append(text).append(' ').append(blockCount).append("/").append(3).toString();
         } else {
            suffix = "";
         }

         label = buffer.append(suffix).toString();
      } else {
         label = (new StringBuffer()).append("").append(this.board.extent).toString();
      }

      return label.toCharArray();
   }

   /**
    * Moves the held block's lane one way or the other by key, with the direction flipped for a
    * mirrored view and for heading 3. Lanes wrap from 0 to 2, and lanes of the target row that
    * hold a block are skipped by calling again with the same key.
    */
   private final void cycleLane(int key) {
      int heading = this.towerView.headings[this.board.targetParity];
      boolean mirrored = this.towerView.isMirrored(this.board.targetParity);
      int lane = this.board.x;
      int nextLane;
      if(mirrored) {
         if(heading != 3) {
            if(key != 15 && key != 17) {
               nextLane = lane + 1;
            } else {
               nextLane = lane - 1;
            }
         } else if(key != 15 && key != 18) {
            nextLane = lane + 1;
         } else {
            nextLane = lane - 1;
         }
      } else if(heading != 3) {
         if(key != 15 && key != 17) {
            nextLane = lane - 1;
         } else {
            nextLane = lane + 1;
         }
      } else if(key != 15 && key != 18) {
         nextLane = lane - 1;
      } else {
         nextLane = lane + 1;
      }

      // Lanes wrap around between 0 and 2
      if(nextLane >= 0) {
         if(nextLane > 2) {
            nextLane = 0;
         }
      } else {
         nextLane = 2;
      }

      Board segment = this.board.rows[this.board.target];
      this.board.x = nextLane;
      if(!segment.cells[nextLane].isEmpty()) {
         this.cycleLane(key);
      }
   }

   /**
    * Puts the cursor on a row for the next turn, on its middle block when that is there, with the
    * hand on side 5 for heading 3 and side 2 otherwise.
    */
   private void prepareTurn(boolean nearEnd) {
      int cell;
      if(nearEnd) {
         // Near the end the focus goes to the second-to-last row, which needs extent of at least
         // 2.
         cell = this.board.extent - 2;
      } else {
         cell = 6;
      }

      // The middle block of the focused row, or lane 0 where the middle one is gone.
      boolean available = this.board.rows[cell].cells[1].isEmpty();
      this.activeLane = 1;
      if(available) {
         this.activeLane = 0;
      }

      this.focusCell(cell);
      if(this.towerView.headings[this.rowParity] == 3) {
         this.handSide = 5;
      } else {
         this.handSide = 2;
      }

      this.placeCursor();
      this.refreshState();
   }

   /**
    * Returns 0, 1 or 2 for a row, from which of its lanes are empty and where the hand is.
    */
   private int classifyMove(int segment) {
      int side = (segment & 1) != 0 ? 1 : 0;
      if(this.towerView.headings[side] == 3 && this.handSide == 5 || this.towerView.headings[side] == 11 && this.handSide == 2) {
         return !this.board.rows[segment].cells[1].isEmpty()?1:(this.towerView.isMirrored(side) || this.handSide == 2)?2:0;
      } else if(!this.towerView.isMirrored(side)) {
         return this.board.rows[segment].cells[0].isEmpty()?1:0;
      } else {
         return this.board.rows[segment].cells[2].isEmpty()?1:2;
      }
   }

   private int classifyPosition(int position) {
      boolean mirrored = this.towerView.isMirrored(this.rowParity);
      // For the middle block the result is always 3; otherwise mirroring, handSide 5 and
      // position 1 or 3 each swap the result between 1 and 2.
      return this.scrollDown()?3:(mirrored?(position != 1 && position != 3?(this.handSide == 5?2:1):(this.handSide == 5?1:2)):(position != 1 && position != 3?(this.handSide == 5?1:2):(this.handSide == 5?2:1)));
   }

   /**
    * Help menus: 11 and 41 list the help pages (12, 13, 14 and, for 11, 15). Each page is a prompt
    * of a title and a body from helpText; page 13 adds the menu key's text and page 15 the
    * summary, version and vendor.
    */
   protected final Board createMenu(int menuId, int arg) {
      switch(menuId) {
         case 11:
         case 41:
            this.addRow(menuId, -2, this.textFor(25, this.helpText, 0), -2, arg, this.chooseCommand, this.backCommand);
            this.addRow(menuId, 0, this.textFor(9, this.helpText, 0), null, 12);
            this.addRow(menuId, 1, this.textFor(8, this.helpText, 0), null, 13);
            this.addRow(menuId, 2, this.textFor(10, this.helpText, 0), null, 14);
            if (menuId == 11) {
               this.addRow(menuId, 3, this.textFor(13, this.helpText, 0), null, 15);
            }
            return this.build();
         case 12:
         case 14: {
            int hintId;
            int labelId;
            if (menuId != 12) {
               hintId = 10;
               labelId = 11;
            } else {
               hintId = 9;
               labelId = 12;
            }
            return this.buildPrompt(menuId, hintId, this.helpText, labelId, null, arg);
         }
         case 13: {
            char[][] extra = new char[2][];
            extra[0] = (char[]) this.menuCommand;
            return this.buildPrompt(menuId, 8, this.helpText, 52, extra, arg);
         }
         case 15: {
            char[][] extra = {this.summaryText, this.versionText, this.vendorText};
            return this.buildPrompt(15, 13, this.helpText, 14, extra, arg);
         }
         default:
            return null;
      }
   }

   /**
    * For menu types 9 and 11 the level's images are freed, and type 9 also drops towerView, so
    * loadPopupData builds the shared objects again. Types 9 to 11 and 8 stop any loading and open
    * the splash. On the start screens, menu type 14 is pushed over the current dialog.
    */
   public final void releaseResources() {
        int menuType = this.getMenuType();

        switch (menuType) {
            case 9:
            case 10:
            case 11:
                if (menuType == 9) {
                    this.towerView = null;
                }

                if (menuType == 9 || menuType == 11) {
                    if (GameBoardRenderer.tableImage != null) {
                        GameBoardRenderer.tableImage = null;
                    }

                    if (GameBoardRenderer.gradientSprite != null) {
                        GameBoardRenderer.gradientSprite.release();
                        GameBoardRenderer.gradientSprite = null;
                    }

                    if (GameBoardRenderer.scrollSprite != null) {
                        GameBoardRenderer.scrollSprite.release();
                        GameBoardRenderer.scrollSprite = null;
                    }

                    if (GameBoardRenderer.tableSprite != null) {
                        GameBoardRenderer.tableSprite.release();
                        GameBoardRenderer.tableSprite = null;
                    }

                    if (GameBoardRenderer.particleSprite != null) {
                        GameBoardRenderer.particleSprite.release();
                        GameBoardRenderer.particleSprite = null;
                    }

                    if (GameBoardRenderer.blocksImage != null) {
                        GameBoardRenderer.blocksImage.release();
                        GameBoardRenderer.blocksImage = null;
                    }

                    if (GameBoardRenderer.updownFrame != null) {
                        GameBoardRenderer.updownFrame.release();
                        GameBoardRenderer.updownFrame = null;
                    }

                    if (GameBoardRenderer.handSprite != null) {
                        GameBoardRenderer.handSprite.release();
                        GameBoardRenderer.handSprite = null;
                    }

                    if (GameBoardRenderer.computerHandSprite != null) {
                        GameBoardRenderer.computerHandSprite.release();
                        GameBoardRenderer.computerHandSprite = null;
                    }

                    if (GameBoardRenderer.shadowImage != null) {
                        GameBoardRenderer.shadowImage.release();
                        GameBoardRenderer.shadowImage = null;
                    }

                    if (GameBoardRenderer.sidesFrame != null) {
                        GameBoardRenderer.sidesFrame.release();
                        GameBoardRenderer.sidesFrame = null;
                    }

                    if (GameBoardRenderer.hintSprite != null) {
                        GameBoardRenderer.hintSprite.release();
                        GameBoardRenderer.hintSprite = null;
                    }

                    if (GameBoardRenderer.pauseSprite != null) {
                        GameBoardRenderer.pauseSprite.release();
                        GameBoardRenderer.pauseSprite = null;
                    }

                    if (GameBoardRenderer.levelNumberSprite != null) {
                        GameBoardRenderer.levelNumberSprite.release();
                        GameBoardRenderer.levelNumberSprite = null;
                    }

                    if (GameBoardRenderer.awardsImage != null) {
                        GameBoardRenderer.awardsImage.release();
                        GameBoardRenderer.awardsImage = null;
                    }

                    if (GameBoardRenderer.arrowsImage != null) {
                        GameBoardRenderer.arrowsImage.release();
                        GameBoardRenderer.arrowsImage = null;
                    }

                    if (GameBoardRenderer.navigatorImage != null) {
                        GameBoardRenderer.navigatorImage.release();
                        GameBoardRenderer.navigatorImage = null;
                    }

                    if (GameBoardRenderer.cornersFrame != null) {
                        GameBoardRenderer.cornersFrame.release();
                        GameBoardRenderer.cornersFrame = null;
                    }

                    if (GameBoardRenderer.powerupImages != null) {
                        for(int bigBangIndex = 0; bigBangIndex < 4; ++bigBangIndex) {
                           if(GameBoardRenderer.powerupImages[bigBangIndex] != null) {
                              GameBoardRenderer.powerupImages[bigBangIndex].release();
                              GameBoardRenderer.powerupImages[bigBangIndex] = null;
                           }
                        }

                        GameBoardRenderer.powerupImages = null;
                    }

                    if (GameBoardRenderer.closeImage != null) {
                        GameBoardRenderer.closeImage.release();
                        GameBoardRenderer.closeImage = null;
                    }

                    System.gc();
                }
            case 8:
                if (this.loadQueueSize > 0) {
                    // Blends bonus toward 1.0 (65536 in 16.16 fixed point) by the share of queued
                    // events already consumed, (loadQueueTotal - loadQueueSize) / loadQueueTotal; e.g. progressBase 0,
                    // loadQueueTotal 4, loadQueueSize 1 adds 0.75 (49152).
                    this.progressBase += Board.fixedDiv(Board.fixedMul(65536 - this.progressBase, this.loadQueueTotal - this.loadQueueSize << 16), this.loadQueueTotal << 16);
                    this.progressHeld = true;
                    // loadQueueSize 0 ends the loading, and progressHeld keeps loadingProgress at
                    // progressBase until enqueueEvent clears it.
                    this.loadQueueSize = 0;
                }

                this.openSplash();
        }

        if (menuType == 2 || menuType == 5 && (this.currentDialog == 4 || this.currentDialog == 3 || this.currentDialog == 1)) {
            this.savedDialog = this.currentDialog;
            this.pushScreen(14);
        }

    }

   /**
    * Sets the carry stage; stage 0 also works out how far to twist the block back.
    */
   private void applyDirection(int page) {
      this.subState = page;
      if(page == 0) {
         int target = this.towerView.headings[2];
         int current = this.towerView.headings[this.rowParity];
         this.turnStepsLeft = 0;
         if(target != current) {
            // Headings 14 and 2 differ by 12, which becomes 4 the short way round.
            this.turnStepsLeft = Math.abs(target - current);
            // The block is twisted back against its twist (slideOffset), not by which heading is
            // larger.
            this.moveType = 18;
            if(this.slideOffset > 0) {
               this.moveType = 17;
            }

            // Headings wrap after 16 steps; take the shorter way round
            if(this.turnStepsLeft > 8) {
               this.turnStepsLeft = 16 - this.turnStepsLeft;
            }
         }
      }

   }

   /**
    * Fills boundsBox with left, right, bottom and top of the area the block may occupy, in 16.16:
    * ±21.0 across the row, and on the other axis ±21.0 on a side where the rows below and above
    * both hold a block in that lane (or, with shifted, the row above does), else ±7.0. shifted
    * narrows every edge by 1.0.
    */
   private void updateBranches(boolean mirrored, boolean shifted) {
      boolean[] prevLanes = new boolean[]{true, true, true};
      boolean[] nextLanes = new boolean[]{false, false, false};
      int inset;
      if(!shifted) {
         inset = 0;
      } else {
         inset = 65536;
      }

      // The first and last rows use all-true and all-false neighbour defaults.
      if(this.activeTowerRow > 0) {
         prevLanes = this.board.rows[this.activeTowerRow - 1].flags;
      }

      if(this.activeTowerRow < this.board.extent - 1) {
         nextLanes = this.board.rows[this.activeTowerRow + 1].flags;
      }

      if(!mirrored) {
         this.boundsBox[2] = 1376256 - inset;
         this.boundsBox[3] = inset - 1376256;
         if(prevLanes[0] && nextLanes[0] || nextLanes[0] && shifted) {
            this.boundsBox[0] = this.boundsBox[3];
         } else {
            this.boundsBox[0] = inset - 458752;
         }

         if(prevLanes[2] && nextLanes[2] || nextLanes[2] && shifted) {
            this.boundsBox[1] = this.boundsBox[2];
         } else {
            this.boundsBox[1] = 458752 - inset;
         }
      }

      if(mirrored) {
         this.boundsBox[0] = inset - 1376256;
         this.boundsBox[1] = 1376256 - inset;
         if(prevLanes[0] && nextLanes[0] || nextLanes[0] && shifted) {
            this.boundsBox[3] = this.boundsBox[0];
         } else {
            this.boundsBox[3] = inset - 458752;
         }

         if(prevLanes[2] && nextLanes[2] || nextLanes[2] && shifted) {
            this.boundsBox[2] = this.boundsBox[1];
         } else {
            this.boundsBox[2] = 458752 - inset;
         }
      }

   }

    // Clips each segment against the rectangle and reports whether any part of one lies inside it
    private static final boolean segmentsCross(int left, int right, int bottom, int top, int[] xs, int[] ys) {
      // Segments are read as pairs of points from xs and ys, so two-entry arrays give one segment.
      // Each outside end is clipped once, to the edge its code names, and then tested again.
      int length = xs.length;
      boolean crosses = false;

      for(int index = 0; index < length; ++index) {
         int x1 = xs[index];
         int y1 = ys[index];
         ++index;
         int x2 = xs[index];
         int y2 = ys[index];
         int code1 = regionCode(x1, y1, left, right, top, bottom);
         int code2 = regionCode(x2, y2, left, right, top, bottom);
         // An end inside the box means the segment crosses it.
         if(code1 == 0 && code2 == 0 || code1 == 0 && code2 != 0 || code1 != 0 && code2 == 0) {
            crosses = true;
            break;
         }

         // Both ends outside on the same side: this segment misses, so go on to the next one.
         if((code1 & code2) != 0) {
            continue;
         }

         if(x1 != x2) {
            if(y1 != y2) {
               int slope = Board.fixedDiv(y2 - y1, x2 - x1);
               if(code1 != 0) {
                  if((code1 & 1) == 1) {
                     y1 = Board.fixedMul(slope, left - x2) + y2;
                     x1 = left;
                  } else if((code1 & 2) == 2) {
                     y1 = Board.fixedMul(slope, right - x2) + y2;
                     x1 = right;
                  } else if((code1 & 4) == 4) {
                     y1 = bottom;
                     x1 = Board.fixedDiv(bottom - y2, slope) + x2;
                  } else {
                     x1 = Board.fixedDiv(top - y2, slope) + x2;
                     y1 = top;
                  }
               }

               if(code2 != 0) {
                  if((code2 & 1) == 1) {
                     x2 = left;
                     y2 = Board.fixedMul(slope, left - x1) + y1;
                  } else if((code2 & 2) == 2) {
                     x2 = right;
                     y2 = Board.fixedMul(slope, right - x1) + y1;
                  } else if((code2 & 4) == 4) {
                     x2 = Board.fixedDiv(bottom - y1, slope) + x1;
                     y2 = bottom;
                  } else {
                     y2 = top;
                     x2 = Board.fixedDiv(top - y1, slope) + x1;
                  }
               }
            } else {
               if(code1 != 0) {
                  if((code1 & 1) == 1) {
                     x1 = left;
                  } else {
                     x1 = right;
                  }
               }

               if(code2 != 0) {
                  if((code2 & 1) == 1) {
                     x2 = left;
                  } else {
                     x2 = right;
                  }
               }
            }
         } else {
            if(code1 != 0) {
               if((code1 & 8) == 8) {
                  y1 = top;
               } else {
                  y1 = bottom;
               }
            }

            if(code2 != 0) {
               if((code2 & 8) == 8) {
                  y2 = top;
               } else {
                  y2 = bottom;
               }
            }
         }

         code1 = regionCode(x1, y1, left, right, top, bottom);
         code2 = regionCode(x2, y2, left, right, top, bottom);
         if(code1 == 0 && code2 == 0 || code1 == 0 && code2 != 0 || code1 != 0 && code2 == 0) {
            crosses = true;
            break;
         }

         if((code1 & code2) != 0) {
            continue;
         }
      }

      return crosses;
   }

   /**
    * Draws up to maxLines lines from start, centred in width when asked, and returns the y below
    * the last one.
    */
   protected final int paintItems(Graphics g, Board lineFont, char[][] lines, int x, int y, int width, int start, int maxLines, boolean centered, int spacing) {
      int lineCount = lines.length;
      int drawn = 0;

      for(int index = start; index < lineCount && drawn < maxLines; ) {
         int lineX;
         if(centered) {
            lineX = lineFont.charsWidth(lines[index], lines[index].length);
            lineX = x + (width - lineX >> 1);
         } else {
            lineX = x;
         }

         lineFont.drawChars(g, lines[index], lines[index].length, lineX, y, 20);
         ++index;
         ++drawn;
         y += lineFont.getLineHeight() + spacing;
      }

      return y;
   }

   // Outcode of a point: 1 left, 2 right, 4 below bottom, 8 above top
   private static final int regionCode(int x, int y, int left, int right, int top, int bottom) {
      int code = 0;
      if(x >= left) {
         if(x > right) {
            code = 2;
         }
      } else {
         code = 1;
      }

      if(y <= bottom) {
         if(y < top) {
            code |= 8;
         }
      } else {
         code |= 4;
      }

      return code;
   }

    /**
     * Soft keys on dialog screens go to handleCommand, and on the pause menu (type 7) to
     * handleResult.
     */
    public final void handleEvent(Board source, int command, Object data) {
      int menuType = this.getMenuType();
      if(menuType != 5 && menuType != 6 && menuType != 15 && menuType != 16) {
         if(menuType == 7) {
            this.handleResult(command, data);
         }
      } else {
         this.handleCommand(source, command, data);
      }

   }

    /**
     * The left label is drawn at x 1 and the right label ends 1 pixel from the right edge, both on
     * the bottom line; anchor 20 is TOP | LEFT in MIDP Graphics.
     */
    public final void paintSoftKeys(Graphics g, char[] leftTitle, char[] rightTitle) {
        int textY = 128 - this.font.getLineHeight();
        g.setColor(16777215);

        if (leftTitle != null) {
            this.font.drawChars(g, leftTitle, leftTitle.length, 1, textY, 20);
        }

        if (rightTitle != null) {
            int rightX = 128 - this.font.charsWidth(rightTitle, rightTitle.length) - 1;
            this.font.drawChars(g, rightTitle, rightTitle.length, rightX, textY, 20);
        }

    }

   // Appends to a ring buffer that grows by 10 slots when full
   public final void enqueueEvent(int event) {
      this.progressHeld = false;
      // An empty queue starts over with a new 10-slot buffer and resets the running total in
      // loadQueueTotal.
      if(this.loadQueueSize == 0) {
         this.loadQueue = new int[10];
         this.loadQueueHead = 0;
         this.loadQueueTotal = 0;
      }

      int capacity = this.loadQueue.length;
      if(this.loadQueueSize == capacity) {
         // Growing unrolls the ring: with capacity 10 and head 7, entries 7 to 9 go first and 0 to
         // 6 after them, so the order holds with head 0.
         int[] grown = new int[capacity + 10];
         int tailLength = capacity - this.loadQueueHead;
         System.arraycopy(this.loadQueue, this.loadQueueHead, grown, 0, tailLength);
         System.arraycopy(this.loadQueue, 0, grown, tailLength, this.loadQueueHead);
         this.loadQueue = grown;
         this.loadQueueHead = 0;
         capacity += 10;
      }

      // Writes after the newest entry; e.g. capacity 10, loadQueueHead 7, loadQueueSize 5 stores at (7 + 5)
      // % 10 = 2.
      this.loadQueue[(this.loadQueueHead + this.loadQueueSize) % capacity] = event;
      ++this.loadQueueSize;
      // loadQueueTotal counts every event since the queue was last empty and never decreases here, so
      // it serves as the denominator in the bonus blend.
      ++this.loadQueueTotal;
   }
    protected boolean showIcon;
    protected boolean busy;
    private int levelScore;
    private int comboCount;
    private int dropSpeed;
    private int undoTop;
    private int fallDelay;
    private int speedLevel;
    private int holdTime;
    private int jumpCount;
    private int subIndex;
    private int variant;
    private boolean firstRun;
    private char[][] menuTitle;
    private int[] screenStack;
    private Image lockedIcon;
    private Image statusIcon;
    private Object menuData;
    private int[] undoMoveTypes;
    private int[] undoAmounts;
    private Object extraData;
    private int[] tileKinds = new int[28];
    private int[] tileRows = new int[28];
    private int[] tileColumns = new int[28];
    private byte[] saveData;
    private int[] tileFlags = new int[28];
    private boolean saveFailed;
    private int[] tileLinks = new int[28];
    private boolean soundPlayed;
    private boolean cheatUsed;
    public int totalScore;
    public int animTick;
    public int bestScore;
    public Board highlight;
    public boolean gameOver;
    public int moveCount;
    public boolean initialised;
    char[] inputBuffer;

    /**
     * Returns the result of saveRecords; a failure there is only recorded in saveFailed and the
     * in-memory snapshot is still attempted. Environment 20 skips both and reports success.
     */
    public final boolean save(int contentType) {
        if (super.currentLevel == 20) {
            return true;
        }
        boolean result = saveRecords(-1);
        saveFailed = false;
        if (!result) {
            saveFailed = true;
        }
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        try {
            try {
                saveState(dos);
                dos.flush();
                // saveData is replaced only after saveState and flush both succeed, so an
                // exception leaves the last good snapshot for restoreState.
                saveData = baos.toByteArray();
            } finally {
                // Closing in finally releases the stream even when saveState throws; the outer
                // catch then swallows the failure.
                dos.close();
            }
        } catch (Exception e) {
            // a failed snapshot keeps the previous one
        }
        return result;
    }

    /**
     * High-score list: a title row, then one numbered row of name and total per entry.
     */
    private Board buildMenu(int menuId, Object leftCommand, int selected, Object rightCommand, int timeout) {
        addRow(menuId, -8, textFor(hasContentFolder ? 70 : 112, menuTitle, 1),
                selected, timeout, leftCommand, rightCommand);
        int count = countItems();
        for (int i = 0; i < count; i++) {
            addRow(menuId, i + 1, formatItem(i + 1, highScoreNames[i], highScores[i]), null, -1);
        }
        return build();
    }

    // Bounces the rows' sideways offset back and forth within [2 - speed, 2 + speed] of rowTable.
    private void animateRange(int first, int last, int range, int neg, int speed) {
        int step = neg;
        // With range 2, step 1 and speed 1, the rows get rowTable 2, 3, 2, 1, 2 in turn.
        for (int j = first; j <= last; j++) {
            int grid = range + step;
            this.board.rows[j].offsetX = GameBoardRenderer.rowTable[range];
            if (grid < 2 - speed || grid > speed + 2) {
                step = -step;
            }
            range += step;
        }
        // A block held in the hand copies the offset of the active row only from tick 24 on;
        // before that it stays at 0.
        if (this.board.piece != null) {
            this.board.piece.overlayFrame = 0;
            if (animTick >= 24) {
                this.board.piece.overlayFrame = this.board.rows[activeTowerRow].offsetX;
            }
        }
    }

    /**
     * False for heading 3 with side 5 and for heading 11 with side 2, reading the heading of the
     * active row's parity.
     */
    public final boolean canPlace() {
        boolean canPlace = true;
        if ((activeTowerRow & 1) != 0) {
            int blockIdx = towerView.headings[1];
            if (blockIdx == 3 && handSide == 5) canPlace = false;
            else if (blockIdx == 11 && handSide == 2) canPlace = false;
        } else {
            int blockIdx = towerView.headings[0];
            if (blockIdx == 3 && handSide == 5) canPlace = false;
            else if (blockIdx == 11 && handSide == 2) canPlace = false;
        }
        return canPlace;
    }

    /**
     * Reads five 28-entry tile tables from /pack1, /pack2 and so on by environment, at offsets
     * 396, 424, 452, 480 and 508. Bytes are signed, so values above 127 come out negative.
     */
    public final void loadGameImages() {
        byte[] data = Board.readResource("/pack"
                + (PopupCanvas.envIndexByLevel[super.currentLevel] + 1));
        for (int i = 0; i < 28; i++) {
            this.tileKinds[i] = data[i + 396];
            tileRows[i] = data[i + 424];
            tileColumns[i] = data[i + 452];
            tileFlags[i] = data[i + 480];
            tileLinks[i] = data[i + 508];
        }
    }

    /**
     * For CNG, SPR and NXT the two login dialogs, 25 and 26, swap with each other.
     */
    private final void checkMenuKeys() {
        if (getCode().equals("CNG") || getCode().equals("SPR")
                || getCode().equals("NXT")) {
            if (currentDialog == 25) showDialog(26);
            else if (currentDialog == 26) showDialog(25);
        }
    }

    /**
     * Skipped once exiting is set, since the exit has already saved.
     */
    public final void resumeGame() {
        if (exiting) return;
        saveOptions(-1);
        save(-1);
    }

    /**
     * Shows the wait dialog for request 42, returning to dialog 49, and sends player 0's total for
     * levels 1 to 19 when the game has a submit id.
     */
    public final void startLevel() {
        beginWait(42, 49);
        if (super.currentLevel > 0 && super.currentLevel <= 19 && canSubmitScores()) {
            submitScore(players[0].score);
        }
    }

    // 0 pushes the block (gripMode 0), 1 holds it by the end that sticks out and pulls it.
    private void setGripMode(int mode) {
        gripMode = mode;
        if (mode == 1) this.towerView.setHeldHeading(this.towerView.headings[rowParity]);
    }

    private void pushUndo(int moveType, int amount) {
        // The stack holds at most ten entries (indices 0 to 9); a push onto a full stack is
        // dropped silently. undoTop must start at -1 for the first push to land at 0.
        if (undoTop < 9) {
            undoTop++;
            undoMoveTypes[undoTop] = moveType;
            undoAmounts[undoTop] = amount;
        }
    }

    private int popUndo() {
        // Returns -1 on an empty stack, so -1 cannot be told apart from a stored value of -1.
        // undoAmounts is not popped alongside.
        return undoTop >= 0 ? undoMoveTypes[undoTop--] : -1;
    }

    private void reportAction() {
        if (getSubmitId() != -1) getClient().queueSubmitAction(getSubmitId(), "", getListener());
    }

    private int getTurnIndex() {
        return gripMode == 1 ? 1 : 0;
    }

    private boolean isLocked(int boardType) {
        return boardType == -2 && lockedIcon != null;
    }

    /**
     * Turns 14 to 18 back into keypad 5, 2, 8, 4 and 6 on menu screens, except on the text-entry
     * dialogs 19, 25 and 26 and in the game; -1 means no mapping.
     */
    public final int mapKey(int k) {
        int t = getMenuType();
        if ((t == 5 && currentDialog != 19 && currentDialog != 26 && currentDialog != 25)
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

    /**
     * nextInt() % n lies between -(n - 1) and n - 1, and the sign is dropped: -7 with n 3 gives
     * -1, so 1. n 0 gives 0.
     */
    public static int randomBelow(int n) {
        int v = n != 0 ? rng.nextInt() % n : 0;
        return v < 0 ? -v : v;
    }

    /**
     * Counts names from the start up to the first null, at most 10.
     */
    public final int countItems() {
        int i = 0;
        while (i < 10 && highScoreNames[i] != null) i++;
        return i;
    }

    public final void clearToggles(boolean s) {
        for (int i = 0; i < awardFlags.length; i++) awardFlags[i] = false;
    }

    // Progress as a 16.16 fixed-point fraction, or -1.0 when nothing is tracked.
    private int loadingProgress() {
        if (this.loadQueueTotal != 0) {
            int diff = Board.fixedDiv(this.loadQueueTotal - this.loadQueueSize << 16,
                    this.loadQueueTotal << 16);
            if (this.progressBase != 0) {
                if (!this.progressHeld) {
                    // Maps the fraction onto the rest of the range above bonus: start
                    // 0x8000 with diff 0xC000 gives 0x8000 + 0x6000 = 0xE000.
                    return this.progressBase + Board.fixedMul(65536 - this.progressBase, diff);
                }
                return this.progressBase;
            }
            return diff;
        }
        return -65536;
    }

    /**
     * 1000 while the sound prompt (dialog 1) shows, 50 otherwise.
     */
    public final int getDelay() {
        return currentDialog == 1 ? 1000 : 50;
    }

    /**
     * Levels 1, 2, 3, 5, 7, 8, 10 and 13 fire their popup event, which fireEvent skips once its
     * award flag is set.
     */
    private void scrollUp() {
        switch (super.currentLevel) {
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
        if (super.currentLevel == 20) return;
        int index = event - 14 - 1;
        // Events 24 and 25 always fire; the others only while not yet shown.
        if (event != 24 && event != 25 && awardFlags[index]) return;
        if (event == 32) awardFlags[index] = true;
        openPopup(event);
    }

    /**
     * screenStack has 10 entries, so at most nine pushes fit over the base.
     */
    public final void pushScreen(int value) {
        int top = screenStack[screenStackTop];
        screenStackTop++;
        screenStack[screenStackTop] = value;
        changeState(top, value);
    }

    /**
     * Replaces the top entry, so the depth stays the same.
     */
    public final void changeScreen(int state) {
        int top = screenStack[screenStackTop];
        screenStack[screenStackTop] = state;
        changeState(top, state);
    }

    public final int getRemaining() {
        // Pops before reading; calling this at depth 0 moves screenStackTop to -1 and throws.
        changeState(screenStack[screenStackTop], screenStack[--screenStackTop]);
        return screenStack[screenStackTop];
    }

    public final int getMenuType() {
        return screenStack[screenStackTop];
    }

    /**
     * True when the current player is computer-controlled.
     */
    public final boolean canScrollUp() {
        return this.players[this.currentPlayer].computerControlled;
    }

    private Board getRightBlock() {
        return this.worldMarkers[2][3];
    }

    private Board getLeftBlock() {
        return this.worldMarkers[2][2];
    }

    private Board getLeftSprite() {
        return this.worldMarkers[2][0];
    }

    public final void restart() {
        showDialog(currentDialog);
    }

    /**
     * The chain runs this(false), then this(false, false, false), then this(false, false), so the
     * defaults are set first, then initialised, and the screen stack last; only this constructor
     * creates screenStack.
     */
    public GameScreen() {
        this(false);
        screenStack = new int[10];
        screenStackTop = 0;
        saveFailed = false;
    }

    public GameScreen(boolean t, boolean p) {
        selection     = -1;
        firstRun      = true;
        gameOver      = false;
        speedLevel    = 1;
        moveCount     = 0;
        savedScore    = 0;
        busy          = false;
        hasMovedOnce  = false;
        cheatUsed     = false;
    }

    public GameScreen(boolean t, boolean p, boolean v) {
        this(false, false);
        initialised = true;
    }

    public GameScreen(boolean unused) {
        this(false, false, false);
    }

    /**
     * Fills the screen with one colour and an inset square of another, then restores the previous
     * colour.
     */
    private static void drawBackground(Graphics g) {
        int oldColour = g.getColor();
        g.setColor(0xC5893D);
        g.fillRect(0, 0, 128, 128);
        g.setColor(0x62ABE8);
        g.fillRect(15, 15, 98, 98);
        g.setColor(oldColour);
    }

    /**
     * The layout that loading step 9 reads back.
     */
    public final void writeSettings(DataOutputStream dos) {
        try {
            dos.writeUTF(BaseMidlet.instance.getAppProperty("MIDlet-Version"));
            dos.writeBoolean(soundOn);
            dos.writeBoolean(vibrationOn);
            dos.writeBoolean(animationsOn);
            dos.writeInt(getChosenLanguage());
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    private void applyPushStep(int unused) {
        int y = this.worldMarkers[rowParity][activeLane].posY;
        // Only the vertical position and depth change: y comes from the active cell and
        // pushStepPart, this frame's part of a push in whole units, is shifted into 16.16 before
        // being added to each z.
        getLeftSprite().setPosition(getLeftSprite().posX, y, getLeftSprite().posZ + (this.pushStepPart << 16));
        getLeftBlock().setPosition(getLeftBlock().posX, y, getLeftBlock().posZ + (this.pushStepPart << 16));
        getRightBlock().setPosition(getRightBlock().posX, y, getRightBlock().posZ + (this.pushStepPart << 16));
    }

    private void placeCursor() {
        int ti = this.rowParity;
        this.towerView.selectRowParity(ti);
        int x = this.worldMarkers[ti][activeLane].posX;
        int y = this.worldMarkers[ti][activeLane].posY;
        int n = this.worldMarkers[ti][activeLane].posZ;
        getLeftSprite().setPosition(x, y, n);
        // The block is chosen afresh: its ends lie 16.0 either side along it, and it is pushed
        // (gripMode 0) with no push, twist or undo step made yet.
        getLeftBlock().setPosition(x, y, n - 1048576);
        getRightBlock().setPosition(x, y, n + 1048576);
        this.towerView.setIndex(0);
        pushMode = -1;
        slideOffset = 0;
        undoTop = -1;
        setGripMode(0);
    }

    /**
     * Projects the block centre and moves bar to it, raised 18 pixels per row pair.
     */
    private void moveToMarker(Board bar, int unusedLift, int unusedOffset) {
        this.towerView.projectPoint(2, getLeftSprite(), this.screenMarkers[2][0]);
        int x = Board.roundFixed(this.screenMarkers[2][0].posX) >> 16;
        int y = Board.roundFixed(this.screenMarkers[2][0].posY + ((activeTowerRow >> 1) * -18 << 16)) >> 16;
        bar.moveTo(x, y);
    }

    /**
     * Puts the held block above the chosen lane of the target row, at the minY of phase 13.
     */
    private final void clearInput() {
        int ti = this.board.targetParity;
        int x = this.screenMarkers[ti][this.board.x].posX >> 16,
            y = this.screenMarkers[ti][this.board.x].posY + (-9 * (this.board.target + 1 - ti) << 16) >> 16;
        this.board.piece.moveTo(x, y);
    }

    /**
     * request is matched against replies through isWaiting, and returnDialog is shown again when
     * the wait is cancelled.
     */
    protected final void beginWait(int request, int returnDialog) {
        this.waitRequest  = request;
        this.waitReturnDialog = returnDialog;
        showDialog(22);
    }

    /**
     * Starts a quarter turn of the view in phase 4.
     */
    private void setIndex(int subIndex) {
        this.subIndex = subIndex;
        showScreen(4);
    }

    /**
     * For 3, Cal and 75900 the lines are "3 Cal" and "75900".
     */
    private static char[][] formatItem(int idx, char[] text, int score) {
        char[][] lines = new char[2][];
        lines[0] = new StringBuffer().append(idx).append(" ").append(text)
                .toString().toCharArray();
        lines[1] = String.valueOf(score).toCharArray();
        return lines;
    }

    /**
     * Wraps title to width 125 for action 44 and to priority otherwise.
     */
    public final char[][] lookupSlots(char[] title, char[][] existing,
            int action, int priority) {
        return wrapText(this.font, title, action == 44 ? 125 : priority, existing);
    }

    /**
     * A paged prompt: a title from intro with the More and Back keys, and a body from action with
     * optional extra lines.
     */
    private Board buildPrompt(int menuId, int intro, char[][] intro2, int action,
            char[][] action2, int priority) {
        addRow(menuId, -4, textFor(intro, intro2, 0), -1, priority, this.moreCommand, this.backCommand);
        addRow(menuId, 0, textFor(action, intro2, 0), action2, -1);
        return build();
    }

    /**
     * Draws the backdrop strip or the plain background, then an icon flush with the right edge,
     * centred at y 64 (anchor 6 is VCENTER | LEFT): the lock icon for a locked list type, or
     * statusIcon on dialogs 48, 49 and 43 when allowed.
     */
    private final void drawOverlay(Graphics g, Board sprite, int priority) {
        if (getBackdrop() != null) g.drawImage(backdrop, 0, 0, 0);
        else drawBackground(g);
        if (!isLocked(sprite.getType())) {
            boolean visState = priority == 48
                    || ((priority == 49 || priority == 43) && showIcon);
            if (visState && lockedIcon != null) {
                Image drawImg = this.statusIcon;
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


    // === Members the pieces use and none declared ===

    private Image backdrop;
    private boolean dataLoaded;
    private Board hudFont;
    private Board selectionBox;
    private int selectedSlot;
    private boolean resumeFlag;

    protected final Board createFont() {
        return font;
    }

    // The game phase (P) that updateFrame, the key handlers and the renderer switch on.
    protected final void showScreen(int phase) {
        // The tower begins to fall.
        if (phase == 7 && gamePhase != 7 && soundOn) {
            playSound(2, 0);
        }
        gamePhase = phase;
    }

    private void setBackground(Board strip) {
        backdrop = strip.loadFailed() ? null : strip.image;
    }

    private Object getBackdrop() {
        return backdrop;
    }

    private boolean hasExtendedMode() {
        return false;
    }

    private void loadFontData() {
    }

    private void prepareMenus() {
    }

    // The pause menu that state 7 shows over the screen it interrupted: Continue while
    // showResume is set, and Main Menu.
    private Board createSubBoard(int id) {
        addRow(id, -2, textFor(7, helpText, 0), -2, -1, chooseCommand, backCommand);
        if (GameCanvas.showResume) {
            addRow(id, 0, textFor(60, labelNames, 1), null, -1);
        }
        addRow(id, 1, textFor(72, labelNames, 1), null, -1);
        return build();
    }

    // Continue pops the pause back to the screen under it; Main Menu leaves that screen too.
    private void onGameItemEvent(Board item, int command) {
        if (item.getSelection() == 0) {
            getRemaining();
            return;
        }
        screenStackTop--;
        changeScreen(3);
    }

    // The pause menu's Back key returns to the screen under it.
    private void handleResult(int command, Object data) {
        getRemaining();
    }

    private boolean hasPendingDialog() {
        return false;
    }

    private boolean isInGame() {
        return particleEmitter != null;
    }

    private boolean isGameActive() {
        return false;
    }

    private void flushImages() {
    }

    private void releaseLevel() {
        bonusReady = false;
    }

    private void resetView() {
    }

    private void setMode(int mode) {
    }

    // Signed in to the carrier's server (not offline): a level's end then offers the score submit.
    public final void setOfflineMode(boolean off) {
        signedIn = !off;
    }

    private boolean isLocked() {
        return isTrial();
    }

    // True for the middle block of a row: pushed, it comes out at the far end, and its push
    // never turns the view round.
    private boolean scrollDown() {
        return activeLane == 1;
    }

    // Projects the tower for the view; a block being pushed or pulled stays at its marker.
    private void layoutSprites() {
        updateBoardCells();
        processMove();
    }

    // Lays the tower out again and moves the hand with it.
    private void refreshBoard() {
        int phase = gamePhase;
        layoutSprites();
        if (phase != 5 && phase != 6 && phase != 14) {
            refreshState();
        }
    }

    // Each push earns the player points for the level.
    private void advanceTurn() {
        players[currentPlayer].step += 10;
    }

    // A push (delta 1) or a pull back (-1) by one step: pushStep is how far along the block,
    // away from the hand at its end, and stepTimer the frames phase 14 shows it in.
    private void applyTurnDelta(int delta) {
        // With handOffsetZ above 0 the direction flips, so a push with delta 1 gives -STEP_UNITS.
        pushStep = (handOffsetZ > 0 ? -delta : delta) * Board.STEP_UNITS;
        stepTimer = 2;
    }

    // How many push steps the block is from its place once the step under way (pushStep) is made.
    private int countPieces() {
        // The whole push steps between the block centre, after the step under way, and its lane
        // marker.
        int moved = getLeftSprite().posZ + (pushStep << 16) - worldMarkers[rowParity][activeLane].posZ;
        return Math.abs(moved) / (Board.STEP_UNITS << 16);
    }

    // The first lane of a row that holds a block.
    private int firstFreeColumn(int row) {
        for (int c = 0; c < 3; c++) {
            if (!board.rows[row].cells[c].isEmpty()) {
                return c;
            }
        }
        return 0;
    }

    // Past the end of a row the view turns a quarter round (4 of its 16 steps) the way of step.
    private void pushEdge(int step) {
        direction = step;
        turnStepsLeft = 4;
        setIndex(step);
    }

    private boolean canSubmitScores() {
        return getSubmitId() != -1;
    }

    // The game's id on the carrier's server, from the JAD; -1 when it has none.
    private int getSubmitId() {
        String id = BaseMidlet.instance.getAppProperty("Game-ID");
        return id != null ? Integer.parseInt(id.trim()) : -1;
    }

    private Board history;

    private Board getHistory() {
        return history;
    }

    // The final score when the game ends; the server's reply is shown on D29. The player's name
    // goes with it, since the server keeps no session after the sign-in.
    private void requestContent(int score) {
        getClient().queueSubmitAction(getSubmitId(), score + "|" + new String(getName()), getListener());
    }

    // The score after a level, under the player's name; D43 or D44 tells how it went.
    private void submitScore(int score) {
        getClient().queueSubmitScore(getSubmitId(), score + "|" + new String(getName()), getListener());
    }

    // Stops the worker, so that the reply of the request it runs is dropped; the next request
    // starts a new one.
    private void cancelRequest() {
        getClient().stop();
        client = null;
    }

    // A reply is handed on only while the wait dialog (D22) waits for that kind of request.
    private boolean isWaiting(int mode) {
        return currentDialog == 22 && waitRequest == mode;
    }

    /**
     * A sent rating (request 30) shows dialog 31 with the chosen row.
     */
    public final void onCheckOk(int requestId, int statusId) {
        if (isWaiting(30)) {
            showDialog(31);
        }
    }

    // Fetching the account name: 0 means the server knows no name for this phone, so the player
    // may log in; a failure shows the dialog the wait was started with.
    public final void onStatusCode(int requestId, int code) {
        if (isWaiting(23)) {
            showDialog(code == 0 ? 24 : waitReturnDialog);
        }
    }

    /**
     * A failed list request (3) shows dialog 38.
     */
    public final void onRecommendFailed(int requestId) {
        if (isWaiting(3)) {
            showDialog(38);
        }
    }

    public final void onCheckFailed(int requestId) {
        if (isWaiting(30)) {
            showDialog(32);
        }
    }

    public final void onNotFound(int requestId) {
        if (isWaiting(34)) {
            showDialog(33);
        }
    }

    /**
     * Positive results show dialog 43, others 44.
     */
    public final void onScoreSaved(int requestId, int result, String message) {
        if (isWaiting(42)) {
            setStatus(result, message);
            showDialog(result > 0 ? 43 : 44);
        }
    }

    public final void onScoreResult(int requestId, int result, String message) {
        if (isWaiting(42)) {
            setStatus(result, message);
            showDialog(29);
        }
    }

    public final void onGameResult(int requestId, Board game, String fileName, int slot) {
        if (isWaiting(34)) {
            history = game;
            showDialog(34);
        }
    }

    public final void onError(int requestId) {
        if (isWaiting(42)) {
            setStatus(-1, null);
            showDialog(44);
        }
    }

    /**
     * An empty list shows dialog 36, otherwise dialog 37 with the names.
     */
    public final void onListResult(int requestId, Vector items) {
        if (isWaiting(3)) {
            GameBoardRenderer.operatorList = items;
            showDialog(items.size() > 0 ? 37 : 36);
        }
    }

    public final void onStatusResult(int requestId, String message, int code) {
        if (isWaiting(25) || isWaiting(26)) {
            setStatus(code, message);
            showDialog(27);
        }
    }

    /**
     * The fetched name is stored and the session counts as signed in.
     */
    public final void onTextResult(int requestId, String text) {
        if (isWaiting(23)) {
            setPlayerName(text.toCharArray());
            setOfflineMode(false);
            showDialog(23);
        }
    }

    public final void onPairResult(int requestId, String key, String value) {
        if (isWaiting(25) || isWaiting(26)) {
            setPlayerName(value.toCharArray());
            setOfflineMode(false);
            showDialog(23);
        }
    }
}
