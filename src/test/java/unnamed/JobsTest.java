/*
 * Plays whole jobs of the game through keys and the running loop: the opening story to the level
 * banner, enemies coming from both sides with seeds pinned, the pause menu and its code, and the
 * clock, lives and record.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

import app.App;

// the jobs of a game, each from the main menu through the keys and the game loop
public class JobsTest {

	/**
	 * The intro screen showing the level banner.
	 */
	private static final Game.Condition BANNER = new Game.Condition() {
		public boolean holds() { return Game.canvas.currentScreen == App.intro && App.intro.mode == 2; }
	};


	/**
	 * From the main menu picks its first item at level 0, which must open the story at its start.
	 */
	private static void play() throws Exception {
		Game.canvas.setScreen(App.mainMenu);
		App.mainMenu.selected = 0;
		App.game.startLevel = 0;
		Game.press(Game.canvas.keyCodes[4]);
		assertSame(App.intro, Game.canvas.currentScreen);
		assertEquals(0, App.intro.mode);
	}


	@Test
	public void theOpeningStoryWalksItsActorsThroughItsPagesToTheGame() throws Exception {
		final GameCanvas canvas = Game.start();
		play();
		final StoryScreen story = App.intro;
		// Waits until the story is past text 6 and actor 5 has moved from where it began.
		final int girl = story.actors[5].positionX;
		Game.waitFor(new Game.Condition() { public boolean holds() { return story.textIndex > 6 && story.actors[5].positionX != girl; } });
		// Key 14 leaves the story for the main menu.
		Game.press(canvas.keyCodes[14]);
		assertSame(App.mainMenu, canvas.currentScreen);

		play();
		// Key 13 skips the story straight to the banner, which reads LEVEL 1 for level 0.
		Game.press(canvas.keyCodes[13]);
		assertTrue(BANNER.holds());
		assertEquals("LEVEL 1", App.intro.lines[0]);

		play();
		// Left alone, the story runs on to the banner by itself.
		Game.waitFor(BANNER);
		assertEquals(0, App.game.level);
	}


	// the waves' seeds are pinned: first walkers from both sides and no thrower, then a thrower from the left
	@Test
	public void aLevelBringsItsRowsEnemiesFromBothSides() throws Exception {
		final GameCanvas canvas = Game.start();
		final GameScreen game = Game.playLevel(3);
		Fighter her = game.player;
		boolean left = false, right = false, knife = false, grabbed = false;
		String kinds = "";

		// she walks into the floor, away from its end where no enemy can come from behind
		synchronized(canvas) {
			// Taken under the canvas's lock so the loop sees the seeds and the held key together.
			game.enemySeed = 0;
			game.throwerSeed = -1;
			canvas.keyPressed(canvas.keyCodes[2]);
		}
		// 150 frames of walking with key 2, then it is let go.
		Game.frames(150);
		canvas.keyReleased(canvas.keyCodes[2]);
		for(int frame = 0; frame < 1500 && !knife; frame++) {
			// Throwers are allowed only once walkers were seen on both sides, she was grabbed and
			// at least two kinds came.
			boolean walkers = left && right && grabbed && kinds.length() > 1;
			synchronized(canvas) {
				// Energy and seeds are reset every frame, so no hit ends her and the waves stay
				// pinned.
				her.energy = 0;
				game.enemySeed = 0;
				game.throwerSeed = walkers ? 0 : -1;
				for(int i = 0; i < 3; i++) {
					Monster enemy = game.enemies[i];
					if(enemy.state != 0 && kinds.indexOf("" + enemy.kind) < 0)
						kinds += enemy.kind;
					// An enemy counts for a side only when more than 60 pixels from her.
					left |= enemy.state != 0 && enemy.positionX < her.positionX - 60;
					right |= enemy.state != 0 && enemy.positionX > her.positionX + 60;
				}
				knife |= game.knives[0].state == 2;
				grabbed |= her.grabbed;
			}
			// While she is grabbed, key 4 is pressed every frame.
			if(her.grabbed)
				Game.press(canvas.keyCodes[4]);
			Game.frames(1);
		}
		assertTrue(left + " " + right + " " + grabbed + " " + knife + " " + kinds, left && right && grabbed && knife);
		// At least two kinds came, and neither kind 0 nor kind 3.
		assertTrue("kinds of m0, m1, m3: " + kinds, kinds.length() > 1 && kinds.indexOf('3') < 0 && kinds.indexOf('0') < 0);
	}


	@Test
	public void thePauseMenuContinuesTurnsTheSoundAndQuitsAndItsCodeGivesALife() throws Exception {
		final GameCanvas canvas = Game.start();
		final GameScreen game = Game.playLevel(0);
		int lives = game.player.lives;

		Game.press(canvas.keyCodes[14]);
		// Key 14 pauses the game in state 7.
		assertEquals(7, game.state);
		// Eleven digit presses, entered on the pause menu, give her one more life.
		int[] code = { '5', '5', '5', '4', '4', '4', '8', '8', '8', '3', '3' };
		for(int i = 0; i < code.length; i++)
			Game.press(code[i]);
		assertEquals(lives + 1, game.player.lives);

		Thread.sleep(1000);
		Game.press(canvas.keyCodes[1]);
		Game.press(canvas.keyCodes[4]);
		// On the second item key 4 shows Sound: On and key 12 Sound: Off; up to the first item,
		// key 13 resumes state 0.
		assertEquals("Sound: On", game.menuItems[1]);
		Game.press(canvas.keyCodes[12]);
		assertEquals("Sound: Off", game.menuItems[1]);
		Game.press(canvas.keyCodes[0]);
		Game.press(canvas.keyCodes[13]);
		assertEquals(0, game.state);

		Game.press(canvas.keyCodes[14]);
		Thread.sleep(1000);
		// Two steps down to the third item, then key 4 quits to the main menu.
		Game.press(canvas.keyCodes[9]);
		Game.press(canvas.keyCodes[9]);
		Game.press(canvas.keyCodes[4]);
		assertSame(App.mainMenu, canvas.currentScreen);
	}


	@Test
	public void theClockAtZeroDrainsHerEnergyDeathCostsALifeAndTheLastOneEndsTheGame() throws Exception {
		final GameCanvas canvas = Game.start();
		final GameScreen game = Game.playLevel(0);
		assertEquals(3, game.player.lives);

		// she scores, then the clock is let run out
		Game.knockDown(game, 1, 4);
		// The clock is set near its end; her energy rising once it reaches zero shows the drain.
		game.timeDigits = new byte[] { 1, 0, 0 };
		Game.waitFor(new Game.Condition() { public boolean holds() { return game.player.energy > 0; } });
		assertEquals(0, game.timeDigits[0]);
		Game.waitFor(BANNER);
		// Her death costs a life and brings back the banner of the same level.
		assertEquals(2, game.player.lives);
		assertEquals(0, game.level);

		Game.press(canvas.keyCodes[4]);
		Game.waitFor(new Game.Condition() { public boolean holds() { return canvas.currentScreen == App.game && game.state == 0; } });
		game.player.lives = 1;
		game.timeDigits = new byte[3];
		// With one life left and the clock at zero, the game ends in the intro's mode 3; once its
		// wipe passes half the screen, key 4 leads to the main menu showing the record, which
		// equals her score.
		Game.waitFor(new Game.Condition() { public boolean holds() { return App.intro.mode == 3 && App.intro.wipeHeight > canvas.getHeight() / 2; } });
		assertSame(App.intro, canvas.currentScreen);
		Game.press(canvas.keyCodes[4]);
		assertSame(App.mainMenu, canvas.currentScreen);
		assertTrue(App.mainMenu.showRecord);
		assertTrue(game.score > 0);
		assertEquals(game.score, MainMenu.record);
	}

}
