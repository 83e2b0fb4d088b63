package Valvanor.xml;

/**
 * The Coder class allows to XML encoding and decoding of strings.
 *
 */
public class Coder {

	private Coder() {
	}

	/**
	 * This method escapes the given string.
	 *
	 * @param param
	 *            The string to be encoded
	 * @return The encoded string
	 */
	public static String encode(final String param) {
		// A null input yields an empty string rather than null, so callers always get a non-null
		// result.
		if (param == null) {
			return "";
		}
		final StringBuffer out = new StringBuffer();
		final char[] in = new char[param.length()];
		param.getChars(0, in.length, in, 0);
		// Ampersand must be escaped like the others so that decode can tell entities apart from
		// literal text; for example "a<b" becomes "a&lt;b".
		for (int i = 0; i < in.length; i++) {
			switch (in[i]) {
			case '&':
				out.append("&amp;");
				break;
			case '<':
				out.append("&lt;");
				break;
			case '>':
				out.append("&gt;");
				break;
			case '"':
				out.append("&quot;");
				break;
			case '\'':
				out.append("&apos;");
				break;
			default:
				out.append(in[i]);
			}
		}
		return out.toString();
	}

	/**
	 * This method decodes the given string.
	 *
	 * @param param
	 *            The string to be decoded
	 * @return The decoded string
	 */
	public static String decode(final String param) {
		// Null decodes to "", which is also what getText and getAttribute return when nothing was
		// set.
		if (param == null) {
			return "";
		}
		final StringBuffer out = new StringBuffer();
		final char[] in = new char[param.length()];
		param.getChars(0, in.length, in, 0);
		for (int i = 0; i < in.length; i++) {
			char c = in[i];
			if (c != '&') {
				out.append(c);
				continue;
			}
			// Collects at most six characters starting at '&', enough for the longest entity
			// "&quot;" or "&apos;", and stops after ';' or at the end of the input. The loop also
			// advances i, so the outer loop resumes after the entity.
			final StringBuffer escape = new StringBuffer();
			for (int j = 0; j < 6 && i < in.length; j++) {
				escape.append(in[i]);
				if (in[i] == ';') {
					break;
				}
				i++;
			}
			final String esc = escape.toString();
			if (esc.compareTo("&amp;") == 0) {
				c = '&';
			} else if (esc.compareTo("&lt;") == 0) {
				c = '<';
			} else if (esc.compareTo("&gt;") == 0) {
				c = '>';
			} else if (esc.compareTo("&quot;") == 0) {
				c = '"';
			} else if (esc.compareTo("&apos;") == 0) {
				c = '\'';
			} else {
				// A sequence that is not one of the five entities is not appended to the output.
				continue;
			}
			out.append(c);
		}
		return out.toString();
	}

}
