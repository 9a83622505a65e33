/*
 * Loads game assets into shared static fields and frees them again between scenes. Images come
 * from the /res tree of the JAR, and binary tables and text arrays come from /res/data. Save slots
 * are kept in RMS record stores. A worker thread started by startTask runs runTask for one mode
 * and then clears the loading flag, so callers can poll that flag to know when the work is done.
 * The data readers share one big-endian layout: a count, then entries, with each row carrying its
 * own length prefix. The rest is helpers for clipped sprite and number drawing, text wrapping,
 * slot-cursor movement, tile walkability, a 40-step direction lookup, and PNG palette recoloring
 * with CRC repair.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;

/**
 * Implements Runnable only to give startTask a thread entry point. Almost everything else is
 * static, so callers use the class directly, and an instance is needed only for startTask and
 * loadShopData.
 */
public final class ResourceLoader implements Runnable {
    /**
     * Rows of short values read from /res/data/shop. A non-null value means the data is loaded:
     * loadShopData returns early in that case, and releaseGameResources sets it back to null.
     */
    public static int[][] shopItems = null;
    /**
     * Filled together with shopItems by loadShopData. Its row count is read as a short, so unlike
     * shopItems it can exceed 127 rows.
     */
    public static int[][] itemTable = null;
    public static String[] itemNames = null;
    /**
     * Filled by readOtherArrays(0) and cleared by resetBattleData.
     */
    public static short[][] dialogIndex = null;
    /**
     * Filled by readOtherArrays(1). Each row is sized by a byte and filled with readFully.
     */
    public static byte[][] enemyIds = null;
    /**
     * Filled by readOtherArrays(1). In loadFighterImage, column 0 of a row is the fighter image
     * type, and a nonzero column 13 switches on palette recoloring.
     */
    public static short[][] enemyStats = null;
    public static final short[] comboDefaults = new short[]{39, 170, 46, 93, 32, 241, 39, 170, 46, 93, 32, 241};
    /**
     * Set to true by startTask before the thread starts and cleared by run once runTask returns.
     * This means a caller that checks it right after startTask cannot see false before the work
     * has begun.
     */
    public static boolean loading;
    /**
     * Carries the mode from startTask to run. Since it is a single static field, only one pending
     * task can be described at a time.
     */
    private static byte threadMode;
    /**
     * Loaded by loadLogoImages from the root resource directory as button0 and button1.
     */
    public static Image[] controlImages = new Image[2];
    public static Image[] groundImages = new Image[2];
    public static Image skipImage;
    /**
     * After loadFightImages runs, each entry is a full 240x320 composite rather than the raw
     * resource image.
     */
    public static Image[] fightUiImg = new Image[3];
    /**
     * loadFightImages loads only the null entries, and releaseFightResources nulls them all so the
     * next fight reloads them.
     */
    public static Image[] battleImages = new Image[13];
    public static Image[] numImages = new Image[3];
    public static Image[] transImages = new Image[3];
    public static Image[] fightSelectImages = new Image[8];
    public static Image colorNumImage;
    public static Image buffImage;
    /**
     * Loaded by loadMenuImages from directory type 7 under the names "0" to "7". clearMenuImages
     * nulls them to force a reload.
     */
    public static Image[] uiImages = new Image[8];
    public static Image[] charImages = new Image[3];
    public static Image[] itemImages = new Image[2];
    public static Image pressImage;
    public static Image goldImage;
    public static Image[] loadingImages = new Image[3];
    public static Image tickImage;
    public static int menuIndex;
    public static int menuPage;
    public static int slotCursor;
    public static int menuCount;
    /**
     * The slot index moved by moveCursorNext and moveCursorPrev. In party mode it skips slots
     * whose owner entry is -1.
     */
    public static int selectedIndex;
    public static boolean menuActive;
    public static int skillIndex;
    public static int battleGold;
    public static int battleExp;
    public static boolean dirty;
    private static Random random = new Random();
    /**
     * Holds the store opened by loadGameData while a save slot is being read.
     */
    private static RecordStore openStore;
    /**
     * Appended to every record store name, giving "date" plus this suffix for the slot table and
     * the slot index plus this suffix for each slot's data.
     */
    private static String saveSuffix = "GT";
    /**
     * Default slot titles. saveSlotTime replaces a slot's title with a formatNow timestamp, and
     * loadSaveTimes replaces all three from the slot-table record.
     */
    public static String[] slotTitles = {"\u5b58\u6863\u4e00", "\u5b58\u6863\u4e8c", "\u5b58\u6863\u4e09"};
    /**
     * Per-slot detail text. saveSlotTime stores the current map name here, and saveSlotTime and
     * loadSaveTimes write and read it in step with slotTitles.
     */
    public static String[] slotDetails = {"", "", ""};
    // Cosine scaled by 64, 40 steps per full turn
    public static final byte[] cosTable = {64, 63, 61, 57, 52, 45, 37, 29, 20, 10, 0, -10, -20, -29, -37, -45, -52, -57, -61, -63,
            -64, -63, -61, -57, -52, -45, -37, -29, -20, -10, 0, 10, 20, 29, 37, 45, 52, 57, 61, 63};
    /**
     * Each color pair is two parallel tables: row i of a Src table matches row i of its Dest
     * table. recolorPng replaces each 0xRRGGBB value at position c of the Src row with position c
     * of the Dest row. readColorArrays fills the pairs, and resetBattleData clears them.
     */
    public static int[][] mapSrcColors = null;
    public static int[][] mapDestColors = null;
    public static int[][] enemySrcColors = null;
    public static int[][] enemyDestColors = null;
    public static int[][] npcSrcColors = null;
    public static int[][] npcDestColors = null;

    /**
     * The flag and the mode are set before start() so that the new thread reads the right mode and
     * pollers see loading as true at once.
     */
    public final void startTask(int mode) {
        Thread worker = new Thread(this);
        loading = true;
        threadMode = (byte) mode;
        worker.start();
    }

    /**
     * Runs on the worker thread. The loading flag is cleared only after runTask returns, so a
     * caller waiting on it knows every load in the mode has finished.
     */
    public final void run() {
        runTask(threadMode);
        loading = false;
    }

    /**
     * Modes 0 and 3, and any mode not listed, do nothing. Mode 4 stops each party mover, resets
     * battle data, then loads scene and game-menu images. Mode 5 marks the fight state, reads the
     * enemy color and stat tables, and only then calls GameCanvas.loadFightResources. The order
     * matters because loadFighterImage indexes enemyStats and the enemy color tables.
     */
    public static final void runTask(int mode) {
        switch (mode) {
            case 0: {
                return;
            }
            case 3: {
                return;
            }
            case 4: {
                // Movers for party members 0 to partySize-1 are stopped before resetBattleData
                // replaces the NPC objects and the scene is reloaded.
                for (int m = 0; m < GameCanvas.partySize; ++m) {
                    Mover.stopMover(m);
                }
                ResourceLoader.resetBattleData();
                GameCanvas.loadSceneResources();
                ResourceLoader.loadGameMenuImages();
                return;
            }
            case 5: {
                GameCanvas.fightState = 1;
                ResourceLoader.collectGarbageQuietly();
                ResourceLoader.readColorArrays(1);
                ResourceLoader.readOtherArrays(1);
                GameCanvas.loadFightResources();
            }
        }
    }

    public static final void handleStage(int stage) {
        try {
            switch (stage) {
                case 3: {
                    return;
                }
                case 4: {
                    ResourceLoader.releaseGameResources();
                    String msg = "\u5361\u8fea\u5229\u4ed6\u4eec\u8270\u96be\u7684\u9003\u51fa\u4e86\u9ec4\u91d1\u57ce\uff0c\u540c\u65f6\u9ec4\u91d1\u57ce\u6c89\u5165\u4e86\u6d77\u5e95\u3002\u4ed6\u4eec\u5750\u5728\u8239\u4e0a\u770b\u7740\u9ec4\u91d1\u57ce\u7684\u79bb\u53bb\uff0c\u5361\u8fea\u5229\u770b\u7740\u9ec4\u91d1\u57ce\u6d88\u5931\u5728\u6d77\u9762\u4e0a\u3002\u5361\u8fea\u5229\u9ed8\u9ed8\u5730\u6d41\u4e0b\u4e00\u6ef4\u6cea\u3002";
                    GameCanvas.endingLines = ResourceLoader.splitText(msg, GameCanvas.smallFont, 180, '@');
                    GameCanvas.endingScroll = 0;
                    return;
                }
                case 5: {
                    ResourceLoader.releaseGameResources();
                    return;
                }
                case 6: {
                    return;
                }
                case 10: {
                    return;
                }
                case 11: 
                case 15: {
                    GameCanvas.tipTitle = GameCanvas.defaultTip;
                    GameCanvas.transitionCounter = 0;
                    return;
                }
                case 16: {
                    return;
                }
                case 20: {
                    GameCanvas.storyPageTop = 0;
                    return;
                }
            }
        }
        catch (Exception ex) {
            System.out.println("load gameres er:" + ex);
        }
    }

