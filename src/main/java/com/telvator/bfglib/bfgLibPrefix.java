package com.telvator.bfglib;

public class bfgLibPrefix
{
    private static int BFGLIB_VERSION_MAKER(int Major, int Minor, int Patch, int Build) {
		// Each part is masked to 8 bits, so a part above 255 wraps; for example, 256 becomes 0.
		return ((Major & 0xFF) << (8 * 3)) | ((Minor & 0xFF) << (8 * 2)) | ((Patch & 0xFF) << (8 * 1)) | (Build & 0xFF);
	}

	public static int BFGLIB_VERSION_3_1_0_0 = BFGLIB_VERSION_MAKER(3, 1, 0, 0);
	public static int BFGLIB_VERSION_3_0_0_0 = BFGLIB_VERSION_MAKER(3, 0, 0, 0);
	public static int BFGLIB_VERSION_2_1_0_1 = BFGLIB_VERSION_MAKER(2, 1, 0, 1);
	public static int BFGLIB_VERSION_2_2_1_0 = BFGLIB_VERSION_MAKER(2, 2, 1, 0);

	// Always keep this pointing at the latest version
	public static int BFGLIB_VERSION_CURRENT = BFGLIB_VERSION_3_1_0_0;

}
