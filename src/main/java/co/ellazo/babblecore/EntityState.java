package co.ellazo.babblecore;

/**
 * esSTOPPED makes step edit the prompt line; esRUNNING makes it run PC rather than LPC.
 */
public enum EntityState {
	/** At the prompt, reading a line. */
	esSTOPPED,
	/** Running a typed line. */
	esDIRECTRUNNING,
	/** Running the stored program. */
	esRUNNING
}
