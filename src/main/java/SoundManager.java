/*
 * Plays sounds through the Nokia Sound API by queuing requests per channel and carrying them out
 * later in drainQueue. drainQueue runs either on a background thread that init starts or directly
 * from stopAllSounds. init must run first: it sizes every array for one channel and 44 sound slots
 * and sets initialized, which the other entry points check. loadSound fills a slot with a Sound
 * built from raw bytes. playSound and stopChannel only push events into a 7-entry ring; drainQueue
 * pops them, loads the clip into channel 0, sets its gain and plays or stops it, tracking channel
 * state as 0 empty, 1 loaded, 2 playing or 3 stopped by event 5.
 */
import com.nokia.mid.sound.Sound;

final class SoundManager implements Runnable {
    private static int gainScale;
    private static int soundCount;
    private static boolean initialized;
    private static byte[][] soundData;
    private static int[] soundLengths;
    private static int[] durations;
    private static Sound[] clips;
    private static Sound[] sounds;
    private static long[] startTimes;
    private static int[] soundIndexes;
    private static int[] loopCounts;
    private static int[] channelStates;
    private static int[] volumes;
    private static int[] repeatCounts;
    private static Thread thread;
    private static SoundManager worker;
    private static int[] eventBuffer;
    private static int[] queueHead;
    private static int[] queueSize;
    private static boolean draining;
    private static int[] currentEvent;

    /**
     * Folds an index into 0..6 by whole steps of 7, so -1 becomes 6 and 9 becomes 2; callers pass
     * values at most a step or two outside the range.
     */
    private static final int wrapIndex(int index) {
        for (; index >= 7; index -= 7);
        for (; index < 0; index += 7);
        return index;
    }

    /**
     * Each channel owns 35 consecutive ints (7 events of 5 ints), matching the 35-entry
     * eventBuffer for the single channel; channel 0, offset 3 gives 15.
     */
    private static final int slotIndex(int channel, int offset) {
        return channel * 7 * 5 + offset * 5;
    }

    // Ring buffer of 7 events per channel, 5 ints each; older events of the same type are cleared.
    private static synchronized void pushEvent(int channel, int type, int data1, int data2, int data3, int data4) {
        // Before init the buffers are null, so events are dropped silently.
        if (!initialized) {
            return;
        }
        int head = queueHead[channel];
        int size = queueSize[channel];
        // A full ring gives up its oldest event, whose slot the new one takes.
        if (size == 7) {
            // Advancing the head by one discards the oldest event.
            queueHead[channel] = head = wrapIndex(head + 1);
            queueSize[channel] = --size;
        }
        int tail = wrapIndex(head + size);
        // Walks the queued events from newest to oldest. A matching earlier event is blanked to
        // type 0, which the switch in drainQueue ignores, but the blanked slot still counts toward
        // the size. For types 1 and 3 an event is blanked only when its second value is at least
        // the new one's; playSound always passes 0, so only the latest queued play survives.
        for (int n = 0; n < size; n++) {
            int slot = slotIndex(channel, wrapIndex(tail - n - 1));
            if (eventBuffer[slot] == type
                    && (type != 3 && type != 1 || eventBuffer[slot + 2] >= data2)) {
                eventBuffer[slot] = 0;
            }
        }
        // The new event takes the tail slot, and only then is the size raised.
        int slot = slotIndex(channel, tail);
        eventBuffer[slot] = type;
        eventBuffer[slot + 1] = data1;
        eventBuffer[slot + 2] = data2;
        eventBuffer[slot + 3] = data3;
        eventBuffer[slot + 4] = data4;
        queueSize[channel]++;
    }

    private static void queueEvent(int channel, int type, int data1, int data2, int data3, int data4) {
        pushEvent(channel, type, data1, data2, data3, data4);
    }

    // Copies the next event into the first five entries; entry 5 receives the queue size before popping.
    private static synchronized void popEvent(int channel, int[] event) {
        // The size is recorded before popping, so 0 tells the caller nothing was copied and
        // entries 0 to 4 still hold the previous event.
        event[5] = queueSize[channel];
        if (queueSize[channel] > 0) {
            int slot = slotIndex(channel, queueHead[channel]);
            System.arraycopy(eventBuffer, slot, event, 0, 5);
            queueHead[channel] = wrapIndex(queueHead[channel] + 1);
            queueSize[channel]--;
        }
    }

