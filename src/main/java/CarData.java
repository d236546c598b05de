/*
 * Per-car tables read from the "/l" resource: speed factor (tenths) and the two stat bases.
 */
public final class CarData {
	/**
	 * Indexed by car. A speed factor of 10 leaves the speed unchanged and 12 adds a fifth.
	 */
	public static byte[] speedFactors;
	public static byte[] extraStatsA;
	public static byte[] extraStatsB;
}
