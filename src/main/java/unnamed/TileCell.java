package unnamed;

/**
 * One TileMap entry. cells holds four shorts per subtile.
 */
public final class TileCell {

	// ID del tile
	public short id;

	// Flags
	public byte flags;

	// Arreglo de subtiles
	public short[] cells;

}
