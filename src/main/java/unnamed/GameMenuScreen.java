/*
 * Runs the in-game pause menu and the shop screen. handleKey and handleShopKey take key codes and
 * move through nested page and mode numbers. drawGameMenu and drawShop read the same static fields
 * to paint the matching page into a 176×204 panel. Every field is static and shared, so each key
 * handler and its draw method must agree on every mode number, and cursors keep their values
 * between openings unless a handler resets them. Item lists are built into the shared listIds
 * array, which points into Player2's bag arrays or into ResourceLoader.itemTable, depending on
 * which builder filled it. Equipping and using items change Player2's inventory and the stats of
 * GameCanvas.party members directly, through applyStats.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Every member is static, so the class holds one shared menu and shop state rather than
 * per-instance state.
 */
public final class GameMenuScreen {
    /**
     * 0 is the tab bar. Values 1 to 6 are the detail, equip, storage, minimap, task and system
     * pages, which handleKey and drawGameMenu both dispatch on.
     */
    private static int menuPage;
    /**
     * Sub-state of the equip page: 0 is slot choice, 1 the action popup, 2 the bag list and 4 the
     * result message. There is no mode 3. handleEquipKey and drawEquipPage share these numbers.
     */
    private static int equipMode;
    /**
     * Sub-state of the storage page: 0 is the item list, 1 the two-choice popup, 2 choosing the
     * receiving hero and 3 the result message.
     */
    private static int storageMode;
    /**
     * Sub-state of the system page: 0 is the six-entry list, 1 save slots, 2 load slots, 3 volume,
     * 4 help text, 5 the return-to-main prompt, 6 the save result, 7 overwrite confirmation and 8
     * the exit prompt.
     */
    private static int systemMode;
    /**
     * Sub-state of the shop: 0 is the buy/sell choice, 1 the shop's stock list, 2 the player's
     * inventory list, 3 the quantity chooser and 4 the result message.
     */
    private static int shopMode;
    /**
     * Highlighted tab, 0..5. While menuPage is 0 it alone decides which page preview drawGameMenu
     * paints.
     */
    private static int selectedTab;
    /**
     * Party index shown on the detail and equip pages. The handlers keep it within 0..partySize-1,
     * and drawHeroPanel indexes icons[12 + selectedHero], so it must not exceed 2.
     */
    private static int selectedHero;
    /**
     * Equipment slot row, 0..5. It indexes equipTypeIds and the first six columns of
     * Player2.equipment for the selected hero.
     */
    private static int selectedRow;
    /**
     * In equip mode 1, 0 picks a replacement from the bag and 1 removes the equipped item. Cursor
     * 1 is only reachable while the slot holds an item.
     */
    private static int equipActionCursor;
    /**
     * Absolute index into listIds of the highlighted bag entry in equip mode 2.
     */
    private static int bagCursor;
    /**
     * Screen row, 0..rowCount-1, on which bagCursor is drawn. bagFirstIndex is always bagCursor
     * minus this row.
     */
    private static int bagCursorRow;
    /**
     * Chooses where the equip result message returns: 0 to slot choice, anything else to the bag
     * list. Only 0 is assigned in this class.
     */
    private static int equipReturn;
    /**
     * Absolute index into listIds of the highlighted storage entry.
     */
    private static int itemCursor;
    private static int itemCursorRow;
    /**
     * Storage category 0..6, passed to refreshList and used by drawItemList to pick the bag array
     * and the header label.
     */
    private static int itemCategory;
    /**
     * 0 or 1 in the storage popup. 0 leads to choosing a target hero, and 1 releases the item from
     * the bag.
     */
    private static int actionCursor;
    /**
     * Party index that receives the item in storage mode 2. It stays 0 for items of types 21..23.
     */
    private static int targetCursor;
    private static int systemCursor;
    /**
     * Save slot index into ResourceLoader.slotTitles and slotDetails. It is also the slot written
     * after overwrite confirmation in mode 7.
     */
    private static int saveCursor;
    private static int loadCursor;
    /**
     * 0 confirms overwriting an existing save; 1 returns to the slot list.
     */
    private static int confirmCursor;
    /**
     * Index of the first help line drawn. The key handler keeps it within
     * 0..pageLines.length-visibleRowCount.
     */
    private static int helpScroll;
    /**
     * 0 is buying (gold is subtracted) and 1 is selling (gold is added). It also picks the header
     * row of images[9].
     */
    private static int tradeMode;
    private static int shopCategory;
    private static int shopCursor;
    private static int shopCursorRow;
    /**
     * Chosen quantity minus one, so 0 means one item. Buying allows 0..9; selling allows up to the
     * stack count minus one.
     */
    private static int quantityCursor;
    /**
     * First list index drawn on screen, kept equal to itemCursor - itemCursorRow. bagFirstIndex
     * and shopFirstIndex follow the same rule for their cursors.
     */
    private static int itemFirstIndex;
    private static int bagFirstIndex;
    private static int shopFirstIndex;
    /**
     * 0 gives a single stock list from shopItems[0]; 1 gives six categories backed by shopItems[1]
     * to shopItems[6].
     */
    private static int shopType = 0;
    /**
     * Total of the quantity screen, computed by drawShop in mode 3 and read by handleShopKey when
     * the trade is confirmed.
     */
    private static int shopPrice = 0;
    /**
     * Number of list rows visible at once. Cursor rows never exceed rowCount-1.
     */
    private static int rowCount = 3;
    /**
     * Number of help lines drawn at once in system mode 4.
     */
    private static int visibleRowCount = 5;
    /**
     * Text of the current result box. drawMessageBox and system mode 6 test its ending, so it must
     * be set before any message mode is entered.
     */
    private static String statusMessage;
    /**
     * Shared result of the list builders. Positions are packed from 0, and -1 marks an unused or
     * blanked position. Depending on the builder, values are row indices of Player2.entries,
     * Player2.smallEntries or ResourceLoader.itemTable.
     */
    private static int[] listIds = new int[160];
    /**
     * Number of matches found by the last builder. It is counted even for matches that found no
     * free position, and it bounds every list cursor.
     */
    private static int listCount;
    /**
     * Corner images for drawFrame. Index 0 is the large panels, 1 and 2 the normal and selected
     * tabs, 3 and 4 the normal and highlighted rows, 5 the header strips and 6 the bar outlines.
     */
    public static Image[] frameImages = new Image[7];
    /**
     * Vertical image strips that are cut into equal rows or columns at draw time. For example,
     * images[4] holds eleven glyphs and images[5] holds seven category labels.
     */
    public static Image[] images = new Image[10];
    public static Image[] icons = new Image[15];
    /**
     * Colour chosen by setItemColor for the next item name, or -1 when the item's last column is
     * not 1, 2 or 3.
     */
    public static int itemColor;
    /**
     * Item type accepted by each of the six slot rows. Row 0 is 21 plus the hero index, so each
     * hero has its own type there; rows 1..5 accept types 11..15.
     */
    private static int[] equipTypeIds = {21, 11, 12, 13, 14, 15};
    /**
     * Horizontal pixel shift of a long item name in the highlighted equip slot. It goes negative
     * while scrolling and restarts at 65.
     */
    private static int nameScrollOffset;
    /**
     * Frame counter before a long name starts scrolling. The key handlers reset it together with
     * the offset.
     */
    private static int nameScrollDelay;

    /**
     * Must be called before the shop opens: refreshShop, handleShopKey and drawItemList all branch
     * on shopType.
     */
    public static final void setShopType(int type) {
        shopType = type;
    }

    private static void setMenuPage(int page) {
        menuPage = page;
    }

    /**
     * Routes a key to the handler of the current page. On the tab bar (page 0) keys 3 and 4 move
     * between the six tabs, and keys 2 and 5 open the selected tab. Tabs 3 and 4 open no page from
     * here, so only the previews drawn by drawGameMenu show for them. Key 6 resets the tab and
     * sets GameCanvas.gameState to 1.
     */
    public static final void handleKey(int key) {
        switch (menuPage) {
            case 0:
                switch (key) {
                    case 2:
                    case 5:
                        switch (selectedTab) {
                            case 0:
                                setMenuPage(1);
                                return;
                            case 1:
                                setMenuPage(2);
                                // Opening the equip page restarts the long-name scroll of
                                // drawEquipSlots, so a name always starts at its resting position.
                                nameScrollDelay = 0;
                                nameScrollOffset = 0;
                                return;
                            case 2:
                                setMenuPage(3);
                                return;
                            case 3:
                                return;
                            case 4:
                                return;
                            case 5:
                                setMenuPage(6);
                                // The system page always opens on its top-level list, even if a
                                // sub-mode was active when it was last left.
                                systemMode = 0;
                                break;
                            default:
                                break;
                        }
                        return;
                    case 3:
                        // Landing on tab 2 rebuilds listIds from the small bag, so the storage
                        // preview drawn for that tab lists current entries. The same happens when
                        // moving right onto it.
                        selectedTab = ResourceLoader.prevWrap(0, 5, selectedTab);
                        if (selectedTab == 2) {
                            buildListExcludingType(-1);
                        }
                        return;
                    case 4:
                        selectedTab = ResourceLoader.nextWrap(0, 5, selectedTab);
                        if (selectedTab == 2) {
                            buildListExcludingType(-1);
                        }
                        return;
                    case 6:
                        // Resetting the tab means the menu reopens on the detail preview.
                        selectedTab = 0;
                        GameCanvas.gameState = 1;
                        break;
                    default:
                        break;
                }
                return;
            case 1:
                handleDetailKey(key);
                return;
            case 2:
                handleEquipKey(key);
                return;
            case 3:
                handleStorageKey(key);
                return;
            case 4:
                handleMinimapKey(key);
                return;
            case 5:
                handleTaskKey(key);
                return;
            case 6:
                handleSystemKey(key);
                break;
            default:
                break;
        }
    }

    /**
     * Shifts the origin by (32, 58), which centres the 176×204 panel on the 240×320 screen that
     * drawSystemPage clears, since (240-176)/2 = 32 and (320-204)/2 = 58. It then draws the tab
     * strip and the page. In page 0 the preview follows selectedTab, with tab 3 drawing the task
     * page and tab 4 the minimap; otherwise menuPage decides. Any exception is printed, and the
     * rest of the frame is skipped.
     */
    public static final void drawGameMenu(Graphics g) {
        g.translate(32, 58);
        try {
            drawFrame(g, 0, 0, 176, 25, frameImages[0], 8);
            drawFrame(g, 0, 29, 176, 176, frameImages[0], 8);
            g.setColor(0xE07000);
            // Orange strip behind the tab row, from x 30 to x 155.
            g.fillRect(30, 6, 125, 17);
            // Six tab frames, 28 px apart from x 4. The selected tab is then drawn again on top
            // with the second frame image.
            for (int tabIndex = 0; tabIndex < 6; tabIndex++) {
                drawFrame(g, 4 + tabIndex * 28, 4, 27, 17, frameImages[1], 2);
            }
            drawFrame(g, 4 + selectedTab * 28, 4, 27, 17, frameImages[2], 2);
            for (int i = 0; i < 6; i++) {
                int lift;
                // On the tab bar only, the selected tab's icon is raised one pixel on frames where
                // GameCanvas.randomBelow(10) is below 5.
                if (i == selectedTab && menuPage == 0 && GameCanvas.randomBelow(10) < 5) {
                    lift = 1;
                } else {
                    lift = 0;
                }
                // images[0] is a vertical strip of six tab icons; icon i is the i-th sixth of its
                // height, drawn one pixel right of its frame.
                ResourceLoader.drawImageAt(g, 0, images[0].getHeight() / 6 * i, images[0].getWidth(), images[0].getHeight() / 6, 5 + i * 28, 6 - lift, images[0]);
            }
            // The top and bottom halves of icons[0] go into the bottom corners, at x 4 and x 161.
            ResourceLoader.drawImageAt(g, 0, 0, icons[0].getWidth(), icons[0].getHeight() / 2, 4, 191, icons[0]);
            ResourceLoader.drawImageAt(g, 0, icons[0].getHeight() / 2, icons[0].getWidth(), icons[0].getHeight() / 2, 161, 191, icons[0]);
            switch (menuPage) {
                case 0:
                    switch (selectedTab) {
                        case 0:
                            drawDetailPanel(g);
                            return;
                        case 1:
                            drawEquipPage(g);
                            return;
                        case 2:
                            drawStorage(g);
                            return;
                        case 3:
                            drawTaskPage(g);
                            return;
                        case 4:
                            drawMinimap(g);
                            return;
                        case 5:
                            drawSystemPage(g);
                            break;
                        default:
                            break;
                    }
                    return;
                case 1:
                    drawDetailPanel(g);
                    return;
                case 2:
                    drawEquipPage(g);
                    return;
                case 3:
                    drawStorage(g);
                    return;
                case 4:
                    drawMinimap(g);
                    return;
                case 5:
                    drawTaskPage(g);
                    return;
                case 6:
                    drawSystemPage(g);
                    return;
                default:
                    return;
            }
        } catch (Exception e) {
            System.err.println("drawGameMenu error ==> " + e);
        }
    }

    /**
     * Keys 1 and 6 leave to the tab bar and reset the hero to 0, so the next visit starts with the
     * first party member. Keys 3 and 4 step the hero within 0..partySize-1.
     */
    private static void handleDetailKey(int key) {
        switch (key) {
            case 1:
            case 6:
                selectedHero = 0;
                setMenuPage(0);
                break;
            case 3:
                selectedHero = ResourceLoader.prevWrap(0, GameCanvas.partySize - 1, selectedHero);
                return;
            case 4:
                selectedHero = ResourceLoader.nextWrap(0, GameCanvas.partySize - 1, selectedHero);
                return;
            default:
                break;
        }
    }

    /**
     * Draws the portrait frame and label of the selected hero, which the detail and equip pages
     * share. images[3] holds one label per hero in thirds of its height, and icons[12 + hero] is
     * the portrait.
     */
    private static void drawHeroPanel(Graphics g) {
        g.setClip(0, 0, 176, 204);
        g.setColor(0);
        g.fillRect(13, 105, 57, 24);
        drawFrame(g, 13, 41, 57, 64, frameImages[4], 2);
        drawFrame(g, 13, 107, 57, 20, frameImages[4], 2);
        ResourceLoader.drawImageAt(g, 0, images[3].getHeight() / 3 * selectedHero, images[3].getWidth(), images[3].getHeight() / 3, 23, 111, images[3]);
        g.drawImage(icons[12 + selectedHero], 15, 33, 20);
        // The arrow pair, one copy mirrored, is drawn beside the label only when
        // GameCanvas.randomBelow(10) is below 5. It appears only inside an open page and not in
        // equip mode 1, where keys 3 and 4 move the action cursor instead of changing hero.
        if (menuPage != 0 && equipMode != 1 && GameCanvas.randomBelow(10) < 5 && GameCanvas.partySize > 0) {
            g.drawImage(icons[4], 62, 113, 20);
            ResourceLoader.drawClippedRegion(g, 0, 0, icons[4].getWidth(), icons[4].getHeight(), 16, 113, icons[4], Sprite.TRANS_MIRROR);
        }
    }