    static void init(int count) {
        if (!Config.soundEnabled) {
            return;
        }
        // The arrays are sized for one channel and 44 sound slots, and every loop and index below
        // touches only channel 0.
        clips = new Sound[1];
        sounds = new Sound[44];
        soundIndexes = new int[1];
        loopCounts = new int[1];
        channelStates = new int[1];
        volumes = new int[1];
        repeatCounts = new int[1];
        eventBuffer = new int[35];
        queueHead = new int[1];
        queueSize = new int[1];
        currentEvent = new int[6];
        for (int n = 0; n < 1; n++) {
            // -1 marks a channel with no sound loaded; prepareChannel and isChannelPlaying compare
            // against it.
            soundIndexes[0] = -1;
            queueHead[0] = 0;
            queueSize[0] = 0;
        }
        soundCount = 44;
        soundData = new byte[44][];
        soundLengths = new int[soundCount];
        // durations and startTimes exist only in timed mode, and only timed-mode paths read them.
        if (Config.timedPlayback) {
            durations = new int[soundCount];
            startTimes = new long[1];
        }
        // At gain scale 100, volume 100 maps to 100 * 100 * 255 / 10000 = 255.
        gainScale = 100;
        // This flag is set before the worker thread starts, so the worker's first drain does not
        // return early.
        initialized = true;
        if (Config.useSoundThread) {
            worker = new SoundManager();
            (thread = new Thread(worker)).start();
        }
    }

    /**
     * index must lie in 0..43. The bytes and length are kept and a Sound is built from them at
     * once.
     */
    static final void loadSound(byte[] data, int length, int index) {
        if (!Config.soundEnabled || !initialized) {
        } else {
            soundData[index] = data;
            soundLengths[index] = length;
            sounds[index] = new Sound(soundData[index], 1);
        }
    }

    /**
     * A negative index is ignored. A clip already taken into a channel keeps its own reference in
     * clips until releaseChannel drops it.
     */
    static void releaseSound(int index) {
        if (!Config.soundEnabled || !initialized) {
            return;
        }
        if (index < 0) {
        } else {
            soundData[index] = null;
            sounds[index] = null;
            System.gc();
        }
    }

    static void playSound(int channel, int sound, int second, int third, int fourth) {
        if (!Config.soundEnabled) {
            return;
        }
        if (sound < 0) {
            return;
        }
        // Queues a play at volume 100 with one repeat and loops 0; the sound starts only when
        // drainQueue next runs.
        queueEvent(channel, 3, sound, 0, 100, 1);
    }

    static final void stopChannel(int channel) {
        if (!Config.soundEnabled) {
            return;
        }
        // Only earlier stops are blanked by this push, so a play queued before it still runs and
        // is then stopped.
        queueEvent(channel, 4, -1, -1, -1, -1);
    }

    private static void prepareChannel(int channel, int sound, int loops) {
        if (!Config.soundEnabled) {
            return;
        }
        // While the channel is playing, the current clip stays when loops is -1 or the stored loop
        // count already covers the request. playSound stores loops 0, so with a stored 0 and a new
        // 0 the test fails and the code goes on.
        if (channelStates[channel] == 2 && (loops == -1 || loopCounts[channel] == 1 && loops == 1
                || loopCounts[channel] >= 1 && loopCounts[channel] >= loops)) {
            return;
        }
        // The same sound already loaded keeps its clip.
        if (soundIndexes[channel] == sound && channelStates[channel] != 0) {
            return;
        }
        // Otherwise the old clip is released and the slot's Sound taken; an empty slot leaves the
        // channel released at state 0.
        releaseChannel(channel);
        clips[channel] = sounds[sound];
        if (clips[channel] == null) {
            return;
        }
        channelStates[channel] = 1;
        soundIndexes[channel] = sound;
    }

