/*
 * Runs one battle of a lane defence game on a 4-row by 9-column board, for the numbered levels and
 * for the endless run. tick takes the milliseconds since its last call, handles input for the
 * current canvas state, and returns the state code to switch to, or -1 to stay. In the choose and
 * place states, tick falls through to updateBattle, which steps units, missiles, creeps and wave
 * spawning. Units sit in UnitSlot cells, and missiles and creeps sit in fixed per-row arrays, all
 * in board coordinates that render shifts by (25 - scrollX, 53 + scrollY). enterState(STATE_INTRO)
 * must run before a battle because it builds the board, loads the waves and resets the counters.
 * loadImages must run before that, since resetBoard uses heroTypes.
 */
package game;

import eng.BaseCanvas;
import eng.Draw;
import eng.ImageLoader;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import ui.Icons;

public class BattleScreen implements Config {

    /**
     * State codes are compared with canvas.getState() and returned from tick. tick also returns
     * other codes, such as 3, 30 or 543, which this class only hands back to its caller.
     */
    private static final short
            STATE_MENU     = 265,
            STATE_STORY    = 270,
            STATE_CHOOSE   = 274,
            STATE_PLACE    = 275,
            STATE_RESULT   = 276,
            STATE_LOST     = 277,
            STATE_INTRO    = 282,
            STATE_ENDING   = 291;

    /**
     * Values of the second stageScript column, held in stageState while the story plays.
     */
    private static final int
            STORY_PAGE    = 1,
            STORY_CAPTION = 2,
            STORY_END     = 3;

    /**
     * Board size and column width in pixels. Rows are 32 px tall, written as shifts by 5, so cell
     * (r, c) covers x from c*19 to c*19+18 and y from r*32 to r*32+31 in board coordinates.
     */
    private static final int
            MAX_ROW   = 4,
            MAX_COL   = 9,
            COL_WIDTH = 19;

    // how far the intro pans right to show the lane preview
    private static final int INTRO_PAN = 110;

    private BaseCanvas canvas;

    /**
     * Not assigned in this class. It picks between the endless run, whose waves come from
     * Stages.endlessWaves and whose board carries over between stages, and the numbered levels.
     */
    public static boolean endlessMode;

    /**
     * Set in the intro from GameData.heroCount. The hero selection in STATE_CHOOSE wraps modulo
     * this value.
     */
    private int heroCount;

    // widgets

    private Image groundImage, skyImage, baseImage, resImage, coinImage;
    private Image leftBarImage, rightBarImage, bgImage;
    private Image[] statusBarImages = new Image[2];

    // map data

    private UnitSlot[][] boardCells = new UnitSlot[MAX_ROW][MAX_COL];

    /**
     * Holds up to 60 missiles per row. A slot is emptied when its missile hits a creep or passes x
     * 196.
     */
    private Missile[][] missiles = new Missile[MAX_ROW][60];

    // waves
    private Creep[][] creeps = new Creep[MAX_ROW][40];
    /**
     * Hero cards of the left-hand bar, filled from index 0 up to heroCount - 1 when the intro
     * ends. Card i is drawn at y 2 + i * 17, so the tenth card sits at y 155.
     */
    private HeroCard[] heroes = new HeroCard[10];

    /**
     * Holds one card per heroData row, built by loadImages and indexed like heroData. It is used
     * to draw a reward hero, and resetBoard disables every entry.
     */
    public static HeroCard[] heroTypes = new HeroCard[Config.heroData.length];
    /**
     * Holds one creep per creepData row, given speed 0 so the creeps never move.
     */
    public static Creep[] creepTypes = new Creep[Config.creepData.length];

    /**
     * Index into heroes of the card that STATE_PLACE will put on the board.
     */
    private byte selectedHero;

    private int selectedRow, selectedCol;

    /**
     * scrollX pans the view right during the intro. Both offsets are also nudged by a shake for
     * the length of one render call.
     */
    private int scrollX = 0, scrollY = 0;
    private int scrollSpeed = 0;
    /**
     * Each placement subtracts the card's getMaxHp(), which serves as its cost. addBudget caps
     * gains at 9999.
     */
    private int budget;
    /**
     * Rows of { start, creep type, row }. A row spawns once progress passes start * 100, and
     * progress grows by 2 per millisecond, so a start of 10 spawns 500 ms into the battle.
     */
    private short[][] waveData;
    /**
     * Idle creeps that stand right of the board while the intro pans over them, one per distinct
     * wave creep type.
     */
    private Creep[] initialUnits;
    /**
     * A value of -1 means the level gives coins instead of a hero.
     */
    private byte rewardHero;

    private int rewardCoins;
    /**
     * True while STATE_RESULT shows the extra text page that follows the last level of a world.
     */
    private boolean resultShown;
    private int frameCounter;
    public static BattleScreen instance;
    /**
     * Toggled in tick each time more than 250 ms have built up in timer, and drives the blinking
     * icon of STATE_LOST.
     */
    private boolean blinking;
    private int animFrame;

    private int shakeStep = 0;
    private boolean shaking = false;
    /**
     * Seven alternating offsets. render adds one before drawing and subtracts it afterwards, so a
     * shake lasts seven render calls and leaves scrollX and scrollY as they were.
     */
    private int[][] shakeOffsets = {
            {3, 3}, {-3, -3}, {3, 3}, {-3, -3}, {3, 3}, {-3, -3}, {3, 3},
    };

    /**
     * progress runs from 0 to goalProgress. livePending counts creeps held in creeps: addCreep
     * raises it, removeCreep lowers it, and a win needs it at 0 or below. nextWaveIndex is the
     * first waveData row not yet spawned.
     */
    private int progress, goalProgress, nextWaveIndex, livePending = 0, timer;

    // state to return to when the pause menu is closed
    private short resumeState;

    private long introTime = 0L;
    private boolean introDone = false;
    private boolean flashing;
    /**
     * flashText is an icon id passed to Icons.drawIcon. flashTime counts battle milliseconds since
     * showFlash, and the flash ends once it passes flashDuration.
     */
    private int flashText, flashTime, flashDuration = 3000;
    /**
     * True while the place state waits to confirm replacing the units already on the target cells.
     * The confirmation panel is drawn while it is set.
     */
    private boolean placing;

    /**
     * Starts at 0 on each numbered level, and updateBattle moves it to 1 on levels 0 to 2. Level 0
     * runs steps 1 to 4 across the choose and place states.
     */
    private int tutorialStep;

    /**
     * Text id passed to HudRenderer.drawTextListById for the tutorial box.
     */
    private int tutorialMsg;

    /**
     * While true, updateBattle returns before simulating anything, and the choose and place states
     * react only to the key that advances the tutorial, so the battle stands still.
     */
    private boolean tutorialActive;

    private long totalTime = 0L;

    /**
     * Set when an endless run ends above GameData.endlessBest, and cleared by the next endless
     * intro.
     */
    public static boolean newRecord;

    private static int[] menuItems = {0, 2, 3, 4, 5};
    /**
     * Centres the menu on y 95. With five items it is 95 - (4 * 20 / 2) = 55, so items sit at y
     * 55, 75, 95, 115 and 135.
     */
    private static int menuY = 95 - ((menuItems.length - 1) * 20 >> 1);
    private int menuIndex;

    /**
     * After a coin drop, cooldown counts down from cooldownMax once per HUD render, and the coin
     * meter shows coins - lastGain * cooldown / cooldownMax. A 100-coin drop therefore shows
     * totals 100, 80, 60, 40, 20 and 0 short over successive frames.
     */
    private int cooldown = 0, cooldownMax = 5, lastGain = 0;

    /**
     * Horizontal offset of the story text. Page text slides toward 0 by 10 per tick while it is
     * negative.
     */
    private int slideX;

    // { end time in seconds, state, caption text, page text }
    private static final int[][] stageScript = {
            { 0,  STORY_PAGE,   0, 29 },
            { 5,  STORY_PAGE,   1, 30 },
            { 8,  STORY_PAGE,   0, 31 },
            { 12, STORY_PAGE,   1, 32 },
            { 16, STORY_PAGE,   0, 33 },
            { 20, STORY_END },
    };

