/*
 * Stand-in for MicroEmulator 2.0.4's Sprite, placed before microemu-midp on the classpath of the
 * tests and of the README's run, and kept out of the MIDlet JAR. MicroEmulator's own Sprite reads a
 * frame's pixels at frameWidth * (frame % rows), so pixel-level collisions throw on every frame but
 * the first of a horizontal strip. This one holds only the members the game calls, with frames laid
 * out left to right, then top to bottom.
 */
package javax.microedition.lcdui.game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Sprite extends Layer {

    private Image image;
    private int frame;
    private int frameCount;
    private int collisionX;
    private int collisionY;
    private int collisionWidth;
    private int collisionHeight;

    public Sprite(Image image) {
        this(image, image.getWidth(), image.getHeight());
    }

    public Sprite(Image image, int frameWidth, int frameHeight) {
        super(0, 0, frameWidth, frameHeight, true);
        setImage(image, frameWidth, frameHeight);
    }

    /** Fewer frames than before reset the current frame to 0; the collision area becomes the frame. */
    public void setImage(Image image, int frameWidth, int frameHeight) {
        int count = (image.getWidth() / frameWidth) * (image.getHeight() / frameHeight);
        if (count < frameCount) {
            frame = 0;
        }
        this.image = image;
        frameCount = count;
        setSize(frameWidth, frameHeight);
        defineCollisionRectangle(0, 0, frameWidth, frameHeight);
    }

    public void nextFrame() {
        frame = (frame + 1) % frameCount;
    }

    public void setFrame(int frame) {
        this.frame = frame;
    }

    public final int getFrame() {
        return frame;
    }

    public int getFrameSequenceLength() {
        return frameCount;
    }

    public void defineCollisionRectangle(int x, int y, int width, int height) {
        collisionX = x;
        collisionY = y;
        collisionWidth = width;
        collisionHeight = height;
    }

    /** With pixelLevel, only where both current frames have an opaque pixel. */
    public final boolean collidesWith(Sprite other, boolean pixelLevel) {
        if (!isVisible() || !other.isVisible()) {
            return false;
        }
        int left = Math.max(areaLeft(), other.areaLeft());
        int top = Math.max(areaTop(), other.areaTop());
        int right = Math.min(areaRight(), other.areaRight());
        int bottom = Math.min(areaBottom(), other.areaBottom());
        if (left >= right || top >= bottom) {
            return false;
        }
        if (!pixelLevel) {
            return true;
        }
        int[] mine = pixels(left, top, right - left, bottom - top);
        int[] theirs = other.pixels(left, top, right - left, bottom - top);
        for (int i = 0; i < mine.length; i++) {
            if ((mine[i] >>> 24) != 0 && (theirs[i] >>> 24) != 0) {
                return true;
            }
        }
        return false;
    }

    public final void paint(Graphics g) {
        if (isVisible()) {
            g.drawRegion(image, frameX(), frameY(), getWidth(), getHeight(), 0, getX(), getY(),
                    Graphics.TOP | Graphics.LEFT);
        }
    }

    private int frameX() {
        return frame % (image.getWidth() / getWidth()) * getWidth();
    }

    private int frameY() {
        return frame / (image.getWidth() / getWidth()) * getHeight();
    }

    // The collision area in screen coordinates, kept inside the frame.
    private int areaLeft() {
        return getX() + Math.max(collisionX, 0);
    }

    private int areaTop() {
        return getY() + Math.max(collisionY, 0);
    }

    private int areaRight() {
        return getX() + Math.min(collisionX + collisionWidth, getWidth());
    }

    private int areaBottom() {
        return getY() + Math.min(collisionY + collisionHeight, getHeight());
    }

    // ARGB of the current frame over a screen rectangle.
    private int[] pixels(int x, int y, int width, int height) {
        int[] argb = new int[width * height];
        image.getRGB(argb, 0, width, frameX() + x - getX(), frameY() + y - getY(), width, height);
        return argb;
    }
}
