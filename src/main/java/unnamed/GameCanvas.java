/*
 * Runs the whole game from one frame method. nextFrame latches the key pressed since the last
 * frame, then picks a top-level screen by topState: 0 is the sound prompt, 1 the snowfall intro, 3
 * the title menu, 4 the map and 5 the battle. Every screen draws into one 240x320 off-screen
 * image, and paint copies that image to the display, moved by the shake offset. Nearly all state
 * is static, and the helper classes read and write it directly: gameState, fightState, party,
 * heroes, npcs and the effect pools. changeState resets timers, fade and camera limits, then
 * starts a ResourceLoader task for the new state; while ResourceLoader.loading is true, only the
 * loading screen is drawn.
 */
package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas {
    // 状态机
    public static byte gameState;
    /**
     * Set to 0 when the title opens and to 4 once the map resources have been loaded.
     */
    public static int mainState;
    /**
     * Set to -1 when the title's last menu entry is chosen, at the same moment the music stops.
     */
    public static int runState;
    public static int menuPhase;
    public static boolean npcsPaused;
    public static boolean introPlayed;
    public static boolean hardMode;
    /**
     * Top-level screen that nextFrame switches on: 0 sound prompt, 1 snowfall, 3 title, 4 map, 5
     * battle. changeState sets it, and winFight sets it straight to 4.
     */
    private static int topState;
    // 计时
    public static int stateTimer;
    /**
     * Increases once per frame and is cleared by changeState and startDialog. It chooses the
     * loading picture (a new one every 4 frames) and limits the map name to the first 30 frames.
     */
    public static int transitionCounter;
    public static int transitionType;
    public static boolean rewardPending;
    // 队伍
    public static Player2[] heroes;
    /**
     * Each hero i is built with heroStride * i, so the three heroes get 0, -5 and -10.
     */
    public static int heroStride = -5;
    public static Player2 player;
    /**
     * Battle stats of the three heroes; index i matches heroes[i] and HERO_BASE[i].
     */
    public static Soldier[] party;
    /**
     * Number of heroes in the party; the party, heroes, HUD and dead-count loops stop at this
     * count.
     */
    public static int partySize;
    // 地图上的NPC和敌人
    public static WanderingNpc[][] npcs;
    /**
     * Refreshed on every walking frame by findTalkTarget; null when no row-0 NPC stands in front
     * of hero 0.
     */
    public static WanderingNpc talkTarget;
    public static int encounterSize;
    public static int enemyIndex;
    public static int encounterGroup;
    public static Effect encounterEffect;
    public static int scriptedEnemyCount;
    public static int scriptedEnemyId;
    public static boolean targetingEnemies;
    // 战斗
    public static int fightState;
    public static Monster[] enemies;
    public static Effect[] skillEffects;
    public static Effect[] hitEffects;
    public static Effect[] effects;
    /**
     * Per battle slot, the index of the hero who owns it, or -1 when the slot is past partySize or
     * the hero starts the fight with no HP.
     */
    public static byte[] slotOwners = new byte[3];
    /**
     * partySize at the start of the battle; when countDeadFighters reaches it, the enemies are
     * paused.
     */
    public static int deadGoal;
    /**
     * True while someone is attacking or a lightning effect is pending. While it is set, no hero's
     * command menu can open.
     */
    public static boolean sceneBusy;
    public static boolean shaking;
    public static int speedBoostLeft;
    public static int speedBoostTimer;
    public static int freezeFlag;
    public static int freezeCount;
    /**
     * Set through setPhase. It picks the battle background: image 0 for phase 0, image 1 for
     * phases 1..9, image 2 for phase 10 and above. It goes back to 0 on any frame with no attack
     * running.
     */
    private static int fightPhase;
    // 屏幕效果
    private static int shakeX;
    private static int shakeY;
    private static int shakeTimeX;
    private static int shakePowerX;
    private static int shakePowerY;
    private static int shakeTimeY;
    private static int flashColor;
    private static int flashAltColor;
    private static int flashTime;
    /**
     * 0 means no fade. startFade sets it to 1 and drawFade raises it by one per frame, so the
     * screen darkens step by step until changeState clears it.
     */
    private static int fadeLevel;
    /**
     * Camera limits in 16-pixel tiles. The default maximum of 10000 tiles is 160000 pixels, so the
     * camera is not held back in practice.
     */
    private static int camMinX;
    private static int camMinY;
    private static int camMaxX = 10000;
    private static int camMaxY = 10000;
    public static Balloon[] speakerBalloons;
    public static Balloon[][] dialogBalloons;
    public static Balloon heroBalloon;
    // 文字
    public static Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static String tipTitle;
    public static String defaultTip = "";
    public static String[][] textTable;
    public static Object textCache;
    public static String[] pageLines;
    public static String controlsText = "\u65b9\u5411\u952e/2468:\u884c\u8d70\u3001\u9009\u62e9@\u786e\u5b9a\u952e/5/\u5de6\u8f6f\u952e:\u786e\u5b9a\u3001\u5bf9\u8bdd\u3001\u5f00\u5b9d\u7bb1@\u53f3\u8f6f\u952e:\u6253\u5f00\u83dc\u5355\u3001\u8fd4\u56de@\u8e29\u5230\u654c\u4eba\u5c31\u4f1a\u8fdb\u5165\u6218\u6597";
    public static String[] endingLines;
    public static int endingScroll;
    public static int storyPageTop;
    public static int[] storyPage;
    public static String mapName = "";
    // 对话
    private static String[][] dialogs;
    static String[] dialogLines;
    private static int dialogLine;
    // 输入
    public static int[] keyStates = new int[2];
    public static boolean pointerDown;
    /**
     * Kept from keyPressed until nextFrame reads it, so a press that is released before the next
     * frame still gives one frame of input.
     */
    private static int pressedKey;
    /**
     * Cleared only when the released key maps to the same logical key, so releasing another key
     * does not stop movement.
     */
    private static int heldKey;
    // 存档
    public static int[] saveInts = new int[4];
    public static int pendingMusic;
    private static Random random = new Random();
    /**
     * Off-screen buffer that every routine draws into; paint only copies it to the display.
     */
    static Image screen;

    /**
     * Creates the buffer before any drawing, then loads music and the logo images. topState 0
     * makes the first frames show the sound prompt.
     */
    public GameCanvas() {
        setFullScreenMode(true);
        GameObject.setWorld(this);
        screen = Image.createImage(240, 320);
        MusicPlayer.loadMusic();
        ResourceLoader.loadLogoImages();
        topState = 0;
    }

    public void hideNotify() {
        MusicPlayer.stopMusic();
    }

    public void showNotify() {
        playStateMusic();
    }

    /**
     * Anchor 20 is TOP|LEFT, so the whole frame is moved by shakeX and shakeY pixels.
     */
    protected void paint(Graphics g) {
        g.drawImage(screen, shakeX, shakeY, 20);
    }

    // ---------------------------------------------------------------- 输入
    private static int logicalKey(Canvas c, int keyCode) {
        if (keyCode == -6) {
            return 5;
        }
        if (keyCode == -7) {
            return 6;
        }
        int action = 0;
        try {
            action = c.getGameAction(keyCode);
        }
        catch (Exception ex) {
        }
        switch (action) {
            case Canvas.UP:
                return 1;
            case Canvas.DOWN:
                return 2;
            case Canvas.LEFT:
                return 3;
            case Canvas.RIGHT:
                return 4;
            case Canvas.FIRE:
                return 5;
        }
        return 0;
    }

    protected void keyPressed(int keyCode) {
        int key = logicalKey(this, keyCode);
        // Unknown keys are dropped, so they neither count as a press nor replace the held key.
        if (key != 0) {
            pressedKey = heldKey = key;
        }
    }

    protected void keyReleased(int keyCode) {
        if (logicalKey(this, keyCode) == heldKey) {
            heldKey = 0;
        }
    }

    protected void pointerPressed(int x, int y) {
        pointerDown = true;
    }

    protected void pointerReleased(int x, int y) {
        pointerDown = false;
    }

    // ---------------------------------------------------------------- 主循环
    public final void nextFrame() {
        Graphics g = screen.getGraphics();
        g.setClip(0, 0, 240, 320);
        // The press is read and cleared before any state runs, so a key that arrives during this
        // frame is kept for the next one.
        int key = pressedKey;
        pressedKey = 0;
        keyStates[0] = key;
        keyStates[1] = heldKey != 0 ? heldKey : key;
        ++transitionCounter;
        // Returning here also skips flash and fade until loading ends.
        if (ResourceLoader.loading) {
            drawLoading(g);
            return;
        }
        switch (topState) {
            case 0:
                updateSoundPrompt(key, g);
                break;
            case 1:
                Snowfall.draw(g);
                // Confirm skips the snowfall and opens the title; otherwise the skip hint is drawn
                // at the bottom-right corner.
                if (key == 5 && topState == 1) {
                    changeState(3);
                }
                else if (ResourceLoader.skipImage != null) {
                    g.drawImage(ResourceLoader.skipImage, 236, 316, Graphics.BOTTOM | Graphics.RIGHT);
                }
                break;
            case 3:
                updateTitle(key);
                drawTitle(g);
                break;
            case 4:
                updateGame(key, g);
                break;
            case 5:
                updateFight(key, g);
                break;
        }
        // Flash and fade are drawn last, so they cover whatever picture the current state drew.
        if (flashTime > 0) {
            drawFlash(g);
        }
        if (fadeLevel > 0) {
            drawFade(g);
        }
    }

    /**
     * Leaves a screen: timers, fade and camera limits are reset on every change. The title's menu
     * cursor is reset here, and state 9 is handled entirely here. For all other states topState is
     * set and a new ResourceLoader task receives the state number.
     */
    public static final void changeState(int state) {
        transitionCounter = 0;
        stateTimer = 0;
        fadeLevel = 0;
        // Limits set by a cartoon only last until the next state change.
        setCameraRange(0, 0, 10000, 10000);
        switch (state) {
            case 3:
                ResourceLoader.loadMenuImages();
                ResourceLoader.loadSaveTimes();
                ResourceLoader.menuIndex = 0;
                ResourceLoader.menuCount = TITLE_ITEMS.length;
                ResourceLoader.menuPage = 0;
                ResourceLoader.slotCursor = 0;
                ResourceLoader.menuActive = true;
                mainState = 0;
                if (MusicPlayer.musicEnabled) {
                    MusicPlayer.playMusic(3);
                }
                break;
            case 9:
                // 动画结束动作6 (黄金城初战之后): 队伍退回村子的起点, 游戏继续; 第51, 52段动画要等这一段播过
                heroes[0].x = 234;
                heroes[0].y = 130;
                heroes[0].frameOffset = 1;
                heroes[0].setState((byte) 1);
                Player2.resetTrail();
                MapRenderer.setMapId(1);
                changeState(4);
                setGameState((byte) 0);
                return;
        }
        topState = state;
        new ResourceLoader().startTask(state);
    }

    /**
     * Every gameState change also goes through ResourceLoader.handleStage, so direct writes to
     * gameState would skip that step.
     */
    public static final void setGameState(byte state) {
        gameState = state;
        ResourceLoader.handleStage(state);
    }

    private static void drawLoading(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        // A new picture is shown every 4 frames: counter values 0..3 show image 0, 4..7 show image
        // 1, and so on, wrapping by the number of images.
        Image img = ResourceLoader.loadingImages[(transitionCounter >> 2) % ResourceLoader.loadingImages.length];
        if (img != null) {
            g.drawImage(img, 120, 160, Graphics.HCENTER | Graphics.VCENTER);
        }
        g.setColor(0xFFFFFF);
        g.setFont(smallFont);
        g.drawString("Loading...", 120, 300, Graphics.TOP | Graphics.HCENTER);
    }

    // 开机询问是否开启声音, 然后播放雪花片头
    private static void updateSoundPrompt(int key, Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        // Anchor 17 is TOP|HCENTER, so the text is centred on x 120.
        drawOutlineText(g, "\u662f\u5426\u5f00\u542f\u58f0\u97f3?", 120, 130, 0x303030, 0xFFFFFF, 17);
        for (int i = 0; i < ResourceLoader.controlImages.length; ++i) {
            if (ResourceLoader.controlImages[i] != null) {
                // controlImages[0] goes at the bottom-left corner and every other image at the
                // bottom-right.
                g.drawImage(ResourceLoader.controlImages[i], i == 0 ? 2 : 238, 318, Graphics.BOTTOM | (i == 0 ? Graphics.LEFT : Graphics.RIGHT));
            }
        }
        // Confirm turns music on at volume 60 and back turns it off at volume 0. Either key then
        // prepares the snowfall and moves to the intro.
        if (key == 5 || key == 6) {
            MusicPlayer.musicEnabled = key == 5;
            MusicPlayer.volume = key == 5 ? 60 : 0;
            Snowfall.loadImage();
            Snowfall.spawnFlakes();
            Snowfall.initPixels();
            topState = 1;
        }
    }

    /**
     * Track number equals topState for the title, map and battle screens; other screens leave the
     * music as it is. showNotify calls this so music starts again when the canvas is shown.
     */
    private static void playStateMusic() {
        if (!MusicPlayer.musicEnabled) {
            return;
        }
        switch (topState) {
            case 3:
                MusicPlayer.playMusic(3);
                break;
            case 4:
                MusicPlayer.playMusic(4);
                break;
            case 5:
                MusicPlayer.playMusic(5);
                break;
        }
    }

    // ---------------------------------------------------------------- 标题菜单
    private static void updateTitle(int key) {
        // menuPage 0 is the main list, 1 the help text, 2 the save slots.
        switch (ResourceLoader.menuPage) {
            case 0:
                switch (key) {
                    case 1:
                        ResourceLoader.menuIndex = ResourceLoader.prevWrap(0, ResourceLoader.menuCount - 1, ResourceLoader.menuIndex);
                        break;
                    case 2:
                        ResourceLoader.menuIndex = ResourceLoader.nextWrap(0, ResourceLoader.menuCount - 1, ResourceLoader.menuIndex);
                        break;
                    case 5:
                        // Indices follow the order of TITLE_ITEMS: 0 starts a new game, 1 opens
                        // the slot page, 2 opens the help page, 3 sets runState to -1 and stops
                        // the music.
                        switch (ResourceLoader.menuIndex) {
                            case 0:
                                newGame();
                                break;
                            case 1:
                                ResourceLoader.loadSaveTimes();
                                ResourceLoader.slotCursor = 0;
                                ResourceLoader.menuPage = 2;
                                break;
                            case 2:
                                // The help text is split at '@' and wrapped to 180 pixels, once
                                // each time the page opens.
                                pageLines = ResourceLoader.splitText(controlsText, smallFont, 180, '@');
                                ResourceLoader.slotCursor = 0;
                                ResourceLoader.menuPage = 1;
                                break;
                            case 3:
                                runState = -1;
                                MusicPlayer.stopMusic();
                                break;
                        }
                        break;
                }
                break;
            case 1:
                if (key == 5 || key == 6) {
                    ResourceLoader.menuPage = 0;
                }
                break;
            case 2:
                switch (key) {
                    case 1:
                        ResourceLoader.slotCursor = ResourceLoader.prevWrap(0, ResourceLoader.slotTitles.length - 1, ResourceLoader.slotCursor);
                        break;
                    case 2:
                        ResourceLoader.slotCursor = ResourceLoader.nextWrap(0, ResourceLoader.slotTitles.length - 1, ResourceLoader.slotCursor);
                        break;
                    case 5:
                        // A slot whose detail string is empty has no save, so confirm does nothing
                        // on it.
                        if (!ResourceLoader.slotDetails[ResourceLoader.slotCursor].equals("")) {
                            loadGame(ResourceLoader.slotCursor);
                        }
                        break;
                    case 6:
                        ResourceLoader.menuPage = 0;
                        break;
                }
                break;
        }
    }

    /**
     * ui[0] is the background, ui[7] the header, ui[1..4] the item plates, ui[5] the highlight and
     * ui[6] the panel. Each missing image is skipped.
     */
    private static void drawTitle(Graphics g) {
        Image[] ui = ResourceLoader.uiImages;
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        if (ui[0] != null) {
            g.drawImage(ui[0], 0, 0, 20);
        }
        if (ui[7] != null) {
            g.drawImage(ui[7], 120, 40, Graphics.TOP | Graphics.HCENTER);
        }
        g.setFont(smallFont);
        switch (ResourceLoader.menuPage) {
            case 0:
                for (int i = 0; i < ResourceLoader.menuCount; ++i) {
                    // Items are 34 pixels apart from y 150, so the fourth item sits at y 252.
                    int y = 150 + i * 34;
                    if (i == ResourceLoader.menuIndex && ui[5] != null) {
                        g.drawImage(ui[5], 120, y - 4, Graphics.TOP | Graphics.HCENTER);
                    }
                    if (ui[1 + i] != null) {
                        g.drawImage(ui[1 + i], 120, y, Graphics.TOP | Graphics.HCENTER);
                    }
                    drawOutlineText(g, TITLE_ITEMS[i], 120, y + 4, 0, i == ResourceLoader.menuIndex ? 0xFFFF00 : 0xFFFFFF, 17);
                }
                break;
            case 1:
                drawTitlePanel(g, ui);
                for (int i = 0; i < pageLines.length; ++i) {
                    drawOutlineText(g, pageLines[i], 30, 120 + i * (smallFont.getHeight() + 2), 0, 0xFFFFFF, 20);
                }
                break;
            case 2:
                drawTitlePanel(g, ui);
                for (int i = 0; i < ResourceLoader.slotTitles.length; ++i) {
                    // Slots are 50 pixels apart from y 112. The selected slot gets the gold double
                    // frame (style 1) 4 pixels above its title.
                    int y = 112 + i * 50;
                    if (i == ResourceLoader.slotCursor) {
                        drawBox(g, 24, y - 4, 192, 44, 1);
                    }
                    drawOutlineText(g, ResourceLoader.slotTitles[i], 32, y, 0, 0xFFFFFF, 20);
                    // An empty detail is shown as a fixed placeholder word.
                    String detail = ResourceLoader.slotDetails[i].equals("") ? "\u7a7a" : ResourceLoader.slotDetails[i];
                    drawOutlineText(g, detail, 32, y + 18, 0, 0xFFFF00, 20);
                }
                break;
        }
        // Keeps the snowfall fade-out running over the title until its alpha reaches 0.
        if (Snowfall.getFadeAlpha() > 0) {
            Snowfall.fadeOut(g);
        }
    }

    /**
     * Its length becomes menuCount, and its order must match the switch in updateTitle.
     */
    private static final String[] TITLE_ITEMS = {"\u65b0\u7684\u6e38\u620f", "\u8bfb\u53d6\u8fdb\u5ea6", "\u6e38\u620f\u5e2e\u52a9", "\u9000\u51fa\u6e38\u620f"};

    private static void drawTitlePanel(Graphics g, Image[] ui) {
        if (ui[6] != null) {
            g.drawImage(ui[6], 120, 100, Graphics.TOP | Graphics.HCENTER);
        }
        else {
            // Used when the panel image is missing: a plain 200x170 rectangle at the same top
            // edge, y 100.
            g.setColor(0x202040);
            g.fillRect(20, 100, 200, 170);
        }
    }

    // ---------------------------------------------------------------- 新游戏, 地图
    // 三位主角的初始属性: 等级, 经验, HP, MP, 攻击, 防御, 敏捷, 闪避, 命中, 暴击
    private static final short[][] HERO_BASE = {{1, 0, 120, 40, 18, 10, 10, 6, 6, 2}, {1, 0, 90, 40, 14, 8, 12, 10, 8, 3}, {1, 0, 100, 30, 16, 9, 11, 8, 10, 2}};

    /**
     * New game: hero 0 starts at (234, 130) facing down, the party has one member and the map is
     * 1. The map task then loads the scene.
     */
    private static void newGame() {
        initGameData();
        heroes[0].setup(234, 130, 1, 0);
        setPartySize(1);
        MapRenderer.setMapId(1);
        changeState(4);
        setGameState((byte) 0);
    }

    // 新游戏和读档共用: 队伍对象和初始属性、任务和动画状态、文字表、脚本
    private static void initGameData() {
        ResourceLoader.menuActive = false;
        ResourceLoader.clearMenuImages();
        new ResourceLoader().loadShopData();
        ResourceLoader.itemNames = ResourceLoader.readEquipNames(0);
        ResourceLoader.readStringArray(1);
        dialogs = ResourceLoader.readDialogArray();
        CartoonPlayer.loadScript();
        HeadSprites.loadHeadData();
        HeadSprites.loadImages();
        Player2.clearTables();
        Player2.trail = new int[30][4];
        npcs = new WanderingNpc[2][10];
        // Both rows are filled in one loop using the length of row 0, which works because both
        // rows hold ten.
        for (int i = 0; i < npcs[0].length; ++i) {
            npcs[0][i] = new WanderingNpc();
            npcs[1][i] = new WanderingNpc();
        }
        heroes = new Player2[3];
        party = new Soldier[3];
        for (int i = 0; i < heroes.length; ++i) {
            heroes[i] = new Player2(i, heroStride * i);
            party[i] = new Soldier();
            short[] base = HERO_BASE[i];
            // Level, exp, HP twice, MP twice, 0, attack, defense, agility, evasion, then base[9]
            // before base[8], matching the critRate, accuracy order used in loadFightResources.
            party[i].setup(i, i, 0, 0, base[0], base[1], base[2], base[2], base[3], base[3], 0, base[4], base[5], base[6], base[7], base[9], base[8]);
        }
        player = new Player2();
        encounterEffect = new Effect();
        Effect.loadEffect(25);
        Effect.loadEffect(16);
        heroBalloon = new Balloon();
        // Twenty speaker balloons and one row of twenty dialog balloons. Balloon i gets type and
        // state i, so a speaker id can select balloon i directly.
        speakerBalloons = new Balloon[20];
        dialogBalloons = new Balloon[1][20];
        for (int i = 0; i < speakerBalloons.length; ++i) {
            speakerBalloons[i] = new Balloon();
            speakerBalloons[i].type = (byte) i;
            speakerBalloons[i].setState((byte) i);
            dialogBalloons[0][i] = new Balloon();
            dialogBalloons[0][i].type = (byte) i;
            dialogBalloons[0][i].setState((byte) i);
        }
        TaskFlow.init();
        CartoonPlayer.resetCartoons();
    }

    // 地图资源, 在读取线程里执行 (ResourceLoader.runTask(4))
    public static final void loadSceneResources() {
        ResourceLoader.readOtherArrays(0);
        MapRenderer.loadMap();
        int size = WanderingNpc.recordSize;
        int[] count = new int[2];
        // The size > 0 test stops the division by zero when no record size is set.
        for (int i = 0; size > 0 && i < WanderingNpc.rawData.length / size; ++i) {
            short[] info = new short[size];
            System.arraycopy(WanderingNpc.rawData, i * size, info, 0, size);
            int group = info[0] > 50 ? 1 : 0;
            if (count[group] < npcs[group].length) {
                // The second argument is the NPC's index inside its own row, not inside rawData.
                npcs[group][count[group]].initFromData(info, count[group]);
                Mover.loadSprite(info[1]);
                ++count[group];
            }
        }
        for (int i = 0; i < heroes.length; ++i) {
            Mover.loadSprite(heroes[i].type);
        }
        Door.initAll();
        TreasureBox.loadAll();
        Trap.rebuild();
        // Recorded enemies are hidden only after all NPCs are placed. The camera is centred on the
        // hero before the cartoon may move it, and the view is set up after that.
        TaskFlow.hideRecordedEnemies();
        MapRenderer.centerCamera(heroes[0].x, heroes[0].y);
        CartoonPlayer.moveCameraToStart();
        MapRenderer.initView();
        CartoonPlayer.loadTriggerActors();
        // mainState 4 marks the scene as ready; the map music starts right after.
        mainState = 4;
        playStateMusic();
    }

    // 读档: 和新游戏一样建好队伍, 读回存档, 再像过门一样进入存档的地图
    public static final void loadGame(int slot) {
        initGameData();
        heroes[0].setup(0, 0, 0, 0);
        ResourceLoader.loadGameData(slot);
        changeState(4);
        backToMap();
    }

    /**
     * Heroes 1..count-1 are refreshed; hero 0 is not. The trail is reset so followers start behind
     * the leader again.
     */
    public static final void setPartySize(int count) {
        partySize = count;
        for (int i = 1; i < count; ++i) {
            heroes[i].refresh();
        }
        Player2.resetTrail();
    }

    public static final void standHeroes() {
        for (int i = 0; i < partySize; ++i) {
            heroes[i].setMode((byte) 1);
        }
    }

    /**
     * Maps 3..62 use gameState 1 and all others use 0. For example map 1 gives 0, map 3 gives 1
     * and map 63 gives 0.
     */
    private static void backToMap() {
        setGameState((byte) (MapRenderer.getMapId() >= 3 && MapRenderer.getMapId() < 63 ? 1 : 0));
    }

    private static void updateGame(int key, Graphics g) {
        switch (gameState) {
            case 0:
            case 1:
                updateMap(key);
                paintScene(g, true);
                // Because startDialog also clears transitionCounter, the map name can show again
                // briefly after a dialog.
                if (transitionCounter < 30 && topState == 4) {
                    drawOutlineText(g, mapName, 120, 30, 0, 0xFFFFFF, 17);
                }
                break;
            case 2:
            case 3:
                paintScene(g, false);
                updateMenu(key, g);
                break;
            case 6:
            case 11:
            case 15:
            case 16:
                paintScene(g, false);
                updateDialog(key);
                drawDialog(g);
                break;
            case 10:
                CartoonPlayer.updateCartoon();
                // 动画里的NPC按脚本走 (WanderingNpc.tick 在 gameState 10 时 updateMovement)
                for (int i = 0; i < npcs[0].length; ++i) {
                    if (npcs[0][i].alive) {
                        npcs[0][i].tick();
                    }
                }
                paintScene(g, true);
                CartoonPlayer.paintActorEffects(g);
                break;
            case 12:
                CartoonPlayer.updateMove();
                paintScene(g, false);
                CartoonPlayer.paintLetterbox(g);
                break;
            case 4:
                updateEnding(g);
                break;
            case 20:
                updateStoryPage(key, g);
                break;
            case 13:
                paintScene(g, false);
                TreasureBox.drawReward(g);
                // Any key closes the reward picture and returns to walking.
                if (key != 0) {
                    TreasureBox.opened = false;
                    backToMap();
                }
                break;
            default:
                paintScene(g, false);
                break;
        }
    }

    // 游戏菜单 (gameState 2) 和商店 (gameState 3), 画在地图上
    private static void updateMenu(int key, Graphics g) {
        if (gameState == 2) {
            GameMenuScreen.handleKey(key);
            GameMenuScreen.drawGameMenu(g);
        }
        else {
            GameMenuScreen.handleShopKey(key);
            GameMenuScreen.drawShop(g);
        }
        g.translate(-g.getTranslateX(), -g.getTranslateY());
        g.setClip(0, 0, 240, 320);
    }

    private static void updateMap(int key) {
        // While the encounter effect plays, input and the world are frozen. The battle starts on
        // the frame the effect ends.
        if (encounterEffect.alive) {
            // 碰到敌人: 播放遭遇特效后进入战斗
            encounterEffect.tickOnce();
            if (!encounterEffect.alive) {
                changeState(5);
            }
            return;
        }
        // Back stops hero 0 and opens the game menu before anything else moves.
        if (key == 6) {
            heroes[0].command(0);
            setGameState((byte) 2);
            return;
        }
        talkTarget = findTalkTarget();
        int held = keyStates[1];
        // A fresh confirm press sends 5. Otherwise the held key is sent, with a held confirm or
        // back turned into 0 so holding them does not walk. Holding right sends 4.
        heroes[0].command(key == 5 ? 5 : (held == 5 || held == 6 ? 0 : held));
        // The command may already have left the walking state (a talk, a shop), and then the world
        // is not updated this frame.
        if (gameState != 0 && gameState != 1) {
            return;
        }
        heroes[0].think();
        for (int grp = 0; grp < 2; ++grp) {
            for (int i = 0; i < npcs[grp].length; ++i) {
                if (npcs[grp][i].alive) {
                    npcs[grp][i].tick();
                }
            }
        }
        Door.updateAll();
        TreasureBox.updateAll();
        Trap.updateAll();
        // Checked again because doors, boxes and traps above can change gameState.
        if (gameState == 0 || gameState == 1) {
            CartoonPlayer.playTriggered();
            CartoonPlayer.playAfterBattle();
        }
    }

    // 主角面前的友方NPC
    private static WanderingNpc findTalkTarget() {
        Player2 hero = heroes[0];
        int px = hero.x;
        int py = hero.y - (hero.height >> 1);
        switch (hero.frameOffset) {
            case 0:
                py -= 16;
                break;
            case 1:
                py += 16;
                break;
            case 2:
                px -= 16;
                break;
            default:
                px += 16;
                break;
        }
        for (int i = 0; i < npcs[0].length; ++i) {
            WanderingNpc npc = npcs[0][i];
            if (npc.alive) {
                int[] bounds = npc.getBounds();
                if (px >= bounds[0] - 4 && px <= bounds[0] + bounds[2] + 4 && py >= bounds[1] - 4 && py <= bounds[1] + bounds[3] + 4) {
                    return npc;
                }
            }
        }
        return null;
    }

    // 画地图、门、宝箱、陷阱、NPC和主角, 镜头跟随队首
    private static void paintScene(Graphics g, boolean animate) {
        if (MapRenderer.tiles == null) {
            return;
        }
        if (gameState != 12 && !CartoonPlayer.playing) {
            GameObject leader = player.alive ? player : heroes[0];
            MapRenderer.centerCamera(leader.x, leader.y);
        }
        if (gameState != 12) {
            applyCameraRange();
        }
        // animate is false in menus and dialogs, so tile animation stops there.
        if (animate) {
            ++MapRenderer.frameCounter;
        }
        MapRenderer.render(g);
        MapRenderer.drawAnimated(g);
        MapRenderer.drawObjects(g);
        Door.drawAll(g);
        if (TreasureBox.boxes != null) {
            for (int i = 0; i < TreasureBox.boxes.length; ++i) {
                if (TreasureBox.boxes[i].alive) {
                    TreasureBox.boxes[i].draw(g);
                }
            }
        }
        if (Trap.traps != null) {
            for (int i = 0; i < Trap.traps.length; ++i) {
                if (Trap.traps[i] != null && Trap.traps[i].alive) {
                    Trap.traps[i].draw(g);
                    markSprite(Trap.traps[i]);
                }
            }
        }
        for (int grp = 0; grp < 2; ++grp) {
            for (int i = 0; i < npcs[grp].length; ++i) {
                if (npcs[grp][i].alive) {
                    npcs[grp][i].paint(g);
                    markSprite(npcs[grp][i]);
                }
            }
        }
        boolean cartoon = CartoonPlayer.playing;
        // Heroes are drawn from last to first, so hero 0 ends up on top.
        for (int i = partySize - 1; i >= 0; --i) {
            // During a cartoon the heroes also run think here (only when animate is true), and
            // hidden heroes are skipped.
            if (cartoon) {
                if (animate) {
                    heroes[i].think();
                }
                if (!heroes[i].hidden) {
                    heroes[i].paint(g);
                }
            }
            else {
                heroes[i].render(g);
            }
            markSprite(heroes[i]);
        }
        if (player.alive) {
            player.paint(g);
        }
        if (encounterEffect != null && encounterEffect.alive) {
            encounterEffect.paint(g);
        }
        MapRenderer.drawMarkers(g);
        g.setClip(0, 0, 240, 320);
        TunnelRenderer.render(g);
        // The hero balloon is pinned 24 pixels above hero 0 on every frame.
        if (heroBalloon != null && heroBalloon.status != 0) {
            heroBalloon.x = heroes[0].x;
            heroBalloon.y = heroes[0].y - 24;
            heroBalloon.render(g);
        }
        // Speaker balloons follow the map figure whose spriteId matches the number on the current
        // dialog page; none are drawn when no such figure exists.
        Mover speaker = findSpeaker();
        for (int i = 0; speakerBalloons != null && speaker != null && i < speakerBalloons.length; ++i) {
            if (speakerBalloons[i].shown) {
                speakerBalloons[i].x = speaker.x;
                speakerBalloons[i].y = speaker.y - 24;
                speakerBalloons[i].render(g);
            }
        }
        g.setClip(0, 0, 240, 320);
    }

    private static void markSprite(GameObject o) {
        int[] bounds = o.getBounds();
        MapRenderer.markVisible(bounds[0], bounds[1], bounds[0] + bounds[2], bounds[1] + bounds[3]);
    }

    /**
     * Returns the index of the first live NPC in the row, other than self, that overlaps self, or
     * -1. It also returns -1 before initGameData has created the rows.
     */
    public static final int findCollider(GameObject self, int group) {
        if (npcs == null) {
            return -1;
        }
        for (int i = 0; i < npcs[group].length; ++i) {
            if (npcs[group][i].alive && npcs[group][i] != self && self.intersects(npcs[group][i])) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns the first dead slot in the row for reuse, or -1 when all ten are alive.
     */
    public static final int findFreeNpc(int group) {
        for (int i = 0; i < npcs[group].length; ++i) {
            if (!npcs[group][i].alive) {
                return i;
            }
        }
        return -1;
    }

    // 主角(队首)是否在以(x, y)为底边中心的矩形内
    public static final boolean collides(int x, int y, int w, int h, boolean all) {
        GameObject leader = player.alive ? player : heroes[0];
        return leader.x >= x - (w >> 1) && leader.x <= x + (w >> 1) && leader.y >= y - h && leader.y <= y;
    }

    /**
     * The NPC turns to face hero 0 first. A pending task step ends next, and a cartoon for this
     * NPC takes priority. Sprite ids 2 and 4 open the shop; all others open dialog kind 1, chosen
     * by the NPC's spriteId.
     */
    public static final void talkToNpc(WanderingNpc npc) {
        if (npc == null) {
            return;
        }
        npc.facingDir = facingTo(npc, heroes[0]);
        npc.setState((byte) 1);
        if (TaskFlow.getStepState() == 1) {
            TaskFlow.endTask();
            // endTask may have moved to another state, and then the talk stops there.
            if (gameState != 0 && gameState != 1) {
                return;
            }
        }
        if (CartoonPlayer.playForNpc(npc)) {
            return;
        }
        if (npc.spriteId == 2 || npc.spriteId == 4) {
            // 商人: 2 道具店, 4 装备店
            GameMenuScreen.setShopType(npc.spriteId == 2 ? 0 : 1);
            GameMenuScreen.refreshShop();
            setGameState((byte) 3);
            return;
        }
        startDialog(1, npc.spriteId);
        setGameState((byte) 6);
    }

    /**
     * Returns the same direction codes as frameOffset: 0 up, 1 down, 2 left, 3 right. A tie goes
     * to the vertical axis, so dx 5 and dy -5 gives 0.
     */
    private static int facingTo(GameObject from, GameObject to) {
        int dx = to.x - from.x;
        int dy = to.y - from.y;
        if (Math.abs(dx) > Math.abs(dy)) {
            return dx < 0 ? 2 : 3;
        }
        return dy < 0 ? 0 : 1;
    }

    // ---------------------------------------------------------------- 对话
    // dialogIndex[kind][id] 是 dialog 里的行号; 每页 "头像号|文字", 头像号 -1 为无头像
    public static final void startDialog(int kind, int id) {
        // The line and lines are cleared before the lookup. If the index is bad, dialogLines stays
        // null and the next confirm closes the dialog.
        dialogLine = 0;
        dialogLines = null;
        try {
            // 动画结束换地图时读取线程刚清掉 dialogIndex (resetBattleData), 任务对话这时就要用;
            // 与 resetBattleData, readOtherArrays 同一把锁, 读到的总是完整的 dialogIndex
            synchronized (ResourceLoader.class) {
                if (ResourceLoader.dialogIndex == null) {
                    ResourceLoader.readOtherArrays(0);
                }
                dialogLines = dialogs[ResourceLoader.dialogIndex[kind][id]];
            }
        }
        catch (Exception ex) {
            System.out.println("startDialog er: " + kind + "," + id);
        }
        // Clearing the counter and picking the speaker make the first page show its balloon at
        // once.
        transitionCounter = 0;
        selectSpeaker();
    }

    // 说话人的头像号: 当前页 "头像号|文字" 的头像号, 没有则为 -1
    private static int speakerId() {
        // A page such as "3|text" gives 3. A page with no bar, or with the bar at index 0, gives
        // -1.
        if (dialogLines == null || dialogLines[dialogLine].indexOf('|') <= 0) {
            return -1;
        }
        String page = dialogLines[dialogLine];
        return Integer.parseInt(page.substring(0, page.indexOf('|')));
    }

    // 标出说话人: 气泡按说话人的号显示 (Balloon.selectBalloon)
    private static void selectSpeaker() {
        if (speakerBalloons == null) {
            return;
        }
        // With no speaker, every balloon is reset; otherwise the balloon for that speaker is
        // selected.
        if (speakerId() < 0) {
            Balloon.resetAll();
        }
        else {
            Balloon.selectBalloon(speakerId());
        }
    }

    // 地图上 spriteId 等于说话人号的主角或NPC
    private static Mover findSpeaker() {
        // Party heroes are searched before live row-0 NPCs, so a hero wins when both share the id.
        int id = speakerId();
        if (id < 0) {
            return null;
        }
        for (int i = 0; i < partySize; ++i) {
            if (heroes[i].spriteId == id) {
                return heroes[i];
            }
        }
        for (int i = 0; i < npcs[0].length; ++i) {
            if (npcs[0][i].alive && npcs[0][i].spriteId == id) {
                return npcs[0][i];
            }
        }
        return null;
    }

    private static void updateDialog(int key) {
        // Only confirm and back move the dialog on.
        if (key != 5 && key != 6) {
            return;
        }
        // State 16 never turns pages and closes on the first press; the other states step to the
        // next page and move the speaker balloon.
        if (gameState != 16 && dialogLines != null && dialogLine < dialogLines.length - 1) {
            ++dialogLine;
            selectSpeaker();
            return;
        }
        dialogLines = null;
        // Closing restores defaultTip, so a reward tip from state 16 lasts only until its dialog
        // closes.
        tipTitle = defaultTip;
        if (speakerBalloons != null) {
            Balloon.resetAll();
        }
        switch (gameState) {
            // Dialogs started by a cartoon (11, 15) go back to the cartoon state 10; all others go
            // back to walking.
            case 11:
            case 15:
                setGameState((byte) 10);
                break;
            default:
                backToMap();
                break;
        }
    }

    private static void drawDialog(Graphics g) {
        g.setClip(0, 0, 240, 320);
        // The tip panel shows alone in state 16 and in state 15 with no lines. In state 6 it is
        // drawn above the dialog panel.
        if (gameState == 16 || (gameState == 15 && dialogLines == null) || (gameState == 6 && tipTitle != null && tipTitle.length() > 0)) {
            // 任务奖励的提示在下一步任务的对话(6)打开后仍然显示
            drawPanel(g, 30, 130, 180, 40, 0);
            drawOutlineText(g, tipTitle == null ? "" : tipTitle, 120, 143, 0, 0xFFD700, 17);
            if (gameState != 6) {
                return;
            }
        }
        if (dialogLines == null) {
            return;
        }
        String page = dialogLines[dialogLine];
        // A number before '|' selects a head sprite and is removed from the shown text.
        int bar = page.indexOf('|');
        int head = -1;
        if (bar > 0) {
            head = Integer.parseInt(page.substring(0, bar));
            page = page.substring(bar + 1);
        }
        drawPanel(g, 0, 230, 240, 90, 0);
        if (head >= 0) {
            HeadSprites.setHeadType(head);
            HeadSprites.setExpression(0);
            HeadSprites.draw(g, 236, 230);
            g.setClip(0, 0, 240, 320);
        }
        // Text wraps at 150 pixels next to a head and 224 pixels without one, split at '@'. Only
        // the first four rows fit the 90-pixel panel.
        String[] rows = ResourceLoader.splitText(page, smallFont, head >= 0 ? 150 : 224, '@');
        for (int i = 0; i < rows.length && i < 4; ++i) {
            drawOutlineText(g, rows[i], 8, 238 + i * (smallFont.getHeight() + 2), 0, 0xFFFFFF, 20);
        }
        for (int i = 0; dialogBalloons != null && i < dialogBalloons[0].length; ++i) {
            if (dialogBalloons[0][i].shown) {
                // Each shown dialog balloon is set to the camera position plus (14, 228), near the
                // top-left of the dialog panel at y 230.
                dialogBalloons[0][i].x = MapRenderer.camX + 14;
                dialogBalloons[0][i].y = MapRenderer.camY + 228;
                dialogBalloons[0][i].render(g);
            }
        }
    }

    // 结局(4): endingLines 从下往上滚动, 滚完回到标题
    private static void updateEnding(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        int lineHeight = smallFont.getHeight() + 4;
        for (int i = 0; i < endingLines.length; ++i) {
            drawOutlineText(g, endingLines[i], 120, 320 - endingScroll + i * lineHeight, 0, 0xFFFFFF, 17);
        }
        endingScroll += 2;
        if (endingScroll > 320 + endingLines.length * lineHeight) {
            changeState(3);
        }
    }

    // 剧情页(20): storyPage = {dialog的行号, 每页行数}, storyPageTop 是本页第一行
    private static void updateStoryPage(int key, Graphics g) {
        String[] lines = dialogs[storyPage[0]];
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        for (int i = 0; i < storyPage[1] && storyPageTop + i < lines.length; ++i) {
            drawOutlineText(g, lines[storyPageTop + i], 120, 100 + i * (smallFont.getHeight() + 6), 0, 0xFFFFFF, 17);
        }
        if (key == 5) {
            storyPageTop += storyPage[1];
            if (storyPageTop >= lines.length) {
                setGameState((byte) 10);
            }
        }
    }

    // ---------------------------------------------------------------- 战斗
    private static Effect[] numbers;
    // 正在选指令的英雄 (-1 没有), 0 选指令 1 选目标, 指令 0 攻击 1..4 技能
    private static int menuHero = -1;
    /**
     * menuStep is 0 while choosing a command and 1 while choosing a target; commandIndex is 0..4.
     */
    private static int menuStep;
    private static int commandIndex;

    // 战斗资源, 在读取线程里执行 (ResourceLoader.runTask(5)).
    // 剧情战斗 (scriptedEnemyCount 不为0): scriptedEnemyCount 个 scriptedEnemyId 号敌人; 地图遭遇: encounterSize 个, 从 enemyIds[encounterGroup - 51] 里随机
    public static final void loadFightResources() {
        ResourceLoader.loadFightImages();
        boolean scripted = scriptedEnemyCount > 0;
        int count = scripted ? scriptedEnemyCount : encounterSize;
        enemies = new Monster[count];
        for (int i = 0; i < count; ++i) {
            byte[] group = scripted ? null : ResourceLoader.enemyIds[encounterGroup - 51];
            // In a map encounter each enemy is rolled on its own from the group's id list, so one
            // fight can mix types.
            int id = scripted ? scriptedEnemyId : group[randomBelow(group.length)];
            ResourceLoader.loadFighterImage(id);
            enemies[i] = new Monster();
            // Enemies alternate between x 60 and x 76, and heroes between x 196 and x 180, for a
            // staggered column.
            enemies[i].setup(i, id, 60 + (i & 1) * 16, lineY(i, count));
        }
        deadGoal = partySize;
        for (int i = 0; i < party.length; ++i) {
            Soldier s = party[i];
            s.setup(i, i, 196 - (i & 1) * 16, lineY(i, partySize), s.level, s.exp, s.hp, s.maxHp, s.mp, s.maxMp, s.speed, s.attack, s.defense, s.agility, s.evasion, s.critRate, s.accuracy);
            s.actionGauge = 0;
            slotOwners[i] = (byte) i;
            if (i >= partySize || s.hp <= 0) {
                slotOwners[i] = -1;
                s.setState((byte) 8);
                // Heroes outside the party are marked not alive; heroes in the party with no HP
                // stay alive but sit in state 8.
                s.alive = i < partySize;
            }
        }
        skillEffects = newEffects(8);
        hitEffects = newEffects(4);
        effects = newEffects(4);
        numbers = newEffects(6);
        ResourceLoader.battleExp = 0;
        ResourceLoader.battleGold = 0;
        Effect.lightningPending = false;
        Effect.lastKind = -1;
        sceneBusy = false;
        Fighter.paused = false;
        menuHero = -1;
        fightPhase = 0;
        playStateMusic();
    }

    /**
     * Centres a column on y 185 with a 27.5-pixel step, using integer division. Three fighters get
     * 130, 185 and 240. Two get 158 and 212, because -55 / 2 becomes -27.
     */
    private static int lineY(int i, int count) {
        return 185 + (2 * i - count + 1) * 55 / 2;
    }

    private static Effect[] newEffects(int n) {
        Effect[] list = new Effect[n];
        for (int i = 0; i < n; ++i) {
            list[i] = new Effect();
        }
        return list;
    }

    /**
     * One battle frame. It checks for victory and whether an attack is running, then wipe-out, the
     * fade-out exit or a win, or command input. It then fills hero gauges, updates enemies and
     * draws.
     */
    private static void updateFight(int key, Graphics g) {
        boolean won = true;
        for (int i = 0; i < enemies.length; ++i) {
            // won stays true only when every enemy is dead.
            won &= !enemies[i].alive;
        }
        sceneBusy = attackRunning();
        if (!sceneBusy) {
            fightPhase = 0;
        }
        if (countDeadFighters() == deadGoal) {
            // 全灭: 敌人不再出手, 淡出后回到标题
            Fighter.paused = true;
        }
        if (fightState == 7) {
            // After startFade, fadeLevel passes 17 about 17 frames later, and then the battle is
            // released and the title opens.
            if (fadeLevel > 17) {
                leaveFight();
                changeState(3);
                return;
            }
        }
        else if (won && !sceneBusy) {
            winFight();
            return;
        }
        else {
            updateCommand(key);
        }
        if (Effect.lightningPending && !TunnelRenderer.active) {
            // 闪电放完, 敌人挨打
            Effect.lightningPending = false;
            Effect.hitAllEnemies();
        }
        for (int i = 0; i < partySize; ++i) {
            // Gauges fill only while status is 0. The menu opens for the first ready hero only
            // when no menu is open, nothing is busy and fightState is 1; the enemies are paused
            // while it is open.
            if (party[i].status == 0 && party[i].fillGauge(200) && menuHero == -1 && !sceneBusy && fightState == 1) {
                menuHero = i;
                menuStep = 0;
                commandIndex = 0;
                Fighter.paused = true;
            }
            party[i].update();
        }
        for (int i = 0; i < enemies.length; ++i) {
            if (enemies[i].alive) {
                enemies[i].update(i);
                int st = enemies[i].status;
                // Statuses 2, 7 and 9 or above count as an attack, which empties the enemy's gauge
                // and blocks everyone else this frame.
                if (st == 2 || st == 7 || st >= 9) {
                    // 出招了: 行动条清零
                    enemies[i].actionGauge = 0;
                    sceneBusy = true;
                }
            }
        }
        if (shaking && TunnelRenderer.active) {
            // During the tunnel effect each frame adds a one-frame shake of 2 pixels.
            shakeScreen(2, 2, 1, 1);
        }
        drawFight(g);
    }

    // 有人出招、挨打或闪电未完时, 别人不能行动
    private static boolean attackRunning() {
        // Hero status 0 is idle and 8 is down. Any other hero status, any live enemy with a
        // non-zero status, or pending lightning counts as busy.
        boolean busy = Effect.lightningPending;
        for (int i = 0; i < partySize; ++i) {
            busy |= party[i].status != 0 && party[i].status != 8;
        }
        for (int i = 0; i < enemies.length; ++i) {
            busy |= enemies[i].alive && enemies[i].status != 0;
        }
        return busy;
    }

    // 指令菜单: 上下选指令, 确定后左右选敌人, 再确定出招; 返回键回到指令
    private static void updateCommand(int key) {
        if (fightState == 11) {
            // The not-enough-MP notice closes after 16 frames or on any key.
            if (++stateTimer > 15 || key != 0) {
                fightState = 1;
            }
            return;
        }
        if (menuHero == -1) {
            return;
        }
        if (menuStep == 0) {
            if (key == 1 || key == 2) {
                // Up and down cycle through the five commands: 0 attack and 1..4 skills.
                commandIndex = key == 1 ? ResourceLoader.prevWrap(0, 4, commandIndex) : ResourceLoader.nextWrap(0, 4, commandIndex);
            }
            else if (key == 5) {
                menuStep = 1;
                targetingEnemies = true;
                // The cursor starts on the last index so one step forward lands on index 0 if the
                // cursor wraps; moveTarget then skips dead enemies.
                ResourceLoader.selectedIndex = enemies.length - 1;
                moveTarget(true);
            }
            return;
        }
        switch (key) {
            case 1:
            case 3:
                moveTarget(false);
                break;
            case 2:
            case 4:
                moveTarget(true);
                break;
            case 6:
                menuStep = 0;
                break;
            case 5:
                Soldier.actingHero = menuHero;
                Fighter.targetedEnemy = ResourceLoader.selectedIndex;
                if (commandIndex == 0) {
                    // A normal attack uses Fighter.mode 2 for hero 0 and 10 for the other heroes,
                    // with the hero in state 13.
                    Fighter.mode = (byte) (menuHero == 0 ? 2 : 10);
                    party[menuHero].setState((byte) 13);
                }
                else {
                    ResourceLoader.skillIndex = commandIndex - 1;
                    // chooseSkill can set fightState 11 when MP is short. The menu then stays open
                    // at the command step and the notice timer restarts.
                    LevelController.chooseSkill();
                    if (fightState == 11) {
                        stateTimer = 0;
                        menuStep = 0;
                        return;
                    }
                    // fightState 9 from chooseSkill gives mode 9, anything else mode 11.
                    // fightState is then set back to 1.
                    Fighter.mode = (byte) (fightState == 9 ? 9 : 11);
                    party[menuHero].setState(Fighter.mode);
                    fightState = 1;
                }
                // After any action the gauge is emptied, the menu closes and the enemies move
                // again.
                party[menuHero].actionGauge = 0;
                sceneBusy = true;
                menuHero = -1;
                Fighter.paused = false;
                break;
        }
    }

    /**
     * Steps the cursor at most once per enemy, stopping on the first live one. If all are dead, it
     * stops wherever the last step put it.
     */
    private static void moveTarget(boolean next) {
        for (int i = 0; i < enemies.length; ++i) {
            if (next) {
                ResourceLoader.moveCursorNext(0, enemies.length - 1);
            }
            else {
                ResourceLoader.moveCursorPrev(0, enemies.length - 1);
            }
            if (enemies[ResourceLoader.selectedIndex].alive) {
                return;
            }
        }
    }

    // 胜利: 经验和金币, 回到地图 (地图资源一直留着, 打败的敌人不再出现)
    private static void winFight() {
        int exp = ResourceLoader.battleExp;
        int gold = ResourceLoader.battleGold;
        for (int i = 0; i < partySize; ++i) {
            if (party[i].hp > 0) {
                party[i].addExperience(exp);
            }
        }
        Player2.addGold(gold);
        leaveFight();
        topState = 4;
        playStateMusic();
        setGameState((byte) 16);
        // The tip is set after setGameState, so the reward text is the one state 16 shows.
        tipTitle = "\u83b7\u5f97 " + exp + "\u7ecf\u9a8c " + gold + "\u91d1\u5e01";
    }

    /**
     * Shared by victory and the wipe-out exit: frees battle images, unpauses, stops the tunnel
     * effect and clears the scripted-battle count so the next encounter is random again.
     */
    private static void leaveFight() {
        ResourceLoader.releaseFightResources();
        Fighter.paused = false;
        TunnelRenderer.stop();
        scriptedEnemyCount = 0;
    }

    /**
     * Draws the background, enemies, heroes and the skill, hit and number effects, then the tunnel
     * and shake. The HUD is drawn last, in screen coordinates after the clip reset, followed by
     * the command menu, target marker and MP notice while a hero is choosing.
     */
    private static void drawFight(Graphics g) {
        g.drawImage(ResourceLoader.fightUiImg[fightPhase == 0 ? 0 : fightPhase < 10 ? 1 : 2], 0, 0, 20);
        for (int i = 0; i < enemies.length; ++i) {
            if (enemies[i].alive) {
                enemies[i].paint(g);
            }
        }
        for (int i = 0; i < partySize; ++i) {
            party[i].paint(g);
        }
        for (int i = 0; i < skillEffects.length; ++i) {
            if (skillEffects[i].alive) {
                skillEffects[i].tickLooping();
                skillEffects[i].render(g);
            }
        }
        for (int i = 0; i < hitEffects.length + effects.length; ++i) {
            Effect e = i < hitEffects.length ? hitEffects[i] : effects[i - hitEffects.length];
            if (e.alive) {
                e.paint(g);
                e.tickOnce();
            }
        }
        for (int i = 0; i < numbers.length; ++i) {
            numbers[i].drawFrame(g);
        }
        TunnelRenderer.render(g);
        shakeScreen();
        g.setClip(0, 0, 240, 320);
        Image[] img = ResourceLoader.battleImages;
        g.drawImage(img[3], 0, 262, 20);
        for (int i = 0; i < partySize; ++i) {
            Soldier s = party[i];
            int y = 266 + i * 17;
            drawOutlineText(g, "HP " + s.hp + '/' + s.maxHp + "  MP " + s.mp + '/' + s.maxMp, 6, y, 0, i == menuHero ? 0xFFFF00 : 0xFFFFFF, 20);
            g.setColor(0x404060);
            g.fillRect(170, y + 4, 64, 6);
            g.setColor(0x40C0FF);
            // The gauge bar is 64 pixels for a full 200, so an actionGauge of 100 draws 32 pixels.
            g.fillRect(170, y + 4, s.actionGauge * 64 / 200, 6);
        }
        if (menuHero == -1) {
            return;
        }
        // Each hero reads MP costs from its own table: hero 0 bullet, hero 1 missile, hero 2 bomb.
        short[] costs = menuHero == 0 ? LevelController.bulletCosts : menuHero == 1 ? LevelController.missileCosts : LevelController.bombCosts;
        g.drawImage(img[0], 70, 0, 20);
        for (int i = 0; i < 5; ++i) {
            int y = 4 + i * 16;
            if (i == commandIndex) {
                g.drawImage(img[1], 72, y, 20);
            }
            String name = i == 0 ? "\u653b\u51fb" : "\u6280\u80fd" + i + "  MP" + costs[i - 1];
            // A skill is drawn in grey when the hero's MP is below its cost.
            drawOutlineText(g, name, 78, y + 1, 0, i > 0 && party[menuHero].mp < costs[i - 1] ? 0x909090 : 0xFFFFFF, 20);
        }
        if (menuStep == 1) {
            Monster m = enemies[ResourceLoader.selectedIndex];
            // The target marker sits 2 pixels above the chosen enemy's head, in screen
            // coordinates.
            g.drawImage(img[2], MapRenderer.toScreenX(m.x), MapRenderer.toScreenY(m.y) - m.height - 2, Graphics.BOTTOM | Graphics.HCENTER);
        }
        if (fightState == 11) {
            drawPanel(g, 50, 160, 140, 30, 0);
            drawOutlineText(g, "\u9b54\u6cd5\u4e0d\u8db3", 120, 168, 0, 0xFF4040, 17);
        }
    }

    public static final void setFightState(byte state) {
        fightState = state;
    }

    /**
     * Counts party members with HP of 0 or less, including those already downed before the battle.
     */
    public static final int countDeadFighters() {
        int dead = 0;
        for (int i = 0; i < partySize; ++i) {
            if (party[i].hp <= 0) {
                ++dead;
            }
        }
        return dead;
    }

    // 同类敌人排队时的纵向错位
    public static final int queueOffsetY(int type, int slot) {
        int n = 0;
        for (int i = 0; i < enemies.length; ++i) {
            if (enemies[i] != null && enemies[i].alive && enemies[i].type == type && enemies[i].status != 1) {
                ++n;
            }
        }
        return n > 1 ? (n - 1) * 6 : 0;
    }

    /**
     * Scales by a random 90..110 percent and truncates, so 50.0 gives 45..55.
     */
    public static final int scaleStat(double value) {
        return (int) (value * (90 + randomBelow(21)) / 100);
    }

    public static final int findFreeEffect() {
        for (int i = 0; i < effects.length; ++i) {
            if (!effects[i].alive) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns the first dead object in the pool, or null when every object is alive.
     */
    public static final GameObject findFreeObject(GameObject[] list) {
        for (int i = 0; i < list.length; ++i) {
            if (!list[i].alive) {
                return list[i];
            }
        }
        return null;
    }

    public static final boolean isPaused() {
        return Fighter.paused;
    }

    public static final void setPhase(int hero, int phase) {
        fightPhase = phase;
    }

    // 伤害/治疗数字: kind 是 colorNum 的颜色行 (0 普通, 1 暴击, 2 治疗)
    public static final void showDamageNumber(int x, int y, int value, int kind) {
        Effect number = (Effect) findFreeObject(numbers);
        if (number != null) {
            number.start(x, y, value, kind);
        }
    }

    // 取图片像素, 按alpha做半透明
    public static final int[] extractPixels(Image img, int alphaPercent) {
        int[] pixels = new int[240 * 202];
        if (img != null) {
            int w = Math.min(240, img.getWidth());
            int h = Math.min(202, img.getHeight());
            img.getRGB(pixels, 0, 240, 0, 0, w, h);
        }
        int alpha = (alphaPercent * 255 / 100) << 24;
        for (int i = 0; i < pixels.length; ++i) {
            pixels[i] = alpha | (pixels[i] & 0xFFFFFF);
        }
        return pixels;
    }

    // ---------------------------------------------------------------- 屏幕效果
    public static final void flashScreen(int color, int times) {
        flashScreen(color, color, times);
    }

    public static final void flashScreen(int color, int altColor, int times) {
        flashColor = color;
        flashAltColor = altColor;
        // Two frames per flash, so times 2 lasts 4 frames.
        flashTime = times * 2;
    }

    // 横向幅度, 纵向幅度, 横向帧数, 纵向帧数
    public static final void shakeScreen(int powerX, int powerY, int timeX, int timeY) {
        shakePowerX = powerX;
        shakePowerY = powerY;
        shakeTimeX = timeX;
        shakeTimeY = timeY;
    }

    /**
     * Each call counts a frame down and flips the sign, so time 3 gives +power, -power, +power.
     * The offsets are cleared first, so they are 0 once both counters reach 0.
     */
    public static final void shakeScreen() {
        shakeX = shakeY = 0;
        if (shakeTimeX > 0) {
            --shakeTimeX;
            shakeX = (shakeTimeX & 1) == 0 ? shakePowerX : -shakePowerX;
        }
        if (shakeTimeY > 0) {
            --shakeTimeY;
            shakeY = (shakeTimeY & 1) == 0 ? shakePowerY : -shakePowerY;
        }
    }

    // 闪屏: 两色时每帧交替, 一色时隔帧闪
    private static void drawFlash(Graphics g) {
        // flashTime is lowered before drawing. With one colour and times 2, the frames have
        // flashTime 3, 2, 1, 0, and only 2 and 0 fill the screen; with two colours, even frames
        // use color and odd frames altColor.
        --flashTime;
        if ((flashTime & 1) == 0 || flashAltColor != flashColor) {
            g.setClip(0, 0, 240, 320);
            g.setColor((flashTime & 1) == 0 ? flashColor : flashAltColor);
            g.fillRect(0, 0, 240, 320);
        }
    }

    public static final void startFade() {
        fadeLevel = 1;
    }

    private static void drawFade(Graphics g) {
        // Alpha grows by 16 per level, so level 1 is 16 and level 16 reaches the cap of 255.
        int alpha = fadeLevel * 16 > 255 ? 255 : fadeLevel * 16;
        int[] row = new int[240 * 16];
        for (int i = 0; i < row.length; ++i) {
            row[i] = alpha << 24;
        }
        // drawRGB 在 MicroEmulator 里直接替换像素, 半透明的图片才会叠加
        Image strip = Image.createRGBImage(row, 240, 16, true);
        g.setClip(0, 0, 240, 320);
        // One 240x16 strip drawn 20 times covers the 320-pixel height.
        for (int y = 0; y < 320; y += 16) {
            g.drawImage(strip, 0, y, 20);
        }
        ++fadeLevel;
    }

    /**
     * Values are in 16-pixel tiles; applyCameraRange turns them into pixels.
     */
    public static final void setCameraRange(int minX, int minY, int maxX, int maxY) {
        camMinX = minX;
        camMinY = minY;
        camMaxX = maxX;
        camMaxY = maxY;
    }

    // 动画命令4给的镜头范围(单位: 图块), 换地图时恢复
    private static void applyCameraRange() {
        // A shift by 4 turns tiles into pixels, so a minimum of 2 tiles holds the camera at 32
        // pixels or more.
        MapRenderer.camX = Math.max(camMinX << 4, Math.min(MapRenderer.camX, camMaxX << 4));
        MapRenderer.camY = Math.max(camMinY << 4, Math.min(MapRenderer.camY, camMaxY << 4));
    }

    // ---------------------------------------------------------------- 绘图工具
    public static final void drawOutlineText(Graphics g, String text, int x, int y, int outline, int color, int anchor) {
        // The text is drawn four times, shifted by one pixel in each direction in the outline
        // colour, then once in the main colour. The font is always reset to smallFont.
        g.setFont(smallFont);
        g.setColor(outline);
        g.drawString(text, x - 1, y, anchor);
        g.drawString(text, x + 1, y, anchor);
        g.drawString(text, x, y - 1, anchor);
        g.drawString(text, x, y + 1, anchor);
        g.setColor(color);
        g.drawString(text, x, y, anchor);
    }

    public static final void drawWrappedText(Graphics g, String text, int x, int y, int lines, int anchor) {
        // Wraps at a fixed 124 pixels, split at '@', and draws at most `lines` rows, one pixel
        // apart, in white.
        String[] rows = ResourceLoader.splitText(text, smallFont, 124, '@');
        g.setFont(smallFont);
        g.setColor(0xFFFFFF);
        for (int i = 0; i < rows.length && i < lines; ++i) {
            g.drawString(rows[i], x, y + i * (smallFont.getHeight() + 1), anchor);
        }
    }

    public static final void drawBox(Graphics g, int x, int y, int w, int h, int style) {
        // Style 0 is a filled navy box with a light border. Any other style draws only a gold
        // double frame, leaving what lies below visible.
        if (style == 0) {
            g.setColor(0x1C2C5C);
            g.fillRect(x, y, w, h);
            g.setColor(0xC0C0FF);
            g.drawRect(x, y, w - 1, h - 1);
        }
        else {
            g.setColor(0xFFD700);
            g.drawRect(x, y, w - 1, h - 1);
            g.drawRect(x + 1, y + 1, w - 3, h - 3);
        }
    }

    public static final void drawPanel(Graphics g, int x, int y, int w, int h, int style) {
        // The full-screen clip is reset first so an earlier clip cannot cut the panel.
        g.setClip(0, 0, 240, 320);
        drawBox(g, x, y, w, h, style);
    }

    public static final void drawScrollBar(Graphics g, int x, int y, int height, int position, int count) {
        g.setColor(0x404060);
        g.fillRect(x, y, 4, height);
        if (count > 1) {
            // The thumb is height / count tall, at least 6 pixels. Its top is at (height - bar) *
            // position / (count - 1), so height 100, count 5 and position 4 give a 20-pixel thumb
            // at y + 80. With one item or none, only the track is drawn.
            int bar = height / count < 6 ? 6 : height / count;
            g.setColor(0xFFFFFF);
            g.fillRect(x, y + (height - bar) * position / (count - 1), 4, bar);
        }
    }

    public static final int randomBelow(int n) {
        // Masking the sign bit keeps the result in 0..n-1; n must be positive.
        return (random.nextInt() & 0x7FFFFFFF) % n;
    }
}
