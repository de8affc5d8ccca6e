package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import java.util.Vector;

public final class GameBoardRenderer {
    // The tables the static block reads: each at the offset its call passes, its length first, in
    // the form decodeInts and decodeBytes read; the calls pass the blank the source left in its place.
    private static final String DATA = "\u0023\u0080\u0080\u0080\u0080\u0080\u0080\u0080\u0080\u0080\u0080\u0080\u0080\u0080\u0080\u0080"
            + "\u0080\u0080\u0080\u0000\u0080\u0080\u0001\u0080\u0002\u0080\u0080\u0003\u0003\u0003\u0080\u0004"
            + "\u0005\u0006\u0080\u0080\u0028\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000"
            + "\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000"
            + "\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0003\u0006\u0004"
            + "\u007f\u0003\u0001\u0001\u0005\u0010\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000"
            + "\u0000\u0000\u0000\u0000\u0000\u0000\u0003\u0003\u0002\u0008\u0003\u0004\u0001\u0001\u0003\u0006"
            + "\n\u0010\u0002\u0011\u0012\u0003\u0001\u0001\u0001\u0003\u0006\u0008\u0003\u0003\u0003\u0001"
            + "\u0001\u0010\u0006\u0006\u0006\u0007\u0006\u0006\u0006\u0006\u0006\u0006\u0006\u0007\u0006\u0006"
            + "\u0006\u0006\u0010\u0008\u0008\u0008\u0009\u0008\u0008\u0008\u0008\u0008\u0008\u0008\u0009\u0008"
            + "\u0008\u0008\u0008\u0005\u0081\u0080\u0000\u0001\u0002\u0003\u0008\u0005\u0001\u0010\u0000\u0000"
            + "\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0008\u0001"
            + "\u0003\u0005\u0007\u0009\u000b\r\u000f\u0003\u0003\u0004\u0005\u0006\u0087\u0087\u0087\u0087"
            + "\u0087\u0087\u0010\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000"
            + "\u0000\u0000\u0000\u0006\u001c\u001c\u0018\u0018\u0018\u0018\u0005\u0014\u0014\u0014\u0014\u0014"
            + "\u0003\u0014\u000c\u0003\u0006\u001c\u001c\u0018\u0018\u0018\u0018\u0006\u0000\u0000\u0000\u0000"
            + "\u0000\u0000\u0006\u0000\u0000\u0000\u0000\u0000\u0000\u0006\u0024\u0024\u0020\u0020\u0020\u0020"
            + "\u0010\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000\u0000"
            + "\u0000\u0006\u0087\u0087\u0087\u0087\u0087\u0087";
    public static final int[] moveTable;
    public static final int[] turnTable;
    public static final int[] scoreTable;
    public static final int[] frameCounts;
    public static final int[] itemCounts;
    public static final int[] envMusicSlots;
    public static final int[] backgroundColors;
    public static final boolean[] flags;
    public static final int[] offsetTable;
    public static final int[] stepTable;
    public static final int[] bandEdgeColors;
    public static final int[] stepX;
    public static final int[] stepY;
    public static final int[] stepZ;
    public static final int[] headerTable;
    private static int[] indexMap = decodeInts(190,
            "");
    public static int[][] altOffsets;
    public static int[][] offsets;
    public static int[] pieceOffsetX;
    public static int[] pieceOffsetY;
    public static int[] slotOffsetX;
    public static int[] slotOffsetY;
    public static Board blocksImage;
    public static Board handSprite;
    public static int[] anchorY;
    public static Board computerHandSprite;
    public static int[] anchorX;
    public static int[] dirX;
    public static Board[] powerupImages;
    public static Board hintSprite;
    public static int[][] pairTable;
    public static int[] dirY;
    public static int[] gridRows;
    public static Board pauseSprite;
    public static byte[] awardFrames;
    public static Board arrowsImage;
    public static int[] lineY;
    public static char[] emptyChars = {};
    public static Board navigatorImage;
    public static Image tableImage;
    public static int[] handSrcX;
    public static Board particleSprite;
    public static Board shadowImage;
    public static Board gradientSprite;
    public static int[] rowTable;
    public static Board scrollSprite;
    public static int[] shadeColors;
    public static Board tableSprite;
    public static int[] accentColors;
    public static int[] emptyInts;
    public static int[] sizeTable;
    public static int headerX;
    public static int headerY;
    public static int[] colTable;
    public static Board updownFrame;
    public static int[] tailTable;
    public static Board sidesFrame;
    public static int[] bandColors;
    public static Board cornersFrame;
    public static int[] bandW;
    public static int[][] bandLines;
    public static Board closeImage;
    public static Board awardsImage;
    public static Board levelNumberSprite;
    public static int[] cursorH;
    public static int[] overlaySrcX;
    public static int[] itemSrcX;
    public static int[] overlaySrcY;
    public static int[] handH;
    public static int[] cursorSrcX;
    public static int[] itemSrcY;
    public static int[] itemH;
    public static int[] handW;
    public static int[] cursorW;
    public static int[] overlayW;
    public static int[] overlayDy;
    public static int[] overlayDx;
    public static int[] overlayH;
    public static int[] bandX;
    public static int[] itemW;
    public static int[] markerW;
    public static int[] bandH;
    public static int[] lineX;
    public static int[] markerSrcY;
    public static int[] bandY;
    public static int[] markerH;
    public static int[] cursorSrcY;
    public static int[] markerSrcX;
    public static int[] handSrcY;
    public static int[] sidePoses;
    public static int[] frontPoses;
    public static int[][] stepOffsets;
    public static char[] defaultName = {'P', 'L', 'A', 'Y', 'E', 'R'};
    public static Vector operatorList = new Vector();
    Board view;
    GameScreen screen;
    int[] slotOrder;
    boolean showPieces;