    /**
     * Draws the stat sheet of the selected hero: level, six combat stats in a 2×3 grid, HP, MP and
     * EXP bars with current and target numbers, and party gold at the bottom.
     */
    private static void drawDetailPanel(Graphics g) {
        drawHeroPanel(g);
        drawFrame(g, 85, 44, 74, 10, frameImages[5], 3);
        for (int x = 0; x < 2; x++) {
            for (int y = 0; y < 3; y++) {
                drawFrame(g, 8 + x * 81, 138 + y * 17, 78, 10, frameImages[5], 3);
                // Grid cell (x, y) uses icon x*3+y of the eleven-row images[2] strip. The left
                // column shows icons 0..2 and the right column icons 3..5, each drawn 3 px above
                // its frame.
                ResourceLoader.drawImageAt(g, 0, (x * 3 + y) * images[2].getHeight() / 11, images[2].getWidth(), images[2].getHeight() / 11, 10 + x * 81, 135 + y * 17, images[2]);
            }
        }
        ResourceLoader.drawImageAt(g, 0, 0, images[1].getWidth(), images[1].getHeight() >> 1, 88, 41, images[1]);
        ResourceLoader.drawImageAt(g, 0, images[1].getHeight() >> 1, images[1].getWidth(), images[1].getHeight() >> 1, 74, 104, images[1]);
        ResourceLoader.drawImageAt(g, 0, 0, icons[3].getWidth(), icons[3].getHeight() >> 1, 81, 69, icons[3]);
        ResourceLoader.drawImageAt(g, 0, icons[3].getHeight() >> 1, icons[3].getWidth(), icons[3].getHeight() >> 1, 81, 86, icons[3]);
        drawFrame(g, 95, 70, icons[5].getWidth(), icons[5].getHeight(), frameImages[6], 2);
        drawFrame(g, 95, 86, icons[6].getWidth(), icons[6].getHeight(), frameImages[6], 2);
        drawFrame(g, 74, 119, icons[7].getWidth(), icons[7].getHeight(), frameImages[6], 2);
        // Bar width is computed through a percentage with integer arithmetic: hp*100/maxHp, then
        // scaled to the bar image width. For example, hp 30 of 120 with a 60 px bar gives 25%,
        // then 15 px. A maxHp of 0 throws, and drawGameMenu catches it.
        g.setClip(95, 70, GameCanvas.party[selectedHero].hp * 100 / GameCanvas.party[selectedHero].maxHp * icons[5].getWidth() / 100, 10);
        g.drawImage(icons[5], 95, 70, 20);
        g.setClip(95, 86, GameCanvas.party[selectedHero].mp * 100 / GameCanvas.party[selectedHero].maxMp * icons[6].getWidth() / 100, 10);
        g.drawImage(icons[6], 95, 86, 20);
        // The EXP bar divides by Soldier.expForLevel at the current level, the same value printed
        // as the EXP target further down.
        g.setClip(74, 119, GameCanvas.party[selectedHero].exp * 100 / Soldier.expForLevel(GameCanvas.party[selectedHero].level) * icons[7].getWidth() / 100, 10);
        g.drawImage(icons[7], 74, 119, 20);
        // Each number uses images[4] cut into eleven equal glyphs; the glyph width is passed
        // explicitly as width/11.
        ResourceLoader.drawNumber(g, GameCanvas.party[selectedHero].level, 128, 42, images[4].getWidth() / 11, images[4].getHeight(), images[4]);
        ResourceLoader.drawNumber(g, GameCanvas.party[selectedHero].defense, 50, 135, images[4].getWidth() / 11, images[4].getHeight(), images[4]);
        ResourceLoader.drawNumber(g, GameCanvas.party[selectedHero].attack, 50, 152, images[4].getWidth() / 11, images[4].getHeight(), images[4]);
        ResourceLoader.drawNumber(g, GameCanvas.party[selectedHero].critRate, 50, 169, images[4].getWidth() / 11, images[4].getHeight(), images[4]);
        ResourceLoader.drawNumber(g, GameCanvas.party[selectedHero].agility, 130, 135, images[4].getWidth() / 11, images[4].getHeight(), images[4]);
        ResourceLoader.drawNumber(g, GameCanvas.party[selectedHero].accuracy, 130, 152, images[4].getWidth() / 11, images[4].getHeight(), images[4]);
        ResourceLoader.drawNumber(g, GameCanvas.party[selectedHero].evasion, 130, 169, images[4].getWidth() / 11, images[4].getHeight(), images[4]);
        for (int i = 0; i < 2; i++) {
            int current = 0;
            int maximum = 0;
            switch (i) {
                case 0:
                    current = GameCanvas.party[selectedHero].hp;
                    maximum = GameCanvas.party[selectedHero].maxHp;
                    break;
                case 1:
                    current = GameCanvas.party[selectedHero].mp;
                    maximum = GameCanvas.party[selectedHero].maxMp;
                    break;
                default:
                    break;
            }
            // The current value is right-aligned to end at x 125. For example, 250 with 6 px
            // glyphs starts at 125-18 = 107. The separator sits at 126 and the maximum starts at
            // 134, one row per stat 16 px apart.
            ResourceLoader.drawNumber(g, current, 125 - String.valueOf(current).length() * images[4].getWidth() / 11, 67 + i * 16, images[4].getWidth() / 11, images[4].getHeight(), images[4]);
            ResourceLoader.drawNumber(g, maximum, 134, 67 + i * 16, images[4].getWidth() / 11, images[4].getHeight(), images[4]);
            // the eleventh glyph of the digit strip is the separator
            ResourceLoader.drawImageAt(g, images[4].getWidth() / 11 * 10, 0, images[4].getWidth() / 11, images[4].getHeight(), 126, 67 + i * 16, images[4]);
        }
        // EXP uses the same right alignment, ending at x 114, with the separator at 115 and the
        // target starting at 123.
        ResourceLoader.drawNumber(g, GameCanvas.party[selectedHero].exp, 114 - String.valueOf(GameCanvas.party[selectedHero].exp).length() * images[4].getWidth() / 11, 116, images[4].getWidth() / 11, images[4].getHeight(), images[4]);
        ResourceLoader.drawNumber(g, Soldier.expForLevel(GameCanvas.party[selectedHero].level), 123, 116, images[4].getWidth() / 11, images[4].getHeight(), images[4]);
        ResourceLoader.drawImageAt(g, images[4].getWidth() / 11 * 10, 0, images[4].getWidth() / 11, images[4].getHeight(), 115, 116, images[4]);
        // Gold box: a frame filled orange, a 2 px black shadow line below it, the gold icon at x
        // 41 and Player2.gold from x 80.
        drawFrame(g, 50, 183, 78, 16, frameImages[4], 2);
        g.setColor(0xF0A020);
        g.fillRect(52, 185, 74, 12);
        g.setColor(0);
        g.fillRect(50, 199, 78, 2);
        g.drawImage(icons[1], 41, 180, 20);
        ResourceLoader.drawNumber(g, Player2.gold, 80, 186, images[4].getWidth() / 11, images[4].getHeight(), images[4]);
    }

    /**
     * Handles the equip page by equipMode: slot and hero choice, the action popup, picking a bag
     * item, and the result message. After every key, whatever the mode, each party member's hp and
     * mp are cut down to their maxima. This is needed because removing or swapping gear through
     * applyStats can lower maxHp or maxMp below the current values.
     */
    private static void handleEquipKey(int key) {
        switch (equipMode) {
            case 0:
                switch (key) {
                    case 1:
                        // Key 1 on the top row leaves to the tab bar with hero 0. selectedRow is
                        // still passed through prevValue afterwards, within the bounds 0..5.
                        if (selectedRow == 0) {
                            selectedHero = 0;
                            setMenuPage(0);
                        }
                        selectedRow = ResourceLoader.prevValue(0, equipTypeIds.length - 1, selectedRow);
                        nameScrollDelay = 0;
                        nameScrollOffset = 0;
                        break;
                    case 2:
                        selectedRow = ResourceLoader.nextValue(0, equipTypeIds.length - 1, selectedRow);
                        nameScrollDelay = 0;
                        nameScrollOffset = 0;
                        break;
                    case 3:
                        nameScrollDelay = 0;
                        nameScrollOffset = 0;
                        // Changing hero restarts the name scroll because the highlighted slot now
                        // shows a different item.
                        selectedHero = ResourceLoader.prevWrap(0, GameCanvas.partySize - 1, selectedHero);
                        break;
                    case 4:
                        nameScrollDelay = 0;
                        nameScrollOffset = 0;
                        selectedHero = ResourceLoader.nextWrap(0, GameCanvas.partySize - 1, selectedHero);
                        break;
                    // Key 5 opens the popup without resetting equipActionCursor, which keeps 0
                    // because every exit from mode 1 sets it back.
                    case 5:
                        setEquipMode(1);
                        break;
                    case 6:
                        selectedHero = 0;
                        selectedRow = 0;
                        setMenuPage(0);
                        break;
                    default:
                        break;
                }
                break;
            case 1:
                switch (key) {
                    // Key 3 always selects cursor 0. Key 4 selects cursor 1 only when the slot is
                    // filled, so removal never targets an empty slot.
                    case 3:
                        equipActionCursor = 0;
                        break;
                    case 4:
                        if (Player2.equipment[selectedHero][selectedRow] != -1) {
                            equipActionCursor = 1;
                            break;
                        }
                        equipActionCursor = 0;
                        break;
                    case 5:
                        {
                            // Cursor 0 lists items that fit the slot. Row 0 lists type 21 +
                            // selectedHero (hero 1 gets type 22), and rows 1..5 list types 11..15.
                            // The list is then shown in mode 2.
                            if (equipActionCursor == 0) {
                                if (selectedRow == 0) {
                                    buildListByType(selectedHero + equipTypeIds[selectedRow]);
                                } else {
                                    buildListByType(equipTypeIds[selectedRow]);
                                }
                                setEquipMode(2);
                                break;
                            }
                            // Cursor 1 puts the equipped item back into the bag together with the
                            // hero's extra equipment columns, those past the six slot ids.
                            int oldItem = Player2.equipment[selectedHero][selectedRow];
                            if (oldItem != -1) {
                                // extraCount is the number of the hero's equipment columns beyond
                                // the six slot ids. They are copied out before anything is
                                // cleared.
                                int extraCount = Player2.equipment[selectedHero].length - equipTypeIds.length;
                                int[] extras = new int[extraCount];
                                System.arraycopy(Player2.equipment[selectedHero], equipTypeIds.length, extras, 0, extraCount);
                                // For row 0 a bag entry is reserved first with
                                // Player2.findFreeSlot. When none is free, nothing changes and the
                                // item stays equipped.
                                if (selectedRow == 0) {
                                    int freeSlot = Player2.findFreeSlot();
                                    if (freeSlot != -1) {
                                        // Stats are removed before the item is registered, so the
                                        // hero's totals match the empty slot.
                                        applyStats(equipTypeIds[selectedRow], -1, oldItem, selectedHero);
                                        Player2.register(oldItem, ResourceLoader.itemTable[oldItem][1],
                                                ResourceLoader.itemTable[oldItem][2],
                                                ResourceLoader.itemTable[oldItem][ResourceLoader.itemTable[oldItem].length - 1],
                                                false, freeSlot);
                                        // The saved extras go into the new bag entry at the same
                                        // column offsets, and the hero's copies are reset to -1.
                                        for (int k = 0; k < extras.length; k++) {
                                            Player2.entries[freeSlot][equipTypeIds.length + k] = extras[k];
                                            Player2.equipment[selectedHero][equipTypeIds.length + k] = -1;
                                        }
                                        Player2.equipment[selectedHero][selectedRow] = -1;
                                    }
                                } else if (Player2.register(oldItem, ResourceLoader.itemTable[oldItem][1],
                                            ResourceLoader.itemTable[oldItem][2],
                                            ResourceLoader.itemTable[oldItem][ResourceLoader.itemTable[oldItem].length - 1],
                                            false, -1)) {
                                    // For rows 1..5, stats are removed and the slot cleared only
                                    // when register returns true, so a refused registration leaves
                                    // the item equipped.
                                    applyStats(equipTypeIds[selectedRow], -1, oldItem, selectedHero);
                                    Player2.equipment[selectedHero][selectedRow] = -1;
                                }
                            }
                            // Whatever the result, the popup closes back to slot choice with the
                            // cursor on its first option.
                            equipActionCursor = 0;
                            setEquipMode(0);
                            break;
                        }
                    case 6:
                        equipActionCursor = 0;
                        setEquipMode(0);
                        break;
                    default:
                        break;
                }
                break;
            case 2:
                switch (key) {
                    case 1:
                        // Both cursors step back and bagFirstIndex is recomputed as bagCursor -
                        // bagCursorRow. For example, five items with the cursor at 4 on row 2 show
                        // items 2..4; after key 1 the cursor is 3 on row 1, and items 2..4 stay on
                        // screen.
                        bagCursor = ResourceLoader.prevValue(0, listCount - 1, bagCursor);
                        bagCursorRow = ResourceLoader.prevValue(0, rowCount - 1, bagCursorRow);
                        bagFirstIndex = bagCursor - bagCursorRow;
                        break;
                    case 2:
                        // Key 2 advances only below the last item. The screen row moves down until
                        // the third row, and after that the list scrolls instead, because
                        // bagFirstIndex grows with the cursor.
                        if (bagCursor < listCount - 1) {
                            bagCursor++;
                            if (bagCursorRow < listCount - 1 && bagCursorRow < rowCount - 1) {
                                bagCursorRow++;
                            }
                        }
                        bagFirstIndex = bagCursor - bagCursorRow;
                        break;
                    case 5:
                        // Confirm does nothing on an empty list. Otherwise it equips the
                        // highlighted entry, rebuilds the list because counts and entries have
                        // changed, resets the cursor and shows the result message.
                        if (listCount != 0) {
                            equipReturn = 0;
                            equipFromList(selectedHero, selectedRow, bagCursor);
                            statusMessage = "装备成功";
                            if (selectedRow == 0) {
                                buildListByType(selectedHero + equipTypeIds[selectedRow]);
                            } else {
                                buildListByType(equipTypeIds[selectedRow]);
                            }
                            bagCursorRow = 0;
                            bagCursor = 0;
                            bagFirstIndex = 0;
                            setEquipMode(4);
                        }
                        break;
                    case 6:
                        bagCursorRow = 0;
                        bagCursor = 0;
                        bagFirstIndex = 0;
                        setEquipMode(0);
                        break;
                    default:
                        break;
                }
                break;
            case 4:
                // Any nonzero key closes the message; key 0 leaves it on screen.
                if (key != 0) {
                    if (equipReturn == 0) {
                        setEquipMode(0);
                        break;
                    }
                    setEquipMode(2);
                }
                break;
            default:
                break;
        }
        for (int i = 0; i < GameCanvas.partySize; i++) {
            // Example: removing gear worth 50 maxHp from a hero at 300/320 leaves maxHp at 270,
            // and hp is cut to 270 here.
            if (GameCanvas.party[i].hp > GameCanvas.party[i].maxHp) {
                GameCanvas.party[i].hp = GameCanvas.party[i].maxHp;
            }
            if (GameCanvas.party[i].mp > GameCanvas.party[i].maxMp) {
                GameCanvas.party[i].mp = GameCanvas.party[i].maxMp;
            }
        }
    }

    /**
     * Equips bag entry listIds[listIndex], a row of Player2.entries, into the hero's slot row.
     * Column 0 of the entry is the item id, column 1 its type and column 15 its stack count. The
     * entry's extra columns move onto the hero, and applyStats applies the difference between the
     * new and the old item. A stack above one is decremented and the old item is registered with
     * slot argument -1. A single item frees its entry, which the old item then reuses at the same
     * index.
     */
    private static void equipFromList(int heroIndex, int row, int listIndex) {
        int[] entry = Player2.entries[listIds[listIndex]];
        int oldItem = Player2.equipment[heroIndex][row];
        // The slot is overwritten first. oldItem keeps the previous id for the stat difference and
        // for returning it to the bag.
        Player2.equipment[heroIndex][row] = entry[0];
        int extraCount = Player2.equipment[heroIndex].length - equipTypeIds.length;
        int[] extras = new int[extraCount];
        // Extras are saved only when something was equipped. Otherwise the array stays all zero
        // and is not read.
        if (oldItem != -1) {
            System.arraycopy(Player2.equipment[heroIndex], equipTypeIds.length, extras, 0, extraCount);
        }
        // Columns from 6 on are copied straight from the entry, so bag entries and hero equipment
        // share column positions past the six slot ids.
        for (int j = equipTypeIds.length; j < Player2.equipment[heroIndex].length; j++) {
            Player2.equipment[heroIndex][j] = entry[j];
        }
        // entry[1] is the item type, so applyStats uses its 8-stat rule for 11..15 or its 3-stat
        // rule for 21..23, and applies new minus old in one call.
        applyStats(entry[1], entry[0], oldItem, heroIndex);
        if (entry[15] > 1) {
            Player2.entries[listIds[listIndex]][15]--;
            if (oldItem != -1) {
                Player2.register(oldItem, ResourceLoader.itemTable[oldItem][1], ResourceLoader.itemTable[oldItem][2], ResourceLoader.itemTable[oldItem][ResourceLoader.itemTable[oldItem].length - 1], false, -1);
                for (int k = 0; k < extras.length; k++) {
                    Player2.entries[listIds[listIndex]][equipTypeIds.length + k] = extras[k];
                }
            }
            return;
        }
        // A single item is released by index and type, which frees that entry.
        Player2.release(listIds[listIndex], entry[1]);
        if (oldItem != -1) {
            // The old item is registered at the index just freed, so the extras written next land
            // in the entry it now occupies.
            Player2.register(oldItem, ResourceLoader.itemTable[oldItem][1], ResourceLoader.itemTable[oldItem][2], ResourceLoader.itemTable[oldItem][ResourceLoader.itemTable[oldItem].length - 1], false, listIds[listIndex]);
            for (int k = 0; k < extras.length; k++) {
                Player2.entries[listIds[listIndex]][equipTypeIds.length + k] = extras[k];
            }
            return;
        }
        // With nothing to swap back, the freed entry's extra columns are reset to -1. The list
        // position is blanked so that drawBagPage skips it.
        for (int k = 0; k < extras.length; k++) {
            Player2.entries[listIds[listIndex]][equipTypeIds.length + k] = -1;
        }
        listIds[listIndex] = -1;
    }

