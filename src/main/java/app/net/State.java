/*
 * Holds the program's shared static state, which the MIDlet, the network threads, the timer and
 * the canvas all read and write without locking. config starts as 61 empty strings, so a slot the
 * JAD does not set reads as "" and never as null. setScreen repaints, so it needs max99.canv to be
 * set first.
 */
package app.net;

import java.util.Vector;

import javax.microedition.lcdui.Font;

public final class State {
    public static String[] config = new String[61];
    public static int[] options = new int[7];
    public static Store store = new Store();

    private static int screen = 0;
    public static int previousScreen = 0;

    public static Vector tabs = new Vector();
    public static boolean browserOpen = false;
    public static int browserState = 0;

    public static int captchaState = 0;
    public static String captchaKey = "";
    public static String captchaSession = "";

    public static int progress = 0;
    public static String serverLookupUrl = "";
    public static boolean connected = false;
    public static String notice = "";

    public static boolean shortTimerDone = false;
    public static long longTimerStart = -1;
    public static boolean longTimerDone = false;

    public static int marqueeWidth = 0;
    public static int marqueeHold = 0;
    public static int marqueeSteps = 0;
    public static String marqueeText = "";
    public static String marqueeFullText = "";

    public static int canvasWidth = 0;
    public static int canvasHeight = 0;
    public static int lineHeight = 0;
    public static Font font;

    static {
        for (int i = 0; i < config.length; i++) {
            config[i] = "";
        }
    }

    public static int getScreen() {
        return screen;
    }

    public static void setScreen(int screen) {
        State.screen = screen;
        max99.canv.repaint();
    }

    // Called by TickTask at tick 2: the saved server address, then the connection
    public static void delayedInit() throws Exception {
        store.open();
        // A saved address in store slots 9 and 10 (host, then port) overrides Config-7 and
        // Config-8 from the JAD; an empty slot 9 keeps the JAD's address.
        if (store.get(9).length() > 0) {
            config[7] = store.get(9);
            config[8] = store.get(10);
        }

        // If opening the record store throws, the client is never started.
        Core.client.start();
    }
}
