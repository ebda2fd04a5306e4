/*
 * Stand-in for a PC/SC reader and a bank card: the reader. It connects to the card file it holds
 * with the protocols that the file names.
 */
package stubreader;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Properties;

import javax.smartcardio.Card;
import javax.smartcardio.CardException;
import javax.smartcardio.CardNotPresentException;
import javax.smartcardio.CardTerminal;

final class StubTerminal extends CardTerminal {
	private final String name;
	private final String cardFile;

	StubTerminal(String name, String cardFile) {
		this.name = name;
		this.cardFile = cardFile;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String toString() {
		return "Stub terminal " + name;
	}

	@Override
	public Card connect(String protocol) throws CardException {
		if (cardFile == null)
			throw new CardNotPresentException("No card present in " + name);
		Properties card = new Properties();
		try (Reader in = Files.newBufferedReader(Path.of(cardFile))) {
			card.load(in);
		} catch (IOException e) {
			throw new CardException("Cannot read card file " + cardFile, e);
		}
		// A protocol is accepted only if the card file names it; "*", which javax.smartcardio
		// takes as any protocol, fails here unless listed.
		if (!Arrays.asList(card.getProperty("protocols", "").split("[,\\s]+")).contains(protocol))
			throw new CardException("Card does not support protocol " + protocol);
		return new StubCard(card, protocol, name.contains("Contactless"));
	}

	@Override
	public boolean isCardPresent() {
		return cardFile != null;
	}

	@Override
	public boolean waitForCardPresent(long timeout) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean waitForCardAbsent(long timeout) {
		throw new UnsupportedOperationException();
	}
}
