/*
 * Stand-in for a PC/SC reader and a bank card: a javax.smartcardio provider of TerminalFactory
 * type "StubReader" that lists one reader, named by -Dstubreader.name ("Stub Reader" when unset),
 * holding the card file named by -Dstubreader.card (empty when unset). Both are read each time
 * the terminals are listed.
 */
package stubreader;

import java.security.Provider;
import java.util.List;

import javax.smartcardio.CardTerminal;
import javax.smartcardio.CardTerminals;
import javax.smartcardio.TerminalFactorySpi;

public final class StubReaderProvider extends Provider {

	public StubReaderProvider() {
		super("StubReader", "1.0", "Stand-in PC/SC reader and bank card");
		put("TerminalFactory.StubReader", Factory.class.getName());
	}

	public static final class Factory extends TerminalFactorySpi {
		public Factory(Object params) {
		}

		@Override
		protected CardTerminals engineTerminals() {
			return new CardTerminals() {
				@Override
				public List<CardTerminal> list(State state) {
					// The state argument is ignored here. javax.smartcardio lists only readers in
					// that state.
					return List.of(new StubTerminal(System.getProperty("stubreader.name", "Stub Reader"),
							System.getProperty("stubreader.card")));
				}

				@Override
				public boolean waitForChange(long timeout) {
					throw new UnsupportedOperationException();
				}
			};
		}
	}
}
