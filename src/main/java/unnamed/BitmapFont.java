/*
 * Bitmap font read from a resource: one skipped header byte, an int byte count followed by the
 * encoded atlas image, a glyph count stored minus one, then per glyph a character code and six
 * bytes. glyphIndex maps a character's low byte to that glyph's offset in glyphData. textWidth
 * measures strings; drawChar and drawString narrow the clip to one glyph's rectangle and draw the
 * whole atlas shifted so only that glyph shows, restoring the caller's clip afterwards. The acute
 * accent character is not drawn alone but placed over the character that follows it.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/*%%%
GLYPH structure:
- srcX: byte
- srcY: byte
- width: byte
- height: byte
- offY: byte
- advance: byte
*/

public final class BitmapFont {

	/*** variables ***/
	public Image image;
	
	public byte[] glyphData;// 6 bytes per glyph
	/**
	 * Characters absent from the file keep offset 0 and so reuse the first glyph's data.
	 */
	public short[] glyphIndex;// 256 entries
	
	/**
	 * Offset of the '´' glyph; textWidth skips characters with this offset and drawString overlays
	 * it on the next character.
	 */
	public int blankGlyph;
	/**
	 * Tallest glyph height, used only for vertical anchoring.
	 */
	public int maxHeight;


	
	/*** methods ***/
	public BitmapFont(String fontfile) {
		try {
			DataInputStream dis;
			dis = new DataInputStream(getClass().getResourceAsStream(fontfile));
			
			// skip header byte
			dis.readByte();

			// read image data
			byte[] buffer;
			int imageSize = dis.readInt();
			GameCanvas.readFully(dis, buffer = new byte[imageSize], 0, imageSize);
			image = Image.createImage( buffer, 0, imageSize );
			
			// Masked to 0..255, so with the increment below a file holds 1 to 256 glyphs.
			int glyphs = dis.readByte() & 0xff;
			// stored count is one less than the number of glyphs
			glyphs++;

			// read glyph structure
			glyphData = new byte[glyphs * 6];
			// initialize index
			glyphIndex = new short[256];
			
			maxHeight = 0;

			for(int i = 0; i < glyphs; i++) {
				int offset = i*6;
				int caracter = dis.readByte() & 0xff;

				glyphData[offset + 0] = dis.readByte();
				
				glyphData[offset + 1] = dis.readByte();
				
				glyphData[offset + 2] = dis.readByte();
				
				glyphData[offset + 3] = dis.readByte();
				// Heights are compared as signed bytes.
				if(glyphData[offset + 3] > maxHeight) maxHeight = glyphData[offset + 3];
					
				glyphData[offset + 4] = dis.readByte();
				
				glyphData[offset + 5] = dis.readByte();
				
				// Offsets reach at most 255 * 6 = 1530, which fits a short.
				glyphIndex[caracter] = (short)offset;
			}

			dis.close();	
			blankGlyph = glyphIndex['´'];
		} catch(Exception e) { }
	}


	/**
	 * Returns the advance byte, not the drawn width.
	 */
	public final int charWidth(final char car) {
		return glyphData[glyphIndex[car & 0xff] + 5];
	}


	public final int textWidth(final String cad) {
		int width = 0;

		// The last character adds its drawn width instead of its advance so trailing spacing is
		// excluded; example: "ab" with advance 6 for 'a' and width 5 for 'b' measures 11.
		for(int i = 0, len = cad.length(); len != 0; len--, i++) {
			short ptr_char = glyphIndex[cad.charAt(i) & 0xff];

			if(ptr_char != blankGlyph)
				width += (len > 1) ? glyphData[ptr_char + 5] : glyphData[ptr_char + 2];
		}

		return width;
	}


	public final void drawChar(final Graphics g, final char car, int x, int y, final int anchor) {
		// The low nibble of anchor shifts x by half the width per unit and the high nibble shifts
		// y by half of maxHeight; example: width 20 and anchor 0x12 move x left by 20 and y up by
		// maxHeight / 2.
		if ((anchor & 0xf) != 0) x -= (charWidth(car) >> 1) * (anchor & 0xf);
		if ((anchor & 0xf0) != 0) y -= (maxHeight >> 1) * ((anchor>>4) & 0xf);

		// Unlike charWidth this index is not masked, so car must be below 256.
		short ptr_char = glyphIndex[car];

		int oldClipX = g.getClipX(), oldClipY = g.getClipY(), oldClipWidth = g.getClipWidth(), oldClipHeight = g.getClipHeight();

		// clipRect only intersects with the current clip, so the glyph never draws outside the
		// caller's area; the image is then shifted so atlas point (srcX, srcY) lands at (x, y +
		// offY).
		g.clipRect(x, y + glyphData[ptr_char + 4], glyphData[ptr_char + 2], glyphData[ptr_char + 3]);
		g.drawImage(image, x - glyphData[ptr_char + 0], y + glyphData[ptr_char + 4] - glyphData[ptr_char + 1],
			0);

		g.setClip(oldClipX, oldClipY, oldClipWidth, oldClipHeight);
	}


	public final void drawString(final Graphics g, final String cad, int x, int y, final int anchor) {

		short ptr_char;
		// Offset of a pending accent; 0 means none is waiting.
		int ptr_diacritico = 0;

		if ((anchor & 0xf) != 0) x -= (textWidth(cad) >> 1) * (anchor & 0xf);
		if ((anchor & 0xf0) != 0) y -= (maxHeight >> 1) * ((anchor>>4) & 0xf);
		
		int oldClipX = g.getClipX(), oldClipY = g.getClipY(), oldClipWidth = g.getClipWidth(), oldClipHeight = g.getClipHeight();

		for(int i = 0, len = cad.length(); len != 0; len--, i++) {
			char current = cad.charAt(i);
			switch(current) {
				// check diacritics
				case '´':
					// The accent neither draws nor advances x; it is remembered for the next
					// character.
					ptr_diacritico = blankGlyph;
					break;

				default:
					ptr_char = glyphIndex[current];

					// The caller's clip is restored before each glyph because clipRect can only
					// shrink the previous glyph's clip.
					g.setClip(oldClipX, oldClipY, oldClipWidth, oldClipHeight);
					g.clipRect(x, y + glyphData[ptr_char + 4], glyphData[ptr_char + 2], glyphData[ptr_char + 3]);
					g.drawImage(image, x - glyphData[ptr_char + 0], y + glyphData[ptr_char + 4] - glyphData[ptr_char + 1],
						0);

					if(ptr_diacritico != 0) {
						// The accent is right-aligned to the base glyph's advance and placed
						// vertically by its own offY alone.
						int _x = x + glyphData[ptr_char + 5] - glyphData[ptr_diacritico + 5];
						int _y = y + glyphData[ptr_diacritico + 4];

						g.setClip(oldClipX, oldClipY, oldClipWidth, oldClipHeight);
						g.clipRect(_x, _y, glyphData[ptr_diacritico + 2], glyphData[ptr_diacritico + 3]);
						g.drawImage(image, _x - glyphData[ptr_diacritico + 0], _y - glyphData[ptr_diacritico + 1],
							0);

						ptr_diacritico = 0;
					}

					x += glyphData[ptr_char + 5];
			}
		}
		g.setClip(oldClipX, oldClipY, oldClipWidth, oldClipHeight);
	}


	/**
	 * Drops the image and tables; any draw or measure call afterwards fails.
	 */
	public final void release() {
		image = null;
		glyphData = null;
		glyphIndex = null;
	}


}