    GameBoardRenderer() {
        initTables();
    }

    static {
        flags = new boolean[]{true, false, false};
        offsetTable = decodeInts(77,
                "");
        stepTable = decodeInts(102,
                "");
        rowTable = decodeInts(163,
                "");
        shadeColors = new int[]{1316552, 1450305, 4199212};
        accentColors = new int[]{55705, 45875, 68150};
        emptyInts = new int[]{};
        sizeTable = decodeInts(125,
                "");
        decodeInts(251, "");
        decodeInts(258, "");
        stepOffsets = new int[][]{decodeInts(244,
                ""),
                decodeInts(227,
                "")};
        frontPoses = decodeInts(146, "");
        sidePoses = decodeInts(129, "");
        gridRows = decodeInts(85,
                "");
        colTable = decodeInts(173,
                "");
        tailTable = decodeInts(234,
                "");
        decodeBytes(0, "");
        int[] glowColors = {7258831, 543832, 10723247};
        bandColors = new int[]{7755072, 16777215, 9011279};
        bandLines = new int[][]{{8614472, 9597276}, {14546685, 12514043}, {8090177, 7169075}};
        bandEdgeColors = new int[]{9597276, 12514043, 7169075};
        stepX = decodeInts(36,
                "");
        stepY = decodeInts(121,
                "");
        stepZ = decodeInts(117,
                "");
        headerTable = decodeInts(240,
                "");
        moveTable = decodeInts(81,
                "");
        turnTable = decodeInts(114,
                "");
        scoreTable = decodeInts(169,
                "");
        frameCounts = decodeInts(106,
                "");
        itemCounts = decodeInts(110,
                "");
        anchorX = decodeInts(272,
                "");
        anchorY = decodeInts(210,
                "");
        dirX = decodeInts(289,
                "");
        dirY = decodeInts(203,
                "");
        pairTable = new int[][]{decodeInts(244,
                ""),
                decodeInts(265,
                "")};
        awardFrames = decodeBytes(0,
                "");
        backgroundColors = new int[]{7708502, 2057596, 8421007};
        envMusicSlots = decodeInts(199,
                "");
    }

    // The char at offset holds the length; each following char is a value, chars above 127 map to negatives.
    public static byte[] decodeBytes(int offset, String data) {
        data = data.length() == 0 ? DATA : data;
        char length = data.charAt(offset++);
        byte[] result = new byte[length];

        for (int i = 0; i < length; ++i) {
            char ch = data.charAt(offset++);
            int value = ch > 127 ? 127 - ch : ch;
            result[i] = (byte) value;
        }

        return result;
    }