    /**
     * Draws the equip page for the current equipMode. Mode 1 lays a popup over the slots. A filled
     * slot gets two choices (images[6] rows 1 and 2, cursor box at x 30 or 100); an empty slot
     * gets one centred choice (row 0).
     */
    private static void drawEquipPage(Graphics g) {
        switch (equipMode) {
            case 0:
                drawEquipSlots(g);
                return;
            case 1:
                drawEquipSlots(g);
                GameCanvas.drawBox(g, 7, 122, 162, 51, 0);
                if (Player2.equipment[selectedHero][selectedRow] != -1) {
                    // The cursor box x is 30 + cursor*70, which is 30 for cursor 0 and 100 for
                    // cursor 1, matching the labels at 39 and 109.
                    GameCanvas.drawBox(g, 30 + equipActionCursor * 70, 137, 43, 21, 1);
                    ResourceLoader.drawImageAt(g, 0, 1 * images[6].getHeight() / 5, images[6].getWidth(), images[6].getHeight() / 5, 39, 141, images[6]);
                    ResourceLoader.drawImageAt(g, 0, 2 * images[6].getHeight() / 5, images[6].getWidth(), images[6].getHeight() / 5, 109, 141, images[6]);
                    return;
                }
                GameCanvas.drawBox(g, 65, 137, 43, 21, 1);
                ResourceLoader.drawImageAt(g, 0, 0, images[6].getWidth(), images[6].getHeight() / 5, 74, 141, images[6]);
                return;
            case 2:
                drawBagPage(g);
                return;
            case 4:
                drawMessageBox(g);
                break;
            default:
                break;
        }
    }

    /**
     * Sets itemColor from the last column of the item's table row: 1, 2 and 3 give green, cyan and
     * purple, and any other value leaves -1.
     */
    public static final void setItemColor(int itemId) {
        itemColor = -1;
        switch (ResourceLoader.itemTable[itemId][ResourceLoader.itemTable[itemId].length - 1]) {
            case 1:
                itemColor = 0x00FF00;
                return;
            case 2:
                itemColor = 0x00FFFF;
                return;
            case 3:
                itemColor = 0xBA55D3;
                break;
            default:
                break;
        }
    }

    /**
     * Lists the bag entries that fit the chosen slot. Three rows from bagFirstIndex show each
     * name, coloured by tier, and its count. The box below shows the stat comparison for the
     * highlighted entry.
     */
    private static void drawBagPage(Graphics g) {
        drawFrame(g, 12, 46, 148, 10, frameImages[5], 3);
        ResourceLoader.drawImageAt(g, 0, 0, images[7].getWidth(), images[7].getHeight() / 2, 127, 42, images[7]);
        // images[5] is a seven-row label strip. Slot row r uses label r+1, the same label
        // drawItemList uses for category r+1, where row 0 of the strip is the small-bag category.
        ResourceLoader.drawImageAt(g, 0, images[5].getHeight() / 7 * (selectedRow + 1), images[5].getWidth(), images[5].getHeight() / 7, 58, 42, images[5]);
        for (int i = 0; i < rowCount; i++) {
            drawFrame(g, 12, 65 + i * 24, 114, 24, frameImages[3], 2);
            drawFrame(g, 125, 65 + i * 24, 29, 24, frameImages[3], 2);
        }
        drawFrame(g, 12, 65 + bagCursorRow * 24, 114, 24, frameImages[4], 2);
        drawFrame(g, 125, 65 + bagCursorRow * 24, 29, 24, frameImages[4], 2);
        GameCanvas.drawScrollBar(g, 162, 66, 70, bagCursor, listCount);
        drawFrame(g, 12, 143, 153, 46, frameImages[4], 2);
        int row = 0;
        // row counts every index from bagFirstIndex, including blanked ones. A -1 position
        // therefore leaves a gap rather than pulling later items up, and nothing is drawn past the
        // third row.
        for (int index = bagFirstIndex; index < listCount; index++) {
            if (row < rowCount && listIds[index] != -1) {
                g.setClip(0, 0, 176, 204);
                int[] itemEntry = Player2.entries[listIds[index]];
                setItemColor(itemEntry[0]);
                GameCanvas.drawOutlineText(g, ResourceLoader.itemNames[itemEntry[0]], 18, row * 24 + 66, 0x301010, itemColor, 20);
                // Counts shift left 4 px per full ten: 5 is drawn at x 136, 25 at 128, and 125 at
                // 88.
                int digitShift = itemEntry[itemEntry.length - 1] / 10 * 4;
                ResourceLoader.drawNumber(g, itemEntry[itemEntry.length - 1], 136 - digitShift, 72 + row * 24, images[4].getWidth() / 11, images[4].getHeight(), images[4]);
                if (bagCursor == index) {
                    // selectedRow is passed so that the preview compares the entry against
                    // whatever is in this hero's slot now.
                    drawItemStats(g, selectedHero, selectedRow, Player2.entries[listIds[index]][1], listIds[index], 15, 146);
                }
            }
            row++;
        }
    }

    /**
     * Draws a before-and-after preview of using or equipping an item on one hero. Each row has a
     * stat icon, the current value, one of three arrow frames from drawCompare, and the resulting
     * value. equipRow -1 reads the item id from smallEntries; any other row reads it from entries.
     * Types 1..3 preview healing or speed, capped; type 10 prints a notice; types 11..15 show up
     * to three changed stats from columns 5..12; types 21..23 always show defense, evasion and
     * accuracy.
     */
    private static void drawItemStats(Graphics g, int heroIndex, int equipRow, int itemType, int entryIndex, int x, int y) {
        Soldier hero = GameCanvas.party[heroIndex];
        int itemId;
        if (equipRow == -1) {
            itemId = Player2.smallEntries[entryIndex][0];
        } else {
            itemId = Player2.entries[entryIndex][0];
        }
        // Layout: the current value is drawn at x + nameWidth + 2, the arrow 2 px after its
        // digits, and the new value arrowWidth + 2 px further. For example, nameWidth 40, three 6
        // px digits and a 9 px arrow place them at 42, 62 and 73.
        int arrowWidth = icons[11].getWidth() / 3;
        int nameWidth = images[5].getWidth();
        int[] hpValues = new int[2];
        int[] mpValues = new int[2];
        int[] speedValues = new int[2];
        switch (itemType) {
            case 1:
                {
                    drawStatIcon(g, x, y, 6);
                    hpValues[0] = hero.hp;
                    // When the hero's alive flag is false the preview shows 0; otherwise hp plus
                    // column 4 of the item, capped at maxHp.
                    if (hero.alive) {
                        hpValues[1] = hero.hp + ResourceLoader.itemTable[itemId][4];
                        if (hpValues[1] >= hero.maxHp) {
                            hpValues[1] = hero.maxHp;
                        }
                    } else {
                        hpValues[1] = 0;
                    }
                    int numberWidth = String.valueOf(hpValues[0]).length() * images[4].getWidth() / 11;
                    drawCompare(g, hpValues, x + nameWidth + numberWidth + 4, y + 3);
                    ResourceLoader.drawNumber(g, hpValues[0], x + nameWidth + 2, y + 2, images[4].getWidth() / 11, images[4].getHeight(), images[4]);
                    ResourceLoader.drawNumber(g, hpValues[1], x + arrowWidth + nameWidth + numberWidth + 6, y + 2, images[4].getWidth() / 11, images[4].getHeight(), images[4]);
                    return;
                }
            case 2:
                {
                    drawStatIcon(g, x, y, 7);
                    mpValues[0] = hero.mp;
                    if (hero.alive) {
                        // MP uses column 5 of the item and is capped at maxMp, mirroring the HP
                        // case.
                        mpValues[1] = hero.mp + ResourceLoader.itemTable[itemId][5];
                        if (mpValues[1] >= hero.maxMp) {
                            mpValues[1] = hero.maxMp;
                        }
                    } else {
                        mpValues[1] = 0;
                    }
                    int numberWidth = String.valueOf(mpValues[0]).length() * images[4].getWidth() / 11;
                    drawCompare(g, mpValues, x + nameWidth + numberWidth + 4, y + 3);
                    ResourceLoader.drawNumber(g, mpValues[0], x + nameWidth + 2, y + 2, images[4].getWidth() / 11, images[4].getHeight(), images[4]);
                    ResourceLoader.drawNumber(g, mpValues[1], x + arrowWidth + nameWidth + numberWidth + 6, y + 2, images[4].getWidth() / 11, images[4].getHeight(), images[4]);
                    return;
                }
            case 3:
                {
                    drawStatIcon(g, x, y, 8);
                    speedValues[0] = hero.speed;
                    if (hero.alive) {
                        // Speed uses column 6 of the item and is capped at Fighter.defaultSpeed,
                        // the same cap the storage handler applies when the item is used.
                        speedValues[1] = hero.speed + ResourceLoader.itemTable[itemId][6];
                        if (speedValues[1] >= Fighter.defaultSpeed) {
                            speedValues[1] = Fighter.defaultSpeed;
                        }
                    } else {
                        speedValues[1] = 0;
                    }
                    int numberWidth = String.valueOf(speedValues[0]).length() * images[4].getWidth() / 11;
                    drawCompare(g, speedValues, x + nameWidth + numberWidth + 4, y + 3);
                    ResourceLoader.drawNumber(g, speedValues[0], x + nameWidth + 2, y + 2, images[4].getWidth() / 11, images[4].getHeight(), images[4]);
                    ResourceLoader.drawNumber(g, speedValues[1], x + arrowWidth + nameWidth + numberWidth + 6, y + 2, images[4].getWidth() / 11, images[4].getHeight(), images[4]);
                    return;
                }
            case 10:
                g.setClip(0, 0, 176, 204);
                // Type 10 items show only the centred notice at (88, 150) instead of any stats.
                GameCanvas.drawOutlineText(g, "无法使用", 88, 150, -1, 0, 17);
                return;
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
                {
                    int statRow = 0;
                    int[][] values = new int[3][2];
                    // Stat columns 5..12 of itemTable map to attack, defense, agility, evasion,
                    // accuracy, critRate, maxHp and maxMp, the same order applyStats uses.
                    for (int stat = 5; stat <= 12; stat++) {
                        switch (stat) {
                            case 5:
                                values[statRow][0] = hero.attack;
                                break;
                            case 6:
                                values[statRow][0] = hero.defense;
                                break;
                            case 7:
                                values[statRow][0] = hero.agility;
                                break;
                            case 8:
                                values[statRow][0] = hero.evasion;
                                break;
                            case 9:
                                values[statRow][0] = hero.accuracy;
                                break;
                            case 10:
                                values[statRow][0] = hero.critRate;
                                break;
                            case 11:
                                values[statRow][0] = hero.maxHp;
                                break;
                            case 12:
                                values[statRow][0] = hero.maxMp;
                                break;
                            default:
                                break;
                        }
                        // With a filled slot, a row is shown when either item changes the stat,
                        // and the result is current + new - old. For example, attack 40 with a new
                        // 20 and an old 12 gives 48, drawn with the increase arrow.
                        if (Player2.equipment[heroIndex][equipRow] != -1) {
                            if (ResourceLoader.itemTable[itemId][stat] != 0 || ResourceLoader.itemTable[Player2.equipment[heroIndex][equipRow]][stat] != 0) {
                                values[statRow][1] = values[statRow][0] + ResourceLoader.itemTable[itemId][stat] - ResourceLoader.itemTable[Player2.equipment[heroIndex][equipRow]][stat];
                                switch (stat) {
                                    case 5:
                                        drawStatIcon(g, x, y + statRow * 13, 1);
                                        break;
                                    case 6:
                                        drawStatIcon(g, x, y + statRow * 13, 0);
                                        break;
                                    case 7:
                                        drawStatIcon(g, x, y + statRow * 13, 3);
                                        break;
                                    case 8:
                                        drawStatIcon(g, x, y + statRow * 13, 5);
                                        break;
                                    case 9:
                                        drawStatIcon(g, x, y + statRow * 13, 4);
                                        break;
                                    case 10:
                                        drawStatIcon(g, x, y + statRow * 13, 2);
                                        break;
                                    case 11:
                                        drawStatIcon(g, x, y + statRow * 13, 9);
                                        break;
                                    case 12:
                                        drawStatIcon(g, x, y + statRow * 13, 10);
                                        break;
                                    default:
                                        break;
                                }
                                int numberWidth = String.valueOf(values[statRow][0]).length() * images[4].getWidth() / 11;
                                drawCompare(g, values[statRow], x + nameWidth + numberWidth + 4, y + statRow * 13 + 3);
                                ResourceLoader.drawNumber(g, values[statRow][0], x + nameWidth + 2, y + statRow * 13 + 2, images[4].getWidth() / 11, images[4].getHeight(), images[4]);
                                ResourceLoader.drawNumber(g, values[statRow][1], x + arrowWidth + nameWidth + numberWidth + 6, y + statRow * 13 + 2, images[4].getWidth() / 11, images[4].getHeight(), images[4]);
                                // values has three rows, so statRow stops at the last one, and any
                                // further changed stat is drawn on that same row.
                                if (statRow < values.length - 1) {
                                    statRow++;
                                }
                            }
                        } else if (ResourceLoader.itemTable[itemId][stat] != 0) {
                            values[statRow][1] = values[statRow][0] + ResourceLoader.itemTable[itemId][stat];
                            switch (stat) {
                                case 5:
                                    drawStatIcon(g, x, y + statRow * 13, 1);
                                    break;
                                case 6:
                                    drawStatIcon(g, x, y + statRow * 13, 0);
                                    break;
                                case 7:
                                    drawStatIcon(g, x, y + statRow * 13, 3);
                                    break;
                                case 8:
                                    drawStatIcon(g, x, y + statRow * 13, 5);
                                    break;
                                case 9:
                                    drawStatIcon(g, x, y + statRow * 13, 4);
                                    break;
                                case 10:
                                    drawStatIcon(g, x, y + statRow * 13, 2);
                                    break;
                                case 11:
                                    drawStatIcon(g, x, y + statRow * 13, 9);
                                    break;
                                case 12:
                                    drawStatIcon(g, x, y + statRow * 13, 10);
                                    break;
                                default:
                                    break;
                            }
                            int numberWidth = String.valueOf(values[statRow][0]).length() * images[4].getWidth() / 11;
                            drawCompare(g, values[statRow], x + nameWidth + numberWidth + 4, y + statRow * 13 + 2);
                            ResourceLoader.drawNumber(g, values[statRow][0], x + nameWidth + 2, y + statRow * 13 + 2, images[4].getWidth() / 11, images[4].getHeight(), images[4]);
                            ResourceLoader.drawNumber(g, values[statRow][1], x + arrowWidth + nameWidth + numberWidth + 6, y + statRow * 13 + 2, images[4].getWidth() / 11, images[4].getHeight(), images[4]);
                            if (statRow < values.length - 1) {
                                statRow++;
                            }
                        }
                    }
                    return;
                }
            case 21:
            case 22:
            case 23:
                {
                    int statRow = 0;
                    int[][] values = new int[3][2];
                    // Hero-bound gear reads columns 5, 6 and 7 as defense, evasion and accuracy,
                    // matching applyStats. All three rows are drawn even when a value does not
                    // change.
                    for (int stat = 5; stat <= 7; stat++) {
                        switch (stat) {
                            case 5:
                                values[0][0] = hero.defense;
                                drawStatIcon(g, x, y, 0);
                                break;
                            case 6:
                                values[1][0] = hero.evasion;
                                drawStatIcon(g, x, y + 13, 5);
                                break;
                            case 7:
                                values[2][0] = hero.accuracy;
                                drawStatIcon(g, x, y + 26, 4);
                                break;
                            default:
                                break;
                        }
                        if (Player2.equipment[heroIndex][equipRow] != -1) {
                            values[statRow][1] = values[statRow][0] + ResourceLoader.itemTable[itemId][stat] - ResourceLoader.itemTable[Player2.equipment[heroIndex][equipRow]][stat];
                        } else {
                            values[statRow][1] = values[statRow][0] + ResourceLoader.itemTable[itemId][stat];
                        }
                        // Here the digit width is one pixel narrower, so the arrow and new value
                        // sit 1 px further left than in the other cases.
                        int numberWidth = String.valueOf(values[statRow][0]).length() * images[4].getWidth() / 11 - 1;
                        drawCompare(g, values[statRow], x + nameWidth + numberWidth + 4, y + 13 * statRow + 3);
                        ResourceLoader.drawNumber(g, values[statRow][0], x + nameWidth + 2, y + 13 * statRow + 2, images[4].getWidth() / 11, images[4].getHeight(), images[4]);
                        ResourceLoader.drawNumber(g, values[statRow][1], x + arrowWidth + nameWidth + numberWidth + 6, y + 13 * statRow + 2, images[4].getWidth() / 11, images[4].getHeight(), images[4]);
                        statRow++;
                    }
                    break;
                }
            default:
                break;
        }
    }

