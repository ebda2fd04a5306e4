/*
 * Reads the card number from the first usable PC/SC reader. RefreshAndConnect fills CardSetting's
 * connection fields. getCardNum then has ICCardCmdProcess fetch tag 0x5A, disconnects, and returns
 * the value as hex with every 'F' removed, or "00" when no card could be connected.
 */
package com.belmetor.card.num;

import javax.smartcardio.CardException;
import javax.smartcardio.TerminalFactory;

public class GetBankCardNum {
	
	public static String strSelPSE="00a404000e315041592e5359532e4444463031";
	public static String strGetECbalance="80CA9F7909";
	public static String strGetResponse="00C000005E";
	public static String strSelDCApp="00a4040007a0000003330101";
	final byte SelectPPSE[] = {0x00, (byte) 0xA4, 0x04, 0x00, 0x0E, 0x32, 0x50, 0x41, 0x59, 0x2E,
			0x53, 0x59, 0x53, 0x2E, 0x44, 0x44, 0x46, 0x30, 0x31, 0x00};
	final byte SelectDCApp[] = {0x00, (byte) 0xA4, 0x04, 0x00, 0x08, (byte) 0xA0, 0x00, 0x00, 0x03, 0x33,
			0x01, 0x01, 0x01, 0x00};
	
	public boolean RefreshAndConnect(){
		int iLoop = 0;
		boolean bExit = false;
		CardSetting.bICReady = false;
		CardSetting.g_factory = TerminalFactory.getDefault();
		try{
			// A listing failure clears bICReaderReady and returns false before any connect is
			// tried.
			CardSetting.g_terminals = CardSetting.g_factory.terminals().list();
		}catch(Exception e){
			System.out.println("Error listing Terminals: " + e.toString());			// if an error occurs
			CardSetting.bICReaderReady = false;
			return false;
		}
		System.out.println("Terminals: " + CardSetting.g_terminals);
		System.out.println("List of PC/SC Readers connected:");
		CardSetting.bICReaderReady = true;
		
		// Terminals with an empty name are skipped, and the loop stops at the first terminal that
		// connects.
		for (iLoop = 0; iLoop < CardSetting.g_terminals.size() && !bExit; iLoop++) {
			String str=CardSetting.g_terminals.get(iLoop).toString();
			System.out.println("Terminal chanel: " + str);
			if (str.compareToIgnoreCase("") != 0) {
				// The protocol is chosen from the reader name before connecting, so a terminal
				// that then fails to connect still leaves its value behind.
				if ((str.contains("Contactless")) || str.contains("contactless"))
					CardSetting.g_pdwActiveProtocol = 2;
				else
					CardSetting.g_pdwActiveProtocol = 1;
				try {
					CardSetting.g_terminal = CardSetting.g_terminals.get(iLoop);
					// Tries T=1 first and falls back to T=0 on the same terminal.
					CardSetting.g_card = CardSetting.g_terminal.connect("T=1");
					CardSetting.g_channel = CardSetting.g_card.getBasicChannel();
					CardSetting.bICReady = true;
					bExit = true;
				} catch (Exception e) {
					CardSetting.bICReady = false;
					try {
						CardSetting.g_card = CardSetting.g_terminal.connect("T=0");
						CardSetting.g_channel = CardSetting.g_card.getBasicChannel();
						CardSetting.bICReady = true;
						bExit = true;
					} catch (Exception ex) {
						System.out.println("Terminal NOT onnected: " +  ex.toString());
						bExit = false;
						CardSetting.bICReady = false;
					}
				}
			}
		}
		return CardSetting.bICReady;
	}
	
	public static short tagPan = 0x005A;
	
	public String getCardNum()
	{
		CardSetting.bICReaderReady=false;
		if(!RefreshAndConnect())
		{
			return "00";
		}
		ICCardCmdProcess iccmd = new ICCardCmdProcess();
		String rtn= iccmd.getTagData(tagPan);
		try {
			// The card is disconnected whether or not the tag was found.
			CardSetting.g_card.disconnect(false);
		} catch (CardException e) {
			System.out.println("Error disconnect: " + e.toString());
		}
		CardSetting.bICReady = false;
		// Every 'F' is removed, e.g. "1234567890123456F" becomes "1234567890123456"; an error code
		// such as "01" passes through unchanged.
		rtn=rtn.replace("F", "");
		System.out.println(rtn);
		return rtn;
	}

}
