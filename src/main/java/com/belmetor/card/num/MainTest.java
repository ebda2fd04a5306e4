/*
 * Runs one card-number read and ignores the returned string; the result appears only in the
 * printed log.
 */
package com.belmetor.card.num;

public class MainTest {

	public static void main(String[] args) {
		GetBankCardNum abcn = new GetBankCardNum();
		abcn.getCardNum();
	}

}