    public static int[] decodeInts(int offset, String data) {
        data = data.length() == 0 ? DATA : data;
        char length = data.charAt(offset++);
        int[] result = new int[length];

        for (int i = 0; i < length; ++i) {
            char ch = data.charAt(offset++);
            int value = ch > 127 ? 127 - ch : ch;
            result[i] = value;
        }

        return result;
    }

    public static void freeImages() {
        blocksImage = null;
        particleSprite = null;
        gradientSprite = null;
        scrollSprite = null;
        shadowImage = null;
        tableSprite = null;
        powerupImages = null;
        hintSprite = null;
        arrowsImage = null;
        pauseSprite = null;
        navigatorImage = null;
        handSprite = null;
        computerHandSprite = null;
        levelNumberSprite = null;
        updownFrame = null;
        sidesFrame = null;
        cornersFrame = null;
        closeImage = null;
        awardsImage = null;
        tableImage = null;
    }

    public final void buildImages() {
        if (GameCanvas.backBuffer == null) {
            GameCanvas.backBuffer = Image.createImage(this.screen.getWidth(), this.screen.getHeight());
        }

        if (gradientSprite != null && GameCanvas.backBuffer != null) {
            byte srcX = 0;
            byte srcY = 0;
            int height = gradientSprite.image.getHeight();
            int width = gradientSprite.image.getWidth();
            drawTiled(GameCanvas.backBuffer.getGraphics(), gradientSprite, srcX, srcY, 0, 0, GameCanvas.backBuffer.getWidth(), height, width, height, 0);
            drawTiled(GameCanvas.backBuffer.getGraphics(), gradientSprite, srcX, height / 10 * 9, 0, height, GameCanvas.backBuffer.getWidth(), GameCanvas.backBuffer.getHeight() - height, width, height / 10, 0);
        }

        int footerHeight;
        if (tableImage == null && tableSprite != null) {
            footerHeight = tableSprite.image.getHeight();
            tableImage = Image.createImage(this.screen.getWidth(), footerHeight);
        }

        if (tableSprite != null && tableImage != null) {
            footerHeight = tableSprite.image.getHeight();
            byte srcY = 0;
            byte srcX = 0;
            drawTiled(tableImage.getGraphics(), tableSprite, srcX, srcY, 0, 0, tableImage.getWidth(), tableImage.getHeight(), tableSprite.image.getWidth(), footerHeight, 0);
        }

    }

    // Fills width x height with copies of one tile, clipping the last column and row.
    public static void drawTiled(Graphics g, Board board, int srcX, int srcY, int x, int y, int width, int height, int tileW, int tileH, int anchor) {
        int cols = width / tileW;
        int rows = height / tileH;
        int restW = width % tileW;
        int restH = height % tileH;

        int row;
        int col;
        for (row = 0; row < rows; ++row) {
            for (col = 0; col < cols; ++col) {
                board.drawRegion(g, srcX, srcY, x + col * tileW, y, tileW, tileH);
            }

            if (restW > 0) {
                board.drawRegion(g, srcX, srcY, x + cols * tileW, y, restW, tileH);
            }

            y += tileH;
        }

        if (restH > 0) {
            for (row = 0; row < cols; ++row) {
                board.drawRegion(g, srcX, srcY, x + row * tileW, y, tileW, restH);
            }

            if (restW > 0) {
                board.drawRegion(g, srcX, srcY, x + cols * tileW, y, restW, restH);
            }
        }

    }

    private static int readSpriteRow(Board board, int rowIndex, int reserved) {
        short[] header = board.getShorts();
        int rowStart = 3 + rowIndex * 7;
        short frameStart = header[rowStart + 5];
        short frameCount = header[rowStart + 6];
        byte result = 0;
        int dataOfs = Board.dataOffset(header);
        int i = 0;

        while (i < frameCount) {
            int frame = frameStart + (i << 2);
            int ref = dataOfs + header[frame] * 5;
            short srcX = header[ref + 1];
            short srcY = header[ref + 2];
            short srcW = header[ref + 3];
            short srcH = header[ref + 4];
            short dstX = header[frame + 1];
            short dstY = header[frame + 2];
            if (rowIndex == 0) {
                if (i == 1) {
                    headerX = dstX;
                    headerY = dstY;
                } else if (i >= 2 && i <= 6) {
                    lineX[i - 2] = dstX;
                    lineY[i - 2] = dstY;
                }
            } else {
                bandW[i] = srcW;
                bandH[i] = srcH;
                bandX[i] = srcX;
                bandY[i] = srcY;
            }

            ++i;
        }

        return result;
    }

