/*
 * A screen that draws five labels, moves a wrapping selection on the up and down keys and acts on
 * the chosen item when a confirm key is pressed; it also holds static helpers shared by other
 * screens: text loading broken into lines that fit a width, clamping, random seeds and the best
 * score. The labels are rebuilt after every key, so a changed difficulty, sound option or volume
 * shows at once. init must run before nextSeed, as random is only created there.
 */
package unnamed;

import app.App;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/*** main menu, and the text helpers ***/
public final class MainMenu extends BaseScreen {

	/*** variables ***/
	// labels follow GameScreen's own in /text.txt
	public static final byte TEXT_PLAY = 8, TEXT_DIFFICULTY = 9, TEXT_EASY = 10, TEXT_VOLUME = 13, TEXT_EXIT = 14, TEXT_RECORD = 15;

	/**
	 * Built by setLabels from App.game.texts and the current settings.
	 */
	public String[] items;
	/**
	 * Kept within 0..opcionesMostrar-1 by the wrap-around in handleKey.
	 */
	public int selected;
	public boolean showRecord;

	/**
	 * Only raised by updateRecord, and shared by every instance.
	 */
	public static int record;
	private static Random random;



	/*** screen ***/
	public static void init() {
		random = new Random();
		App.loadFont();
	}


	public final boolean setup() {
		App.setCommands(App.SK_OK);
		setLabels();
		// Music starts only when the sound option is SOUND_MUSICA.
		if(App.bSound == App.SOUND_MUSICA)
			App.playMusic(App.MUSIC_MAIN, 1);
		return true;
	}


	public final void silence() {
		App.stopMusic();
	}


	public final void release() {
		super.release();
		// Cleared here so the record line shows only after show() and until the screen is left.
		showRecord = false;
	}


	public final void update() { }


	private void setLabels() {
		String[] texts = App.game.texts;
		// A setting's label is its name joined with the text of its value: difficulty 1 gives
		// texts[9] + texts[11], and bSound picks texts[6 + bSound].
		items = new String[] {
			texts[TEXT_PLAY],
			texts[TEXT_DIFFICULTY] + texts[TEXT_EASY + App.game.difficulty],
			texts[4] + texts[6 + App.bSound],
			texts[TEXT_VOLUME] + App.vol,
			texts[TEXT_EXIT] };
	}


	public final void render(final Graphics g) {
		int width = GameCanvas.canvas.getWidth(), height = GameCanvas.canvas.getHeight();
		// The clip is reset to the whole canvas before clearing, so no clip left by an earlier
		// draw cuts the black fill.
		g.setClip(0, 0, width, height);
		g.setColor(0);
		g.fillRect(0, 0, width, height);

		BitmapFont font = App.font;
		if(showRecord)
			font.drawString(g, App.game.texts[TEXT_RECORD] + record, App.MP_X, App.yPORTADA, 1);

		int y = App.yMENU;
		for(int i = 0; i < App.opcionesMostrar; i++) {
			font.drawString(g, items[i], App.MP_X, y, 1);
			if(i == selected) {
				g.setColor(0xffffff);
				// The rectangle sits left of the item: its x is MP_X less half the item's width,
				// less wSelector and 2 more pixels, so an item 40 wide with wSelector 6 puts it at
				// MP_X - 28; its y centres hSelector within the line's height.
				g.drawRect(App.MP_X - (font.textWidth(items[i]) >> 1) - App.wSelector - 2, y + ((font.maxHeight - App.hSelector) >> 1), App.wSelector, App.hSelector);
			}
			y += font.maxHeight + 1;
		}
		App.drawCommands(g);
	}


	public final void handleKey(final int keyCode) {
		int[] keys = GameCanvas.canvas.keyCodes;

		// Adding opcionesMostrar - 1 instead of subtracting 1 keeps the modulo non-negative: from
		// 0 with 5 items it gives (0 + 4) % 5 = 4, the last item.
		if(keyCode == keys[0] || keyCode == keys[8])
			selected = (selected + App.opcionesMostrar - 1) % App.opcionesMostrar;
		else if(keyCode == keys[1] || keyCode == keys[9])
			selected = (selected + 1) % App.opcionesMostrar;
		else if(keyCode == keys[4] || keyCode == keys[12] || keyCode == keys[13])
			switch(selected) {
				case 0:
					App.game.setState(9);
					break;
				case 1:
					// Cycles through as many difficulties as throwIntervals has entries, back to 0
					// after the last.
					App.game.difficulty = (byte)((App.game.difficulty + 1) % App.game.throwIntervals.length);
					break;
				case 2:
					App.changeSoundOption(App.MUSIC_MAIN);
					break;
				case 3:
					App.changeVolume();
					break;
				default:
					GameCanvas.canvas.shutdown(true);
			}
		// Rebuilt after every key, including keys that change nothing.
		setLabels();
	}


	public final void showMenu(final boolean externalMenu) { }


	// the menu with the record
	public final void show() {
		showRecord = true;
	}


	/*** statics ***/
	// the lines of a resource (UTF-8) or of text; with a font, each broken at spaces to fit width
	public static String[] loadText(final String resource, final BitmapFont font, final int width, String text) {
		try {
			// With a resource its whole content is read as UTF-8 and replaces text; a read failure
			// gives an empty array.
			if(resource != null)
				text = new String(FrameSet.readAll(resource), "UTF-8");
		} catch(Exception e) {
			e.printStackTrace();
			return new String[0];
		}

		Vector lines = new Vector();
		int start = 0;
		while(start < text.length()) {
			int end = text.indexOf('\n', start);
			// Lines end at each newline and lose a trailing carriage return, so "a\r\nb\n" gives
			// "a" and "b"; a final newline adds no empty line, as the loop ends once start passes
			// the text.
			if(end < 0)
				end = text.length();
			String line = text.substring(start, end);
			if(line.endsWith("\r"))
				line = line.substring(0, line.length() - 1);
			start = end + 1;

			if(font == null) {
				lines.addElement(line);
				continue;
			}

			// break at the last space that fits
			while(font.textWidth(line) > width) {
				int cut = line.lastIndexOf(' ');
				while(cut > 0 && font.textWidth(line.substring(0, cut)) > width)
					cut = line.lastIndexOf(' ', cut - 1);
				if(cut <= 0)
					break;
				lines.addElement(line.substring(0, cut));
				line = line.substring(cut + 1);
			}
			lines.addElement(line);
		}

		String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}


	public static int clamp(final int v, final int min, final int max) {
		return v < min ? min : (v > max ? max : v);
	}


	public static long nextSeed() {
		return random.nextLong();
	}


	// keeps the best score; true where this one beat it
	public static boolean updateRecord(final int score) {
		// An equal score does not replace the record.
		if(score <= record)
			return false;
		record = score;
		return true;
	}

}
