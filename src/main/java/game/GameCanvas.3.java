package game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import game.playw.caveman.GameMIDlet;

public final class GameCanvas extends Canvas {
    public static boolean running = false;
    public static int ticks;
    public static int stage;
    public static long drawPending;
    public static Image background;
    public static Image overlay;
    public static final int centerX = Display.screenWidth >> 1;
    public static final int[] leftOffsets = { 1536, 1792, 1792, 1536 };
    public static final int[] levelRightPad = { 5888, 7168, 6656, 6144 };
    public static final int[] enemySizes = { 20, 27, 41, 23, 38, 26, 18, 47 };
    public static final int[] hitFrames = { 0, 4, 8, 0, 16, 20, 0, 15, 9, 0, 1, 2 };
    public static final int[] blockCounts = { 13, 11, 11, 17, 9, 14, 11, 12 };
    public static final int[] dropTimes = { 11, 11, 10, 9, 9, 8, 12, 15 };
    public static final int[] levelSpacings = { 30, 30, 50, 40 };
    public static final int menuTopY = Display.screenHeight - 155;
    /**
     * Visible rows fit in the space left for the list at 30 px each, capped at 5. With a screen
     * height of 320: (320 - 155) / 30 = 5.
     */
    public static final int menuRows = menuTopY / 30 > 5 ? 5 : menuTopY / 30;
    public static final int panelYB = Display.screenHeight - 120;
    public static final int panelRowsB = panelYB / 30 > 5 ? 5 : panelYB / 30;
    public static final int bottomY2 = Display.screenHeight - 90;
    public static final int listRows = bottomY2 / 30 > 5 ? 5 : bottomY2 / 30;
    /**
     * Extra content Y reached past menuTopY; the 114 and 1 are layout constants.
     */
    public static final int hudLeft = 114 + menuTopY + 1;
    public static final int hudTop = 79 + panelYB + 1;
    public static final int bottomBarY = Display.screenHeight - 30;
    public static final int hudBottom = 49 + bottomY2 + 1;
    public static final int bottomBarTextX = Display.screenWidth - 10;
    public static String[] texts;
    public static final String[] buttonLabels = {
        "OK", "ACCEPTER", "OK", "OK", "ACEPTAR"
    };
    public static final short[][] animationTable = {
        { 13, 12, 4, 5, 6, 7, 8 },
        { 0, 1, 2, 3, 4 },
        { 10, 11 },
        { 9, 47 },
        { 14, 17, 15 },
        { 25, 26 },
        { 13, 9, 6, 8 }
    };
    public static int scrollOffset = 0;
    public static int counterB = 0;
    public static short[] buffer;
    public static byte flipState;
    public static TextRenderer activeLevel;
    public static TextRenderer textRenderer;
    public static TextRenderer fontInfo;
    public static byte[] keyBytes = new byte[3];
    public static byte[] rowBufferB = new byte[3];
    public static byte[] rowBufferC = new byte[3];
    public static byte[] rowBufferD = new byte[3];
    public static Image[] images;
    public static Image backgroundImage;
    public Sprite[] characters;
    public Sprite adSprite;
    public static Sprite mainSprite;
    public static Sprite menuSprite;
    public static Sprite[] animations;
    public Sprite bumperSprite;
    public Sprite bSprite;
    public Sprite[] counterSetsTwo;
    public Sprite aSprite;
    public Sprite hudSprite;
    public Sprite[] arrowAnims;
    public Sprite bonusAnim;
    public Sprite pSprite;
    public Sprite ghostSprite;
    public Sprite emSprite;
    public Sprite lampSprite;
    public Sprite mSprite;
    public static Sprite fSprite;
    public Sprite birdSprite;
    public Sprite fbSprite;
    public static final int[] bodyStartB = { 3, 8, 15, 24 };
    public static boolean loadingPending = false;
    public static int loadProgress;
    public static int loadStepMax;
    public int xc = 2560;
    public int fireColor = -1;
    public static int currentLevel;
    public static int bounceOffset = 0;
    public Entity[] enemies;
    public static byte menuFlags = 0;
    public static byte menuMode = 0;
    public static int currentIndex = -1;
    public static int buttonIndex = 0;
    public boolean assetsLoaded = false;
    public static int maxMenuItems = 10;
    public static int scrollY = 0;
    public static String[] highScores;

