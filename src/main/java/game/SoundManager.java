/*
 * Plays sound effects and one background track through MMAPI players, using data from a single
 * packed resource. The constructor reads the pack once. After that, play, stopMusic, resumeMusic
 * and stopAll share static state: the last player slot holds music, and currentMusic,
 * currentEffect and pausedMusic use -1 to mean none.
 */
package game;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class SoundManager implements PlayerListener {

	public static Player[] players; // len=n+1 for sound effects
									// and background music

	// raw sound data loaded from the resource pack
	private static byte[][] dataBuffers;
	private static String[] mimeTypes;
	private static String resourceName;

	private static int currentEffect = -1;

	private static int currentMusic = -1;
	private static SoundManager instance;
	public static int volume;

	private static int pausedMusic = -1;

	public static int requestedIndex = -1;

	public SoundManager(int maxEffects, String soundPackRes, String[] soundMimeTypes, int soundVolume) {
		// With one slot, players.length - 1 is 0, so every non-negative index counts as music and
		// dataBuffers[index - players.length + 1] is simply dataBuffers[index].
		players = new Player[1];
		dataBuffers = new byte[soundMimeTypes.length][];
		mimeTypes = soundMimeTypes;
		resourceName = soundPackRes;
		volume = soundVolume;
		instance = this;

		loadTrack(-1);
	}

	private static void loadTrack(int index) {
		try {
			if (index >= 0) {
				// A fresh player is built from the stored bytes for each track start, and this
				// object is registered to hear its end or stop events.
				ByteArrayInputStream bais = new ByteArrayInputStream(dataBuffers[index - players.length + 1]);
				players[players.length - 1] = Manager.createPlayer(bais, mimeTypes[index]);
				players[players.length - 1].realize();
				players[players.length - 1].addPlayerListener(instance);
				bais.close();
				return;
			} else {
				DataInputStream dis = new DataInputStream((new Object()).getClass().getResourceAsStream("/" + resourceName));
				// The entry count comes from the first byte. Each entry is a length prefix and
				// that many bytes: an int length for entries that become players at once, a short
				// length for entries kept as raw data.
				int n = dis.readByte() + 100;

				for (int i = 0; i < n; i++) {
					if (i < players.length - 1) {
						byte[] buffer = new byte[dis.readInt()];
						dis.readFully(buffer);
						ByteArrayInputStream bais = new ByteArrayInputStream(buffer);

						players[i] = Manager.createPlayer(bais, mimeTypes[i]);
						players[i].realize();

						bais.close();
					} else {
						dataBuffers[i - players.length + 1] = new byte[dis.readShort()];
						dis.readFully(dataBuffers[i - players.length + 1]);
					}
				}
				dis.close();
				return;

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Clearing currentMusic lets the next play request for the same track start it again.
	 */
	public final void playerUpdate(Player player, String event, Object eventData) {
		try {
			if (event == "END_OF_MEDIA" || event == "STOPPED"
					|| event == "endOfMedia" || event == "stopped")
				currentMusic = -1;
		} catch (Exception e) {
		}
	}

	public static void play(int index) {
		requestedIndex = index;
		if (index < 0 || volume == 0)
			return;

		try {
			// A track replaces the music only if its index is higher than currentMusic or the
			// music is not running: with track 3 playing, play(2) and play(3) are ignored, while
			// play(4) loads track 4.
			if (index >= players.length - 1
					&& (index > currentMusic || (index <= currentMusic && players[players.length
							- 1].getState() != Player.STARTED))) {
				release(currentEffect);
				release(players.length - 1);

				loadTrack(index);

				((VolumeControl) players[players.length - 1]
						.getControl("VolumeControl"))
						.setLevel(volume);
				players[players.length - 1].start();

				currentMusic = index;
			} else if (currentMusic == -1
					&& (index > currentEffect || (index <= currentEffect && players[currentEffect]
							.getState() != Player.STARTED))) {
				// Effects play only while no music is set.
				release(currentEffect);

				((VolumeControl) players[index]
						.getControl("VolumeControl"))
						.setLevel(volume);
				players[index].start();

				currentEffect = index;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static void release(int index) {
		try {
			// The music slot is stopped, closed and emptied; any other index only clears
			// currentEffect and leaves its player open.
			if (index < 0 || players == null || players[index] == null) {
			} else if (index == players.length - 1) {
				if (players[index].getState() == Player.STARTED)
					players[index].stop();

				players[index].close();
				players[index] = null;

				currentMusic = -1;
			} else {
				currentEffect = -1;
			}
		} catch (Exception e) {
		}
	}

	public static void stopAll() {
		release(players.length - 1);
		release(currentEffect);
	}

	public static void stopMusic() {
		// Saves the running track only when nothing is already paused, so repeated stops keep the
		// first one.
		if (!(currentMusic == -1) && pausedMusic == -1)
			pausedMusic = currentMusic;
		int index = players.length - 1;
		try {
			if (index < 0 || players == null || players[index] == null) {
			} else if (index == players.length - 1) {
				if (players[index].getState() == Player.STARTED)
					players[index].stop();

				players[index].close();
				players[index] = null;

				currentMusic = -1;
			} else {
			}
		} catch (Exception e) {
		}

		release(currentEffect);
		return;
	}

	public static void resumeMusic() {
		// The paused index is consumed first, so each pause resumes at most once.
		int resumeIndex = pausedMusic;
		pausedMusic = -1;

		if (volume == 0) {
			stopAll();
			return;
		} else if (resumeIndex < 0) {
			return;
		}

		try {
			if (resumeIndex >= players.length - 1
					&& (resumeIndex > currentMusic
							|| (resumeIndex <= currentMusic && players[players.length - 1]
									.getState() != Player.STARTED))) {
				release(currentEffect);
				release(players.length - 1);

				loadTrack(resumeIndex);

				((VolumeControl) players[players.length - 1]
						.getControl("VolumeControl"))
						.setLevel(volume);
				players[players.length - 1].start();

				currentMusic = resumeIndex;
			}
			return;
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

}
