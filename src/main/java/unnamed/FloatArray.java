/*
 * Holds a float sequence in one of three forms: a heap array, a single stored value shared by
 * every index (a constant array), or off-heap memory reached through NativeMemory.allocator when
 * the length exceeds NativeArray.getMaxElements. getFloat, setFloat and copy choose the form at
 * run time by checking address, then constant. Off-heap storage is registered with a Cleaner and a
 * Deallocator, which frees it and reports the release to MemoryTracker once the array becomes
 * unreachable.
 */
package unnamed;

import java.lang.ref.Cleaner;

/**
 * This class wraps a <code>float</code> array
 */
public class FloatArray extends NativeArray
{
	/**
	 * Shared by all instances; each off-heap array registers one cleanup action here.
	 */
	private static final Cleaner CLEANER = Cleaner.create();
	private float[]	data;

	public FloatArray(long length)
	{
		this(length, true);
	}

	/**
	 * Creates a constant array of the given length where every element is
	 * <code>constantValue</code>.
	 */
	public FloatArray(long length, float constantValue)
	{
		super();
		type = ArrayType.FLOAT;
		elementSize = Float.BYTES;
		
		if (length <= 0)
			throw new IllegalArgumentException(length + " is not a positive long value");
		
		this.length = length;
		constant = true;
		// Only one element is stored; getFloat returns data[0] for every index and setFloat
		// refuses writes.
		data = new float[] {constantValue};
	}

	public FloatArray(long length, boolean fill)
	{
		super();
		type = ArrayType.FLOAT;
		elementSize = Float.BYTES;
		
		if (length <= 0)
			throw new IllegalArgumentException(length + " is not a positive long value");
		
		this.length = length;
		// Lengths up to the limit stay on the heap, where an int cast of the length cannot
		// overflow.
		if (this.length > getMaxElements())
		{
			address = NativeMemory.allocator
				.allocateMemory(this.length * elementSize);
			
			if (fill)
				fillZero(length);

			
			// The Deallocator holds only the address and sizes, not this array, so the array can
			// become unreachable and be cleaned. It frees length times elementSize bytes, matching
			// the amount reported to MemoryTracker on the next line.
			CLEANER.register(this, new Deallocator(address, this.length, elementSize));
			MemoryTracker.allocated(this.length * elementSize);
		}
		else
			data = new float[(int) this.length];
	}

	public FloatArray(float[] initData)
	{
		super();
		type = ArrayType.FLOAT;
		elementSize = Float.BYTES;
		
		length = initData.length;
		// Keeps the caller's array itself, so later writes through either reference are visible to
		// both.
		data = initData;
	}

	/**
	 * No bounds check is done on the off-heap path, so the index must lie in 0 to length minus 1.
	 */
	public final float getFloat(long index)
	{
		return address != 0 ? NativeMemory.allocator.getFloat(
				address + index * elementSize) : 
					(constant ? data[0] : data[(int) index]);
	}

	public FloatArray copy()
	{
		FloatArray copyArray;
		if (constant)
			copyArray = new FloatArray(length, getFloat(0));
		else
		{
			// The target is allocated without zero fill, since arraycopy overwrites every element.
			copyArray = new FloatArray(length, false);
			NativeMemory.arraycopy(this, 0, copyArray, 0, length);
		}
		return copyArray;
	}

	public final void setFloat(long index, float value)
	{
		if (address != 0)
			NativeMemory.allocator.putFloat(address + index * elementSize, value);
		else if (constant)
			throw new IllegalAccessError("Constant arrays cannot be modified.");
		else
			data[(int) index] = value;
	}

	/**
	 * Is null for off-heap arrays; for constant arrays it has one element.
	 */
	public final float[] getData()
	{
		return data;
	}
	
	@Override
	public Object clone()
	{
		return copy();
	}

	@Override
	public boolean equals(Object obj)
	{
		// Besides the base fields, both arrays must share the same heap array object, not merely
		// equal contents.
		return super.equals(obj) ? data == ((FloatArray)obj).data : false;
	}

	@Override
	public int hashCode()
	{
		int hash = super.hashCode();
		hash = hash * 29 + (data != null ? data.hashCode() : 0);
		return hash;
	}
}
