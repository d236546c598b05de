/*
 * Runs the game on a MIDP Canvas: paint draws the current state (logo, loading, splash, menus,
 * race or demo overlay), and run steps runState through startup loading, a 70 ms menu loop and the
 * race loop. startGame caches the width and runs state 1 on the caller's thread, which starts
 * gameThread for the rest. Keys go straight to the race or into pendingCommand for handleKey on
 * the game thread. handleAction turns selected items into screens from buildScreen and into
 * RaceSession starts and ends. Career state is saved by saveGame in one record that loadSaveData
 * reads in the same order.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Main game canvas.
 * Handles screen rendering, menu navigation, game state,
 * race lifecycle, high score management, career progression, and demo mode.
 * Extends Canvas and implements Runnable for the game loop thread.
 */
public final class RaceCanvas extends Canvas implements Runnable {

    // --- Career Progression ---
    public int prize = 0;    // Time-based prize of the last race
    public int bonus = 0;    // Placement bonus of the last race
    public boolean moreGamesPrompt = true; // Shows the localized "more games" text and exits after opening a link

    // --- Demo Mode Fields ---
    public boolean linkAvailable = true;   // When false, the "more games" screen shows the URL text
    public boolean won = false;            // Whether player won the race
    /**
     * keyPressed turns this code into -7 on most menu and race screens, toggles between soundMenu
     * and exitMenu on those two, exits during logo, loading and splash, and in the demo overlay
     * also accepts its negation.
     */
    public int backKeyCode = -8;           // Key code for back/exit action
    public boolean demoRunsInline = true;  // When false, the demo timer is run from the race loop
    public boolean buyAvailable = true;    // Whether "Buy" option is shown in demo overlay
    /**
     * paint shows the expired-demo overlay only while this is true, and okItem ends the demo
     * instead of quitting only once it is set; it becomes true whenever the demo welcome screen is
     * shown.
     */
    public static boolean gameRunning = false; // Set once the menus are shown

    // --- Global Static State ---
    public static int screenWidth;         // Cached canvas width for static access
    public static String[] texts;          // Localized text label strings (indexed by text ID)
    public static GMIDlet midlet;          // Reference to the MIDlet instance
    /**
     * Null whenever no race exists: startGameItem creates it, and the race loop, quitItem,
     * quitConfirmItem and the career start branch dispose it and set it back to null.
     */
    public static RaceSession race;        // Current active race session

    // --- MIDP Display ---
    public final Display display;          // Cached display reference

    // --- Menu Items ---
    public MenuItem startItem;
    public MenuItem okItem;
    public MenuItem trackItem;
    public MenuItem difficultyItem;
    public MenuItem optionsItem;
    public MenuItem dryTrackItem;         // Dry track mode
    public MenuItem wetTrackItem;         // Wet track mode
    public MenuItem tuningItem;
    public MenuItem hardItem;             // Hard difficulty
    public MenuItem mediumItem;           // Medium difficulty
    public MenuItem easyItem;             // Easy difficulty
    public MenuItem raceItem;
    public MenuItem quickRaceItem;
    public MenuItem shareItem;
    public MenuItem saveItem;
    public MenuItem confirmItem;
    public MenuItem startRaceItem;        // Start race on selected car
    public MenuItem exitItem;
    public MenuItem retryConfirmItem;
    public MenuItem gameHelpItem;         // In-game help screen
    public MenuItem aboutItem;            // About screen
    public MenuItem highScoresItem;       // High scores screen
    public MenuItem quitItem;             // Quit the running race
    public MenuItem mainMenuItem;
    public MenuItem resumeRaceItem;
    public MenuItem demoBuyItem;
    public MenuItem winItem;              // Win screen item
    public MenuItem garageItem;
    public MenuItem soundItem;
    public MenuItem nextLevelItem;
    public static MenuItem newGameItem;   // Starts a new career
    public static MenuItem carOkItem;     // Car selection OK
    public MenuItem retryItem;

    // --- Game State ---
    public MenuItem resumeItem;
    public MenuItem settingsMenuItem;     // Opens the settings screen
    /**
     * Saved and read back as a short with the career data; resetCareer and a new career both write
     * -1.
     */
    public static int selectedSlot = -1;
    public MenuItem musicToggleItem;
    /**
     * waitForFocus sets it to one second after the canvas reappears while menus are up with no
     * race; the menu loop then starts menu music once and puts it back to Long.MAX_VALUE.
     */
    public long pauseTimeout = Long.MAX_VALUE; // Time at which music restarts after focus returns
    public MenuItem trackOkItem;
    public MenuItem startGameItem;
    private MenuItem submitScoreItem;      // Opens the score submission prompt
    private MenuItem submitConfirmItem;    // Confirms score submission
    private MenuItem quitConfirmItem;      // Confirms leaving the race
    private MenuItem soundToggleItem;      // Sound setting
    private MenuItem settingsBackItem;     // Leaves settings and saves
    private MenuItem languageOkItem;       // Language screen confirm
    private MenuItem languageChoiceItem;   // Language setting

    // --- Language / Resources ---
    public static int languageCount = -1;      // Total number of available languages
    public static int languageIndex = -1;      // Currently loaded language index
    public static String[] languages;          // Language codes
    public static String languageSuffix;       // Font resource suffix
    public static Thread gameThread;           // The game loop thread
    public int pendingCommand;                 // Pending key for the menu loop
    /**
     * waitForFocus keeps polling until this is positive; hideNotify clears it to 0, so a later
     * showNotify is needed to release that loop.
     */
    public long showTime;                      // System time when app was shown
    /**
     * Any positive value tells waitForFocus that the canvas was hidden since its last check; that
     * method clears it back to 0.
     */
    public long hideTime;                      // System time when app was hidden
    /**
     * Held while painting a MenuPanel whose flags include 0x10, such as the settings screen (flags
     * 17) and the car screens (flags 26).
     */
    private final Object paintLock = new Object();
    /**
     * Private and never notified in this class, so every wait on it ends by timeout: 70 ms minus
     * frame time in the menu loop and 100 ms per poll in waitForFocus.
     */
    private final Object waitLock = new Object();
    /**
     * Bytes from RaceSession.writeState taken when a career level is completed; readState replays
     * them at career race start. Null means nothing stored and is saved as a zero length.
     */
    private byte[] savedGameData;              // Serialized career race state

    // --- UI Panels (MenuPanels) ---
    public MenuItem helpMenuItem;
    public MenuItem resetItem;             // Confirms clearing save data
    public MenuPanel mainMenu;             // Main menu screen
    public MenuPanel retryMenu;
    public MenuPanel currentScreen;        // Currently active menu screen
    private MenuPanel languageMenu;        // Language selection screen

    // --- Game State Machine ---
    public static int gameState = -2;        // Current game state (-2=logo, -3=loading, 1=racing)
    private MenuPanel lastMenu;
    private MenuPanel lastSubMenu;

    // --- Settings Navigation ---
    public MenuPanel soundMenu;
    public MenuPanel subMenu;

    public MenuPanel tuneMenu;
    public MenuPanel exitMenu;

    // --- Demo Mode ---
    public MenuPanel demoMenu;             // Demo welcome screen
    public MenuItem yesItem;              // Yes / accept
    public MenuItem noItem;               // No / decline
    public MenuItem continueDemoItem;     // Continue from the demo welcome screen
    /**
     * Indexes the 12-entry name table in paint and trackMirrors and trackTable; browsing wraps it
     * within 0..trackCount-1, while career progress can push it to trackCount, which handleAction
     * treats as the career being over.
     */
    public static int level;              // Current track index

    // --- Images ---
    private Image logoImage;                     // Game logo image
    public static Image wheelImage = null;       // Wheel image moving along the loading bar
    public static Image flagImage = null;
    public static Image youLoseImage;            // "You Lose" image
    public static Image winCupImage = null;      // Trophy / win cup image

    // --- Run State ---
    public static int runState = 1;              // -1=quit, 1=init, 2=setup, 3=menu, 4=race start, 5=racing
    public static String[] labels;               // Text labels
    public static String[] soundNames;
    public static String[] extraLabels;

    /**
     * Indices into soundNames stepped through by the soundItem branch of handleAction while the
     * career is running; longSequence is used once level reaches trackCount.
     */
    private static final byte[] shortSequence = {0, 1};
    private static final byte[] longSequence = {53, 54, 55, 56, 56};
    /**
     * Pre-incremented before each use, so the first entry shown is index 1; only resetCareer and a
     * new career reset it to 0.
     */
    private static int sequenceIndex;
    /**
     * Set to 1 at the start of the load state; openLevelStream returns null for any other value.
     */
    public static int streamMode;

    public static Random random;                  // Random number generator
    public static long frameStart;

    /**
     * Set to 12 during loading; track browsing wraps at it and a career at or past it is finished.
     */
    public static int trackCount = 1;             // Number of tracks

    /**
     * Indexed by tile id from a track's segment list; tileMasks holds one mask per id, which
     * loadTrack copies with the tile's length.
     */
    public static byte[][] trackTiles;         // Track tile data
    public static byte[][] tileMasks;          // Tile collision masks

    /**
     * Kept sorted from highest to lowest by addHighScore; a zero entry ends the list that
     * buildHighScores shows.
     */
    private int[] highScores;                     // High score values (5 entries)
    private String[] highScoreNames;              // High score player names (5 entries)
    private static final String[] defaultNames = {
            "Ranger", "Green Venom", "Dirt Yellow", "Twilight", "Blu Lightining"
    };                                            // Default high score names
    private static final int[] defaultScores = {
            8000, 5000, 3000, 2000, 1000
    };                                            // Default high scores
    /**
     * Car shown in the car menu, cycled over 0..5 by handleKey; it also indexes carNames, Car.cars
     * and CarData.speedFactors.
     */
    public static int selectedCarIndex = 0;       // Selected car index
    public MenuPanel carMenu;             // Car selection menu

    public static String[] carNames;
    public static byte[] mapData;

    private int frameCounter;
    /**
     * Written and read as a short in the save record and cleared by resetCareer; the car menu's
     * lock icon test checks for 0 or less.
     */
    public static short money;
    /**
     * Counts first-place finishes on the result screen: the first win turns on mediumMode and the
     * second hardMode. Choosing medium or hard sets it to 1 or 2, and building the type 26 main
     * menu clears it.
     */
    public static short wins = 0;
    /**
     * The browsing screen's preview shows a lock from this level upward, and handleKey opens
     * levels 0..unlockedLevel-1; nextLevel sets it to 3, 6, 9 or 12 when those levels are reached.
     */
    public int unlockedLevel = 1;              // Highest unlocked level
    /**
     * Cars 0..maxCarIndex get the start command; nextLevel raises it by one at each milestone up
     * to 6, and resetCareer puts it back to 2.
     */
    public static byte maxCarIndex = 2;         // Highest unlocked car
    public MenuPanel trackMenu;          // Track selection screen

    /**
     * Lock text put back into texts[37] when the shown track is locked; loadStrings sets both
     * together.
     */
    private String lockedLabel;                      // Saved lock message label

    // --- Mode Flags ---
    public static boolean careerMode;
    /**
     * mediumMode and hardMode choose the result bonus table, with the smallest table used when
     * neither is set; each difficulty entry sets its own flag and clears the other two.
     */
    public static boolean easyMode = true;
    public static boolean extraMode = false;
    public static boolean mediumMode = false;
    public static boolean unlockedMedium = false;
    public static boolean unlockedHard = false;
    public static boolean hardMode = false;
    public static boolean trackWet = false;           // Wet weather track mode

    // --- Per-track tables ---
    public static byte[] trackMirrors;              // Mirror image index per track
    /**
     * Read with its length prefix from the l resource, after which its first 13 entries are
     * overwritten.
     */
    public static byte[] carPhysicsB;
    public static byte[] trackTable;                // Track layout per track
    public static byte[] carTable;
    public static byte[] spriteTable;
    /**
     * Indexed by the layout id from trackTable, not by level; loadTrack copies the entry into
     * RaceSession.startDirection.
     */
    public static byte[] startDirections;           // Start direction per layout

    // --- Screen Layout ---
    public static int screenW = 0;            // Screen width
    public static int screenH;                // Screen height
    public static int centerX;                // Center X
    public static int centerY;                // Center Y

    public static String moreGamesUrl = null;  // "More games" URL
    private MenuItem moreGamesItem;          // "More games" menu item

    private MenuPanel infoMenu;                // "More games" screen

    // --- Loading ---
    public int tileWidth;                      // Border tile width in pixels
    /**
     * Computed as 54 minus the border tile width once images are loaded; paint draws the top
     * border row and the top of the grey menu band here.
     */
    public int baseY;                          // Top of the menu area
    public long startTime;
    public static int loadProgress = 0;           // Loading progress percentage
    public static boolean loading = false;            // Is loading in progress?
    /**
     * One colour per row of the four-row loading bar, used for its unfilled part.
     */
    public static final int[] shadowColors = { 0x000000, 0x000000, 0x404040, 0x808080 };
    /**
     * Cleared by a successful loadStrings; two conditions in the startup splash loop test it.
     */
    public boolean pendingLoad = false;

    /**
     * The constructor overwrites both with 128 by 160; the result screen places its total from
     * logicalHeight.
     */
    public static int logicalWidth = 240;        // Logical viewport width
    public static int logicalHeight = 320;      // Logical viewport height

    // --- Sprite Storage ---
    public static short[][][] spriteFrames;         // All loaded sprite data [spriteIndex][frameIndex][dataWords]
    /**
     * resetSprites writes 32001 into index 5 of each of the first spriteCount entries.
     */
    public static short[][] spriteCels;             // Currently active sprite pointers (16 slots)
    public static short spriteCount;               // Number of active sprite slots

    public boolean altScreen;
    public boolean cheatEnabled;              // Cheat mode enabled flag
    /**
     * Count of cheatCode keys matched so far; once it reaches the length, cheatEnabled is set and
     * later keys leave it unchanged.
     */
    private byte cheatIndex;                   // Current position in cheat code sequence
    /**
     * Compared with normalized key codes one at a time in trackCheat; any mismatch starts over
     * from the first element.
     */
    private byte[] cheatCode = { -1, -1, -2, -2, -3, -4, -3, -4 }; // Key sequence to enable cheat

    public boolean moreGamesEnabled;          // "More Games" enabled
    public String moreGamesName = "";         // "More Games" label
    public boolean demoMode;                  // Demo mode enabled
    public String demoText = "";              // Demo overlay text
    public String demoUrl = "";               // Demo buy URL
    public int demoTime;                      // Demo time
    /**
     * Created by readAppProperties only when the DemoMode property is on; every use guards it with
     * demoMode or a null check.
     */
    public GameTimer demo;                    // Demo countdown timer
    /**
     * openUrl ends the MIDlet after a link request, successful or failed, only while this is true.
     */
    public boolean exitOnLink = false;        // Exit after opening the buy link

    /**
     * Constructor. Initializes random source, career state and URL seed.
     * @param gameMidlet The MIDlet instance for lifecycle notifications
     */
    public RaceCanvas(GMIDlet gameMidlet) {
        midlet = gameMidlet;
        display = Display.getDisplay(gameMidlet);

        // Seeded from the clock so the quick-race track differs between launches.
        random = new Random(SystemUtil.now());
        // Puts career fields and the shared RaceSession arrays into valid defaults before any save
        // is read; loadSaveData overwrites them later.
        resetCareer();

        // These replace the 240 by 320 field defaults.
        logicalWidth = 128;
        logicalHeight = 160;

        // A first seed from the clock; loadSaveData replaces it when a save record is read.
        UrlSigner.seedHigh = SystemUtil.now();
    }

    // --- MIDP Canvas Callbacks ---

