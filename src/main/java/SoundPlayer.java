import com.nokia.mid.sound.Sound;

/**
 * Plays the 16 sounds of the snd section, one at a time. Nothing plays while Toolkit.soundLevel
 * is 0; callers apply a level change by stopping and replaying the track.
 */
public final class SoundPlayer {
    // The sound started last, or null once it was stopped or has finished (see update).
    public static Sound player;
    // Id of the track started last; stop() keeps it so that the track can be resumed.
    public static int currentTrack = -1;
    private static Sound[] sounds = new Sound[16];

    /**
     * Stops the current sound and plays sound id loops times (0 = forever). restart is always
     * true at the call sites and has no effect.
     */
    public static final void play(int id, boolean restart, int loops) {
        // Returns before stop(), so a sound already playing keeps playing.
        if (Toolkit.soundLevel == 0) return;
        byte[] data = ResourceCache.soundData[id];
        if (data == null) return;
        // Only one sound plays at a time.
        stop();
        if (sounds[id] == null) {
            // A RIFF header marks WAV; any other data is played as a tone sequence.
            boolean wav = data.length > 4 && data[0] == 'R' && data[1] == 'I' && data[2] == 'F' && data[3] == 'F';
            // Built once per id and reused by later calls until reset.
            sounds[id] = new Sound(data, wav ? Sound.FORMAT_WAV : Sound.FORMAT_TONE);
        }
        sounds[id].play(loops);
        player = sounds[id];
        currentTrack = id;
    }

    public static final void stop() {
        if (player != null) {
            player.stop();
            player = null;
        }
    }

    public static final void stopAll() {
        for (int i = 0; i < sounds.length; i++) {
            if (sounds[i] != null) sounds[i].stop();
        }
        // currentTrack is kept, as in stop().
        player = null;
    }

    /**
     * Drops the finished sound, so that callers testing player == null start the next track.
     */
    public static final void update() {
        // Any state other than playing counts as finished, including a sound stopped elsewhere.
        if (player != null && player.getState() != Sound.SOUND_PLAYING) player = null;
    }

    /**
     * Stops and releases every sound; they are rebuilt from ResourceCache.soundData on demand.
     */
    public static final void reset() {
        stopAll();
        for (int i = 0; i < sounds.length; i++) {
            // Frees the sound before the reference is dropped.
            if (sounds[i] != null) sounds[i].release();
            sounds[i] = null;
        }
        // Forgets the track too, so nothing is resumed after a reset.
        currentTrack = -1;
    }
}
