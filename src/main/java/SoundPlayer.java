/**
 * Plays the game's sounds. A sound is loaded under an id from a bank resource and played on a
 * channel; the channel groups sounds for stopping and volume.
 */
public interface SoundPlayer {
	void loadSound(int id, int resource, int loopCount, int priority);

	void play(int channel, int id);

	void stop(int id);

	void stopChannel(int channel);

	/** True while the sound with this id plays; false for an id with no sound. */
	boolean isPlaying(int id);

	void setChannelVolume(int channel, int level);

	int getChannel();
}
