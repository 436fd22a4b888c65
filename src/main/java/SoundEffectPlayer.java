import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

/**
 * Plays the bank's WAV sounds through javax.microedition.media, a new player for each play. A
 * sound counts as playing from play until it ends or is stopped.
 */
public class SoundEffectPlayer implements SoundPlayer, PlayerListener {
	private final byte[][] sounds;
	private final Player[] players;
	private final int[] channels;
	private int channel;
	private int volume = 100;

	/** The canvas the sounds belong to, and how many sound ids there are. */
	public SoundEffectPlayer(BaseCanvas canvas, int count) {
		this.sounds = new byte[count][];
		this.players = new Player[count];
		this.channels = new int[count];
	}

	/** Loads the sound from its bank resource; each play plays it once. */
	public void loadSound(int id, int resource, int loopCount, int priority) {
		this.sounds[id] = ImageLoader.getBytes(resource);
	}

	public void play(int channel, int id) {
		this.stop(id);
		try {
			Player player = Manager.createPlayer(new ByteArrayInputStream(this.sounds[id]), "audio/x-wav");
			player.addPlayerListener(this);
			player.realize();
			VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
			if (control != null) {
				control.setLevel(this.volume);
			}
			this.channel = channel;
			this.channels[id] = channel;
			this.players[id] = player;
			player.start();
		} catch (Exception e) {
			this.players[id] = null;
			System.out.println("sound " + id + ": " + e);
		}
	}

	public void stop(int id) {
		Player player = this.players[id];
		this.players[id] = null;
		if (player != null) {
			try {
				player.stop();
			} catch (Exception e) {
				System.out.println("sound " + id + ": " + e);
			}
		}
	}

	public void stopChannel(int channel) {
		for (int id = 0; id < this.players.length; id++) {
			if (this.channels[id] == channel) {
				this.stop(id);
			}
		}
	}

	public boolean isPlaying(int id) {
		return id >= 0 && id < this.players.length && this.players[id] != null;
	}

	/** Sets the level of the sounds played from now on; there is one channel at a time. */
	public void setChannelVolume(int channel, int level) {
		this.volume = level;
	}

	/** The channel last played on, 0 at first. */
	public int getChannel() {
		return this.channel;
	}

	public void playerUpdate(Player player, String event, Object data) {
		if (PlayerListener.END_OF_MEDIA.equals(event) || PlayerListener.CLOSED.equals(event)) {
			for (int id = 0; id < this.players.length; id++) {
				if (this.players[id] == player) {
					this.players[id] = null;
				}
			}
		}
	}
}
