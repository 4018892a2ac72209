/*
 * Runs the game on its own thread: create puts the single canvas on the display and starts run,
 * which each frame gives the pending key to the current screen, updates it, repaints at once and
 * sleeps out the rest of frameDelay. setScreen, each frame's update and paint all lock the canvas,
 * so a screen never changes during a frame. Key events store a pending code and a bitmask of held
 * keys that screens read by index. The static helpers load resources, and the player methods wrap
 * media players passed around as Object.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

/*** the game's canvas and its thread ***/
public final class GameCanvas extends Canvas implements Runnable {

	/*** variables ***/
	public static GameCanvas canvas;

	public MIDlet midlet;
	public Thread gameThread;
	public BaseScreen currentScreen;

	// ms a frame
	public int frameDelay;
	/**
	 * Both count frames; keyPressed resets idleTicks, so it holds the frames since the last press.
	 */
	public int screenTimer, idleTicks;

	// key codes by the screens' indices: 0 up, 1 down, 2 left, 3 right, 4 fire, 5 kick,
	// 8 '2', 9 '8', 10 '4', 11 '6', 12 '5', 13 left soft key, 14 right soft key
	public int[] keyCodes;
	// the pending key, and the held ones (a bit per index)
	public volatile int lastKey, heldKeys;

	public boolean menuVisible, soundOff;

	private volatile boolean running, exitMIDlet;



	/*** methods ***/
	public static void create(final MIDlet midlet) {
		canvas = new GameCanvas();
		canvas.midlet = midlet;
		canvas.setFullScreenMode(true);
		// A code's position in this array is its bit in heldKeys, so the order must match the
		// indices the screens give isKeyDown.
		canvas.keyCodes = new int[] {
			canvas.getKeyCode(UP), canvas.getKeyCode(DOWN), canvas.getKeyCode(LEFT), canvas.getKeyCode(RIGHT),
			canvas.getKeyCode(FIRE), KEY_NUM0, 0, 0,
			KEY_NUM2, KEY_NUM8, KEY_NUM4, KEY_NUM6, KEY_NUM5, -6, -7 };
		Display.getDisplay(midlet).setCurrent(canvas);

		// running is set before the thread starts, so the loop's first check passes.
		canvas.running = true;
		canvas.gameThread = new Thread(canvas);
		canvas.gameThread.start();
	}


	// the old screen is silenced and freed, the new one loaded and set up
	public final synchronized void setScreen(final BaseScreen screen) {
		if(currentScreen != null) {
			currentScreen.silence();
			currentScreen.release();
		}
		// start and setup run under the lock, so the game thread cannot update or paint a
		// half-loaded screen.
		currentScreen = screen;
		screen.start();
		screen.setup();
	}


	public final void run() {
		while(running) {
			long frameStart = System.currentTimeMillis();

			try {
				synchronized(this) {
					if(currentScreen != null) {
						// Taking and then clearing lastKey hands a press to handleKey once; a
						// second press in the same frame replaces the first.
						int key = lastKey;
						lastKey = 0;
						if(key != 0)
							currentScreen.handleKey(key);
						currentScreen.update();
					}
					screenTimer++;
					idleTicks++;
				}
				repaint();
				serviceRepaints();
			} catch(Exception e) {
				e.printStackTrace();
			}

			// With frameDelay 50 and a frame of 20 ms the thread sleeps 30 ms; a frame over 50 ms
			// still sleeps 1 ms.
			long wait = frameDelay - (System.currentTimeMillis() - frameStart);
			try {
				Thread.sleep(wait > 0 ? wait : 1);
			} catch(InterruptedException e) { }
		}

		// the MIDlet's end joins this thread: it is told from another one
		if(exitMIDlet)
			new Thread() {
				public void run() {
					midlet.notifyDestroyed();
				}
			}.start();
	}


	// ends the loop; exitMIDlet ends the MIDlet too
	public final void shutdown(final boolean exitMIDlet) {
		this.exitMIDlet = exitMIDlet;
		running = false;
	}


	protected final synchronized void paint(final Graphics g) {
		if(currentScreen != null)
			currentScreen.render(g);
	}


	/*** keys ***/
	protected final void keyPressed(final int keyCode) {
		lastKey = keyCode;
		idleTicks = 0;
		for(int i = 0; i < keyCodes.length; i++)
			if(keyCodes[i] == keyCode)
				setKeyState(i, true);
	}


	protected final void keyReleased(final int keyCode) {
		for(int i = 0; i < keyCodes.length; i++)
			if(keyCodes[i] == keyCode)
				setKeyState(i, false);
	}


	public final boolean isKeyDown(final int index) {
		return (heldKeys & (1 << index)) != 0;
	}


	public final void setKeyState(final int index, final boolean down) {
		// Index 3 sets bit 8 on press and clears only that bit on release.
		heldKeys = down ? heldKeys | (1 << index) : heldKeys & ~(1 << index);
	}


	// the game pauses into its menu
	protected final synchronized void hideNotify() {
		if(currentScreen != null)
			currentScreen.showMenu(false);
	}


	/*** resources ***/
	public static Image loadImage(final String file) {
		try {
			return Image.createImage(file);
		} catch(IOException e) {
			e.printStackTrace();
			return null;
		}
	}


	public static void readFully(final InputStream is, final byte[] buffer, int off, int len) throws IOException {
		while(len > 0) {
			// read may return fewer bytes than asked, so the loop goes on from off until len is 0;
			// -1 before then is an error.
			int n = is.read(buffer, off, len);
			if(n < 0)
				throw new IOException("end of stream");
			off += n;
			len -= n;
		}
	}


	/*** sound ***/
	public final Object createPlayer(final String resource, final String type) {
		try {
			Player player = Manager.createPlayer(getClass().getResourceAsStream(resource), type);
			// realize acquires the player's resources here rather than at its first start.
			player.realize();
			return player;
		} catch(Exception e) {
			e.printStackTrace();
			return null;
		}
	}


	public final void startPlayer(final Object player, final int loopCount) {
		try {
			((Player)player).setLoopCount(loopCount);
			((Player)player).start();
		} catch(Exception e) {
			e.printStackTrace();
		}
	}


	public final void stopPlayer(final Object player) throws Exception {
		((Player)player).stop();
	}


	public final void closePlayer(final Object player) {
		((Player)player).close();
	}

}
