package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/*%%%
SHEET (.s):
- frames: short
- per frame: srcX, srcY, width, height, anchorX, anchorY: short each
  (a rectangle of the image, and its point drawn at the sprite's position)
- size: int, then that many bytes of an indexed-colour PNG
PALETTE (.pal):
- red, green, blue: byte each, per colour (the data of a PNG PLTE chunk)
BACKDROP (.dat):
- width, height: short each
- width * height bytes: palette indices, row by row
*/

/*** sprite sheet ***/
public final class FrameSet {

	/*** variables ***/
	public Image image;

	public short[] frames;// 6 shorts per loaded frame
	public int count;
	public int first;// the file's id of the first loaded frame

	private static final int[] TRANSFORMS = { Sprite.TRANS_NONE, Sprite.TRANS_MIRROR, Sprite.TRANS_MIRROR_ROT180, Sprite.TRANS_ROT180 };



	/*** methods ***/
	public final FrameSet load(final String file) throws IOException {
		return load(file, null, -1, -1);
	}


	public final FrameSet load(final String file, final int first, final int last) throws IOException {
		return load(file, null, first, last);
	}


	// only frames first..last (-1, -1 all), the image in the palette's colours where one is given
	public final FrameSet load(final String file, final String palette, int first, int last) throws IOException {
		DataInputStream dis = new DataInputStream(getClass().getResourceAsStream(file));

		int total = dis.readShort();
		if(first < 0) {
			first = 0;
			last = total - 1;
		}
		this.first = first;
		count = last - first + 1;
		frames = new short[count * 6];

		for(int i = 0; i < total * 6; i++) {
			short value = dis.readShort();
			if(i >= first * 6 && i < (last + 1) * 6)
				frames[i - first * 6] = value;
		}

		byte[] png = new byte[dis.readInt()];
		GameCanvas.readFully(dis, png, 0, png.length);
		dis.close();

		if(palette != null)
			setPalette(png, readAll(palette));

		image = Image.createImage(png, 0, png.length);
		return this;
	}


	// the drawable id of the file's frame, -1 where it was not loaded
	public final int mapIndex(final int id) {
		return (id >= first && id < first + count) ? id - first : -1;
	}


	public final int frameIdAt(final int id) {
		return mapIndex(id);
	}


	// flags: 1 mirror horizontally, 2 vertically
	public final void draw(final Graphics g, final int frame, final int x, final int y, final int flags) {
		if(frame < 0 || frame >= count)
			return;

		int o = frame * 6;
		g.drawRegion(image, frames[o], frames[o + 1], frames[o + 2], frames[o + 3], TRANSFORMS[flags & 3],
			left(frame, x, flags), top(frame, y, flags), Graphics.TOP | Graphics.LEFT);
	}


	// the left and the top side of a frame whose anchor is drawn at x, y, mirrored by flags
	public final int left(final int frame, final int x, final int flags) {
		int o = frame * 6;
		return x - ((flags & 1) != 0 ? frames[o + 2] - frames[o + 4] : frames[o + 4]);
	}


	public final int top(final int frame, final int y, final int flags) {
		int o = frame * 6;
		return y - ((flags & 2) != 0 ? frames[o + 3] - frames[o + 5] : frames[o + 5]);
	}


	// an image from a file of palette indices and a palette
	public final Image loadImage(final String pixels, final String palette) throws IOException {
		byte[] colours = readAll(palette);
		DataInputStream dis = new DataInputStream(getClass().getResourceAsStream(pixels));

		int w = dis.readShort(), h = dis.readShort();
		int[] rgb = new int[w * h];
		for(int i = 0; i < rgb.length; i++) {
			int c = (dis.readByte() & 0xff) * 3;
			rgb[i] = 0xff000000 | (colours[c] & 0xff) << 16 | (colours[c + 1] & 0xff) << 8 | (colours[c + 2] & 0xff);
		}

		dis.close();
		return Image.createRGBImage(rgb, w, h, false);
	}


	public final void release() {
		image = null;
		frames = null;
		count = 0;
	}


	// the PNG's PLTE colours replaced by the palette's, its CRC made anew
	private static void setPalette(final byte[] png, final byte[] colours) {
		int pos = 8;

		while(pos + 8 <= png.length) {
			int length = readInt(png, pos);
			if(png[pos + 4] == 'P' && png[pos + 5] == 'L' && png[pos + 6] == 'T' && png[pos + 7] == 'E') {
				System.arraycopy(colours, 0, png, pos + 8, Math.min(length, colours.length));

				int crc = 0xffffffff;
				for(int i = pos + 4; i < pos + 8 + length; i++) {
					crc ^= png[i] & 0xff;
					for(int k = 0; k < 8; k++)
						crc = (crc >>> 1) ^ (0xedb88320 & -(crc & 1));
				}
				crc = ~crc;
				for(int i = 0; i < 4; i++)
					png[pos + 8 + length + i] = (byte)(crc >> (24 - i * 8));
				return;
			}
			pos += length + 12;
		}
	}


	private static int readInt(final byte[] data, final int pos) {
		return (data[pos] & 0xff) << 24 | (data[pos + 1] & 0xff) << 16 | (data[pos + 2] & 0xff) << 8 | (data[pos + 3] & 0xff);
	}


	// a resource's bytes
	static byte[] readAll(final String resource) throws IOException {
		InputStream is = FrameSet.class.getResourceAsStream(resource);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[256];

		for(int n; (n = is.read(buffer)) > 0; )
			bytes.write(buffer, 0, n);

		is.close();
		return bytes.toByteArray();
	}

}