    /**
     * Loads the current level's assets, then on the first run loads the shared assets too. Each
     * step bumps loadProgress and repaints, so the loading screen advances between reads. Every
     * step is skipped once loadingPending is cleared, which lets loading stop part way.
     */
    private void loadAssets() {
        scrollY = 0;
        loadProgress++;
        int levelIndex = currentLevel;
        String[] assetNames = {
            "c" + levelIndex + ".aej",
            "plt" + levelIndex + ".aej",
            "b" + currentLevel + ".png",
            "b" + levelIndex + ".ajo"
        };
        // Preloads the whole batch up front. Each file is released right after it is turned into a
        // sprite or image, which keeps peak memory down. endBatch at the end closes the batch.
        ResourceLoader.getInstance().preload(assetNames);
        if (loadingPending) {
            repaint();
            serviceRepaints();

            animations[levelIndex] = new Sprite(
                ResourceLoader.getInstance().readBytes("c" + levelIndex + ".aej"),
                null, false, 4900);
            // Runs right after animations[levelIndex] is built, while the level's c*.aej data is
            // still loaded.
            computeLayout();
            ResourceLoader.getInstance().release("c" + levelIndex + ".aej");
        }
        if (loadingPending) {
            repaint();
            serviceRepaints();

            counterSetsTwo[levelIndex] = new Sprite(
                ResourceLoader.getInstance().readBytes("plt" + levelIndex + ".aej"),
                null, false, 4900);
        }

        loadProgress++;
        ResourceLoader.getInstance().release("plt" + levelIndex + ".aej");
        if (loadingPending) {
            repaint();
            serviceRepaints();

            loadInvaderSprite();
        }

        loadProgress++;
        if (loadingPending) {
            repaint();
            serviceRepaints();

            images[levelIndex] = ResourceLoader.getInstance().loadImage(
                "b" + currentLevel + ".png");
            ResourceLoader.getInstance().release("b" + currentLevel + ".png");
        }

        loadProgress++;
        if (loadingPending) {
            repaint();
            serviceRepaints();

            characters[levelIndex] = new Sprite(
                ResourceLoader.getInstance().readBytes("b" + levelIndex + ".ajo"));
            ResourceLoader.getInstance().release("b" + levelIndex + ".ajo");
        }

        loadProgress++;
        // Shared assets load only once per canvas. Later calls take the else branch, which marks
        // loading finished and sets the progress to its maximum.
        if (!assetsLoaded) {
            String[] errorAssets = {
                "fg.nfont", "bumper.ajo", "sI.aej", "ad.aej",
                "p.aej", "b.aej", "l.aej", "ad.ajo",
                "em.aej", "ml.aej", "f.aej", "g.aej",
                "m.aej", "i.png", "a.aej", "fi.nfont",
                "oI.ajo", "c.aej", "fb.aej"
            };
            ResourceLoader.getInstance().preload(errorAssets);

            if (loadingPending) {
                repaint();
                serviceRepaints();

                adSprite = new Sprite(
                    ResourceLoader.getInstance().readBytes("ad.ajo"));
                ResourceLoader.getInstance().release("ad.ajo");
            }

            loadProgress++;
            if (loadingPending) {
                repaint();
                serviceRepaints();

                backgroundImage = ResourceLoader.getInstance().loadImage("i.png");
                ResourceLoader.getInstance().release("i.aej");
            }

            loadProgress++;
            if (loadingPending) {
                repaint();
                serviceRepaints();

                bSprite = new Sprite(
                    ResourceLoader.getInstance().readBytes("b.aej"),
                    null, false, 225);
                ResourceLoader.getInstance().release("b.aej");
            }

            loadProgress++;
            if (loadingPending) {
                repaint();
                serviceRepaints();

                hudSprite = new Sprite(
                    ResourceLoader.getInstance().readBytes("oI.ajo"));
                ResourceLoader.getInstance().release("oI.ajo");
            }

            loadProgress++;
            if (loadingPending) {
                repaint();
                serviceRepaints();

                aSprite = new Sprite(
                    ResourceLoader.getInstance().readBytes("a.aej"),
                    null, false, 225);
                ResourceLoader.getInstance().release("a.aej");
            }

            loadProgress++;
            if (loadingPending) {
                repaint();
                serviceRepaints();

                bumperSprite = new Sprite(
                    ResourceLoader.getInstance().readBytes("bumper.aej"),
                    null, false, 528);
                ResourceLoader.getInstance().release("bumper.aej");
            }

            loadProgress++;
            if (loadingPending) {
                repaint();
                serviceRepaints();

                fontInfo = TextRenderer.create(
                    ResourceLoader.getInstance().readBytes("fi.nfont"));
                ResourceLoader.getInstance().release("fi.aej");
            }

            loadProgress++;
            if (loadingPending) {
                repaint();
                serviceRepaints();

                textRenderer = TextRenderer.create(
                    ResourceLoader.getInstance().readBytes("fg.nfont"));
                ResourceLoader.getInstance().release("fg.nfont");
            }

            loadProgress++;
            if (loadingPending) {
                repaint();
                serviceRepaints();

                bonusAnim = new Sprite(
                    ResourceLoader.getInstance().readBytes("sI.aej"),
                    null, false, 225);
                ResourceLoader.getInstance().release("sI.aej");
            }

            loadProgress++;
            if (loadingPending) {
                repaint();
                serviceRepaints();

                pSprite = new Sprite(
                    ResourceLoader.getInstance().readBytes("p.aej"),
                    null, false, 225);
                ResourceLoader.getInstance().release("p.aej");
            }

            loadProgress++;
            if (loadingPending) {
                repaint();
                serviceRepaints();

                ghostSprite = new Sprite(
                    ResourceLoader.getInstance().readBytes("l.aej"),
                    null, false, 225);
                ResourceLoader.getInstance().release("l.aej");
            }

            loadProgress++;
            if (loadingPending) {
                repaint();
                serviceRepaints();

                emSprite = new Sprite(
                    ResourceLoader.getInstance().readBytes("em.aej"),
                    null, false, 225);
                ResourceLoader.getInstance().release("em.aej");
            }

            loadProgress++;
            if (loadingPending) {
                repaint();
                serviceRepaints();

                lampSprite = new Sprite(
                    ResourceLoader.getInstance().readBytes("ml.aej"),
                    null, false, 225);
                ResourceLoader.getInstance().release("ml.aej");
            }

            loadProgress++;
            if (loadingPending) {
                repaint();
                serviceRepaints();

                fSprite = new Sprite(
                    ResourceLoader.getInstance().readBytes("f.aej"),
                    null, false, 225);
                ResourceLoader.getInstance().release("f.aej");
            }

            loadProgress++;
            if (loadingPending) {
                repaint();
                serviceRepaints();

                mSprite = new Sprite(
                    ResourceLoader.getInstance().readBytes("m.aej"),
                    null, false, 225);
                ResourceLoader.getInstance().release("m.aej");
            }

            loadProgress++;
            if (loadingPending) {
                repaint();
                serviceRepaints();

                birdSprite = new Sprite(
                    ResourceLoader.getInstance().readBytes("c.aej"),
                    null, false, 225);
                ResourceLoader.getInstance().release("c.aej");
            }

            loadProgress++;
            if (loadingPending) {
                repaint();
                serviceRepaints();

                fbSprite = new Sprite(
                    ResourceLoader.getInstance().readBytes("fb.aej"),
                    null, false, 225);
                ResourceLoader.getInstance().release("fb.aej");
            }

            loadProgress++;
            assetsLoaded = true;
        } else {
            loadingPending = false;
            loadProgress = loadStepMax;
        }
        ResourceLoader.getInstance().endBatch();
    }

