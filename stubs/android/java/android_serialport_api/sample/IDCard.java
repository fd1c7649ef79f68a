/*
 * Stands in for the serial-port library's ID-card record (its sample package, in the reader
 * vendor's fork) and for the serial-port card reader: Reader.place lays a card on the one reader,
 * which then reads that card.
 */
package android_serialport_api.sample;

public class IDCard {
	public String name, sex, nation, birthday, address, idcardno, grantdept, lifebegin, lifeend, phyid;
	public byte[] photo;
	public String fingerprint;

	public static class Reader {
		private static final Reader READER = new Reader();
		private IDCard card;

		public static Reader open() {
			return READER;
		}

		public static void place(IDCard card) {
			READER.card = card;
		}

		public IDCard card() {
			return card;
		}

		public String module() {
			return "05.01-20150513-0001";
		}
	}
}
