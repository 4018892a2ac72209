package unnamed;

import app.App;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws the level map through a double-buffered viewport. A normal scroll copies the previous
 * frame shifted and repaints only the newly exposed strips.
 */
public final class LevelRenderer {

    /**
     * Tiles del nivel
     */
    public Image[] tiles;

    /**
     * Ancho del mapa expresado en tiles
     */
    public int width;

    /**
     * Alto del mapa expresado en tiles
     */
    public int height;

    /**
     * Ancho del mapa expresado en pixeles
     */
    public int mapPixelWidth;

    /**
     * Alto del mapa expresado en pixeles
     */
    public int mapPixelHeight;

    /**
     * Mapa del nivel (cada tile se presenta por un byte)
     */
    public byte[] map = new byte[64 * 16];

    /**
     * Animacion actual de los tiles dinamicos
     */
    public byte[] animCounters = new byte[64 * 16];

    /**
     * Ancho del viewport
     */
    public int viewWidth;

    /**
     * Alto del viewport
     */
    public int viewHeight;

    /**
     * Posicion X anterior del screen
     */
    public int lastScrollX;

    /**
     * Posicion Y anterior del screen
     */
    public int lastScrollY;

    /**
     * Posicion X actual del screen
     */
    public int scrollX;

    /**
     * Posicion Y actual del screen
     */
    public int scrollY;

    /**
     * Offset X
     */
    private int offsetX;

    /**
     * Offset Y
     */
    private int offsetY;

    /**
     * Imagen actual
     */
    private Image frontImage;

    /**
     * Imagen siguiente
     */
    private Image backImage;

    /**
     * Graphics de la imagen actual
     */
    private Graphics frontGraphics;

    /**
     * Graphics de la imagen siguiente
     */
    private Graphics backGraphics;

    /**
     * Animacion de los tiles dinamicos
     */
    public byte tileFrame;

    // Identificador del nivel actual
    public byte levelType;

    // Posicion en pantalla del tile marcador (0 si no es visible)
    public int markerX;

	// Offset del background
	public int centerOffset;

	// Arreglo de planos
	public Image[] backdropRows;

    public LevelRenderer() { }

    /**
     * Cargar el tileset
     */
    public final void loadTiles() {

    	try {

    		// Obtener el id del nivel
    		levelType = App.fondos[App.game.level];

			// The sheet is cut row by row into 16x16 tiles, so a tile's index is row * (sheet
			// width / 16) + column. Example: a 64x32 sheet gives 8 tiles, and tile 5 is the one at
			// (16,16).
			Image tileset = Image.createImage("/fase" + levelType + "_t.png"); int j;

			// Asignar el arreglo de tiles
			tiles = new Image[(tileset.getWidth() >> 4) * (tileset.getHeight() >> 4)];

			// Indice del tile
			j = 0;

			// Recorrer las filas
			for (int by = 0; by < tileset.getHeight(); by += 16) {

			    // Recorrer las columnas
				for (int bx = 0; bx < tileset.getWidth(); bx += 16) {

					// Generar el nuevo tile
					tiles[j] = Image.createImage(16, 16);

					// Obtener sus graficos
					Graphics g = tiles[j].getGraphics();

					// Transcribir el fragmento
					g.drawImage(tileset, -bx, -by, Graphics.TOP | Graphics.LEFT);

					j++;

				}

			}

		} catch (Exception e) { }

		// This runs even if tile loading failed; it uses whatever levelType was set inside the
		// try.
		loadBackdrop("/suelo.dat", "/suelo" + levelType + ".pal", levelType);

    	// A huge last position makes the next non-forced scrollTo see a jump larger than the view,
    	// so every tile is repainted.
    	lastScrollX = Integer.MAX_VALUE;
    	lastScrollY = Integer.MAX_VALUE;

    }

    /**
     * Redimensionar el renderizador
     */
    public final void setViewSize(int w, int h) {

		// Buffers are recreated only when the size changes. The new images are not painted here,
		// so a forced scrollTo has to follow.
		if (w != viewWidth || h != viewHeight) {

			viewWidth = w;
			viewHeight = h;

			// Crear la imagen actual
			frontImage = Image.createImage(w, h);

			// Obtener su Graphics
			frontGraphics = frontImage.getGraphics();

			// Crear la imagen siguiente
			backImage = Image.createImage(w, h);

			// Obtener su Graphics
			backGraphics = backImage.getGraphics();

		}

    }

