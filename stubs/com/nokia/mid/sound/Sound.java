// Stand-in for the phone's sound API (Nokia UI com.nokia.mid.sound.Sound), with only the members
// SoundManager calls: it keeps each clip's state, gain and loops and plays no audio.
package com.nokia.mid.sound;

public class Sound {
    // getState values: 0 playing, 1 stopped.
    private static final int PLAYING = 0;
    private static final int STOPPED = 1;
    // Plain rate: each data byte plays for 50 ms, so a clip of 20 bytes lasts one second.
    private static final int MS_PER_BYTE = 50;

    private final int duration;
    private int gain = 255;
    private int loops;
    private int state = STOPPED;
    // When the clip's time is up; 0 while it loops until stopped (loops 0).
    private long endTime;
    // Time left when stop cut the clip short; -1 when there is nothing to resume.
    private long remaining = -1L;

    public Sound(byte[] data, int type) {
        duration = data.length * MS_PER_BYTE;
    }

    public synchronized void setGain(int gain) {
        this.gain = gain < 0 ? 0 : gain > 255 ? 255 : gain;
    }

    // Loops 0 plays until stopped; otherwise the clip plays loops times its duration.
    public synchronized void play(int loops) {
        this.loops = loops;
        endTime = loops == 0 ? 0L : System.currentTimeMillis() + (long) duration * loops;
        remaining = -1L;
        state = PLAYING;
    }

    public synchronized void stop() {
        if (getState() == PLAYING) {
            remaining = endTime == 0L ? 0L : endTime - System.currentTimeMillis();
            state = STOPPED;
        }
    }

    // Goes on from where stop left it.
    public synchronized void resume() {
        if (state == STOPPED && remaining >= 0L) {
            endTime = loops == 0 ? 0L : System.currentTimeMillis() + remaining;
            remaining = -1L;
            state = PLAYING;
        }
    }

    public synchronized int getState() {
        if (state == PLAYING && endTime != 0L && System.currentTimeMillis() >= endTime) {
            state = STOPPED;
        }
        return state;
    }
}