    /**
     * Passed to the text drawer and raised by one on every render. It restarts at 0 with each
     * story page and each result page.
     */
    private int counter;
    private long storyTime = 0L;
    /**
     * Index of the next stageScript row to apply. stageState and stageArg hold the kind and text
     * id of the row now showing.
     */
    private int stageIndex = 0;
    private int stageState;
    private int stageArg;

    /**
     * Stores the canvas and makes this object the shared static instance. The last BattleScreen
     * built wins.
     */
    public BattleScreen(BaseCanvas canvas)
    {
        this.canvas = canvas;
        instance = this;
    }

    /**
     * Fills heroTypes and creepTypes and loads the HUD images. It must run before resetBoard,
     * which calls setEnabled on every heroTypes entry, and before render, which draws these
     * images.
     */
    public final void loadImages() {

        for (int p = 0; p < heroTypes.length; p++) {
            heroTypes[p] = new HeroCard((byte) heroData[p][0]);
        }

        for (int j = 0; j < creepTypes.length; j++) {
            // The creeps in this table are built with this screen as owner and then given speed 0,
            // so they never move.
            creepTypes[j] = new Creep(this, (byte) creepData[j][0], 0, 0);
            creepTypes[j].speed = 0;
        }

        resImage = ImageLoader.load("res.png");
        ImageLoader.load("ui/flag.png");
        ImageLoader.load("noresArrow.png");

        coinImage = ImageLoader.load("coin.png");

        leftBarImage = ImageLoader.load("ui/l.png");
        rightBarImage = ImageLoader.load("ui/r.png");

        bgImage = ImageLoader.createImage(32, 32, 0, 50);

        for (int i = 0; i < statusBarImages.length; i++) {
            statusBarImages[i] = ImageLoader.load("ui/sb" + i + ".png");
        }
    }

    // one idle preview creep per distinct creep type of the wave list
    private Creep[] buildLaneUnits() {
        // Column 0 holds each distinct creep type, and columns 1 and 2 hold its preview x and y.
        // There is room for 12 distinct types.
        short[][] foes = new short[12][3];

        int foeCount = 0;

        for (int w = 0; w < waveData.length; w++) {
            if (foeCount == 0) {
                foes[foeCount][0] = waveData[w][1];
                foeCount++;
            } else {
                // Scans the types stored so far. A match stops the loop before its body runs, so
                // the append happens only when the scan reaches the last stored entry without a
                // match. For wave types 3, 5, 3 the list ends as 3, 5.
                for (int k = 0; k < foeCount && foes[k][0] != waveData[w][1]; k++) {
                    if (k == foeCount - 1) {
                        foes[foeCount][0] = waveData[w][1];
                        foeCount++;
                    }
                }
            }
        }
        // Spreads the previews over 96 px from a top of 53, the rowToY of row 1. With three types
        // the spacing is 24, putting them at y 53, 77 and 101.
        int spacing = 96 / (foeCount + 1);
        int top = (1 << 5) + 21;
        Creep[] previews = new Creep[foeCount];
        for (int i = 0; i < foeCount; i++) {
            // x is 246 plus ImageLoader.random(19), well right of the 171-px board. A preview at x
            // 246 appears on screen only once the intro has panned, for example at screen x 161
            // when scrollX is 110.
            foes[i][1] = (short) (246 + ImageLoader.random(19));
            foes[i][2] = (short) (top + i * spacing);
            previews[i] = new Creep(this, (byte) foes[i][0], 0, 0);
            previews[i].setPos(foes[i][1], foes[i][2]);
            previews[i].speed = 0;
        }
        return previews;
    }

    /**
     * Makes fresh slots on every intro, placed where colToX and rowToY put them. resetBoard and
     * placeUnit assume every cell has been filled here.
     */
    private void buildBoard() {
        for (int col = 0; col < MAX_COL; col++) {
            for (int row = 0; row < MAX_ROW; row++) {
                boardCells[row][col] = new UnitSlot(this, row, col);
                boardCells[row][col].setPos(col * COL_WIDTH + 9, (row << 5) + 21);
            }
        }
    }

    /**
     * Restarts the seven-frame offset sequence even when a shake is already running.
     */
    public final void startShake() {
        shakeStep = 0;
        shaking = true;
    }

