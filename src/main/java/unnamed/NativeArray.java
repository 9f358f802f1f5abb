package unnamed;

import java.io.Serializable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

/**
 * Base class for array abstractions
 */
public abstract class NativeArray implements Serializable, Cloneable
{
	protected ArrayType			type;

	protected long 				length;

	protected long 				elementSize;
	protected boolean			constant	= false;

	protected Object 			reference 	= null;
	protected long 				address 	= 0;

	/**
	 * Arrays longer than this use native memory instead of a Java array.
	 */
	private static int 			maxElements = 1 << 30;

	protected NativeArray()
	{
		super();
	}

	public static int getMaxElements()
	{
		return maxElements;
	}

	protected void fillZero(final long length)
	{
		if (address != 0)
		{
			// One block per CPU, capped by length. The parallel path runs only with more than two
			// blocks and at least getParallelThreshold elements. For example, 8 CPUs and 1,000,003
			// elements give part size 125,000.
			final int blocks = (int) MathUtil.min(length, ExecutorUtil.getCpuCount());
			if (blocks > 2 && length >= ExecutorUtil.getParallelThreshold())
			{
				final long partSize = length / blocks;

				final Future<?>[] results = new Future[blocks];
				final long base = address;

				for (int i = 0; i < blocks; i++)
				{
					final long rangeStart = i * partSize;
					// The last block also takes the remainder. In the example above, that is
					// 125,003 elements.
					final long rangeEnd = i == blocks - 1 ? length : rangeStart + partSize;

					results[i] = ExecutorUtil.submit(new Runnable()
					{
						@Override
						public void run()
						{
							// The complex types reach default here and throw. The failed future
							// then triggers the serial clear below.
							switch (type)
							{
							case BYTE:
							case UNSIGNED_BYTE:
							case LOGIC:
							case STRING:
							case OBJECT:
								for (long index = rangeStart; index < rangeEnd; index++)
								{
									NativeMemory.allocator.putByte(base + index * elementSize, (byte) 0);
								}
								break;
							case SHORT:
								for (long index = rangeStart; index < rangeEnd; index++)
								{
									NativeMemory.allocator.putShort(base + index * elementSize, (short) 0);
								}
								break;
							case INT:
								for (long index = rangeStart; index < rangeEnd; index++)
								{
									NativeMemory.allocator.putInt(base + index * elementSize, 0);
								}
								break;
							case LONG:
								for (long index = rangeStart; index < rangeEnd; index++)
								{
									NativeMemory.allocator.putLong(base + index * elementSize, 0);
								}
								break;
							case FLOAT:
								for (long index = rangeStart; index < rangeEnd; index++)
								{
									NativeMemory.allocator.putFloat(base + index * elementSize, 0);
								}
								break;
							case DOUBLE:
								for (long index = rangeStart; index < rangeEnd; index++)
								{
									NativeMemory.allocator.putDouble(base + index * elementSize, 0);
								}
								break;
							default:
								throw new IllegalArgumentException("Invalid array type.");
							}
						}
					});
				}

				try
				{
					ExecutorUtil.awaitAll(results);
				}
				catch (InterruptedException | ExecutionException ignored)
				{
					// Clears the whole block serially, so a partial parallel fill is never left
					// behind.
					NativeMemory.allocator.setMemory(address, length * elementSize, (byte) 0);
				}
			}
			else
				NativeMemory.allocator.setMemory(address, length * elementSize, (byte) 0);
		}
	}

	public long getLength()
	{
		return length;
	}

