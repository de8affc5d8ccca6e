package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

public final class GameScreen extends PopupCanvas implements ResultListener, Runnable {
	private static Random rng;
	protected boolean cheatArmed;
	protected int stepCount;
	protected boolean resultReady;
	protected boolean paused;
	private int lastValue;
	private int[] highScores;
	private int scrollOffset;
	private int bounceBase;
	private int savedValue;
	private int extraValue;
	private int fuel;
	private int delay;
	private int health;
	private int stepTimer;
	private int tickCount;
	private int direction;
	private int speedSetting;
	private int loadIndex;
	private int[] cursorPath;
	private int cursorY;
	private char[][] highScoreNames;
	private int bonusTotal;
	private int loadTimer;
	private boolean movingDown;
	private char[][] labelNames;
	private int menuIndex;
	private Image lockIcon;
	private Image awardsBackground;
	private char[][] helpText;
	private Board font;
	private Image icon;
	private int pageNumber;
	private Object fontSmall;
	private Object backCommand;
	private Object buttonB;
	private boolean catalogAvailable;
	private Object backLabel;
	private boolean compact2;
	private Object backAction;
	private int creditIndex;
	private Object fontItalic;
	private Object cancelLabel;
	private boolean moveActive;
	private Object altLabel;
	private Board[][] blockGrid;
	private int frameIndex;
	private int activeIndex;
	private int bounceTimer;
	private Object fontMenu;
	private int bounceCount;
	private Object detailCommand;
	private int bounceCenter;
	private Object contextObj;
	private char[] labelA;
	private int bounceOffset;
	private char[] labelB;
	private int bottomOffset;
	private int bouncePos;
	private int bulletCount;
	private Image backgroundImage;
	private int bulletY;
	private char[] hudText;
	private char[] hudLabel;
	private char[] labelC2;
	private int[] bounceIntervals;
	private int[] bounceSpeeds;
	private boolean needsReset;
	private boolean dropLocked2;
	private boolean confirmed;
	private int dropRate;
	private int dropDistance;
	private int dropStartY;
	private int stepY;
	private int stepX;
	private int slideStep;
	public int pageSize;
	public int animTimer;
	public int currentSpeed;
	public int activeColumn;
	public int activeRow;
	public Board[] items2;
	public int dropColumn;
	public boolean dropEnabled;
	public Board activeSprite;
	public Board[][] boardCells;
	public Board board;
	public Board currentBlock;
	public int cursorIndex;
	public Board inputPanel;
	public int bonusCount;
	public int gameState;
	public boolean hasMovedOnce;
	public int subState;
	public int dirChoice = 0;
	public int cursorTurn;
	public int cursorY3;
	public int moveMode;
	public boolean[] awardFlags;
	public int hitCounter;
	public boolean bonusReady;
	char[] textBuffer;
	int activePlayer;

