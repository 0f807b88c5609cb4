/*
 * Shows the game on a fixed 176x208 full-screen canvas centred on the device display and routes
 * painting and key input to the active game screen. paint clears the whole display when the static
 * repaint flag is set, then clips and translates to the game area and draws one of three things:
 * the load meter while overlayActive is true, the current GameController if one is set, or
 * GameScreen.render otherwise. keyPressed turns a key into a command code held in command and
 * passes it to the current controller; keyReleased puts it back to -1.
 */
package unnamed;

import com.nokia.mid.ui.FullCanvas;

import game.ShuraMidlet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameScreen2 extends FullCanvas {
    /**
     * Shared by every instance; while null, paint falls back to GameScreen.render and key codes
     * are stored but not forwarded.
     */
    private static GameController currentScreen = null;
    /**
     * Holds the code set by keyPressed; -1 means no key is held, because keyReleased and
     * resetCommand both restore it.
     */
    public int command = -1;
    public boolean overlayActive = false;
    public static int leftSoftKey;
    public static int rightSoftKey;
    private int offsetX;
    private int offsetY;
    private ShuraMidlet midlet = null;
    /**
     * Set by the constructor and requestRepaint, and cleared by paint after one full clear, so the
     * area outside the game rectangle is wiped only on request.
     */
    private static boolean needsFullRepaint = false;

    // Nokia soft key codes
    private static void initSoftKeys() {
        leftSoftKey = -6;
        rightSoftKey = -7;
    }

    public static GameController getCurrentScreen() {
        return currentScreen;
    }

    public static void setCurrentScreen(GameController screen) {
        currentScreen = screen;
    }

    /**
     * Overrides the device height with the fixed game height; the constructor still reads the real
     * size through super.getHeight().
     */
    public final int getHeight() {
        return 208;
    }

    public final int getWidth() {
        return 176;
    }

    public final void fillBackground(Graphics g, int color) {
        g.setColor(color);
        g.fillRect(0, 0, this.getWidth(), this.getHeight());
    }

    /**
     * Runs before the clip is set, so it paints past the game area; device width plus 50 and a
     * height of 480 cover the full display.
     */
    private void clearScreen(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, super.getWidth() + 50, 480);
    }

    private void applyOffset(Graphics g) {
        // The clip is set in device coordinates before translating, so later drawing at (0,0)
        // lands at the offset and cannot spill outside the game rectangle.
        g.setClip(offsetX, offsetY, this.getWidth(), this.getHeight());
        g.translate(offsetX, offsetY);
    }

    public GameScreen2(ShuraMidlet midlet) {
        int deviceW = super.getWidth();
        int deviceH = super.getHeight();
        int gameH = this.getHeight();
        int gameW = this.getWidth();
        // A 240x320 display gives dx = 120 - 88 = 32 and dy = 160 - 104 = 56.
        int dx = deviceW / 2 - gameW / 2;
        int dy = deviceH / 2 - gameH / 2;
        // A display more than 4 pixels too small snaps to 0: a width of 128 gives 0 instead of
        // -24, while a width of 174 keeps -1.
        if (deviceW + 4 < gameW) {
            dx = 0;
        }
        if (deviceH + 4 < gameH) {
            dy = 0;
        }
        this.offsetX = dx;
        this.offsetY = dy;
        this.midlet = midlet;
        needsFullRepaint = true;
        initSoftKeys();
    }

    public static void requestRepaint() {
        needsFullRepaint = true;
    }

    public final void paint(Graphics g) {
        if (needsFullRepaint) {
            this.clearScreen(g);
            needsFullRepaint = false;
        }
        // Exceptions raised while drawing are printed and dropped, so a failing frame does not
        // escape paint.
        try {
            this.applyOffset(g);
            // The load meter takes priority over both the controller and the default render.
            if (this.overlayActive) {
                int progress = GameResources.getLoadProgress();
                int total = GameResources.getImageCount();
                GameScreen.drawMeterBar(g, progress, total);
            } else if (currentScreen != null) {
                currentScreen.paint(g);
            } else {
                GameScreen.render(g);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void resetCommand() {
        this.command = -1;
    }

    public final void keyPressed(int k) {
        boolean unmapped = false;
        if (k == leftSoftKey) {
            this.command = 12;
        } else if (k == rightSoftKey) {
            this.command = 13;
        } else {
            // Codes from game actions: right 0, up 1, left 2, down 3, fire 4.
            switch (this.getGameAction(k)) {
                case Canvas.RIGHT:
                    this.command = 0;
                    break;
                case Canvas.UP:
                    this.command = 1;
                    break;
                case Canvas.DOWN:
                    this.command = 3;
                    break;
                case Canvas.FIRE:
                    this.command = 4;
                    break;
                case Canvas.LEFT:
                    this.command = 2;
                    break;
                default:
                    unmapped = true;
            }
        }
        // The digit fallback repeats those codes (2 up, 4 left, 6 right, 8 down, 5 fire) and adds
        // 1, 3, 7, star and pound; any other key leaves command as it was.
        if (unmapped) {
            switch (k) {
                case Canvas.KEY_NUM1:
                    this.command = 10;
                    break;
                case Canvas.KEY_NUM2:
                    this.command = 1;
                    break;
                case Canvas.KEY_NUM3:
                    this.command = 11;
                    break;
                case Canvas.KEY_NUM4:
                    this.command = 2;
                    break;
                case Canvas.KEY_NUM5:
                    this.command = 4;
                    break;
                case Canvas.KEY_NUM6:
                    this.command = 0;
                    break;
                case Canvas.KEY_NUM7:
                    this.command = 9;
                    break;
                case Canvas.KEY_NUM8:
                    this.command = 3;
                    break;
                case Canvas.KEY_STAR:
                    this.command = 14;
                    break;
                case Canvas.KEY_POUND:
                    this.command = 15;
            }
        }
        // The controller is called on every press, even when the key produced no new code.
        if (currentScreen != null) {
            currentScreen.handleKey(this.command);
        }
    }

    public final void keyReleased(int k) {
        // Any release clears the command, whichever key it was.
        this.command = -1;
    }

    public final void hideNotify() {
        midlet.pauseApp();
    }
}