    /**
     * Canvas paint callback — renders the entire game screen.
     * Handles race rendering, menu rendering, loading bar, and demo overlay.
     * @param gfx The graphics context provided by the MIDP canvas
     */
    public final void paint(Graphics gfx) {
        // Stores the context in GMIDlet.graphics so GMIDlet and TextDraw helpers draw into this
        // frame.
        GMIDlet.graphics = gfx;

        // --- Demo expired: show the demo overlay instead of the game ---
        if (demoMode && demo.running && gameState > 0 && gameRunning) {
            // While the overlay is up, music stops and a running race stays paused; with no race,
            // loadStrings(true) reloads the font and texts TextDraw uses.
            GMIDlet.stopMusic();

            if (race != null) {
                race.paused = true;
            } else {
                loadStrings(true);
            }

            int width = ((Displayable) this).getWidth();
            int height = ((Displayable) this).getHeight();
            int x = 0;
            int y = 0;

            // Black fills the canvas, then a coloured panel covers all but the bottom 20 pixels,
            // leaving a strip for the Exit and Buy labels.
            GMIDlet.graphics.setColor(0);
            GMIDlet.graphics.fillRect(0, 0, ((Displayable) this).getWidth(), ((Displayable) this).getHeight());

            GMIDlet.graphics.setColor(1992363);
            GMIDlet.graphics.fillRect(0, 0, ((Displayable) this).getWidth(), ((Displayable) this).getHeight() - 20);

            // --- Strip "http://" from demo URL for display ---
            String url;
            // Drops the seven-character scheme prefix so only host and path are shown; other URLs
            // are shown unchanged.
            if ((url = this.demoUrl).startsWith("http://")) {
                url = url.substring(7);
            }

            // Overlay text and URL are joined with a separator string and wrapped to the canvas
            // width by the demo timer.
            String[] lines = demo.wrapText(new StringBuffer().append(demoText).append("/visit:/").append(url).toString(), width);

            // Title centred at the top; font 0 is used only for this heading.
            TextDraw.drawText(0, "DEMO", width / 2, 5, 17);

            // --- Render each demo text line (shows remaining time on 2nd line) ---
            for (int i = 0; i < lines.length; i++) {
                // The entry at index 1 is replaced by the remaining time while minutes or seconds
                // are non-zero; entries sit 10 pixels apart from y=30, so that entry is at y=40.
                if (i == 1 && (demo.minutes != 0 || demo.seconds != 0)) {
                    TextDraw.drawText(2, new StringBuffer().append("Demo time left ").append(demo.formatTime()).append(".").toString(), width / 2, 30 + i * 10, 17);
                } else {
                    TextDraw.drawText(2, lines[i], width / 2, 30 + i * 10, 17);
                }
            }

            // --- Bottom buttons: Exit (right) and Buy (left) ---
            TextDraw.drawText(2, "Exit", width - 1, height, 40);
            // Matches keyPressed: -5, -6 or 53 open demoUrl when buyAvailable, and -7 or the back
            // key exit.
            if (buyAvailable) {
                TextDraw.drawText(2, "Buy", 1, height, 36);
            }
            // Nothing else is drawn while the overlay is active.
            return;
        }

        // --- Cache screen dimensions on first paint ---
        if (screenW == 0) {
            // screenW doubles as a first-paint flag; the centre uses a right shift, so a
            // 176-pixel-wide canvas gives centerX 88.
            screenW = getWidth();
            screenH = getHeight();
            centerX = screenW >> 1;
            centerY = screenH >> 1;
        }

        // Race frames are drawn entirely by the session; the menu code below is skipped.
        if (gameState == 1) {
            race.render();
        } else if (gameState == -2) {
            // Logo state: white background with the logo centred, drawn only once the logo image
            // exists.
            if (logoImage != null) {
                GMIDlet.graphics.setColor(255, 255, 255);
                GMIDlet.graphics.fillRect(0, 0, screenW, screenH);
                GMIDlet.drawImage(logoImage, centerX, centerY, 3);
            }
        } else if (gameState == -3) {
            // Loading state: the grey fill covers the black one, and LOADING is centred on its
            // baseline (anchor 65 is HCENTER|BASELINE).
            GMIDlet.graphics.setColor(0); GMIDlet.graphics.fillRect(0, 0, getWidth(), getHeight());
            GMIDlet.graphics.setColor(66, 65, 58); GMIDlet.graphics.fillRect(0, 0, getWidth(), getHeight());
            GMIDlet.graphics.setColor(255, 255, 255); GMIDlet.graphics.drawString("LOADING", centerX, centerY, 65);
            // Bar placed 20 pixels below centre; its bar and wheel are drawn only in this state.
            drawLoadingBar(screenWidth / 2, centerY + 20);
        } else if (gameState == 0 && GMIDlet.images != null && GMIDlet.images[1] != null) {
            // Intro splash
            wheelImage = null;
            // Splash image 1 is drawn only until the startup loop releases it; the wheel image is
            // dropped as soon as the splash is reached.
            GMIDlet.graphics.setColor(7149849);
            GMIDlet.graphics.fillRect(0, 0, screenW, screenH);
            GMIDlet.drawImageById(1, centerX, centerY, 3);
        } else if (gameState != -1 && currentScreen != null) {
            // --- MENU SCREEN RENDERING ---

            if (currentScreen.screenType != 35) {
                // Every screen except the result screen (type 35) gets a black backdrop, a grey
                // band from baseY to 30 pixels above the bottom, and border tile rows at both
                // edges of the band.
                GMIDlet.graphics.setColor(0, 0, 0);
                GMIDlet.graphics.fillRect(0, 0, screenW, screenH);
                GMIDlet.graphics.setColor(66, 65, 58);
                GMIDlet.graphics.fillRect(0, baseY, screenW, screenH - 30 - baseY);
                // Tiles repeat every tileWidth pixels; a 176-pixel screen with 16-pixel tiles gets
                // 11 per row.
                for (int x = 0; x < screenW; x += tileWidth) {
                    GMIDlet.drawImageById(41, x, screenH - 30, 36);
                    GMIDlet.drawImageById(41, x, baseY, 36);
                }
            }

            // Types 18 and 30 are car screens and take the else branch; others may draw a track
            // preview, the win or lose text, or the result image.
            if (currentScreen.screenType != 18 && currentScreen.screenType != 30) {
                // Flag 0x100 marks a track preview: name, mirror image, optional lock icon and the
                // map outline fitted above the bottom border.
                if ((currentScreen.flags & 0x100) != 0) {
                    // Track preview: title, map and lock icon
                    String[] names = { "Circuit1", "Highway Escape", "Steal The Desire", "Circuit2", "Highway Escape2", "Steal The Desire2", "Circuit3", "Highway Escape3", "Steal The Desire3", "Circuit4", "Highway Escape4", "Steal The Desire4" };
                    // The name table has 12 entries, matching trackCount, so level must stay
                    // within 0..11 here.
                    String title = names[level];
                    int logoW = GMIDlet.getImageWidth(10);
                    int logoH = GMIDlet.getImageHeight(10);
                    int x = centerX - (logoW >> 1) + 2;
                    int y = currentScreen.originY;

                    TextDraw.drawText(2, title, centerX, y, 17);
                    y += 12;
                    GMIDlet.drawImageById(10, x, y, 20);

                    // The browsing screen (type 20) shows the lock from unlockedLevel upward,
                    // other previews only above it: with unlockedLevel 3, level 3 is locked while
                    // browsing but not elsewhere. Career mode never shows it.
                    if (currentScreen.screenType == 20) {
                        if (level >= unlockedLevel && !careerMode) {
                            GMIDlet.drawImageById(8, centerX, y + (logoH >> 1) - (GMIDlet.getImageHeight(8) >> 1) + 3, 17);
                        }
                    } else if (level > unlockedLevel && !careerMode) {
                        GMIDlet.drawImageById(8, centerX, y + (logoH >> 1) - (GMIDlet.getImageHeight(8) >> 1) + 3, 17);
                    }

                    y += logoH;

                    // Height left for the map between the mirror image and the bottom border row.
                    int landH = screenH - 30 - GMIDlet.getImageHeight(41) - y;
                    // trackBounds holds min x, min y, max x, max y; subtracting the midpoint
                    // centres the map. Bounds -40..60 with centerX 64 give 54, and 54-40=14 to
                    // 54+60=114 is symmetric about 64.
                    int centerBar = centerX - (RaceSession.trackBounds[2] + RaceSession.trackBounds[0]) / 2;
                    // Half the spare height, floored at 0 when the map is taller than the space: a
                    // 100-pixel area and an 80-pixel map give 10.
                    int landInset = (landH - (RaceSession.trackBounds[3] - RaceSession.trackBounds[1])) / 2;
                    if (landInset < 0) {
                        landInset = 0;
                    }
                    // Shifts the map so its minimum y lands at y plus the inset.
                    int mapY = (y - RaceSession.trackBounds[1]) + landInset;

                    // Draws the map four times at one-pixel offsets in x and y to thicken the
                    // outline.
                    for (int i = 0; i < 2; i++) {
                        RaceSession.drawMap(centerBar - 1 + i, mapY, 16767744, i == 0);
                        RaceSession.drawMap(centerBar, mapY - 1 + i, 16767744, false);
                    }

                    // Arrows only on the browsing screen while MenuPanel.activeCount is below 5;
                    // frame 0 of image 31 goes left and frame 1 right.
                    if (currentScreen == trackMenu && MenuPanel.activeCount < 5) {
                        int arrowW;
                        int arrowDy = (arrowW = GMIDlet.getImageWidth(31)) >> 1;
                        int arrowDx = 2 * arrowW;
                        GMIDlet.drawImageTile(31, arrowDx, y + (landH >> 1) - arrowDy, 2, 1, 0, 0);
                        GMIDlet.drawImageTile(31, screenW - arrowDx, y + (landH >> 1) - arrowDy, 2, 1, 1, 0);
                    }
                } else if (currentScreen.screenType == 45) {
                    // won is set by the result screen builders; only a win adds the share line.
                    if (won) {
                        TextDraw.drawText(1, "You Win", centerX, centerY, 65);
                        TextDraw.drawText(2, "Share On Facebook", centerX, centerY + 40, 65);
                    } else {
                        TextDraw.drawText(1, "You Loose", centerX, centerY, 65);
                    }
                } else if (currentScreen.screenType == 35 && GMIDlet.images[30] != null) {
                    // The result screen skips the backdrop and draws image 30 just below its
                    // origin while that image is loaded; nextLevelItem releases it.
                    GMIDlet.drawImageById(30, (screenW - GMIDlet.getImageWidth(30)) / 2 + 10, currentScreen.originY + 30, 20);
                }
            } else {
                // Car selection / car screen: draw car name and animated car
                int carY = -Car.cars[selectedCarIndex].getHeight() + Car.cars[selectedCarIndex].getBaseline();
                // The car's baseline offset places it relative to the panel's title height.
                int carBaseY = currentScreen.titleHeight + carY - 10;
                int savedCar = 0;

                // The finished-race screen shows the player's car by swapping it into
                // selectedCarIndex; on any screen other than carMenu the else branch below writes
                // back savedCar.
                if (currentScreen.screenType == 30) {
                    savedCar = selectedCarIndex;
                    selectedCarIndex = RaceSession.playerCar;
                }

                // Car name drawn just above the bottom border.
                TextDraw.drawText(0, carNames[selectedCarIndex], centerX, screenH - 30, 17);
                Car.cars[selectedCarIndex].setPosition(0, carBaseY);

                // buildScreen starts the car at the right edge moving left; once it reaches the
                // centre it stops, and its state picks animation 1 or 2.
                if (Car.cars[selectedCarIndex].posX <= centerX) {
                    if (Car.cars[selectedCarIndex].state == 0) {
                        Car.cars[selectedCarIndex].speedX = 0;
                        Car.cars[selectedCarIndex].setAnimation(1, false);
                    } else if (Car.cars[selectedCarIndex].state == -1) {
                        Car.cars[selectedCarIndex].setAnimation(2, false);
                    }
                }
                // Advances the car's animation one step per paint.
                Car.cars[selectedCarIndex].animate();

                if (currentScreen == carMenu) {
                    // Arrows only while the car state is -1 or 2 and MenuPanel.activeCount is
                    // below 5.
                    if ((Car.cars[selectedCarIndex].state == -1 || Car.cars[selectedCarIndex].state == 2) && MenuPanel.activeCount < 5) {
                        int arrowH = GMIDlet.getImageWidth(31);
                        GMIDlet.drawImageTile(31, 15, screenH - 15 - arrowH, 2, 1, 0, 0);
                        GMIDlet.drawImageTile(31, screenW - 15 - arrowH, screenH - 15 - arrowH, 2, 1, 1, 0);
                    }

                    // Cars above maxCarIndex get the lock icon in career mode or with money 0 or
                    // less; handleKey separately removes the start command above maxCarIndex.
                    if (selectedCarIndex > maxCarIndex && (careerMode || money <= 0)) {
                        GMIDlet.drawImageById(8, centerX, carBaseY, 33);
                    }

                    // Car stats panel
                    int labelX = screenW - 151 >> 1;
                    // labelX centres the 151-pixel panel (101-pixel bar plus 50-pixel box), with
                    // the shift applied after the subtraction, so screenW 240 gives 44; rows start
                    // one text line plus 3 pixels below the car.
                    int labelY = carBaseY + (TextDraw.lineHeight(2) + 3);
                    frameCounter++;

                    // Sound flag 64 is the setting of musicToggleItem (texts 77 and 76); it picks
                    // the speed row's suffix, and drawStatBar converts to miles when handed
                    // texts[76].
                    String label = texts[77];
                    if (GMIDlet.isSoundFlagSet(64) != 0) {
                        label = texts[76];
                    }

                    // Each call returns the next row's y, so speed (kind 0) is drawn first and the
                    // timing row (kind 1, suffix s) below it; labels[4] heads the upgrade row.
                    int starY = drawStatBar(labelX, drawStatBar(labelX, labelY, 2, 0, label), 3, 1, "s");
                    TextDraw.drawText(2, labels[4], labelX, starY, 36);

                    // Draw icons of the active upgrades
                    int count = 0;
                    // One icon per active part from the six-frame strip of image 23, packed left
                    // to right with a 2-pixel gap.
                    for (int i = 0; i < 6; i++) {
                        if (RaceSession.activeParts[i]) {
                            GMIDlet.drawImageTile(23, labelX + count * (GMIDlet.getImageWidth(23) / 6 + 2), starY, 6, 1, i, 0);
                            count++;
                        }
                    }
                } else {
                    selectedCarIndex = savedCar;
                }
            }

            // Panels flagged 0x10 are painted while holding paintLock.
            if ((currentScreen.flags & 0x10) != 0) {
                synchronized (paintLock) {
                    currentScreen.paint(GMIDlet.graphics);
                }
            } else {
                currentScreen.paint(GMIDlet.graphics);
            }
        }

        // --- Reset Transform and Draw Loading Bar ---
        GMIDlet.graphics.translate(-GMIDlet.graphics.getTranslateX(), -GMIDlet.graphics.getTranslateY());

        // runState 4 is the race setup pass; the bar also appears whenever loading is set, such as
        // during saves and car swaps.
        if (runState == 4 || loading) {
            drawLoadingBar(screenWidth / 2, centerY + centerY / 2);
        }

        // --- Demo time remaining ---
        if (demoMode && demo != null) {
            // Remaining demo time is drawn small at the bottom left in every state;
            // Font.getFont(0, 0, 8) is the system face, plain, small, and anchor 20 is TOP|LEFT.
            gfx.setColor(1872127);
            gfx.setFont(Font.getFont(0, 0, 8));
            gfx.setClip(0, 0, screenW, screenH);
            // Both branches draw the same text; outside the race loop the method returns right
            // after.
            if (runState != 5) {
                if (demo != null) {
                    gfx.drawString(new StringBuffer().append("").append(demo.formatTime()).toString(), 5, screenH - 34, 20);
                    return;
                }
            } else if (demo != null) {
                gfx.drawString(new StringBuffer().append("").append(demo.formatTime()).toString(), 5, screenH - 34, 20);
            }
        }
    }

    /** Draws one car stat bar with its value and returns the y of the next row. */
    private static int drawStatBar(int x, int y, int labelIndex, int kind, String suffix) {
        // Frame: a 101 by 5 bar and a 50 by 12 value box to its right, filled dark and then
        // outlined.
        GMIDlet.graphics.setColor(69923);
        GMIDlet.graphics.fillRect(x, y, 101, 5);
        GMIDlet.graphics.fillRect(x + 101, y - 7, 50, 12);
        GMIDlet.graphics.setColor(7557433);
        GMIDlet.graphics.drawRect(x, y, 101, 5);
        GMIDlet.graphics.drawRect(x + 101, y - 7, 50, 12);

        int maxValue;
        // With the third argument true, the stat gives the bar length and, for kinds other than 0,
        // the shown value.
        int value = maxValue = RaceSession.getStat(kind, selectedCarIndex, true);
        String unit = " ";

        if (kind == 0) {
            int raw = RaceSession.getStat(kind, selectedCarIndex, false);
            // Speed adds 15 percent and scales by the car factor in tenths: raw 100 with factor 12
            // gives (100 + 15) * 12 / 10 = 138.
            value = (raw + raw * 15 / 100) * CarData.speedFactors[selectedCarIndex] / 10;
            // Convert to miles when the alternative unit is selected
            if (suffix.equals(texts[76])) {
                // The same 138 shows as 138000 / 1609 = 85.
                value = value * 1000 / 1609;
            }
        } else if (kind == 1) {
            // Kind 1 takes 84 percent and prints one decimal: 50 gives 42 tenths, shown as 4.2
            // then the suffix.
            int tenths = maxValue * 84 / 100;
            unit = new StringBuffer().append(".").append(tenths % 10).append(" ").toString();
            value = tenths / 10;
        }

        GMIDlet.graphics.setColor(16571140);
        // 16 * v >> 4 equals v here, so the fill is maxValue pixels wide inside the 101-pixel bar.
        GMIDlet.graphics.fillRect(x + 1, y + 1, 16 * maxValue >> 4, 4);
        TextDraw.drawText(2, labels[labelIndex], x, y, 36);
        // Value text is centred in the box; a null suffix prints the bare number.
        TextDraw.drawText(2, suffix != null ? new StringBuffer().append(value).append(unit).append(suffix).toString() : Integer.toString(value), x + 101 + 25, y - 7, 17);

        // The next row starts below the 5-pixel bar, one text line and 10 pixels of spacing.
        return y + 5 + TextDraw.lineHeight(2) + 5;
    }

