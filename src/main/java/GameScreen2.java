/*
 * Runs a whole linked-cell puzzle game on one canvas as a frame-driven state machine. onCreate
 * loads sprites, help pictures, sound chunks and the saved records and settings, then onStart
 * loops about every 50 ms, calling the update method for the current state, while drawScene calls
 * the matching draw method for the same state number. A state method never switches directly but
 * writes nextState, which the loop applies at the start of the next frame together with a reset of
 * subState, subTimer and frameCount, so each state does its setup in subState 0. Board, score,
 * timer and menu data are static fields shared by every method, including the loop counters idx,
 * idx2 and idx3, and all timing is measured on the clock field, which stands still while the game
 * is paused. Settings and high scores live in two record stores written by saveRecords and read by
 * loadRecords.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Key input arrives through the inherited pendingKey, a key pressed this frame, and heldKeys, a
 * key held down. In the menus 1 and 7 confirm, 2 goes back, 3 and 4 move the selection and 5 and 6
 * change a value, and 8 toggles sound from any state.
 */
class GameScreen2 extends GameScreen {
    /**
     * Set once by the constructor; used to set up the loading bar, to build the device controller
     * and to quit.
     */
    public static Topolon midlet;
    /**
     * One generator shared by stage layout, cell marking, the title-screen walkers and background
     * choice; values are taken as Math.abs(nextInt() % n), which lands in 0..n-1.
     */
    static Random random = new Random();
    /**
     * Commands whose label is two spaces, put in a soft-key slot that should show no visible
     * action; showPause, for instance, pairs resumeCommand with blankCommand2.
     */
    private static Command blankCommand1 = new Command("  ", Command.SCREEN, 1);
    private static Command blankCommand2 = new Command("  ", Command.SCREEN, 1);
    private static Command startCommand = new Command("Start", Command.SCREEN, 1);
    private static Command exitCommand = new Command("Exit", Command.SCREEN, 1);
    private static Command selectCommand = new Command("Select", Command.SCREEN, 1);
    private static Command backCommand = new Command("Back", Command.SCREEN, 1);
    private static Command yesCommand = new Command("Yes", Command.SCREEN, 1);
    private static Command noCommand = new Command("No", Command.SCREEN, 1);
    private static Command menuCommand = new Command("Menu", Command.SCREEN, 1);
    private static Command titleCommand = new Command("Title", Command.SCREEN, 1);
    private static Command nextCommand = new Command("Next", Command.SCREEN, 1);
    private static Command resumeCommand = new Command("Resume", Command.SCREEN, 1);
    private static Command pauseCommand = new Command("Pause", Command.SCREEN, 1);
    /**
     * Pause bookkeeping: the state and both soft-key commands in force when the pause began,
     * written by onHide and by key 2 in updateGame and put back by showPause.
     */
    private static byte stateBeforePause;
    private static Command savedLeft;
    private static Command savedRight;
    /**
     * Counts 0 to 19 while paused; drawPause shows its text only for values below 10, giving 10
     * frames on and 10 off.
     */
    private static byte blinkCounter;
    /**
     * Wall-clock time at the top of the current frame; the frame sleep and the vibration stop time
     * are both measured from it.
     */
    private static long frameStart;
    /**
     * Current state, read by onStart and drawScene: 0 draws the loading bar, 1 runs showIntro, 2
     * showLevelSelect, 3 showScanning, 4 showStageStart, 5 updateGame, 6 handleMove, 7
     * showStageClear, 8 showGameOver, 9 showTitleMenu, 10 showRecords, 11 showContinueMenu, 12
     * showOptions, 13 showHelp, 14 showPause, and 127 ends the loop.
     */
    static byte state;
    /**
     * State to enter on the next frame. onStart copies it into state only when the two differ and
     * then resets subState, subTimer and frameCount, so writing state and nextState together, as
     * pausing does, changes state without that reset.
     */
    static byte nextState;
    /**
     * State that showOptions and showHelp go back to on key 2; the title menu and the in-game menu
     * store their own state here before opening either screen, and showOptions offers Reset Game
     * only when it is 9.
     */
    static byte returnState;
    /**
     * 0 or 1, picked from the first two title-menu items. Mode 0 drains energy on each simulation
     * tick and keeps stage progress in settings[8]; mode 1 counts timeLeft down once a second
     * instead.
     */
    static byte gameMode;
    /**
     * Set when energy or timeLeft reaches 0 or no active cell is left; updateTimers turns it into
     * the move to state 8.
     */
    static boolean gameOver;
    /**
     * 0 when no dialog is up. 1 to 4 choose the question drawScene lays over the screen, and while
     * it is non-zero the state methods read keys 1 and 2 as yes and no.
     */
    static byte dialogMode;
    /**
     * Zero-based stage number, shown plus one. It sets cell and link counts through setupStage and
     * the tick length through updateSimulation, and showStageClear stops raising it at 98.
     */
    static byte level;
    /**
     * Level of the stage just cleared, kept because showStageClear raises level before the result
     * screen draws; the in-game menu also stores it with a saved score.
     */
    static byte lastLevel;
    /**
     * Level choice per mode from the level-select screen: for mode 0 a stage index no higher than
     * settings[8], for mode 1 a difficulty 0 to 2 that showScanning maps to a starting level.
     */
    static byte[] savedLevel = new byte[2];
    /**
     * Pixel centre of each cell, 28 + 30 * column and 40 + 30 * row, so the 5 by 5 grid spans
     * 28..148 by 40..160. At most 20 cells fill the arrays.
     */
    static int[] cellX = new int[20];
    static int[] cellY = new int[20];
    /**
     * Grid column and row, each 0..4, of each cell; shuffleCells leaves them in row-then-column
     * order.
     */
    static byte[] cellCol = new byte[20];
    static byte[] cellRow = new byte[20];
    /**
     * Per-cell content: 0 empty, 1 a piece, and 3, 4 and 5 further kinds that seedCells places and
     * that simulation ticks and incoming moves advance. drawPiece has no sprite for 2, and
     * animateMoves never leaves a cell at 2.
     */
    static byte[] cellState = new byte[20];
    /**
     * Number of links at each cell, at most 5; its parity picks the cursor colour (lineColors[1]
     * when even, [2] when odd) and the cursor marker frame.
     */
    static int[] linkCount = new int[20];
    /**
     * Symmetric link matrix: buildLinks always sets [a][b] and [b][a] together.
     */
    static boolean[][] linked = new boolean[20][20];
    /**
     * Cell the next simulation tick will advance, shown by an arrow; -1 when none.
     */
    static byte markedCell;
    /**
     * Arrow animation frame 0..3, stepped every 100 ms and reset to 0 whenever a new cell is
     * marked.
     */
    static byte markFrame;
    /**
     * Number of cells on the board, 4..20, set by setupStage; every per-cell loop stops here, not
     * at the array length.
     */
    static byte cellCount;
    /**
     * Links still to place while buildLinks runs, counted down to 0; totalLinks keeps the starting
     * number for the time bonus.
     */
    static byte linksLeft;
    /**
     * Number of cells seedCells fills; it is spent down to 0 there, while blocksLeft keeps the
     * starting value.
     */
    static byte blockTotal;
    /**
     * Number of cells that are not empty, recounted after each move and, in mode 0, on each tick.
     * 0 clears the stage, and larger values lengthen the frame in onStart.
     */
    static byte remaining;
    static byte totalLinks;
    /**
     * Cells not in state 3, 4 or 5; when a tick finds none, the run ends.
     */
    static byte active;
    /**
     * Up to five moving items for animateMoves: current position, per-frame step in tenths of a
     * pixel, target cell, sprite frame and whether the item has burst. moveX 0 marks a free slot,
     * which works because every cell centre has an x of at least 28.
     */
    static int[] moveX = new int[5];
    static int[] moveY = new int[5];
    static int[] stepX = new int[5];
    static int[] stepY = new int[5];
    static byte[] moveTarget = new byte[5];
    static byte[] moveFrame = new byte[5];
    /**
     * Sprite frame or look of each cell's content: states 1 and 4 cycle 0..5 and state 5 cycles
     * 0..7 every 100 ms.
     */
    static byte[] cellVariant = new byte[20];
    /**
     * Cleared when the stage is won so the marked-cell arrow stops drawing; set back to true for
     * each stage.
     */
    static boolean markVisible;
    /**
     * Running count of pieces, raised when a piece appears and lowered when one goes; animateMoves
     * compares it with blocksBefore to tell whether a move removed pieces.
     */
    static byte blocksLeft;
    static byte selectedLevel;
    static boolean[] moveDone = new boolean[5];
    /**
     * Index of the cell under the cursor, or cellCount when the cursor sits on a grid point with
     * no cell; code tests selected < cellCount before indexing per-cell arrays with it.
     */
    static byte selected;
    static byte selCol;
    static byte selRow;
    /**
     * Colour of the selected cell's link lines; updateSimulation steps it upward while flashing
     * and sets it back to the base colour past a limit.
     */
    static int cursorColor;
    /**
     * Running score shown in the status bar and capped at 99999999. score adds the stage-clear
     * bonus to it, and showStageStart copies score back into baseScore, so that bonus carries into
     * the next stage.
     */
    static int baseScore;
    static int score;
    static int gain;
    /**
     * score at the start of the stage; score - prevScore is the stage gain used by the time bonus
     * and shown in mode 1.
     */
    static int prevScore;
    /**
     * Moves made this stage, counted in handleMove and used in the time bonus.
     */
    static int moves;
    /**
     * Which of the four record tables is in use: 0 for mode 0, 1..3 for the mode 1 difficulties;
     * the records screen reuses it as its visible tab.
     */
    static byte recordTab;
    /**
     * Set when the score made it into the table; it adds the blinking badge on the result screens
     * and picks the game-over jingle.
     */
    static boolean newRecord;
    /**
     * Four tables of five entries kept in descending score order by saveScore, with a level and a
     * best combo beside each entry.
     */
    static int[][] highScores = new int[4][5];
    static byte[][] recordLevels = new byte[4][5];
    static byte[][] recordCombos = new byte[4][5];
    /**
     * Persisted settings: [0] cursor mode (0 Auto, 1 Manual), [1] background (0 picture, 1 black),
     * [2] 1 silences all sound, [3] chooses which sound channel plays, [4] and [5] the two volumes
     * 0..100, [6] vibration and [7] backlight (0 means on), [8] the highest mode 0 level reached
     * and [9] the matching slot for mode 1.
     */
    static byte[] settings = new byte[10];
    /**
     * Consecutive moves that removed pieces, capped at 99; a move that removes none resets it, and
     * maxCombo keeps the best of the stage.
     */
    static byte combo;
    static byte maxCombo;
    /**
     * Best combo of the run, stored with the score when the run is saved.
     */
    static byte best;
    /**
     * Length of the burst chain in one move: the first burst in mode 0 counts 2 and each later one
     * 1, and each pair in mode 1 counts 2. chainPoints[chainLength - 1] gives its points.
     */
    static byte chainLength;
    /**
     * True when a cursor key was handled this frame; onStart then skips the extra frame delay.
     */
    static boolean movedThisFrame;
    /**
     * Points for a chain of length 1..6, multiplied by combo when the move removed pieces; a chain
     * of 3 on combo 2 scores 90 * 2 = 180.
     */
    static int[] chainPoints = {10, 30, 90, 270, 540, 1200};
    /**
     * Per-stage cell, link and filled-cell counts for stages 0..4; from stage 5 on setupStage uses
     * formulas instead.
     */
    static byte[] cellCounts = {4, 4, 5, 6, 7};
    static byte[] linkCounts = {3, 3, 5, 8, 10};
    static byte[] blockCounts = {2, 2, 3, 3, 4};
    /**
     * Top-left of the points popup, placed near the cursor when a move settles.
     */
    static int popupX;
    static int popupY;
    /**
     * Chain length of the last settled move, read by drawOverlay after chainLength has been reset
     * for the next move.
     */
    static byte lastChain;
    /**
     * Timestamps on the game clock from now(), compared through hasElapsed: flash starts, sprite
     * frames, flash steps, state-method waits, popup life and simulation ticks.
     */
    static long flashTime;
    static long spriteTime;
    static long animTime;
    static long stateTime;
    static long popupTime;
    static long simTime;
    /**
     * Seconds left in mode 1, 0..90; showStageStart adds the earned bonus and caps the sum at 90.
     */
    static int timeLeft;
    /**
     * Seconds earned at stage clear, at most 90, added to timeLeft when the next stage starts.
     */
    static int bonus;
    /**
     * timeLeft at the stage start, so timeBefore - timeLeft is the seconds the stage took.
     */
    static int timeBefore;
    /**
     * Game clock in milliseconds: onStart adds 50 per frame plus a quarter of any overrun.
     * waitWhilePaused blocks the loop, so the clock and every timer built on it stand still during
     * a pause.
     */
    static long clock;
    /**
     * Milliseconds between simulation ticks; updateSimulation recomputes it from level on each
     * tick, and the new value first applies to the following wait.
     */
    static int simInterval;
    /**
     * Flash animation step 0..3, advanced every 50 ms while flashing is set; drawPieces also uses
     * it as the frame of the empty selected cell.
     */
    static byte animStep;
    static boolean flashing;
    static boolean showCombo;
    static boolean showPopup;
    /**
     * Mode 0 energy, 100 at each stage start and drained by every simulation tick in proportion to
     * the filled cells; 0 ends the run.
     */
    static byte energy;
    /**
     * Packed RGB colour of the manual-mode grid squares.
     */
    static int gridColor = 2645625;
    /**
     * Link colours: [0] for every link, [1] and [2] for the selected cell's links when its link
     * count is even or odd.
     */
    static int[] lineColors = {41088, 26265, 8398944};
    /**
     * Index 0..7 of the current background in GameConstants.BACKGROUND_PATHS.
     */
    static byte themeIndex;
    /**
     * One shared menu widget; each menu state refills the same nine menuItems in its subState 0.
     */
    private static OptionMenu menu;
    private static MenuItem[] menuItems;
    private static Image backgroundImage;
    /**
     * 32 images loaded in order from one resource; the code refers to them only by index and cuts
     * frames out of them with a clip.
     */
    private static Image[] sprites;
    private static Image[] helpImages;
    /**
     * 2 when the first AudioManager reports ready, otherwise 1; the volume items stop playback
     * first when it is 1.
     */
    private static int audioMode;
    private static AudioManager audio;
    private static DeviceController device;
    /**
     * Music code currently wanted; state methods replay it each frame and change it when energy or
     * time crosses a threshold.
     */
    private static int soundCode;
    /**
     * Preference ranks for the auto cursor, lower wins. The row is how far ahead a cell lies in
     * the pressed direction, row 3 for one step up to row 0 for four, and the column is 4 plus the
     * sideways offset. One step straight ahead ranks 1, one step with one to the side ranks 2 or
     * 4, and two straight ahead ranks 3, so a near diagonal beats a far straight cell.
     */
    static final byte[][] directionTable = {{36, 28, 20, 16, 14, 15, 19, 24, 32}, {35, 27, 18, 9, 7, 8, 17, 23, 31}, {34, 26, 13, 6, 3, 5, 11, 22, 30}, {33, 25, 12, 4, 1, 2, 10, 21, 29}};
    /**
     * Loop counters shared by nearly every method. A method must not call another that uses the
     * same counter in the middle of its own loop; findRecordSlot, for example, overwrites both idx
     * and idx2.
     */
    private static int idx;
    private static int idx2;
    private static int idx3;
    /**
     * subTimer, frameCount and subState are reset by onStart on every state change. subState is
     * each state's step, subTimer a per-state frame or tick counter, and frameCount serves as the
     * loading-bar count and the stage-build reveal count.
     */
    private static int subTimer;
    private static int frameCount;
    private static byte subState;
    /**
     * 0 when the move sends the selected cell's piece out along its links, 1 when it pulls linked
     * pieces into the empty selected cell.
     */
    private static int moveKind;
    /**
     * Where drawMenu starts painting: 0 all three menu layers, 1 layers 1 and 2, 2 only layer 2.
     * States set 0 after moving the selection and 1 after changing a value or closing a dialog.
     */
    private static byte menuStep;
    /**
     * Result blocks shown so far on the stage-clear screen, 0..4, one more every 500 ms.
     */
    private static byte resultLines;
    /**
     * Three title-screen walkers, each [previous position, next position, speed, progress]. Speed
     * 0 means waiting, and progress then counts the wait down; otherwise progress climbs to 26 per
     * hop.
     */
    int[][] tiles = new int[3][4];
    /**
     * Frames a walker waits when it stops.
     */
    int tileDelay = 20;
    /**
     * Steps on the 4-wide position index 0..15 used by the walkers: one back, one on, one row
     * back, one row on.
     */
    int[] neighborOffsets = {-1, 1, -4, 4};
    /**
     * blocksLeft when the current move began; the move adds to the combo only if blocksLeft ends
     * below it.
     */
    static byte blocksBefore = 0;
    /**
     * Frames since the move began; each item's position is its start plus step * moveStep / 10.
     */
    static int moveStep = 0;
    /**
     * Set at the start of each animation frame and cleared by any item still moving or bursting;
     * true means the move is over and can be scored.
     */
    static boolean flashSettled = true;
    /**
     * Wall-clock time the last vibration should end; onStart stops it once frameStart passes this
     * by 100 ms.
     */
    public long vibrationStopTime = 0;
    public boolean vibrating = false;

    /**
     * Starts in state 0, which draws the loading bar until onCreate sets nextState to 1; nextState
     * must match so the loop does not see a change yet.
     */
    GameScreen2(Topolon topolon) {
        midlet = topolon;
        state = 0;
        nextState = state;
    }

    /**
     * Called when the canvas is hidden: pauses the way key 2 does in play, and stops sound. The
     * state check keeps an earlier pause intact, since saving state 14 as the state to return to
     * would leave the game stuck in pause.
     */
    protected void onHide() {
        GameScreen.paused = true;
        stopSound();
        if (state != 14) {
            stateBeforePause = state;
            savedLeft = getCommand(true);
            savedRight = getCommand(false);
            state = 14;
            nextState = state;
            blinkCounter = 0;
            setCommands(resumeCommand, blankCommand2);
        }
    }

    /**
     * Clears the pause flag so waitWhilePaused lets the loop run, marks the loading bar for redraw
     * and sets menuStep 0 so a menu repaints all its layers.
     */
    protected void onShow() {
        GameScreen.paused = false;
        LoadingBar.markDirty();
        menuStep = 0;
    }

    public void onCreate() {
        sleepMillis(0);
        LoadingBar.setup(GameScreen.screenWidth, GameScreen.screenHeight, midlet);
        LoadingBar.markDirty();
        frameCount = 0;
        // One 17200-byte buffer serves every chunk read below, so each chunk's offset plus length
        // must fit within it.
        byte[] buf = new byte[17200];
        sprites = new Image[32];
        helpImages = new Image[7];
        try {
            InputStream is = getClass().getResourceAsStream("/topolonPng.jah");
            // Each image read also bumps frameCount and repaints, which advances the loading bar.
            for (idx = 0; idx < sprites.length; idx++) {
                sprites[idx] = loadImage(is, buf);
                advanceFrame();
            }
            is.close();
            is = null;
            System.gc();
        } catch (Exception e) {
        }
        try {
            InputStream is = getClass().getResourceAsStream("/topolonHelp.jah");
            for (idx = 0; idx < helpImages.length; idx++) {
                helpImages[idx] = loadImage(is, buf);
                advanceFrame();
            }
            is.close();
            is = null;
            System.gc();
        } catch (Exception e) {
        }
        // Audio must exist before loadSoundData hands it the sound chunks.
        initAudio();
        try {
            InputStream is = getClass().getResourceAsStream("/topolon_sound.jah");
            // Twenty raw sound chunks, read with the same framing as the images.
            byte[][] scratch = new byte[20][];
            for (idx = 0; idx < scratch.length; idx++) {
                scratch[idx] = readChunk(is, buf);
                advanceFrame();
            }
            loadSoundData(scratch);
            is.close();
            is = null;
            System.gc();
        } catch (Exception e) {
        }
        device = new DeviceController(midlet);
        buf = null;
        System.gc();
        // Defaults come first: clearScores and resetSettings fill every field, then loadRecords
        // overwrites them with stored values or resets them again on failure.
        clearScores();
        resetSettings();
        loadRecords((byte) 0);
        loadRecords((byte) 1);
        // Level select starts at the highest stage reached in each mode.
        savedLevel[0] = settings[8];
        savedLevel[1] = settings[9];
        // Nine items, the most any menu fills (the options menu).
        menuItems = new MenuItem[9];
        for (idx = 0; idx < menuItems.length; idx++) {
            menuItems[idx] = new MenuItem();
        }
        menu = new OptionMenu(menuItems, sprites[31], GameScreen.screenWidth, GameScreen.screenHeight);
        playSound(256);
        // Holds the first screen 1.5 s unless sound is off and volume is 0.
        if (settings[2] == 0 || settings[4] > 0) {
            sleepMillis(1500);
        }
        dialogMode = 0;
        nextState = 1;
        repaintNow();
        // Drops any key pressed during loading.
        resetInput();
    }

