package game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.Connection;
import javax.microedition.lcdui.Canvas;

import z.playw.caveman.GameMIDlet;

public final class GameCanvas extends Canvas {

    public static GameMIDlet midlet;

    public static boolean running = false;

    public static byte phase = 0;

    public static int frameCounter;

    public static byte subState = 0;

    public static byte offsetX = 0;
    public static byte offsetY = 0;

    public static final int[] blockCounts = new int[]{13, 11, 11, 17, 9, 14, 11, 12};

    public static byte nextSubState = -1;
    public static final short[][] animationTable = new short[][]{new short[]{13, 12, 4, 5, 6, 7, 8},
                                                                 new short[]{0, 1, 2, 3, 4},
                                                                 new short[]{10, 11},
                                                                 new short[]{9, 47},
                                                                 new short[]{14, 17, 15},
                                                                 new short[]{25, 26},
                                                                 new short[]{13, 9, 6, 8}};

    public static short[] buffer;

    public static TextRenderer activeLevel;

    public static TextRenderer textRenderer;

    public static KeyDispatcher inputHelper;

    public static byte[] keyBytes = new byte[3];

    public static final int centerOffsetY = (Display.size >> 1) - (Display.size >> 4);

    public static int bounceOffset = 0;

    public static int baseScore;

    public static long animTime, activeTime;
    public int accumulator;
    public static String[] messages;
    public static MenuState[] midlets;
    public static int recordVersion;

    // Time since the previous frame, capped at 120 ms.
    private static long computeFrameDelta() {
        long l = System.currentTimeMillis();
        long l1 = l - animTime;
        if (l1 > 2000L)
            GameMIDlet.handleTimeJump();
        // Only time spent in phase 2, sub-state 4 is added to activeTime, and it is the uncapped
        // delta.
        if (phase == 2 && subState == 4)
            activeTime += l1;
        animTime = l;
        // The cap stops a long pause from forcing a burst of catch-up updates; a jump over 2000 ms
        // is still reported above before capping.
        if (l1 < 120L) {

            return l1;
        }
        return 120L;
    }

    // Runs the game logic in fixed 40 ms steps until running is cleared.
    public final void gameLoop() {
        animTime = System.currentTimeMillis();
        accumulator = 0;
        running = true;
        do {
            if (!running)
                break;
            // Consume elapsed time in whole 40 ms steps; any remainder up to 40 ms carries into
            // the next frame. With the 120 ms cap on a frame's delta, one pass runs at most three
            // updates, e.g. accumulator 35 plus delta 120 gives 155, three steps, 35 left over.
            for (accumulator += computeFrameDelta(); accumulator > 40 && running; accumulator -= 40)
                updateGame(40);

            repaint();
            serviceRepaints();
            try {
                Thread.sleep(10L);
            } catch (InterruptedException interruptedexception) {
                interruptedexception.printStackTrace();
            }
        } while (true);

        // Reached only after running is cleared, to flush a repaint still pending.
        serviceRepaints();
    }

    private static void writeHeader(byte b, DataOutputStream dataoutputstream)
            throws IOException {
        dataoutputstream.writeByte(b);
        RecordStore.reset();
        RecordStore.writeInfo(dataoutputstream);
        dataoutputstream.writeByte(5);
        // The length is written as a single byte ahead of the raw bytes, so a playerId whose byte
        // form is longer than 255 would not match its prefix on reading.
        dataoutputstream.writeByte(GameMIDlet.playerId.length());
        dataoutputstream.write(GameMIDlet.playerId.getBytes());
        dataoutputstream.writeInt(baseScore);
        // The last field is bounceOffset + 1 while currentIndex is negative and 0 otherwise, so a
        // sent value of 0 never collides with a valid offset.
        dataoutputstream.writeInt(currentIndex < 0 ? bounceOffset + 1 : 0);
    }