    private void loadInvaderSprite() {
        // Loads the level-specific invader sheet only when bounceOffset % 25 matches this level's
        // entry in bodyStartB. Otherwise the generic sheet goes into slot 0. The size argument
        // uses enemySizes[currentLevel + 1], so currentLevel must be below 7.
        if (bodyStartB[currentLevel] == bounceOffset % 25) {
            arrowAnims[currentLevel + 1] = new Sprite(
                ResourceLoader.getInstance().readBytes("i" + currentLevel + ".aej"),
                null, false, enemySizes[currentLevel] * enemySizes[currentLevel + 1]);
        } else {
            arrowAnims[0] = new Sprite(
                ResourceLoader.getInstance().readBytes("ina.aej"),
                null, false, 40);
        }
    }

    private void loadBonusSprites() {
        loadProgress++;
        if (loadingPending) {
            repaint();
            serviceRepaints();
            mainSprite = new Sprite(ResourceLoader.getInstance().readBytes("ovni.aej"), null, false, -1);
        }

        loadProgress++;
        if (loadingPending) {
            repaint();
            serviceRepaints();
            menuSprite = new Sprite(ResourceLoader.getInstance().readBytes("tf.aej"), null, false, -1);
        }
    }

    /**
     * Same sequence as loadAssets, but resources are not released here. The hit boxes come from
     * "<bounceOffset % 25>.dat", so 25 files, 0 to 24, are expected.
     */
    private void setupLevel() {
        loadProgress++;
        if (loadingPending) {
            repaint();
            serviceRepaints();

            animations[currentLevel] = new Sprite(
                ResourceLoader.getInstance().readBytes("c" + currentLevel + ".aej"),
                null, false, 4900);
            computeLayout();
        }

        loadProgress++;
        if (loadingPending) {
            repaint();
            serviceRepaints();

            counterSetsTwo[currentLevel] = new Sprite(
                ResourceLoader.getInstance().readBytes("plt" + currentLevel + ".aej"),
                null, false, 4900);
        }

        loadProgress++;
        if (loadingPending) {
            repaint();
            serviceRepaints();

            images[currentLevel] = ResourceLoader.getInstance().loadImage(
                "b" + currentLevel + ".png");
        }

        loadProgress++;
        if (loadingPending) {
            repaint();
            serviceRepaints();
            loadHitBoxes(bounceOffset % 25 + ".dat");
        }

        loadProgress++;
        if (loadingPending) {
            repaint();
            serviceRepaints();
            resetBoard();
        }

        loadProgress++;
        if (loadingPending) {
            repaint();
            serviceRepaints();

            characters[currentLevel] = new Sprite(
                ResourceLoader.getInstance().readBytes("b" + currentLevel + ".ajo"));
        }

        loadProgress++;
        if (loadingPending) {
            repaint();
            serviceRepaints();
            initMovingSprite();
        }

        // Worked example for level 0 with fireColor -1: -(1536*2 + 5888 - 1) = -8959. Enemies are
        // deactivated after initLaunchers runs.
        xc = -(leftOffsets[currentLevel] * 2 + levelRightPad[currentLevel] + fireColor);
        initLaunchers();

        for (int i = 0; i < enemies.length; i++) {
            enemies[i].active = false;
        }
    }

