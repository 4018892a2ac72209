package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class TileMap {

	public FrameSet frameSet;

    public TileCell[] entries;

    public TileMap() { }

    public final TileMap load(String file, FrameSet fs) throws IOException {

		frameSet = fs;

		// Obtener el acceso al archivo indicado
		InputStream is = getClass().getResourceAsStream(file);

		// A missing resource leaves entries unchanged and still returns this.
		if (is != null) {

			// Layout, big-endian: short count, then per entry a short id, a byte of flags, a short
			// subtile count, and per subtile three shorts plus one little-endian 16-bit value.
			DataInputStream dis = new DataInputStream(is);

			// Obtener el numero de entradas en el archivo
			short count = dis.readShort();

			// Asignar el arreglo de entradas
			entries = new TileCell[count];

			int i = 0;

			while (i < count) {

				int j, k;

				// Crear la nueva entrada
				TileCell te = new TileCell();

				// Leer los parametros de la entrada
				te.id = dis.readShort();

				te.flags = dis.readByte();

				// Leer los subtiles (si existen)
				if ((j = dis.readShort()) > 0) {

					// A zero or negative subtile count leaves cells null.
					te.cells = new short[j << 2];

					k = 0; j = 0;

					while (k < (te.cells.length >> 2)) {

						// The first value is remapped through the FrameSet when one is given.
						te.cells[j] = dis.readShort(); if (frameSet != null) te.cells[j] = (short) frameSet.mapIndex(te.cells[j]);

						te.cells[j + 1] = dis.readShort();
						te.cells[j + 2] = dis.readShort();

						// Low byte comes first here, unlike readShort.
						te.cells[j + 3] = (short)((dis.readByte() & 0x00FF) | (dis.readByte() << 8 & 0xFF00));

						k++; j += 4;

					}

				}

				// Almacenar la nueva entrada y continuar
				entries[i++] = te;

			}

			// Cerrar el acceso al archivo
			dis.close();

		}

		return this;

    }

    public final void clear() {

		if (entries != null) {

			int i = entries.length - 1;

			while (i >= 0) {

				// Liberar los subtiles (si existen)
				entries[i].cells = null;

				// Liberar el tile actual
				entries[i] = null;

				// Hacer el siguiente
				i--;

			}

			// Liberar la referencia a las entradas
			entries = null;

		}

		frameSet = null;

    }

    public final int indexOf(int id) {

		// Searches from the end, so a duplicate id resolves to the last entry. Returns -1 when the
		// id is absent; entries must be loaded.
		int i = entries.length - 1;

		while (i >= 0) {

			if (entries[i].id == id) break;

			// Comprobar con el siguiente
			i--;

		}

		// Indice del tile, o -1 si no se encontro
		return i;

    }

}