    private boolean readRecords(ByteArrayInputStream bytearrayinputstream)
            throws IOException {
        DataInputStream datainputstream = new DataInputStream(
                bytearrayinputstream);
        // The first byte is the entry count; a count of 0 yields an empty array and no version int
        // follows.
        int i1 = datainputstream.readByte();
        if (i1 == 0)
            midlets = new MenuState[0];
        if (i1 != 0) {
            recordVersion = datainputstream.readInt();
            midlets = new MenuState[i1];
            for (int i2 = 0; i2 < midlets.length; i2++) {
                midlets[i2] = new MenuState();
                // Entries are numbered from 1 in read order.
                midlets[i2].index = i2 + 1;
                midlets[i2].label = GameMIDlet.readString(bytearrayinputstream);
                byte abyte0[] = new byte[3];
                // The three code bytes are read with a single read call, whose return count is not
                // checked.
                datainputstream.read(abyte0);
                midlets[i2].code = new String(abyte0);
                midlets[i2].time = datainputstream.readLong();
                // Each entry ends with an int that is read and ignored.
                datainputstream.readInt();
            }

            // When the version exceeds the count, the last entry takes the version as its index
            // and the version is clamped to the count. For example 6 entries with version 9 gives
            // the last entry index 9 and version 6.
            if (recordVersion > i1) {
                midlets[i1 - 1].index = recordVersion;
                recordVersion = i1;
            }
            // With more than five entries and a version of five or less, the last entry is
            // dropped, e.g. 6 entries become 5.
            if (recordVersion <= 5 && i1 > 5) {
                MenuState abluemidlet[] = new MenuState[i1 - 1];
                for (int l1 = 0; l1 < i1 - 1; l1++)
                    abluemidlet[l1] = midlets[l1];

                midlets = abluemidlet;
            }
        }
        return true;
    }

    /**
     * Dialogs draw with activeLevel when it is set and fall back to textRenderer otherwise.
     */
    private int showPrompt(String s) {
        return Menu.showDialog(s, activeLevel != null ? activeLevel
                                                      : (TextRenderer) textRenderer, 4, 1, this);
    }

    private void runRequest(String s, Thread thread) throws Exception {
        Menu.showProgress(s, activeLevel != null ? activeLevel
                                                 : (TextRenderer) textRenderer, thread, this);
    }

    private void showMessage(String s) {
        Menu.showDialog(s,
                        activeLevel != null ? activeLevel : (TextRenderer) textRenderer,
                        4, 0, this);
    }

    private String fetchText(String s, int i1, int j1) {
        return Menu.inputText(s,
                              activeLevel != null ? activeLevel
                                                  : (TextRenderer) textRenderer,
                              this, i1, j1);
    }

    /**
     * Either stream may be null when a request failed early, so each one is checked and closed on
     * its own; a failed close is only printed.
     */
    private static void closeStreams(RecordStore recordstore) {
        if (recordstore != null && recordstore.input != null)
            try {
                recordstore.input.close();
            } catch (IOException ioexception1) {
                ioexception1.printStackTrace();
            }
        if (recordstore != null && recordstore.connection != null)
            try {
                ((Connection) recordstore.connection).close();
            } catch (IOException ioexception2) {
                ioexception2.printStackTrace();
            }
        System.gc();
    }

    /**
     * Registration is skipped once an activation code is stored; answer 2 on the prompt declines.
     * The loop retries until handleResponse reports it should stop.
     */
    private boolean checkRegistration() {
        if (!GameMIDlet.activationCode.equals(""))
            return true;
        if (showPrompt(messages[2]) == 2)
            return false;
        RecordStore recordstore = null;
        boolean flag = false;
        try {
            while (!flag) {
                recordstore = new RecordStore(3, new ByteArrayOutputStream());
                Thread thread = new Thread(recordstore);
                thread.start();
                runRequest(messages[8], thread);
                // Code 0 means success, which here leads on to entering an activation code.
                if (recordstore.code == 0) {
                    closeStreams(recordstore);
                    return activateCode();
                }
                flag = handleResponse(recordstore);
                closeStreams(recordstore);
                // A response may have stored a code during handleResponse, which counts as
                // registered.
                if (!GameMIDlet.activationCode.equals(""))
                    return true;
            }
        } catch (Exception exception) {
            showMessage("-7: " + messages[7]);
            closeStreams(recordstore);
            return false;
        }
        closeStreams(recordstore);
        return false;
    }

    private boolean activateCode() {
        GameMIDlet.enteredCode = fetchText(messages[5], 3, 8);
        if (!GameMIDlet.enteredCode.equals(""))
            return submitCode();
        else
            return false;
    }

    private boolean submitCode() {
        RecordStore recordstore = null;
        boolean flag = false;
        try {
            while (!flag) {
                // The entered code is written to the output before the request thread starts, so
                // it is part of the request.
                recordstore = new RecordStore(2, new ByteArrayOutputStream());
                Thread thread = new Thread(recordstore);
                recordstore.output.write(GameMIDlet.enteredCode.getBytes());
                thread.start();
                runRequest(messages[6], thread);
                if (recordstore.code == 0) {
                    // The code is stored and saved only when the request returns code 0.
                    GameMIDlet.activationCode = GameMIDlet.enteredCode;
                    GameMIDlet.saveSettings();
                    closeStreams(recordstore);
                    return true;
                }
                flag = handleResponse(recordstore);
                closeStreams(recordstore);
            }
        } catch (Exception exception) {
            showMessage("-7: " + messages[7]);
            closeStreams(recordstore);
            return false;
        }
        closeStreams(recordstore);
        return false;
    }