    /**
     * Cargar el mapa
     */
    public final boolean loadLevel(String file) {

		try {

		    // Obtener el acceso al archivo indicado
			InputStream is = getClass().getResourceAsStream(file);

			// A missing resource returns false and leaves map, sizes and scroll untouched.
			if (is == null) return false;

			// Leer las dimensiones del mapa
			width = is.read();
			// Each dimension is one unsigned byte. width * height must fit the 1024-byte map.
			// Example: 64 x 16 tiles is 1024 x 256 pixels.
			mapPixelWidth = width << 4;

			height = is.read();
			mapPixelHeight = height << 4;

			// Leer el mapa del archivo
			is.read(map, 0, width * height);

			// Cerrar el acceso al archivo
			is.close();

		} catch (Exception e) {

			// A read error is only printed; the view is still redrawn and true is returned.
			e.printStackTrace();

		}

    	// Redibujar toda la vista desde el origen
    	scrollTo(0, 0, true);
    	return true;

    }

    /**
     * Dibujar los tiles visibles por el puerto
     */
    private final void drawTileRegion(Graphics g, int bx, int by, int bw, int bh) {

    	// A zero-sized strip draws nothing and leaves the clip unchanged.
    	if (bw == 0 || bh == 0) return;

    	g.setClip(bx, by, bw, bh);

    	// Tile range covering the first and last pixel of the region in map coordinates. Example:
    	// scrollX 20, bx 0, bw 40 covers pixels 20..59, which is tiles 1..3.
    	int startTileX = (scrollX + bx) >> 4; // x
    	int startTileY = (scrollY + by) >> 4; // y

    	int endTileX = (scrollX + bx + bw - 1) >> 4;
    	int endTileY = (scrollY + by + bh - 1) >> 4;

    	int tilesWide = endTileX - startTileX + 1;
    	int tilesHigh = endTileY - startTileY + 1;

    	// The map is row-major. adjust skips the rest of the row after the drawn columns.
    	int index = startTileY * width + startTileX;
    	int adjust = width - tilesWide;

    	// offsetX is -scrollX, which turns map pixels into buffer pixels. The clip trims the
    	// partial tiles at the edges.
    	int startX = offsetX + (startTileX << 4);
    	int startY = offsetY + (startTileY << 4);
    	int drawX = startX;
    	int drawY = startY;

		for (int yCount = tilesHigh; yCount != 0; yCount--) {

		    for (int xCount = tilesWide; xCount != 0; xCount--) {

				// Obtener el tile actual
		    	byte tile = map[index++];

		    	// Ids beyond the tileset fall back to tile 0.
		    	if (tile >= tiles.length) tile = 0;

				g.drawImage(tiles[tile], drawX, drawY, Graphics.LEFT | Graphics.TOP);
				drawX += 16;

			}

			index += adjust;
			drawX = startX;
			drawY += 16;

		}

    }

    /**
     * Dibujar los tiles dinamicos visibles
     */
    private final void drawTiles(Graphics g) {

    	// Animated tiles are drawn straight onto the target every frame, never into the scroll
    	// buffers, so they are not copied when scrolling.
    	g.setClip(0, 0, viewWidth, viewHeight);

    	// Obtener los indices de los tiles (X/Y)
    	int startTileX = scrollX >> 4;
    	int startTileY = scrollY >> 4;

    	int endTileX = (scrollX + viewWidth - 1) >> 4;
    	int endTileY = (scrollY + viewHeight - 1) >> 4;

    	// Calcular el numero maximo de tiles visibles
    	int tilesWide = endTileX - startTileX + 1;
    	int tilesHigh = endTileY - startTileY + 1;

    	// Calcular el indice
    	int index = startTileY * width + startTileX;
    	int adjust = width - tilesWide;

    	// Calcular el punto inicial de renderizado
    	int startX = offsetX + (startTileX << 4);
    	int startY = offsetY + (startTileY << 4);
    	int drawX = startX;
    	int drawY = startY;

    	// markerX stays 0 when no marker tile (15) is visible; Monster only uses it when it is
    	// greater than 0.
    	markerX = 0;

		for (int yCount = tilesHigh; yCount != 0; yCount--) {

		    for (int xCount = tilesWide; xCount != 0; xCount--) {

		    	switch (levelType) {
		    	case 1:

			    	if (map[index] == 0) {

		    			 // Each cell has its own counter, bumped once per drawn frame. Counts
		    			 // 1..11 draw tiles[count >> 2], 12..17 draw tile 2, and below 24 tile 1
		    			 // is drawn on top. After 104 it resets to -1, so the byte never overflows
		    			 // and the cycle is 106 frames.
		    			 if (++animCounters[index] < 12) g.drawImage(tiles[animCounters[index] >> 2], drawX, drawY, Graphics.LEFT | Graphics.TOP);
		    			 else if (animCounters[index] < 18) g.drawImage(tiles[2], drawX, drawY, Graphics.LEFT | Graphics.TOP);

		    			 // Reiniciar el ciclo de animacion
		    			 if (animCounters[index] < 24) g.drawImage(tiles[1], drawX, drawY, Graphics.LEFT | Graphics.TOP);
		    			 	else if (animCounters[index] > 104) animCounters[index] = -1;

		    		}

		    		break;
		    	case 2:

					// Here map[index] is 0, so the animated tile is tiles[tileFrame], which runs
					// 0..2. The marker position is stored in world coordinates as cameraX plus the
					// screen x.
					if (map[index] == 0) {

						// Tile animado
						g.drawImage(tiles[map[index] + tileFrame], drawX, drawY, Graphics.LEFT | Graphics.TOP);

					}

					// Guardar la posicion del tile marcador
					if (map[index] == 15) markerX = App.game.cameraX + drawX;

		    		break;
		    	}

		    	drawX += 16;
		    	index++;

			}

			index += adjust;

			drawX = startX;
			drawY += 16;

		}

    }

