package unnamed;

import app.App;

/**
 * Enemy whose behaviour depends on kind (0, 1/2, 3, 4) and state. State 0 means free for place()
 * to reuse.
 */
public final class Monster extends Actor {

	public byte state = 0;

	public short cooldown;

	public byte timer;

	public byte slot;

	public byte jumpStep;

	public int jumpHeight, prevJumpHeight;

	public Projectile projectile;
	public Fighter player;

	public byte kind;

	public boolean turned;
	public byte lift;

	public byte done;

	public int speed;

	// Funcion principal
	///////////////////////////////

	// Constructor
	public Monster() {
		// The player is captured once at construction; detach() clears it.
		player = App.game.player;
		// Asignar el arreglo de indices
		hurtX = new short[4];
		// Asignar el arreglo de offsets
		hurtY = new short[4];
	}

	/**
	 * place() does nothing if the monster is already active or x is outside 0..floorWidth. A
	 * non-zero direction means moving left, with negative speed.
	 */
	public final void spawn(byte index, int x, int direction, SpriteGroup panel, int offset, byte kind) {
		place(App.game.actionSprites[index], App.game.actionAnimations[index], x, direction, panel, offset, kind);
	}

	// Generar monstruo
	public final void place(FrameSet enemies, TileMap tilemap, int posX, int posD, SpriteGroup panel, int offset, byte k) {

		// Si ya esta activado, regresar
		if (state != 0) return;

		// Si el enemigo no esta dentro de los limites, regresar
		if (posX < 0 || posX > App.game.floorWidth) return;

		// Fijar el tipo
		kind = k;

		// Fijar los frames
		this.animation = tilemap;

		// Fijar el frameset
		this.frameSet = enemies;

		// Fijar la posicion X
		positionX = posX;

		// Fijar la direccion
		facing = (byte) posD;

		// Fijar velocidad segun sentido
		speed = (posD != 0) ? -App.incMaloX : App.incMaloX;

		// Fijar estado
		state = 1;

		// Agregar este sprite al panel
		panel.sprites[offset] = this;

		// Indicar el offset de este sprite
		slot = (byte) offset;

		// Agregar el sprite al panel
		panel.addSprite(tilemap, offset, state, posX, 0, posD, 0, 2);

		done = 0;

		cooldown = -1;
		timer = 0;

		turned = false;

		switch (kind) {

		// Kind 0 uses knives[offset - 1], so offset must be at least 1. The knife slot, this slot
		// and throwers[owner - 1] share one numbering.
		case 0: // Esqueleto

			// Obtener el proyectil
			projectile = App.game.knives[offset - 1];

			// Asignar al lanzador
			projectile.attach(App.game.knifeSprites, App.game.knifeAnim, slot, positionX, 0, speed, facing);

			// Agregar al panel de sprites
			App.game.effectGroup.sprites[offset] = projectile;

			// Animar el cuchillo
			projectile.animate((byte) 12);

			break;
		case 3: // Fantasma

			// Spawning on the marker needs it visible (markerX > 0) and an even clock, so roughly
			// half of the time.
			if (App.game.tileMap.markerX > 0 && (System.currentTimeMillis() & 1) == 0) { // barra al azar

				// Fijar estado
				lift = 64;
				// Lift 64 selects the alternate animation row. Y ends up in -127..0; negative is
				// above the ground and reaching 0 is landing.
				setState((byte) 14);

				// Calcular posicion en Y
				positionY = (short) -((16L + System.currentTimeMillis()) & 127L);

				// Generar en barra
				positionX = App.game.tileMap.markerX;

			} else {

				// Fijar la posicion X
				positionX = player.positionX + App.game.centerX;

				// Mirar al jugador
				facing = 1;

				// Estado en vuelo
				setState((byte) 15);

				// Calcular posicion en Y
				positionY = -64;

				// Fijar impulso
				jumpStep = (byte) ((System.currentTimeMillis() & 3) + 1);

				// Fijar altura
				jumpHeight = (short)(System.currentTimeMillis() & 47);

			}

			// Ghosts don't move sideways until they land.
			speed = 0;

			break;
		case 4: // Cangrejo

			// Reducir la velocidad a la mitad
			speed >>= 1;

			// Fijar el valor inicial
			cooldown = (byte)((System.currentTimeMillis() & 3) + 5);
			// cooldown (5..8) is the hop half-length, and jumpStep counts from -cooldown. timer is
			// ±1: 5 and 8 give -1, 6 and 7 give +1. Example: cooldown 6 starts Y at -(16 + 36/4) =
			// -25.
			jumpStep = (byte) -cooldown;
			prevJumpHeight = 0;
			jumpHeight = 0;

			// Determinar direccion
			timer = (byte)((cooldown & 2) - 1);

			// Calcular posicion en Y
			positionY = -(16 + ((cooldown * cooldown) >> 2));

			break;

		}

    }

