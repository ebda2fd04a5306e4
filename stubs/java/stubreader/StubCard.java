/*
 * Stand-in for a PC/SC reader and a bank card: the card. Every answer is computed from the card
 * file: SELECT by name (PPSE on a contactless reader, the aid or a leading part of it), GET
 * PROCESSING OPTIONS in format 1 with the AFL built from the record keys, READ RECORD. Connected
 * with T=0 it answers 61xx to a command with data and 6Cxx to a wrong Le, as a T=0 card does.
 */
package stubreader;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.HexFormat;
import java.util.Properties;
import java.util.TreeMap;

import javax.smartcardio.ATR;
import javax.smartcardio.Card;
import javax.smartcardio.CardChannel;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;

final class StubCard extends Card {
	private static final HexFormat HEX = HexFormat.of().withUpperCase();
	private static final String PPSE = HEX.formatHex("2PAY.SYS.DDF01".getBytes(StandardCharsets.US_ASCII));
	private final Properties file;
	private final String protocol;
	private final boolean contactless;
	/* Response kept for GET RESPONSE on T=0. */
	private byte[] pending;
	private boolean connected = true;

	StubCard(Properties file, String protocol, boolean contactless) {
		this.file = file;
		this.protocol = protocol;
		this.contactless = contactless;
	}

	private byte[] answer(CommandAPDU cmd) {
		if (cmd.getCLA() == 0x00 && cmd.getINS() == 0xC0 && pending != null) {
			byte[] resp = pending;
			pending = null;
			return resp;
		}
		byte[] resp;
		if (cmd.getCLA() == 0x00 && cmd.getINS() == 0xA4 && cmd.getP1() == 0x04)
			resp = select(HEX.formatHex(cmd.getData()));
		else if (cmd.getCLA() == 0x80 && cmd.getINS() == 0xA8)
			resp = gpo(cmd.getData());
		else if (cmd.getCLA() == 0x00 && cmd.getINS() == 0xB2)
			resp = readRecord(cmd.getP2() >> 3, cmd.getP1());
		else
			return sw(0x6D00);
		int length = resp.length - 2;
		if ("T=0".equals(protocol) && length > 0) {
			if (cmd.getNc() > 0) {
				pending = resp;
				return sw(0x6100 | (length & 0xFF));
			}
			if (cmd.getNe() != length)
				return sw(0x6C00 | (length & 0xFF));
		}
		return resp;
	}

	private byte[] select(String name) {
		String aid = file.getProperty("aid").toUpperCase();
		String label = HEX.formatHex(file.getProperty("label", "").getBytes(StandardCharsets.US_ASCII));
		if (contactless && name.equals(PPSE))
			return ok(tlv("6F", tlv("84", name)
					+ tlv("A5", tlv("BF0C", tlv("61", tlv("4F", aid) + tlv("50", label) + tlv("87", "01"))))));
		if (!name.isEmpty() && aid.startsWith(name))
			return ok(tlv("6F", tlv("84", aid) + tlv("A5", tlv("50", label) + tlv("9F38", file.getProperty("pdol")))));
		return sw(0x6A82);
	}

	private byte[] gpo(byte[] data) {
		byte[] pdol = HEX.parseHex(file.getProperty("pdol"));
		int needed = 0;
		for (int i = 0; i < pdol.length;) {
			if ((pdol[i++] & 0x1F) == 0x1F)
				while ((pdol[i++] & 0x80) != 0)
					;
			needed += pdol[i++] & 0xFF;
		}
		if (data.length != 2 + needed || data[0] != (byte) 0x83 || (data[1] & 0xFF) != needed)
			return sw(0x6700);
		TreeMap<Integer, int[]> records = new TreeMap<>();
		for (String key : file.stringPropertyNames()) {
			String[] part = key.split("\\.");
			if (part.length != 3 || !part[0].equals("record"))
				continue;
			int sfi = Integer.parseInt(part[1]), n = Integer.parseInt(part[2]);
			int[] range = records.computeIfAbsent(sfi, s -> new int[] { n, n });
			range[0] = Math.min(range[0], n);
			range[1] = Math.max(range[1], n);
		}
		StringBuilder afl = new StringBuilder();
		records.forEach((sfi, range) -> afl.append(String.format("%02X%02X%02X00", sfi << 3, range[0], range[1])));
		return ok(tlv("80", file.getProperty("aip") + afl));
	}

	private byte[] readRecord(int sfi, int n) {
		String record = file.getProperty("record." + sfi + "." + n);
		return record == null ? sw(0x6A83) : ok(tlv("70", record));
	}

	private static String tlv(String tag, String value) {
		int length = value.length() / 2;
		String lengthField = length < 0x80 ? String.format("%02X", length)
				: length < 0x100 ? String.format("81%02X", length) : String.format("82%04X", length);
		return tag + lengthField + value;
	}

	private static byte[] ok(String data) {
		return HEX.parseHex(data + "9000");
	}

	private static byte[] sw(int sw) {
		return new byte[] { (byte) (sw >> 8), (byte) sw };
	}

	private final CardChannel channel = new CardChannel() {
		@Override
		public Card getCard() {
			return StubCard.this;
		}

		@Override
		public int getChannelNumber() {
			return 0;
		}

		@Override
		public ResponseAPDU transmit(CommandAPDU command) {
			if (!connected)
				throw new IllegalStateException("Card has been disconnected");
			return new ResponseAPDU(answer(command));
		}

		@Override
		public int transmit(ByteBuffer command, ByteBuffer response) {
			// Unsupported in this stub, unlike javax.smartcardio, where this method sends the APDU
			// held in the buffer.
			throw new UnsupportedOperationException();
		}

		@Override
		public void close() {
			// The real basic channel refuses close with IllegalStateException; this stub throws
			// UnsupportedOperationException instead.
			throw new UnsupportedOperationException();
		}
	};

	@Override
	public String getProtocol() {
		return protocol;
	}

	@Override
	public CardChannel getBasicChannel() {
		return channel;
	}

	@Override
	public ATR getATR() {
		// Throws here, unlike javax.smartcardio, where a connected card returns its ATR.
		throw new UnsupportedOperationException();
	}

	@Override
	public CardChannel openLogicalChannel() {
		throw new UnsupportedOperationException();
	}

	@Override
	public void beginExclusive() {
		throw new UnsupportedOperationException();
	}

	@Override
	public void endExclusive() {
		throw new UnsupportedOperationException();
	}

	@Override
	public byte[] transmitControlCommand(int controlCode, byte[] command) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void disconnect(boolean reset) {
		// The reset argument is ignored; later transmits are refused, as javax.smartcardio does
		// after disconnect.
		connected = false;
	}
}