    /**
     * Dibujar el siguiente frame en el back buffer
     *
     * xNewPosition - Posicion X del scroll
     * yNewPosition - Posicion Y del scroll
     * force - Redibujar toda la vista
     */
    public final void scrollTo(int xNewPosition, int yNewPosition, boolean force) {

    	// Limitar el eje X del scroll
    	scrollX = xNewPosition = MainMenu.clamp(xNewPosition, 0, mapPixelWidth - viewWidth);

		// Limitar el eje Y del scroll
		scrollY = yNewPosition = MainMenu.clamp(yNewPosition, 0, mapPixelHeight - viewHeight);

		// Determinar el offset de las graficas
		offsetX = -xNewPosition;
		offsetY = -yNewPosition;

		if (force) {

			drawTileRegion(backGraphics, 0, 0, viewWidth, viewHeight);

		} else {

			// Pixels moved on each axis, capped at the view size; a larger jump repaints the whole
			// view.
			int width  = Math.min(viewWidth,  Math.abs(lastScrollX - xNewPosition));
			int height = Math.min(viewHeight, Math.abs(lastScrollY - yNewPosition));

			if (width == 0 && height == 0) return;

			// The exposed strip is on the left/top when moving left/up, otherwise on the
			// right/bottom. Example: view 176 wide, x going from 100 to 108 gives width 8 and
			// sideX 168, and the old frame is drawn at -8.
			int sideX = (xNewPosition < lastScrollX) ? 0 : (viewWidth - width);
			int sideY = (yNewPosition < lastScrollY) ? 0 : (viewHeight - height);

			backGraphics.setClip(0, 0, viewWidth, viewHeight);
			backGraphics.drawImage(frontImage, lastScrollX - xNewPosition, lastScrollY - yNewPosition, Graphics.TOP | Graphics.LEFT);

			// The vertical strip leaves out the rows the horizontal strip paints, so the corner is
			// not drawn twice.
			drawTileRegion(backGraphics, sideX, (yNewPosition < lastScrollY) ? height : 0, width, viewHeight - height);
			drawTileRegion(backGraphics, 0, sideY, viewWidth, height);

		}

		// Efectuar la copia de las imagenes

		Image temp;

		// Front now holds the frame just built. The old front becomes the back for the next
		// scroll, which copies from front.
		temp = frontImage;
		    frontImage = backImage;
		backImage = temp;

		Graphics tGraphics;

		tGraphics = frontGraphics;
		    frontGraphics = backGraphics;
		backGraphics = tGraphics;

		// Guardar la ultima posicion
		lastScrollX = xNewPosition;
		lastScrollY = yNewPosition;

    }

    /**
     * Dibujar el siguiente frame en el puerto
     */
    public final void draw(Graphics g, int px, int py) {

		// Dibujar el siguiente frame
		g.drawImage(frontImage, px, py, Graphics.LEFT | Graphics.TOP);

		// This switches on App.game.level, not levelType. Only levels 2..4 overlay animated tiles,
		// while drawTiles itself switches on levelType.
		switch (App.game.level) {
		default:

			break;
		case 4:

			// drawTiles works in viewport coordinates; the translate places them at (px,py) and is
			// undone before returning.
			g.translate(px, py);

			// Graficos dinamicos
			drawTiles(g);

			g.translate(-px, -py);

			return;
		case 3:

			g.translate(px, py);

			// Graficos dinamicos
			drawTiles(g);

			g.translate(-px, -py);

			return;
		case 2:

			// Transladar el origen
			g.translate(px, py);

			// Graficos dinamicos
			drawTiles(g);

			g.translate(-px, -py);

			return;
		case 1:

			break;
		case 0:

			break;

		}

    }

