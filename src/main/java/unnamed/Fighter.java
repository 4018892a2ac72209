/*
 * Player-controlled fighter driven as a state machine over byte state codes. update reads keys
 * each tick, changes state, facing and velocity, and pushes a new animation to sprite slot 0 of
 * the game's fighter group only when state or facing differ from prevState and prevFacing. Jumps
 * run through jumpPhase and jumpTimer in updateJump, and triggerEvent moves finished states to
 * their follow-ups. load must run first because it sets game, frameSet and animation, which the
 * other methods use; takeDamage accumulates energy and ends play at a threshold.
 */
package unnamed;

import app.App;

/*** fighter sprite ***/
public final class Fighter extends Actor {
	
	/**
	 * startPunch sets 1 and startKick sets 2, except an air kick, which also uses 1.
	 */
	public byte attackType;

	// animations
	public byte prevState, prevFacing, lives, kickSide, state = 2, animBase;

	// stats
	public byte grip, velocity, jumpPhase, jumpTimer;
	/**
	 * Counts damage upward from 0 after reset; takeDamage ends the game once it reaches 12288.
	 */
	public short energy;
	/**
	 * While set, update does nothing but hold the fighter in state 17.
	 */
	public boolean grabbed;
	// attacks since the last turn; the scale of her animation (1 while punching)
	public byte attackCount, animScale;
	

