/*
 * Keeps the dialog, tab and notice state that the canvas paints, and turns each received packet
 * into screen state. handleMessage joins the packet's values, marks the client connected, moves
 * from the login screens to screen 5 and puts the text in the status line and the notice.
 * showDialog and closeDialog set the progress bar. Every change ends in a repaint of max99.canv,
 * so none of these may run before startApp has set it.
 */
package app.net;

import java.util.Vector;

public final class Core {
    public static SocketClient client;
    public static String clientInfo = "";
    public static long noticeTime = -1;
    public static long shortTimerStart = -1;

    // title, text, left and right soft key labels; null while no dialog is shown
    public static String[] dialog = null;
    public static int tab = 0;

    public static void showDialog(String title, String text, String leftLabel,
                                  String rightLabel, int type) {
        dialog = new String[] { title, text, leftLabel, rightLabel };
        // Type 1 starts the progress bar at 1 pixel wide; any other type hides it.
        State.progress = type == 1 ? 1 : 0;
        max99.canv.repaint();
    }

    public static void closeDialog() {
        dialog = null;
        State.progress = 0;
        max99.canv.repaint();
    }

    // A packet as SocketClient reads it: 0x99, code, 0, category, 1, 2, then per value
    // 0, 0, index, 0, length high byte, low byte and the text
    public static void handleMessage(String message) {
        int code = message.charAt(1);
        int category = message.charAt(3);

        StringBuffer text = new StringBuffer();
        int pos = 6;
        // Each value needs its 6 byte header. With one value "ok 100: friend" the message is 26
        // chars long: the length bytes at 10 and 11 are 0 and 14, so the text runs from 12 to 26,
        // and the next check, 26 + 6 > 26, ends the loop; several values are joined with single
        // spaces.
        while (pos + 6 <= message.length()) {
            int length = message.charAt(pos + 4) * 256 + message.charAt(pos + 5);
            pos += 6;
            if (text.length() > 0) {
                text.append(' ');
            }
            text.append(message.substring(pos, pos + length));
            pos += length;
        }
        System.out.println("Received code " + code + ", category " + category + ": " + text);

        State.connected = true;
        // Only the login dialog is closed here; any other dialog stays up.
        if (dialog != null && dialog[1].equals("Logging in...")) {
            closeDialog();
        }

        int screen = State.getScreen();
        if (screen == 0 || screen == 2 || screen == 3 || screen == 4) {
            State.setScreen(5);
        }

        State.marqueeFullText = text.toString();
        State.marqueeText = State.marqueeFullText;
        State.notice = State.marqueeFullText;
        noticeTime = System.currentTimeMillis();
        max99.canv.repaint();
    }

    /**
     * Unlike String.split, keeps empty and trailing parts: "a,,b," gives a, an empty part, b and
     * an empty part, and "" gives one empty part.
     */
    public static String[] split(String text, char separator) {
        Vector parts = new Vector();
        int start = 0;
        int end;
        while ((end = text.indexOf(separator, start)) != -1) {
            parts.addElement(text.substring(start, end));
            start = end + 1;
        }
        parts.addElement(text.substring(start));

        String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }

    public static int indexOf(String text, String part) {
        return text.indexOf(part);
    }

    /**
     * Only the first occurrence of open counts. "<port>20999</port>" with those two tags gives
     * 20999, and a missing tag on either side gives "".
     */
    public static String between(String text, String open, String close) {
        int start = text.indexOf(open);
        if (start == -1) {
            return "";
        }
        start += open.length();

        int end = text.indexOf(close, start);
        return end == -1 ? "" : text.substring(start, end);
    }

    public static String shorten(String text, int max) {
        return text.length() > max ? text.substring(0, max) : text;
    }

    // The open tab of that name, -1 when there is none
    public static int tabIndex(String name, Vector tabs, int kind) {
        return tabs.indexOf(name);
    }

    // Opens a tab of that name and gives its index
    public static int tabIndex(String name, int kind, int flags) {
        // Always appends, so a name already present gets a second entry and the new, last index.
        State.tabs.addElement(name);
        return State.tabs.size() - 1;
    }

    public static void selectTab(int index, int show) {
        tab = index;
        State.setScreen(14);
    }
}