    /**
     * Frees the previous level's slots, so currentLevel must be at least 1. The short sleep after
     * gc gives the collector time on devices where gc only schedules the work.
     */
    private void releaseLevel() {
        animations[currentLevel - 1] = null;
        characters[currentLevel - 1] = null;
        images[currentLevel - 1] = null;
        counterSetsTwo[currentLevel - 1] = null;
        System.gc();
        try {
            Thread.sleep(20L);
        } catch (Exception e) {
        }
    }

    /**
     * Fills a fixed scratch array of maxMenuItems slots, then copies out exactly the used count.
     * The most items added is 8, which stays under the limit of 10. Each value is an index into
     * texts.
     */
    private static short[] buildMenuOptions() {
        short[] result = new short[maxMenuItems];
        int count = 0;
        // The first entry appears only when GameMIDlet.lookup("s") returns non-null.
        if (GameMIDlet.lookup("s") != null) {
            result[count++] = 13;
        }
        result[count++] = 12;
        result[count++] = 9;
        if (GameMIDlet.musicEnabled) {
            result[count++] = 4;
        }
        if (GameMIDlet.sfxEnabled) {
            result[count++] = 5;
        }
        result[count++] = 6;
        result[count++] = 7;
        result[count++] = 8;
        short[] trimmed = new short[count];
        for (int i = 0; i < count; i++) {
            trimmed[i] = result[i];
        }
        return trimmed;
    }

    public static void setMenuState(byte mode, byte flags, byte flip) {
        // Flag bit 4 saves the current menu before switching, so it can be restored later.
        // currentIndex starts at -1, so the first push lands in slot 0. The four save arrays hold
        // 3 entries, so a fourth nested push without a pop overflows them.
        if ((flags & 4) == 4) {
            currentIndex++;
            keyBytes[currentIndex] = menuMode;
            rowBufferB[currentIndex] = menuFlags;
            rowBufferC[currentIndex] = flipState;
            // The scroll offset and the selected row share one byte: scroll in the high nibble,
            // selection in the low nibble. For example, scroll 2 and row 3 pack to 0x23. Both must
            // stay within 0..15 to survive the round trip.
            rowBufferD[currentIndex] = (byte) (scrollOffset << 4);
            rowBufferD[currentIndex] = (byte) (rowBufferD[currentIndex] | counterB & 0xF);
        }

        // Selection and scroll are reset only after the old values have been saved above; swapping
        // these steps would save zeros.
        counterB = 0;
        scrollOffset = 0;
        menuMode = mode;
        flipState = flip;
        // Mode 0 builds its item list at call time, so the optional entries follow the current
        // settings. Any other mode indexes animationTable directly, so mode must be below 7.
        buffer = (mode == 0) ? buildMenuOptions() : animationTable[mode];
        menuFlags = flags;
    }