    /**
     * Fills three GameMenuScreen arrays from the gmenu directory (type 4), naming each file by a
     * prefix plus its index, so each array's length decides how many files are read. A missing
     * file leaves a null entry because loadResImage catches IOException. Other exceptions skip the
     * rest of the loading.
     */
    public static final void loadGameMenuImages() {
        try {
            for (int i = 0; i < GameMenuScreen.frameImages.length; ++i) {
                GameMenuScreen.frameImages[i] = ResourceLoader.loadResImage(4, "gmUi" + i);
            }
            for (int i = 0; i < GameMenuScreen.images.length; ++i) {
                GameMenuScreen.images[i] = ResourceLoader.loadResImage(4, "str" + i);
            }
            int i = 0;
            while (i < GameMenuScreen.icons.length) {
                GameMenuScreen.icons[i] = ResourceLoader.loadResImage(4, "gm" + i);
                ++i;
            }
        }
        catch (Exception ex) {
            System.out.println(" load game menu er: " + ex);
        }
    }

    /**
     * An instance method because it reads through this.getClass(). It returns early when shopItems
     * is already loaded. The file layout is a byte row count, with each row a byte length followed
     * by shorts, then a short row count for itemTable in the same row format. On failure the error
     * is printed and the tables may be left partly filled.
     */
    public final void loadShopData() {
        try {
            if (shopItems != null) {
                return;
            }
            DataInputStream dis = new DataInputStream(this.getClass().getResourceAsStream("/res/data/shop"));
            // The count is a signed byte, so the file can describe at most 127 shop rows. A larger
            // value reads as negative and the allocation throws.
            shopItems = new int[dis.readByte()][];
            int i = 0;
            while (i < ResourceLoader.shopItems.length) {
                ResourceLoader.shopItems[i] = new int[dis.readByte()];
                int j = 0;
                while (j < ResourceLoader.shopItems[i].length) {
                    ResourceLoader.shopItems[i][j] = dis.readShort();
                    ++j;
                }
                ++i;
            }
            itemTable = null;
            itemTable = new int[dis.readShort()][];
            int itemId = 0;
            while (itemId < ResourceLoader.itemTable.length) {
                ResourceLoader.itemTable[itemId] = new int[dis.readByte()];
                int j = 0;
                while (j < ResourceLoader.itemTable[itemId].length) {
                    ResourceLoader.itemTable[itemId][j] = dis.readShort();
                    ++j;
                }
                ++itemId;
            }
            dis.close();
            System.gc();
        }
        catch (Exception ex) {
            System.out.println(" read Shop file er : " + ex);
        }
    }

    /**
     * Buffers the numbered resource in memory, sizing the buffer with available(). It then reads a
     * short string count followed by that many modified-UTF-8 strings. Unlike readStringArray it
     * returns the array instead of storing it, and it returns null on any failure.
     */
    public static final String[] readEquipNames(int index) {
        try {
            InputStream in = "".getClass().getResourceAsStream("/res/data/" + index);
            byte[] buf = new byte[in.available()];
            in.read(buf);
            in.close();
            ByteArrayInputStream bRead = new ByteArrayInputStream(buf);
            DataInputStream dis = new DataInputStream(bRead);
            String[] names = new String[dis.readShort()];
            int i = 0;
            while (i < names.length) {
                names[i] = dis.readUTF();
                ++i;
            }
            dis.close();
            bRead.close();
            System.gc();
            return names;
        }
        catch (Exception ex) {
            System.out.println("readEquipName()\u65b9\u6cd5 Error: " + ex);
            return null;
        }
    }

    /**
     * Reads /res/data/dialog as a jagged string table: a short row count, then for each row a
     * short length and that many UTF strings. It returns the table to the caller, or null on
     * failure.
     */
    public static final String[][] readDialogArray() {
        try {
            InputStream in = "".getClass().getResourceAsStream("/res/data/dialog");
            byte[] buf = new byte[in.available()];
            in.read(buf);
            in.close();
            ByteArrayInputStream bRead = new ByteArrayInputStream(buf);
            DataInputStream dis = new DataInputStream(bRead);
            String[][] dialogs = new String[dis.readShort()][];
            int i = 0;
            while (i < dialogs.length) {
                dialogs[i] = new String[dis.readShort()];
                int j = 0;
                while (j < dialogs[i].length) {
                    dialogs[i][j] = dis.readUTF();
                    ++j;
                }
                ++i;
            }
            dis.close();
            bRead.close();
            System.gc();
            return dialogs;
        }
        catch (Exception ex) {
            System.out.println("readDialogArray()\u65b9\u6cd5 Error: " + ex);
            return null;
        }
    }

    /**
     * Same layout as readDialogArray, but the result goes straight into GameCanvas.textTable. The
     * old table is replaced as soon as the row count is read, so a failure partway through leaves
     * a table with null rows.
     */
    public static final void readStringArray(int index) {
        try {
            InputStream in = "".getClass().getResourceAsStream("/res/data/" + index);
            byte[] buf = new byte[in.available()];
            in.read(buf);
            in.close();
            ByteArrayInputStream bRead = new ByteArrayInputStream(buf);
            DataInputStream dis = new DataInputStream(bRead);
            GameCanvas.textTable = new String[dis.readShort()][];
            int i = 0;
            while (i < GameCanvas.textTable.length) {
                GameCanvas.textTable[i] = new String[dis.readShort()];
                int j = 0;
                while (j < GameCanvas.textTable[i].length) {
                    GameCanvas.textTable[i][j] = dis.readUTF();
                    ++j;
                }
                ++i;
            }
            dis.close();
            bRead.close();
            System.gc();
        }
        catch (Exception ex) {
            System.out.println("Read loadStringArray Error: " + ex);
        }
    }

    /**
     * Index 0 reads the map colors, 1 the enemy colors and 3 the NPC colors. Any other index reads
     * nothing but still runs the GC. Each file holds a Src block followed by a Dest block. A block
     * is a byte row count, then for each row a short length and that many ints.
     */
    public static final void readColorArrays(int index) {
        try {
            switch (index) {
                case 0: {
                    DataInputStream dis = new DataInputStream("".getClass().getResourceAsStream("/res/data/mapColor"));
                    // Dropping the old table before allocating the new one lets its memory be
                    // reclaimed if the allocation needs it. The same pattern is used for every
                    // table in this method and in readOtherArrays.
                    mapSrcColors = null;
                    mapSrcColors = new int[dis.readByte()][];
                    int i = 0;
                    while (i < mapSrcColors.length) {
                        mapSrcColors[i] = new int[dis.readShort()];
                        int j = 0;
                        while (j < mapSrcColors[i].length) {
                            mapSrcColors[i][j] = dis.readInt();
                            ++j;
                        }
                        ++i;
                    }
                    mapDestColors = null;
                    mapDestColors = new int[dis.readByte()][];
                    int k = 0;
                    while (k < mapDestColors.length) {
                        mapDestColors[k] = new int[dis.readShort()];
                        int j = 0;
                        while (j < mapDestColors[k].length) {
                            mapDestColors[k][j] = dis.readInt();
                            ++j;
                        }
                        ++k;
                    }
                    dis.close();
                    break;
                }
                case 1: {
                    DataInputStream dis = new DataInputStream("".getClass().getResourceAsStream("/res/data/enemyColor"));
                    enemySrcColors = null;
                    enemySrcColors = new int[dis.readByte()][];
                    int i = 0;
                    while (i < enemySrcColors.length) {
                        enemySrcColors[i] = new int[dis.readShort()];
                        int j = 0;
                        while (j < enemySrcColors[i].length) {
                            enemySrcColors[i][j] = dis.readInt();
                            ++j;
                        }
                        ++i;
                    }
                    enemyDestColors = null;
                    enemyDestColors = new int[dis.readByte()][];
                    int k = 0;
                    while (k < enemyDestColors.length) {
                        enemyDestColors[k] = new int[dis.readShort()];
                        int j = 0;
                        while (j < enemyDestColors[k].length) {
                            enemyDestColors[k][j] = dis.readInt();
                            ++j;
                        }
                        ++k;
                    }
                    dis.close();
                    break;
                }
                case 3: {
                    DataInputStream dis = new DataInputStream("".getClass().getResourceAsStream("/res/data/npcColor"));
                    npcSrcColors = null;
                    npcSrcColors = new int[dis.readByte()][];
                    int i = 0;
                    while (i < npcSrcColors.length) {
                        npcSrcColors[i] = new int[dis.readShort()];
                        int j = 0;
                        while (j < npcSrcColors[i].length) {
                            npcSrcColors[i][j] = dis.readInt();
                            ++j;
                        }
                        ++i;
                    }
                    npcDestColors = null;
                    npcDestColors = new int[dis.readByte()][];
                    int k = 0;
                    while (k < npcDestColors.length) {
                        npcDestColors[k] = new int[dis.readShort()];
                        int j = 0;
                        while (j < npcDestColors[k].length) {
                            npcDestColors[k][j] = dis.readInt();
                            ++j;
                        }
                        ++k;
                    }
                    dis.close();
                    break;
                }
            }
            System.gc();
        }
        catch (Exception ex) {
            System.out.println(" read readColorArray file er : " + ex);
        }
    }