    private void advanceFrame() {
        frameCount++;
        repaintNow();
    }

    public void onEnter() {
        midlet.quit();
    }

    /**
     * Main loop, run until state 127. Each pass waits out a pause, applies nextState, runs the
     * current state's update once, clears input and repaints, then sleeps so the frame lasts 50 ms
     * plus any extra wait.
     */
    public void onStart() {
        while (true) {
            waitWhilePaused();
            frameStart = System.currentTimeMillis();
            if (device != null) {
                // Backlight follows settings[7] every frame, 0 meaning on.
                device.setBacklight(settings[7] == 0);
            }
            if (vibrating && frameStart > vibrationStopTime + 100) {
                stopVibration();
            }
            pollKey();
            // Key 8 flips sound on or off in any state and saves the setting at once.
            if (pendingKey == 8) {
                settings[2] = settings[2] == 0 ? (byte) 1 : (byte) 0;
                if (settings[2] == 1) {
                    stopSound();
                }
                saveRecords((byte) 1);
            }
            // A state change takes effect here, before the update, so the new state's subState 0
            // setup runs in this same frame.
            if (state != nextState) {
                state = nextState;
                subState = 0;
                subTimer = 0;
                frameCount = 0;
                resetInput();
            }
            switch (state) {
                case 0:
                    break;
                case 1:
                    showIntro();
                    break;
                case 2:
                    showLevelSelect();
                    break;
                case 3:
                    showScanning();
                    break;
                case 4:
                    showStageStart();
                    break;
                case 5:
                    updateGame();
                    break;
                case 6:
                    handleMove();
                    break;
                case 7:
                    showStageClear();
                    break;
                case 8:
                    showGameOver();
                    break;
                case 9:
                    showTitleMenu();
                    break;
                case 10:
                    showRecords();
                    break;
                case 11:
                    showContinueMenu();
                    break;
                case 12:
                    showOptions();
                    break;
                case 13:
                    showHelp();
                    break;
                case 14:
                    showPause();
                    break;
                case 127:
                    stopSound();
                    return;
            }
            // Input is cleared after every update, so a key press is seen by one frame only.
            resetInput();
            repaintNow();
            // Frames slow down with the number of filled cells: remaining / 2 * 10 ms more, so 7
            // filled cells give 30 ms and an 80 ms frame. In play the delay is skipped on frames
            // where the cursor moved.
            int extraWait = 0;
            if (state == 6) {
                extraWait += remaining / 2 * 10;
            }
            if (state == 5 && !movedThisFrame) {
                extraWait += remaining / 2 * 10;
            }
            long elapsed = System.currentTimeMillis();
            // Sleeps the rest of the frame; an update and repaint taking 20 ms with no extra wait
            // sleep 30 ms.
            if (elapsed - frameStart < 50 + extraWait) {
                try {
                    Thread.sleep(frameStart + 50 + extraWait - elapsed);
                } catch (Exception e) {
                }
            } else {
                // frames that ran late only advance the game clock by a quarter of the overrun
                clock += (elapsed - (frameStart + 50 + extraWait)) / 4;
            }
            // The clock gains a fixed 50 per frame whatever the extra wait, so the extra wait
            // slows game time along with the frames.
            clock += 50;
            Thread.yield();
        }
    }

    /**
     * Blocks while the paused flag is set or the canvas is not shown, stopping sound on each 1 s
     * poll.
     */
    private void waitWhilePaused() {
        while (GameScreen.paused || !isShown()) {
            stopSound();
            sleepMillis(1000);
        }
    }

    /**
     * Sleep that ignores interruption.
     */
    private void sleepMillis(long ms) {
        try {
            Thread.sleep(ms);
        } catch (Exception e) {
        }
    }

    /**
     * Title screen. subState 0 sets up and falls straight into 1, which counts 30 frames (key 7
     * cuts it short) while drawIntro opens the picture. subState 2 waits for a key: most keys go
     * to the title menu, key 2 asks whether to exit, and in that dialog key 1 ends the game and
     * key 2 returns.
     */
    void showIntro() {
        // Walkers are placed while subState is 0 and move while it is 2, before this frame's
        // subState step.
        updateTiles();
        switch (subState) {
            case 0:
                loadRandomBackground();
                playSound(257);
                dialogMode = 0;
                setCommands(startCommand, exitCommand);
                subState++;
            case 1:
                subTimer++;
                if (pendingKey == 7) {
                    subTimer = 30;
                }
                if (subTimer >= 30) {
                    frameCount = 0;
                    subState++;
                }
                break;
            case 2:
                frameCount++;
                if (dialogMode == 0) {
                    switch (pendingKey) {
                        case 1:
                        case 3:
                        case 4:
                        case 5:
                        case 6:
                        case 7:
                        case 9:
                            playSound(1048849);
                            sleepMillis(50);
                            nextState = 9;
                            resetInput();
                            return;
                        case 2:
                            dialogMode = 1;
                            setCommands(yesCommand, noCommand);
                            resetInput();
                            return;
                    }
                    resetInput();
                    return;
                }
                if (dialogMode == 1) {
                    switch (pendingKey) {
                        case 1:
                            nextState = 127;
                            break;
                        case 2:
                            dialogMode = 0;
                            setCommands(startCommand, exitCommand);
                            subState = 2;
                            break;
                    }
                }
                break;
        }
        resetInput();
    }

    /**
     * Black for 10 frames, then for 15 frames the picture shows through a band growing from the
     * middle: h = (subTimer - 10) * height / 15, so on a 180-pixel screen subTimer 16 shows a
     * 72-pixel band from y 54. After that the whole picture shows.
     */
    private void drawIntro(Graphics g) {
        if (subTimer < 10) {
            g.setColor(0);
            g.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        } else if (subTimer < 25) {
            int h = (subTimer - 10) * GameScreen.screenHeight / 15;
            g.setClip(0, (GameScreen.screenHeight - h) / 2, GameScreen.screenWidth, h);
            g.drawImage(backgroundImage, GameScreen.screenWidth / 2, 0, Graphics.HCENTER | Graphics.TOP);
            g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        } else {
            drawBackgroundImage(g, backgroundImage);
        }
        drawImage(g, sprites[2], 88, 16, Graphics.HCENTER | Graphics.TOP);
        if (subState == 2) {
            drawTiles(g);
        }
        drawImage(g, sprites[3], 88, 18, Graphics.HCENTER | Graphics.TOP);
        drawImage(g, sprites[0], 88, 168, Graphics.HCENTER | Graphics.BOTTOM);
        if (subState == 2) {
            int mask;
            int outline;
            // An 18-frame colour cycle for the prompt: frames 0-2 and 15-17 use the first pair,
            // 3-5 and 12-14 the second, 6-11 the third, so the colours step up and back down.
            if (frameCount % 18 < 3) {
                mask = 0;
                outline = 6749952;
            } else if (frameCount % 18 < 6) {
                mask = 2514944;
                outline = 10092313;
            } else if (frameCount % 18 < 12) {
                mask = 5029632;
                outline = 13434675;
            } else if (frameCount % 18 < 15) {
                mask = 2514944;
                outline = 10092313;
            } else {
                mask = 0;
                outline = 6749952;
            }
            menu.outlineString(g, "PRESS ANY KEY", 88, 135, Graphics.HCENTER | Graphics.TOP, mask, outline);
        }
    }

    /**
     * Walker logic for the title screen. In subState 0 each walker gets a random start among
     * positions 0..15, with 2, 3 and 7, which tilePosition leaves at the origin, moved to 0, 6 and
     * 15, plus a first target and a speed. In subState 2 each moving walker adds its speed to
     * progress and, at 26, hops to its target and picks the next one; a waiting walker counts down
     * instead.
     */
    private void updateTiles() {
        switch (subState) {
            case 0:
                for (int idx = 0; idx < tiles.length; idx++) {
                    tiles[idx][1] = Math.abs(random.nextInt() % 16);
                    if (tiles[idx][1] == 2) {
                        tiles[idx][1] = 0;
                    }
                    if (tiles[idx][1] == 3) {
                        tiles[idx][1] = 6;
                    }
                    if (tiles[idx][1] == 7) {
                        tiles[idx][1] = 15;
                    }
                    int pos = pickNextTile(tiles[idx][1], tiles[idx][1]);
                    tiles[idx][0] = tiles[idx][1];
                    tiles[idx][1] = pos;
                    // A first draw below 1 makes the walker wait tileDelay frames; otherwise a
                    // second draw below 3 gives speed 6, else 13.
                    if (Math.abs(random.nextInt() % 10) < 1) {
                        tiles[idx][2] = 0;
                    } else if (Math.abs(random.nextInt() % 10) < 3) {
                        tiles[idx][2] = 6;
                    } else {
                        tiles[idx][2] = 13;
                    }
                    if (tiles[idx][2] == 0) {
                        tiles[idx][3] = tileDelay;
                    } else {
                        tiles[idx][3] = 0;
                    }
                }
                break;
            case 2:
                for (int idx = 0; idx < tiles.length; idx++) {
                    if (tiles[idx][2] != 0) {
                        if (tiles[idx][2] > 0) {
                            // Speed 13 reaches 26 in 2 frames and speed 6 in 5 (6, 12, 18, 24,
                            // 30); progress then restarts at 0, and a draw of 0 from
                            // Math.abs(nextInt() % 4) stops the walker for tileDelay frames.
                            tiles[idx][3] += tiles[idx][2];
                            if (tiles[idx][3] >= 26) {
                                tiles[idx][3] = 0;
                                if (Math.abs(random.nextInt() % 4) == 0) {
                                    tiles[idx][2] = 0;
                                    tiles[idx][3] = tileDelay;
                                }
                                int pos = pickNextTile(tiles[idx][0], tiles[idx][1]);
                                tiles[idx][0] = tiles[idx][1];
                                tiles[idx][1] = pos;
                            }
                        }
                    } else {
                        tiles[idx][3]--;
                        if (tiles[idx][3] <= 0) {
                            if (Math.abs(random.nextInt() % 10) < 1) {
                                tiles[idx][2] = 0;
                            } else if (Math.abs(random.nextInt() % 10) < 3) {
                                tiles[idx][2] = 6;
                            } else {
                                tiles[idx][2] = 13;
                            }
                        }
                    }
                }
                break;
        }
    }

    /**
     * Chooses a walker's next position from cur, given it came from prev. A neighbour cur-1,
     * cur+1, cur-4 or cur+4 is allowed when it lies in 0..15, is not 2, 3 or 7, and neither steps
     * back from column 0 nor forward from 11. With more than one choice, carrying on in the same
     * direction wins when a draw from 0..100 is at most 80; otherwise that option is dropped and
     * one of the rest is drawn. From 9 after 5, 13 carries on, and failing the draw 8, 10 or 5 is
     * taken; from 6 after 5, only 5 and 10 are allowed.
     */
    private int pickNextTile(int prev, int cur) {
        boolean[] allowed = {true, true, true, true};
        int total = 0;
        for (int idx = 0; idx < neighborOffsets.length; idx++) {
            int add = cur + neighborOffsets[idx];
            if (add < 0) {
                allowed[idx] = false;
            }
            if (add > 15) {
                allowed[idx] = false;
            }
            if (add == 2 || add == 3 || add == 7) {
                allowed[idx] = false;
            }
            if (cur % 4 == 0 && idx == 0) {
                allowed[idx] = false;
            }
            if (cur == 11 && idx == 1) {
                allowed[idx] = false;
            }
            if (allowed[idx]) {
                total++;
            }
        }
        if (total == 1) {
            for (int idx = 0; idx < allowed.length; idx++) {
                if (allowed[idx]) {
                    return cur + neighborOffsets[idx];
                }
            }
        } else {
            for (int idx = 0; idx < allowed.length; idx++) {
                if (cur - prev == neighborOffsets[idx] && allowed[idx]) {
                    if (Math.abs(random.nextInt() % 100) <= 80) {
                        return cur + neighborOffsets[idx];
                    }
                    allowed[idx] = false;
                    total--;
                }
            }
            int choice = Math.abs(random.nextInt() % total);
            for (int idx = 0; idx <= allowed.length; idx++) {
                if (allowed[idx]) {
                    if (choice == 0) {
                        return cur + neighborOffsets[idx];
                    }
                    choice--;
                }
            }
        }
        return 0;
    }

    /**
     * Places each walker between its two positions: x moves 1 pixel per progress step and y 20 *
     * progress / 26, so one 26-step hop covers the 26 by 20 pixel diagonal between neighbouring
     * positions. The piece frame cycles 0..4, changing every 2 frames.
     */
    private void drawTiles(Graphics g) {
        for (int idx = 0; idx < tiles.length; idx++) {
            int[] from = tilePosition(tiles[idx][0]);
            int[] to = tilePosition(tiles[idx][1]);
            int x;
            int y;
            if (tiles[idx][2] == 0) {
                x = from[0];
                y = from[1];
            } else {
                if (to[0] - from[0] > 0) {
                    x = from[0] + tiles[idx][3];
                } else {
                    x = from[0] - tiles[idx][3];
                }
                if (to[1] - from[1] > 0) {
                    y = from[1] + 20 * tiles[idx][3] / 26;
                } else {
                    y = from[1] - 20 * tiles[idx][3] / 26;
                }
            }
            drawPiece(g, 1, frameCount % 10 / 2, x, y);
        }
    }

    /**
     * Maps a position p = 4 * row + column onto a diamond: x = 10 + 26 * (row + column) and y = 36
     * + 20 * (row - column). Position 6 (row 1, column 2) lands at 88, 16. Positions 2, 3 and 7
     * have no case and stay at 0, 0.
     */
    private int[] tilePosition(int pos) {
        int[] coords = new int[2];
        switch (pos) {
            case 0:
                coords[0] = 10;
                break;
            case 1:
            case 4:
                coords[0] = 36;
                break;
            case 5:
            case 8:
                coords[0] = 62;
                break;
            case 6:
            case 9:
            case 12:
                coords[0] = 88;
                break;
            case 10:
            case 13:
                coords[0] = 114;
                break;
            case 11:
            case 14:
                coords[0] = 140;
                break;
            case 15:
                coords[0] = 166;
                break;
        }
        switch (pos) {
            case 0:
            case 5:
            case 10:
            case 15:
                coords[1] = 36;
                break;
            case 1:
            case 6:
            case 11:
                coords[1] = 16;
                break;
            case 4:
            case 9:
            case 14:
                coords[1] = 56;
                break;
            case 8:
            case 13:
                coords[1] = 76;
                break;
            case 12:
                coords[1] = 96;
                break;
        }
        return coords;
    }

    /**
     * Level-select menu: item 0 starts, item 1 shows the level. Keys 5 and 6 move the level by
     * one; on frames with no key pressed, held keys 32 and 64 move it by 3 in mode 0, while in
     * mode 1 they move it down by 3 or up by 1. Mode 0 is kept within 0..settings[8], mode 1
     * within 0..2.
     */
    private void showLevelSelect() {
        playSound(2097154);
        switch (subState) {
            case 0:
                menu.clearItemFlags();
                menu.setTitle(GameConstants.GAME_MODES[gameMode]);
                menuItems[0].setItem("Start", 0, true);
                String text;
                if (gameMode == 0) {
                    // Mode 0 shows current over highest, both one-based: savedLevel 4 with
                    // settings[8] 9 reads 5/10.
                    text = (savedLevel[gameMode] + 1) + "/" + (settings[8 + gameMode] + 1);
                } else {
                    text = GameConstants.DIFFICULTIES[savedLevel[gameMode]];
                }
                menuItems[1].setItemWithOption("Level", 5, true, text);
                menu.setSelected(0);
                loadRandomBackground();
                menu.setBackground(backgroundImage);
                menuStep = 0;
                setCommands(selectCommand, backCommand);
                subState++;
            case 1:
                if (pendingKey == 0) {
                    switch (heldKeys) {
                        case 32:
                            switch (menu.getSelected()) {
                                case 1:
                                    playSound(1048848);
                                    // A drop from 1 by 3 gives -2, which is clamped back to 0.
                                    savedLevel[gameMode] -= 3;
                                    if (savedLevel[gameMode] < 0) {
                                        savedLevel[gameMode] = 0;
                                    }
                                    if (gameMode == 0) {
                                        menuItems[1].setLabel((savedLevel[gameMode] + 1) + "/" + (settings[8 + gameMode] + 1));
                                    } else {
                                        menuItems[1].setLabel(GameConstants.DIFFICULTIES[savedLevel[gameMode]]);
                                    }
                                    menuStep = 1;
                                    break;
                            }
                            break;
                        case 64:
                            switch (menu.getSelected()) {
                                case 1:
                                    playSound(1048848);
                                    if (gameMode == 0) {
                                        savedLevel[gameMode] += 3;
                                        if (savedLevel[gameMode] > settings[8 + gameMode]) {
                                            savedLevel[gameMode] = settings[8 + gameMode];
                                        }
                                        menuItems[1].setLabel((savedLevel[gameMode] + 1) + "/" + (settings[8 + gameMode] + 1));
                                    } else {
                                        if (savedLevel[gameMode] < 2) {
                                            savedLevel[gameMode]++;
                                        }
                                        menuItems[1].setLabel(GameConstants.DIFFICULTIES[savedLevel[gameMode]]);
                                    }
                                    menuStep = 1;
                                    break;
                            }
                            break;
                    }
                }
                switch (pendingKey) {
                    case 1:
                    case 7:
                        switch (menu.getSelected()) {
                            case 0:
                                // Start goes through the scanning state, which sets up the run.
                                nextState = 3;
                                break;
                        }
                        break;
                    case 2:
                        nextState = 9;
                        break;
                    case 3:
                        playSound(1048848);
                        menu.handleKey((byte) 2);
                        menuStep = 0;
                        break;
                    case 4:
                        playSound(1048848);
                        menu.handleKey((byte) 3);
                        menuStep = 0;
                        break;
                    case 5:
                        switch (menu.getSelected()) {
                            case 1:
                                playSound(1048848);
                                if (savedLevel[gameMode] > 0) {
                                    savedLevel[gameMode]--;
                                }
                                if (gameMode == 0) {
                                    menuItems[1].setLabel((savedLevel[gameMode] + 1) + "/" + (settings[8 + gameMode] + 1));
                                } else {
                                    menuItems[1].setLabel(GameConstants.DIFFICULTIES[savedLevel[gameMode]]);
                                }
                                menuStep = 1;
                                break;
                        }
                        break;
                    case 6:
                        switch (menu.getSelected()) {
                            case 1:
                                playSound(1048848);
                                if (gameMode == 0) {
                                    if (savedLevel[gameMode] < settings[8 + gameMode]) {
                                        savedLevel[gameMode]++;
                                    }
                                    menuItems[1].setLabel((savedLevel[gameMode] + 1) + "/" + (settings[8 + gameMode] + 1));
                                } else {
                                    if (savedLevel[gameMode] < 2) {
                                        savedLevel[gameMode]++;
                                    }
                                    menuItems[1].setLabel(GameConstants.DIFFICULTIES[savedLevel[gameMode]]);
                                }
                                menuStep = 1;
                                break;
                        }
                        break;
                }
                break;
        }
    }

