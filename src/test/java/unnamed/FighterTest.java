/*
 * Tests her fighting on a running game: which of her states land a hit and how far her reach goes,
 * the order of states a held key 0 takes her through back to state 2, and the points each enemy
 * kind scores when knocked down.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

import app.App;

public class FighterTest {

	@Test
	public void herAttackLandsOnlyInAttackingStatesAndWhereHerReachMeetsTheBody() throws Exception {
		GameCanvas canvas = Game.start();
		GameScreen game = Game.playLevel(0);
		Fighter her = game.player;
		Monster enemy = game.enemies[0];

		// Held under the canvas's lock, the same one the helpers in Game take while they change
		// the game's state.
		synchronized(canvas) {
			enemy.spawn((byte)0, her.positionX + 10, 1, game.fighterGroup, 4, (byte)1);
			int[] attacking = { 3, 5, 6, 7, 13, 14, 20, 21 };
			for(int i = 0; i < attacking.length; i++) {
				her.setState(attacking[i]);
				// Each of these states lands on an enemy 10 pixels ahead.
				assertTrue("state " + attacking[i], her.checkHit(enemy));
			}
			int[] others = { 1, 2, 8, 16, 19 };
			for(int i = 0; i < others.length; i++) {
				her.setState(others[i]);
				// The boxes meet, yet no hit counts: checkHit depends on her state as well as on
				// overlap.
				assertTrue(her.collidesWith(enemy));
				assertFalse("state " + others[i], her.checkHit(enemy));
			}

			// her fist reaches 19 pixels ahead: the body of an enemy at 20 is met, at 60 not
			her.setState(3);
			enemy.positionX = her.positionX + 20;
			assertTrue(her.checkHit(enemy));
			// At 20 pixels her reach meets the enemy's body, while the enemy's reach does not meet
			// hers.
			assertFalse(enemy.collidesWith(her));
			enemy.positionX = her.positionX + 60;
			assertFalse(her.checkHit(enemy));
			her.setState(2);
			enemy.state = 8;
		}
	}


	@Test
	public void theEndOfAOneShotAnimationHandsOverToHerNextState() throws Exception {
		final GameCanvas canvas = Game.start();
		final GameScreen game = Game.playLevel(0);
		final Fighter her = game.player;
		// A slower loop lets the 2 ms polling below see each state before it changes.
		canvas.frameDelay = 20;

		game.countdown = 100;
		canvas.keyPressed(canvas.keyCodes[4]);
		Game.waitFor(new Game.Condition() { public boolean holds() { return her.state == 3; } });
		canvas.keyReleased(canvas.keyCodes[4]);
		Game.waitFor(new Game.Condition() { public boolean holds() { return her.state == 2; } });

		game.countdown = 100;
		StringBuffer states = new StringBuffer();
		canvas.keyPressed(canvas.keyCodes[0]);
		// Records each new state once, for at most 400 polls, until the record ends in state 2;
		// key 0 is let go once she reaches state 10.
		for(int last = -1, n = 0; n < 400 && !states.toString().endsWith(" 2 "); n++) {
			if(her.state != last)
				states.append(last = her.state).append(' ');
			if(her.state == 10)
				canvas.keyReleased(canvas.keyCodes[0]);
			Thread.sleep(2);
		}
		assertEquals("2 9 10 11 12 16 2 ", states.toString());
		assertEquals(0, her.positionY);
	}


	// her punch and her kick knock each kind down and score
	@Test
	public void aHitOnEachEnemyKindScoresItsPoints() throws Exception {
		Game.start();
		GameScreen game = Game.playLevel(4);

		for(int kind = 0; kind <= 4; kind++) {
			int before = Game.score();
			// Even kinds are punched with key 4 and score 25, odd kinds kicked with key 5 and
			// score 30, so kind 0 adds 25 and kind 1 adds 30.
			Game.knockDown(game, kind, kind % 2 == 0 ? 4 : 5);
			assertEquals("kind " + kind, before + (kind % 2 == 0 ? 25 : 30), Game.score());
		}
	}

}
