/*
 * Drives the shell around the game. A background thread shows a first splash (state 3), then a
 * second image (state 4) while resources load, then opens the main menu. After that, key presses
 * move through the menu (state 0) and help pages (state 1) to start, resume or quit the game.
 * paint draws whichever state is current. Every menu change goes through setMenu, which resets the
 * selection and repaints. The sound choice and saved level live in a ScoreStore and are written
 * back when they change.
 */
package unnamed;

import game.ShuraMidlet;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameController implements Runnable {
    /**
     * Static, so shared between instances. It starts true and takes the stored setting once
     * ScoreStore loads.
     */
    private static boolean musicOn = true;
    private GameScreen2 canvas;
    private GameScreen gameScreen;
    private boolean paused;
    private int state;
    private String[] helpText;
    private String[] menuItems;
    private int selectedIndex;
    private ShuraMidlet midlet;
    private ScoreStore settings;
    private boolean running;
    private long lastTickTime;
    /**
     * 0 for the main and pause menus, 2 for help pages. It selects which key handler acts.
     */
    private int menuType;
    private Thread thread;
    /**
     * Current help page, 0 or 1, read by loadStage.
     */
    private int stage;

    public GameController(ShuraMidlet midlet, GameScreen2 canvas) {
        this.gameScreen = null;
        this.paused = false;
        this.state = 3;
        this.helpText = null;
        this.selectedIndex = 0;
        this.midlet = null;
        this.canvas = null;
        this.thread = null;
        this.running = true;
        this.canvas = canvas;
        GameScreen2.setCurrentScreen(this);
        GameResources.getInstance().loadMenuImages();

        // If the store cannot be opened, settings stays null and sound keeps its default.
        try {
            this.settings = new ScoreStore();
            musicOn = this.settings.soundEnabled;
        } catch (Exception ignored) {
        }

        if (musicOn) {
            GameResources.getInstance().playMusic();
        }
        this.thread = new Thread(this);
        this.thread.start();
        this.midlet = midlet;
    }

    /**
     * Fixed layout size used for all menu drawing, not read from the canvas.
     */
    private static int screenWidth() {
        return 176;
    }
    
    private static int screenHeight() {
        return 208;
    }

    public final void paint(Graphics g) {
        switch (this.state) {
            case 0:
                this.drawBoard(g);
                this.drawMenu(g);
                break;

            case 1:
                this.drawBoard(g);
                this.drawHelp(g);
                break;

            case 3:
                g.setColor(0xFFFFFF);
                g.fillRect(0, 0, screenWidth(), screenHeight());
                g.drawImage(GameResources.getMenuImage(0), screenWidth() / 2, screenHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
                break;

            case 4:
                g.drawImage(GameResources.getMenuImage(1), 0, 0, Graphics.TOP | Graphics.LEFT);
                break;
        }
    }

    private void drawBoard(Graphics g) {
        GameScreen.saveClip(g);
        GameScreen.drawTiledBackground(g, 0, 0, screenHeight());
        // The 8×6 grid is read row-major from menuTiles at index row*6+col, and 0 means empty.
        // Rows are drawn from 7 up to 0. Each tile is anchored at the bottom of its 32-pixel cell
        // plus its per-tile offset. For example, row 2, col 3 reads index 15 and anchors at
        // (96+offsetX, 96+offsetY).
        for (int row = 7; row >= 0; row--) {
            for (int col = 0; col < 6; col++) {
                byte b;
                if ((b = GameResources.menuTiles[row * 6 + col]) == 0) {
                    continue;
                }
                int dx = col * 32 + GameResources.getOffsetX(b);
                int dy = row * 32 + 32 + GameResources.getOffsetY(b);
                Image tileImg = GameResources.getImage(b, 0);
                g.drawImage(tileImg, dx, dy, Graphics.BOTTOM | Graphics.LEFT);
            }
        }

        GameScreen.restoreClip(g);
    }

    public final void handleKey(int key) {
        // Every key is ignored until the splash sequence in run has finished.
        if (this.running) {
            return;
        }

        switch (this.state) {
            case 0:
                this.handleMenuKey(key);
                break;

            case 1:
                this.handleHelpKey(key);
                break;
        }

        try {
            if (GameScreen2.getCurrentScreen() != null) {
                this.canvas.repaint();
            }
        } catch (Exception ignored) {
        }
    }

    private void drawMenu(Graphics g) {
        // Centres the softkey icons in the bottom 16 pixels. A 10-pixel-high icon gives offset 3,
        // so its top lands at 195.
        int offset = 8 - GameResources.getImage(90, 0).getHeight() / 2;
        g.drawImage(GameResources.getImage(90, 0), screenWidth() - 3, screenHeight() - 16 + offset, Graphics.RIGHT | Graphics.TOP);
        g.drawImage(GameResources.getImage(91, 0), 3, screenHeight() - 16 + offset, Graphics.LEFT | Graphics.TOP);

        // Each entry is a 100×15 rounded box centred on x 88 and on y 100+20*i. It is drawn first
        // in black, one pixel down and right, as a shadow. Entry 1 spans y 113 to 128.
        for (int i = 0; i < this.menuItems.length; i++) {
            g.setColor(0);
            g.fillRoundRect(screenWidth() / 2 - 50 + 1, 100 + 20 * i - 7 + 1, 100, 15, 10, 10);
            g.setColor(0x65747E);
            g.fillRoundRect(screenWidth() / 2 - 50, 100 + 20 * i - 7, 100, 15, 10, 10);

            String text = this.menuItems[i];
            TextRenderer.drawText(g, text, screenWidth() / 2, 100 + 20 * i, Graphics.HCENTER | Graphics.VCENTER);
            // The selection marker sits 3 pixels right of the centred text, at 88 + width/2 + 3.
            if (i == this.selectedIndex) {
                int textWidth = TextRenderer.measureWidth(text, 101);
                g.drawImage(GameResources.getImage(81, 0), screenWidth() / 2 + textWidth / 2 + 3, 100 + 20 * i, Graphics.VCENTER | Graphics.LEFT);
            }
        }

        g.setColor(0);
    }

    private void drawHelp(Graphics g) {
        int charHeight = TextRenderer.charMetric(101);

        GameScreen.drawLines(g, this.helpText);
        String text = this.menuItems[this.selectedIndex];
        if (this.menuItems.length > 1) {
            text = "<" + text + ">";
        }

        TextRenderer.drawText(g, text, screenWidth() / 2, screenHeight() - charHeight, Graphics.HCENTER | Graphics.VCENTER);
    }

    private void loadStage() {
        String[] menu = null;
        switch (this.stage) {
            case 0:
                menu = GameResources.getTextRange(3, 1);
                this.helpText = GameResources.getTextRange(7, 8);
                break;
            case 1:
                menu = GameResources.getTextRange(3, 1);
                this.helpText = GameResources.getTextRange(17, 11);
                break;
        }
        // setMenu sets state 0, so state 1 must be set after it for the help view to be painted.
        this.setMenu(menu, 2);
        this.state = 1;
        GameScreen2.requestRepaint();
        this.canvas.repaint();
    }
    
    private void handleMenuKey(int key) {
        switch (this.menuType) {
            case 0:
                this.navigate(key);
                break;
        }
    }

    private void handleHelpKey(int key) {
        // Any key on a help page advances it.
        switch (this.menuType) {
            case 2:
                this.advance();
                break;
        }
    }

    private void showMenu() {
        String[] menu;
        // With a saved level the menu starts one entry earlier, so indexes shift by one; navigate
        // compensates.
        if (this.settings != null && this.settings.level > 0) {
            menu = GameResources.getTextRange(0, 4);
        } else {
            menu = GameResources.getTextRange(1, 3);
        }

        // The second-to-last entry is the sound toggle, labelled with text 2 or text 4 to match
        // musicOn. executeAction case 2 relabels the same slot.
        if (musicOn) {
            menu[menu.length - 2] = GameResources.getText(2);
        } else {
            menu[menu.length - 2] = GameResources.getText(4);
        }

        this.setMenu(menu, 0);
    }

    private void advance() {
        // Help pages advance through stage 1, then return to the menu or, while paused, the pause
        // menu.
        if (this.menuType == 2 && this.stage < 1) {
            this.stage++;
            this.loadStage();
        } else {
            if (!this.paused) {
                this.showMenu();
            } else {
                this.showPauseMenu();
            }
        }
    }

    public final void showPauseMenu() {
        GameScreen2.setCurrentScreen(this);
        this.paused = true;

        // The pause menu always uses the full list, so navigate passes the selected index through
        // unchanged while paused.
        String[] menu = GameResources.getTextRange(0, 4);

        if (musicOn) {
            menu[menu.length - 2] = GameResources.getText(2);
        } else {
            menu[menu.length - 2] = GameResources.getText(4);
        }

        this.setMenu(menu, 0);
    }

    private void navigate(int key) {
        // Keys 1 and 3 only move the selection. Any other key is tried as a command.
        if (this.moveSelection(key)) {
            return;
        }

        switch (key) {
            case 4:
            case 12:
            case 14:
                // Without a saved level or a paused game the first action is absent, so the
                // visible index is shifted by one.
                if (this.settings != null && this.settings.level > 0 || this.paused) {
                    this.executeAction(this.selectedIndex);
                } else {
                    this.executeAction(this.selectedIndex + 1);
                }
                break;

            // Keys 13 and 15 go straight to action 4 from any entry.
            case 13:
            case 15:
                this.executeAction(4);
                break;
        }
    }

    private boolean moveSelection(int key) {
        switch (key) {
            case 1:
                // Selection wraps both ways. With 4 entries, up from 0 goes to 3, and down from 3
                // returns to 0.
                if (this.selectedIndex == 0) {
                    this.selectedIndex = (this.menuItems.length - 1);
                } else {
                    this.selectedIndex--;
                }
                return true;

            case 3:
                this.selectedIndex = ((this.selectedIndex + 1) % this.menuItems.length);
                return true;
        }
        return false;
    }

    private void executeAction(int index) {
        // Actions follow the full menu's order. 0 resumes the paused game or starts at the saved
        // level, 1 starts from level 0, 2 toggles sound, 3 opens help and 4 exits.
        switch (index) {
            case 0:
                if (this.paused) {
                    this.gameScreen.soundEnabled = musicOn;
                    if (musicOn) {
                        GameResources.stopSound();
                    }
                    this.gameScreen.resumeGame();
                } else {
                    this.startGame(this.settings.level);
                }
                break;

            case 1:
                // Saving 0 first means the stored level also restarts at 0.
                this.saveLevel(0);
                this.startGame(0);
                break;

            case 2:
                musicOn = !musicOn;
                // If saving fails, the toggle still applies for this session.
                try {
                    this.settings.soundEnabled = musicOn;
                    this.settings.save();
                } catch (Exception ignored) {
                }

                if (musicOn) {
                    GameResources.getInstance().playMusic();
                    this.menuItems[this.menuItems.length - 2] = GameResources.getText(2);
                } else {
                    this.menuItems[this.menuItems.length - 2] = GameResources.getText(4);
                    GameResources.stopSound();
                }
                this.canvas.repaint();
                break;

            case 3:
                this.stage = 0;
                this.loadStage();
                break;

            case 4:
                // Closing the store and stopping sound happen before destroyApp and
                // notifyDestroyed end the MIDlet.
                try {
                    this.settings.close();
                } catch (Exception ignored) {
                }
                GameResources.stopSound();
                this.midlet.destroyApp(true);
                this.midlet.notifyDestroyed();
                break;
        }
    }

    public final void newGame() {
        this.canvas.resetCommand();
        GameScreen2.setCurrentScreen(this);
        this.paused = false;

        this.helpText = new String[10];

        if (musicOn) {
            GameResources.getInstance().playMusic();
        }

        // Resetting the saved level to 0 makes showMenu build the shorter list.
        this.saveLevel(0);
        this.showMenu();
        GameScreen2.requestRepaint();
        this.canvas.repaint();
    }

    public final void saveLevel(int level) {
        // Any failure is swallowed, including a NullPointerException when settings is null. If
        // only save throws, the level is still kept in memory.
        try {
            this.settings.level = level;
            this.settings.save();
        } catch (Exception ignored) {
        }
    }

    private void setMenu(String[] items, int type) {
        // Each menu change resets menuSpeedX and menuSpeedY to 5 and moves the selection to the
        // first entry.
        GameScreen.menuSpeedX = 5;
        GameScreen.menuSpeedY = 5;
        this.state = 0;
        this.menuItems = items;
        this.selectedIndex = 0;
        this.menuType = type;
        GameScreen2.requestRepaint();
        this.canvas.repaint();
    }

    private void startGame(int level) {
        // Each start makes a new GameScreen and registers it with the midlet, so pauseApp reaches
        // it.
        this.gameScreen = new GameScreen(this.midlet, this, this.canvas);
        this.midlet.setGame(this.gameScreen);
        this.paused = false;
        // The level is set before resumeGame so the game starts on it.
        GameScreen.setLevel(level);
        this.gameScreen.soundEnabled = musicOn;
        if (musicOn) {
            GameResources.stopSound();
        }

        System.gc();
        this.gameScreen.resumeGame();
    }

    public final void run() {
        GameScreen.canvas = this.canvas;

        // wait until the canvas is visible
        while (!this.canvas.isShown()) {
            Thread.yield();
        }

        // Forces the first splash frame out before timing starts.
        GameScreen2.requestRepaint();
        this.canvas.repaint();
        this.canvas.serviceRepaints();
        this.lastTickTime = System.currentTimeMillis();

        while (this.running) {
            long elapsed = System.currentTimeMillis() - this.lastTickTime;
            // After 2.5 s in state 3, the second image is shown and resources load. Its 2.5 s
            // count starts before loading, so a load longer than that opens the menu right after
            // it. When that count runs out in state 4, running turns false, the loop ends and the
            // menu opens.
            if (elapsed > 2500L) {
                if (4 == this.state) {
                    this.running = false;
                    this.showMenu();
                } else {
                    this.state = 4;
                    GameScreen2.requestRepaint();
                    this.canvas.repaint();
                    this.canvas.serviceRepaints();
                    this.lastTickTime = System.currentTimeMillis();

                    GameResources res = GameResources.getInstance();
                    res.releaseMenuImages();
                    System.gc();
                    // overlayActive is true only while loadResources runs.
                    this.canvas.overlayActive = true;
                    res.loadResources();
                    this.canvas.overlayActive = false;
                }
            }
        }
    }
}