    private boolean requestRecord(byte b) {
        RecordStore recordstore = null;
        boolean flag = false;
        try {
            while (!flag) {
                recordstore = new RecordStore(0, new ByteArrayOutputStream());
                Thread thread = new Thread(recordstore);
                DataOutputStream dataoutputstream = new DataOutputStream(
                        recordstore.output);
                writeHeader(b, dataoutputstream);
                thread.start();
                runRequest(messages[6], thread);
                // The output is closed only after runRequest returns, so the request has finished
                // with it by then.
                dataoutputstream.close();
                if (recordstore.code == 0) {
                    boolean flag1 = readRecords(recordstore.input);
                    closeStreams(recordstore);
                    return flag1;
                }
                flag = handleResponse(recordstore);
                closeStreams(recordstore);
            }
        } catch (Exception exception) {
            showMessage("-7: " + messages[7]);
            closeStreams(recordstore);
            return false;
        }
        closeStreams(recordstore);
        return false;
    }

    // Returns true when the request loop should stop.
    private boolean handleResponse(RecordStore recordstore) throws Exception {
        switch (recordstore.code) {
            case 3:
                GameMIDlet.enteredCode = GameMIDlet.readString(recordstore.input).toUpperCase();
                int i1 = showPrompt(messages[11] + " " + GameMIDlet.enteredCode);
                if (i1 == 2) {
                    activateCode();
                    return true;
                }
                break;
            case 4:
                GameMIDlet.activationCode = GameMIDlet.readString(recordstore.input).toUpperCase();
                GameMIDlet.saveSettings();
                showMessage(messages[13] + " " + GameMIDlet.activationCode);
                return true;
            case 5:
                showMessage(messages[12]);
                GameMIDlet.enteredCode = "";
                return true;
            case 1:
                showMessage(messages[9]);
                return true;
            case 2:
                showMessage(messages[10]);
                activateCode();
                return true;
            case 7:
                // Code 7 clears and saves the stored activation code before asking whether to
                // enter a new one.
                GameMIDlet.activationCode = "";
                GameMIDlet.saveSettings();
                i1 = showPrompt(messages[1]);
                if (i1 == 1)
                    activateCode();
                return true;
            case 6:
                // A single byte after the status is shown as an error number.
                byte errorCode = (byte) recordstore.input.read();
                i1 = showPrompt(errorCode + ": " + messages[7] + ". " + messages[14]);
                if (i1 == 2)
                    return true;
                break;
            default:
                int j1 = showPrompt(messages[7] + ". " + messages[14]);
                if (j1 == 2)
                    return true;
                break;
        }
        return false;
    }

    private static void openUrl() throws Exception {
        try {
            // purchaseInfo holds a three-digit decimal number followed by hex digits; the number
            // is written as a short ahead of the decoded bytes.
            int i1 = Integer.parseInt(GameMIDlet.purchaseInfo.substring(0, 3));
            byte abyte0[] = hexToBytes(GameMIDlet.purchaseInfo.substring(3));
            ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
            DataOutputStream dataoutputstream = new DataOutputStream(
                    bytearrayoutputstream);
            dataoutputstream.writeShort(i1);
            dataoutputstream.write(abyte0);
            dataoutputstream.write(79);
            dataoutputstream.write(1);
            dataoutputstream.writeInt(1001);
            String s = GameMIDlet.encode(
                    GameMIDlet.encrypt(bytearrayoutputstream.toByteArray()), false);
            // After handing the URL to the platform the game loop and the MIDlet's active flag are
            // both stopped.
            midlet.platformRequest(GameMIDlet.getUrl(1) + "?dat=" + s);
            running = false;
            GameMIDlet.active = false;
        } catch (IOException ioexception) {
            ioexception.printStackTrace();
        }
    }

    private static byte[] hexToBytes(String s) {
        // Pairs of hex digits become one byte each; an odd trailing digit is ignored, e.g. "0aff1"
        // gives two bytes, 0x0a and 0xff.
        byte abyte0[] = new byte[s.length() / 2];
        for (int i1 = 0; i1 < abyte0.length; i1++)
            abyte0[i1] = (byte) Integer.parseInt(
                    s.substring(i1 * 2, i1 * 2 + 2), 16);

        return abyte0;
    }

    /**
     * A negative value selects the bounceOffset-based field in writeHeader.
     */
    public static int currentIndex = -1;

}
