/*
 * Tests the canvas on the running game: its held-key state, the order of the hooks it calls when
 * the screen changes and which screen gets keys, and the game loop going on after a frame that
 * throws.
 */
package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;

import org.junit.Test;

import app.App;

public class GameCanvasTest {

	// a screen that writes down the canvas's calls
	static final class Recorder extends BaseScreen {
		final String name;
		final StringBuffer log;
		boolean throwOnce;
		int updates;

		Recorder(String name, StringBuffer log) { this.name = name; this.log = log; }
		public void start() { log.append(name + ".start "); }
		public void release() { log.append(name + ".release "); }
		public boolean setup() { log.append(name + ".setup "); return true; }
		public void silence() { log.append(name + ".silence "); }
		public void update() {
			updates++;
			if(throwOnce) {
				throwOnce = false;
				throw new IllegalStateException("a frame that throws");
			}
		}
		public void render(Graphics g) { }
		public void handleKey(int keyCode) { log.append(name + ".key" + keyCode + " "); }
		public void showMenu(boolean externalMenu) { }
	}


	@Test
	public void heldKeysAreReadAsTheFighterReadsThem() throws Exception {
		GameCanvas canvas = Game.start();

		canvas.keyPressed(canvas.keyCodes[3]);
		// The number key 4 is read as key 10, and the number key 6 as key 11 below.
		canvas.keyPressed(GameCanvas.KEY_NUM4);
		assertTrue(canvas.isKeyDown(3));
		assertTrue(canvas.isKeyDown(10));
		assertFalse(canvas.isKeyDown(2));

		canvas.keyReleased(canvas.keyCodes[3]);
		assertFalse(canvas.isKeyDown(3));
		assertTrue(canvas.isKeyDown(10));

		// setKeyState sets a key's held state directly, and a later release of the matching key
		// code clears it.
		canvas.setKeyState(10, false);
		assertFalse(canvas.isKeyDown(10));
		canvas.setKeyState(11, true);
		assertTrue(canvas.isKeyDown(11));
		canvas.keyReleased(GameCanvas.KEY_NUM6);
		assertFalse(canvas.isKeyDown(11));
	}


	@Test
	public void setScreenCallsTheHooksOfBothScreensInOrderAndKeysReachTheNewOne() throws Exception {
		GameCanvas canvas = Game.start();
		StringBuffer log = new StringBuffer();
		Recorder first = new Recorder("a", log), second = new Recorder("b", log);

		canvas.setScreen(first);
		canvas.setScreen(second);
		// The old screen is silenced and released before the new one starts and is set up; the
		// first screen only starts and is set up.
		assertEquals("a.start a.setup a.silence a.release b.start b.setup ", log.toString());

		log.setLength(0);
		canvas.keyPressed(canvas.keyCodes[14]);
		// Keys reach the screen through the game loop, so the test waits for the log to fill.
		Game.waitFor(new Game.Condition() { public boolean holds() { return log.length() > 0; } });
		assertEquals("b.key-7 ", log.toString());
		canvas.keyReleased(canvas.keyCodes[14]);
		// Back to the main menu so the tests after this one start there.
		canvas.setScreen(App.mainMenu);
	}


	@Test
	public void theLoopGoesOnAfterAFrameThatThrows() throws Exception {
		GameCanvas canvas = Game.start();
		final Recorder screen = new Recorder("a", new StringBuffer());
		screen.throwOnce = true;

		canvas.setScreen(screen);
		// More than three updates after the one that threw show the loop went on.
		Game.waitFor(new Game.Condition() { public boolean holds() { return screen.updates > 3; } });
		assertFalse(screen.throwOnce);
		assertTrue(canvas.gameThread.isAlive());
		canvas.setScreen(App.mainMenu);
	}

}
