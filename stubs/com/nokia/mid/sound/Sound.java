package com.nokia.mid.sound;

/**
 * Stand-in for the Nokia UI API sound class (com.nokia.mid.sound.Sound) that the phone supplies.
 * It plays nothing: it only keeps the state. After play(loop) the sound reports SOUND_PLAYING
 * until loop passes of its length have elapsed (loop 0 = forever), then SOUND_STOPPED. The length
 * of WAV data comes from its header; tone data is taken as 100 ms per byte.
 */
public class Sound {
    public static final int SOUND_PLAYING = 0;
    public static final int SOUND_STOPPED = 1;
    public static final int SOUND_UNINITIALIZED = 3;
    public static final int FORMAT_TONE = 1;
    public static final int FORMAT_WAV = 5;

    private final long length;
    private int state = SOUND_STOPPED;
    private long endTime;

    public Sound(byte[] data, int type) {
        if (type == FORMAT_WAV) {
            // The byte rate is the little-endian int at offset 28 of the RIFF header.
            int byteRate = (data[28] & 0xff) | (data[29] & 0xff) << 8 | (data[30] & 0xff) << 16 | (data[31] & 0xff) << 24;
            length = (data.length - 44) * 1000L / byteRate;
        } else {
            length = data.length * 100L;
        }
    }

    public void play(int loop) {
        state = SOUND_PLAYING;
        endTime = loop == 0 ? Long.MAX_VALUE : System.currentTimeMillis() + loop * length;
    }

    public void stop() {
        if (state == SOUND_PLAYING) state = SOUND_STOPPED;
    }

    public void release() {
        state = SOUND_UNINITIALIZED;
    }

    public int getState() {
        if (state == SOUND_PLAYING && System.currentTimeMillis() >= endTime) state = SOUND_STOPPED;
        return state;
    }
}
