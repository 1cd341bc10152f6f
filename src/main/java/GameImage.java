/*
 * Wraps one LCDUI image that can be loaded, replaced or dropped; while it is empty both sizes read
 * 0, so callers can size a draw without checking for null.
 */
import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * An image slot. A path that does not load leaves image null, and a null image draws nothing.
 */
public final class GameImage {

    Image image;

    public final void load(String path) {
        try {
            image = Image.createImage(path);
        } catch (IOException e) {
            image = null;
        }
    }

    public final void release() {
        image = null;
    }

    public final int getWidth() {
        return image == null ? 0 : image.getWidth();
    }

    public final int getHeight() {
        return image == null ? 0 : image.getHeight();
    }
}
