/** A copy of a sprite frame that shares its image; a copy is not copied again. */
public class TileSpriteCopy extends TileSprite {
	TileSpriteCopy(TileSprite frame) {
		frame.copyTo(this);
		this.image = frame.image;
		this.srcX = frame.srcX;
		this.srcY = frame.srcY;
	}

	public boolean isStatic() {
		return true;
	}
}
