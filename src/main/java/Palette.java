public interface Palette {
	static final int[] offsets = buildOffsets();

	static int[] buildOffsets() {
		// Declared but never used
		int[][] colorPairs = {{7257597, 11644314}, {16759552, 15132405}, {1123123, 7708539}, {9057126, 16706679},
				{11194110, 15523000}, {12241655, 14544637}};
		int[] firstRect = {25, 0, 11, 12};
		int[] secondRect = {0, 0, 11, 14};
		int[] thirdRect = {37, 5, 15, 14};
		int[] fourthRect = {11, 0, 14, 14};
		// Only this array is returned; the rectangle arrays above are built and discarded, so they
		// never affect offsets.
		return new int[]{0, 14, 37, 4};
	}

	static final int[] sizes = {36, 0, 20, 5};

	static final int[] colors = {
			0x000000, 0xFF0000, 0xFF9696
	};

}
