package unnamed;

import pl.edu.icm.jlargearrays.MemoryCounter;

/**
 * Counts the bytes of native memory that the arrays hold.
 */
public class MemoryTracker
{
	public static void allocated(long bytes)
	{
		MemoryCounter.increaseCounter(bytes);
	}

	public static void released(long bytes)
	{
		MemoryCounter.decreaseCounter(bytes);
	}
}