    /**
     * Synchronized on the class, as resetBattleData is, so the worker thread's loading and a reset
     * on another thread cannot interleave. Index 0 reads dialogIndex. Index 1 reads enemyIds (byte
     * rows) and then enemyStats (short rows sized by shorts).
     */
    public static final synchronized void readOtherArrays(int index) {
        try {
            switch (index) {
                case 0: {
                    DataInputStream dis = new DataInputStream("".getClass().getResourceAsStream("/res/data/dialogIndex"));
                    dialogIndex = null;
                    dialogIndex = new short[dis.readByte()][];
                    int i = 0;
                    while (i < dialogIndex.length) {
                        ResourceLoader.dialogIndex[i] = new short[dis.readShort()];
                        int j = 0;
                        while (j < dialogIndex[i].length) {
                            ResourceLoader.dialogIndex[i][j] = dis.readShort();
                            ++j;
                        }
                        ++i;
                    }
                    dis.close();
                    break;
                }
                case 1: {
                    DataInputStream dis = new DataInputStream("".getClass().getResourceAsStream("/res/data/otherArray"));
                    enemyIds = null;
                    enemyIds = new byte[dis.readByte()][];
                    int k = 0;
                    while (k < enemyIds.length) {
                        ResourceLoader.enemyIds[k] = new byte[dis.readByte()];
                        // readFully fills the row exactly or throws EOFException. The catch below
                        // then prints the error and leaves the later tables unread.
                        dis.readFully(enemyIds[k]);
                        ++k;
                    }
                    enemyStats = null;
                    enemyStats = new short[dis.readByte()][];
                    int i = 0;
                    while (i < enemyStats.length) {
                        ResourceLoader.enemyStats[i] = new short[dis.readShort()];
                        int j = 0;
                        while (j < enemyStats[i].length) {
                            ResourceLoader.enemyStats[i][j] = dis.readShort();
                            ++j;
                        }
                        ++i;
                    }
                    dis.close();
                    break;
                }
            }
            System.gc();
        }
        catch (Exception ex) {
            System.out.println(" read readColorArray file er : " + ex);
        }
    }

    /**
     * Loads the splash-screen assets from the root resource directory (type 3). These are the two
     * control buttons, the skip image and the three loading frames.
     */
    public static final void loadLogoImages() {
        try {
            for (int i = 0; i < controlImages.length; ++i) {
                ResourceLoader.controlImages[i] = ResourceLoader.loadResImage(3, "button" + i);
            }
            skipImage = ResourceLoader.loadResImage(3, "skipImage");
            int i = 0;
            while (i < loadingImages.length) {
                ResourceLoader.loadingImages[i] = ResourceLoader.loadResImage(3, "loadingImage" + i);
                ++i;
            }
        }
        catch (Exception ex) {
            System.out.println(" load logo img err : " + ex);
        }
    }

    /**
     * Only null entries are loaded, so calling this again costs nothing until clearMenuImages
     * empties the array.
     */
    public static final void loadMenuImages() {
        try {
            for (int i = 0; i < uiImages.length; ++i) {
                if (uiImages[i] != null) continue;
                ResourceLoader.uiImages[i] = ResourceLoader.loadResImage(7, String.valueOf(i));
            }
        }
        catch (Exception ex) {
            System.out.println("loadMenuRes ex = " + ex);
        }
    }

    /**
     * The try sits inside the loop, so an exception for one image is printed with its index and
     * the loop goes on to the next. Entries that are already loaded are kept.
     */
    public static final void loadUiImages() {
        int i = 0;
        while (i < transImages.length) {
            if (ResourceLoader.transImages[i] == null) {
                try {
                    ResourceLoader.transImages[i] = ResourceLoader.loadResImage(3, "ui" + i);
                }
                catch (Exception ex) {
                    System.out.println("load transImg error , ex = " + ex + " , i = " + i);
                }
            }
            ++i;
        }
    }

    /**
     * Each image is loaded only if it is missing. The early return skips the gold image when it is
     * already present, after pressImage has been handled.
     */
    public static final void loadStatusImages() {
        try {
            if (pressImage == null) {
                pressImage = ResourceLoader.loadResImage(3, "press5");
            }
            if (goldImage != null) {
                return;
            }
            goldImage = ResourceLoader.loadResImage(3, "gold");
        }
        catch (Exception ex) {
            System.out.println(" load game status img er:" + ex);
        }
    }

    /**
     * Loaded in order from the pk directory (type 1): the number and buff sheets, any missing
     * battle menu images, the select and digit images, then the three fight backdrops. Hero images
     * for types 0 to 2 and every effect come last. The battle images are loaded only when null,
     * while the others are reloaded on each call.
     */
    public static final void loadFightImages() {
        try {
            colorNumImage = ResourceLoader.loadResImage(1, "colorNum");
            buffImage = ResourceLoader.loadResImage(1, "buf");
            for (int i = 0; i < battleImages.length; ++i) {
                if (battleImages[i] != null) continue;
                ResourceLoader.battleImages[i] = ResourceLoader.loadResImage(1, "fightMenu" + i);
            }
            int i = 0;
            while (i < fightSelectImages.length) {
                ResourceLoader.fightSelectImages[i] = ResourceLoader.loadResImage(1, "fightSelect" + i);
                ++i;
            }
            for (int k = 0; k < numImages.length; ++k) {
                ResourceLoader.numImages[k] = ResourceLoader.loadResImage(1, "num" + k);
            }
            // The source sheet from which panels 1 and 2 are cut.
            Image fightBackSheet = ResourceLoader.loadResImage(1, "fightBack1");
            int panel = 0;
            while (panel < fightUiImg.length) {
                // Each panel is drawn into a fresh mutable 240x320 image, using anchor 20
                // (top-left) for every draw.
                Image fightBack = Image.createImage(240, 320);
                Graphics g = fightBack.getGraphics();
                // Panel 0 puts the current map buffer under fightBack0, so it freezes whatever map
                // view is current at load time.
                if (panel == 0) {
                    ResourceLoader.fightUiImg[panel] = ResourceLoader.loadResImage(1, "fightBack" + panel);
                    g.drawImage(MapRenderer.buffer, 0, 0, 20);
                    g.drawImage(ResourceLoader.fightUiImg[panel], 0, 0, 20);
                } else {
                    // Panels 1 and 2 take pixels from the sheet with offsets 23 and 46
                    // ((panel-1)*23+23) and turn them into 240x202 images with alpha.
                    ResourceLoader.fightUiImg[panel] = Image.createRGBImage(GameCanvas.extractPixels(fightBackSheet, 23 + (panel - 1) * 23), 240, 202, true);
                    // By this point fightUiImg[0] has already been replaced by the finished
                    // panel-0 composite. Panels 1 and 2 are therefore drawn over the map
                    // background plus fightBack0, with their own strip placed at y=60.
                    g.drawImage(ResourceLoader.fightUiImg[0], 0, 0, 20);
                    g.drawImage(ResourceLoader.fightUiImg[panel], 0, 60, 20);
                }
                // The composite replaces the raw image in the array. This is what lets the later
                // panels reuse panel 0 as their base.
                ResourceLoader.fightUiImg[panel] = fightBack;
                ++panel;
            }
            int heroType = 0;
            while (heroType < 3) {
                Fighter.loadImage(heroType);
                ++heroType;
            }
            int effectId = 0;
            while (effectId < Effect.effectImages.length) {
                Effect.loadEffect(effectId);
                ++effectId;
            }
        }
        catch (Exception ex) {
            System.out.println(" laodFightRes er:" + ex);
        }
    }