    /**
     * Draws the six equipment slots with icons from icons[8] rows 1..6, item names tinted by tier,
     * the hero's level and the hero panel. On the equip page it also marks the highlighted slot
     * and shows the effect line of its item.
     */
    private static void drawEquipSlots(Graphics g) {
        drawFrame(g, 10, 135, 65, 10, frameImages[5], 2);
        drawFrame(g, 10, 161, 65, 10, frameImages[5], 2);
        for (int k = 0; k < equipTypeIds.length; k++) {
            drawFrame(g, 76, 38 + k * 23, 88, 22, frameImages[3], 2);
        }
        // Only inside the equip page (menuPage 2) is the row highlighted and its category label
        // shown; the tab preview shows plain slots.
        if (menuPage == 2) {
            drawFrame(g, 76, 38 + selectedRow * 23, 88, 22, frameImages[4], 2);
            ResourceLoader.drawImageAt(g, 0, images[5].getHeight() / 7 * (selectedRow + 1), images[5].getWidth(), images[5].getHeight() / 7, 29, 156, images[5]);
        }
        ResourceLoader.drawImageAt(g, 0, 0, images[1].getWidth(), images[1].getHeight() >> 1, 11, 132, images[1]);
        ResourceLoader.drawNumber(g, GameCanvas.party[selectedHero].level, 44, 133, images[4].getWidth() / 11, images[4].getHeight(), images[4]);
        for (int k = 0; k < equipTypeIds.length; k++) {
            // The slot icons are icons[8] rows 1..6, the same icons drawItemList uses for
            // categories 1..6.
            ResourceLoader.drawImageAt(g, 0, (k + 1) * icons[8].getHeight() / 7, icons[8].getWidth(), icons[8].getHeight() / 7, 80, 41 + k * 23, icons[8]);
        }
        for (int k = 0; k < equipTypeIds.length; k++) {
            if (Player2.equipment[selectedHero][k] != -1) {
                int itemId = Player2.equipment[selectedHero][k];
                setItemColor(itemId);
                // Names are clipped to a 64 px column starting at x 97, so a shifted name is cut
                // at both ends.
                g.setClip(97, 0, 64, 204);
                // Only names wider than 60 px in the highlighted slot scroll, and only on the
                // equip page. Every other name is drawn still at x 102.
                if (GameCanvas.smallFont.stringWidth(ResourceLoader.itemNames[ResourceLoader.itemTable[itemId][0]]) > 60 && k == selectedRow && menuPage == 2) {
                    // long names of the selected slot scroll through the clip after a short pause
                    if (nameScrollOffset > -GameCanvas.smallFont.stringWidth(ResourceLoader.itemNames[ResourceLoader.itemTable[itemId][0]])) {
                        if (nameScrollDelay < 10) {
                            nameScrollDelay++;
                        } else {
                            nameScrollOffset--;
                        }
                    } else {
                        // Once the text has moved its whole width left, it restarts at +65, the
                        // right edge of the clip. nameScrollDelay stays at 10, so the pause
                        // happens only once after each reset by the key handlers. For example, a
                        // 90 px name waits 10 frames, moves 1 px per frame to -90, then reappears
                        // at 65.
                        nameScrollOffset = 65;
                    }
                    GameCanvas.drawOutlineText(g, ResourceLoader.itemNames[ResourceLoader.itemTable[itemId][0]], 102 + nameScrollOffset, 40 + k * 23, 0x301010, itemColor, 20);
                } else {
                    GameCanvas.drawOutlineText(g, ResourceLoader.itemNames[ResourceLoader.itemTable[itemId][0]], 102, 40 + k * 23, 0x301010, itemColor, 20);
                }
            } else {
                g.setClip(0, 0, 176, 204);
                // An empty slot gets the fixed label centred at x 128; anchor 17 is TOP|HCENTER,
                // while the names use 20, TOP|LEFT.
                GameCanvas.drawOutlineText(g, "未装备", 128, 40 + k * 23, 0x301010, -1, 17);
            }
        }
        drawFrame(g, 17, 177, 142, 20, frameImages[4], 2);
        if (Player2.equipment[selectedHero][selectedRow] != -1 && menuPage == 2) {
            // The effect line passes the equipped item's type from column 1, so drawItemEffects
            // picks the matching layout.
            drawItemEffects(g, ResourceLoader.itemTable[Player2.equipment[selectedHero][selectedRow]][1], Player2.equipment[selectedHero][selectedRow], 20, 180);
        }
        drawHeroPanel(g);
    }

    /**
     * Handles the storage page by storageMode: list browsing, a two-choice popup, choosing which
     * hero receives the item, and the result message. Both the use path and the release path
     * rebuild the current category and return the cursor to the top before showing the message.
     */
    private static void handleStorageKey(int key) {
        switch (storageMode) {
            case 0:
                handleItemListKey(key);
                return;
            case 1:
                switch (key) {
                    case 3:
                        actionCursor = ResourceLoader.prevWrap(0, 1, actionCursor);
                        return;
                    case 4:
                        actionCursor = ResourceLoader.nextWrap(0, 1, actionCursor);
                        return;
                    case 5:
                        // Choice 0 moves to target selection with the first party member
                        // highlighted.
                        if (actionCursor == 0) {
                            targetCursor = 0;
                            setStorageMode(2);
                        } else {
                            // Category 0 reads the small bag, where type 12 entries are refused
                            // and only get the failure message. In every other category the
                            // release is unconditional.
                            if (itemCategory == 0) {
                                if (Player2.smallEntries[listIds[itemCursor]][1] != 12) {
                                    Player2.release(listIds[itemCursor], Player2.smallEntries[listIds[itemCursor]][1]);
                                    statusMessage = "丢弃成功";
                                } else {
                                    statusMessage = "丢弃失败";
                                }
                            } else {
                                Player2.release(listIds[itemCursor], Player2.entries[listIds[itemCursor]][1]);
                                statusMessage = "丢弃成功";
                            }
                            // The list is rebuilt because releasing changes counts and can empty
                            // entries, so old cursor positions may no longer be valid.
                            refreshList(itemCategory);
                            itemFirstIndex = 0;
                            itemCursorRow = 0;
                            itemCursor = 0;
                            setStorageMode(3);
                        }
                        targetCursor = 0;
                        return;
                    case 6:
                        setStorageMode(0);
                        break;
                    default:
                        break;
                }
                return;
            case 2:
                {
                    int[] entry;
                    // The entry comes from the same bag array that drawStorage and drawItemList
                    // read for this category.
                    if (itemCategory == 0) {
                        entry = Player2.smallEntries[listIds[itemCursor]];
                    } else {
                        entry = Player2.entries[listIds[itemCursor]];
                    }
                    int itemType = entry[1];
                    switch (key) {
                        case 1:
                            // Types 21..23 belong to one hero each, so the target stays 0 and keys
                            // 1 and 2 cannot move it.
                            if (itemType != 21 && itemType != 22 && itemType != 23) {
                                targetCursor = ResourceLoader.prevWrap(0, GameCanvas.partySize - 1, targetCursor);
                                return;
                            }
                            targetCursor = 0;
                            return;
                        case 2:
                            if (itemType != 21 && itemType != 22 && itemType != 23) {
                                targetCursor = ResourceLoader.nextWrap(0, GameCanvas.partySize - 1, targetCursor);
                                return;
                            }
                            targetCursor = 0;
                            return;
                        case 5:
                            switch (itemType) {
                                case 1:
                                case 2:
                                case 3:
                                    // Type 3 raises speed, capped at Fighter.defaultSpeed. Types 1
                                    // and 2 add both column 4 to hp and column 5 to mp, each
                                    // capped at its maximum, so one item may restore both.
                                    if (itemType == 3) {
                                        GameCanvas.party[targetCursor].speed += ResourceLoader.itemTable[entry[0]][6];
                                        if (GameCanvas.party[targetCursor].speed >= Fighter.defaultSpeed) {
                                            GameCanvas.party[targetCursor].speed = Fighter.defaultSpeed;
                                        }
                                        break;
                                    }
                                    GameCanvas.party[targetCursor].hp += ResourceLoader.itemTable[entry[0]][4];
                                    GameCanvas.party[targetCursor].mp += ResourceLoader.itemTable[entry[0]][5];
                                    if (GameCanvas.party[targetCursor].hp >= GameCanvas.party[targetCursor].maxHp) {
                                        GameCanvas.party[targetCursor].hp = GameCanvas.party[targetCursor].maxHp;
                                    }
                                    if (GameCanvas.party[targetCursor].mp >= GameCanvas.party[targetCursor].maxMp) {
                                        GameCanvas.party[targetCursor].mp = GameCanvas.party[targetCursor].maxMp;
                                    }
                                    break;
                                case 11:
                                case 12:
                                case 13:
                                case 14:
                                case 15:
                                    // Types 11..15 go into slot row itemCategory-1, matching how
                                    // refreshList maps categories 2..6 to equipTypeIds rows 1..5,
                                    // and onto the hero chosen by targetCursor.
                                    equipFromList(targetCursor, itemCategory - 1, itemCursor);
                                    break;
                                case 21:
                                    // Hero-bound gear goes to the hero its type names (21 to party
                                    // 0, 22 to 1, 23 to 2), in row itemCategory-1, which is row 0
                                    // in category 1.
                                    equipFromList(0, itemCategory - 1, itemCursor);
                                    break;
                                case 22:
                                    equipFromList(1, itemCategory - 1, itemCursor);
                                    break;
                                case 23:
                                    equipFromList(2, itemCategory - 1, itemCursor);
                                    break;
                                default:
                                    break;
                            }
                            // Only types below 10 are removed here. Equipment was already moved
                            // out of the bag by equipFromList, and type 10 stays.
                            if (itemType < 10) {
                                Player2.release(listIds[itemCursor], itemType);
                            }
                            // Message choice: type 10 fails, types 1..9 report use, and everything
                            // else reports equipping.
                            if (itemType == 10) {
                                statusMessage = "使用失败";
                            } else if (itemType > 0 && itemType < 10) {
                                statusMessage = "使用成功";
                            } else {
                                statusMessage = "装备成功";
                            }
                            refreshList(itemCategory);
                            itemFirstIndex = 0;
                            itemCursorRow = 0;
                            itemCursor = 0;
                            setStorageMode(3);
                            return;
                        case 6:
                            setStorageMode(0);
                            break;
                        default:
                            break;
                    }
                    return;
                }
            case 3:
                // The message closes on key 5 or 6 only; keys 1 and 2 are ignored.
                switch (key) {
                    case 1:
                        return;
                    case 2:
                        return;
                    case 5:
                    case 6:
                        setStorageMode(0);
                        return;
                    default:
                        return;
                }
            default:
                break;
        }
    }

    /**
     * Rebuilds listIds for an inventory category. 0 lists each small-bag entry whose id and type
     * are not -1; 1 lists entries of types 21, 22 and 23; 2..6 list entries of types 11..15
     * through equipTypeIds[tab-1], so tab 2 gives 11. Any other value leaves the list unchanged.
     */
    private static void refreshList(int tabIndex) {
        switch (tabIndex) {
            case 0:
                buildListExcludingType(-1);
                return;
            case 1:
                {
                    buildListByTypes(new int[]{21, 22, 23});
                    return;
                }
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
                buildListByType(equipTypeIds[tabIndex - 1]);
                break;
            default:
                break;
        }
    }

    /**
     * Browses the storage list. Keys 1 and 2 move within listCount with three visible rows, keys 3
     * and 4 step through categories 0..6, key 5 opens the popup on a filled position, and key 6
     * (or key 1 on the first item) returns to the tab bar.
     */
    private static void handleItemListKey(int key) {
        switch (key) {
            case 1:
                if (itemCursor == 0) {
                    itemFirstIndex = 0;
                    itemCursorRow = 0;
                    itemCursor = 0;
                    itemCategory = 0;
                    // Leaving resets to category 0 and rebuilds its list, so the tab-bar preview
                    // shows the small bag again.
                    refreshList(itemCategory);
                    setMenuPage(0);
                    return;
                }
                itemCursor = ResourceLoader.prevValue(0, listCount - 1, itemCursor);
                itemCursorRow = ResourceLoader.prevValue(0, rowCount - 1, itemCursorRow);
                itemFirstIndex = itemCursor - itemCursorRow;
                return;
            case 2:
                if (itemCursor < listCount - 1) {
                    itemCursor++;
                    if (itemCursorRow < listCount - 1 && itemCursorRow < rowCount - 1) {
                        itemCursorRow++;
                    }
                }
                itemFirstIndex = itemCursor - itemCursorRow;
                return;
            case 3:
                itemFirstIndex = 0;
                itemCursorRow = 0;
                itemCursor = 0;
                // A category change resets all three cursor values, because an index into the old
                // list means nothing in the new one.
                itemCategory = ResourceLoader.prevWrap(0, 6, itemCategory);
                refreshList(itemCategory);
                return;
            case 4:
                itemFirstIndex = 0;
                itemCursorRow = 0;
                itemCursor = 0;
                itemCategory = ResourceLoader.nextWrap(0, 6, itemCategory);
                refreshList(itemCategory);
                return;
            case 5:
                // listIds holds -1 for blanked or unused positions, so confirm is ignored there.
                if (listIds[itemCursor] != -1) {
                    actionCursor = 0;
                    setStorageMode(1);
                    return;
                }
                break;
            case 6:
                itemFirstIndex = 0;
                itemCursorRow = 0;
                itemCursor = 0;
                itemCategory = 0;
                refreshList(itemCategory);
                setMenuPage(0);
                break;
            default:
                break;
        }
    }

