package unnamed;

import org.junit.Test;
import app.App;

public class DebugTest {
	@Test
	public void debug() throws Exception {
		GameCanvas c = Game.start();
		c.frameDelay = 5;
		Game.press(c.keyCodes[4]);
		Game.frames(5);
		Game.press(c.keyCodes[13]);
		Game.frames(5);
		Game.press(c.keyCodes[4]);
		Game.frames(5);
		GameScreen g = App.game;
		g.player.positionX = g.startX - 300;
		c.keyPressed(c.keyCodes[3]);
		for (int f = 0; f < 200; f++) {
			Game.frames(3);
			if (g.phase == 2) c.keyReleased(c.keyCodes[3]);
			if (g.phase == 2 && f % 4 == 0) { c.keyPressed(c.keyCodes[4]); }
			if (g.phase == 2 && f % 4 == 2) { c.keyReleased(c.keyCodes[4]); }
			g.player.energy = 0;
			Actor b = g.target.body;
			System.out.println("st " + g.state + " ph " + g.phase + " scr " + (g.scrollX >> 4) + " px " + g.player.positionX + " pst " + g.player.state + (b == null ? "" : " boss " + b.positionX + " bst " + g.target.state + " pow " + g.target.power) + " screen " + c.currentScreen.getClass().getSimpleName() + " lvl " + g.level);
			if (g.state == 6) { Game.frames(20); Game.press(c.keyCodes[4]); Game.frames(5); System.out.println("after key: " + c.currentScreen + " level " + g.level + " intro mode " + App.intro.mode); break; }
		}
	}
}