    /**
     * Column 0 of the enemy's stats row gives the fighter image type. When column 13 is 0 the
     * plain image is kept. Otherwise the image for that type is replaced by a palette-recolored
     * copy, using the color rows at enemyId (not at the type). It needs readOtherArrays(1) and
     * readColorArrays(1) to have run first.
     */
    public static final void loadFighterImage(int enemyId) {
        try {
            short type = ResourceLoader.enemyStats[enemyId][0];
            if (ResourceLoader.enemyStats[enemyId][13] == 0) {
                Fighter.loadImage(type);
                return;
            }
            Fighter.loadImage(type);
            Fighter.fighterImages[type] = ResourceLoader.loadColoredImage("/res/fighter/f" + type + ".png", enemySrcColors[enemyId], enemyDestColors[enemyId], false);
        }
        catch (Exception ex) {
            System.out.println("load fight enemy error , ex = " + ex);
        }
    }

    /**
     * Unloads every effect except numbers 16 and 25, and drops the number sheet, the buff image,
     * the battle menu and digit images, and the enemy tables. fightUiImg, fightSelectImages and
     * the fighter images stay loaded.
     */
    public static final void releaseFightResources() {
        int i = 0;
        while (i < Effect.effectImages.length) {
            if (i != 25 && i != 16) {
                Effect.unloadEffect(i);
            }
            ++i;
        }
        colorNumImage = null;
        enemyIds = null;
        enemyStats = null;
        int j = 0;
        while (j < battleImages.length) {
            ResourceLoader.battleImages[j] = null;
            ++j;
        }
        int k = 0;
        while (k < numImages.length) {
            ResourceLoader.numImages[k] = null;
            ++k;
        }
        buffImage = null;
        System.gc();
    }

    /**
     * Full teardown before leaving the game scene. It resets battle data, clears map, effect, box,
     * door, trap, mover and fighter data, and drops shop, item and text caches. textTable is kept
     * only while gameState is 4.
     */
    public static final void releaseGameResources() {
        ResourceLoader.resetBattleData();
        ResourceLoader.collectGarbage();
        MapRenderer.clearImages();
        Effect.unloadAllEffects();
        TreasureBox.resetAll();
        Door.release();
        Trap.unload();
        MapRenderer.clearMapData();
        Mover.clearSprites();
        Fighter.unloadAll();
        WanderingNpc.rawData = null;
        shopItems = null;
        itemTable = null;
        itemNames = null;
        GameCanvas.textCache = null;
        if (GameCanvas.gameState != 4) {
            GameCanvas.textTable = null;
        }
        pressImage = null;
        goldImage = null;
        System.gc();
    }

    /**
     * Same behavior as collectGarbageQuietly: both only request a GC.
     */
    public static final void collectGarbage() {
        System.gc();
    }

    public static final void collectGarbageQuietly() {
        System.gc();
    }

    /**
     * Nulls every menu image so that the next loadMenuImages reloads them all.
     */
    public static final void clearMenuImages() {
        int i = 0;
        while (i < uiImages.length) {
            ResourceLoader.uiImages[i] = null;
            ++i;
        }
        System.gc();
    }

    /**
     * Replaces each NPC in both rows of GameCanvas.npcs with a fresh WanderingNpc, using the
     * length of row 0 for both rows, so row 1 must be at least that long. It then drops the color,
     * dialog and enemy tables and zeroes the speed-boost, freeze and state timers. It is
     * synchronized with readOtherArrays.
     */
    public static final synchronized void resetBattleData() {
        int i = 0;
        while (i < GameCanvas.npcs[0].length) {
            GameCanvas.npcs[0][i] = null;
            GameCanvas.npcs[1][i] = null;
            GameCanvas.npcs[0][i] = new WanderingNpc();
            GameCanvas.npcs[1][i] = new WanderingNpc();
            ++i;
        }
        mapSrcColors = null;
        mapDestColors = null;
        enemySrcColors = null;
        enemyDestColors = null;
        npcSrcColors = null;
        npcDestColors = null;
        dialogIndex = null;
        enemyIds = null;
        enemyStats = null;
        GameCanvas.speedBoostLeft = 0;
        GameCanvas.speedBoostTimer = 0;
        GameCanvas.freezeFlag = 0;
        GameCanvas.freezeCount = 0;
        GameCanvas.stateTimer = 0;
        System.gc();
    }

    /**
     * Returns a value in min..max, inclusive. For example, with min 3 and max 5 the modulus is 3,
     * giving 0..2 plus 3, so 3..5. It needs max >= min: when max is min-1 the modulus is zero and
     * an ArithmeticException is thrown.
     */
    public static final int randomRange(int min, int max) {
        return Math.abs(random.nextInt()) % (max - min + 1) + min;
    }

    /**
     * Clips to the destination rectangle so that only the w by h source region shows. TRANS_NONE
     * draws the whole image shifted by the source offset, and the three other listed transforms
     * use drawRegion. Any other transform draws nothing. Afterwards the clip is reset to the full
     * 240x320 screen.
     */
    public static final void drawClippedRegion(Graphics g, int srcX, int srcY, int w, int h, int destX, int destY, Image img, int transform) {
        g.setClip(destX, destY, w, h);
        g.clipRect(destX, destY, w, h);
        switch (transform) {
            case Sprite.TRANS_NONE: {
                g.drawImage(img, destX - srcX, destY - srcY, 20);
                break;
            }
            case Sprite.TRANS_MIRROR_ROT180: {
                g.drawRegion(img, srcX, srcY, w, h, Sprite.TRANS_MIRROR_ROT180, destX, destY, 20);
                break;
            }
            case Sprite.TRANS_MIRROR: {
                g.drawRegion(img, srcX, srcY, w, h, Sprite.TRANS_MIRROR, destX, destY, 20);
                break;
            }
            case Sprite.TRANS_ROT180: {
                g.drawRegion(img, srcX, srcY, w, h, Sprite.TRANS_ROT180, destX, destY, 20);
            }
        }
        g.setClip(0, 0, 240, 320);
    }

    /**
     * frame holds srcX, srcY, w and h. Transform codes 0 to 3 stand for none, mirror,
     * mirror-rot180 and rot180, which is not the Sprite constant numbering. The clip is left set
     * to the frame rectangle, so callers that draw afterwards must reset it.
     */
    public static final void drawSpriteFrame(Graphics g, short[] frame, int destX, int destY, int transform, Image img) {
        short srcX = frame[0];
        short srcY = frame[1];
        short w = frame[2];
        short h = frame[3];
        g.setClip(destX, destY, w, h);
        switch (transform) {
            case 0: {
                g.drawImage(img, destX - srcX, destY - srcY, 20);
                break;
            }
            case 1: {
                g.clipRect(destX, destY, w, h);
                g.drawRegion(img, srcX, srcY, w, h, Sprite.TRANS_MIRROR, destX, destY, 20);
                break;
            }
            case 2: {
                g.clipRect(destX, destY, w, h);
                g.drawRegion(img, srcX, srcY, w, h, Sprite.TRANS_MIRROR_ROT180, destX, destY, 20);
                break;
            }
            case 3: {
                g.clipRect(destX, destY, w, h);
                g.drawRegion(img, srcX, srcY, w, h, Sprite.TRANS_ROT180, destX, destY, 20);
            }
        }
    }

    /**
     * The same shift-and-clip trick as the TRANS_NONE case of drawClippedRegion, with the clip
     * reset to the full screen afterwards.
     */
    public static final void drawImageAt(Graphics g, int srcX, int srcY, int w, int h, int destX, int destY, Image img) {
        g.setClip(destX, destY, w, h);
        g.drawImage(img, destX - srcX, destY - srcY, 20);
        g.setClip(0, 0, 240, 320);
    }

    /**
     * Draws the digits left to right, using each digit as a frame index on the sheet. For example,
     * 407 at startX 10 with width 8 draws frames 4, 0 and 7 at x 10, 18 and 26. Negative numbers
     * draw nothing.
     */
    public static final void drawNumber(Graphics g, int num, int startX, int startY, int spriteW, int spriteH, Image spriteSheet) {
        if (num < 0) {
            return;
        }
        String numStr = String.valueOf(num);
        int idx = 0;
        while (idx < numStr.length()) {
            int digit = Integer.parseInt(numStr.substring(idx, idx + 1));
            MapRenderer.drawFrame(g, idx * spriteW + startX, startY, spriteW, spriteH, digit, spriteSheet);
            ++idx;
        }
    }

