/*
 * Starts the program once. It copies Config-n and Option-n from the JAD into State, shows the
 * canvas and measures it and its font, then creates the socket client, which delayedInit starts
 * later, and a timer that ticks every second. The Screen canvas keeps no state of its own: each
 * paint redraws the whole view from State, Core, Browser and ImageFetcher, and a key press only
 * dismisses a dialog.
 */
package app.net;

import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class max99 extends MIDlet {
    // The canvas that the threads and the timer repaint
    public static Canvas canv;

    private boolean started = false;

    @Override
    protected final void startApp() {
        // The platform calls startApp again after a pause; returning here keeps a second client
        // and timer from being made.
        if (started) {
            return;
        }
        started = true;

        for (int i = 0; i < State.config.length; i++) {
            String value = getAppProperty("Config-" + i);
            if (value != null) {
                State.config[i] = value;
            }
        }
        for (int i = 0; i < State.options.length; i++) {
            String value = getAppProperty("Option-" + i);
            if (value != null) {
                // A non-numeric option throws NumberFormatException out of startApp.
                State.options[i] = Integer.parseInt(value.trim());
            }
        }
        // Null when the JAD has no Lookup-URL.
        State.serverLookupUrl = getAppProperty("Lookup-URL");

        // The canvas must exist before the client and the timer, because State and Core repaint
        // max99.canv and would fail while it is null.
        canv = new Screen();
        Display.getDisplay(this).setCurrent(canv);
        State.font = Font.getDefaultFont();
        State.canvasWidth = canv.getWidth();
        State.canvasHeight = canv.getHeight();
        State.lineHeight = State.font.getHeight();

        Core.client = new SocketClient();
        // The first tick comes after one second, then one every second.
        new Timer().schedule(new TickTask(), 1000, 1000);
    }

    @Override
    protected final void pauseApp() {
    }

    @Override
    protected final void destroyApp(boolean unconditional) {
    }

    // Paints the screen, the dialog and the notice kept in State and Core
    static final class Screen extends Canvas {
        @Override
        protected final void paint(Graphics g) {
            int width = getWidth();
            int height = getHeight();
            int line = State.lineHeight;
            g.setColor(0xFFFFFF);
            g.fillRect(0, 0, width, height);
            g.setColor(0x000000);
            g.setFont(State.font);

            // Screen 5 shows the status line and records its pixel width in State for the
            // scrolling.
            if (State.getScreen() == 5) {
                State.marqueeWidth = State.font.stringWidth(State.marqueeText);
                g.drawString(State.marqueeText, 2, 2, Graphics.TOP | Graphics.LEFT);
            }
            else if (State.getScreen() == 14 && Core.tab < State.tabs.size()) {
                g.drawString((String) State.tabs.elementAt(Core.tab), 2, 2, Graphics.TOP | Graphics.LEFT);
                if (Browser.view != null && Browser.view.active) {
                    // One page line per text line, starting one line below the tab name; lines
                    // past the bottom are drawn off the canvas.
                    String[] lines = Core.split(Browser.view.page, '\n');
                    for (int i = 0; i < lines.length; i++) {
                        g.drawString(lines[i], 2, 2 + (i + 1) * line, Graphics.TOP | Graphics.LEFT);
                    }
                }
            }

            if (State.captchaState == 1 && ImageFetcher.captcha != null) {
                g.drawImage(ImageFetcher.captcha, width / 2, 4 * line, Graphics.TOP | Graphics.HCENTER);
            }

            // The notice sits on the last text line, where a dialog's soft key labels are drawn
            // over it.
            if (State.notice.length() > 0) {
                g.drawString(State.notice, 2, height - line, Graphics.TOP | Graphics.LEFT);
            }

            String[] dialog = Core.dialog;
            // Drawn last so that it covers everything else: a grey box 4 lines high centred on the
            // canvas, with the title and text on its first two lines and the soft key labels in
            // the bottom corners.
            if (dialog != null) {
                g.setColor(0xDDDDDD);
                g.fillRect(5, height / 2 - 2 * line, width - 10, 4 * line);
                g.setColor(0x000000);
                g.drawRect(5, height / 2 - 2 * line, width - 10, 4 * line);
                g.drawString(dialog[0], 9, height / 2 - 2 * line, Graphics.TOP | Graphics.LEFT);
                g.drawString(dialog[1], 9, height / 2 - line, Graphics.TOP | Graphics.LEFT);
                g.drawString(dialog[2], 2, height - line, Graphics.TOP | Graphics.LEFT);
                g.drawString(dialog[3], width - 2, height - line, Graphics.TOP | Graphics.RIGHT);
                if (State.progress != 0) {
                    // The progress bar is progress pixels wide, starting at x 13 below the text.
                    g.fillRect(13, height / 2 + 5, State.progress, line);
                }
            }
        }

        // A key press closes the dialog
        @Override
        protected final void keyPressed(int keyCode) {
            if (Core.dialog != null) {
                Core.closeDialog();
            }
        }
    }
}
