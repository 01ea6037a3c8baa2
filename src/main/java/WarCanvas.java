/*
 * Runs a two-sided, turn-based tactics game on a full-screen MIDP canvas. A single background
 * thread wakes every 100 ms, hands any pending key action to the current screen, advances that
 * screen's timer and asks for a repaint. All state is static and keyed by screenId: setScreen
 * tears down the old screen and sets up the new one, and updateScreen, tickScreen and renderScreen
 * dispatch input, timing and drawing on that same id. Battles run on a grid built from a 23-entry
 * parameter array, and units sit in a 64-slot table that the unitAt grid indexes, while one
 * moveRange grid is shared by the movement, attack and placement ranges. Graphics and data tables
 * are unpacked from two bundled data files kept in memory, and settings and saved battles live in
 * one record store.
 */
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Every member is static. The one instance exists for the canvas callbacks, the loop thread and
 * getClass() resource lookups, so only one game runs at a time.
 */
public final class WarCanvas extends FullCanvas implements Runnable {
    private static GameMidlet midlet = null;
    private static WarCanvas instance = null;
    /**
     * Loop condition for run(). Once stopGame clears it, the loop ends and the MIDlet is destroyed
     * from the loop thread.
     */
    private static boolean running;
    /**
     * Set from hideNotify or pause(). While it is set, run() only sleeps, so no input, timer or
     * repaint work happens in the background.
     */
    private static boolean paused;
    /**
     * Set for the length of paint(). run() holds back its next pass while it is set, so game state
     * is not changed halfway through a frame.
     */
    public static boolean painting;
    /**
     * A one-shot request consumed by run(), which clears it before calling repaint(). Screens set
     * it whenever their picture changes.
     */
    public static boolean needsRepaint;
    /**
     * Makes drawMap paint every visible tile. When it is false, only tiles that animate or hold
     * units are repainted over the previous frame. Map draw methods clear it once a full frame is
     * out.
     */
    public static boolean needsRedraw;
    public static int screenWidth;
    public static int screenHeight;
    public static Font font;
    public static int fontHeight;
    /**
     * Action codes come from mapKeyToAction, with -1 meaning none. heldAction follows the key that
     * is physically down. pressedAction and releasedAction are one-shot and are cleared after each
     * updateScreen.
     */
    public static int heldAction;
    public static int pressedAction;
    public static int releasedAction;
    /**
     * Armed one loop pass after a key starts being held. From then on, each pass calls
     * updateScreen with only heldAction set, which gives key repeat.
     */
    private static boolean repeatArmed;
    /**
     * Soft-key icon cells in iconSheet, already in screen order (left/right after any swap). -1
     * hides that side's icon.
     */
    private static int leftIcon = -1;
    private static int rightIcon = -1;
    private static boolean softKeysSwapped = false;
    private static Image iconSheet;
    /**
     * The screen whose logic and input currently run. Values range from 1 to 99 and are handled by
     * the switches in setScreen, updateScreen, tickScreen and renderScreen.
     */
    private static int screenId = 0;
    /**
     * The screen that renderScreen draws. setScreen sets it to 0 while switching, so a paint that
     * happens during the switch draws nothing instead of a half-built screen.
     */
    private static int paintScreenId = 0;
    /**
     * A general per-screen counter, reset by most screen set-ups. It times transitions, animations
     * and the combat and experience timeline, so its meaning depends on screenId.
     */
    private static int frameTick;
    private static Image background;
    /**
     * Holds a javax.microedition.media.Player, or null when loading failed. It is typed as Object
     * so the music helpers take the cast.
     */
    private static Object bgmPlayer = null;
    private static String[] menuItems;
    private static int menuWidth;
    private static int menuItemHeight;
    /**
     * Text for the next text box: help pages, briefing pages, unit and terrain info, and recruit
     * stats. A '/' in it breaks the line.
     */
    private static String message;
    /**
     * Rectangle of the framed text panel on the current screen. drawFrame and initTextBox both
     * take it, so the frame and the text stay in line.
     */
    private static int panelX;
    private static int panelY;
    private static int panelWidth;
    private static int panelHeight;
    /**
     * Current page of the level briefing, together with the per-page portrait index and text
     * loaded from that level's data table.
     */
    private static int pageIndex;
    private static int[] pageIcons;
    private static String[] pageTexts;
    private static Image pageImage = null;
    /**
     * Parameters for map generation. 0,1 are width and height. 2-6 are the path's start sector,
     * end sector and extra bends. 7 turns on the river. 8,9 are the base weights for the two
     * scenery types. 10-12 count the towns given to side 0, side 1 and neutral. 13-15 do the same
     * for villages. 16,17 choose each side's heroes. 18,19 count each side's extra units. 20,21
     * are the starting gold. 22 is the map seed.
     */
    private static int[] mapParams;
    // 0-剧情模式，1-对战模式
    private static int gameMode;
    // 0-人机对战，1-双人对战
    private static int vsMode;
    /**
     * The side whose turn it is (0 or 1). Unit ownership is the parity of the unit type, so
     * isEnemyUnit, income and capture all compare against this field.
     */
    private static int side;
    // 由电脑控制的一方，双人对战时为-1
    private static int aiSide;
    /**
     * Set when a saved battle is continued. beginTurn then skips refresh, income and healing once,
     * so the turn carries on exactly as it was saved.
     */
    private static boolean resumedGame;
    /**
     * Unit steps in the order up, down, left, right. The terrain mask, the path search and the
     * reach patterns all depend on this order.
     */
    private static final byte[][] directions = {
        {0, -1},
        {0, 1},
        {-1, 0},
        {1, 0}
    };
    /**
     * Map size in tiles. Sizes come from mapParams or a save, and the save format has room for at
     * most 15 by 15.
     */
    private static int mapWidth;
    private static int mapHeight;
    /**
     * Terrain code per tile, indexed [col][row]. Generation writes 0 for open land, 1 for road, 2
     * for river, 3 for bridge, 4 for town, 5 for village, 8 for farmland, and 6 or 7 for the two
     * scenery types.
     */
    private static byte[][] terrain;
    /**
     * Per-tile byte with two meanings. For towns and villages it is the owner (0 none, 1 side 0, 2
     * side 1). For roads, rivers and bridges it picks the sprite variant that drawSprite uses.
     */
    private static byte[][] cellFlags;
    /**
     * Slot in units of the unit standing on each tile, or -1 when the tile is empty. It must stay
     * in step with units[slot][0..1] and units[slot][2].
     */
    private static byte[][] unitAt;
    // 0-剩余行动力或范围标记，1-来源列，2-来源行，3-下一个搜索方向
    private static byte[][][] moveRange;
    /**
     * Map cursor tile. beginTurn sets it to -1, which marks the banner phase in tickTurnStart.
     */
    private static int cursorCol;
    private static int cursorRow;
    /**
     * Scroll state of the battle map. Menus and text boxes switch currentViewport away from it, so
     * map screens call setViewport(mapViewport) again before drawing or centring.
     */
    private static int[] mapViewport;
    // 0.X，1.Y，2.兵种，3.生命上限，4.生命，5.攻击，6.防御，7.协防/协攻状态，8.本回合可行动
    private static short[][] units;
    /**
     * Live unit count per side, indexed by type % 2. Recruiting stops at 32.
     */
    private static int[] unitCounts;
    // 主将的级别和经验
    private static short[][] rankExp = null;
    /**
     * Gold per side. Income comes from towns and villages at the start of each turn, and
     * recruiting spends it.
     */
    private static int[] gold;
    // 0-回合数，1-歼敌数量，2-本方损失，3-标准回合数
    private static int[] battleStats;
    /**
     * Rows by unit type: types 0-3 are heroes and 4-11 are regular troops, and the parity of the
     * type gives the side. Columns: 0 movement class (1 and 2 add extra terrain costs), 1 max
     * life, 2 attack, 3 defence, 4 movement points, 5 reach pattern, 6 price.
     */
    private static int[][] unitTypes;
    /**
     * Rows by terrain code. Column 0 is the base move cost, 1 the damage-reduction percent (used
     * as 100 - value), and 2 and 3 the extra cost for movement classes 1 and 2.
     */
    private static int[][] terrainStats;
    /**
     * One row of 23 mapParams values for each story level, selected by progress[2].
     */
    private static int[][] levelPresets;
    /**
     * Stays null until the title screen first loads the unitTypes, terrainStats and levelPresets
     * tables, so it also marks those tables as loaded.
     */
    private static Random random = null;
    /**
     * True from the start of a battle until the title is shown again. While true, the menus draw
     * the battle map behind them instead of the tiled background.
     */
    private static boolean battleActive;
    /**
     * Enable flags for the action menu (screen 63), worked out in tickUnitMove from where the
     * moved unit ended up.
     */
    private static boolean canAttack;
    private static boolean canDefend;
    private static boolean canAssist;
    private static boolean canHeal;
    private static boolean canOccupy;
    private static boolean canRecruit;
    /**
     * Sprite to show on the info screen. Values below 9 are terrain codes, and 9 or more are unit
     * type + 9.
     */
    private static int infoIndex;
    // 0-移动，1-攻击，2-协防，3-协攻，4-恢复
    private static int actionType;
    /**
     * Rows are indexed by the reach pattern in unitTypes column 5. Each code is an offset shape
     * that computeAttackReach turns four ways: 1-3 are straight steps of that length, 4 is the
     * diagonals, and 5 and 6 are the two knight-like offsets.
     */
    private static final byte[][] reachPatterns = {
        {1},
        {1, 4},
        {2, 4},
        {1, 2, 4},
        {1, 2, 3, 4, 5, 6}
    };
    // 0-移动，1-攻击，2-协防，3-协攻，4-恢复，5-占领，6-招募
    private static int aiAction;
    /**
     * Base values added to each option's tile value when the AI scores its choices. planAiMove
     * resets them for each unit depending on its life.
     */
    private static int moveScore;
    private static int attackScore;
    private static int supportScore;
    private static int captureScore;
    private static int recruitScore;
    /**
     * Tile the moving unit started from. Cancelling the action menu returns the unit here.
     */
    private static byte pickCol;
    private static byte pickRow;
    /**
     * Tile where the move ends. For the AI, this is the planned destination from planAiMove.
     */
    private static byte destCol;
    private static byte destRow;
    /**
     * The moving unit's slot. Its unitAt entry is empty while the animation runs, so drawMap does
     * not also draw it at the start tile.
     */
    private static byte movingUnit;
    /**
     * Tiles from pick to dest in walking order. pathIndex is the segment being walked, and
     * pathStep is the third of a tile already covered.
     */
    private static byte[][] movePath;
    private static int pathIndex;
    private static int pathStep;
    /**
     * Tile of the unit acting after a move. For attacks it is the attacker, and for support,
     * occupy and recruit it is the acting hero.
     */
    private static byte attackerCol;
    private static byte attackerRow;
    /**
     * Target tile: the attacked or supported unit, or for AI recruiting the tile where the recruit
     * will be placed.
     */
    private static byte defenderCol;
    private static byte defenderRow;
    /**
     * Slot of the unit whose turn ends (its [8] is cleared) when the current action finishes.
     */
    private static byte activeUnit;
    /**
     * Layout of the animated combat popup: a header bar with life bars, a body strip where the
     * fighters stand, and a footer with stats.
     */
    private static int popupHeight;
    private static int popupHeaderH;
    private static int popupBodyH;
    private static int popupFooterH;
    private static int popupY;
    /**
     * Horizontal distance of each fighter from the screen centre. Melee attackers (reach pattern 0
     * or 1) stand closer.
     */
    private static int fighterOffset;
    private static int fighterY;
    /**
     * Slots drawn on the left and right of the combat popup. Side 0's unit is always on the left.
     */
    private static int leftUnit;
    private static int rightUnit;
    /**
     * Combat slots fixed by prepareCombat. At the end of a level they are reused for the two
     * heroes that receive the score as experience.
     */
    private static int attackerUnit;
    private static int defenderUnit;
    /**
     * Experience waiting to be awarded to each participant's hero. 0 means nothing is shown for
     * that side.
     */
    private static int attackerExp;
    private static int defenderExp;
    /**
     * Text shown centred over the combat or level-end screen, such as an experience or rank-up
     * notice. null hides it.
     */
    private static String banner;
    /**
     * Unit type chosen for recruiting. It keeps the recruiter's parity, so for side 0 it cycles 4,
     * 6, 8, 10.
     */
    private static int recruitType;
    /**
     * Heights of the recruit screen's icon bar, text area and gold bar.
     */
    private static int topBarHeight;
    private static int listHeight;
    private static int bottomBarHeight;
    /**
     * When set, the recruit screen shows why recruiting failed, and the next key press only
     * dismisses the message.
     */
    private static boolean showWarning;
    /**
     * Winning side, set by checkBattleEnd.
     */
    private static int winner;
    /**
     * Set when the player's own hero dies in story mode. It ends the battle at once and changes
     * the continue menu.
     */
    private static boolean leaderKilled;
    // 0-剧情存档，1-对战存档，2-剧情关卡，3-声音，4-背光，5-动画
    private static byte[] progress;
    /**
     * Indexed by terrain code, shown on the map info box and on the terrain info screen.
     */
    private static final String[] terrainNames = {"\u571f\u5730", "\u9053\u8def", "\u6cb3\u6d41", "\u6865\u6881", "\u57ce\u9547",
            "\u6751\u843d", "\u5c71\u5ddd", "\u6811\u6797", "\u519c\u7530"};
    /**
     * Indexed by terrain code and appended to the terrain info text. wrapText treats each '/' as a
     * line break, so the leading pair puts each description below an empty line.
     */
    private static final String[] terrainDescs = {"//\u9a91\u5175\u548c\u6218\u8f66\u7ecf\u8fc7\u571f\u5730\u65f6\u884c\u52a8\u529b\u53d7\u5f71\u54cd\u3002",
            "//\u9053\u8def\u4e0a\u7684\u884c\u52a8\u529b\u8f83\u9ad8\u3002",
            "//\u53ea\u6709\u9a91\u5175\u80fd\u591f\u8de8\u8d8a\u6cb3\u6d41\u3002",
            "//\u6865\u6881\u6613\u5b88\u96be\u653b\uff0c\u4e43\u5175\u5bb6\u5fc5\u4e89\u4e4b\u5730\u3002",
            "//\u57ce\u9547\u6bcf\u56de\u5408\u63d0\u4f9b50\u70b9\u9ec4\u91d1\uff0c\u8865\u514530\u70b9\u751f\u547d\u529b\u3002",
            "//\u6751\u843d\u6bcf\u56de\u5408\u8865\u514520\u70b9\u751f\u547d\u529b\u3002",
            "//\u53ea\u6709\u6b65\u5175\u80fd\u591f\u7a7f\u8d8a\u5c71\u5ddd\u3002",
            "//\u6218\u8f66\u4e0d\u80fd\u901a\u8fc7\u6811\u6797\u3002",
            "//\u6ca1\u88ab\u5360\u636e\u7684\u519c\u7530\u6bcf\u56de\u5408\u4e3a\u4e34\u8fd1\u7684\u6751\u843d\u63d0\u4f9b20\u70b9\u9ec4\u91d1\u3002"};
    /**
     * Indexed by hero type 0-3, used in the experience and rank-up banners.
     */
    private static final String[] heroNames = {"\u8499\u82cd", "\u5357\u5bab\u5fcc", "\u59ec\u5a06", "\u59dc\u5a74"};
    /**
     * Indexed by hero type and appended to the unit info text.
     */
    private static final String[] heroDescs = {"//\u8499\u82cd\uff0c\u79e6\u56fd\u4e3b\u5c06\u3002\u7279\u6280\uff1a\u901a\u8fc7\u534f\u9632\u5728\u4e24\u56de\u5408\u5185\u964d\u4f4e\u79e6\u519b\u6240\u53d7\u7684\u4f24\u5bb3\u3002",
            "//\u5357\u5bab\u5fcc\uff0c\u9f50\u56fd\u4e3b\u5c06\u3002\u7279\u6280\uff1a\u901a\u8fc7\u534f\u653b\u5728\u4e24\u56de\u5408\u5185\u63d0\u9ad8\u9f50\u519b\u7684\u4f24\u5bb3\u529b\u3002",
            "//\u59ec\u5a06\uff0c\u79e6\u56fd\u4e3b\u5c06\u3002\u62e5\u6709\u8f83\u9ad8\u7684\u4f24\u5bb3\u529b\u548c\u53cd\u51fb\u529b\u3002",
            "//\u59dc\u5a74\uff0c\u9f50\u56fd\u4e3b\u5c06\u3002\u7279\u6280\uff1a\u6062\u590d\u9f50\u519b\u7684\u751f\u547d\u529b\u3002"};
    /**
     * Screen position of the current viewport's content origin, meaning the viewport position plus
     * its scroll offset. Every draw routine adds these values to content coordinates.
     */
    public static int cameraX;
    public static int cameraY;
    // 0-x，1-y，2-宽，3-高，4-横向偏移，5-纵向偏移，6-内容宽，7-内容高
    private static int[] currentViewport;
    /**
     * Per-item flags for the current menu. Disabled items take no space and are skipped when
     * moving the selection, so at least one item must stay enabled.
     */
    public static boolean[] menuEnabled;
    /**
     * Pixel height of each menu row. It is one more than menuItemHeight, which leaves a one-pixel
     * gap.
     */
    public static int[] menuItemHeights;
    public static int menuSelected;
    /**
     * Top of each item in menu content coordinates. Disabled items share the offset of the next
     * enabled one.
     */
    private static int[] menuOffsets;
    private static int[] menuViewport;
    /**
     * Scroll state of the current text box. Up and down keys scroll it through scrollViewBy.
     */
    public static int[] textViewport;
    private static String[] textLines;
    private static int textColor;
    /**
     * Offset tables from the header of res.dat. Section 1 holds the table offsets used by
     * loadTable, 3 the image offsets in img.dat, 4 the start of the tile tables, and 5 the
     * scene image lists.
     */
    private static int[][] dataIndex;
    /**
     * Decoded images, indexed by image id. An entry is null until loadImages decodes it and is
     * dropped when the entry is no longer marked as used.
     */
    private static Image[] images;
    /**
     * Marks for the next loadImages call. clearImageFlags, then markImagesUsed or loadSceneImages,
     * then loadImages must run in that order.
     */
    private static boolean[] imageUsed;
    /**
     * Two packed ints per sprite part, one for the source image and position and one for the size.
     * drawSpritePart unpacks them.
     */
    private static int[] spriteTable;
    /**
     * Lists of packed part ids, used when a frame id has its top bit set.
     */
    private static int[][] compositeTable;
    /**
     * Frame ids indexed [animation][variant][frame]. drawSprite takes the frame modulo its length.
     */
    private static int[][][] animFrames;
    /**
     * Frame ids per tile group, used by drawTileFrame for UI pieces, cursors and overlays.
     * tileImageIds lists the images each group needs.
     */
    private static int[][] tileFrames;
    private static short[][] tileImageIds;
    /**
     * Whole contents of res.dat (in [0]) and img.dat (in [1]), kept for the life of the game. All
     * later parsing reads from these buffers, not from the jar.
     */
    private static byte[][] resourceBuffers = null;
    private static int[] resourceLengths;

    /**
     * Entry point from the MIDlet. The first call builds the canvas, loads the resources, shows
     * the first splash and starts the loop thread. Later calls only resume the existing game. Any
     * RuntimeException during setup is swallowed.
     */
    public static void startGame(GameMidlet owner) {
        try {
            if (instance == null) {
                midlet = owner;
                instance = new WarCanvas();
                // Screen size is read before initGame because the first screens lay themselves out
                // from screenWidth and screenHeight.
                instance.initScreenSize();
                initGame();
                needsRepaint = needsRedraw = true;
                font = Font.getDefaultFont();
                fontHeight = font.getHeight();
                heldAction = pressedAction = releasedAction = -1;
                repeatArmed = false;
                Display.getDisplay(midlet).setCurrent(instance);
                // running is set only after the canvas is current and the state is ready, and
                // right before the thread starts, so the first pass of the loop sees a complete
                // screen.
                running = true;
                paused = false;
                painting = false;
                Thread thread = new Thread(instance);
                thread.start();
            } else {
                resume();
            }
        } catch (RuntimeException ignored) {
        }
    }

    public static void pause() {
        paused = true;
    }

    /**
     * Clears any stale key state along with the paused flag, so a key pressed or held when the
     * canvas was hidden does not act after it comes back. It also forces a full redraw.
     */
    private static void resume() {
        needsRepaint = needsRedraw = true;
        heldAction = pressedAction = releasedAction = -1;
        repeatArmed = false;
        paused = false;
        painting = false;
    }

    public static void stopGame() {
        running = false;
    }

    /**
     * Each pass runs input, then tickScreen, then the repaint request, then a 100 ms sleep, so
     * every screen timer counts in roughly 100 ms ticks. While paint() is running the pass is
     * postponed, but only four times in a row. After that it goes ahead even if the flag is still
     * set.
     */
    public final void run() {
        try {
            int pauseTicks = 0;
            while (running) {
                if (paused) {
                    Thread.sleep(100L);
                } else {
                    if (painting && pauseTicks <= 3) {
                        pauseTicks++;
                        Thread.sleep(100L);
                    } else {
                        pauseTicks = 0;
                        // Once the key is released, repeat is disarmed, so the next hold again
                        // waits one pass before repeating.
                        if (heldAction == -1) {
                            repeatArmed = false;
                        }
                        // With a held key, updateScreen runs on the press pass; the following pass
                        // only arms repeat, and every pass after that runs updateScreen again with
                        // pressedAction at -1. Handlers that want repeat copy heldAction into
                        // pressedAction, so a held arrow moves about every 100 ms starting about
                        // 200 ms after the press.
                        if ((heldAction != -1 && repeatArmed) || pressedAction != -1 || releasedAction != -1) {
                            updateScreen();
                            // Press and release are one-shot: each is seen by exactly one
                            // updateScreen call.
                            pressedAction = releasedAction = -1;
                        } else if (heldAction != -1) {
                            repeatArmed = true;
                        }
                        tickScreen();
                        if (needsRepaint) {
                            needsRepaint = false;
                            instance.repaint();
                        }
                        Thread.sleep(100L);
                    }
                }
            }
            midlet.notifyDestroyed();
        } catch (InterruptedException ignored) {
        } catch (RuntimeException ignored) {
        }
    }

    /**
     * Used only to reach getClass() for loading resources from the jar.
     */
    private static WarCanvas getInstance() {
        return instance;
    }

    private static void showSoftIcons(int left, int right) {
        setSoftIcons(left, right);
    }

    private static void swapSoftKeys(boolean swap) {
        setSoftKeysSwapped(swap);
    }

    /**
     * Also loads the soft-key icon sheet. If that load fails the field stays null.
     */
    private void initScreenSize() {
        screenWidth = getWidth();
        screenHeight = getHeight();
        try {
            iconSheet = Image.createImage("/8.png");
        } catch (IOException ignored) {
        }
    }

    /**
     * Draws the current screen, then the soft-key icons in the two bottom corners. Each icon is an
     * 11x9 frame from the sheet (left frame at 0,0 and right frame at 0,9) with an 8x6 glyph taken
     * from column 11 + 8 * (icon / 3) and row 6 * (icon % 3). For example, icon 4 comes from (19,
     * 6).
     */
    protected final void paint(Graphics graphics) {
        try {
            painting = true;
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.setFont(font);
            renderScreen(graphics);
            // Screen draw routines may leave a narrower clip, so it is reset before the icons are
            // drawn.
            graphics.setClip(0, 0, screenWidth, screenHeight);
            int rightX = screenWidth - 11;
            int iconY = screenHeight - 9;
            if (leftIcon != -1) {
                drawImageClipped(graphics, iconSheet, 0, iconY, 0, 0, 11, 9);
                drawImageClipped(graphics, iconSheet, 1, iconY + 2, 11 + 8 * (leftIcon / 3), 6 * (leftIcon % 3), 8, 6);
            }
            if (rightIcon != -1) {
                drawImageClipped(graphics, iconSheet, rightX, iconY, 0, 9, 11, 9);
                drawImageClipped(graphics, iconSheet, rightX + 2, iconY + 2, 11 + 8 * (rightIcon / 3), 6 * (rightIcon % 3), 8, 6);
            }
        } catch (RuntimeException ignored) {
        } finally {
            // Cleared in finally so that a RuntimeException during drawing cannot keep run()
            // waiting on a paint that has already ended.
            painting = false;
        }
    }

    protected final void hideNotify() {
        pause();
    }

    protected final void showNotify() {
        resume();
    }

    protected final void keyPressed(int keyCode) {
        try {
            int action = mapKeyToAction(keyCode);
            // An unmapped key (action 0) never replaces a press that updateScreen has not yet
            // consumed.
            if (pressedAction == -1 || action != 0) {
                pressedAction = heldAction = action;
            }
        } catch (RuntimeException ignored) {
        }
    }

    protected final void keyReleased(int keyCode) {
        try {
            int action = mapKeyToAction(keyCode);
            if (releasedAction == -1 || action != 0) {
                // heldAction is cleared only when the released key is the one being held, so
                // letting go of a second key keeps the first one repeating.
                if (heldAction == action) {
                    heldAction = -1;
                }
                releasedAction = action;
            }
        } catch (RuntimeException ignored) {
        }
    }