    /**
     * Centers the digits on startX, with source column digit*spriteW and row colorRow*spriteH. For
     * example, 123 with width 8 gives an offset of (2*8)>>1 = 8, so the digits land at startX-8,
     * startX and startX+8. Negative numbers draw nothing.
     */
    public static final void drawNumberCentered(Graphics g, int num, int startX, int startY, int spriteW, int spriteH, int colorRow, Image spriteSheet) {
        if (num < 0) {
            return;
        }
        String numStr = String.valueOf(num);
        int idx = 0;
        while (idx < numStr.length()) {
            int digit = Integer.parseInt(numStr.substring(idx, idx + 1));
            ResourceLoader.drawImageAt(g, digit * spriteW, colorRow * spriteH, spriteW, spriteH, idx * spriteW - ((numStr.length() - 1) * spriteW >> 1) + startX, startY, spriteSheet);
            ++idx;
        }
    }

    /**
     * Returns the index where the next line starts, or 0 if the whole string fits. lastBreakIndex
     * tracks the last character that fit. For example, with 10-pixel characters and maxWidth 30,
     * "abcdef" overflows at i=3 and returns 3, leaving "abc" on the first line. A lineBreak
     * character at i returns i+1, which skips past it.
     */
    public static final int wrapIndex(String str, Font font, int maxWidth, char lineBreak, boolean breakOnSpace) {
        int lastBreakIndex = 0;
        int i = 0;
        int currentWidth = 0;
        while (i < str.length()) {
            if (str.charAt(i) == lineBreak) {
                // At i == 0 lastBreakIndex is still 0, so both branches give i+1. When i > 0,
                // lastBreakIndex is i-1, so +2 also gives i+1.
                return i == 0 ? lastBreakIndex + 1 : lastBreakIndex + 2;
            }
            currentWidth += font.charWidth(str.charAt(i));
            if (currentWidth > maxWidth) {
                if (breakOnSpace) {
                    // Scans back over ASCII characters from '0' upward (digits and letters), so
                    // that a run of them is not split. It stops at a space, lower punctuation or
                    // any non-ASCII character. If none is found, the break point stays where it
                    // was.
                    for (int j = lastBreakIndex; j >= 0; --j) {
                        if (str.charAt(j) >= '0' && str.charAt(j) < '\u0080') continue;
                        lastBreakIndex = j;
                        break;
                    }
                }
                return lastBreakIndex + 1;
            }
            lastBreakIndex = i;
            ++i;
        }
        return 0;
    }

    /**
     * Cuts lines off the front of str until wrapIndex reports that the rest fits, dropping a
     * separator that ends a line. For example, "ab@cd" with a wide limit gives ["ab","cd"], and
     * "ab@" gives ["ab",""]. An empty string gives one empty line.
     */
    public static final String[] splitText(String str, Font font, int maxWidth, char separator) {
        Vector<String> vec = new Vector<String>();
        do {
            String line;
            int breakPos = ResourceLoader.wrapIndex(str, font, maxWidth, separator, false);
            if (breakPos == 0) {
                vec.addElement(str);
                break;
            }
            if (str.charAt(breakPos - 1) == separator) {
                line = str.substring(0, breakPos - 1);
            } else {
                line = str.substring(0, breakPos);
            }
            vec.addElement(line);
            str = str.substring(breakPos, str.length());
        } while (true);
        String[] result = new String[vec.size()];
        vec.copyInto(result);
        vec.removeAllElements();
        return result;
    }

    /**
     * Steps up and stops at max, while prevValue steps down and stops at min. Neither reads the
     * unused bound. Both compare with ==, so current must already lie within min..max.
     */
    public static final int nextValue(int min, int max, int current) {
        return current != max ? current + 1 : max;
    }

    public static final int prevValue(int min, int max, int current) {
        return current != min ? current - 1 : min;
    }

    /**
     * Wraps around: nextWrap(0,3,3) gives 0, and prevWrap(0,3,0) gives 3.
     */
    public static final int nextWrap(int min, int max, int current) {
        int result;
        if (current != max) {
            result = current + 1;
        } else {
            result = min;
        }
        return result;
    }

    public static final int prevWrap(int min, int max, int current) {
        int result;
        if (current != min) {
            result = current - 1;
        } else {
            result = max;
        }
        return result;
    }

    /**
     * Against enemies it simply wraps from rangeEnd back to rangeStart. For party slots it moves
     * to the next occupied slot (owner not -1), jumping over one empty slot when the slot after it
     * is in range. When the only next slot is the empty rangeEnd, it steps back one if that slot
     * is occupied. For example, with range 0..2, selection 0 and owners {5,-1,7}, the selection
     * moves to 2. At rangeEnd it wraps to rangeStart or rangeStart+1, whichever is occupied first,
     * and if neither applies the selection does not change.
     */
    public static final void moveCursorNext(int rangeStart, int rangeEnd) {
        if (GameCanvas.targetingEnemies) {
            selectedIndex = selectedIndex < rangeEnd ? selectedIndex + 1 : rangeStart;
            return;
        }
        if (selectedIndex < rangeEnd) {
            if (GameCanvas.slotOwners[selectedIndex + 1] != -1) {
                ++selectedIndex;
            } else if (selectedIndex + 1 < rangeEnd) {
                if (GameCanvas.slotOwners[selectedIndex + 2] != -1) {
                    selectedIndex += 2;
                }
            } else if (GameCanvas.slotOwners[selectedIndex - 1] != -1) {
                --selectedIndex;
            }
        } else if (GameCanvas.slotOwners[rangeStart] != -1) {
            selectedIndex = rangeStart;
        } else if (GameCanvas.slotOwners[rangeStart + 1] != -1) {
            selectedIndex = rangeStart + 1;
        }
    }

    /**
     * The mirror of moveCursorNext. It moves to the previous occupied slot or skips one empty
     * slot, and steps forward one only when the empty slot before it is rangeStart. From
     * rangeStart it wraps to rangeEnd or rangeEnd-1.
     */
    public static final void moveCursorPrev(int rangeStart, int rangeEnd) {
        if (GameCanvas.targetingEnemies) {
            selectedIndex = selectedIndex > rangeStart ? selectedIndex - 1 : rangeEnd;
            return;
        }
        if (selectedIndex > rangeStart) {
            if (GameCanvas.slotOwners[selectedIndex - 1] != -1) {
                --selectedIndex;
            } else if (selectedIndex - 1 > rangeStart) {
                if (GameCanvas.slotOwners[selectedIndex - 2] != -1) {
                    selectedIndex -= 2;
                }
            } else if (GameCanvas.slotOwners[selectedIndex + 1] != -1) {
                ++selectedIndex;
            }
        } else if (GameCanvas.slotOwners[rangeEnd] != -1) {
            selectedIndex = rangeEnd;
        } else if (GameCanvas.slotOwners[rangeEnd - 1] != -1) {
            selectedIndex = rangeEnd - 1;
        }
    }

    /**
     * bounds holds x, y, w and h in pixels, and tiles are 16 pixels ((v)>>4). It checks the tiles
     * under the four corners, with the left and top edges pulled in by one pixel. For example,
     * {30,40,16,16} gives columns 1..2 and rows 2..3. Any corner off the map, or any corner on a
     * tile that is not walkable, returns false.
     */
    public static final boolean canMoveTo(int[] bounds) {
        int[] cols = new int[4];
        int[] rows = new int[4];
        cols[0] = bounds[0] + 1 >> 4;
        cols[1] = bounds[0] + (bounds[2] - 1) >> 4;
        rows[0] = bounds[1] + 1 >> 4;
        rows[1] = rows[0];
        rows[2] = bounds[1] + (bounds[3] - 1) >> 4;
        rows[3] = rows[2];
        // Checked before cols[2] and cols[3] are filled, since those copy cols[0] and cols[1],
        // which have just been range-tested. Rows index the outer array and columns the inner one.
        if (cols[0] < 0 || cols[1] >= MapRenderer.tiles[0].length || rows[0] < 0 || rows[3] >= MapRenderer.tiles.length) {
            return false;
        }
        cols[3] = cols[1];
        cols[2] = cols[0];
        int[] tiles = new int[4];
        tiles[0] = MapRenderer.tiles[rows[0]][cols[0]];
        tiles[1] = MapRenderer.tiles[rows[1]][cols[1]];
        tiles[2] = MapRenderer.tiles[rows[2]][cols[2]];
        tiles[3] = MapRenderer.tiles[rows[3]][cols[3]];
        int i = 0;
        while (i < 4) {
            // The sign of a stored tile value is ignored, so a negative entry is treated like its
            // magnitude.
            if (!ResourceLoader.isWalkable(Math.abs(tiles[i]))) {
                return false;
            }
            ++i;
        }
        return true;
    }

