/*
 * MIDlet entry point and shared static hub: it holds layout and gameplay constants read elsewhere,
 * plus the singleton screens, font, soft-key icons and sound state. startApp builds the canvas and
 * the screens once, then shows the main menu; destroyApp shuts the canvas down and waits for its
 * game thread. The music methods share music, currentMusic, bSound and vol, so a track is only
 * started through playMusic and released through stopMusic.
 */
package app;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.BitmapFont;
import unnamed.GameCanvas;
import unnamed.GameScreen;
import unnamed.MainMenu;
import unnamed.StoryScreen;

/*** loader class ***/
public class App extends MIDlet {
	

	/*** constants ***/
	// screen sizes
	public static final short wScreen = 132,	mScreen = wScreen >> 1,	hScreen = 176;
	
	// menu positions
	public static short 
		yMENU = 113, MP_X = mScreen, yPORTADA = 2, opcionesMostrar = 5;

	// heads-up display positions
	public final static short
		// score
		xScore = 5, xScore2 = mScreen, xTime = wScreen - 5, yScore1 = 3, yScore2 = 10;
	/**
	 * incCifras is integer half of cifras: 7 / 2 gives 3.
	 */
	public final static byte
		wPuntoVidas = 8,
		// number of digits
		cifras = 7, separacionNumeros = 9, hNumeros = 9, incCifras = cifras / 2, cifrasReloj = 3,
		// energy
		wENERGIA = 48, yBarra = 0, xEnergia = 18;
	public final static short xEnergia2 = 115;
	public final static byte yEnergia = 5, hEnergia = 3,
		// speed
		charSpeed1 = 6, charSpeed2 = 3;
	public final static short xLenta2 = 128;
	public final static byte xLenta1 = 48, yLetrero = 100;
	
	// side-scrolling level data
	public static final byte
		wTile = 4, hSUELO = 24, despSUELO = (byte)(wTile + 1);
	
	// general mechanics
	public final static byte
		incChicaX = wTile - 1, // 3
		incChicaXGolpe = 1,
		incMaloX = wTile, // 4
		distanciaCoger = (wTile << 1), // 8
		separacionCola = 6,
		distanciaLanzar = 15 * wTile, // 60
		distanciaRetroceder = distanciaCoger >> 1, // 4
		incrementoCogida = 2;
	
	// weapon mechanics
	public final static byte
		yCuchilloAlto = 42,	yCuchilloBajo = 30,
		yBoomerangAlto = -42, yBoomerangBajo = -15,
		amplitudBoomerang = 13, vCuchillo = amplitudBoomerang >> 1;
	
	// enemy mechanics
	public final static byte
		distanciaAccionMalote = (wTile << 1) * 5, // 40
		distanciaRetorno = 20 * wTile, // 80
		hRodillos = 12, incRollo = hRodillos >> 1, // 6
		hSpider = 12,
		wSelector = 11, hSelector = 12;
	
	// flame dimensions
	public final static byte
		xLlama = 32, yLlamaAlta = 40, yLlamaBaja = 30;
	
	// intro text and scene positions
	public static final short
		yTextIntro = hScreen - 56, yTextLevel = yTextIntro - 2, ySceneIntro = yTextIntro - 12, separacionRodear = 40;
	
	// scrolling speed
	public final static byte
		incScroll = wTile >> 1; // 2



	/*** game resources ***/
	public static GameScreen game;
	public static MainMenu mainMenu;
	public static StoryScreen intro;
	public static boolean demo = false;
	
	public static BitmapFont font;

	// control bar icons
	public static final byte SK_OK = 1, SK_BACK = 2, SK_SKIP = 4, SK_MENU = 8;
	public static Image[] commands;
	
	/**
	 * Bit mask of the SK_ flags, stored by setCommands and tested bit by bit in drawCommands.
	 */
	public static int comandos;
	
	// sound 
	public static byte bSound, vol;
	/**
	 * changeSoundOption cycles bSound only between SOUND_OFF and SOUND_MUSICA.
	 */
	public static final byte SOUND_OFF = 0, SOUND_MUSICA = 1, SOUND_FX = 2;
	
	// music
	public static final String MUSIC_MAIN = "/main", MUSIC_INGAME = "/accion";
	/**
	 * Held as Object and cast to Player wherever a control is needed; null while nothing plays.
	 */
	public static Object music = null;
	/**
	 * Lets playMusic skip a restart when asked for the track already playing; stopMusic clears it.
	 */
	static private String currentMusic = null;

	// sound effects
	public static Object efectos[];
	public static byte prevFxId;
	public static final byte FX_PUNETAZO = 0, FX_PATADA = 1, FX_QUEJIDO = 2;
	
	// scenarios
	public static final byte[]fondos = { 0, 1, 2, 3, 1 };
	public static final byte numeroSuelos = 5;


