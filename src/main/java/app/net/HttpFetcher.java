/*
 * Runs one HTTP request or browser action on its own thread, and the type code given to the
 * constructor chooses which. Type 1 never touches the network. It finds or creates a tab for the
 * name and passes the URL to one Browser instance that all fetchers share. Every other type opens
 * an HTTP connection, reads the body into a string and acts on it by type: it stores or replaces
 * the server address in State.config[7] and [8], parses a captcha reply, or sends a packet through
 * Core.client. Any failure on that path shows one generic error dialog, and the finally block
 * closes the streams.
 */
package app.net;

import java.io.DataInputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class HttpFetcher extends Thread {
    private DataInputStream in;
    private String url = "";
    private int type = 0;
    /**
     * Shared by all fetchers and counted up for each unnamed browser request, so the first unnamed
     * tab is labelled [Browser1] and the next [Browser2].
     */
    private static byte browserCount = 0;
    /**
     * Created on the first type 1 run and reused afterwards, so later runs only swap its url and
     * navigate.
     */
    public static Browser browser = null;
    private String name = "";

    public HttpFetcher(String url, int type, String name) {
        this.url = url;
        this.type = type;
        this.name = name;
    }

    @Override
    public final void run() {
        if (type == 1) {
            // The previous screen is not overwritten while already on screen 14, so repeated opens
            // from there keep the screen recorded before it.
            if (app.net.State.getScreen() != 14) {
                app.net.State.previousScreen = app.net.State.getScreen();
            }
            String guid = name;
            if (guid.equals("")) {
                browserCount++;
                guid = "[Browser" + browserCount + "]";
            }

            // An existing tab with this label is searched for first; only on -1 is the second
            // overload called with 9 and 0, and whichever index results is selected.
            int tab = Core.tabIndex(guid, app.net.State.tabs, 9);
            if (tab == -1) {
                tab = Core.tabIndex(guid, 9, 0);
            }

            Core.selectTab(tab, 1);

            app.net.State.browserOpen = true;

            if (browser == null) {
                browser = new Browser(url);
                browser.open();
                Browser.view.active = true;
            }
            else {
                Browser.view.active = true;
                browser.url = url;
                // The url must be set before navigate is called, since navigate runs on the
                // existing browser with the saved browserState.
                browser.navigate(-2, app.net.State.browserState);
            }

            return;
        }

        HttpConnection connection = null;

        try {
            connection = (HttpConnection) Connector.open(url);
            connection.setRequestProperty("Accept-Charset",
                                          "UTF-8;q=0.7,*;q=0.7");
            connection.openOutputStream().close();

            in = connection.openDataInputStream();
            String response = "";

            int ch;
            if (type == 2) {
                // Type 2 reads and drops at most 80 bytes, then returns without using the data.
                for (int i = 0; i < 80; i++) {
                    ch = in.read();
                }

                return;
            }

            if (type == 30) {
                while ((ch = in.read()) != -1) {
                    response = response + (char) ch;
                }

                Core.showDialog("debug", response, "Back", "", 0);
                Core.client.send(MsgBuilder.msg190(response, "7o7o7o"));

                return;
            }

            // The remaining types read the whole body one byte at a time, each byte becoming one
            // char, until read returns -1 at end of stream.
            while ((ch = in.read()) != -1) {
                response = response + (char) ch;
            }

            if (type == 3) {
                Core.client.send(MsgBuilder.cat10Msg31(""));
                max99.canv.repaint();
                return;
            }
            else if (type == 4) {
                // The reply is split on '*' and the fields are used by position. For
                // "valid*u*s*k", s becomes captchaSession, k becomes captchaKey and u is the image
                // URL given to ImageFetcher.
                String[] params = Core.split(response, '*');
                // Any other first field sets progress to 0, which stops the bar that TickTask
                // animates, and then returns without reading the later fields.
                if (!params[0].equals("valid")) {
                    app.net.State.captchaState = 0;
                    app.net.State.progress = 0;
                    max99.canv.repaint();

                    return;
                }

                app.net.State.captchaKey = params[3];
                app.net.State.captchaSession = params[2];

                Core.showDialog("info", "Fetching captcha..", "Back", "", 1);

                ImageFetcher imageFetcher = new ImageFetcher(params[1], "", -5, 0);
                imageFetcher.fetch();
                return;
            }
            else if (type == 5) {
                // The error dialog appears only when the body contains "try again". The screen
                // change and the clearing of config[58] happen either way.
                if (Core.indexOf(response, "try again") >= 0) {
                    Core.showDialog("Error", response, "Back", "", 0);
                }

                app.net.State.setScreen(6);
                app.net.State.config[58] = "";
                max99.canv.repaint();
                return;
            }
            else if (type == 0) {
                app.net.State.config[7] = Core.between(response, "<ip>", "</ip>");
                app.net.State.config[8] = Core.between(response, "<port>", "</port>");

                max99.canv.repaint();
                return;
            }
            else if (type == 10) {
                String ip = Core.between(response, "<ip>", "</ip>");
                String port = Core.between(response, "<port>", "</port>");

                // SocketClient starts this type after both of its connection attempts fail. An
                // address identical to the stored one is therefore reported instead of being
                // retried.
                if ( (ip.compareTo(app.net.State.config[7]) == 0) &
                    (port.compareTo(app.net.State.config[8]) == 0)) {
                    Core.showDialog("Error",
                        "Unable to connect to server, try again after some time",
                        "Back", "", 0);
                }
                else {
                    app.net.State.config[7] = ip;
                    app.net.State.config[8] = port;

                    max99.canv.repaint();

                    try {
                        Core.client = null;
                        // The replacement client is put in mode 1 before start, so its run sends
                        // the login packet once it connects.
                        Core.client = new SocketClient();
                        Core.client.mode = 1;
                        Core.client.start();
                    }
                    catch (Exception ex4) {
                        Core.showDialog("Error", ex4.getMessage(), "Back", "", 0);
                    }

                    // The new address is saved to store slots 9 and 10, the same slots
                    // SocketClient writes for its fallback server.
                    app.net.State.store.open();
                    app.net.State.store.put(app.net.State.config[7], 9);
                    app.net.State.store.put(app.net.State.config[8], 10);
                    app.net.State.store.save();
                }
                return;
            }
        }
        catch (Exception e) {
            Core.showDialog("Error", "Error while retrieving contents ", "", "Continue", 0);
        }
        finally {
            // Errors while closing are ignored so they cannot replace the dialog already shown.
            try {
                if (in != null) {
                    in.close();
                }

                connection.close();
            }
            catch (Exception ex) {
            }
        }
    }
}
