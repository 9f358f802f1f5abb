/*
 * Raises ten to a power and takes base-ten logarithms, using natural exp and log scaled by a
 * cached ln 10.
 */
package unnamed;

public class Decibels {
	
	private static final double LN_10 = Math.log(10);
	private static final double INV_LN_10 = 1.0 / LN_10;
	private static final double NEPER_TO_DB = LN_10 / 20;
	
	public static double pow10(double n) {
		return Math.exp(LN_10 * n);
	}
	
	public static double log10Of(double n) {
		return Math.log(n) * INV_LN_10;
	}

}
