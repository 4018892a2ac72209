/*
 * Loads the fonts, images, palettes, level maps, frame sheets with their animations, text files
 * and MIDI music through the game's own loaders, checking what later code relies on. Frame sets
 * and animations are checked together, since an animation cell refers to frames by index, which
 * must exist in the set it was loaded against. Level maps reuse one LevelRenderer, each loadLevel
 * replacing the last. The MIDI files are checked both by parsing them with javax.sound.midi and by
 * asking the canvas for a player.
 */
package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;
import javax.sound.midi.MidiSystem;

import org.junit.Test;

import app.App;

// every resource the code names, through the game's own loaders
public class ResourcesTest {

	/**
	 * Loads a sheet, with an optional palette and a frame range, then links the animation to those
	 * frames; each requested sequence must exist, and the first of every four cells, a frame
	 * index, must fall below the loaded frame count, so a narrowed range such as 0 to 6 must still
	 * cover the frames its sequences use.
	 */
	private static void assertSequences(String sheet, String palette, int first, int last, String ani, int[] ids) throws Exception {
		FrameSet frames = new FrameSet().load(sheet, palette, first, last);
		TileMap animation = new TileMap().load(ani, frames);
		for(int i = 0; i < ids.length; i++) {
			int index = animation.indexOf(ids[i]);
			assertTrue(ani + " sequence " + ids[i], index >= 0);
			short[] cells = animation.entries[index].cells;
			for(int c = 0; c < cells.length; c += 4)
				assertTrue(ani + " " + ids[i] + " frame", cells[c] >= 0 && cells[c] < frames.count);
		}
	}


	@Test
	public void everyResourceLoadsWithWhatItsCallersNeed() throws Exception {
		Game.start();

		BitmapFont font = new BitmapFont("/font.fnt"), numbers = new BitmapFont("/numeros.fnt");
		assertNotNull(font.image);
		// A blank glyph different from the one for 'A' shows 'A' maps to a real glyph.
		assertTrue(font.charWidth('A') > 0 && font.charWidth('~') > 0 && font.blankGlyph != font.glyphIndex['A']);
		for(char c = '1'; c <= '9'; c++)
			assertTrue(numbers.glyphIndex[c] > 0);

		String[] images = { "/ok.png", "/cancel.png", "/interfase.png", "/gameover.png", "/fase0_t.png", "/fase1_t.png", "/fase3_t.png",
			"/base0.png", "/base1.png", "/base2.png", "/base3.png" };
		for(int i = 0; i < images.length; i++)
			assertNotNull(images[i], GameCanvas.loadImage(images[i]));
		Image spiderTiles = GameCanvas.loadImage("/fase2_t.png");
		// Shifting by 4 counts 16-pixel tiles per side; a 64 by 64 image gives 4 * 4 = 16, enough
		// for tile index 15, which the check on mapa2 below expects in its first row.
		assertTrue((spiderTiles.getWidth() >> 4) * (spiderTiles.getHeight() >> 4) >= 16);
		for(int i = 0; i < 4; i++)
			assertEquals(24, new FrameSet().loadImage("/suelo.dat", "/suelo" + i + ".pal").getHeight());

		LevelRenderer map = new LevelRenderer();
		for(int i = 0; i < 5; i++) {
			assertTrue(map.loadLevel("/mapa" + i + ".fix"));
			assertEquals(4, map.height);
			assertTrue(map.width >= 110);
		}
		// The first width bytes, the map's first row, must contain tile 15.
		assertTrue(map.loadLevel("/mapa2.fix") && new String(map.map, 0, map.width).indexOf(15) >= 0);
		// 132 / 16 is 8 in integer division, so the intro and end maps need at least 8 columns.
		assertTrue(map.loadLevel("/intro.fix") && map.width >= 132 / 16);
		assertTrue(map.loadLevel("/end.fix") && map.width >= 132 / 16);

		assertSequences("/chica.s", null, -1, -1, "/chica.ani", new int[] { 1, 2, 3, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21 });
		assertTrue(new FrameSet().load("/pantalla.s").count >= 9);
		int[] enemy = { 1, 3, 5, 6, 7, 8, 13, 14, 15 };
		for(int i = 0; i < 4; i++)
			assertSequences("/m" + i + ".s", null, -1, -1, "/m" + i + ".ani", enemy);
		assertSequences("/m0.s", "/m1.pal", -1, -1, "/m0.ani", enemy);
		assertSequences("/m0.s", null, 0, 6, "/m0.ani", new int[] { 1, 6, 7 });
		assertSequences("/cuchillo.s", null, -1, -1, "/cuchillo.ani", new int[] { 9, 10, 11, 12 });
		for(int i = 0; i < 5; i++)
			assertSequences("/karate.s", "/cacha" + i + ".pal", -1, -1, "/karate.ani", new int[] { 1, 3, 7, 18, 19 });
		assertSequences("/karate.s", "/cacha0.pal", 0, 8, "/karate.ani", new int[] { 1, 7 });
		assertSequences("/intro.s", null, -1, -1, "/intro.ani", new int[] { 1, 2, 3, 4 });
		assertSequences("/end.s", null, -1, -1, "/end.ani", new int[] { 1, 2, 3, 4, 5, 6, 7, 8 });

		assertEquals(16, MainMenu.loadText("/intro.txt", null, 0, null).length);
		assertEquals(21, MainMenu.loadText("/end.txt", null, 0, null).length);
		assertEquals(5, MainMenu.loadText("/niveles.txt", null, 0, null).length);
		assertTrue(MainMenu.loadText("/credits.txt", null, 0, null).length > 0);
		// More entries than the TEXT_RECORD index means texts[TEXT_RECORD] can be read.
		assertTrue(App.game.texts.length > MainMenu.TEXT_RECORD);

		String[] music = { App.MUSIC_MAIN, App.MUSIC_INGAME };
		for(int i = 0; i < music.length; i++) {
			// A positive tick length shows the sequence parsed and holds events.
			assertTrue(MidiSystem.getSequence(App.class.getResourceAsStream(music[i])).getTickLength() > 0);
			assertNotNull(Game.canvas.createPlayer(music[i], "audio/midi"));
		}
	}

}
