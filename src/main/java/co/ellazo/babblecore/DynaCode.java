package co.ellazo.babblecore;

/** Hook code from a dialect's ini file: its lines and the dialect they run in. */
public class DynaCode {
	public Algorithm Code;
	public Dialect Dialect;

	/**
	 * The code and the dialect are kept as given.
	 */
	public DynaCode(Algorithm code, Dialect dialect) {
		Code = code;
		Dialect = dialect;
	}
}