    private void drawLevelSelect(Graphics g) {
        drawMenu(g);
    }

    /**
     * Run setup. Resets score, time and counters, then picks the first level and record table:
     * mode 0 starts at the chosen stage with table 0, while mode 1 difficulty 0, 1 or 2 starts at
     * level 0, 29 or 49 with table 1, 2 or 3. After 1000 ms of game clock it goes on to the stage
     * build.
     */
    private void showScanning() {
        playSound(2097154);
        switch (subState) {
            case 0:
                loadRandomBackground();
                setCommands(blankCommand1, blankCommand2);
                timeLeft = 90;
                timeBefore = timeLeft;
                bonus = 0;
                baseScore = 0;
                prevScore = 0;
                score = 0;
                moves = 0;
                best = 0;
                gameOver = false;
                if (gameMode == 0) {
                    level = savedLevel[gameMode];
                    recordTab = 0;
                } else if (savedLevel[gameMode] == 0) {
                    level = 0;
                    recordTab = 1;
                } else if (savedLevel[gameMode] == 1) {
                    level = 29;
                    recordTab = 2;
                } else {
                    level = 49;
                    recordTab = 3;
                }
                newRecord = false;
                stateTime = now();
                System.gc();
                subState++;
                break;
            case 1:
                if (hasElapsed(stateTime, 1000)) {
                    nextState = 4;
                }
                break;
        }
    }

    private void drawScanning(Graphics g) {
        drawBackgroundImage(g, backgroundImage);
        g.setColor(65280);
        drawRect(g, 4, 10, 168, 163);
        g.setFont(GameScreen.smallFont);
        drawText(g, "TOPOLON", 88, GameScreen.smallFont.getHeight(), Graphics.HCENTER | Graphics.TOP);
        drawText(g, "NOW SCANNING !", 88, GameScreen.smallFont.getHeight() * 4, Graphics.HCENTER | Graphics.TOP);
        drawText(g, "Please wait...", 88, GameScreen.smallFont.getHeight() * 5, Graphics.HCENTER | Graphics.TOP);
    }

    /**
     * Stage build. subState 0 adds the earned time (70 left plus 35 earned caps at 90), stores the
     * stage's starting score and time, resets per-stage state, builds the board and picks music by
     * time left. subState 1 raises frameCount every second frame; drawBoard reveals cells with
     * index up to frameCount, so cells appear in reading order, and once frameCount passes
     * cellCount play starts. Six cells take 14 frames.
     */
    private void showStageStart() {
        switch (subState) {
            case 0:
                timeLeft += bonus;
                if (timeLeft > 90) {
                    timeLeft = 90;
                }
                // prevScore, timeBefore and baseScore all take the values at the start of this
                // stage.
                prevScore = score;
                timeBefore = timeLeft;
                baseScore = score;
                loadRandomBackground();
                resetStageState();
                setupStage(level);
                if (gameMode == 0) {
                    soundCode = 2097155;
                } else if (timeLeft < 15) {
                    soundCode = 2097157;
                } else if (timeLeft >= 15 && timeLeft < 40) {
                    soundCode = 2097156;
                } else {
                    soundCode = 2097155;
                }
                subState++;
                break;
            case 1:
                subTimer++;
                if (subTimer % 2 == 0) {
                    frameCount++;
                }
                if (frameCount > cellCount) {
                    endStageBuild();
                    resetInput();
                }
                break;
        }
        // Music is requested on every frame of this state.
        playSound(soundCode);
    }

    /**
     * Draws the board during the reveal; cells that are empty or above frameCount are skipped.
     */
    private void drawBoard(Graphics g) {
        drawBackground(g);
        drawStatus(g);
        for (idx = 0; idx < cellCount; idx++) {
            if (cellState[idx] != 0 && idx <= frameCount) {
                drawPiece(g, cellState[idx], cellVariant[idx], cellX[idx], cellY[idx]);
            }
        }
    }

    /**
     * Play state. The simulation and timers run first, and if the run ends there no key is
     * handled. Key 1 opens the in-game menu, key 2 pauses, keys 3 to 6 move the cursor, and key 7
     * on a cell starts a move in state 6.
     */
    void updateGame() {
        movedThisFrame = false;
        updateSimulation();
        if (updateTimers()) {
            return;
        }
        switch (subState) {
            case 0:
                // subState 0 sets the soft keys and falls into 1 in the same frame; coming back
                // from the in-game menu runs it again.
                setCommands(menuCommand, pauseCommand);
                subState++;
            case 1:
                switch (pendingKey) {
                    case 1:
                        nextState = 11;
                        break;
                    case 2:
                        // Same bookkeeping as onHide, but the state is written directly so no
                        // reset happens and showPause can restore play as it was.
                        stateBeforePause = state;
                        savedLeft = getCommand(true);
                        savedRight = getCommand(false);
                        state = 14;
                        nextState = state;
                        blinkCounter = 0;
                        setCommands(resumeCommand, blankCommand2);
                        return;
                    case 3:
                        movedThisFrame = true;
                        // Manual mode moves one grid point and wraps, row 0 to row 4. The cursor
                        // may then rest on a point with no cell, leaving selected at cellCount and
                        // the colour at lineColors[0].
                        if (settings[0] == 1) {
                            selRow--;
                            if (selRow < 0) {
                                selRow = 4;
                            }
                            cursorColor = lineColors[0];
                            selected = cellCount;
                            for (idx = 0; idx < cellCount; idx++) {
                                if (cellCol[idx] == selCol && cellRow[idx] == selRow) {
                                    selected = (byte) idx;
                                    idx = cellCount;
                                    if (linkCount[selected] % 2 == 0) {
                                        cursorColor = lineColors[1];
                                    } else {
                                        cursorColor = lineColors[2];
                                    }
                                }
                            }
                        } else {
                            // Auto mode jumps to the best-ranked cell in a smaller row. The table
                            // row is 4 minus the row distance, so only distances 1..4 qualify, and
                            // the column is 4 plus the column offset. From column 2, row 3, a cell
                            // at column 3, row 2 ranks directionTable[3][5] = 2 and beats one at
                            // column 2, row 1, ranked directionTable[2][4] = 3.
                            byte prev = selected;
                            // 37 is above every table value, so the first candidate always takes
                            // the lead.
                            byte dist = 37;
                            for (idx = 0; idx < cellCount; idx++) {
                                if (selected != idx && 4 - (selRow - cellRow[idx]) >= 0 && 4 - (selRow - cellRow[idx]) < 4 && dist > directionTable[4 - (selRow - cellRow[idx])][4 + (cellCol[idx] - selCol)]) {
                                    dist = directionTable[4 - (selRow - cellRow[idx])][4 + (cellCol[idx] - selCol)];
                                    selected = (byte) idx;
                                }
                            }
                            // Nothing lay ahead, so the search wraps: rows 4, 3, 2 and 1 in turn,
                            // taking the best cell in the first of them that has one, ranked with
                            // the table row of the same index.
                            if (prev == selected) {
                                dist = 37;
                                for (idx2 = 3; idx2 >= 0; idx2--) {
                                    for (idx = 0; idx < cellCount; idx++) {
                                        if (selected != idx && idx2 == cellRow[idx] - 1 && dist > directionTable[idx2][4 + (cellCol[idx] - selCol)]) {
                                            dist = directionTable[idx2][4 + (cellCol[idx] - selCol)];
                                            selected = (byte) idx;
                                        }
                                    }
                                    if (selected != prev) {
                                        break;
                                    }
                                }
                            }
                            selCol = cellCol[selected];
                            selRow = cellRow[selected];
                        }
                        playSound(1048848);
                        break;
                    case 4:
                        movedThisFrame = true;
                        if (settings[0] == 1) {
                            selRow++;
                            selRow %= 5;
                            cursorColor = lineColors[0];
                            selected = cellCount;
                            for (idx = 0; idx < cellCount; idx++) {
                                if (cellCol[idx] == selCol && cellRow[idx] == selRow) {
                                    selected = (byte) idx;
                                    idx = cellCount;
                                    if (linkCount[selected] % 2 == 0) {
                                        cursorColor = lineColors[1];
                                    } else {
                                        cursorColor = lineColors[2];
                                    }
                                }
                            }
                        } else {
                            // Mirror of key 3 toward larger rows; the column term is flipped to
                            // selCol - cellCol so the table's sideways bias is mirrored too. The
                            // wrap starts from row 0.
                            byte prev = selected;
                            byte dist = 37;
                            for (idx = 0; idx < cellCount; idx++) {
                                if (selected != idx && 4 - (cellRow[idx] - selRow) >= 0 && 4 - (cellRow[idx] - selRow) < 4 && dist > directionTable[4 - (cellRow[idx] - selRow)][4 + (selCol - cellCol[idx])]) {
                                    dist = directionTable[4 - (cellRow[idx] - selRow)][4 + (selCol - cellCol[idx])];
                                    selected = (byte) idx;
                                }
                            }
                            if (prev == selected) {
                                dist = 37;
                                for (idx2 = 3; idx2 >= 0; idx2--) {
                                    for (idx = 0; idx < cellCount; idx++) {
                                        if (selected != idx && idx2 == 4 - (cellRow[idx] + 1) && dist > directionTable[idx2][4 + (selCol - cellCol[idx])]) {
                                            dist = directionTable[idx2][4 + (selCol - cellCol[idx])];
                                            selected = (byte) idx;
                                        }
                                    }
                                    if (selected != prev) {
                                        break;
                                    }
                                }
                            }
                            selCol = cellCol[selected];
                            selRow = cellRow[selected];
                        }
                        playSound(1048848);
                        break;
                    case 5:
                        movedThisFrame = true;
                        if (settings[0] == 1) {
                            selCol--;
                            if (selCol < 0) {
                                selCol = 4;
                            }
                            cursorColor = lineColors[0];
                            selected = cellCount;
                            for (idx = 0; idx < cellCount; idx++) {
                                if (cellCol[idx] == selCol && cellRow[idx] == selRow) {
                                    selected = (byte) idx;
                                    idx = cellCount;
                                    if (linkCount[selected] % 2 == 0) {
                                        cursorColor = lineColors[1];
                                    } else {
                                        cursorColor = lineColors[2];
                                    }
                                }
                            }
                        } else {
                            // Same search toward smaller columns, with the row offset as the
                            // sideways term; the wrap starts from column 4.
                            byte prev = selected;
                            byte dist = 37;
                            for (idx = 0; idx < cellCount; idx++) {
                                if (selected != idx && 4 - (selCol - cellCol[idx]) >= 0 && 4 - (selCol - cellCol[idx]) < 4 && dist > directionTable[4 - (selCol - cellCol[idx])][4 + selRow - cellRow[idx]]) {
                                    dist = directionTable[4 - (selCol - cellCol[idx])][4 + selRow - cellRow[idx]];
                                    selected = (byte) idx;
                                }
                            }
                            if (prev == selected) {
                                dist = 37;
                                for (idx2 = 3; idx2 >= 0; idx2--) {
                                    for (idx = 0; idx < cellCount; idx++) {
                                        if (selected != idx && idx2 == cellCol[idx] - 1 && dist > directionTable[idx2][4 + selRow - cellRow[idx]]) {
                                            dist = directionTable[idx2][4 + selRow - cellRow[idx]];
                                            selected = (byte) idx;
                                        }
                                    }
                                    if (selected != prev) {
                                        break;
                                    }
                                }
                            }
                            selCol = cellCol[selected];
                            selRow = cellRow[selected];
                        }
                        playSound(1048848);
                        break;
                    case 6:
                        movedThisFrame = true;
                        if (settings[0] == 1) {
                            selCol++;
                            selCol %= 5;
                            cursorColor = lineColors[0];
                            selected = cellCount;
                            for (idx = 0; idx < cellCount; idx++) {
                                if (cellCol[idx] == selCol && cellRow[idx] == selRow) {
                                    selected = (byte) idx;
                                    idx = cellCount;
                                    if (linkCount[selected] % 2 == 0) {
                                        cursorColor = lineColors[1];
                                    } else {
                                        cursorColor = lineColors[2];
                                    }
                                }
                            }
                        } else {
                            // Toward larger columns; the wrap starts from column 0.
                            byte prev = selected;
                            byte dist = 37;
                            for (idx = 0; idx < cellCount; idx++) {
                                if (selected != idx && 4 - (cellCol[idx] - selCol) >= 0 && 4 - (cellCol[idx] - selCol) < 4 && dist > directionTable[4 - (cellCol[idx] - selCol)][4 - selRow + cellRow[idx]]) {
                                    dist = directionTable[4 - (cellCol[idx] - selCol)][4 - selRow + cellRow[idx]];
                                    selected = (byte) idx;
                                }
                            }
                            if (prev == selected) {
                                dist = 37;
                                for (idx2 = 3; idx2 >= 0; idx2--) {
                                    for (idx = 0; idx < cellCount; idx++) {
                                        if (selected != idx && idx2 == 4 - (cellCol[idx] + 1) && dist > directionTable[idx2][4 - selRow + cellRow[idx]]) {
                                            dist = directionTable[idx2][4 - selRow + cellRow[idx]];
                                            selected = (byte) idx;
                                        }
                                    }
                                    if (selected != prev) {
                                        break;
                                    }
                                }
                            }
                            selCol = cellCol[selected];
                            selRow = cellRow[selected];
                        }
                        playSound(1048848);
                        break;
                    case 7:
                        // Key 7 on an empty grid point does nothing.
                        if (selected >= cellCount) {
                            return;
                        }
                        nextState = 6;
                        break;
                }
                break;
        }
    }

    /**
     * Background update, run each frame of states 5 and 6. It steps sprite frames every 100 ms,
     * starts a flash every 500 ms, runs a simulation tick every simInterval ms and steps the
     * cursor colour while a flash lasts. A tick advances the marked cell, picks the next one,
     * drains mode 0 energy and checks for the end of the run.
     */
    void updateSimulation() {
        int check = 0;
        if (hasElapsed(spriteTime, 100)) {
            for (idx = 0; idx < cellCount; idx++) {
                if (cellState[idx] == 1) {
                    cellVariant[idx] = (byte) ((cellVariant[idx] + 1) % 6);
                } else if (cellState[idx] == 4) {
                    cellVariant[idx] = (byte) ((cellVariant[idx] + 1) % 6);
                } else if (cellState[idx] == 5) {
                    cellVariant[idx] = (byte) ((cellVariant[idx] + 1) % 8);
                }
            }
            markFrame = (byte) ((markFrame + 1) % 4);
            spriteTime = now();
        }
        if (hasElapsed(flashTime, 500)) {
            flashTime = now();
            flashing = true;
        }
        // Tick length by level in mode 0: 3360 - 40L up to level 8, 3270 - 30L to 28, 2980 - 20L
        // to 58, then 1900 - 10L, never under 1200. Level 20 gives 2670 ms and level 70 gives
        // 1200. Mode 1 uses 3000 - 30L, reaching 1200 at level 60.
        if (hasElapsed(simTime, simInterval)) {
            int otherCount = 0;
            int filledCount = 0;
            int attempts = 10;
            if (gameMode == 0) {
                if (level >= 0 && level < 9) {
                    simInterval = 3360 - level * 40;
                }
                if (level >= 9 && level < 29) {
                    simInterval = 3270 - level * 30;
                }
                if (level >= 29 && level < 59) {
                    simInterval = 2980 - level * 20;
                }
                if (level >= 59) {
                    simInterval = 1900 - level * 10;
                }
                if (simInterval < 1200) {
                    simInterval = 1200;
                }
            } else {
                simInterval = 3000 - level * 30;
                if (simInterval < 1200) {
                    simInterval = 1200;
                }
            }
            // Counts empty cells and cells in state 3; a board all in state 3 stops marking.
            for (idx = 0; idx < cellCount; idx++) {
                if (cellState[idx] == 0) {
                    otherCount++;
                }
                if (cellState[idx] == 3) {
                    filledCount++;
                }
            }
            if (filledCount != cellCount) {
                // markedCell is -1 while nothing is marked, as right after seedCells. The first
                // tick of a stage then only picks a cell
                if (markedCell >= 0) {
                    // The marked cell moves one step along 0, 1, 5, 4, 3: an empty cell gains a
                    // piece, a piece turns into state 5, and state 3 has no step and counts as
                    // filled.
                    switch (cellState[markedCell]) {
                        case 0:
                            cellState[markedCell] = 1;
                            blocksLeft++;
                            break;
                        case 1:
                            cellState[markedCell] = 5;
                            cellVariant[markedCell] = 0;
                            break;
                        case 4:
                            cellState[markedCell] = 3;
                            cellVariant[markedCell] = 0;
                            filledCount++;
                            break;
                        case 5:
                            cellState[markedCell] = 4;
                            cellVariant[markedCell] = 0;
                            break;
                    }
                    otherCount--;
                    check = 1;
                }
                // Choice of the next marked cell. While some cell is empty, a draw from 0..100
                // above level + 10 (capped at 60) picks an empty cell, otherwise any cell not in
                // state 3; at level 5 the bar is 15. With no empty cell any non-3 cell is taken.
                // Each search tries 10 random cells, then takes the first match in index order.
                if (filledCount < cellCount) {
                    if (otherCount > 0) {
                        int chance = Math.abs(random.nextInt() % 101);
                        int limit = level + 10;
                        if (limit > 60) {
                            limit = 60;
                        }
                        if (chance > limit) {
                            while (attempts > 0) {
                                markedCell = (byte) Math.abs(random.nextInt() % cellCount);
                                if (cellState[markedCell] == 0) {
                                    break;
                                }
                                attempts--;
                            }
                            if (attempts <= 0) {
                                for (idx = 0; idx < cellCount; idx++) {
                                    if (cellState[idx] == 0) {
                                        markedCell = (byte) idx;
                                        idx = cellCount;
                                    }
                                }
                            }
                        } else {
                            while (attempts > 0) {
                                markedCell = (byte) Math.abs(random.nextInt() % cellCount);
                                if (cellState[markedCell] != 3) {
                                    break;
                                }
                                attempts--;
                            }
                            if (attempts <= 0) {
                                for (idx = 0; idx < cellCount; idx++) {
                                    if (cellState[idx] != 3) {
                                        markedCell = (byte) idx;
                                        idx = cellCount;
                                    }
                                }
                            }
                        }
                    } else {
                        while (attempts > 0) {
                            markedCell = (byte) Math.abs(random.nextInt() % cellCount);
                            if (cellState[markedCell] != 3) {
                                break;
                            }
                            attempts--;
                        }
                        if (attempts <= 0) {
                            for (idx = 0; idx < cellCount; idx++) {
                                if (cellState[idx] != 3) {
                                    markedCell = (byte) idx;
                                    idx = cellCount;
                                }
                            }
                        }
                    }
                    // A new mark restarts the arrow animation.
                    markFrame = 0;
                } else {
                    markedCell = -1;
                }
            }
            // Mode 0 drain: energy falls by remaining * 100 / max(cellCount, 8), divided by 10
            // rounding up. With 6 cells (counted as 8) and 3 filled, 300 / 8 = 37 becomes a loss
            // of 4.
            if (gameMode == 0) {
                remaining = cellCount;
                for (idx = 0; idx < cellCount; idx++) {
                    if (cellState[idx] == 0) {
                        remaining--;
                    }
                }
                byte prevEnergy = energy;
                byte totalCells = cellCount;
                if (totalCells < 8) {
                    totalCells = 8;
                }
                energy -= (remaining * 100 / totalCells + 9) / 10;
                if (energy <= 0) {
                    energy = 0;
                    gameOver = true;
                }
                // Music switches when energy drops below 61 or below 31.
                if (energy < 31 && prevEnergy > 30) {
                    soundCode = 2097157;
                } else if (energy < 61 && prevEnergy > 60) {
                    soundCode = 2097156;
                }
            }
            // The run also ends when every cell is in state 3, 4 or 5, in either mode.
            active = cellCount;
            for (idx = 0; idx < cellCount; idx++) {
                if (cellState[idx] == 3 || cellState[idx] == 4 || cellState[idx] == 5) {
                    active--;
                }
            }
            if (active == 0) {
                gameOver = true;
            }
            simTime = now();
        }
        // During a flash the cursor colour climbs by a fixed step every 50 ms and goes back to its
        // base colour past a limit; the flash ends after 4 steps.
        if (flashing && hasElapsed(animTime, 50)) {
            animTime = now();
            animStep++;
            if (animStep >= 4) {
                animStep = 0;
                flashing = false;
            }
            if (selected < cellCount) {
                if (linkCount[selected] % 2 == 0) {
                    cursorColor += 2516556;
                    if (cursorColor >= 10092492) {
                        cursorColor = lineColors[1];
                    }
                } else {
                    cursorColor += 2037287;
                    if (cursorColor >= 16548092) {
                        cursorColor = lineColors[2];
                    }
                }
            }
        }
        playSound(soundCode);
        // Tick sound only when a marked cell changed.
        if (check != 0) {
            playSound(1048844);
        }
    }

