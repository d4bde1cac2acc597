/*
 * Holds one fetched page as text for the canvas. The constructor makes the newest instance the one
 * that is painted. open() blocks its caller while load() reads the whole response. A failure keeps
 * the previous page and raises an error dialog. ImageFetcher also uses load() to get image bytes.
 */
package app.net;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class Browser {
    // The browser whose page the canvas shows on screen 14
    public static Browser view = null;

    public String url = "";
    public String page = "";
    public boolean active = false;

    public Browser(String url) {
        this.url = url;
        view = this;
    }

    // Loads url on the caller's thread
    public final void open() {
        try {
            // new String decodes with the platform's default encoding; on any exception page keeps
            // its old text.
            page = new String(load(url));
        }
        catch (Exception e) {
            Core.showDialog("Error", "Error while retrieving contents ", "", "Continue", 0);
        }
        max99.canv.repaint();
    }

    // Loads the url just set, in place of the page shown
    public final void navigate(int target, int state) {
        open();
    }

    /**
     * Reads one byte at a time until end of stream. The finally closes the stream, if it was
     * opened, and then the connection, on success and on failure alike.
     */
    static byte[] load(String url) throws Exception {
        HttpConnection connection = (HttpConnection) Connector.open(url);
        InputStream in = null;
        try {
            in = connection.openInputStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            int ch;
            while ((ch = in.read()) != -1) {
                bytes.write(ch);
            }

            return bytes.toByteArray();
        }
        finally {
            if (in != null) {
                in.close();
            }
            connection.close();
        }
    }
}