    /**
     * facing + lift picks the sprite variant. A held knife (state 1) follows the carrier's
     * animation; states 5 and 6 throw it low or high.
     */
    private void setState(byte s) {

		state = s;

		App.game.fighterGroup.setSprite(slot, animation, s, facing + lift, 0, 2);

		// The projectile animation and launch only apply while the knife is held.
		if (projectile != null && projectile.state == 1) {

			byte anim = 0;

			switch (s) {
			case 1:
				anim = 12;
				break;
			case 3:
				anim = 11;
				break;
			case 5:
				anim = 10;
				projectile.launch(facing, -App.yCuchilloBajo);
				break;
			case 6:
				anim = 10;
				projectile.launch(facing, -App.yCuchilloAlto);
				break;
			case 7:
				anim = 9;
				break;
			}

			projectile.animate(anim);

		}

    }

    // Actualizar
	///////////////////////////////
	public final void update() {

		// Si ya esta muerto no hacer nada
		if (state == 8) return;

		// Mover al monstruo
		positionX += speed;

		// Tras girar no se persigue al jugador
		if (turned) return;

		switch (kind) {

		case 0: // Esqueleto

			// Distancia al jugador
			int dt = (positionX - player.positionX); if (dt < 0) dt = -dt; //abs

			// Mover el proyectil con el monstruo (si existe)
			if (projectile != null && projectile.state == 1) projectile.positionX = this.positionX;

			switch (state) {
			case 1: // caminando

				// Patron de ataque de esqueleto
				if ((speed < 0 && positionX > player.positionX) ||
					(speed > 0 && positionX < player.positionX)) {

					// Si el jugador se acerca suficiente, alzar el proyectil
					if (dt < App.distanciaLanzar) {

						// Si el jugador se mueve en el mismo sentido, seguir su velocidad
						if (player.velocity != 0 &&
							(speed <= 0 || player.velocity >= 0) &&
							(speed >= 0 || player.velocity <= 0)) speed = player.velocity;
						else {

							// Parar al enemigo
							speed = 0;

							// Alzar el proyectil
							launch();

						}

					}

				} else { // El jugador se aleja del esqueleto

					// Si el jugador se aleja demasiado y esta quieto
					if (dt > App.distanciaRetorno && player.velocity == 0) {

						// Parar al enemigo
						speed = 0;

						// State is set to 7 first so launch() skips its random 3/7 choice.
						state = 7;
						launch();

					}

				}

				break;
			case 7:
			case 3: // Esqueleto con proyectil alzado

				// Within 4 pixels the monster moves at twice the player's velocity.
				if (dt < 4) {

					// Fijar la velocidad igual al jugador (doble)
					speed = (player.velocity << 1);

					walk();

				} else if (cooldown > 0) {

					// El contador de ciclos ha expirado
					cooldown--; if (cooldown == 0) {

						// When the cooldown expires: beyond 60 pixels it walks toward the player.
						// Otherwise escape() switches to state 5 or 6, which throws through
						// setState, and then drops the knife reference.
						if (dt > 60) {

							// Indicar la direccion del objetivo
							if (player.positionX > positionX) speed = App.incMaloX;
							else speed = -App.incMaloX;

							walk();

						} else {

							// Alejarse del jugador
							escape();

						}

					}

				} else {

					// Seguir al jugador segun su direccion
					if (projectile != null) {

						if (player.velocity > 0) {
							projectile.speed = speed = App.incMaloX;
							walk();
						}

						if (player.velocity < 0) {
							projectile.speed = speed = -App.incMaloX;
							walk();
						}

					}

				}

				break;
			case 5:
			case 6: // Esqueleto corriendo tras lanzar

				if (dt < 4) {
					// Fijar la velocidad igual al jugador (doble)
					speed = (player.velocity << 1);
					walk();
				}

				// Si el jugador se aleja demasiado, volver a perseguirlo
				if (dt > 60) {
					if (player.positionX > positionX) speed = App.incMaloX; else speed = -App.incMaloX;
					walk();
				}

				break;

			}

			break;
		case 3: // fantasma

			// Si el fantasma toca al jugador
			if (collidesWith(player) && timer == 0) {

				// Danar al jugador
				player.takeDamage(1228, drawX, drawY, facing);

				// Evitar danar de nuevo
				timer = 1;

			}

		    // Leaving the screen in the direction of travel frees the monster (state 0) and its
		    // sprite slot.
		    if (speed < 0 && positionX < App.game.cameraX || speed > 0 && positionX > App.game.cameraX + App.wScreen) {

				// Dejar de mostrar al fantasma
				state = 0;
				App.game.fighterGroup.removeSprite(slot);

				break;

			}

			switch (state) {

			case 15: // fantasma volando

				// Fijar desplazamiento eje Y
				positionY += jumpStep;

				// Landing stops the vertical movement and turns toward the player.
				if (positionY >= 0) {

					// Fijar el inicio
					positionY = 0;

					// Fijar direccion
					if (positionX > player.positionX) speed = -App.incMaloX;
					    	else speed = App.incMaloX;

					// Fijar estado
					setState((byte) 1);

				} else {

					// Perseguir al jugador
    				if (--jumpHeight == 0) {

						// Seleccionar una accion
						switch ((int)System.currentTimeMillis() & 3) {
						// Value 3 keeps the current vertical step.
						case 0:
							// Fijar nuevo impulso
							jumpStep = (byte)((System.currentTimeMillis() & 3) + 1);
							break;
						case 1:
							// Cambiar impulso
							jumpStep = (byte) -((System.currentTimeMillis() & 3) + 1);
							break;
						case 2:
							// Ahora va a caer
							setState((byte) 7);
							jumpStep = 0;
							prevJumpHeight = 0;
							break;
						}

						// Fijar nueva altura
						jumpHeight = (short)(System.currentTimeMillis() & 31);

					}

				}

				break;
			case 7: // fantasma cayendo

				jumpStep++;

				// Calcular posicion basado en altura
				jumpHeight = jumpStep * jumpStep;
				// The fall per update is n² - (n-1)² = 2n - 1, so 1, 3, 5… pixels.
				positionY += (short)(jumpHeight - prevJumpHeight);

				if (positionY >= 0) {

					// Fijar el inicio
					positionY = 0;

					// Fijar direccion
					if (positionX > player.positionX) {
						speed = -App.incMaloX;
						facing = 1;
					} else {
						speed = App.incMaloX;
						facing = 0;
					}

					// Fijar estado
					lift = 0;
					setState((byte) 1);

				}

				prevJumpHeight = jumpHeight;

				break;
			}

			break;
		case 4: // cangrejo

			// Calcular altura
			jumpStep++;

			// Calcular posicion basado en altura
			jumpHeight = jumpStep * jumpStep;
			// The shift applies to the difference. jumpStep runs from -cooldown to cooldown, so
			// the y motion changes sign at the top of the arc and timer sets the overall
			// direction.
			positionY += timer * (jumpHeight - prevJumpHeight >> 2);

			// At the end of a hop the step and the direction flip, starting the next hop.
			if (jumpStep == cooldown) {
				jumpStep = (byte) -jumpStep;
				timer = (byte) -timer;
			}

			prevJumpHeight = jumpHeight;

			// Si el cangrejo sale de la pantalla
		    if (speed < 0 && positionX < App.game.cameraX ||
				speed > 0 && positionX > App.game.cameraX + App.wScreen) {

				// Regresar velocidad
				speed = -speed;

				// Invertir la direccion
				if (facing == 0) {
					facing = 1;
				} else {
					facing = 0;
				}

				// Re-applies the current state so the sprite picks up the new facing.
				setState(state);

				break;

			}

			// Si el cangrejo toca al jugador
			if (collidesWith(player)) {

				// Danar al jugador
				player.takeDamage(1228, drawX, drawY, facing);

				// State 8 ends in triggerEvent, which frees the monster.
				lift = 64;

				// Estado especial de cangrejo
				setState((byte) 8);

			}

			break;
		case 1:
		case 2: // esta en las plataformas

			switch (state) {
			case 1: // caminando

				if (facing == 0) {

					// Si el jugador quedo detras, voltear
					if (player.positionX < positionX) {

						// Enemigo mira hacia la izquierda
						facing = 1; speed = -speed;

						// Establecer estado
						setState((byte) 1);

					}

				} else {

					// Si el jugador quedo detras, voltear
					if (player.positionX > positionX) {

						// Enemigo mira hacia la derecha
						facing = 0; speed = -speed;

						// Establecer estado
						setState((byte) 1);

					}

				}

				// Mirar si el jugador toca al monstruo
				if (collidesWith(player) && timer == 0) {

					// Los monstruos se separan
					if (speed < 0) positionX += (App.game.grabbersRight * 8); else positionX -= (App.game.grabbersLeft * 8);

					// Each later grabber on the same side is placed 8 pixels further from the
					// player.
					if (speed < 0) App.game.grabbersRight++; else App.game.grabbersLeft++;

					// Parar movimiento
					speed = 0;

					// Atrapar al jugador
					player.grabbed = true;

					// Cada enemigo que la atrapa cuesta mas soltarse
					player.grip += 2;

					setState((byte) 13);

				}

				break;
			case 13:

				// Each grabbing monster adds 17 per update. From 0 a single grabber reaches 12288
				// in 723 updates.
				player.energy += 17;

				if (player.energy >= 12288) {
					App.game.setState(1);
					return;
				}

				break;

			}

			break;

		}

	}