    /**
     * A linear search of MapRenderer.walkableTiles. An empty list makes no tile walkable.
     */
    public static final boolean isWalkable(int tileId) {
        int i = 0;
        while (i < MapRenderer.walkableTiles.length) {
            if (tileId == MapRenderer.walkableTiles[i]) {
                return true;
            }
            ++i;
        }
        return false;
    }

    /**
     * Gives 24-hour "HH:MM" with a leading zero on each part, so hour 9 and minute 5 give "09:05".
     */
    public static final String formatTime(Calendar now) {
        String result = "";
        int hour = now.get(Calendar.HOUR_OF_DAY);
        if (hour < 10) {
            result = result + "0";
        }
        result = result + hour + ":";
        int minute = now.get(Calendar.MINUTE);
        if (minute < 10) {
            result = result + "0";
        }
        result = result + minute;
        return result;
    }

    /**
     * Builds "MM/DD  HH:MM", with two spaces before the time, for the save slot titles.
     * Calendar.MONTH counts from 0, so month index 2 becomes 3 and is padded to "03".
     */
    public static final String formatNow() {
        Calendar now = Calendar.getInstance();
        now.setTime(new Date());
        int month = now.get(Calendar.MONTH) + 1;
        int day = now.get(Calendar.DAY_OF_MONTH);
        String m = String.valueOf(month);
        String d = String.valueOf(day);
        if (month < 10) {
            m = "0" + m;
        }
        if (day < 10) {
            d = "0" + d;
        }
        return m + "/" + d + "  " + ResourceLoader.formatTime(now);
    }

    /**
     * Reads a short count followed by that many shorts. A count of 0 gives an empty array.
     */
    public static final short[] readShortArray(DataInputStream dis) throws IOException {
        short[] result = new short[dis.readShort()];
        int i = 0;
        while (i < result.length) {
            result[i] = dis.readShort();
            ++i;
        }
        return result;
    }

    /**
     * The row count is a signed byte, allowing up to 127 rows, and each row length is a short.
     */
    public static final short[][] readShortArray2D(DataInputStream dis) throws IOException {
        short[][] result = new short[dis.readByte()][];
        int i = 0;
        while (i < result.length) {
            result[i] = new short[dis.readShort()];
            int j = 0;
            while (j < result[i].length) {
                result[i][j] = dis.readShort();
                ++j;
            }
            ++i;
        }
        return result;
    }

    /**
     * Both the row count and the row lengths are signed bytes, so each is limited to 127.
     */
    public static final byte[][] readByteArray2D(DataInputStream dis) throws IOException {
        byte[][] result = new byte[dis.readByte()][];
        int i = 0;
        while (i < result.length) {
            result[i] = new byte[dis.readByte()];
            int j = 0;
            while (j < result[i].length) {
                result[i][j] = dis.readByte();
                ++j;
            }
            ++i;
        }
        return result;
    }