    /**
     * Draws back to front: the background, the placement grid, then units, missiles and creeps row
     * by row, so lower rows cover upper ones. Next come the HUD, the overlay of the current state,
     * the tutorial box, and the menu on top.
     */
    public final void render(Graphics g) {
        // The shake offset is applied for this frame only and is taken back at the end of render.
        if (shaking) {
            scrollX += shakeOffsets[shakeStep][0];
            scrollY += shakeOffsets[shakeStep][1];
        }
        Draw.fillRect(g, 0, 0, 208, 208, 0);

        if (canvas.getState() != STATE_STORY) {
            // The sky moves at half the scroll of the ground and base, which gives a parallax.
            Draw.drawImage(g, skyImage, -scrollX >> 1, scrollY, 0);
            Draw.drawImage(g, skyImage, -scrollX >> 1, scrollY, Graphics.RIGHT | Graphics.TOP);
            Draw.drawImage(g, groundImage, -scrollX, scrollY + 208, Graphics.LEFT | Graphics.BOTTOM);
            // Centres the base image vertically on the middle of the ground strip at the screen
            // bottom.
            Draw.drawImage(g, baseImage, -scrollX, scrollY + (208 - (groundImage.getHeight() >> 1)),
                    Graphics.LEFT | Graphics.VCENTER);
        }

        // In the place state, grid cell (j, k) is outlined at screen (25 + 19k - scrollX, 53 + 32j
        // + scrollY), the same shift used for units.
        if (canvas.getState() == STATE_PLACE) {
            for (int j = 0; j < MAX_ROW; j++) {
                for (int k = 0; k < MAX_COL; k++) {
                    Draw.strokeRect(g, -scrollX + 25 + k * COL_WIDTH, scrollY + 53 + (j << 5), COL_WIDTH, 32, 1205795);
                }
            }

            // Fills the target cell, and its right neighbour for a wide card. It then outlines the
            // cell to the left, the cells above and below (both columns for a wide card), and the
            // cell right after the filled span.
            HeroCard selectedCard = heroes[selectedHero];
            if (selectedCard != null) {
                int border = 3430109;

                Draw.fillRect(g, -scrollX + 25 + selectedCol * COL_WIDTH, scrollY + 53 + (selectedRow << 5),
                        COL_WIDTH, 32, border);
                if (selectedCard.isWide()) {
                    Draw.fillRect(g, -scrollX + 25 + (selectedCol + 1) * COL_WIDTH, scrollY + 53 + (selectedRow << 5),
                            COL_WIDTH, 32, border);
                }
                if (selectedCol > 0) {
                    Draw.strokeRect(g, -scrollX + 25 + (selectedCol - 1) * COL_WIDTH, scrollY + 53 + (selectedRow << 5),
                            COL_WIDTH, 32, border);
                }
                if (selectedRow > 0) {
                    Draw.strokeRect(g, -scrollX + 25 + selectedCol * COL_WIDTH, scrollY + 53 + (selectedRow - 1 << 5),
                            COL_WIDTH, 32, border);
                    if (selectedCard.isWide()) {
                        Draw.strokeRect(g, -scrollX + 25 + (selectedCol + 1) * COL_WIDTH,
                                scrollY + 53 + (selectedRow - 1 << 5), COL_WIDTH, 32, border);
                    }
                }
                if (selectedCol < 8) {
                    Draw.strokeRect(g, -scrollX + 25 + (selectedCol + (selectedCard.isWide() ? 2 : 1)) * COL_WIDTH,
                            scrollY + 53 + (selectedRow << 5), COL_WIDTH, 32, border);
                }
                if (selectedRow < 3) {
                    Draw.strokeRect(g, -scrollX + 25 + selectedCol * COL_WIDTH, scrollY + 53 + (selectedRow + 1 << 5),
                            COL_WIDTH, 32, border);
                    if (selectedCard.isWide()) {
                        Draw.strokeRect(g, -scrollX + 25 + (selectedCol + 1) * COL_WIDTH,
                                scrollY + 53 + (selectedRow + 1 << 5), COL_WIDTH, 32, border);
                    }
                }
            }
        }

        animFrame++;
        if (animFrame > 4) {
            animFrame = 0;
        }
        for (int row = 0; row < MAX_ROW; row++) {

            // Within a row, units are drawn right to left, so a unit overlaps its right-hand
            // neighbour.
            for (int col = MAX_COL - 1; col >= 0; col--) {
                if (boardCells[row][col] != null) {
                    UnitSlot cell = boardCells[row][col];
                    // the second cell of a wide unit does not draw it again
                    if (!cell.secondCell && cell.unit != null) {
                        Effect unit = cell.unit;
                        unit.sprite.draw(g, unit.x + (25 - scrollX), unit.y + (53 + scrollY));
                    }
                }
            }

            for (int i = 0; i < 60; i++) {
                if (missiles[row][i] != null) {
                    missiles[row][i].draw(g, 25 - scrollX, 53 + scrollY);
                }
            }

            for (int i = 0; i < 40; i++) {
                if (creeps[row][i] != null) {
                    creeps[row][i].draw(g, 25 - scrollX, 53 + scrollY);
                }
            }
        }

        // the lane preview stands right of the board while the intro pans over it
        if (canvas.getState() == STATE_INTRO && initialUnits != null) {
            for (int t = 0; t < initialUnits.length; t++) {
                initialUnits[t].draw(g, 25 - scrollX, 53 + scrollY);
            }
        }

        // The meters, hero bar and progress bar are hidden during the intro and the story.
        if (canvas.getState() != STATE_INTRO && canvas.getState() != STATE_STORY) {
            Draw.drawImage(g, leftBarImage, 0, 208, Graphics.LEFT | Graphics.BOTTOM);
            Draw.drawImage(g, rightBarImage, 208, 208, Graphics.RIGHT | Graphics.BOTTOM);

            // Drawn before cooldown is lowered, so the first frame after a drop still shows the
            // whole lastGain missing.
            HudRenderer.drawBarMeter(g, 10, 188, 70, GameData.coins - lastGain * cooldown / cooldownMax);
            Draw.drawImage(g, coinImage, 10, 201, Graphics.LEFT | Graphics.BOTTOM);
            if (cooldown > 0) {
                cooldown--;
            }

            HudRenderer.drawBarMeter(g, 75, 188, 70, budget);
            Draw.drawImage(g, resImage, 75, 201, Graphics.LEFT | Graphics.BOTTOM);

            // player heroes
            for (int i = 0; i < 10; i++) {
                if (heroes[i] != null) {
                    // The selected card is drawn 10 px further right than the rest.
                    heroes[i].draw(g, i == selectedHero ? 10 : 0, 2 + i * 17);
                }
            }
        }

        Sfx.drawEffects(g, 25 - scrollX, 53 + scrollY);
        Hud.draw(g, 25 - scrollX, 53 + scrollY);

        if (canvas.getState() != STATE_INTRO && canvas.getState() != STATE_STORY) {
            HudRenderer.drawProgressBar(g, 110, 198, 100, progress, goalProgress);
        }

        // Blinks 200 ms on and 200 ms off for the first 1600 ms, then stays lit until flashTime
        // passes flashDuration. flashTime advances only in updateBattle, so the flash holds while
        // a tutorial message is up.
        if (flashing && (flashTime > 1600 || flashTime % 400 < 200)) {
            Icons.drawIcon(g, flashText, 104, 40, 17);
        }

        if (placing) {
            HudRenderer.drawPanel(g, 96);
        }
        // State overlays are drawn over the board and HUD.
        switch (this.canvas.getState()) {

            case STATE_STORY:
                Draw.fillRect(g, 0, 0, 208, 208, 0);
                switch (stageState) {
                    case STORY_PAGE:
                        // Row of the stageScript table now showing. counter grows by one per frame
                        // and restarts with each page.
                        HudRenderer.drawTextListByIndex(g, 30 + slideX, 50, 142, counter++, 0, stageArg);
                        break;
                    case STORY_CAPTION:
                        HudRenderer.drawTextListById(g, 30 + slideX, 90, 142, 0, stageArg);
                        break;
                    default:
                        break;
                }
                break;

            case STATE_RESULT:
                // Extra page after the last level of a world. GameData.level has already been
                // raised by enterState, so finishing level 9 leaves level at 10 and shows text 115
                // + 1 - 1 = 115.
                if (resultShown) {
                    Draw.fillRect(g, 0, 0, 208, 208, 0);
                    HudRenderer.drawTextListByIndex(g, 30, 40, 148, counter++, 0, 115 + GameData.level / 10 - 1);
                    break;
                }
                Draw.fillTiled(g, 0, 0, 208, 208, bgImage, true);
                HudRenderer.drawBox(g, 4, 20, 200, 188, (byte) -1, (byte) -1, rewardHero != -1 ? 144 : 143);
                // A hero reward is shown only in round 0, which matches enterState granting the
                // hero only then.
                if (rewardHero != -1 && GameData.round == 0) {
                    // The loop ends only by matching rewardHero to a heroData entry. A type with no
                    // entry throws rather than drawing the wrong card.
                    for (int i = 0; ; i++) {
                        if (i >= heroData.length) {
                            throw new RuntimeException("Unsupported hero type : " + rewardHero);
                        }
                        if (heroData[i][0] == rewardHero) {
                            heroTypes[i].drawSprite(g, 95, 70);
                            Icons.drawIcon(g, 34 + Effect.iconOf(rewardHero), 104, 93, 17);
                            HudRenderer.drawTextListById(g, 25, 110, 158, 0, 34 + Effect.labelOf(rewardHero));
                            break;
                        }
                    }
                    break;
                }
                // In every other case the coin reward is drawn under the coin icon.
                Draw.drawImage(g, coinImage, 104, 90, Graphics.HCENTER | Graphics.BOTTOM);
                HudRenderer.drawNumber(g, rewardCoins, 104, 90, 17, (byte) 2);
                break;

            case STATE_LOST:
                Draw.fillRect(g, 0, 0, 208, 208, 0);
                // The icon follows blinking, so it toggles about every 250 ms.
                if (blinking) {
                    Icons.drawIcon(g, 98, 104, 188, 3);
                }
                break;

            case STATE_INTRO: {
                // After the pan, each bar shrinks from 26 px as 26 - introTime / 16 and is gone
                // after 416 ms.
                if (introDone) {
                    int offset = 26 - (int) (introTime >> 4);
                    if (offset <= 0) {
                        offset = 0;
                    }
                    Draw.fillRect(g, 0, 0, 208, offset, 0);          // top black bar
                    Draw.fillRect(g, 0, 208 - offset, 208, offset, 0);  // bottom black bar
                    break;
                }
                // The first second is all black. After that each bar is 104 - (introTime - 1000) /
                // 32 px tall with a floor of 26: at 2000 ms each bar is 73 px, and the floor is
                // reached near 3500 ms.
                if (introTime < 1000L) {
                    Draw.fillRect(g, 0, 0, 208, 208, 0);
                } else {
                    int offset = 104 - (int) (introTime - 1000L >> 5);
                    if (offset <= 26) {
                        offset = 26;
                    }
                    Draw.fillRect(g, 0, 0, 208, offset, 0);
                    Draw.fillRect(g, 0, 208 - offset, 208, offset, 0);
                }
                Icons.drawIcon(g, 91, 104, 92, 33);
                if (endlessMode) {
                    HudRenderer.drawNumber(g, GameData.endlessStage + 1, 104, 104, 3, (byte) 3); // stage number
                    break;
                }
                // World and level are drawn 1-based, so GameData.level 23 shows 3 and 4 on either
                // side of the separator.
                int world = GameData.level / 10,
                        level = GameData.level % 10;
                HudRenderer.drawNumber(g, world + 1, 84, 104, 10, (byte) 3);   // world number
                HudRenderer.drawNumber(g, -1, 104, 104, 3, (byte) 3);          // separator
                HudRenderer.drawNumber(g, level + 1, 124, 104, 6, (byte) 3);   // level number
                break;
            }

            case STATE_ENDING:
                HudRenderer.drawBox(g, 0, 250, 208, 70, (byte) -1, (byte) -1);
                break;

            default:
                break;
        }
        // The tutorial box covers the lower half over everything except the menu.
        if (tutorialActive && GameData.tutorialEnabled && !endlessMode) {
            Draw.fillTiled(g, 0, 98, 208, 120, bgImage, true);
            HudRenderer.drawTextListById(g, 10, 108, 188, 0, tutorialMsg);
        }

        // The menu is drawn last, so it covers the whole screen when open.
        if (this.canvas.getState() == STATE_MENU) {
            drawMenu(g);
        }

        // Takes back this frame's shake offset. After the seventh frame, shakeStep passes the last
        // index and the shake ends.
        if (shaking) {
            scrollX -= shakeOffsets[shakeStep][0];
            scrollY -= shakeOffsets[shakeStep][1];
            shakeStep++;
            if (shakeStep > shakeOffsets.length - 1) {
                shaking = false;
            }
        }
    }