	// Resetear el cooldown por lanzamiento
	private void resetCooldown() {

		// Cooldown entre lanzamientos
		cooldown = (short)(((System.currentTimeMillis() & 15) + 8) + timer);

		// Resetear tambien este contador
		timer = 0;

	}

	// Caminar al estado por defecto
	private void walk() {
		setState((byte) 1);
	}

	// Alzar el mazo o cuchillo
	public final void launch() {

		// Fijar el limite para lanzar
		if (cooldown <= 0) resetCooldown();

		// Si se tiene un proyectil
		if (projectile != null) {

			// Parar el proyectil de volar
			projectile.positionX = positionX;
			projectile.speed = 0;
			projectile.state = 1;
			projectile.positionY = 0;

		}

		// Darle un getup al enemigo
		if (state == 1) {

			// Estado 7 tres de cada cuatro ocasiones
			if (System.currentTimeMillis() % 4 > 0) state = 7; else state = 3;

		}

		// Parar al enemigo
		speed = 0;

		// Cambiar de estado
		setState(state);

	}

	// Alejarse del jugador
	private void escape() {

		// Parar al enemigo
		speed = 0;
		lift = 64;

		// Fijar el estado
		if (state == 3) setState((byte) 5);
			else setState((byte) 6);

		// Desactivar el cuchillo
		projectile = null;

	}

