package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class LevelRendererTest {

	private static int[] view(LevelRenderer renderer) {
		Image image = Image.createImage(renderer.viewWidth, renderer.viewHeight);
		renderer.draw(image.getGraphics(), 0, 0);
		int[] rgb = new int[renderer.viewWidth * renderer.viewHeight];
		image.getRGB(rgb, 0, renderer.viewWidth, 0, 0, renderer.viewWidth, renderer.viewHeight);
		return rgb;
	}


	// a map of 8 x 8 tiles, each its own colour, in a view of 3 x 3: a scroll up or down and to either side shows what a full redraw shows
	@Test
	public void aDiagonalScrollShowsWhatAFullRedrawShows() throws Exception {
		Game.start();
		LevelRenderer renderer = new LevelRenderer();
		renderer.width = renderer.height = 8;
		renderer.mapPixelWidth = renderer.mapPixelHeight = 128;
		renderer.tiles = new Image[64];
		for(int i = 0; i < 64; i++) {
			renderer.tiles[i] = Image.createImage(16, 16);
			Graphics g = renderer.tiles[i].getGraphics();
			// Each tile gets a colour of its own: 0 to 63 times 0x040404, at most 0xfcfcfc.
			g.setColor(i * 0x040404);
			g.fillRect(0, 0, 16, 16);
			renderer.map[i] = (byte)i;
		}
		renderer.setViewSize(48, 48);

		// Each move goes from one corner to another, one 16-pixel tile on both axes.
		int[][] moves = { { 40, 40, 24, 24 }, { 24, 40, 40, 24 }, { 40, 24, 24, 40 } };
		for(int[] move : moves) {
			// true redraws the whole view; false scrolls from the previous one.
			renderer.scrollTo(move[0], move[1], true);
			renderer.scrollTo(move[2], move[3], false);
			int[] scrolled = view(renderer);
			renderer.scrollTo(move[2], move[3], true);
			// The scrolled view must equal a full redraw at the same place.
			assertArrayEquals(view(renderer), scrolled);
		}
	}

}