    /**
     * Returns the next state code, or -1 to stay. Every branch that handles a key returns before
     * updateBattle, so a frame spent on a key does not step the battle.
     */
    public final short tick(long elapsed)
    {
        timer += elapsed;
        // timer builds up across calls and resets after passing 250 ms, which gives the blink
        // period.
        if (timer > 250) {
            blinking = !blinking;
            timer = 0;
        }

        switch (canvas.getState()) {

            case STATE_MENU:
                if (canvas.isPressed(8200)) {
                    // The index wraps both ways: up from 0 reaches 4 and down from 4 reaches 0.
                    menuIndex = (menuIndex + menuItems.length - 1) % menuItems.length;
                } else if (canvas.isPressed(16896)) {
                    menuIndex = (menuIndex + 1) % menuItems.length;
                } else if (canvas.isPressed(655424)) {
                    switch (menuItems[menuIndex]) {
                        case 0:
                            // Returns to the state saved when the menu was opened.
                            return resumeState;
                        case 2:
                            return 543;
                        case 3:
                            return 544;
                        case 4:
                            return 523;
                        case 5:
                            return 524;
                        default:
                            return -1;
                    }
                }
                return -1;

            case STATE_STORY:
                // The first tick already passes row 0's time of 0, so page 29 shows at once. Each
                // row then waits for storyTime to pass its own time: row 1 is applied after 5 s,
                // row 2 after 8 s, and row 5 leaves the story after 20 s.
                storyTime += elapsed;
                // A stageScript entry lasts until its end time in seconds since the story began.
                // The skip key ends it early. Entries are read in order, and the STORY_END
                // row must stay last, because it leaves the story before stageIndex can run past
                // the table.
                if (storyTime <= stageScript[stageIndex][0] * 1000 && !canvas.isPressed(131136)) {
                    switch (stageState) {
                        case STORY_PAGE:
                            // Slides page text in from the left by 10 px per tick, clamped at 0.
                            if (slideX < 0) {
                                slideX += 10;
                                if (slideX > 0) {
                                    slideX = 0;
                                }
                            }
                            break;
                        default:
                            break;
                    }
                } else {
                    // Applies row stageIndex. A page takes its text from column 3 and a caption
                    // from column 2.
                    stageState = stageScript[stageIndex][1];
                    switch (stageState) {
                        case STORY_PAGE:
                            stageArg = stageScript[stageIndex][3];
                            counter = 0;
                            break;
                        case STORY_CAPTION:
                            stageArg = stageScript[stageIndex][2];
                            // A caption starts 208 px to the right, a full screen width.
                            slideX = 208;
                            break;
                        case STORY_END:
                            // Leaving the story starts at level 0, and in round 0 with one hero.
                            GameData.level = 0;
                            if (GameData.round == 0) {
                                GameData.heroCount = 1;
                            }
                            System.gc();
                            return STATE_INTRO;
                        default:
                            break;
                    }
                    stageIndex++;
                }
                return -1;

            case STATE_CHOOSE:
                // While a message is up, only the confirm code advances the tutorial. On level 0,
                // step 1 moves to step 2 with text 120 and step 2 closes the box. A later select
                // in choose opens step 3 for the place state, and step 4 closes here after the
                // first placement.
                if (tutorialActive) {
                    if (canvas.isPressed(655424) && !endlessMode && GameData.tutorialEnabled) {
                        if (GameData.level == 0) {
                            if (tutorialStep == 1) {
                                tutorialStep = 2;
                                tutorialMsg = 120;
                            } else if (tutorialStep == 2) {
                                tutorialActive = false;
                            } else if (tutorialStep == 4) {
                                tutorialActive = false;
                            }
                        }
                        if (GameData.level == 1) {
                            if (tutorialStep == 1) {
                                tutorialStep = 2;
                                tutorialMsg = 125;
                            } else if (tutorialStep == 2) {
                                tutorialActive = false;
                            }
                        }
                        if (GameData.level == 2 && tutorialStep == 1) {
                            tutorialActive = false;
                        }
                    }
                    return -1;
                }
                // The menu opens only from here and remembers STATE_CHOOSE as the state to resume.
                if (canvas.isPressed(1048576)) {
                    menuIndex = 0;
                    resumeState = canvas.getState();
                    return STATE_MENU;
                }
                if (canvas.isPressed(8200)) {
                    selectedHero = (byte) ((selectedHero + heroCount - 1) % heroCount);
                } else if (canvas.isPressed(16896)) {
                    selectedHero = (byte) ((selectedHero + 1) % heroCount);
                } else if (canvas.isPressed(655424)) {
                    // Level 0 tutorial step 2 goes straight to placement and skips the active and
                    // budget checks below.
                    if (!endlessMode && GameData.tutorialEnabled && GameData.level == 0 && tutorialStep == 2) {
                        tutorialStep = 3;
                        tutorialActive = true;
                        tutorialMsg = 121;
                        return STATE_PLACE;
                    }
                    // A card that is already active flashes icon 95. Otherwise the card's
                    // getMaxHp() must fit the budget, or icon 94 flashes.
                    if (heroes[selectedHero].isActive()) {
                        showFlash(95);
                    } else {
                        if (budget >= heroes[selectedHero].getMaxHp()) {
                            return STATE_PLACE;
                        }
                        showFlash(94);
                    }
                    return -1;
                }
                // The battle runs on only when no key was handled in this call.
                return updateBattle(elapsed);

            case STATE_PLACE:
                // On level 0 only step 3 closes the message. On levels 1 and 2, step 1 moves to
                // step 2 and any step closes it. Above level 2 the key does nothing.
                if (tutorialActive) {
                    if (canvas.isPressed(655424) && !endlessMode && GameData.tutorialEnabled) {
                        if (GameData.level == 0) {
                            if (tutorialStep != 3) {
                                return -1;
                            }
                        } else {
                            if (GameData.level > 2) {
                                return -1;
                            }
                            if (tutorialStep == 1) {
                                tutorialStep = 2;
                            }
                        }
                        tutorialActive = false;
                    }
                    return -1;
                }
                if (placing) {
                    // confirm replacing the units on the cells the new unit takes
                    if (canvas.isPressed(524288)) {
                        // Removes the occupants of the target cells first. removeEffect clears
                        // every cell of an occupant, so a wide unit covered on one side loses both
                        // of its cells.
                        UnitSlot slot = boardCells[selectedRow][selectedCol];
                        HeroCard hero = heroes[selectedHero];
                        if (slot.unit != null) {
                            removeEffect(slot.unit);
                        }
                        // selectedCol + 1 stays on the board because a wide card's column wraps
                        // modulo 8 and enterState(STATE_PLACE) moves column 8 to 7.
                        if (hero.isWide() && boardCells[selectedRow][selectedCol + 1].unit != null) {
                            removeEffect(boardCells[selectedRow][selectedCol + 1].unit);
                        }
                        placeUnit(selectedRow, selectedCol, hero.getType());
                        hero.setActive(true);
                        budget -= hero.getMaxHp();
                        placing = false;
                        return STATE_CHOOSE;
                    }
                    // Cancels only the confirmation. The place state stays.
                    if (canvas.isPressed(1048576)) {
                        placing = false;
                    }
                    return -1;
                }
                if (canvas.isPressed(1048576)) {
                    return STATE_CHOOSE;
                }
                if (canvas.isPressed(8200)) {
                    // Rows wrap: up from row 0 goes to row 3.
                    selectedRow = (selectedRow - 1 + MAX_ROW) % MAX_ROW;
                } else if (canvas.isPressed(16896)) {
                    selectedRow = (selectedRow + 1) % MAX_ROW;
                } else if (canvas.isPressed(32800)) {
                    if (heroes[selectedHero].isWide()) {
                        // Wide cards wrap modulo 8, so left from column 0 lands on 7 and c + 1
                        // never passes 8. Narrow cards wrap modulo 9.
                        selectedCol = (selectedCol - 1 + (MAX_COL - 1)) % (MAX_COL - 1);
                    } else {
                        selectedCol = (selectedCol - 1 + MAX_COL) % MAX_COL;
                    }
                } else if (canvas.isPressed(65664)) {
                    if (heroes[selectedHero].isWide()) {
                        selectedCol = (selectedCol + 1) % (MAX_COL - 1);
                    } else {
                        selectedCol = (selectedCol + 1) % MAX_COL;
                    }
                } else if (canvas.isPressed(655424)) {
                    // Level 0 tutorial step 3 becomes step 4, whose message is closed back in the
                    // choose state.
                    if (!endlessMode && GameData.tutorialEnabled && GameData.level == 0 && tutorialStep == 3) {
                        tutorialStep = 4;
                        tutorialMsg = 122;
                        tutorialActive = true;
                    }
                    HeroCard hero = heroes[selectedHero];
                    if (hero != null) {
                        // Without enough budget nothing is placed, but the state still returns to
                        // choose.
                        if (budget >= hero.getMaxHp()) {
                            // && binds tighter than ||, so the second cell is checked only for
                            // wide cards. Any occupied target cell asks for confirmation instead
                            // of placing.
                            if (boardCells[selectedRow][selectedCol].hasUnit()
                                    || hero.isWide() && selectedCol < MAX_COL - 1
                                    && boardCells[selectedRow][selectedCol + 1].hasUnit()) {
                                placing = true;
                                return -1;
                            }
                            placeUnit(selectedRow, selectedCol, hero.getType());
                            hero.setActive(true);
                            budget -= hero.getMaxHp();
                        }
                        return STATE_CHOOSE;
                    }
                    return -1;
                }
                return updateBattle(elapsed);

            case STATE_RESULT:
                frameCounter = (frameCounter + 1) % 3;
                // The first press leaves for the intro, unless a numbered level has just finished
                // the last level of a world; then it shows the extra page, and a second press is
                // needed.
                if (canvas.isPressed(-1)) {
                    if (resultShown) {
                        // After the extra page, reaching Config.levelCount starts the next round
                        // at level 0.
                        if (GameData.level >= Config.levelCount) {
                            GameData.round++;
                            GameData.level = 0;
                            pause();
                            return 3;
                        }
                        return STATE_INTRO;
                    }

                    if (!endlessMode) {
                        // Level has already been raised on entering STATE_RESULT, so 10, 20, 30
                        // and 40 mean the tenth level of a world has just been won.
                        if (GameData.level != 10 && GameData.level != 20
                                && GameData.level != 30 && GameData.level != 40) {
                            System.gc();
                            return STATE_INTRO;
                        }
                        counter = 0;
                        resultShown = true;
                        break;
                    }
                    return STATE_INTRO;
                }
                break;

            case STATE_LOST:
                // Passes code 30 to the caller.
                if (canvas.isPressed(2)) {
                    return 30;
                }
                break;

            case STATE_INTRO:
                // Preview creeps keep animating during the intro.
                if (initialUnits != null) {
                    for (int t = 0; t < initialUnits.length; t++) {
                        initialUnits[t].update(elapsed);
                    }
                }

                introTime += elapsed;
                if (introDone) {
                    // Runs once the bars are gone, since 1000 ms is well past their 416 ms. It
                    // creates one card for each of the first heroCount heroData rows and starts
                    // the battle.
                    if (introTime > 1000L) {
                        heroCount = GameData.heroCount;
                        for (int t = 0; t < heroCount; t++) {
                            heroes[t] = new HeroCard((byte) heroData[t][0]);
                        }
                        return STATE_CHOOSE;
                    }
                } else {
                    // After the first second, the intro scroll speeds up by 1 px per frame every
                    // 300 ms, up to 2. On reaching INTRO_PAN, where the lane preview is in view, it
                    // reverses, and the move back below 0 ends the intro.
                    if (introTime > 1000L && scrollSpeed < 2 && scrollSpeed >= 0) {
                        scrollSpeed = (int) ((introTime - 1000L) / 300L);
                    }
                    // With the rule above, speed becomes 1 at 1300 ms and 2 from 1600 ms. Once it
                    // is 2 or negative the update stops, so the pan goes out at 2 px and back at
                    // -2 px per tick.
                    scrollX += scrollSpeed;
                    if (scrollX >= INTRO_PAN) {
                        scrollX = INTRO_PAN;
                        scrollSpeed = -scrollSpeed;
                    }
                    // Ending the pan resets introTime, which drives the closing of the bars.
                    if (scrollX < 0) {
                        scrollX = 0;
                        introDone = true;
                        introTime = 0L;
                    }
                }
                return -1;

            case STATE_ENDING:
                frameCounter = (frameCounter + 1) % 3;
                // Any press leaves the ending, after pause.
                if (canvas.isPressed(-1)) {
                    pause();
                    return 3;
                }
                break;

            default:
                break;
        }

        return -1;
    }

