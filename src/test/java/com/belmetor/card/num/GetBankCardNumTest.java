/*
 * Runs the program's jobs against the stub reader, which is chosen through system properties; each
 * test sets the reader name and card file, and the AfterEach step clears both, so no card is left
 * in the reader for the next test.
 */
package com.belmetor.card.num;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The jobs of the program, run on the stand-in reader of stubs/ (see surefire's argLine). */
class GetBankCardNumTest {

	/**
	 * The stub reads both properties each time the terminals are listed, so setting them just
	 * before the call under test is enough.
	 */
	private static void insert(String readerName, String cardFile) {
		System.setProperty("stubreader.name", readerName);
		System.setProperty("stubreader.card", cardFile);
	}

	@AfterEach
	void removeCard() {
		System.clearProperty("stubreader.name");
		System.clearProperty("stubreader.card");
	}

	@Test
	void readsNumberThroughContactReaderOnT0() throws Exception {
		insert("Stub Reader", "stubs/cards/debit.card");
		assertEquals("6212345678901234567", new GetBankCardNum().getCardNum());
		assertEquals("T=0", CardSetting.g_card.getProtocol());
	}

	@Test
	void readsNumberThroughContactlessReader() {
		insert("Stub Contactless Reader", "stubs/cards/debit.card");
		assertEquals("6212345678901234567", new GetBankCardNum().getCardNum());
		assertEquals(2, CardSetting.g_pdwActiveProtocol);
	}

	@Test
	void tellsWhyNoNumberCame() {
		// Only the reader name is set, so the reader holds no card and the result is "00"; a card
		// whose file gives no usable number yields "01" instead.
		System.setProperty("stubreader.name", "Stub Reader");
		assertEquals("00", new GetBankCardNum().getCardNum());
		insert("Stub Reader", "stubs/cards/foreign.card");
		assertEquals("01", new GetBankCardNum().getCardNum());
	}

	@Test
	void readsAnotherTagOfTheRecords() {
		insert("Stub Reader", "stubs/cards/debit.card");
		assertTrue(new GetBankCardNum().RefreshAndConnect());
		assertEquals("6212345678901234567D3012201000000000000F", new ICCardCmdProcess().getTagData((short) 0x57));
	}

	@Test
	void singleCommandFollowsUpOrFails() {
		insert("Stub Reader", "stubs/cards/debit.card");
		assertTrue(new GetBankCardNum().RefreshAndConnect());
		ICCardCmdProcess process = new ICCardCmdProcess();
		// On T=0, as the first test shows for this reader and card, the stub answers a SELECT with
		// data by 61xx, so the FCI arrives only through a follow-up GET RESPONSE; the 7-byte name
		// matches as a leading part of the card's 8-byte aid.
		assertTrue(process.WriteICSingleCmd("00A4040007A0000003330101"));
		assertTrue(CardSetting.m_CmdRtnValue.startsWith("6F338408A000000333010101"));
		// The stub card answers CLA 80 INS CA with 6D00, so the call fails and m_CmdRtnValue is
		// emptied.
		assertFalse(process.WriteICSingleCmd("80CA9F7900"));
		assertEquals("", CardSetting.m_CmdRtnValue);
		// bICReady gates WriteICSingleCmd: the SELECT that passed above fails once it is false.
		CardSetting.bICReady = false;
		assertFalse(process.WriteICSingleCmd("00A4040007A0000003330101"));
	}
}
