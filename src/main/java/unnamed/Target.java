package unnamed;

import app.App;

/*** the boss at a floor's end ***/
public final class Target {

	/*** constants ***/
	// states, each shown by the karate sequence of the same number
	public static final byte WALK = 1, STRIKE = 3, BEATEN = 18, HURT = 19;
	// damage taken at which the boss is beaten, and each of her hits (a tenth, rounded up)
	public static final int MAX_POWER = 12288, HIT_POWER = 1229;


	/*** variables ***/
	public boolean launched, visible;
	public SpriteGroup group;
	public int power;

	public int x;
	public byte direction, stage, state, timer;

	public Actor body;
	public FrameSet frameSet;
	public TileMap animation;



	/*** methods ***/
	public final void setup(final int x, final int direction, final byte stage) {
		this.x = x;
		this.direction = (byte)direction;
		this.stage = stage;
	}


	// the karate fighter in the stage's colours
	public final void begin() {
		try {
			frameSet = new FrameSet().load("/karate.s", "/cacha" + stage + ".pal", -1, -1);
			animation = new TileMap().load("/karate.ani", frameSet);
		} catch(Exception e) {
			e.printStackTrace();
		}

		group = new SpriteGroup(1);
		// The same vertical offset as the fighters keeps her on their floor.
		group.offsetY = App.game.fighterGroup.offsetY;
		body = group.sprites[0];
		body.hurtX = new short[4];
		body.hurtY = new short[4];
	}


	// the fight starts: the boss walks in from x
	public final void fire() {
		power = 0;
		visible = true;
		body.facing = direction;
		body.positionX = x;
		body.positionY = 0;
		setState(WALK);
	}


	public final void update() {
		if(!launched)
			return;

		Fighter player = App.game.player;
		group.update();
		// Every state lasts 12 frames from setState, counted down here.
		timer--;

		switch(state) {
			case WALK:
				// Facing 1 means the player is to her left, and she then walks at -2 per frame.
				byte facing = (byte)(player.positionX < body.positionX ? 1 : 0);
				if(facing != body.facing) {
					body.facing = facing;
					// Re-entering WALK reapplies the sprite so the new facing shows.
					setState(WALK);
				}

				int distance = Math.abs(player.positionX - body.positionX);
				if(distance <= App.distanciaAccionMalote)
					setState(STRIKE);
				else
					body.positionX += facing == 0 ? 2 : -2;
				break;

			case STRIKE:
				// Damage is dealt on just one frame of the strike, so each strike hurts at most
				// once.
				if(timer == 6 && body.collidesWith(player))
					player.takeDamage(1228, body.drawX, body.drawY, body.facing);
				if(timer <= 0)
					setState(WALK);
				break;

			case HURT:
				// A hurt boss is pushed back, away from the way she faces.
				body.positionX += body.facing == 0 ? -1 : 1;
				if(timer <= 0)
					setState(WALK);
				break;

			case BEATEN:
				if(timer <= 0) {
					launched = false;
					App.game.setState(5);
				}
				// Returning here skips the hit check, so a beaten boss takes no more hits.
				return;
		}

		// her hits, one each attack
		if(state != HURT && player.checkHit(body)) {
			power += HIT_POWER;
			if(power >= MAX_POWER) {
				power = MAX_POWER;
				setState(BEATEN);
			} else
				setState(HURT);
		}
	}


	private void setState(final byte newState) {
		state = newState;
		timer = 12;
		group.setSprite(0, animation, newState, body.facing + 32, 0, 2);
	}


	public final void dispose() {
		visible = false;
		if(group != null)
			group.dispose();
		if(frameSet != null)
			frameSet.release();
		if(animation != null)
			animation.clear();
		// After dispose, begin must run again before fire uses body.
		group = null;
		body = null;
	}

}