	/**
	 * Creates and returns a copy of this object. The precise meaning of
	 * "copy" may depend on the class of the object. The general intent is that,
	 * for any object <code>x</code>, the expression:
	 * <blockquote>
	 * <pre>
	 * x.clone() != x</pre></blockquote>
	 * will be true, and that the expression:
	 * <blockquote>
	 * <pre>
	 * x.clone().getClass() == x.getClass()</pre></blockquote>
	 * will be <code>true</code>, but these are not absolute requirements.
	 * While it is typically the case that:
	 * <blockquote>
	 * <pre>
	 * x.clone().equals(x)</pre></blockquote>
	 * will be <code>true</code>, this is not an absolute requirement.
	 * <p>
	 * By convention, the returned object should be obtained by calling
	 * <code>super.clone</code>.  If a class and all of its superclasses (except
	 * <code>Object</code>) obey this convention, it will be the case that
	 * <code>x.clone().getClass() == x.getClass()</code>.
	 * <p>
	 * By convention, the object returned by this method should be independent
	 * of this object (which is being cloned).  To achieve this independence,
	 * it may be necessary to modify one or more fields of the object returned
	 * by <code>super.clone</code> before returning it.  Typically, this means
	 * copying any mutable objects that comprise the internal "deep structure"
	 * of the object being cloned and replacing the references to these
	 * objects with references to the copies.  If a class contains only
	 * primitive fields or references to immutable objects, then it is usually
	 * the case that no fields in the object returned by <code>super.clone</code>
	 * need to be modified.
	 * <p>
	 * The method <code>clone</code> for class <code>Object</code> performs a
	 * specific cloning operation. First, if the class of this object does
	 * not implement the interface <code>Cloneable</code>, then a
	 * <code>CloneNotSupportedException</code> is thrown. Note that all arrays
	 * are considered to implement the interface <code>Cloneable</code> and that
	 * the return type of the <code>clone</code> method of an array type <code>T[]</code> is
	 * <code>T[]</code> where T is any reference or primitive type.
	 * Otherwise, this method creates a new instance of the class of this
	 * object and initializes all its fields with exactly the contents of
	 * the corresponding fields of this object, as if by assignment; the
	 * contents of the fields are not themselves cloned. Thus, this method
	 * performs a "shallow copy" of this object, not a "deep copy" operation.
	 * <p>
	 * The class <code>Object</code> does not itself implement the interface
	 * <code>Cloneable</code>, so calling the <code>clone</code> method on an object
	 * whose class is <code>Object</code> will result in throwing an
	 * exception at run time.
	 *
	 * @return     a clone of this instance.
	 *
	 * @see        java.lang.Cloneable
	 */
	@Override
	public Object clone()
	{
		try
		{
			// Shallow copy: the clone shares address and the backing array with the original.
			return super.clone();
		}
		catch (CloneNotSupportedException e)
		{
			throw new InternalError();
		}
	}

	public boolean isAllocated()
	{
		return address != 0;
	}

	public boolean isConstant()
	{
		return constant;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (obj == null || !(obj instanceof NativeArray))
			return false;

		final NativeArray array = (NativeArray) obj;
		// Compares the metadata and the native address. reference is compared with equals when
		// both are set; otherwise both must be null.
		boolean equals = type == array.type && length == array.length && elementSize == array.elementSize
				&& constant == array.constant && address == array.address;

		return reference != null && array.reference != null
				? equals && reference.equals(array.reference)
				: (reference == null && array.reference == null ? equals : false);
	}

	@Override
	public int hashCode()
	{
		// Mixes the same fields that equals compares, so equal arrays hash alike.
		int hash = type != null ? type.hashCode() : 0;
		hash += 203;
		hash = hash * 29 + (int) (length ^ (length >>> 32));
		hash = hash * 29 + (int) (elementSize ^ (elementSize >>> 32));
		hash = hash * 29 + (constant ? 1 : 0);
		hash = hash * 29 + (reference != null ? reference.hashCode() : 0);
		hash = hash * 29 + (int) (address ^ (address >>> 32));

		return hash;
	}

	/**
	 * Helper class for releasing memory allocated outside GCs control once no strong references
	 * remain.
	 */
	public static class Deallocator implements Runnable
	{
		private long address;
		private final long bytes;
		private final long elementSize;

		public Deallocator(long address, long bytes, long elementSize)
		{
			this.address = address;
			this.bytes = bytes;
			this.elementSize = elementSize;
		}

		@Override
		public void run()
		{
			if (address != 0)
			{
				NativeMemory.allocator.freeMemory(address);
				// Zeroing the address makes a second run do nothing.
				address = 0;
				// FloatArray passes the element count here, so this matches the byte count it
				// recorded as allocated.
				MemoryTracker.released(bytes * elementSize);
			}
		}
	}
}
