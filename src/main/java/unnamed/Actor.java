package unnamed;

/*** sprite slot of a SpriteGroup, base of the fighters ***/
public class Actor {

	// slot state: 0 free, 1 still, 2 visible and animated
	public byte state;

	// position in the group and the way it faces (0 right, 1 left)
	public int positionX, positionY;
	public byte facing;

	// where the last collision met (the spark is drawn there)
	public int drawX, drawY;

	// the actor's boxes (measure), short[4] each, allocated by its owner
	public short[] hurtX, hurtY;

	// sheet and animations
	public FrameSet frameSet;
	public TileMap animation;

	// current sequence
	public TileCell sequence;
	public short frameId;
	public int frameIndex;
	public byte frameTimer, flags, flipFlags, scale;
	public byte drawOffsetX, drawOffsetY;
	public int velocityX, velocityY;

	public int hits;


	/*** methods ***/
	// a one-shot sequence flagged 64 has ended
	public void triggerEvent() { }


	public final void release() {
		state = 0;
		sequence = null;
		frameSet = null;
		animation = null;
	}


	// this actor's reach meets the other's body; drawX, drawY is where they meet
	public final boolean collidesWith(final Actor other) {
		if(state != 2 || other.state != 2 || !measure() || !other.measure())
			return false;

		int left = Math.max(hurtX[0], other.hurtX[2]), right = Math.min(hurtX[1], other.hurtX[3]);
		int top = Math.max(hurtY[0], other.hurtY[0]), bottom = Math.min(hurtY[1], other.hurtY[1]);
		if(left >= right || top >= bottom)
			return false;

		drawX = (left + right) >> 1;
		drawY = (top + bottom) >> 1;
		return true;
	}


	// the current frame at the actor's position: hurtX its reach (the whole frame, left and right)
	// and its body (as far on each side of the anchor as its back reaches); hurtY top and bottom
	private boolean measure() {
		if(frameSet == null || hurtX == null || frameId < 0 || frameId >= frameSet.count)
			return false;

		short[] frame = frameSet.frames;
		int o = frameId * 6, x = positionX + drawOffsetX;
		hurtX[0] = (short)frameSet.left(frameId, x, flags);
		hurtX[1] = (short)(hurtX[0] + frame[o + 2]);
		hurtX[2] = (short)(x - frame[o + 4]);
		hurtX[3] = (short)(x + frame[o + 4]);
		hurtY[0] = (short)frameSet.top(frameId, positionY + drawOffsetY, flags);
		hurtY[1] = (short)(hurtY[0] + frame[o + 3]);
		return true;
	}

}