    /**
     * Returns 1 and 2 for the two soft keys, which handlers treat as confirm and back. These are
     * swapped while softKeysSwapped is set. It returns 3 up, 4 down, 5 left, 6 right, 7 fire, 8
     * star, 9 hash, 10-19 for digits 0-9, and 0 for anything else.
     */
    private int mapKeyToAction(int keyCode) {
        // -6 and -7 are the FullCanvas codes of the left and right soft keys, which arrive here as
        // ordinary key events.
        if (keyCode == -6) {
            return softKeysSwapped ? 2 : 1;
        }
        if (keyCode == -7) {
            return softKeysSwapped ? 1 : 2;
        }
        // Game actions are checked before the raw digit codes, so a digit key the device maps to a
        // direction or fire acts as that direction or fire.
        int gameAction = getGameAction(keyCode);
        switch (gameAction) {
            case Canvas.UP:
                return 3;
            case Canvas.LEFT:
                return 5;
            case Canvas.RIGHT:
                return 6;
            case Canvas.DOWN:
                return 4;
            case Canvas.FIRE:
                return 7;
        }
        switch (keyCode) {
            case Canvas.KEY_STAR:
                return 8;
            case Canvas.KEY_POUND:
                return 9;
        }
        if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) {
            return 10 + (keyCode - Canvas.KEY_NUM0);
        }
        return 0;
    }

    /**
     * Callers pass icons in logical order (confirm, back). While the soft keys are swapped, the
     * icons are drawn on the opposite sides, so each icon stays next to the physical key that now
     * performs its action.
     */
    private static void setSoftIcons(int left, int right) {
        int shownLeft = left;
        int shownRight = right;
        if (softKeysSwapped) {
            shownLeft = right;
            shownRight = left;
        }
        if (leftIcon == shownLeft && rightIcon == shownRight) {
            return;
        }
        leftIcon = shownLeft;
        rightIcon = shownRight;
    }

    private static void setSoftKeysSwapped(boolean swapped) {
        softKeysSwapped = swapped;
    }

    /**
     * Loads the MIDI resource name + ".mid" and realizes and prefetches it, so that starting
     * playback later has no loading delay. Returns null when the media system or the stream fails.
     */
    private static Object loadMusic(String name) {
        try {
            Player player = Manager.createPlayer(getInstance().getClass().getResourceAsStream(name + ".mid"), "audio/midi");
            if (player != null) {
                player.realize();
                player.prefetch();
            }
            return player;
        } catch (MediaException ignored) {
        } catch (IOException ignored) {
        }
        return null;
    }

    private static void playMusic(Object obj) {
        Player player = (Player) obj;
        try {
            if (player != null) {
                // A loop count of -1 makes the background music repeat until stopMusic is called.
                player.setLoopCount(-1);
                player.start();
            }
        } catch (MediaException ignored) {
        }
    }

    private static void stopMusic(Object obj) {
        Player player = (Player) obj;
        try {
            if (player != null) {
                player.stop();
            }
        } catch (MediaException ignored) {
        }
    }

    /**
     * Resources must be loaded before the first screen, because later screens read images and
     * tables from the loaded buffers.
     */
    private static void initGame() {
        loadResources();
        setScreen(1);
    }

    /**
     * Switches screens in a fixed order: hide painting, run the old screen's teardown, collect
     * garbage, set the new id, run its set-up, then allow painting and force a full redraw.
     * Set-ups may call setScreen again (for example a zero-length move finishing at once). The
     * inner call then leaves screenId at the later screen, and this outer call adopts that screen
     * for painting.
     */
    private static void setScreen(int screen) {
        paintScreenId = 0;
        // Teardown depends on the screen being left. Splash screens drop their image, the briefing
        // drops its pages, the map screens unswap the soft keys, and screen 99 frees the battle
        // arrays before the title is shown.
        switch (screenId) {
            case 1:
            case 2:
            case 3:
                releaseBackground();
                break;
            case 33:
                clearPageData();
                break;
            case 71:
            case 72:
                resetSoftKeys();
                break;
            case 99:
                releaseBattleData();
                break;
            default:
                break;
        }

        // Requesting a collection between teardown and set-up gives the next screen's image
        // loading the memory just freed.
        System.gc();
        screenId = screen;
        switch (screenId) {
            case 1:
            case 2:
            case 3:
                enterSplash();
                break;
            case 10:
                initTitle();
                break;
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 18:
            case 19:
                setupMenu();
                break;
            case 20:
                initMessagePanel();
                break;
            case 31:
            case 32:
                setStoryText();
                break;
            case 33:
                initBriefing();
                break;
            case 60:
                startBattle();
                break;
            case 61:
                beginTurn();
                break;
            case 62:
            case 63:
                initUnitMenu();
                break;
            case 64:
                initInfoScreen();
                break;
            case 71:
            case 72:
                enterMapCursor();
                break;
            case 73:
                startMoveAnim();
                break;
            case 74:
                prepareCombat();
                break;
            case 75:
                initRecruitScreen();
                break;
            case 76:
                resetRecruitCursor();
                break;
            case 97:
                initResult();
                break;
            case 98:
                initContinueMenu();
                break;
            default:
                break;
        }

        paintScreenId = screenId;
        needsRepaint = needsRedraw = true;
    }

    /**
     * Key handling for the current screen. Screens without a case here (10, 29, 60, 61, 73, 74,
     * 99) ignore keys and advance only through tickScreen.
     */
    private static void updateScreen() {
        switch (screenId) {
            case 1:
            case 2:
            case 3:
                skipTransition();
                break;
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 18:
            case 19:
                handleMenuInput();
                break;
            case 20:
                handleMessageInput();
                break;
            case 31:
            case 32:
                handleStoryInput();
                break;
            case 33:
                advancePage();
                break;
            case 62:
            case 63:
                handleUnitMenuInput();
                break;
            case 64:
                handleInfoInput();
                break;
            case 71:
            case 72:
                handleMapInput();
                break;
            case 75:
                handleRecruitInput();
                break;
            case 76:
                handleRecruitCursor();
                break;
            case 97:
                handleResultInput();
                break;
            case 98:
                handleContinueInput();
                break;
            default:
                break;
        }
    }

    /**
     * Called every loop pass. Screens 10, 29, 60 and 99 have no set-up or drawing of their own
     * here and simply move on to the next screen on their first tick.
     */
    private static void tickScreen() {
        switch (screenId) {
            case 1:
            case 2:
            case 3:
                advanceTransition();
                break;
            case 10:
            case 29:
                tickTitle();
                break;
            case 31:
            case 32:
                scrollStory();
                break;
            case 33:
                tickBriefing();
                break;
            case 60:
            case 99:
                advanceAfterBattle();
                break;
            case 61:
                tickTurnStart();
                break;
            case 71:
            case 72:
                tickMapCursor();
                break;
            case 73:
                tickUnitMove();
                break;
            case 74:
                tickCombat();
                break;
            case 76:
                tickRecruitPlace();
                break;
            case 97:
                tickResult();
                break;
            case 98:
                tickLevelEnd();
                break;
            default:
                break;
        }
    }

    /**
     * Uses paintScreenId rather than screenId, so nothing is drawn for a screen whose set-up is
     * still running.
     */
    private static void renderScreen(Graphics graphics) {
        switch (paintScreenId) {
            case 1:
            case 2:
            case 3:
                drawSplash(graphics);
                break;
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 18:
            case 19:
                drawMenuScreen(graphics);
                break;
            case 20:
                drawMessagePanel(graphics);
                break;
            case 31:
            case 32:
                drawStoryScreen(graphics);
                break;
            case 33:
                drawBriefing(graphics);
                break;
            case 61:
                drawTurnBanner(graphics);
                break;
            case 62:
            case 63:
                drawUnitMenu(graphics);
                break;
            case 64:
                drawInfoScreen(graphics);
                break;
            case 71:
            case 72:
                drawMapScreen(graphics);
                break;
            case 73:
                drawMovingUnit(graphics);
                break;
            case 74:
                drawCombat(graphics);
                break;
            case 75:
                drawRecruitScreen(graphics);
                break;
            case 76:
                drawRecruitPlacement(graphics);
                break;
            case 97:
                drawResult(graphics);
                break;
            case 98:
                drawContinueMenu(graphics);
                break;
            default:
                break;
        }
    }

    /**
     * Set-up for the three start-up screens. The second one loads saved settings, so the third can
     * decide from progress whether to start the music and keep the backlight on. The third also
     * decodes image group 0 for the tiled background.
     */
    private static void enterSplash() {
        try {
            switch (screenId) {
                case 1:
                    background = Image.createImage("/1.png");
                    break;
                case 2:
                    background = Image.createImage("/2.png");
                    loadProgress();
                    break;
                case 3:
                    background = Image.createImage("/g.png");
                    markImagesUsed(0);
                    loadImages();
                    bgmPlayer = loadMusic("a");
                    if (progress[3] == 1) {
                        playMusic(bgmPlayer);
                    }
                    if (progress[4] == 1) {
                        // The DeviceControl call is made only when the saved flag says the
                        // backlight should be on. The options menu turns it back off.
                        DeviceControl.setLights(0, 100);
                    }
                    break;
                default:
                    break;
            }
        } catch (IOException ignored) {
        }

        frameTick = 0;
    }

    private static void releaseBackground() {
        background = null;
    }

    /**
     * Any key press jumps the timer to its end, so the next tick moves on to the following screen.
     */
    private static void skipTransition() {
        if (pressedAction != -1) {
            frameTick = 20;
        }
    }

    /**
     * Each start-up screen lasts 20 ticks (about two seconds) and then hands over along the chain
     * 1, 2, 3, then the title screen 10.
     */
    private static void advanceTransition() {
        frameTick++;
        if (frameTick >= 20) {
            switch (screenId) {
                case 1:
                    setScreen(2);
                    break;
                case 2:
                    setScreen(3);
                    break;
                case 3:
                    setScreen(10);
                    break;
                default:
                    break;
            }
        }
    }

    private static void drawSplash(Graphics graphics) {
        switch (screenId) {
            case 1:
                graphics.setColor(0xFFFFFF);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                break;
            case 2:
                graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                break;
            case 3:
                drawTiledBackground(graphics, true);
                break;
            default:
                break;
        }
        // The splash image is centred. For a centred image, graphics anchor 20 is TOP|LEFT, so the
        // top-left corner is passed.
        int centerX = (screenWidth - background.getWidth()) / 2;
        int centerY = (screenHeight - background.getHeight()) / 2;
        graphics.drawImage(background, centerX, centerY, 20);
    }

    /**
     * Fills the screen with a dark colour and draws tile group 0 frame 0 on a grid of about 60 px.
     * For example, a 176 px wide screen gives 176 / 60 = 2 tiles at steps of 88, drawn at x = 0,
     * 88 and 176 because the loop includes the last position.
     */
    private static void drawTiledBackground(Graphics graphics, boolean bright) {
        if (bright) {
            graphics.setColor(0x225522);
        } else {
            graphics.setColor(0x222222);
        }
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        int tilesX = screenWidth / 60;
        int tilesY = screenHeight / 60;
        int stepX = screenWidth / tilesX;
        int stepY = screenHeight / tilesY;
        for (int tx = 0; tx <= tilesX; tx++) {
            for (int ty = 0; ty <= tilesY; ty++) {
                drawTileFrame(graphics, 0, 0, stepX * tx, stepY * ty);
            }
        }
    }

    /**
     * Draws one menu row as a dark bar with two highlight lines, inner fill, corner and edge
     * pieces from tile group 1 (frames 0-2 on the left, 3-5 on the right, edge pieces every 8 px),
     * and the item text centred. The selected row uses a brighter fill and white text.
     */
    private static void drawMenuRow(Graphics graphics, int rowY, int index, boolean selected) {
        int rowX = (screenWidth - menuWidth) / 2;
        int rightEdge = rowX + menuWidth - 1;
        int bottomEdge = rowY + menuItemHeight - 1;
        graphics.setColor(0);
        graphics.fillRect(rowX + 3, rowY, menuWidth - 6, menuItemHeight);
        graphics.setColor(0xEEDD99);
        graphics.drawLine(rowX + 3, rowY + 1, rightEdge - 3, rowY + 1);
        graphics.drawLine(rowX + 3, bottomEdge - 1, rightEdge - 3, bottomEdge - 1);
        if (selected) {
            graphics.setColor(0x666633);
        } else {
            graphics.setColor(0x333333);
        }
        graphics.fillRect(rowX + 3, rowY + 3, menuWidth - 6, menuItemHeight - 6);
        drawTileFrame(graphics, 1, 0, rowX, rowY);
        drawTileFrame(graphics, 1, 3, rightEdge, rowY);
        for (int edgeY = rowY + 8; edgeY < bottomEdge - 8; edgeY += 8) {
            drawTileFrame(graphics, 1, 1, rowX, edgeY);
            drawTileFrame(graphics, 1, 4, rightEdge, edgeY);
        }
        drawTileFrame(graphics, 1, 2, rowX, bottomEdge);
        drawTileFrame(graphics, 1, 5, rightEdge, bottomEdge);
        int textX = (screenWidth - font.stringWidth(menuItems[index])) / 2;
        int textY = rowY + (menuItemHeight - fontHeight) / 2;
        if (selected) {
            graphics.setColor(0xFFFFFF);
        } else {
            graphics.setColor(0xCCCCCC);
        }
        graphics.drawString(menuItems[index], textX, textY, Graphics.LEFT | Graphics.TOP);
    }

    /**
     * Title set-up. Only on the first visit it loads the unit, terrain and level tables (sections
     * 0-2), using the null random as the marker. Every visit it sizes the menu rows to the font
     * and keeps only image groups 0-3 loaded.
     */
    private static void initTitle() {
        if (random == null) {
            random = new Random();
            unitTypes = (int[][]) loadTable(0)[0];
            terrainStats = (int[][]) loadTable(1)[0];
            levelPresets = (int[][]) loadTable(2)[0];
        }
        menuWidth = 100;
        menuItemHeight = fontHeight + 8;
        clearImageFlags();
        markImagesUsed(0);
        markImagesUsed(1);
        markImagesUsed(2);
        markImagesUsed(3);
        loadImages();
        battleActive = false;
    }

    /**
     * Pass-through screens. The title (10) goes straight to the main menu. Screen 29 starts the
     * story intro for a new story game, or the battle screen 60 for anything else.
     */
    private static void tickTitle() {
        if (screenId == 10) {
            setScreen(11);
        } else {
            if (gameMode == 0 && !resumedGame) {
                setScreen(31);
            } else {
                setScreen(60);
            }
        }
    }

    /**
     * Builds the label list for menu screens 11-19. Each item gets a row height one pixel taller
     * than menuItemHeight, and the list is laid out inside a 6 px margin. The option menu always
     * rebuilds its labels from the current progress flags.
     */
    private static void setupMenu() {
        switch (screenId) {
            case 11:
                menuItems = new String[5];
                menuItems[0] = "\u5267\u60c5\u6a21\u5f0f";
                menuItems[1] = "\u5bf9\u6218\u6a21\u5f0f";
                menuItems[2] = "\u6e38\u620f\u9009\u9879";
                menuItems[3] = "\u5e2e\u52a9";
                menuItems[4] = "\u9000\u51fa";
                break;
            case 12:
                menuItems = new String[2];
                menuItems[0] = "\u7ee7\u7eed\u6e38\u620f";
                menuItems[1] = "\u65b0\u6e38\u620f";
                break;
            case 13:
                menuItems = new String[2];
                menuItems[0] = "\u4eba\u673a\u5bf9\u6218";
                menuItems[1] = "\u53cc\u4eba\u5bf9\u6218";
                break;
            case 14:
                menuItems = new String[2];
                menuItems[0] = "\u79e6\u56fd";
                menuItems[1] = "\u9f50\u56fd";
                break;
            case 15:
                menuItems = new String[3];
                menuItems[0] = "\u5c0f\u578b\u5730\u56fe";
                menuItems[1] = "\u4e2d\u578b\u5730\u56fe";
                menuItems[2] = "\u5927\u578b\u5730\u56fe";
                break;
            case 18:
                menuItems = new String[3];
                if (progress[3] == 1) {
                    menuItems[0] = "\u58f0\u97f3\uff1a\u5f00";
                } else {
                    menuItems[0] = "\u58f0\u97f3\uff1a\u5173";
                }
                if (progress[4] == 1) {
                    menuItems[1] = "\u80cc\u5149\uff1a\u5f00";
                } else {
                    menuItems[1] = "\u80cc\u5149\uff1a\u5173";
                }
                if (progress[5] == 1) {
                    menuItems[2] = "\u52a8\u753b\uff1a\u5f00";
                } else {
                    menuItems[2] = "\u52a8\u753b\uff1a\u5173";
                }
                break;
            case 19:
                menuItems = new String[4];
                menuItems[0] = "\u6e38\u620f\u63cf\u8ff0";
                menuItems[1] = "\u6e38\u620f\u89c4\u5219";
                menuItems[2] = "\u6e38\u620f\u64cd\u4f5c";
                menuItems[3] = "\u5ba2\u670d\u4fe1\u606f";
                break;
            default:
                break;
        }

        int length = menuItems.length;
        menuEnabled = new boolean[length];
        menuItemHeights = new int[length];
        for (int i = 0; i < length; i++) {
            menuEnabled[i] = true;
            menuItemHeights[i] = menuItemHeight + 1;
        }

        if (screenId == 18) {
            // Item 1 of the option menu is always shown disabled, so the selection skips it.
            menuEnabled[1] = false;
        }
        initMenuLayout(6, 6, screenWidth - 12, screenHeight - 12);
        // The main menu has nowhere to go back to, so it shows only the confirm icon.
        if (screenId == 11) {
            showSoftIcons(0, -1);
        } else {
            showSoftIcons(0, 1);
        }
    }

    /**
     * Confirm runs the selected item. Back walks up the menu tree: the mode menu returns to the
     * main menu when no versus save exists, and otherwise to the continue/new menu. The side menu
     * is skipped on the way back in two-player mode. The option menu returns to the in-battle game
     * menu when opened from a battle.
     */
    private static void handleMenuInput() {
        switch (pressedAction) {
            case 1:
            case 7:
                activateMenuItem();
                break;
            case 2:
                switch (screenId) {
                    case 12:
                    case 19:
                        setScreen(11);
                        break;
                    case 13:
                        if (progress[1] == 0) {
                            setScreen(11);
                        } else {
                            setScreen(12);
                        }
                        break;
                    case 14:
                        setScreen(13);
                        break;
                    case 15:
                        if (vsMode == 0) {
                            setScreen(14);
                        } else {
                            setScreen(13);
                        }
                        break;
                    case 18:
                        if (battleActive) {
                            setScreen(62);
                        } else {
                            setScreen(11);
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 3:
                selectPrevMenu();
                needsRepaint = true;
                break;
            case 4:
                selectNextMenu();
                needsRepaint = true;
                break;
            default:
                break;
        }
    }

    private static void drawMenuScreen(Graphics graphics) {
        if (battleActive) {
            setViewport(mapViewport);
            drawMap(graphics);
        } else {
            drawTiledBackground(graphics, true);
        }
        drawMenu(graphics);
    }

    /**
     * Acts on the selected item of the current menu, setting gameMode, vsMode and side as the
     * player chooses. New story games go through screen 29 to the intro. A new versus game builds
     * its random map here and then goes through 29 to the battle.
     */
    private static void activateMenuItem() {
        switch (screenId) {
            case 11:
                switch (menuSelected) {
                    case 0:
                        gameMode = 0;
                        // The continue/new menu appears only when the matching save flag
                        // (progress[0] for story, progress[1] for versus) says a saved battle
                        // exists.
                        if (progress[0] == 0) {
                            resumedGame = false;
                            setScreen(29);
                        } else {
                            setScreen(12);
                        }
                        break;
                    case 1:
                        gameMode = 1;
                        if (progress[1] == 0) {
                            resumedGame = false;
                            setScreen(13);
                        } else {
                            setScreen(12);
                        }
                        break;
                    case 2:
                        setScreen(18);
                        break;
                    case 3:
                        setScreen(19);
                        break;
                    case 4:
                        stopGame();
                        break;
                    default:
                        break;
                }
                break;
            case 12:
                switch (menuSelected) {
                    case 0:
                        // Continuing restores the saved battle before screen 29, and resumedGame
                        // makes the first turn skip income and healing.
                        loadLevel();
                        resumedGame = true;
                        setScreen(29);
                        break;
                    case 1:
                        if (gameMode == 0) {
                            resumedGame = false;
                            setScreen(29);
                        } else {
                            resumedGame = false;
                            setScreen(13);
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 13:
                switch (menuSelected) {
                    case 0:
                        vsMode = 0;
                        setScreen(14);
                        break;
                    case 1:
                        vsMode = 1;
                        // Two-player games always start with side 0 to act. The AI side is cleared
                        // in startBattle because vsMode is 1.
                        side = 0;
                        setScreen(15);
                        break;
                    default:
                        break;
                }
                break;
            case 14:
                switch (menuSelected) {
                    case 0:
                        side = 0;
                        break;
                    case 1:
                        side = 1;
                        break;
                    default:
                        break;
                }
                setScreen(15);
                break;
            case 15:
                mapParams = new int[23];
                // The clock seeds random only to draw the values below. mapParams[22] then becomes
                // the map's own seed, and initBattleMap reseeds with it, so the same value
                // rebuilds the same map.
                random.setSeed(Math.abs(System.currentTimeMillis()) % 10000L);
                switch (menuSelected) {
                    case 0:
                        // Small, medium and large maps are 9, 12 and 15 tiles square, which gives
                        // 3x3 sectors of 3, 4 or 5 tiles. They differ also in the neutral town
                        // count (index 12) and neutral village count (index 15).
                        mapParams[0] = 9;
                        mapParams[1] = 9;
                        mapParams[12] = 1;
                        mapParams[15] = 1;
                        break;
                    case 1:
                        mapParams[0] = 12;
                        mapParams[1] = 12;
                        mapParams[12] = 1;
                        mapParams[15] = 3;
                        break;
                    case 2:
                        mapParams[0] = 15;
                        mapParams[1] = 15;
                        mapParams[12] = 3;
                        mapParams[15] = 3;
                        break;
                    default:
                        break;
                }
                // The path runs from sector (0, random row) to sector (2, random row) with two
                // extra bends. Both sides get both heroes (index 16, 17 = 3), two extra troops and
                // no starting gold.
                mapParams[2] = 0;
                mapParams[3] = randomInt(3);
                mapParams[4] = 2;
                mapParams[5] = randomInt(3);
                mapParams[6] = 2;
                mapParams[7] = 1;
                mapParams[8] = 6;
                mapParams[9] = 6;
                mapParams[10] = 1;
                mapParams[11] = 1;
                mapParams[13] = 1;
                mapParams[14] = 1;
                mapParams[16] = 3;
                mapParams[17] = 3;
                mapParams[18] = 2;
                mapParams[19] = 2;
                mapParams[20] = 0;
                mapParams[21] = 0;
                mapParams[22] = randomInt(10000);
                initBattleMap();
                setScreen(29);
                break;
            case 18:
                switch (menuSelected) {
                    case 0:
                        if (progress[3] == 0) {
                            progress[3] = 1;
                            playMusic(bgmPlayer);
                        } else {
                            progress[3] = 0;
                            stopMusic(bgmPlayer);
                        }
                        break;
                    case 1:
                        if (progress[4] == 0) {
                            progress[4] = 1;
                            DeviceControl.setLights(0, 100);
                        } else {
                            progress[4] = 0;
                            DeviceControl.setLights(0, 0);
                        }
                        break;
                    case 2:
                        // The animation flag is only read, never acted on here. 1 - value toggles
                        // it between 0 and 1.
                        progress[5] = (byte) (1 - progress[5]);
                        break;
                    default:
                        break;
                }
                // Settings are saved at once. Re-entering screen 18 rebuilds the labels to show
                // the new on/off state, and the selection returns to the first item.
                saveProgress();
                setScreen(18);
                break;
            case 19:
                switch (menuSelected) {
                    case 0:
                        message = "\u4e1c\u5468\u672b\u5e74\uff0c\u79e6\u738b\u5b34\u653f\u5f00\u59cb\u4e86\u706d\u516d\u56fd\u3001\u4e00\u7edf\u5929\u4e0b\u7684\u6218\u4e89\u3002\u4e0e\u6b64\u540c\u65f6\uff0c\u5404\u56fd\u4e5f\u5728\u7eb7\u7eb7\u5bfb\u627e\u81ea\u4e0a\u53e4\u65f6\u671f\u6d41\u4f20\u4e0b\u6765\u7684\u56db\u795e\u5668\u3002//\u795e\u5668\u7cfb\u5217\u6e38\u620f\u5171\u5206\u56db\u90e8\uff0c\u9752\u9f99\u7bc7\u4e3a\u7b2c\u4e00\u90e8\uff0c\u540e\u4e09\u90e8\u5206\u522b\u4e3a\u767d\u864e\u7bc7\uff0c\u6731\u96c0\u7bc7\uff0c\u53ca\u7384\u6b66\u7bc7\uff0c\u656c\u8bf7\u671f\u5f85\u3002";
                        break;
                    case 1:
                        message = "\u5728\u6e38\u620f\u4e2d\u53ef\u4ee5\u9009\u62e9\u5267\u60c5\u6a21\u5f0f\u6216\u5bf9\u6218\u6a21\u5f0f\u3002//\u5267\u60c5\u6a21\u5f0f\u5206\u4e0a\u4e0b\u4e24\u7bc7\uff0c\u4e0a\u7bc7\u4e3a\u9f50\u56fd\u7bc7\uff0c\u4e0b\u7bc7\u4e3a\u79e6\u56fd\u7bc7\u3002\u5728\u6bcf\u5173\u4e2d\u786e\u4fdd\u4e3b\u5c06\u4e0d\u88ab\u51fb\u8d25\u5e76\u6d88\u706d\u5168\u90e8\u654c\u519b\u5373\u53ef\u8fc7\u5173\u3002//\u5728\u5bf9\u6218\u6a21\u5f0f\u4e0b\uff0c\u53ef\u4ee5\u81ea\u7531\u9009\u62e9\u4eba\u673a\u5bf9\u6218\u6216\u53cc\u4eba\u5bf9\u6218\uff0c\u5e76\u53ef\u9009\u62e9\u968f\u673a\u751f\u6210\u5730\u56fe\u7684\u5c3a\u5bf8\u3002//\u6e38\u620f\u4e2d\u7eff\u8272\u4e3a\u79fb\u52a8\u8303\u56f4\uff0c\u7ea2\u8272\u4e3a\u653b\u51fb\u8303\u56f4\uff0c\u5f53\u5bf9\u65b9\u4e0d\u5728\u653b\u51fb\u8303\u56f4\u5185\u65f6\uff0c\u4e0d\u80fd\u8fdb\u884c\u653b\u51fb\u6216\u53cd\u51fb\u3002";
                        break;
                    case 2:
                        message = "\u83dc\u5355\u64cd\u4f5c\uff1a/\u65b9\u5411\u952e\uff1a\u79fb\u52a8\u5149\u6807/\u5de6\u8f6f\u952e\uff1a\u9009\u62e9\u83dc\u5355\u9009\u9879/\u53f3\u8f6f\u952e\uff1a\u8fd4\u56de\u4e0a\u7ea7\u83dc\u5355//\u6e38\u620f\u64cd\u4f5c\uff1a/\u65b9\u5411\u952e\uff1a\u79fb\u52a8\u5149\u6807/\u786e\u5b9a\u952e, 5\u952e\uff1a\u9009\u62e9\u76ee\u6807/\u53f3\u8f6f\u952e\uff1a\u53d6\u6d88\u64cd\u4f5c/\u5de6\u8f6f\u952e\uff1a\u6e38\u620f\u83dc\u5355/\u661f\u53f7\u952e\uff1a\u524d\u4e00\u90e8\u961f/\u4e95\u53f7\u952e\uff1a\u540e\u4e00\u90e8\u961f";
                        break;
                    case 3:
                        message = "\u793a\u4f8b\u516c\u53f8-\u4e2d\u56fd\u5730\u533a\u53d1\u884c\u5546/www.publisher.example/\u5ba2\u670d\u7535\u8bdd\uff1a000-00000000/\u5ba2\u670d\u4fe1\u7bb1\uff1asupport@publisher.example/\u5185\u5bb9\u63d0\u4f9b\uff1a\u793a\u4f8b\u5de5\u4f5c\u5ba4";
                        break;
                    default:
                        break;
                }
                // Every help item shares the message screen. Only the text in message differs.
                setScreen(20);
                break;
            default:
                break;
        }
    }

    /**
     * The message panel fills the screen inside a 6 px margin, and its text is inset a further 9
     * px from the panel edge.
     */
    private static void initMessagePanel() {
        panelX = 6;
        panelY = 6;
        panelWidth = screenWidth - 12;
        panelHeight = screenHeight - 12;
        initTextBox(message, panelX + 9, panelY + 9, panelWidth - 18, panelHeight - 18, 0xFFFFFF);
    }

    /**
     * Any soft key or fire returns to the help menu. Up and down scroll by one line (fontHeight +
     * 1). Up gives a positive offset, which moves the text down, and setViewOffset keeps the
     * offset between the top and the bottom of the text.
     */
    private static void handleMessageInput() {
        switch (pressedAction) {
            case 1:
            case 2:
            case 7:
                setScreen(19);
                break;
            case 3:
                scrollViewBy(0, fontHeight + 1);
                needsRepaint = true;
                break;
            case 4:
                scrollViewBy(0, -(fontHeight + 1));
                needsRepaint = true;
                break;
            default:
                break;
        }
    }

    private static void drawMessagePanel(Graphics graphics) {
        graphics.setColor(0x225522);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        drawFrame(graphics, panelX, panelY, panelWidth, panelHeight, true);
        drawTextLines(graphics);
    }

    /**
     * Draws the ornamental panel frame. The optional background is tile group 3 on a 32 px grid,
     * clipped 5 px inside the frame. Coloured lines then form the border bevel, and tile group 2
     * frames 0-3 cap the four corners.
     */
    private static void drawFrame(Graphics graphics, int x, int y, int width, int height, boolean drawBackground) {
        int right = x + width;
        int bottom = y + height;

        if (drawBackground) {
            graphics.setClip(x + 5, y + 5, width - 10, height - 10);
            // The loop runs 16 px past the right edge, so the last column of background tiles
            // covers the clip area completely.
            for (int cx = x; cx < right + 16; cx += 32) {
                for (int cy = y; cy < bottom; cy += 32) {
                    drawTileFrame(graphics, 3, 0, cx, cy);
                }
            }

            graphics.setClip(0, 0, screenWidth, screenHeight);
        }

        graphics.setColor(0x000000);
        graphics.drawLine(x + 6, y + 4, right - 6, y + 4);
        graphics.drawLine(x + 6, bottom - 5, right - 6, bottom - 5);
        graphics.drawLine(x + 1, y + 6, x + 1, bottom - 6);
        graphics.drawLine(right - 2, y + 6, right - 2, bottom - 6);
        graphics.setColor(0xFFFFAA);
        graphics.drawLine(x + 6, y + 5, right - 6, y + 5);
        graphics.drawLine(x + 6, bottom - 6, right - 6, bottom - 6);
        graphics.drawLine(x + 3, y + 6, x + 3, bottom - 6);
        graphics.drawLine(right - 4, y + 6, right - 4, bottom - 6);
        graphics.setColor(0xEEEE00);
        graphics.drawLine(x + 2, y + 6, x + 2, bottom - 6);
        graphics.drawLine(right - 3, y + 6, right - 3, bottom - 6);
        graphics.drawLine(x + 4, y + 6, x + 4, bottom - 6);
        graphics.drawLine(right - 5, y + 6, right - 5, bottom - 6);
        graphics.setColor(0xBBAA00);
        graphics.drawLine(x + 6, y + 6, right - 6, y + 6);
        graphics.drawLine(x + 6, bottom - 7, right - 6, bottom - 7);
        graphics.drawLine(x + 5, y + 6, x + 5, bottom - 6);
        graphics.drawLine(right - 6, y + 6, right - 6, bottom - 6);
        drawTileFrame(graphics, 2, 0, x, y);
        drawTileFrame(graphics, 2, 1, x, bottom);
        drawTileFrame(graphics, 2, 2, right, y);
        drawTileFrame(graphics, 2, 3, right, bottom);
    }

    /**
     * Story text screens: 31 is the intro and 32 follows the last level. The text box fills the
     * screen and scrolls up one pixel per tick through scrollStory. The leading and trailing
     * slashes add blank lines, so the text enters from below and leaves at the top.
     */
    private static void setStoryText() {
        if (screenId == 31) {
            message = "///\u76f8\u4f20\u4e0a\u53e4\u65f6\u671f\uff0c\u5927\u79b9\u6cbb\u6d2a\u6c34\u3001\u94f8\u4e5d\u9f0e\u540e\uff0c\u5c06\u6cbb\u6c34\u9014\u4e2d\u89c5\u5f97\u7684\u56db\u65b9\u795e\u5668\u7f6e\u4e8e\u4e5d\u9f0e\u56db\u5468\uff0c\u4ee5\u5b89\u5929\u4e0b\u3002//\u4e5d\u9f0e\u53ca\u56db\u795e\u5668\u81ea\u590f\u3001\u5546\u4f20\u81f3\u5468\u3002\u4e1c\u5468\u672b\u5e74\uff0c\u5468\u738b\u5ba4\u8870\u5fae\uff1b\u79e6\u662d\u738b\u706d\u5468\uff0c\u5e76\u5c06\u4e5d\u9f0e\u8fc1\u81f3\u79e6\u56fd\u3002\u7136\u800c\u6218\u4e71\u4e2d\uff0c\u56db\u795e\u5668\u4e0b\u843d\u4e0d\u660e\u3002//\u6570\u5e74\u540e\uff0c\u79e6\u738b\u5b34\u653f\u52a0\u5195\uff0c\u5f00\u59cb\u4e86\u706d\u516d\u56fd\u3001\u4e00\u7edf\u5929\u4e0b\u7684\u6218\u4e89\u3002\u4e0e\u6b64\u540c\u65f6\uff0c\u5404\u56fd\u4e5f\u5728\u7eb7\u7eb7\u63a2\u5bfb\u56db\u795e\u5668\u7684\u4e0b\u843d......///";
        } else {
            message = "///\u7ecf\u8fc7\u4e00\u756a\u82e6\u6218\uff0c\u8499\u82cd\u4e0e\u59ec\u5a06\u7ec8\u5c06\u9752\u9f99\u5251\u593a\u56de\uff0c\u4f46\u5357\u5bab\u5fcc\u548c\u59dc\u5a74\u5df2\u88ab\u9f50\u56fd\u63f4\u519b\u6551\u8d70\uff0c\u7384\u6b66\u76fe\u4ea6\u88ab\u5e26\u56de\u9f50\u56fd\u3002//\u6570\u6708\u540e\uff0c\u79e6\u519b\u51ed\u501f\u9752\u9f99\u5251\u4e4b\u529b\u4e00\u4e3e\u653b\u514b\u8d75\u56fd\u3002\u4e0e\u6b64\u540c\u65f6\uff0c\u695a\u738b\u5f97\u77e5\u53e6\u5916\u4e24\u4ef6\u795e\u5668\u767d\u864e\u7532\u53ca\u6731\u96c0\u5f13\u7684\u4e0b\u843d\uff0c\u4e00\u573a\u4e89\u593a\u795e\u5668\u4e4b\u6218\u5373\u5c06\u5728\u79e6\u695a\u4e4b\u95f4\u5c55\u5f00......//\u656c\u8bf7\u671f\u5f85\u795e\u5668\u7cfb\u5217\u7b2c\u4e8c\u90e8\uff1a\u767d\u864e\u7bc7///";
        }
        initTextBox(message, 6, 6, screenWidth - 12, screenHeight - 12, 0xFFFFFF);
        clearImageFlags();
        markImagesUsed(0);
        loadImages();
        showSoftIcons(0, -1);
    }

    private static void handleStoryInput() {
        // Leaving the intro starts the story at level 0. Leaving the final text clears the story
        // save flag and ends the run through screen 99, which releases the battle and shows the
        // title.
        if (pressedAction == 1 || pressedAction == 7) {
            if (screenId == 31) {
                progress[2] = 0;
                saveProgress();
                setScreen(33);
            } else {
                progress[0] = 0;
                saveProgress();
                setScreen(99);
            }
        }
    }

    private static void scrollStory() {
        scrollViewBy(0, -1);
        needsRepaint = true;
    }

    private static void drawStoryScreen(Graphics graphics) {
        drawTiledBackground(graphics, false);
        drawTextLines(graphics);
    }

    /**
     * Builds the current level's map from its preset so it can be shown behind the briefing, with
     * side already the player's, as initBattleMap takes the score target from the other side. Then
     * it loads the briefing pages from data section level + 3: a portrait index and a text for each
     * page. The text panel takes the bottom third of the screen, and at least 60 px.
     */
    private static void initBriefing() {
        byte level = progress[2];
        mapParams = new int[23];
        for (int i = 0; i < 23; i++) {
            mapParams[i] = levelPresets[level][i];
        }
        if (level < 6) {
            side = 1;
        } else {
            side = 0;
        }
        initBattleMap();
        // All units start ready. initBattleMap adds new units with [8] = 0, which only recruits
        // should get.
        for (int i = 0; i < 64; i++) {
            units[i][8] = 1;
        }

        // Levels 0 and 6 open the two halves of the story, so every hero's rank and experience
        // start again from rank 1.
        if (level == 0 || level == 6) {
            for (int i = 0; i < 4; i++) {
                rankExp[i][0] = 1;
                rankExp[i][1] = 0;
            }
        }
        // Each tile is 24 px, so a 12-tile map is 288 px wide and scrolls inside the screen
        // through this viewport.
        mapViewport = newViewport(0, 0, screenWidth, screenHeight, 24 * mapWidth, 24 * mapHeight);
        clearImageFlags();
        markImagesUsed(2);
        markImagesUsed(3);
        loadSceneImages(1);
        Object[] levelData = loadTable(level + 3);
        int[][] pageData = (int[][]) levelData[0];
        pageIcons = new int[pageData.length];
        for (int i = 0; i < pageIcons.length; i++) {
            pageIcons[i] = pageData[i][0];
        }
        String[][] texts = (String[][]) levelData[1];
        pageTexts = new String[pageData.length];
        for (int i = 0; i < pageTexts.length; i++) {
            pageTexts[i] = texts[i][0];
        }
        pageIndex = 0;
        message = pageTexts[pageIndex];
        panelWidth = screenWidth;
        panelHeight = screenHeight / 3;
        if (panelHeight < 60) {
            panelHeight = 60;
        }
        panelX = 0;
        panelY = screenHeight - panelHeight;
        initTextBox(message, panelX + 9, panelY + 9, panelWidth - 18, panelHeight - 18, 0xFFFFFF);
        frameTick = 0;
        try {
            if (pageImage == null) {
                pageImage = Image.createImage("/f.png");
            }
        } catch (IOException ignored) {
        }
        showSoftIcons(0, -1);
    }

    private static void clearPageData() {
        pageIcons = null;
        pageTexts = null;
    }

    /**
     * Confirm moves to the next page and wraps its text. After the last page the battle begins:
     * the player controls side 1 in levels 0-5 and side 0 from level 6, the story save flag is set
     * and the fresh map is saved before screen 60.
     */
    private static void advancePage() {
        switch (pressedAction) {
            case 1:
            case 7:
                pageIndex++;
                if (pageIndex == pageTexts.length) {
                    vsMode = 0;
                    if (progress[2] < 6) {
                        side = 1;
                    } else {
                        side = 0;
                    }
                    progress[0] = 1;
                    saveProgress();
                    // Saving here means a continue after quitting restarts this level from its
                    // opening position.
                    saveLevel();
                    setScreen(60);
                    break;
                } else {
                    initTextBox(pageTexts[pageIndex], panelX + 9, panelY + 9, panelWidth - 18, panelHeight - 18, 0xFFFFFF);
                    break;
                }
            case 3:
                scrollViewBy(0, fontHeight + 1);
                break;
            case 4:
                scrollViewBy(0, -(fontHeight + 1));
                break;
            default:
                break;
        }
    }

    /**
     * Cycles frameTick through 0-3 and repaints every tick, so drawMap animates the map behind the
     * briefing.
     */
    private static void tickBriefing() {
        frameTick++;
        if (frameTick >= 4) {
            frameTick = 0;
        }
        needsRepaint = true;
    }

    private static void drawBriefing(Graphics graphics) {
        setViewport(mapViewport);
        drawMap(graphics);
        graphics.setColor(0);
        graphics.fillRect(panelX, panelY + 3, panelWidth, panelHeight - 3);
        // The portrait index picks a quadrant of the page image. 0 and 1 are the left column,
        // drawn at the left edge. 2 and 3 are the right column, drawn at the right edge. A
        // negative index shows no portrait. Portraits stand on top of the panel, so their top is
        // above panelY.
        int portrait = pageIcons[pageIndex];
        if (portrait >= 0) {
            int portraitW = pageImage.getWidth() / 2;
            int portraitH = pageImage.getHeight() / 2;
            int leftX = panelX;
            int rightX = panelX + panelWidth - portraitW;
            int topY = panelY + 3 - portraitH;
            switch (portrait) {
                case 0:
                    drawImageClipped(graphics, pageImage, leftX, topY, 0, 0, portraitW, portraitH);
                    break;
                case 1:
                    drawImageClipped(graphics, pageImage, leftX, topY, 0, portraitH, portraitW, portraitH);
                    break;
                case 2:
                    drawImageClipped(graphics, pageImage, rightX, topY, portraitW, 0, portraitW, portraitH);
                    break;
                case 3:
                    drawImageClipped(graphics, pageImage, rightX, topY, portraitW, portraitH, portraitW, portraitH);
                    break;
                default:
                    break;
            }
        }
        drawFrame(graphics, panelX, panelY, panelWidth, panelHeight, true);
        drawTextLines(graphics);
    }

    /**
     * Builds a map from mapParams, always reseeding random first so the same parameters give the
     * same map. In order: choose a sector path, lay roads along it, optionally cut a river with
     * bridges, break up straight corner edges, set road and river sprite variants, place towns,
     * villages with farmland, scenery, and both armies, then set gold and the score target.
     */
    private static void initBattleMap() {
        random.setSeed(mapParams[22]);

        mapWidth = mapParams[0];
        mapHeight = mapParams[1];
        terrain = new byte[mapWidth][mapHeight];
        cellFlags = new byte[mapWidth][mapHeight];
        unitAt = new byte[mapWidth][mapHeight];

        for (int col = 0; col < mapWidth; col++) {
            for (int row = 0; row < mapHeight; row++) {
                terrain[col][row] = 0;
                cellFlags[col][row] = 0;
                unitAt[col][row] = -1;
            }
        }

        units = new short[64][9];
        for (int i = 0; i < 64; i++) {
            units[i][2] = -1;
        }

        unitCounts = new int[2];
        unitCounts[0] = 0;
        unitCounts[1] = 0;

        // Hero ranks survive between story levels. They are created at rank 1 only when no battle
        // data exists, for example after releaseBattleData or at first launch.
        if (rankExp == null) {
            rankExp = new short[4][2];
            for (int i = 0; i < 4; i++) {
                rankExp[i][0] = 1;
                rankExp[i][1] = 0;
            }
        }

        // The map is split into 3x3 sectors. On a 9x9 map each sector is 3 tiles, and sector (1,2)
        // has its centre tile at (3*1+1, 3*2+1) = (4,7).
        int cellW = mapWidth / 3;
        int cellH = mapHeight / 3;
        // path lists the sectors in visiting order. Neighbouring entries always differ by one step
        // on one axis, so the road steps below are always unit steps.
        byte[][] path = buildPath(mapParams[2], mapParams[3], mapParams[4], mapParams[5], mapParams[6]);

        // roads along the path through the 3x3 sectors
        for (int seg = 0; seg < path.length - 1; seg++) {
            int startX = (cellW * path[seg][0]) + (cellW / 2);
            int startY = (cellH * path[seg][1]) + (cellH / 2);
            int endX = (cellW * path[seg + 1][0]) + (cellW / 2);
            int endY = (cellH * path[seg + 1][1]) + (cellH / 2);
            // The first road is walked backwards from the second sector's centre until it leaves
            // the map, and the last one forwards from its start centre. This makes the road enter
            // and leave at the map edges in line with the first and last moves.
            if (seg == 0) {
                int px = endX;
                int py = endY;
                while (inBounds(px, py)) {
                    terrain[px][py] = 1;
                    px -= path[seg + 1][0] - path[seg][0];
                    py -= path[seg + 1][1] - path[seg][1];
                }
            } else if (seg == path.length - 2) {
                int px = startX;
                int py = startY;
                while (inBounds(px, py)) {
                    terrain[px][py] = 1;
                    px += path[seg + 1][0] - path[seg][0];
                    py += path[seg + 1][1] - path[seg][1];
                }
            } else {
                int px = startX;
                int py = startY;
                // Middle segments run from one sector centre to the next. The next segment paints
                // the end tile as its start.
                while (!(px == endX && py == endY)) {
                    terrain[px][py] = 1;
                    px += path[seg + 1][0] - path[seg][0];
                    py += path[seg + 1][1] - path[seg][1];
                }
            }
        }
        // river with bridges where it crosses the road
        if (mapParams[7] == 1) {
            // The river crosses the middle of the path. If that segment is horizontal (same sector
            // row), the river runs along a column near the centre column, shifted one tile toward
            // the segment's side. For example, on a 9x9 map midX is 4, and it becomes 3 when the
            // segment joins sector columns 0 and 1.
            if (path[(path.length / 2)][1] == path[(path.length / 2) + 1][1]) {
                int midX = cellW + (cellW / 2);
                if (path[(path.length / 2)][0] + path[(path.length / 2) + 1][0] == 1) {
                    midX--;
                } else {
                    midX++;
                }
                for (int row = 0; row < mapHeight; row++) {
                    // A road tile next to the river column is pushed one tile outward, and the
                    // freed tile takes the river column's own terrain. Only a road that crosses
                    // the river therefore stays connected across it.
                    if (terrain[midX - 1][row] == 1) {
                        terrain[midX - 2][row] = 1;
                        terrain[midX - 1][row] = terrain[midX][row];
                    }
                    if (terrain[midX + 1][row] == 1) {
                        terrain[midX + 2][row] = 1;
                        terrain[midX + 1][row] = terrain[midX][row];
                    }
                    // Land under the river becomes water (2). A road under it becomes a bridge
                    // (3), whose flag chooses the bridge sprite for this river orientation.
                    if (terrain[midX][row] == 0) {
                        terrain[midX][row] = 2;
                    } else {
                        terrain[midX][row] = 3;
                        cellFlags[midX][row] = 0;
                    }
                }
            } else {
                int midY = cellH + (cellH / 2);
                if (path[(path.length / 2)][1] + path[(path.length / 2) + 1][1] == 1) {
                    midY--;
                } else {
                    midY++;
                }
                for (int col = 0; col < mapWidth; col++) {
                    if (terrain[col][midY - 1] == 1) {
                        terrain[col][midY - 2] = 1;
                        terrain[col][midY - 1] = terrain[col][midY];
                    }
                    if (terrain[col][midY + 1] == 1) {
                        terrain[col][midY + 2] = 1;
                        terrain[col][midY + 1] = terrain[col][midY];
                    }
                    if (terrain[col][midY] == 0) {
                        terrain[col][midY] = 2;
                    } else {
                        terrain[col][midY] = 3;
                        cellFlags[col][midY] = 1;
                    }
                }
            }
        }
        // Applied from each corner of the map, after the roads and river and before the sprite
        // variants are computed.
        clearMatchedLines(0, 0);
        clearMatchedLines(0, mapHeight - 1);
        clearMatchedLines(mapWidth - 1, 0);
        clearMatchedLines(mapWidth - 1, mapHeight - 1);
        // tile variant of roads and rivers from their open neighbours
        for (int col = 0; col < mapWidth; col++) {
            for (int row = 0; row < mapHeight; row++) {
                if (terrain[col][row] == 1 || terrain[col][row] == 2) {
                    int mask = 0;
                    for (int d = 0; d < 4; d++) {
                        // Bits go in up, down, left, right order, from high to low. For example,
                        // land above and below gives 8 + 4 = 12, then 12 % 5 = 2, stored as 3.
                        // Land to the left and right gives 3, stored as 4. Mask 5 (down and right)
                        // is kept as 5, and no land neighbours gives 1.
                        mask <<= 1;
                        int nx = col + directions[d][0];
                        int ny = row + directions[d][1];
                        if (inBounds(nx, ny) && terrain[nx][ny] == 0) {
                            mask |= 1;
                        }
                    }
                    if (mask != 5) {
                        mask %= 5;
                    }
                    cellFlags[col][row] = (byte) (mask + 1);
                }
            }
        }

        // towns
        for (int seg = 0; seg < path.length; seg++) {
            int owner = -1;
            if (seg < mapParams[10]) {
                owner = 1;
            } else if (seg >= path.length - mapParams[11]) {
                owner = 2;
            } else {
                int mid = (path.length - mapParams[12]) / 2;
                if (seg >= mid && seg < mid + mapParams[12]) {
                    owner = 0;
                }
            }
            if (owner != -1) {
                int bestCol = 0;
                int bestRow = 0;
                int bestScore = -9999;
                for (int col = cellW * path[seg][0]; col < cellW * (path[seg][0] + 1); col++) {
                    for (int row = cellH * path[seg][1]; row < cellH * (path[seg][1] + 1); row++) {
                        // Only open land inside the sector can hold a town. The score favours
                        // tiles next to roads and avoids rivers, other towns and the map edge, so
                        // each of those neighbours costs 10 or 90. Only a strictly higher score
                        // replaces the best tile, so ties keep the first tile in column-major
                        // order.
                        if (terrain[col][row] == 0) {
                            int score = 0;
                            for (int d = 0; d < 4; d++) {
                                int nx = col + directions[d][0];
                                int ny = row + directions[d][1];
                                if (inBounds(nx, ny)) {
                                    switch (terrain[nx][ny]) {
                                        case 1:
                                            score += 20;
                                            break;
                                        case 2:
                                            score -= 10;
                                            break;
                                        case 4:
                                            score -= 90;
                                            break;
                                        default:
                                            break;
                                    }
                                } else {
                                    score -= 90;
                                }
                            }
                            if (score > bestScore) {
                                bestCol = col;
                                bestRow = row;
                                bestScore = score;
                            }
                        }
                    }
                }
                terrain[bestCol][bestRow] = 4;
                cellFlags[bestCol][bestRow] = (byte) owner;
            }
        }

        // villages, each with a farmland next to it
        for (int seg = 0; seg < path.length; seg++) {
            int owner = -1;
            if (seg < mapParams[13]) {
                owner = 1;
            } else if (seg >= path.length - mapParams[14]) {
                owner = 2;
            } else {
                int mid = (path.length - mapParams[15]) / 2;
                if (seg >= mid && seg < mid + mapParams[15]) {
                    owner = 0;
                }
            }
            if (owner != -1) {
                int bestCol = 0;
                int bestRow = 0;
                int bestScore = -9999;
                for (int col = cellW * path[seg][0]; col < cellW * (path[seg][0] + 1); col++) {
                    for (int row = cellH * path[seg][1]; row < cellH * (path[seg][1] + 1); row++) {
                        if (terrain[col][row] == 0) {
                            int score = 0;
                            for (int d = 0; d < 4; d++) {
                                int nx = col + directions[d][0];
                                int ny = row + directions[d][1];
                                if (inBounds(nx, ny)) {
                                    switch (terrain[nx][ny]) {
                                        case 0:
                                            score += 10;
                                            break;
                                        case 1:
                                            score -= 10;
                                            break;
                                        case 2:
                                            score -= 20;
                                            break;
                                        case 4:
                                        case 5:
                                        case 8:
                                            score -= 90;
                                            break;
                                        default:
                                            break;
                                    }
                                } else {
                                    score -= 90;
                                }
                            }
                            if (score > bestScore) {
                                bestCol = col;
                                bestRow = row;
                                bestScore = score;
                            }
                        }
                    }
                }
                terrain[bestCol][bestRow] = 5;
                cellFlags[bestCol][bestRow] = (byte) owner;
                int farmCol = 0;
                int farmRow = 0;
                int farmScore = -9999;
                for (int d = 0; d < 4; d++) {
                    int nx = bestCol + directions[d][0];
                    int ny = bestRow + directions[d][1];
                    if (inBounds(nx, ny) && terrain[nx][ny] == 0) {
                        int score = 0;
                        for (int e = 0; e < 4; e++) {
                            int mx = nx + directions[e][0];
                            int my = ny + directions[e][1];
                            if (inBounds(mx, my)) {
                                switch (terrain[mx][my]) {
                                    case 0:
                                        score += 20;
                                        break;
                                    case 1:
                                        score -= 10;
                                        break;
                                    case 4:
                                        score -= 30;
                                        break;
                                    case 5:
                                        score -= 90;
                                        break;
                                    case 8:
                                        score -= 20;
                                        break;
                                    default:
                                        break;
                                }
                            }
                        }
                        // Uses >= here, unlike the other searches, so among equally scored
                        // neighbours the last direction checked (right, then left, then down, then
                        // up) wins.
                        if (score >= farmScore) {
                            farmCol = nx;
                            farmRow = ny;
                            farmScore = score;
                        }
                    }
                }
                terrain[farmCol][farmRow] = 8;
            }
        }
        // mountains and forests on the remaining land
        for (int col = 0; col < mapWidth; col++) {
            for (int row = 0; row < mapHeight; row++) {
                if (terrain[col][row] == 0 && cellFlags[col][row] == 0) {
                    int mountainWeight = mapParams[8] + randomInt(9);
                    int forestWeight = mapParams[9] + randomInt(9);
                    for (int d = 0; d < 4; d++) {
                        int nx = col + directions[d][0];
                        int ny = row + directions[d][1];
                        if (inBounds(nx, ny)) {
                            switch (terrain[nx][ny]) {
                                case 1:
                                case 2:
                                    mountainWeight++;
                                    forestWeight++;
                                    break;
                                case 4:
                                    mountainWeight--;
                                    break;
                                case 6:
                                    mountainWeight++;
                                    break;
                                case 7:
                                    forestWeight++;
                                    break;
                                default:
                                    break;
                            }
                        } else {
                            // Off-map neighbours favour terrain 6, so it gathers along the edges.
                            mountainWeight++;
                        }
                    }
                    if (mountainWeight >= forestWeight) {
                        if (mountainWeight > 12) {
                            terrain[col][row] = 6;
                        }
                    } else {
                        if (forestWeight > 12) {
                            terrain[col][row] = 7;
                        }
                    }
                }
            }
        }

        // starting units of both sides
        for (int k = 0; k < 2; k++) {
            int[] slots = null;
            // mapParams[16 + k] chooses heroes for side k: 1 adds the first hero, 2 the second and
            // 3 both. 0 adds none. The remaining mapParams[18 + k] slots are random regular troops
            // of kind 2 or 3. Each slot value becomes unit type slot * 2 + k, so side 1 always
            // gets the odd types.
            switch (mapParams[16 + k]) {
                case 0:
                    slots = new int[mapParams[18 + k]];
                    break;
                case 1:
                    slots = new int[mapParams[18 + k] + 1];
                    slots[0] = 0;
                    break;
                case 2:
                    slots = new int[mapParams[18 + k] + 1];
                    slots[0] = 1;
                    break;
                case 3:
                    slots = new int[mapParams[18 + k] + 2];
                    slots[0] = 0;
                    slots[1] = 1;
                    break;
                default:
                    break;
            }
            for (int i = slots.length - mapParams[18 + k]; i < slots.length; i++) {
                slots[i] = randomInt(2) + 2;
            }

            // The first half of the slots go in the side's end sector of the path, and later slots
            // in the next sector inward. For example, 4 slots put i = 0, 1 and 2 at the end and i
            // = 3 one sector in. Side 0 uses the start of the path and side 1 its end.
            for (int i = 0; i < slots.length; i++) {
                int segIndex;
                if (k == 0) {
                    if (i > (slots.length / 2)) {
                        segIndex = 1;
                    } else {
                        segIndex = 0;
                    }
                } else {
                    if (i > (slots.length / 2)) {
                        segIndex = path.length - 2;
                    } else {
                        segIndex = path.length - 1;
                    }
                }
                int bestCol = 0;
                int bestRow = 0;
                int bestScore = -9999;
                for (int col = cellW * path[segIndex][0]; col < cellW * (path[segIndex][0] + 1); col++) {
                    for (int row = cellH * path[segIndex][1]; row < cellH * (path[segIndex][1] + 1); row++) {
                        // The score favours towns and villages and tiles beside them or beside
                        // units already placed, and avoids water and farmland. This groups an army
                        // around its strongholds.
                        if (unitAt[col][row] == -1) {
                            int score = 0;
                            switch (terrain[col][row]) {
                                case 2:
                                    score -= 90;
                                    break;
                                case 4:
                                    score += 60;
                                    break;
                                case 5:
                                    score += 30;
                                    break;
                                case 6:
                                    score -= 10;
                                    break;
                                case 8:
                                    score -= 20;
                                    break;
                                default:
                                    break;
                            }
                            for (int d = 0; d < 4; d++) {
                                int nx = col + directions[d][0];
                                int ny = row + directions[d][1];
                                if (inBounds(nx, ny)) {
                                    switch (terrain[nx][ny]) {
                                        case 2:
                                            score += 5;
                                            break;
                                        case 4:
                                        case 5:
                                            score += 10;
                                            break;
                                        case 6:
                                            score -= 10;
                                            break;
                                        case 7:
                                            score -= 5;
                                            break;
                                        default:
                                            break;
                                    }
                                    if (unitAt[nx][ny] != -1) {
                                        score += 5;
                                    }
                                }
                            }
                            if (score > bestScore) {
                                bestCol = col;
                                bestRow = row;
                                bestScore = score;
                            }
                        }
                    }
                }
                addUnit(slots[i] * 2 + k, bestCol, bestRow);
            }
        }
        gold = new int[2];
        gold[0] = mapParams[20];
        gold[1] = mapParams[21];
        battleStats = new int[4];
        battleStats[0] = 1;
        battleStats[1] = 0;
        battleStats[2] = 0;
        // The standard number of half-turns, used by computeScore. It is the tile count of one
        // sector plus 6 per opposing hero group ((set + 1) / 2 * 6, giving 0, 6, 6 or 12) plus the
        // opposing troop count. For example, for a 12x12 map with both enemy heroes and 2 troops:
        // 16 + 12 + 2 = 30.
        int sectorTiles = (mapWidth / 3) * (mapHeight / 3);
        int standardTurns;
        if (side == 0) {
            standardTurns = sectorTiles + ((mapParams[17] + 1) / 2 * 6);
            standardTurns = standardTurns + mapParams[19];
        } else {
            standardTurns = sectorTiles + ((mapParams[16] + 1) / 2 * 6);
            standardTurns = standardTurns + mapParams[18];
        }
        battleStats[3] = standardTurns;
    }

    /**
     * Depth-first search over the 3x3 sector grid for simple paths from start to end that have
     * exactly maxLen sectors, which is the Manhattan distance plus 2 per bend plus 1. Each stack
     * entry holds a sector and the next direction to try (4 means all were tried). Up to six
     * results are kept, and one is returned at random once the search backtracks past the start.
     */
    private static byte[][] buildPath(int startX, int startY, int endX, int endY, int bends) {
        boolean[][] visited = new boolean[3][3];
        for (int x = 0; x < 3; x++) {
            for (int y = 0; y < 3; y++) {
                visited[x][y] = false;
            }
        }
        visited[startX][startY] = true;
        // For example, start (0,1), end (2,1) and 2 bends give 2 + 0 + 4 + 1 = 7 sectors, which is
        // a path with extra detours through the grid.
        int maxLen = Math.abs(startX - endX) + Math.abs(startY - endY) + (bends * 2) + 1;
        byte[][][] found = new byte[6][maxLen][2];
        byte[][] stack = new byte[maxLen][3];
        stack[0][0] = (byte) startX;
        stack[0][1] = (byte) startY;
        stack[0][2] = 0;
        int foundCount = 0;
        int depth = 0;
        while (true) {
            if (stack[depth][2] == 4) {
                if (depth == 0) {
                    return found[randomInt(foundCount)];
                }
                visited[stack[depth][0]][stack[depth][1]] = false;
                depth--;
                stack[depth][2]++;
            } else {
                byte dir = stack[depth][2];
                int nx = stack[depth][0] + directions[dir][0];
                int ny = stack[depth][1] + directions[dir][1];
                if (nx >= 0 && nx < 3 && ny >= 0 && ny < 3 && !visited[nx][ny]) {
                    // The end sector is accepted only as the last entry. Reaching it earlier just
                    // moves on to the next direction, so the path can never pass through the end
                    // sector.
                    if (nx == endX && ny == endY) {
                        if (depth == maxLen - 2) {
                            depth++;
                            stack[depth][0] = (byte) nx;
                            stack[depth][1] = (byte) ny;
                            for (int i = 0; i < maxLen; i++) {
                                found[foundCount][i][0] = stack[i][0];
                                found[foundCount][i][1] = stack[i][1];
                            }
                            foundCount++;
                            depth--;
                            // After storing a result the search pops both the end sector and its
                            // predecessor's current direction, then carries on with the next
                            // direction.
                            visited[stack[depth][0]][stack[depth][1]] = false;
                            depth--;
                            stack[depth][2]++;
                            continue;
                        }
                    } else if (depth < maxLen - 2) {
                        visited[nx][ny] = true;
                        depth++;
                        stack[depth][0] = (byte) nx;
                        stack[depth][1] = (byte) ny;
                        stack[depth][2] = 0;
                        continue;
                    }
                }
                stack[depth][2]++;
            }
        }
    }

    /**
     * Starting from a map corner, measures each straight run along a direction d up to and
     * including the first non-land tile, or to the edge. It then counts how many lines next to it,
     * stepping along another direction e, repeat that run exactly. At three or more identical
     * lines, the end tile's terrain is moved to the run's midpoint in the first half of those
     * lines, and the next line is filled from the midpoint to the end, breaking up a long uniform
     * edge strip.
     */
    private static void clearMatchedLines(int startX, int startY) {
        for (int d = 0; d < 4; d++) {
            // len includes the corner and the stopping tile. For example, land at steps 1 and a
            // road at step 2 gives len = 3, covering steps 0 to 2.
            int len = 1;
            int x = startX + directions[d][0];
            int y = startY + directions[d][1];
            while (inBounds(x, y)) {
                len++;
                if (terrain[x][y] != 0) {
                    break;
                }
                x += directions[d][0];
                y += directions[d][1];
            }
            if (len >= 3) {
                for (int e = 0; e < 4; e++) {
                    if (d != e) {
                        int matches = 1;
                        int ox = startX + directions[e][0];
                        int oy = startY + directions[e][1];
                        while (inBounds(ox, oy)) {
                            boolean same = true;
                            for (int k = 0; k < len; k++) {
                                int sx = directions[d][0] * k;
                                int sy = directions[d][1] * k;
                                if (terrain[startX + sx][startY + sy] != terrain[ox + sx][oy + sy]) {
                                    same = false;
                                    break;
                                }
                            }
                            if (!same) {
                                break;
                            }
                            matches++;
                            ox += directions[e][0];
                            oy += directions[e][1];
                        }
                        if (matches >= 3) {
                            int midX = startX + (directions[d][0] * (len / 2));
                            int midY = startY + (directions[d][1] * (len / 2));
                            int endX = startX + (directions[d][0] * (len - 1));
                            int endY = startY + (directions[d][1] * (len - 1));
                            for (int k = 0; k < matches / 2; k++) {
                                terrain[midX][midY] = terrain[endX][endY];
                                terrain[endX][endY] = 0;
                                midX += directions[e][0];
                                midY += directions[e][1];
                                endX += directions[e][0];
                                endY += directions[e][1];
                            }
                            while (midX != endX || midY != endY) {
                                terrain[midX][midY] = terrain[endX][endY];
                                midX += directions[d][0];
                                midY += directions[d][1];
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Battle screen set-up after the map exists, whether newly built or loaded. It allocates the
     * range grid, starts the map view at the top-left, keeps image groups 1-11 plus scene 0
     * decoded, and picks the AI side. aiSide is -1 in two-player games, so it never equals side.
     */
    private static void startBattle() {
        moveRange = new byte[mapWidth][mapHeight][4];
        cursorCol = 0;
        cursorRow = 0;
        mapViewport = newViewport(0, 0, screenWidth, screenHeight, 24 * mapWidth, 24 * mapHeight);
        clearImageFlags();
        markImagesUsed(1);
        markImagesUsed(2);
        markImagesUsed(3);
        markImagesUsed(4);
        markImagesUsed(5);
        markImagesUsed(6);
        markImagesUsed(7);
        markImagesUsed(8);
        markImagesUsed(9);
        markImagesUsed(10);
        markImagesUsed(11);
        loadSceneImages(0);
        if (vsMode == 0) {
            aiSide = 1 - side;
        } else {
            aiSide = -1;
        }
        leaderKilled = false;
        battleActive = true;
    }

    /**
     * Teardown for screen 99. It drops the battle arrays, including hero ranks, so the next battle
     * or a loaded save rebuilds them.
     */
    private static void releaseBattleData() {
        terrain = null;
        cellFlags = null;
        unitAt = null;
        moveRange = null;
        mapViewport = null;
        units = null;
        rankExp = null;
    }

    /**
     * Pass-through screens. The battle screen 60 starts the first turn, and 99 returns to the
     * title (the teardown for 99 frees the battle first).
     */
    private static void advanceAfterBattle() {
        if (screenId == 60) {
            setScreen(61);
        } else {
            setScreen(10);
        }
    }

    /**
     * Places a unit of the given type in the first free slot with full life and the type's base
     * stats. New units start with [8] = 0 so a recruit cannot act on the turn it is bought. When
     * all 64 slots are used, nothing happens.
     */
    private static void addUnit(int type, int col, int row) {
        byte slot;
        for (slot = 0; slot < 64 && units[slot][2] != -1; slot++) {
        }
        if (slot < 64) {
            units[slot][0] = (short) col;
            units[slot][1] = (short) row;
            units[slot][2] = (short) type;
            units[slot][3] = (short) unitTypes[type][1];
            units[slot][4] = (short) unitTypes[type][1];
            units[slot][5] = (short) unitTypes[type][2];
            units[slot][6] = (short) unitTypes[type][3];
            units[slot][7] = 0;
            units[slot][8] = 0;
            // Heroes gain rank bonuses. For example, rank 3 adds 5 * 3 / 2 = 7 attack and 3 * 3 /
            // 2 = 4 defence.
            if (type < 4) {
                short rank = rankExp[type][0];
                units[slot][5] += 5 * rank / 2;
                units[slot][6] += 3 * rank / 2;
            }
            unitAt[col][row] = slot;
            unitCounts[type % 2]++;
        }
    }

    /**
     * Frees the slot and the tile, updates the side count, and records story and score events.
     */
    private static void removeUnitAt(int col, int row) {
        byte slot = unitAt[col][row];
        short type = units[slot][2];
        unitAt[col][row] = -1;
        units[slot][2] = -1;
        // In story mode the player is side 1 for levels 0-5 and side 0 from level 6. Losing any
        // hero of the player's own parity ends the battle through leaderKilled.
        if (gameMode == 0 && type < 4) {
            if (progress[2] < 6) {
                if (type % 2 == 1) {
                    leaderKilled = true;
                }
            } else if (type % 2 == 0) {
                leaderKilled = true;
            }
        }
        // Only games against the AI keep score. A unit removed from the AI's side counts as a
        // kill, and any other as a loss.
        if (vsMode == 0) {
            if (type % 2 == aiSide) {
                battleStats[1]++;
            } else {
                battleStats[2]++;
            }
        }
        unitCounts[type % 2]--;
    }

    /**
     * Ownership relative to the side now acting, not to the human player. During the AI's turn,
     * the human's units are the enemies.
     */
    private static boolean isEnemyUnit(int slot) {
        return units[slot][2] % 2 != side;
    }

    private static boolean inBounds(int col, int row) {
        return col >= 0 && col < mapWidth && row >= 0 && row < mapHeight;
    }

    /**
     * Gives a value from 0 to bound - 1 from the shared generator, so map generation stays
     * repeatable after random is reseeded.
     */
    private static int randomInt(int bound) {
        return Math.abs(random.nextInt()) % bound;
    }

    /**
     * Draws terrain, range overlays and units for every tile within 12 px of the screen. Tile
     * centres sit at 24 * index + 12 plus the camera. Without needsRedraw, only tiles that change
     * are repainted. On even ticks these are the cursor tile, occupied tiles and tiles above a
     * movement-class-1 unit. Every tick they are owned empty towns and villages, and tiles below
     * an owned town or village that hold a class-1 unit.
     */
    private static void drawMap(Graphics graphics) {
        int startX = 12 + cameraX;
        for (int col = 0; col < mapWidth; col++) {
            if (startX >= -12 && startX < screenWidth + 12) {
                int startY = 12 + cameraY;
                for (int row = 0; row < mapHeight; row++) {
                    if (startY >= -12 && startY < screenHeight + 12) {
                        boolean draw = needsRedraw;
                        if (!draw) {
                            if (frameTick % 2 == 0) {
                                if (col == cursorCol && row == cursorRow) {
                                    draw = true;
                                }
                                if (unitAt[col][row] != -1) {
                                    draw = true;
                                }
                                byte belowUnit;
                                short belowType;
                                if (row < mapHeight - 1 && (belowUnit = unitAt[col][row + 1]) != -1
                                        && (belowType = units[belowUnit][2]) != -1 && unitTypes[belowType][0] == 1) {
                                    draw = true;
                                }
                            }
                            if ((terrain[col][row] == 4 || terrain[col][row] == 5) && cellFlags[col][row] > 0
                                    && unitAt[col][row] == -1) {
                                draw = true;
                            }
                            byte aboveUnit;
                            short aboveType;
                            if (row > 0 && (terrain[col][row - 1] == 4 || terrain[col][row - 1] == 5)
                                    && cellFlags[col][row - 1] > 0 && (aboveUnit = unitAt[col][row]) != -1
                                    && (aboveType = units[aboveUnit][2]) != -1 && unitTypes[aboveType][0] == 1) {
                                draw = true;
                            }
                        }
                        if (draw) {
                            drawSprite(graphics, terrain[col][row], cellFlags[col][row], frameTick, startX, startY);
                            // Screen 72 tints the range grid by action (move, attack, or support)
                            // and screen 76 tints the recruit placement tiles. Both read
                            // moveRange, so it must hold the matching range when those screens
                            // paint.
                            if (screenId == 72 && moveRange[col][row][0] >= 0) {
                                int tileKind;
                                switch (actionType) {
                                    case 0:
                                        tileKind = 0;
                                        break;
                                    case 1:
                                        tileKind = 1;
                                        break;
                                    default:
                                        tileKind = 2;
                                        break;
                                }
                                drawTileFrame(graphics, 5, tileKind, startX, startY);
                            }
                            if (screenId == 76 && moveRange[col][row][0] >= 0) {
                                drawTileFrame(graphics, 5, 0, startX, startY);
                            }
                            short occupantType;
                            if (unitAt[col][row] != -1 && (occupantType = units[unitAt[col][row]][2]) != -1) {
                                // Unit sprites are animation type + 9 and advance at half the
                                // terrain rate. Units that have already acted get the tile-group 8
                                // overlay.
                                drawSprite(graphics, occupantType + 9, 0, frameTick / 2, startX, startY);
                                if (units[unitAt[col][row]][8] == 0) {
                                    drawTileFrame(graphics, 8, 0, startX, startY);
                                }
                            }
                        }
                    }
                    startY += 24;
                }
            }
            startX += 24;
        }
    }

    /**
     * Starts a side's turn. It refreshes every unit, counts down this side's defend and assist
     * buffs by one toward zero, and collects income: 50 per owned town, plus 20 per owned village
     * whose adjacent farmland is unoccupied. A continued save skips all of this once, because that
     * turn was already set up before saving.
     */
    private static void beginTurn() {
        frameTick = 0;
        cursorCol = -1;
        cursorRow = -1;
        if (resumedGame) {
            return;
        }
        for (int i = 0; i < 64; i++) {
            if (units[i][2] != -1) {
                units[i][8] = 1;
                // Only the acting side's buffs tick down. A buff of 2 therefore lasts through two
                // of its owner's turns.
                if (!isEnemyUnit(i) && units[i][7] != 0) {
                    if (units[i][7] > 0) {
                        units[i][7]--;
                    } else {
                        units[i][7]++;
                    }
                }
            }
        }
        for (int col = 0; col < mapWidth; col++) {
            for (int row = 0; row < mapHeight; row++) {
                if (terrain[col][row] == 4 && cellFlags[col][row] == side + 1) {
                    gold[side] += 50;
                }
                if (terrain[col][row] == 5 && cellFlags[col][row] == side + 1) {
                    for (int d = 0; d < 4; d++) {
                        int nx = col + directions[d][0];
                        int ny = row + directions[d][1];
                        if (inBounds(nx, ny) && terrain[nx][ny] == 8) {
                            if (unitAt[nx][ny] == -1) {
                                gold[side] += 20;
                            }
                            // Only the first farmland found around a village is checked. An
                            // occupied farmland gives nothing.
                            break;
                        }
                    }
                }
            }
        }
        battleStats[0]++;
        showSoftIcons(-1, -1);
    }

    /**
     * Runs the start-of-turn sequence. First comes a banner while cursorCol is -1, lasting 16
     * ticks when a new round begins (the count is even) and 8 otherwise. Then the cursor visits
     * each of this side's damaged units standing on its own towns and villages in column-major
     * order, healing each for a few ticks, and finally it hands over to the map cursor.
     */
    private static void tickTurnStart() {
        if (cursorCol == -1) {
            frameTick++;
            if ((frameTick >= 8 && battleStats[0] % 2 == 1) || frameTick >= 16) {
                if (resumedGame) {
                    resumedGame = false;
                    setScreen(71);
                    return;
                }
                cursorCol = 0;
            }
        }
        if (cursorCol != -1) {
            frameTick++;
            if (frameTick >= 8) {
                // Searching starts at the tile after the last healed one. Starting from the -1 row
                // set in beginTurn, it begins at (0, 0).
                cursorRow++;
                boolean found = false;
                while (cursorCol < mapWidth) {
                    while (cursorRow < mapHeight) {
                        byte occupant = unitAt[cursorCol][cursorRow];
                        byte cell;
                        if (((cell = terrain[cursorCol][cursorRow]) == 4 || cell == 5) && cellFlags[cursorCol][cursorRow] == side + 1 && occupant != -1 && !isEnemyUnit(occupant) && units[occupant][4] < units[occupant][3]) {
                            found = true;
                            break;
                        }
                        cursorRow++;
                    }
                    if (found) {
                        centerOnCursor();
                        break;
                    }
                    cursorCol++;
                    cursorRow = 0;
                }
                if (found) {
                    frameTick = 0;
                } else {
                    setScreen(71);
                }
            } else {
                // towns heal three times, villages twice
                int cell = terrain[cursorCol][cursorRow] - 4;
                // cell is 0 for a town and 1 for a village, so healing runs on ticks 1-3 or 1-2,
                // adding 10 each time and capped at max life. A town unit at 40 of 70 therefore
                // ends at 70, and a village unit ends at 60.
                if (frameTick >= 1 && frameTick <= 3 - cell) {
                    byte occupant = unitAt[cursorCol][cursorRow];
                    units[occupant][4] += 10;
                    if (units[occupant][4] > units[occupant][3]) {
                        units[occupant][4] = units[occupant][3];
                    }
                }
            }
        }
        needsRepaint = true;
    }

    private static void drawTurnBanner(Graphics graphics) {
        drawMap(graphics);
        if (cursorCol == -1) {
            String label;
            // Even counts begin a new round, so the first 8 ticks show the round number (count /
            // 2), followed by the acting side's label.
            if (battleStats[0] % 2 == 0 && frameTick < 8) {
                label = "\u7b2c " + (battleStats[0] / 2) + " \u56de\u5408";
            } else if (side == 0) {
                label = "\u79e6\u519b\u884c\u52a8";
            } else {
                label = "\u9f50\u519b\u884c\u52a8";
            }
            drawTextBox(graphics, label);
        } else {
            drawCursor(graphics);
            drawUnitHealthBar(graphics, unitAt[cursorCol][cursorRow]);
        }
    }

    private static void centerOnCursor() {
        centerViewport(24 * cursorCol + 12, 24 * cursorRow + 12);
    }

    /**
     * Centres a one-line framed box on the screen, sized to the text plus 10 px padding on every
     * side.
     */
    private static void drawTextBox(Graphics graphics, String text) {
        int boxW = font.stringWidth(text) + 20;
        int boxH = fontHeight + 20;
        int boxX = (screenWidth - boxW) / 2;
        int boxY = (screenHeight - boxH) / 2;
        drawFrame(graphics, boxX, boxY, boxW, boxH, true);
        graphics.setColor(0xffffff);
        graphics.drawString(text, boxX + 10, boxY + 10, 20);
    }

    /**
     * The cursor animates at half the tick rate using tile group 4.
     */
    private static void drawCursor(Graphics graphics) {
        int x = 24 * cursorCol + 12 + cameraX;
        int y = 24 * cursorRow + 12 + cameraY;
        drawTileFrame(graphics, 4, frameTick / 2, x, y);
    }

    /**
     * Builds either the game menu (screen 62) or the unit action menu shown after a move (63).
     * Action items follow the flags that tickUnitMove computed, and the last item is never
     * disabled, so the selection always has somewhere to stop.
     */
    private static void initUnitMenu() {
        if (screenId == 62) {
            menuItems = new String[5];
            menuItems[0] = "\u56de\u5408\u7ed3\u675f";
            menuItems[1] = "\u5175\u79cd\u4fe1\u606f";
            menuItems[2] = "\u5730\u56fe\u4fe1\u606f";
            menuItems[3] = "\u6e38\u620f\u9009\u9879";
            menuItems[4] = "\u4fdd\u5b58\u9000\u51fa";
        } else {
            menuItems = new String[7];
            menuItems[0] = "\u653b\u51fb";
            menuItems[1] = "\u534f\u9632";
            menuItems[2] = "\u534f\u653b";
            menuItems[3] = "\u6062\u590d";
            menuItems[4] = "\u5360\u9886";
            menuItems[5] = "\u62db\u52df";
            menuItems[6] = "\u4f11\u606f";
        }
        int length = menuItems.length;
        menuEnabled = new boolean[length];
        menuItemHeights = new int[length];
        for (int i = 0; i < length; i++) {
            menuEnabled[i] = true;
            menuItemHeights[i] = menuItemHeight + 1;
        }
        if (screenId == 62) {
            // Unit info needs a unit under the cursor.
            if (unitAt[cursorCol][cursorRow] == -1) {
                menuEnabled[1] = false;
            }
        } else {
            menuEnabled[0] = canAttack;
            menuEnabled[1] = canDefend;
            menuEnabled[2] = canAssist;
            menuEnabled[3] = canHeal;
            menuEnabled[4] = canOccupy;
            menuEnabled[5] = canRecruit;
        }
        initMenuLayout(6, 6, screenWidth - 12, screenHeight - 12);
        showSoftIcons(0, 1);
    }

    /**
     * Confirm and back both restore the map viewport first, because the menu had switched
     * currentViewport to itself. Up and down reuse the generic menu handling.
     */
    private static void handleUnitMenuInput() {
        switch (pressedAction) {
            case 1:
            case 7:
                setViewport(mapViewport);
                confirmUnitMenu();
                break;
            case 2:
                setViewport(mapViewport);
                if (screenId == 62) {
                    setScreen(71);
                } else {
                    // undo the move and go back to choosing a destination
                    unitAt[destCol][destRow] = -1;
                    unitAt[pickCol][pickRow] = movingUnit;
                    units[movingUnit][0] = pickCol;
                    units[movingUnit][1] = pickRow;
                    cursorCol = pickCol;
                    cursorRow = pickRow;
                    centerOnCursor();
                    computeMoveReachAt(cursorCol, cursorRow);
                    actionType = 0;
                    setScreen(72);
                }
                break;
            case 3:
            case 4:
                handleMenuInput();
                break;
            default:
                break;
        }
    }

    private static void drawUnitMenu(Graphics graphics) {
        setViewport(mapViewport);
        drawMap(graphics);
        drawMenu(graphics);
        needsRedraw = false;
    }

    /**
     * Game menu items: end the turn (switch sides and start the next turn), unit or terrain info,
     * options, or save and quit. Action menu items: attack, the three support actions, occupy,
     * recruit, or rest. All except recruit end by marking the unit done or by selecting a target
     * on screen 72.
     */
    private static void confirmUnitMenu() {
        byte occupant;
        if (screenId == 62) {
            switch (menuSelected) {
                case 0:
                    side = 1 - side;
                    setScreen(61);
                    break;
                case 1:
                    occupant = unitAt[cursorCol][cursorRow];
                    infoIndex = units[occupant][2] + 9;
                    message = describeUnit(occupant);
                    setScreen(64);
                    break;
                case 2:
                    infoIndex = terrain[cursorCol][cursorRow];
                    message = describeTerrain(infoIndex);
                    setScreen(64);
                    break;
                case 3:
                    setScreen(18);
                    break;
                case 4:
                    // Saving writes the whole battle into the story or versus record, sets that
                    // mode's save flag, and leaves through screen 99.
                    saveLevel();
                    if (gameMode == 0) {
                        progress[0] = 1;
                    } else {
                        progress[1] = 1;
                    }
                    saveProgress();
                    setScreen(99);
                    break;
                default:
                    break;
            }
        } else {
            switch (menuSelected) {
                case 0:
                    // The cursor jumps to the first target in range. The menu item was enabled
                    // only because at least one target existed.
                    int attackRange = unitTypes[units[activeUnit][2]][5];
                    selectFirstReachable(attackerCol, attackerRow, attackRange, true);
                    actionType = 1;
                    setScreen(72);
                    break;
                case 1:
                case 2:
                case 3:
                    // Support actions reach the four neighbouring tiles, or all eight once the
                    // hero is rank 6 or above. actionType becomes 2, 3 or 4 to match.
                    if (rankExp[units[activeUnit][2]][0] < 6) {
                        selectFirstReachable(attackerCol, attackerRow, 0, false);
                    } else {
                        selectFirstReachable(attackerCol, attackerRow, 1, false);
                    }
                    actionType = menuSelected + 1;
                    setScreen(72);
                    break;
                case 4:
                    // Occupying flips the tile to this side (flag side + 1) and ends the unit's
                    // turn at once.
                    cellFlags[attackerCol][attackerRow] = (byte) (side + 1);
                    units[activeUnit][8] = 0;
                    setScreen(71);
                    break;
                case 5:
                    setScreen(75);
                    break;
                case 6:
                    units[activeUnit][8] = 0;
                    setScreen(71);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * The info screen keeps a 36 px band at the top for the sprite, with the text panel below it.
     */
    private static void initInfoScreen() {
        panelX = 0;
        panelY = 36;
        panelWidth = screenWidth;
        panelHeight = screenHeight - panelY;
        initTextBox(message, panelX + 9, panelY + 9, panelWidth - 18, panelHeight - 18, 0xFFFFFF);
    }

    private static void handleInfoInput() {
        switch (pressedAction) {
            case 1:
            case 2:
            case 7:
                setViewport(mapViewport);
                setScreen(71);
                break;
            case 3:
            case 4:
                handleMessageInput();
                break;
            default:
                break;
        }
    }

    /**
     * Terrain sprites (index below 9) get a black 28 px backing square and sit 2 px higher than
     * unit sprites.
     */
    private static void drawInfoScreen(Graphics graphics) {
        graphics.setColor(0x225522);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        drawWindowFrame(graphics, 0, 0, screenWidth, panelY);
        if (infoIndex < 9) {
            graphics.setColor(0);
            graphics.fillRect((screenWidth - 28) / 2, 4, 28, 28);
            drawSprite(graphics, infoIndex, 0, 0, screenWidth / 2, 18);
        } else {
            drawSprite(graphics, infoIndex, 0, 0, screenWidth / 2, 20);
        }
        drawFrame(graphics, panelX, panelY, panelWidth, panelHeight, true);
        drawTextLines(graphics);
    }

    /**
     * Builds the unit info text with '/' as line breaks: rank and experience for heroes, then
     * life, attack and defence, then the hero's description.
     */
    private static String describeUnit(int slot) {
        String text = "";
        if (units[slot][2] < 4) {
            short hero = units[slot][2];
            text = text + "\u7ea7\u522b\uff1a" + rankExp[hero][0];
            text = text + "/\u7ecf\u9a8c\uff1a" + rankExp[hero][1];
        }
        text = text + "/\u751f\u547d\uff1a" + units[slot][4];
        text = text + "/\u653b\u51fb\uff1a" + units[slot][5];
        text = text + "/\u9632\u5fa1\uff1a" + units[slot][6];
        if (units[slot][2] < 4) {
            text = text + heroDescs[units[slot][2]];
        }
        return text;
    }

    private static String describeTerrain(int kind) {
        String text = terrainNames[kind];
        text = text + "//\u51cf\u5c11\u4f24\u5bb3\uff1a" + terrainStats[kind][1];
        text = text + terrainDescs[kind];
        return text;
    }

    /**
     * Draws an inset panel with a 2 px bevel from drawPanelBox, a 16 px tile pattern from group 6
     * frame 4 clipped to its inside, and group 6 frames 0-3 on the corners.
     */
    private static void drawWindowFrame(Graphics graphics, int x, int y, int width, int height) {
        x += 2;
        y += 2;
        width -= 4;
        height -= 4;
        drawPanelBox(graphics, x, y, width, height);
        graphics.setClip(x, y, width, height);
        int tileX = x;
        for (int tx = 0; tx <= width / 16; tx++) {
            int tileY = y;
            for (int ty = 0; ty <= height / 16; ty++) {
                drawTileFrame(graphics, 6, 4, tileX, tileY);
                tileY += 16;
            }
            tileX += 16;
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
        drawTileFrame(graphics, 6, 0, x, y);
        drawTileFrame(graphics, 6, 1, x, y + height);
        drawTileFrame(graphics, 6, 2, x + width, y);
        drawTileFrame(graphics, 6, 3, x + width, y + height);
    }

    /**
     * Fills the rectangle and draws a black outer line and a light inner line just outside each
     * edge, so callers must leave 2 px around it.
     */
    private static void drawPanelBox(Graphics graphics, int x, int y, int width, int height) {
        graphics.setColor(0x666600);
        graphics.fillRect(x, y, width, height);
        graphics.setColor(0);
        graphics.drawLine(x, y - 2, x + width - 1, y - 2);
        graphics.drawLine(x, y + height + 1, x + width - 1, y + height + 1);
        graphics.drawLine(x - 2, y, x - 2, y + height - 1);
        graphics.drawLine(x + width + 1, y, x + width + 1, y + height - 1);
        graphics.setColor(0xFFFFAA);
        graphics.drawLine(x, y - 1, x + width - 1, y - 1);
        graphics.drawLine(x, y + height, x + width - 1, y + height);
        graphics.drawLine(x - 1, y, x - 1, y + height - 1);
        graphics.drawLine(x + width, y, x + width, y + height - 1);
    }

    /**
     * On entering the map cursor (71), the cursor stays if it is on a ready unit of this side.
     * Otherwise it scans from the next tile in column-major order, wrapping around, for one. If
     * none is found the turn passes to the other side. For the AI, the whole next action is
     * planned here. Screens 71 and 72 also swap the soft keys.
     */
    private static void enterMapCursor() {
        if (screenId == 71) {
            boolean found = false;
            if (inBounds(cursorCol, cursorRow)) {
                byte occupant = unitAt[cursorCol][cursorRow];
                if (occupant != -1 && units[occupant][8] == 1 && !isEnemyUnit(occupant)) {
                    found = true;
                }
            } else {
                // After beginTurn the cursor is at -1. Resetting it to (0, 0) makes the scan start
                // at (0, 1) and end by checking (0, 0) last.
                cursorCol = cursorRow = 0;
            }
            if (!found) {
                int startCol = cursorCol;
                int startRow = cursorRow;
                do {
                    startRow++;
                    if (startRow >= mapHeight) {
                        startRow = 0;
                        startCol++;
                        if (startCol >= mapWidth) {
                            startCol = 0;
                        }
                    }
                    byte occupant = unitAt[startCol][startRow];
                    if (occupant != -1 && units[occupant][8] == 1 && !isEnemyUnit(occupant)) {
                        found = true;
                        cursorCol = startCol;
                        cursorRow = startRow;
                        break;
                    }
                } while (!(startCol == cursorCol && startRow == cursorRow));
            }
            if (!found) {
                side = 1 - side;
                setScreen(61);
                return;
            }

            // Hero type 2's reach pattern in the shared type table is updated from its current
            // rank before anything reads it, and widens at rank 6.
            if (rankExp[2][0] < 6) {
                unitTypes[2][5] = 3;
            } else {
                unitTypes[2][5] = 4;
            }
            if (side == aiSide) {
                planAiMove();
            }
        }
        centerOnCursor();
        frameTick = 0;
        showSoftIcons(-1, -1);
        swapSoftKeys(true);
    }

    private static void resetSoftKeys() {
        swapSoftKeys(false);
    }

    /**
     * Map cursor input. It is ignored during the AI's turn, since tickMapCursor drives it then. A
     * held arrow repeats by being copied into pressedAction. On screen 72 with a target action,
     * arrows jump between valid targets instead of stepping. Star and hash cycle backward and
     * forward through this side's ready units.
     */
    private static void handleMapInput() {
        if (side == aiSide) {
            return;
        }
        switch (heldAction) {
            case 3:
            case 4:
            case 5:
            case 6:
                pressedAction = heldAction;
                break;
            default:
                break;
        }

        switch (pressedAction) {
            case 1:
            case 2:
                // On screen 71 either soft key opens the game menu. On 72 it cancels: a move
                // returns to unit selection, and a target choice returns to the action menu.
                if (screenId == 71) {
                    setScreen(62);
                } else {
                    if (actionType == 0) {
                        setScreen(71);
                    } else {
                        setScreen(63);
                    }
                }
                break;
            case 3:
                if (screenId == 71 || actionType == 0) {
                    if (cursorRow > 0) {
                        cursorRow--;
                        needsRedraw = true;
                    }
                } else {
                    // Looks first for a target in the same column in the pressed direction, then
                    // in any column of the rows beyond. If nothing is found the cursor stays where
                    // it is.
                    for (int row = cursorRow - 1; row >= 0; row--) {
                        if (selectTargetAt(cursorCol, row)) {
                            return;
                        }
                    }
                    for (int row = cursorRow - 1; row >= 0; row--) {
                        for (int col = 0; col < mapWidth; col++) {
                            if (selectTargetAt(col, row)) {
                                return;
                            }
                        }
                    }
                }
                break;
            case 4:
                if (screenId == 71 || actionType == 0) {
                    if (cursorRow < mapHeight - 1) {
                        cursorRow++;
                        needsRedraw = true;
                    }
                } else {
                    for (int row = cursorRow + 1; row < mapHeight; row++) {
                        if (selectTargetAt(cursorCol, row)) {
                            return;
                        }
                    }
                    for (int row = cursorRow + 1; row < mapHeight; row++) {
                        for (int col = 0; col < mapWidth; col++) {
                            if (selectTargetAt(col, row)) {
                                return;
                            }
                        }
                    }
                }
                break;
            case 5:
                if (screenId == 71 || actionType == 0) {
                    if (cursorCol > 0) {
                        cursorCol--;
                        needsRedraw = true;
                    }
                } else {
                    for (int col = cursorCol - 1; col >= 0; col--) {
                        if (selectTargetAt(col, cursorRow)) {
                            return;
                        }
                    }
                    for (int col = cursorCol - 1; col >= 0; col--) {
                        for (int row = 0; row < mapHeight; row++) {
                            if (selectTargetAt(col, row)) {
                                return;
                            }
                        }
                    }
                }
                break;
            case 6:
                if (screenId == 71 || actionType == 0) {
                    if (cursorCol < mapWidth - 1) {
                        cursorCol++;
                        needsRedraw = true;
                    }
                } else {
                    for (int col = cursorCol + 1; col < mapWidth; col++) {
                        if (selectTargetAt(col, cursorRow)) {
                            return;
                        }
                    }
                    for (int col = cursorCol + 1; col < mapWidth; col++) {
                        for (int row = 0; row < mapHeight; row++) {
                            if (selectTargetAt(col, row)) {
                                return;
                            }
                        }
                    }
                }
                break;
            case 7:
                selectUnit();
                break;
            case 8: {
                byte occupant;
                // This loop has no other exit, so at least one ready unit of the acting side must
                // be on the map.
                do {
                    cursorRow--;
                    if (cursorRow < 0) {
                        cursorRow = mapHeight - 1;
                        cursorCol--;
                        if (cursorCol < 0) {
                            cursorCol = mapWidth - 1;
                        }
                    }
                } while ((occupant = unitAt[cursorCol][cursorRow]) == -1 || isEnemyUnit(occupant) || units[occupant][8] == 0);
                needsRedraw = true;
                break;
            }
            case 9: {
                byte occupant;
                do {
                    cursorRow++;
                    if (cursorRow >= mapHeight) {
                        cursorRow = 0;
                        cursorCol++;
                        if (cursorCol >= mapWidth) {
                            cursorCol = 0;
                        }
                    }
                } while ((occupant = unitAt[cursorCol][cursorRow]) == -1 || isEnemyUnit(occupant) || units[occupant][8] == 0);
                needsRedraw = true;
                break;
            }
            default:
                break;
        }
        // Any cursor move re-centres the view. needsRedraw is cleared only by the next full map
        // paint.
        if (needsRedraw) {
            centerOnCursor();
        }
    }

    /**
     * For the AI, each step waits 4 ticks so the player can follow it. First it shows the planned
     * move range on 72, with the cursor on the destination, then it runs the move or the action.
     * For a human it only cycles frameTick through 0-3 for the cursor animation.
     */
    private static void tickMapCursor() {
        frameTick++;
        if (side == aiSide) {
            if (frameTick >= 4) {
                if (screenId == 71) {
                    // The range is recomputed here because planning left moveRange holding its
                    // last attack scan.
                    computeMoveReachAt(pickCol, pickRow);
                    cursorCol = destCol;
                    cursorRow = destRow;
                    centerOnCursor();
                    actionType = 0;
                    setScreen(72);
                } else {
                    if (actionType == 0) {
                        setScreen(73);
                    } else {
                        setScreen(74);
                    }
                }
            }
        } else {
            if (frameTick >= 4) {
                frameTick = 0;
            }
        }
        needsRepaint = true;
    }

    /**
     * Draws the map and cursor, then two info boxes on the side of the screen away from the
     * cursor. At the bottom is the terrain name with its damage-reduction value. At the top is the
     * unit's life plus an arrow icon when a buff is active: frame 0 for defend (negative) and 1
     * for assist.
     */
    private static void drawMapScreen(Graphics graphics) {
        drawMap(graphics);
        drawCursor(graphics);
        int boxX;
        int boxY;
        String label = "\u9632 " + terrainStats[terrain[cursorCol][cursorRow]][1];
        int boxW = font.stringWidth(label) + 6;
        int boxH = (fontHeight * 2) + 3;
        if (cursorCol < mapWidth / 2) {
            boxX = screenWidth - boxW;
            boxY = screenHeight - boxH;
            drawPanelBox(graphics, boxX, boxY, boxW, boxH);
            drawTileFrame(graphics, 6, 0, boxX, boxY);
        } else {
            boxX = 0;
            boxY = screenHeight - boxH;
            drawPanelBox(graphics, 0, boxY, boxW, boxH);
            drawTileFrame(graphics, 6, 2, boxW, boxY);
        }
        graphics.setColor(0xffffff);
        graphics.drawString(label, boxX + 3, boxY + fontHeight + 2, 20);
        String terrainName = terrainNames[terrain[cursorCol][cursorRow]];
        graphics.drawString(terrainName, boxX + (boxW - font.stringWidth(terrainName)) / 2, boxY + 1, 20);
        byte occupant;
        if ((occupant = unitAt[cursorCol][cursorRow]) != -1) {
            String hpLabel = "\u547d " + units[occupant][4];
            int hpW = font.stringWidth(hpLabel) + 6;
            int hpH = fontHeight + 2;
            if (units[occupant][7] != 0) {
                hpW += 12;
            }
            int hpX;
            if (cursorCol < mapWidth / 2) {
                hpX = screenWidth - hpW;
                drawPanelBox(graphics, hpX, 0, hpW, hpH);
                drawTileFrame(graphics, 6, 1, hpX, hpH);
            } else {
                hpX = 0;
                drawPanelBox(graphics, 0, 0, hpW, hpH);
                drawTileFrame(graphics, 6, 3, hpW, hpH);
            }
            graphics.setColor(0xffffff);
            graphics.drawString(hpLabel, hpX + 3, 1, 20);
            if (units[occupant][7] != 0) {
                int arrowX = hpX + hpW - 7;
                int arrowY = hpH / 2;
                if (units[occupant][7] < 0) {
                    drawTileFrame(graphics, 10, 0, arrowX, arrowY);
                } else {
                    drawTileFrame(graphics, 10, 1, arrowX, arrowY);
                }
            }
        }
        needsRedraw = false;
    }

    /**
     * On 71, a ready unit of this side is picked and its move range shown. Any other tile opens
     * the game menu. On 72, only tiles inside the range respond: a move may end on an empty tile
     * or on the starting tile, and target actions go straight to screen 74.
     */
    private static void selectUnit() {
        byte occupant;
        if (screenId == 71) {
            if ((occupant = unitAt[cursorCol][cursorRow]) > -1 && units[occupant][8] == 1 && !isEnemyUnit(occupant)) {
                computeMoveReachAt(cursorCol, cursorRow);
                actionType = 0;
                pickCol = (byte) cursorCol;
                pickRow = (byte) cursorRow;
                setScreen(72);
            } else {
                setScreen(62);
            }
        } else if (moveRange[cursorCol][cursorRow][0] >= 0) {
            switch (actionType) {
                case 0:
                    if ((cursorCol != pickCol || cursorRow != pickRow) && unitAt[cursorCol][cursorRow] != -1) {
                        break;
                    }
                    destCol = (byte) cursorCol;
                    destRow = (byte) cursorRow;
                    setScreen(73);
                    break;
                case 1:
                case 2:
                case 3:
                case 4:
                    defenderCol = (byte) cursorCol;
                    defenderRow = (byte) cursorRow;
                    setScreen(74);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Moves the cursor to the tile if it is in range and holds the wanted kind of unit: an enemy
     * for attacks, a friend for support actions.
     */
    private static boolean selectTargetAt(int col, int row) {
        boolean found = false;
        if (moveRange[col][row][0] != -1) {
            byte occupant = unitAt[col][row];
            boolean wantEnemy = actionType == 1;
            if (occupant != -1 && isEnemyUnit(occupant) == wantEnemy) {
                cursorCol = col;
                cursorRow = row;
                centerOnCursor();
                needsRedraw = true;
                found = true;
            }
        }
        return found;
    }

    private static void computeMoveReachAt(int col, int row) {
        computeMoveReach(units[unitAt[col][row]][2], col, row);
    }

    // depth-first flood fill of the movement points left on each tile
    private static void computeMoveReach(int type, int startCol, int startRow) {
        for (int col = 0; col < mapWidth; col++) {
            for (int row = 0; row < mapHeight; row++) {
                moveRange[col][row][0] = -1;
            }
        }
        int col = startCol;
        int row = startRow;
        moveRange[col][row][0] = (byte) unitTypes[type][4];
        moveRange[col][row][1] = -1;
        moveRange[col][row][2] = -1;
        moveRange[col][row][3] = 0;
        while (true) {
            if (moveRange[col][row][3] == 4) {
                // Back at the start tile the parent is -1, so after all four directions are tried
                // the search ends.
                if (moveRange[col][row][1] != -1) {
                    if (moveRange[col][row][2] == -1) {
                        return;
                    }
                    byte parentCol = moveRange[col][row][1];
                    byte parentRow = moveRange[col][row][2];
                    col = parentCol;
                    row = parentRow;
                    moveRange[col][row][3]++;
                    continue;
                }
                return;
            }
            byte dir = moveRange[col][row][3];
            int nx = col + directions[dir][0];
            int ny = row + directions[dir][1];
            byte occupant;
            if (inBounds(nx, ny) && ((occupant = unitAt[nx][ny]) == -1 || !isEnemyUnit(occupant))) {
                int cost = terrainStats[terrain[nx][ny]][0];
                if (unitTypes[type][0] == 1) {
                    cost += terrainStats[terrain[nx][ny]][2];
                }
                if (unitTypes[type][0] == 2) {
                    cost += terrainStats[terrain[nx][ny]][3];
                }
                if ((terrain[nx][ny] == 4 || terrain[nx][ny] == 5) && cellFlags[nx][ny] != side + 1) {
                    cost += 10;
                }
                // A tile is entered again whenever a route leaves more points there, so each tile
                // ends with the best remainder and its route. A tile is reachable when the value
                // is 0 or more. For example, 6 points over tiles costing 2 leave 4, 2 and 0, and a
                // fourth tile would drop to -2 and is not entered.
                if (moveRange[col][row][0] - cost > moveRange[nx][ny][0]) {
                    moveRange[nx][ny][0] = (byte) (moveRange[col][row][0] - cost);
                    moveRange[nx][ny][1] = (byte) col;
                    moveRange[nx][ny][2] = (byte) row;
                    moveRange[nx][ny][3] = 0;
                    col = nx;
                    row = ny;
                    continue;
                }
            }
            moveRange[col][row][3]++;
        }
    }

    /**
     * Marks with value 1 the tiles covered by the reach pattern around a centre, which itself is
     * never marked. It reuses moveRange, so any move range computed before is lost.
     */
    private static void computeAttackReach(int centerCol, int centerRow, int pattern) {
        for (int col = 0; col < mapWidth; col++) {
            for (int row = 0; row < mapHeight; row++) {
                moveRange[col][row][0] = -1;
            }
        }
        for (int d = 0; d < 4; d++) {
            byte dx = directions[d][0];
            byte dy = directions[d][1];
            for (int k = 0; k < reachPatterns[pattern].length; k++) {
                int tx = 0;
                int ty = 0;
                switch (reachPatterns[pattern][k]) {
                    case 1:
                        tx = centerCol + (1 * dx);
                        ty = centerRow + (1 * dy);
                        break;
                    case 2:
                        tx = centerCol + (2 * dx);
                        ty = centerRow + (2 * dy);
                        break;
                    case 3:
                        tx = centerCol + (3 * dx);
                        ty = centerRow + (3 * dy);
                        break;
                    case 4:
                        // For code 4, up gives (+1,-1), down (-1,+1), left (-1,-1) and right
                        // (+1,+1), which are the four diagonals. Codes 5 and 6 turn the same way
                        // to give the eight knight-like offsets, so pattern 4 covers every tile at
                        // a Manhattan distance of 1 to 3.
                        if (dx == 0) {
                            tx = centerCol - dy;
                            ty = centerRow + dy;
                        } else {
                            tx = centerCol + dx;
                            ty = centerRow + dx;
                        }
                        break;
                    case 5:
                        if (dx == 0) {
                            tx = centerCol - (dy * 2);
                            ty = centerRow + dy;
                        } else {
                            tx = centerCol + (dx * 2);
                            ty = centerRow + dx;
                        }
                        break;
                    case 6:
                        if (dx == 0) {
                            tx = centerCol - dy;
                            ty = centerRow + (dy * 2);
                        } else {
                            tx = centerCol + dx;
                            ty = centerRow + (dx * 2);
                        }
                        break;
                    default:
                        break;
                }
                if (inBounds(tx, ty)) {
                    moveRange[tx][ty][0] = 1;
                }
            }
        }
    }

    /**
     * Computes the pattern and puts the cursor on the first suitable unit in column-major order.
     * The true/false result is what sets the action menu's enable flags.
     */
    private static boolean selectFirstReachable(int centerCol, int centerRow, int pattern, boolean wantEnemy) {
        computeAttackReach(centerCol, centerRow, pattern);
        for (int col = 0; col < mapWidth; col++) {
            for (int row = 0; row < mapHeight; row++) {
                byte occupant = unitAt[col][row];
                if (moveRange[col][row][0] > -1 && occupant != -1 && isEnemyUnit(occupant) == wantEnemy) {
                    cursorCol = col;
                    cursorRow = row;
                    centerOnCursor();
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Chooses the AI's unit and action. The unit is this side's ready unit whose life is furthest
     * from 50. Each reachable tile (including staying put) is then scored for moving, attacking,
     * capturing, supporting and recruiting. The highest total wins, and ties keep the option found
     * first.
     */
    private static void planAiMove() {
        int bestPick = -9999;
        for (byte col = 0; col < mapWidth; col++) {
            for (byte row = 0; row < mapHeight; row++) {
                byte candidate;
                int distance;
                if ((candidate = unitAt[col][row]) != -1 && !isEnemyUnit(candidate) && units[candidate][8] == 1
                        && (distance = Math.abs(units[candidate][4] - 50)) > bestPick) {
                    pickCol = col;
                    pickRow = row;
                    bestPick = distance;
                }
            }
        }
        byte actor = unitAt[pickCol][pickRow];
        short actorType = units[actor][2];
        // Healthy units value attacking and moving less than capturing and recruiting, and healthy
        // heroes value attacking even less. Weakened units value moving and attacking equally.
        if (units[actor][4] > 50) {
            moveScore = 100;
            attackScore = 500;
            supportScore = 300;
            captureScore = 900;
            recruitScore = 700;
            if (actorType < 4) {
                attackScore = 200;
            }
        } else {
            moveScore = 300;
            attackScore = 300;
            supportScore = 300;
            captureScore = 900;
            recruitScore = 700;
        }
        computeMoveReachAt(pickCol, pickRow);
        // Reachability is copied out because every computeAttackReach call below overwrites
        // moveRange.
        boolean[][] reachable = new boolean[mapWidth][mapHeight];
        for (int col = 0; col < mapWidth; col++) {
            for (int row = 0; row < mapHeight; row++) {
                reachable[col][row] = moveRange[col][row][0] >= 0 && unitAt[col][row] == -1;
            }
        }
        reachable[pickCol][pickRow] = true;
        short[][] tileValue = new short[mapWidth][mapHeight];
        for (int col = 0; col < mapWidth; col++) {
            for (int row = 0; row < mapHeight; row++) {
                if (terrain[col][row] == 4) {
                    tileValue[col][row] = 100;
                    if (actorType < 4) {
                        tileValue[col][row] = 200;
                    }
                } else if (terrain[col][row] == 5) {
                    tileValue[col][row] = 70;
                } else {
                    // Ordinary tiles are worth their damage-reduction value, read as a signed
                    // byte.
                    tileValue[col][row] = (short) (byte) terrainStats[terrain[col][row]][1];
                }
            }
        }
        for (int col = 0; col < mapWidth; col++) {
            for (int row = 0; row < mapHeight; row++) {
                byte other;
                if ((other = unitAt[col][row]) != -1) {
                    // Each unit changes the value of the 7x7 square around it by 20. An enemy
                    // lowers it when the actor has more than 20 less life. Otherwise an enemy
                    // raises it for regular troops. Friendly heroes raise it. Unowned towns and
                    // villages add 100 around them.
                    for (int tx = col - 3; tx <= col + 3; tx++) {
                        for (int ty = row - 3; ty <= row + 3; ty++) {
                            if (inBounds(tx, ty)) {
                                if (isEnemyUnit(other)) {
                                    if (units[actor][4] < units[other][4] - 20) {
                                        tileValue[tx][ty] -= 20;
                                    } else if (units[actor][2] >= 4) {
                                        tileValue[tx][ty] += 20;
                                    }
                                } else if (units[other][2] < 4) {
                                    tileValue[tx][ty] += 20;
                                }
                            }
                        }
                    }
                }
                if ((terrain[col][row] == 4 || terrain[col][row] == 5) && cellFlags[col][row] == 0) {
                    for (int tx = col - 3; tx <= col + 3; tx++) {
                        for (int ty = row - 3; ty <= row + 3; ty++) {
                            if (inBounds(tx, ty)) {
                                tileValue[tx][ty] += 100;
                            }
                        }
                    }
                }
            }
        }
        int bestScore = -9999;
        for (byte col = 0; col < mapWidth; col++) {
            for (byte row = 0; row < mapHeight; row++) {
                if (reachable[col][row]) {
                    int moveValue;
                    if ((moveValue = moveScore + tileValue[col][row]) > bestScore) {
                        aiAction = 0;
                        destCol = col;
                        destRow = row;
                        bestScore = moveValue;
                    }
                    computeAttackReach(col, row, unitTypes[actorType][5]);
                    for (byte tc = 0; tc < mapWidth; tc++) {
                        for (byte tr = 0; tr < mapHeight; tr++) {
                            byte target;
                            int attackValue;
                            // The attack score adds the damage the actor would deal at the
                            // target's terrain reduction, so stronger hits rank higher.
                            if (moveRange[tc][tr][0] > 0 && (target = unitAt[tc][tr]) != -1 && isEnemyUnit(target)
                                    && (attackValue = attackScore + tileValue[col][row] + computeDamage(actor, target, 100 - terrainStats[terrain[tc][tr]][1])) > bestScore) {
                                aiAction = 1;
                                destCol = col;
                                destRow = row;
                                defenderCol = tc;
                                defenderRow = tr;
                                bestScore = attackValue;
                            }
                        }
                    }
                    int captureValue;
                    if ((terrain[col][row] == 4 || terrain[col][row] == 5) && cellFlags[col][row] != side + 1
                            && (captureValue = captureScore + tileValue[col][row]) > bestScore) {
                        aiAction = 5;
                        destCol = col;
                        destRow = row;
                        bestScore = captureValue;
                    }
                    // Support and recruiting are for heroes only. Hero type 2 has no support
                    // action here.
                    if (actorType < 4) {
                        if (rankExp[actorType][0] < 6) {
                            computeAttackReach(col, row, 0);
                        } else {
                            computeAttackReach(col, row, 1);
                        }
                        for (byte tc = 0; tc < mapWidth; tc++) {
                            for (byte tr = 0; tr < mapHeight; tr++) {
                                byte ally;
                                int supportValue;
                                if (moveRange[tc][tr][0] > 0 && (ally = unitAt[tc][tr]) != -1 && ally != actor && !isEnemyUnit(ally)
                                        && (supportValue = supportScore + tileValue[col][row]) > bestScore) {
                                    boolean chosen = false;
                                    switch (actorType) {
                                        case 0:
                                            if (units[ally][7] == 0) {
                                                chosen = true;
                                                aiAction = 2;
                                            }
                                            break;
                                        case 1:
                                            if (units[ally][7] == 0) {
                                                chosen = true;
                                                aiAction = 3;
                                            }
                                            break;
                                        case 3:
                                            // Healing is considered only when the ally is at least
                                            // 11 below max life.
                                            if (units[ally][4] < units[ally][3] - 10) {
                                                chosen = true;
                                                aiAction = 4;
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                    if (chosen) {
                                        destCol = col;
                                        destRow = row;
                                        defenderCol = tc;
                                        defenderRow = tr;
                                        bestScore = supportValue;
                                    }
                                }
                            }
                        }
                        if (terrain[col][row] == 4 && cellFlags[col][row] == side + 1 && unitCounts[side] < 32) {
                            // One random regular kind of the acting side's parity (type 4, 6, 8 or
                            // 10, plus side) is tried. It must be affordable and the army must be
                            // under 32.
                            int recruitKind = randomInt(4) * 2 + 4 + side;
                            if (unitTypes[recruitKind][6] <= gold[side]) {
                                for (int tx = col - 1; tx <= col + 1; tx++) {
                                    for (int ty = row - 1; ty <= row + 1; ty++) {
                                        int recruitValue;
                                        if (inBounds(tx, ty) && (terrain[tx][ty] == 0 || terrain[tx][ty] == 1) && unitAt[tx][ty] == -1
                                                && (recruitValue = recruitScore + 100 - tileValue[tx][ty]) > bestScore) {
                                            aiAction = 6;
                                            recruitType = recruitKind;
                                            destCol = col;
                                            destRow = row;
                                            defenderCol = (byte) tx;
                                            defenderRow = (byte) ty;
                                            bestScore = recruitValue;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        cursorCol = pickCol;
        cursorRow = pickRow;
        centerOnCursor();
    }

    /**
     * Builds the walk from pick to dest by following parent links backwards twice: once to count
     * the tiles and once to fill the array from the end. For example, pick (2,3), dest (4,3)
     * through (3,3) gives length 3 and the path [(2,3),(3,3),(4,3)].
     */
    private static void startMoveAnim() {
        movingUnit = unitAt[pickCol][pickRow];
        unitAt[pickCol][pickRow] = -1;
        int length = 1;
        byte col = destCol;
        byte row = destRow;
        while (col != pickCol || row != pickRow) {
            byte parentCol = moveRange[col][row][1];
            byte parentRow = moveRange[col][row][2];
            col = parentCol;
            row = parentRow;
            length++;
        }
        movePath = new byte[length][2];
        col = destCol;
        row = destRow;
        pathIndex = length - 1;
        while (col != pickCol || row != pickRow) {
            movePath[pathIndex][0] = col;
            movePath[pathIndex][1] = row;
            pathIndex--;
            byte parentCol = moveRange[col][row][1];
            byte parentRow = moveRange[col][row][2];
            col = parentCol;
            row = parentRow;
        }
        movePath[pathIndex][0] = col;
        movePath[pathIndex][1] = row;
        frameTick = 0;
        pathStep = 0;
        // A unit that stays put has no segment to animate, so the move finishes at once, still
        // inside setScreen.
        if (length == 1) {
            tickUnitMove();
        }
    }

    /**
     * Moves a third of a tile per tick and finishes once the last segment is walked. Two tiles
     * take 6 ticks. At the end the unit is placed on dest. The AI's planned action then sets up
     * its range and target, while for a human the action flags are computed and the action menu
     * opens.
     */
    private static void tickUnitMove() {
        frameTick++;
        if (frameTick >= 4) {
            frameTick = 0;
        }
        pathStep++;
        if (pathStep >= 3) {
            pathIndex++;
            pathStep = 0;
        }
        if (pathIndex > movePath.length - 2) {
            unitAt[destCol][destRow] = movingUnit;
            units[movingUnit][0] = destCol;
            units[movingUnit][1] = destRow;
            attackerCol = destCol;
            attackerRow = destRow;
            activeUnit = movingUnit;
            if (side == aiSide) {
                switch (aiAction) {
                    case 0:
                        units[activeUnit][8] = 0;
                        setScreen(71);
                        return;
                    case 1: {
                        int range = unitTypes[units[activeUnit][2]][5];
                        computeAttackReach(attackerCol, attackerRow, range);
                        cursorCol = defenderCol;
                        cursorRow = defenderRow;
                        centerOnCursor();
                        actionType = 1;
                        setScreen(72);
                        return;
                    }
                    case 2:
                    case 3:
                    case 4:
                        if (rankExp[units[activeUnit][2]][0] < 6) {
                            computeAttackReach(attackerCol, attackerRow, 0);
                        } else {
                            computeAttackReach(attackerCol, attackerRow, 1);
                        }
                        cursorCol = defenderCol;
                        cursorRow = defenderRow;
                        centerOnCursor();
                        // aiAction values 2-4 map to the same actionType values (defend, assist,
                        // heal).
                        actionType = aiAction;
                        setScreen(72);
                        return;
                    case 5:
                        cellFlags[attackerCol][attackerRow] = (byte) (side + 1);
                        units[activeUnit][8] = 0;
                        setScreen(71);
                        return;
                    case 6:
                        // Recruit placement tiles are open land or road in the 3x3 block around
                        // the hero, and the cursor goes to the tile chosen by planning.
                        for (int col = 0; col < mapWidth; col++) {
                            for (int row = 0; row < mapHeight; row++) {
                                moveRange[col][row][0] = -1;
                                if (col >= attackerCol - 1 && col <= attackerCol + 1 && row >= attackerRow - 1 && row <= attackerRow + 1
                                        && (terrain[col][row] == 0 || terrain[col][row] == 1)) {
                                    moveRange[col][row][0] = 1;
                                }
                            }
                        }
                        cursorCol = defenderCol;
                        cursorRow = defenderRow;
                        centerOnCursor();
                        setScreen(76);
                        break;
                    default:
                        break;
                }
                return;
            }
            short type = units[movingUnit][2];
            canDefend = false;
            canAssist = false;
            canHeal = false;
            if (type <= 3) {
                boolean found;
                // Support is enabled only for the hero type that has it and only when a friend is
                // in support reach. selectFirstReachable also moves the cursor, but the attack
                // check below runs last.
                if (rankExp[units[activeUnit][2]][0] < 6) {
                    found = selectFirstReachable(destCol, destRow, 0, false);
                } else {
                    found = selectFirstReachable(destCol, destRow, 1, false);
                }
                if (found) {
                    switch (type) {
                        case 0:
                            canDefend = true;
                            break;
                        case 1:
                            canAssist = true;
                            break;
                        case 3:
                            canHeal = true;
                            break;
                        default:
                            break;
                    }
                }
            }
            canAttack = selectFirstReachable(destCol, destRow, unitTypes[type][5], true);
            canOccupy = false;
            byte cell;
            // Towns and villages not owned by this side can be occupied. Recruiting needs a hero
            // standing on an owned town.
            if (((cell = terrain[destCol][destRow]) == 4 || cell == 5) && cellFlags[destCol][destRow] != side + 1) {
                canOccupy = true;
            }
            canRecruit = false;
            if (cell == 4 && type <= 3 && cellFlags[destCol][destRow] == side + 1) {
                canRecruit = true;
            }
            setScreen(63);
        }
        needsRepaint = true;
    }

    /**
     * Draws the moving unit between the two tiles of its current segment. For example, stepping
     * right at pathStep 2 puts it 24 * 2 / 3 = 16 px past the segment's start tile.
     */
    private static void drawMovingUnit(Graphics graphics) {
        drawMap(graphics);
        byte fromCol = movePath[pathIndex][0];
        int x = fromCol * 24 + (movePath[pathIndex + 1][0] - fromCol) * 24 / 3 * pathStep + 12 + cameraX;
        byte fromRow = movePath[pathIndex][1];
        int y = fromRow * 24 + (movePath[pathIndex + 1][1] - fromRow) * 24 / 3 * pathStep + 12 + cameraY;
        drawSprite(graphics, units[movingUnit][2] + 9, 0, 0, x, y);
    }

    /**
     * Fixes the two combatants by slot before any of them can be removed, and always puts side 0's
     * unit on the left. The popup layout is needed only for animated attacks.
     */
    private static void prepareCombat() {
        attackerExp = 0;
        defenderExp = 0;
        banner = null;
        attackerUnit = unitAt[attackerCol][attackerRow];
        defenderUnit = unitAt[defenderCol][defenderRow];
        if (side == 0) {
            leftUnit = attackerUnit;
            rightUnit = defenderUnit;
        } else {
            rightUnit = attackerUnit;
            leftUnit = defenderUnit;
        }
        if (actionType == 1 && progress[5] == 1) {
            popupHeaderH = 16;
            popupBodyH = 72;
            popupFooterH = fontHeight * 2 + 7;
            popupHeight = popupHeaderH + popupBodyH + popupFooterH;
            popupY = (screenHeight - popupHeight) / 2;
            if (popupY < 0) {
                // The popup is taller than the screen, so its top is moved further up, and
                // drawCombat clamps the header and footer back onto the screen.
                popupY *= 2;
            }
            if (unitTypes[units[attackerUnit][2]][5] < 2) {
                fighterOffset = 12;
            } else {
                fighterOffset = 18;
            }
            fighterY = popupY + popupHeaderH + popupBodyH - 6;
        }
        frameTick = 0;
    }

    /**
     * Runs the action timeline. For attacks: the strike at tick 12, the counter at 24, the end at
     * 36, the death blink from 60 and the removal at 80. Support ends at tick 8. Experience runs
     * at 150-189 and the finish at 190. Setting frameTick to a later event value skips ahead,
     * because the event checks run only after the increment.
     */
    private static void tickCombat() {
        frameTick++;
        // without the animation the attack phases run faster
        if (actionType == 1 && progress[5] == 0 && frameTick < 150 && frameTick % 4 == 2) {
            // The skip lands on 4, 8, 12, and so on. Every event tick is a multiple of four, so
            // with animation off each event still fires, twice as fast.
            frameTick += 2;
        }
        if (actionType == 1) {
            if (frameTick == 12) {
                // Strike damage uses the defender's terrain. Hero type 2 adds 3% per rank and
                // another 20% from rank 6. For example, 20% terrain reduction at rank 6 gives 80 +
                // 18 + 20 = 118%.
                int percent = 100 - terrainStats[terrain[defenderCol][defenderRow]][1];
                if (units[attackerUnit][2] == 2) {
                    percent += 3 * rankExp[2][0];
                    if (rankExp[2][0] >= 6) {
                        percent += 20;
                    }
                }
                int damage = computeDamage(attackerUnit, defenderUnit, percent);
                units[defenderUnit][4] -= damage;
                if (units[defenderUnit][4] < 0) {
                    units[defenderUnit][4] = 0;
                }
                if (units[attackerUnit][2] < 4) {
                    attackerExp = 6;
                }
                if (units[defenderUnit][4] == 0) {
                    frameTick = 60;
                } else {
                    // When the attacker stands outside the defender's reach, the counter at 24 is
                    // skipped.
                    int range = unitTypes[units[defenderUnit][2]][5];
                    computeAttackReach(defenderCol, defenderRow, range);
                    if (moveRange[attackerCol][attackerRow][0] < 0) {
                        frameTick = 24;
                    }
                }
            } else if (frameTick == 24) {
                int percent = 100 - terrainStats[terrain[attackerCol][attackerRow]][1];
                // Counter-attacks do half damage except from hero type 2.
                if (units[defenderUnit][2] != 2) {
                    percent /= 2;
                }
                int damage = computeDamage(defenderUnit, attackerUnit, percent);
                units[attackerUnit][4] -= damage;
                if (units[attackerUnit][4] < 0) {
                    units[attackerUnit][4] = 0;
                }
                if (units[defenderUnit][2] < 4) {
                    defenderExp = 3;
                }
                if (units[attackerUnit][4] == 0) {
                    frameTick = 60;
                }
            } else if (frameTick == 36) {
                units[activeUnit][8] = 0;
                if (attackerExp > 0) {
                    frameTick = 150;
                } else if (defenderExp > 0) {
                    frameTick = 170;
                } else {
                    setScreen(71);
                }
            } else if (frameTick == 80) {
                // The loser is removed only now, after the blink. A hero who also scored
                // experience gets 6 more for the kill.
                units[activeUnit][8] = 0;
                if (units[attackerUnit][4] == 0) {
                    removeUnitAt(attackerCol, attackerRow);
                    attackerExp = 0;
                    if (defenderExp > 0) {
                        defenderExp += 6;
                    }
                } else {
                    removeUnitAt(defenderCol, defenderRow);
                    if (attackerExp > 0) {
                        attackerExp += 6;
                    }
                    defenderExp = 0;
                }
                if (attackerExp > 0) {
                    frameTick = 150;
                } else if (defenderExp > 0) {
                    frameTick = 170;
                } else if (checkBattleEnd()) {
                    setScreen(97);
                } else {
                    setScreen(71);
                }
            }
        } else {
            // Healing adds 6 plus the healer's rank on each of ticks 1-5. For example, rank 2
            // gives 5 * 8 = 40.
            if (actionType == 4 && frameTick > 0 && frameTick < 6) {
                units[defenderUnit][4] += 6 + rankExp[3][0];
                if (units[defenderUnit][4] > units[defenderUnit][3]) {
                    units[defenderUnit][4] = units[defenderUnit][3];
                }
            }
            if (frameTick >= 8 && frameTick < 150) {
                switch (actionType) {
                    case 2:
                        // Defend (-2) and assist (+2) last two of the owner's turn starts, since
                        // beginTurn counts them toward zero.
                        units[defenderUnit][7] = -2;
                        break;
                    case 3:
                        units[defenderUnit][7] = 2;
                        break;
                    default:
                        break;
                }
                attackerExp = 6;
                frameTick = 150;
            }
        }
        // At 190 the turn is finished, so this range runs the experience banners first.
        if (frameTick >= 150 && frameTick < 190) {
            tickExperience();
        }
        if (frameTick == 190) {
            units[activeUnit][8] = 0;
            if (checkBattleEnd()) {
                setScreen(97);
            } else {
                setScreen(71);
            }
        }
        needsRepaint = true;
    }

    /**
     * Three views. An animated attack draws a black backdrop with a ground strip, the fighters,
     * and header and footer panels. An unanimated attack draws hit marks on the map. Support draws
     * a sliding icon or, for healing, the target's life bar.
     */
    private static void drawCombat(Graphics graphics) {
        if (actionType == 1) {
            if (progress[5] == 1) {
                graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                for (int tile = 0; tile <= screenWidth / 24; tile++) {
                    drawSprite(graphics, 21, 0, 0, 24 * tile, popupY + popupHeaderH);
                }
                if (banner == null) {
                    int leftSprite = units[leftUnit][2] + 9;
                    if (frameTick >= 60) {
                        // After tick 60, a dead fighter is shown only during the second half of
                        // each 8-tick cycle, so it blinks until removal.
                        if (units[leftUnit][4] > 0 || (frameTick - 60) % 8 >= 4) {
                            drawSprite(graphics, leftSprite, 1, 0, screenWidth / 2 - fighterOffset, fighterY);
                        }
                    } else if (frameTick % 12 >= 4 && frameTick < 24 && (side != 0 || frameTick < 12) && (side != 1 || frameTick >= 12)) {
                        drawSprite(graphics, leftSprite, 1, (frameTick % 12 - 4) / 2, screenWidth / 2 - fighterOffset, fighterY);
                    } else {
                        drawSprite(graphics, leftSprite, 1, 0, screenWidth / 2 - fighterOffset, fighterY);
                    }
                    int rightSprite = units[rightUnit][2] + 9;
                    if (frameTick >= 60) {
                        if (units[rightUnit][4] > 0 || (frameTick - 60) % 8 >= 4) {
                            drawSprite(graphics, rightSprite, 1, 0, screenWidth / 2 + fighterOffset, fighterY);
                        }
                    } else if (frameTick % 12 >= 4 && frameTick < 24 && (side != 0 || frameTick >= 12) && (side != 1 || frameTick < 12)) {
                        drawSprite(graphics, rightSprite, 1, (frameTick % 12 - 4) / 2, screenWidth / 2 + fighterOffset, fighterY);
                    } else {
                        drawSprite(graphics, rightSprite, 1, 0, screenWidth / 2 + fighterOffset, fighterY);
                    }
                }
                int barY = popupY;
                if (barY < 0) {
                    barY = 0;
                }
                drawWindowFrame(graphics, 0, barY, screenWidth / 2, popupHeaderH);
                drawWindowFrame(graphics, screenWidth / 2, barY, screenWidth / 2, popupHeaderH);
                barY += 3;
                int barWidth = screenWidth / 2 - 16;
                drawHpBar(graphics, leftUnit, 8, barY, barWidth, 10);
                int rightBarX = 8 + screenWidth / 2;
                drawHpBar(graphics, rightUnit, rightBarX, barY, barWidth, 10);
                int statsY;
                if ((statsY = popupY + popupHeaderH + popupBodyH) > screenHeight - popupFooterH) {
                    statsY = screenHeight - popupFooterH;
                }
                drawWindowFrame(graphics, 0, statsY, screenWidth / 2, popupFooterH);
                drawWindowFrame(graphics, screenWidth / 2, statsY, screenWidth / 2, popupFooterH);
                graphics.setColor(0xFFFFFF);
                statsY += 3;
                graphics.drawString("\u653b " + units[leftUnit][5], 12, statsY, 20);
                graphics.drawString("\u653b " + units[rightUnit][5], screenWidth - 12, statsY, 24);
                int defenseY = statsY + (fontHeight + 1);
                graphics.drawString("\u9632 " + units[leftUnit][6], 12, defenseY, 20);
                graphics.drawString("\u9632 " + units[rightUnit][6], screenWidth - 12, defenseY, 24);
            } else {
                int blinking = attackerUnit;
                boolean hidden = false;
                if (frameTick >= 60 && frameTick < 80) {
                    if (units[defenderUnit][4] == 0) {
                        blinking = defenderUnit;
                    }
                    if ((frameTick - 60) % 8 < 4) {
                        hidden = true;
                        // The blinking unit's tile is emptied only for this drawMap call and
                        // refilled right after, so the map data itself never changes.
                        unitAt[units[blinking][0]][units[blinking][1]] = -1;
                    }
                }
                drawMap(graphics);
                if (hidden) {
                    unitAt[units[blinking][0]][units[blinking][1]] = (byte) blinking;
                }
                if (frameTick < 24) {
                    byte hitCol;
                    byte hitRow;
                    if (frameTick < 12) {
                        hitCol = defenderCol;
                        hitRow = defenderRow;
                    } else {
                        hitCol = attackerCol;
                        hitRow = attackerRow;
                    }
                    int hitX = 24 * hitCol + 12 + cameraX;
                    int hitY = 24 * hitRow + 12 + cameraY;
                    // Hit marks land on the defender for ticks 0-11 and on the attacker for 12-23,
                    // using frames 0-2 of tile group 11.
                    drawTileFrame(graphics, 11, frameTick % 12 / 4, hitX, hitY);
                }
                if (frameTick < 60) {
                    drawUnitHealthBar(graphics, attackerUnit);
                    drawUnitHealthBar(graphics, defenderUnit);
                }
            }
        } else {
            drawMap(graphics);
            if (actionType != 4) {
                if (frameTick < 150) {
                    int x = 24 * attackerCol;
                    int y = 24 * attackerRow;
                    if (frameTick > 2) {
                        if (frameTick < 6) {
                            // The icon slides from the attacker to the target over ticks 3-5 (6,
                            // 12 and 18 px) and then rests on the target until tick 150.
                            int step = 24 * (frameTick - 2) / 4;
                            x += step * (defenderCol - attackerCol);
                            y += step * (defenderRow - attackerRow);
                        } else {
                            x = 24 * defenderCol;
                            y = 24 * defenderRow;
                        }
                    }
                    int drawX = x + (12 + cameraX);
                    int drawY = y + (12 + cameraY);
                    if (actionType == 2) {
                        drawTileFrame(graphics, 10, 2, drawX, drawY);
                    } else {
                        drawTileFrame(graphics, 10, 3, drawX, drawY);
                    }
                }
            } else {
                drawUnitHealthBar(graphics, defenderUnit);
            }
        }
        if (banner != null) {
            drawTextBox(graphics, banner);
        }
    }

    /**
     * Awards experience in two banner stages, attacker then defender, each lasting 10 ticks.
     * Heroes at rank 10 are skipped. In combat the award is reduced by the hero's rank (minimum
     * 1), so 12 experience at rank 4 gives 8. At 100 experience the rank rises, 100 is taken off,
     * and attack and defence grow by 3/2 on even ranks and 2/1 on odd ones.
     */
    private static void tickExperience() {
        if (frameTick == 150) {
            short hero = units[attackerUnit][2];
            if (rankExp[hero][0] == 10) {
                frameTick = 170;
            } else {
                // The level-end screen (98) reuses this method without the rank reduction, so the
                // full score is awarded there.
                if (screenId == 74) {
                    attackerExp -= rankExp[hero][0];
                }
                if (attackerExp < 1) {
                    attackerExp = 1;
                }
                banner = heroNames[hero] + "\u5f97" + attackerExp + "\u70b9\u7ecf\u9a8c";
            }
        }
        if (frameTick == 160) {
            short hero = units[attackerUnit][2];
            rankExp[hero][1] += attackerExp;
            if (rankExp[hero][1] >= 100) {
                rankExp[hero][0]++;
                rankExp[hero][1] -= 100;
                // Experience is reset at rank 10 and not kept, since no higher rank exists.
                if (rankExp[hero][0] == 10) {
                    rankExp[hero][1] = 0;
                }
                if (rankExp[hero][0] % 2 == 0) {
                    units[attackerUnit][5] += 3;
                    units[attackerUnit][6] += 2;
                } else {
                    units[attackerUnit][5] += 2;
                    units[attackerUnit][6]++;
                }
                banner = heroNames[hero] + "\u5347\u81f3" + rankExp[hero][0] + "\u7ea7";
            } else {
                // No rank-up, so the banner already shown stays up until the defender stage at
                // 170.
                frameTick = 170;
            }
        }
        if (frameTick == 170) {
            if (defenderExp > 0) {
                short hero = units[defenderUnit][2];
                if (rankExp[hero][0] == 10) {
                    frameTick = 190;
                } else {
                    if (screenId == 74) {
                        defenderExp -= rankExp[hero][0];
                    }
                    if (defenderExp < 1) {
                        defenderExp = 1;
                    }
                    banner = heroNames[hero] + "\u5f97" + defenderExp + "\u70b9\u7ecf\u9a8c";
                }
            } else {
                frameTick = 190;
            }
        }
        if (frameTick == 180) {
            short hero = units[defenderUnit][2];
            rankExp[hero][1] += defenderExp;
            if (rankExp[hero][1] >= 100) {
                rankExp[hero][0]++;
                rankExp[hero][1] -= 100;
                if (rankExp[hero][0] == 10) {
                    rankExp[hero][1] = 0;
                }
                if (rankExp[hero][0] % 2 == 0) {
                    units[defenderUnit][5] += 3;
                    units[defenderUnit][6] += 2;
                } else {
                    units[defenderUnit][5] += 2;
                    units[defenderUnit][6]++;
                }
                banner = heroNames[hero] + "\u5347\u81f3" + rankExp[hero][0] + "\u7ea7";
                return;
            }
            frameTick = 190;
        }
    }

    /**
     * A small bar above the unit's tile, 20 px at full life. For example, 35 of 70 life gives 10
     * px. It is kept on screen at the top edge.
     */
    private static void drawUnitHealthBar(Graphics graphics, int slot) {
        int x = (24 * units[slot][0]) + cameraX;
        int y = (24 * units[slot][1]) + cameraY - 10;
        if (y < 0) {
            y = 0;
        }
        drawTileFrame(graphics, 9, 0, x, y);
        int barW = (units[slot][4] * 20) / units[slot][3];
        graphics.setColor(0xff0000);
        graphics.fillRect(x + 2, y + 2, barW, 3);
    }

    /**
     * Side 1's units (odd types) fill from the right edge, so on the popup both bars shrink toward
     * the outer edges.
     */
    private static void drawHpBar(Graphics graphics, int unit, int x, int y, int width, int height) {
        graphics.setColor(0x660000);
        graphics.fillRect(x, y, width, height);
        int fillX = x;
        int fillW = (width * units[unit][4]) / units[unit][3];
        if (units[unit][2] % 2 == 1) {
            fillX += width - fillW;
        }
        graphics.setColor(0xCC0000);
        graphics.fillRect(fillX, y, fillW, height);
        graphics.setColor(0xDDDDDD);
        graphics.drawLine(x, y, x + width - 1, y);
        graphics.setColor(0x555555);
        graphics.drawLine(x, y + height - 1, x + width - 1, y + height - 1);
        drawTileFrame(graphics, 7, 0, x, y);
        drawTileFrame(graphics, 7, 1, x + width, y);
    }

    /**
     * Base damage is (attack - defence) * percent / 100. An assist boost multiplies it by (150 +
     * 10 * rank of hero 1) / 100, and defend protection by (65 - 3 * rank of hero 0) / 100. The
     * result is never below 0. For example, 40 against 15 at 80% gives 20, and with assist at rank
     * 2 it becomes 34.
     */
    private static int computeDamage(int attacker, int defender, int percent) {
        int damage = (units[attacker][5] - units[defender][6]) * percent / 100;
        if (units[attacker][7] > 0) {
            damage = damage * (150 + (10 * rankExp[1][0])) / 100;
        }
        if (units[defender][7] < 0) {
            damage = damage * (65 - (3 * rankExp[0][0])) / 100;
        }
        if (damage < 0) {
            damage = 0;
        }
        return damage;
    }

    /**
     * In story mode a dead player hero ends the battle with the story enemy as winner. Otherwise a
     * side with no units left loses. If both are empty, the second check leaves side 0 as the
     * winner.
     */
    private static boolean checkBattleEnd() {
        if (gameMode == 0 && leaderKilled) {
            if (progress[2] < 6) {
                winner = 0;
            } else {
                winner = 1;
            }
            return true;
        }
        boolean sideZeroLeft = false;
        boolean sideOneLeft = false;
        for (int i = 0; i < 64; i++) {
            if (units[i][2] != -1) {
                if (units[i][2] % 2 == 0) {
                    sideZeroLeft = true;
                } else {
                    sideOneLeft = true;
                }
            }
        }
        boolean ended = false;
        if (!sideZeroLeft) {
            ended = true;
            winner = 1;
        }
        if (!sideOneLeft) {
            ended = true;
            winner = 0;
        }
        return ended;
    }

    /**
     * Recruit screen set-up. The type starts at this side's first regular kind (4 + side). The
     * layout is a 32 px icon bar, a text area with the kind's stats, and a gold bar one line tall.
     */
    private static void initRecruitScreen() {
        recruitType = 4 + side;
        topBarHeight = 32;
        bottomBarHeight = fontHeight + 6;
        listHeight = screenHeight - topBarHeight - bottomBarHeight;
        message = describeRecruit(recruitType);
        panelX = 0;
        panelY = topBarHeight;
        panelWidth = screenWidth;
        panelHeight = listHeight;
        initTextBox(message, panelX + 9, panelY + 9, panelWidth - 18, panelHeight - 18, 0xFFFFFF);
        showWarning = false;
        showSoftIcons(0, 1);
    }

    /**
     * Left and right cycle through the four regular kinds of this side's parity, wrapping. For
     * side 0: 4, 6, 8, 10, then 4 again. Confirm checks the army cap of 32 and the price, then
     * opens placement in the 3x3 block around the hero. Back returns to the action menu.
     */
    private static void handleRecruitInput() {
        if (showWarning) {
            if (pressedAction != -1) {
                showWarning = false;
                needsRepaint = true;
            }
            return;
        }
        if (pressedAction == 5) {
            recruitType -= 2;
            if (recruitType < 4) {
                recruitType = 10 + side;
            }
            message = describeRecruit(recruitType);
            initTextBox(message, panelX + 9, panelY + 9, panelWidth - 18, panelHeight - 18, 0xFFFFFF);
            needsRepaint = true;
        }
        if (pressedAction == 6) {
            recruitType += 2;
            if (recruitType >= 12) {
                recruitType = 4 + side;
            }
            message = describeRecruit(recruitType);
            initTextBox(message, panelX + 9, panelY + 9, panelWidth - 18, panelHeight - 18, 0xFFFFFF);
            needsRepaint = true;
        }
        if (pressedAction == 1 || pressedAction == 7) {
            if (unitCounts[side] != 32 && gold[side] >= unitTypes[recruitType][6]) {
                setViewport(mapViewport);
                for (int col = 0; col < mapWidth; col++) {
                    for (int row = 0; row < mapHeight; row++) {
                        moveRange[col][row][0] = -1;
                        if (col >= attackerCol - 1 && col <= attackerCol + 1 && row >= attackerRow - 1 && row <= attackerRow + 1
                                && (terrain[col][row] == 0 || terrain[col][row] == 1)) {
                            moveRange[col][row][0] = 1;
                        }
                    }
                }
                cursorCol = attackerCol;
                cursorRow = attackerRow;
                setScreen(76);
            } else {
                showWarning = true;
                needsRepaint = true;
            }
        }
        if (pressedAction == 2) {
            setScreen(63);
        }
    }

    /**
     * Icons sit at x = w/8 + i * w/4, one per kind, and the selected kind is outlined with the
     * cursor frame.
     */
    private static void drawRecruitScreen(Graphics graphics) {
        graphics.setColor(0x225522);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        drawWindowFrame(graphics, 0, 0, screenWidth, topBarHeight);
        int iconX = screenWidth / 8;
        int iconY = topBarHeight / 2;
        for (int kind = 4 + side; kind < 12; kind += 2) {
            drawSprite(graphics, kind + 9, 0, 0, iconX, iconY);
            if (kind == recruitType) {
                drawTileFrame(graphics, 4, 0, iconX, iconY);
            }
            iconX += screenWidth / 4;
        }
        drawFrame(graphics, panelX, panelY, panelWidth, panelHeight, true);
        drawTextLines(graphics);
        drawWindowFrame(graphics, 0, screenHeight - bottomBarHeight, screenWidth, bottomBarHeight);
        String goldLabel = "\u91d1 " + gold[side];
        graphics.setColor(0xFFFFFF);
        graphics.drawString(goldLabel, (screenWidth - font.stringWidth(goldLabel)) / 2, screenHeight - bottomBarHeight + 3, 20);
        if (showWarning) {
            String warning;
            // The warning gives the reason handleRecruitInput refused: a full army or not enough
            // gold.
            if (unitCounts[side] == 32) {
                warning = "\u519b\u961f\u6ee1\u5458";
            } else {
                warning = "\u9ec4\u91d1\u4e0d\u8db3";
            }
            drawTextBox(graphics, warning);
        }
    }

    private static String describeRecruit(int kind) {
        String text = "\u653b\u51fb\uff1a" + unitTypes[kind][2];
        text = text + "/\u9632\u5fa1\uff1a" + unitTypes[kind][3];
        return text + "/\u4ef7\u683c\uff1a" + unitTypes[kind][6];
    }

    private static void resetRecruitCursor() {
        frameTick = 0;
        showSoftIcons(-1, -1);
    }

    /**
     * Placement needs an empty marked tile. Buying takes the gold and ends the hero's turn. Back
     * returns to the kind list. The AI never reaches this handler, because tickRecruitPlace places
     * for it.
     */
    private static void handleRecruitCursor() {
        if (side == aiSide) {
            return;
        }
        switch (pressedAction) {
            case 1:
            case 7:
                if (moveRange[cursorCol][cursorRow][0] >= 0 && unitAt[cursorCol][cursorRow] == -1) {
                    addUnit(recruitType, cursorCol, cursorRow);
                    gold[side] -= unitTypes[recruitType][6];
                    units[activeUnit][8] = 0;
                    setScreen(71);
                }
                return;
            case 2:
                setScreen(75);
                return;
            case 3:
                if (cursorRow > 0) {
                    cursorRow--;
                    needsRedraw = true;
                }
                break;
            case 4:
                if (cursorRow < mapHeight - 1) {
                    cursorRow++;
                    needsRedraw = true;
                }
                break;
            case 5:
                if (cursorCol > 0) {
                    cursorCol--;
                    needsRedraw = true;
                }
                break;
            case 6:
                if (cursorCol < mapWidth - 1) {
                    cursorCol++;
                    needsRedraw = true;
                }
                break;
            default:
                break;
        }
        if (needsRedraw) {
            centerOnCursor();
        }
    }

    /**
     * The AI recruit is placed after 4 ticks on the tile chosen during planning. For a human,
     * frameTick only cycles the cursor animation.
     */
    private static void tickRecruitPlace() {
        frameTick++;
        if (side == aiSide) {
            if (frameTick >= 4) {
                addUnit(recruitType, cursorCol, cursorRow);
                gold[side] -= unitTypes[recruitType][6];
                units[activeUnit][8] = 0;
                setScreen(71);
            }
        } else if (frameTick >= 4) {
            frameTick = 0;
        }
        needsRepaint = true;
    }

    private static void drawRecruitPlacement(Graphics graphics) {
        drawMap(graphics);
        drawCursor(graphics);
        needsRedraw = false;
    }

    private static void initResult() {
        frameTick = 0;
        showSoftIcons(0, -1);
    }

    /**
     * Keys are ignored for the first 20 ticks, while the winner banner shows. A story battle then
     * moves on to the level-end menu. A versus battle clears its save flag and returns to the
     * title.
     */
    private static void handleResultInput() {
        if (frameTick >= 20) {
            switch (pressedAction) {
                case 1:
                case 2:
                case 7:
                    if (gameMode == 0) {
                        setViewport(mapViewport);
                        setScreen(98);
                        return;
                    }
                    progress[1] = 0;
                    saveProgress();
                    setScreen(99);
                    break;
                case 3:
                case 4:
                    handleMessageInput();
                    return;
                default:
                    break;
            }
        }
    }

    /**
     * At tick 20, games against the AI (which includes story mode) build the report: rounds,
     * kills, losses, and a score with a rating when the AI did not win. Two-player games clear
     * their save and leave at once.
     */
    private static void tickResult() {
        frameTick++;
        if (frameTick == 20) {
            if (vsMode == 0) {
                panelX = 6;
                panelY = 6;
                panelWidth = screenWidth - 12;
                panelHeight = screenHeight - 12;
                String report = "\u672c\u5173\u6218\u62a5" + "//\u8fc7\u5173\u56de\u5408\uff1a" + (battleStats[0] / 2);
                report = report + "/\u6b7c\u654c\u6570\u91cf\uff1a" + battleStats[1];
                report = report + "/\u672c\u65b9\u635f\u5931\uff1a" + battleStats[2];
                if (winner != aiSide) {
                    int score = computeScore();
                    String rated = report + "//\u672c\u5173\u5f97\u5206\uff1a" + score + "/\u6218\u679c\u8bc4\u4ef7\uff1a";
                    // The rating has four bands: exactly 100, 90 or more, 70 or more, and anything
                    // lower.
                    if (score == 100) {
                        report = rated + "\u5b8c\u80dc";
                    } else if (score >= 90) {
                        report = rated + "\u5927\u80dc";
                    } else if (score >= 70) {
                        report = rated + "\u4e2d\u80dc";
                    } else {
                        report = rated + "\u5c0f\u80dc";
                    }
                }
                initTextBox(report, panelX + 9, panelY + 9, panelWidth - 18, panelHeight - 18, 0xFFFFFF);
            } else {
                progress[1] = 0;
                saveProgress();
                setScreen(99);
            }
        }
        needsRepaint = true;
    }

    private static void drawResult(Graphics graphics) {
        if (frameTick < 20) {
            drawMap(graphics);
            String label;
            if (winner == 0) {
                label = "\u79e6\u519b\u83b7\u80dc";
            } else {
                label = "\u9f50\u519b\u83b7\u80dc";
            }
            drawTextBox(graphics, label);
            return;
        }
        graphics.setColor(0x225522);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        drawFrame(graphics, panelX, panelY, panelWidth, panelHeight, true);
        drawTextLines(graphics);
    }

    /**
     * Starts from 100, loses 3 per half-turn beyond the standard count, gains 1 per kill and loses
     * 6 per loss, and is clamped to 0-100. For example, 40 half-turns against a standard of 30,
     * with 12 kills and 2 losses: 70 + 12 - 12 = 70.
     */
    private static int computeScore() {
        int score = 100;
        if (battleStats[0] > battleStats[3]) {
            score = 100 - (battleStats[0] - battleStats[3]) * 3;
        }
        int total = score + battleStats[1] - battleStats[2] * 6;
        if (total > 100) {
            total = 100;
        }
        if (total < 0) {
            total = 0;
        }
        return total;
    }

    /**
     * Level-end menu: continue, replay, or quit. After a defeat continuing is disabled, and after
     * a victory quitting is disabled.
     */
    private static void initContinueMenu() {
        frameTick = 0;
        menuItems = new String[3];
        menuItems[0] = "\u7ee7\u7eed\u6e38\u620f";
        menuItems[1] = "\u91cd\u73a9\u672c\u5173";
        menuItems[2] = "\u9000\u51fa\u6e38\u620f";
        int length = menuItems.length;
        menuEnabled = new boolean[length];
        menuItemHeights = new int[length];
        for (int i = 0; i < length; i++) {
            menuEnabled[i] = true;
            menuItemHeights[i] = menuItemHeight + 1;
        }
        if (leaderKilled) {
            menuEnabled[0] = false;
        } else {
            menuEnabled[2] = false;
        }
        initMenuLayout(6, 6, screenWidth - 12, screenHeight - 12);
    }

    /**
     * Only acts while frameTick is 0, before the experience sequence starts. Continuing gives the
     * score to both of the played side's heroes and starts the shared experience timeline at 149.
     * Replaying goes back to the briefing. Quitting after a defeat saves this level's starting
     * position and returns to the title.
     */
    private static void handleContinueInput() {
        if (frameTick == 0) {
            switch (pressedAction) {
                case 1:
                case 7:
                    switch (menuSelected) {
                        case 0:
                            // both heroes of the played side get the level score as experience
                            for (int i = 0; i < 64; i++) {
                                if (progress[2] < 6) {
                                    if (units[i][2] == 1) {
                                        attackerUnit = i;
                                    }
                                    if (units[i][2] == 3) {
                                        defenderUnit = i;
                                    }
                                } else {
                                    if (units[i][2] == 0) {
                                        attackerUnit = i;
                                    }
                                    if (units[i][2] == 2) {
                                        defenderUnit = i;
                                    }
                                }
                            }
                            attackerExp = computeScore();
                            defenderExp = computeScore();
                            frameTick = 149;
                            return;
                        case 1:
                            setScreen(33);
                            return;
                        case 2: {
                            // Rebuilding from the level preset means the next continue restarts
                            // the lost level instead of the defeated position.
                            byte level = progress[2];
                            mapParams = new int[23];
                            for (int i = 0; i < 23; i++) {
                                mapParams[i] = levelPresets[level][i];
                            }
                            if (level < 6) {
                                side = 1;
                            } else {
                                side = 0;
                            }
                            initBattleMap();
                            for (int i = 0; i < 64; i++) {
                                units[i][8] = 1;
                            }
                            saveLevel();
                            setScreen(99);
                            break;
                        }
                        default:
                            break;
                    }
                    break;
                case 3:
                case 4:
                    handleMenuInput();
                    return;
                default:
                    break;
            }
        }
    }

    /**
     * Advances the level-end experience sequence. At 190 the opposing side's two heroes also gain
     * a rank (up to 10), so the enemy keeps pace. The story then moves to the next level's
     * briefing, or to the final text after level 11.
     */
    private static void tickLevelEnd() {
        if (frameTick >= 149) {
            frameTick++;
        }
        if (frameTick >= 150 && frameTick < 190) {
            tickExperience();
        }
        if (frameTick == 190) {
            byte level;
            if ((level = progress[2]) < 6) {
                if (rankExp[0][0] < 10) {
                    rankExp[0][0]++;
                }
                if (rankExp[2][0] < 10) {
                    rankExp[2][0]++;
                }
            } else {
                if (rankExp[1][0] < 10) {
                    rankExp[1][0]++;
                }
                if (rankExp[3][0] < 10) {
                    rankExp[3][0]++;
                }
            }
            if (level < 11) {
                progress[2]++;
                setScreen(33);
            } else {
                setScreen(32);
            }
        }
        needsRepaint = true;
    }

    private static void drawContinueMenu(Graphics graphics) {
        setViewport(mapViewport);
        drawMap(graphics);
        if (frameTick == 0) {
            drawMenu(graphics);
            return;
        }
        drawTextBox(graphics, banner);
    }

    /**
     * Builds the three initial records: settings with sound, backlight and animation on and no
     * saves or level, plus two zeroed battle saves. It also makes the new settings the live
     * progress array.
     */
    private static byte[][] buildDefaultSave() {
        byte[][] records = new byte[3][];
        progress = new byte[6];
        progress[0] = 0;
        progress[1] = 0;
        progress[2] = 0;
        progress[3] = 1;
        progress[4] = 1;
        progress[5] = 1;
        records[0] = progress;
        int size = saveSize();
        byte[] empty = new byte[size];
        for (int i = 0; i < size; i++) {
            empty[i] = 0;
        }
        records[1] = empty;
        records[2] = empty;
        return records;
    }

    /**
     * Settings are record 1. If the store is missing it is created with the defaults.
     */
    private static void loadProgress() {
        byte[][] records = new byte[1][];
        readRecords(records, 0);
        progress = records[0];
    }

    private static void saveProgress() {
        byte[][] records = new byte[1][];
        records[0] = progress;
        writeRecords(records, 0);
    }

    /**
     * Reads the story (record 2) or versus (record 3) save. The layout: vsMode, side, width,
     * height, then 225 cells of terrain * 10 + flag for a 15x15 grid, then 64 x 9 unit shorts, 4 x
     * 2 rank shorts, 4 stat ints and 2 gold ints. That is 4 + 225 + 1152 + 16 + 16 + 8 = 1421
     * bytes.
     */
    private static void loadLevel() {
        byte[][] records = new byte[1][];
        if (gameMode == 0) {
            readRecords(records, 1);
        } else {
            readRecords(records, 2);
        }
        vsMode = records[0][0];
        side = records[0][1];
        mapWidth = records[0][2];
        mapHeight = records[0][3];
        terrain = new byte[mapWidth][mapHeight];
        cellFlags = new byte[mapWidth][mapHeight];
        unitAt = new byte[mapWidth][mapHeight];
        int offset = 4;
        for (int col = 0; col < 15; col++) {
            for (int row = 0; row < 15; row++) {
                if (col < mapWidth && row < mapHeight) {
                    // A cell byte splits back into terrain and flag. For example, 42 is a town (4)
                    // owned by side 1 (flag 2).
                    terrain[col][row] = (byte) (records[0][offset] / 10);
                    cellFlags[col][row] = (byte) (records[0][offset] % 10);
                    unitAt[col][row] = -1;
                }
                offset++;
            }
        }
        units = new short[64][9];
        unitCounts = new int[2];
        for (int slot = 0; slot < 64; slot++) {
            for (int field = 0; field < 9; field++) {
                units[slot][field] = getShort(records[0], offset);
                offset += 2;
            }
            // unitAt and the side counts are rebuilt from the restored units. getShort keeps -1 as
            // -1, which marks free slots.
            if (units[slot][2] != -1) {
                unitAt[units[slot][0]][units[slot][1]] = (byte) slot;
                unitCounts[units[slot][2] % 2]++;
            }
        }
        rankExp = new short[4][2];
        for (int hero = 0; hero < 4; hero++) {
            for (int field = 0; field < 2; field++) {
                rankExp[hero][field] = getShort(records[0], offset);
                offset += 2;
            }
        }
        battleStats = new int[4];
        for (int i = 0; i < 4; i++) {
            battleStats[i] = getInt(records[0], offset);
            offset += 4;
        }
        gold = new int[2];
        gold[0] = getInt(records[0], offset);
        offset += 4;
        gold[1] = getInt(records[0], offset);
    }

    /**
     * Writes the battle in the layout loadLevel reads. Cells outside the map are written as 0 so
     * the record size never changes.
     */
    private static void saveLevel() {
        byte[][] records = new byte[1][saveSize()];
        records[0][0] = (byte) vsMode;
        records[0][1] = (byte) side;
        records[0][2] = (byte) mapWidth;
        records[0][3] = (byte) mapHeight;
        int offset = 4;
        for (int col = 0; col < 15; col++) {
            for (int row = 0; row < 15; row++) {
                if (col < mapWidth && row < mapHeight) {
                    records[0][offset] = (byte) (terrain[col][row] * 10 + cellFlags[col][row]);
                } else {
                    records[0][offset] = 0;
                }
                offset++;
            }
        }
        for (int slot = 0; slot < 64; slot++) {
            for (int field = 0; field < 9; field++) {
                putShort(units[slot][field], records[0], offset);
                offset += 2;
            }
        }
        for (int hero = 0; hero < 4; hero++) {
            for (int field = 0; field < 2; field++) {
                putShort(rankExp[hero][field], records[0], offset);
                offset += 2;
            }
        }
        for (int i = 0; i < 4; i++) {
            putInt(battleStats[i], records[0], offset);
            offset += 4;
        }
        putInt(gold[0], records[0], offset);
        offset += 4;
        putInt(gold[1], records[0], offset);
        if (gameMode == 0) {
            writeRecords(records, 1);
            return;
        }
        writeRecords(records, 2);
    }

    private static int saveSize() {
        return 1421;
    }

    /**
     * Creates a viewport at (x, y, width, height) over content of the given size, with no scroll,
     * and makes it current.
     */
    private static int[] newViewport(int x, int y, int width, int height, int contentWidth, int contentHeight) {
        int[] view = new int[8];
        view[0] = x;
        view[1] = y;
        view[2] = width;
        view[3] = height;
        view[4] = 0;
        view[5] = 0;
        view[6] = contentWidth;
        view[7] = contentHeight;
        setViewport(view);
        return view;
    }

    /**
     * Makes a viewport current and derives the camera origin from its position plus its scroll
     * offset.
     */
    private static void setViewport(int[] view) {
        currentViewport = view;
        cameraX = view[0] + view[4];
        cameraY = view[1] + view[5];
    }

    /**
     * Clamps the scroll offset between (visible - content) and 0, so the content always covers the
     * view. Content smaller than the view is pinned to 0. For example, a 288 px map on a 176 px
     * screen scrolls between -112 and 0.
     */
    private static void setViewOffset(int offsetX, int offsetY) {
        currentViewport[4] = offsetX;
        currentViewport[5] = offsetY;
        int minX = currentViewport[2] - currentViewport[6];
        if (currentViewport[4] < minX) {
            currentViewport[4] = minX;
        }
        if (currentViewport[4] > 0) {
            currentViewport[4] = 0;
        }
        int minY = currentViewport[3] - currentViewport[7];
        if (currentViewport[5] < minY) {
            currentViewport[5] = minY;
        }
        if (currentViewport[5] > 0) {
            currentViewport[5] = 0;
        }
        cameraX = currentViewport[0] + currentViewport[4];
        cameraY = currentViewport[1] + currentViewport[5];
    }

    private static void scrollViewBy(int dx, int dy) {
        setViewOffset(currentViewport[4] + dx, currentViewport[5] + dy);
    }

    /**
     * Scrolls so that content point (x, y) sits at the view centre, within the clamp. For example,
     * tile column 10 has centre 252, giving an offset of 88 - 252 = -164, clamped to -112.
     */
    private static void centerViewport(int x, int y) {
        setViewOffset(currentViewport[2] / 2 - x, currentViewport[3] / 2 - y);
    }

    private static void clipToViewport(Graphics graphics) {
        graphics.setClip(currentViewport[0], currentViewport[1], currentViewport[2], currentViewport[3]);
    }

    /**
     * Gives each enabled item its content offset and centres a list shorter than the area
     * vertically. It then selects the first enabled item, starting from -1.
     */
    private static void initMenuLayout(int x, int y, int width, int height) {
        int length = menuEnabled.length;
        int total = 0;
        menuOffsets = new int[length];
        for (int i = 0; i < length; i++) {
            menuOffsets[i] = total;
            if (menuEnabled[i]) {
                total += menuItemHeights[i];
            }
        }
        if (total < height) {
            y += (height - total) / 2;
            height = total;
        }
        menuViewport = newViewport(x, y, width, height, width, total);
        menuSelected = -1;
        selectNextMenu();
    }

    /**
     * Wraps around and skips disabled items, so at least one item must be enabled. The selected
     * row is then scrolled to the centre of the menu view.
     */
    private static void selectNextMenu() {
        do {
            menuSelected++;
            if (menuSelected > menuEnabled.length - 1) {
                menuSelected = 0;
            }
        } while (!menuEnabled[menuSelected]);
        setViewport(menuViewport);
        centerViewport(0, menuOffsets[menuSelected] + menuItemHeights[menuSelected] / 2);
    }

    private static void selectPrevMenu() {
        do {
            menuSelected--;
            if (menuSelected < 0) {
                menuSelected = menuEnabled.length - 1;
            }
        } while (!menuEnabled[menuSelected]);
        setViewport(menuViewport);
        centerViewport(0, menuOffsets[menuSelected] + menuItemHeights[menuSelected] / 2);
    }

    /**
     * Switches to the menu viewport so rows draw at their scrolled positions, and restores the
     * caller's clip afterwards. Map screens must restore the map viewport themselves afterwards.
     */
    private static void drawMenu(Graphics graphics) {
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        setViewport(menuViewport);
        clipToViewport(graphics);
        for (int i = 0; i < menuEnabled.length; i++) {
            if (menuEnabled[i]) {
                drawMenuRow(graphics, menuOffsets[i] + cameraY, i, menuSelected == i);
            }
        }
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Lines are fontHeight + 1 high. The leftover height is trimmed, half above and half below, so
     * only whole lines show. For example, a 140 px area with 15 px fonts has lines of 16, a
     * remainder of 12, a 6 px top inset and 128 px showing eight lines.
     */
    private static void initTextBox(String text, int x, int y, int width, int height, int color) {
        textLines = wrapText(text, width);
        textColor = color;
        int rest = height % (fontHeight + 1);
        textViewport = newViewport(x, y + rest / 2, width, height - rest, width, (fontHeight + 1) * textLines.length);
    }

    /**
     * Draws every wrapped line inside the text viewport. The clip hides lines scrolled out of
     * view, and empty lines are skipped.
     */
    private static void drawTextLines(Graphics graphics) {
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        setViewport(textViewport);
        clipToViewport(graphics);
        graphics.setColor(textColor);
        for (int i = 0; i < textLines.length; i++) {
            if (textLines[i] != null && !textLines[i].equals("")) {
                graphics.drawString(textLines[i], cameraX, (fontHeight + 1) * i + cameraY, 20);
            }
        }
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    // '/' in the text forces a line break
    private static String[] wrapText(String text, int width) {
        Vector lines = new Vector();
        int end = 0;
        while (end < text.length()) {
            int start = end;
            // Skips leading spaces, along with a slash that directly follows one.
            while (text.charAt(start) == ' ') {
                start++;
                if (text.charAt(start) == '/') {
                    start++;
                }
            }
            end = findLineEnd(text, start, width);
            lines.addElement(text.substring(start, end));
            // The slash that ended a line is consumed, so "//" produces one line break followed by
            // an empty line.
            if (end < text.length() && text.charAt(end) == '/') {
                end++;
            }
        }
        String[] result = new String[lines.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = (String) lines.elementAt(i);
        }
        return result;
    }

    /**
     * Returns the index after the last character that fits in width, or the next '/' if that comes
     * first. The scan starts from width divided by the width of one CJK character, plus one. For
     * example, width 150 with 12 px characters tries 13 characters (156 px, too wide), so it exits
     * at once and backs off to 12.
     */
    private static int findLineEnd(String text, int start, int width) {
        int slash = text.indexOf('/', start);
        int end;
        for (end = start + (width / font.stringWidth("\u4e2d") + 1); end <= text.length() && font.substringWidth(text, start, end - start) < width; end++) {
        }
        end--;
        if (slash != -1 && slash < end) {
            end = slash;
        } else if (text.length() < end) {
            end = text.length();
        }
        return end;
    }

    /**
     * Reads records first+1 onward from store "x". If the store does not exist, it is created with
     * default records, and the matching defaults are returned. Other store errors leave the array
     * entries null.
     */
    private static void readRecords(byte[][] records, int first) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("x", false);
            for (int i = 0; i < records.length; i++) {
                records[i] = store.getRecord(first + 1 + i);
            }
        } catch (RecordStoreNotFoundException e) {
            byte[][] defaults = buildDefaultSave();
            for (int i = 0; i < records.length; i++) {
                records[i] = defaults[first + i];
            }
            createRecords(defaults);
        } catch (RecordStoreException ignored) {
        } finally {
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Overwrites records first+1 onward. If the store does not exist, the given records are merged
     * into the defaults and the store is created with all three.
     */
    private static void writeRecords(byte[][] records, int first) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("x", false);
            for (int i = 0; i < records.length; i++) {
                store.setRecord(first + 1 + i, records[i], 0, records[i].length);
            }
        } catch (RecordStoreNotFoundException e) {
            byte[][] defaults = buildDefaultSave();
            for (int i = 0; i < records.length; i++) {
                defaults[first + i] = records[i];
            }
            createRecords(defaults);
        } catch (RecordStoreException ignored) {
        } finally {
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Records are added in order, so the settings, story and versus saves get ids 1, 2 and 3.
     */
    private static void createRecords(byte[][] records) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("x", true);
            for (int i = 0; i < records.length; i++) {
                store.addRecord(records[i], 0, records[i].length);
            }
        } catch (RecordStoreException ignored) {
        } finally {
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (Exception ignored) {
            }
        }
    }

    // big-endian
    private static void putInt(int value, byte[] data, int offset) {
        data[offset + 0] = (byte) ((~0xffffff & value) >> 24);
        data[offset + 1] = (byte) ((0xff0000 & value) >> 16);
        data[offset + 2] = (byte) ((0xff00 & value) >> 8);
        data[offset + 3] = (byte) (0xff & value);
    }

    /**
     * Each byte is masked to 0-255 before shifting, so negative bytes do not sign-extend into the
     * higher bytes.
     */
    private static int getInt(byte[] data, int offset) {
        return (0xff & data[offset]) << 24 | (0xff & data[offset + 1]) << 16 | (0xff & data[offset + 2]) << 8 | 0xff & data[offset + 3];
    }

    private static void putShort(short value, byte[] data, int offset) {
        data[offset + 0] = (byte) ((0xff00 & value) >> 8);
        data[offset + 1] = (byte) (0xff & value);
    }

    /**
     * The cast to short restores the sign. For example, bytes 0xFF 0xFF give 0xFFFF and then -1,
     * which marks a free unit slot.
     */
    private static short getShort(byte[] data, int offset) {
        return (short) ((0xff & data[offset]) << 8 | 0xff & data[offset + 1]);
    }

    /**
     * Draws the (srcX, srcY, width, height) part of an image at (x, y) by clipping to the
     * intersection of that target rectangle with the current clip, and drawing the whole image
     * shifted by the source offset. The caller's clip is restored afterwards.
     */
    private static void drawImageClipped(Graphics graphics, Image image, int x, int y, int srcX, int srcY, int width, int height) {
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        if (x + width > clipX && x < clipX + clipWidth && y + height > clipY && y < clipY + clipHeight) {
            int left = x;
            int top = y;
            if (left < clipX) {
                left = clipX;
            }
            if (top < clipY) {
                top = clipY;
            }
            int visibleW = x + width - left;
            int visibleH = y + height - top;
            if (left + visibleW > clipX + clipWidth) {
                visibleW = clipX + clipWidth - left;
            }
            if (top + visibleH > clipY + clipHeight) {
                visibleH = clipY + clipHeight - top;
            }
            graphics.setClip(left, top, visibleW, visibleH);
            graphics.drawImage(image, x - srcX, y - srcY, 20);
            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        }
    }

    /**
     * Reads both data files into fixed buffers of 20 KB and 40 KB, then parses res.dat. First an
     * offset table per section, whose count is in the header's top byte. Then a block the game
     * skips, then the sprite table (two ints per sprite), the composite lists, and the animation
     * frames. The tile tables follow, read from their own offset.
     */
    private static void loadResources() {
        DataInputStream stream = null;
        try {
            resourceBuffers = new byte[2][];
            resourceLengths = new int[2];
            resourceBuffers[0] = new byte[20480];
            resourceBuffers[1] = new byte[40960];
            stream = new DataInputStream(getInstance().getClass().getResourceAsStream("/res.dat"));
            resourceLengths[0] = stream.read(resourceBuffers[0]);
            stream.close();
            stream = new DataInputStream(getInstance().getClass().getResourceAsStream("/img.dat"));
            resourceLengths[1] = stream.read(resourceBuffers[1]);
            stream.close();
            stream = new DataInputStream(new ByteArrayInputStream(resourceBuffers[0], 0, resourceLengths[0]));
            int header = stream.readInt();
            int sectionCount = header >> 24;
            dataIndex = new int[sectionCount][];
            for (int i = 0; i < sectionCount; i++) {
                // Section 3 gives the number of images, so the image cache and its flags are sized
                // from it.
                dataIndex[i] = (int[]) readArray(stream, 0, 1);
            }
            images = new Image[dataIndex[3].length];
            imageUsed = new boolean[images.length];
            clearImageFlags();
            stream.readUTF();
            readArray(stream, 0, 0);
            readArray(stream, 0, 1);
            // The stored count is the number of sprites, and each sprite has two ints.
            int spriteCount = stream.readShort() << 1;
            spriteTable = (int[]) readArray(stream, spriteCount, 1);
            short compositeCount = stream.readShort();
            compositeTable = new int[compositeCount][];
            for (int i = 0; i < compositeCount; i++) {
                compositeTable[i] = (int[]) readArray(stream, 0, 1);
            }
            byte animCount = stream.readByte();
            animFrames = new int[animCount][][];
            for (int i = 0; i < animCount; i++) {
                // Each animation carries an int the game does not use, followed by a frame count
                // and each frame's part list.
                stream.readInt();
                byte frameCount = stream.readByte();
                animFrames[i] = new int[frameCount][];
                for (int j = 0; j < frameCount; j++) {
                    animFrames[i][j] = (int[]) readArray(stream, 0, 1);
                }
            }
        } catch (IOException ignored) {
        } finally {
            try {
                if (stream != null) {
                    stream.close();
                }
            } catch (Exception ignored) {
            }
        }
        loadTileTables();
    }

    // kind: 0-String，1-int，2-short，3-byte; a count of 0 or less is read from the stream
    private static Object readArray(DataInputStream stream, int count, int kind) throws IOException {
        // When count is 0 or less, a short count is read from the stream first. A count that is
        // still 0 returns null.
        if (count <= 0) {
            count = stream.readShort();
        }
        if (count > 0) {
            switch (kind) {
                case 0: {
                    String[] strings = new String[count];
                    for (int i = 0; i < count; i++) {
                        strings[i] = stream.readUTF();
                    }
                    return strings;
                }
                case 1: {
                    int[] ints = new int[count];
                    for (int i = 0; i < count; i++) {
                        ints[i] = stream.readInt();
                    }
                    return ints;
                }
                case 2: {
                    short[] shorts = new short[count];
                    for (int i = 0; i < count; i++) {
                        shorts[i] = stream.readShort();
                    }
                    return shorts;
                }
                case 3: {
                    byte[] bytes = new byte[count];
                    stream.read(bytes);
                    return bytes;
                }
                default:
                    break;
            }
        }
        return null;
    }

    /**
     * First frees every image not marked and collects garbage, then reads the marked images that
     * are not yet decoded from img.dat and decodes them. Each image entry is a short length
     * followed by the bytes. Entries not read are skipped using the offset table, so already
     * decoded images are kept without being read again.
     */
    private static void loadImages() {
        byte[][] imageData = new byte[images.length][];
        for (int i = 0; i < images.length; i++) {
            imageData[i] = null;
        }
        for (int i = 0; i < images.length; i++) {
            if (!imageUsed[i]) {
                images[i] = null;
            }
        }
        System.gc();
        DataInputStream stream = null;
        try {
            stream = new DataInputStream(new ByteArrayInputStream(resourceBuffers[1], 0, resourceLengths[1]));
            stream.skipBytes(dataIndex[3][0]);
            for (int i = 0; i < images.length; i++) {
                if (imageUsed[i] && images[i] == null) {
                    imageData[i] = new byte[stream.readShort()];
                    stream.read(imageData[i]);
                } else if (i < images.length - 1) {
                    stream.skipBytes(dataIndex[3][i + 1] - dataIndex[3][i]);
                }
            }
        } catch (IOException ignored) {
        } finally {
            try {
                if (stream != null) {
                    stream.close();
                }
            } catch (Exception ignored) {
            }
        }
        // Decoding happens after the stream is closed, so the raw bytes and the decoded images
        // never compete with an open stream.
        for (int i = 0; i < images.length; i++) {
            if (imageData[i] != null) {
                images[i] = Image.createImage(imageData[i], 0, imageData[i].length);
            }
        }
    }

    /**
     * Starts a new image set. Anything not marked again before the next loadImages is dropped.
     */
    private static void clearImageFlags() {
        for (int i = 0; i < images.length; i++) {
            imageUsed[i] = false;
        }
    }

    // unpacks a table: column 0 holds the numeric fields, column 1 the text fields
    private static Object[] loadTable(int section) {
        Object[] result = new Object[2];
        DataInputStream stream = null;
        try {
            stream = new DataInputStream(new ByteArrayInputStream(resourceBuffers[0], 0, resourceLengths[0]));
            stream.skip(dataIndex[1][section]);
            short fieldCount = stream.readShort();
            short rowCount = stream.readShort();
            readArray(stream, fieldCount, 0);
            int[] fieldLayout = (int[]) readArray(stream, fieldCount, 1);
            short textCount = stream.readShort();
            short wordCount = stream.readShort();
            String[][] texts = new String[rowCount][textCount];
            // Numeric fields are taken as the first fieldCount - textCount layouts.
            int[][] values = new int[rowCount][fieldCount - textCount];
            for (int row = 0; row < rowCount; row++) {
                for (int t = 0; t < textCount; t++) {
                    texts[row][t] = stream.readUTF();
                }
                int[] words = (int[]) readArray(stream, wordCount, 1);
                for (int field = 0; field < fieldCount - textCount; field++) {
                    int layout = fieldLayout[field];
                    int wordIndex = layout >> 8 & 0xff;
                    int shift = layout >> 16 & 0xff;
                    int bits = layout >> 24 & 0xff;
                    int value = words[wordIndex] >> shift;
                    if (bits < 32) {
                        value &= (1 << bits) - 1;
                    }
                    values[row][field] = value;
                }
            }
            result[0] = values;
            result[1] = texts;
        } catch (IOException ignored) {
        } finally {
            try {
                if (stream != null) {
                    stream.close();
                }
            } catch (Exception ignored) {
            }
        }
        return result;
    }

    /**
     * Marks every image that a tile group uses. The next loadImages call decodes them.
     */
    private static void markImagesUsed(int group) {
        for (int i = 0; i < tileImageIds[group].length; i++) {
            imageUsed[tileImageIds[group][i]] = true;
        }
    }

    /**
     * For each tile group, reads the list of images it uses and then its frame ids, in the order
     * given by section 4's first offset.
     */
    private static void loadTileTables() {
        tileFrames = new int[dataIndex[4].length][];
        tileImageIds = new short[dataIndex[4].length][];
        DataInputStream stream = null;
        try {
            stream = new DataInputStream(new ByteArrayInputStream(resourceBuffers[0], 0, resourceLengths[0]));
            stream.skip(dataIndex[4][0]);
            for (int i = 0; i < tileFrames.length; i++) {
                tileImageIds[i] = (short[]) readArray(stream, 0, 2);
                tileFrames[i] = (int[]) readArray(stream, 0, 1);
            }
        } catch (IOException ignored) {
        } finally {
            try {
                if (stream != null) {
                    stream.close();
                }
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * A scene record is a name the game does not use, followed by an image id list. The listed
     * images are added to the current marks and decoded right away.
     */
    private static void loadSceneImages(int scene) {
        short[] imageIds = null;
        DataInputStream stream = null;
        try {
            stream = new DataInputStream(new ByteArrayInputStream(resourceBuffers[0], 0, resourceLengths[0]));
            stream.skip(dataIndex[5][scene]);
            stream.readUTF();
            imageIds = (short[]) readArray(stream, 0, 2);
        } catch (IOException ignored) {
        } finally {
            try {
                if (stream != null) {
                    stream.close();
                }
            } catch (Exception ignored) {
            }
        }
        if (imageIds != null) {
            for (int i = 0; i < imageIds.length; i++) {
                imageUsed[imageIds[i]] = true;
            }
            loadImages();
        }
    }

    /**
     * Any tick value works, because the frame is taken modulo the variant's frame count.
     */
    private static void drawSprite(Graphics graphics, int anim, int variant, int tick, int x, int y) {
        int frame = tick % animFrames[anim][variant].length;
        drawComposite(graphics, animFrames[anim][variant][frame], x, y);
    }

    private static void drawTileFrame(Graphics graphics, int group, int index, int x, int y) {
        int frame = index % tileFrames[group].length;
        drawComposite(graphics, tileFrames[group][frame], x, y);
    }

    // a set high bit refers to a list of parts in the composite table
    private static void drawComposite(Graphics graphics, int id, int x, int y) {
        int[] parts;
        // A clear top bit means the id is itself a single packed part. Otherwise the low 31 bits
        // index the composite table.
        if (id >> 31 == 0) {
            parts = new int[1];
            parts[0] = id;
        } else {
            parts = compositeTable[id & 0x7fffffff];
        }
        for (int i = 0; i < parts.length; i++) {
            // A part packs the sprite index in bits 20-30, the x offset plus 512 in bits 10-19 and
            // the y offset plus 512 in bits 0-9. For example, an x field of 500 draws 12 px left
            // of (x, y).
            drawSpritePart(graphics, parts[i] >> 20 & 0x7ff, (parts[i] >> 10 & 0x3ff) - 512 + x, (parts[i] & 0x3ff) - 512 + y);
        }
    }

    /**
     * Unpacks the sprite table. The image index is in bits 24-31 of the first int, and the source
     * x and y are stored plus 2048 in bits 12-23 and 0-11. Width and height are in bits 12-23 and
     * 0-11 of the second int. The part is drawn centred on the given point.
     */
    private static void drawSpritePart(Graphics graphics, int sprite, int centerX, int centerY) {
        int source = spriteTable[sprite * 2];
        int size = spriteTable[sprite * 2 + 1];
        Image image = images[source >> 24 & 0xff];
        int srcX = (source >> 12 & 0xfff) - 2048;
        int srcY = (source & 0xfff) - 2048;
        int width = size >> 12 & 0xfff;
        int height = size & 0xfff;
        drawImageClipped(graphics, image, centerX - width / 2, centerY - height / 2, srcX, srcY, width, height);
    }
}