    private static void drainQueue() {
        if (!Config.soundEnabled || !initialized) {
            return;
        }
        // With the worker thread in use, a call that arrives while a drain is running returns at
        // once.
        if (Config.useSoundThread) {
            if (draining) {
                return;
            }
            draining = true;
        }
        for (int channel = 0; channel < 1; channel++) {
            popEvent(0, currentEvent);
            if (currentEvent[5] <= 0) {
                continue;
            }
            // A channel marked playing whose clip has finished drops back to 1. The play case
            // needs state 1, so a clip still playing is not restarted.
            if (channelStates[0] == 2) {
                boolean playing;
                try {
                    playing = isChannelPlaying(0);
                } catch (Exception ex) {
                    playing = false;
                }
                if (!playing) {
                    channelStates[0] = 1;
                }
            }
            while (currentEvent[5] > 0) {
                try {
                    switch (currentEvent[0]) {
                        case 1:
                            prepareChannel(0, currentEvent[1], currentEvent[2]);
                            break;
                        case 2:
                            releaseChannel(0);
                            break;
                        case 3: {
                            int sound = currentEvent[1];
                            int loops = currentEvent[2];
                            int repeats = currentEvent[4];
                            int volume = currentEvent[3];
                            Thread.sleep(Config.soundDelay);
                            // Plays requested while the battle is paused are dropped, not kept for
                            // later.
                            if (Config.soundEnabled && !BattleState.paused) {
                                prepareChannel(0, sound, loops);
                                if (!BattleState.paused && (channelStates[0] == 1 && clips[0] != null)) {
                                    // Volume 50 gives 50 * 100 * 255 / 10000 = 127.
                                    clips[0].setGain(volume * gainScale * 255 / 10000);
                                    // Repeat counts from 1 to 254 go to play unchanged; 0 and
                                    // anything above 254 pass 0.
                                    if (repeats != 0 && repeats <= 254) {
                                        clips[0].play(repeats);
                                    } else {
                                        clips[0].play(0);
                                    }
                                    channelStates[0] = 2;
                                    volumes[0] = volume;
                                    repeatCounts[0] = repeats;
                                    loopCounts[0] = loops;
                                    soundIndexes[0] = sound;
                                    if (Config.timedPlayback) {
                                        startTimes[0] = System.currentTimeMillis();
                                    }
                                }
                            }
                            break;
                        }
                        case 4: {
                            if (clips[0] != null) {
                                try {
                                    Thread.sleep(Config.soundDelay);
                                    clips[0].stop();
                                } catch (Exception ex) {
                                }
                                // A stopped clip stays loaded at state 1, so a later play of the
                                // same sound reuses it.
                                channelStates[0] = 1;
                                if (Config.timedPlayback) {
                                    startTimes[0] = 0L;
                                }
                            }
                            break;
                        }
                        case 5: {
                            if (channelStates[0] == 2 && clips[0] != null) {
                                clips[0].stop();
                                channelStates[0] = 3;
                            }
                            break;
                        }
                        case 6: {
                            if (channelStates[0] == 3 && clips[0] != null) {
                                clips[0].resume();
                                channelStates[0] = 2;
                            }
                            break;
                        }
                        default:
                            break;
                    }
                } catch (Exception ex) {
                }
                popEvent(0, currentEvent);
            }
        }
        if (Config.useSoundThread) {
            draining = false;
        }
    }

    public final void run() {
        while (thread != null) {
            drainQueue();
            try {
                // Drains once per frame; a frame rate of 20 gives a 50 ms sleep.
                Thread.sleep(1000 / Config.frameRate);
            } catch (Exception ex) {
            }
        }
    }

    protected static boolean isChannelPlaying(int channel) {
        if (Config.soundEnabled && initialized) {
            if (channel < 1 && clips[channel] != null) {
                if (Config.timedPlayback) {
                    int id;
                    // A channel without a sound index counts as not playing.
                    if ((id = initialized && soundIndexes != null ? soundIndexes[channel] : -1) < 0) {
                        return false;
                    }
                    // Timed mode judges playback from elapsed time: a duration of 800 with 2
                    // repeats reports not playing after 1600 ms. A repeat count of 0 never times
                    // out.
                    if (repeatCounts[channel] != 0 && System.currentTimeMillis()
                            - startTimes[channel] > durations[id] * repeatCounts[channel]) {
                        return false;
                    }
                } else if (clips[channel].getState() != 0) {
                    return false;
                }
                return true;
            }
            return false;
        }
        return false;
    }

    private static void releaseChannel(int channel) {
        if (!Config.soundEnabled || !initialized) {
            return;
        }
        if (clips[channel] != null) {
            clips[channel].stop();
            clips[channel] = null;
            System.gc();
        }
        // State 0 and index -1 make prepareChannel load the next sound afresh.
        channelStates[channel] = 0;
        soundIndexes[channel] = -1;
    }

    static void stopAllSounds() {
        for (int channel = 0; channel < 1; channel++) {
            stopChannel(0);
        }
        // Without the worker thread the queued stop is carried out right away. With the thread it
        // runs here only while the battle is paused; otherwise the worker applies it on its next
        // pass.
        if (!Config.useSoundThread) {
            if (Config.useSoundThread) {
                if (thread != null && !thread.isAlive()) {
                    thread.start();
                }
            } else {
                drainQueue();
            }
        } else if (BattleState.paused) {
            drainQueue();
        }
    }

    // Sets the gain of a loaded sound's clip with the same mapping as a play (volume 100 gives
    // 255); a play queued later sets the gain again from its own volume.
    static void setVolume(int id, int volume) {
        if (!Config.soundEnabled || !initialized) {
            return;
        }
        // Ids outside 0..43 and empty slots are ignored.
        if (id >= 0 && id < soundCount && sounds[id] != null) {
            sounds[id].setGain(volume * gainScale * 255 / 10000);
        }
    }
}