    /**
     * Play screen; in states 7 and 8 it adds a centre banner chosen in order: stage cleared, then
     * energy or active cells exhausted, then time up.
     */
    private void drawGame(Graphics g) {
        drawBackground(g);
        drawStatus(g);
        drawOverlay(g);
        drawPieces(g);
        if (state == 7 || state == 8) {
            if (remaining <= 0) {
                drawImage(g, sprites[6], 88, 85, Graphics.HCENTER | Graphics.VCENTER);
            } else if (energy <= 0 || active <= 0) {
                drawImage(g, sprites[8], 88, 85, Graphics.HCENTER | Graphics.VCENTER);
            } else if (timeLeft <= 0) {
                drawImage(g, sprites[19], 88, 85, Graphics.HCENTER | Graphics.VCENTER);
            }
        }
    }

    /**
     * Move state. subState 0 picks the kind: a selected cell holding a piece empties and sends it
     * out along every link; an empty selected cell pulls in its linked pieces, if it has any; any
     * other cell returns to play without a move. subState 1 animates until animateMoves reports
     * the move settled, and subState 2 counts the move and checks for the stage clear.
     */
    private void handleMove() {
        updateSimulation();
        if (updateTimers()) {
            return;
        }
        switch (subState) {
            case 0:
                if (linkCount[selected] % 2 == 0) {
                    cursorColor = lineColors[1];
                } else {
                    cursorColor = lineColors[2];
                }
                subTimer = 0;
                // The sending cell is emptied before setup, so drawPieces no longer draws a piece
                // there while items leave.
                if (cellState[selected] == 1) {
                    moveKind = 0;
                    subTimer = 1;
                    cellState[selected] = 0;
                    animateMoves(0);
                } else {
                    if (cellState[selected] != 0) {
                        nextState = 5;
                        break;
                    }
                    moveKind = 1;
                    for (idx = 0; idx < cellCount; idx++) {
                        if (linked[selected][idx] && cellState[idx] == 1) {
                            subTimer++;
                        }
                    }
                    if (subTimer == 0) {
                        nextState = 5;
                        break;
                    }
                    animateMoves(1);
                }
                // No break: the first animation frame runs in this same update.
                subState++;
            case 1:
                if (moveKind == 0) {
                    if (animateMoves(0)) {
                        subState++;
                    }
                } else if (animateMoves(1)) {
                    subState++;
                }
                break;
            case 2:
                moves++;
                // Recounts filled cells and gives each empty cell a fresh variant of 0 or 1.
                remaining = cellCount;
                for (idx = 0; idx < cellCount; idx++) {
                    if (cellState[idx] == 0) {
                        remaining--;
                        cellVariant[idx] = (byte) Math.abs(random.nextInt() % 2);
                    }
                }
                // No filled cell left clears the stage; lastLevel keeps the level for the result
                // screen.
                if (remaining == 0) {
                    markVisible = false;
                    lastLevel = level;
                    nextState = 7;
                    resetInput();
                    break;
                }
                if (gameMode == 0) {
                    if (subTimer != 0) {
                        byte prevEnergy = energy;
                        if (energy < 31 && prevEnergy > 30) {
                            soundCode = 2097157;
                        } else if (energy < 61 && prevEnergy > 60) {
                            soundCode = 2097156;
                        }
                    }
                }
                // Back to play through nextState, so updateGame's subState 0 runs again.
                nextState = 5;
                break;
        }
        playSound(soundCode);
    }

    private void drawMoving(Graphics g) {
        drawBackground(g);
        drawStatus(g);
        drawOverlay(g);
        drawPieces(g);
    }

    /**
     * Stage-clear sequence. subState 0 settles the score and time bonus, 1 waits 1500 ms and
     * raises level, 2 waits 200 ms, 3 reveals a result line every 500 ms up to 4, and 4 waits for
     * key 1 or 7 and builds the next stage directly, skipping the scanning state so score and time
     * carry on.
     */
    private void showStageClear() {
        if (subState > 0) {
            playSound(2097158);
        }
        switch (subState) {
            case 0:
                if (gameMode == 0) {
                    soundCode = 2097155;
                }
                // Stage bonus: energy * maxCombo * 10, so energy 64 with a best combo of 3 adds
                // 1920. Mode 1 never drains energy, so there it is 1000 per combo level.
                score = baseScore + energy * maxCombo * 10;
                // Mode 0 records the cleared level as the new highest when it is higher.
                if (gameMode == 0 && level > settings[8 + gameMode]) {
                    settings[8] = level;
                    saveRecords((byte) 1);
                }
                if (maxCombo > best) {
                    best = maxCombo;
                }
                if (findRecordSlot(score) >= 0) {
                    newRecord = true;
                }
                // Guards the division below: in mode 0 timeLeft never changes, and a stage cleared
                // within a second has used no time either.
                if (timeBefore == timeLeft) {
                    timeBefore++;
                }
                // Time bonus in seconds, capped at 90: (20000 * moves / seconds used + 2 *
                // totalLinks * stage gain / (level + 1)) / 1000. 12 moves in 30 s, 8 links and a
                // 600-point gain at level 3 give (8000 + 2400) / 1000 = 10.
                bonus = (20000 * moves / (timeBefore - timeLeft) + 2 * totalLinks * (score - prevScore) / (level + 1)) / 1000;
                if (bonus > 90) {
                    bonus = 90;
                }
                setCommands(blankCommand1, blankCommand2);
                stateTime = now();
                subState++;
                break;
            case 1:
                if (hasElapsed(stateTime, 1500)) {
                    if (level < 98) {
                        level++;
                    }
                    // In mode 0 the level choice follows progress, so the next visit to level
                    // select starts at the new level.
                    if (gameMode == 0) {
                        savedLevel[gameMode] = level;
                    }
                    resultLines = 0;
                    subTimer = 0;
                    stateTime = now();
                    subState++;
                }
                break;
            case 2:
                if (hasElapsed(stateTime, 200)) {
                    stateTime = now();
                    resetInput();
                    subState++;
                }
                break;
            case 3:
                if (hasElapsed(stateTime, 500)) {
                    // A tick sound for each of the first three lines; the fourth step only enables
                    // Next.
                    if (resultLines < 3) {
                        playSound(1048849);
                    }
                    stateTime = now();
                    resultLines++;
                    if (resultLines >= 4) {
                        resetInput();
                        setCommands(nextCommand, blankCommand2);
                        subState++;
                    }
                }
                break;
            case 4:
                subTimer++;
                switch (pendingKey) {
                    case 1:
                    case 7:
                        stopSound();
                        nextState = 4;
                        resetInput();
                        return;
                    default:
                        return;
                }
        }
    }

    /**
     * Result screen. Until the level is raised it shows the board and banner. Then it draws a
     * frame with the level heading and reveals blocks as resultLines grows: mode 0 shows score,
     * then energy times combo times 10, then the total with a rank; mode 1 shows time left, then
     * stage gain, time used and bonus, then the new time and total.
     */
    private void drawStageClear(Graphics g) {
        if (subState <= 1) {
            drawGame(g);
            return;
        }
        int headY = 1;
        drawBackgroundImage(g, backgroundImage);
        // The gap in the top frame line leaves room for the heading and its two digits (18
        // pixels).
        int titleWidth = sprites[11].getWidth() + 18;
        g.setColor(65280);
        drawLine(g, 4, 10, 88 - titleWidth / 2 - 9, 10);
        drawLine(g, 88 + titleWidth / 2 + 9, 10, 172, 10);
        drawLine(g, 4, 10, 4, 173);
        drawLine(g, 4, 173, 172, 173);
        drawLine(g, 172, 10, 172, 173);
        int headX = 88 - titleWidth / 2;
        drawImage(g, sprites[11], headX, headY, Graphics.LEFT | Graphics.TOP);
        drawNumber(g, lastLevel + 1, headX + sprites[11].getWidth(), headY + 12 - 11, 2);
        if (gameMode == 0) {
            if (resultLines > 0) {
                headY += 21;
                drawImage(g, sprites[17], 10, headY, Graphics.LEFT | Graphics.TOP);
                drawNumber(g, baseScore, 10 + (sprites[17].getWidth() + 9), headY + 12 - 11, 8);
                headY += 15;
                g.setColor(39321);
                drawLine(g, 10, headY, 166, headY);
            }
            if (resultLines > 1) {
                headY += 3;
                drawImage(g, sprites[4], 10, headY, Graphics.LEFT | Graphics.TOP);
                headY += 15;
                drawImage(g, sprites[14], 10, headY, Graphics.LEFT | Graphics.TOP);
                drawMeter(g, 10 + (sprites[14].getWidth() + 2), headY + 12 - sprites[22].getHeight(), energy, 100);
                drawNumber(g, energy, 10 + (sprites[14].getWidth() + 2) + (sprites[22].getWidth() + 2), headY + 12 - 11, 3);
                headY += 15;
                drawImage(g, sprites[12], 10, headY, Graphics.LEFT | Graphics.TOP);
                drawSymbol(g, 'x', 10 + (sprites[14].getWidth() + 2) + (sprites[22].getWidth() + 2) - 18, headY + 12 - 11);
                drawNumber(g, maxCombo, 10 + (sprites[14].getWidth() + 2) + (sprites[22].getWidth() + 2) + 9, headY + 12 - 11, 2);
                headY += 15;
                drawSymbol(g, 'x', 10 + (sprites[14].getWidth() + 2) + (sprites[22].getWidth() + 2) - 18, headY + 12 - 11);
                drawNumber(g, 10, 10 + (sprites[14].getWidth() + 2) + (sprites[22].getWidth() + 2) + 9, headY + 12 - 11, 2);
                headX = 25;
                headY += 15;
                g.setColor(39321);
                drawLine(g, headX, headY, 176 - headX, headY);
                headX = 43;
                headY += 3;
                drawSymbol(g, '+', headX, headY);
                drawNumber(g, energy * maxCombo * 10, headX + 18, headY, 8);
                headY += 14;
                g.setColor(39321);
                drawLine(g, 10, headY, 166, headY);
            }
            if (resultLines > 2) {
                headY += 3;
                drawImage(g, sprites[16], 10, headY, Graphics.LEFT | Graphics.TOP);
                headY += 15;
                drawImage(g, sprites[17], 10, headY, Graphics.LEFT | Graphics.TOP);
                headX = 10 + sprites[17].getWidth() + 72 + 4;
                drawNumber(g, score, headX - 72, headY + 12 - 11, 8);
                if (newRecord) {
                    drawRating(g, headX + 2, headY, subTimer % 20 / 10);
                }
                // Rank is one step per 20000 points, clamped to the name list: 45000 gives rank 2.
                headX = score / 20000;
                if (headX < 0) {
                    headX = 0;
                }
                if (headX > GameConstants.RANK_NAMES.length - 1) {
                    headX = GameConstants.RANK_NAMES.length - 1;
                }
                headY += 15;
                g.setColor(65535);
                drawText(g, "TOPOLON " + GameConstants.RANK_NAMES[headX], 88, headY, Graphics.HCENTER | Graphics.TOP);
            }
        } else {
            if (resultLines > 0) {
                headY += 21;
                drawImage(g, sprites[18], 10, headY, Graphics.LEFT | Graphics.TOP);
                drawMeter(g, 10 + (sprites[18].getWidth() + 2), headY + 12 - sprites[22].getHeight(), timeLeft, 90);
                drawNumber(g, timeLeft, 10 + (sprites[18].getWidth() + 2) + (sprites[22].getWidth() + 2), headY + 12 - 11, 3);
                headY += 15;
                g.setColor(39321);
                drawLine(g, 10, headY, 166, headY);
            }
            if (resultLines > 1) {
                headY += 3;
                drawImage(g, sprites[4], 10, headY, Graphics.LEFT | Graphics.TOP);
                headY += 15;
                drawImage(g, sprites[17], 68, headY, Graphics.RIGHT | Graphics.TOP);
                drawNumber(g, score - prevScore, 68 + 9, headY + 12 - 11, 8);
                headY += 15;
                drawImage(g, sprites[18], 68, headY, Graphics.RIGHT | Graphics.TOP);
                drawNumber(g, timeBefore - timeLeft, 68 + 63, headY + 12 - 11, 2);
                headX = 25;
                headY += 15;
                g.setColor(39321);
                drawLine(g, headX - 9, headY, 176 - headX + 9, headY);
                headX = 50;
                headY += 3;
                drawSymbol(g, '+', headX + 72, headY);
                drawNumber(g, bonus, headX + 81, headY, 2);
                headY += 14;
                g.setColor(39321);
                drawLine(g, 10, headY, 166, headY);
            }
            if (resultLines > 2) {
                headY += 3;
                drawImage(g, sprites[16], 10, headY, Graphics.LEFT | Graphics.TOP);
                headY += 15;
                drawImage(g, sprites[18], 10, headY, Graphics.LEFT | Graphics.TOP);
                // Shows the time the next stage will start with, under the same cap of 90 that
                // showStageStart applies.
                drawMeter(g, 10 + (sprites[18].getWidth() + 2), headY + 12 - sprites[22].getHeight(), timeLeft + bonus > 90 ? 90 : timeLeft + bonus, 90);
                drawNumber(g, timeLeft + bonus > 90 ? 90 : timeLeft + bonus, 10 + (sprites[18].getWidth() + 2) + (sprites[22].getWidth() + 2), headY + 12 - 11, 3);
                headY += 15;
                drawImage(g, sprites[17], 10, headY, Graphics.LEFT | Graphics.TOP);
                headX = 10 + sprites[17].getWidth() + 72 + 4;
                drawNumber(g, score, headX - 72, headY + 12 - 11, 8);
                if (newRecord) {
                    drawRating(g, headX + 2, headY, subTimer % 20 / 10);
                }
                headX = score / 20000;
                if (headX < 0) {
                    headX = 0;
                }
                if (headX > GameConstants.RANK_NAMES.length - 1) {
                    headX = GameConstants.RANK_NAMES.length - 1;
                }
                headY += 15;
                g.setColor(65535);
                drawText(g, "TOPOLON " + GameConstants.RANK_NAMES[headX], 88, headY, Graphics.HCENTER | Graphics.TOP);
            }
        }
    }

    /**
     * Game-over sequence: 0 clears the soft keys, 1 vibrates for 1 s and falls into 2, which waits
     * 2000 ms and loads a new picture, 3 plays a jingle chosen by newRecord and falls into 4,
     * which returns to the intro on key 1 or 7.
     */
    private void showGameOver() {
        switch (subState) {
            case 0:
                stateTime = now();
                setCommands(blankCommand1, blankCommand2);
                subState++;
                break;
            case 1:
                vibrate(1000);
                subState++;
            case 2:
                if (hasElapsed(stateTime, 2000)) {
                    loadRandomBackground();
                    setCommands(titleCommand, blankCommand2);
                    subState++;
                }
                break;
            case 3:
                if (!newRecord) {
                    playSound(263);
                } else {
                    playSound(264);
                }
                subState++;
            case 4:
                subTimer++;
                if (pendingKey == 7 || pendingKey == 1) {
                    nextState = 1;
                    resetInput();
                }
                break;
        }
    }

    /**
     * Crash screen. While subState is 2 or less the board stays with its banner; then come a
     * frame, the message, the run score and, in mode 0, the rank.
     */
    private void drawCrashed(Graphics g) {
        if (subState <= 2) {
            drawGame(g);
            return;
        }
        // Without the record badge the score line is shifted right by half the badge width.
        int offset = 0;
        if (!newRecord) {
            offset = sprites[13].getWidth() / 2;
        }
        drawBackgroundImage(g, backgroundImage);
        g.setColor(65280);
        drawLine(g, 4, 10, 4, 173);
        drawLine(g, 4, 173, 172, 173);
        drawLine(g, 172, 10, 172, 173);
        drawLine(g, 4, 10, 88 - (sprites[9].getWidth() + 18) / 2, 10);
        drawLine(g, 88 + (sprites[9].getWidth() + 18) / 2, 10, 172, 10);
        drawImage(g, sprites[9], 88, 1, Graphics.HCENTER | Graphics.TOP);
        drawText(g, "TOPOLON  IS", 88, 36, Graphics.HCENTER | Graphics.TOP);
        drawText(g, "CRASHED !", 88, 54, Graphics.HCENTER | Graphics.TOP);
        drawImage(g, sprites[17], 10 + offset, 90, Graphics.LEFT | Graphics.TOP);
        drawNumber(g, baseScore, 10 + offset + sprites[17].getWidth() + 4, 91, 8);
        if (newRecord) {
            drawRating(g, 10 + offset + sprites[17].getWidth() + 4 + 72 + 2, 90, subTimer % 20 / 10);
        }
        if (gameMode == 0) {
            int rank = score / 20000;
            if (rank < 0) {
                rank = 0;
            }
            if (rank > GameConstants.RANK_NAMES.length - 1) {
                rank = GameConstants.RANK_NAMES.length - 1;
            }
            drawText(g, "TOPOLON " + GameConstants.RANK_NAMES[rank], 88, 126, Graphics.HCENTER | Graphics.TOP);
        }
    }

    /**
     * Title menu with six items. The first two start mode 0 or 1 through level select, Options and
     * Help remember this state for the way back, Records opens the tables, and Exit asks to
     * confirm. Key 2 returns to the intro.
     */
    private void showTitleMenu() {
        subTimer = (subTimer + 1) % 20;
        playSound(2097154);
        switch (subState) {
            case 0:
                menu.clearItemFlags();
                menu.setTitle("TOPOLON");
                menuItems[0].setItem(GameConstants.GAME_MODES[0], 0, true);
                menuItems[1].setItem(GameConstants.GAME_MODES[1], 0, true);
                menuItems[2].setItem("Options", 0, true);
                menuItems[3].setItem("Records", 0, true);
                menuItems[4].setItem("Help", 0, true);
                menuItems[5].setItem("Exit", 0, true);
                menu.setSelected(0);
                loadRandomBackground();
                menu.setBackground(backgroundImage);
                menuStep = 0;
                dialogMode = 0;
                setCommands(selectCommand, backCommand);
                subState++;
                break;
            case 1:
                if (dialogMode == 0) {
                    switch (pendingKey) {
                        case 1:
                        case 7:
                            byte choice = (byte) menu.getSelected();
                            playSound(1048849);
                            switch (choice) {
                                case 0:
                                case 1:
                                    // The menu index doubles as the game mode, so items 0 and 1
                                    // must stay in mode order.
                                    gameMode = choice;
                                    nextState = 2;
                                    break;
                                case 2:
                                    returnState = state;
                                    nextState = 12;
                                    break;
                                case 3:
                                    nextState = 10;
                                    break;
                                case 4:
                                    returnState = state;
                                    nextState = 13;
                                    break;
                                case 5:
                                    dialogMode = 1;
                                    setCommands(yesCommand, noCommand);
                                    return;
                                default:
                                    return;
                            }
                            return;
                        case 2:
                            nextState = 1;
                            resetInput();
                            return;
                        case 3:
                            playSound(1048848);
                            menu.handleKey((byte) 2);
                            return;
                        case 4:
                            playSound(1048848);
                            menu.handleKey((byte) 3);
                            return;
                        default:
                            return;
                    }
                }
                if (dialogMode != 1) {
                    return;
                }
                switch (pendingKey) {
                    case 1:
                        playSound(1048849);
                        nextState = 127;
                        break;
                    case 2:
                        dialogMode = 0;
                        menuStep = 1;
                        setCommands(selectCommand, backCommand);
                        return;
                }
        }
    }