    /**
     * Draws the storage page. The popup and the target chooser are drawn on top of the item list
     * rather than replacing it.
     */
    private static void drawStorage(Graphics g) {
        switch (storageMode) {
            case 0:
                drawItemList(g, itemCategory, itemCursor, itemCursorRow, itemFirstIndex);
                return;
            case 1:
                drawItemList(g, itemCategory, itemCursor, itemCursorRow, itemFirstIndex);
                GameCanvas.drawBox(g, 7, 106, 162, 51, 0);
                GameCanvas.drawBox(g, 30 + actionCursor * 70, 121, 43, 21, 1);
                // The popup labels come from images[6] rows. Category 0 shows rows 3 and 4, and
                // the other categories show rows 0 and 4, so the right-hand choice (cursor 1) is
                // always row 4.
                if (itemCategory == 0) {
                    ResourceLoader.drawImageAt(g, 0, 3 * images[6].getHeight() / 5, images[6].getWidth(), images[6].getHeight() / 5, 39, 125, images[6]);
                    ResourceLoader.drawImageAt(g, 0, 4 * images[6].getHeight() / 5, images[6].getWidth(), images[6].getHeight() / 5, 109, 125, images[6]);
                    return;
                }
                ResourceLoader.drawImageAt(g, 0, 0, images[6].getWidth(), images[6].getHeight() / 5, 39, 125, images[6]);
                ResourceLoader.drawImageAt(g, 0, 4 * images[6].getHeight() / 5, images[6].getWidth(), images[6].getHeight() / 5, 109, 125, images[6]);
                return;
            case 2:
                {
                    drawItemList(g, itemCategory, itemCursor, itemCursorRow, itemFirstIndex);
                    g.setClip(0, 0, 176, 204);
                    GameCanvas.drawBox(g, 7, 80, 162, 110, 0);
                    GameCanvas.drawBox(g, 24, 137, 128, 46, 1);
                    int[] entry;
                    if (itemCategory == 0) {
                        entry = Player2.smallEntries[listIds[itemCursor]];
                    } else {
                        entry = Player2.entries[listIds[itemCursor]];
                    }
                    g.setClip(0, 0, 176, 204);
                    // Hero-bound gear shows only its owning hero's label (type - 21) and previews
                    // that hero. Other items list every party member 14 px apart and preview the
                    // one under targetCursor.
                    switch (entry[1]) {
                        case 21:
                        case 22:
                        case 23:
                            GameCanvas.drawBox(g, 61, 100, 54, 17, 1);
                            ResourceLoader.drawImageAt(g, 0, images[3].getHeight() / 3 * (entry[1] - 21), images[3].getWidth(), images[3].getHeight() / 3, (176 - images[3].getWidth()) / 2, 102, images[3]);
                            drawItemStats(g, entry[1] - 21, itemCategory - 1, entry[1], listIds[itemCursor], 43, 140);
                            return;
                        default:
                            GameCanvas.drawBox(g, 61, 86 + 14 * targetCursor, 54, 17, 1);
                            for (int i = 0; i < GameCanvas.partySize; i++) {
                                ResourceLoader.drawImageAt(g, 0, images[3].getHeight() / 3 * i, images[3].getWidth(), images[3].getHeight() / 3, (176 - images[3].getWidth()) / 2, 88 + 14 * i, images[3]);
                            }
                            drawItemStats(g, targetCursor, itemCategory - 1, entry[1], listIds[itemCursor], 43, 140);
                            return;
                    }
                }
            case 3:
                drawMessageBox(g);
                break;
            default:
                break;
        }
    }

    /**
     * Draws a three-row list shared by the storage page and the shop; gameState 3 selects the shop
     * header. Unless gameState is 2, or 3 with tradeMode 1, listIds is read as itemTable rows and
     * each row shows name and price. Otherwise rows are Player2 bag entries with their counts. The
     * entry under the cursor also gets a description or effect line in the box below.
     */
    private static void drawItemList(Graphics g, int tabIndex, int cursor, int cursorRow, int firstIndex) {
        g.setClip(0, 0, 176, 204);
        // The category marker is drawn on alternating randomBelow frames while the list itself has
        // focus (page 3 or the selling list). It is drawn every frame while a storage popup or the
        // selling quantity chooser is open.
        if (menuPage == 3 && GameCanvas.randomBelow(10) < 5 || storageMode == 1 || storageMode == 2 || GameCanvas.gameState == 3 && tradeMode == 1 && GameCanvas.randomBelow(10) < 5 || shopMode == 3 && tradeMode == 1) {
            g.drawImage(icons[2], 11 + tabIndex * 22, 36, 20);
        }
        // Outside the shop the header shows all seven category icons, 22 px apart, and the label
        // of the current category.
        if (GameCanvas.gameState != 3) {
            for (int categoryIndex = 0; categoryIndex < 7; categoryIndex++) {
                ResourceLoader.drawImageAt(g, 0, icons[8].getHeight() / 7 * categoryIndex, icons[8].getWidth(), icons[8].getHeight() / 7, 14 + categoryIndex * 22, 39, icons[8]);
            }
            drawFrame(g, 12, 62, 148, 10, frameImages[5], 3);
            ResourceLoader.drawImageAt(g, 0, 0, images[7].getWidth(), images[7].getHeight() / 2, 127, 58, images[7]);
            ResourceLoader.drawImageAt(g, 0, images[5].getHeight() / 7 * tabIndex, images[5].getWidth(), images[5].getHeight() / 7, 58, 58, images[5]);
            for (int rowIndex = 0; rowIndex < rowCount; rowIndex++) {
                drawFrame(g, 12, 80 + rowIndex * 24, 114, 24, frameImages[3], 2);
                drawFrame(g, 125, 80 + rowIndex * 24, 29, 24, frameImages[3], 2);
            }
            // The row highlight appears only when a page is open, not in the tab preview.
            if (menuPage != 0) {
                drawFrame(g, 12, 80 + cursorRow * 24, 114, 24, frameImages[4], 2);
                drawFrame(g, 125, 80 + cursorRow * 24, 29, 24, frameImages[4], 2);
            }
            GameCanvas.drawScrollBar(g, 162, 81, 70, cursor, listCount);
            drawFrame(g, 12, 160, 153, 24, frameImages[4], 2);
        } else {
            // The shop header shows the trade direction from images[9], row tradeMode, with the
            // player's gold beside the gold icon.
            GameCanvas.drawBox(g, 19, 14, 43, 21, 1);
            ResourceLoader.drawImageAt(g, 0, tradeMode * images[9].getHeight() / 3, images[9].getWidth(), images[9].getHeight() / 3, 28, 18, images[9]);
            g.drawImage(icons[1], 102, 13, 20);
            ResourceLoader.drawNumber(g, Player2.gold, 102 + icons[1].getWidth() + 2, 19, images[4].getWidth() / 11, images[4].getHeight(), images[4]);
            drawFrame(g, 12, 62, 148, 10, frameImages[5], 3);
            if (tradeMode == 0) {
                ResourceLoader.drawImageAt(g, 0, images[9].getHeight() / 3 * 2, images[9].getWidth(), images[9].getHeight() / 3, 122, 58, images[9]);
            } else {
                ResourceLoader.drawImageAt(g, 0, 0, images[7].getWidth(), images[7].getHeight() / 2, 127, 58, images[7]);
                ResourceLoader.drawImageAt(g, 0, images[5].getHeight() / 7 * tabIndex, images[5].getWidth(), images[5].getHeight() / 7, 28, 58, images[5]);
            }
            g.setColor(0xE81600);
            // In the shop the cursor row is marked by a red outline instead of highlighted frames.
            g.drawRect(12, 80 + cursorRow * 24, 148, 24);
            if (tradeMode != 0) {
                for (int categoryIndex = 0; categoryIndex < 7; categoryIndex++) {
                    ResourceLoader.drawImageAt(g, 0, icons[8].getHeight() / 7 * categoryIndex, icons[8].getWidth(), icons[8].getHeight() / 7, 14 + categoryIndex * 22, 39, icons[8]);
                }
            } else {
                // When buying, shopType 0 shows one category icon and the label for tabIndex.
                // shopType 1 shows icons[8] rows 1..6 and label tabIndex+1, because its categories
                // 0..5 correspond to shopItems 1..6.
                switch (shopType) {
                    case 0:
                        ResourceLoader.drawImageAt(g, 0, 0, icons[8].getWidth(), icons[8].getHeight() / 7, 81, 39, icons[8]);
                        ResourceLoader.drawImageAt(g, 0, images[5].getHeight() / 7 * tabIndex, images[5].getWidth(), images[5].getHeight() / 7, 28, 58, images[5]);
                        break;
                    case 1:
                        if (GameCanvas.randomBelow(10) < 5 || shopMode == 3) {
                            g.drawImage(icons[2], 22 + tabIndex * 22, 36, 20);
                        }
                        for (int categoryIndex = 0; categoryIndex < 6; categoryIndex++) {
                            ResourceLoader.drawImageAt(g, 0, (categoryIndex + 1) * icons[8].getHeight() / 7, icons[8].getWidth(), icons[8].getHeight() / 7, 25 + categoryIndex * 22, 39, icons[8]);
                        }
                        ResourceLoader.drawImageAt(g, 0, images[5].getHeight() / 7 * (tabIndex + 1), images[5].getWidth(), images[5].getHeight() / 7, 28, 58, images[5]);
                        break;
                    default:
                        break;
                }
            }
            GameCanvas.drawScrollBar(g, 166, 81, 70, cursor, listCount);
        }
        g.setClip(0, 0, 176, 204);
        int row = 0;
        if (GameCanvas.gameState != 2 && (GameCanvas.gameState != 3 || tradeMode != 1)) {
            for (int index = firstIndex; index < listCount; index++) {
                // Here listIds holds itemTable row indices from buildListByIds, and column 3, the
                // same column drawShop multiplies for the price, is printed beside each name.
                int[] itemEntry = ResourceLoader.itemTable[listIds[index]];
                if (itemEntry[0] != -1 && row < rowCount) {
                    g.setClip(0, 0, 176, 204);
                    setItemColor(itemEntry[0]);
                    GameCanvas.drawOutlineText(g, ResourceLoader.itemNames[itemEntry[0]], 25, 84 + row * 24, 0x301010, itemColor, 20);
                    ResourceLoader.drawNumber(g, itemEntry[3], 102 + icons[1].getWidth() + 2, 87 + row * 24, images[4].getWidth() / 11, images[4].getHeight(), images[4]);
                    row++;
                    g.setClip(0, 0, 176, 204);
                    if (index == cursor) {
                        switch (shopType) {
                            case 0:
                                // shopType 0 prints the itemNames text indexed by the row's last
                                // column; shopType 1 prints the item's stat effects.
                                GameCanvas.drawOutlineText(g, ResourceLoader.itemNames[itemEntry[itemEntry.length - 1]], 15, 164, -1, 0, 20);
                                break;
                            case 1:
                                drawItemEffects(g, itemEntry[1], itemEntry[0], 15, 156);
                                break;
                            default:
                                break;
                        }
                    }
                }
            }
            return;
        }
        for (int index = firstIndex; index < listCount; index++) {
            int[] itemEntry;
            int count;
            // Category 0 reads smallEntries, with the count in column 4 and the text index in
            // column 3. Other categories read entries, with the count in the last column.
            if (tabIndex == 0) {
                itemEntry = Player2.smallEntries[listIds[index]];
                count = itemEntry[4];
            } else {
                itemEntry = Player2.entries[listIds[index]];
                count = itemEntry[itemEntry.length - 1];
            }
            if (itemEntry[0] != -1 && row < rowCount) {
                g.setClip(0, 0, 176, 204);
                setItemColor(itemEntry[0]);
                GameCanvas.drawOutlineText(g, ResourceLoader.itemNames[itemEntry[0]], 25, 84 + row * 24, 0x301010, itemColor, 20);
                // Counts shift 3 px left per extra digit: 7 at x 136, 12 at 133, 100 at 130.
                ResourceLoader.drawNumber(g, count, 136 - (String.valueOf(count).length() - 1) * 3, 87 + row * 24, images[4].getWidth() / 11, images[4].getHeight(), images[4]);
                row++;
                // The line under the list appears only for the cursor entry, and only when a page
                // has focus or inside the shop.
                if ((menuPage != 0 || GameCanvas.gameState == 3) && index == cursor) {
                    if (tabIndex == 0) {
                        g.setClip(0, 0, 176, 204);
                        GameCanvas.drawOutlineText(g, ResourceLoader.itemNames[itemEntry[3]], 15, 164, -1, 0, 20);
                    } else {
                        drawItemEffects(g, itemEntry[1], itemEntry[0], 23, 165);
                    }
                }
            }
        }
    }

