/*
 * Drives the main menu through the key codes the canvas holds and checks what each option changes
 * in the shared App state: the opening story, difficulty, sound, volume, wrap-around selection and
 * exit. Every test restarts through Game.start, so menu state is reset per test, while App fields
 * such as difficulty and vol are set first where a step depends on them. It also covers how
 * MainMenu.loadText splits strings and resources into lines.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import app.App;

// the menu's options through its own keys; Exit comes last, as it ends the MIDlet
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MainMenuTest {

	/**
	 * Selects the item, then confirms it with key index 4, and returns the canvas so callers can
	 * check the screen it shows.
	 */
	private static GameCanvas choose(int item) throws Exception {
		select(item);
		Game.press(Game.canvas.keyCodes[4]);
		return Game.canvas;
	}


	/**
	 * Restarts the game, shows the menu with the selection reset to 0, then presses key index 1
	 * once per step; the assert proves each press moved the selection forward by one.
	 */
	private static void select(int item) throws Exception {
		GameCanvas canvas = Game.start();
		canvas.setScreen(App.mainMenu);
		App.mainMenu.selected = 0;
		for(int i = 0; i < item; i++)
			Game.press(canvas.keyCodes[1]);
		assertEquals(item, App.mainMenu.selected);
	}


	@Test
	public void a_playStartsTheOpeningStory() throws Exception {
		GameCanvas canvas = choose(0);
		assertSame(App.intro, canvas.currentScreen);
		assertEquals(0, App.intro.mode);
		assertNotNull(App.intro.lines);
	}


	/**
	 * Starting from 1, one choice gives Hard (2) and a second wraps to 0.
	 */
	@Test
	public void b_difficultyChangesTheIntervalBetweenWaves() throws Exception {
		App.game.difficulty = 1;
		choose(1);
		assertEquals(2, App.game.difficulty);
		assertEquals("Difficulty: Hard", App.mainMenu.items[1]);

		GameScreen game = Game.playLevel(0);
		// With a delta of 1, a fresh level's countdown plus one must lie within one of the first
		// interval in row 2, the row matching difficulty 2.
		assertEquals(game.throwIntervals[2][0], game.countdown + 1, 1);

		choose(1);
		assertEquals(0, App.game.difficulty);
	}


	@Test
	public void c_soundStartsAndStopsTheMenuMusic() throws Exception {
		choose(2);
		assertEquals(App.SOUND_MUSICA, App.bSound);
		assertNotNull(App.music);
		assertEquals("Sound: On", App.mainMenu.items[2]);

		// The selection stays on Sound after choosing it, so key index 12 acts on that same item
		// and turns the music off.
		Game.press(Game.canvas.keyCodes[12]);
		assertEquals(App.SOUND_OFF, App.bSound);
		assertNull(App.music);
		assertEquals("Sound: Off", App.mainMenu.items[2]);
	}


	@Test
	public void d_volumeStepsThroughThreeLevels() throws Exception {
		// Starting at 0, key indexes 4 and 13 both step the volume: 0 to 1 to 2, then back to 0.
		App.vol = 0;
		choose(3);
		assertEquals(1, App.vol);
		Game.press(Game.canvas.keyCodes[13]);
		assertEquals(2, App.vol);
		Game.press(Game.canvas.keyCodes[4]);
		assertEquals(0, App.vol);
		assertEquals("Volume: 0", App.mainMenu.items[3]);
	}


	@Test
	public void e_upFromTheFirstItemWrapsToExit() throws Exception {
		GameCanvas canvas = Game.start();
		canvas.setScreen(App.mainMenu);
		App.mainMenu.selected = 0;
		// From item 0, key index 8 wraps to item 4, Exit, and key index 9 wraps from 4 back to 0.
		Game.press(canvas.keyCodes[8]);
		assertEquals(4, App.mainMenu.selected);
		Game.press(canvas.keyCodes[9]);
		assertEquals(0, App.mainMenu.selected);
	}


	@Test
	public void z_exitEndsTheMidlet() throws Exception {
		select(4);
		GameCanvas canvas = Game.canvas;
		canvas.keyPressed(canvas.keyCodes[4]);
		// Gives the game thread up to five seconds to end; if it is still alive, the test fails.
		canvas.gameThread.join(5000);
		assertFalse(canvas.gameThread.isAlive());
	}


	@Test
	public void loadTextBreaksLinesAtSpacesWithinTheWidthAndKeepsNewlines() throws Exception {
		Game.start();
		// letters advance 5 pixels, spaces 3, and the last letter counts its width, 4: "three four" is 47 wide
		String[] lines = MainMenu.loadText(null, App.font, 47, "one two three four\nfive");
		assertArrayEquals(new String[] { "one two", "three four", "five" }, lines);

		// A null font and zero width break only at newlines: the blank line stays as an empty
		// entry and the trailing newline adds none.
		String[] unbroken = MainMenu.loadText(null, null, 0, "a long line that stays whole\n\nend\n");
		assertArrayEquals(new String[] { "a long line that stays whole", "", "end" }, unbroken);
	}


	@Test
	public void loadTextReadsTheLinesOfAResource() throws Exception {
		// Given a resource path and no string, the entries are the resource's lines, indexed by
		// constants such as TEXT_EXIT.
		String[] texts = MainMenu.loadText("/text.txt", null, 0, null);
		assertEquals("LEVEL", texts[0]);
		assertEquals("Sound: ", texts[4]);
		assertEquals("Exit", texts[MainMenu.TEXT_EXIT]);
	}

}
