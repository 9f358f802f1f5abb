package unnamed;

import pl.edu.icm.jlargearrays.LargeArrayUtils;
import sun.misc.Unsafe;

/**
 * Access to memory outside the Java heap, for arrays past NativeArray.getMaxElements.
 */
public class NativeMemory
{
	public static final Unsafe allocator = LargeArrayUtils.UNSAFE;

	/**
	 * Copies length elements from src to dest, whether each one lives on the heap or in native
	 * memory.
	 */
	public static void arraycopy(FloatArray src, long srcPos, FloatArray dest, long destPos, long length)
	{
		if (!src.isAllocated() && !src.isConstant() && !dest.isAllocated())
			System.arraycopy(src.getData(), (int) srcPos, dest.getData(), (int) destPos, (int) length);
		else
			for (long i = 0; i < length; i++)
				dest.setFloat(destPos + i, src.getFloat(srcPos + i));
	}
}