	/*** methods ***/
	public void startApp() throws MIDletStateChangeException {
		try {
			// Guard so a later call to startApp does not rebuild the canvas and screens; any
			// exception during setup is swallowed.
			if(GameCanvas.canvas == null) {
				GameCanvas.create(this);
				GameCanvas.canvas.frameDelay = 61;
				
				game = new GameScreen();
				mainMenu = new MainMenu();
				// Static setup of the menu runs after the instance exists and before it is made
				// the current screen.
				MainMenu.init();
				intro = new StoryScreen();
				
				// Icons are loaded through the canvas, so this must follow GameCanvas.create.
				initCommands();				
				
				GameCanvas.canvas.setScreen(mainMenu);
			}
		} catch (Exception e) { }
	}
		
			
	public void pauseApp() {}
	

	public void destroyApp(boolean arg0) throws MIDletStateChangeException {
		// The canvas is told to stop first; join then blocks until the game thread has left its
		// loop.
		GameCanvas.canvas.shutdown(false);
		try {
			if(GameCanvas.canvas.gameThread.isAlive())
				GameCanvas.canvas.gameThread.join();
		} catch (Exception e) {}
	}

	
	/**
	 * Lazy load: the font file is parsed on the first call only and the cached instance is
	 * returned afterwards.
	 */
	public static BitmapFont loadFont() {
		if(font == null)
			font = new BitmapFont("/font.fnt");
		
		return font;
		
	}
	
	
	public static void initCommands() {
		// Slot 0 holds the confirm icon, slot 1 the cancel icon; drawCommands reuses them for the
		// skip and menu flags.
		commands = new Image[2];
		commands[0] = GameCanvas.loadImage("/ok.png");
		commands[1] = GameCanvas.loadImage("/cancel.png");
	}
	
	
	public static void setCommands(int commands) {
		App.comandos = commands;
	}
	
	
	/**
	 * Each set flag draws its icon 7 px above the bottom edge: OK and SKIP at x = 1, BACK and MENU
	 * anchored top-right at width - 10. Example: comandos = SK_OK | SK_BACK = 3 draws both
	 * corners; SK_SKIP draws the same image in the same place as SK_OK.
	 */
	public static void drawCommands(final Graphics g) {
		// draw commands
		
		if((comandos & SK_OK) != 0)
			g.drawImage(commands[0], 1, GameCanvas.canvas.getHeight() - 7, 0);
		if((comandos & SK_BACK) != 0)
			g.drawImage(commands[1], GameCanvas.canvas.getWidth() - 10, GameCanvas.canvas.getHeight() - 7, Graphics.TOP | Graphics.RIGHT);
		
		if((comandos & SK_SKIP) != 0)
			g.drawImage(commands[0], 1, GameCanvas.canvas.getHeight() - 7, 0);
		if((comandos & SK_MENU) != 0)
			g.drawImage(commands[1], GameCanvas.canvas.getWidth() - 10, GameCanvas.canvas.getHeight() - 7, Graphics.TOP | Graphics.RIGHT);
		
	}
	
	
	public static final void playMusic(String filename, int numPlayTimes)
	{
		// Nothing happens with sound off or when filename equals the current track, so repeated
		// calls for the same music do not restart it.
		if(bSound > SOUND_OFF && !filename.equals(currentMusic))
		{
			stopMusic();
			currentMusic = filename;
			music = GameCanvas.canvas.createPlayer(filename, "audio/midi");
			GameCanvas.canvas.startPlayer(music, numPlayTimes);
			System.gc();
			VolumeControl volCtrl = (VolumeControl)((Player)music).getControl("VolumeControl");
			// vol runs 0 to 2, giving levels 30, 65 and 100.
			volCtrl.setLevel(30+vol*35);
		}
	}
	
	
	public static final void stopMusic()
	{
		if(music != null)
		{
			currentMusic = null;
			try { GameCanvas.canvas.stopPlayer(music); } catch(Exception e) { }
			try { GameCanvas.canvas.closePlayer(music); } catch(Exception e) { }
			music = null;
			System.gc();
		}
	}
	
	
	public static final void changeVolume()
	{
		// Cycles vol 0 → 1 → 2 → 0.
		vol++;
		if(vol >= 3)
			vol = 0;
		// With no track playing music is null, the cast call throws and the exception is caught
		// and printed, so only vol changes.
		try {
			VolumeControl volCtrl = (VolumeControl)((Player)music).getControl("VolumeControl");
			volCtrl.setLevel(30+vol*35);				
		} catch (Exception e) { e.printStackTrace(); }		
	}
	

	public static final void changeSoundOption(String mainMenuMusic) {
		// Toggles bSound: 0 becomes 1, and 1 becomes 2 which is reset to SOUND_OFF; turning on
		// starts the given track once.
		bSound++;
		if(bSound == 2)
			bSound = SOUND_OFF;
		
		switch(bSound) {
			case 0:
				stopMusic();
				break;
			case 1:
				playMusic(mainMenuMusic, 1);
				break;
			default:
				break;				
		}
	}
	
	
}
