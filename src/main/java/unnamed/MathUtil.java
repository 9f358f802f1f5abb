/*
 * Returns the smaller of two longs through commons-math FastMath.
 */
package unnamed;

import org.apache.commons.math3.util.FastMath;

public class MathUtil
{
	public static long min(long a, long b)
	{
		return FastMath.min(a, b);
	}
}