    /**
     * Actualizar los tiles dinamicos
     */
    public final void animate() {

		switch (levelType) {
		case 2:

			// Increase frame
			tileFrame++;
			// Cycles 0, 1, 2 for the three animated tile images.
			if (tileFrame == 3) tileFrame = 0;

			break;
		case 1:

			// Esta activo
			if (tileFrame > 0) {

				// Siguiente frame
				tileFrame++;

				// Fin de la animacion
				if (tileFrame == 11) tileFrame = 0;

			} else { // Mirar si necesita activarse

				// A run only starts when the millisecond clock's low six bits are zero. It then
				// lasts while tileFrame goes 1..10 and returns to 0.
				if ((System.currentTimeMillis() & 63) == 0) tileFrame = 1;

			}

			break;
		}

	}

	// Manejo de planos
	///////////////////////////

	// Cargar el fondo
	private void loadBackdrop(String pixelsFile, String paletteFile, byte index) {

		try {

			// Abrir los tiles
			FrameSet tiles = new FrameSet();

			// Generar la imagen del fondo
			Image backdrop = tiles.loadImage(pixelsFile, paletteFile);

			// Liberar recursos
			tiles.release();

			// Ancho del fondo
			int w = backdrop.getWidth();

			// Calcular el centro
			centerOffset = (backdrop.getWidth() - App.wScreen) >> 1;

			// Arreglo de lineas
			backdropRows = new Image[backdrop.getHeight()];

			// Every row but the last becomes its own 1-pixel image so drawBackdrop can shift rows
			// independently. The last row also holds the base image tiled across, with one copy
			// centred.
			int i;

			// Recorrer las lineas
			for (i = 0; i < (backdrop.getHeight() - 1); i++) {

				// Generar la linea
				backdropRows[i] = Image.createImage(w, 1);
				backdropRows[i].getGraphics().drawImage(backdrop, 0, -i, 0);

			}

			// Imagen base del nivel
			Image waters = GameCanvas.loadImage("/base" + index + ".png");

			// Generar la ultima linea
			backdropRows[i] = Image.createImage(w, waters.getHeight());

			// Obtener sus graphics
			Graphics g = backdropRows[i].getGraphics();

			// Escribir en la capa correspondiente
			g.drawImage(backdrop, 0, -i, 0);

			// Ancho de la imagen base
			int waterWidth = waters.getWidth();

			// Repetir la imagen base centrada a lo ancho
			for (i = ((w - waterWidth) >> 1) % waterWidth - waterWidth; i < w; i += waterWidth)
				g.drawImage(waters, i, 1, 0);

		} catch (Exception e) {

			e.printStackTrace();

		}

	}

	// Dibujar el fondo
	public final void drawBackdrop(Graphics g, int dx, int dy) {

		// dx is wrapped into 0..15, so the pattern repeats every 16 pixels.
		dx %= 16; if (dx < 0) dx = 16 + dx;

		// Shifts use 8.8 fixed point, and each row moves further than the one above. Example: dx
		// 15 gives step 256, so row i is shifted 15 + i. dx 0 gives step 16, so row i is shifted i
		// / 16.
		int delay, line;

		// Llenado fixed point
		int bk_dx = dx << 8;

		// Calcular el delay
		delay = (bk_dx + 256) / 16;

		// Recorrer el espacio total
		for (int i = 0; i < backdropRows.length; i++) {

			// Obtener el offset de la linea
			line = bk_dx >> 8;

			// Dibujar la linea
			g.drawImage(backdropRows[i], line - centerOffset, dy + i, 0);

			// Incrementar el area escrita
			bk_dx += delay;

		}

	}

    /**
     * Liberar los recursos reservados
     */
    public final void release() {

    	frontImage = null;
    	backImage  = null;
    	frontGraphics = null;
    	backGraphics  = null;

    	// Liberar recursos
		map = null;
		animCounters = null;

		// Only references are dropped; map and animCounters become null, so loadLevel and drawing
		// need new arrays before use.
		for (int i = tiles.length - 1; i >= 0; i--) tiles[i] = null; tiles = null;

    }

}
