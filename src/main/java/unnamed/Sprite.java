/*
 * Represents one game object with a grid position, an image type and an animation frame, drawn
 * with images and offsets from GameResources. Objects come from a static ring pool of 50 that
 * obtain creates on its first call; obtain hands them out from poolHead and release puts them back
 * at poolTail. type plus frame forms the image index, and every change to either goes through
 * updateFrame so the cached draw offsets always match the image. draw converts grid coordinates
 * through GameScreen.colToScreenX and rowToScreenY, but while visible is false it draws through
 * drawDisabled, which treats x and y as pixel coordinates.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite {
    public int x;
    public int y;
    public int type;
    public boolean visible;
    public boolean active;
    public boolean hitFlag = false;
    public int state;
    public boolean chasing = false;
    public int phase;
    public long startTime;

    /**
     * Moves the blink timing reference used by draw forward by delta milliseconds.
     */
    public final void addTime(long delta) {
        this.startTime += delta;
    }

    public final void resetTime() {
        this.startTime = System.currentTimeMillis();
    }

    private int frame = 0;
    private int drawOffsetX;
    private int drawOffsetY;
    private int velocityX;
    private int velocityY;

    private static Sprite[] pool;
    public static int poolHead;
    public static int poolTail;
    private static boolean poolReady = true;

    /**
     * The pool starts with head 0 and tail 49, and obtain returns null once head reaches tail, so
     * 49 calls succeed before any release; each release writes at tail and advances it, allowing
     * one more call.
     */
    public static Sprite obtain() {
        int POOL_SIZE = 50;
        if (poolReady) {
            pool = new Sprite[POOL_SIZE];
            poolHead = 0;
            poolTail = POOL_SIZE - 1;
            for (int i = 0; i < POOL_SIZE; i++) {
                pool[i] = new Sprite();
            }
            poolReady = false;
        }
        if (poolHead == poolTail) {
            return null;
        }
        Sprite s = pool[poolHead];
        poolHead = (poolHead + 1) % POOL_SIZE;
        return s;
    }

    public final void release() {
        int POOL_SIZE = 50;
        pool[poolTail] = this;
        poolTail = (poolTail + 1) % POOL_SIZE;
    }

    /**
     * Resets state to -1 and the two flags, then recomputes the draw offsets for the new image
     * index.
     */
    public final void init(int x, int y, int type, int frame) {
        this.x = x;
        this.y = y;
        this.type = type;
        this.frame = frame;
        this.visible = true;
        this.active = true;
        this.state = -1;
        this.hitFlag = false;
        this.chasing = false;
        this.updateFrame();
    }

    public final void setType(int type) {
        this.type = type;
        this.frame = 0;
        this.updateFrame();
    }

    /**
     * index is an absolute image index: type 11 with index 13 gives frame 2.
     */
    public final void setFrameFromIndex(int index) {
        this.frame = index - this.type;
        this.updateFrame();
    }

    private void updateFrame() {
        int spriteType = this.type + this.frame;
        this.drawOffsetX = GameResources.getOffsetX(spriteType);
        this.drawOffsetY = GameResources.getOffsetY(spriteType);
    }

    public final void nextFrame() {
        this.frame++;
        this.updateFrame();
    }

    public final void prevFrame() {
        this.frame--;
        this.updateFrame();
    }

    public final boolean isGuard() {
        return this.type == 15;
    }

    /**
     * Kind 16 counts as solid and as a ladder as well.
     */
    public static boolean isSolid(int kind) {
        return kind == 1 || kind == 2 || kind == 16;
    }

    public static boolean isLadder(int kind) {
        return kind == 7 || kind == 16;
    }

    public final boolean isPrisoner() {
        return this.type == 26;
    }

    public final boolean isPerson() {
        return this.isPrisoner() || this.isGuard();
    }

    public final boolean isTypeSix() {
        return this.type == 6;
    }

    public final boolean isTypeSixtyEight() {
        return this.type == 68;
    }

    /**
     * True for types 8 to 10 and 23 to 25.
     */
    public final boolean isPlate() {
        return this.type >= 8 && this.type <= 10 || this.type >= 23 && this.type <= 25;
    }

    public final boolean isExplosion() {
        return this.type == 70;
    }

    public final boolean isLink() {
        return this.type >= 11 && this.type <= 13;
    }

    public final boolean isTypeSixtyFive() {
        return this.type == 65;
    }

    /**
     * Maps link types 11, 12 and 13 to 0, 1 and 2.
     */
    public final int getLinkIndex() {
        return this.type - 11;
    }

    public final void clearState() {
        this.state = -1;
    }

    public final void draw(Graphics g) {
        if (!this.visible) {
            this.drawDisabled(g);
            return;
        }
        int spriteType = this.type + this.frame;
        Image img;
        // When type plus frame is 26 or 15, the image swaps to 96 or 97 during the second half of
        // each second since startTime: 1700 ms elapsed gives 700, which is over 500, so the
        // alternate image is drawn.
        if (spriteType == 26 && (System.currentTimeMillis() - this.startTime) % 1000L > 500L) {
            img = GameResources.getImage(96, 0);
        } else if (spriteType == 15 && (System.currentTimeMillis() - this.startTime) % 1000L > 500L) {
            img = GameResources.getImage(97, 0);
        } else {
            img = GameResources.getImage(this.type, this.frame);
        }
        // The grid position is the sprite's bottom-left corner.
        g.drawImage(img, GameScreen.colToScreenX(this.x) + this.drawOffsetX, GameScreen.rowToScreenY(this.y) + this.drawOffsetY, Graphics.BOTTOM | Graphics.LEFT);
    }

    /**
     * Same placement as draw, but 16 pixels higher, with no blink or visibility check.
     */
    public final void drawOffset(Graphics g) {
        Image img = GameResources.getImage(this.type, this.frame);
        g.drawImage(img, GameScreen.colToScreenX(this.x) + this.drawOffsetX, GameScreen.rowToScreenY(this.y) + this.drawOffsetY - 16, Graphics.BOTTOM | Graphics.LEFT);
    }

    /**
     * Both branches draw one pixel right of and 16 pixels above the normal spot.
     */
    public final void drawSpecial(Graphics g) {
        Image img = GameResources.getImage(this.type, this.frame);
        if (this.state == 2) {
            g.drawImage(img, GameScreen.colToScreenX(this.x) + this.drawOffsetX + 1, GameScreen.rowToScreenY(this.y) + this.drawOffsetY - 16, Graphics.BOTTOM | Graphics.LEFT);
        } else {
            g.drawImage(img, GameScreen.colToScreenX(this.x) + this.drawOffsetX + 1, GameScreen.rowToScreenY(this.y) + this.drawOffsetY - 16, Graphics.BOTTOM | Graphics.LEFT);
        }
    }

    /**
     * Uses the pixel conversions instead of the grid ones, with the same bottom-left anchor.
     */
    public final void drawDisabled(Graphics g) {
        Image img = GameResources.getImage(this.type, this.frame);
        g.drawImage(img, GameScreen.pixelToScreenX(this.x) + this.drawOffsetX, GameScreen.pixelToScreenY(this.y) + this.drawOffsetY, Graphics.BOTTOM | Graphics.LEFT);
    }

    private void move(int dx, int dy) {
        this.x += dx;
        this.y += dy;
    }

    /**
     * Adds the stored velocity to the position once per call; the velocity is kept until
     * setVelocity changes it.
     */
    public final void applyVelocity() {
        this.move(this.velocityX, this.velocityY);
    }

    public final void setVelocity(int vx, int vy) {
        this.velocityX = vx;
        this.velocityY = vy;
    }
}