    // --- MIDP Lifecycle ---

    /** Caches the canvas width and runs the startup state. */
    public final void startGame() {
        // Cached before run, which on this first call executes only state 1 on the calling thread
        // and hands the rest to gameThread.
        screenWidth = getWidth();
        run();
    }

    /** Record when the canvas is shown. */
    public final void showNotify() {
        // Any positive time releases waitForFocus.
        showTime = SystemUtil.now();
    }

    /** Stop music and pause the race when the canvas is hidden. */
    public final void hideNotify() {
        // Marks the hide for waitForFocus and clears showTime so its wait lasts until showNotify
        // runs again.
        hideTime = SystemUtil.now();
        showTime = 0L;
        // Cancels any delayed music restart.
        pauseTimeout = Long.MAX_VALUE;
        GMIDlet.stopMusic();

        // demo exists only in demo mode; its saveConfig runs each time the canvas is hidden.
        if (demo != null) {
            demo.saveConfig();
        }

        // A running race is paused while the canvas is hidden.
        if (race != null) {
            race.pause();
        }
    }

    /**
     * Load the saved state from RMS. A store that cannot be read is deleted.
     * @return true if no save was found
     */
    private final boolean loadSaveData() {
        DataInputStream stream = null;
        RecordStore store = null;
        boolean found = true;
        try {
            // Opens without creating; a missing store throws and leaves found true.
            store = RecordStore.openRecordStore("Cars2_op", false);
            stream = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
            // Reached only when the first record was read, so found becomes false.
            found = false;
        } catch (Exception e) {
        } finally {
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (Exception e) { }
            }
            // A store that could not be read is deleted so the next save starts fresh; for a
            // missing store the delete fails silently.
            if (found) {
                try {
                    RecordStore.deleteRecordStore("Cars2_op");
                } catch (Exception e) { }
            }
        }