    private void drawTitleMenu(Graphics g) {
        drawMenu(g);
    }

    /**
     * Paints menu layers from menuStep upward through case fall-through, then leaves menuStep at 2
     * so later frames repaint only layer 2 until a state sets it lower.
     */
    private void drawMenu(Graphics g) {
        switch (menuStep) {
            case 0:
                menu.paint(g, 0);
                menuStep++;
            case 1:
                menu.paint(g, 1);
                menuStep++;
            case 2:
                menu.paint(g, 2);
                return;
            default:
                return;
        }
    }

    /**
     * Records browser: keys 5 and 6 cycle the four tables, 0 back to 3 and 3 on to 0, and key 2
     * returns to the title menu.
     */
    void showRecords() {
        playSound(2097154);
        switch (subState) {
            case 0:
                recordTab = 0;
                loadRandomBackground();
                setCommands(blankCommand1, backCommand);
                subState++;
                break;
            case 1:
                switch (pendingKey) {
                    case 2:
                        nextState = 9;
                        resetInput();
                        return;
                    case 5:
                        recordTab = (byte) ((recordTab - 1 + 4) % 4);
                        playSound(1048848);
                        return;
                    case 6:
                        recordTab = (byte) ((recordTab + 1) % 4);
                        playSound(1048848);
                        return;
                }
                break;
        }
    }

    /**
     * Draws one record table. Tab 0 has the mode 0 title, tabs 1 to 3 the mode 1 title plus the
     * difficulty name; the top entry gets its own line and a rank, and entries 2 to 5 follow with
     * their numbers. Levels are shown plus one, so an empty entry's -1 appears as 0.
     */
    private void drawRecords(Graphics g) {
        g.setFont(GameScreen.smallFont);
        drawBackgroundImage(g, backgroundImage);
        g.setColor(65280);
        drawLine(g, 4, 10, 88 - (sprites[15].getWidth() + 18) / 2, 10);
        drawLine(g, 88 + (sprites[15].getWidth() + 18) / 2, 10, 172, 10);
        drawLine(g, 4, 10, 4, 173);
        drawLine(g, 4, 173, 172, 173);
        drawLine(g, 172, 10, 172, 173);
        drawImage(g, sprites[15], 88, 1, Graphics.HCENTER | Graphics.TOP);
        int top = 16;
        idx2 = recordTab == 0 ? 0 : 1;
        drawText(g, GameConstants.GAME_MODES[idx2], 88, top, Graphics.HCENTER | Graphics.TOP);
        int arrowOffset = GameScreen.smallFont.stringWidth(GameConstants.GAME_MODES[idx2] + "  ") / 2;
        int arrowY = top + GameScreen.smallFont.getHeight() / 2;
        g.setColor(16777215);
        // Small arrowheads on either side of the title.
        drawSlantLine(g, 88 - arrowOffset, arrowY - 3, 88 - arrowOffset, arrowY + 3, true, false);
        drawSlantLine(g, 88 + arrowOffset, arrowY - 3, 88 + arrowOffset, arrowY + 3, true, true);
        int rank;
        if (recordTab == 0) {
            top += GameScreen.smallFont.getHeight() + 2;
            g.setColor(65440);
            drawLine(g, 10, top, 166, top);
            top += 2;
            drawImage(g, sprites[17], 42, top, Graphics.LEFT | Graphics.TOP);
            drawImage(g, sprites[11], 98, top, Graphics.LEFT | Graphics.TOP);
            drawImage(g, sprites[5], 125, top + 12 - sprites[5].getHeight(), Graphics.LEFT | Graphics.TOP);
            top += 15;
            drawNumber(g, 1, 10, top, 1);
            drawNumber(g, highScores[recordTab][0], 28, top, 8);
            drawNumber(g, recordLevels[recordTab][0] + 1, 98 + sprites[11].getWidth() - 18, top, 2);
            drawNumber(g, recordCombos[recordTab][0], 125 + sprites[5].getWidth() - 18 - 4, top, 2);
            top += 15;
            rank = highScores[recordTab][0] / 20000;
            if (rank < 0) {
                rank = 0;
            }
            if (rank > GameConstants.RANK_NAMES.length - 1) {
                rank = GameConstants.RANK_NAMES.length - 1;
            }
            g.setColor(65280);
            drawText(g, "TOPOLON " + GameConstants.RANK_NAMES[rank], 88, top, Graphics.HCENTER | Graphics.TOP);
            top += GameScreen.smallFont.getHeight() + 2;
            g.setColor(41088);
            drawLine(g, 10, top, 166, top);
            top += 2;
            drawImage(g, sprites[17], 42, top, Graphics.LEFT | Graphics.TOP);
            drawImage(g, sprites[11], 98, top, Graphics.LEFT | Graphics.TOP);
            drawImage(g, sprites[5], 125, top + 12 - sprites[5].getHeight(), Graphics.LEFT | Graphics.TOP);
            idx3 = 1;
            while (idx3 < 5) {
                top += 15;
                drawNumber(g, idx3 + 1, 10, top, 1);
                drawSymbol(g, ':', 19, top);
                drawNumber(g, highScores[recordTab][idx3], 28, top, 8);
                drawNumber(g, recordLevels[recordTab][idx3] + 1, 98 + sprites[11].getWidth() - 18, top, 2);
                drawNumber(g, recordCombos[recordTab][idx3], 125 + sprites[5].getWidth() - 18 - 4, top, 2);
                idx3++;
            }
        } else {
            top += GameScreen.smallFont.getHeight() + 2;
            g.setColor(65280);
            drawText(g, "-" + GameConstants.DIFFICULTIES[recordTab - 1] + "-", 88, top, Graphics.HCENTER | Graphics.TOP);
            top += GameScreen.smallFont.getHeight() + 2;
            g.setColor(65440);
            drawLine(g, 10, top, 166, top);
            top += 2;
            drawImage(g, sprites[17], 42, top, Graphics.LEFT | Graphics.TOP);
            drawImage(g, sprites[11], 98, top, Graphics.LEFT | Graphics.TOP);
            drawImage(g, sprites[5], 125, top + 12 - sprites[5].getHeight(), Graphics.LEFT | Graphics.TOP);
            top += 15;
            drawNumber(g, 1, 10, top, 1);
            drawNumber(g, highScores[recordTab][0], 28, top, 8);
            drawNumber(g, recordLevels[recordTab][0] + 1, 98 + sprites[11].getWidth() - 18, top, 2);
            drawNumber(g, recordCombos[recordTab][0], 125 + sprites[5].getWidth() - 18 - 4, top, 2);
            top += 12;
            rank = highScores[recordTab][0] / 20000;
            if (rank < 0) {
                rank = 0;
            }
            if (rank > GameConstants.RANK_NAMES.length - 1) {
                rank = GameConstants.RANK_NAMES.length - 1;
            }
            g.setColor(65280);
            drawText(g, "TOPOLON " + GameConstants.RANK_NAMES[rank], 88, top, Graphics.HCENTER | Graphics.TOP);
            top += GameScreen.smallFont.getHeight() + 2;
            g.setColor(41088);
            drawLine(g, 10, top, 166, top);
            top += 2;
            idx3 = 1;
            while (idx3 < 5) {
                drawNumber(g, idx3 + 1, 10, top, 1);
                drawSymbol(g, ':', 19, top);
                drawNumber(g, highScores[recordTab][idx3], 28, top, 8);
                drawNumber(g, recordLevels[recordTab][idx3] + 1, 98 + sprites[11].getWidth() - 18, top, 2);
                drawNumber(g, recordCombos[recordTab][idx3], 125 + sprites[5].getWidth() - 18 - 4, top, 2);
                top += 15;
                idx3++;
            }
        }
    }

    /**
     * In-game menu. Continue or key 2 returns to play through nextState, which reruns updateGame's
     * setup. Options and Help come back here. Title and Exit ask to confirm, and on yes the run's
     * score, lastLevel and best combo are saved before going to the intro or ending.
     */
    private void showContinueMenu() {
        subTimer = (subTimer + 1) % 20;
        playSound(2097154);
        switch (subState) {
            case 0:
                menu.clearItemFlags();
                menu.setTitle("TOPOLON");
                menuItems[0].setItem("Continue", 0, true);
                menuItems[1].setItem("Options", 0, true);
                menuItems[2].setItem("Help", 0, true);
                menuItems[3].setItem("Title", 0, true);
                menuItems[4].setItem("Exit", 0, true);
                menu.setSelected(0);
                menuStep = 0;
                dialogMode = 0;
                setCommands(selectCommand, backCommand);
                subState++;
                break;
            case 1:
                if (dialogMode == 0) {
                    switch (pendingKey) {
                        case 1:
                        case 7:
                            playSound(1048849);
                            switch (menu.getSelected()) {
                                case 0:
                                    nextState = 5;
                                    break;
                                case 1:
                                    returnState = state;
                                    nextState = 12;
                                    break;
                                case 2:
                                    returnState = state;
                                    nextState = 13;
                                    break;
                                case 3:
                                    dialogMode = 4;
                                    setCommands(yesCommand, noCommand);
                                    break;
                                case 4:
                                    dialogMode = 1;
                                    setCommands(yesCommand, noCommand);
                                    break;
                            }
                            break;
                        case 2:
                            nextState = 5;
                            break;
                        case 3:
                            playSound(1048848);
                            menu.handleKey((byte) 2);
                            break;
                        case 4:
                            playSound(1048848);
                            menu.handleKey((byte) 3);
                            break;
                    }
                    break;
                }
                if (dialogMode == 4) {
                    switch (pendingKey) {
                        case 1:
                            // Progress and score are saved on leaving, since the run ends here
                            // without passing through game over.
                            if (gameMode == 0 && level > settings[8 + gameMode]) {
                                settings[8] = level;
                                saveRecords((byte) 1);
                            }
                            saveScore(score, lastLevel, best);
                            nextState = 1;
                            dialogMode = 0;
                            menuStep = 1;
                            break;
                        case 2:
                            dialogMode = 0;
                            menuStep = 1;
                            setCommands(selectCommand, backCommand);
                            break;
                    }
                } else if (dialogMode == 1) {
                    switch (pendingKey) {
                        case 1:
                            if (gameMode == 0 && level > settings[8 + gameMode]) {
                                settings[8] = level;
                                saveRecords((byte) 1);
                            }
                            saveScore(score, lastLevel, best);
                            nextState = 127;
                            break;
                        case 2:
                            dialogMode = 0;
                            menuStep = 1;
                            setCommands(selectCommand, backCommand);
                            break;
                    }
                }
                break;
        }
    }

    private void drawContinueMenu(Graphics g) {
        drawMenu(g);
    }

    /**
     * Options menu. Every change is written straight to settings and saved with saveRecords(1).
     * Sound has three modes: 0 when settings[2] and [3] are 0, 1 when [3] is 1, 2 when [2] is 1.
     * Default Settings and Reset Game ask first.
     */
    private void showOptions() {
        subTimer = (subTimer + 1) % 20;
        playSound(2097154);
        switch (subState) {
            case 0: {
                menu.clearItemFlags();
                menu.setTitle("Options");
                menuItems[0].setItemWithOption("Move", 5, true, settings[0] == 0 ? "Auto" : "Manual");
                menuItems[1].setItemWithOn("BackGround", 1, false, settings[1] == 0);
                int soundMode;
                if (settings[2] == 0) {
                    if (settings[3] == 0) {
                        soundMode = 0;
                    } else {
                        soundMode = 1;
                    }
                } else {
                    soundMode = 2;
                }
                String volumeLabel = "Volume";
                menuItems[2].setItemWithValue("Sound", 2, true, soundMode);
                menuItems[3].setItemWithValue(volumeLabel, 3, true, settings[4]);
                menuItems[4].setItemWithValue("SE", 3, false, settings[5]);
                menuItems[5].setItemWithOn("Vibration", 1, true, settings[6] == 0);
                menuItems[6].setItemWithOn("Backlight", 1, true, settings[7] == 0);
                menuItems[7].setItem("Default Settings", 0, true);
                // Reset Game is offered only when the options were opened from the title menu.
                menuItems[8].setItem("Reset Game", 0, returnState == 9);
                menu.setSelected(0);
                menuStep = 0;
                dialogMode = 0;
                setCommands(selectCommand, backCommand);
                subState++;
                break;
            }
            case 1:
                // Key 8 toggled sound in onStart this frame, so the sound item is refreshed here.
                if (pendingKey == 8) {
                    int soundMode;
                    if (settings[2] == 1) {
                        soundMode = 2;
                    } else if (settings[3] == 0) {
                        soundMode = 0;
                    } else {
                        soundMode = 1;
                    }
                    menuItems[2].setValue(soundMode);
                    playSound(1048849);
                    menuStep = 1;
                }
                if (dialogMode == 0) {
                    switch (pendingKey) {
                        case 1:
                        case 7:
                            switch (menu.getSelected()) {
                                case 7:
                                    playSound(1048849);
                                    dialogMode = 2;
                                    setCommands(yesCommand, noCommand);
                                    break;
                                case 8:
                                    playSound(1048849);
                                    dialogMode = 3;
                                    setCommands(yesCommand, noCommand);
                                    break;
                            }
                            break;
                        case 2:
                            nextState = returnState;
                            resetInput();
                            return;
                        case 3:
                            playSound(1048848);
                            menu.handleKey((byte) 2);
                            menuStep = 0;
                            return;
                        case 4:
                            playSound(1048848);
                            menu.handleKey((byte) 3);
                            menuStep = 0;
                            return;
                        case 5:
                        case 6:
                            switch (menu.getSelected()) {
                                case 0:
                                    playSound(1048849);
                                    settings[0] = settings[0] == 0 ? (byte) 1 : (byte) 0;
                                    menuItems[0].setLabel(settings[0] == 0 ? "Auto" : "Manual");
                                    menuStep = 1;
                                    break;
                                case 1:
                                    settings[1] = settings[1] == 0 ? (byte) 1 : (byte) 0;
                                    menuItems[1].setOn(settings[1] == 0);
                                    menuStep = 1;
                                    break;
                                case 2: {
                                    int soundMode;
                                    // Key 5 cycles the sound mode 0, 2, 1, 0 and key 6 cycles 0,
                                    // 1, 2, 0.
                                    if (pendingKey == 5) {
                                        if (settings[2] == 0) {
                                            if (settings[3] == 0) {
                                                soundMode = 2;
                                                settings[2] = 1;
                                            } else {
                                                soundMode = 0;
                                                settings[2] = 0;
                                                settings[3] = 0;
                                            }
                                        } else {
                                            soundMode = 1;
                                            settings[2] = 0;
                                            settings[3] = 1;
                                        }
                                    } else if (settings[2] == 0) {
                                        if (settings[3] == 0) {
                                            soundMode = 1;
                                            settings[2] = 0;
                                            settings[3] = 1;
                                        } else {
                                            soundMode = 2;
                                            settings[2] = 1;
                                        }
                                    } else {
                                        soundMode = 0;
                                        settings[2] = 0;
                                        settings[3] = 0;
                                    }
                                    menuItems[2].setValue(soundMode);
                                    playSound(1048849);
                                    menuStep = 1;
                                    break;
                                }
                                case 3:
                                    if (audioMode == 1) {
                                        stopSound();
                                    }
                                    // Volume moves in steps of 10 within 0..100; reaching 0 also
                                    // stops playback.
                                    if (pendingKey == 5) {
                                        settings[4] -= 10;
                                        if (settings[4] <= 0) {
                                            settings[4] = 0;
                                            stopSound();
                                        }
                                    } else {
                                        settings[4] += 10;
                                        if (settings[4] > 100) {
                                            settings[4] = 100;
                                        }
                                    }
                                    menuItems[3].setValue(settings[4]);
                                    setVolume(settings[4], true);
                                    menuStep = 1;
                                    playSound(1048849);
                                    break;
                                case 4:
                                    if (audioMode == 1) {
                                        stopSound();
                                    }
                                    if (pendingKey == 5) {
                                        settings[5] -= 10;
                                        if (settings[5] <= 0) {
                                            settings[5] = 0;
                                            stopSound();
                                        }
                                    } else {
                                        settings[5] += 10;
                                        if (settings[5] > 100) {
                                            settings[5] = 100;
                                        }
                                    }
                                    menuItems[4].setValue(settings[5]);
                                    setVolume(settings[5], false);
                                    playSound(1048849);
                                    menuStep = 1;
                                    break;
                                case 5:
                                    settings[6] = settings[6] == 0 ? (byte) 1 : (byte) 0;
                                    menuItems[5].setOn(settings[6] == 0);
                                    vibrate(200);
                                    menuStep = 1;
                                    break;
                                case 6:
                                    playSound(1048849);
                                    settings[7] = settings[7] == 0 ? (byte) 1 : (byte) 0;
                                    menuItems[6].setOn(settings[7] == 0);
                                    menuStep = 1;
                                    break;
                            }
                            if (settings[2] == 1) {
                                stopSound();
                            }
                            saveRecords((byte) 1);
                            break;
                    }
                    break;
                }
                // Reset records: clears every table and both progress levels, saves both stores
                // and goes to the intro.
                if (dialogMode == 3) {
                    switch (pendingKey) {
                        case 1:
                            playSound(1048849);
                            clearScores();
                            saveRecords((byte) 0);
                            saveRecords((byte) 1);
                            savedLevel[0] = settings[8];
                            savedLevel[1] = settings[9];
                            dialogMode = 0;
                            menuStep = 1;
                            nextState = 1;
                            break;
                        case 2:
                            dialogMode = 0;
                            menuStep = 1;
                            setCommands(selectCommand, backCommand);
                            break;
                    }
                } else {
                    if (dialogMode != 2) {
                        return;
                    }
                    switch (pendingKey) {
                        case 1:
                            // Default settings: resetSettings leaves [8] and [9], so stage
                            // progress survives; both volumes are pushed to the audio player.
                            resetSettings();
                            setVolume(settings[4], true);
                            setVolume(settings[5], false);
                            playSound(1048849);
                            saveRecords((byte) 1);
                            savedLevel[0] = settings[8];
                            savedLevel[1] = settings[9];
                            dialogMode = 0;
                            nextState = returnState;
                            break;
                        case 2:
                            dialogMode = 0;
                            menuStep = 1;
                            setCommands(selectCommand, backCommand);
                            break;
                    }
                }
                break;
        }
    }

    private void drawOptionsMenu(Graphics g) {
        drawMenu(g);
    }