    public static void initTables() {
        markerSrcX = new int[2];
        markerSrcY = new int[2];
        markerW = new int[2];
        markerH = new int[2];
        cursorSrcX = new int[2];
        cursorSrcY = new int[2];
        cursorW = new int[2];
        cursorH = new int[2];
        itemSrcX = new int[16];
        itemSrcY = new int[16];
        itemW = new int[16];
        itemH = new int[16];
        overlaySrcX = new int[16];
        overlaySrcY = new int[16];
        overlayW = new int[16];
        overlayH = new int[16];
        overlayDx = new int[16];
        overlayDy = new int[16];
        handSrcX = new int[15];
        handSrcY = new int[15];
        handW = new int[15];
        handH = new int[15];
        altOffsets = new int[2][16];
        offsets = new int[2][16];
        pieceOffsetX = new int[2];
        pieceOffsetY = new int[2];
        slotOffsetX = new int[2];
        slotOffsetY = new int[2];
        bandX = new int[5];
        bandY = new int[5];
        bandW = new int[5];
        bandH = new int[5];
        lineX = new int[5];
        lineY = new int[5];
        Board board = Board.create("", "", null);

        nextRow:
        for (int spriteRow = 0; spriteRow < 37; ++spriteRow) {
            short[] header = board.getShorts();
            int rowStart = 3 + spriteRow * 7;
            short frameStart = header[rowStart + 5];
            short frameCount = header[rowStart + 6];
            int dataOfs = Board.dataOffset(header);
            int frameIndex = 0;

            while (true) {
                if (frameIndex >= frameCount) {
                    continue nextRow;
                }

                int frame = frameStart + (frameIndex << 2);
                int ref = dataOfs + header[frame] * 5;
                short srcX = header[ref + 1];
                short srcY = header[ref + 2];
                short srcW = header[ref + 3];
                short srcH = header[ref + 4];
                short dstX = header[frame + 1];
                short dstY = header[frame + 2];
                if (spriteRow < 8) {
                    int index = indexMap[spriteRow];
                    if (frameIndex == 0) {
                        itemSrcX[index] = srcX;
                        itemSrcY[index] = srcY;
                        itemW[index] = srcW;
                        itemH[index] = srcH;
                    }

                    if (frameIndex == 1) {
                        overlaySrcX[index] = srcX;
                        overlaySrcY[index] = srcY;
                        overlayW[index] = srcW;
                        overlayH[index] = srcH;
                        overlayDx[index] = dstX;
                        overlayDy[index] = dstY;
                    }
                } else {
                    int index;
                    if (spriteRow < 21) {
                        if (spriteRow - 8 <= 9) {
                            index = spriteRow - 8;
                        } else {
                            index = spriteRow - 8 + 2;
                        }

                        handSrcX[index] = srcX;
                        handSrcY[index] = srcY;
                        handW[index] = srcW;
                        handH[index] = srcH;
                    } else if (spriteRow < 29) {
                        index = indexMap[spriteRow - 8 - 13];
                        if (frameIndex == 1) {
                            altOffsets[0][index] = dstX;
                            altOffsets[1][index] = dstY;
                        }

                        if (frameIndex == 2) {
                            offsets[0][index] = dstX;
                            offsets[1][index] = dstY;
                        }
                    } else if (spriteRow < 31) {
                        if (frameIndex == 1) {
                            index = spriteRow - 8 - 13;
                            pieceOffsetX[index - 8] = dstX;
                            pieceOffsetY[index - 8] = dstY;
                        }
                    } else if (spriteRow < 33) {
                        if (frameIndex == 1) {
                            index = spriteRow - 8 - 13 - 8;
                            slotOffsetX[index - 2] = dstX;
                            slotOffsetY[index - 2] = dstY;
                        }
                    } else if (spriteRow < 35) {
                        index = spriteRow - 8 - 13 - 8 - 4;
                        markerSrcX[index] = srcX;
                        markerSrcY[index] = srcY;
                        markerW[index] = srcW;
                        markerH[index] = srcH;
                    } else {
                        index = spriteRow - 8 - 13 - 8 - 6;
                        cursorSrcX[index] = srcX;
                        cursorSrcY[index] = srcY;
                        cursorW[index] = srcW;
                        cursorH[index] = srcH;
                    }
                }

                ++frameIndex;
            }
        }

        board = Board.create("", "", null);
        readSpriteRow(board, 0, 0);
        readSpriteRow(board, 1, 0);
        System.gc();
    }

