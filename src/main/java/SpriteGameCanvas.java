/*
 * Drives a game screen on the Java ME platform. All drawing goes into an off-screen image of a
 * chosen logical size, and paint copies that image centred onto the real canvas. A frame is built
 * with the draw helpers, most of which do nothing while canDraw is false, and is ended with
 * flushScreen, which requests a repaint and spins until paint clears repaintPending.
 * limitFrameRate then paces the loop and turns canDraw off for frames that run late. Key events
 * are mapped to small codes and kept as held flags that game code polls and clears. setScreenSize
 * must run before any drawing, since it creates the buffer and its graphics.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class SpriteGameCanvas extends Canvas {

    /**
     * Palette bytes, read as consecutive RGB triplets, that loadImageWithKey writes over a PNG's
     * PLTE chunk; 96 bytes cover up to 32 palette entries.
     */
    public byte[] packKey = new byte[96];

    /**
     * When true, loadSprite and loadMap decode PNGs through loadImageWithKey instead of
     * Image.createImage on the resource name.
     */
    public boolean usePackedImages = false;

    /**
     * Gates only keyReleased; keyPressed sets flags regardless, so while this is false a pressed
     * key stays marked held until clearKey or clearAllKeys runs.
     */
    public boolean keyEventsEnabled = true;

    public String platform = "";

    /**
     * Device key codes for the standard game actions, resolved through getKeyCode when the
     * instance is built; isUp and the other direction checks look these codes up directly in the
     * held-key arrays.
     */
    public int keyUp = getKeyCode(UP);
    public int keyDown = getKeyCode(DOWN);
    public int keyLeft = getKeyCode(LEFT);
    public int keyRight = getKeyCode(RIGHT);
    public int keyFire = getKeyCode(FIRE);

    /**
     * Graphics anchor combinations, filled in by setScreenSize; they stay 0 until then.
     */
    public int anchorLeftMiddle = 0, anchorCenter = 0, anchorRightMiddle = 0, anchorLeftTop = 0,
            anchorTopCenter = 0, anchorRightTop = 0, anchorLeftBottom = 0, anchorBottomCenter = 0,
            anchorRightBottom = 0;

    /**
     * Font requested by setFont; queued text records it per entry and getFontHeight measures it,
     * while the graphics context itself is always given baseFont.
     */
    public Font smallFontCurrent = null;

    /**
     * A value of 0 makes drawPanel use square corners whatever radii it is given.
     */
    public int shadowStyle = 1;

    /**
     * drawText subtracts fontHalfHeight from y, so the y passed in names the middle of the text
     * line rather than its top.
     */
    public int fontHeight = 8, fontHalfHeight = 4, maxDelay = 100;

    public boolean fullScreenLayout = false;

    /**
     * loadingOnLoad makes every sprite load redraw the progress screen; showCursor lets
     * flushScreen cycle screen sizes on the star key; resetPending asks the next flushScreen to
     * drop all key state and restart frame timing.
     */
    public boolean loadingOnLoad = false, showCursor = false, resetPending = false;

    public String hintPause = "Pause.* to Continue", hintSound = "Sound(X)";

    /**
     * progress and progressMax drive the bar in drawLoadingScreen; clipStackDepth is the number of
     * saved clips in the four parallel clip stacks, capped at clipStackMax.
     */
    public int spareCount = 0, progressMax = 0, progress = 0, clipStackDepth = 0, clipStackMax = 5;

    /**
     * One slot more than clipStackMax, so a push at the capped depth still has an index to write.
     */
    public int[] clipXStack = new int[clipStackMax + 1], clipYStack = new int[clipStackMax + 1],
            clipWStack = new int[clipStackMax + 1], clipHStack = new int[clipStackMax + 1];

    /**
     * Camera position that drawScrollingScene eases toward its target on each call.
     */
    public int scrollX = 0, scrollY = 0;

    /**
     * Fill and outline colours for drawPanel, reassigned by each caller before it draws a panel.
     */
    public int lightColor, darkColor;

    /**
     * Shared scratch buffer: readResourceBytes replaces it with a bufferSize array, and loadMap
     * and loadImageWithKey then replace it with one sized to the whole resource.
     */
    public byte[] fileBuffer = null;

    /**
     * Chunk size in which readResourceBytes reads while measuring a resource.
     */
    public int bufferSize = 1024;

    /**
     * Index from 0 to 5 into the list of screen sizes in handleStarKey.
     */
    public int starStep = 0;

    public InputStream resourceStream;

    public boolean pendingFlag = false;

    public int lastWidth = 0, lastHeight = 0, maxLen = 0, extra = 0, touchCode1 = 0, touchCode2 = 0;

    /**
     * Filled by loadStrings from the '_'-separated built-in text; slots after the last piece are
     * set to null.
     */
    public String[] strings = new String[100];

    public int languageCount = 0, selectedLanguage = 1;

    /**
     * Volatile because flushScreen spins on repaintPending while paint, on the UI thread, clears
     * it.
     */
    public volatile boolean firstPaint = true, repaintPending = true;

    public boolean visible = true;

    public int frameCounter = 0, loadingFrame = 0;

    public static boolean startFlag = false;

    /**
     * State for limitFrameRate: accumulatedDelay is the running surplus (positive) or lag
     * (negative) in milliseconds against the requested frame time, and lastFrameTime is when the
     * previous frame ended.
     */
    public long accumulatedDelay, lastFrameTime;

    /**
     * Master switch that the drawing helpers check; limitFrameRate clears it to skip drawing on
     * frames that run late.
     */
    public boolean canDraw;

    public String registrationId = "000";

    /**
     * Text queued by drawText in full-screen layout and replayed by drawMessages; entry i of each
     * parallel array below belongs to textTable[i].
     */
    public String[] textTable = new String[20];

    /**
     * Per entry these hold the anchor flags, colour, canvas position, shadow flag and clip
     * rectangle; positions and clips are already shifted by the buffer offset.
     */
    public int[] textFlags = new int[20], textColors = new int[20], textX = new int[20],
            textY = new int[20], textShadowFlags = new int[20], clipXs = new int[20],
            clipYs = new int[20], clipWs = new int[20], clipHs = new int[20];

    public Font[] textFonts = new Font[20];

    public int textCount = 0;

    public boolean changeSize = false, reset = false;

    public Random random = new Random();

    /**
     * Fixed-point tables in which 128 stands for 1.0, with one slot per whole degree from 0 to 360
     * inclusive, so an angle of exactly 360 needs no wrap.
     */
    public int[] sinTable = new int[361], cosTable = new int[361];

    /**
     * Fixed pairs set by initEntryTable at indices 1 to 29; index 0 is left at 0.
     */
    public int[] entryX = new int[30], entryY = new int[30];

    public int entryCount = 0;

    /**
     * Graphics of the off-screen image; the draw helpers paint here and paint copies the image
     * onto the canvas.
     */
    public Graphics g;

    /**
     * Off-screen buffer of screenWidth by screenHeight pixels, recreated by each setScreenSize
     * call.
     */
    public Image image;

    /**
     * Canvas position of the buffer's top-left corner, which centres the buffer when the canvas is
     * larger.
     */
    public int offsetX, offsetY;

    /**
     * Logical screen size after setScreenSize caps the request to the canvas; the fields are
     * static, so every instance shares them.
     */
    public static int screenWidth, screenHeight;

    /**
     * left, top, right and bottom bound the logical screen in buffer coordinates; canvasWidth and
     * canvasHeight are the measured canvas, with a height of 146 treated as 160.
     */
    public int centerX, centerY, canvasWidth, canvasHeight, left, right, top, bottom;

    /**
     * Held-key flags: a mapped code k of 0 or more is stored at keyDownCodes[k] and a negative one
     * at keyDownNegCodes[-k], so codes must lie between -99 and 99.
     */
    public boolean[] keyDownCodes = new boolean[100], keyDownNegCodes = new boolean[100];

    /**
     * Image slots addressed by number; an empty slot measures 0 by 0 in getSpriteWidth and
     * getSpriteHeight.
     */
    public Image[] sprites = new Image[128];

    public int spriteStubIndex = 0;

    public int startCountdownTime, targetCountdownTime, minusOffsetA, offsetB, bulletSpawnTime, maxBullets,
            offsetC, centerXMinus1, centerYMinus5;

    public static final Font baseFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    /**
     * Width of the sample glyph in baseFont plus two pixels of spacing.
     */
    public static final int glyphWidth = baseFont.stringWidth("衡") + 2;

    public static final int glyphHeight = baseFont.getHeight();

    public Image music = null;

    public int musicIconFrames = 50;

    public final boolean middleAnchoring;

    /**
     * Set in the constructor to the values of the matching Canvas KEY_ constants.
     */
    public final int keyNum0, keyNum1, keyNum2, keyNum3, keyNum4, keyNum5, keyNum6, keyNum7, keyNum8, keyNum9,
            keyStar, keyPound;

    /**
     * lastKeyCode holds the mapped code of the most recent press or release; lastMappedKey holds
     * the mapped code of the latest press and is reset to 0 on any release.
     */
    public static int lastKeyCode;
    public static int lastMappedKey = 0;

    /**
     * The size last requested from setScreenSize, before it is capped to the canvas.
     */
    public static int initialWidth, initialHeight;

    public static final Font textFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    public static final int textFontHeight = textFont.getHeight();

    private int stateValue;
    private int stateIndex;

    public int modeValue;
    public int modeIndex;

    public static int globalState = 0;

    public int stepValue;
    public int stepIndex;

    public static final short halfWidth = (short) (screenWidth >> 1);
    public static final short halfHeight = (short) (screenHeight >> 1);
    public static final int width4_5 = screenWidth * 4 / 5;
    public static final int height3_5 = screenHeight * 3 / 5;

    private int tickCount;

    public static boolean globalFlag = false;
    public static int globalCounter = 0;
    public static int globalTotal = 0;
    public static boolean globalEnabled = true;

    /**
     * CRC-32 lookup table shared by all instances and built on first use by initCrcTable.
     */
    private static long[] crcTable = new long[256];
    /**
     * Tracked per instance, so each instance builds the shared table once.
     */
    private boolean crcTableReady;

    public int selectionValue;
    public int selectionIndex;

    /**
     * Fills the final key-code fields and resets the state indices; nothing can be drawn until
     * setScreenSize creates the buffer.
     */
    public SpriteGameCanvas() {
        middleAnchoring = false;
        keyNum0 = 48;
        keyNum1 = 49;
        keyNum2 = 50;
        keyNum3 = 51;
        keyNum4 = 52;
        keyNum5 = 53;
        keyNum6 = 54;
        keyNum7 = 55;
        keyNum8 = 56;
        keyNum9 = 57;
        keyStar = 42;
        keyPound = 35;
        stateValue = 0;
        stateIndex = 0;
        modeValue = 0;
        modeIndex = 1;
        stepValue = 0;
        stepIndex = 0;
        tickCount = 0;
        crcTableReady = false;
        selectionValue = 0;
        selectionIndex = 1;
    }

    /**
     * Stores the platform property in the platform field, which stays null when the property is
     * missing; the caller gets "Unknown" in that case.
     */
    public String getPlatform() {
        platform = System.getProperty("microedition.platform");
        if (platform != null) {
            return platform;
        }
        return "Unknown";
    }

    /**
     * Draws a small five-column triangle centred on (x, y). With reflect its tip is at x - 2 and
     * it widens to the right; otherwise the tip is at x + 2. The colour is set even when drawing
     * is skipped.
     */
    public void drawCursor(int x, int y, boolean reflect) {

        g.setColor(0xCFC06);

        if (!canDraw) {
            return;
        }

        if (reflect) {
            g.drawLine(x - 2, y, x - 2, y);
            g.drawLine(x - 1, y - 1, x - 1, y + 1);
            g.drawLine(x, y - 2, x, y + 2);
            g.drawLine(x + 1, y - 3, x + 1, y + 3);
            g.drawLine(x + 2, y - 4, x + 2, y + 4);
        } else {
            g.drawLine(x + 2, y, x + 2, y);
            g.drawLine(x + 1, y - 1, x + 1, y + 1);
            g.drawLine(x, y - 2, x, y + 2);
            g.drawLine(x - 1, y - 3, x - 1, y + 3);
            g.drawLine(x - 2, y - 4, x - 2, y + 4);
        }

    }

    public void setScreenSize(int width, int height) {

        screenWidth = width;
        screenHeight = height;

        canvasWidth = getWidth();
        canvasHeight = getHeight();

        initialWidth = screenWidth;
        initialHeight = screenHeight;

        // Canvas widths of 176 and 208 switch text to the queued path that paint draws.
        if (canvasWidth == 176 | canvasWidth == 208) {
            fullScreenLayout = true;
        }

        if (canvasHeight == 146) {
            canvasHeight = 160;
        }

        // Each side is capped on its own: a 240 by 180 canvas with a 176 by 220 request gives a
        // 176 by 180 screen.
        if (canvasWidth <= screenWidth) {
            screenWidth = canvasWidth;
        }

        if (canvasHeight <= screenHeight) {
            screenHeight = canvasHeight;
        }

        // Centres the buffer: a canvas 240 wide with a 176-pixel screen gives offsetX = 64 >> 1 =
        // 32.
        offsetX = (canvasWidth - screenWidth) >> 1;
        offsetY = (canvasHeight - screenHeight) >> 1;

        left = 0;
        right = screenWidth;
        top = 0;
        bottom = screenHeight;

        // Dropping the old image first lets its memory be reclaimed before the new one is
        // allocated.
        image = null;
        image = Image.createImage(screenWidth, screenHeight);

        g = image.getGraphics();

        // Needs g, so it runs only after the buffer has been created.
        setFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

        random.setSeed(System.currentTimeMillis());

        centerX = screenWidth >> 1;
        centerY = screenHeight >> 1;

        firstPaint = true;
        repaintPending = true;

        // Clears any text queued under the previous layout.
        textCount = 0;
        startCountdownTime = 0;
        targetCountdownTime = 2000;
        minusOffsetA = -1000;
        offsetB = 1000;
        bulletSpawnTime = 1000;
        maxBullets = 70;
        offsetC = 8500;

        centerXMinus1 = centerX - 1;
        centerYMinus5 = centerY - 5;

        anchorLeftTop = Graphics.LEFT | Graphics.TOP;
        anchorTopCenter = Graphics.HCENTER | Graphics.TOP;
        anchorRightTop = Graphics.RIGHT | Graphics.TOP;

        anchorLeftMiddle = Graphics.LEFT | Graphics.VCENTER;
        anchorCenter = Graphics.HCENTER | Graphics.VCENTER;
        anchorRightMiddle = Graphics.RIGHT | Graphics.VCENTER;

        anchorLeftBottom = Graphics.LEFT | Graphics.BOTTOM;
        anchorBottomCenter = Graphics.HCENTER | Graphics.BOTTOM;
        anchorRightBottom = Graphics.RIGHT | Graphics.BOTTOM;

        getPlatform();

        // Each queue slot starts with the font just chosen.
        for (int i = 0; i < 20; i++) {
            textFonts[i] = smallFontCurrent;
        }
    }

    /**
     * Draws one step of the loading bar. Each call advances progress by one, clamped to
     * progressMax, which must be positive because the bar width divides by it.
     */
    public void drawLoadingScreen() {
        canDraw = true;
        clearScreen();

        // lightColor and darkColor keep these values for later drawPanel calls.
        lightColor = packRgb(0, 0, 0);
        darkColor = packRgb(210, 210, 210);
        g.setColor(0, 0, 0);
        g.drawRect(0, 0, screenWidth, screenHeight);

        drawSprite(2, centerX, centerY, anchorCenter);
        progress++;
        if (progress > progressMax) {
            progress = progressMax;
        }
        pushClip();
        // The clip and the fill share one width: with screenWidth 176, progressMax 10 and progress
        // 3 it is 156 * 3 / 10 = 46 pixels.
        g.setClip(10 + left, bottom - 25, (screenWidth - 20) * progress / progressMax, 15);
        g.setColor(150, 10, 10);
        drawRoundRectShape(4, 10 + left, bottom - 25, (screenWidth - 20) * progress / progressMax, 15, 8, 8);
        popClip();
        g.setColor(255, 255, 255);
        // Outline of the full bar, drawn after the clip has been restored.
        drawRoundRectShape(3, 10 + left, bottom - 25, screenWidth - 20, 15, 8, 8);
        drawText(1, centerX, bottom - 17, "装载中...", 0);
        flushScreen();


    }

    /**
     * Draws into the off-screen buffer but measures from the canvas height, placing the label
     * left-aligned, one glyph width plus 10 pixels above the canvas bottom.
     */
    public void drawConfirmButton() {
        g.setColor(0xCFC06);
        g.drawString("确定",
                0,
                getHeight() - Font.getDefaultFont().stringWidth("确") - 10,
                0
        );
    }

    /**
     * Blocking screen transition in which disp picks both the effect and the meaning of the other
     * arguments. For 0 and 1, next, color_a and color_b form an RGB colour. For 2, next is a
     * sprite slot loaded from filename, color_a is the total time in milliseconds and color_b is
     * the phase step in degrees per sprite row.
     */
    public void showTransition(int disp, int next, int color_a, int color_b, String filename) {

        canDraw = true;

        resetTimer();

        // Blinds effect: four passes of 125 ms each, where pass i draws rows i, i + 4, i + 8 and
        // so on, followed by a full fill.
        if (disp == 0) {
            g.setColor(next, color_a, color_b);
            for (int i = 0; i <= 3; i++) {
                canDraw = true;

                for (int l = i; l <= screenHeight; l += 4) {
                    g.drawRect(0, l, screenWidth, 1);
                }

                flushScreen();
                limitFrameRate(125);
            }

            canDraw = true;
            g.fillRect(0, 0, screenWidth, screenHeight);

            flushScreen();
            limitFrameRate(125);
        }

        // Same as the blinds with columns added, so the screen fills in as a grid.
        if (disp == 1) {
            g.setColor(next, color_a, color_b);
            for (int i = 0; i <= 3; i++) {
                canDraw = true;

                for (int k = i; k <= screenHeight; k += 4) {
                    g.drawRect(0, k, screenWidth, 1);
                }

                for (int l = i; l <= screenWidth; l += 4) {
                    g.drawRect(l, 0, 1, screenHeight);
                }

                flushScreen();
                limitFrameRate(125);
            }

            canDraw = true;
            g.fillRect(0, 0, screenWidth, screenHeight);

            flushScreen();
            limitFrameRate(125);
        }

        // Wave reveal lasting 1500 ms, then a still image held until color_a milliseconds have
        // passed in all, after which the slot is freed.
        if (disp == 2) {
            int duration = 1500;
            loadSprite(next, filename);
            long startTime = System.currentTimeMillis();
            int j = centerX - (getSpriteWidth(next) >> 1);
            int k = centerY - (getSpriteHeight(next) >> 1);
            g.setColor(0, 0, 0);
            g.fillRect(0, 0, screenWidth, screenHeight);
            int i1;
            do {
                pushClip();

                g.fillRect(0, k - 1, screenWidth, getSpriteHeight(next) + 2);
                // Progress in thousandths of the duration; the loop ends once it reaches 1000.
                i1 = (int) (System.currentTimeMillis() - startTime) * 1000 / duration;
                // each sprite row is shifted by a fading sine wave
                for (int l = 0; l < getSpriteHeight(next); l++) {
                    g.setClip(0, k + l, screenWidth, 1);
                    // Row offset is ((1000 - i1) * sin(...) >> 7) / 20: at i1 = 0 with a table
                    // value of 128 that is 1000 / 20 = 50 pixels, shrinking linearly to 0 as i1
                    // nears 1000.
                    drawSprite(next, j + ((1000 - i1) * sin((i1 * 360 / 1000 + l * color_b) % 360) >> 7) / 20, k,
                            anchorLeftTop);
                }

                flushScreen();
                popClip();
            } while (i1 < 1000);

            g.fillRect(0, 0, screenWidth, screenHeight);

            drawSprite(next, j, k, anchorLeftTop);
            flushScreen();

            long startWait = System.currentTimeMillis();
            // Busy wait; when color_a is 1500 or less the condition is false at once.
            while (System.currentTimeMillis() - startWait < color_a - duration) {
            }

            sprites[next] = null;
            System.gc();
        }

        resetTimer();
    }

    /**
     * Recomputes fontHeight and fontHalfHeight from the requested font; a height of 13 gives a
     * half height of 6.
     */
    public void setFont(int face, int style, int size) {
        smallFontCurrent = Font.getFont(face, style, size);
        g.setFont(baseFont);
        fontHeight = getFontHeight();
        fontHalfHeight = fontHeight >> 1;
    }

    /**
     * Draws text with y naming the middle of the line. An anchor of 1, 0 or -1 aligns left, centre
     * or right on the top edge; any other value leaves anchor 0, which the platform treats as TOP
     * | LEFT.
     */
    public void drawText(int shadow, int x, int y, String text, int anchor) {

        if (!canDraw) {
            return;
        }

        int textAnchor = 0;

        if (anchor == 1) {
            textAnchor = Graphics.TOP | Graphics.LEFT;
        }

        if (anchor == 0) {
            textAnchor = Graphics.TOP | Graphics.HCENTER;
        }

        if (anchor == -1) {
            textAnchor = Graphics.TOP | Graphics.RIGHT;
        }

        // Direct path: the string is drawn into the buffer immediately.
        if (!fullScreenLayout) {
            g.drawString(text, x, y - fontHalfHeight, textAnchor);

            // Outside loading, the /music.png icon is drawn at the buffer's top-left with each
            // string; once loaded it is kept in music.
            if (!MainPRG.loading) {
                if (music == null) {
                    try {
                        music = Image.createImage("/music.png");
                    } catch (Exception e) {
                    }
                }
                g.drawImage(music, 0, 0, 0);
            }

        } else if (y < screenHeight & y > -15) {

            // queued and drawn on the canvas in paint
            textShadowFlags[textCount] = shadow;
            // Entries hold canvas coordinates, so buffer positions and the current clip are
            // shifted by offsetX and offsetY; only lines with y between -15 and screenHeight are
            // queued.
            textX[textCount] = x + offsetX;
            textY[textCount] = y + offsetY - fontHalfHeight;
            textTable[textCount] = text;
            textFlags[textCount] = textAnchor;
            textColors[textCount] = g.getColor();
            clipXs[textCount] = g.getClipX() + offsetX;
            clipYs[textCount] = g.getClipY() + offsetY;
            clipWs[textCount] = g.getClipWidth();
            clipHs[textCount] = g.getClipHeight();
            textFonts[textCount] = smallFontCurrent;
            textCount++;
            // The queue holds 20 entries; once it is full, each new entry overwrites slot 19.
            if (textCount > 19) {
                textCount = 19;
            }
        }
    }

    /**
     * Frees any image already in the slot, then prefers a tile map. If <name>.map is a non-empty
     * resource, loadMap builds the slot; otherwise <name>.png is loaded plainly or through
     * loadImageWithKey. Names are lowercased before lookup.
     */
    public void loadSprite(int sprite, String name) {

        if (sprites[sprite] != null) {
            sprites[sprite] = null;
            System.gc();
        }

        // Only the byte count is used here, as a test of whether the map exists.
        int size = readResourceBytes(name.toLowerCase() + ".map");

        if (size != 0) {
            loadMap(sprite, name.toLowerCase(), name.toLowerCase());
        } else {
            try {
                if (usePackedImages == false) {
                    sprites[sprite] = Image.createImage(name.toLowerCase() + ".png");
                } else {
                    loadSpriteWithKey(sprite, name.toLowerCase(), packKey);
                }
            } catch (IOException e) {
                System.out.println(e);
            }

            // On the map path the loading screen is drawn inside loadMap, so either path reports
            // progress once.
            if (loadingOnLoad) {
                drawLoadingScreen();
            }
        }
    }

    /**
     * Builds a sprite slot from the tile sheet <name>.png laid out by <mapName>.map. Returns
     * without touching the slot if the map or the tile sheet is missing or unreadable.
     */
    public void loadMap(int sprite, String name, String mapName) {
        int anchor, w, h;

        resourceStream = null;

        int size = readResourceBytes(mapName.toLowerCase() + ".map");
        if (size == 0) {
            return;
        }

        // The map bytes go into a buffer sized to the resource, as measured by readResourceBytes.
        fileBuffer = null;
        System.gc();
        fileBuffer = new byte[size];
        Image bigSprites = null;
        try {
            if (usePackedImages == false) {
                bigSprites = Image.createImage(name.toLowerCase() + ".png");
            } else {
                bigSprites = loadImageWithKey(name.toLowerCase(), packKey);
            }
        } catch (IOException e) {
        }
        if (bigSprites == null) {
            return;
        }
        // Reopened because readResourceBytes consumed and closed the first stream.
        resourceStream = this.getClass().getResourceAsStream(mapName.toLowerCase() + ".map");
        if (resourceStream == null) {
            return;
        }
        try {
            resourceStream.read(fileBuffer);
            resourceStream.close();
        } catch (IOException e) {
            resourceStream = null;
            return;
        }
        // map header: width and height in 8x8 tiles, followed by one tile index per cell
        w = (fileBuffer[0] << 8) + fileBuffer[1];
        h = (fileBuffer[2] << 8) + fileBuffer[3];
        Graphics mapGraphics;
        // Eight pixels per map cell: a 20 by 15 map gives a 160 by 120 image.
        sprites[sprite] = Image.createImage(w << 3, h << 3);
        mapGraphics = sprites[sprite].getGraphics();
        // Number of tiles per row in the tile sheet.
        int iw = bigSprites.getWidth() >> 3;
        pushClip();
        for (int y = 0; y < h; y++) {

            for (int x = 0; x < w; x++) {

                mapGraphics.setClip(x << 3, y << 3, 8, 8);
                // Tile indices are unsigned bytes starting at offset 4, row by row; negative Java
                // bytes are shifted back into the range 128 to 255.
                int c = fileBuffer[4 + x + y * w];
                if (c < 0) {
                    c += 256;
                }
                // d is the tile's row in the sheet and c - d * iw its column. With iw = 16 and c =
                // 37, d = 2 and the column is 5, so the sheet is drawn 40 pixels left and 16 up of
                // the cell, and the 8 by 8 clip shows just that tile.
                int d = c / iw;
                anchor = Graphics.TOP | Graphics.LEFT;
                mapGraphics.drawImage(bigSprites, (x << 3) - ((c - d * iw) << 3), (y << 3) - (d << 3),
                        anchor);
            }
        }
        popClip();
        bigSprites = null;
        System.gc();
        if (loadingOnLoad) {
            drawLoadingScreen();
        }
    }

    /**
     * Uses the same sign-split storage as isKeyHeld; the code must lie between -99 and 99.
     */
    public void clearKey(int keyCode) {
        if (keyCode >= 0) {
            keyDownCodes[keyCode] = false;
        } else {
            keyDownNegCodes[-keyCode] = false;
        }
    }

    /**
     * Drops every held-key flag for both signs.
     */
    public void clearAllKeys() {
        for (int i = 0; i < keyDownCodes.length; i++) {
            keyDownCodes[i] = false;
        }
        for (int i = 0; i < keyDownNegCodes.length; i++) {
            keyDownNegCodes[i] = false;
        }
    }

    public short getSpriteHeight(int sprite) {
        if (sprites[sprite] != null) {
            return (short) sprites[sprite].getHeight();
        } else {
            return 0;
        }
    }

    public short getSpriteWidth(int sprite) {
        if (sprites[sprite] != null) {
            return (short) sprites[sprite].getWidth();
        } else {
            return 0;
        }
    }

    /**
     * Draws a slot with the given anchor when canDraw is set. Slot 10 is always drawn at the
     * centre of the canvas, ignoring x, y and anchor. Exceptions from drawImage are printed, not
     * thrown.
     */
    public void drawSprite(int sprite, int x, int y, int anchor) {
        if (canDraw) {
            try {
                if (sprite == 10) {
                    g.drawImage(sprites[sprite], getWidth() >> 1, getHeight() >> 1,
                            Graphics.VCENTER | Graphics.HCENTER);
                } else {
                    g.drawImage(sprites[sprite], x, y, anchor);
                }
            } catch (Exception e) {
                System.out.println(e);
            }
        }
    }

    /**
     * Runs on the UI thread in response to the repaint from flushScreen. The first call after
     * setScreenSize blacks out the whole canvas and the buffer, then requests another paint. After
     * that, a pending buffer is copied at the offset, queued text is replayed over it and the
     * queue is emptied. repaintPending is cleared, which releases the wait in flushScreen.
     */
    public void paint(Graphics g) {

        if (firstPaint & repaintPending) {

            g.setClip(0, 0, getWidth(), getHeight());
            g.setColor(0, 0, 0);
            g.fillRect(0, 0, getWidth(), getHeight());
            clearScreen();
            g.setColor(255, 255, 255);

            repaint();
            firstPaint = false;

        }

        if (canDraw) {

            if (repaintPending) {

                repaintPending = false;
                g.drawImage(image, offsetX, offsetY, Graphics.TOP | Graphics.LEFT);
                if (fullScreenLayout) {
                    drawMessages(g);
                }
                textCount = 0;

            }

            // For the first 49 paints that reach this point, the icon is reloaded and drawn at the
            // canvas top-left.
            try {
                musicIconFrames--;
                if (musicIconFrames > 0) {
                    g.setClip(0, 0, getWidth(), getHeight());
                    music = Image.createImage("/music.png");
                    g.drawImage(music, 0, 0, 0);
                    music = null;
                }
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }

    }

    /**
     * Replays the queue with each entry's own font, clip and colour. A shadow flag of 1 adds a
     * black copy one pixel down and right, drawn first so the text sits on top. The clip is left
     * covering the whole canvas.
     */
    public void drawMessages(Graphics g) {
        for (int i = 0; i < textCount; i++) {
            g.setFont(textFonts[i]);
            g.setClip(clipXs[i], clipYs[i], clipWs[i], clipHs[i]);
            if (textShadowFlags[i] == 1) {
                g.setColor(0);
                g.drawString(textTable[i], textX[i] + 1, textY[i] + 1, textFlags[i]);
            }
            g.setColor(textColors[i]);
            g.drawString(textTable[i], textX[i], textY[i], textFlags[i]);
        }
        g.setClip(0, 0, canvasWidth, canvasHeight);
    }

    /**
     * Looks up the table after wrapping the angle into 0 to 360, where 360 itself is a valid
     * index. For example, sin(-30) uses mod(-30, 360) = 330 and sin(450) uses 90. Returns 0 until
     * initTrigTables has run.
     */
    public int sin(int angle) {
        if (angle > 360) {
            angle = angle % 360;
        } else if (angle < 0) {
            angle = mod(angle, 360);
        }
        return sinTable[angle];
    }

    /**
     * Wraps the angle the same way as sin; cos(90) is 128 and cos(270) is -128.
     */
    public int cos(int angle) {
        if (angle > 360) {
            angle = angle % 360;
        } else if (angle < 0) {
            angle = mod(angle, 360);
        }
        return cosTable[angle];
    }

    /**
     * Fills fixed coordinate pairs at indices 1 to 29 and sets entryCount to the last index used.
     */
    public void initEntryTable() {
        entryX[1] = 23;
        entryY[1] = 20;
        entryX[2] = 53;
        entryY[2] = 22;
        entryX[3] = 60;
        entryY[3] = 20;
        entryX[4] = 22;
        entryY[4] = 25;
        entryX[5] = 52;
        entryY[5] = 15;
        entryX[6] = 51;
        entryY[6] = 17;
        entryX[7] = 88;
        entryY[7] = 21;
        entryX[8] = 56;
        entryY[8] = 11;
        entryX[9] = 47;
        entryY[9] = 16;
        entryX[10] = 54;
        entryY[10] = 11;
        entryX[11] = 53;
        entryY[11] = 16;
        entryX[12] = 55;
        entryY[12] = 11;
        entryX[13] = 48;
        entryY[13] = 20;
        entryX[14] = 54;
        entryY[14] = 19;
        entryX[15] = 64;
        entryY[15] = 13;
        entryX[16] = 49;
        entryY[16] = 14;
        entryX[17] = 56;
        entryY[17] = 20;
        entryX[18] = 51;
        entryY[18] = 17;
        entryX[19] = 19;
        entryY[19] = 11;
        entryX[20] = 51;
        entryY[20] = 18;
        entryX[21] = 80;
        entryY[21] = 32;
        entryX[22] = 50;
        entryY[22] = 17;
        entryX[23] = 56;
        entryY[23] = 37;
        entryX[24] = 52;
        entryY[24] = 16;
        entryX[25] = 60;
        entryY[25] = 15;
        entryX[26] = 61;
        entryY[26] = 14;
        entryX[27] = 58;
        entryY[27] = 33;
        entryX[28] = 56;
        entryY[28] = 32;
        entryX[29] = 26;
        entryY[29] = 25;
        entryCount = 29;
    }

    /**
     * Sets 17 knot values from 0 to 360 degrees, a little over 22 degrees apart and scaled by 128,
     * then fills the degrees between by linear interpolation. sinTable starts at 128 at 0 degrees
     * and cosTable at 0.
     */
    public void initTrigTables() {

        sinTable[0] = 128;
        sinTable[22] = 117;
        sinTable[45] = 89;
        sinTable[68] = 47;
        sinTable[90] = 0;
        sinTable[112] = -47;
        sinTable[135] = -89;
        sinTable[158] = -117;
        sinTable[180] = -128;
        sinTable[202] = -117;
        sinTable[225] = -89;
        sinTable[248] = -47;
        sinTable[270] = 0;
        sinTable[292] = 47;
        sinTable[315] = 89;
        sinTable[338] = 117;
        sinTable[360] = 128;
        cosTable[0] = 0;
        cosTable[22] = 47;
        cosTable[45] = 89;
        cosTable[68] = 117;
        cosTable[90] = 128;
        cosTable[112] = 117;
        cosTable[135] = 89;
        cosTable[158] = 47;
        cosTable[180] = 0;
        cosTable[202] = -47;
        cosTable[225] = -89;
        cosTable[248] = -117;
        cosTable[270] = -128;
        cosTable[292] = -117;
        cosTable[315] = -89;
        cosTable[338] = -47;
        cosTable[360] = 0;
        interpolateTrig(0, 22);
        interpolateTrig(22, 45);
        interpolateTrig(45, 68);
        interpolateTrig(68, 90);
        interpolateTrig(90, 112);
        interpolateTrig(112, 135);
        interpolateTrig(135, 158);
        interpolateTrig(158, 180);
        interpolateTrig(180, 202);
        interpolateTrig(202, 225);
        interpolateTrig(225, 248);
        interpolateTrig(248, 270);
        interpolateTrig(270, 292);
        interpolateTrig(292, 315);
        interpolateTrig(315, 338);
        interpolateTrig(338, 360);
    }

    /**
     * Fills the degrees strictly between start and end, leaving both knots as set. Integer
     * division truncates toward zero: between 0 (128) and 22 (117), degree 11 gets 128 + (-11 *
     * 11) / 22 = 128 - 5 = 123.
     */
    public void interpolateTrig(int start, int end) {
        int oldSin = sinTable[start];
        int newSin = sinTable[end];
        int oldCos = cosTable[start];
        int newCos = cosTable[end];
        int intervalLength = end - start;

        for (int i = start + 1; i < end; i++) {
            sinTable[i] = oldSin + (newSin - oldSin) * (i - start) / intervalLength;
            cosTable[i] = oldCos + (newCos - oldCos) * (i - start) / intervalLength;
        }
    }

    /**
     * Remainder made non-negative for a positive divisor: mod(-30, 360) = -30 + 360 = 330, and
     * mod(-390, 360) also gives 330.
     */
    public int mod(int i, int j2) {
        int k = i - i / j2 * j2;
        if (k < 0) {
            k += j2;
        }
        return k;
    }

    public int sign(int i) {
        if (i > 0) {
            return 1;
        }
        if (i < 0) {
            return -1;
        } else {
            return 0;
        }
    }

    public int abs(int i) {
        if (i > 0) {
            return i;
        } else {
            return -i;
        }
    }

    /**
     * True if any of these six codes is flagged as held. It reads the mapped codes stored by
     * keyPressed, and the non-short-circuit | evaluates every lookup.
     */
    public boolean anyActionPressed() {
        return isKeyHeld(21)
                | isKeyHeld(-20)
                | isKeyHeld(-6)
                | isKeyHeld(-7)
                | isKeyHeld(keyFire)
                | isKeyHeld(KEY_NUM5);
    }

    public boolean isUp() {
        return isKeyHeld(keyUp);
    }

    public boolean isDown() {
        return isKeyHeld(keyDown);
    }

    public boolean isLeft() {
        return isKeyHeld(keyLeft);
    }

    public boolean isRight() {
        return isKeyHeld(keyRight);
    }

    /**
     * Clears the same six flags that anyActionPressed tests.
     */
    public void clearSoftKeys() {
        clearKey(21);
        clearKey(-20);
        clearKey(-6);
        clearKey(-7);
        clearKey(keyFire);
        clearKey(KEY_NUM5);
    }

    /**
     * Reads the flag for a mapped code under the same index rules as keyDownCodes; a code outside
     * -99 to 99 throws ArrayIndexOutOfBoundsException.
     */
    public boolean isKeyHeld(int keyCode) {
        return keyCode >= 0 ? keyDownCodes[keyCode] : keyDownNegCodes[-keyCode];
    }

    /**
     * Turns a device key code into the code stored in the held-key arrays. Keypad 2, 8, 4, 6 and 5
     * share codes with the UP, DOWN, LEFT, RIGHT and FIRE game actions (-1, -2, -3, -4, -5), so
     * either key sets the same flag. Other digits, star and pound keep their Canvas values, and -6
     * and -7 pass through. Any other key falls back to its game action, and 999 marks a code the
     * platform rejects.
     */
    private int mapKeyCode(int keyCode) {
        if (keyCode == -6) {
            return -6;
        }
        if (keyCode == -7) {
            return -7;
        }
        switch (keyCode) {
            case Canvas.KEY_POUND:
                return KEY_POUND;
            case Canvas.KEY_STAR:
                return KEY_STAR;
            case Canvas.KEY_NUM0:
                return KEY_NUM0;
            case Canvas.KEY_NUM1:
                return KEY_NUM1;
            case Canvas.KEY_NUM2:
                return -1;
            case Canvas.KEY_NUM3:
                return KEY_NUM3;
            case Canvas.KEY_NUM4:
                return -3;
            case Canvas.KEY_NUM5:
                return -5;
            case Canvas.KEY_NUM6:
                return -4;
            case Canvas.KEY_NUM7:
                return KEY_NUM7;
            case Canvas.KEY_NUM8:
                return -2;
            case Canvas.KEY_NUM9:
                return KEY_NUM9;
            default: {
                int action = 999;
                try {
                    action = getGameAction(keyCode);
                } catch (IllegalArgumentException iae) {
                    return 999;
                }
                switch (action) {
                    case Canvas.UP:
                        return -1;
                    case Canvas.LEFT:
                        return -3;
                    case Canvas.RIGHT:
                        return -4;
                    case Canvas.DOWN:
                        return -2;
                    case Canvas.FIRE:
                        return -5;
                    // Game actions without a direction, and 0 for no action, are returned as their
                    // raw value.
                    default:
                        return action;
                }
            }
        }
    }

    /**
     * Clears the flag for the released key unless keyEventsEnabled is false; codes beyond 100 in
     * either direction, such as 999, are ignored.
     */
    public void keyReleased(int keyCode) {
        lastMappedKey = 0;
        lastKeyCode = mapKeyCode(keyCode);
        if (lastKeyCode > 100 | lastKeyCode < -100) {
            return;
        }
        if (keyEventsEnabled) {
            if (lastKeyCode >= 0) {
                keyDownCodes[lastKeyCode] = false;
            } else {
                keyDownNegCodes[-lastKeyCode] = false;
            }
        }
    }

    /**
     * Marks the mapped key as held; codes beyond 100 in either direction, such as 999, are
     * dropped. The flag stays set until a release, clearKey or clearAllKeys, so callers that want
     * one action per press clear it after acting.
     */
    public void keyPressed(int keyCode) {

        lastMappedKey = mapKeyCode(keyCode);

        lastKeyCode = mapKeyCode(keyCode);

        if (lastKeyCode > 100 | lastKeyCode < -100) {
            return;
        }

        if (lastKeyCode >= 0) {
            keyDownCodes[lastKeyCode] = true;
        } else {
            keyDownNegCodes[-lastKeyCode] = true;
        }
    }

    /**
     * Busy-waits until another thread clears the flag, normally keyReleased on the event thread.
     */
    public void waitForRelease(int keyCode) {
        while (isKeyHeld(keyCode)) {
        }
    }

    /**
     * Starts a fresh pacing interval: the next limitFrameRate measures from now with no carried
     * surplus or lag, and drawing is re-enabled.
     */
    public void resetTimer() {
        lastFrameTime = System.currentTimeMillis();
        accumulatedDelay = 0;
        canDraw = true;
    }

    /**
     * Paces a loop to msecs per frame by carrying the difference between the target and the actual
     * frame time. At 100 ms, a 60 ms frame adds 40 and the call spins for about 40 ms. A 130 ms
     * frame adds -30, so the next frame skips drawing to catch up.
     */
    public void limitFrameRate(int msecs) {
        long now = System.currentTimeMillis();
        long elapsed = now - lastFrameTime;
        accumulatedDelay += (msecs - elapsed);
        if (accumulatedDelay > 0) {
            if (canDraw) {
                long waited = 0;
                while (accumulatedDelay - waited > 0) {
                    waited = System.currentTimeMillis() - now;
                }
                accumulatedDelay -= waited;
            }
            canDraw = true;
        } else {
            // frame skipped; drawing resumes once the lag exceeds eight frames
            canDraw = false;
            // At 100 ms per frame the limit is -800; past it the lag is dropped rather than
            // chased.
            if (accumulatedDelay < (-(msecs << 3))) {
                canDraw = true;
                accumulatedDelay = 0;
            }
        }
        lastFrameTime = System.currentTimeMillis();
    }

    /**
     * On each star press, steps starStep through six fixed sizes and rebuilds the screen; from
     * step 5 the next press wraps to 0, which selects 176 by 220. The flag is cleared so that one
     * press advances one step.
     */
    public void handleStarKey() {
        if (isKeyHeld(KEY_STAR)) {
            clearKey(KEY_STAR);
            int new_width = 0, new_height = 0;
            starStep++;
            if (starStep == 6) {
                starStep = 0;
            }
            if (starStep == 0) {
                new_width = 176;
                new_height = 220;
            }
            if (starStep == 1) {
                new_width = 120;
                new_height = 160;
            }
            if (starStep == 2) {
                new_width = 128;
                new_height = 128;
            }
            if (starStep == 3) {
                new_width = 128;
                new_height = 127;
            }
            if (starStep == 4) {
                new_width = 101;
                new_height = 80;
            }
            if (starStep == 5) {
                new_width = 96;
                new_height = 65;
            }
            setScreenSize(new_width, new_height);
        }
    }

    /**
     * Ends a frame by showing the buffer and blocking until paint has copied it. A pending reset
     * is handled first, so keys and timing restart even on a skipped frame; when canDraw is false
     * nothing is shown.
     */
    public void flushScreen() {

        if (resetPending) {
            resetPending = false;
            clearAllKeys();
            resetTimer();
        }
        if (!canDraw) {
            return;
        }

        repaintPending = true;
        // Repaints only the buffer's area of the canvas; serviceRepaints then asks the platform to
        // deliver the paint before the spin below.
        repaint(offsetX, offsetY, screenWidth, screenHeight);

        serviceRepaints();

        // paint clears the flag once the buffer is on screen
        while (repaintPending) {
        }

        // Screen-size cycling runs only when the cursor option is on, after the frame is on
        // screen.
        if (showCursor) {
            handleStarKey();
        }

    }

    /**
     * Resets the buffer clip to the full logical screen before filling, so earlier clips cannot
     * leave parts uncleared.
     */
    public void clearScreen() {
        if (canDraw) {
            g.setClip(0, 0, screenWidth, screenHeight);
            g.setColor(0, 0, 0);
            g.fillRect(0, 0, screenWidth, screenHeight);
        }
    }

    /**
     * Shape 3 outlines a rounded rectangle and shape 4 fills one; other values draw nothing.
     */
    public void drawRoundRectShape(int shape, int x, int y, int w, int h, int arcWidth, int arcHeight) {
        if (!canDraw) {
            return;
        }

        if (shape == 3) {
            g.drawRoundRect(x, y, w, h, arcWidth, arcHeight);
        }
        if (shape == 4) {
            g.fillRoundRect(x, y, w, h, arcWidth, arcHeight);
        }
    }

    /**
     * Shape 0 draws a line to (x2, y2). Shapes 1 and 2 outline and fill a rectangle whose width
     * and height are x2 and y2. Other shapes draw nothing.
     */
    public void drawPrimitive(int shape, int x, int y, int x2, int y2) {
        if (!canDraw) {
            return;
        }
        if (shape == 0) {
            g.drawLine(x, y, x2, y2);
        }
        if (shape == 1) {
            g.drawRect(x, y, x2, y2);
        }
        if (shape == 2) {
            g.fillRect(x, y, x2, y2);
        }
    }

    /**
     * Measures a resource by reading it through in bufferSize chunks and summing the counts.
     * Returns 0 when the resource is missing or a read fails, so 0 also covers an empty file. The
     * path is lowercased and the stream is closed, so callers must reopen the resource to read its
     * bytes.
     */
    public int readResourceBytes(String resourcePath) {
        int numBytes = -2;
        int size = 0;
        fileBuffer = null;
        resourceStream = null;
        System.gc();
        fileBuffer = new byte[bufferSize];
        resourceStream = this.getClass().getResourceAsStream(resourcePath.toLowerCase());
        if (resourceStream == null) {
            return 0;
        }
        try {
            // Stops at end of stream (-1) or on a read that returns 0.
            while (numBytes != -1 & numBytes != 0) {
                numBytes = resourceStream.read(fileBuffer);
                if (numBytes != -1) {
                    size += numBytes;
                }
            }
            resourceStream.close();
            return size;
        } catch (IOException e) {
            resourceStream = null;
            return 0;
        }
    }

    /**
     * Builds the byte-wise lookup table for the reflected CRC-32 polynomial 0xEDB88320, the
     * checksum that PNG chunks carry.
     */
    private void initCrcTable() {
        long crc;
        for (int n = 0; n < 256; n++) {
            crc = n;
            for (int bit = 0; bit < 8; bit++) {
                if ((crc & 1) != 0) {
                    crc = (0xedb88320L ^ (crc >> 1));
                } else {
                    crc = (crc >> 1);
                }
            }
            crcTable[n] = crc;
        }
        crcTableReady = true;
    }

    /**
     * Folds the bytes from offset up to, but not including, len into a running CRC, so len is an
     * end index rather than a count. Builds the table on first use.
     */
    private long updateCrc(long crc, byte[] buffer, int offset, int len) {
        long c = crc;
        int n;
        if (!crcTableReady) {
            initCrcTable();
        }
        for (n = offset; n < len; n++) {
            c = crcTable[(int) ((c ^ buffer[n]) & 0xFF)] ^ (c >> 8);
        }
        return c;
    }

    /**
     * Standard CRC-32 framing: start from all ones and invert the result.
     */
    private long computeCrc(byte[] buffer, int start, int end) {
        return updateCrc(0xffffffffL, buffer, start, end) ^ 0xffffffffL;
    }

    /**
     * Loads <imageName>.png with its palette replaced by key. The file is measured, read whole and
     * searched for the PLTE chunk; the chunk is patched and given a new CRC so the decoder accepts
     * it, and the image is decoded from memory. A file without PLTE is decoded unchanged, while a
     * missing file or a decode failure returns null.
     */
    public Image loadImageWithKey(String imageName, byte[] key) {

        Image storedImage = null;

        int totalBytes = 0;

        int size = readResourceBytes(imageName + ".png");

        if (size == 0) {
            return null;
        }

        // Sized to the exact file so that createImage gets only its bytes.
        fileBuffer = new byte[size];

        resourceStream = this.getClass().getResourceAsStream(imageName + ".png");

        int matchCount;
        int paletteEntries;
        int ptrImage;

        try {

            resourceStream.read(fileBuffer);
            resourceStream.close();
            matchCount = 0;
            paletteEntries = 0;
            ptrImage = 0;

        } catch (IOException e) {

            return null;

        }

        // find the PLTE chunk; the two bytes before it give the palette length
        for (; ptrImage < fileBuffer.length && matchCount < 4; ptrImage++) {

            // On the iteration that reaches 'P', the two bytes before it are the low half of the
            // big-endian chunk length, and dividing by 3 gives the entry count: a length of 48
            // gives 16.
            if (ptrImage > 1) {
                paletteEntries = ((fileBuffer[ptrImage - 1] & 0xFF) + ((fileBuffer[ptrImage - 2] & 0xFF) << 8)) / 3;
            }

            // A partial match elsewhere in the file does not count toward the tag.
            matchCount = 0;
            if (fileBuffer[ptrImage] == 'P') {
                matchCount++;
                ptrImage++;
                if (fileBuffer[ptrImage] == 'L') {
                    matchCount++;
                    ptrImage++;
                    if (fileBuffer[ptrImage] == 'T') {
                        matchCount++;
                        ptrImage++;
                        if (fileBuffer[ptrImage] == 'E') {
                            matchCount++;
                        }
                    }
                }
            }

        }

        // The loop's final increment moves ptrImage past 'E', so this is the first palette byte.
        int paletteStart = ptrImage;

        // overwrite the palette with the key colours
        if (matchCount >= 4) {
            // Copies whole triplets until the key or the palette runs out: a 96-byte key on a
            // 16-entry palette rewrites all 16 entries, and on a 40-entry palette only the first
            // 32.
            for (int c = 0; c < key.length && c / 3 < paletteEntries; c += 3) {
                fileBuffer[ptrImage] = key[c];
                ptrImage++;
                fileBuffer[ptrImage] = key[c + 1];
                ptrImage++;
                fileBuffer[ptrImage] = key[c + 2];
                ptrImage++;
            }

            // recompute the chunk CRC over the type tag and palette data
            long crc = computeCrc(fileBuffer, paletteStart - 4, paletteStart + paletteEntries * 3);

            // The chunk CRC follows the data and is stored big-endian, most significant byte
            // first.
            int crcPos = paletteStart + paletteEntries * 3;
            fileBuffer[crcPos + 0] = (byte) ((crc & ~0xFFFFFFL) >> 24);
            fileBuffer[crcPos + 1] = (byte) ((crc & 0x00FF0000L) >> 16);
            fileBuffer[crcPos + 2] = (byte) ((crc & 0x0000FF00L) >> 8);
            fileBuffer[crcPos + 3] = (byte) (crc & 0x000000FFL);
        }

        try {

            storedImage = Image.createImage(fileBuffer, 0, size);

        } catch (Exception e) {

            return null;

        }

        return storedImage;

    }

    /**
     * Stores the keyed image in slot id, leaving the slot null on failure, and returns what was
     * stored.
     */
    public Image loadSpriteWithKey(int id, String imagename, byte[] key) {

        sprites[id] = loadImageWithKey(imagename, key);

        return sprites[id];

    }

    /**
     * Precondition: setFont has run, since smallFontCurrent is null before that.
     */
    public int getFontHeight() {
        return smallFontCurrent.getHeight();
    }

    /**
     * Saves the buffer clip. Five nested saves are kept; further saves land in a slot that popClip
     * never reads, so pops from that depth restore the fifth saved clip.
     */
    public void pushClip() {
        clipXStack[clipStackDepth] = g.getClipX();
        clipYStack[clipStackDepth] = g.getClipY();
        clipWStack[clipStackDepth] = g.getClipWidth();
        clipHStack[clipStackDepth] = g.getClipHeight();
        clipStackDepth++;
        if (clipStackDepth > clipStackMax) {
            clipStackDepth = clipStackMax;
        }
    }

    /**
     * Restores the most recently saved clip; popping with nothing saved reuses slot 0.
     */
    public void popClip() {
        clipStackDepth--;
        if (clipStackDepth < 0) {
            clipStackDepth = 0;
        }
        g.setClip(clipXStack[clipStackDepth], clipYStack[clipStackDepth], clipWStack[clipStackDepth], clipHStack[clipStackDepth]);
    }

    /**
     * Draws one frame of a scene centred on (orgx, orgy), clipped to the box of sprite 2, and does
     * nothing while slot 2 is empty. scrollX and scrollY move toward the camera each call by a
     * quarter of the gap plus one pixel in its direction: from 0 toward -40 the first step is -10
     * - 1 = -11.
     */
    public void drawScrollingScene(int orgx, int orgy, int camera_x, int camera_y, boolean showTarget, int mode) {
        if (sprites[2] == null) {
            return;
        }
        scrollX += (camera_x - scrollX >> 2) + sign(camera_x - scrollX);
        scrollY += (camera_y - scrollY >> 2) + sign(camera_y - scrollY);
        int j2 = (-scrollX + getSpriteWidth(1)) % getSpriteWidth(1);

        if (canDraw) {
            int oldx = g.getClipX();
            int oldy = g.getClipY();
            int oldw = g.getClipWidth();
            int oldh = g.getClipHeight();
            int posx = orgx - (getSpriteWidth(2) >> 1);
            int posy = orgy - (getSpriteHeight(2) >> 1);
            int losx = getSpriteWidth(2);
            int losy = getSpriteHeight(2);

            // Trims the box where it starts left of or above the current clip, then caps its size
            // at the current clip's size.
            if (oldx > posx) {
                losx -= oldx - posx;
                posx = oldx;
            }

            if (oldy > posy) {
                losy -= oldy - posy;
                posy = oldy;
            }
            if (oldw < losx) {
                losx = oldw;
            }

            if (oldh < losy) {
                losy = oldh;
            }
            g.setClip(posx, posy, losx, losy);

            // Mode 1 paints a white background over the full requested screen with sprite 1
            // centred on it; mode 2 draws only sprite 2. The wider clip for mode 1 is set only
            // when sprite 1 is loaded.
            if (mode == 1) {
                if (sprites[1] != null) {
                    g.setClip(0, 0, initialWidth, initialHeight);
                }
                g.setColor(0xFFFFFF);
                g.fillRect(0, 0, initialWidth, initialHeight);
                drawSprite(1, orgx, orgy, anchorCenter);
            } else if (mode == 2) {
                if (sprites[2] != null) {
                    drawSprite(2, orgx, orgy, anchorCenter);
                }
            }

            // A 4 by 4 red marker just above the top edge of sprite 2, moved down by scrollY.
            if (canDraw & showTarget) {
                g.setColor(255, 0, 0);
                drawRoundRectShape(4, orgx - 2, (orgy + scrollY) - 2 - (getSpriteHeight(2) >> 1), 4, 4, 4, 4);
            }
            g.setClip(oldx, oldy, oldw, oldh);
        }
    }

    /**
     * Packs 8-bit channels into 0xRRGGBB, so packRgb(210, 210, 210) is 0xD2D2D2; a channel above
     * 255 spills into the next one.
     */
    public int packRgb(int r, int g, int b) {
        return b + (g << 8) + (r << 8 << 8);
    }


    /**
     * Called by the platform when the canvas leaves the screen; it sets the shared MainPRG pause
     * flag.
     */
    public void hideNotify() {
        MainPRG.paused = true;
    }

    /**
     * Draws a panel filled in lightColor, one pixel narrower and shifted right, under a darkColor
     * outline at the full size. Any non-zero radius gives rounded corners unless shadowStyle 0
     * forces them square.
     */
    public void drawPanel(int x, int y, int w, int h, int round_x, int round_y) {

        if (!canDraw) {
            return;
        }

        if (shadowStyle == 0) {
            round_x = 0;
            round_y = 0;
        }

        if (round_x != 0 | round_y != 0) {
            g.setColor(lightColor);
            drawRoundRectShape(4, x + 1, y, w - 1, h, round_x, round_y);
            g.setColor(darkColor);
            drawRoundRectShape(3, x, y, w, h, round_x, round_y);
        } else {
            g.setColor(lightColor);
            drawPrimitive(2, x + 1, y, w - 1, h);
            g.setColor(darkColor);
            drawRoundRectShape(3, x, y, w, h, 0, 0);
        }
    }

    /**
     * Splits the built-in text at each '_' and stores the pieces in order from index 0; the piece
     * after the last '_' ends the loop, and the remaining slots are set to null. An exception,
     * such as more pieces than the array holds, is swallowed and leaves the array partly filled
     * with its tail untouched.
     */
    public void loadStrings(String[] strings) {
        int oldAddress = 1;
        int count = 0;
        int iPlus0 = 0;
        boolean lastString = false;
        int address = 0;
        int ptr = 0;

        // entries are separated by '_'
        String ztmpstr = "\u4e2d\u6587#16_\u6682\u505c.\u63095\u952e\u6062\u590d_\u8bf7\u63090\u952e\u5f00\u59cb_\u5f00\u59cb_\u52a0\u901f_\u5de6_\u53f3_\u8f66\u5934\u706f_\u58f0\u97f3\u5f00-\u5173_\u6ce8\u518c_\u9000\u51fa_\u6e38\u620f\u7ed3\u675f_\u6f14\u793a\u7ed3\u675f_\u4e00\u5708\u7684\u65f6\u95f4\uff1a_\u5f97\u5206\uff1a_\u6392\u540d\uff1a_\u6700\u7ec8\u6392\u540d\uff1a_\u71c3\u6599_\u5173\u5361\u7ea7\u522b\uff1a_\u7ad9\uff1a_\u672c\u7ad9\u7ed3\u675f_\u71c3\u6599\u8017\u5c3d_\u7ee7\u7eed_#";

        char[] unusedStrings = new char[200];

        try {

            while (address < ztmpstr.length()) {
                // 95 is the character code of '_'.
                int separator = ztmpstr.indexOf(95, ptr);

                if (separator == -1) {
                    separator = ztmpstr.length();
                    lastString = true;
                }

                String part = ztmpstr.substring(address, separator);

                if (lastString) {
                    strings[count] = part;
                    count++;
                    break;
                }

                strings[count] = part;

                count++;

                address = separator + 1;

                ptr = separator + 1;

            }
            for (int p = count; p < strings.length; p++) {
                strings[p] = null;
            }
            return;
        } catch (Exception e) {
        }
    }

    /**
     * Timed intro that shows two scenes for two seconds each and then returns without reading any
     * keys. The result is startLanguageIndex, or 1 if that exceeds languageCount, which is fixed
     * at 2. Sprites 1 and 2 are loaded for the scenes, freed at the end, and then the text table
     * is loaded.
     */
    public int runLanguageMenu(int startLanguageIndex) {

        boolean languageChosen = false;

        int phase = 1;

        languageCount = 3;

        languageCount--;

        if (languageCount < 1) {
            return languageCount;
        }

        int[] languageSizes = new int[languageCount + 1];

        String[] languageNames = new String[languageCount + 1];

        resetTimer();

        canDraw = true;

        selectedLanguage = startLanguageIndex;

        if (selectedLanguage > languageCount) {
            selectedLanguage = 1;
        }

        languageNames[1] = "英文";

        languageSizes[1] = 16;

        languageNames[2] = "德文";

        languageSizes[2] = 11;

        int menuAngle = 0;

        loadSprite(1, "/sp");

        loadSprite(2, "/cp");

        int sceneX = 0;

        long phaseStart = System.currentTimeMillis();


        while (!languageChosen) {

            frameCounter++;
            if (frameCounter > 10) {
                frameCounter = 0;
            }

            lightColor = packRgb(255, 255, 255);
            darkColor = packRgb(190, 190, 190);
            // Each frame begins with a full-screen panel, then the scene for the current phase.
            drawPanel(0, 0, screenWidth - 1, screenHeight - 1, 8, 8);
            sceneX -= 2;
            if (phase == 1) {
                drawScrollingScene(centerX, centerY, sceneX, 0, false, 1);
            } else if (phase == 2) {
                drawScrollingScene(centerX, centerY, sceneX, 0, false, 2);
            }

            lightColor = packRgb(190, 190, 190);
            darkColor = packRgb(150, 150, 150);

            int targetAngle = mod((360 * (selectedLanguage - 1) / languageCount) - 90, 360);

            if (abs(menuAngle - targetAngle) > 20) {
                menuAngle -= 10;
            } else if (abs(menuAngle - targetAngle) > 10) {
                menuAngle -= 5;
            } else if (abs(menuAngle - targetAngle) > 0) {
                menuAngle -= 1;
            }

            if (menuAngle < 0) {
                menuAngle = 360 + menuAngle;
            }

            // two seconds of the first scene, then two seconds of the second
            if (System.currentTimeMillis() - phaseStart >= 2000) {
                if (phase == 1) {
                    phase = 2;
                    phaseStart = System.currentTimeMillis();
                } else if (phase == 2) {
                    languageChosen = true;
                }
            }

            flushScreen();

            // Frames of 100 ms; late frames skip drawing through canDraw.
            limitFrameRate(100);
        }

        sprites[1] = null;

        sprites[2] = null;

        System.gc();

        loadStrings(strings);

        return selectedLanguage;

    }

    /**
     * Scales |nextInt()| by L / (2^31 - 1), giving a value from 0 up to about L; the product is
     * formed in long so it does not overflow. With L = 10 and a = 1073741823, 10 * a / 2147483647
     * = 4.
     */
    public int randomInt(int L) {
        long modulus = 2147483647;
        long a = random.nextInt();
        if (a < 0) {
            a = -a;
        }
        int r = (int) (L * a / modulus);
        return r;
    }

    /**
     * Makes sure the store "PR" + ID exists, then opens or creates "PAC" + ID and, when that store
     * holds no records, adds one code from generateCode. A failure to open either store ends the
     * method quietly, and a failed count reads as -1, which skips the write.
     */
    public void checkRegistration(String ID) {
        Object recs = null;
        registrationId = ID;

        RecordStore recordStore = null;
        try {
            recordStore = RecordStore.openRecordStore
                    ("PR" + registrationId, true);
        } catch (Exception e) {
            return;
        }
        try {
            recordStore.closeRecordStore();
        } catch (Exception e) {
        }

        try {
            recordStore = RecordStore.openRecordStore
                    ("PAC" + registrationId, true);
        } catch (Exception e) {
            return;
        }
        int size = getRecordCount(recordStore);
        if (size == 0) {
            String code = generateCode(registrationId);
            try {
                writeRecord(code, recordStore);
            } catch (Exception e) {
                return;
            }
        }

        try {
            recordStore.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /**
     * Returns -1 when the count cannot be read.
     */
    public int getRecordCount(RecordStore r) {
        int size = -1;
        try {
            size = r.getNumRecords();
        } catch (Exception e) {
        }
        return size;
    }

    /**
     * Stores the string's bytes, in the platform default encoding, as a new record.
     */
    public void writeRecord(String data, RecordStore r) throws Exception {
        byte[] dataArray = new byte[data.length()];
        dataArray = data.getBytes();
        r.addRecord(dataArray, 0, dataArray.length);
    }

    /**
     * Reads the record whose id is one below the next id to be assigned, which is the newest
     * record when ids run without gaps. Each byte becomes one char as is, so only single-byte text
     * comes back unchanged.
     */
    public String readRecord(RecordStore r) throws Exception {
        String dataString = "";
        char ch;
        byte[] dataArray = new byte[150];
        int id = r.getNextRecordID();
        dataArray = r.getRecord(id - 1);
        for (int i = 0; i < dataArray.length; i++) {
            ch = (char) dataArray[i];
            dataString = dataString + ch;
        }
        return dataString;
    }

    /**
     * Maps 0 to 9 to '0' to '9'; values above 9 give '?'.
     */
    public char digitChar(byte i) {
        if (i <= 9) {
            return (char) ('0' + i);
        }
        return '?';
    }

    /**
     * Inverse of digitChar: '0' to '9' give 0 to 9, and anything else gives -1.
     */
    public byte charDigit(char c) {
        byte i = (byte) c;
        if (i >= '0' && i <= '9') {
            return (byte) (i - '0');
        }
        return -1;
    }

    /**
     * Builds a code of three random digits followed by a check digit, with an ID whose length is
     * not 3 placed in front. The check digit is the sum of the three digits and of charDigit over
     * the ID, modulo 10. For example, ID "123" with random digits 4, 0 and 7 gives 11 + 6 = 17 and
     * the code "4077".
     */
    public String generateCode(String ID) {
        int a;
        int checksum = 0;
        byte i;
        String nn = "";

        if (ID.length() != 3) {
            nn = ID;
        }
        for (int j = 0; j < 3; j++) {
            i = (byte) randomInt(10);
            checksum += i;
            nn = nn + digitChar(i);
        }
        char[] c1 = new char[ID.length()];
        c1 = ID.toCharArray();

        for (a = 0; a < c1.length; a++) {
            checksum += charDigit(c1[a]);
        }
        i = (byte) (checksum % 10);

        nn = nn + digitChar(i);

        return nn;
    }

    /**
     * Opens the existing "PAC" store for registrationId without creating it and returns its newest
     * record; a missing store or record throws to the caller.
     */
    public String readCodeRecord() throws Exception {
        RecordStore r = null;
        r = RecordStore.openRecordStore("PAC" + registrationId, false);
        int size = r.getNextRecordID();
        String recordString = readRecord(r);
        r.closeRecordStore();
        return recordString;
    }

    /**
     * True unless the "PR" store cannot be opened or reports exactly zero records.
     */
    public boolean hasRecord() {
        RecordStore r = null;
        try {
            r = RecordStore.openRecordStore
                    ("PR" + registrationId, false);
        } catch (Exception e) {
            return false;
        }
        int size = getRecordCount(r);
        boolean recordExists = true;
        if (size == 0) {
            recordExists = false;
        }
        try {
            r.closeRecordStore();
        } catch (Exception e) {
        }
        return recordExists;
    }

    /**
     * Blocking full-screen prompt, redrawn every frame until star or any action key is pressed.
     * With recording on, it shows the label, the help lines and the digits typed so far; digit
     * flags found set are consumed and appended, and pound removes the last character. With
     * recording off, it shows only label and prompt. Returns the typed text.
     */
    public String promptInput(String label, String prompt, boolean recording) {
        int h_incr = 5;
        int arcW = 2;

        String numberstr = "";

        canDraw = true;
        int flash = 0;

        while (true) {
            g.setClip(0, 0, screenWidth, screenHeight);
            g.setColor(0, 0, 0);
            g.fillRect(0, 0, screenWidth - 1, screenHeight - 1);
            g.setColor(255, 190, 51);
            g.fillRoundRect(0, 0, screenWidth - 1, screenHeight - 1, 10, 10);


            if (recording) {

                g.setColor(190, 190, 190);
                g.fillRoundRect(0, 0, screenWidth - 1, 20, 10, 10);
                g.setColor(255, 255, 255);
                g.drawLine(0, 20, screenWidth, 20);
                g.drawLine(0, 21, screenWidth, 21);
                // the label blinks until it has been shown for a while
                if ((System.currentTimeMillis() / 400) % 2 > 0 | flash > 100) {
                    // The label is drawn during odd 400 ms periods; each drawn frame counts up
                    // flash, and after more than 100 such frames the label stays on.
                    flash++;
                    g.setColor(255, 255, 255);
                    drawText(1, centerX, 6, label, 0);
                }

                g.drawLine(0, 20, screenWidth, 20);
                g.drawLine(0, 22, screenWidth, 22);

                g.setColor(255, 255, 255);

                drawText(1, centerX, centerY - (screenHeight >> 2) + 7, "#  TO DELETE", 0);
                drawText(1, centerX, centerY + 4, "*  TO CONFIRM", 0);
                drawText(1, centerX, centerY + (screenHeight >> 2), numberstr + "-", 0);

            } else {
                g.setColor(255, 255, 255);
                drawText(1, centerX, centerY - (screenHeight >> 2), label, 0);
                drawText(1, centerX, centerY + (screenHeight >> 2), prompt, 0);
            }
            g.setColor(255, 255, 255);
            g.drawRoundRect(0, 0, screenWidth - 1, screenHeight - 1, 10, 10);

            flushScreen();

            if (isKeyHeld(KEY_NUM0)) {
                clearKey(KEY_NUM0);
                numberstr += "0";
            }
            if (isKeyHeld(KEY_NUM1)) {
                clearKey(KEY_NUM1);
                numberstr += "1";
            }
            if (isKeyHeld(KEY_NUM2)) {
                clearKey(KEY_NUM2);
                numberstr += "2";
            }
            if (isKeyHeld(KEY_NUM3)) {
                clearKey(KEY_NUM3);
                numberstr += "3";
            }
            if (isKeyHeld(KEY_NUM4)) {
                clearKey(KEY_NUM4);
                numberstr += "4";
            }
            if (isKeyHeld(KEY_NUM5)) {
                clearKey(KEY_NUM5);
                numberstr += "5";
            }
            if (isKeyHeld(KEY_NUM6)) {
                clearKey(KEY_NUM6);
                numberstr += "6";
            }
            if (isKeyHeld(KEY_NUM7)) {
                clearKey(KEY_NUM7);
                numberstr += "7";
            }
            if (isKeyHeld(KEY_NUM8)) {
                clearKey(KEY_NUM8);
                numberstr += "8";
            }
            if (isKeyHeld(KEY_NUM9)) {
                clearKey(KEY_NUM9);
                numberstr += "9";
            }
            // Only the star flag is cleared here, so an action key that ended the prompt stays
            // flagged until it is released.
            if (anyActionPressed() || isKeyHeld(KEY_STAR)) {
                clearKey(KEY_STAR);
                return numberstr;
            }
            if (isKeyHeld(KEY_POUND)) {
                clearKey(KEY_POUND);
                if (numberstr.length() > 0) {
                    numberstr = numberstr.substring(0, numberstr.length() - 1);
                }
            }
        }
    }

    /**
     * Shows two lines in the non-recording layout of promptInput and waits for confirmation; the
     * returned text is discarded.
     */
    public void showMessage(String invalid, String message) {
        promptInput(invalid, message, false);
    }

    /**
     * Shows the stored code with a confirmation line, or returns without showing anything if the
     * code cannot be read.
     */
    public void showRegistrationCode() {
        String code;
        try {
            code = readCodeRecord();
        } catch (Exception e) {
            return;
        }
        showMessage("APP.CODE " + code, "PRESS *");
    }
}