    /**
     * Help menu. Each item carries a text resource name. Items 2, 3 and 4 first place up to four
     * pictures into OptionMenu's canvas slots, then the page opens with handleKey(1). On a page
     * key 2 closes it with handleKey(6), keys 3 and 4 scroll, and held keys 8 and 16 keep
     * scrolling on frames with no new press.
     */
    private void showHelp() {
        subTimer = (subTimer + 1) % 20;
        playSound(2097154);
        switch (subState) {
            case 0:
                menu.clearItemFlags();
                menu.setTitle("Help");
                menuItems[0].setItemWithOption("Game Brief", 4, true, "/help0.str");
                menuItems[1].setItemWithOption("Game Modes", 4, true, "/help1.str");
                menuItems[2].setItemWithOption("Rules [1]", 4, true, "/help2.str");
                menuItems[3].setItemWithOption("Rules [2]", 4, true, "/help3.str");
                menuItems[4].setItemWithOption("About the ENEMY", 4, true, "/help4.str");
                menuItems[5].setItemWithOption("Techniques", 4, true, "/help5.str");
                menuItems[6].setItemWithOption("Controls", 4, true, "/help6.str");
                menu.setSelected(0);
                menuStep = 0;
                setCommands(selectCommand, backCommand);
                subState++;
                break;
            case 1:
                switch (pendingKey) {
                    case 1:
                    case 7:
                        switch (menu.getSelected()) {
                            case 2:
                                OptionMenu.setCanvasImage(0, helpImages[0]);
                                break;
                            case 3:
                                OptionMenu.setCanvasImage(0, helpImages[1]);
                                OptionMenu.setCanvasImage(1, helpImages[2]);
                                OptionMenu.setCanvasImage(2, helpImages[3]);
                                OptionMenu.setCanvasImage(3, helpImages[4]);
                                break;
                            case 4:
                                OptionMenu.setCanvasImage(0, helpImages[5]);
                                OptionMenu.setCanvasImage(1, sprites[28]);
                                OptionMenu.setCanvasImage(2, helpImages[6]);
                                OptionMenu.setCanvasImage(3, sprites[30]);
                                break;
                        }
                        menu.handleKey((byte) 1);
                        playSound(1048849);
                        setCommands(blankCommand1, backCommand);
                        menuStep = 0;
                        subState++;
                        break;
                    case 2:
                        nextState = returnState;
                        break;
                    case 3:
                        playSound(1048848);
                        menu.handleKey((byte) 2);
                        menuStep = 1;
                        break;
                    case 4:
                        playSound(1048848);
                        menu.handleKey((byte) 3);
                        menuStep = 1;
                        break;
                }
                break;
            case 2:
                switch (pendingKey) {
                    case 2:
                        menu.handleKey((byte) 6);
                        menu.setTitle("Help");
                        setCommands(selectCommand, backCommand);
                        menuStep = 0;
                        subState = 1;
                        break;
                    case 3:
                        playSound(1048848);
                        menu.handleKey((byte) 2);
                        menuStep = 1;
                        break;
                    case 4:
                        playSound(1048848);
                        menu.handleKey((byte) 3);
                        menuStep = 1;
                        break;
                }
                if (heldKeys == 8 && pendingKey != 3) {
                    playSound(1048848);
                    menu.handleKey((byte) 2);
                    menuStep = 1;
                } else if (heldKeys == 16 && pendingKey != 4) {
                    playSound(1048848);
                    menu.handleKey((byte) 3);
                    menuStep = 1;
                    break;
                }
                break;
        }
    }

    private void drawHelpMenu(Graphics g) {
        drawMenu(g);
    }

    /**
     * Pause. Keys 1, 2 or 7 restore the saved state and commands by writing state and nextState
     * together, so no reset happens and the paused state carries on from its own subState. Sound
     * is stopped every frame.
     */
    private void showPause() {
        stopSound();
        blinkCounter = (byte) ((blinkCounter + 1) % 20);
        if (pendingKey == 7 || pendingKey == 1 || pendingKey == 2) {
            state = stateBeforePause;
            nextState = state;
            menuStep = 0;
            setCommands(savedLeft, savedRight);
        }
    }

    private void drawPause(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        if (blinkCounter < 10) {
            g.setColor(65280);
            drawText(g, "P A U S E", 88, 85, Graphics.HCENTER | Graphics.TOP);
        }
    }

    /**
     * spriteTime and simTime both restart now, so the first step of the marked cell comes a full
     * simInterval after the board goes live
     */
    private void endStageBuild() {
        if (selected < cellCount) {
            if (linkCount[selected] % 2 == 0) {
                cursorColor = lineColors[1];
            } else {
                cursorColor = lineColors[2];
            }
        }
        nextState = 5;
        spriteTime = now();
        simTime = spriteTime;
    }

    /**
     * Sizes and builds a stage. Stages 0 to 4 use the tables; later ones use cellCount = (stage +
     * 1) / 3 + 6, linksLeft = (stage + 11) * 2 / 3 and half the cells filled, with stage capped at
     * 40. Stage 10 gives 9 cells, 14 links and 4 filled cells; stage 40 gives 19 cells and 34
     * links. Layout must come before links, which need positions, and links before seeding.
     */
    private void setupStage(int stage) {
        if (stage > 40) {
            stage = 40;
        }
        if (stage < 5) {
            // Stages below 5 index the three tables, which have five entries each.
            cellCount = cellCounts[stage];
            linksLeft = linkCounts[stage];
            blockTotal = blockCounts[stage];
        } else {
            cellCount = (byte) ((stage + 1) / 3 + 6);
            linksLeft = (byte) ((stage + 11) * 2 / 3);
            if (cellCount > 20) {
                cellCount = 20;
            }
            if (linksLeft > 36) {
                linksLeft = 36;
            }
            blockTotal = (byte) (cellCount / 2);
        }
        totalLinks = linksLeft;
        remaining = blockTotal;
        active = cellCount;
        shuffleCells();
        buildLinks();
        seedCells(stage);
    }

    /**
     * Per-stage reset: full energy, no flash, popup or combo, the arrow visible, and a first tick
     * length of 3000 - 30 * level.
     */
    private void resetStageState() {
        flashTime = 0;
        spriteTime = 0;
        animTime = 0;
        animStep = 0;
        energy = 100;
        showCombo = false;
        showPopup = false;
        markVisible = true;
        simInterval = 3000 - level * 30;
        combo = 0;
        gain = 0;
        popupX = 0;
        popupY = 0;
        maxCombo = 0;
        moves = 0;
    }

    /**
     * Builds linksLeft links. Each cell ranks every other cell by squared grid distance, after
     * dropping any cell hidden behind a nearer one in the same direction. Links are then handed
     * out in rounds, each eligible cell taking its next candidate, until none are left; no cell
     * gets more than 5 links.
     */
    private void buildLinks() {
        long[] dist = new long[cellCount];
        int[] slope = new int[cellCount];
        int[][] pref = new int[cellCount][cellCount];
        int[] cursor = new int[cellCount];
        for (idx = 0; idx < cellCount; idx++) {
            for (idx2 = 0; idx2 < cellCount; idx2++) {
                linked[idx][idx2] = false;
                if (idx == idx2) {
                    // Integer.MAX_VALUE in pref means no candidate; a cell is never its own
                    // candidate
                    pref[idx][idx2] = Integer.MAX_VALUE;
                } else {
                    pref[idx][idx2] = idx2;
                }
            }
            linkCount[idx] = 0;
            cursor[idx] = 0;
        }
        for (idx = 0; idx < cellCount; idx++) {
            for (idx2 = 0; idx2 < cellCount; idx2++) {
                dist[idx2] = Integer.MAX_VALUE;
                slope[idx2] = 127;
                if (idx != idx2) {
                    int dx = cellCol[idx] - cellCol[idx2];
                    int dy = cellRow[idx] - cellRow[idx2];
                    // Direction as dy * 1000 / dx in integers, 0 for vertical; a horizontal offset
                    // also gives 0. From column 0, row 0, cells at 2, 1 and 4, 2 share slope 500,
                    // so only the nearer, at squared distance 5 against 20, stays a candidate.
                    slope[idx2] = dy * 1000;
                    if (dx != 0) {
                        slope[idx2] /= dx;
                    } else {
                        slope[idx2] = 0;
                    }
                    dist[idx2] = dx * dx + dy * dy;
                }
            }
            // of two candidates in the same direction only the nearer one stays
            for (idx2 = 0; idx2 < cellCount - 1; idx2++) {
                for (idx3 = idx2 + 1; idx3 < cellCount; idx3++) {
                    if (idx2 != idx3 && slope[idx3] == slope[idx2]) {
                        int aMajor;
                        int bMajor;
                        if (cellCol[idx3] > cellCol[idx]) {
                            aMajor = 0;
                        } else if (cellCol[idx3] < cellCol[idx]) {
                            aMajor = 1;
                        } else {
                            aMajor = 2;
                        }
                        if (cellCol[idx2] > cellCol[idx]) {
                            bMajor = 0;
                        } else if (cellCol[idx2] < cellCol[idx]) {
                            bMajor = 1;
                        } else {
                            bMajor = 2;
                        }
                        int aMinor;
                        int bMinor;
                        if (cellRow[idx3] > cellRow[idx]) {
                            aMinor = 0;
                        } else if (cellRow[idx3] < cellRow[idx]) {
                            aMinor = 1;
                        } else {
                            aMinor = 2;
                        }
                        if (cellRow[idx2] > cellRow[idx]) {
                            bMinor = 0;
                        } else if (cellRow[idx2] < cellRow[idx]) {
                            bMinor = 1;
                        } else {
                            bMinor = 2;
                        }
                        // Equal slope alone is not enough: both cells must lie on the same side in
                        // column and in row, which keeps opposite directions apart, and horizontal
                        // apart from vertical.
                        if (aMajor == bMajor && aMinor == bMinor) {
                            if (dist[idx2] > dist[idx3]) {
                                dist[idx2] = Integer.MAX_VALUE;
                                pref[idx][idx2] = Integer.MAX_VALUE;
                            } else {
                                dist[idx3] = Integer.MAX_VALUE;
                                pref[idx][idx3] = Integer.MAX_VALUE;
                            }
                        }
                    }
                }
            }
            // sorts the candidates by distance and keeps pref in step. Dropped entries carry
            // distance Integer.MAX_VALUE and sink to the end, together with the cell itself
            for (idx2 = 0; idx2 < cellCount - 1; idx2++) {
                for (idx3 = idx2 + 1; idx3 < cellCount; idx3++) {
                    if (dist[idx3] < dist[idx2]) {
                        long tmpLong = dist[idx2];
                        dist[idx2] = dist[idx3];
                        dist[idx3] = tmpLong;
                        int tmpInt = pref[idx][idx2];
                        pref[idx][idx2] = pref[idx][idx3];
                        pref[idx][idx3] = tmpInt;
                    }
                }
            }
        }
        // Round-robin linking. A cell takes part while its count is even or exactly 1, and both
        // ends must have at most 4 links, so counts stop at 5. The cursor advances whether the
        // candidate was taken or refused, and a sentinel at the cursor ends that cell's list.
        while (linksLeft > 0) {
            int added = 0;
            for (idx = 0; idx < cellCount; idx++) {
                if (pref[idx][cursor[idx]] != Integer.MAX_VALUE && (linkCount[idx] % 2 == 0 || linkCount[idx] == 1)) {
                    if (!linked[idx][pref[idx][cursor[idx]]] && !linked[pref[idx][cursor[idx]]][idx] && linkCount[idx] <= 4 && linkCount[pref[idx][cursor[idx]]] <= 4) {
                        added++;
                        linked[idx][pref[idx][cursor[idx]]] = true;
                        linked[pref[idx][cursor[idx]]][idx] = true;
                        linkCount[idx]++;
                        linkCount[pref[idx][cursor[idx]]]++;
                        cursor[idx]++;
                        linksLeft--;
                        if (linksLeft <= 0) {
                            idx = cellCount;
                        }
                    } else {
                        cursor[idx]++;
                    }
                }
            }
            // No cell could link this round: random cells then try their next candidates, with the
            // under-5 limit, until one link is added.
            if (added == 0) {
                while (true) {
                    int cell = Math.abs(random.nextInt() % cellCount);
                    if (pref[cell][cursor[cell]] == Integer.MAX_VALUE) {
                        continue;
                    }
                    if (!linked[cell][pref[cell][cursor[cell]]] && !linked[pref[cell][cursor[cell]]][cell] && linkCount[cell] < 5 && linkCount[pref[cell][cursor[cell]]] < 5) {
                        added++;
                        linked[cell][pref[cell][cursor[cell]]] = true;
                        linked[pref[cell][cursor[cell]]][cell] = true;
                        linkCount[cell]++;
                        linkCount[pref[cell][cursor[cell]]]++;
                        cursor[cell]++;
                        linksLeft--;
                        break;
                    }
                    cursor[cell]++;
                }
            }
        }
    }

    /**
     * puts cellCount cells on distinct points of the 5 x 5 grid. It then orders them by row and,
     * within a row, by column, so index order is reading order. The reveal in showStageStart
     * follows this order
     */
    void shuffleCells() {
        // retry plays two roles: inside the placement loop 1 means the point is free, and after
        // placement it stays 1, so the outer loop repeats unless the line test below clears it.
        int retry = 1;
        // placement is repeated while all cells lie on one line
        while (retry != 0) {
            for (idx = 0; idx < cellCount; idx++) {
                retry = 0;
                while (retry == 0) {
                    // Draws points until one differs from every earlier cell.
                    cellCol[idx] = (byte) Math.abs(random.nextInt() % 5);
                    cellRow[idx] = (byte) Math.abs(random.nextInt() % 5);
                    retry = 1;
                    for (idx2 = 0; idx2 < idx; idx2++) {
                        if (cellCol[idx2] == cellCol[idx] && cellRow[idx2] == cellRow[idx]) {
                            retry = 0;
                            idx2 = idx;
                        }
                    }
                }
            }
            // collinearity test against cells 0 and 1, using the same slope * 1000 form as
            // buildLinks. Any cell off that line ends the retry. A layout that mixes a vertical
            // and a horizontal line also scores as one line and is drawn again
            int dx = cellCol[0] - cellCol[1];
            int dy = (cellRow[0] - cellRow[1]) * 1000;
            int slope;
            if (dx != 0) {
                slope = dy / dx;
            } else {
                slope = 0;
            }
            for (idx = 2; idx < cellCount; idx++) {
                dx = cellCol[0] - cellCol[idx];
                dy = (cellRow[0] - cellRow[idx]) * 1000;
                int otherSlope;
                if (dx != 0) {
                    otherSlope = dy / dx;
                } else {
                    otherSlope = 0;
                }
                if (slope != otherSlope) {
                    idx = cellCount;
                    retry = 0;
                }
            }
        }
        // Two exchange sorts: first by row, then swapping cells of equal row by column, which
        // leaves index order row by row, left to right.
        for (idx = 0; idx < cellCount - 1; idx++) {
            for (idx2 = idx + 1; idx2 < cellCount; idx2++) {
                if (cellRow[idx] > cellRow[idx2]) {
                    byte tmp = cellRow[idx];
                    cellRow[idx] = cellRow[idx2];
                    cellRow[idx2] = tmp;
                    tmp = cellCol[idx];
                    cellCol[idx] = cellCol[idx2];
                    cellCol[idx2] = tmp;
                }
            }
        }
        for (idx = 0; idx < cellCount - 1; idx++) {
            for (idx2 = idx + 1; idx2 < cellCount; idx2++) {
                if (cellCol[idx] > cellCol[idx2] && cellRow[idx] == cellRow[idx2]) {
                    byte tmp = cellRow[idx];
                    cellRow[idx] = cellRow[idx2];
                    cellRow[idx2] = tmp;
                    tmp = cellCol[idx];
                    cellCol[idx] = cellCol[idx2];
                    cellCol[idx2] = tmp;
                }
            }
        }
        // Pixel centres 30 pixels apart from 28, 40; every cell starts empty before seedCells.
        for (idx = 0; idx < cellCount; idx++) {
            cellX[idx] = 28 + 30 * cellCol[idx];
            cellY[idx] = 40 + 30 * cellRow[idx];
            cellState[idx] = 0;
        }
        // The cursor starts at the centre point 2, 2, on the cell there if one exists.
        selected = cellCount;
        selCol = 2;
        selRow = 2;
        for (idx = 0; idx < cellCount; idx++) {
            if (cellCol[idx] == selCol && cellRow[idx] == selRow) {
                selected = (byte) idx;
                break;
            }
        }
    }

    /**
     * Fills the new board. From stage 6 on, extra = (stage - 5) / 5 + 1 cells get states 3, 4 and
     * 5, with state 3 only past stage 20 and state 4 only past stage 10. Stage 25 gives extra 5,
     * then 5 * 20 / 33 = 3 of state 3, 2 * 30 / 33 = 1 of state 4 and 1 of state 5. The rest of
     * blockTotal becomes pieces on empty cells.
     */
    void seedCells(int stage) {
        byte[] counts = new byte[3];
        byte[] kinds = new byte[3];
        byte[] variants = new byte[3];
        byte extra;
        if (stage > 5) {
            extra = (byte) ((stage - 5) / 5 + 1);
        } else {
            extra = 0;
        }
        if (stage > 20) {
            counts[0] = (byte) (extra * (stage - 5) / 33);
        } else {
            counts[0] = 0;
        }
        if (stage > 10) {
            counts[1] = (byte) ((extra - counts[0]) * (stage + 5) / 33);
        } else {
            counts[1] = 0;
        }
        counts[2] = (byte) (extra - (counts[0] + counts[1]));
        kinds[0] = 3;
        kinds[1] = 4;
        kinds[2] = 5;
        variants[0] = 0;
        variants[1] = 0;
        variants[2] = 0;
        blocksLeft = blockTotal;
        for (idx = 0; idx < cellCount; idx++) {
            cellState[idx] = 0;
            cellVariant[idx] = (byte) Math.abs(random.nextInt() % 2);
        }
        for (idx = 0; idx < counts.length; idx++) {
            // A draw that hits a used cell is not retried but still counts against blockTotal, so
            // fewer special cells may appear and the pieces are fewer as well.
            while (counts[idx] > 0) {
                byte cell = (byte) Math.abs(random.nextInt() % cellCount);
                if (cellState[cell] == 0) {
                    cellState[cell] = kinds[idx];
                    cellVariant[cell] = variants[idx];
                }
                counts[idx]--;
                blockTotal--;
            }
        }
        // Pieces are retried until each lands on an empty cell.
        while (blockTotal > 0) {
            byte cell = (byte) Math.abs(random.nextInt() % cellCount);
            if (cellState[cell] == 0) {
                cellState[cell] = 1;
                blockTotal--;
            }
        }
        markedCell = -1;
    }

    /**
     * Saves the run with its better combo and goes to game over; newRecord turns on when the score
     * made the table.
     */
    private void recordResult() {
        if (saveScore(baseScore, level, maxCombo > best ? maxCombo : best)) {
            newRecord = true;
        }
        nextState = 8;
    }

    /**
     * Inserts a score into the current table. Entries from the slot down shift one place, dropping
     * the fifth; inserting 400 into 500, 300, ... puts it at slot 1 and moves slots 1..3 to 2..4.
     * Two adjacent-swap passes then order equal scores by level, higher first, and equal scores
     * and levels by combo. Returns false and saves nothing when the score beats no entry.
     */
    private boolean saveScore(int newScore, byte newLevel, byte newCombo) {
        idx2 = findRecordSlot(newScore);
        if (idx2 >= 0) {
            if (idx2 != 4) {
                for (idx = 3; idx >= idx2; idx--) {
                    highScores[recordTab][idx + 1] = highScores[recordTab][idx];
                    recordLevels[recordTab][idx + 1] = recordLevels[recordTab][idx];
                    recordCombos[recordTab][idx + 1] = recordCombos[recordTab][idx];
                }
            }
            highScores[recordTab][idx2] = newScore;
            recordLevels[recordTab][idx2] = newLevel;
            recordCombos[recordTab][idx2] = newCombo;
            for (idx = 0; idx < 4; idx++) {
                if (highScores[recordTab][idx] == highScores[recordTab][idx + 1] && recordLevels[recordTab][idx] < recordLevels[recordTab][idx + 1]) {
                    byte tmp = recordLevels[recordTab][idx];
                    recordLevels[recordTab][idx] = recordLevels[recordTab][idx + 1];
                    recordLevels[recordTab][idx + 1] = tmp;
                    tmp = recordCombos[recordTab][idx];
                    recordCombos[recordTab][idx] = recordCombos[recordTab][idx + 1];
                    recordCombos[recordTab][idx + 1] = tmp;
                }
            }
            for (idx = 0; idx < 4; idx++) {
                if (highScores[recordTab][idx] == highScores[recordTab][idx + 1] && recordLevels[recordTab][idx] == recordLevels[recordTab][idx + 1] && recordCombos[recordTab][idx] < recordCombos[recordTab][idx + 1]) {
                    byte tmp = recordCombos[recordTab][idx];
                    recordCombos[recordTab][idx] = recordCombos[recordTab][idx + 1];
                    recordCombos[recordTab][idx + 1] = tmp;
                }
            }
            saveRecords((byte) 0);
            return true;
        }
        return false;
    }

