/*
 * Plays levels through the Game helpers and checks boss fights: a beaten boss ends the floor and
 * turns the remaining clock into points, a boss hurts her only within reach, and the last level
 * needs five bosses before the ending, credits and record.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

import app.App;

public class TargetTest {

	@Test
	public void aBeatenBossEndsTheFloorAndTheClockTurnsIntoPoints() throws Exception {
		GameCanvas canvas = Game.start();
		final GameScreen game = Game.playLevel(1);
		game.player.positionX = 400;

		Game.beatTheBoss(game);
		// A beaten boss leaves state 5 and power 12288; state 6 follows, in which the clock digits
		// count down to zero while the score grows.
		assertEquals(5, game.state);
		assertEquals(12288, game.target.power);
		Game.waitFor(new Game.Condition() { public boolean holds() { return game.state == 6; } });

		int before = Game.score();
		Game.waitFor(new Game.Condition() { public boolean holds() { return game.timeDigits[0] + game.timeDigits[1] + game.timeDigits[2] == 0; } });
		Game.frames(2);
		assertTrue(Game.score() > before);
		// Confirming moves from level 1 to level 2 and shows the story in mode 2.
		Game.press(canvas.keyCodes[4]);
		assertSame(App.intro, canvas.currentScreen);
		assertEquals(2, App.intro.mode);
		assertEquals(2, game.level);
	}


	@Test
	public void aBossWithinReachHurtsHerAndOneOutOfReachDoesNot() throws Exception {
		GameCanvas canvas = Game.start();
		final GameScreen game = Game.playLevel(0);
		Fighter her = game.player;

		// Holding the canvas's lock makes these changes together for any frame code that also
		// locks the canvas.
		synchronized(canvas) {
			game.countdown = 100;
			game.target.setup(her.positionX + 100, 1, game.stage);
			game.target.launched = true;
			game.target.fire();
			game.phase = 2;
		}
		// Placed 100 pixels away, the boss only walks for 12 frames and her energy stays 0.
		Game.frames(12);
		assertEquals(0, her.energy);
		assertEquals(Target.WALK, game.target.state);

		synchronized(canvas) {
			// At exactly distanciaAccionMalote from her the boss is in reach; her first hit leaves
			// energy 1228 and state 19.
			game.target.body.positionX = her.positionX + App.distanciaAccionMalote;
		}
		Game.waitFor(new Game.Condition() { public boolean holds() { return game.player.energy > 0; } });
		assertEquals(1228, her.energy);
		assertEquals(19, her.state);
	}


	// five bosses, then the ending, its credits, the game over and the main menu
	@Test
	public void theLastLevelHasFiveBossesThenTheEnding() throws Exception {
		final GameCanvas canvas = Game.start();
		final GameScreen game = Game.playLevel(4);

		// Stages 0 to 3 return to state 0 after their boss; only the fifth leaves state 5.
		for(int stage = 0; stage < 5; stage++) {
			assertEquals(stage, game.stage);
			Game.beatTheBoss(game);
			if(stage < 4)
				assertEquals(0, game.state);
		}
		assertEquals(5, game.state);
		Game.waitFor(new Game.Condition() { public boolean holds() { return game.state == 6 && game.timeDigits[0] + game.timeDigits[1] + game.timeDigits[2] == 0; } });
		Game.press(canvas.keyCodes[4]);
		assertSame(App.intro, canvas.currentScreen);
		assertEquals(1, App.intro.mode);
		// The score shown when the ending starts is the one the record must keep.
		final int onScreen = Game.score();

		Game.waitFor(new Game.Condition() { public boolean holds() { return App.intro.mode == 4; } });
		// Confirming once the wipe passes half the canvas height returns to the menu with the
		// record shown.
		Game.waitFor(new Game.Condition() { public boolean holds() { return App.intro.mode == 3 && App.intro.wipeHeight > canvas.getHeight() / 2; } });
		Game.press(canvas.keyCodes[4]);
		assertSame(App.mainMenu, canvas.currentScreen);
		assertTrue(App.mainMenu.showRecord);
		assertEquals(onScreen, MainMenu.record);
	}

}
