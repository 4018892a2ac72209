/*
 * Runs one side-scrolling fight level: it loads the level's sprites and map, spawns knife throwers
 * and other enemies from seeded bit fields, scores hits, counts down a three-digit timer, and
 * draws the HUD and the lane. The canvas calls update and render each frame and handleKey on
 * input, and all three branch on the byte field state that setState switches. Even-numbered levels
 * run left to right and odd-numbered levels run right to left, which sets start position, boss
 * trigger and exit direction. Score and time are kept as arrays of decimal digits, least
 * significant first, and pendingPoints is added into the score at the end of every update.
 */
package unnamed;

import app.App;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends BaseScreen {
    /**
     * Row N lists the sprite-set numbers used on level N, loaded as "/m<number>.s" and ".ani"; the
     * row length becomes enemyCount in resetLevel, so level 2 spawns from sets 0, 1 and 2.
     */
    public byte[][] spriteIndexByLevel = new byte[][]{
        { 0 },
        { 0, 1 },
        { 0, 1, 2 },
        { 0, 1, 3 },
        { 0, 1, 2, 3 }
    };

    public int screenHeight;
    public int centerX;
    public int laneHeight;
    public int screenWidth;
    /**
     * Always zero or negative, from -31 to 0, derived in updateCamera from the tile layer's scroll
     * and passed to drawBackdrop.
     */
    public byte parallaxOffset;
    public boolean inMenu;
    /**
     * Values used here: 0 playing, 1 level end with enemies walking off, 2 and 3 handed to the
     * intro screen, 4 life lost, 5 exit walk, 6 time bonus tally, 7 pause menu, 9 and 10 leave to
     * the intro screen.
     */
    public byte state;

    public byte level;
    /**
     * Row index into throwIntervals, so it must stay within 0 to 2.
     */
    public byte difficulty = 1;
    public Fighter player = new Fighter();

    public LevelRenderer tileMap;

    public FrameSet panelSprites;
    public BitmapFont numberFont;
    public Image overlayImage;
    public String[] menuItems;
    public short groundY;
    public boolean needsRedraw;
    /**
     * Tile-layer scroll, two thirds of cameraX; scrollX >> 4 is the map column compared with
     * bossColumn.
     */
    public short scrollX;
    public SpriteGroup fighterGroup;
    public SpriteGroup effectGroup;
    public int laneTop;
    public int laneBottom;
    /**
     * Right edge of the walkable world in camera pixels; beginScroll moves it by 33 at level end,
     * so start recomputes it for each level.
     */
    public int floorWidth;
    public int maxCameraX;
    public int midY;
    public short groundTopY;
    public int score;
    public Monster[] enemies;

    public Monster[] throwers;
    public Target target;
    public Monster enemy;
    public Projectile[] knives;
    public FrameSet[] actionSprites;
    public TileMap[] actionAnimations;
    public FrameSet throwerSprites;
    public TileMap throwerAnim;
    public FrameSet knifeSprites;
    public TileMap knifeAnim;

    /**
     * Index 0 is the units digit; drawDigits and the carry loop in update both read 7 digits.
     */
    public byte scoreDigits[];
    /**
     * Index 0 is the lowest digit; setState sets all three to 4 when a level starts, giving 444.
     */
    public byte timeDigits[];
    public BitmapFont font;
    public byte stage;
    public byte enemyCount;
    public byte phase;
    public byte countdown;
    /**
     * Frames between spawn rolls, indexed by [difficulty][level]; with the default difficulty 1 on
     * level 0 a roll happens every 31 frames, and higher rows roll faster.
     */
    public byte[][] throwIntervals = new byte[][]{
        { 40, 35, 30, 27, 23 },
        { 31, 27, 25, 21, 19 },
        { 24, 20, 18, 16, 14 }
    };
    /**
     * Bit offset into throwerSeed; it advances by 4, so each seed supplies 16 four-bit rolls
     * before a new one is drawn.
     */
    public byte throwerShift;
    public byte enemyShift;
    public long enemySeed;
    public long throwerSeed;
    public byte enemyIndex;
    /**
     * Map column, in 16-pixel units of scrollX, at which the target is launched: 90 for even
     * levels, 10 for odd levels and for level 4.
     */
    public int bossColumn;
    public byte grabbersRight;
    public byte grabbersLeft;
    public short hudY;
    public int frameCounter;
    public int pendingPoints;
    public String[] texts;
    public int menuIndex;
    /**
     * Camera lead in pixels, moved 2 per call toward -10 or 10 by the player's velocity and back
     * toward 0 when the player stops.
     */
    public int cameraSway = 0;
    public int cameraX;
    // Secret key sequence accepted while the pause menu is open
    public byte[] menuSequence = new byte[]{ 53, 53, 53, 52, 52, 52, 56, 56, 56, 51, 51 };
    /**
     * Position reached in menuSequence; any wrong key resets it to 0.
     */
    public byte sequenceIndex;
    public byte startLevel;
    public static byte HEADER_HEIGHT = 22;
    public long menuStartTime;

    
    /**
     * Loads the UI strings once; indexes 1 to 6 and 6 + App.bSound are read by the tally and pause
     * menu code.
     */
    public GameScreen() {
        this.texts = MainMenu.loadText("/text.txt", null, 0, null);
    }

    /**
     * Marks the full HUD for repaint, starts in-game music only when the sound option is music,
     * and sets the menu soft key.
     */
    public final boolean setup() {
        this.needsRedraw = true;
        if (App.bSound == App.SOUND_MUSICA) {
            App.playMusic(App.MUSIC_INGAME, 1);
        }
        App.setCommands(App.SK_MENU);
        return true;
    }

    public final void silence() {
        App.stopMusic();
    }

    /**
     * Frees the fighter sprite group, player graphics, HUD sprites, map and digit font, then the
     * per-level enemies and the target; the font reference is dropped but not released here.
     */
    public final void release() {
        super.release();
        if (this.fighterGroup != null) {
            this.fighterGroup.clear();
            this.fighterGroup.dispose();
            this.fighterGroup = null;
        }
        this.player.unload();
        if (this.panelSprites != null) {
            this.panelSprites.release();
        }
        this.font = null;
        if (this.tileMap != null) {
            this.tileMap.release();
        }
        this.tileMap = null;
        if (this.numberFont != null) {
            this.numberFont.release();
        }
        this.numberFont = null;
        // true also disposes the target, since this is full teardown and not a stage change.
        releaseLevel(true);
        System.gc();
    }

    /**
     * Reads the canvas size and derives the whole screen layout from it before initLevel, because
     * initLevel places the target from tileMap.mapPixelWidth; any exception while loading is
     * swallowed, leaving later fields null.
     */
    public final void start() {
        super.start();
        this.font = App.loadFont();
        System.gc();
        this.screenWidth = GameCanvas.canvas.getWidth();
        this.screenHeight = GameCanvas.canvas.getHeight();
        this.centerX = this.screenWidth >> 1;

        try {
            this.fighterGroup = new SpriteGroup(7);
            this.effectGroup = new SpriteGroup(4);
            this.player.load();
            this.player.setState(this.player.state);
            this.panelSprites = (new FrameSet()).load("/pantalla.s");
            this.numberFont = new BitmapFont("/numeros.fnt");
            this.tileMap = new LevelRenderer();
            this.tileMap.loadLevel("/mapa" + this.level + ".fix");
            this.tileMap.loadTiles();
            this.tileMap.setViewSize(this.screenWidth, 64);
            // Centers a 64-pixel lane plus the header; for a 208-pixel screen laneTop = (208 - 64
            // - 22) >> 1 = 61, laneBottom = 124, hudY = 157, laneHeight = 85, groundY = 146.
            this.laneTop = (this.screenHeight - 64 - HEADER_HEIGHT) >> 1;
            this.laneBottom = this.laneTop + 64 - 1;
            this.hudY = (short)(this.laneBottom + HEADER_HEIGHT + 6 + 5);
            this.midY = this.laneTop >> 1;
            this.laneHeight = this.laneBottom + HEADER_HEIGHT - this.laneTop;
            // The map is 3/2 of its pixel width in camera space because updateCamera scrolls tiles
            // at 2/3 of cameraX; the camera is then capped so the view stops at this edge.
            this.floorWidth = this.tileMap.mapPixelWidth * 3 / 2 - this.centerX;
            this.maxCameraX = this.floorWidth - this.tileMap.viewWidth;
            this.groundTopY = (short)(this.midY + 1);
            this.groundY = (short)(this.laneTop + this.laneHeight);
            // Sprite groups draw from the lane bottom; effects sit one pixel lower than fighters.
            this.fighterGroup.offsetY = this.laneBottom + 8;
            this.effectGroup.offsetY = this.fighterGroup.offsetY + 1;
            // Applied after groundTopY is taken from midY, so the energy bars stay at the old midY
            // + 1 while the panel frames drawn at midY move up 2 pixels.
            this.midY -= 2;
            initLevel();
        } catch (Exception ex) {
        }
    }

    /**
     * Creates three enemy slots, two thrower slots and two knives, all idle in state 0, then loads
     * one sprite and animation set per enemy variant; throwers reuse set 0 with the "/m1.pal"
     * palette. The target starts at the far right edge on even levels and at 0 on odd ones.
     */
    private final void initLevel() {
        this.enemies = new Monster[3];

        int i;
        for (i = 0; i < 3; i++) {
            this.enemies[i] = new Monster();
            this.enemies[i].state = 0;
        }

        this.throwers = new Monster[2];
        this.knives = new Projectile[2];
        this.knives[0] = new Projectile();
        this.knives[1] = new Projectile();
        this.knives[0].variant = 0;
        this.knives[1].variant = 0;
        this.throwers[0] = new Monster();
        this.throwers[1] = new Monster();
        this.throwers[0].state = 0;
        this.throwers[1].state = 0;

        try {
            // enemyCount must already be set by resetLevel, which runs from setState(2) or (3).
            this.actionSprites = new FrameSet[this.enemyCount];
            this.actionAnimations = new TileMap[this.enemyCount];

            for (i = 0; i < this.enemyCount; i++) {
                this.actionSprites[i] = (new FrameSet())
                    .load("/m" + this.spriteIndexByLevel[this.level][i] + ".s");
                this.actionAnimations[i] = (new TileMap())
                    .load("/m" + this.spriteIndexByLevel[this.level][i] + ".ani", this.actionSprites[i]);
            }

            this.throwerSprites = (new FrameSet()).load("/m0.s", "/m1.pal", -1, -1);
            this.throwerAnim = (new TileMap()).load("/m0.ani", this.throwerSprites);
            this.knifeSprites = (new FrameSet()).load("/cuchillo.s");
            this.knifeAnim = (new TileMap()).load("/cuchillo.ani", this.knifeSprites);
            this.target = new Target();

            // Even levels send the target from the far end, which is 3/2 of the map width in
            // camera pixels.
            if ((this.level & 1) == 0) {
                this.target.setup(this.tileMap.mapPixelWidth * 3 / 2, 1, this.stage);
            } else {
                this.target.setup(0, 0, this.stage);
            }

            this.target.begin();
        } catch (Exception ex) {
        }
    }

    /**
     * Detaches and drops all enemies, throwers and knives and frees their sprite sets; any
     * exception, including a missing array, is swallowed, and System.gc runs either way.
     */
    private final void releaseLevel(boolean destroyTarget) {
        try {
            int i;
            if (this.enemies != null) {
                for (i = this.enemies.length - 1; i >= 0; i--) {
                    this.enemies[i].detach();

                    this.enemies[i] = null;
                }
            }

            // Knives are dropped without detaching; releaseThrowers already clears their effect
            // sprites.
            this.throwers[0].detach();
            this.throwers[1].detach();
            this.throwers[1] = null;
            this.throwers[0] = null;
            this.knives[0] = null;
            this.knives[1] = null;
            releaseSprites();
            if (this.target != null && destroyTarget) {
                this.target.dispose();
                this.target = null;
            }
        } catch (Exception ex) {
        }

        System.gc();
    }

    /**
     * Releases each variant's sprite set and clears its animation, nulling the slots; the thrower,
     * knife sets are only checked through throwerSprites being non-null.
     */
    private final void releaseSprites() {
        int i;
        if (this.actionSprites != null) {
            for (i = this.actionSprites.length - 1; i >= 0; i--) {
                if (this.actionSprites[i] != null) {
                    this.actionSprites[i].release();
                }

                this.actionSprites[i] = null;
                if (this.actionAnimations[i] != null) {
                    this.actionAnimations[i].clear();
                }

                this.actionAnimations[i] = null;
            }
        }

        if (this.throwerSprites != null) {
            this.throwerSprites.release();
            this.throwerAnim.clear();
            this.knifeSprites.release();
            this.knifeAnim.clear();
        }
    }

    /**
     * Synchronized with render so the frame never paints half-updated positions; every state falls
     * through to the score carry at the end.
     */
    public final synchronized void update() {
        switch (this.state) {
            case 0:
                updateGame();
                break;
            // Level-end state: no AI or collision runs, everyone just slides by their own speed
            // while sprite groups animate.
            case 1: {
                int i;
                for (i = 0; i < 2; i++) {
                    this.enemy = this.throwers[i];
                    if (this.enemy != null) {
                        this.enemy.positionX += this.enemy.speed;
                    }
                }

                for (i = 0; i < 3; i++) {
                    this.enemy = this.enemies[i];
                    if (this.enemy != null) {
                        this.enemy.positionX += this.enemy.speed;
                    }
                }

                this.fighterGroup.update();
                break;
            }
            // Life-lost pause: countdown was set to 20 by setState(4), so the level restarts after
            // 21 frames.
            case 4:
                this.countdown--;
                if (this.countdown < 0) {
                    setState(2);
                }
                break;
            // Exit walk: after landing any jump, a zero velocity triggers beginScroll once, then
            // the player walks until leaving the range -33 to floorWidth, which switches to the
            // tally.
            case 5:
                this.fighterGroup.update();
                if (this.player.jumpPhase > 0) {
                    this.player.updateJump();
                } else {
                    if (this.player.velocity == 0) {
                        beginScroll();
                    }

                    this.player.positionX += this.player.velocity;
                }

                if (this.player.positionX < this.floorWidth && this.player.positionX >= -33) {
                    break;
                }

                setState(6);
                break;
            // Tally: up to 7 timer units per frame, each worth 2 points from countDownTime, so 14
            // points a frame while time remains and 0 once it is empty.
            case 6:
                for (int i = 0; i < 7; i++) {
                    this.pendingPoints += countDownTime();
                }
        }

        // Adds the pending points digit by digit into the decimal score
        int valueIndex = 0;

        // Ripple-carry add: with pendingPoints 47 and units digit 5, the units become 12, so 10 is
        // taken off and 4 + 1 = 5 is carried to the tens digit. At most 7 digits take part and
        // anything left beyond them stays in pendingPoints.
        while (this.pendingPoints > 0) {
            this.scoreDigits[valueIndex] += this.pendingPoints % 10;
            this.pendingPoints = (short)(this.pendingPoints / 10);
            if (this.scoreDigits[valueIndex] > 9) {
                this.scoreDigits[valueIndex] -= 10;
                this.pendingPoints++;
            }

            valueIndex++;
            if (valueIndex == 7) {
                break;
            }
        }
    }

    /**
     * One play frame: active enemies and throwers update and are tested against the player, then
     * sprite groups and map animate, phase 0 rolls spawns and checks the boss column, phase 2 runs
     * the target, and every 8th frame the timer ticks.
     */
    private void updateGame() {
        int i;
        for (i = 0; i < 3; i++) {
            this.enemy = this.enemies[i];
            // States 0 and 8 mean the slot is idle or already knocked out, so those skip AI and
            // hit tests.
            if (this.enemy.state != 0 && this.enemy.state != 8) {
                this.enemy.update();
                this.resolveHit(this.enemy, null, (byte)(4 + i));
            }
        }

        for (i = 0; i < 2; i++) {
            this.enemy = this.throwers[i];
            if (this.enemy.state != 0 && this.enemy.state != 8) {
                this.enemy.update();
                // Thrower i owns knives[i] and fighter sprite slot 1 + i, so a hit can also cancel
                // its knife.
                this.resolveHit(this.enemy, this.knives[i], (byte)(1 + i));
            }

            if (this.knives[i].state != 0) {
                this.knives[i].update();
            }
        }

        this.player.update();
        this.fighterGroup.update();
        this.effectGroup.update();
        this.tileMap.animate();
        // Phase 0 is normal spawning; phase 2 starts once the target is launched and stops all
        // further spawning.
        switch (this.phase) {
            case 0:
                this.countdown--;
                if (this.countdown <= 0) {
                    // The countdown reloads from throwIntervals before rolling, so the interval
                    // applies even if nothing spawns.
                    this.countdown = this.throwIntervals[this.difficulty][this.level];
                    // Roll 0 places the left thrower, 1 the right one and 2 both, each one screen
                    // width from the player; rolls 3 to 15 place none.
                    byte throwerSlot = (byte)(this.throwerSeed >> this.throwerShift & 15);
                    if (throwerSlot == 0) {
                        this.throwers[0].place(this.throwerSprites, this.throwerAnim, this.player.positionX - this.screenWidth, 0, this.fighterGroup, 1, (byte)0);
                    } else if (throwerSlot == 1) {
                        this.throwers[1].place(this.throwerSprites, this.throwerAnim, this.player.positionX + this.screenWidth, 1, this.fighterGroup, 2, (byte)0);
                    } else if (throwerSlot == 2) {
                        this.throwers[0].place(this.throwerSprites, this.throwerAnim, this.player.positionX - this.screenWidth, 0, this.fighterGroup, 1, (byte)0);
                        this.throwers[1].place(this.throwerSprites, this.throwerAnim, this.player.positionX + this.screenWidth, 1, this.fighterGroup, 2, (byte)0);
                    }

                    // Two bits decide enemies: a clear bit 0 spawns one 14 pixels left of the
                    // view, a clear bit 1 one 14 pixels right, but only while the thrower on that
                    // side is idle.
                    byte shot = (byte)(this.enemySeed >> this.enemyShift & 3);
                    if ((shot & 1) == 0 && this.throwers[0].state == 0) {
                        this.enemyIndex = this.findFreeEnemy();
                        // Variant from the clock's low 4 bits; with three variants and 14 in those
                        // bits it is 14 % 3 = 2.
                        byte variant = (byte)((System.currentTimeMillis() & 15) % this.enemyCount);
                        if (this.enemyIndex >= 0) {
                            // Enemies use fighter sprite slots 4 to 6; the last argument is 1 +
                            // the variant's sprite-set number.
                            this.enemies[this.enemyIndex].spawn(variant, this.cameraX - 14, 0, this.fighterGroup, 4 + this.enemyIndex, (byte)(1 + this.spriteIndexByLevel[this.level][variant]));
                        }
                    }

                    if ((shot & 2) == 0 && this.throwers[1].state == 0) {
                        this.enemyIndex = this.findFreeEnemy();
                        byte variant = (byte)((System.currentTimeMillis() & 15) % this.enemyCount);
                        if (this.enemyIndex >= 0) {
                            this.enemies[this.enemyIndex].spawn(variant, this.cameraX + this.screenWidth + 14, 1, this.fighterGroup, 4 + this.enemyIndex, (byte)(1 + this.spriteIndexByLevel[this.level][variant]));
                        }
                    }

                    // A 64-bit seed gives 32 two-bit enemy rolls before MainMenu.nextSeed replaces
                    // it.
                    this.enemyShift += 2;
                    if (this.enemyShift >= 64) {
                        this.enemyShift = 0;
                        this.enemySeed = MainMenu.nextSeed();
                    }

                    this.throwerShift += 4;
                    if (this.throwerShift >= 64) {
                        this.throwerShift = 0;
                        this.throwerSeed = MainMenu.nextSeed();
                    }
                }

                // Even levels wait until the view scrolls right to bossColumn, odd levels until it
                // scrolls left to it; the target appears one screen width ahead of the player.
                if ((this.level & 1) == 0) {
                    if (this.scrollX >> 4 >= this.bossColumn) {
                        this.target.setup(this.player.positionX + this.screenWidth, 1, this.stage);
                        // Level 4 builds a new Target for each stage in setState(5), so it must be
                        // begun here before firing.
                        if (this.level == 4) {
                            this.target.begin();
                        }

                        this.target.launched = true;
                        this.target.fire();
                        this.phase = 2;
                    }
                } else if (this.scrollX >> 4 <= this.bossColumn) {
                    this.target.setup(this.player.positionX - this.screenWidth, 0, this.stage);
                    this.target.launched = true;
                    this.target.fire();
                    this.phase = 2;
                }
                break;
            case 2:
                this.target.update();
        }

        // With eight frames per tick, a full 444 timer lasts 3552 play frames.
        this.frameCounter++;
        if ((this.frameCounter & 7) == 0) {
            countDownTime();
        }

    }

    /**
     * Decrements the three-digit timer with borrow and returns 2 points per tick; for example 240,
     * stored as {0, 4, 2}, becomes 239 after the units borrow 10. When the timer is already 000 it
     * returns 0 and, during play, adds energy instead.
     */
    private int countDownTime() {
        if (this.timeDigits[0] == 0 && this.timeDigits[1] == 0 && this.timeDigits[2] == 0) {
            if (this.state == 0) {
                // At 1228 per frame energy goes from 0 past 12288 on the 11th frame, because ten
                // steps only reach 12280, then App.game.setState(1) is called.
                this.player.energy += 1228;
                // -1 is raised to 0 by the next updateGame, whose check then passes, so energy is
                // added every frame once time is up.
                this.frameCounter = -1;
                if (this.player.energy >= 12288) {
                    App.game.setState(1);
                }
            }

            return 0;
        } else {
            int digitIndex = 0;

            // The top digit never borrows: once index 2 is reached the method returns even if that
            // digit went negative, though the zero check above stops that from being reached from
            // 000.
            while (true) {
                this.timeDigits[digitIndex]--;
                if (this.timeDigits[digitIndex] >= 0 || digitIndex == 2) {
                    return 2;
                }
                this.timeDigits[digitIndex] += 10;
                digitIndex++;
            }
        }
    }

    /**
     * Returns the first slot that is idle or whose done flag is 1, or -1 when all three are busy,
     * in which case no enemy spawns.
     */
    private byte findFreeEnemy() {
        for (byte freeIndex = 0; freeIndex < 3; freeIndex++) {
            if (this.enemies[freeIndex].state == 0) {
                return freeIndex;
            }

            // A slot with done == 1 is reused even if its state is not 0.
            if (this.enemies[freeIndex].done == 1) {
                return freeIndex;
            }
        }

        return -1;
    }

    /**
     * Key codes are compared with GameCanvas.canvas.keyCodes entries by index; the meaning of each
     * index lives in that table.
     */
    public final void handleKey(int keyCode) {
        switch (this.state) {
            case 0:
                // Keys 12, 4 and 5 only struggle while the player is grabbed; otherwise the check
                // goes on to the menu key.
                if ((keyCode == GameCanvas.canvas.keyCodes[12] || keyCode == GameCanvas.canvas.keyCodes[4] || keyCode == GameCanvas.canvas.keyCodes[5]) && this.player.grabbed) {
                    this.player.struggle();
                    return;
                }
                // Play ignores every other key, because case 0 falls through into default and
                // returns.
                if (keyCode == GameCanvas.canvas.keyCodes[14]) {
                    setState(7);
                    return;
                }
            default:
                return;
            // Keys on the tally screen do nothing until the timer has counted down to 000; then
            // the next level starts, or the ending after level 4.
            case 6:
                if (this.timeDigits[0] == 0 && this.timeDigits[1] == 0 && this.timeDigits[2] == 0) {
                    this.level++;
                    if (this.level > 4) {
                        setState(10);
                    } else {
                        setState(2);
                    }
                }
                break;
            // The sequence check runs before the one-second guard, so sequence keys count even
            // while navigation is still blocked; a complete match adds a life and zeroes energy.
            case 7:
                if (keyCode == this.menuSequence[this.sequenceIndex]) {
                    this.sequenceIndex++;
                    if (this.sequenceIndex >= this.menuSequence.length) {
                        this.player.lives++;
                        this.player.energy = 0;
                        this.sequenceIndex = 0;
                    }
                } else {
                    this.sequenceIndex = 0;
                }

                // Navigation and selection are ignored for the first second after the menu opens.
                if (System.currentTimeMillis() - this.menuStartTime < 1000L) {
                    return;
                }

                // Keys 8 and 0 move up, 9 and 1 move down, both wrapping around the three items.
                if (keyCode != GameCanvas.canvas.keyCodes[8] && keyCode != GameCanvas.canvas.keyCodes[0]) {
                    if (keyCode == GameCanvas.canvas.keyCodes[9] || keyCode == GameCanvas.canvas.keyCodes[1]) {
                        this.menuIndex++;
                        if (this.menuIndex >= this.menuItems.length) {
                            this.menuIndex = 0;
                        }
                    }
                } else {
                    this.menuIndex--;
                    if (this.menuIndex < 0) {
                        this.menuIndex = this.menuItems.length - 1;
                    }
                }

                // Keys 12, 4 and 13 select the highlighted item: resume, toggle sound, or quit to
                // the main menu.
                if (keyCode != GameCanvas.canvas.keyCodes[12] && keyCode != GameCanvas.canvas.keyCodes[4] && keyCode != GameCanvas.canvas.keyCodes[13]) {
                    break;
                }

                switch (this.menuIndex) {
                    case 0:
                        setState(8);
                        return;
                    // The label is rebuilt from texts[4] and texts[6 + App.bSound], so it shows
                    // the new option after the change.
                    case 1:
                        App.changeSoundOption(App.MUSIC_INGAME);
                        this.menuItems[1] = new StringBuffer()
                            .append(texts[4])
                            .append(texts[6 + App.bSound])
                            .toString();
                    
                        return;
                    case 2:
                        this.inMenu = false;
                        GameCanvas.canvas.setScreen(App.mainMenu);
                        return;
                    default:
                        return;
                }
        }

    }

    /**
     * Runs the entry actions of the given state and then stores it; cases 5 and 8 can return early
     * and keep or set state themselves, and case 3 is stored as 2.
     */
    public final void setState(int state) {
        switch (state) {
            case 0:
                GameCanvas.canvas.screenTimer = 0;
                this.needsRedraw = true;
                if (GameCanvas.canvas.currentScreen != App.game) {
                    GameCanvas.canvas.setScreen(App.game);
                }

                // Even levels start at x 0 facing right, odd levels at floorWidth facing left,
                // with the camera at the right edge.
                if ((this.level & 1) == 0) {
                    this.player.reset(0, 0);
                } else {
                    this.cameraX = this.floorWidth - this.screenWidth;
                    this.player.reset(this.floorWidth, 1);
                }

                this.cameraSway = 0;
                this.player.setState(2);
                updateCamera();
                this.grabbersRight = 0;
                this.grabbersLeft = 0;
                System.gc();
                break;
            // Level end: throwers and enemies turn away, the player takes state 18, and score is
            // rebuilt from its digits, units weighted 1, tens 10 and so on.
            case 1:
                releaseThrowers();
                this.player.setState(18);
                int scoreValue = 1;
                this.score = 0;

                for (int digitIndex = 0; digitIndex < this.scoreDigits.length; digitIndex++) {
                    this.score += scoreValue * this.scoreDigits[digitIndex];
                    scoreValue *= 10;
                }
            
                break;
            // New game: resets level, lives and both digit arrays, then falls into case 2.
            case 3:
                this.inMenu = true;
                this.level = this.startLevel;
                this.player.lives = 3;
                this.scoreDigits = new byte[App.cifras];
                this.timeDigits = new byte[App.cifrasReloj];
            // Both new game and restart rebuild the spawn seeds, reset the timer to 444 and hand
            // control to the intro screen in mode 2.
            case 2:
                state = 2;
                resetLevel();

                for (int digitIndex = 0; digitIndex < 3; digitIndex++) {
                    this.timeDigits[digitIndex] = 4;
                }

                System.gc();
                App.intro.mode = 2;
                GameCanvas.canvas.setScreen(App.intro);
                break;
            // Losing a life starts a 20-frame pause; at zero lives the intro screen takes over in
            // mode 3.
            case 4:
                this.player.lives--;
                this.countdown = 20;
                if (this.player.lives == 0) {
                    this.inMenu = false;
                    App.intro.mode = 3;
                    GameCanvas.canvas.setScreen(App.intro);
                }
                break;
            // Target beaten. On level 4 it is replaced for stages below 5, spawning resumes, and
            // the next launch column is 10 columns past the current view, capped at 90; state does
            // not change.
            case 5:
                this.fighterGroup.removeSprite(3);
                if (this.level == 4) {
                    this.stage++;
                    if (this.stage < 5) {
                        this.target.dispose();
                        this.target = new Target();
                        this.phase = 0;
                        this.bossColumn = (this.scrollX >> 4) + 10;
                        if (this.bossColumn > 90) {
                            this.bossColumn = 90;
                        }

                        return;
                    }
                }

                beginScroll();
                break;
            // Tally entry: sprites are cleared and the player is unloaded; the bonus is 10 points
            // per timer unit, so 240 left gives 2400, added on top of the 2 per unit counted down
            // in update.
            case 6:
                this.fighterGroup.clear();
                this.effectGroup.clear();
                
                this.player.unload();
                String headline = new StringBuffer()
                    .append(texts[1])
                    .append("\n")
                    .append(texts[2])
                    .toString();
                // Digit weights are 10, 100 and 1000 because timeDigits[0] is the units digit.
                this.pendingPoints = this.timeDigits[0] * 10 + this.timeDigits[1] * 100 + this.timeDigits[2] * 1000;
                break;
            // Pause: music stops, the three labels are rebuilt, the selection returns to the first
            // item, and the open time is recorded for the one-second guard.
            case 7:
                this.menuItems = new String[3];
                this.menuItems[0] = texts[3];
                App.stopMusic();
                this.menuItems[1] = new StringBuffer()
                    .append(texts[4])
                    .append(texts[6 + App.bSound])
                    .toString();

                this.menuItems[2] = texts[5];
                App.setCommands(App.SK_OK);
                this.menuIndex = 0;
                this.menuStartTime = System.currentTimeMillis();
                break;
            // Resume sets state 0 directly and returns, skipping the store below so the menu is
            // not re-entered.
            case 8:
                GameCanvas.canvas.screenTimer = 0;
                this.needsRedraw = true;
                this.state = 0;
                App.setCommands(App.SK_MENU);
                // App.bSound is stepped back before App.changeSoundOption so the sound option, and
                // the music stopped by the pause, come back.
                App.bSound--;
                App.changeSoundOption(App.MUSIC_INGAME);
                return;
            case 9:
                this.level = 0;
                App.intro.mode = 0;
                GameCanvas.canvas.setScreen(App.intro);
                break;
            // Game end: score is rebuilt from the highest digit down, 0 then score * 10 + digit,
            // before the intro screen takes over in mode 1.
            case 10:
                this.score = 0;
                for (int digitIndex = this.scoreDigits.length - 1; digitIndex >= 0; digitIndex--) {
                    this.score = this.score * 10 + this.scoreDigits[digitIndex];
                }
                App.setCommands(0);
                App.intro.mode = 1;
                GameCanvas.canvas.setScreen(App.intro);
        }

        this.state = (byte)state;
    }

    /**
     * Sends every active thrower and enemy walking away and clears each thrower's knife reference;
     * a knife still flying in state 1 is also stopped and its effect sprite removed.
     */
    private void releaseThrowers() {
        int i;
        for (i = 0; i < 2; i++) {
            this.enemy = this.throwers[i];
            if (this.enemy.state != 0 && this.enemy.state != 8) {
                this.enemy.turnAround();
                if (this.knives[i].state == 1) {
                    this.knives[i].state = 0;
                    this.effectGroup.removeSprite(1 + i);
                }
            }

            this.enemy.projectile = null;
        }

        for (i = 0; i < 3; i++) {
            this.enemy = this.enemies[i];
            if (this.enemy != null && this.enemy.state != 0 && this.enemy.state != 8) {
                this.enemy.turnAround();
            }
        }

    }

    /**
     * States 0, 1 and 5 share one path; drawBackground leaves the origin translated by -cameraX,
     * so each branch translates back after painting world sprites.
     */
    public final synchronized void render(Graphics gfx) {
        gfx.setClip(0, 0, GameCanvas.canvas.getWidth(), GameCanvas.canvas.getHeight());
        switch (this.state) {
            case 0:
            case 1:
            case 5:
                drawBackground(gfx);

                // Enemies in state 15 get a line from laneTop down to 12 pixels above their feet,
                // drawn before sprites so the sprites cover its end.
                for (int slot = 2; slot >= 0; slot--) {
                    if (this.enemies[slot].state == 15) {
                        gfx.setColor(13092807);
                        gfx.drawLine(this.enemies[slot].positionX, laneTop, this.enemies[slot].positionX, this.laneBottom + this.enemies[slot].positionY - 12);
                    }
                }

                this.fighterGroup.paint(gfx);
                this.effectGroup.paint(gfx);
                if (this.phase == 2 && this.target.visible) {
                    this.target.group.paint(gfx);
                }

                gfx.translate(this.cameraX, 0);
                gfx.setClip(0, 0, this.screenWidth, this.screenHeight);
                break;
            // The overlay image is drawn only when one is set, centered on the screen.
            case 4:
                this.drawBackground(gfx);
                
                this.fighterGroup.paint(gfx);
                this.effectGroup.paint(gfx);
                
                gfx.translate(this.cameraX, 0);
                if (this.overlayImage != null) {
                    gfx.drawImage(this.overlayImage, App.wScreen - this.overlayImage.getWidth() >> 1, App.hScreen - this.overlayImage.getHeight() >> 1, Graphics.TOP | Graphics.LEFT);
                }
                    break;
            // The tally screen repaints only the HUD strip: ground cleared to black, two panel
            // frames, and the score and timer digits.
            case 6:
                gfx.setColor(0);
                gfx.fillRect(0, this.groundY, GameCanvas.canvas.getWidth(), this.screenHeight - this.groundY);
                this.panelSprites.draw(gfx, 5, 6, this.hudY, 0);
                this.panelSprites.draw(gfx, 4, this.screenWidth - 6, this.hudY, 0);
                drawDigits(gfx, this.hudY + 8);
                break;
            // The menu is drawn upward from the bottom of the screen, one font line per item, and
            // the marker is drawn on the selected line.
            case 7:
                drawBackground(gfx);

                this.fighterGroup.paint(gfx);
                this.effectGroup.paint(gfx);
                
                gfx.translate(this.cameraX, 0);
                int lineY = this.screenHeight - this.font.maxHeight;
                gfx.setClip(0, 0, this.screenWidth, this.screenHeight);
                gfx.setColor(0);
                gfx.fillRect(0, this.groundY, this.screenWidth, this.screenHeight - this.groundY);
                // Every item is left-aligned to the x that centers the first item's text.
                int menuLeft = this.centerX - (this.font.textWidth(this.menuItems[0]) >> 1);

                for (int line = this.menuItems.length - 1; line >= 0; line--) {
                    this.font.drawString(gfx, this.menuItems[line], menuLeft, lineY, 16);
                    if (line == this.menuIndex) {
                        this.font.drawString(gfx, ">  ", menuLeft, lineY, 18);
                    }

                    lineY -= this.font.maxHeight;
                }

                App.drawCommands(gfx);
        }

    }

    /**
     * Draws the HUD, then sets the camera and draws the backdrop and tiles, and finally clips to
     * the lane and translates by -cameraX so sprites can be drawn at world positions.
     */
    private void drawBackground(Graphics gfx) {
        gfx.setClip(0, 0, App.wScreen, App.hScreen);
        gfx.setColor(0);
        // The static panel, border frames and life icons are drawn only after needsRedraw is set,
        // then cleared until something sets it again.
        if (this.needsRedraw) {
            gfx.fillRect(0, 0, this.screenWidth, this.screenHeight);
            this.panelSprites.draw(gfx, 0, this.centerX, this.midY, 0);
            this.panelSprites.draw(gfx, 5, 6, this.hudY, 0);
            this.panelSprites.draw(gfx, 4, this.screenWidth - 6, this.hudY, 0);
            this.panelSprites.draw(gfx, 3, this.centerX, this.midY, 0);
            this.panelSprites.draw(gfx, 6, this.centerX, this.midY, 0);
            this.panelSprites.draw(gfx, 7, this.centerX, this.midY, 0);

            // One icon per life, spaced 8 pixels apart.
            for (int stageIndex = 0; stageIndex < this.player.lives; stageIndex++) {
                this.panelSprites.draw(gfx, 8, this.centerX + stageIndex * 8, this.midY, 0);
            }

            this.needsRedraw = false;
        }

        drawDigits(gfx, this.hudY + 8);
        gfx.setColor(0);
        gfx.setClip(0, 0, App.wScreen, App.hScreen);
        // Black fill 3 pixels high whose width is energy >> 8, so 12288 energy covers 48 pixels
        // from centerX - App.wENERGIA.
        gfx.fillRect(this.centerX - App.wENERGIA, this.groundTopY, this.player.energy >> 8, 3);
        
        if (this.phase == 2) {
            this.panelSprites.draw(gfx, 3, this.centerX, this.midY, 0);
            // The target's bar grows leftward from the right end, by power >> 8 pixels.
            gfx.fillRect(this.centerX + App.wENERGIA + 1 - (this.target.power >> 8), this.groundTopY, this.target.power >> 8, 3);
        }

        gfx.setClip(0, 0, App.wScreen, App.hScreen);
        this.panelSprites.draw(gfx, 1, this.centerX, this.midY, 0);
        // The camera moves during drawing, so sway and scroll follow the frame rate of render, not
        // of update.
        updateCamera();
        this.tileMap.drawBackdrop(gfx, this.parallaxOffset, this.laneBottom);
        this.tileMap.draw(gfx, 0, this.laneTop);
        gfx.setClip(0, 0, this.screenWidth, this.screenHeight);
        // The second clip replaces the first, leaving only the lane region drawable.
        gfx.setClip(0, this.laneTop, this.screenWidth, this.laneHeight);
        gfx.translate(-this.cameraX, 0);
    }

    /**
     * Draws 7 score digits leftward from x 54 and 3 timer digits leftward from the right margin,
     * each 7 pixels apart; character 48 + digit gives '0' to '9'.
     */
    private void drawDigits(Graphics gfx, int lineY) {
        int digitX = 54;

        for (int valueIndex = 0; valueIndex < 7; valueIndex++) {
            this.numberFont.drawChar(gfx, (char)(48 + this.scoreDigits[valueIndex]), digitX, lineY, 2);
            digitX -= 7;
        }

        digitX = this.screenWidth - 6;

        for (int valueIndex = 0; valueIndex < 3; valueIndex++) {
            this.numberFont.drawChar(gfx, (char)(48 + this.timeDigits[valueIndex]), digitX, lineY, 2);
            digitX -= 7;
        }

    }

    /**
     * Moves the sway 2 pixels toward -10 when walking right or 10 when walking left, so the view
     * leads the player, then centres on the player and clamps to 0 and maxCameraX.
     */
    private void updateCamera() {
        if (this.player.velocity > 0) {
            if (this.cameraSway > -10) {
                this.cameraSway -= 2;
            }
        } else if (this.player.velocity < 0) {
            if (this.cameraSway < 10) {
                this.cameraSway += 2;
            }
        } else if (this.player.velocity == 0) {
            if (this.cameraSway < 0) {
                this.cameraSway += 2;
            }

            if (this.cameraSway > 0) {
                this.cameraSway -= 2;
            }
        }

        // For example, x 200 with centerX 88 and sway -10 gives cameraX 122.
        this.cameraX = this.player.positionX - this.centerX - this.cameraSway;
        if (this.cameraX < 0) {
            this.cameraX = 0;
        }

        // Checked after the 0 clamp, so if maxCameraX were negative the camera would end at
        // maxCameraX.
        if (this.cameraX > this.maxCameraX) {
            this.cameraX = this.maxCameraX;
        }

        // The tile layer scrolls at two thirds of the camera speed
        this.scrollX = (short)((this.cameraX << 1) / 3);
        this.tileMap.scrollTo(this.scrollX, 0, false);
        // For example scrollX 200 gives 200 & 31 = 8, so the offset is -8.
        this.parallaxOffset = (byte) - (this.tileMap.scrollX & 31);
    }

    /**
     * Per-level reset: new seeds for both spawn rolls, boss column from level parity, phase 0,
     * first spawn delay from throwIntervals, and enemyCount from spriteIndexByLevel.
     */
    private void resetLevel() {
        this.enemySeed = MainMenu.nextSeed();
        this.throwerSeed = MainMenu.nextSeed();
        this.enemyShift = 0;
        this.throwerShift = 0;
        if ((this.level & 1) == 0) {
            this.bossColumn = 90;
        } else {
            this.bossColumn = 10;
        }

        // Level 4 is even but triggers from column 10, so its first target comes early and later
        // stages follow from setState(5).
        if (this.level == 4) {
            this.bossColumn = 10;
        }

        this.phase = 0;
        this.countdown = this.throwIntervals[this.difficulty][this.level];
        // stage selects the target setup, so levels 0 to 3 use their own number and level 4 counts
        // stages from 0.
        this.stage = this.level == 4 ? 0 : this.level;

        try {
            // An out-of-range level throws here and is swallowed, keeping the previous enemyCount.
            this.enemyCount = (byte)this.spriteIndexByLevel[this.level].length;
        } catch (Exception ex) {
        }
    }

    /**
     * On a player hit: 30 points for attack type 2, else 25, plus 5 while jumping, so a jumping
     * type-2 hit is worth 35. The foe is knocked out, its live knife cancelled, any grab released,
     * and a knockdown animation set facing away from the player.
     */
    private void resolveHit(Monster fighter, Projectile proj, byte enemyId) {
        if (this.player.checkHit(fighter)) {
            if (this.player.attackType == 2) {
                this.pendingPoints = this.pendingPoints + 30;
            } else {
                this.pendingPoints = this.pendingPoints + 25;
            }

            if (this.player.jumpPhase > 0) {
                this.pendingPoints = this.pendingPoints + 5;
            }

            this.effectGroup.addSprite(this.player.animation, 0, 15, this.player.drawX, this.player.drawY, 0, 0, 2);
            // State 8 makes updateGame skip this foe from now on.
            fighter.state = 8;
            if (proj != null && proj.state == 1) {
                proj.state = 0;
                this.effectGroup.removeSprite(enemyId);
            }

            this.player.grabbed = false;
            // Animation 65 when the player faces 0 and 64 otherwise, so the foe falls away from
            // the player.
            if (this.player.facing == 0) {
                this.fighterGroup.setSprite(enemyId, fighter.animation, 8, 65, 0, 2);
            } else {
                this.fighterGroup.setSprite(enemyId, fighter.animation, 8, 64, 0, 2);
            }

        }
    }

    /**
     * Knocks out every enemy in state 13 with a facing-based knockdown animation, then clears both
     * grab counters and the player's grabbed flag.
     */
    public final void resolveAttacks() {
        for (int enemyIndex = 0; enemyIndex < 3; enemyIndex++) {
            this.enemy = this.enemies[enemyIndex];
            if (this.enemy != null && this.enemy.state == 13) {
                this.enemy.state = 8;
                if (this.enemy.facing != 0) {
                    this.fighterGroup.setSprite(4 + enemyIndex, this.enemy.animation, 8, 65, 0, 2);
                } else {
                    this.fighterGroup.setSprite(4 + enemyIndex, this.enemy.animation, 8, 64, 0, 2);
                }
            }
        }

        this.grabbersRight = 0;
        this.grabbersLeft = 0;
        this.player.grabbed = false;
    }

    /**
     * Starts the exit walk at App.incChicaX in the level's direction and moves floorWidth 33
     * pixels the same way.
     */
    private void beginScroll() {
        if ((this.level & 1) == 0) {
            this.player.facing = 0;
            this.player.velocity = App.incChicaX;
            this.floorWidth += 33;
        } else {
            this.player.facing = 1;
            this.player.velocity = -App.incChicaX;
            this.floorWidth -= 33;
        }

        this.player.setState(1);
    }

    /**
     * Opens the pause menu with a full repaint; menuVisible is set only when the menu is not
     * external.
     */
    public final void showMenu(boolean externalMenu) {
        GameCanvas.canvas.screenTimer = 0;
        GameCanvas.canvas.menuVisible = !externalMenu;
        this.needsRedraw = true;
        setState(7);
    }
}