    /**
     * Draws an item's raw bonuses without comparison, in 47 px columns on one line at (x, y).
     * Consumables show one value, types 11..15 show each nonzero stat among columns 5..12, and
     * types 21..23 show defense, evasion and accuracy.
     */
    private static void drawItemEffects(Graphics g, int itemType, int itemId, int x, int y) {
        switch (itemType) {
            case 1:
                drawStatIcon(g, x, y, 6);
                ResourceLoader.drawNumber(g, ResourceLoader.itemTable[itemId][4], x + 47 + 2, y + 2, images[4].getWidth() / 11, images[4].getHeight(), images[4]);
                return;
            case 2:
                drawStatIcon(g, x, y, 7);
                ResourceLoader.drawNumber(g, ResourceLoader.itemTable[itemId][5], x + 47 + 2, y + 2, images[4].getWidth() / 11, images[4].getHeight(), images[4]);
                return;
            case 3:
                drawStatIcon(g, x, y, 8);
                ResourceLoader.drawNumber(g, ResourceLoader.itemTable[itemId][6], x + 47 + 2, y + 2, images[4].getWidth() / 11, images[4].getHeight(), images[4]);
                return;
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
                {
                    int column = 0;
                    int[] bonuses = new int[3];
                    // Each nonzero stat takes the next 47 px column. bonuses holds three, so this
                    // expects at most three of columns 5..12 to be nonzero.
                    for (int stat = 5; stat <= 12; stat++) {
                        if (ResourceLoader.itemTable[itemId][stat] != 0) {
                            bonuses[column] = ResourceLoader.itemTable[itemId][stat];
                            switch (stat) {
                                case 5:
                                    drawStatIcon(g, x + 47 * column, y, 1);
                                    break;
                                case 6:
                                    drawStatIcon(g, x + 47 * column, y, 0);
                                    break;
                                case 7:
                                    drawStatIcon(g, x + 47 * column, y, 3);
                                    break;
                                case 8:
                                    drawStatIcon(g, x + 47 * column, y, 5);
                                    break;
                                case 9:
                                    drawStatIcon(g, x + 47 * column, y, 4);
                                    break;
                                case 10:
                                    drawStatIcon(g, x + 47 * column, y, 2);
                                    break;
                                case 11:
                                    drawStatIcon(g, x + 47 * column, y, 9);
                                    break;
                                case 12:
                                    drawStatIcon(g, x + 47 * column, y, 10);
                                    break;
                                default:
                                    break;
                            }
                            ResourceLoader.drawNumber(g, bonuses[column], x + 47 * column + images[2].getWidth() + 2, y + 2, images[4].getWidth() / 11, images[4].getHeight(), images[4]);
                            column++;
                        }
                    }
                    return;
                }
            case 21:
            case 22:
            case 23:
                drawStatIcon(g, x, y, 0);
                ResourceLoader.drawNumber(g, ResourceLoader.itemTable[itemId][5], x + images[2].getWidth() + 1, y + 2, images[4].getWidth() / 11, images[4].getHeight(), images[4]);
                drawStatIcon(g, x + 47, y, 5);
                ResourceLoader.drawNumber(g, ResourceLoader.itemTable[itemId][6], x + 47 + images[2].getWidth() + 1, y + 2, images[4].getWidth() / 11, images[4].getHeight(), images[4]);
                drawStatIcon(g, x + 94, y, 4);
                ResourceLoader.drawNumber(g, ResourceLoader.itemTable[itemId][7], x + 94 + images[2].getWidth() + 1, y + 2, images[4].getWidth() / 11, images[4].getHeight(), images[4]);
                // In the shop, hero-bound gear also shows the owning hero's label from images[3],
                // at y 176 when buying and y 185 when selling, where the description box sits
                // lower.
                if (GameCanvas.gameState == 3) {
                    if (tradeMode == 0) {
                        switch (itemType) {
                            case 21:
                                ResourceLoader.drawImageAt(g, 0, 0, images[3].getWidth(), images[3].getHeight() / 3, 15, 176, images[3]);
                                return;
                            case 22:
                                ResourceLoader.drawImageAt(g, 0, images[3].getHeight() / 3, images[3].getWidth(), images[3].getHeight() / 3, 15, 176, images[3]);
                                return;
                            case 23:
                                ResourceLoader.drawImageAt(g, 0, images[3].getHeight() / 3 * 2, images[3].getWidth(), images[3].getHeight() / 3, 15, 176, images[3]);
                                break;
                            default:
                                break;
                        }
                        return;
                    }
                    switch (itemType) {
                        case 21:
                            ResourceLoader.drawImageAt(g, 0, 0, images[3].getWidth(), images[3].getHeight() / 3, 23, 185, images[3]);
                            return;
                        case 22:
                            ResourceLoader.drawImageAt(g, 0, images[3].getHeight() / 3, images[3].getWidth(), images[3].getHeight() / 3, 23, 185, images[3]);
                            return;
                        case 23:
                            ResourceLoader.drawImageAt(g, 0, images[3].getHeight() / 3 * 2, images[3].getWidth(), images[3].getHeight() / 3, 23, 185, images[3]);
                            break;
                        default:
                            break;
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Keys 1 and 6 return to the tab bar; every other key is ignored on the minimap.
     */
    private static void handleMinimapKey(int key) {
        switch (key) {
            case 1:
                setMenuPage(0);
                return;
            case 2:
                return;
            case 5:
                return;
            case 6:
                setMenuPage(0);
                break;
            default:
                break;
        }
    }

    /**
     * Draws the current map scaled into a 162×146 box, with markers for the player, two NPC
     * groups, doors and chests with status 0. cellSize is the smaller of 144/columns and 116/rows
     * pixels per tile. Each object's pixel position is turned into a tile index times cellSize,
     * plus a small offset for its position inside the tile.
     */
    private static void drawMinimap(Graphics g) {
        int cellSize;
        // Worked example: 40 columns by 30 rows gives 144/40 = 3 and 116/30 = 3, so cellSize is 3;
        // 20 by 10 gives 7 and 11, so 7.
        if (144 / MapRenderer.tiles[0].length >= 116 / MapRenderer.tiles.length) {
            cellSize = 116 / MapRenderer.tiles.length;
        } else {
            cellSize = 144 / MapRenderer.tiles[0].length;
        }
        // The +2 leaves a one-pixel margin on each side inside the pink outline.
        int mapWidth = MapRenderer.tiles[0].length * cellSize + 2;
        int mapHeight = MapRenderer.tiles.length * cellSize + 2;
        int npcCount = GameCanvas.npcs[0].length;
        int enemyCount = GameCanvas.npcs[1].length;
        int doorCount = Door.doors.length;
        int boxCount = TreasureBox.boxes.length;
        int[] npcX = new int[npcCount];
        int[] npcY = new int[npcCount];
        int[] enemyX = new int[enemyCount];
        int[] enemyY = new int[enemyCount];
        int[] doorX = new int[doorCount];
        int[] doorY = new int[doorCount];
        int[] boxX = new int[boxCount];
        int[] boxY = new int[boxCount];
        GameCanvas.drawBox(g, 7, 42, 162, 146, 0);
        // top centres the map vertically in the box that starts at y 42; mapHeight 92 gives 42 +
        // 27 = 69. The subtraction binds before >>.
        int top = 42 + (146 - mapHeight >> 1);
        // The tile index times cellSize gives the cell, plus 0, 1 or 2 pixels depending on whether
        // the remainder inside the tile is zero, below TILE_SIZE/cellSize, or larger.
        int heroX = GameCanvas.heroes[0].x / MapRenderer.TILE_SIZE * cellSize + (GameCanvas.heroes[0].x % MapRenderer.TILE_SIZE == 0 ? 0 : GameCanvas.heroes[0].x % MapRenderer.TILE_SIZE < MapRenderer.TILE_SIZE / cellSize ? 1 : 2);
        int heroY = GameCanvas.heroes[0].y / MapRenderer.TILE_SIZE * cellSize + (GameCanvas.heroes[0].y % MapRenderer.TILE_SIZE == 0 ? 0 : GameCanvas.heroes[0].y % MapRenderer.TILE_SIZE < MapRenderer.TILE_SIZE / cellSize ? 1 : 2);
        // While GameCanvas.player is alive its position replaces that of heroes[0].
        if (GameCanvas.player.alive) {
            heroX = GameCanvas.player.x / MapRenderer.TILE_SIZE * cellSize + (GameCanvas.player.x % MapRenderer.TILE_SIZE == 0 ? 0 : GameCanvas.player.x % MapRenderer.TILE_SIZE < MapRenderer.TILE_SIZE / cellSize ? 1 : 2);
            heroY = GameCanvas.player.y / MapRenderer.TILE_SIZE * cellSize + (GameCanvas.player.y % MapRenderer.TILE_SIZE == 0 ? 0 : GameCanvas.player.y % MapRenderer.TILE_SIZE < MapRenderer.TILE_SIZE / cellSize ? 1 : 2);
        }
        g.setClip(0, 0, 176, 204);
        g.setColor(0xFFC0CB);
        g.drawRect((176 - mapWidth) / 2 - 1, top - 2, mapWidth + 2, mapHeight + 2);
        // The 5×5 player marker alternates between black and white depending on randomBelow.
        if (GameCanvas.randomBelow(10) < 5) {
            g.setColor(0);
        } else {
            g.setColor(-1);
        }
        // (176 - mapWidth >> 1) centres the map horizontally; the -2 and -3 place the marker
        // around the computed point.
        g.fillRect(heroX + (176 - mapWidth >> 1) - 2, heroY + top - 3, 5, 5);
        for (int i = 0; i < npcCount; i++) {
            npcX[i] = GameCanvas.npcs[0][i].x / MapRenderer.TILE_SIZE * cellSize + (GameCanvas.npcs[0][i].x % MapRenderer.TILE_SIZE == 0 ? 0 : GameCanvas.npcs[0][i].x < MapRenderer.TILE_SIZE / cellSize ? 1 : 2);
            npcY[i] = GameCanvas.npcs[0][i].y / MapRenderer.TILE_SIZE * cellSize + (GameCanvas.npcs[0][i].y % MapRenderer.TILE_SIZE == 0 ? 0 : GameCanvas.npcs[0][i].y < MapRenderer.TILE_SIZE / cellSize ? 1 : 2);
            // Markers at coordinate 0 on either axis, or whose alive flag is false, are skipped.
            // Group 0 is green and group 1 red.
            if (npcX[i] != 0 && npcY[i] != 0 && GameCanvas.npcs[0][i].alive) {
                g.setColor(0x00FF00);
                g.fillRect(npcX[i] + (176 - mapWidth >> 1) - 1, npcY[i] + top - 2, 4, 4);
            }
            enemyX[i] = GameCanvas.npcs[1][i].x / MapRenderer.TILE_SIZE * cellSize + (GameCanvas.npcs[1][i].x % MapRenderer.TILE_SIZE == 0 ? 0 : GameCanvas.npcs[1][i].x < MapRenderer.TILE_SIZE / cellSize ? 1 : 2);
            enemyY[i] = GameCanvas.npcs[1][i].y / MapRenderer.TILE_SIZE * cellSize + (GameCanvas.npcs[1][i].y % MapRenderer.TILE_SIZE == 0 ? 0 : GameCanvas.npcs[1][i].y < MapRenderer.TILE_SIZE / cellSize ? 1 : 2);
            if (enemyX[i] != 0 && enemyY[i] != 0 && GameCanvas.npcs[1][i].alive) {
                g.setColor(0xFF0000);
                g.fillRect(enemyX[i] + (176 - mapWidth >> 1) - 1, enemyY[i] + top - 2, 4, 4);
            }
        }
        for (int i = 0; i < doorCount; i++) {
            doorX[i] = Door.doors[i].x / MapRenderer.TILE_SIZE * cellSize + (Door.doors[i].x % MapRenderer.TILE_SIZE == 0 ? 0 : Door.doors[i].x < MapRenderer.TILE_SIZE / cellSize ? 1 : 2);
            doorY[i] = Door.doors[i].y / MapRenderer.TILE_SIZE * cellSize + (Door.doors[i].y % MapRenderer.TILE_SIZE == 0 ? 0 : Door.doors[i].y < MapRenderer.TILE_SIZE / cellSize ? 1 : 2);
            // Doors are clamped to 0..mapWidth-4 and 0..mapHeight-4, so the 4 px marker stays
            // inside the outline.
            if (doorX[i] < 0) {
                doorX[i] = 0;
            }
            if (doorX[i] > mapWidth - 4) {
                doorX[i] = mapWidth - 4;
            }
            if (doorY[i] < 0) {
                doorY[i] = 0;
            }
            if (doorY[i] > mapHeight - 4) {
                doorY[i] = mapHeight - 4;
            }
            g.setColor(0x00FFFF);
            g.fillRect(doorX[i] + (176 - mapWidth >> 1) - 1, doorY[i] + top - 2, 4, 4);
        }
        for (int i = 0; i < boxCount; i++) {
            boxX[i] = TreasureBox.boxes[i].x / MapRenderer.TILE_SIZE * cellSize + (TreasureBox.boxes[i].x % MapRenderer.TILE_SIZE == 0 ? 0 : TreasureBox.boxes[i].x < MapRenderer.TILE_SIZE / cellSize ? 1 : 2);
            boxY[i] = TreasureBox.boxes[i].y / MapRenderer.TILE_SIZE * cellSize + (TreasureBox.boxes[i].y % MapRenderer.TILE_SIZE == 0 ? 0 : TreasureBox.boxes[i].y < MapRenderer.TILE_SIZE / cellSize ? 1 : 2);
            if (boxX[i] < 0) {
                boxX[i] = 0;
            }
            if (boxX[i] > mapWidth - 4) {
                boxX[i] = mapWidth - 4;
            }
            if (boxY[i] < 0) {
                boxY[i] = 0;
            }
            if (boxY[i] > mapHeight - 4) {
                boxY[i] = mapHeight - 4;
            }
            // Only chests with status 0 are marked; their positions are still clamped like doors.
            if (TreasureBox.boxes[i].status == 0) {
                g.setColor(0xFFD700);
                g.fillRect(boxX[i] + (176 - mapWidth >> 1) - 1, boxY[i] + top - 2, 4, 4);
            }
        }
    }

    /**
     * Keys 1 and 6 return to the tab bar, and every other key is ignored.
     */
    private static void handleTaskKey(int key) {
        switch (key) {
            case 1:
            case 6:
                setMenuPage(0);
                break;
            case 2:
                return;
            case 5:
                return;
            default:
                break;
        }
    }

    /**
     * Shows the current task. When TaskFlow.getStepState() is 1 and GameCanvas.textTable is
     * loaded, it shows the title (row 0) and wrapped text (row 1) for the current step plus its
     * progress. Any other step state shows the fixed notice instead.
     */
    private static void drawTaskPage(Graphics g) {
        drawFrame(g, 20, 46, 136, 10, frameImages[5], 3);
        drawFrame(g, 20, 58, 136, 94, frameImages[3], 2);
        drawFrame(g, 20, 158, 40, 10, frameImages[5], 3);
        drawFrame(g, 20, 170, 136, 24, frameImages[4], 2);
        ResourceLoader.drawImageAt(g, 0, images[7].getHeight() / 2, images[7].getWidth(), images[7].getHeight() / 2, 28, 155, images[7]);
        if (TaskFlow.getStepState() == 1) {
            if (GameCanvas.textTable != null) {
                // The title is centred at x 88 and y 40, above the task frames and below the tab
                // bar.
                GameCanvas.drawOutlineText(g, GameCanvas.textTable[0][TaskFlow.getCurrentStep()], 88, 40, 0x301010, -1, 17);
                GameCanvas.drawWrappedText(g, GameCanvas.textTable[1][TaskFlow.getCurrentStep()], 26, 61, 7, 20);
                TaskFlow.drawProgress(g, 26, 133);
            }
        } else {
            GameCanvas.drawOutlineText(g, "当前无任务", 88, 40, 0x301010, -1, 17);
        }
    }

    /**
     * Drives the system page. Mode 0 chooses one of six entries, each entry opens its own mode,
     * and key 6 returns from most modes to 0. Saving goes from mode 1, through 7 when the slot
     * already has detail text, to the result in 6. That result returns to the slot list after a
     * failure and to the entry list after a success.
     */
    private static void handleSystemKey(int key) {
        switch (systemMode) {
            case 0:
                switch (key) {
                    case 1:
                        // Key 1 on the first entry leaves to the tab bar. The cursor is still
                        // passed through prevValue, within 0..5.
                        if (systemCursor == 0) {
                            setMenuPage(0);
                        }
                        systemCursor = ResourceLoader.prevValue(0, 5, systemCursor);
                        return;
                    case 2:
                        systemCursor = ResourceLoader.nextValue(0, 5, systemCursor);
                        return;
                    case 5:
                        switch (systemCursor) {
                            case 0:
                                // Slot times are reloaded before the save and load lists open, so
                                // their detail lines reflect the stored games.
                                ResourceLoader.loadSaveTimes();
                                setSystemMode(1);
                                saveCursor = 0;
                                return;
                            case 1:
                                ResourceLoader.loadSaveTimes();
                                setSystemMode(2);
                                loadCursor = 0;
                                return;
                            case 2:
                                setSystemMode(3);
                                return;
                            case 3:
                                // The help text is split on '@' into lines that fit 132 px in the
                                // small font, before mode 4 draws them.
                                GameCanvas.pageLines = ResourceLoader.splitText(GameCanvas.controlsText, GameCanvas.smallFont, 132,
                                        '@');
                                setSystemMode(4);
                                return;
                            case 4:
                                setSystemMode(5);
                                return;
                            case 5:
                                setSystemMode(8);
                                break;
                            default:
                                break;
                        }
                        return;
                    case 6:
                        systemCursor = 0;
                        setMenuPage(0);
                        break;
                    default:
                        break;
                }
                return;
            case 1:
                switch (key) {
                    case 1:
                        saveCursor = ResourceLoader.prevWrap(0, ResourceLoader.slotTitles.length - 1, saveCursor);
                        return;
                    case 2:
                        saveCursor = ResourceLoader.nextWrap(0, ResourceLoader.slotTitles.length - 1, saveCursor);
                        return;
                    case 5:
                        // A slot with non-empty detail text asks for overwrite confirmation; an
                        // empty one is saved at once. Success needs both saveGameData and
                        // saveSlotTime to return true, and && skips the time write when the data
                        // write fails.
                        if (!ResourceLoader.slotDetails[saveCursor].equals("")) {
                            confirmCursor = 0;
                            setSystemMode(7);
                            return;
                        }
                        if (ResourceLoader.saveGameData(saveCursor) && ResourceLoader.saveSlotTime(saveCursor)) {
                            statusMessage = "保存成功";
                        } else {
                            statusMessage = "存储失败";
                        }
                        setSystemMode(6);
                        return;
                    case 6:
                        setSystemMode(0);
                        break;
                    default:
                        break;
                }
                return;
            case 2:
                switch (key) {
                    case 1:
                        loadCursor = ResourceLoader.prevWrap(0, ResourceLoader.slotTitles.length - 1, loadCursor);
                        return;
                    case 2:
                        loadCursor = ResourceLoader.nextWrap(0, ResourceLoader.slotTitles.length - 1, loadCursor);
                        return;
                    case 5:
                        // Loading happens only for a slot with detail text. Afterwards the menu
                        // falls back to the tab bar with the system list reset.
                        if (!ResourceLoader.slotDetails[loadCursor].equals("")) {
                            GameCanvas.loadGame(loadCursor);
                            systemCursor = 0;
                            setMenuPage(0);
                            setSystemMode(0);
                        }
                        return;
                    case 6:
                        setSystemMode(0);
                        break;
                    default:
                        break;
                }
                return;
            case 3:
                switch (key) {
                    case 1:
                    case 5:
                    case 6:
                        setSystemMode(0);
                        break;
                    case 3:
                        // Volume goes down in steps of 10; reaching 0 also disables music and
                        // stops playback.
                        MusicPlayer.changeVolume(-10);
                        if (MusicPlayer.volume == 0) {
                            MusicPlayer.musicEnabled = false;
                            MusicPlayer.stopMusic();
                        }
                        return;
                    case 4:
                        // Raising from 0 first re-enables music, calls playMusic(4) and sets both
                        // the control level and volume to 0, before the step of 10 is applied.
                        if (MusicPlayer.volume == 0) {
                            MusicPlayer.musicEnabled = true;
                            MusicPlayer.playMusic(4);
                            MusicPlayer.volumeControl.setLevel(0);
                            MusicPlayer.volume = 0;
                        }
                        MusicPlayer.changeVolume(10);
                        return;
                    default:
                        break;
                }
                return;
            case 4:
                switch (key) {
                    case 1:
                        // Scrolling is allowed only when there are more lines than the five
                        // visible ones. helpScroll then ranges 0..lines-5, so 12 lines give 0..7.
                        if (GameCanvas.pageLines.length - visibleRowCount <= 0) {
                            return;
                        }
                        helpScroll = ResourceLoader.prevValue(0, GameCanvas.pageLines.length - visibleRowCount, helpScroll);
                        return;
                    case 2:
                        if (GameCanvas.pageLines.length - visibleRowCount <= 0) {
                            return;
                        }
                        helpScroll = ResourceLoader.nextValue(0, GameCanvas.pageLines.length - visibleRowCount, helpScroll);
                        return;
                    case 5:
                    case 6:
                        helpScroll = 0;
                        setSystemMode(0);
                        break;
                    default:
                        break;
                }
                return;
            case 5:
                switch (key) {
                    // Confirming the return resets page, tab and cursor, moves GameCanvas to state
                    // 3 with mainState 0 and starts music 3.
                    case 5:
                        setSystemMode(0);
                        setMenuPage(0);
                        selectedTab = 0;
                        systemCursor = 0;
                        GameCanvas.changeState(3);
                        GameCanvas.mainState = 0;
                        MusicPlayer.playMusic(3);
                        return;
                    case 6:
                        setSystemMode(0);
                        break;
                    default:
                        break;
                }
                return;
            case 6:
                if (key != 0) {
                    // Any nonzero key closes the result. A message ending in 失败 goes back to the
                    // slot list; any other message goes back to the entry list.
                    if (statusMessage.endsWith("失败")) {
                        setSystemMode(1);
                        return;
                    }
                    setSystemMode(0);
                    return;
                }
                break;
            case 7:
                switch (key) {
                    case 3:
                        confirmCursor = ResourceLoader.prevWrap(0, 1, confirmCursor);
                        return;
                    case 4:
                        confirmCursor = ResourceLoader.nextWrap(0, 1, confirmCursor);
                        return;
                    case 5:
                        // Choice 0 overwrites saveCursor with the same success test as a direct
                        // save; choice 1 and key 6 go back to the slot list.
                        if (confirmCursor == 0) {
                            if (ResourceLoader.saveGameData(saveCursor) && ResourceLoader.saveSlotTime(saveCursor)) {
                                statusMessage = "保存成功";
                            } else {
                                statusMessage = "存储失败";
                            }
                            setSystemMode(6);
                            return;
                        }
                        setSystemMode(1);
                        return;
                    case 6:
                        setSystemMode(1);
                        return;
                    default:
                        return;
                }
            case 8:
                switch (key) {
                    case 5:
                        // Confirming exit sets GameCanvas.runState to -1 and stops the music.
                        GameCanvas.runState = -1;
                        MusicPlayer.stopMusic();
                        return;
                    case 6:
                        setSystemMode(0);
                        break;
                    default:
                        break;
                }
                return;
            default:
                break;
        }
    }

    /**
     * Draws the system page for the current systemMode. images[8] is a six-row label strip, one
     * row per entry, also used as the header of the save, load, volume and help screens.
     */
    private static void drawSystemPage(Graphics g) {
        switch (systemMode) {
            case 0:
                for (int i = 0; i < 6; i++) {
                    // The highlighted entry frame appears only while the system page itself is
                    // open, not in the tab preview.
                    if (i == systemCursor && menuPage == 6) {
                        drawFrame(g, 24, 39 + 26 * i, 126, 21, frameImages[4], 3);
                    } else {
                        drawFrame(g, 24, 39 + 26 * i, 126, 21, frameImages[3], 3);
                    }
                    ResourceLoader.drawImageAt(g, 0, images[8].getHeight() / 6 * i, images[8].getWidth(), images[8].getHeight() / 6, (176 - images[8].getWidth()) / 2, 43 + 26 * i, images[8]);
                }
                return;
            case 1:
            case 2:
            case 7:
                {
                    drawFrame(g, 20, 46, 136, 10, frameImages[5], 3);
                    int slot;
                    // Save and overwrite use header row 0 and saveCursor; load uses row 1 and
                    // loadCursor, so the detail box follows the slot the handler acts on.
                    if (systemMode != 1 && systemMode != 7) {
                        slot = loadCursor;
                        ResourceLoader.drawImageAt(g, 0, images[8].getHeight() / 6, images[8].getWidth(), images[8].getHeight() / 6, (176 - images[8].getWidth()) / 2, 41, images[8]);
                    } else {
                        slot = saveCursor;
                        ResourceLoader.drawImageAt(g, 0, 0, images[8].getWidth(), images[8].getHeight() / 6, (176 - images[8].getWidth()) / 2, 41, images[8]);
                    }
                    for (int j = 0; j < ResourceLoader.slotTitles.length; j++) {
                        if (slot == j) {
                            drawFrame(g, 20, 64 + 26 * j, 136, 24, frameImages[4], 3);
                        } else {
                            drawFrame(g, 20, 64 + 26 * j, 136, 24, frameImages[3], 3);
                        }
                        GameCanvas.drawOutlineText(g, ResourceLoader.slotTitles[j], 88, 67 + j * 26, 0x301010, -1, 17);
                    }
                    drawFrame(g, 20, 150, 136, 40, frameImages[4], 3);
                    // An empty detail string shows the fixed empty-slot text; otherwise the slot's
                    // own detail line is shown.
                    if (ResourceLoader.slotDetails[slot].equals("")) {
                        GameCanvas.drawOutlineText(g, "存档为空", 88, 160, 0x301010, -1, 17);
                    } else {
                        GameCanvas.drawOutlineText(g, ResourceLoader.slotDetails[slot], 88, 160, 0x301010, -1, 17);
                    }
                    if (systemMode == 7) {
                        GameCanvas.drawBox(g, 7, 91, 162, 51, 0);
                        GameCanvas.drawOutlineText(g, "是否覆盖原存档？", 88, 102, 0, 0xFF0000, 17);
                    }
                    break;
                }
            case 3:
                drawFrame(g, 20, 46, 136, 10, frameImages[5], 3);
                ResourceLoader.drawImageAt(g, 0, images[8].getHeight() / 6 * 2, images[8].getWidth(), images[8].getHeight() / 6, (176 - images[8].getWidth()) / 2, 41, images[8]);
                g.drawImage(icons[9], 88, 100, 17);
                // The filled bar is clipped to volume percent of icons[10]'s width, starting 14 px
                // inside the centred outline. Volume 50 with an 80 px bar shows 40 px.
                g.setClip((176 - icons[9].getWidth()) / 2 + 14, 100, MusicPlayer.volume * icons[10].getWidth() / 100, icons[10].getHeight());
                g.drawImage(icons[10], 88, 100, 17);
                return;
            case 4:
                drawFrame(g, 20, 46, 136, 10, frameImages[5], 3);
                ResourceLoader.drawImageAt(g, 0, images[8].getHeight() / 6 * 3, images[8].getWidth(), images[8].getHeight() / 6, (176 - images[8].getWidth()) / 2, 41, images[8]);
                drawFrame(g, 20, 62, 136, 124, frameImages[3], 2);
                for (int i = 0; i < visibleRowCount; i++) {
                    // This draws visibleRowCount lines from helpScroll, so it expects pageLines to
                    // hold at least five lines.
                    GameCanvas.drawOutlineText(g, GameCanvas.pageLines[i + helpScroll], 88, 66 + GameCanvas.smallFont.getHeight() * i, 0x301010, -1, 17);
                }
                // The scroll bar total is the number of scroll positions, lines - 5 + 1; 12 lines
                // give 8.
                GameCanvas.drawScrollBar(g, 161, 64, 120, helpScroll, GameCanvas.pageLines.length - visibleRowCount + 1);
                return;
            case 5:
                // The full-screen prompts undo the panel offset and paint the whole 240×320 screen
                // black, with white text and the two choice labels in the bottom corners.
                g.translate(-32, -58);
                g.setClip(0, 0, 240, 320);
                g.setColor(0, 0, 0);
                g.fillRect(0, 0, 240, 320);
                g.setColor(255, 255, 255);
                g.drawString("是否返回主菜单", 120, 64, 17);
                g.drawString("是", 20, 300, 20);
                g.drawString("否", 215, 300, 20);
                g.translate(32, -58);
                return;
            case 6:
                drawMessageBox(g);
                return;
            case 8:
                g.translate(-32, -58);
                g.setClip(0, 0, 240, 320);
                g.setColor(0, 0, 0);
                g.fillRect(0, 0, 240, 320);
                g.setColor(255, 255, 255);
                g.drawString("是否退出游戏", 120, 64, 17);
                g.drawString("是", 20, 300, 20);
                g.drawString("否", 215, 300, 20);
                g.translate(32, -58);
                break;
            default:
                break;
        }
    }

    /**
     * Shows statusMessage in a centred box. Messages ending in 失败 or 不足 are red, and all others
     * are yellow.
     */
    private static void drawMessageBox(Graphics g) {
        GameCanvas.drawBox(g, 7, 91, 162, 51, 0);
        int fontColor;
        if (!statusMessage.endsWith("失败") && !statusMessage.endsWith("不足")) {
            fontColor = 0xF8F400;
        } else {
            fontColor = 0xFF0000;
        }
        GameCanvas.drawOutlineText(g, statusMessage, 88, 102, 0, fontColor, 17);
    }

    /**
     * Handles the shop by shopMode: 0 picks buying or selling, 1 browses the stock, 2 browses the
     * player's inventory in seven categories, 3 chooses the quantity and completes the trade, and
     * 4 shows the result. tabCount is the number of stock categories, 1 for shopType 0 and 6 for
     * shopType 1.
     */
    public static final void handleShopKey(int key) {
        int tabCount = 1;
        switch (shopType) {
            case 0:
                tabCount = 1;
                break;
            case 1:
                tabCount = 6;
                break;
            default:
                break;
        }
        switch (shopMode) {
            case 0:
                switch (key) {
                    case 3:
                        // Switching direction resets every cursor and the category, then rebuilds
                        // the list for the new direction through refreshShop.
                        tradeMode = ResourceLoader.prevWrap(0, 1, tradeMode);
                        shopFirstIndex = 0;
                        shopCursorRow = 0;
                        shopCursor = 0;
                        shopCategory = 0;
                        refreshShop();
                        return;
                    case 4:
                        tradeMode = ResourceLoader.nextWrap(0, 1, tradeMode);
                        shopFirstIndex = 0;
                        shopCursorRow = 0;
                        shopCursor = 0;
                        shopCategory = 0;
                        refreshShop();
                        return;
                    case 5:
                        shopFirstIndex = 0;
                        shopCursorRow = 0;
                        shopCursor = 0;
                        shopCategory = 0;
                        switch (tradeMode) {
                            case 0:
                                setShopMode(1);
                                return;
                            case 1:
                                setShopMode(2);
                                break;
                            default:
                                break;
                        }
                        return;
                    case 6:
                        tradeMode = 0;
                        shopFirstIndex = 0;
                        shopCursorRow = 0;
                        shopCursor = 0;
                        shopCategory = 0;
                        // Key 6 on the direction choice leaves the shop through
                        // GameCanvas.setGameState(0), with buying selected for next time.
                        GameCanvas.setGameState((byte) 0);
                        break;
                    default:
                        break;
                }
                return;
            case 1:
                switch (key) {
                    case 1:
                        shopCursor = ResourceLoader.prevValue(0, listCount - 1, shopCursor);
                        shopCursorRow = ResourceLoader.prevValue(0, rowCount - 1, shopCursorRow);
                        shopFirstIndex = shopCursor - shopCursorRow;
                        return;
                    case 2:
                        if (shopCursor < listCount - 1) {
                            shopCursor++;
                            if (shopCursorRow < listCount - 1 && shopCursorRow < rowCount - 1) {
                                shopCursorRow++;
                            }
                        }
                        shopFirstIndex = shopCursor - shopCursorRow;
                        return;
                    case 3:
                        // With shopType 0, tabCount is 1, so the category stays 0 and the list is
                        // not rebuilt. With shopType 1, category c lists shopItems[c+1].
                        shopCategory = ResourceLoader.prevWrap(0, tabCount - 1, shopCategory);
                        if (shopType == 1) {
                            buildListByIds(ResourceLoader.shopItems[shopCategory + 1]);
                            shopCursorRow = 0;
                            shopCursor = 0;
                            shopFirstIndex = 0;
                        }
                        return;
                    case 4:
                        shopCategory = ResourceLoader.nextWrap(0, tabCount - 1, shopCategory);
                        if (shopType == 1) {
                            buildListByIds(ResourceLoader.shopItems[shopCategory + 1]);
                            shopCursorRow = 0;
                            shopCursor = 0;
                            shopFirstIndex = 0;
                        }
                        return;
                    case 5:
                        quantityCursor = 0;
                        setShopMode(3);
                        return;
                    case 6:
                        refreshShop();
                        shopCursorRow = 0;
                        shopCursor = 0;
                        shopFirstIndex = 0;
                        setShopMode(0);
                        break;
                    default:
                        break;
                }
                return;
            case 2:
                switch (key) {
                    case 1:
                        shopCursor = ResourceLoader.prevValue(0, listCount - 1, shopCursor);
                        shopCursorRow = ResourceLoader.prevValue(0, rowCount - 1, shopCursorRow);
                        shopFirstIndex = shopCursor - shopCursorRow;
                        return;
                    case 2:
                        if (shopCursor < listCount - 1) {
                            shopCursor++;
                            if (shopCursorRow < listCount - 1 && shopCursorRow < rowCount - 1) {
                                shopCursorRow++;
                            }
                        }
                        shopFirstIndex = shopCursor - shopCursorRow;
                        return;
                    case 3:
                        // Selling uses the same seven inventory categories as storage, through
                        // refreshList.
                        shopCategory = ResourceLoader.prevWrap(0, 6, shopCategory);
                        refreshList(shopCategory);
                        shopCursorRow = 0;
                        shopCursor = 0;
                        shopFirstIndex = 0;
                        return;
                    case 4:
                        shopCategory = ResourceLoader.nextWrap(0, 6, shopCategory);
                        refreshList(shopCategory);
                        shopCursorRow = 0;
                        shopCursor = 0;
                        shopFirstIndex = 0;
                        return;
                    case 5:
                        // A blanked or unused position cannot be sold, so key 5 is ignored there.
                        if (listIds[shopCursor] != -1) {
                            quantityCursor = 0;
                            setShopMode(3);
                        }
                        return;
                    case 6:
                        // Leaving the selling list restores the category-0 list, the same list
                        // refreshShop builds for selling.
                        refreshList(0);
                        shopCursorRow = 0;
                        shopCursor = 0;
                        shopFirstIndex = 0;
                        setShopMode(0);
                        break;
                    default:
                        break;
                }
                return;
            case 3:
                {
                    int[] entry = null;
                    int maxQuantityCursor;
                    // Buying allows quantities 1..10 (cursor 0..9). Selling allows up to the stack
                    // count, read from column 4 of a small-bag entry or the last column of an
                    // entry.
                    if (tradeMode == 0) {
                        maxQuantityCursor = 9;
                    } else if (shopCategory == 0) {
                        entry = Player2.smallEntries[listIds[shopCursor]];
                        maxQuantityCursor = entry[4] - 1;
                    } else {
                        entry = Player2.entries[listIds[shopCursor]];
                        maxQuantityCursor = entry[entry.length - 1] - 1;
                    }
                    switch (key) {
                        case 3:
                            quantityCursor = ResourceLoader.prevWrap(0, maxQuantityCursor, quantityCursor);
                            return;
                        case 4:
                            quantityCursor = ResourceLoader.nextWrap(0, maxQuantityCursor, quantityCursor);
                            return;
                        case 5:
                            // Confirm uses the shopPrice that drawShop computed for this screen,
                            // so mode 3 must have been drawn at least once before the key. Selling
                            // releases the entry quantityCursor+1 times and then adds the price.
                            if (tradeMode != 0) {
                                statusMessage = "出售成功";
                                for (int k = 0; k <= quantityCursor; k++) {
                                    Player2.release(listIds[shopCursor], entry[1]);
                                }
                                Player2.addGold(shopPrice);
                                shopCursorRow = 0;
                                shopCursor = 0;
                                shopFirstIndex = 0;
                                refreshList(shopCategory);
                            } else if (Player2.gold >= shopPrice) {
                                int[] item = ResourceLoader.itemTable[listIds[shopCursor]];
                                statusMessage = "购买成功";
                                for (int k = 0; k <= quantityCursor; k++) {
                                    Player2.register(item[0], item[1], item[2],
                                            ResourceLoader.itemTable[item[0]][ResourceLoader.itemTable[item[0]].length - 1],
                                            false, -1);
                                }
                                Player2.subGold(shopPrice);
                            } else {
                                // With too little gold nothing changes and only the message is
                                // shown.
                                statusMessage = "金钱不足";
                            }
                            setShopMode(4);
                            return;
                        case 6:
                            if (tradeMode == 0) {
                                setShopMode(1);
                                return;
                            }
                            setShopMode(2);
                            break;
                        default:
                            break;
                    }
                    return;
                }
            case 4:
                switch (key) {
                    // Key 0 leaves the result on screen. Any other key returns to the stock list
                    // or the inventory list, depending on tradeMode.
                    case 0:
                        return;
                    default:
                        if (tradeMode == 0) {
                            setShopMode(1);
                            return;
                        }
                        setShopMode(2);
                        return;
                }
            default:
                break;
        }
    }

    /**
     * Rebuilds listIds for the current direction. Buying lists shopItems[0] for shopType 0, or
     * shopItems[1] (the first category) for shopType 1. Selling lists small-bag category 0.
     */
    public static final void refreshShop() {
        switch (tradeMode) {
            case 0:
                switch (shopType) {
                    case 0:
                        {
                            buildListByIds(ResourceLoader.shopItems[0]);
                            return;
                        }
                    case 1:
                        {
                            buildListByIds(ResourceLoader.shopItems[1]);
                            break;
                        }
                    default:
                        break;
                }
                return;
            case 1:
                refreshList(0);
                break;
            default:
                break;
        }
    }

    /**
     * Draws the shop over a full-panel box at the same (32, 58) offset as the menu. The list modes
     * reuse drawItemList, and the quantity mode also computes shopPrice for handleShopKey.
     * Exceptions are printed together with the current shopMode.
     */
    public static final void drawShop(Graphics g) {
        g.translate(32, 58);
        g.setClip(0, 0, 176, 204);
        GameCanvas.drawBox(g, 0, 0, 176, 204, 0);
        try {
            switch (shopMode) {
                case 0:
                    // The direction choice puts the cursor box at x 30 for buying or x 100 for
                    // selling, over images[9] rows 0 and 1.
                    GameCanvas.drawBox(g, 30 + tradeMode * 70, 97, 43, 21, 1);
                    ResourceLoader.drawImageAt(g, 0, 0, images[9].getWidth(), images[9].getHeight() / 3, 39, 101, images[9]);
                    ResourceLoader.drawImageAt(g, 0, images[9].getHeight() / 3, images[9].getWidth(), images[9].getHeight() / 3, 109, 101, images[9]);
                    return;
                case 1:
                case 2:
                    drawItemList(g, shopCategory, shopCursor, shopCursorRow, shopFirstIndex);
                    return;
                case 3:
                    {
                        int[] itemEntry;
                        if (tradeMode == 0) {
                            itemEntry = ResourceLoader.itemTable[listIds[shopCursor]];
                        } else if (shopCategory == 0) {
                            itemEntry = Player2.smallEntries[listIds[shopCursor]];
                        } else {
                            itemEntry = Player2.entries[listIds[shopCursor]];
                        }
                        // The price is column 3 of the item's table row times the quantity. A unit
                        // price of 35 with quantityCursor 2 gives 105, and 52 when selling,
                        // because the division is integer.
                        shopPrice = ResourceLoader.itemTable[itemEntry[0]][3] * (quantityCursor + 1);
                        // selling pays half the price
                        if (tradeMode == 1) {
                            shopPrice /= 2;
                        }
                        drawItemList(g, shopCategory, shopCursor, shopCursorRow, shopFirstIndex);
                        g.setClip(0, 0, 176, 204);
                        for (int i = 0; i < 3; i++) {
                            GameCanvas.drawBox(g, 8, 78, 160, 114, 1);
                        }
                        g.drawImage(icons[1], 53, 150, 20);
                        ResourceLoader.drawNumber(g, shopPrice, 57 + icons[1].getWidth() + 2, 156, images[4].getWidth() / 11, images[4].getHeight(), images[4]);
                        ResourceLoader.drawImageAt(g, 0, 0, images[7].getWidth(), images[7].getHeight() / 2, 176 - images[7].getWidth() >> 1, 101, images[7]);
                        if (GameCanvas.randomBelow(10) < 5) {
                            g.drawImage(icons[4], 108, 130, 20);
                            ResourceLoader.drawClippedRegion(g, 0, 0, icons[4].getWidth(), icons[4].getHeight(), 64, 130, icons[4], Sprite.TRANS_MIRROR);
                        }
                        // The quantity is centred on x 88 by shifting half its digit width; 10
                        // with 6 px glyphs starts at 82.
                        ResourceLoader.drawNumber(g, 1 + quantityCursor, 88 - String.valueOf(1 + quantityCursor).length() * images[4].getWidth() / 11 / 2, 129, images[4].getWidth() / 11, images[4].getHeight(), images[4]);
                        return;
                    }
                case 4:
                    drawMessageBox(g);
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            System.out.println("drawShop error State == >> " + shopMode + "  ;Exception == " + e);
        }
    }

    /**
     * Picks one of three frames in icons[11], each a third of its width: frame 0 when the new
     * value is higher, 1 when it is lower, 2 when the two are equal.
     */
    private static void drawCompare(Graphics g, int[] stats, int x, int y) {
        int arrowWidth = icons[11].getWidth() / 3;
        int arrowHeight = icons[11].getHeight();
        if (stats[0] < stats[1]) {
            ResourceLoader.drawImageAt(g, arrowWidth * 0, 0, arrowWidth, arrowHeight, x, y, icons[11]);
            return;
        }
        if (stats[0] > stats[1]) {
            ResourceLoader.drawImageAt(g, arrowWidth * 1, 0, arrowWidth, arrowHeight, x, y, icons[11]);
            return;
        }
        ResourceLoader.drawImageAt(g, arrowWidth * 2, 0, arrowWidth, arrowHeight, x, y, icons[11]);
    }

    /**
     * Clears listIds and appends the index of every Player2.entries row whose type column matches,
     * going through types in order and entries by index, so all 21 entries come before 22 ones.
     * Positions stay packed from 0 because findFreeSlot returns the first -1 after the clear.
     * Matches past 160 positions are counted in listCount but not stored.
     */
    private static void buildListByTypes(int[] types) {
        for (int i = 0; i < listIds.length; i++) {
            listIds[i] = -1;
        }
        listCount = 0;
        for (int i = 0; i < types.length; i++) {
            for (int j = 0; j < Player2.entries.length; j++) {
                if (Player2.entries[j][1] == types[i]) {
                    int freeSlot = findFreeSlot();
                    if (freeSlot != -1) {
                        listIds[freeSlot] = j;
                    }
                    listCount++;
                }
            }
        }
    }

    /**
     * Changes a party member's stats for putting itemId in place of oldItemId. An itemId of -1
     * means removal, and an oldItemId of -1 means the slot was empty. Types 11..15 adjust eight
     * stats from columns 5..12; types 21..23 adjust defense, evasion and accuracy from columns
     * 5..7; other types change nothing. For example, swapping an item with attack 12 for one with
     * 20 adds 8 attack.
     */
    public static final void applyStats(int itemType, int itemId, int oldItemId, int heroIndex) {
        Fighter subject = GameCanvas.party[heroIndex];
        switch (itemType) {
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
                if (itemId != -1) {
                    if (oldItemId != -1) {
                        subject.attack += ResourceLoader.itemTable[itemId][5] - ResourceLoader.itemTable[oldItemId][5];
                        subject.defense += ResourceLoader.itemTable[itemId][6] - ResourceLoader.itemTable[oldItemId][6];
                        subject.agility += ResourceLoader.itemTable[itemId][7] - ResourceLoader.itemTable[oldItemId][7];
                        subject.evasion += ResourceLoader.itemTable[itemId][8] - ResourceLoader.itemTable[oldItemId][8];
                        subject.accuracy += ResourceLoader.itemTable[itemId][9] - ResourceLoader.itemTable[oldItemId][9];
                        subject.critRate += ResourceLoader.itemTable[itemId][10] - ResourceLoader.itemTable[oldItemId][10];
                        subject.maxHp += ResourceLoader.itemTable[itemId][11] - ResourceLoader.itemTable[oldItemId][11];
                        subject.maxMp += ResourceLoader.itemTable[itemId][12] - ResourceLoader.itemTable[oldItemId][12];
                        return;
                    }
                    subject.attack += ResourceLoader.itemTable[itemId][5];
                    subject.defense += ResourceLoader.itemTable[itemId][6];
                    subject.agility += ResourceLoader.itemTable[itemId][7];
                    subject.evasion += ResourceLoader.itemTable[itemId][8];
                    subject.accuracy += ResourceLoader.itemTable[itemId][9];
                    subject.critRate += ResourceLoader.itemTable[itemId][10];
                    subject.maxHp += ResourceLoader.itemTable[itemId][11];
                    subject.maxMp += ResourceLoader.itemTable[itemId][12];
                    return;
                }
                subject.attack -= ResourceLoader.itemTable[oldItemId][5];
                subject.defense -= ResourceLoader.itemTable[oldItemId][6];
                subject.agility -= ResourceLoader.itemTable[oldItemId][7];
                subject.evasion -= ResourceLoader.itemTable[oldItemId][8];
                subject.accuracy -= ResourceLoader.itemTable[oldItemId][9];
                subject.critRate -= ResourceLoader.itemTable[oldItemId][10];
                subject.maxHp -= ResourceLoader.itemTable[oldItemId][11];
                subject.maxMp -= ResourceLoader.itemTable[oldItemId][12];
                return;
            case 21:
            case 22:
            case 23:
                if (itemId != -1) {
                    if (oldItemId != -1) {
                        subject.defense += ResourceLoader.itemTable[itemId][5] - ResourceLoader.itemTable[oldItemId][5];
                        subject.evasion += ResourceLoader.itemTable[itemId][6] - ResourceLoader.itemTable[oldItemId][6];
                        subject.accuracy += ResourceLoader.itemTable[itemId][7] - ResourceLoader.itemTable[oldItemId][7];
                        return;
                    }
                    subject.defense += ResourceLoader.itemTable[itemId][5];
                    subject.evasion += ResourceLoader.itemTable[itemId][6];
                    subject.accuracy += ResourceLoader.itemTable[itemId][7];
                    return;
                }
                subject.defense -= ResourceLoader.itemTable[oldItemId][5];
                subject.evasion -= ResourceLoader.itemTable[oldItemId][6];
                subject.accuracy -= ResourceLoader.itemTable[oldItemId][7];
                break;
            default:
                break;
        }
    }

    /**
     * images[2] holds eleven stat icons stacked vertically, and index selects one. drawItemStats
     * and drawItemEffects use the same index for each stat.
     */
    public static final void drawStatIcon(Graphics g, int x, int y, int index) {
        ResourceLoader.drawImageAt(g, 0, images[2].getHeight() / 11 * index, images[2].getWidth(), images[2].getHeight() / 11, x, y, images[2]);
    }

    /**
     * Lists every Player2.entries row of exactly this type, in index order, packed from position
     * 0. listCount counts all matches.
     */
    private static void buildListByType(int type) {
        for (int i = 0; i < listIds.length; i++) {
            listIds[i] = -1;
        }
        listCount = 0;
        for (int i = 0; i < Player2.entries.length; i++) {
            if (Player2.entries[i][1] == type) {
                int freeSlot = findFreeSlot();
                if (freeSlot != -1) {
                    listIds[freeSlot] = i;
                }
                listCount++;
            }
        }
    }

    /**
     * Lists small-bag entries that hold an item (column 0 not -1) and whose type differs from the
     * argument. With -1, as every caller passes, that is every entry whose type is not -1.
     */
    private static void buildListExcludingType(int type) {
        for (int i = 0; i < listIds.length; i++) {
            listIds[i] = -1;
        }
        listCount = 0;
        for (int i = 0; i < Player2.smallEntries.length; i++) {
            if (Player2.smallEntries[i][0] != -1) {
                int freeSlot = findFreeSlot();
                if (Player2.smallEntries[i][1] != type) {
                    if (freeSlot != -1) {
                        listIds[freeSlot] = i;
                    }
                    listCount++;
                }
            }
        }
    }

    /**
     * For each requested id in order, stores the index of every itemTable row whose column 0
     * equals it. In this case listIds refers to itemTable rows, not bag entries.
     */
    private static void buildListByIds(int[] itemIds) {
        for (int i = 0; i < listIds.length; i++) {
            listIds[i] = -1;
        }
        listCount = 0;
        for (int i = 0; i < itemIds.length; i++) {
            for (int j = 0; j < ResourceLoader.itemTable.length; j++) {
                if (ResourceLoader.itemTable[j][0] == itemIds[i]) {
                    int freeSlot = findFreeSlot();
                    if (freeSlot != -1) {
                        listIds[freeSlot] = j;
                    }
                    listCount++;
                }
            }
        }
    }

    /**
     * Returns the first -1 position in listIds, or -1 when all 160 are in use. Right after a
     * builder clears the array, this is the next append position.
     */
    private static int findFreeSlot() {
        for (int i = 0; i < listIds.length; i++) {
            if (listIds[i] == -1) {
                return i;
            }
        }
        return -1;
    }

    // Fills the box with the image's bottom-right pixel, mirrors the corner image into all four corners
    // and draws the edges with the colours of the image's right pixel column.
    public static final void drawFrame(Graphics g, int x, int y, int width, int height, Image sourceImage, int borderSize) {
        // The clip is reset to the whole panel first, so a clip left by an earlier bar or
        // scrolling name does not cut the frame.
        g.setClip(0, 0, 176, 204);
        int[] pixelBuffer = new int[1];
        sourceImage.getRGB(pixelBuffer, 0, 1, sourceImage.getWidth() - 1, sourceImage.getHeight() - 1, 1, 1);
        g.setColor(pixelBuffer[0]);
        // The inner fill is inset by borderSize on every side, so a 57×64 box with border 2 is
        // filled 53×60, starting 2 px in.
        g.fillRect(x + borderSize, y + borderSize, width - borderSize * 2, height - borderSize * 2);
        g.drawImage(sourceImage, x, y, 20);
        ResourceLoader.drawClippedRegion(g, 0, 0, sourceImage.getWidth(), sourceImage.getHeight(), x + width - sourceImage.getWidth(), y, sourceImage, Sprite.TRANS_MIRROR);
        ResourceLoader.drawClippedRegion(g, 0, 0, sourceImage.getWidth(), sourceImage.getHeight(), x, y + height - sourceImage.getHeight(), sourceImage, Sprite.TRANS_MIRROR_ROT180);
        ResourceLoader.drawClippedRegion(g, 0, 0, sourceImage.getWidth(), sourceImage.getHeight(), x + width - sourceImage.getWidth(), y + height - sourceImage.getHeight(), sourceImage, Sprite.TRANS_ROT180);
        // borderSize also sets how many pixels of the right column are sampled. Edge line i uses
        // sample i and is drawn i pixels in from each outer edge.
        int[] sampledPixels = new int[borderSize];
        sourceImage.getRGB(sampledPixels, 0, 1, sourceImage.getWidth() - 1, 0, 1, borderSize);
        for (int i = 0; i < borderSize; i++) {
            g.setColor(sampledPixels[i]);
            // Horizontal edges run from the end of the left corner image to the start of the right
            // one, and vertical edges between the top and bottom corners, so the corners are not
            // overdrawn.
            g.drawLine(sourceImage.getWidth() + x, y + i, x + width - sourceImage.getWidth(), y + i);
            g.drawLine(sourceImage.getWidth() + x, y + height - 1 - i, x + width - sourceImage.getWidth(), y + height - 1 - i);
            g.drawLine(x + i, y + sourceImage.getHeight(), x + i, y + height - sourceImage.getHeight());
            g.drawLine(x + width - 1 - i, y + sourceImage.getHeight(), x + width - 1 - i, y + height - sourceImage.getHeight());
        }
    }

    private static void setEquipMode(int mode) {
        equipMode = mode;
    }

    private static void setStorageMode(int mode) {
        storageMode = mode;
    }

    private static void setSystemMode(int mode) {
        systemMode = mode;
    }

    private static void setShopMode(int mode) {
        shopMode = mode;
    }
}