    /**
     * Creates a unit in the cell at (r, c). A wide unit is shifted 9 px right to centre it over
     * two cells, and its right cell is marked secondCell so the unit is drawn and updated only once,
     * from the left cell. The caller must keep c + 1 on the board for wide units.
     */
    private void placeUnit(int r, int c, byte type) {
        UnitSlot slot = this.boardCells[r][c];
        // Starts the unit at colToX(c), rowToY(r), the same spot as the slot.
        Effect u = new Effect(this, slot, type, r, c, c * COL_WIDTH + 9, (r << 5) + 21);

        if (u.isWide()) {
            // For c = 3 the wide x is 75, by the midpoint of cells 3 and 4, which span x 57 to 94.
            u.setPos(c * COL_WIDTH + 9 + 9, (r << 5) + 21);
        }

        boardCells[r][c].setUnit(u);
        if (u.isWide()) {
            boardCells[r][c + 1].setUnit(u);
            boardCells[r][c + 1].secondCell = true;
        }
    }

    /**
     * Restarts the blink cycle from its first 1600 ms, even while another flash is showing.
     */
    private void showFlash(int res) {
        flashing = true;
        flashText = res;
        flashTime = 0;
    }

    /**
     * Runs one battle step. It returns STATE_RESULT on a win, STATE_LOST when a creep reaches the
     * base, or -1 to continue.
     */
    private short updateBattle(long elapsed) {
        totalTime += elapsed;

        // With MainScreen.cheatMode set, one key ends the level at once and another adds 1000
        // budget.
        if (MainScreen.cheatMode && canvas.isPressed(1024)) {
            return STATE_RESULT;
        }

        if (MainScreen.cheatMode && canvas.isPressed(4)) {
            addBudget(1000);
        }

        // The first battle step of levels 0 to 2 starts their tutorial with texts 119, 124 and
        // 126. Steps above 0 are not restarted.
        if (!endlessMode && GameData.tutorialEnabled) {
            if (GameData.level == 0) {
                if (tutorialStep == 0) {
                    tutorialStep = 1;
                    tutorialActive = true;
                    tutorialMsg = 119;
                }
            } else if (GameData.level == 1) {
                if (tutorialStep == 0) {
                    tutorialStep = 1;
                    tutorialActive = true;
                    tutorialMsg = 124;
                }
            } else if (GameData.level == 2 && tutorialStep == 0) {
                tutorialStep = 1;
                tutorialActive = true;
                tutorialMsg = 126;
            }
        }

        // Nothing below runs while a message is up, so progress, creeps and flash timing all hold.
        if (tutorialActive) {
            return -1;
        }

        flashTime += elapsed;
        if (flashTime > flashDuration) {
            flashing = false;
        }

        // Progress grows by 2 per ms. goalProgress is the last wave start * 100 + 1000, so the
        // last wave spawns 500 ms of battle before the goal. progress then holds at the goal until
        // livePending reaches 0.
        progress = (int) (progress + (elapsed << 1));
        if (progress >= goalProgress) {
            progress = goalProgress;
            if (livePending <= 0) {
                return STATE_RESULT;
            }
        }

        for (int row = 0; row < MAX_ROW; row++) {

            for (int col = 0; col < MAX_COL; col++) {
                if (boardCells[row][col] != null) {

                    UnitSlot cell = boardCells[row][col];

                    // The second cell of a wide unit is skipped, so each unit steps once.
                    if (!cell.secondCell && cell.unit != null) {

                        Effect u = cell.unit;
                        u.elapsed = (int) (u.elapsed + elapsed);
                        // The sequence is read before advance, so the branches below act on the
                        // sequence that was playing when this step began.
                        int prevSequence = u.sprite.sequenceIndex;
                        boolean hit = u.sprite.advance(elapsed);

                        if (u.removeRequested) {
                            u.removeRequested = false;
                            u.owner.removeEffect(u);
                        } else {
                            switch (u.behavior) {
                                case 1:
                                case 4:
                                    // In sequence 0 the unit waits until elapsed passes duration,
                                    // then switches to sequence 1 once findCreep finds a creep to
                                    // its right.
                                    if (prevSequence == 0) {
                                        if (u.elapsed > u.duration) {         // look for a target
                                            u.target = u.owner.findCreep(u.row, u.x);
                                            if (u.target != null) {
                                                u.setState(1, false);
                                            }
                                        }
                                        break;
                                    }
                                    if (prevSequence == 1) {
                                        // Behaviour 4 fires once per cycle when the animation
                                        // finishes, from 15 px right of the unit, and then goes
                                        // back to sequence 0.
                                        if (u.behavior == 4) {
                                            if (u.sprite.finished) {
                                                if (u.target != null) {
                                                    u.owner.spawnMissile(u, u.row, u.target, u.damageType, u.x + 15, u.y);
                                                }
                                                u.setState(0, true);
                                            }
                                            break;
                                        }
                                        if (u.sprite.finished) {
                                            u.setState(0, true);
                                            break;
                                        }
                                        // Behaviour 1 fires from (x + 10, y - 15) when advance
                                        // returns true on the last frame, and returns to sequence
                                        // 0 when the animation finishes.
                                        if (hit && u.sprite.frameIndex >= u.sprite.getFrameCount() - 1
                                                && u.target != null) {
                                            u.owner.spawnMissile(u, u.row, u.target, u.damageType, u.x + 10, u.y - 15);
                                        }
                                    }
                                    break;

                                case 5: {
                                    // Takes the first targetable creep whose bounds overlap the
                                    // unit's own cell. For column 4, row 1, that cell is x 76 to
                                    // 94 and y 32 to 63.
                                    Creep found = null;
                                    for (int i = 0; i < 40; i++) {
                                        Creep candidate = u.owner.creeps[u.row][i];
                                        if (candidate != null && candidate.isTargetable()) {
                                            int[] bounds = candidate.getBounds();
                                            if (ImageLoader.overlaps(bounds[0], bounds[1], bounds[2], bounds[3],
                                                    u.col * COL_WIDTH, u.row << 5, COL_WIDTH, 32)) {
                                                found = candidate;
                                                break;
                                            }
                                        }
                                    }
                                    u.target = found;
                                    if (prevSequence == 0 && u.target != null) {
                                        // hitCross divides x by 19 again, so colToX(4) = 85 maps
                                        // back to column 4.
                                        u.owner.hitCross(u.row, colToX(u.col), u.value, (byte) 0);
                                        u.trigger(u.value);
                                    }
                                    break;
                                }

                                case 6:                               // 3x3 area effect
                                    // The sequence is forced to a single non-looping play on every
                                    // step. When the play is over, the unit removes itself and
                                    // deals 90 damage over the 3x3 block around it; hitRow skips
                                    // rows off the board and clamps columns, so edge units hit
                                    // fewer cells.
                                    u.sprite.looping = false;
                                    u.sprite.setSequence(1);

                                    if (u.sprite.finished) {
                                        Sfx.play(5, u.x, u.y);
                                        u.owner.startShake();
                                        u.owner.removeEffect(u);
                                        u.owner.hitRow(u.row - 1, u.col - 1, u.col + 1, 90, (byte) 2);
                                        u.owner.hitRow(u.row, u.col - 1, u.col + 1, 90, (byte) 2);
                                        u.owner.hitRow(u.row + 1, u.col - 1, u.col + 1, 90, (byte) 2);
                                    }
                                    break;

                                case 9:
                                    // Every time timer passes duration, 25 budget is added, or 50
                                    // with the bonus, and sequence 1 plays; the unit returns to
                                    // sequence 0 when that play finishes.
                                    u.timer = (int) (u.timer + elapsed);
                                    if (u.timer > u.duration) {
                                        if (GameData.isBonusActive()) {
                                            u.owner.addBudget(50);
                                        } else {
                                            u.owner.addBudget(25);
                                        }
                                        u.setState(1, false);
                                        u.timer = 0;
                                    }
                                    if (prevSequence == 1 && u.sprite.finished) {
                                        u.setState(0, true);
                                    }
                                    break;

                                default:
                                    break;
                            }
                        }
                    }
                }
            }
        }

        for (int row = 0; row < MAX_ROW; row++) {
            for (int col = 0; col < 60; col++) {
                if (missiles[row][col] != null) {
                    missiles[row][col].update(elapsed);
                    // Missiles past x 196 are released and their slots emptied.
                    if (missiles[row][col].x > 196) {
                        missiles[row][col].release();
                        missiles[row][col] = null;
                    } else {
                        // A missile checks only the nearest targetable creep to its right in its
                        // row, and hits it when their bounds overlap.
                        Creep target = findCreep(row, missiles[row][col].x);
                        if (target != null && target.isTargetable()
                                && ImageLoader.overlaps(missiles[row][col].getBounds(), target.getBounds())) {
                            missiles[row][col].hit(target);
                            missiles[row][col].release();
                            missiles[row][col] = null;
                        }
                    }
                }
            }
        }

        for (int row = 0; row < MAX_ROW; row++) {
            for (int col = 0; col < 40; col++) {
                if (creeps[row][col] != null) {
                    // update can remove the creep through removeCreep, which empties the slot,
                    // hence the second null check.
                    creeps[row][col].update(elapsed);
                    if (creeps[row][col] != null && !creeps[row][col].dead && creeps[row][col].x < -9) {
                        // any creep but type 13 reaching the base ends the game
                        if (creeps[row][col].type != 13) {
                            return STATE_LOST;
                        }
                        // A type 13 creep walks on and is removed once past x -40, which lowers
                        // livePending.
                        if (creeps[row][col].x < -40) {
                            removeCreep(creeps[row][col]);
                        }
                    }
                }
            }
        }

        // Relies on the intro having filled heroes up to GameData.heroCount.
        for (int i = 0; i < GameData.heroCount; i++) {
            heroes[i].update(elapsed);
        }

        // Spawning stops at the first row not yet due, so rows must be ordered by start. A row
        // with an earlier start than the row before it waits for that row.
        for (int wave = this.nextWaveIndex; wave < waveData.length; wave++) {
            int startAt = waveData[wave][0] * 100;
            if (progress <= startAt) {
                break;
            }
            short line = waveData[wave][2];
            byte type = (byte) waveData[wave][1];
            Creep creep;
            // Type 12 spawns as a Boss at x 171. Other types spawn at 180, colToX(9), just right
            // of the last column.
            if (type == 12) {
                creep = new Boss(this, type, line, 9);
            } else {
                creep = new Creep(this, type, line, 9);
            }
            if (type == 12) {
                creep.setPos(171, (line << 5) + 21);
            } else {
                creep.setPos(9 * COL_WIDTH + 9, (line << 5) + 21);
            }
            addCreep(line, creep);
            this.nextWaveIndex = wave + 1;
        }

        Sfx.update(elapsed);
        Hud.update();

        return -1;
    }