    /**
     * Sets the title and detail of the chosen slot in memory, then writes the title and detail of
     * all three slots as UTF pairs into record 1 of the slot-table store. The in-memory text is
     * already changed even when this returns false.
     */
    public static final boolean saveSlotTime(int idx) {
        ResourceLoader.slotTitles[idx] = ResourceLoader.formatNow();
        ResourceLoader.slotDetails[idx] = GameCanvas.mapName;
        try {
            ByteArrayOutputStream bWrite = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bWrite);
            int i = 0;
            while (i < ResourceLoader.slotTitles.length) {
                dos.writeUTF(ResourceLoader.slotTitles[i]);
                if (idx == i) {
                    dos.writeUTF(ResourceLoader.slotDetails[idx]);
                } else {
                    dos.writeUTF(ResourceLoader.slotDetails[i]);
                }
                ++i;
            }
            byte[] buf = bWrite.toByteArray();
            bWrite.close();
            dos.close();
            // Opened with create=true. In a new store the first addRecord gets record ID 1, which
            // is why later saves can overwrite record 1.
            RecordStore r = RecordStore.openRecordStore("date" + ResourceLoader.saveSuffix, true);
            if (r.getNumRecords() == 0) {
                r.addRecord(buf, 0, buf.length);
            } else {
                r.setRecord(1, buf, 0, buf.length);
            }
            r.closeRecordStore();
            return true;
        }
        catch (Exception ex) {
            System.out.println("save time error , " + ex);
            return false;
        }
    }

    /**
     * Reads the three title/detail pairs back in the order saveSlotTime wrote them. If the store
     * is missing or unreadable, opening or reading throws and false is returned, keeping the
     * current slot text.
     */
    public static final boolean loadSaveTimes() {
        try {
            RecordStore r = RecordStore.openRecordStore("date" + ResourceLoader.saveSuffix, false);
            if (r == null) {
                return false;
            }
            ByteArrayInputStream bRead = new ByteArrayInputStream(r.getRecord(1));
            DataInputStream dis = new DataInputStream(bRead);
            int i = 0;
            while (i < ResourceLoader.slotTitles.length) {
                ResourceLoader.slotTitles[i] = dis.readUTF();
                ResourceLoader.slotDetails[i] = dis.readUTF();
                ++i;
            }
            bRead.close();
            dis.close();
            r.closeRecordStore();
            return true;
        }
        catch (Exception ex) {
            return false;
        }
    }

    /**
     * Writes one slot's game state to the store named by idx plus saveSuffix. The fields go in a
     * fixed order that loadGameData reads back field for field, so any change must be made in both
     * methods. The arrays whose length is not written must have the same shape when the data is
     * loaded.
     */
    public static final boolean saveGameData(int idx) {
        RecordStore r = null;
        String fileName = idx + ResourceLoader.saveSuffix;
        try {
            ByteArrayOutputStream bWrite = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bWrite);
            // The count comes from openedIds, but the shorts come from openedIdList. The loader
            // reads exactly count shorts, so the two must be the same length.
            dos.writeShort(TreasureBox.openedIds.size());
            if (TreasureBox.openedIds.size() != 0) {
                int j = 0;
                while (j < TreasureBox.openedIdList.length) {
                    dos.writeShort(TreasureBox.openedIdList[j]);
                    ++j;
                }
            }
            // Traps are stored as their toString text, preceded by a short count.
            dos.writeShort(Trap.usedTraps.size());
            int i = 0;
            while (i < Trap.usedTraps.size()) {
                dos.writeUTF(Trap.usedTraps.elementAt(i).toString());
                ++i;
            }
            // Order: party size, map ID, the lead hero's x, y, frame offset and facing, gold, and
            // then the player's alive flag, type, x and y.
            dos.writeInt(GameCanvas.partySize);
            dos.writeInt(MapRenderer.getMapId());
            dos.writeInt(GameCanvas.heroes[0].x);
            dos.writeInt(GameCanvas.heroes[0].y);
            dos.writeInt(GameCanvas.heroes[0].frameOffset);
            dos.writeInt(GameCanvas.heroes[0].facingDir);
            dos.writeInt(Player2.gold);
            dos.writeBoolean(GameCanvas.player.alive);
            dos.writeByte(GameCanvas.player.type);
            dos.writeInt(GameCanvas.player.x);
            dos.writeInt(GameCanvas.player.y);
            int member = 0;
            // Thirteen ints per party member, in the order loadGameData reads them.
            while (member < GameCanvas.party.length) {
                dos.writeInt(GameCanvas.party[member].hp);
                dos.writeInt(GameCanvas.party[member].maxHp);
                dos.writeInt(GameCanvas.party[member].attack);
                dos.writeInt(GameCanvas.party[member].defense);
                dos.writeInt(GameCanvas.party[member].mp);
                dos.writeInt(GameCanvas.party[member].speed);
                dos.writeInt(GameCanvas.party[member].agility);
                dos.writeInt(GameCanvas.party[member].maxMp);
                dos.writeInt(GameCanvas.party[member].level);
                dos.writeInt(GameCanvas.party[member].exp);
                dos.writeInt(GameCanvas.party[member].evasion);
                dos.writeInt(GameCanvas.party[member].critRate);
                dos.writeInt(GameCanvas.party[member].accuracy);
                ++member;
            }
            int k = 0;
            // No length is written for stepStates, the GameCanvas save ints, playedFlags or the
            // three Player2 tables. The loader uses the lengths of the arrays it has in memory.
            // progressRecords is the only array whose row count is stored.
            while (k < TaskFlow.stepStates.length) {
                dos.writeByte(TaskFlow.stepStates[k]);
                ++k;
            }
            dos.writeInt(TaskFlow.progress);
            dos.writeBoolean(TaskFlow.isStepDone());
            dos.writeBoolean(TaskFlow.isReady());
            dos.writeInt(TaskFlow.progressRecords.length);
            k = 0;
            while (k < TaskFlow.progressRecords.length) {
                dos.writeInt(TaskFlow.progressRecords[k][0]);
                dos.writeInt(TaskFlow.progressRecords[k][1]);
                ++k;
            }
            k = 0;
            while (k < GameCanvas.saveInts.length) {
                dos.writeInt(GameCanvas.saveInts[k]);
                ++k;
            }
            dos.writeByte(TaskFlow.getCurrentStep());
            k = 0;
            while (k < CartoonPlayer.playedFlags.length) {
                dos.writeByte(CartoonPlayer.playedFlags[k]);
                ++k;
            }
            int smallRow = 0;
            while (smallRow < Player2.smallEntries.length) {
                k = 0;
                while (k < Player2.smallEntries[smallRow].length) {
                    dos.writeInt(Player2.smallEntries[smallRow][k]);
                    ++k;
                }
                ++smallRow;
            }
            int entryRow = 0;
            while (entryRow < Player2.entries.length) {
                k = 0;
                while (k < Player2.entries[entryRow].length) {
                    dos.writeInt(Player2.entries[entryRow][k]);
                    ++k;
                }
                ++entryRow;
            }
            int equipmentRow = 0;
            while (equipmentRow < Player2.equipment.length) {
                k = 0;
                while (k < Player2.equipment[equipmentRow].length) {
                    dos.writeInt(Player2.equipment[equipmentRow][k]);
                    ++k;
                }
                ++equipmentRow;
            }
            byte[] buf = bWrite.toByteArray();
            bWrite.close();
            dos.close();
            // Each slot has its own store. The first save adds record 1, and later saves overwrite
            // it.
            r = RecordStore.openRecordStore(fileName, true);
            if (r.getNumRecords() == 0) {
                r.addRecord(buf, 0, buf.length);
            } else {
                r.setRecord(1, buf, 0, buf.length);
            }
            r.closeRecordStore();
            return true;
        }
        catch (Exception ex) {
            // If the failure happened before the store was opened, r is still null, and the
            // exception that causes is swallowed here.
            try {
                r.closeRecordStore();
            } catch (Exception e) {
            }
            return false;
        }
    }

    /**
     * Restores a slot by reading fields in the exact order saveGameData wrote them. Values are
     * applied to the live game objects as they are read, so a failure partway through leaves the
     * state partly overwritten and returns false.
     */
    public static final boolean loadGameData(int idx) {
        String fileName = idx + ResourceLoader.saveSuffix;
        try {
            openStore = RecordStore.openRecordStore(fileName, false);
            if (openStore == null) {
                return false;
            }
            ByteArrayInputStream bRead = new ByteArrayInputStream(openStore.getRecord(1));
            DataInputStream dis = new DataInputStream(bRead);
            short openedCount = dis.readShort();
            // The opened-box list is cleared first. It is then rebuilt both as a short array and
            // as a vector of Integer values.
            TreasureBox.openedIds.removeAllElements();
            TreasureBox.openedIdList = null;
            if (openedCount != 0) {
                TreasureBox.openedIdList = new short[openedCount];
                int i = 0;
                while (i < TreasureBox.openedIdList.length) {
                    TreasureBox.openedIdList[i] = dis.readShort();
                    TreasureBox.openedIds.addElement(new Integer(TreasureBox.openedIdList[i]));
                    ++i;
                }
            }
            Trap.usedTraps.removeAllElements();
            short trapCount = dis.readShort();
            int i = 0;
            while (i < trapCount) {
                Trap.usedTraps.addElement(dis.readUTF());
                ++i;
            }
            System.out.println(Trap.usedTraps);
            // The party size goes through setPartySize rather than a direct field write.
            GameCanvas.setPartySize(dis.readInt());
            MapRenderer.setMapId(dis.readInt());
            GameCanvas.heroes[0].x = dis.readInt();
            GameCanvas.heroes[0].y = dis.readInt();
            GameCanvas.heroes[0].frameOffset = dis.readInt();
            GameCanvas.heroes[0].facingDir = dis.readInt();
            // Called after the lead hero's position and facing have been restored.
            Player2.resetTrail();
            Player2.gold = dis.readInt();
            GameCanvas.player.alive = dis.readBoolean();
            GameCanvas.player.type = dis.readByte();
            GameCanvas.player.x = dis.readInt();
            GameCanvas.player.y = dis.readInt();
            int j = 0;
            while (j < GameCanvas.party.length) {
                GameCanvas.party[j].hp = dis.readInt();
                GameCanvas.party[j].maxHp = dis.readInt();
                GameCanvas.party[j].attack = dis.readInt();
                GameCanvas.party[j].defense = dis.readInt();
                GameCanvas.party[j].mp = dis.readInt();
                GameCanvas.party[j].speed = dis.readInt();
                GameCanvas.party[j].agility = dis.readInt();
                GameCanvas.party[j].maxMp = dis.readInt();
                GameCanvas.party[j].level = dis.readInt();
                GameCanvas.party[j].exp = dis.readInt();
                GameCanvas.party[j].evasion = dis.readInt();
                GameCanvas.party[j].critRate = dis.readInt();
                GameCanvas.party[j].accuracy = dis.readInt();
                ++j;
            }
            int k = 0;
            while (k < TaskFlow.stepStates.length) {
                TaskFlow.stepStates[k] = dis.readByte();
                ++k;
            }
            TaskFlow.progress = dis.readInt();
            TaskFlow.setStepDone(dis.readBoolean());
            TaskFlow.setReady(dis.readBoolean());
            // Reallocated to the stored record count, with two ints per record.
            TaskFlow.progressRecords = new int[dis.readInt()][2];
            k = 0;
            while (k < TaskFlow.progressRecords.length) {
                TaskFlow.progressRecords[k][0] = dis.readInt();
                TaskFlow.progressRecords[k][1] = dis.readInt();
                ++k;
            }
            k = 0;
            while (k < GameCanvas.saveInts.length) {
                GameCanvas.saveInts[k] = dis.readInt();
                ++k;
            }
            TaskFlow.setCurrentStep(dis.readByte());
            k = 0;
            while (k < CartoonPlayer.playedFlags.length) {
                CartoonPlayer.playedFlags[k] = dis.readByte();
                ++k;
            }
            int smallRow = 0;
            while (smallRow < Player2.smallEntries.length) {
                k = 0;
                while (k < Player2.smallEntries[smallRow].length) {
                    Player2.smallEntries[smallRow][k] = dis.readInt();
                    ++k;
                }
                ++smallRow;
            }
            int entryRow = 0;
            while (entryRow < Player2.entries.length) {
                k = 0;
                while (k < Player2.entries[entryRow].length) {
                    Player2.entries[entryRow][k] = dis.readInt();
                    ++k;
                }
                ++entryRow;
            }
            int equipmentRow = 0;
            while (equipmentRow < Player2.equipment.length) {
                k = 0;
                while (k < Player2.equipment[equipmentRow].length) {
                    Player2.equipment[equipmentRow][k] = dis.readInt();
                    ++k;
                }
                ++equipmentRow;
            }
            bRead.close();
            dis.close();
            openStore.closeRecordStore();
            return true;
        }
        catch (Exception ex) {
            System.out.println(" load record err:" + ex);
            return false;
        }
    }

    /**
     * Maps an offset to one of the 40 direction steps in cosTable, measured from +x, where step 10
     * is -y (up on screen), 20 is -x and 30 is +y. The axes and exact diagonals are answered
     * directly. Otherwise the signs and the larger axis choose a 5-step window that is searched in
     * the table. For example, dx=3 and dy=-1 gives window 0..5 and target 36864/10 = 3686. The
     * search stops at step 3, where 3249 and 3721 bracket the target, and picks step 2 as the
     * nearer. dx should stay small: dx*dx<<12 overflows int once |dx| reaches 725.
     */
    public static final int computeAngle(int dx, int dy) {
        int maxAngle;
        int minAngle;
        if (dx == 0 && dy == 0) {
            return 0;
        }
        if (dx == 0) {
            if (dy < 0) {
                return 10;
            }
            return 30;
        }
        if (dy == 0) {
            if (dx < 0) {
                return 20;
            }
            return 0;
        }
        // Equal magnitudes are exact diagonals, the odd multiples of 5 between the axis steps.
        if (Math.abs(dx) == Math.abs(dy)) {
            if (dx > 0) {
                if (dy > 0) {
                    return 35;
                }
                return 5;
            }
            if (dy > 0) {
                return 25;
            }
            return 15;
        }
        if (dx > 0) {
            if (dy > 0) {
                if (Math.abs(dx) > Math.abs(dy)) {
                    minAngle = 35;
                    maxAngle = 40;
                } else {
                    minAngle = 30;
                    maxAngle = 35;
                }
            } else if (Math.abs(dx) > Math.abs(dy)) {
                minAngle = 0;
                maxAngle = 5;
            } else {
                minAngle = 5;
                maxAngle = 10;
            }
        } else if (dy > 0) {
            if (Math.abs(dx) > Math.abs(dy)) {
                minAngle = 20;
                maxAngle = 25;
            } else {
                minAngle = 25;
                maxAngle = 30;
            }
        } else if (Math.abs(dx) > Math.abs(dy)) {
            minAngle = 15;
            maxAngle = 20;
        } else {
            minAngle = 10;
            maxAngle = 15;
        }
        // Squared cosine scaled by 4096, matched against the squared table entries
        int dxSq = dx * dx;
        // Integer division truncates, which can move the target by at most 1 below the exact
        // value.
        long cosSq = (dxSq << 12) / (dxSq + dy * dy);
        long prevSq = cosTable[minAngle] * cosTable[minAngle];
        // The search starts one past minAngle, with prevSq holding the squared value at minAngle.
        int angle = minAngle + 1;
        boolean inRange = true;
        long curSq;
        do {
            // Only the 35..40 window gets here: step 40 wraps to step 0, and the loop ends after
            // that single check.
            if (angle >= cosTable.length) {
                angle -= cosTable.length;
                inRange = false;
            }
            curSq = cosTable[angle] * cosTable[angle];
            // A break means either an exact hit or the target lying strictly between the previous
            // and current squared values, shown by a positive product of the two differences.
            if (cosSq == curSq || (curSq - cosSq) * (cosSq - prevSq) > 0L) {
                break;
            }
            ++angle;
            prevSq = curSq;
        } while (angle <= maxAngle && inRange);
        // Picks whichever of the two bracketing steps is nearer the target. A tie keeps the later
        // step.
        if (Math.abs(curSq - cosSq) > Math.abs(prevSq - cosSq)) {
            --angle;
        }
        // A step of -1 can occur only after wrapping to 0 and then stepping back, and it becomes
        // 39.
        if (angle < 0) {
            angle += cosTable.length;
        }
        return angle;
    }

    /**
     * Reads the raw PNG bytes, rewrites their palette in place with recolorPng, then decodes the
     * changed bytes. It returns null if reading or decoding fails.
     */
    public static final Image loadColoredImage(String imgPath, int[] srcColor, int[] destColor, boolean fillAll) {
        try {
            InputStream in = "".getClass().getResourceAsStream(imgPath);
            byte[] buffer = new byte[in.available()];
            in.read(buffer);
            in.close();
            ResourceLoader.recolorPng(buffer, srcColor, destColor, fillAll);
            return Image.createImage(buffer, 0, buffer.length);
        }
        catch (Exception ex) {
            System.out.println("getColoredImage error " + ex);
            return null;
        }
    }

    /**
     * dirType indexes the directory table, where index 3 is the /res root itself, giving "/res/" +
     * dir + name + ".png". A missing image prints the error and returns null. Only IOException is
     * caught, so a dirType outside 0..13 throws ArrayIndexOutOfBoundsException to the caller.
     */
    public static final Image loadResImage(int dirType, String name) {
        try {
            String[] dirs = new String[]{"fighter/", "pk/", "other/", "", "gmenu/", "map/", "head/", "mmenu/", "\u6682\u65f6\u6ca1\u6709/", "door/", "trap/", "box/", "effect/", "walker/"};
            name = "/res/" + dirs[dirType] + name + ".png";
            return Image.createImage(name);
        }
        catch (IOException ex) {
            System.out.println("createImage er name = " + name + " ex = " + ex);
            return null;
        }
    }

    // Rewrites the PNG palette (PLTE chunk) colors in place and recomputes the chunk CRC
    public static final void recolorPng(byte[] imgData, int[] srcColor, int[] destColor, boolean fillAll) {
        // Every failure is caught and printed. In that case the bytes may be left unchanged, or
        // partly changed if the failure came after some palette entries were rewritten.
        try {
            int plteChunkStart = 0;
            int i = 0;
            while (i < imgData.length) {
                // Finds the first occurrence of the chunk type bytes 'P','L','T','E'. If there is
                // none, plteChunkStart stays 0, the length read below goes to a negative index,
                // and the catch leaves the bytes unchanged.
                if (imgData[i] == 80 && imgData[i + 1] == 76 && imgData[i + 2] == 84 && imgData[i + 3] == 69) {
                    plteChunkStart = i;
                    break;
                }
                ++i;
            }
            // The chunk length is the big-endian 4-byte field just before the type. Palette data
            // starts 4 bytes after the type, with 3 bytes per entry.
            int plteChunkDataLength = (imgData[plteChunkStart - 4] & 255) << 24 | (imgData[plteChunkStart - 3] & 255) << 16 | (imgData[plteChunkStart - 2] & 255) << 8 | imgData[plteChunkStart - 1] & 255;
            // Each source color is checked against every palette entry in turn, so an entry
            // changed by an earlier pair can be matched again by a later source color. For
            // example, source 0xFF0000 with dest 0x00FF00 turns entry (255,0,0) into (0,255,0).
            if (!fillAll) {
                int c = 0;
                while (c < srcColor.length) {
                    int k = 0;
                    while (k < plteChunkDataLength / 3) {
                        int r = imgData[plteChunkStart + 4 + k * 3] & 255;
                        int g = imgData[plteChunkStart + 4 + k * 3 + 1] & 255;
                        int b = imgData[plteChunkStart + 4 + k * 3 + 2] & 255;
                        if (r == (srcColor[c] >> 16 & 255) && g == (srcColor[c] >> 8 & 255) && b == (srcColor[c] & 255)) {
                            imgData[plteChunkStart + 4 + k * 3] = (byte)(destColor[c] >> 16 & 255);
                            imgData[plteChunkStart + 4 + k * 3 + 1] = (byte)(destColor[c] >> 8 & 255);
                            imgData[plteChunkStart + 4 + k * 3 + 2] = (byte)(destColor[c] & 255);
                        }
                        ++k;
                    }
                    ++c;
                }
            } else {
                // In fill mode every palette entry takes destColor[0], and srcColor is ignored.
                int k = 0;
                while (k < plteChunkDataLength / 3) {
                    imgData[plteChunkStart + 4 + k * 3] = (byte)(destColor[0] >> 16 & 255);
                    imgData[plteChunkStart + 4 + k * 3 + 1] = (byte)(destColor[0] >> 8 & 255);
                    imgData[plteChunkStart + 4 + k * 3 + 2] = (byte)(destColor[0] & 255);
                    ++k;
                }
            }
            // As PNG requires, the CRC covers the chunk type plus its data (4 + length bytes). It
            // starts from all ones and is inverted at the end, then written big-endian right after
            // the data.
            int crc = -1;
            int pos = plteChunkStart;
            while (pos < plteChunkStart + plteChunkDataLength + 4) {
                crc = ResourceLoader.updateCrc(imgData[pos], crc);
                ++pos;
            }
            crc = ~crc;
            int crcPos = plteChunkStart + 4 + plteChunkDataLength;
            imgData[crcPos++] = (byte)(crc >> 24);
            imgData[crcPos++] = (byte)(crc >> 16);
            imgData[crcPos++] = (byte)(crc >> 8);
            imgData[crcPos++] = (byte)crc;
        }
        catch (Exception ex) {
            System.out.println("imgConvert error " + ex);
        }
    }

    /**
     * One byte of the reflected CRC-32 using polynomial 0xEDB88320, processed bit by bit. The
     * caller starts from -1 and inverts the final value.
     */
    public static final int updateCrc(byte orgByte, int crc) {
        crc ^= orgByte & 255;
        int i = 0;
        while (i < 8) {
            if ((crc & 1) != 0) {
                crc = crc >>> 1 ^ 0xEDB88320;
            } else {
                crc >>>= 1;
            }
            ++i;
        }
        return crc;
    }
}