    private void drawHand(Graphics g) {
        Board sprite = handSprite;
        if (this.screen.canScrollUp() && computerHandSprite != null) {
            sprite = computerHandSprite;
        }

        if (handSprite != null) {
            int anchorDx = 0;
            int anchorDy = 0;
            int offsetX = 0;
            int mode = this.screen.gamePhase;
            int offsetY = 0;
            int type;
            if (this.screen.gamePhase != 15 && this.screen.gamePhase != 17) {
                type = this.view.x;
            } else {
                type = this.view.headings[2];
            }

            int offsetIndex;
            if (type == 3) {
                offsetIndex = 0;
            } else {
                offsetIndex = 1;
            }

            switch (this.screen.poseIndex) {
            case 0:
            case 1:
                offsetX = dirX[this.screen.poseIndex];
                offsetY = dirY[this.screen.poseIndex];
                break;
            case 2:
            case 3:
                offsetX = pieceOffsetX[offsetIndex];
                offsetY = pieceOffsetY[offsetIndex];
                anchorDx = 20 - anchorX[type];
                anchorDy = 12 - anchorY[type];
                break;
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
                anchorDx = 20 - anchorX[type];
                anchorDy = 12 - anchorY[type];
                if (this.screen.handSide == 2) {
                    offsetX = altOffsets[0][type];
                    offsetY = altOffsets[1][type];
                } else {
                    offsetX = offsets[0][type];
                    offsetY = offsets[1][type];
                }
                break;
            case 13:
            case 14:
                anchorDx = 20 - anchorX[type];
                anchorDy = 12 - anchorY[type];
                if (this.screen.poseIndex == 13) {
                    offsetX = slotOffsetX[0];
                    offsetY = slotOffsetY[0];
                } else {
                    offsetX = slotOffsetX[1];
                    offsetY = slotOffsetY[1];
                }
                break;
            default:
                break;
            }

            if (mode != 8 && mode != 13 && mode != 12) {
                sprite.drawRegion(g, handSrcX[this.screen.poseIndex], handSrcY[this.screen.poseIndex], this.screen.handX - anchorDx + offsetX, this.screen.handY - anchorDy + offsetY, handW[this.screen.poseIndex], handH[this.screen.poseIndex]);
            } else {
                sprite.drawRegion(g, handSrcX[this.screen.poseIndex], handSrcY[this.screen.poseIndex], this.screen.board.piece.x - anchorDx + offsetX, this.screen.board.piece.y - anchorDy + offsetY, handW[this.screen.poseIndex], handH[this.screen.poseIndex]);
            }

        }
    }

    private final void drawHeldBlock(Graphics g) {
        int player = this.screen.board.targetParity;
        int type;
        if (this.screen.gamePhase != 15 && this.screen.gamePhase != 17) {
            type = this.view.headings[player];
        } else {
            type = this.view.headings[2];
        }

        int anchorDx = 20 - anchorX[type];
        int anchorDy = 12 - anchorY[type];
        if (this.screen.gamePhase != 17 && this.screen.gamePhase != 15) {
            int cursorY = (this.screen.screenMarkers[player][this.screen.board.x].posY >> 16) + -9 * (this.screen.board.target - 1 - player);
            if (type == 3) {
                blocksImage.drawRegion(g, cursorSrcX[1], cursorSrcY[1], this.screen.board.piece.x - anchorDx, cursorY - anchorDy, cursorW[1], cursorH[1]);
            } else {
                blocksImage.drawRegion(g, cursorSrcX[0], cursorSrcY[0], this.screen.board.piece.x - anchorDx, cursorY - anchorDy, cursorW[0], cursorH[0]);
            }
        }

        blocksImage.drawRegion(g, itemSrcX[type], itemSrcY[type], this.screen.board.piece.x - anchorDx, this.screen.board.piece.y - anchorDy, itemW[type], itemH[type]);
        if (this.screen.board.piece.overlay != 0) {
            int srcX = overlaySrcX[type];
            int srcY = overlaySrcY[type];
            int w = overlayW[type];
            int h = overlayH[type];
            int dx = overlayDx[type];
            int dy = overlayDy[type];
            Board overlay = powerupImages[this.screen.board.piece.overlay - 1];
            if (overlay != null) {
                overlay.drawRegion(g, srcX, srcY, this.screen.board.piece.x - anchorDx + dx, this.screen.board.piece.y - anchorDy + dy, w, h);
            }
        }

    }

