/**
 * Holds a voice's state in package-visible fields and has no methods beyond construction. The
 * constructor keeps the given Host and sets the enable, loop, pause, volume, pan and flag fields
 * to false or zero. It then creates a Renderer and a Mixer that share that Host, and allocates a
 * three-slot Channel array whose entries start null.
 */
public final class Voice {

	boolean enabled;
	boolean looping;
	boolean paused;
	int volume;
	int pan;
	int pitch;
	int tempo;
	int position;
	int length;
	byte mode;
	boolean muted;
	int sampleRate;
	int bitDepth;
	int channelCount;
	int frameSize;
	int blockSize;
	byte level;
	byte flags;
	byte type;
	int offset;
	int limit;
	byte status;

	int start;
	int end;
	byte shift;
	byte mask;

	int width;
	int height;
	Renderer renderer;
	Mixer mixer;

	Channel[] channels;
	int count;
	byte code;
	Voice parent;

	long timestamp;
	int counter;
	long clock;
	int index;
	long duration;
	int cursor;

	byte state;
	boolean finished;

	boolean dirty;
	boolean locked;
	boolean repeat;

	boolean loaded;
	boolean active;
	boolean visible;

	boolean forward;
	boolean reverse;
	boolean silent;
	boolean ended;

	boolean seeking;

	boolean buffering;
	boolean closing;
	boolean flushing;

	boolean stereo;

	boolean mono;

	boolean wrapped;

	short[][] samples;
	byte[][] buffers;
	private final Host host;


	public Voice(Host host) {
		this.host = host;
		enabled = false;
		looping = false;
		paused = false;
		volume = 0;
		pan = 0;
		flags = 0;
		renderer = new Renderer(this.host);
		mixer = new Mixer(this.host);
		channels = new Channel[3];
	}
}