	// game object
	public GameScreen game;

	
	// level start
	public final void reset(final int x, final int direcc) {
		state = 2;
		prevState = 2;
		animBase = 64;
		velocity = 0;
		facing = (byte)direcc;
		positionX = x;
		energy = 0;
		kickSide = 1;
		attackType = 1;
		grabbed = false;
	}
	
	
	public final void load() {
		game = App.game;
		try {
			// The frame set is loaded before the animation because the animation is built against
			// it.
			frameSet = new FrameSet().load("/chica.s");
			// load character animations
			animation = new TileMap().load("/chica.ani", frameSet);
			
			game.fighterGroup.sprites[0] = this;
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// Four-entry hurt-box arrays inherited from Actor.
		hurtX = new short[4];
		hurtY = new short[4];
		
	}
	
	
	public final void unload() {
		// Guard makes a second unload a no-op.
		if(frameSet != null) {
			frameSet.release();
			
			if(animation != null) animation.clear();
			frameSet = null;
			animation = null;
			
			game = null;
		}
	}
	

	// game logic
	public final void update() {
		// States 17 and 18 ignore all input and movement.
		if(state == 17) return;

		if(state == 18) return;
		
		// The jump advances before the hurt and grabbed checks so an airborne fighter keeps its
		// arc while hurt or held.
		if(jumpPhase > 0) updateJump();

		// being hurt
		if(state == 19 && !grabbed) {
			// Hurt and free: pushed 1 px per tick opposite to facing, since facing 0 walks toward
			// +x.
			if(facing == 0)
				positionX--;
			else
				positionX++;
			return;
		}
		
		// held by the enemies
		if(grabbed) {
			GameCanvas.canvas.idleTicks = 0;
			// Only lands in the held state once on the ground.
			if(jumpPhase == 0) setState(17);
			return;
		}
		
		// Default animation scale; a punch lowers it to 1 below.
		animScale = 2;

		// movement
		if(GameCanvas.canvas.isKeyDown(9) || GameCanvas.canvas.isKeyDown(1)) {
			// crouch
			if(state == 2 || state == 1) {
				state = 8;
				velocity = 0;
			}
		} else
			// no crouching
			if(state == 8) state = 2;
		
		
		// Left-group keys (10 or 2). When facing 0 they turn her around; clearing key 11 stops the
		// right-hand block below from reversing the turn in the same tick.
		if(GameCanvas.canvas.isKeyDown(10) || GameCanvas.canvas.isKeyDown(2)) {
			if(facing == 0) {
				if(state == 8) {
					// crouch turn
					facing = 1;
					GameCanvas.canvas.setKeyState(11, false);
				} else
					if(state == 2 || state == 1) {
						// walk turn
						facing = 1;
						state = 1;
						GameCanvas.canvas.setKeyState(11, false);
						velocity = -App.incChicaX;
					}
					else if(attackCount < 6 && (state == 3 || state == 6)) {
						// turn around during an attack
						facing = 1;
						prevFacing = 1;
						GameCanvas.canvas.setKeyState(11, false);
						// Pushed immediately because prevFacing is synced here, so the change
						// check at the end would not fire.
						game.fighterGroup.setSprite(0, animation, state, facing + animBase, 0, animScale);
						attackCount = 0;
					}
				}
				else {
					// Already facing this way: standing starts a walk at -3 px per tick, crouching
					// switches to state 6, one of the states checkHit treats as attacking.
					if(state == 2) {
						state = 1;
						velocity = -App.incChicaX;
					} else
						// crouch
						if(state == 8) {
							state = 6;
							GameCanvas.canvas.setKeyState(11, false);
						}
				}
		} else
			// no left
			if(facing == 1 && state == 1) {
				state = 2;
				velocity = 0;
			}
			

		if(GameCanvas.canvas.isKeyDown(11) || GameCanvas.canvas.isKeyDown(3)) {
			if(facing == 1) {
				if(state == 8) {
					// crouch turn
					facing = 0;
					GameCanvas.canvas.setKeyState(10, false);
				} else if(state == 2 || state == 1) {
					// walk turn
					facing = 0;
					state = 1;
					GameCanvas.canvas.setKeyState(10, false);
					velocity = App.incChicaX;
				} else if(attackCount < 6 && (state == 3 || state == 6)) {
					// turn around during an attack
					facing = 0;
					prevFacing = 0;
					GameCanvas.canvas.setKeyState(10, false);
					game.fighterGroup.setSprite(0, animation, state, facing + animBase, 0, animScale);
					attackCount = 0;
				}
			} else {
				if(state == 2) {
					state = 1;
					velocity = App.incChicaX;
				} else if(state == 8) {
					state = 6;
					attackType = 1;
					GameCanvas.canvas.setKeyState(10, false);
				}
			}
		} else {
			// no right
			if(facing == 0 && state == 1 ) {
				state = 2;
				velocity = 0;
			}
		}

		if(GameCanvas.canvas.isKeyDown(8) || GameCanvas.canvas.isKeyDown(0)) {
			// Both standing and walking go to state 9, which triggerEvent later turns into the
			// start of a jump.
			if(state == 2) state = 9;
			if(state == 1) state = 9;
		}

		if(GameCanvas.canvas.isKeyDown(4) || GameCanvas.canvas.isKeyDown(12)) {
			startPunch();
			animScale = 1;
		}

		if(GameCanvas.canvas.isKeyDown(5))
			startKick();


		// prepare animation
		if(state != prevState || facing != prevFacing) {
			game.fighterGroup.setSprite(0, animation, state, facing + animBase, 0, animScale);
			prevState = state;
			prevFacing = facing;
		}

		// update position
		positionX += velocity;

		// scrolling limits
		if(positionX < 0) {
			// Clamps x to the range 0..floorWidth and stops movement at either edge.
			positionX = 0;
			velocity = 0;
		}
		if(positionX > game.floorWidth) {
			positionX = game.floorWidth;
			velocity = 0;
		}
	}


	/**
	 * Each call flips facing and lowers grip by one; example: grip 2 needs three calls (2 → 1 → 0
	 * → -1) before she breaks free, returns to state 2 and the game resolves attacks.
	 */
	public final void struggle() {
		if(facing == 0) {
			facing = 1;
			grip--;
		} else {
			grip--;
			facing = 0;
		}

		game.fighterGroup.setSprite(0, animation, state, facing + animBase, 0, 2);
		prevFacing = facing;

		// broken free
		if(grip < 0) {
			setState(2);
			game.resolveAttacks();
		}
	}


	public final void updateJump() {
		// Parabola from the timer before it increments: t = -8 gives 0, t = 0 gives the peak at
		// -32, t = -3 gives -(32 - 4) = -28 under integer division.
		positionY = -(32 - jumpTimer * jumpTimer / 2);
		jumpTimer++;
		
		switch(jumpPhase) {

			case 1:
				// Phase 1 ends once the timer has climbed to -1.
				if(jumpTimer > -2) {
					if(state == 10) {
						state = 11;
						game.fighterGroup.setSprite(0, animation, state, facing + animBase, 0, 2);
						prevState = state;
					}

					jumpPhase++;
				}
				break;

			case 2:
					if(jumpTimer > 5) {
						if(state == 11) {
							state = 12;
							game.fighterGroup.setSprite(0, animation, state, facing + animBase, 0, 2);
							prevState = state;
						}
						
							// An air attack in state 20 finishes as state 21 and the base set
							// returns to 64.
							if(state == 20) {
								setState(21);
								animBase = 64;
							}
						
						jumpPhase = 3;
					}
				break;

			// move back to initial pose
			case 3:
				// Landing happens on the call that raises the timer to 8; that call computed -8
				// from t = 7 and then snaps y to 0.
				if(jumpTimer == 8) {
					positionY = 0;
					jumpPhase = 0;

					// No direction key held, or no speed, lands still: crouching if key 9 is down,
					// otherwise state 16, which triggerEvent resolves; otherwise the walk resumes.
					if((!GameCanvas.canvas.isKeyDown(10) && !GameCanvas.canvas.isKeyDown(11)
					&&	!GameCanvas.canvas.isKeyDown(3) && !GameCanvas.canvas.isKeyDown(2))
					|| velocity == 0) {
						if(GameCanvas.canvas.isKeyDown(9)) {
							state = 8;
							velocity = 0;
						}
						else {
							state = 16;
							velocity = 0;
						}
					} else
						state = 1;

					if(grabbed) state = 17;

					animBase = 64;
					
					game.fighterGroup.setSprite(0, animation, state, facing + animBase, 0, 2);
					prevState = state;
				}
				break;
			default:
				break;
			}
	}
	

	/**
	 * On the ground a punch stops movement; crouching switches to state 6; in jump phases 1 and 2
	 * it becomes the air attack, state 20, with animation base 32, entered only once.
	 */
	private void startPunch() {
		attackType = 1;

		if(state == 2 || state == 1) {
			state = 3;
			velocity = 0;
		}
		if(state == 8) {
			state = 6;
		}

		if(jumpPhase == 1 || jumpPhase == 2) {
			if(state != 20) {
				animBase = 32;
				state = 20;
			}
		}
	}

	
	private void startKick() {
		attackType = 2;

		if(state == 2 || state == 1) {
			// kickSide flips sign after every ground or crouch kick, so kicks alternate 7 and 13
			// (crouched 5 and 14); after reset the first is 7.
			if(kickSide > 0)
				state = 7;
			else
				state = 13;
			
			velocity = 0;
			kickSide = (byte)(-kickSide);
			animScale = 2;
		}

		if(state == 8) {
			if(kickSide > 0) {
				state = 5;
			} else {
				state = 14;
			}
			kickSide = (byte)(-kickSide);
		}

		if(jumpPhase == 1 || jumpPhase == 2) {
			if(state != 20) {
				animBase = 32;
				state = 20;
				attackType = 1;
			}
		}
	}

	
	/**
	 * Applies the animation at once and syncs prevState so update does not push it again.
	 */
	public final void setState(final int newState) {
		state = (byte)newState;
		game.fighterGroup.setSprite(0, animation, state, facing + animBase, 0, 2);
		prevState = state;
	}
	

	/**
	 * Moves a state to its follow-up and reapplies the animation; state 6 resumes the pose
	 * matching the current jump phase.
	 */
	public final void triggerEvent() {
		switch(state) {
			
			case 3:
			case 7:
			case 13:
				state = 2;
			break;
			
			case 5:
			case 14:
				state = 8;
			break;
			
			case 6:
				switch(jumpPhase) {
					case 0:
						state = 8;
					break;
					case 1:
						state = 10;
					break;
					case 2:
						state = 11;
					break;
					case 3:
						state = 12;
					break;
					default:
					break;
				}
			break;
			
			case 9:
				state = 10;
				// Starting at -8 makes the first arc value 0, so the jump begins from the ground.
				jumpTimer = -8;
				jumpPhase = 1;
			break;
			
			case 16:
				// grabbed
				if(!grabbed) state = 2;
				else	  state = 17;
			break;
			
			case 18:
				App.game.fighterGroup.removeSprite(0);
				App.game.setState(4);
				// Returns before setSprite because slot 0 has just been removed.
				return;
			
			case 19:
				if(jumpPhase > 0)
					state = 11;
				else								
					state = 2;
			break;
			
			case 21:
				state = 12;
			break;

			default:
			break;
		}

		game.fighterGroup.setSprite(0, animation, state, facing + animBase, 0, 2);
		prevState = state;
	}
	

	// her attack lands: an attacking state, and her box meets the target's
	public final boolean checkHit(final Actor target) {
		switch(state) {
			case 3: case 5: case 6: case 7: case 13: case 14: case 20: case 21:
				return collidesWith(target);
			default:
				return false;
		}
	}


	/**
	 * She turns to face the attacker and enters the hurt state before energy is checked, so even
	 * the final hit shows the hurt animation; example: energy 12000 plus 300 reaches 12300 ≥ 12288
	 * and switches the game to state 1 instead of spawning a hit effect at the attacker's
	 * position.
	 */
	public final void takeDamage(final int damage, final int attackerX, final int attackerY, final byte attackerDirection) {
		// face the attacker
		if(attackerDirection == 0)	facing = 1;
		else						facing = 0;

		setState(19);
		
		energy += damage;
		if(energy >= 12288) {
			App.game.setState(1);
		}
		else
			App.game.effectGroup.addSprite(
					animation, 0, 15, attackerX, attackerY, 0, 0, 2);
	}


}