    final void paintScreen(Graphics g) {
        int state = this.screen.getState();
        int gamePhase = this.screen.gamePhase;
        if (state == 1) {
            g.setColor(backgroundColors[PopupCanvas.envIndexByLevel[this.screen.currentLevel]]);
            g.fillRect(0, 0, this.screen.getWidth(), this.screen.getHeight());
            g.setClip(0, this.screen.viewTop, this.screen.getWidth(), this.screen.clipHeight);

            if (GameCanvas.backBuffer != null) {
                g.drawImage(GameCanvas.backBuffer, 0, 0, 20);
            }

            if (scrollSprite != null) {
                int scrollX = this.screen.particleEmitter.scrollX;
                drawTiled(g, scrollSprite, 0, 0, scrollX, this.screen.particleEmitter.slot, this.screen.getWidth(), scrollSprite.image.getHeight(), scrollSprite.image.getWidth(), scrollSprite.image.getHeight(), 0);
                if (scrollX > 0) {
                    scrollSprite.drawRegion(g, scrollSprite.image.getWidth() - scrollX, 0, 0, this.screen.particleEmitter.slot, scrollX, scrollSprite.image.getHeight());
                } else {
                    int wrap = -scrollX;
                    scrollSprite.drawRegion(g, 0, 0, 0 + this.screen.getWidth() - wrap, this.screen.particleEmitter.slot, wrap, scrollSprite.image.getHeight());
                }
            }

            if (tableImage == null) {
                int bandTop = this.screen.board.scrollPos - 9;
                g.setColor(bandColors[PopupCanvas.envIndexByLevel[this.screen.currentLevel]]);
                g.fillRect(0, bandTop, 128, 128 - bandTop);

                int line;
                for (line = 0; line < bandLines[PopupCanvas.envIndexByLevel[this.screen.currentLevel]].length; ++line) {
                    g.setColor(bandLines[PopupCanvas.envIndexByLevel[this.screen.currentLevel]][line]);
                    g.fillRect(0, bandTop + line + 1, 128, 1);
                }

                g.setColor(bandEdgeColors[PopupCanvas.envIndexByLevel[this.screen.currentLevel]]);
                g.fillRect(0, bandTop + line + 2, 128, 1);
                g.fillRect(0, bandTop + line + 9, 128, 1);
            } else {
                g.drawImage(tableImage, this.screen.getWidth() >> 1, this.screen.board.scrollPos, 3);
            }

            if (shadowImage != null) {
                shadowImage.draw(g, this.screen.getWidth() >> 1, this.screen.board.scrollPos, 3);
            }

            if (this.showPieces) {
                int mode = this.screen.gamePhase;
                // true until the piece being placed has been drawn
                boolean pending = this.screen.board.piece != null && mode != 7 && mode != 2 && mode != 19;
                int count = this.screen.board.extent;

                for (int blockIndex = 0; blockIndex < count; ++blockIndex) {
                    int side = blockIndex & 1;
                    int baseType = this.view.headings[side];
                    for (int k = 0; k < 3; ++k) {
                        this.slotOrder[k] = k;
                    }

                    if (!this.view.isFirstLaneFarthest(side)) {
                        this.slotOrder[0] = 2;
                        this.slotOrder[2] = 0;
                    }

                    int k = 0;
                    int[] order = this.slotOrder;
                    Board block = this.screen.board.rows[blockIndex];

                    for (; k < 3; ++k) {
                        if (!block.cells[order[k]].isEmpty()) {
                            int type;
                            if (this.screen.gamePhase == 6) {
                                if (this.screen.gripMode == 1) {
                                    if (block.slot == this.screen.activeTowerRow) {
                                        if (this.screen.activeLane == order[k]) {
                                            type = this.view.x;
                                        } else {
                                            type = baseType;
                                        }
                                    } else {
                                        type = baseType;
                                    }
                                } else {
                                    type = baseType;
                                }
                            } else {
                                type = baseType;
                            }

                            int offsetX = block.offsetX;
                            int anchorDx = 20 - anchorX[type];
                            int anchorDy = 12 - anchorY[type];
                            blocksImage.drawRegion(g, itemSrcX[type], itemSrcY[type], block.cells[order[k]].x - anchorDx + offsetX, block.cells[order[k]].y - anchorDy, itemW[type], itemH[type]);
                            if (block.cells[order[k]].overlay != 0) {
                                int srcX = overlaySrcX[type];
                                int srcY = overlaySrcY[type];
                                int w = overlayW[type];
                                int h = overlayH[type];
                                int dx = overlayDx[type];
                                int dy = overlayDy[type];
                                Board overlay = powerupImages[block.cells[order[k]].overlay - 1];
                                if (overlay != null) {
                                    overlay.drawRegion(g, srcX, srcY, block.cells[order[k]].x - anchorDx + offsetX + dx, block.cells[order[k]].y - anchorDy + dy, w, h);
                                }
                            }

                            if ((this.screen.gamePhase == 3 || mode == 16) && block.slot == this.screen.activeTowerRow && this.screen.activeLane == order[k]) {
                                int markerDy = 4;
                                int markerIndex = 1;
                                int markerDx = 0;
                                if (baseType % 16 == 11) {
                                    markerIndex = 0;
                                    markerDy = 5;
                                    markerDx = -1;
                                }

                                blocksImage.drawRegion(g, markerSrcX[markerIndex], markerSrcY[markerIndex], block.cells[order[k]].x - (20 - markerDx) + offsetX, block.cells[order[k]].y - (12 - markerDy), markerW[markerIndex], markerH[markerIndex]);
                            }

                            int nowMode = this.screen.gamePhase;
                            boolean selected = block.slot == this.screen.activeTowerRow && this.screen.activeLane == order[k] && (nowMode == 6 || nowMode == 16 || nowMode == 3 || nowMode == 11 || nowMode == 14 || nowMode == 20 || nowMode == 8 || nowMode == 13 || nowMode == 12);
                            if (selected) {
                                this.drawHand(g);
                            }
                        } else if (pending && (this.screen.board.target == blockIndex && this.screen.board.x == order[k] && mode != 15 || blockIndex == this.screen.activeTowerRow && this.screen.activeLane == order[k] && (mode == 15 && this.screen.subState == 0 || mode == 17 && this.screen.players[this.screen.currentPlayer].count != 9))) {
                            this.drawHeldBlock(g);
                            if (mode != 15 && mode != 17 && mode != 9) {
                                this.drawHand(g);
                            }
                            pending = false;
                        }
                    }
                }

                if (pending && (this.screen.board.target == this.screen.board.extent || mode == 15)) {
                    this.drawHeldBlock(g);
                    if (mode != 15 && mode != 17 && mode != 9) {
                        this.drawHand(g);
                    }
                }
            }

            Board block = this.screen.particleEmitter;
            Board sprite = particleSprite;
            int spriteHeight = sprite != null ? sprite.image.getHeight() : 0;
            g.setColor(12170174);

            for (int i = 0; sprite != null && i < itemCounts[block.extent]; ++i) {
                if (block.active[i]) {
                    int x = block.particles[1][i] - (sprite.image.getWidth() >> 1);
                    int y = block.particles[2][i] - (spriteHeight >> 1);
                    int srcX = sprite.image.getWidth() / frameCounts[block.extent] * block.particles[6][i];
                    if (block.extent < 2) {
                        sprite.drawRegion(g, srcX, 0, x, y, sprite.image.getWidth() / frameCounts[block.extent], spriteHeight);
                    } else {
                        g.drawLine(x + 1, y - 2, x, y + 2);
                    }
                }
            }

            boolean hasLevel;
            if (this.screen.currentLevel < 1) {
                hasLevel = false;
            } else {
                hasLevel = true;
            }

            g.setColor(16777215);
            if (this.screen.gamePhase == 17 && hasLevel || this.screen.players[this.screen.currentPlayer].visible) {
                Board item = this.screen.players[this.screen.currentPlayer];
                char[] valueText = Integer.toString(item.value).toCharArray();
                this.screen.createFont().drawChars(g, valueText, valueText.length, item.textX, item.textY, 33);
            }

            if (hasLevel) {
                int labelY = 18;
                char[] label = this.screen.buildLabel(false);
                if (levelNumberSprite != null) {
                    int labelX = 128 - (this.screen.createFont().charsWidth(label, label.length) >> 1) - 1;
                    levelNumberSprite.draw(g, labelX, 18, 17);
                    labelY = 18 + levelNumberSprite.image.getHeight();
                }

                this.screen.createFont().drawChars(g, label, label.length, 127, labelY, 24);
            }

            int textY = 18;
            boolean inLevel;
            if (this.screen.currentLevel >= 1 && this.screen.currentLevel <= 18) {
                inLevel = true;
            } else {
                inLevel = false;
            }

            if (inLevel) {
                char[] name = this.screen.levelNumberText;
                char[] pageText = this.screen.textFor(188, this.screen.getPageLines(), 2);
                this.screen.createFont().drawChars(g, pageText, pageText.length, 1, 18, 20);
                int nameY = 18 + this.screen.createFont().getLineHeight();
                this.screen.createFont().drawChars(g, name, name.length, 1, nameY, 20);
                textY = nameY + this.screen.createFont().getLineHeight();
            }

            if (hasLevel) {
                char[] totalText = Integer.toString(this.screen.players[0].score).toCharArray();
                this.screen.createFont().drawChars(g, totalText, totalText.length, 1, textY, 20);
            }

            char[] title = (char[]) this.screen.leftLabel;
            char[] hint = (char[]) this.screen.rightLabel;
            this.screen.paintSoftKeys(g, title, hint);
            Board screenBoard = this.screen.board;
            int player = this.screen.activeTowerRow;
            int row = this.screen.activeLane;
            boolean canHint;
            if (screenBoard.rows[player].cells[row].overlay == 3) {
                canHint = false;
            } else {
                canHint = true;
            }

            if (!this.screen.canScrollUp() && !this.screen.active && (gamePhase == 3 || gamePhase == 11 || gamePhase == 16 || gamePhase == 8) && canHint
                    && (!this.screen.lessonPanel.visible || this.screen.lessonPanel.visible && this.screen.lessonPanel.ready && this.screen.lessonPanel.stage < 4)) {
                if (hintSprite == null) {
                    char[] helpText = this.screen.textFor(50, this.screen.getHelpText(), 0);
                    this.screen.createFont().drawChars(g, helpText, helpText.length, 0, 128 - this.screen.createFont().getLineHeight(), 0);
                } else {
                    hintSprite.draw(g, 0, this.screen.getHeight() - hintSprite.image.getHeight(), 20);
                }
            }

            if (pauseSprite == null) {
                char[] helpText = this.screen.textFor(23, this.screen.getHelpText(), 0);
                int textX = this.screen.getWidth() - this.screen.createFont().charsWidth(helpText, helpText.length);
                this.screen.createFont().drawChars(g, helpText, helpText.length, textX, 128 - this.screen.createFont().getLineHeight(), 0);
            } else {
                int spriteX = this.screen.getWidth() - pauseSprite.image.getWidth();
                pauseSprite.draw(g, spriteX, this.screen.getHeight() - pauseSprite.image.getHeight(), 20);
            }

            if (this.screen.lessonPanel.visible) {
                this.screen.lessonPanel.paint(g);
            }

            if (this.screen.active) {
                this.screen.paintPopup(g);
            }
        }

        if (this.screen.cheatEnabled) {
            char[] debugText = new StringBuffer(new StringBuffer().append("").append(this.screen.towerStrain).append("").toString()).append(this.screen.measuredStrain).toString().toCharArray();
            this.screen.createFont().drawChars(g, debugText, debugText.length, this.screen.getWidth() >> 1, 2, 17);
        }

    }
}