    private static String replaceText(String str, String from, String to) {
        // Empty input or an empty search string returns str unchanged. An empty from would
        // otherwise match at 0 forever.
        if (str.length() == 0) {
            return str;
        }
        int fromLen = from.length();
        if (fromLen == 0) {
            return str;
        }
        StringBuffer result = new StringBuffer();
        String remaining = str;
        int pos;
        // Replaces every occurrence of from, scanning left to right with no overlaps. The
        // remaining string is cut past each match, so text inserted by to is never rescanned.
        while ((pos = remaining.indexOf(from)) != -1) {
            if (pos != 0) {
                // pos - fromLen + from.length() equals pos, so this appends the text before the
                // match followed by to.
                result.append(remaining.substring(0, pos - fromLen + from.length()) + to);
            } else {
                result.append(to);
            }
            remaining = remaining.substring(pos + fromLen);
        }
        result.append(remaining);
        return result.toString();
    }

    /**
     * Splits the resource on '\n' (byte 10) and decodes each line as UTF-8. Bytes after the last
     * newline are never added, so a file without a trailing newline loses its final line. Any
     * exception, including a failed read, returns null rather than a partial array.
     */
    private static String[] loadLines(String resourceName) {
        String[] result = null;
        try {
            byte[] data = ResourceLoader.getInstance().readBytes(resourceName);
            Vector lines = new Vector();
            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            ByteArrayOutputStream lineBuf = new ByteArrayOutputStream();
            int b;
            while ((b = bais.read()) != -1) {
                if (b != 10) {
                    lineBuf.write(b);
                }
                if (b == 10) {
                    lines.addElement(new String(lineBuf.toByteArray(), "UTF-8"));
                    lineBuf.reset();
                }
            }
            result = new String[lines.size()];
            for (int i = 0; i < lines.size(); i++) {
                result[i] = (String) lines.elementAt(i);
                // A '^' in the data file stands for an in-text line break.
                result[i] = replaceText(result[i], "^", "\n");
                // Strips the '\r' left by CRLF line endings. Only one trailing '\r' is removed,
                // and only after the '^' substitution.
                if (result[i].endsWith("\r")) {
                    result[i] = result[i].substring(0, result[i].length() - 1);
                }
            }
        } catch (Exception e) {
            return null;
        }
        return result;
    }

    private static void loadTexts() {
        texts = loadLines("lang.dat");
        highScores = loadLines("HighScores.dat");
    }

    private static void unloadImages() {
        background = null;
        overlay = null;
        System.gc();
    }

    public final void showNotify() {
    }

    /**
     * The game pauses whenever the canvas is hidden, for example by an incoming call.
     */
    public final void hideNotify() {
        GameMIDlet.pauseGame();
    }

    /**
     * Bit 2 of menuFlags shows the localized OK label, bit 1 shows texts[48], and bit 4 shows
     * texts[49]. All three share the same bar at the bottom of the screen.
     */
    private static void drawBottomBar(Graphics g, TextRenderer font) {
        g.setColor(2298170);
        g.fillRect(0, bottomBarY, Display.screenWidth, 30);
        g.setColor(16776960);
        g.drawLine(0, bottomBarY, Display.screenWidth, bottomBarY);
        if ((menuFlags & 2) == 2) {
            font.drawText(g, buttonLabels[buttonIndex], 5, bottomBarY, bottomBarTextX, 30, 6);
        }
        if ((menuFlags & 1) == 1) {
            font.drawText(g, texts[48], 5, bottomBarY, bottomBarTextX, 30, 10);
        }
        if ((menuFlags & 4) == 4) {
            font.drawText(g, texts[49], 5, bottomBarY, bottomBarTextX, 30, 10);
        }
    }

    /**
     * Fills a 28 px band inside the 30 px row at y, with a 1 px bright edge on its top and bottom.
     */
    public static void drawSelectionBar(Graphics g, int y) {
        g.setColor(10027008);
        g.fillRect(0, y + 1, Display.screenWidth, 28);
        g.setColor(16711680);
        g.fillRect(0, y + 1, Display.screenWidth, 1);
        g.fillRect(0, y + 1 + 30 - 2, Display.screenWidth, 1);
    }

