package game;

import java.io.ByteArrayInputStream;
import java.util.Vector;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

import z.playw.caveman.GameMIDlet;

/**
 * Plays the game's MIDI tracks through the phone's media player, one at a time.
 */
public final class SoundManager {
	private static SoundManager instance;
	/**
	 * Slots only grow: loading the same file twice takes two slots, and none is freed.
	 */
	private final Vector        tracks = new Vector();
	private Player              player;

	public static synchronized SoundManager getInstance() {
		if (instance == null) {
			instance = new SoundManager();
		}
		return instance;
	}

	/**
	 * @return the slot that play takes, or -1 when the file is missing
	 */
	public int loadTrack(String name) {
		byte[] data = ResourceLoader.getInstance().loadBytes(name);
		if (data == null) {
			return -1;
		}
		tracks.addElement(data);
		return tracks.size() - 1;
	}

	/**
	 * Starts the track in the slot from its beginning, after stopping the one that plays; once the
	 * MIDlet has turned sound off for good, nothing starts.
	 */
	public void play(int slot, boolean loop) {
		// Stopping first keeps at most one player alive.
		stop();
		if (slot < 0 || !GameMIDlet.soundEnabled) {
			return;
		}
		try {
			player = Manager.createPlayer(new ByteArrayInputStream((byte[]) tracks.elementAt(slot)), "audio/midi");
			player.realize();
			// -1 repeats without end; 1 plays once.
			player.setLoopCount(loop ? -1 : 1);
			player.start();
		} catch (Exception e) {
			// A phone without MIDI playback plays the game silent.
			player = null;
		}
	}

	public void stop() {
		if (player == null) {
			return;
		}
		try {
			player.stop();
		} catch (Exception e) {
		}
		// close runs even when stop failed, so the player is always released.
		player.close();
		player = null;
	}
}
