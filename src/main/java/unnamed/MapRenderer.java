/*
 * Draws a tile map into an off-screen 240x320 buffer and scrolls it with the camera. loadMap reads
 * the map file for mapId into the static tile tables and loads its tile sheet, and initView then
 * fills the buffer for the current camera. On each frame, render redraws only the strip of tiles
 * uncovered since the last camera position and copies the buffer to the screen. drawObjects,
 * drawAnimated and drawMarkers paint animated tiles and upper layers straight onto the screen
 * Graphics. All state is static, so one map is live at a time, and the calls are expected in that
 * order.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class MapRenderer {
    /**
     * Pixel size of a tile. Most pixel math below shifts by 4 instead, which is the same as
     * multiplying by 16, so the two must stay in step.
     */
    public static byte TILE_SIZE = 16;
    /**
     * Threshold read from the map file that splits tile ids. Values strictly between -tileBase and
     * tileBase are plain tiles, ids of tileBase and above index anims, and ids from -127 up to
     * -tileBase index cells.
     */
    public static byte tileBase = 100;
    /**
     * Maps a plain tile id to its frame index in mapImage; mirrored tiles use the absolute value
     * of the id.
     */
    public static short frames[];
    public static byte tiles[][];
    /**
     * Two-layer composite tiles indexed by id + 127, so id -120 is row 7. Entry [0] is the lower
     * layer and [1] the upper layer, and each holds a plain or animation id.
     */
    public static byte cells[][];
    public static byte walkableTiles[];
    /**
     * Each row lists the tile ids of one animation's frames; drawTiles puts frame 0 of plain
     * animated tiles into the buffer.
     */
    public static byte anims[][];
    /**
     * Flat (col, row) pairs of marked cells for drawMarkers; 60 shorts hold 30 pairs.
     */
    public static short points[] = new short[60];
    public static byte markerCount;
    /**
     * Camera top-left corner in world pixels.
     */
    public static int camX;
    public static int camY;
    /**
     * Camera position the buffer was last drawn for; render compares it with camX/camY to find the
     * scrolled distance.
     */
    public static int lastX;
    public static int lastY;
    /**
     * Inclusive range of visible tiles, recomputed by updateView.
     */
    private static int tileLeft;
    private static int tileRight;
    private static int tileTop;
    private static int tileBottom;
    /**
     * Advanced outside this class; animFrame maps it to a frame index.
     */
    public static int frameCounter;
    private static int mapId;
    private static DataInputStream dataStream;
    public static Graphics graphics;
    /**
     * Off-screen copy of the visible background; graphics draws into it.
     */
    public static Image buffer;
    public static Image mapImage;
    /**
     * Sheet id currently in mapImage, so loadMap can skip reloading the same sheet.
     */
    public static byte loadedImageId;

    public static final void clearImages() {
        buffer = null;
        mapImage = null;
    }

    public static final void clearMapData() {
        frames = null;
        tiles = null;
        cells = null;
        walkableTiles = null;
        anims = null;
    }

    public static final void render(Graphics g) {
        // The tile range is refreshed first so that the edge strips drawn below reach the edges of
        // the new view.
        updateView();

        // Example: lastX 100 and camX 105 give srcX 5, so the buffer shifts 5 pixels left and
        // columns from (100 + 240) / 16 = 21 to tileRight are redrawn. When the camera moves left
        // instead, destX carries the offset and columns tileLeft through lastX / 16 are redrawn.
        if (lastX != camX || lastY != camY) {
            int srcX = 0;
            int srcY = 0;
            int destX = 0;
            int destY = 0;

            if (lastX < camX) {
                srcX = camX - lastX;
            } else if (lastX > camX) {
                destX = lastX - camX;
            }

            if (lastY < camY) {
                srcY = camY - lastY;
            } else if (lastY > camY) {
                destY = lastY - camY;
            }


            // Tile drawing leaves the clip on the last tile, so the full-screen clip must be
            // restored before the copy.
            graphics.setClip(0, 0, 240, 320);
            graphics.copyArea(srcX, srcY,
                    240 - srcX,//draw area
                    320 - srcY, destX, destY,
                    Graphics.LEFT | Graphics.TOP);

            //画横向的边缘
            if (lastX < camX) {//画新露出的列
                drawTiles((lastX + 240) / TILE_SIZE,
                        tileTop, tileRight, tileBottom);
            } else if (lastX > camX) {
                drawTiles(tileLeft, tileTop, lastX / TILE_SIZE, tileBottom);
            }
            //画纵向的边缘背景图片
            if (lastY < camY) {
                drawTiles(tileLeft, (lastY + 320) / TILE_SIZE,
                        tileRight, tileBottom);
            } else if (lastY > camY) {
                drawTiles(tileLeft, tileTop, tileRight, lastY / TILE_SIZE);
            }

        }
        // lastX/lastY are updated only after the strips are drawn, because the strip bounds are
        // computed from the old position.
        g.drawImage(buffer, 0, 0, Graphics.LEFT | Graphics.TOP);
        lastX = camX;
        lastY = camY;
    }

    /**
     * Draws the inclusive tile rectangle into the buffer, relative to camX/camY. Example with
     * tileBase 100: id 50 draws frames[50], id -50 draws the mirror of frames[50], id -120 draws
     * each layer of cells[7] that is below 100, and id 105 draws the first frame of anims[5]. An
     * id of -128 matches no branch and draws nothing. Composite layers that hold animation ids are
     * skipped here.
     */
    public static final void drawTiles(int left, int top,
                                       int right, int bottom) {
        for (int row = top; row <= bottom; row++) {
            int y = (row << 4) - camY;
            for (int col = left; col <= right; col++) {
                int x = (col << 4) - camX;
                byte tileId;
                //这是每一个小格的地图ID
                if ((tileId = tiles[row][col]) > -tileBase && tileId < tileBase) {
                    drawTile(graphics, tileId, x, y);

                } else if (tileId >= -127 && tileId < -(tileBase - 1)) {
                    //这是按照地图生成表里面读取表的子ID，先画底层
                    if (cells[tileId + 127][0] < tileBase) {
                        drawTile(graphics, cells[tileId + 127][0],
                                x, y);
                    }
                    //再画第二层
                    if (cells[tileId + 127][1] < tileBase) {

                        drawTile(graphics, cells[tileId + 127][1],
                                x, y);
                    }

                } else if (tileId > tileBase - 1) {
                    drawTile(graphics, anims[tileId - tileBase][0],
                            x, y);
                }
            }
        }
    }

    /**
     * Id 0 draws nothing; a negative id draws the frame of its absolute value, mirrored
     * horizontally.
     */
    public static final void drawTile(Graphics graphics, int id, int x, int y) {
        if (id > 0) {
            drawFrame(graphics, x, y, TILE_SIZE, TILE_SIZE,
                    frames[id], mapImage);
        } else if (id < 0) {
            drawFrameMirrored(graphics, x, y, TILE_SIZE, TILE_SIZE,
                    frames[Math.abs(id)], mapImage);
        }
    }

    /**
     * Frames are numbered row by row across a sheet cut into width x height cells. Example: a
     * 128-pixel-wide sheet of 16-pixel tiles has 8 columns, so frame 10 is column 2, row 1. The
     * image is drawn 32 pixels left and 16 pixels up, with the clip showing only that cell, and
     * the clip stays set afterwards.
     */
    public static final void drawFrame(Graphics graphics, int x, int y, int width, int height, int frame, Image image) {
        int cols = image.getWidth() / width;
        graphics.setClip(x, y, width, height);
        graphics.drawImage(image, x - (frame % cols) * width,
                y - (frame / cols) * height, Graphics.LEFT | Graphics.TOP);
    }

    /**
     * Uses the same frame numbering as drawFrame, but cuts the cell out with drawRegion and
     * mirrors it, then resets the clip to the full screen.
     */
    public static final void drawFrameMirrored(Graphics graphics, int x, int y, int width, int height, int frame, Image image) {
        int cols = image.getWidth() / width;
        int cropX = (frame % cols) * width;
        int cropY = (frame / cols) * height;

        graphics.setClip(x, y, width, height);
        graphics.clipRect(x, y, width, height);

        graphics.drawRegion(image, cropX, cropY, width, height, Sprite.TRANS_MIRROR,
                x, y, Graphics.LEFT | Graphics.TOP);

        graphics.setClip(0, 0, 240, 320);
    }

    /**
     * Records a cell once for drawMarkers; duplicates are found by a linear scan. The guard stops
     * at 29 markers, and later calls are ignored until drawMarkers resets the count.
     */
    public static final void addMarker(int col, int row) {
        if (markerCount < (points.length >> 1) - 1) {
            boolean isNewMarker = true;
            int index = 0;
            while (index < markerCount) {
                if (points[index * 2] == col &&
                        points[index * 2 + 1] == row) {
                    isNewMarker = false;
                    break;
                }

                index++;
            }

            if (isNewMarker) {
                points[markerCount * 2] = (short) col;
                points[markerCount * 2 + 1] = (short) row;
                markerCount++;
            }
        }
    }

    /**
     * Repaints the upper layer of each marked composite tile directly on g, using lastX/lastY, so
     * it covers sprites drawn after render. The list is emptied afterwards, so markVisible has to
     * run again before each call. A marker outside the map ends the loop, and if an exception
     * escapes, the count is not reset.
     */
    public static final void drawMarkers(Graphics g) {

        try {
            int col = 0;
            int row = 0;
            int currentTile = 0;
            for (int i = 0; i < markerCount; i++) {
                //地图的x坐标
                col = points[i * 2];
                //地图的y坐标
                row = points[i * 2 + 1];
                if (row >= tiles.length || col >= tiles[0].length) {
                    System.out.println(" draw map top er...");
                    break;
                }
                currentTile = tiles[row][col];

                if (currentTile >= -127 && currentTile < -(tileBase - 1)) {
                    int drawX = (col << 4) - lastX;
                    int drawY = (row << 4) - lastY;

                    if (cells[currentTile + 127][1] < tileBase) {
                        drawTile(g, cells[currentTile + 127][1],
                                drawX, drawY);
                    }

                }

            }


            markerCount = 0;

        } catch (Exception e) {
            System.out.println(" draw map top err : " + e);
        }
    }

    /**
     * Paints on g the current frame of each animated tile in the visible range: plain ids at or
     * above tileBase, and composites whose lower layer is such an id.
     */
    public static final void drawObjects(Graphics g) {
        byte tile = 0;
        for (int y = tileTop; y <= tileBottom; y++) {
            int py = y * TILE_SIZE - lastY;

            for (int x = tileLeft; x <= tileRight; x++) {
                int px = x * TILE_SIZE - lastX;
                if ((tile = tiles[y][x]) < -(tileBase - 1)) {
                    if ((tile = cells[tile + 127][0]) > tileBase - 1) {

                        drawObject(g, tile, px, py);
                    }
                } else if (tile > tileBase - 1) {
                    drawObject(g, tile, px, py);
                }
            }
        }
    }

    /**
     * For plain animated tiles the first frame is already in the buffer from drawTiles, so only a
     * frame whose tile id differs from it is drawn.
     */
    public static final void drawObject(Graphics g, int tileId, int x, int y) {
        int animIndex = tileId - tileBase;
        int frameIndex = animFrame(anims[animIndex].length);

        if (anims[animIndex][frameIndex] != anims[animIndex][0]) {
            //动态障碍物
            drawTile(g, anims[animIndex][frameIndex], x, y);
        }
    }

    /**
     * Composite upper layers that hold animation ids are never drawn into the buffer, so their
     * current frame is painted on g on every call.
     */
    public static final void drawAnimated(Graphics g) {
        int frameCount = 0;
        int tile = 0;

        for (int y = tileTop; y <= tileBottom; y++) {
            int py = y * TILE_SIZE - lastY;

            for (int x = tileLeft; x <= tileRight; x++) {
                int px = x * TILE_SIZE - lastX;
                //它一定要在可随机障碍物的查表范围内
                if ((tile = tiles[y][x]) >= -127 &&
                        tile < -(tileBase - 1) &&
                        cells[tile + 127][1] > tileBase - 1) {
                    frameCount = anims[cells[tile + 127][1] - tileBase].length;
                    drawTile(g, anims[cells[tile + 127][1] - tileBase][animFrame(frameCount)], px, py);
                }

            }
        }
    }


    /**
     * Reads the map file for mapId section by section, and the read order must match the file
     * layout exactly. Counts and sizes come from readByte, which is signed, so each such section
     * holds at most 127 entries. Any exception stops the reading and is only printed, which leaves
     * in place the fields assigned so far.
     */
    public static final void loadMap() {
        int cellCols = 0;
        byte mapImageId = 0;
        int cellRows = 0;

        int rows = 0;
        int cols = 0;
        long mem = Runtime.getRuntime().freeMemory();
        //data stream means we read the whole map file from the data stream
        try {
            dataStream = null;
            dataStream = new DataInputStream("".getClass().getResourceAsStream("/res/scene/s" + getMapId() + ".mf"));
            //地图图片编号
            mapImageId = dataStream.readByte();
            tileBase = dataStream.readByte();
            // get index frames from the tile image of map.
            frames = null;
            frames = new short[dataStream.readByte()];
            for (int i = 0; i < frames.length; i++) {
                //index tile the tile image of map
                frames[i] = dataStream.readByte();
            }

            tiles = null;

            rows = dataStream.readByte();

            cols = dataStream.readByte();

            // Tile bytes are stored row by row.
            tiles = new byte[rows][cols];
            for (int row = 0; row < rows; row++) {
                for (int col = 0; col < cols; col++) {
                    tiles[row][col] = dataStream.readByte();
                }
            }

            cellRows = dataStream.readByte();

            cellCols = dataStream.readByte();

            cells = null;
            cells = new byte[cellRows][cellCols];

            for (int row = 0; row < cellRows; row++) {
                for (int col = 0; col < cellCols; col++) {
                    cells[row][col] = dataStream.readByte();
                }
            }

            anims = ResourceLoader.readByteArray2D(dataStream);
            walkableTiles = null;
            walkableTiles = new byte[dataStream.readByte()];
            for (int i = 0; i < walkableTiles.length; i++) {
                walkableTiles[i] = dataStream.readByte();
                // While GameCanvas.gameState is 1, each entry below tileBase adds one to
                // GameCanvas.stateTimer.
                if (GameCanvas.gameState ==1 && walkableTiles[i] < tileBase) {

                    GameCanvas.stateTimer++;
                }
            }


            GameCanvas.mapName = dataStream.readUTF();
            WanderingNpc.recordSize = dataStream.readByte();

            WanderingNpc.rawData = null;
            WanderingNpc.rawData = new short[dataStream.readShort()];

            for (int i = 0; i < WanderingNpc.rawData.length; i++) {
                WanderingNpc.rawData[i] = dataStream.readShort();
            }
            // Trap data is a record size, one type id per group, and then a short-counted block of
            // shorts for each group.
            Trap.recordSize = dataStream.readByte();
            Trap.typeIds = null;
            Trap.typeIds = new byte[dataStream.readByte()];
            for (int i = 0; i < Trap.typeIds.length; i++) {
                Trap.typeIds[i] = dataStream.readByte();
            }
            Trap.records = null;
            Trap.records = new short[Trap.typeIds.length][];
            for (int i = 0; i < Trap.records.length; i++) {
                Trap.records[i] = new short[dataStream.readShort()];
                for (int j = 0; j < Trap.records[i].length; j++) {
                    Trap.records[i][j] = dataStream.readShort();
                }
            }


            Door.recordSize = dataStream.readByte();
            Door.rawDoorData = null;
            Door.rawDoorData = readShortArray(dataStream);

            TreasureBox.recordSize = dataStream.readByte();
            TreasureBox.rawData = readShortArray(dataStream);

            dataStream.close();
            System.gc();

            //地图图片的读取
            if (mapImage == null) {
                mapImage = ResourceLoader.loadResImage(5, "map" + mapImageId);
            } else if (loadedImageId != mapImageId) {
                mapImage = null;
                System.gc();
                mapImage = ResourceLoader.loadResImage(5, "map" + mapImageId);
            }
            loadedImageId = mapImageId;
            // The buffer and its Graphics are created once and reused across maps.
            if (buffer == null) {
                buffer = Image.createImage(240, 320);
                graphics = buffer.getGraphics();
            }
            //清理内存  show mem budget
            System.out.println("Map Mem  :" + (mem - Runtime.getRuntime().freeMemory()) / 1023L + "k");
            System.gc();
        } catch (Exception e) {
            System.out.println(" load map res err: " + e);
        }
    }

    /**
     * Reads a byte count followed by that many shorts; a stored count above 127 reads as negative
     * and the allocation throws.
     */
    private static short[] readShortArray(DataInputStream in) throws IOException {
        short[] ret = new short[in.readByte()];
        for (int i = 0; i < ret.length; i++) {
            ret[i] = in.readShort();
        }
        return ret;
    }


    //记录矩形范围内需要绘制上层的组合格
    public static final void markVisible(int x1, int y1, int x2, int y2) {
        // Turns a pixel rectangle into an inclusive tile range, rounding the right and bottom
        // edges outward and clamping to the map, then passes every composite tile in it to
        // addMarker.
        if (x2 > (tiles[0].length << 4)) {
            x2 = tiles[0].length << 4;
        }

        int col1 = x1 >> 4;
        int row1 = y1 >> 4;
        int col2 = x2 >> 4;
        int row2 = y2 >> 4;

        // Example: (20, 30) to (50, 64) gives columns 1 to 4, since 50 is not a multiple of 16,
        // and rows 1 to 4, since 64 is.
        if (x2 % TILE_SIZE != 0) {
            col2++;
        }

        if (y2 % TILE_SIZE != 0) {
            row2++;
        }

        if (col1 < 0) {
            col1 = 0;
        }

        if (row1 < 0) {
            row1 = 0;
        }

        if (col2 >= tiles[0].length) {
            col2 = tiles[0].length - 1;
        }

        if (row2 >= tiles.length) {
            row2 = tiles.length - 1;
        }

        for (int y = row1; y <= row2; y++) {
            for (int x = col1; x <= col2; x++) {
                int tile = 0;
                if ((tile = tiles[y][x]) >= -127 && tile < -(tileBase - 1)) {
                    addMarker(x, y);
                }
            }
        }
    }

    /**
     * Moves the camera by a pixel delta and keeps it on the map.
     */
    public static final void moveCamera(int dx, int dy) {
        camX += dx;
        camY += dy;
        clampCamera();
    }

    /**
     * Limits the camera so the 240x320 view stays on the map. Example: a map 40 tiles wide is 640
     * pixels, so camX is held between 0 and 400.
     */
    private static void clampCamera() {
        int maxX = tiles[0].length << 4;
        int maxY = tiles.length << 4;
        if (camX <= 0) {
            camX = 0;
        } else if (camX >= maxX - 240) {
            camX = maxX - 240;
        }
        if (camY <= 0) {
            camY = 0;
        } else if (camY >= maxY - 320) {
            camY = maxY - 320;
        }
    }

    /**
     * Places the world point (x, y) at the screen center, 120 and 160 being half the screen,
     * before clamping.
     */
    public static final void centerCamera(int x, int y) {
        camX = x - 120;
        camY = y - 160;
        clampCamera();
    }

    /**
     * Uses camX rather than lastX, so the result matches the camera after any move made this
     * frame.
     */
    public static final int toScreenX(int x) {
        return x - camX;
    }

    public static final int toScreenY(int y) {
        return y - camY;
    }

    public static final void updateView() {
        tileLeft = camX >> 4;
        if (tileLeft < 0) {
            tileLeft = 0;
        }
        tileTop = camY >> 4;
        if (tileTop < 0) {
            tileTop = 0;
        }
        // Shift binds looser than addition, so this is (camX + 240) / 16 for non-negative values.
        // Example: camX 100 gives tileLeft 6, and 340 / 16 is 21 with a remainder, so tileRight
        // becomes 22.
        tileRight = camX + 240 >> 4;
        if ((camX + 240) % TILE_SIZE != 0) {
            tileRight++;
        }
        if (tileRight > tiles[0].length - 1) {
            tileRight = tiles[0].length - 1;
        }
        tileBottom = camY + 320 >> 4;
        if ((camY + 320) % TILE_SIZE != 0) {
            tileBottom++;
        }
        if (tileBottom > tiles.length - 1) {
            tileBottom = tiles.length - 1;
        }
        // Called on every view update, and so on every render.
        GameCanvas.shakeScreen();
    }

    //按帧计数取动画帧，每帧持续三次计数
    public static final int animFrame(int frameCount) {
        // Builds a schedule in which each frame index repeats three times, then indexes it by
        // frameCounter. Example: 4 frames give 0,0,0,1,1,1,2,2,2,3,3,3, and frameCounter 7 yields
        // frame 2. A negative counter is reset to 0 first, and a frameCount of 0 makes the modulo
        // throw ArithmeticException.
        byte[] schedule = new byte[frameCount * 3];
        for (byte frame = 0; frame < frameCount; frame++) {
            for (int j = 0; j < 3; j++) {
                schedule[(frame * 3) + j] = frame;
            }
        }
        if (frameCounter < 0) {

            frameCounter = 0;
        }
        return schedule[frameCounter % schedule.length];
    }

    public static final int getMapId() {
        return mapId;

    }

    public static final void setMapId(int id) {
        mapId = id;
    }

    /**
     * Fills the whole buffer for the current camera, normally right after loadMap. Setting
     * lastX/lastY to the camera makes the next render skip scrolling. Right and bottom use plain
     * division here, unlike the rounding up in updateView.
     */
    public static final void initView() {
        int right = 0;
        int bottom = 0;

        try {

            clampCamera();

            if ((camX + 240) / TILE_SIZE > tiles[0].length - 1) {
                right = tiles[0].length - 1;

            } else {
                right = (camX + 240) / TILE_SIZE;
            }
            if ((camY + 320) / TILE_SIZE > tiles.length - 1) {
                bottom = tiles.length - 1;
            } else {
                bottom = (camY + 320) / TILE_SIZE;

            }
            lastX = camX;
            lastY = camY;
            drawTiles(camX / TILE_SIZE,
                    camY / TILE_SIZE,
                    right,
                    bottom);


        } catch (Exception e) {
            System.out.println(" Buffer Init err:" + e);
        }
    }
}
