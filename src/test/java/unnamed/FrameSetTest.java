/*
 * Tests FrameSet against the game's own resources: a sheet loaded whole and in part and how file
 * frame ids map to loaded ones, where a frame lands when drawn at its anchor plain and mirrored, a
 * palette recolouring a sheet's PNG, and a backdrop built from palette indices.
 */
package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class FrameSetTest {

	/**
	 * One pixel's colour as 0xRRGGBB, its alpha dropped.
	 */
	private static int pixel(Image image, int x, int y) {
		int[] rgb = new int[1];
		image.getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0] & 0xffffff;
	}


	/**
	 * The palette's entry at index packed as 0xRRGGBB, the way loadImage packs it without alpha.
	 */
	private static int colour(byte[] palette, int index) {
		return (palette[index * 3] & 0xff) << 16 | (palette[index * 3 + 1] & 0xff) << 8 | (palette[index * 3 + 2] & 0xff);
	}


	@Test
	public void aSheetLoadedWholeAndInPartMapsItsFrames() throws Exception {
		Game.start();
		// part holds file frames 2 to 4 only.
		FrameSet whole = new FrameSet().load("/karate.s"), part = new FrameSet().load("/karate.s", 2, 4);

		assertEquals(9, whole.count);
		assertEquals(5, whole.mapIndex(5));
		assertEquals(3, part.count);
		assertEquals(0, part.mapIndex(2));
		assertEquals(2, part.frameIdAt(4));
		assertEquals(-1, part.mapIndex(1));
		assertEquals(-1, part.mapIndex(5));
		// File frame 3 is loaded frame 3 - 2 = 1 in part, so its six shorts start at 6.
		for(int i = 0; i < 6; i++)
			assertEquals(whole.frames[3 * 6 + i], part.frames[6 + i]);

		// an animation through the partial sheet shows the loaded frame, and nothing for the others
		TileMap animation = new TileMap().load("/karate.ani", part);
		// Sequences of the animation are mapped through the partial sheet: a cell of a loaded
		// frame gets its loaded id, one of a frame left out gets -1.
		assertEquals(0, animation.entries[animation.indexOf(3)].cells[0]);
		assertEquals(-1, animation.entries[animation.indexOf(1)].cells[0]);

		part.release();
		// A second release has nothing left to free; count is then 0, so every id maps to -1.
		part.release();
		assertEquals(-1, part.mapIndex(2));
	}


	@Test
	public void aFrameIsDrawnAtItsAnchorAndMirrored() throws Exception {
		Game.start();
		FrameSet sheet = new FrameSet().load("/karate.s");
		// frame 2: 42 wide, its anchor 8 from its left
		Image canvas = Image.createImage(100, 50);
		// Unmirrored, frame 2's left is 50 - 8 = 42 and it covers 42 to 83, so 41 and 84 stay
		// white.
		sheet.draw(canvas.getGraphics(), 2, 50, 40, 0);
		assertEquals(0xfafafa, pixel(canvas, 42, 20));
		assertEquals(0xfafafa, pixel(canvas, 83, 20));
		assertEquals(0xffffff, pixel(canvas, 41, 20));
		assertEquals(0xffffff, pixel(canvas, 84, 20));

		Image mirrored = Image.createImage(100, 50);
		// Mirrored, the left becomes 50 - (42 - 8) = 16 and the frame covers 16 to 57.
		sheet.draw(mirrored.getGraphics(), 2, 50, 40, 1);
		assertEquals(0xfafafa, pixel(mirrored, 16, 20));
		assertEquals(0xfafafa, pixel(mirrored, 57, 20));
		assertEquals(0xffffff, pixel(mirrored, 58, 20));

		Image none = Image.createImage(100, 50);
		// A sheet of frames 3 and 4 has count 2, so drawn frame 2 is out of range and nothing is
		// drawn.
		new FrameSet().load("/karate.s", 3, 4).draw(none.getGraphics(), 2, 50, 40, 0);
		assertEquals(0xffffff, pixel(none, 50, 20));
	}


	@Test
	public void aPaletteReplacesTheSheetsColours() throws Exception {
		Game.start();
		byte[] green = FrameSet.readAll("/m1.pal");
		Image own = new FrameSet().load("/m0.s").image, recoloured = new FrameSet().load("/m0.s", "/m1.pal", -1, -1).image;

		// The m0 sheet recoloured by m1's palette matches the m1 sheet and no longer its own
		// colour.
		assertEquals(colour(green, 0), pixel(recoloured, 1, 1));
		assertEquals(colour(green, 0), pixel(new FrameSet().load("/m1.s").image, 1, 1));
		assertTrue(pixel(own, 1, 1) != colour(green, 0));
	}


	@Test
	public void theBackdropTakesItsSizeFromTheIndicesAndItsColoursFromThePalette() throws Exception {
		Game.start();
		byte[] palette = FrameSet.readAll("/suelo2.pal");
		Image backdrop = new FrameSet().loadImage("/suelo.dat", "/suelo2.pal");

		// The size comes from the two shorts at the head of the indices file.
		assertEquals(192, backdrop.getWidth());
		assertEquals(24, backdrop.getHeight());
		assertEquals(colour(palette, 0), pixel(backdrop, 0, 0));
		assertEquals(colour(palette, 1), pixel(backdrop, 16, 23));
	}

}
