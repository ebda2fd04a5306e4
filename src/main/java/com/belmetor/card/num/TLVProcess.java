package com.belmetor.card.num;

/**
 * BER-TLV reader as EMV uses it. setParam scopes the tag searches; the width readers work at any
 * position of the data and answer 0 or less outside it or on a malformed field.
 */
public class TLVProcess {
	private byte[] data = new byte[0];
	private short start = 0;
	private short limit = 0;

	/* The search covers offset up to end, both included, and never runs past the data. */
	public void setParam(byte[] data, short offset, short end) {
		this.data = data;
		this.start = offset;
		// limit is exclusive. Passing the data length as end is clamped back to the data length.
		this.limit = (short) Math.min(end + 1, data.length);
	}

	public short find_by_tag(short tag) {
		return search(tag, start, limit);
	}

	private short search(short tag, int pos, int end) {
		while (pos < end) {
			short tagWidth = getTagWidth((short) pos);
			short tlvWidth = getTLVWidth((short) pos);
			// A malformed entry, or one that overruns its parent, ends the whole search with -1
			// instead of being skipped.
			if (tagWidth <= 0 || tlvWidth <= 0 || pos + tlvWidth > end)
				return -1;
			// Longer tags are compared by their first two bytes only. The signed short matches
			// callers' (short) 0x9F38 casts.
			short current = tagWidth == 1 ? (short) (data[pos] & 0xFF) : TypeTransfer.getShort(data, (short) pos);
			if (current == tag)
				return (short) pos;
			// Bit 0x20 of the first tag byte marks a constructed TLV. The search descends into it
			// before moving to later siblings.
			if ((data[pos] & 0x20) != 0) {
				short found = search(tag, valueStart(pos), pos + tlvWidth);
				if (found != -1)
					return found;
			}
			pos += tlvWidth;
		}
		return -1;
	}

	/* Offset of the value of the well-formed TLV at pos. */
	private short valueStart(int pos) {
		short tagWidth = getTagWidth((short) pos);
		return (short) (pos + tagWidth + getLengthWidth((short) (pos + tagWidth)));
	}

	public short getValueOffset(short tag) {
		short pos = find_by_tag(tag);
		return pos == -1 ? -1 : valueStart(pos);
	}

	public String getTagValue(short tag) {
		short pos = find_by_tag(tag);
		if (pos == -1)
			return "";
		short valueOffset = valueStart(pos);
		// The value length is the whole TLV width minus the tag and length bytes.
		return TypeTransfer.bytes2HexNoWhiteSpace(
				TypeTransfer.getBytes(data, valueOffset, (short) (getTLVWidth(pos) - (valueOffset - pos))));
	}

	/* Bytes in the tag: more than one when the low five bits of the first byte are all set. */
	public short getTagWidth(short pos) {
		if (pos < 0 || pos >= data.length)
			return 0;
		short width = 1;
		if ((data[pos] & 0x1F) == 0x1F) {
			do {
				if (pos + width >= data.length)
					return 0;
				width++;
			} while ((data[pos + width - 1] & 0x80) != 0);
		}
		return width;
	}

	/* Bytes in the length field: 1 below 0x80, 1+n for 0x8n. */
	public short getLengthWidth(short pos) {
		if (pos < 0 || pos >= data.length)
			return 0;
		int first = data[pos] & 0xFF;
		if (first < 0x80)
			return 1;
		int n = first & 0x7F;
		// Only the 0x81 and 0x82 forms are read. 0x80 and longer forms give -1, as do length bytes
		// that run past the data.
		if (n == 0 || n > 2 || pos + n >= data.length)
			return -1;
		return (short) (1 + n);
	}

	/* Tag, length and value together; 0 when any of them is missing or runs past the data. */
	public short getTLVWidth(short pos) {
		short tagWidth = getTagWidth(pos);
		if (tagWidth <= 0)
			return 0;
		int lenPos = pos + tagWidth;
		short lenWidth = getLengthWidth((short) lenPos);
		if (lenWidth <= 0)
			return 0;
		// For example, "81 B4" gives length 0xB4 = 180.
		int length = lenWidth == 1 ? data[lenPos] & 0xFF : 0;
		for (int i = 1; i < lenWidth; i++)
			length = (length << 8) | (data[lenPos + i] & 0xFF);
		int width = tagWidth + lenWidth + length;
		// A two-byte length such as 0xFFFF can push the width past a short, so such a width is
		// refused.
		if (pos + width > data.length || width > Short.MAX_VALUE)
			return 0;
		return (short) width;
	}
}