        // Defaults go in first so a read that fails half-way still leaves full tables.
        resetHighScores();
        try {
            // Field order must match saveGame exactly. If the store was not read, stream is null
            // and this first read throws, sending control to the default branch.
            GMIDlet.soundFlags = stream.readByte();
            languageIndex = stream.readByte();

            // Read 5 high scores and names
            for (int i = 0; i < 5; i++) {
                highScores[i] = stream.readInt();
                highScoreNames[i] = stream.readUTF();
            }

            // level, unlockedLevel and maxCarIndex are single bytes; money and selectedSlot are
            // shorts.
            level = stream.readByte();
            unlockedLevel = stream.readByte();
            maxCarIndex = stream.readByte();
            money = stream.readShort();
            selectedSlot = stream.readShort();

            RaceSession.careerCar = stream.readByte();
            RaceSession.profileBytes = new byte[2];
            // Reads into a fresh 2-byte array; saveGame writes whatever length profileBytes has,
            // which is 2 for every assignment in this class.
            stream.read(RaceSession.profileBytes);

            for (int i = 0; i < 6; i++) {
                RaceSession.ownedParts[i] = stream.readBoolean();
            }
            // Both names now refer to one array, so setting activeParts[0] also marks part 0
            // owned.
            RaceSession.activeParts = RaceSession.ownedParts;
            RaceSession.activeParts[0] = true;

            short savedLength;
            // A length of 0 means no stored race, and savedGameData keeps its current value.
            if ((savedLength = stream.readShort()) > 0) {
                savedGameData = new byte[savedLength];
                stream.readFully(savedGameData);
            }

            // The URL signer seeds are the last fields of the record.
            UrlSigner.seedHigh = stream.readLong();
            UrlSigner.seedMid = stream.readInt();
            UrlSigner.seedLow = stream.readInt();

        } catch (Exception e) {
            // Missing or corrupt save: fall back to defaults
            resetHighScores();
            // Marks the language as unchosen for the startup language check.
            languageIndex = -1;
            unlockedLevel = 1;
            resetCareer();
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) { }
            }
        }
        // True when no readable record existed.
        return found;
    }

    /**
     * Serialize the current game state to RMS (persistent record store).
     * Saves high scores, sound flags, career progression, car data, and game state.
     */
    private void saveGame() {
        // Remembers the screen to return to, since a loading screen is shown during the write.
        MenuPanel previous = this.currentScreen;
        // Type 22 resets loadProgress to 0; with loading set, the four tick(20) calls take the bar
        // to 80 when the write succeeds.
        setScreen(buildScreen(22, null));
        loading = true;
        repaintNow();

        try {
            // 150 is only the starting buffer size; it grows as needed.
            ByteArrayOutputStream bytesOut = new ByteArrayOutputStream(150);
            DataOutputStream out = new DataOutputStream(bytesOut);

            tick(20);

            // Header: sound flags, language index
            out.writeByte(GMIDlet.soundFlags);
            // Record layout: sound flags, language, five score and name pairs, level, unlocked
            // level, max car, money, slot, career car, profile bytes, six part flags,
            // length-prefixed race state, then three seeds.
            out.writeByte(languageIndex);

            // High scores: 5 ranks with name strings
            for (int i = 0; i < 5; i++) {
                out.writeInt(highScores[i]);
                out.writeUTF(highScoreNames[i]);
            }

            tick(20);

            // Career progression data
            out.writeByte(level);
            out.writeByte(unlockedLevel);
            out.writeByte(maxCarIndex);
            out.writeShort(money);
            out.writeShort(selectedSlot);

            out.writeByte(RaceSession.careerCar);
            // Written at full length; loadSaveData reads back exactly two bytes.
            out.write(RaceSession.profileBytes);

            // The default car part is always owned
            RaceSession.ownedParts[0] = true;
            // Part 0 is forced on first so a save never records the default part as unowned.
            for (int i = 0; i < 6; i++) {
                out.writeBoolean(RaceSession.ownedParts[i]);
            }
            // Re-links activeParts to ownedParts, undoing a per-car selection made in the car
            // menu.
            RaceSession.activeParts = RaceSession.ownedParts;

            // The short length prefix lets the reader skip the block when it is 0.
            if (savedGameData != null) {
                out.writeShort(savedGameData.length);
                out.write(savedGameData);
            } else {
                out.writeShort(0);
            }

            out.writeLong(UrlSigner.seedHigh);
            out.writeInt(UrlSigner.seedMid);
            out.writeInt(UrlSigner.seedLow);

            tick(20);
            bytesOut.close();
            out.close();

            // Write to RMS; a failed write deletes the store
            byte[] data = bytesOut.toByteArray();
            RecordStore store = null;
            try {
                try {
                    // Created if missing; the data always lives in record 1.
                    store = RecordStore.openRecordStore("Cars2_op", true);

                    // RMS gives the first record of a store id 1, so addRecord here and
                    // setRecord(1) later address the same record.
                    if (store.getNumRecords() == 0) {
                        store.addRecord(data, 0, data.length);
                    } else {
                        store.setRecord(1, data, 0, data.length);
                    }
                    tick(20);

                } finally {
                    try {
                        if (store != null) {
                            store.closeRecordStore();
                        }
                    } catch (RecordStoreException e2) {
                    }
                }

            } catch (Exception e) {
                try {
                    // Any failure while writing drops the whole store, so loadSaveData then falls
                    // back to defaults.
                    RecordStore.deleteRecordStore("Cars2_op");
                } catch (RecordStoreException e2) {
                }
            }
        } catch (IOException e) {
        }

        // Clearing loading stops the bar before the earlier screen returns.
        loading = false;
        setScreen(previous);
    }

    /**
     * Handle level completion in career mode.
     * Increments level, unlocks a level and a car at milestones (3, 6, 9, 12),
     * stores the race state and records the score.
     */
    private void nextLevel() {
        // Only career races advance; other modes record nothing here.
        if (careerMode) {
            level++;

            // Reaching level 3 sets unlockedLevel to 3 and, from the default 2, maxCarIndex to 3;
            // levels 6, 9 and 12 each unlock one more car up to index 6.
            switch (level) {
                case 3:
                case 6:
                case 9:
                case 12:
                    unlockedLevel = level;
                    if (maxCarIndex < 6) {
                        maxCarIndex++;
                    }
                    break;
                default:
                    break;
            }

            // The race state is stored only while levels remain; past trackCount the career is over
            // and the last stored state is kept.
            if (level <= trackCount) {
                ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
                DataOutputStream out = new DataOutputStream(bytesOut);
                try {
                    // Snapshots the race state after this level so the next career race can replay
                    // it.
                    RaceSession.writeState(out);
                    savedGameData = bytesOut.toByteArray();
                } catch (IOException e) {
                } finally {
                    try { out.close(); } catch (IOException e) { }
                }
            }

            // Offers results[2] to the table; addHighScore ignores 0 and scores not above a full
            // table's lowest.
            addHighScore(RaceSession.results[2]);

            // Only the result screen (type 35) path saves, as with nextLevelItem; the saveItem
            // path from the car screen does not save here.
            if (currentScreen.screenType == 35) {
                saveGame();
            }
        }
    }

    /**
     * Release all active sprite slots by marking them with the 32001 terminator.
     */
    public static final void resetSprites() {
        for (int i = 0; i < spriteCount; i++) {
            spriteCels[i][5] = 32001;
        }
        // With the count at 0, newly used cels fill from slot 0 again.
        spriteCount = 0;
    }

    /**
     * Load all sprite vector data from the "vo" resource.
     * Each sprite cel contains: [type, dataLo, dataHi, scaled coordinates...]
     */
    private void loadSprites() {
        try {
            DataInputStream stream;
            // Resource layout: short sprite count; per sprite a short frame count and short scale;
            // per frame a byte type, int data, two short offsets, a short point count and that
            // many shorts.
            short sprCount = (stream = new DataInputStream(getClass().getResourceAsStream("/vo"))).readShort();
            // The active-slot table has a fixed capacity of 16.
            spriteCels = new short[16][];
            spriteFrames = new short[sprCount][][];

            for (int i = 0; i < sprCount; i++) {
                short frameCount = stream.readShort();
                spriteFrames[i] = new short[frameCount][];
                short scale = stream.readShort();

                for (int j = 0; j < frameCount; j++) {
                    // Each cel is type, low and high half of data, then the scaled points; type 6
                    // gets two extra slots.
                    short type = (short) stream.readByte();
                    int data = stream.readInt();
                    short offX = stream.readShort();
                    short offY = stream.readShort();
                    short pointCount = stream.readShort();
                    short[] points = new short[pointCount];

                    for (int k = 0; k < pointCount; k++) {
                        points[k] = stream.readShort();
                    }

                    int extra = 0;
                    if (type == 6) {
                        extra = 2;
                    }

                    short[] cel;
                    (cel = new short[pointCount + 3 + extra])[0] = type;
                    // data 0x00120034 splits into 0x0034 at index 1 and 0x0012 at index 2; the
                    // high half keeps the sign of a negative value.
                    cel[1] = (short) (data & 0xffff);
                    cel[2] = (short) (data >> 16);

                    // Types 5 and 6 offset and scale only the first x,y pair; the rest are scaled
                    // without offset.
                    switch (type) {
                        case 5:
                        case 6:
                            // Runs once, for p = 0, covering the first point pair.
                            for (int p = 0; p < 1; p++) {
                                cel[p * 2 + 3] = (short) ((points[p * 2] + offX) * scale);
                                cel[p * 2 + 3 + 1] = (short) ((points[p * 2 + 1] + offY) * scale);
                            }
                            // Values from index 2 on are scaled only and keep their position plus
                            // 3.
                            for (int p = 2; p < pointCount; p++) {
                                cel[p + 3] = (short) (points[p] * scale);
                            }
                            // Type 6 closes its points with 32001 in the first extra slot.
                            if (type == 6) {
                                cel[pointCount + 3] = 32001;
                            }
                            break;
                        default:
                            {
                                // Other types treat all points as x,y pairs: offsets 1 and 2,
                                // scale 3 and points {0,0,10,5} give {3,6,33,21} after the header.
                                int half = pointCount / 2;
                                for (int p = 0; p < half; p++) {
                                    cel[p * 2 + 3] = (short) ((points[p * 2] + offX) * scale);
                                    cel[p * 2 + 3 + 1] = (short) ((points[p * 2 + 1] + offY) * scale);
                                }
                                break;
                            }
                    }

                    // For type 8 with more than four values, slot 7 takes points[4] raw, replacing
                    // its offset and scaled value.
                    if (type == 8 && pointCount > 4) {
                        cel[7] = points[4];
                    }

                    spriteFrames[i][j] = cel;
                }
            }
            // A read error leaves the tables partly filled; the exception is swallowed.
            stream.close();
        } catch (Exception ex) {
        }
    }

    // --- Game Loop ---

    /**
     * Main game loop. Handles initialization, resource loading, menu display,
     * and race execution. Runs in a dedicated thread (gameThread).
     */
    public final void run() {
        // Runs twice: state 1 on the caller's thread spawns gameThread, which re-enters here and
        // loops through the later states until runState is -1.
        long elapsed = 0L;
        SystemUtil.tick();
        startTime = SystemUtil.now();

        while (runState != -1) {
            switch (runState) {
                case 1:
                    SystemUtil.tick();
                    // Makes this canvas the current Displayable before loading.
                    if (display.getCurrent() != this) {
                        display.setCurrent(this);
                    }
                    // Reads JAD properties, creating the demo timer when demo mode is on.
                    readAppProperties();
                    // An already expired demo returns without starting gameThread, so no loading
                    // takes place.
                    if (demoMode && demo.running) {
                        return;
                    }
                    // Hands over to a new thread so the caller returns; that thread starts at
                    // state 2.
                    runState = 2;
                    gameThread = new Thread(this);
                    gameThread.start();
                    return;

                case 2:
                    {
                        SystemUtil.tick();
                        // Enables openLevelStream.
                        streamMode = 1;
                        int loadA = 0;
                        int chooseLanguage = 1;

                        try {
                            // Screen size reaches RaceSession before any state that paints.
                            RaceSession.initScreen(getWidth(), getHeight());
                            // Loading state: paint shows LOADING and the wheel bar.
                            gameState = -3;

                            try {
                                // Failure is only logged; loading continues without these images.
                                logoImage = Image.createImage("/logo.png");
                                flagImage = Image.createImage("/flag.png");
                                wheelImage = Image.createImage("/wheel.png");
                            } catch (Exception ex) {
                                SystemUtil.out.println("Exception in loading logo.png");
                            }

                            repaintNow();
                            // Reads settings, scores and career data before texts load, so the
                            // saved languageIndex picks the text file.
                            loadSaveData();
                            tick(7);

                            // The language screen follows only when none was saved and more than
                            // one exists.
                            chooseLanguage = languageIndex < 0 && languageCount > 1 ? 1 : 0;

                            tick(7);
                            try {
                                if (languageIndex < 0) {
                                    languageIndex = 0;
                                }
                                String lang = languages[languageIndex];
                                if ("BP;CZ;EL;PL;PT;RU;SN".indexOf(lang.toUpperCase()) != -1) {
                                    new StringBuffer().append("sp__").append(lang).toString();
                                }
                            } catch (Exception ex) {
                            }
                            tick(7);

                            // Registered as MenuPanel's controller before screens are built; it is
                            // set again after sprite loading.
                            MenuPanel.controller = this;

                            DataInputStream frStream;
                            // Reads the packed data of the fr resource and closes it.
                            GMIDlet.readPackedData(frStream = new DataInputStream(getClass().getResourceAsStream("/fr")));
                            frStream.close();
                            tick(7);

                            // Load images
                            DataInputStream stream1;
                            // The l resource opens with two header bytes; the second is passed as
                            // the first argument of allocateImages.
                            byte firstByte = (stream1 = new DataInputStream(getClass().getResourceAsStream("/l"))).readByte();
                            GMIDlet.allocateImages(stream1.readByte(), firstByte);
                            tick(7);

                            int imageIndex = 0;
                            while (imageIndex < GMIDlet.imageCount) {
                                GMIDlet.readImageSet(stream1, imageIndex++, -1, false);
                                // Spreads 14 progress points over all images: each call adds
                                // 14*i/n minus 14*(i-1)/n, which sums to 14; with 5 images the
                                // steps are 2, 3, 3, 3, 3.
                                tick(14 * imageIndex / GMIDlet.imageCount - 14 * (imageIndex - 1) / GMIDlet.imageCount);
                            }

                            // Image 41 is the menu border tile
                            tileWidth = GMIDlet.getImageWidth(41);
                            // Menu layout depends on the border tile, image 41, so it is measured
                            // right after images load.
                            baseY = 54 - tileWidth;

                            trackCount = 12;

                            // Two bytes after the images are read and discarded.
                            stream1.readByte();
                            stream1.readByte();

                            byte extraCarIndex = -1;
                            // Each block below is a short length followed by that many bytes;
                            // single skipped shorts separate some of them.
                            mapData = new byte[stream1.readShort()];
                            stream1.read(mapData);

                            stream1.readShort();

                            short tileCount;
                            // Track tiles: one byte array per tile id, each with its own short
                            // length.
                            trackTiles = new byte[tileCount = stream1.readShort()][];
                            for (int i = 0; i < tileCount; i++) {
                                trackTiles[i] = new byte[stream1.readShort()];
                                stream1.readFully(trackTiles[i]);
                            }

                            stream1.readShort();
                            short maskCount;
                            // Masks follow in the same layout; loadTrack copies them alongside the
                            // tile data.
                            tileMasks = new byte[maskCount = stream1.readShort()][];
                            for (int i = 0; i < maskCount; i++) {
                                tileMasks[i] = new byte[stream1.readShort()];
                                stream1.readFully(tileMasks[i]);
                            }

                            // Per-track tables; the first 13 entries are overridden
                            trackMirrors = new byte[stream1.readShort()];
                            // trackMirrors and carPhysicsB need at least 13 entries, since their
                            // first 13 are overwritten right after reading.
                            stream1.readFully(trackMirrors);
                            trackMirrors[0] = 0;
                            trackMirrors[1] = 0;
                            trackMirrors[2] = 2;
                            trackMirrors[3] = 2;
                            trackMirrors[4] = 1;
                            trackMirrors[5] = 0;
                            trackMirrors[6] = 2;
                            trackMirrors[7] = 0;
                            trackMirrors[8] = 2;
                            trackMirrors[9] = 1;
                            trackMirrors[10] = 1;
                            trackMirrors[11] = 0;
                            trackMirrors[12] = 0;

                            carPhysicsB = new byte[stream1.readShort()];
                            stream1.readFully(carPhysicsB);
                            carPhysicsB[0] = 0;
                            carPhysicsB[1] = 0;
                            carPhysicsB[2] = 1;
                            carPhysicsB[3] = 1;
                            carPhysicsB[4] = 2;
                            carPhysicsB[5] = 0;
                            carPhysicsB[6] = 1;
                            carPhysicsB[7] = 0;
                            carPhysicsB[8] = 1;
                            carPhysicsB[9] = 2;
                            carPhysicsB[10] = 2;
                            carPhysicsB[11] = 0;
                            carPhysicsB[12] = 0;
                            // trackTable maps each level to a layout id, used for startDirections
                            // and loadTrack.
                            trackTable = new byte[stream1.readShort()];
                            stream1.readFully(trackTable);

                            // Per-car data
                            CarData.speedFactors = new byte[stream1.readShort()];
                            // Per-car factor used by the speed row of drawStatBar.
                            stream1.readFully(CarData.speedFactors);
                            CarData.extraStatsA = new byte[stream1.readShort()];
                            stream1.readFully(CarData.extraStatsA);
                            CarData.extraStatsB = new byte[stream1.readShort()];
                            stream1.readFully(CarData.extraStatsB);

                            startDirections = new byte[stream1.readShort()];
                            stream1.readFully(startDirections);

                            carTable = new byte[stream1.readShort()];
                            stream1.readFully(carTable);

                            stream1.readShort();
                            spriteTable = new byte[stream1.readShort()];
                            stream1.readFully(spriteTable);

                            // Car ids copied for traffic and ghost cars.
                            byte trafficCarIndex = stream1.readByte();
                            byte ghostCarIndex = stream1.readByte();
                            // Events start with a type byte: type 0 carries the extra car id, type
                            // 1 one ignored byte, others nothing.
                            short eventCount = stream1.readShort();
                            while (--eventCount >= 0) {
                                switch (stream1.readByte()) {
                                    case 0:
                                        extraCarIndex = stream1.readByte();
                                        continue;
                                    case 1:
                                        stream1.readByte();
                                        continue;
                                    default:
                                        continue;
                                }
                            }

                            tick(7);
                            stream1.close();

                            // Load car sprites from spr resource
                            DataInputStream stream2;
                            short carTotal;
                            // spr starts with a short car count; each Car reads its own data from
                            // the stream in order.
                            Car.allocate(carTotal = (stream2 = new DataInputStream(getClass().getResourceAsStream("/spr"))).readShort());
                            for (int i = 0; i < carTotal; i++) {
                                Car car;
                                (car = new Car()).load(stream2);
                                car.id = i;
                                Car.cars[i] = car;
                                // Same split as for images: car progress always adds up to 14.
                                tick(14 * (i + 1) / carTotal - 14 * i / carTotal);
                            }
                            stream2.close();
                            tick(7);

                            // Ghost, traffic and extra cars are copies of loaded cars, so Car.cars
                            // must be complete first.
                            RaceSession.ghostCar = new Car(Car.cars[ghostCarIndex]);
                            RaceSession.ghostCar.loadSkin(-1);
                            for (int i = 0; i < RaceSession.trafficCars.length; i++) {
                                RaceSession.trafficCars[i] = new Car(Car.cars[trafficCarIndex]);
                            }
                            // extraCarIndex is -1 unless an event of type 0 set it.
                            RaceSession.extraCar = new Car(Car.cars[extraCarIndex]);
                            RaceSession.extraCar.loadSkin(-1);
                            RaceSession.extraCar.reset();
                            RaceSession.extraCar.active = false;
                            RaceSession.extraCar.setAnimation(0, false);

                            trackCount = 12;

                            RaceSession.init(getWidth(), getHeight());

                            MenuPanel.controller = this;
                            // Sprite vectors load last; the block's IOException is swallowed, so a
                            // failed read leaves later tables unset.
                            loadSprites();
                        } catch (IOException ex) {
                        }

                        tick(7);
                        // Font and texts load after the save, so the saved language is used.
                        loadStrings(true);

                        MenuPanel.wrapText(labels[66], getWidth(), 2);
                        tick(7);

                        // mainMenu is type 26, retryMenu the pause menu, soundMenu the sound
                        // question and exitMenu the exit prompt whose back returns to soundMenu.
                        mainMenu = buildScreen(26, null);
                        retryMenu = buildScreen(9, null);
                        soundMenu = buildScreen(7, null);
                        exitMenu = buildScreen(14, soundMenu);

                        // Show logo and splash screens for a fixed time
                        startTime = SystemUtil.now();
                        // Two 6-second phases: loading logo, then splash.
                        long remaining = 6000L + 6000L;

                        if (remaining <= 0L && !pendingLoad && gameState != -1) {
                            remaining = 0L;
                        }

                        // Each phase ends once 6000 ms have passed since startTime and subtracts
                        // that wait; waits of 6010 and 6020 ms take 12000 to 5990 and then -30,
                        // ending the loop.
                        while (remaining > 0L) {
                            try {
                                SystemUtil.tick();
                                long waited = SystemUtil.now() - startTime;

                                // Loading to splash: the logo is released, the clock restarts and
                                // loading is set.
                                if (gameState == -3 && waited > 6000L) {
                                    gameState = 0;
                                    startTime = SystemUtil.now();
                                    remaining -= waited;
                                    loading = true;
                                    logoImage = null;
                                    repaintNow();
                                } else if (gameState == -1 && !pendingLoad && waited > 6000L) {
                                    repaintNow();
                                    GMIDlet.images[1] = null;
                                } else {
                                    // Splash to menus: image 1 is dropped, any key pressed
                                    // meanwhile is discarded, and gameState 2 lets menus paint.
                                    if (gameState == 0 && waited > 6000L) {
                                        GMIDlet.images[1] = null;
                                        pendingCommand = 0;
                                        tick(7);
                                        loading = false;
                                        gameState = 2;
                                        remaining -= waited;
                                        repaintNow();
                                    }
                                    repaintNow();
                                }

                                // Polls every 50 ms, repainting each time.
                                Thread.sleep(50L);
                            } catch (InterruptedException ex) {
                            }
                        }

                        // The language screen comes first when needed; otherwise the sound setting
                        // is settled here.
                        if (chooseLanguage != 0) {
                            // Show language selection screen
                            languageMenu = buildScreen(10, soundMenu);
                            setScreen(languageMenu);
                        } else {
                            GMIDlet.musicOn = true;
                            // Sound flag 3 defaults to 2 when unset; a set value is written back
                            // unchanged.
                            if (GMIDlet.isSoundFlagSet(3) == 0) {
                                GMIDlet.setSoundFlags(3, 2);
                            } else {
                                GMIDlet.setSoundFlags(3, GMIDlet.isSoundFlagSet(3));
                            }

                            // Demo builds greet the player with the demo screen and set
                            // gameRunning, which the demo overlay needs.
                            if (demoMode) {
                                demoMenu = buildScreen(46, null);
                                setScreen(demoMenu);
                                gameRunning = true;
                            } else {
                                setScreen(mainMenu);
                            }
                        }

                        // Release startup images
                        GMIDlet.images[2] = null;
                        // Startup images 1 to 3 are released before the menu loop.
                        GMIDlet.images[3] = null;
                        GMIDlet.images[1] = null;
                        runState = 3;
                        break;
                    }

                case 3:
                    // Menu loop
                    while (runState == 3) {
                        SystemUtil.tick();

                        // Blocks while the canvas is hidden; returns at once otherwise.
                        waitForFocus();

                        long frameBegin = SystemUtil.now();

                        // Delayed music start scheduled by waitForFocus after a return to the
                        // menus.
                        if (SystemUtil.now() > pauseTimeout) {
                            pauseTimeout = Long.MAX_VALUE;
                            GMIDlet.playMusic(0);
                        }

                        // Takes the key parked by keyPressed and clears it, so each key is handled
                        // once.
                        int command = pendingCommand;
                        pendingCommand = 0;
                        if (command != 0) {
                            handleKey(command);
                        }

                        // Synchronous repaint, so the paint time is included in the measured
                        // frame.
                        repaintNow();
                        // Retries menu music while GMIDlet reports musicFailed.
                        if (GMIDlet.musicFailed) {
                            GMIDlet.playMusic(0);
                        }

                        long frameTime = SystemUtil.now() - frameBegin;
                        Thread.yield();

                        // Sleep remainder of 70ms frame budget
                        if (frameTime < 70L) {
                            // Waits out the rest of a 70 ms frame: a 25 ms frame waits 45 ms, and
                            // frames of 70 ms or more do not wait.
                            synchronized (waitLock) {
                                try {
                                    waitLock.wait(70L - frameTime);
                                } catch (InterruptedException ex) {
                                }
                            }
                        }
                    }
                    break;

                case 4:
                    SystemUtil.tick();
                    // Race setup runs once: menu music stops, the frame counter resets, the
                    // session begins and race music is prepared.
                    GMIDlet.stopMusic();
                    GMIDlet.frameCounter = 0;
                    race.begin();
                    pendingCommand = 0;
                    GMIDlet.prepareMusic(1);
                    // Enters the race loop; isReady lets it count frames.
                    runState = 5;
                    GMIDlet.isReady = true;
                    GMIDlet.frameCounter = 0;
                    break;

                case 5:
                    // Race loop
                    while (runState == 5) {
                        SystemUtil.tick();
                        boolean waited = false;

                        // Frames are counted only while isReady; in this class only state 4 sets
                        // it.
                        if (GMIDlet.isReady) {
                            GMIDlet.frameCounter++;
                        }

                        // At the fifth counted frame isReady is cleared, so this loop stops
                        // counting; the focus check then repeats each frame while the counter
                        // holds 5.
                        if (GMIDlet.frameCounter == 5) {
                            waited = waitForFocus();
                            GMIDlet.isReady = false;
                        }

                        // When the demo timer does not run on its own, the race loop advances it
                        // once per frame.
                        if (!demoRunsInline && demoMode) {
                            demo.run();
                        }

                        // Focus regained or back key: open the pause menu
                        if (waited || (pendingCommand == -7 && !race.consumesBack)) {
                            // A return from hiding, or -7 the race does not consume, opens the
                            // pause menu with the race paused and music stopped.
                            pendingCommand = 0;
                            runState = 3;
                            race.pause();
                            retryMenu.layout();
                            setScreen(retryMenu);
                            GMIDlet.stopMusic();
                            break;
                        }

                        if (race != null) {
                            // update returns true when the session is over; it is disposed and the
                            // loop returns to menus with menu music.
                            if (race.update()) {
                                if (race != null) {
                                    race.dispose();
                                }
                                race = null;
                                runState = 3;
                                GMIDlet.stopMusic();
                                GMIDlet.playMusic(0);
                                break;
                            }

                            // Music recovery; the call below also resumes race music on every
                            // frame while a race exists.
                            if (GMIDlet.musicFailed && !waited) {
                                GMIDlet.resumeMusic(1);
                            }

                            if (race != null) {
                                GMIDlet.resumeMusic(1);
                            }
                        } else {
                            // No session: back to the menu state.
                            runState = 3;
                            GMIDlet.stopMusic();
                            break;
                        }
                    }
                    break;

                default:
                    break;
            }
        }

        // Reached when runState becomes -1; the state 1 pass returns before this.
        midlet.notifyDestroyed();
    }

    /** Blocks until the canvas is shown again after being hidden. */
    private boolean waitForFocus() {
        // A positive hideTime means hideNotify ran since the last check; the flag is consumed
        // here.
        if (hideTime > 0L) {
            hideTime = 0L;
            // Polls every 100 ms until showNotify sets a positive showTime.
            while (showTime <= 0L) {
                synchronized (waitLock) {
                    try {
                        waitLock.wait(100L);
                    } catch (InterruptedException ex) {
                    }
                }
            }

            // Back on menus with no race, menu music is scheduled for one second after the canvas
            // reappears; the menu loop starts it.
            if (gameState == 2 && race == null) {
                pauseTimeout = showTime + 1000L;
            }
            // The race loop treats true as a reason to open the pause menu.
            return true;
        }
        return false;
    }

    private static void loadMirror(int index) {
        try {
            // Clearing slot 10 first drops this reference to the old image before the new one
            // loads; a failed load leaves the slot empty.
            GMIDlet.images[10] = null;
            // Index 2 loads /Mirror2.png.
            GMIDlet.images[10] = Image.createImage(new StringBuffer().append("/Mirror").append(index).append(".png").toString());
        } catch (Exception ex) {
        }
    }

    /** Builds the track tile data for a layout and computes its map bounds. */
    public static void loadTrack(int index, DataInputStream stream) {
        try {
            // index is the layout id from trackTable; stream must already be positioned at the
            // level's data.
            RaceSession.startDirection = startDirections[index];
            // A short segment count followed by one tile id byte per segment.
            RaceSession.segmentCount = stream.readShort();
            RaceSession.segments = new byte[RaceSession.segmentCount];
            stream.readFully(RaceSession.segments, 0, RaceSession.segmentCount);

            // First pass sums tile lengths to size the flattened arrays; two segments of lengths 8
            // and 4 give 12.
            int total = 0;
            for (int i = 0; i < RaceSession.segments.length; i++) {
                byte tile = RaceSession.segments[i];
                total += trackTiles[tile].length;
            }

            // From here segmentCount holds the total tile byte count, not the number of segments.
            RaceSession.segmentCount = total;
            RaceSession.tileData = new byte[total];
            RaceSession.maskData = new byte[total];
            // Bounds start at 0, so the map always includes the start point; index 0 is min x, 1
            // min y, 2 max x, 3 max y.
            RaceSession.trackBounds = new int[4];

            int[] pos = new int[2];
            int step = 0;
            int direction = RaceSession.startDirection;
            int offset = 0;

            for (int i = 0; i < RaceSession.segments.length; i++) {
                byte tile = RaceSession.segments[i];
                int length = trackTiles[tile].length;

                // Tile and mask bytes are appended at the same offset, so each mask must be at
                // least as long as its tile.
                SystemUtil.copyArray(trackTiles[tile], 0, RaceSession.tileData, offset, length);
                SystemUtil.copyArray(tileMasks[tile], 0, RaceSession.maskData, offset, length);

                // The tile id sets the advance in tileScale units and, for ids 9 to 12, turns the
                // heading by one of eight steps; with tileScale 3, tile 1 moves 12 units.
                switch (tile) {
                    case 0:
                    case 4:
                    case 8:
                        step = RaceSession.tileScale;
                        break;
                    case 1:
                        step = 4 * RaceSession.tileScale;
                        break;
                    case 2:
                        step = 3 * RaceSession.tileScale;
                        break;
                    case 3:
                        step = 2 * RaceSession.tileScale;
                        break;
                    case 5:
                        step = 4 * RaceSession.tileScale;
                        break;
                    case 6:
                        step = 3 * RaceSession.tileScale;
                        break;
                    case 7:
                        step = 2 * RaceSession.tileScale;
                        break;
                    case 9:
                    case 10:
                        step = RaceSession.tileScale;
                        // Tiles 9 and 10 turn one step one way, 11 and 12 the other.
                        direction--;
                        break;
                    case 11:
                    case 12:
                        step = RaceSession.tileScale;
                        direction++;
                        break;
                    default:
                        break;
                }

                // The heading wraps modulo 8 and the wrapped value is kept: heading 0 with tile 9
                // becomes 7.
                RaceSession.advance(direction &= 7, pos, step);

                // Positive x can only raise the max and non-positive x only lower the min; since
                // bounds start at 0 this misses nothing.
                if (pos[0] > 0) {
                    if (pos[0] > RaceSession.trackBounds[2]) {
                        RaceSession.trackBounds[2] = pos[0];
                    }
                } else if (pos[0] < RaceSession.trackBounds[0]) {
                    RaceSession.trackBounds[0] = pos[0];
                }

                if (pos[1] > 0) {
                    if (pos[1] > RaceSession.trackBounds[3]) {
                        RaceSession.trackBounds[3] = pos[1];
                    }
                } else if (pos[1] < RaceSession.trackBounds[1]) {
                    RaceSession.trackBounds[1] = pos[1];
                }

                // The next segment's bytes follow this one's.
                offset += length;
            }
        } catch (Exception ex) {
        }
    }

    private static String formatLong(long value) {
        // Plain decimal text without grouping.
        return Long.toString(value);
    }

    /**
     * Normalize a key code so that positive and negative variants map to one value.
     */
    private static int normalizeKey(int key) {
        // Codes differing only in sign map to the negative one for 1..5 and to the positive one
        // for 21 and 22: 3 becomes -3, -21 becomes 21, and any other code, such as 53, passes
        // through.
        if (key == -1 || key == 1) {
            key = -1;
        }
        if (key == -2 || key == 2) {
            key = -2;
        }
        if (key == -3 || key == 3) {
            key = -3;
        }
        if (key == -4 || key == 4) {
            key = -4;
        }
        if (key == -5 || key == 5) {
            key = -5;
        }
        if (key == 21 || key == -21) {
            key = 21;
        }
        if (key == 22 || key == -22) {
            key = 22;
        }
        return key;
    }

    /**
     * Key press. Routes to the demo overlay, the race or the menu loop.
     */
    public final void keyPressed(int keyCode) {
        int key;
        // Codes 10 and -10 are ignored entirely.
        if ((key = normalizeKey(keyCode)) != -10 && key != 10) {
            // While the expired demo covers a game screen, keys can only buy or exit.
            if (demoMode && demo.running && gameState != -2 && gameState != 0 && gameState != -3 && gameState != -1) {
                int abs;
                // -5, -6 and 53 (KEY_NUM5) open demoUrl if buying is offered; -7 or the back key
                // in either sign exits; every other key is swallowed.
                if ((abs = key) != -5 && abs != -6 && abs != 53) {
                    if (abs == -7 || abs == -backKeyCode || abs == backKeyCode) {
                        midlet.destroyApp(true);
                        midlet.notifyDestroyed();
                        return;
                    }
                } else if (buyAvailable) {
                    openUrl(demoUrl);
                    return;
                }
                return;
            }

            // Handle back key in main menus
            if (gameState != -2 && gameState != 0 && gameState != -3 && gameState != -1) {
                // On menu and race screens the back key becomes -7, except on soundMenu and
                // exitMenu, where it toggles between the two.
                if (currentScreen != soundMenu && currentScreen != exitMenu) {
                    if (key == backKeyCode) {
                        key = -7;
                    }
                } else if (key == backKeyCode) {
                    altScreen = !altScreen;
                    if (altScreen) {
                        setScreen(exitMenu);
                    } else {
                        setScreen(soundMenu);
                    }
                }
            } else if (key == backKeyCode) {
                // During logo, loading or splash the back key exits at once.
                midlet.destroyApp(true);
                midlet.notifyDestroyed();
                return;
            }

            // Cheat key: put the player in first place and finish the race
            if (key == KEY_STAR && cheatEnabled && race != null) {
                // Star with the cheat on and a race running puts racer 0 first and finishes the
                // race.
                RaceSession.standings[0].racerId = 0;
                race.finish(true);
            }

            // Route to race engine or store pending menu key
            if (gameState == 1 && (key != -7 || race.consumesBack)) {
                // While racing, keys go to the session; -7 goes there only if the race consumes
                // it, otherwise it falls through and the race loop treats it as pause.
                trackCheat(key);
                race.keyPressed(key);
                return;
            }

            // Parked for the game thread; a newer key overwrites one not yet handled.
            pendingCommand = key;
            return;
        }
    }

    /**
     * Key release. Forwards to the race.
     */
    public final void keyReleased(int keyCode) {
        int key;
        if ((key = normalizeKey(keyCode)) != -10 && key != 10) {
            // Only the race uses key releases; menus ignore them.
            if (gameState == 1 && race != null) {
                race.keyReleased(key);
            }
            return;
        }
    }

    // --- Menu Action Handlers ---

    /**
     * Menu key handling, including car and track browsing.
     *
     * @param key Normalized key code
     */
    private synchronized void handleKey(int key) {
        // The first key while seedMid is 0 seeds two URL signer values from the clock and
        // UrlSigner.nextRandom(32); saveGame then stores them.
        if (UrlSigner.seedMid == 0) {
            UrlSigner.seedMid = (int) SystemUtil.now();
            UrlSigner.seedLow = UrlSigner.nextRandom(32);
        }

        // Menu keys feed the cheat sequence here; race keys are fed in keyPressed.
        trackCheat(key);

        if (this.currentScreen != null) {
            int changed = 0;

            if (this.currentScreen == carMenu) {
                // On the car menu only -5, -6, -7 and KEY_NUM5 (sent as -5) reach the panel; other
                // non-browse keys are dropped.
                if (key != -3 && key != -4 && key != KEY_NUM4 && key != KEY_NUM6) {
                    if (key == -6 || key == -7 || key == -5) {
                        this.currentScreen.handleKey(key);
                    } else if (key == KEY_NUM5) {
                        this.currentScreen.handleKey(-5);
                    }
                } else {
                    // Browsing shows the loading screen while the old car's data is dropped and
                    // the next car loads, then returns to the previous screen.
                    MenuPanel previous = this.currentScreen;
                    setScreen(buildScreen(22, null));
                    loading = true;
                    repaintNow();

                    Car.cars[selectedCarIndex].unload();
                    tick(30);
                    repaintNow();

                    // -3 or KEY_NUM4 steps back, the others forward, wrapping over six cars: 5
                    // forward gives 0, 0 back gives 5.
                    if (key != -3 && key != KEY_NUM4) {
                        if (++selectedCarIndex >= 6) {
                            selectedCarIndex = 0;
                        }
                    } else if (--selectedCarIndex < 0) {
                        selectedCarIndex = 5;
                    }

                    // Car 0 shows the owned upgrades; any other car i shows only part i, in a
                    // fresh array so ownedParts is untouched.
                    if (selectedCarIndex == 0) {
                        RaceSession.activeParts = RaceSession.ownedParts;
                    } else {
                        RaceSession.activeParts = new boolean[6];
                        RaceSession.activeParts[selectedCarIndex] = true;
                    }

                    Car car = Car.cars[selectedCarIndex];
                    // Only cars up to maxCarIndex get the start command; with the default 2, cars
                    // 3 to 5 cannot start.
                    if (selectedCarIndex <= maxCarIndex) {
                        carMenu.leftCommand = startRaceItem;
                    } else {
                        carMenu.leftCommand = null;
                    }

                    // The newly shown car loads skin 0.
                    car.skin = 0;
                    car.skinStep = 1;
                    car.loadSkin(car.skin);
                    tick(30);
                    repaintNow();

                    Car.cars[selectedCarIndex].speedX = -15;
                    Car.cars[selectedCarIndex].setAnimation(0, false);
                    Car.cars[selectedCarIndex].animate();

                    // Same entry setup as buildScreen: start at the right edge moving left, and
                    // paint stops it at the centre.
                    car.reset();
                    car.active = true;
                    car.animTimer = 0;
                    car.posX = screenW;
                    car.speedX = -10;
                    car.setAnimation(0, false);

                    carMenu.layout();
                    changed = 1;
                    // Clears loading and returns to the car menu.
                    loading = false;
                    setScreen(previous);
                }
            // Track selection screen handling
            } else if (this.currentScreen == trackMenu) {
                // On the track menu KEY_NUM5 is sent as -5 and other non-browse keys pass
                // unchanged.
                if (key != -3 && key != -4 && key != KEY_NUM4 && key != KEY_NUM6) {
                    if (key == KEY_NUM5) {
                        this.currentScreen.handleKey(-5);
                    } else {
                        this.currentScreen.handleKey(key);
                    }
                } else {
                    // Track index wraps within 0..trackCount-1.
                    if (key != -3 && key != KEY_NUM4) {
                        // Level wraps within 0..trackCount-1: with 12 tracks, 11 forward gives 0
                        // and 0 back gives 11.
                        if (++level >= trackCount) {
                            level = 0;
                        }
                    } else if (--level < 0) {
                        level = trackCount - 1;
                    }

                    // Reloads the mirror image and track layout of the new level for the preview.
                    loadMirror(trackMirrors[level]);

                    try {
                        DataInputStream stream;
                        RaceSession.seekTrack(stream = new DataInputStream(getClass().getResourceAsStream("/trx")), level);
                        // Layout scale is 3, or 2 on screens shorter than 221 pixels; loadTrack's
                        // steps and map bounds scale with it.
                        RaceSession.tileScale = 3;
                        if (screenH < 221) {
                            RaceSession.tileScale--;
                        }
                        loadTrack(trackTable[level], stream);
                        stream.close();
                    } catch (Exception ex) {
                    }

                    if (unlockedLevel == 0) {
                        if (level < unlockedLevel && level != 0) {
                            texts[37] = "";
                            if (trackMenu != null) {
                                trackMenu.leftCommand = trackOkItem;
                            }
                        } else {
                            texts[37] = lockedLabel;
                            if (trackMenu != null) {
                                trackMenu.leftCommand = null;
                            }
                        }
                    } else if (level <= unlockedLevel - 1) {
                        // With unlockedLevel n above 0, levels 0..n-1 are open: for n = 3, level 2
                        // gets the OK command and level 3 the lock text.
                        texts[37] = "";
                        if (trackMenu != null) {
                            trackMenu.leftCommand = trackOkItem;
                        }
                    } else {
                        texts[37] = lockedLabel;
                        if (trackMenu != null) {
                            trackMenu.leftCommand = null;
                        }
                    }

                    if (trackMenu != null) {
                        trackMenu.layout();
                    }
                    changed = 1;
                }
            } else {
                this.currentScreen.handleKey(key);
            }

            // Browsing changes the picture, so a repaint is queued.
            if (changed != 0) {
                repaint();
            }
        }
    }

    private final void trackCheat(int key) {
        // Once the sequence is complete, cheatIndex equals its length and further keys are
        // ignored.
        if (cheatIndex < cheatCode.length) {
            if (key == cheatCode[cheatIndex]) {
                cheatIndex++;
                if (cheatIndex == cheatCode.length) {
                    cheatEnabled = true;
                    return;
                }
            } else {
                // A wrong key restarts at 0 without being rechecked as a new start: -1, -1, -1
                // leaves the index at 0.
                cheatIndex = 0;
            }
        }
    }

    /**
     * Core action dispatch — handles all menu selection logic.
     *
     * @param item  Menu item that was selected
     * @param panel Screen the item belongs to
     */
    public final void handleAction(MenuItem item, MenuPanel panel) {
        if (item == null) {
            return;
        }

        if (item == moreGamesItem) {
            // The more-games screen is built on first use and reused until loadStrings clears it.
            if (infoMenu == null) {
                infoMenu = buildScreen(6, mainMenu);
            }
            setScreen(infoMenu);
            return;
        }

        // Its left command opens the more-games link and may end the MIDlet.
        if (infoMenu != null && panel == infoMenu && item == infoMenu.leftCommand) {
            openLinkThenExit(moreGamesUrl);
            return;
        }

        if (item == winItem) {
            // Adds each finisher's place bonus times 100 to that racer's points, then shows the
            // result screen.
            for (int i = 0; i < RaceSession.standings.length; i++) {
                RaceSession.points[RaceSession.standings[i].racerId] += RaceSession.placeBonus[i] * 100;
            }
            setScreen(buildScreen(35, null));
        } else if (item == carOkItem) {
            // On touch panels the item only moves the selection; otherwise it acts as saveItem,
            // ending the level.
            if (panel.isTouchMode) {
                panel.moveSelection(false);
                return;
            }
            handleAction(saveItem, currentScreen);
        } else if (item != startItem && item != quickRaceItem && item != raceItem && item != shareItem && item != saveItem && item != easyItem && item != mediumItem && item != hardItem && item != tuningItem) {
            // Track chosen: drop the track menu, restore the owned parts and open the car menu.
            if (item == trackOkItem) {
                trackMenu = null;
                RaceSession.activeParts = RaceSession.ownedParts;
                carMenu = buildScreen(18, mainMenu);
                setScreen(carMenu);
            } else if (item != startRaceItem && item != retryConfirmItem) {
                if (item == startGameItem) {
                    // A new session is created here; the loading screen shows while state 4 begins
                    // it on the game thread.
                    race = new RaceSession(this);
                    setScreen(buildScreen(22, null));
                    runState = 4;
                } else if (item != resumeRaceItem && item != resumeItem) {
                    if (item == aboutItem) {
                        setScreen(buildScreen(5, panel));
                    } else if (item == gameHelpItem) {
                        setScreen(buildScreen(36, panel));
                    } else if (panel.screenType == 4) {
                        // On screen type 4 the selected index picks a page: 0..2 open types
                        // 36..38.
                        if (panel.selectedIndex < 3) {
                            setScreen(buildScreen(36 + panel.selectedIndex, panel));
                        } else if (panel.selectedIndex == 3) {
                            setScreen(buildScreen(51, panel));
                        }
                        if (panel.selectedIndex == 4) {
                            setScreen(buildScreen(52, panel));
                        }
                    } else if (item == submitScoreItem) {
                        setScreen(buildScreen(13, mainMenu));
                    } else if (item == submitConfirmItem) {
                        // Opens a URL built from the top score and the current language code.
                        openUrl(UrlSigner.scoreUrl(highScores[0], languages[languageIndex]));
                    } else if (item == highScoresItem) {
                        // The table is rebuilt from current data each time, with a back command to
                        // mainMenu.
                        MenuPanel scores;
                        (scores = buildHighScores(-1)).rightCommand = new MenuItem(3, 5, mainMenu);
                        setScreen(scores);
                    } else if (item == exitItem) {
                        setScreen(buildScreen(14, mainMenu));
                    } else if (item == okItem) {
                        // In demo mode after startup, leaving ends the demo instead of quitting,
                        // so paint switches to the overlay.
                        if (demoMode && gameRunning) {
                            demo.saveConfig();
                            demo.running = true;
                        } else {
                            midlet.quit();
                        }
                    } else if (item == confirmItem) {
                        midlet.quit();
                    } else if (item == quitItem) {
                        // Quitting disposes the session and resets the weather to dry.
                        if (race != null) {
                            race.dispose();
                            race = null;
                            trackWet = false;
                        }
                        setScreen(mainMenu);
                        GMIDlet.playMusic(0);
                    } else if (item == demoBuyItem) {
                        setScreen(buildScreen(47, demoMenu));
                    }
                } else {
                    // Resume the paused race
                    setScreen(null);
                    // Resume: setScreen(null) hands the display back to the race and the loop
                    // re-enters the race state; music is started or resumed.
                    runState = 5;
                    if (GMIDlet.musicPlayer == null) {
                        GMIDlet.playMusic(1);
                    } else {
                        GMIDlet.resumeMusic(1);
                    }
                }
            } else {
                // Start race: the car menu and the shown car's data are dropped before the race
                // loads.
                carMenu = null;
                GMIDlet.stopMusic();
                Car.cars[selectedCarIndex].unload();
                // Career races first replay stored race state; with none stored readState gets
                // null, and any exception is swallowed.
                if (careerMode) {
                    DataInputStream stream = null;
                    if (savedGameData != null) {
                        stream = new DataInputStream(new ByteArrayInputStream(savedGameData));
                    }
                    try {
                        RaceSession.readState(stream);
                    } catch (Exception ex) {
                    } finally {
                        try {
                            if (stream != null) {
                                stream.close();
                            }
                        } catch (IOException e) { }
                    }
                }
                // results[1] is set to 3 before every race start, as in resetCareer.
                RaceSession.results[1] = 3;
                handleAction(startGameItem, panel);
            }
        } else {
            // Ending a career level from the car screen: the player's car data is released, then
            // nextLevel advances without saving, since the current screen is not type 35.
            if (item == saveItem) {
                Car car;
                if (RaceSession.playerCar != -1 && (car = Car.cars[RaceSession.playerCar]) != null) {
                    car.unload();
                }
                nextLevel();
            }

            // Checked case by case, only startItem and quickRaceItem leave careerMode false in
            // this branch.
            careerMode = item == raceItem || item == easyItem || item == mediumItem || item == hardItem || item == tuningItem || item == dryTrackItem || item == wetTrackItem || item == shareItem || item == saveItem;

            // Any leftover session is disposed before a new start.
            if (race != null) {
                race.dispose();
                race = null;
            }

            // shareItem and saveItem keep difficulty, level and results; other entries apply their
            // difficulty (easy, medium or hard only), set level 10 and car 0, reset results and
            // replay stored career state.
            if (item != shareItem && item != saveItem) {
                if (item == easyItem) {
                    easyMode = true;
                    mediumMode = false;
                    hardMode = false;
                } else if (item == mediumItem) {
                    mediumMode = true;
                    easyMode = false;
                    hardMode = false;
                    wins = 1;
                    extraMode = false;
                } else if (item == hardItem) {
                    hardMode = true;
                    easyMode = false;
                    mediumMode = false;
                    extraMode = false;
                    wins = 2;
                }

                level = 10;
                selectedCarIndex = 0;
                RaceSession.activeParts = RaceSession.ownedParts;
                RaceSession.results = new int[3];
                if (careerMode && savedGameData != null) {
                    DataInputStream stream = new DataInputStream(new ByteArrayInputStream(savedGameData));
                    try {
                        RaceSession.readState(stream);
                    } catch (Exception ex) {
                    } finally {
                        try { stream.close(); } catch (IOException e) { }
                    }
                }
                RaceSession.results[1] = 3;
            }

            // A career at or past the last track shows the career-end screen instead of starting a
            // race.
            if (careerMode && level >= trackCount) {
                setScreen(buildScreen(29, mainMenu));
                return;
            }

            if (item == quickRaceItem) {
                // Quick race on a random unlocked track
                selectedCarIndex = 0;
                // The absolute remainder lies in 0..unlockedLevel-1: with 3 and nextInt -7, -7 % 3
                // is -1, giving level 1.
                level = unlockedLevel > 0 ? Math.abs(random.nextInt() % unlockedLevel) : 0;
                RaceSession.results = new int[3];
                RaceSession.results[1] = 3;
                RaceSession.activeParts = RaceSession.ownedParts;
                // Goes through the race start path with career mode off.
                handleAction(startRaceItem, currentScreen);
                return;
            }

            // Starts race setup, then shows the loading screen for startItem or the track preview
            // for the other entries.
            handleAction(startGameItem, panel);
            if (item == startItem) {
                setScreen(buildScreen(22, panel));
            } else {
                setScreen(buildScreen(19, panel));
            }
        }

        // The checks below run for any item not handled by an earlier return.
        if (item == retryItem) {
            setScreen(buildScreen(49, retryMenu));
            return;
        }
        // Confirmed quit from a race: the session is disposed and menu music restarts.
        if (item == quitConfirmItem) {
            if (race != null) {
                race.dispose();
                race = null;
            }
            setScreen(mainMenu);
            GMIDlet.stopMusic();
            GMIDlet.playMusic(0);
            return;
        }
        if (item == settingsMenuItem) {
            setScreen(buildScreen(3, panel));
            return;
        }
        if (item == helpMenuItem) {
            setScreen(buildScreen(16, panel));
            return;
        }
        if (item == resetItem) {
            // Clears career data and reopens settings over mainMenu; nothing is saved until
            // settings are left.
            resetCareer();
            handleAction(settingsMenuItem, mainMenu);
            return;
        }
        if (item == yesItem) {
            GMIDlet.musicOn = true;
            // Yes to sound: flag 3 gets 2 unless already set.
            if (GMIDlet.isSoundFlagSet(3) == 0) {
                GMIDlet.setSoundFlags(3, 2);
            } else {
                GMIDlet.setSoundFlags(3, GMIDlet.isSoundFlagSet(3));
            }
            if (demoMode) {
                demoMenu = buildScreen(46, null);
                setScreen(demoMenu);
                gameRunning = true;
                return;
            }
            setScreen(mainMenu);
            return;
        }
        if (item == continueDemoItem) {
            setScreen(mainMenu);
            return;
        }
        if (item == noItem) {
            GMIDlet.musicOn = true;
            // No to sound clears flag 3; musicOn is still set.
            GMIDlet.setSoundFlags(3, 0);
            if (demoMode) {
                demoMenu = buildScreen(46, null);
                setScreen(demoMenu);
                gameRunning = true;
                return;
            }
            setScreen(mainMenu);
            return;
        }
        // Each toggle copies its current choice into a sound flag: 3 for this one, 64 for the
        // next.
        if (item == soundToggleItem) {
            GMIDlet.setSoundFlags(3, soundToggleItem.choice);
            return;
        }
        if (item == musicToggleItem) {
            GMIDlet.setSoundFlags(64, musicToggleItem.choice);
            return;
        }
        // A language change reloads texts and re-activates the current screen.
        if (languageCount > 1 && item == languageChoiceItem) {
            languageIndex = (byte) languageChoiceItem.choice;
            loadStrings(true);
            currentScreen.activate();
            return;
        }
        if (item == settingsBackItem) {
            // Leaving settings saves everything; the item is nulled and rebuilt with the next
            // settings screen.
            settingsBackItem = null;
            if (languageChoiceItem != null) {
                languageChoiceItem.flags = 0;
            }
            saveGame();
            return;
        }
        // Language list (type 10): item.tag is the index; the choice is saved and the sound
        // question is rebuilt in the new language.
        if (panel.screenType == 10) {
            if (languages.length > 1) {
                languageIndex = item.tag;
                loadStrings(true);
                saveGame();
                mainMenu.layout();
                if (soundMenu != null) {
                    soundMenu.items.removeAllElements();
                    soundMenu.addText(2, texts[53]);
                }
                setScreen(soundMenu);
                languageMenu = null;
                return;
            }
        } else {
            // Opens the type 0 screen, whose only entry is raceItem.
            if (item == garageItem) {
                subMenu = buildScreen(0, mainMenu);
                setScreen(subMenu);
                return;
            }
            // Steps through the sequence screens; on touch panels it only moves the selection.
            if (item == soundItem) {
                if (panel.isTouchMode) {
                    panel.moveSelection(false);
                    return;
                }
                boolean finished;
                // Short list while the career runs, long after it ends. Short shows soundNames[1],
                // then moves on; long shows soundNames[54], [55], [56], then the winner's name
                // from labels[14 + racerId], then moves on.
                byte[] sequence = (finished = level >= trackCount) ? longSequence : shortSequence;
                if (++sequenceIndex < sequence.length) {
                    panel.items.removeAllElements();
                    if (finished && sequenceIndex == sequence.length - 1) {
                        panel.addText(1, labels[14 + RaceSession.standings[0].racerId]).highlight = 1;
                    } else {
                        panel.addText(2, soundNames[sequence[sequenceIndex]]);
                    }
                    panel.layout();
                } else {
                    // A running career goes to the next track preview; a finished one to the share
                    // screen.
                    if (!finished) {
                        soundItem = null;
                        setScreen(buildScreen(19, panel));
                        return;
                    }
                    soundItem = null;
                    setScreen(buildScreen(40, null));
                }
            } else {
                // Options, difficulty and weather screens become subMenu, which back commands on
                // track screens return to.
                if (item == difficultyItem) {
                    subMenu = buildScreen(24, mainMenu);
                    setScreen(subMenu);
                    return;
                }
                // Weather only sets trackWet; the type 0 screen picks its race label from it.
                if (item == dryTrackItem) {
                    SystemUtil.out.println("i m here in track dry");
                    trackWet = false;
                    return;
                }
                if (item == wetTrackItem) {
                    trackWet = true;
                    SystemUtil.out.println("i m here in track wet");
                    return;
                }
                if (item == optionsItem) {
                    subMenu = buildScreen(23, mainMenu);
                    setScreen(subMenu);
                    return;
                }
                if (item == mainMenuItem) {
                    subMenu = buildScreen(26, mainMenu);
                    setScreen(subMenu);
                    return;
                }
                if (item == trackItem) {
                    subMenu = buildScreen(25, mainMenu);
                    setScreen(subMenu);
                    return;
                }
                // New career: progress and stored race state are cleared while unlocks are kept,
                // the result is saved, and the career race starts through raceItem.
                if (item == newGameItem) {
                    // Start a new career
                    newGameItem = null;
                    savedGameData = null;
                    money = 0;
                    selectedSlot = -1;
                    level = 0;
                    sequenceIndex = 0;
                    RaceSession.points = new int[6];
                    RaceSession.results = new int[3];
                    RaceSession.results[1] = 3;
                    RaceSession.profileBytes = new byte[2];
                    saveGame();
                    handleAction(raceItem, mainMenu);
                    return;
                }
                if (item == nextLevelItem) {
                    // Releases the result image before advancing; nextLevel saves because the
                    // current screen is still the result screen.
                    GMIDlet.images[30] = null;
                    nextLevel();
                    setScreen(buildScreen(40, null));
                }
            }
        }
    }

    /** Makes a screen current; null switches to the running race. */
    public final void setScreen(MenuPanel screen) {
        if (screen != null) {
            this.currentScreen = screen;
            // Showing the main or language menu ends the splash state; a menu over a race moves
            // gameState from 1 to 2.
            if (gameState == 0 && (screen == mainMenu || screen == languageMenu)) {
                gameState = 2;
            }
            if (gameState == 1) {
                gameState = 2;
            }
            this.currentScreen.activate();
            if (screen != lastMenu) {
                lastMenu = null;
            } else if (screen != lastSubMenu) {
                lastSubMenu = null;
            }
            // Returning to the main menu releases the shown car and images 27, 28 and 10 (the
            // mirror), and forgets the track menu.
            if (screen == mainMenu) {
                Car.cars[selectedCarIndex].unload();
                GMIDlet.images[27] = null;
                GMIDlet.images[28] = null;
                GMIDlet.images[10] = null;
                trackMenu = null;
                frameCounter = 0;
                return;
            }
        } else {
            // null hands the display to the race: MenuPanel.focused is cleared, gameState 1 makes
            // paint draw the race, and the session resumes, so race must be non-null.
            MenuPanel.focused = null;
            gameState = 1;
            race.resume();
        }
    }

    // --- Career & High Scores ---

    private final void resetCareer() {
        // Stored race state is dropped; points, results and parts get fresh arrays.
        savedGameData = null;
        RaceSession.points = new int[6];
        RaceSession.results = new int[3];
        // results[1] starts at 3, the value every race start also sets.
        RaceSession.results[1] = 3;
        unlockedLevel = 1;
        maxCarIndex = 2;
        money = 0;
        selectedSlot = -1;
        level = 0;
        sequenceIndex = 0;
        RaceSession.careerCar = 0;
        // ownedParts and activeParts share one array, with part 0 owned.
        RaceSession.ownedParts = new boolean[6];
        RaceSession.activeParts = RaceSession.ownedParts;
        RaceSession.activeParts[0] = true;
        RaceSession.profileBytes = new byte[2];
    }

    private final void resetHighScores() {
        // Fresh arrays filled from the defaults, so later inserts never change defaultNames or
        // defaultScores.
        highScores = new int[5];
        highScoreNames = new String[5];
        SystemUtil.copyArray(defaultNames, 0, highScoreNames, 0, 5);
        SystemUtil.copyArray(defaultScores, 0, highScores, 0, 5);
    }

    /** Inserts a score into the sorted high score table with an empty name. */
    private void addHighScore(int score) {
        // Accepted when positive and above the lowest entry, or when the lowest slot is empty.
        if (score > 0 && (score > highScores[4] || highScores[4] == 0)) {
            String name = "";
            // Insertion by carrying: the score takes the first slot it beats and the displaced
            // entry moves down. {8000,5000,3000,2000,1000} with 4000 becomes
            // {8000,5000,4000,3000,2000}; equal scores go below existing ones.
            for (int i = 0; i < 5; i++) {
                if (score > highScores[i]) {
                    int lower = highScores[i];
                    highScores[i] = score;
                    score = lower;
                    String lowerName = highScoreNames[i];
                    highScoreNames[i] = name;
                    name = lowerName;
                }
            }
        }
    }

    /**
     * Build the high scores screen showing the top 5 scores.
     * @param selectedIndex Index of the score to highlight
     * @return Created high scores screen
     */
    private MenuPanel buildHighScores(int selectedIndex) {
        // Width leaves 46 pixels of margin; type 2 marks the scores screen.
        MenuPanel screen;
        (screen = new MenuPanel(screenW - 46, screenH, -1, -1)).screenType = 2;
        screen.flags = 522;
        // An empty table shows a single centred entry instead of rows.
        if (highScores[0] == 0) {
            screen.textX = screen.width >> 1;
            screen.anchor = 17;
            screen.addEntry(1, 33, null);
        } else {
            screen.textX = 15;
            screen.anchor = 20;
            // Rows stop at the first zero score; entry i is numbered i + 1.
            for (int i = 0; i < 5 && highScores[i] != 0; i++) {
                String name;
                // Names inserted by addHighScore are empty and show texts[15].
                if ((name = highScoreNames[i]) != null && name.equals("")) {
                    name = texts[15];
                }
                MenuItem item = new MenuItem(10, new StringBuffer().append(i + 1).append(": ").toString(), name != null ? name : "",
                        new StringBuffer().append(" ").append(formatLong(highScores[i])).toString(), 5, 145);
                // -1 highlights no row.
                if (selectedIndex == i) {
                    item.highlight = 1;
                } else {
                    item.highlight = 0;
                }
                screen.add(item);
            }
        }
        // Panel height ends above the bottom border, as in buildScreen.
        screen.limitHeight = screen.height - screen.originY - 30 - GMIDlet.getImageHeight(41);
        screen.layout();
        screen.listener = this;
        return screen;
    }

    /** Opens the level resource positioned at the given level. */
    public static final DataInputStream openLevelStream(int index) {
        // A negative index or a stream mode other than 1 gives null; the caller closes the
        // returned stream.
        if (streamMode == 1 && index >= 0) {
            DataInputStream stream;
            RaceSession.seekTrack(stream = new DataInputStream(midlet.getClass().getResourceAsStream("/lv")), index);
            return stream;
        }
        return null;
    }

    /** Selects the font suffix for a language; returns true if the current font can be kept. */
    private static boolean selectFont(String lang) {
        // false means the font must load: ru and el use their own suffix, other languages keep a
        // loaded font whose suffix is at most 3 long. The first call sets "" and loads /font;
        // going from ru back to en reloads, since "__ru" is 4 long.
        if (lang.equals("ru")) {
            languageSuffix = "__ru";
            return false;
        }
        if (lang.equals("el")) {
            languageSuffix = "__el";
            return false;
        }
        if (languageSuffix != null && languageSuffix.length() <= 3) {
            return true;
        }
        languageSuffix = "";
        return false;
    }

    private static boolean isPropertyOn(String name) {
        String appProperty;
        // A missing property, an empty value, or Off in any of three spellings counts as off.
        if ((appProperty = midlet.getAppProperty(name)) != null && !appProperty.equals("OFF")
                && !appProperty.equals("Off") && !appProperty.equals("off") && !appProperty.equals("")) {
            return true;
        }
        return false;
    }

    private final void readAppProperties() {
        try {
            // The more-games link and label are read only when enabled.
            moreGamesEnabled = isPropertyOn("EnableMoreGames");
            if (moreGamesEnabled) {
                moreGamesUrl = midlet.getAppProperty("More-Games");
                moreGamesName = midlet.getAppProperty("More-Games-Name");
            }
        } catch (Exception ex) {
            moreGamesEnabled = false;
        }
        try {
            demoMode = isPropertyOn("DemoMode");
            if (demoMode) {
                demoText = midlet.getAppProperty("DemoText");
                // A missing or non-numeric DemoTime throws and turns demo mode off.
                demoTime = Integer.parseInt(midlet.getAppProperty("DemoTime"));
                demoUrl = midlet.getAppProperty("DemoUrl");
                // The timer gets demoRunsInline; when false, the race loop advances it.
                demo = new GameTimer(this, demoRunsInline);
            }
        } catch (Exception ex) {
            demoMode = false;
        }
        // The language list is fixed to English only.
        languageCount = 1;
        languages = new String[]{"en"};
    }

    /** Loads the font and the text tables of the current language. */
    private final synchronized void loadStrings(boolean withFont) {
        // An unset index falls back to the first language.
        if (languageIndex < 0) {
            languageIndex = 0;
        }
        String lang = languages[languageIndex];
        // The font loads only when selectFont reports that the current one cannot be kept.
        if (withFont && !selectFont(lang)) {
            try {
                TextDraw.loadFont(new DataInputStream(getClass()
                        .getResourceAsStream(new StringBuffer().append("/font").append(languageSuffix).toString())));
            } catch (Exception ex) {
            }
        }
        // The text resource holds three string tables: texts, one skipped, then labels.
        try {
            DataInputStream stream = new DataInputStream(getClass()
                    .getResourceAsStream(new StringBuffer().append("/text__").append(lang).append(".txt").toString()));
            texts = null;
            texts = GMIDlet.readStrings(stream);
            GMIDlet.readStrings(stream);
            labels = null;
            labels = GMIDlet.readStrings(stream);
            labels[14] = null;
            labels[15] = null;
            labels[16] = null;
            labels[17] = null;
            labels[18] = null;
            labels[19] = null;
            texts[37] = null;
            // Car names are fixed here and mirrored into labels 14..19, which the career-end
            // sequence reads by racer id.
            carNames = new String[6];
            labels[14] = "Red Roadster";
            carNames[0] = "Red Roadster";
            labels[15] = "Ranger";
            carNames[1] = "Ranger";
            labels[16] = "Green Venom";
            carNames[2] = "Green Venom";
            labels[17] = "Dirt Yellow";
            carNames[3] = "Dirt Yellow";
            labels[18] = "Twilight";
            carNames[4] = "Twilight";
            labels[19] = "Blu Lightining";
            carNames[5] = "Blu Lightining";
            // Track screens swap texts[37] between this lock text and an empty string.
            texts[37] = "Locked";
            lockedLabel = "Locked";
            stream.close();
            pendingLoad = false;
            // Forces the more-games screen to be rebuilt with the new texts.
            infoMenu = null;
        } catch (Exception ex) {
            // Fall back to the first language
            if (languageIndex != 0) {
                // One retry with language 0; if that also fails the method gives up.
                languageIndex = 0;
                loadStrings(withFont);
            }
        }
    }

    /**
     * Builds the screen of the given type.
     * @param type   Screen type
     * @param parent Screen to go back to
     * @return Created screen
     */
    public final MenuPanel buildScreen(int type, MenuPanel parent) {
        // Panel width is the canvas width minus 46; each type adds items and soft commands, then
        // height and layout are set at the end.
        MenuPanel screen;
        (screen = new MenuPanel(getWidth() - 46, getHeight(), -1, -1)).screenType = type;
        screen.flags = 0;
        switch (type) {
            case 0:
                this.startItem = new MenuItem(0, 38);
                // Only raceItem is added; its label follows trackWet.
                if (trackWet) {
                    raceItem = new MenuItem(0, 88);
                } else {
                    raceItem = new MenuItem(0, 16);
                }
                quickRaceItem = new MenuItem(0, 55);
                screen.add(raceItem);
                break;
            case 3:
                {
                    // Flags 17 include 0x10, so paint holds paintLock while drawing this screen.
                    screen.flags = 17;
                    int[] soundTexts = {25, 24};
                    soundToggleItem = new MenuItem(0, soundTexts, null);
                    musicToggleItem = new MenuItem(0, new int[]{77, 76}, null);
                    musicToggleItem.titleId = 75;
                    musicToggleItem.flags = 7;
                    helpMenuItem = new MenuItem(0, 27);
                    // The language choice appears only with several languages and no race.
                    if (languageCount > 1 && race == null) {
                        int[] languageTexts = new int[languageCount];
                        for (int i = 0; i < languageCount; i++) {
                            languageTexts[i] = 18;
                        }
                        languageChoiceItem = new MenuItem(0, languageTexts, null);
                        languageChoiceItem.titleId = 17;
                        languageChoiceItem.choice = languageIndex;
                        screen.add(languageChoiceItem);
                        soundToggleItem.flags = 7;
                    }
                    // Toggle choices start from the current sound flags.
                    soundToggleItem.choice = GMIDlet.isSoundFlagSet(3);
                    screen.add(soundToggleItem);
                    screen.add(gameHelpItem);
                    musicToggleItem.choice = GMIDlet.isSoundFlagSet(64);
                    // Back goes through handleAction's settingsBackItem branch, which saves.
                    settingsBackItem = new MenuItem(3, 5, parent);
                    screen.rightCommand = settingsBackItem;
                    break;
                }
            // Up to three text items; handleAction maps selections 0..2 to pages 36..38.
            case 4:
                for (int i = 0; i < 5; i++) {
                    MenuItem item = null;
                    if (i == 0) {
                        item = new MenuItem(0, -1, "Controls");
                    } else if (i == 1) {
                        item = new MenuItem(0, -1, "High Scores");
                    } else if (i == 2) {
                        item = new MenuItem(0, -1, "The Pit Stop");
                    }
                    if (item != null) {
                        screen.add(item);
                    }
                }
                screen.rightCommand = new MenuItem(3, 5, parent);
                break;
            case 5:
                {
                    screen.flags = 11;
                    screen.anchor = 20;
                    screen.textX = 23;
                    screen.rightCommand = new MenuItem(3, 5, parent);
                    screen.addText(2, "  About  ");
                    screen.addText(2, "Race");
                    screen.addText(2, "Version: 1.0.0");
                    screen.addText(2, "Developed by Sample Studio Pvt Ltd.");
                    screen.addText(2, "Visit:");
                    screen.addText(2, "www.studio.example");
                    break;
                }
            // Text depends on moreGamesPrompt; with linkAvailable the left command opens the link,
            // otherwise the URL is shown as text.
            case 6:
                screen.flags = 10;
                if (moreGamesPrompt) {
                    screen.addText(2, texts[52]);
                } else {
                    screen.addText(2, "For more brand new Example games, visit your operator's portal! Would you like to check it out now?");
                }
                if (!linkAvailable) {
                    screen.addText(2, new StringBuffer().append("|Visit: ").append(moreGamesUrl).append("|for more Example products")
                            .toString());
                } else {
                    screen.leftCommand = new MenuItem(0, 0, mainMenu);
                }
                screen.rightCommand = new MenuItem(3, 1, parent);
                break;
            // Sound question shown at startup; yesItem and noItem set sound flag 3.
            case 7:
                {
                    SystemUtil.out.println("m here FORM_SOUND_QUESTION:");
                    screen.flags = 2;
                    screen.addText(2, "");
                    screen.addText(2, "");
                    screen.addText(2, "");
                    screen.addText(2, texts[53]);
                    yesItem = new MenuItem(0, 0);
                    noItem = new MenuItem(0, 1);
                    screen.leftCommand = yesItem;
                    screen.rightCommand = noItem;
                    // Result images are loaded once, on the first build, and reused by the result
                    // screen.
                    if (winCupImage == null) {
                        try {
                            winCupImage = Image.createImage("/win_cup.png");
                            youLoseImage = Image.createImage("/youlose.png");
                        } catch (Exception ex) {
                            SystemUtil.out.println(new StringBuffer().append("EXCEPTION :: in loading you win.png image file")
                                    .append(ex).toString());
                        }
                    }
                    break;
                }
            // A second main-menu layout with scores and optional more games; run builds mainMenu
            // from type 26.
            case 8:
                garageItem = new MenuItem(0, 29);
                gameHelpItem = new MenuItem(0, 65);
                aboutItem = new MenuItem(0, 14);
                exitItem = new MenuItem(0, 3);
                highScoresItem = new MenuItem(0, 28);
                trackOkItem = new MenuItem(0, 4);
                startGameItem = new MenuItem(0, 4);
                optionsItem = new MenuItem(0, 86);
                submitScoreItem = new MenuItem(0, 9);
                screen.add(garageItem);
                screen.add(optionsItem);
                screen.add(highScoresItem);
                settingsMenuItem = new MenuItem(0, 66);
                screen.add(settingsMenuItem);
                if (moreGamesEnabled) {
                    moreGamesItem = new MenuItem(0, -1);
                    moreGamesItem.label = moreGamesName;
                    screen.add(moreGamesItem);
                }
                screen.add(exitItem);
                screen.rightCommand = exitItem;
                break;
            // Pause menu: resume, retry, settings and quit. Several start items are created here,
            // and handleAction matches against these objects.
            case 9:
                resumeRaceItem = new MenuItem(0, 20);
                retryConfirmItem = new MenuItem(0, 11);
                retryItem = new MenuItem(0, 11);
                quitItem = new MenuItem(0, 12);
                resumeItem = new MenuItem(0, 5);
                shareItem = new MenuItem(0, 4);
                saveItem = new MenuItem(0, 4);
                new MenuItem(0, 1);
                startRaceItem = new MenuItem(0, 4);
                mainMenuItem = new MenuItem(3, 6, mainMenu);
                screen.add(resumeRaceItem);
                screen.add(retryItem);
                screen.add(settingsMenuItem);
                screen.add(quitItem);
                screen.rightCommand = resumeItem;
                break;
            case 10:
                // Resets the index; each language gets an image from /lp__ plus its code (short
                // length and PNG bytes), tagged with its index, and languages whose image fails
                // are skipped.
                languageIndex = 0;
                for (int i = 0; i < languages.length; i++) {
                    try {
                        DataInputStream stream;
                        short length;
                        byte[] data = new byte[length = (stream = new DataInputStream(getClass()
                                .getResourceAsStream(new StringBuffer().append("/lp__").append(languages[i]).toString())))
                                .readShort()];
                        stream.readFully(data);
                        stream.close();
                        MenuItem item;
                        (item = screen.addImage(0, Image.createImage(data, 0, data.length))).tag = (byte) i;
                    } catch (Exception ex) {
                    }
                }
                languageOkItem = new MenuItem(0, 2);
                screen.leftCommand = languageOkItem;
                break;
            // submitConfirmItem is created once and reused so handleAction keeps matching it.
            case 13:
                {
                    screen.flags = 10;
                    screen.addEntry(2, 30, null);
                    if (submitConfirmItem == null) {
                        submitConfirmItem = new MenuItem(0, 0);
                    }
                    screen.leftCommand = submitConfirmItem;
                    screen.rightCommand = new MenuItem(3, 1, parent);
                    break;
                }
            // Exit prompt; okItem is likewise created once.
            case 14:
                {
                    screen.flags = 10;
                    screen.addText(2, "");
                    screen.addText(2, "");
                    screen.addText(2, texts[56]);
                    if (okItem == null) {
                        okItem = new MenuItem(0, 0);
                    }
                    screen.leftCommand = okItem;
                    screen.rightCommand = new MenuItem(3, 1, parent);
                    break;
                }
            // Quit-race prompt returning to mainMenu.
            case 15:
                {
                    screen.flags = 10;
                    screen.addText(2, texts[50]);
                    if (quitConfirmItem == null) {
                        quitConfirmItem = new MenuItem(0, 0, mainMenu);
                    }
                    screen.leftCommand = quitConfirmItem;
                    screen.rightCommand = new MenuItem(3, 1, parent);
                    break;
                }
            // Reset prompt; resetItem clears the career.
            case 16:
                {
                    screen.flags = 10;
                    screen.addText(2, " ");
                    screen.addText(2, texts[67]);
                    resetItem = new MenuItem(0, 0);
                    screen.leftCommand = resetItem;
                    screen.rightCommand = new MenuItem(3, 1, parent);
                    break;
                }
            // Car screens: 18 shows the selected car, 30 the player's car from the finished race.
            case 18:
            case 30:
                {
                    // Car selection (18) or the car of the finished race (30)
                    screen.flags = 26;
                    // The loading screen stays current until the caller shows the built screen.
                    setScreen(buildScreen(22, null));
                    loading = true;
                    repaintNow();
                    Car car;
                    (car = Car.cars[type == 30 ? RaceSession.playerCar : selectedCarIndex]).skin = 0;
                    tick(30);
                    repaintNow();
                    car.skinStep = 1;
                    car.loadSkin(car.skin);
                    // Image 12 is dropped; image 23, the upgrade icons, is read a few steps later.
                    GMIDlet.images[12] = null;
                    tick(30);
                    repaintNow();
                    // The car starts at the right edge moving left; paint stops it at the centre.
                    car.reset();
                    car.active = true;
                    car.animTimer = 0;
                    car.posX = screenW;
                    car.speedX = -10;
                    car.setAnimation(0, false);
                    loadImages(new int[]{23});
                    tick(30);
                    repaintNow();
                    // 18 gets the start command and a back to mainMenu; 30 makes room for the car
                    // and a description, with carOkItem ending the level.
                    if (type == 18) {
                        screen.leftCommand = startRaceItem;
                        screen.rightCommand = new MenuItem(3, 6, mainMenu);
                    } else {
                        screen.originY -= car.getHeight();
                        // Descriptions run from labels[23] by player car, so car 1 uses
                        // labels[23].
                        screen.addWrapped(labels[23 + RaceSession.playerCar - 1], 2, screen.width, 0);
                        carOkItem = new MenuItem(0, 4);
                        screen.leftCommand = carOkItem;
                    }
                    loading = false;
                    break;
                }
            // Track previews: 19 after picking a race, 20 for browsing; both load the mirror and
            // map of the current level.
            case 19:
            case 20:
                loadMirror(trackMirrors[level]);
                try {
                    DataInputStream stream;
                    RaceSession.seekTrack(stream = new DataInputStream(getClass().getResourceAsStream("/trx")), level);
                    RaceSession.tileScale = 3;
                    if (screenH < 221) {
                        RaceSession.tileScale--;
                    }
                    loadTrack(trackTable[level], stream);
                    stream.close();
                } catch (Exception ex) {
                }
                // Back target: a new tuning screen when parent is tuneMenu, the parent itself when
                // it is subMenu and level is not 0, otherwise subMenu.
                if (parent == tuneMenu) {
                    tuneMenu = buildScreen(41, subMenu);
                    screen.rightCommand = new MenuItem(3, 5, tuneMenu);
                } else if (level != 0 && parent == subMenu) {
                    screen.rightCommand = new MenuItem(3, 5, parent);
                } else {
                    screen.rightCommand = new MenuItem(3, 6, subMenu);
                }
                if (type == 20) {
                    // Browsing locks levels above unlockedLevel, and all levels when it is 0;
                    // otherwise the OK command is set.
                    if (unlockedLevel == 0 || level > unlockedLevel) {
                        texts[37] = lockedLabel;
                        screen.leftCommand = null;
                    } else {
                        texts[37] = "";
                        screen.leftCommand = trackOkItem;
                    }
                    // Stored so handleKey can browse it.
                    trackMenu = screen;
                    break;
                }
                // Type 19 starts the race straight away.
                screen.leftCommand = startRaceItem;
                break;
            case 21:
            case 28:
                {
                    // Both retry prompts go back to mainMenu or retry via retryConfirmItem.
                    won = false;
                    screen.flags = 2;
                    screen.addText(2, "");
                    screen.addText(2, "");
                    screen.addText(2, labels[21]);
                    if (type == 28) {
                        screen.rightCommand = new MenuItem(3, 6, mainMenu);
                    } else {
                        screen.rightCommand = new MenuItem(3, 6, mainMenu);
                    }
                    screen.leftCommand = retryConfirmItem;
                    break;
                }
            case 22:
                screen.flags = 2;
                // Loading screen: progress restarts at 0.
                loadProgress = 0;
                break;
            case 23:
                SystemUtil.out.println("m here  FORM_CUSTOMIZE_MENU:");
                trackItem = new MenuItem(0, 58);
                this.difficultyItem = new MenuItem(0, 82);
                tuningItem = new MenuItem(0, 87);
                screen.add(trackItem);
                screen.add(this.difficultyItem);
                screen.add(tuningItem);
                screen.rightCommand = new MenuItem(3, 5, parent);
                break;
            case 24:
                SystemUtil.out.println("m here  FORM_DIFFICULTY_LEVEL:");
                easyItem = new MenuItem(0, 79);
                mediumItem = new MenuItem(0, 80);
                hardItem = new MenuItem(0, 81);
                screen.add(easyItem);
                // Medium appears only once unlocked and after at least one win; otherwise a
                // placeholder text takes its place.
                if (unlockedMedium && wins > 0) {
                    screen.add(mediumItem);
                } else {
                    screen.addText(2, "");
                    screen.addText(0, "MEDIUM");
                }
                if (unlockedHard) {
                    screen.add(hardItem);
                } else {
                    screen.addText(2, "");
                    screen.addText(0, "DIFFICULT");
                }
                // Back goes to a fresh options screen, which also becomes subMenu.
                subMenu = buildScreen(23, parent);
                screen.rightCommand = new MenuItem(3, 5, subMenu);
                break;
            case 25:
                SystemUtil.out.println("m here  FORM_TRACK_SELECTION:");
                dryTrackItem = new MenuItem(0, 84);
                wetTrackItem = new MenuItem(0, 83);
                screen.add(dryTrackItem);
                screen.add(wetTrackItem);
                subMenu = buildScreen(23, parent);
                screen.rightCommand = new MenuItem(3, 5, subMenu);
                break;
            case 26:
                // Building the main menu resets difficulty progress: medium and hard off, wins 0.
                mediumMode = false;
                hardMode = false;
                wins = 0;
                SystemUtil.out.println("m here FORM_MY_MAIN_MENU:");
                garageItem = new MenuItem(0, 29);
                gameHelpItem = new MenuItem(0, 65);
                aboutItem = new MenuItem(0, 14);
                exitItem = new MenuItem(0, 3);
                highScoresItem = new MenuItem(0, 28);
                trackOkItem = new MenuItem(0, 4);
                startGameItem = new MenuItem(0, 4);
                optionsItem = new MenuItem(0, 86);
                submitScoreItem = new MenuItem(0, 9);
                screen.add(garageItem);
                screen.add(optionsItem);
                settingsMenuItem = new MenuItem(0, 66);
                screen.add(settingsMenuItem);
                screen.add(aboutItem);
                screen.add(exitItem);
                break;
            // Career finished: newGameItem starts over.
            case 29:
                {
                    won = false;
                    screen.flags = 2;
                    screen.addText(2, labels[20]);
                    newGameItem = new MenuItem(0, 0);
                    screen.leftCommand = newGameItem;
                    screen.rightCommand = new MenuItem(3, 1, parent);
                    break;
                }
            case 35:
                // Race result: prize by race minutes, bonus by player placement
                prize = 0;
                // Needs a live race; the prize depends on race.minutes from 1 to 9, and other
                // values leave 0.
                if (race.minutes == 1) {
                    prize = 10000;
                } else if (race.minutes == 2) {
                    prize = 800;
                } else if (race.minutes == 3) {
                    prize = 600;
                } else if (race.minutes == 4) {
                    prize = 400;
                } else if (race.minutes == 5) {
                    prize = 200;
                } else if (race.minutes == 6) {
                    prize = 100;
                } else if (race.minutes == 7) {
                    prize = 80;
                } else if (race.minutes == 8) {
                    prize = 60;
                } else if (race.minutes == 9) {
                    prize = 40;
                }
                // Placement bonus tables by difficulty for places 1..6: third place in medium
                // gives 6000.
                if (mediumMode) {
                    if (RaceSession.standings[0].racerId == 0) {
                        bonus = 10000;
                    } else if (RaceSession.standings[1].racerId == 0) {
                        bonus = 8000;
                    } else if (RaceSession.standings[2].racerId == 0) {
                        bonus = 6000;
                    } else if (RaceSession.standings[3].racerId == 0) {
                        bonus = 4000;
                    } else if (RaceSession.standings[4].racerId == 0) {
                        bonus = 2000;
                    } else if (RaceSession.standings[5].racerId == 0) {
                        bonus = 1000;
                    }
                } else if (hardMode) {
                    if (RaceSession.standings[0].racerId == 0) {
                        bonus = 100000;
                    } else if (RaceSession.standings[1].racerId == 0) {
                        bonus = 80000;
                    } else if (RaceSession.standings[2].racerId == 0) {
                        bonus = 60000;
                    } else if (RaceSession.standings[3].racerId == 0) {
                        bonus = 40000;
                    } else if (RaceSession.standings[4].racerId == 0) {
                        bonus = 20000;
                    } else if (RaceSession.standings[5].racerId == 0) {
                        bonus = 10000;
                    }
                } else if (RaceSession.standings[0].racerId == 0) {
                    bonus = 1000;
                } else if (RaceSession.standings[1].racerId == 0) {
                    bonus = 800;
                } else if (RaceSession.standings[2].racerId == 0) {
                    bonus = 600;
                } else if (RaceSession.standings[3].racerId == 0) {
                    bonus = 400;
                } else if (RaceSession.standings[4].racerId == 0) {
                    bonus = 200;
                } else if (RaceSession.standings[5].racerId == 0) {
                    bonus = 100;
                }
                // A win counts toward unlocks: wins 1 turns on medium and 2 hard; careerStage 3, 4
                // and 5 unlock medium, hard and extraMode.
                if (RaceSession.standings[0].racerId == 0) {
                    wins++;
                    if (wins == 1) {
                        mediumMode = true;
                    } else if (wins == 2) {
                        hardMode = true;
                    }
                    if (RaceSession.careerStage == 3) {
                        unlockedMedium = true;
                    }
                    if (RaceSession.careerStage == 4) {
                        unlockedHard = true;
                    }
                    if (RaceSession.careerStage == 5) {
                        extraMode = true;
                    }
                    GMIDlet.drawImage(winCupImage, centerX, centerY, 3);
                    subMenu = buildScreen(0, parent);
                    screen.rightCommand = new MenuItem(3, 4, subMenu);
                    // Win: left continues with nextLevelItem, right opens the type 0 screen. Loss:
                    // left returns to mainMenu.
                    screen.leftCommand = nextLevelItem = new MenuItem(0, 4);
                } else {
                    screen.leftCommand = new MenuItem(3, 4, mainMenu);
                    GMIDlet.drawImage(youLoseImage, centerX, centerY, 3);
                }
                // Only the first three standings are scanned; standings[i + 3] is place i + 4.
                for (int i = 0; i < 3 && i < RaceSession.racers.length; i++) {
                    // Checks places 1..3 directly and 4..6 through index plus 3, drawing the
                    // player's place.
                    if (RaceSession.standings[i] == RaceSession.playerRacer) {
                        GMIDlet.drawNumber(32, i + 1, 2, centerX, (centerY >> 4) + 8, 0, false, false);
                    } else if (RaceSession.standings[i + 3] == RaceSession.playerRacer) {
                        GMIDlet.drawNumber(32, i + 4, 2, centerX, (centerY >> 4) + 8, 0, false, false);
                    }
                }
                TextDraw.drawText(2, ":", centerX - 2, (centerY >> 2) + 17, 40);
                TextDraw.drawText(2, ":", centerX + 22, (centerY >> 2) + 17, 40);
                // Time is drawn as minutes, seconds and race.centis divided by 10, separated by
                // the two colons above.
                GMIDlet.drawNumber(32, race.centis / 10, 2, centerX + 50, (centerY >> 2) + 7, 0, true, false);
                GMIDlet.drawNumber(32, race.minutes, 2, centerX - 5, (centerY >> 2) + 7, 0, true, false);
                GMIDlet.drawNumber(32, race.seconds, 2, centerX + 20, (centerY >> 2) + 7, 0, true, false);
                // Prize plus bonus is drawn with 6 digits in medium, 7 in hard and 5 otherwise;
                // 800 + 6000 shows as 6800.
                if (mediumMode) {
                    GMIDlet.drawNumber(32, bonus + prize, 6, centerX + 45, (logicalHeight >> 2) + 2, 0, true, false);
                    break;
                }
                if (hardMode) {
                    GMIDlet.drawNumber(32, bonus + prize, 7, centerX + 41, (logicalHeight >> 2) + 2, 0, true, false);
                    break;
                }
                GMIDlet.drawNumber(32, bonus + prize, 5, centerX + 30, (logicalHeight >> 2) + 2, 0, true, false);
                break;
            // Help pages 36..38 are static text.
            case 36:
                {
                    screen.flags = 11;
                    screen.anchor = 20;
                    screen.textX = 23;
                    screen.rightCommand = new MenuItem(3, 5, parent);
                    screen.addText(2, "Game Play:Acceleration is automatic|Left/Right (4/6): steer|Down (8): slow down|Up (2): use a Speed Boost");
                    break;
                }
            case 37:
                {
                    screen.flags = 11;
                    screen.anchor = 20;
                    screen.textX = 23;
                    screen.rightCommand = new MenuItem(3, 5, parent);
                    screen.addText(2, "High Scores:");
                    screen.addText(2, " ");
                    screen.addText(2, "High score includes Reward Points earned from Speed pad, Demolition, Car tunning, Level upgrade and Stars.");
                    break;
                }
            case 38:
                {
                    screen.flags = 11;
                    screen.anchor = 20;
                    screen.textX = 23;
                    screen.rightCommand = new MenuItem(3, 5, parent);
                    screen.addText(2, "The Pit Stop:");
                    screen.addText(2, " ");
                    screen.addText(2, "The player will automatically change tires, and fill the car up with gasoline in the pit stop.");
                    break;
                }
            case 40:
                {
                    screen.flags = 10;
                    won = false;
                    // Both soft keys send shareItem, which sets up the next career race without
                    // resetting difficulty or level.
                    screen.leftCommand = shareItem;
                    screen.rightCommand = shareItem;
                    screen.addEntry(1, -1, "Share On Facebook").highlight = 1;
                    break;
                }
            case 45:
                {
                    screen.flags = 10;
                    screen.anchor = 20;
                    screen.textX = 23;
                    // Career win sets won and both keys to winItem; career loss goes to the retry
                    // prompt; outside career both outcomes return to mainMenu.
                    if (careerMode) {
                        if (RaceSession.standings[0].racerId == 0) {
                            won = true;
                            winItem = new MenuItem(0, 4);
                            screen.leftCommand = winItem;
                            screen.rightCommand = winItem;
                            break;
                        }
                        won = false;
                        screen.leftCommand = new MenuItem(3, 4, buildScreen(28, null));
                        break;
                    }
                    if (RaceSession.standings[0].racerId == 0) {
                        won = true;
                        screen.leftCommand = new MenuItem(3, 4, mainMenu);
                        screen.rightCommand = screen.leftCommand;
                        break;
                    }
                    won = false;
                    screen.leftCommand = new MenuItem(3, 4, mainMenu);
                    break;
                }
            // Demo welcome: continue to menus or open the buy and exit prompt.
            case 46:
                {
                    screen.flags = 10;
                    screen.addText(2, "Welcome!|This is the demo version.|Time remaining in the demo can be viewed at the bottom of the screen during gameplay and in the pause menu.|Enjoy!");
                    continueDemoItem = new MenuItem(0, 4, (MenuPanel) null);
                    screen.leftCommand = continueDemoItem;
                    demoBuyItem = new MenuItem(0, 12);
                    screen.rightCommand = demoBuyItem;
                    break;
                }
            // confirmItem is created once and quits.
            case 47:
                {
                    screen.flags = 10;
                    screen.addText(2, texts[56]);
                    if (confirmItem == null) {
                        confirmItem = new MenuItem(0, 0);
                    }
                    screen.leftCommand = confirmItem;
                    screen.rightCommand = new MenuItem(3, 1, parent);
                    break;
                }
            case 48:
                {
                    screen.flags = 2;
                    screen.addText(2, "Invalid user name.");
                    screen.rightCommand = new MenuItem(3, 5, parent);
                    break;
                }
            // Retry prompt opened from the pause menu.
            case 49:
                {
                    screen.flags = 2;
                    screen.addText(2, labels[21]);
                    screen.leftCommand = retryConfirmItem;
                    screen.rightCommand = new MenuItem(3, 1, parent);
                    break;
                }
            default:
                break;
        }
        // Panel height ends above the bottom border row.
        screen.limitHeight = screen.height - screen.originY - 30 - GMIDlet.getImageHeight(41);
        screen.listener = this;
        screen.layout();
        return screen;
    }

    // --- Loading Progress ---

    /** Advances the loading progress and repaints while loading. */
    public final void tick(int amount) {
        // During startup, a logo shown for over 6000 ms moves to the splash state.
        if (runState == 2) {
            long waited = SystemUtil.now() - startTime;
            if (gameState == -2 && waited > 6000L) {
                gameState = 0;
                loading = false;
                logoImage = null;
            }
        }
        // Progress moves during startup, race setup or while loading is set; going past 100 clamps
        // it and clears loading, so 90 plus 20 gives 100.
        if (runState == 2 || runState == 4 || loading) {
            loadProgress += amount;
            if (loadProgress > 100) {
                loadProgress = 100;
                loading = false;
            }
            // Each step repaints synchronously so the bar updates mid-work.
            repaintNow();
        }
        // Yields so other threads get time between loading steps.
        SystemUtil.yieldThread();
    }

    public static void resetProgress() {
        loadProgress = 0;
    }

    private static void drawLoadingBar(int x, int y) {
        // Nothing during the splash.
        if (gameState == 0) {
            return;
        }
        // Label texts[31] sits above the bar outside startup.
        if (runState != 2) {
            TextDraw.drawText(2, texts[31], x, y - 5, 33);
        }
        // The bar is 100 pixels wide, centred on x.
        x -= 50;
        // One pixel per percent.
        int filled = 100 * loadProgress / 100;
        // The wheel sits at the fill edge; it, the frame and the rows are drawn only in the
        // loading state.
        if (gameState == -3) {
            GMIDlet.drawImage(wheelImage, x + filled, y - 10, 3);
        }
        if (gameState == -3) {
            GMIDlet.graphics.setColor(0);
            GMIDlet.graphics.fillRect(x - 1, y - 1, 102, 6);
        }
        // Four rows: filled part red, rest in the row's shadow colour; at 40 percent, red covers
        // x..x+39 and shadow x+40..x+99.
        for (int row = 0; row < 4; row++) {
            if (filled > 1 && gameState == -3) {
                GMIDlet.graphics.setColor(255, 0, 0);
                GMIDlet.graphics.drawLine(x, y, x + filled - 1, y);
            }
            if (filled < 100 && gameState == -3) {
                GMIDlet.graphics.setColor(shadowColors[row]);
                GMIDlet.graphics.drawLine(x + filled, y, x + 100 - 1, y);
            }
            y++;
        }
    }

    // --- Utility Methods ---

    private final void openUrl(String url) {
        if (url == null) {
            return;
        }
        GMIDlet.stopMusic();
        try {
            // In MIDP, platformRequest returning true means the request runs only after the MIDlet
            // exits; with exitOnLink set, the demo config is saved and the MIDlet ends.
            if (midlet.platformRequest(url) && exitOnLink) {
                if (demo != null) {
                    demo.saveConfig();
                }
                midlet.notifyDestroyed();
                return;
            }
            return;
        } catch (Exception ex) {
            // A failed request also ends the MIDlet when exitOnLink is set; otherwise only the
            // trace prints.
            if (exitOnLink) {
                if (demo != null) {
                    demo.saveConfig();
                }
                midlet.notifyDestroyed();
                return;
            }
            ex.printStackTrace();
            return;
        }
    }

    private final void openLinkThenExit(String url) {
        if (url == null) {
            return;
        }
        GMIDlet.stopMusic();
        try {
            // With moreGamesPrompt set, every path (request queued, returning false or failing)
            // saves and exits; without it the MIDlet never exits here.
            if (midlet.platformRequest(url) && moreGamesPrompt) {
                if (demo != null) {
                    demo.saveConfig();
                }
                midlet.notifyDestroyed();
                return;
            }
        } catch (Exception ex) {
            if (moreGamesPrompt) {
                if (demo != null) {
                    demo.saveConfig();
                }
                midlet.notifyDestroyed();
                return;
            }
            ex.printStackTrace();
        }
        if (moreGamesPrompt) {
            if (demo != null) {
                demo.saveConfig();
            }
            midlet.notifyDestroyed();
            return;
        }
    }

    /** Loads only the listed images from the "l" resource. */
    private final void loadImages(int[] ids) {
        // Re-reads the l resource from the start, past its two header bytes.
        try {
            DataInputStream stream;
            (stream = new DataInputStream(getClass().getResourceAsStream("/l"))).readByte();
            stream.readByte();
            for (int i = 0; i < GMIDlet.imageCount; i++) {
                // Listed ids are read into their slots; others are skipped as one byte plus a
                // short-length block.
                if (contains(i, ids)) {
                    GMIDlet.readImageSet(stream, i, -1, false);
                } else {
                    stream.readByte();
                    stream.skipBytes(stream.readShort());
                }
            }
            stream.close();
        } catch (Exception ex) {
        }
    }

    private static boolean contains(int value, int[] values) {
        // Linear search; an empty array gives false.
        for (int i = 0; i < values.length; i++) {
            if (values[i] == value) {
                return true;
            }
        }
        return false;
    }

    public final void repaintNow() {
        repaint();
        // serviceRepaints blocks until pending paints finish, so the frame is on screen when this
        // returns.
        serviceRepaints();
    }
}
