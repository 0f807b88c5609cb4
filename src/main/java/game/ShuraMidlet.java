/*
 * The constructor builds the canvas and the GameController that runs the menus. startApp shows
 * that canvas, and pauseApp pauses only a game screen registered through setGame.
 */
package game;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameController;
import unnamed.GameScreen;
import unnamed.GameScreen2;

public class ShuraMidlet extends MIDlet {
	
	private GameScreen game = null;
	private GameController controller = null;
	private GameScreen2 screen = null;

	public ShuraMidlet() {
		screen = new GameScreen2(this);
		controller = new GameController(this, screen);
	}

	public void startApp() {
		if (controller != null) {
			Display.getDisplay(this).setCurrent(screen);
		}
	}

	public void pauseApp() {
		// Does nothing until setGame has been called.
		if (game != null)
			game.pause();
	}

	public void destroyApp(boolean u) {}

	public void setGame(GameScreen game) {
		this.game = game;
	}
}
