package com.belmetor.card.num;

import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

/**
 * The terminal's data for the card's PDOL, held as hex strings.
 */
public class PbocPosSetting {
	public static String TermTransQualifiers = "26000000";	//9F66
	public static String AmountAuthorised = "000000000000";	//9F02
	public static String AmountOther = "000000000000";	//9F03
	public static String TermCountryCode = "0156";	//9F1A
	public static String TermVerifyResults = "0000000000";	//95
	public static String TransCurrencyCode = "0156";	//5F2A
	/**
	 * Both values are computed once, when the class loads, so every transaction in one run shares
	 * the same date and the same unpredictable number.
	 */
	public static String TransDate = LocalDate.now().format(DateTimeFormatter.ofPattern("yyMMdd"));	//9A
	public static String TransType = "00";	//9C
	/**
	 * A negative int also prints as eight hex digits in two's complement (-1 gives "FFFFFFFF"), so
	 * the value is always 4 bytes.
	 */
	public static String UnpredictableNum = String.format("%08X", new SecureRandom().nextInt());	//9F37

	/**
	 * Returns the value of tag as hex of exactly len bytes. As EMV fits a PDOL entry, a numeric
	 * value keeps its rightmost digits and is padded on the left, any other value keeps its
	 * leftmost bytes and is padded on the right; an unknown tag gives len zero bytes.
	 */
	public static String getParValueByTag(short tag, byte len) {
		String value = "";
		boolean numeric = true;
		switch (tag) {
		case (short) 0x9F66: value = TermTransQualifiers; numeric = false; break;
		case (short) 0x9F02: value = AmountAuthorised; break;
		case (short) 0x9F03: value = AmountOther; break;
		case (short) 0x9F1A: value = TermCountryCode; break;
		case (short) 0x0095: value = TermVerifyResults; numeric = false; break;
		case (short) 0x5F2A: value = TransCurrencyCode; break;
		case (short) 0x009A: value = TransDate; break;
		case (short) 0x009C: value = TransType; break;
		case (short) 0x9F37: value = UnpredictableNum; numeric = false; break;
		// An unknown tag keeps value empty, so the result is all zeros.
		default: break;
		}
		// len is read unsigned, at two hex digits per byte: 0x06 gives a width of 12.
		int width = (len & 0xFF) * 2;
		String zeros = "0".repeat(Math.max(0, width - value.length()));
		if (numeric)
			return value.length() > width ? value.substring(value.length() - width) : zeros + value;
		return value.length() > width ? value.substring(0, width) : value + zeros;
	}
}