    /**
     * Empties missiles, creeps, heroes and cells, and zeroes progress and livePending. It needs
     * the slots from buildBoard and the cards from loadImages.
     */
    private void resetBoard() {
        livePending = 0;
        progress = 0;
        nextWaveIndex = 0;
        for (int row = 0; row < MAX_ROW; row++) {
            for (int i = 0; i < 60; i++) {
                missiles[row][i] = null;
            }
            for (int i = 0; i < 40; i++) {
                creeps[row][i] = null;
            }
        }
        for (int i = 0; i < 10; i++) {
            heroes[i] = null;
        }
        for (int i = 0; i < heroTypes.length; i++) {
            heroTypes[i].setEnabled(false);
        }
        for (int row = 0; row < MAX_ROW; row++) {
            for (int col = 0; col < MAX_COL; col++) {
                UnitSlot slot = boardCells[row][col];
                slot.unit = null;
                slot.secondCell = false;
            }
        }
        // Later endless stages keep the cursor where the previous stage left it.
        if (!endlessMode || GameData.endlessStage == 0) {
            selectedCol = 0;
            selectedRow = 2;
            selectedHero = 0;
        }
    }

    /**
     * Scans blocking slots from right to left, so it returns the rightmost slot whose hit box
     * overlaps the creep's hit box, or null.
     */
    public final UnitSlot findSlotHit(Creep creep, int row) {
        for (int col = MAX_COL - 1; col >= 0; col--) {
            if (boardCells[row][col] != null && boardCells[row][col].isBlocking()) {
                UnitSlot slot = boardCells[row][col];
                slot.hitRect[0] = slot.x;
                // y - 21 undoes rowToY, so 85 becomes 64, the top of row 2. The box starts at the
                // slot's x and spans half its width.
                slot.hitRect[1] = slot.y - 21;
                slot.hitRect[2] = slot.width >> 1;
                slot.hitRect[3] = slot.height;
                if (ImageLoader.overlaps(slot.hitRect, creep.getHitBox())) {
                    return boardCells[row][col];
                }
            }
        }
        return null;
    }