    /**
     * First slot whose score the value beats strictly, or -1. In 900, 500, 500, 0, 0 a score of
     * 500 lands at slot 3, below both equal entries. The result is also left in idx2.
     */
    private int findRecordSlot(int value) {
        idx2 = -1;
        for (idx = 0; idx < 5; idx++) {
            if (value > highScores[recordTab][idx]) {
                idx2 = idx;
                break;
            }
        }
        return idx2;
    }

    /**
     * Empty tables: score 0, level -1 and combo 0; both highest levels go back to 0 too.
     */
    private void clearScores() {
        for (idx = 0; idx < 4; idx++) {
            for (idx2 = 0; idx2 < 5; idx2++) {
                highScores[idx][idx2] = 0;
                recordLevels[idx][idx2] = -1;
                recordCombos[idx][idx2] = 0;
            }
        }
        settings[8] = 0;
        settings[9] = 0;
    }

    /**
     * Default settings [0] to [7]; [8] and [9] are left alone.
     */
    private void resetSettings() {
        settings[0] = 0;
        settings[1] = 0;
        settings[2] = 0;
        settings[3] = 0;
        settings[4] = 50;
        settings[5] = 50;
        settings[6] = 0;
        settings[7] = 0;
    }

    /**
     * runs one move using the caller's subState. Call it once with subState 0 to set up the moving
     * items, then with 1 every frame until it returns true. Mode 0 sends the selected piece out
     * along every link. Mode 1 pulls every linked piece into the selected empty cell. At most 5
     * items move, matching the 5-link cap per cell set in buildLinks
     */
    private boolean animateMoves(int mode) {
        switch (subState) {
            case 0:
                for (idx = 0; idx < 5; idx++) {
                    moveX[idx] = 0;
                    moveY[idx] = 0;
                    stepX[idx] = 0;
                    stepY[idx] = 0;
                    moveTarget[idx] = 127;
                    moveFrame[idx] = 0;
                    moveDone[idx] = false;
                }
                chainLength = 0;
                idx = 0;
                moveStep = 0;
                // Kept so the settle step can tell whether the move removed pieces overall.
                blocksBefore = blocksLeft;
                if (mode == 0) {
                    // The sent piece leaves the count at once; a send into an empty cell adds it
                    // back, so only net removals count toward the combo.
                    blocksLeft--;
                    for (idx2 = 0; idx2 < cellCount; idx2++) {
                        if (linked[selected][idx2]) {
                            moveX[idx] = cellX[selected];
                            moveY[idx] = cellY[selected];
                            moveTarget[idx] = (byte) idx2;
                            int deltaX = cellX[idx2] - moveX[idx];
                            int deltaY = cellY[idx2] - moveY[idx];
                            if (Math.abs(deltaX) > Math.abs(deltaY)) {
                                // Step in tenths of a pixel per frame, sized so the longer axis
                                // moves 15 pixels a frame. A target 60 right and 30 down gives 600
                                // / 4 = 150 and 300 / 4 = 75, arriving in 4 frames. Distinct cells
                                // differ by at least 30 pixels on one axis, so the divisor is at
                                // least 2.
                                stepX[idx] = deltaX * 10 / Math.abs(deltaX / 15);
                                stepY[idx] = deltaY * 10 / Math.abs(deltaX / 15);
                            } else {
                                stepX[idx] = deltaX * 10 / Math.abs(deltaY / 15);
                                stepY[idx] = deltaY * 10 / Math.abs(deltaY / 15);
                            }
                            idx++;
                        }
                    }
                    playSound(1048841);
                    break;
                }
                for (idx2 = 0; idx2 < cellCount; idx2++) {
                    if (linked[selected][idx2] && cellState[idx2] == 1) {
                        moveX[idx] = cellX[idx2];
                        moveY[idx] = cellY[idx2];
                        moveTarget[idx] = (byte) idx2;
                        int deltaX = cellX[selected] - moveX[idx];
                        int deltaY = cellY[selected] - moveY[idx];
                        if (Math.abs(deltaX) > Math.abs(deltaY)) {
                            stepX[idx] = deltaX * 10 / Math.abs(deltaX / 15);
                            stepY[idx] = deltaY * 10 / Math.abs(deltaX / 15);
                        } else {
                            stepX[idx] = deltaX * 10 / Math.abs(deltaY / 15);
                            stepY[idx] = deltaY * 10 / Math.abs(deltaY / 15);
                        }
                        idx++;
                    }
                }
                // Pulled pieces leave their cells as they start moving.
                for (idx = 0; idx < cellCount; idx++) {
                    if (linked[selected][idx] && cellState[idx] == 1) {
                        cellState[idx] = 0;
                    }
                }
                playSound(1048842);
                break;
            case 1:
                flashSettled = true;
                if (mode == 0) {
                    moveStep++;
                    for (idx = 0; idx < 5; idx++) {
                        if (moveX[idx] != 0) {
                            boolean arrived = true;
                            if (!moveDone[idx]) {
                                flashSettled = false;
                                moveFrame[idx] = (byte) ((moveFrame[idx] + 1) % 4);
                                // Each axis snaps to the target once within one step of it; the
                                // item has arrived when both have.
                                if (Math.abs(cellX[moveTarget[idx]] - moveX[idx]) <= Math.abs(stepX[idx] / 10)) {
                                    moveX[idx] = cellX[moveTarget[idx]];
                                } else {
                                    moveX[idx] = cellX[selected] + stepX[idx] * moveStep / 10;
                                    arrived = false;
                                }
                                if (Math.abs(cellY[moveTarget[idx]] - moveY[idx]) <= Math.abs(stepY[idx] / 10)) {
                                    moveY[idx] = cellY[moveTarget[idx]];
                                } else {
                                    moveY[idx] = cellY[selected] + stepY[idx] * moveStep / 10;
                                    arrived = false;
                                }
                                if (arrived) {
                                    // Arrival advances the target: 0 to 1, 1 to 0, 3 to 4, 4 to 5
                                    // and 5 to 0, setting the variant for a new 4 or 5.
                                    byte rawState = cellState[moveTarget[idx]];
                                    cellState[moveTarget[idx]]++;
                                    if (cellState[moveTarget[idx]] > 2) {
                                        cellState[moveTarget[idx]] %= 6;
                                        if (cellState[moveTarget[idx]] == 4) {
                                            cellVariant[moveTarget[idx]] = 1;
                                        } else if (cellState[moveTarget[idx]] == 5) {
                                            cellVariant[moveTarget[idx]] = 2;
                                        }
                                    } else {
                                        cellState[moveTarget[idx]] %= 2;
                                    }
                                    // Results 0, 4 and 5 burst the item; a new piece (1) takes the
                                    // item in instead and adds to blocksLeft.
                                    if (cellState[moveTarget[idx]] == 0 || cellState[moveTarget[idx]] == 4 || cellState[moveTarget[idx]] == 5) {
                                        vibrate(200);
                                        moveDone[idx] = true;
                                        moveFrame[idx] = 0;
                                        // The first burst counts 2 and each later one 1, so a
                                        // single burst scores chainPoints[1] = 30.
                                        if (chainLength == 0) {
                                            chainLength++;
                                        }
                                        chainLength++;
                                        if (rawState == 5) {
                                            playSound(1048851);
                                        } else {
                                            playSound(1048843);
                                        }
                                        if (cellState[moveTarget[idx]] == 0) {
                                            blocksLeft--;
                                        }
                                    } else {
                                        moveX[idx] = 0;
                                        if (cellState[moveTarget[idx]] == 1) {
                                            blocksLeft++;
                                        }
                                    }
                                }
                            } else if (moveFrame[idx] < 5) {
                                // A burst item stays 5 more frames for its burst sprite, then
                                // frees its slot.
                                moveFrame[idx]++;
                                flashSettled = false;
                            } else {
                                moveX[idx] = 0;
                            }
                        }
                    }
                } else {
                    moveStep++;
                    for (idx = 0; idx < 5; idx++) {
                        if (moveX[idx] != 0) {
                            boolean arrived = true;
                            if (!moveDone[idx]) {
                                moveFrame[idx] = (byte) ((moveFrame[idx] + 1) % 4);
                                flashSettled = false;
                                if (Math.abs(cellX[selected] - moveX[idx]) <= Math.abs(stepX[idx] / 10)) {
                                    moveX[idx] = cellX[selected];
                                } else {
                                    moveX[idx] = cellX[moveTarget[idx]] + stepX[idx] * moveStep / 10;
                                    arrived = false;
                                }
                                if (Math.abs(cellY[selected] - moveY[idx]) <= Math.abs(stepY[idx] / 10)) {
                                    moveY[idx] = cellY[selected];
                                } else {
                                    moveY[idx] = cellY[moveTarget[idx]] + stepY[idx] * moveStep / 10;
                                    arrived = false;
                                }
                                if (arrived) {
                                    // Pull arrival toggles the empty selected cell: the first
                                    // piece fills it and the next empties it, removing the pair
                                    // and adding 2 to the chain. Four arriving pieces give
                                    // chainLength 4 and 270 points.
                                    cellState[selected]++;
                                    cellState[selected] %= 2;
                                    if (cellState[selected] == 0) {
                                        moveDone[idx] = true;
                                        moveFrame[idx] = 0;
                                        chainLength += 2;
                                        playSound(1048843);
                                        vibrate(200);
                                        blocksLeft -= 2;
                                    } else {
                                        moveX[idx] = 0;
                                    }
                                }
                            } else if (moveFrame[idx] < 5) {
                                moveFrame[idx]++;
                                flashSettled = false;
                            } else {
                                moveX[idx] = 0;
                            }
                        }
                    }
                }
                // Settled: score the move. Fewer pieces than at the start raises combo and
                // multiplies the chain points by it; otherwise combo resets and the chain scores
                // its plain points.
                if (flashSettled) {
                    gain = 0;
                    lastChain = chainLength;
                    if (blocksLeft < blocksBefore) {
                        if (combo < 99) {
                            combo++;
                        }
                        if (maxCombo < combo) {
                            maxCombo = combo;
                        }
                        // combo is raised before use, so the first removing move after a reset
                        // multiplies by 1.
                        gain = chainPoints[chainLength - 1] * combo;
                        if (combo > 1) {
                            showCombo = true;
                            if (combo < 4) {
                                playSound(1048845);
                            } else if (combo < 7) {
                                playSound(1048846);
                            } else {
                                playSound(1048847);
                            }
                        }
                    } else {
                        combo = 0;
                        showCombo = false;
                        if (chainLength != 0) {
                            gain = chainPoints[chainLength - 1];
                        }
                    }
                    baseScore += gain;
                    // Capped at 99999999, the most an 8-digit drawNumber shows.
                    if (baseScore > 99999999) {
                        baseScore = 99999999;
                    }
                    showPopup = true;
                    popupTime = now();
                    // The popup sits near the cursor at column * 30 + 13, pulled 12 pixels left in
                    // column 4 for chains longer than 2.
                    popupX = selCol * 30 + 13;
                    popupY = BoardLayout.ROW_Y[selRow];
                    if (selCol == 4 && lastChain > 2) {
                        popupX -= 12;
                    }
                    // The cursor flash is cancelled and its 500 ms wait restarts from the end of
                    // the move.
                    flashing = false;
                    animStep = 0;
                    flashTime = now();
                    return true;
                }
                break;
        }
        return false;
    }

    /**
     * Runs once a frame in play and during moves. Each second of game clock it counts mode 1 time
     * down and updates music; it hides the popup after 1 s; and when gameOver is set it saves
     * progress, stops sound, records the score and returns true so the caller stops.
     */
    boolean updateTimers() {
        if (hasElapsed(stateTime, 1000)) {
            if (gameMode == 1 && timeLeft > 0) {
                timeLeft--;
                if (timeLeft <= 0) {
                    timeLeft = 0;
                    gameOver = true;
                }
                if (timeLeft < 15) {
                    soundCode = 2097157;
                } else if (timeLeft >= 15 && timeLeft < 40) {
                    soundCode = 2097156;
                } else {
                    soundCode = 2097155;
                }
                playSound(soundCode);
            }
            stateTime = now();
        }
        if (showPopup && hasElapsed(popupTime, 1000)) {
            showPopup = false;
            showCombo = false;
        }
        if (gameOver) {
            if (gameMode == 0 && level > settings[8 + gameMode]) {
                settings[8] = level;
                saveRecords((byte) 1);
            }
            stopSound();
            playSound(274);
            recordResult();
            resetInput();
            return true;
        }
        return false;
    }

    /**
     * Paints the current state, then, outside pause, any confirmation box for dialogMode 1 to 4.
     */
    protected void drawScene(Graphics g) {
        switch (state) {
            case 0:
                LoadingBar.draw(g, frameCount, 52);
                break;
            case 1:
                drawIntro(g);
                break;
            case 2:
                drawLevelSelect(g);
                break;
            case 3:
                drawScanning(g);
                break;
            case 4:
                drawBoard(g);
                break;
            case 5:
                drawGame(g);
                break;
            case 6:
                drawMoving(g);
                break;
            case 7:
                drawStageClear(g);
                break;
            case 8:
                drawCrashed(g);
                break;
            case 9:
                drawTitleMenu(g);
                break;
            case 10:
                drawRecords(g);
                break;
            case 11:
                drawContinueMenu(g);
                break;
            case 12:
                drawOptionsMenu(g);
                break;
            case 13:
                drawHelpMenu(g);
                break;
            case 14:
                drawPause(g);
                break;
        }
        if (state != 14) {
            switch (dialogMode) {
                case 1:
                    drawMessage(g, "Exit application?");
                    return;
                case 2:
                    drawMessage(g, "Default settings?");
                    return;
                case 3:
                    drawMessage(g, "Reset all records?");
                    return;
                case 4:
                    drawMessage(g, "Back to Title Screen?");
                    return;
                default:
                    return;
            }
        }
    }

    /**
     * Status bar: level and score on top, and below them either the mode 0 energy meter or the
     * mode 1 time meter, each with its number.
     */
    private void drawStatus(Graphics g) {
        drawImage(g, sprites[11], 3, 2, Graphics.TOP | Graphics.LEFT);
        drawNumber(g, level + 1, 28, 3, 2);
        drawImage(g, sprites[17], 54, 2, Graphics.LEFT | Graphics.TOP);
        drawNumber(g, baseScore, 99, 3, 8);
        int left = 3;
        if (gameMode == 0) {
            drawImage(g, sprites[14], left, 15, Graphics.LEFT | Graphics.TOP);
            drawMeter(g, left + (sprites[14].getWidth() + 2), 17, energy, 100);
            drawNumber(g, energy, left + (sprites[14].getWidth() + 2) + (sprites[22].getWidth() + 2), 17, 3);
        } else {
            drawImage(g, sprites[18], left, 15, Graphics.LEFT | Graphics.TOP);
            drawMeter(g, left + (sprites[18].getWidth() + 2), 17, timeLeft, 90);
            drawNumber(g, timeLeft, left + (sprites[18].getWidth() + 2) + (sprites[22].getWidth() + 2), 17, 3);
        }
    }

    /**
     * Board background: picture or black, the 16 manual-mode squares between grid points, every
     * link drawn once (idx2 > idx), then a socket sprite under each cell.
     */
    private void drawBackground(Graphics g) {
        if (settings[1] == 0) {
            drawBackgroundImage(g, backgroundImage);
        } else {
            g.setColor(0);
            g.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        }
        if (settings[0] == 1) {
            g.setColor(gridColor);
            for (idx = 0; idx < 4; idx++) {
                for (idx2 = 0; idx2 < 4; idx2++) {
                    // Squares start 3 pixels past a cell centre (31 against 28) and span 24,
                    // filling the gap between neighbouring centres 30 apart.
                    drawRect(g, 31 + 30 * idx, 43 + 30 * idx2, 24, 24);
                }
            }
        }
        g.setColor(lineColors[0]);
        for (idx = 0; idx < cellCount; idx++) {
            for (idx2 = idx + 1; idx2 < cellCount; idx2++) {
                if (linked[idx][idx2]) {
                    drawLine(g, cellX[idx], cellY[idx], cellX[idx2], cellY[idx2]);
                }
            }
        }
        for (idx = 0; idx < cellCount; idx++) {
            drawSprite(g, 0, cellX[idx], cellY[idx]);
        }
    }

    /**
     * Pieces and markers. In play the empty selected cell flashes, filled cells draw, the cursor
     * marker uses frame 1 + link parity on a cell or 0 off one, and the arrow marks the next cell;
     * the cursor hides once the run or stage is over. During a move, moving items draw as arrows
     * and burst ones with the large sprite.
     */
    private void drawPieces(Graphics g) {
        if (state == 5) {
            for (idx = 0; idx < cellCount; idx++) {
                if (cellState[idx] == 0 && idx == selected && timeLeft > 0 && energy > 0 && remaining > 0) {
                    drawSprite(g, animStep, cellX[idx], cellY[idx]);
                }
            }
            for (idx = 0; idx < cellCount; idx++) {
                if (cellState[idx] != 0) {
                    drawPiece(g, cellState[idx], cellVariant[idx], cellX[idx], cellY[idx]);
                }
            }
            if (remaining != 0 && timeLeft > 0 && energy > 0) {
                if (selected < cellCount) {
                    drawCellMarker(g, 1 + linkCount[selected] % 2, 28 + selCol * 30, 40 + selRow * 30);
                } else {
                    drawCellMarker(g, 0, 28 + selCol * 30, 40 + selRow * 30);
                }
            }
            // The arrow is drawn only for a real mark, since -1 means none.
            if (markVisible && markedCell > -1) {
                drawCellArrow(g, markFrame, cellX[markedCell], cellY[markedCell]);
            }
        } else {
            for (idx = 0; idx < cellCount; idx++) {
                if (cellState[idx] == 0 && idx == markedCell && markVisible) {
                    drawCellArrow(g, 0, cellX[idx], cellY[idx]);
                }
            }
            for (idx = 0; idx < 5; idx++) {
                if (moveX[idx] != 0) {
                    if (!moveDone[idx]) {
                        drawCellArrow(g, moveFrame[idx], moveX[idx], moveY[idx]);
                    } else {
                        drawBigSprite(g, moveFrame[idx], moveX[idx], moveY[idx]);
                    }
                }
            }
            for (idx = 0; idx < cellCount; idx++) {
                if (cellState[idx] != 0) {
                    drawPiece(g, cellState[idx], cellVariant[idx], cellX[idx], cellY[idx]);
                }
            }
        }
    }

    /**
     * Each of these draws one frame from a horizontal strip: the clip is the 24 by 24 cell box and
     * the strip is shifted left by frame * 24, so frame 2 shows the strip's third box. The
     * full-screen clip is restored afterward.
     */
    private void drawSprite(Graphics g, int frame, int centerX, int centerY) {
        int left = centerX - 12;
        int top = centerY - 12;
        setClipRect(g, left, top, 24, 24);
        drawImage(g, sprites[27], left - frame * 24, top, Graphics.LEFT | Graphics.TOP);
        g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
    }

