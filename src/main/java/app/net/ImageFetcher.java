/*
 * Downloads the captcha image with Browser.load and decodes it. On success it sets captchaState to
 * 1 so the canvas draws the image, and it closes any dialog. A network or decoding failure leaves
 * the old image in place and shows an error.
 */
package app.net;

import javax.microedition.lcdui.Image;

public final class ImageFetcher {
    // The captcha image (target -5) once fetched
    public static Image captcha = null;

    private String url;

    public ImageFetcher(String url, String name, int target, int x) {
        this.url = url;
    }

    public final void fetch() {
        try {
            byte[] data = Browser.load(url);
            captcha = Image.createImage(data, 0, data.length);
            State.captchaState = 1;
            Core.closeDialog();
        }
        catch (Exception e) {
            Core.showDialog("Error", "Unable to load image", "", "Back", 0);
        }
    }
}
