/*
 * Converts between hex text and byte arrays with java.util.HexFormat, always printing upper case,
 * and reads a big-endian short from two bytes.
 */
package com.belmetor.card.num;

import java.util.Arrays;
import java.util.HexFormat;

/**
 * Conversions between hex strings and bytes used by the APDU and TLV code.
 */
public class TypeTransfer {

	public static String bytes2Hex(byte[] data) {
		return HexFormat.ofDelimiter(" ").withUpperCase().formatHex(data);
	}

	public static String bytes2HexNoWhiteSpace(byte[] data) {
		return data == null ? "" : HexFormat.of().withUpperCase().formatHex(data);
	}

	public static String removeBlank(String str) {
		return str.replaceAll("\\s", "");
	}

	public static byte[] StringToByte(String str) {
		// Whitespace is stripped first, so "00 c0 00 00 1C" parses; parseHex takes either case and
		// throws on an odd digit count.
		return HexFormat.of().parseHex(removeBlank(str));
	}

	public static short getShort(byte[] data, short offset) {
		// Big-endian: bytes 9F 38 give 0x9F38, which is negative as a short.
		return (short) (((data[offset] & 0xFF) << 8) | (data[offset + 1] & 0xFF));
	}

	public static byte[] getBytes(byte[] data, short offset, short length) {
		return Arrays.copyOfRange(data, offset, offset + length);
	}
}
