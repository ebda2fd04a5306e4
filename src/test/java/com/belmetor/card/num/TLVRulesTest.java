/*
 * Checks TLVProcess on hand-built byte strings, and the GPO and READ RECORD commands that
 * ICCardCmdProcess builds from a PDOL and an AFL, all without a reader.
 */
package com.belmetor.card.num;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/** The TLV and command-building rules that the read sequence rests on. */
class TLVRulesTest {

	@Test
	void findsNestedTagsAndReadsLongLengths() {
		TLVProcess tlv = new TLVProcess();
		byte[] fci = TypeTransfer.StringToByte("6F19 8407A0000003330101 A50E 5003414243 9F3806 9F6604 9F3704");
		tlv.setParam(fci, (short) 0, (short) fci.length);
		// 9F38 is at 18: 6F19 takes 2 bytes, the 84 TLV 9, A50E 2 and the 50 TLV 5; it is found by
		// descending into the constructed 6F and A5.
		assertEquals(18, tlv.find_by_tag((short) 0x9F38));
		assertEquals("9F66049F3704", tlv.getTagValue((short) 0x9F38));
		assertEquals(-1, tlv.find_by_tag((short) 0x5A));

		byte[] record = new byte[3 + 0xB4];
		System.arraycopy(TypeTransfer.StringToByte("7081B4"), 0, record, 0, 3);
		// In 7081B4, 81 means one length byte follows, so the length field is 2 bytes and the TLV
		// spans 1+2+0xB4 = 183 bytes, the whole array.
		tlv.setParam(record, (short) 0, (short) (record.length - 1));
		assertEquals(2, tlv.getLengthWidth((short) 1));
		assertEquals(record.length, tlv.getTLVWidth((short) 0));

		byte[] cut = TypeTransfer.StringToByte("6F05 8407A000");
		tlv.setParam(cut, (short) 0, (short) cut.length);
		// 6F05 claims five bytes but only four follow, so the search returns -1 rather than
		// reading past the end; the inner 84 07 needs 9 bytes from offset 2 and gets width 0.
		assertEquals(-1, tlv.find_by_tag((short) 0x84));
		assertEquals(0, tlv.getTLVWidth((short) 2));
	}

	@Test
	void gpoLengthsCoverEveryPdolEntry() {
		byte[] cmd = new ICCardCmdProcess().getGPOCmd(TypeTransfer.StringToByte("9F6604 9F0206 DF6001 9A03"));
		// The PDOL asks for 4+6+1+3 = 14 bytes; Lc 16 covers the 83 tag, its length 0E and those
		// 14.
		assertEquals(7 + 14, cmd.length);
		assertEquals(16, cmd[4]);
		assertEquals((byte) 0x83, cmd[5]);
		assertEquals(14, cmd[6]);
		// Data starts at 7, so byte 17 is the one byte for DF60, a tag the terminal settings don't
		// know, which comes out as zero.
		assertEquals(0, cmd[17]);
	}

	@Test
	void readRecordCommandsFollowTheAfl() {
		// AFL 08 01 03 00 is SFI 1 (0x08 >> 3), records 1 to 3; P2 0C is SFI 1 shifted left three
		// with 4 in the low bits.
		List<byte[]> cmds = new ICCardCmdProcess().getReadRecordCmds(TypeTransfer.StringToByte("08010300"), 0, 4);
		assertEquals(List.of("00B2010C00", "00B2020C00", "00B2030C00"),
				cmds.stream().map(TypeTransfer::bytes2HexNoWhiteSpace).collect(Collectors.toList()));
	}

	@Test
	void hexWithBlanksParses() {
		assertArrayEquals(new byte[] { 0x00, (byte) 0xC0, 0x00, 0x00, 0x1C }, TypeTransfer.StringToByte("00 c0 00 00 1C"));
	}
}
