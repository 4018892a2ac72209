/*
 * Starting the game shows the main menu with its font, OK soft key, both commands and Play first,
 * and the game thread stays alive after two frames.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

import app.App;

public class StartTest {

	@Test
	public void startShowsTheMainMenu() throws Exception {
		GameCanvas canvas = Game.start();

		assertSame(App.mainMenu, canvas.currentScreen);
		assertNotNull(App.font.image);
		assertEquals(App.SK_OK, App.comandos);
		assertNotNull(App.commands[0]);
		assertNotNull(App.commands[1]);
		assertEquals("Play", App.mainMenu.items[0]);
		Game.frames(2);
		assertTrue(canvas.gameThread.isAlive());
	}

}