	// Voltear el sprite
	public final void turnAround() {

		// Verificar la direccion
		if (facing != 0) {

			speed = App.incMaloX; facing = 0;

		} else {

			speed = -App.incMaloX; facing = 1;

		}

		// Desactivar los cuchillo/mazo
		projectile = null;

		// Indicar que se giro
		turned = true;

		// Animacion de monstruo caminando
		setState((byte) 1);

	}

	// Desenganchar mazo o cuchillo
	public final void detach() {

		// Desenganchar el cuchillo o mazo
		projectile = null;

		// Desenganchar al jugador
		player = null;

	}

	/**
	 * Moves on from the states that end in an event. In 5 and 6, timer 16 is added to the next
	 * cooldown, and the knife is taken back only if it is inactive.
	 */
	public final void triggerEvent() {

		lift = 0;

		switch (state) {
		case 5:

			timer = 16;

			// Recoger el proyectil si esta libre
			if (App.game.knives[slot - 1].state == 0) projectile = App.game.knives[slot - 1];

			setState((byte) 3);
			launch();

			break;
		case 6:

			timer = 16;

			// Recoger el proyectil si esta libre
			if (App.game.knives[slot - 1].state == 0) projectile = App.game.knives[slot - 1];

			setState((byte) 7);
			launch();

			break;
		case 8: // cangrejo

			done = 1;

			// Frees this monster for reuse by place().
			state = 0;

			App.game.fighterGroup.removeSprite(slot);

			break;
		case 14: // fantasma en barra

			// Empezar a caer
			setState((byte) 7);
			jumpStep = 0;
			prevJumpHeight = 0;

			break;

		}

	}

}
