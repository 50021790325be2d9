package de.renlalia.util;

import java.io.IOException;

/**
 * Base64 with the standard alphabet. encodeBytes pads with "=" and adds no line breaks; decode
 * skips whitespace only and throws on anything else that is not Base64, so callers can tell
 * plain payloads from encoded ones.
 */
public class Base64 {

	public static String encodeBytes(byte[] aData) {
		return java.util.Base64.getEncoder().encodeToString(aData);
	}

	public static byte[] decode(String aText) throws IOException {
		try {
			// Line breaks and spaces, as in wrapped Base64, are removed first because the basic
			// decoder rejects them.
			return java.util.Base64.getDecoder().decode(aText.replaceAll("\\s", ""));
		} catch (IllegalArgumentException ex) {
			throw new IOException(ex);
		}
	}
}
