/** Base of what the game draws from sprite data: a sprite frame or an animation player. */
public abstract class SpriteBase {
}