    private void drawMenu(Graphics g, TextRenderer font) {
        g.setColor(16776960);
        int x = 0;
        int y = hudBottom;
        // Draws two small yellow triangles, with widths shrinking 9, 7, 5, 3, 1, as the up and
        // down scroll markers.
        for (int i = 0; i < 5; i++) {
            int halfW = 9 - 2 * i;
            int left = Display.screenWidth - halfW >> 1;
            g.drawLine(left, y + i, left + halfW, y + i);
            g.drawLine(left, 39 - i, left + halfW, 39 - i);
        }

        int scroll = scrollOffset;
        font.drawText(g, texts[flipState], x, 0, Display.screenWidth, 30, 3);
        // The last item drawn is the end of the buffer or scroll + listRows, whichever is smaller.
        // The block is centred vertically in bottomY2 when it has fewer rows than fit.
        int end = scroll + listRows < buffer.length ? scroll + listRows : buffer.length;
        int itemsVisible = listRows < buffer.length ? listRows : buffer.length;
        int contentY = 45 + (bottomY2 - itemsVisible * 30 >> 1);

        for (int i = scroll; i < end; i++) {
            if (i == counterB) {
                drawSelectionBar(g, contentY);
            }
            font.drawText(g, texts[buffer[i]], x, contentY, Display.screenWidth, 30, 3);
            contentY += 30;
        }
        g.setClip(0, 0, Display.screenWidth, Display.screenHeight);

        drawBottomBar(g, font);
    }

    private void drawOptionsMenu(Graphics g) {
        g.setColor(16776960);
        int hudTopY;
        int hudBottomY;
        int contentStart;
        // flipState -1 means the menu has no title row. That layout uses the taller panel area and
        // starts 35 px higher.
        if (flipState != -1) {
            hudTopY = hudLeft;
            hudBottomY = 104;
            contentStart = 110;
        } else {
            hudTopY = hudTop;
            hudBottomY = 69;
            contentStart = 75;
        }
        for (int i = 0; i < 5; i++) {
            int halfW = 9 - 2 * i;
            int left = Display.screenWidth - halfW >> 1;
            g.drawLine(left, hudTopY + i, left + halfW, hudTopY + i);
            g.drawLine(left, hudBottomY - i, left + halfW, hudBottomY - i);
        }

        int items;
        int scroll;
        int contentY = contentStart;
        if (flipState != -1) {
            drawSelectionBar(g, 65);
            activeLevel.drawText(g, texts[flipState], 0, 65, Display.screenWidth, 30, 3);
            scroll = scrollOffset;
            items = scroll + menuRows < buffer.length ? scroll + menuRows : buffer.length;
            int visibleRows = menuRows < buffer.length ? menuRows : buffer.length;
            contentY = contentStart + (menuTopY - visibleRows * 30 >> 1);
        } else {
            scroll = scrollOffset;
            items = scroll + panelRowsB < buffer.length ? scroll + panelRowsB : buffer.length;
            int visibleRows = panelRowsB < buffer.length ? panelRowsB : buffer.length;
            contentY = contentStart + (panelYB - visibleRows * 30 >> 1);
        }
        g.setClip(0, 0, Display.screenWidth, Display.screenHeight);
        for (int i = scroll; i < items; i++) {
            if (i == counterB) {
                drawSelectionBar(g, contentY);
            }
            activeLevel.drawText(g, texts[buffer[i]], 0, contentY, Display.screenWidth, 30, 3);
            contentY += 30;
        }

        drawBottomBar(g, activeLevel);
    }

    /**
     * Fills a right triangle with rows stepping up from startY. Each row is one pixel narrower on
     * the left.
     */
    private static void drawWedge(Graphics g, int startX, int startY, int halfWidth) {
        for (int i = 0; i < halfWidth; i++) {
            g.drawLine(startX + i, startY - i, startX + halfWidth, startY - i);
        }
    }

    /**
     * Draws lines at every other pixel in both directions, producing a 2 px checker-style mesh. An
     * odd width or height leaves the last pixel uncovered.
     */
    private static void drawGrid(Graphics g, int x, int y, int w, int h) {
        int rows = h >> 1;
        for (int i = 0; i < rows; i++) {
            g.drawLine(x, y + (i << 1), x + w, y + (i << 1));
        }
        int cols = w >> 1;
        for (int i = 0; i < cols; i++) {
            g.drawLine(x + (i << 1), y, x + (i << 1), y + h);
        }
    }
}
