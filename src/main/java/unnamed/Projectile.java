package unnamed;

import app.App;

/**
 * Knife carried by a monster. State 0 is inactive, 1 is held, 2 is flying.
 */
public final class Projectile extends Actor {

	public byte state = 0;
	public int speed;
	public byte owner;
	// Fase del lanzamiento
	public byte phase;
	public byte variant;
	public Fighter player;

	// Constructor
	public Projectile() {
		// Asignar el arreglo de indices
		hurtX = new short[4];
		// Asignar el arreglo de offsets
		hurtY = new short[4];
		// Asignar al jugador
		player = App.game.player;
	}

	public final void animate(byte anim) {
		// Uses the owner's slot in effectGroup, the same index as the monster's slot.
		App.game.effectGroup.setSprite(owner, animation, anim, facing, 0, 2);
	}

	public final void attach(FrameSet cuchillos, TileMap anims, byte slot, int x, int y, int spd, int dir) {

	    // Recordar a quien pertenece
		owner = slot;

		// Fijar los frames
		this.frameSet = cuchillos;

		// Fijar la animacion
		this.animation = anims;

		// Fijar el la posicion horizontal
		positionX = x;

		// Fijar la posicion vertical
		positionY = y;

		// Fijar la velocidad
		speed = spd;

		// Fijar la direccion
		facing = (byte) dir;

		// Fijar el estado
		state = 1;

	}

	public final void launch(int dir, int posY) {

		// Direction 0 flies toward positive x.
		if (dir == 0) speed = App.vCuchillo; else speed = -App.vCuchillo;

		// Fijar la altura inicial del cuchillo
		positionY = posY;

		// Fijar el inicio de lanzamiento
		phase = 1;

		// Activar el proyectil
		state = 2;

	}

	// Actualizar
	public final void update() {

		if (state == 0) return;

		// Mover al cuchillo
		positionX += speed;

		// Manejar el movimiento vertical
		if (state == 2) {

			// Only phase 1 is handled; launch() always sets it.
			switch (phase) {
			case 1:

				// Si el proyectil salio de rango
				if ((positionX < App.game.cameraX && speed < 0) ||
					(positionX > (App.game.cameraX + App.game.screenWidth) && speed > 0)) {

					// Retraer
					latchToOwner();

				}

				// Si el cuchillo toca al jugador
				if (collidesWith(player)) {

					// Danar al jugador
					player.takeDamage(1228, drawX, drawY, facing);

					// Retraer
					latchToOwner();

				}

				break;

			}

		}

	}

	private void latchToOwner() {

		// El cuchillo se va a desactivar
		state = 0;

		// owner is the monster slot, so throwers is indexed from 0 with owner - 1.
		Monster enemy = App.game.throwers[owner - 1];

		// If the owner is gone or in a throw/escape state, the knife is hidden and stays inactive.
		// Otherwise it returns to the hand with 32 extra cooldown.
		if (enemy.state == 8 || enemy.state == 0 || enemy.state == 6 || enemy.state == 5) App.game.effectGroup.removeSprite(owner);
			else {

				enemy.projectile = this;

				speed = 0;
				positionX = enemy.positionX;
				positionY = 0;
				state = 1;

				// Retraso extra para el proximo cooldown
				enemy.timer = 32;

				// Reactivar el modo de lanzamiento del enemigo
				enemy.launch();

			}

	}

}