	/**
	 * Per-frame update. Runs the queued loading steps, then dispatches on the current menu type.
	 * Any exception thrown during the frame is swallowed, so a failure skips the rest of that
	 * frame but never stops the loop.
	 */
	public final void updateFrame(int dt) {
		try {
			// bonusTotal counts loading steps still queued. Once it reaches zero or below, only
			// loadTimer is reset and no loading work runs.
			if (bonusTotal <= 0) {
				loadTimer = 0;
			} else {
				// The 100 ms budget is measured from this timestamp, so each frame does at least
				// one step and then stops once 100 ms have passed. This keeps long loads from
				// freezing the screen.
				long currentTime = System.currentTimeMillis();
				// run queued loading steps until the queue is empty or 100 ms have passed
				while (true) {
					// cursorPath lists step ids in order and cursorY is the position of the next
					// step. The ids 0-13 are handled below, and any other id falls through to
					// default and does nothing.
					int step = cursorPath[cursorY];
					switch (step) {
					case 0:
						helpText = loadText(0);
						break;
					case 1: {
						MIDlet midlet = BaseMidlet.instance;
						String line = midlet.getAppProperty("MIDlet-Version");
						// Missing manifest properties fall back to placeholder text, so the HUD
						// labels are never null.
						hudText = ((line != null) ? line.toCharArray() : "?.?.?".toCharArray());
						line = midlet.getAppProperty("MIDlet-Vendor");
						hudLabel = ((line != null) ? line.toCharArray() : "??".toCharArray());
						line = midlet.getAppProperty("MIDlet-Name");
						labelC2 = ((line != null) ? line.toCharArray() : "??".toCharArray());
						// The random generator is seeded from the clock here. Anything that uses
						// rng before step 1 has run would find it unset.
						GameScreen.rng = new Random(System.currentTimeMillis());
						backgroundImage = Board.loadImage("/splash.png");
						setBackground(new Board("/bgstrip.png"));
						lockIcon = Board.loadImage("/tower.png");
						awardsBackground = Board.loadImage("/awardsbgimage.png");
						selectionBox = new Board(false, false, false, false, false, false, false, false);
						selectedSlot = -1;
						nameBuffer = new short[40];
						setSoundOn(false);
						// registerKey is given "#"-prefixed codes here and again in step 5.
						registerKey("#3000");
						setHighlight(-1);
						setFocus(-1);
						setSavedOption(-1);

						// keypad letters used for text input
						this.inputText = new char[0];
						this.inputBackup = new char[0];
						this.lastKey = -1;
						this.maxNameLength = 10;
						this.keyTimeout = 15;
						this.digitChars = "0123456789".toCharArray();
						// Index i holds the letters on keypad key i. Index 10 is null, so that key
						// produces no character, and index 11 gives "_".
						this.keypadChars = new char[][] {
								"0".toCharArray(), "1".toCharArray(), "abc2".toCharArray(), "def3".toCharArray(), "ghi4".toCharArray(),
								"jkl5".toCharArray(), "mno6".toCharArray(), "pqrs7".toCharArray(), "tuv8".toCharArray(),
								"wxyz9".toCharArray(), null, "_".toCharArray()
						};
						// This overrides the 15 set a few lines above, so 8 is the value that
						// takes effect.
						this.keyTimeout = 8;

						highScoreNames = new char[10][];
						highScores = new int[10];
						// If countItems() returns 0, the ten default scores and names replace the
						// empty arrays. Scores stay in descending order, from 93500 at index 0
						// down to 18600 at index 9.
						if (countItems() == 0) {
							highScores = new int[] { 93500, 85000, 75900, 68100, 50450, 49650, 42800, 30250, 21400, 18600 };
							highScoreNames = new char[][] { "Alex".toCharArray(), "Bea".toCharArray(), "Cal".toCharArray(), "Dot".toCharArray(), "Eli".toCharArray(), "Fay".toCharArray(), "Gus".toCharArray(), "Hal".toCharArray(), "Ivy".toCharArray(),
									"Jo".toCharArray() };
						}
						break;
					}
					case 2:
					case 4:
						// Steps 2 and 4 share one case. Step 2 only reads manifest flags, while
						// step 4 loads text table 1.
						if (step == 2) {
							catalogAvailable = (BaseMidlet.instance.getAppProperty("UNITYGAMECATALOGURL") != null);
							compact2 = (BaseMidlet.instance.getAppProperty("Content-Folder") != null);
							pageNumber = 10;
							break;
						}
						labelNames = loadText(1);
						break;
					case 3: {
						// The array holds flat pairs of (path, MIME type), so there are 14 entries
						// for 7 players. Slot i>>1 belongs to pair i. For example, "/collapse.mid"
						// at index 4 goes to player slot 2.
						String[] soundFiles = { "/menu.mid", "audio/midi", "", "audio/midi", "/collapse.mid", "audio/midi", "/envmusic1.mid", "audio/midi", "/envmusic2.mid", "audio/midi", "/envmusic3.mid", "audio/midi", "/chime.mid", "audio/midi" };
						sounds = new Player[soundFiles.length >> 1];
						currentSound = -1;
						soundLock = new Object();
						int size = soundFiles.length;
						for (int i = 0; i < size - 1; i += 2) {
							// This compares references, not string contents, so it only skips the
							// "" literal written in this array. Slot 1 keeps a null player.
							if (soundFiles[i] != "") {
								// Players that already exist are left alone, so running this step
								// again does not recreate them.
								if (sounds[i >> 1] == null) {
									createPlayer(soundFiles[i], soundFiles[i + 1], i >> 1);
								}
							}
						}
						break;
					}
					case 5:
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
						// Step 5 registers the extra key codes before it loads its resource. The
						// "#4289" code is registered only when hasExtendedMode() is true.
						loadResource(step);
						break;
					case 6:
					case 12:
						loadResource(step);
						break;
					case 7:
						prepareMenus();
						break;
					case 8: {
						byte[] array = GameCanvas.readRecord("a");
						// A missing record "a" leaves the default high scores in place. A corrupt
						// record is dropped by the empty catch, and the stream is still closed by
						// the finally block.
						if (array != null) {
							DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(array));
							try {
								try {
									readHighScores(dataInputStream);
								} finally {
									dataInputStream.close();
								}
							} catch (Exception exception) {
							}
						}
						// dataLoaded is set even when the record is absent or unreadable.
						// restoreState() runs only when needsReset is set.
						dataLoaded = true;
						if (needsReset) {
							restoreState();
						}
						break;
					}
					case 9: {
						byte[] array = GameCanvas.readRecord("b");
						if (array != null) {
							DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(array));
							try {
								try {
									// Settings are applied only when the stored version string
									// matches the running MIDlet-Version. A record from another
									// version, or a missing property that throws here, leaves the
									// current settings unchanged.
									if (BaseMidlet.instance.getAppProperty("MIDlet-Version").equals(dataInputStream.readUTF())) {
										setSoundOn(dataInputStream.readBoolean());
										PopupCanvas.vibrationOn = dataInputStream.readBoolean();
										PopupCanvas.animationsOn = dataInputStream.readBoolean();
										// The fields are read in a fixed order: version, sound,
										// vibration, animations, option. The code that writes this
										// record has to use the same order.
										setSavedOption(dataInputStream.readInt());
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
						// cursorPath.
						fontSmall = getText(18, helpText, 0);
						backCommand = getText(19, helpText, 0);
						buttonB = getText(22, helpText, 0);
						backLabel = getText(16, helpText, 0);
						backAction = getText(17, helpText, 0);
						fontItalic = getText(20, helpText, 0);
						cancelLabel = getText(23, helpText, 0);
						altLabel = getText(21, helpText, 0);
						fontMenu = getText(24, helpText, 0);
						detailCommand = getText(26, helpText, 0);
						contextObj = getText(0, helpText, 0);
						labelA = getText(35, helpText, 0);
						labelB = getText(36, helpText, 0);
						break;
					case 11: {
						loadFontData();
						// The font size is 72, and the same value is used in both Board(72, false)
						// calls below. It is stored in slot 3 of the font info before that info is
						// added to the shared cache.
						int[] sizes = new int[1];
						sizes[0] = 72;
						// The cache is created lazily, so repeated loads add to a single shared
						// Vector.
						if (Board.fontCache == null) {
							Board.fontCache = new Vector();
						}
						Object[] fontInfo = Board.loadFontInfo("/PROPORTIONAL_PLAIN_SMALL");
						fontInfo[3] = sizes;
						Board.fontCache.addElement(fontInfo);
						hudFont = new Board(72, false);
						font = new Board(72, false);
						break;
					}
					case 13:
						loadResource(step);
						break;
					default:
						break;
					}
					// The index wraps modulo the path length. When the countdown reaches zero, the
					// path is dropped and the loop exits, whatever time is left in the budget.
					cursorY = (cursorY + 1) % cursorPath.length;
					if (--bonusTotal <= 0) {
						bonusTotal = 0;
						cursorPath = null;
						break;
					}
					// The time check comes after the step finishes, so one slow step can run past
					// 100 ms.
					if (System.currentTimeMillis() - currentTime >= 100) {
						break;
					}
				}
			}
			processSound();

			switch (getMenuType()) {
			case 0:
				awardFlags = new boolean[20];
				super.menuLines = new char[5][];
				if (icon == null) {
					icon = Board.loadImage("/iplay.png");
				}
				// A return of -65536 from computeOffset() is used throughout as the signal that a
				// transition has finished and the next menu can be entered.
				if (computeOffset() == -65536) {
					setMenu(1);
				}
				break;
			case 1:
				// bulletCount adds up the elapsed dt. After 2000 ms the splash moves on to menu 5.
				bulletCount += dt;
				if (computeOffset() == -65536 && bulletCount > 2000) {
					setMenu(5);
				}
				break;
			case 2:
				bonusReady = true;
				if (computeOffset() == -65536 && (isKeyPressed(14) || isKeyPressed(22) || bulletCount > 2000 || isKeyPressed(21))) {
					setMenu(5);
				}
				break;
			case 3:
			case 12:
				if (computeOffset() == -65536) {
					setMenu(5);
				}
				break;
			case 4:
				if (computeOffset() == -65536) {
					setMenu(6);
				}
				break;
			case 5:
			case 6:
			case 7:
			case 14:
			case 15:
			case 16:
				// In intro step 4, key 14 jumps to menu 2. In step 5 the splash image is released
				// once, and the freed memory is collected with gc.
				if (introStep == 4 && isKeyPressed(14)) {
					setMenu(2);
					break;
				}

				if (backgroundImage != null && introStep == 5) {
					backgroundImage = null;
					System.gc();
				}
				updateIntro(dt);
				break;
			case 8: {
				if (moveActive) {
					// The bounce runs one step each time bounceTimer expires. bouncePos swings
					// between 2-delay and 2+delay, and the direction flips before it would leave
					// that range.
					bounceTimer--;
					if (bounceTimer <= 0) {
						int next = bouncePos + bounceBase;
						if (next < 2 - delay || next > 2 + delay) {
							bounceBase = -bounceBase;
						}

						bouncePos += bounceBase;
						animateRange(bounceCenter, bounceOffset, bouncePos, bounceBase, bounceSpeeds[animTimer]);
						animateRange(bottomOffset, bounceCenter, bouncePos, bounceBase, bounceSpeeds[animTimer]);
						bounceTimer = bounceIntervals[animTimer];
						bounceCount--;
						// When the bounce runs out, both ranges are reset to position 2 with zero
						// speed.
						if (bounceCount <= 0) {
							animateRange(bounceCenter, bounceOffset, 2, 0, 0);
							animateRange(bottomOffset, bounceCenter, 2, 0, 0);
							moveActive = false;
						}
					}
				}

				Board emitter = this.currentBlock;
				// While the owner is not in state 18, the emitter spawns and moves particles. In
				// state 18 it runs the row-drop animation further down.
				if (emitter.owner.gameState != 18) {
					emitter.target--;
					if (emitter.target <= 0 && PopupCanvas.animationsOn) {
						// A new particle is spawned only below the per-extent cap. The scan finds
						// the first free slot, and amount counts the active ones.
						if (emitter.amount < GameBoardRenderer.maxParticles[emitter.extent]) {
							int k = 0;
							emitter.amount++;
							for (; k < GameBoardRenderer.maxParticles[emitter.extent] && emitter.active[k]; k++) {
							}
							emitter.active[k] = true;
							emitter.particles[0][k] = randomBelow(emitter.y - emitter.start) + emitter.start;
							emitter.particles[1][k] = emitter.particles[0][k];
							emitter.particles[2][k] = emitter.x;
							emitter.particles[4][k] = randomBelow(GameBoardRenderer.maxSpeed[emitter.extent] - GameBoardRenderer.minSpeed[emitter.extent]) + GameBoardRenderer.minSpeed[emitter.extent];
							emitter.particles[3][k] = randomBelow(2) != 0 ? 1 : -1;
							// This overwrites the ±1 sway written on the line above, so only
							// swayStep or -1 is kept.
							emitter.particles[3][k] = randomBelow(2) != 0 ? GameBoardRenderer.swayStep[emitter.extent] : -1;
							// The sway countdown is in the range 2 up to swayDelay-1. This assumes
							// swayDelay is greater than 2, because randomBelow is given
							// swayDelay-2.
							emitter.particles[5][k] = randomBelow(GameBoardRenderer.swayDelay[emitter.extent] - 2) + 2;
							if (emitter.particles[3][k] > 0) {
								emitter.particles[6][k] = GameBoardRenderer.frameCount[emitter.extent] - 1;
							}
						}

						emitter.target = randomBelow(GameBoardRenderer.maxSpawnDelay[emitter.extent] - GameBoardRenderer.minSpawnDelay[emitter.extent]) + GameBoardRenderer.minSpawnDelay[emitter.extent];
					}

					emitter.current--;
					if (emitter.current <= 0) {
						for (int i = 0; i < GameBoardRenderer.maxParticles[emitter.extent]; i++) {
							if (!emitter.active[i]) {
								continue;
							}
							emitter.particles[2][i] += emitter.particles[4][i];

							if (GameBoardRenderer.particleSprite != null) {
								int particleY = emitter.particles[2][i];
								Object label = emitter.owner.cancelLabel;
								// A particle whose row passes 128 plus half the sprite height is
								// freed. All 8 attribute rows of the particle are zeroed.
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
								int origin = emitter.particles[0][i];
								int nextX = emitter.particles[1][i] + emitter.particles[3][i];
								int range;
								if (emitter.extent == 2) {
									Object label = emitter.owner.cancelLabel;
									range = 128;
								} else {
									range = GameBoardRenderer.swayRange[emitter.extent];
								}

								// The sway reverses at ±range around the spawn position. Extent 2
								// uses a fixed range of 128.
								if (nextX >= origin + range || nextX <= origin - range) {
									emitter.particles[3][i] = -emitter.particles[3][i];
								}

								emitter.particles[1][i] += emitter.particles[3][i];
								emitter.particles[5][i] = randomBelow(GameBoardRenderer.swayDelay[emitter.extent] - 2) + 2;

								if (GameBoardRenderer.animated[emitter.extent]) {
									emitter.particles[7][i]--;
									if (emitter.particles[7][i] <= 0) {
										emitter.particles[6][i] -= emitter.particles[3][i];
										// The frame index is clamped to [0, frameCount-1] after it
										// is stepped by the sway direction.
										if (emitter.particles[6][i] < 0) {
											emitter.particles[6][i] = 0;
										}

										if (emitter.particles[6][i] >= GameBoardRenderer.frameCount[emitter.extent]) {
											emitter.particles[6][i] = GameBoardRenderer.frameCount[emitter.extent] - 1;
										}

										emitter.particles[7][i] = GameBoardRenderer.frameDelay[emitter.extent];
									}
								}
							}
						}

						emitter.current = 0;
					}
				} else {
					Board ownerBoard = emitter.owner.board;

					emitter.delayTicks--;
					// Every 2 ticks one more row joins the drop, until phase reaches the board
					// extent.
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
						// A row stops once its y equals the target. When the last active row
						// lands, the turn is reset, and the input panel is re-enabled only at
						// level 0.
						if (cell.y == emitter.targets[row]) {
							shift = 0;
							emitter.selection++;
							if (emitter.selection == emitter.phase) {
								emitter.owner.showScreen(3);
								emitter.owner.inputPanel.setEnabled(false);
								emitter.owner.resetTurn();
								if (emitter.owner.level == 0) {
									emitter.owner.inputPanel.setEnabled(true);
								}
							}
						} else if (nextY > emitter.targets[row]) {
							// This clamps so the row stops one pixel below its target instead of
							// overshooting. On the next tick the shift of -1 brings it exactly
							// onto the target.
							shift = cell.y != emitter.targets[row] + 1 ? emitter.targets[row] - cell.y + 1 : -1;
						}

						for (int p = 0; p < 3; p++) {
							ownerBoard.rows[row].cells[p].y += shift;
						}
					}
				}

				if (!isKeyPressed(10)) {
					isKeyPressed(9);
					if (inputPanel.shown && gameState != 18) {
						if (!isKeyPressed(22)) {
							for (int key = 0; key <= 22; key++) {
								if (!isKeyPressed(key)) {
									continue;
								}

								Board panel = this.inputPanel;
								int mapped = key;
								// Keypad digits are mapped to direction codes: 2 to 15, 8 to 16, 4
								// to 17, 6 to 18, and 5 to 14. Only the first pressed key is
								// handled in each frame.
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

								switch (panel.amount) {
								case 30:
									panel.owner.handleMenuKey(mapped);
									if (!panel.owner.menuOpen) {
										panel.dismiss();
									}
									break;
								case 32:
									if (panel.current == mapped) {
										int before = panel.current;
										panel.owner.pressButton(mapped);
										// The panel closes unless the button changed panel.current
										// or was one of the scroll codes 15 and 16.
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
						Board panel = this.inputPanel;
						// posX works as a 0-7 blink counter. Panel type 31 closes by itself after
						// 1000 ms.
						panel.posX = (panel.posX + 1) % 8;
						if (panel.amount == 31 && System.currentTimeMillis() - panel.openedAt > 1000) {
							panel.dismiss();
						}
					} else if (!super.menuOpen) {
						if (canScrollUp()) {
							if (isKeyPressed(22)) {
								pressButton(22);
							}

							if (gameState == 3 || gameState == 6 || gameState == 8 || gameState == 16 || gameState == 12) {
								Board sprite = items2[activeColumn];
								GameScreen screen = Board.activeScreen;

								switch (sprite.phase) {
								case 0:
								case 2:
								case 3:
									sprite.delayTicks--;
									if (sprite.delayTicks <= 0) {
										int key = -1;
										if (sprite.phase == 0) {
											GameScreen game = Board.activeScreen;
											key = sprite.nextKey();
											if (!sprite.manual) {
												for (; key != -1; key = sprite.nextKey()) {
													game.pressButton(key);
												}
											}

											if (key == -1) {
												// The AI goes to phase 5 only when it has no queued
												// key and its row and column already match the
												// target. Otherwise it works out a direction key
												// once, and planned keeps it from planning again.
												if (game.activeRow - sprite.current == 0
														&& sprite.selection == game.sideColumn(sprite.side == 0 ? 1 : 7)) {
													sprite.setPhase(5);
												} else {
													if (!sprite.planned) {
														sprite.planned = true;
														boolean checkLand = Board.activeScreen.checkLand();
														int row = Board.activeScreen.activeRow;
														GameScreen current = Board.activeScreen;
														int column = current.sideColumn(sprite.side != 0 ? 7 : 1);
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
											sprite.start++;
											if (sprite.side > 0) {
												key = GameBoardRenderer.randomKeys[randomBelow(GameBoardRenderer.randomKeys.length)];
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
									// There is a single roll shared by all the tryMove attempts.
									// Side 0 tries 1, then 2, then 3. Side 1 tries 3, then 1, then
									// 2. When every attempt fails, the turn ends.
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
						for (int key = 0; key <= 22; key++) {
							if (!isKeyPressed(key)) {
								continue;
							}

							handleMenuKey(key);
							if (key != 5 && key != 14) {
								break;
							}
							int selected = super.selectedItem;
							if (super.level != 20) {
								// Menu items from 15 onward map to award indices from 0 onward. A
								// flag is set only for an index inside awardFlags, and never at
								// level 20.
								int award = selected - 14 - 1;
								if (!this.inputPanel.shown && award >= 0 && award < awardFlags.length) {
									awardFlags[award] = true;
								}
							}

							if (gameState == 19) {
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

				int state = this.gameState;
				switch (state) {
				case 4:
				case 5:
					// The health countdown paces each rotation step. fuel goes down by 2 per step,
					// and once it reaches 0 the screen moves on to 6 or 3.
					if (health <= 0) {
						if (fuel == 0) {
							if (state == 5) {
								items2[activeColumn].reversed = true;
								showScreen(6);
								if (inputPanel.shown)
									inputPanel.waiting = true;
							} else {
								showScreen(3);
							}

							Board sprite = this.activeSprite;
							if (!sprite.isFilled(0) && sprite.targets[0] == 3)
								for (int i = 0; i < 3; i++)
									sprite.faces[i] = sprite.savedFaces[i];
							inputPanel.update();
						} else {
							fuel -= 2;
							activeSprite.rotate(direction << 1);
							layoutSprites();
							updateCursorView();
						}
						health = 2;
						break;
					}
					health--;
					break;
				case 7: {
					boolean settled = true;
					// The falling cells use 16.16 fixed-point velocity. stepTimer is reset while
					// any cell is still moving, so screen 19 appears 33 still frames after the
					// last cell leaves.
					stepTimer++;
					for (int r = 0; r < board.extent; r++) {
						Board row = board.rows[r];

						for (int c = 0; c < 3; c++) {
							if (!row.cells[c].isEmpty() && row.cells[c].y < Board.screenHeight) {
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
					int nextScreen = 7;
					Board grid = this.board;
					boolean playerTurn = canScrollUp();

					// Placing on the top row grows the board by one row.
					if (grid.target == grid.extent)
						grid.extent++;
					int row = grid.target;
					int column = grid.x;

					boolean placed;
					if (grid.piece != null) {
						boolean fits = true;
						// On the AI turn, the cell is first filled with a test tile. If that
						// leaves the board with no space, the real piece is placed without
						// clearing rows, and the move counts as not placed.
						if (!playerTurn) {
							if (grid.active[column])
								grid.rows[row].setCell(column, Board.highlightTile);
							else
								grid.rows[row].setCell(column, Board.normalTile);
							grid.markRow(row);
							grid.checkRow(row);

							if (!grid.hasSpace()) {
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
							grid.clearRow(row);

							grid.piece = null;

							for (int i = 0; i < 3; i++)
								grid.active[i] = false;

							grid.owner.layoutSprites();
							placed = grid.hasSpace();
						} else {
							placed = false;
						}
					} else {
						placed = true;
					}

					if (grid.rows[grid.target].kind == 3 && grid.owner.level != 0
							&& (grid.extent == 15 || grid.extent == 20 || grid.extent == 25))
						grid.owner.fireEvent(171 + grid.extent / 5 - 2 - 146);

					if (placed || canScrollUp()) {
						prepareTurn(true);
						layoutSprites();
						if (!inputPanel.shown && !dropEnabled) {
							if (bulletY == 0) {
								activeColumn = (activeColumn + 1) % 2;
							} else
								bulletY--;
						}
						if (canScrollUp())
							items2[activeColumn].endTurn(true);

						nextScreen = 3;
						// The speed goes up by half each turn. For example, 8 becomes 12 and then
						// 18.
						animTimer += animTimer >> 1;
						currentSpeed = animTimer;
						startMove();
					}

					showScreen(nextScreen);
					inputPanel.update();
					break;
				}
				case 11:
					items2[activeColumn].think(true);
					refreshBoard();
					break;
				case 13: {
					Board formation = board.piece;
					int y = formation.y;
					int dir = !movingDown ? 1 : 6;
					int newY = dir != 1 ? y + 4 : y - 4;
					int base = board.baseRow;
					// The y limits of the row are found using 9-pixel row steps, scaled into 16.16
					// fixed point and back.
					int minY = boardCells[base][board.x].y + (-9 * (board.target + 1 - base) << 16) >> 16;
					int maxY = boardCells[base][board.x].y + (-9 * (board.target - base) << 16) >> 16;
					if (newY >= minY) {
						if (newY > maxY - 1) {
							newY = maxY - 1;
							if (confirmed) {
								confirmed = false;
								showScreen(9);
								items2[activeColumn].onPlaced(activePlayer, activeRow, true);
							} else {
								showScreen(12);
								inputPanel.update();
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
					stepTimer--;
					if (stepTimer >= 0) {
						if (stepTimer == 0 && scrollOffset != menuIndex)
							scrollOffset += menuIndex - 2 * scrollOffset;
						updateCursorView();
						break;
					}
					scrollOffset = 0;
					showScreen(6);
					break;
				case 15:
					switch (subState) {
					case 0:
						dropRate--;
						if (dropRate <= 0) {
							if (fuel <= 0) {
								if (moveMode == 1 && getLeftSprite().extent != 0) {
									stepTimer = 4;
									slideStep = Board.fixedDiv(0 - getLeftSprite().extent, stepTimer << 16);
								}
								applyDirection(1);
							} else {
								moveCursor(2, false);
								fuel -= 2;
							}
							dropRate = 1;
						}
						break;
					case 1:
						dropRate--;
						if (dropRate <= 0) {
							dropRate = 1;
							if (moveMode == 1 && getLeftSprite().extent != 0) {
								stepTimer--;
								int y = blockGrid[activeIndex][activeRow].y;
								getLeftSprite().setPosition(getLeftSprite().posX, y, getLeftSprite().extent + slideStep);
								getLeftBlock().setPosition(getLeftBlock().posX, y, getLeftBlock().extent + slideStep);
								getRightSprite().setPosition(getRightSprite().posX, y, getRightSprite().extent + slideStep);
								if (stepTimer <= 0) {
									getLeftSprite().setPosition(getLeftSprite().posX, y, 0);
									getLeftBlock().setPosition(getLeftBlock().posX, y, -1048576);
									getRightSprite().setPosition(getRightSprite().posX, y, 1048576);
								}
								refreshBoard();
								moveSprite(board.piece, -18, 0);
							} else {
								if (moveMode != 1) {
									creditIndex = 2;
									applyTurnDelta(-1);
									scrollOffset = menuIndex / 2;
									setTurn(1);
									moveSprite(board.piece, -18, 0);
								} else {
									speedSetting = 16;
									moveCursor(2, false);
									moveSprite(board.piece, -18, 0);
								}
								if (board.piece.x > 96 || board.piece.x < 32) {
									dropDistance = board.piece.y - dropStartY;
									applyDirection(2);
								}
							}
						}
						break;
					case 2:
						dropRate--;
						if (dropRate <= 0) {
							focusCell(activePlayer + 1);
							if (activePlayer >= board.extent + 4) {
								dropRate = 1;
								int target = activeSprite.targets[2];
								int base = board.baseRow;
								int deltaPos = target - activeSprite.targets[base];
								direction = 1;
								fuel = Math.abs(deltaPos);
								// A 16-step ring is assumed: when the gap is more than 8, the
								// rotation goes the other way. For example, a gap of 10 becomes 6
								// steps at direction -1.
								if (deltaPos < 0 && deltaPos < -8 || deltaPos > 0 && deltaPos > 8) {
									direction = -1;
									fuel = 16 - Math.abs(deltaPos);
								}
								applyDirection(5);
							} else {
								layoutSprites();
								dropRate = 1;
							}
						}
						break;
					case 5:
						dropRate--;
						if (dropRate <= 0) {
							if (fuel <= 0) {
								dropRate = 1;
								int base = board.baseRow;
								int targetX = boardCells[base][board.x].posX >> 16;
								int targetY = boardCells[base][board.x].y + (-9 * (board.target + 1 - base) << 16)
										>> 16;
								// The piece reaches its target in 4 equal steps. Integer division
								// can leave it a few pixels short.
								stepX = (targetX - board.piece.x) / 4;
								stepY = (targetY - board.piece.y) / 4;
								stepTimer = 4;
								applyDirection(6);
							} else {
								dropRate = 1;
								activeSprite.setAngle((activeSprite.x - 2 * direction + activeSprite.amount) % activeSprite.amount);
								fuel -= 2;
								refreshBoard();
							}
						}
						break;
					case 6:
						dropRate--;
						if (dropRate <= 0) {
							stepTimer--;
							dropRate = 1;
							board.piece.moveTo(board.piece.x + stepX, board.piece.y + stepY);
							if (stepTimer <= 0) {
								showScreen(8);
								inputPanel.update();
								if (Board.progress >= 100) {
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
					items2[activeColumn].think(true);
					break;
				case 17:
					items2[activeColumn].think(false);
					break;
				case 20: {
					stepTimer--;
					if (stepTimer >= 0 && scrollOffset != 0) {
						moveSprite(board.rows[activePlayer].cells[activeRow], -18, 0);
						updateCursor();
						setTurn(1);
						break;
					}
					scrollOffset = 0;
					int pos = Board.roundFixed(boardCells[2][0].posX) >> 16;
					// Two players share each row of 18 pixels, which is why activePlayer is
					// halved.
					int y = Board.roundFixed(boardCells[2][0].y + ((activePlayer >> 1) * -18 << 16)) >> 16;
					board.place(activePlayer, activeRow, pos, y);
					if (!PopupCanvas.animationsOn) {
						board.commit(dropColumn);
						inputPanel.update();
						if (Board.progress >= 100) {
							fireEvent(31);
						}
					} else {
						stepTimer++;
						applyDirection(0);
						showScreen(15);
					}
					items2[activeColumn].onPlaced(activePlayer, activeRow, false);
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
				if (computeOffset() == -65536) {
					setMenu(8);
					// The reference comparison with "" treats only that literal as a level with no
					// music.
					if (musicEnabled && Board.themeNames[PopupCanvas.levelThemes[super.level]] != "") {
						stopMusic();
						prepareMusic(GameBoardRenderer.musicFiles[PopupCanvas.levelThemes[super.level]], -1);
						playMusic(GameBoardRenderer.musicFiles[PopupCanvas.levelThemes[super.level]], 0);
					}
				}
				break;
			case 13:
				if (computeOffset() == -65536) {
					setMenu(5);
				}
				break;
			case 17:
				if (computeOffset() == -65536) {
					if (!hasMovedOnce) {
						if (cheatArmed && super.level < 20 && canContinue() && !isLocked()) {
							setMenu(16);
							break;
						}
						setMenu(15);
						break;
					}
					hasMovedOnce = false;
					if (super.level <= 18) {
						resumePending = false;
						if (PopupCanvas.levelThemes[super.level] != PopupCanvas.levelThemes[21]) {
							setMenu(11);
							break;
						}
						setMenu(10);
						break;
					}
					setMenu(3);
				}
				break;
			default:
				break;
			}

			System.gc();
		} catch (Exception exception) {
			// a failing frame is skipped
		}
	}
}