    // nearest targetable creep of the row to the right of x
    public final Creep findCreep(int row, int x) {
        Creep nearest = null;
        for (int i = 0; i < 40; i++) {
            if (creeps[row][i] != null && creeps[row][i].isTargetable() && creeps[row][i].x > x) {
                // A tie in x keeps the creep found first, the one with the lower array index.
                if (nearest != null && creeps[row][i].x >= nearest.x) {
                    continue;
                }
                nearest = creeps[row][i];
            }
        }
        return nearest;
    }

    /**
     * Missile.create gets the target's x. A null result, or a row with all 60 slots taken, leaves
     * the missile unstored.
     */
    public final void spawnMissile(Effect source, int row, Creep target, byte kind, int x, int y) {
        Missile missile = Missile.create(this, source, kind, x, y, target.x);
        if (missile != null) {
            for (int i = 0; i < 60; i++) {
                if (missiles[row][i] == null) {
                    missiles[row][i] = missile;
                    return;
                }
            }
        }
    }

    /**
     * livePending drops only when the creep is found in its row, so removing the same creep again
     * has no effect.
     */
    public final void removeCreep(Creep creep) {
        int row = creep.row;
        for (int i = 0; i < 40; i++) {
            if (creeps[row][i] == creep) {
                creeps[row][i] = null;
                livePending--;
                return;
            }
        }
    }

    /**
     * Every slot of the unit's row that holds the unit is emptied, which covers both cells of a
     * wide unit; the other slots of the row stay as they are.
     */
    public final void removeEffect(Effect unit) {
        int row = unit.row;
        for (int col = 0; col < MAX_COL; col++) {
            UnitSlot slot = boardCells[row][col];
            if (slot.unit == unit) {
                slot.unit = null;
                slot.secondCell = false;
            }
        }
    }

    /**
     * Calls applyToSlot on the 3x3 block centred on (row, col). applyToSlot skips cells off the
     * board.
     */
    public final void applyToArea(int row, int col, short value) {
        applyToSlot(row - 1, col - 1, value);
        applyToSlot(row - 1, col, value);
        applyToSlot(row - 1, col + 1, value);
        applyToSlot(row, col - 1, value);
        applyToSlot(row, col, value);
        applyToSlot(row, col + 1, value);
        applyToSlot(row + 1, col - 1, value);
        applyToSlot(row + 1, col, value);
        applyToSlot(row + 1, col + 1, value);
    }

    private void applyToSlot(int row, int col, short value) {
        if (row >= 0 && row <= 3 && col >= 0 && col <= 8) {
            boardCells[row][col].applyEffect(value);
        }
    }

    /**
     * Damages every creep in the row whose bounds overlap the cell rectangle, targetable or not.
     */
    public final void hitCell(int row, int col, int damage, byte kind) {
        if (row >= 0 && row <= 3 && col >= 0 && col <= 8) {
            for (int i = 0; i < 40; i++) {
                Creep creep = creeps[row][i];
                if (creep != null) {
                    int[] bounds = creep.getBounds();
                    if (ImageLoader.overlaps(bounds[0], bounds[1], bounds[2], bounds[3],
                            col * COL_WIDTH, row << 5, COL_WIDTH, 32)) {
                        creep.takeDamage(damage, kind);
                    }
                }
            }
        }
    }

    /**
     * The empty-range test runs before clamping. Columns -1 to 1 become 0 to 1, which gives a
     * rectangle at x 0 that is 38 px wide.
     */
    public final void hitRow(int row, int fromCol, int toCol, int damage, byte kind) {
        if (row >= 0 && row <= 3 && fromCol <= toCol) {
            if (fromCol < 0) {
                fromCol = 0;
            }
            if (toCol > 8) {
                toCol = 8;
            }
            for (int i = 0; i < 40; i++) {
                Creep creep = creeps[row][i];
                if (creep != null) {
                    int[] bounds = creep.getBounds();
                    if (ImageLoader.overlaps(bounds[0], bounds[1], bounds[2], bounds[3],
                            fromCol * COL_WIDTH, row << 5, (toCol - fromCol + 1) * COL_WIDTH, 32)) {
                        creep.takeDamage(damage, kind);
                    }
                }
            }
        }
    }

    /**
     * Hits in a plus shape: the cell above, three cells across the centre row, and the cell below.
     */
    public final void hitCross(int row, int x, short damage, byte kind) {
        int col = x / COL_WIDTH;
        hitCell(row - 1, col, damage, kind);
        hitRow(row, col - 1, col + 1, damage, kind);
        hitCell(row + 1, col, damage, kind);
    }

    /**
     * The inverse of colToX: colOf(colToX(c)) is c because the 9-px offset is smaller than 19.
     */
    public static int colOf(int x) {
        return x / COL_WIDTH;
    }

    public final void moveCreep(Creep creep, int row) {
        int current = creep.row;
        if (row != current) {
            removeCreep(creep);
        }
        if (row != current) {
            creep.row = row;
            addCreep(row, creep);
        }
    }

    /**
     * livePending rises only when a free slot among the row's 40 is found.
     */
    private void addCreep(int row, Creep creep) {
        for (int i = 0; i < 40; i++) {
            if (creeps[row][i] == null) {
                creeps[row][i] = creep;
                livePending++;
                return;
            }
        }
    }

