/*
 * Runs the screens shown outside play, chosen by mode: a scripted title story and end scene over a
 * scrolling tile map, a per-level recap page, a game-over wipe and a scrolling credits roll. start
 * loads the mode's text, images, tile map and sprites, and setup then places the actors and shows
 * the first line, so in the two scene modes start must run first. Each update counts down the text
 * timer, advances phase when the text index or an actor's position or state reaches a cue, and
 * moves the actors; setPhase changes speeds, animations and slots for the new phase. The actors
 * array and the sprite group's slots hold the same objects, so positions written here are what the
 * group draws. When the lines run out, title mode calls App.game.setState(3) and the end scene
 * turns into the credits, which end in the game-over wipe.
 */
package unnamed;

import app.App;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class StoryScreen extends BaseScreen {

  private static final int MODE_TITLE = 0;
  private static final int MODE_END_SCENE = 1;
  private static final int MODE_RECAP = 2;
  private static final int MODE_GAME_OVER = 3;
  private static final int MODE_STORY_SCROLL = 4;
  /**
   * Number of heading lines at the start of each story text; story lines start at this index, and
   * TEXT_PAGE_MAP values only point below it.
   */
  private static final int PAGE_BLOCK_SIZE = 4;
  /**
   * Pixels per painted frame for both the credits scroll and the game-over bars.
   */
  private static final int TITLE_INTRO_SCROLL_SPEED = 2;

  private static final int PHASE_STORY_START = 0;
  private static final int PHASE_INTRO = 1;
  private static final int PHASE_CROWD_GROUP = 2;
  private static final int PHASE_KARATE_SOLO = 3;
  private static final int PHASE_FINAL_BATTLE = 4;
  private static final int PHASE_FADE_OUT = 5;
  private static final int PHASE_BOSS_START = 6;
  private static final int PHASE_BOSS_APPROACH = 7;
  private static final int PHASE_BOSS_DEFEATED = 8;
  private static final int PHASE_ENDGAME = 9;
  private static final int PHASE_SCROLLING_CREDITS = 10;

  // Per mode: the text line shown above each story line, counted from PAGE_BLOCK_SIZE
  public final byte[][] TEXT_PAGE_MAP = new byte[][] {
    {0, 0, 2, 1, 2, 1, 2, 3, 1, 2, 1, 1},
    {2, 1, 1, 1, 2, 1, 2, 1, 1, 2, 1, 2, 1, 2, 0, 0, 0}
  };

  /**
   * Slot indices shared by the sprite group and by frameSets, animations, actors and actorSpeedX.
   */
  private static final int CHAR_CACHA = 2;
  private static final int CHAR_MARCO = 3;
  private static final int CHAR_FRANK = 6;
  private static final int CHAR_GEORGE = 0;
  private static final int CHAR_ESCUADRA = 1;
  private static final int CHAR_KUMATI = 7;
  private static final int CHAR_EXEDELFARO = 5;
  private static final int CHAR_BICHOCLOACA = 4;
  /**
   * Used as a sequence id for setSprite.
   */
  private static final int FRAME_KARATE_COMBO = 7;

  public SpriteGroup sprites;
  public FrameSet[] frameSets;
  public TileMap[] animations;
  public Actor[] actors;
  /**
   * Initial flip flags per slot; bit 1 mirrors the sprite horizontally, so slots 1 and 7 start
   * facing the other way.
   */
  public int[] actorFlips = new int[] {0, 1, 0, 0, 0, 0, 0, 1};

  public byte mode;
  public byte phase;
  public String message;
  public byte textIndex;
  /**
   * Ticks left before the next line is shown.
   */
  public short timer;
  public String[] pages;
  public String[] lines;

  public LevelRenderer tileMap;
  public int cameraX;
  /**
   * Y of the first credits line inside the credits view; it drops by 2 on each paint.
   */
  public short creditsScroll;
  public int width;
  public int height;
  public Image image;
  /**
   * In the scene modes, how far the camera has moved right, used to shift sprites left; in
   * game-over mode, the height of each black bar.
   */
  public int wipeHeight;
  /**
   * Holds -(cameraX % 32) for drawBackdrop.
   */
  public byte parallaxOffset;
  /**
   * Top of the free area below the tile map or banner, used to center the text block.
   */
  public int topY;
  /**
   * Extra x speed per slot, added in update after the group's own velocity step.
   */
  public int[] actorSpeedX;
  public BitmapFont font;

  public final boolean setup() {
    // Skips the heading lines so the first story line is page 4.
    textIndex = PAGE_BLOCK_SIZE;

    switch (mode) {
      case MODE_TITLE:
        // Places the actors and shows the first line through nextText.
        setPhase(PHASE_STORY_START);
        break;
      case MODE_END_SCENE:
        setPhase(PHASE_BOSS_START);
        break;
      default:
        break;
    }

    width = GameCanvas.canvas.getWidth();
    height = GameCanvas.canvas.getHeight();
    return true;
  }

  public final void silence() {}

  public final void start() {
    super.start();
    System.gc();
    font = App.loadFont();

    try {
      switch (mode) {
        case MODE_TITLE:
          App.setCommands(App.SK_BACK | App.SK_SKIP);
          pages = MainMenu.loadText("/intro.txt", null, 0, null);
          tileMap = new LevelRenderer();
          tileMap.loadLevel("/intro.fix");
          initTileMap();

          // The group's own constructed actors are replaced below by the actors array, one per
          // character slot.
          sprites = new SpriteGroup(8);
          sprites.offsetY = 73;

					frameSets = new FrameSet[8];
					animations = new TileMap[8];
					actors = new Actor[8];
          frameSets[CHAR_EXEDELFARO] = new FrameSet().load("/chica.s");
          animations[CHAR_EXEDELFARO] = new TileMap().load("/chica.ani", frameSets[CHAR_EXEDELFARO]);
          frameSets[CHAR_CACHA] = new FrameSet().load("/karate.s", "/cacha0.pal", 0, 8);
          animations[CHAR_CACHA] = new TileMap().load("/karate.ani", frameSets[CHAR_CACHA]);
          frameSets[CHAR_MARCO] = new FrameSet().load("/intro.s");
          animations[CHAR_MARCO] = new TileMap().load("/intro.ani", frameSets[CHAR_MARCO]);
          // Bichocloaca reuses Marco's frames and animations; Frank, Escuadra and Kumati reuse
          // George's.
          frameSets[CHAR_BICHOCLOACA] = frameSets[CHAR_MARCO];
          animations[CHAR_BICHOCLOACA] = animations[CHAR_MARCO];
          frameSets[CHAR_GEORGE] = new FrameSet().load("/m0.s", 0, 6);
          animations[CHAR_GEORGE] = new TileMap().load("/m0.ani", frameSets[CHAR_GEORGE]);
          frameSets[CHAR_KUMATI] = frameSets[CHAR_ESCUADRA] = frameSets[CHAR_FRANK] = frameSets[CHAR_GEORGE];
          animations[CHAR_KUMATI] = animations[CHAR_ESCUADRA] = animations[CHAR_FRANK] = animations[CHAR_GEORGE];
          
          actorSpeedX = new int[8];
          for (int i = 0; i < 8; i++) {
            actors[i] = new Actor();
            // Sharing the object lets setPhase and update move a sprite by writing actors[i].
            sprites.sprites[i] = actors[i];

            // Passing i as the forced index makes each character's slot equal its constant.
            switch (i) {
							case CHAR_CACHA:
							case CHAR_MARCO:
								sprites.addSprite(animations[i], i, 1, actors[i].positionX - 16, actors[i].positionY, 0, 0, 2);
								break;
							case CHAR_BICHOCLOACA:
								// Bichocloaca uses Marco's animation with sequence 3 and Marco's
								// x.
								sprites.addSprite(animations[CHAR_MARCO], i, 3, actors[CHAR_MARCO].positionX - 16, actors[i].positionY, actorFlips[i], 0, 2);
								break;
							case CHAR_EXEDELFARO:
								sprites.addSprite(animations[i], i, 1, 84, 0, 0, 0, 2);
								break;
							default:
								sprites.addSprite(animations[i], i, 1, actors[i].positionX - 16, actors[i].positionY, actorFlips[i], 0, 2);
            }
          }
          break;
        case MODE_END_SCENE:
          // Nine slots; only 0, 1, 5 and 6 get sprites here, and later phases fill others.
          sprites = new SpriteGroup(9);
          sprites.offsetY = 69;
          pages = MainMenu.loadText("/end.txt", null, 0, null);
          App.game.level = 1;
          tileMap = new LevelRenderer();
          tileMap.loadLevel("/end.fix");
          initTileMap();
					frameSets = new FrameSet[9];
					animations = new TileMap[9];
          frameSets[0] = new FrameSet().load("/end.s");
          animations[0] = new TileMap().load("/end.ani", frameSets[0]);
          frameSets[CHAR_EXEDELFARO] = new FrameSet().load("/chica.s");
          animations[CHAR_EXEDELFARO] = new TileMap().load("/chica.ani", frameSets[CHAR_EXEDELFARO]);
          
          actors = new Actor[9];
          actorSpeedX = new int[9];
          for (int i = 0; i <= 8; i++) {
            actors[i] = new Actor();
            sprites.sprites[i] = actors[i];

            switch (i) {
							case 0:
								sprites.addSprite(animations[0], i, 5, 224, 0, 1, 0, 2);
								break;
							case 1:
								sprites.addSprite(animations[0], i, 6, 224, 0, 1, 0, 2);
								break;
							case 5:
								sprites.addSprite(animations[i], i, 1, 84, 0, 0, 0, 2);
								break;
							case 6:
								sprites.addSprite(animations[0], i, 8, 224, 0, 1, 0, 2);
								break;
            }
          }
          break;
        case MODE_RECAP:
          image = GameCanvas.loadImage("/interfase.png");
          String[] levelTexts = MainMenu.loadText("/niveles.txt", null, 0, null);
          // Builds the heading from texts[0], the 1-based level number and that level's
          // description, so level 0 shows the number 1.
          levelTexts[0] = new StringBuffer()
					.append(App.game.texts[0])
					.append(" ")
					.append(App.game.level + 1)
					.append("\n\n")
					.append(levelTexts[App.game.level]).toString();

          // Wraps the combined text to the screen width.
          lines = MainMenu.loadText(null, font, App.wScreen, levelTexts[0]);
          // The text block is centered in the area below the banner image.
          topY = image.getHeight();
          break;
        case MODE_GAME_OVER:
          image = GameCanvas.loadImage("/gameover.png");
          wipeHeight = 0;
          break;
        default:
          break;
      }
    } catch (Exception error) {
      error.printStackTrace();
    }
  }

  /**
   * Sets up a 64-pixel-high map view at screen width, scrolled to the origin, and puts the text
   * area below it.
   */
  private void initTileMap() {
    if (tileMap != null) {
      tileMap.loadTiles();
      tileMap.setViewSize(App.wScreen, 64);
      tileMap.scrollTo(0, 0, true);
      topY = 64;
    }
  }

  /**
   * Drops what start loaded; exceptions are only printed, and a collection is requested
   * afterwards.
   */
  public final void release() {
    super.release();

    try {
      font = null;
      if (sprites != null) {
        // Slots are marked free before their actors are released.
        sprites.clear();
        sprites.dispose();
        sprites = null;
      }

      if (animations != null) {
        for (int i = 0; i < animations.length; i++) {
          // Indices without an animation are skipped; in the end scene most of them are null.
          if (animations[i] != null) {
            animations[i].clear();
            animations[i] = null;
            frameSets[i].release();
            frameSets[i] = null;
          }
        }

        animations = null;
        frameSets = null;
      }

      if (tileMap != null) {
        tileMap.release();
      }
      tileMap = null;
      image = null;
      message = null;

      if (pages != null) {
        for (int i = pages.length - 1; i >= 0; i--) {
          pages[i] = null;
        }
      }
      pages = null;

      if (lines != null) {
        for (int i = lines.length - 1; i >= 0; i--) {
          lines[i] = null;
        }
      }
      lines = null;
    } catch (Exception error) {
      error.printStackTrace();
    }
    System.gc();
  }

  /**
   * Exceptions thrown while painting are ignored.
   */
  public final void render(Graphics graphics) {
    try {
      switch (mode) {
        case MODE_RECAP:
          paintIntroBanner(graphics);
          return;
        case MODE_GAME_OVER:
          paintGameOverWipe(graphics);
          return;
        case MODE_STORY_SCROLL:
          paintScrollingText(graphics);
          return;
        default:
          // Title and end scene draw the tile map scene plus the soft key commands.
          paintGame(graphics);
          App.drawCommands(graphics);
          break;
      }
    } catch (Exception error) {
    }
  }

  /**
   * Draws the credits below y 88, clipped and cleared to black, and moves them up 2 pixels on each
   * call.
   */
  private void paintScrollingText(Graphics graphics) {
    int viewTop = 88;
    int viewHeight = height - viewTop;

    graphics.setClip(0, viewTop, width, viewHeight);
    graphics.setColor(0);
    graphics.fillRect(0, viewTop, width, viewHeight);
    graphics.translate(0, viewTop);

    int lineOffset = creditsScroll;
    int lineIndex = 0;
    if (creditsScroll < 0) {
      lineOffset = creditsScroll % font.maxHeight;
      lineIndex = -creditsScroll / font.maxHeight;
    }

    // When every line has scrolled off, the screen switches to the game-over wipe.
    if (lineIndex >= lines.length) {
      mode = MODE_GAME_OVER;
      wipeHeight = 0;
      return;
    }

    // Stops at the bottom of the view or when the lines run out.
    while (lineOffset < viewHeight && lineIndex < lines.length - 1) {
      font.drawString(graphics, lines[lineIndex], width >> 1, lineOffset, 1);
      lineOffset += font.maxHeight;
      lineIndex++;
    }

    creditsScroll -= TITLE_INTRO_SCROLL_SPEED;
    graphics.translate(0, -viewTop);
  }

  /**
   * Grows a black bar down from the top and another up from y 88 by 2 pixels per call, so the two
   * meet after 22 calls.
   */
  private void paintGameOverWipe(Graphics graphics) {
    graphics.setColor(0);
    graphics.fillRect(0, 0, width, wipeHeight);
    graphics.fillRect(0, 88 - wipeHeight, width, wipeHeight);
    // Subtraction binds before the shift, so the image is centered in the 88-pixel band: a
    // 40-pixel image is drawn at y 24.
    graphics.drawImage(image, width >> 1, 88 - image.getHeight() >> 1, Graphics.TOP | Graphics.HCENTER);
    wipeHeight += TITLE_INTRO_SCROLL_SPEED;
  }

  private void paintIntroBanner(Graphics graphics) {
    graphics.setColor(0);
    graphics.fillRect(0, 0, GameCanvas.canvas.getWidth(), GameCanvas.canvas.getHeight());
    graphics.drawImage(image, App.mScreen, 0, Graphics.TOP | Graphics.HCENTER);
    graphics.setColor(0);
    graphics.fillRect(0, image.getHeight(), GameCanvas.canvas.getWidth(), GameCanvas.canvas.getHeight() - image.getHeight());
    paintTextBlock(graphics);
  }

  private void paintTextBlock(Graphics graphics) {
    // Centers the block between topY and the bottom: height 208, topY 64 and five 12-pixel lines
    // give (272 - 60) / 2 = 106.
    int startY = (height + topY) - (lines.length * font.maxHeight);
    startY >>= 1;

    for (int i = 0; i < lines.length; i++) {
      font.drawString(graphics, lines[i], GameCanvas.canvas.getWidth() >> 1, startY, 1);
      startY += font.maxHeight;
    }
  }

  private void paintGame(Graphics graphics) {
    try {
      graphics.setColor(0);
      graphics.fillRect(0, 0, width, height);

      // The clip is saved so it can be restored after tileMap.draw, before the backdrop and
      // sprites are drawn.
      int clipWidth = graphics.getClipWidth();
      int clipHeight = graphics.getClipHeight();
      int clipX = graphics.getClipX();
      int clipY = graphics.getClipY();

      tileMap.draw(graphics, 0, 0);
      graphics.setClip(clipX, clipY, clipWidth, clipHeight);
      // The backdrop offset follows cameraX modulo 32.
      tileMap.drawBackdrop(graphics, parallaxOffset, 63);
      // Sprites are shifted left by the camera offset, and the shift is undone before the text is
      // drawn.
      graphics.translate(-wipeHeight, 0);
      sprites.paint(graphics);
      graphics.translate(wipeHeight, 0);
      paintTextBlock(graphics);
    } catch (Exception error) {
      error.printStackTrace();
    }
  }

  public final void handleKey(int key) {
    // keyCodes entries 12, 13 and 4 share one action per mode; entry 14 only acts in the two scene
    // modes.
    if (key == GameCanvas.canvas.keyCodes[12]
        || key == GameCanvas.canvas.keyCodes[13]
        || key == GameCanvas.canvas.keyCodes[4]) {
      switch (mode) {
        case MODE_TITLE:
          // Same call as when nextText runs out of lines in title mode.
          App.game.setState(3);
          return;
        case MODE_RECAP:
          App.game.setState(0);
          break;
        case MODE_GAME_OVER:
          // The game-over screen accepts the key only after the bars pass half the screen height.
          if (wipeHeight > height >> 1) {
            GameCanvas.canvas.setScreen(App.mainMenu);
            // When updateRecord returns true, the main menu is also shown.
            if (MainMenu.updateRecord(App.game.score)) {
              App.mainMenu.show();
              return;
            }
          }
          break;
        default :
          break;
      }
    } else if (key == GameCanvas.canvas.keyCodes[14]) {
      switch (mode) {
        case MODE_TITLE:
        case MODE_END_SCENE:
          GameCanvas.canvas.setScreen(App.mainMenu);
          break;
        default:
          break;
      }
    }
  }

  public final void update() {
    // Credits advance in paint and the recap waits for a key, so neither needs the timer.
    if (phase == PHASE_SCROLLING_CREDITS) {
      return;
    }

    if (mode == MODE_RECAP) {
      return;
    }

    // When the line's time is up the next one is shown, which may also change phase or mode.
    if (--timer <= 0) {
      nextText();
    }

    // Phases move on after a set number of lines, at an actor's position, or on a slot's state.
    switch (phase) {
			case PHASE_STORY_START:
				if (textIndex == 6) {
					setPhase(PHASE_INTRO);
				}
				break;
			case PHASE_INTRO:
				if (textIndex == 9) {
					setPhase(PHASE_CROWD_GROUP);
				}
				break;
			case PHASE_CROWD_GROUP:
				// George walks right from the left; the phase ends once he is within 40 pixels of
				// Cacha.
				if (actors[CHAR_GEORGE].positionX > actors[CHAR_CACHA].positionX - 40) {
					setPhase(PHASE_KARATE_SOLO);
				}
				// Resetting the timer on every tick holds the current line until the crowd closes
				// in: 5 drops to 4 on the next tick and never reaches 0.
				timer = 5;
				break;
			case PHASE_KARATE_SOLO:
				if (textIndex == 14) {
					setPhase(PHASE_FINAL_BATTLE);
				}
				break;
			case PHASE_FINAL_BATTLE:
				if (textIndex == 16) {
					setPhase(PHASE_FADE_OUT);
				}
				break;
			case PHASE_BOSS_START:
				if (actors[CHAR_EXEDELFARO].positionX > 194) {
					setPhase(PHASE_BOSS_APPROACH);
				}
				break;
			case PHASE_BOSS_APPROACH:
				// Exedelfaro's sequence was set with high nibble 16, so the group sets state 1
				// when it ends, which this check waits for.
				if (actors[CHAR_EXEDELFARO].state == 1) {
					setPhase(PHASE_BOSS_DEFEATED);
				}
				break;
      case PHASE_BOSS_DEFEATED:
        if (textIndex == 13) {
          setPhase(PHASE_ENDGAME);
        }
        break;
      default:
        break;
    }

    switch (mode) {
      case MODE_TITLE:
        sprites.update();

        for (int i = 0; i < 8; i++) {
          actors[i].positionX += actorSpeedX[i];
        }

        // The camera follows Cacha only while Cacha walks right and before the final battle.
        if (actorSpeedX[CHAR_CACHA] > 0 && phase < 4) {
          if (actors[CHAR_CACHA].positionX > GameCanvas.canvas.getWidth() >> 1) {
            // Sprites scroll by the full distance past mid-screen while the map scrolls by two
            // thirds: width 176 with Cacha at 118 gives wipeHeight 30 and cameraX 20.
            wipeHeight = actors[CHAR_CACHA].positionX - (GameCanvas.canvas.getWidth() >> 1);
            cameraX = (wipeHeight << 1) / 3;
            tileMap.scrollTo(cameraX, 0, false);
          } else {
            wipeHeight = 0;
            cameraX = 0;
          }
        }
        break;

      case MODE_END_SCENE:
        sprites.update();
        actors[CHAR_EXEDELFARO].positionX += actorSpeedX[CHAR_EXEDELFARO];

        // Same camera rule, following Exedelfaro; this mode never resets the camera.
        if (actors[CHAR_EXEDELFARO].positionX > GameCanvas.canvas.getWidth() >> 1) {
          wipeHeight = actors[CHAR_EXEDELFARO].positionX - (GameCanvas.canvas.getWidth() >> 1);
          cameraX = (wipeHeight << 1) / 3;
          tileMap.scrollTo(cameraX, 0, false);
        }
        break;
      default:
        break;
    }

    // For cameraX 40 this gives -8.
    parallaxOffset = (byte) -(cameraX % 32);
  }

  /**
   * Applies the entry actions for the new phase, then records it; nextText also calls in here to
   * start the credits.
   */
  private void setPhase(int newPhase) {
    switch (newPhase) {
			case PHASE_STORY_START:
				// Cacha, Marco and Bichocloaca start just off the left edge, and Exedelfaro 15
				// pixels behind them.
				actors[CHAR_MARCO].positionX = actors[CHAR_BICHOCLOACA].positionX = actors[CHAR_CACHA].positionX = -16;
				actors[CHAR_MARCO].positionY = actors[CHAR_BICHOCLOACA].positionY = actors[CHAR_CACHA].positionY = -6;
				actors[CHAR_EXEDELFARO].positionX = actors[CHAR_CACHA].positionX - 15;
				nextText();
				break;
			case PHASE_INTRO:
				// The group lines up at Exedelfaro's x plus 15 and everyone walks right at 1 pixel
				// per tick.
				actors[CHAR_MARCO].positionX = actors[CHAR_BICHOCLOACA].positionX = actors[CHAR_CACHA].positionX = actors[CHAR_EXEDELFARO].positionX + 15;
				for (int i = 0; i < 8; i++) {
					actorSpeedX[i] = 1;
				}

				// Frank and George start one screen width plus 42 and 32 pixels to the left,
				// Kumati and Escuadra the same distances to the right.
				actors[CHAR_FRANK].positionX = actors[CHAR_CACHA].positionX - (width + 32 + 10);
				actors[CHAR_GEORGE].positionX = actors[CHAR_CACHA].positionX - (width + 32);
				actors[CHAR_KUMATI].positionX = actors[CHAR_CACHA].positionX + width + 10 + 32;
				actors[CHAR_ESCUADRA].positionX = actors[CHAR_CACHA].positionX + width + 32;
				actors[CHAR_GEORGE].positionY = actors[CHAR_ESCUADRA].positionY = actors[CHAR_CACHA].positionY;
				actors[CHAR_FRANK].positionY = actors[CHAR_KUMATI].positionY = actors[CHAR_EXEDELFARO].positionY;
				break;
			case PHASE_CROWD_GROUP:
				try {
					// The main group switches animations and stops while the crowd closes in from
					// both sides at 2 pixels per tick.
					sprites.setSprite(CHAR_EXEDELFARO, animations[CHAR_EXEDELFARO], 2, 0, 0, 2);
					sprites.setSprite(CHAR_CACHA, animations[CHAR_CACHA], FRAME_KARATE_COMBO, 0, 0, 2);
					sprites.setSprite(CHAR_MARCO, animations[CHAR_MARCO], 2, 0, 0, 2);
					sprites.setSprite(CHAR_BICHOCLOACA, animations[CHAR_BICHOCLOACA], 4, 0, 0, 2);
				} catch (Exception error) {
					error.printStackTrace();
				}

				actorSpeedX[CHAR_EXEDELFARO] = actorSpeedX[CHAR_CACHA] = actorSpeedX[CHAR_BICHOCLOACA] = actorSpeedX[CHAR_MARCO] = 0;
				actorSpeedX[CHAR_FRANK] = actorSpeedX[CHAR_GEORGE] = 2;
				actorSpeedX[CHAR_KUMATI] = actorSpeedX[CHAR_ESCUADRA] = -2;
				break;
			case PHASE_KARATE_SOLO:
				for (int i = 0; i < 8; i++) {
					if (i == CHAR_CACHA || i == CHAR_MARCO || i == CHAR_BICHOCLOACA || i == CHAR_EXEDELFARO) {
						continue;
					}

					actorSpeedX[i] = 0;
					if (i == CHAR_FRANK) {
						// Adding 32 sets the high nibble, so Frank's one-shot sequence stops on
						// its last frame; the others also use Frank's animations, which are
						// George's shared set.
						sprites.setSprite(i, animations[CHAR_FRANK], 6, actorFlips[i] + 32, 0, 2);
					} else {
						sprites.setSprite(i, animations[CHAR_FRANK], 7, actorFlips[i], 0, 2);
					}
				}
				break;
			case PHASE_FINAL_BATTLE:
				// Everyone except Frank and Exedelfaro faces right and walks on.
				for (int i = 0; i < 8; i++) {
					if (i == CHAR_FRANK || i == CHAR_EXEDELFARO) {
						continue;
					}

					actorSpeedX[i] = 1;
					actorFlips[i] = 0;

					switch (i) {
						case CHAR_CACHA:
							sprites.setSprite(i, animations[i], 1, actorFlips[i], 0, 2);
							break;
						case CHAR_MARCO:
							sprites.setSprite(i, animations[i], 1, actorFlips[i], 0, 2);
							break;
						case CHAR_BICHOCLOACA:
							sprites.setSprite(i, animations[i], 3, actorFlips[i], 0, 2);
							break;
						default:
							sprites.setSprite(i, animations[i], 1, actorFlips[i], 0, 2);
					}
				}
				break;
			case PHASE_FADE_OUT:
				// Doubling the timer keeps the current line up twice as long.
				timer <<= 1;
				// Frank turns around and walks left.
				actorSpeedX[CHAR_FRANK] = -1;
				actorFlips[CHAR_FRANK] = 1;
				sprites.setSprite(CHAR_FRANK, animations[CHAR_FRANK], 1, actorFlips[CHAR_FRANK], 0, 2);
				break;
			case PHASE_BOSS_START:
				actors[CHAR_EXEDELFARO].positionX = -16;
				// Exedelfaro enters from the left at 3 pixels per tick until passing x 194.
				actorSpeedX[CHAR_EXEDELFARO] = 3;
				nextText();
				break;
			case PHASE_BOSS_APPROACH:
				actorSpeedX[CHAR_EXEDELFARO] = 0;
				actors[CHAR_EXEDELFARO].hits = 0;
				// Adding 16 makes the slot drop to state 1 when this one-shot sequence ends.
				sprites.setSprite(CHAR_EXEDELFARO, animations[CHAR_EXEDELFARO], 13, actorFlips[CHAR_EXEDELFARO] + 16, 0, 2);
				break;
			case PHASE_BOSS_DEFEATED:
				// Slots 6 and 5 are replaced by new sprites in slots 3 and 4 at Exedelfaro's x.
				sprites.removeSprite(CHAR_FRANK);
				sprites.removeSprite(CHAR_EXEDELFARO);
				sprites.addSprite(animations[0], 3, 1, actors[CHAR_EXEDELFARO].positionX, 0, 0, 0, 2);
				sprites.addSprite(animations[0], 4, 2, actors[CHAR_EXEDELFARO].positionX, 0, 0, 0, 2);
				break;
			case PHASE_ENDGAME:
				// Slots 4 and 1 are freed, then slots 4, 6 and 1 get new sequences from
				// animations[0].
				sprites.removeSprite(4);
				sprites.removeSprite(1);
				sprites.addSprite(animations[0], 4, 3, actors[CHAR_EXEDELFARO].positionX, 0, 0, 0, 2);
				sprites.addSprite(animations[0], CHAR_FRANK, 4, actors[CHAR_EXEDELFARO].positionX, 0, 0, 0, 2);
				sprites.addSprite(animations[0], CHAR_ESCUADRA, 7, 224, 0, 1, 0, 2);
				break;
			case PHASE_SCROLLING_CREDITS:
				lines = MainMenu.loadText("/credits.txt", font, App.wScreen, null);
				image = GameCanvas.loadImage("/gameover.png");
				// The first credits line starts at the bottom of the view below y 88.
				creditsScroll = (short)(height - 88);
				// From here update returns early and render draws the credits.
				mode = MODE_STORY_SCROLL;
				wipeHeight = 0;
				break;
			default:break;
		}

		phase = (byte)newPhase;
	}

	private void nextText() {
		try {
			if (textIndex >= pages.length) {
				if (mode == MODE_TITLE) {
					App.game.setState(3);
				} else {
					setPhase(PHASE_SCROLLING_CREDITS);
				}
      } else {
        // Each message is its mapped heading line plus the story line; textIndex 4 in title mode
        // takes heading pages[0].
        message = new StringBuffer()
        .append(pages[TEXT_PAGE_MAP[mode][textIndex - PAGE_BLOCK_SIZE]])
        .append("\n")
        .append(pages[textIndex])
        .toString();
        // Display time is 5/4 tick per character: a 40-character message stays 50 ticks.
        timer = (short)(message.length() * 5 >> 2);
        lines = MainMenu.loadText(null, font, App.wScreen, message);
        textIndex++;
      }
		} catch (Exception e) {}
	}

  public final void showMenu(boolean enabled) {
    GameCanvas.canvas.lastKey = 0;
    GameCanvas.canvas.soundOff = !enabled;
  }
}
