/*
 * Keeps a fixed pool of Actor slots that are claimed, animated and drawn as one group. addSprite
 * claims a slot through allocSlot and then binds an animation sequence with setSprite, and
 * loadFrame copies one frame's id, offsets, flags and duration into the actor. Each update moves
 * active actors by their velocity and steps their frame timers, and paint draws them with the
 * shared vertical offset offsetY. clear and dispose guard against a null array after dispose; the
 * other methods do not.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class SpriteGroup 
{
	public int capacity;
	public Actor[] sprites;
	/**
	 * Added to every sprite's y when painting, so the whole group shifts vertically together.
	 */
	public int offsetY;
	
	public SpriteGroup(int capacity) 
	{
		this.capacity = capacity;
		
		sprites = new Actor[capacity];
		
		// Every slot starts free, so the first scan in allocSlot returns slot 0.
		for (int i = 0; i < capacity; i++) 
		{
			sprites[i] = new Actor();
			sprites[i].state = 0;
		}
	}
	
	// state: 0 free, 1 static, 2 visible and animated
	private int allocSlot(FrameSet frameSet, int forcedIndex, int state, int x, int y, int flags, int offsetX) 
	{
		int index = -1;
		
		// A forced index is used as given even if that slot is in use; otherwise the first free
		// slot is taken, and -1 comes back when all are busy.
		if (forcedIndex == -1) 
		{
			for (index = 0;
				 index < capacity && sprites[index].state != 0;
				 index++);
			
			if (index >= capacity) 
				return -1; 
		}
		else 
		{
			index = forcedIndex; 
		}
		
		
		if (index != -1) 
		{
			Actor sprite = sprites[index];

			// Here -1 makes a still slot with no frame; any other value is a frame position in
			// frameSet. addSprite passes 0, so the slot shows the frame at position 0 until
			// setSprite loads the sequence.
			if (state == -1) 
			{
				sprite.state = 1;
				sprite.frameId = -1;
			} 
			else 
			{
				sprite.state = 2;
				sprite.frameId = (short)frameSet.frameIdAt(state);
			}

			sprite.frameSet = frameSet;
			// With no sequence, update only moves this actor and never animates it.
			sprite.sequence = null;

			sprite.positionX = x;
			sprite.positionY = y;

			sprite.velocityY = 0;
			sprite.velocityX = 0;
			sprite.flags = (byte)flags;
		}
		
		return index;
	}
	
	/**
	 * Returns the slot index, or -1 when no slot is free, in which case no sequence is bound.
	 */
	public final short addSprite(TileMap anim, int forcedIndex, int sequence, int x, int y, int flipFlags, int offsetX, int scale) 
	{
		int index = allocSlot(anim.frameSet, forcedIndex, 0, x, y, 0, offsetX);
		
		if (index != -1) 
			setSprite(index, anim, sequence, flipFlags, offsetX, scale);
		
		return (short)index;
	}
	
	public final void removeSprite(int index) 
	{
		// Only marks the slot free; the actor keeps its data until the slot is claimed again.
		sprites[index].state = 0;
	}
	
	public final void clear() 
	{
		if (sprites != null) 
		{
			for (int i = 0; i < capacity; i++) 
			{
				if (sprites[i] != null) 
					sprites[i].state = 0;
			}
		}
	}
	
	public final void setSprite(int index, TileMap anim, int sequenceId, int flipFlags, int offsetX, int scale)
  {
    sprites[index].state = 2;
    sprites[index].frameSet = anim.frameSet;
    // The sequence id is looked up through indexOf rather than used as an array index.
    sprites[index].sequence = anim.entries[anim.indexOf(sequenceId)];
    sprites[index].flipFlags = (byte)flipFlags;
    sprites[index].scale = (byte)scale;
    sprites[index].frameIndex = 0;
    loadFrame(sprites[index]);
  }
	
	// Each frame takes four entries: frame id, x offset, y offset, (flags << 8) | duration
	private static void loadFrame(Actor sprite) 
	{
		// Frame 2 starts at cell 8.
		int index = sprite.frameIndex * 4;
		
		sprite.frameId = sprite.sequence.cells[index];
		// The low two flip bits toggle the frame's own flip bits: stored flags 1 with flipFlags 3
		// give 1 ^ 3 = 2.
		sprite.flags = (byte)(((sprite.sequence.cells[index + 3] >> 8) & 255) ^ (sprite.flipFlags & 3));
		sprite.drawOffsetX = (byte)sprite.sequence.cells[index + 1];
		sprite.drawOffsetY = (byte)sprite.sequence.cells[index + 2];

		// Mirroring also mirrors the draw offset, so an x offset of 5 becomes -5.
		if ((sprite.flipFlags & 1) != 0) 
			sprite.drawOffsetX = (byte)-sprite.drawOffsetX;
		
		if ((sprite.flipFlags & 2) != 0) 
			sprite.drawOffsetY = (byte)-sprite.drawOffsetY;
		
		// Duration times scale, e.g. 3 × 2 = 6 ticks; products above 127 turn negative in the
		// byte, and a negative timer neither counts down nor reaches 0 in update, so that frame
		// holds.
		sprite.frameTimer = (byte)((sprite.sequence.cells[index + 3] & 255) * sprite.scale);
	}
	
	public final void update() 
	{
		// Only state 2 slots move or animate; state 1 slots stay as they are.
		for (int i = capacity - 1; i >= 0; i--) 
		{
			if (sprites[i].state == 2) 
			{
				Actor actor = sprites[i];
				actor.positionX += actor.velocityX;
				actor.positionY += actor.velocityY;

				if (actor.sequence == null) 
					continue;

				// A timer loaded as 0 advances on the very next tick, while -1 is never
				// decremented, which is how case 32 freezes a frame.
				if (actor.frameTimer > 0) 
					actor.frameTimer--;
				
				if (actor.frameTimer == 0) 
				{
					// cells.length >> 2 is the frame count: 20 cells make 5 frames.
					if (++actor.frameIndex >= actor.sequence.cells.length >> 2) 
					{
						// A sequence flags of -1 marks a one-shot; any other value is the frame to
						// loop back to, so flags 2 on a 5-frame sequence replays frames 2 to 4.
						if (actor.sequence.flags == -1) 
						{
							// the high nibble of the flip flags says what a finished one-shot sequence does
							switch (actor.flipFlags & 240) 
							{
							case 16:
								// State 1 stops both update and paint for this slot but keeps it
								// claimed.
								actor.state = 1;
								continue;
							case 32:
                // Steps back to the last frame and parks the timer at -1 so it never advances.
                actor.frameIndex--;
								actor.frameTimer = -1;
								continue;
							case 64:
								// frameIndex stays past the end and the timer stays 0, so this
								// branch and the call repeat on every later tick unless
								// triggerEvent changes the actor.
								actor.triggerEvent();
								continue;
							default:
                // Any other ending frees the slot.
                actor.state = 0;
                continue;
							}
						} 
						else 
            {
              actor.frameIndex = actor.sequence.flags;
            }
					}

					loadFrame(actor);
				}
			}
		}
	}
	
	public final void paint(Graphics graphics) 
	{
    Actor sprite;
		
		// Slots are drawn in ascending index order, so a higher index is drawn over a lower one.
		for (int i = 0; i < capacity; i++) 
		{
      sprite = sprites[i];
			if (sprite.state == 2) 
        sprite.frameSet.draw(graphics, sprite.frameId, sprite.drawOffsetX + sprite.positionX, sprite.drawOffsetY + offsetY + sprite.positionY, sprite.flags);
		}
	}
	
	public final void dispose() 
	{
		if (sprites != null) 
		{
			// Each actor is released before the array itself is dropped.
			for (int i = sprites.length - 1; i >= 0; i--) 
			{
				if (sprites[i] != null) 
					sprites[i].release();
				sprites[i] = null;
			}
		}
		
		sprites = null;
	}
}