    /**
     * Sets up the state being entered: the story restarts its script, place fixes the column for
     * wide cards, result grants the reward and saves, lost updates the endless record, and intro
     * loads the next battle.
     */
    public final void enterState(short state) {
        switch (state) {
            case STATE_STORY:
                storyTime = 0L;
                stageIndex = 0;
                return;
            case STATE_PLACE:
                // A wide card coming from column 8 is moved to 7 so that both of its cells fit.
                if (heroes[selectedHero].isWide() && selectedCol >= 8) {
                    selectedCol = 7;
                    return;
                }
                break;
            case STATE_RESULT:
                // Levels that unlock a hero give it only in round 0. Otherwise the reward is
                // rewardCoins coins.
                if (rewardHero != -1 && GameData.round == 0) {
                    GameData.unlockHero(rewardHero);
                } else {
                    GameData.coins += rewardCoins;
                }
                // The endless board is saved before GameData.save, so the next stage can restore
                // it.
                if (endlessMode) {
                    GameData.endlessStage++;
                    saveEndlessBoard();
                } else {
                    GameData.level++;
                }
                GameData.save();
                return;
            case STATE_LOST:
                // A lost endless run ends there: a higher stage becomes the new best, and both the
                // stage and the board are cleared.
                if (endlessMode) {
                    if (GameData.endlessStage > GameData.endlessBest) {
                        GameData.endlessBest = GameData.endlessStage;
                        newRecord = true;
                    }
                    GameData.endlessStage = 0;
                    GameData.endlessBoard = null;
                }
                GameData.save();
                break;
            case STATE_INTRO:
                introDone = false;
                introTime = 0L;
                scrollX = 0;
                scrollSpeed = 0;
                flashing = false;
                // The old images are released before System.gc(), so their memory can be reclaimed
                // before the new pair loads.
                groundImage = null;
                skyImage = null;
                if (baseImage == null) {
                    baseImage = ImageLoader.load("base.png");
                }
                System.gc();
                if (endlessMode) {
                    newRecord = false;
                    // Stage 0 starts with 1000 budget. Later stages get their budget back from
                    // restoreEndlessBoard.
                    if (GameData.endlessStage == 0) {
                        selectedRow = 2;
                        selectedCol = 0;
                        budget = 1000;
                    }
                    resultShown = false;
                    groundImage = ImageLoader.load("g0.png");
                    skyImage = ImageLoader.load("sk0.png");
                    waveData = Stages.endlessWaves(GameData.endlessStage);
                    // A last wave start of 30 gives 30 * 100 + 1000 = 4000, that is 2000 ms of
                    // battle.
                    goalProgress = waveData[waveData.length - 1][0] * 100 + 1000;
                    initialUnits = buildLaneUnits();
                    buildBoard();
                    rewardHero = -1;
                    // Stage 0 pays 100 coins, stage 4 pays 500.
                    rewardCoins = (GameData.endlessStage + 1) * 100;
                    Hud.reset();
                    Sfx.reset();
                    Missile.reset();
                } else {
                    selectedRow = 2;
                    selectedCol = 0;
                    tutorialStep = 0;
                    groundImage = ImageLoader.load("g" + GameData.level / 10 + ".png");
                    skyImage = ImageLoader.load("sk" + GameData.level / 10 + ".png");
                    waveData = Stages.levelWaves(GameData.level);
                    initialUnits = buildLaneUnits();
                    Stages.loadLevel(GameData.level);
                    goalProgress = waveData[waveData.length - 1][0] * 100 + 1000;
                    // Columns 4, 2 and 3 of levelInfo give the budget in hundreds, the reward hero
                    // and the coin reward. The coins are multiplied by round + 1, so a reward of
                    // 50 pays 100 in round 1.
                    budget = Stages.levelInfo[GameData.level][4] * 100;
                    rewardHero = (byte) Stages.levelInfo[GameData.level][2];
                    rewardCoins = Stages.levelInfo[GameData.level][3] * (GameData.round + 1);
                    resultShown = false;
                    buildBoard();
                    Hud.reset();
                    Sfx.reset();
                    Missile.reset();
                }
                // resetBoard needs the slots built above, and restoreEndlessBoard must follow it,
                // or the clear would wipe the restored units.
                resetBoard();
                if (endlessMode && GameData.endlessStage > 0) {
                    restoreEndlessBoard();
                    return;
                }
                break;
            default:
                break;
        }
    }

    public final void addBudget(int amount) {
        budget += amount;
        if (budget > 9999) {
            budget = 9999;
        }
    }

    /**
     * Returns the point 9 px into the column. Row 0 uses the matching rowToY, which gives 21.
     */
    public static int colToX(int col) {
        return col * COL_WIDTH + 9;
    }

    public static int rowToY(int row) {
        return (row << 5) + 21;
    }

    /**
     * Spawns at column 8, x 161, counted through addCreep like wave creeps.
     */
    public final void spawnCreep(byte type, int row, int unused) {
        Creep creep = new Creep(this, type, row, 0);
        creep.setPos(8 * COL_WIDTH + 9, (row << 5) + 21);
        addCreep(row, creep);
    }

    // spawns type 9 creeps on the four sides of x in the given row
    public final void spawnMinions(int row, int x) {
        Creep right = new Creep(this, (byte) 9, row, 0);
        right.setPos(x + COL_WIDTH, (row << 5) + 21);
        right.setState(0, false);
        addCreep(row, right);
        Creep left = new Creep(this, (byte) 9, row, 0);
        left.setPos(x - COL_WIDTH, (row << 5) + 21);
        left.setState(0, false);
        addCreep(row, left);
        if (row > 0) {
            Creep above = new Creep(this, (byte) 9, row - 1, 0);
            above.setPos(x, (row - 1 << 5) + 21);
            above.setState(0, false);
            addCreep(row - 1, above);
        }
        if (row < 3) {
            Creep below = new Creep(this, (byte) 9, row + 1, 0);
            below.setPos(x, (row + 1 << 5) + 21);
            below.setState(0, false);
            addCreep(row + 1, below);
        }
    }

    /**
     * The selected item is drawn with Icons.drawValue and the others with Icons.drawIcon, 20 px
     * apart from menuY.
     */
    private void drawMenu(Graphics g) {
        Draw.fillTiled(g, 0, 0, 208, 208, bgImage, true);
        HudRenderer.drawBox(g, 30, 25, 148, 140, (byte) 0, (byte) -1);
        for (int h = 0; h < menuItems.length; h++) {
            if (h == menuIndex) {
                Icons.drawValue(g, menuLabel(menuItems[h]), 104, menuY + h * 20, 3, 3);
            } else {
                Icons.drawIcon(g, menuLabel(menuItems[h]), 104, menuY + h * 20, 3);
            }
        }
    }

    /**
     * Maps menu items to icon ids. Item 1 has a label but is not in menuItems.
     */
    private static int menuLabel(int item) {
        switch (item) {
            case 0:
                return 84;
            case 1:
                return 85;
            case 2:
                return 86;
            case 3:
                return 87;
            case 4:
                return 88;
            case 5:
                return 89;
            default:
                return -1;
        }
    }

    // one in ten kills drops coins
    public final void dropCoins(int x, int y) {
        // No coins are given during the story.
        if (canvas.getState() == STATE_STORY) {
            return;
        }
        if (ImageLoader.random(10) == 0) {
            int amount = 0;
            if (endlessMode) {
                // In endless mode the amount rises by 100 every ten stages, so stage 25 gives 300.
                // Levels give 5, 10, 75 or 300 by world.
                amount = (GameData.endlessStage / 10 + 1) * 100;
            } else if (GameData.level < 10) {
                amount += 5;
            } else if (GameData.level < 20) {
                amount += 10;
            } else if (GameData.level < 30) {
                amount += 75;
            } else {
                amount += 300;
            }
            GameData.coins += amount;
            Hud.showGain(amount, x, y);
            // Starts the coin meter's count-up toward the new total.
            lastGain = amount;
            cooldown = cooldownMax;
        }
    }

    /**
     * The budget comes from the saved value. Each saved record is placed again through placeUnit,
     * and its value is set afterwards on the fresh Effect.
     */
    private void restoreEndlessBoard() {
        budget = GameData.endlessBudget;
        if (GameData.endlessBoard != null) {
            for (int i = 0; i < GameData.endlessBoard.length; i++) {
                byte type = GameData.endlessBoard[i][0];
                byte row = GameData.endlessBoard[i][1];
                byte col = GameData.endlessBoard[i][2];
                byte value = GameData.endlessBoard[i][3];
                placeUnit(row, col, type);
                boardCells[row][col].unit.value = value;
            }
        }
    }

    /**
     * Units are counted first so the array has exactly one record per unit, the second cell of a
     * wide unit left out. Each record holds type, row, column and value, and the fifth byte stays 0.
     */
    private void saveEndlessBoard() {
        GameData.endlessBudget = budget;
        GameData.endlessBoard = null;
        int count = 0;
        for (int row = 0; row < MAX_ROW; row++) {
            for (int col = 0; col < MAX_COL; col++) {
                if (boardCells[row][col].unit != null && !boardCells[row][col].secondCell) {
                    count++;
                }
            }
        }
        // The second pass walks in the same order as the counting pass, so index ends equal to
        // count.
        GameData.endlessBoard = new byte[count][5];
        int index = 0;
        for (int row = 0; row < MAX_ROW; row++) {
            for (int col = 0; col < MAX_COL; col++) {
                Effect unit = boardCells[row][col].unit;
                if (unit != null && !boardCells[row][col].secondCell) {
                    GameData.endlessBoard[index][0] = unit.type;
                    GameData.endlessBoard[index][1] = (byte) row;
                    GameData.endlessBoard[index][2] = (byte) col;
                    GameData.endlessBoard[index][3] = (byte) unit.value;
                    index++;
                }
            }
        }
    }

    /**
     * Runs the garbage collector and then sleeps 200 ms. An interrupt ends the wait early.
     */
    public static void pause() {
        System.gc();
        try {
            Thread.sleep(200L);
        } catch (InterruptedException e) {
            return;
        }
    }

}
