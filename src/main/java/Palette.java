/**
 * Exposes three constant int tables, offsets, sizes and colors, as shared interface fields.
 */
public interface Palette {
	static final int[] offsets = buildOffsets();

	static int[] buildOffsets() {
		return new int[]{0, 14, 37, 4};
	}

	static final int[] sizes = {36, 0, 20, 5};

	static final int[] colors = {
			0x000000, 0xFF0000, 0xFF9696
	};

}
