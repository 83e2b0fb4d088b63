package Valvanor;

/*
	Purpose: Path and hexadecimal conversions shared by the module.
*/
class Utils {

	private static final String HexChars = "0123456789abcdef";

	// -- methods --

	/**
	 * Returns the path with '/' as separator and without a trailing separator
	 * (format: "..../valvanor").
	 */
	public static String convertPath(String path) {
		// Backslashes become '/', then trailing slashes are dropped, but a lone "/" is kept:
		// "C:\shop\valvanor\" gives "C:/shop/valvanor".
		String result = path.replace('\\', '/');
		while (result.length() > 1 && result.endsWith("/"))
			result = result.substring(0, result.length() - 1);
		return result;
	}

	/** Writes one byte (0..255) as two hex digits. */
	public static String ByteToHex(int value) {
		// The masks also make signed bytes work: -1 (sign-extended 0xFF) gives "ff".
		return "" + HexChars.charAt((value >> 4) & 0x0F) + HexChars.charAt(value & 0x0F);
	}

	public static String byteArrayToHex(byte[] data) {
		// Two hex characters per byte.
		StringBuffer out = new StringBuffer(data.length * 2);
		for (int i = 0; i < data.length; i++)
			out.append(ByteToHex(data[i]));
		return out.toString();
	}

	public static byte[] HexToByteArray(String hex) throws ModuleException {
		// A null or odd-length string is rejected; an empty string gives an empty array.
		if (hex == null || hex.length() % 2 != 0)
			throw new ModuleException("Utils", "HexToByteArray: odd number of hex digits");

		byte[] result = new byte[hex.length() / 2];
		for (int i = 0; i < result.length; i++) {
			// Character.digit accepts both cases and returns -1 for a non-hex character.
			int hi = Character.digit(hex.charAt(2 * i), 16);
			int lo = Character.digit(hex.charAt(2 * i + 1), 16);
			if (hi < 0 || lo < 0)
				throw new ModuleException("Utils", "HexToByteArray: invalid hex digit");
			// Values above 127 wrap in the cast: "ff" gives -1.
			result[i] = (byte) ((hi << 4) + lo);
		}
		return result;
	}
}