    private void drawCellMarker(Graphics g, int frame, int centerX, int centerY) {
        int left = centerX - 12;
        int top = centerY - 12;
        setClipRect(g, left, top, 24, 24);
        drawImage(g, sprites[29], left - frame * 24, top, Graphics.LEFT | Graphics.TOP);
        g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
    }

    /**
     * State 1 animates by variant, state 3 is a single image, states 4 and 5 animate; 0 and 2 draw
     * nothing.
     */
    private void drawPiece(Graphics g, int kind, int frame, int centerX, int centerY) {
        int left = centerX - 12;
        int top = centerY - 12;
        setClipRect(g, left, top, 24, 24);
        switch (kind) {
            case 1:
                drawImage(g, sprites[28], left - frame * 24, top, Graphics.LEFT | Graphics.TOP);
                break;
            case 3:
                drawImage(g, sprites[26], left, top, Graphics.LEFT | Graphics.TOP);
                break;
            case 4:
                drawImage(g, sprites[25], left - frame * 24, top, Graphics.LEFT | Graphics.TOP);
                break;
            case 5:
                drawImage(g, sprites[24], left - frame * 24, top, Graphics.LEFT | Graphics.TOP);
                break;
        }
        g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
    }

    private void drawCellArrow(Graphics g, int frame, int centerX, int centerY) {
        int left = centerX - 12;
        int top = centerY - 12;
        setClipRect(g, left, top, 24, 24);
        drawImage(g, sprites[30], left - frame * 24, top, Graphics.LEFT | Graphics.TOP);
        g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
    }

    /**
     * Same as the cell strips, with 48 by 48 frames centred on the point.
     */
    private void drawBigSprite(Graphics g, int frame, int centerX, int centerY) {
        int left = centerX - 24;
        int top = centerY - 24;
        setClipRect(g, left, top, 48, 48);
        drawImage(g, sprites[23], left - frame * 48, top, Graphics.LEFT | Graphics.TOP);
        g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
    }

    /**
     * Lines from the selected cell to its linked cells in the cursor colour, then the points popup
     * and combo label. The multiplier follows the points by their digit count at 9 pixels each, so
     * 30 takes 18. When the stage-clear banner at y 85 would overlap, the points move below it and
     * the combo label above it.
     */
    private void drawOverlay(Graphics g) {
        if (selected < cellCount) {
            g.setColor(cursorColor);
            for (idx = 0; idx < cellCount; idx++) {
                if (linked[selected][idx]) {
                    drawLine(g, cellX[selected], cellY[selected], cellX[idx], cellY[idx]);
                }
            }
        }
        if (showPopup && lastChain > 0) {
            int comboX;
            if (chainPoints[lastChain - 1] < 100) {
                comboX = popupX + 18;
            } else if (chainPoints[lastChain - 1] < 1000) {
                comboX = popupX + 27;
            } else {
                comboX = popupX + 36;
            }
            int textY = popupY;
            int bannerHeight = sprites[6].getHeight();
            if (remaining <= 0 && textY + 6 >= 85 - bannerHeight / 2 && textY <= 85 + bannerHeight / 2) {
                textY += bannerHeight + 6;
            }
            drawNumber(g, chainPoints[lastChain - 1], popupX, textY, 0);
            if (combo > 1) {
                drawSymbol(g, 'x', comboX, textY);
                drawNumber(g, combo, comboX + 9, textY, 0);
            }
        }
        if (showCombo) {
            int labelX = popupX;
            int labelY = popupY - 12;
            int bannerHeight = sprites[6].getHeight();
            if (remaining <= 0 && labelY + 12 >= 85 - bannerHeight / 2 && labelY <= 85 + bannerHeight / 2) {
                labelY -= bannerHeight + 6;
            }
            // Combo number right-aligned before the label: one digit starts 9 pixels left of it,
            // two digits 18.
            drawNumber(g, combo, labelX - 9 * (combo < 10 ? 1 : 2), labelY, 0);
            drawImage(g, sprites[5], labelX, labelY + 11 - sprites[5].getHeight(), Graphics.LEFT | Graphics.TOP);
        }
    }

    /**
     * Draws an arrowhead from lines that close in: in vertical mode the ends step toward each
     * other by 1 while x steps 1 right (positive) or left, until they meet; horizontal mode does
     * the same across x. The ends must be an even distance apart, as the ±3 calls are, so they
     * meet; from -3 to +3 that takes 4 lines.
     */
    void drawSlantLine(Graphics g, int x1, int y1, int x2, int y2, boolean vertical, boolean positive) {
        if (vertical) {
            if (positive) {
                while (y1 != y2) {
                    drawLine(g, x1, y1, x2, y2);
                    x1++;
                    x2++;
                    y1++;
                    y2--;
                }
                drawLine(g, x1, y1, x2, y2);
            } else {
                while (y1 != y2) {
                    drawLine(g, x1, y1, x2, y2);
                    x1--;
                    x2--;
                    y1++;
                    y2--;
                }
                drawLine(g, x1, y1, x2, y2);
            }
        } else if (positive) {
            while (x1 != x2) {
                drawLine(g, x1, y1, x2, y2);
                x1++;
                x2--;
                y1++;
                y2++;
            }
            drawLine(g, x1, y1, x2, y2);
        } else {
            while (x1 != x2) {
                drawLine(g, x1, y1, x2, y2);
                x1++;
                x2--;
                y1--;
                y2--;
            }
            drawLine(g, x1, y1, x2, y2);
        }
    }

    /**
     * Confirmation box near the bottom: the text is cut into pieces of equal character count, one
     * line per 176 pixels of width plus 20 margin, so a 150-pixel message needs (150 + 20) / 176 +
     * 1 = 1 line. The box ends at 171 minus a line height, and each line is drawn twice, once
     * offset by a pixel, as a shadow.
     */
    void drawMessage(Graphics g, String message) {
        int margin = 5;
        g.setFont(GameScreen.smallFont);
        int textWidth = GameScreen.smallFont.stringWidth(message);
        int lineHeight = GameScreen.smallFont.getHeight();
        int bottom = 171 - lineHeight;
        int len = message.length();
        int lines = (textWidth + margin * 2 + 10) / 176 + 1;
        String[] text = new String[lines];
        for (int idx = 0; idx < lines - 1; idx++) {
            text[idx] = message.substring(len / lines * idx, len / lines * (idx + 1));
        }
        text[lines - 1] = message.substring(len / lines * (lines - 1));
        int maxWidth = GameScreen.smallFont.stringWidth(text[0]);
        for (int idx = 1; idx < lines; idx++) {
            if (maxWidth < GameScreen.smallFont.stringWidth(text[idx])) {
                maxWidth = GameScreen.smallFont.stringWidth(text[idx]);
            }
        }
        int left = (176 - maxWidth) / 2;
        int top = bottom - lineHeight * lines;
        int boxX = left - margin;
        int boxY = top - margin;
        int boxWidth = maxWidth + margin * 2;
        int boxHeight = lineHeight * lines + margin * 2;
        g.setColor(8388608);
        fillRect(g, boxX, boxY, boxWidth, boxHeight);
        g.setColor(16768811);
        drawRect(g, boxX, boxY, boxWidth, boxHeight);
        for (int idx = 0; idx < lines; idx++) {
            g.setColor(0);
            drawText(g, text[idx], left + 1, top + idx * lineHeight, Graphics.LEFT | Graphics.TOP);
            g.setColor(16777215);
            drawText(g, text[idx], left, top + idx * lineHeight, Graphics.LEFT | Graphics.TOP);
        }
    }

    /**
     * Reads one chunk: a two-byte big-endian offset, a two-byte length, then length bytes stored
     * at cache[offset]. The result is cache[0..offset + length), so its first offset bytes are
     * whatever earlier chunks left in the shared buffer, and chunks must be read in their stored
     * order.
     */
    private byte[] readChunk(InputStream stream, byte[] cache) {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        try {
            int offset = (stream.read() << 8) + stream.read();
            int length = (stream.read() << 8) + stream.read();
            readFully(stream, cache, offset, length);
            buffer.write(cache, 0, offset + length);
        } catch (Exception e) {
        }
        return buffer.toByteArray();
    }

    /**
     * Same chunk framing as readChunk, decoded straight into an Image; null on any failure.
     */
    private Image loadImage(InputStream stream, byte[] cache) {
        try {
            int offset = (stream.read() << 8) + stream.read();
            int length = (stream.read() << 8) + stream.read();
            readFully(stream, cache, offset, length);
            return Image.createImage(cache, 0, offset + length);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Reads len bytes into cache at off, stopping early at end of stream; returns false only when
     * a read throws.
     */
    public boolean readFully(InputStream stream, byte[] cache, int off, int len) {
        try {
            int total = 0;
            int read = 0;
            do {
                read = stream.read(cache, off + total, len - total);
                total += read;
                if (-1 == read) {
                    break;
                }
            } while (total < len);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Writes one store per type, each as a single record with id 1: type 0 holds 20 scores as
     * ints, then 20 level bytes and 20 combo bytes, table by table (120 bytes); type 1 holds the
     * 10 settings bytes. The first save adds the record and later ones overwrite it, and failures
     * are ignored.
     */
    private void saveRecords(byte recordType) {
        try {
            RecordStore store = RecordStore.openRecordStore(GameConstants.SAVE_KEYS[recordType], true);
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(buffer);
            if (recordType == 0) {
                for (idx = 0; idx < 4; idx++) {
                    for (idx2 = 0; idx2 < 5; idx2++) {
                        out.writeInt(highScores[idx][idx2]);
                    }
                }
                for (idx = 0; idx < 4; idx++) {
                    for (idx2 = 0; idx2 < 5; idx2++) {
                        out.writeByte(recordLevels[idx][idx2]);
                    }
                }
                for (idx = 0; idx < 4; idx++) {
                    for (idx2 = 0; idx2 < 5; idx2++) {
                        out.writeByte(recordCombos[idx][idx2]);
                    }
                }
            } else {
                for (idx = 0; idx < 10; idx++) {
                    out.writeByte(settings[idx]);
                }
            }
            out.flush();
            byte[] data = buffer.toByteArray();
            if (store.getNextRecordID() == 1) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
            out.close();
            buffer.close();
        } catch (Exception e) {
        }
        System.gc();
    }

    /**
     * reads back exactly the layout saveRecords writes. On any failure, a missing store included,
     * the type asked for returns to its defaults
     */
    private void loadRecords(byte recordType) {
        try {
            RecordStore store = RecordStore.openRecordStore(GameConstants.SAVE_KEYS[recordType], false);
            ByteArrayInputStream buffer = new ByteArrayInputStream(store.getRecord(1));
            DataInputStream in = new DataInputStream(buffer);
            if (recordType == 0) {
                for (idx = 0; idx < 4; idx++) {
                    for (idx2 = 0; idx2 < 5; idx2++) {
                        highScores[idx][idx2] = in.readInt();
                    }
                }
                for (idx = 0; idx < 4; idx++) {
                    for (idx2 = 0; idx2 < 5; idx2++) {
                        recordLevels[idx][idx2] = in.readByte();
                    }
                }
                for (idx = 0; idx < 4; idx++) {
                    for (idx2 = 0; idx2 < 5; idx2++) {
                        recordCombos[idx][idx2] = in.readByte();
                    }
                }
            } else {
                for (idx = 0; idx < 10; idx++) {
                    settings[idx] = in.readByte();
                }
            }
            store.closeRecordStore();
            in.close();
            buffer.close();
        } catch (Exception e) {
            if (recordType == 0) {
                clearScores();
            } else {
                resetSettings();
            }
        }
        System.gc();
    }

    /**
     * True once strictly more than interval ms of game clock have passed since the stamp.
     */
    private boolean hasElapsed(long since, int interval) {
        if (clock - since > interval) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Stamps come from the game clock, not the wall clock, so they halt with the loop.
     */
    private long now() {
        return clock;
    }

    /**
     * Tries mode 2 first and falls back to mode 1 when that player is not ready, dropping the
     * first player before the second is built.
     */
    private void initAudio() {
        audioMode = detectAudioMode();
        audio = new AudioManager(audioMode, 20);
        if (audioMode == 2 && !audio.isReady()) {
            audioMode = 1;
            audio = null;
            System.gc();
            audio = new AudioManager(audioMode, 0);
        }
    }

    private int detectAudioMode() {
        return 2;
    }

    private void loadSoundData(byte[][] data) {
        audio.setTrackData(data);
    }

    /**
     * With settings[3] 0 channels 0 and 2 play, with 1 channels 0 and 1; nothing plays when volume
     * is 0 or settings[2] is 1. 2097154 has channel 2, so it is heard only when settings[3] is 0.
     */
    private void playSound(int track) {
        if (settings[2] == 1) {
            return;
        }
        // bits 20-23 of the code select the channel the sound belongs to
        int channel = (track & 0xf00000) >> 20;
        int volume = 0;
        if (settings[4] > 0) {
            volume = settings[4];
        }
        if (channel == 0 || channel == 2 && settings[3] == 0) {
            if (settings[4] > 0) {
                audio.playTrack(track, volume);
            }
        } else if (channel == 1 && settings[3] == 1 && settings[4] > 0) {
            audio.playTrack(track, volume);
        }
    }

    public void stopSound() {
        audio.stopPlayback();
    }

    /**
     * Negative amounts are sent as 0.
     */
    public void setVolume(int amount, boolean isMusic) {
        int scaled = 0;
        if (amount > 0) {
            scaled = amount;
        }
        audio.setVolume(scaled, isMusic);
    }

    /**
     * Meter frame plus a bar up to 75 pixels wide: value * 75 / maxValue, so energy 40 of 100
     * fills 30. Mode 0 colours by share (over 60 %, over 30 %, else), mode 1 by seconds at 40 and
     * 15, the same bounds the music uses.
     */
    private void drawMeter(Graphics g, int x, int y, int value, int maxValue) {
        drawImage(g, sprites[22], x, y, Graphics.LEFT | Graphics.TOP);
        if (gameMode == 0) {
            if (value > maxValue * 6 / 10) {
                g.setColor(65535);
            } else if (value > maxValue * 3 / 10) {
                g.setColor(16776960);
            } else {
                g.setColor(16711680);
            }
        } else if (value >= 40) {
            g.setColor(65535);
        } else if (value >= 15) {
            g.setColor(16776960);
        } else {
            g.setColor(16711680);
        }
        fillRect(g, x + 2, y + 2, value * 75 / maxValue, 4);
    }

    /**
     * Digits come from a strip of 9-pixel glyphs in sprites[20], picked by clipping and shifting.
     * With a width, leading zeros are drawn, so 42 in 3 digits shows 042; with width 0 up to 8
     * digits show without leading zeros, and a value of 0 shows nothing.
     */
    private void drawNumber(Graphics g, int value, int x, int y, int digits) {
        if (digits == 0) {
            // without a fixed width, leading zeros are skipped
            int drawn = 0;
            boolean started = false;
            for (int place = 8; place > 0; place--) {
                int divisor = 1;
                for (int k = 1; k < place; k++) {
                    divisor *= 10;
                }
                int digit = value / divisor % 10;
                if (digit != 0 || started) {
                    started = true;
                    int digitX = x + 9 * drawn;
                    setClipRect(g, digitX, y, 9, 11);
                    drawImage(g, sprites[20], digitX - digit * 9, y, Graphics.LEFT | Graphics.TOP);
                    drawn++;
                }
            }
        } else {
            for (int place = digits; place > 0; place--) {
                int divisor = 1;
                for (int k = 1; k < place; k++) {
                    divisor *= 10;
                }
                int digitX = x + 9 * (digits - place);
                setClipRect(g, digitX, y, 9, 11);
                drawImage(g, sprites[20], digitX - value / divisor % 10 * 9, y, Graphics.LEFT | Graphics.TOP);
            }
        }
        g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
    }

    /**
     * Symbols from the 9-pixel strip in sprites[21]: x at 0, + at 9, @ at 18 and : at 27.
     */
    private void drawSymbol(Graphics g, char symbol, int x, int y) {
        setClipRect(g, x, y, 9, 11);
        switch (symbol) {
            case '+':
                drawImage(g, sprites[21], x - 9, y, Graphics.LEFT | Graphics.TOP);
                break;
            case ':':
                drawImage(g, sprites[21], x - 27, y, Graphics.LEFT | Graphics.TOP);
                break;
            case '@':
                drawImage(g, sprites[21], x - 18, y, Graphics.LEFT | Graphics.TOP);
                break;
            case 'x':
                drawImage(g, sprites[21], x, y, Graphics.LEFT | Graphics.TOP);
                break;
        }
        g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
    }

    /**
     * The badge image holds two frames stacked vertically; frame 0 or 1 shows the top or bottom
     * half, and callers pass subTimer % 20 / 10 to swap them every 10 frames.
     */
    private void drawRating(Graphics g, int x, int y, int frame) {
        int width = sprites[13].getWidth();
        int height = sprites[13].getHeight() / 2;
        setClipRect(g, x, y, width, height);
        drawImage(g, sprites[13], x, y - frame * height, Graphics.LEFT | Graphics.TOP);
        g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
    }

    /**
     * These wrappers add GameScreen's offsets, so every layout number in this class is relative to
     * the offset origin.
     */
    private void drawImage(Graphics g, Image img, int x, int y, int anchor) {
        g.drawImage(img, x + GameScreen.offsetX, y + GameScreen.offsetY, anchor);
    }

    private void drawText(Graphics g, String text, int x, int y, int anchor) {
        g.drawString(text, x + GameScreen.offsetX, y + GameScreen.offsetY, anchor);
    }

    private void drawLine(Graphics g, int x1, int y1, int x2, int y2) {
        g.drawLine(x1 + GameScreen.offsetX, y1 + GameScreen.offsetY, x2 + GameScreen.offsetX, y2 + GameScreen.offsetY);
    }

    private void drawRect(Graphics g, int x, int y, int width, int height) {
        g.drawRect(x + GameScreen.offsetX, y + GameScreen.offsetY, width, height);
    }

    private void fillRect(Graphics g, int x, int y, int width, int height) {
        g.fillRect(x + GameScreen.offsetX, y + GameScreen.offsetY, width, height);
    }

    private void setClipRect(Graphics g, int x, int y, int w, int h) {
        g.setClip(x + GameScreen.offsetX, y + GameScreen.offsetY, w, h);
    }

    /**
     * Draws the picture centred at the top twice, each time clipped to one half of the screen,
     * with an odd last row going to the lower half; it does not add the offsets.
     */
    private void drawBackgroundImage(Graphics g, Image img) {
        g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight / 2);
        g.drawImage(img, GameScreen.screenWidth / 2, 0, Graphics.TOP | Graphics.HCENTER);
        g.setClip(0, GameScreen.screenHeight / 2, GameScreen.screenWidth, GameScreen.screenHeight / 2 + GameScreen.screenHeight % 2);
        g.drawImage(img, GameScreen.screenWidth / 2, 0, Graphics.TOP | Graphics.HCENTER);
        g.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
    }

    /**
     * vibrates for durationMs when settings[6] is 0, and onStart stops it 100 ms after
     * vibrationStopTime. With settings[6] set, any running one stops instead
     */
    public void vibrate(int durationMs) {
        if (device != null) {
            if (settings[6] == 0) {
                device.vibrate(durationMs);
                vibrationStopTime = frameStart + durationMs;
                vibrating = true;
            } else {
                stopVibration();
            }
        }
    }

    /**
     * Stops a running vibration; onStart also calls it once the planned end has passed by 100 ms.
     */
    public void stopVibration() {
        if (device != null) {
            device.stopVibration();
            vibrating = false;
        }
    }

    /**
     * one of 8 backgrounds. The old image is released first so only one is held, and on failure
     * backgroundImage stays null
     */
    private void loadRandomBackground() {
        themeIndex = (byte) Math.abs(random.nextInt() % 8);
        backgroundImage = null;
        System.gc();
        try {
            backgroundImage = Image.createImage(GameConstants.BACKGROUND_PATHS[themeIndex]);
        } catch (Exception e) {
        }
    }
}
