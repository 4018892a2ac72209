package unnamed;

import app.App;

/*** test helper: the MIDlet started in MicroEmulator, headless, in this JVM ***/
public final class Game {

	public static GameCanvas canvas;

	// starts app.App once and waits for the main menu
	public static synchronized GameCanvas start() throws Exception {
		// The emulator and the MIDlet start once per JVM; later calls reuse the canvas.
		if(canvas == null) {
			Thread host = new Thread() {
				public void run() {
					// Headless and on the system class loader, so App's statics read here are the
					// MIDlet's own.
					org.microemu.app.Main.main(new String[] { "--headless", "--usesystemclassloader", "app.App" });
				}
			};
			// A daemon thread, so the emulator does not keep the JVM alive after the tests.
			host.setDaemon(true);
			host.start();
			waitFor(new Condition() { public boolean holds() { return GameCanvas.canvas != null && App.mainMenu != null && GameCanvas.canvas.currentScreen == App.mainMenu; } });
			canvas = GameCanvas.canvas;
		}
		// Reset on every call, since tests change the frame delay.
		canvas.frameDelay = 5;
		return canvas;
	}


	// back to the main menu, then a level from its banner, through the menu and the story's keys
	public static GameScreen playLevel(final int level) throws Exception {
		canvas.setScreen(App.mainMenu);
		// Clears keys a previous test left held.
		canvas.heldKeys = 0;
		App.mainMenu.selected = 0;
		App.game.startLevel = (byte)level;
		press(canvas.keyCodes[4]);
		waitFor(new Condition() { public boolean holds() { return canvas.currentScreen == App.intro && App.intro.mode == 0; } });
		// Key 13 skips the story to the level banner (mode 2); key 4 then starts play.
		press(canvas.keyCodes[13]);
		waitFor(new Condition() { public boolean holds() { return App.intro.mode == 2 && App.intro.lines != null; } });
		press(canvas.keyCodes[4]);
		waitFor(new Condition() { public boolean holds() { return canvas.currentScreen == App.game && App.game.state == 0; } });
		return App.game;
	}


	// she walks on to the floor's boss and beats it; no wave comes and no hit ends her meanwhile
	public static void beatTheBoss(final GameScreen game) throws Exception {
		// Odd levels are walked the other way.
		int forward = canvas.keyCodes[(game.level & 1) == 0 ? 3 : 2], fire = canvas.keyCodes[4], stage = game.stage;
		while(game.state == 0 && game.stage == stage) {
			Target boss = game.target;
			synchronized(canvas) {
				// Held each frame: the countdown keeps waves off and energy 0 keeps her from being
				// ended.
				game.countdown = 100;
				game.player.energy = 0;
				// Phase 2 is the boss fight; within 24 pixels she punches, otherwise she walks on.
				boolean close = game.phase == 2 && boss.body != null && Math.abs(boss.body.positionX - game.player.positionX) < 24;
				if(close) {
					canvas.keyReleased(forward);
					canvas.keyPressed(fire);
				} else {
					canvas.keyReleased(fire);
					canvas.keyPressed(forward);
				}
			}
			frames(1);
		}
		canvas.keyReleased(forward);
		canvas.keyReleased(fire);
	}


	// an enemy of that kind (0 a thrower) comes in front of her as she attacks (key 4 punch, 5 kick), and is knocked down
	public static void knockDown(final GameScreen game, final int kind, final int attack) throws Exception {
		final Monster enemy = kind == 0 ? game.throwers[0] : game.enemies[0];
		// Waits until the enemy slot is free and she stands in state 2.
		waitFor(new Condition() { public boolean holds() { return enemy.state == 0 && game.player.state == 2; } });
		canvas.keyPressed(canvas.keyCodes[attack]);
		synchronized(canvas) {
			// The enemy is placed only once an attack frame has run twice, so this attack lands on
			// it.
			while(game.player.frameTimer < 2 || !(game.player.state == 3 || game.player.state == 7 || game.player.state == 13))
				canvas.wait(1);
			game.countdown = 100;
			if(kind == 0)
				enemy.place(game.throwerSprites, game.throwerAnim, game.player.positionX + 24, 1, game.fighterGroup, 1, (byte)0);
			else
				enemy.spawn((byte)(kind - 1), game.player.positionX + 24, 1, game.fighterGroup, 4, (byte)kind);
			enemy.positionX = game.player.positionX + 24;
			enemy.positionY = 0;
		}
		frames(2);
		canvas.keyReleased(canvas.keyCodes[attack]);
		// State 8 is the knocked-down state.
		if(enemy.state != 8)
			throw new AssertionError("kind " + kind + " not knocked down: " + enemy.state + " at " + enemy.positionX + ", she " + game.player.state + " at " + game.player.positionX + " facing " + game.player.facing + " grabbed " + game.player.grabbed);
	}


	// the score, from its decimal digits
	public static int score() {
		int score = 0;
		// Digits are stored least significant first: { 5, 2, 0 } gives 25.
		for(int i = App.game.scoreDigits.length - 1; i >= 0; i--)
			score = score * 10 + App.game.scoreDigits[i];
		return score;
	}


	public interface Condition {
		boolean holds();
	}


	public static void waitFor(final Condition condition) throws InterruptedException {
		// Any wait gives up after 20 seconds.
		long end = System.currentTimeMillis() + 20000;
		while(!condition.holds()) {
			if(System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			Thread.sleep(5);
		}
	}


	// a key pressed and released, handled by the game loop
	public static void press(final int keyCode) throws InterruptedException {
		canvas.keyPressed(keyCode);
		// lastKey back at 0 means the loop has handled the key.
		waitFor(new Condition() { public boolean holds() { return canvas.lastKey == 0; } });
		frames(1);
		canvas.keyReleased(keyCode);
	}


	// waits for n frames of the loop
	public static void frames(final int n) throws InterruptedException {
		for(int i = 0; i < n; i++) {
			// screenTimer changes once per frame of the loop.
			final int timer = canvas.screenTimer;
			waitFor(new Condition() { public boolean holds() { return canvas.screenTimer != timer; } });
		}
	}

}
