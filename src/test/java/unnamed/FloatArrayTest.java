/*
 * Unit tests of FloatArray as seen from outside. A new array reads zero, and copy and clone are
 * independent of their source. A constant array answers one value everywhere and throws
 * IllegalAccessError on writes. A wrapped float[] is shared both ways, equality follows the
 * identity of the backing data, and lengths below one are refused.
 */
package unnamed;

import org.junit.Test;

import static org.junit.Assert.*;

public class FloatArrayTest {

	@Test
	public void storesFloats() {
		FloatArray array = new FloatArray(5);
		for (int i = 0; i < 5; i++) assertEquals(0f, array.getFloat(i), 0);
		array.setFloat(3, 2.5f);
		assertEquals(2.5f, array.getFloat(3), 0);

		FloatArray copy = array.copy();
		FloatArray clone = (FloatArray) array.clone();
		copy.setFloat(3, 1f);
		clone.setFloat(3, 4f);
		assertEquals(2.5f, array.getFloat(3), 0);
		assertEquals(1f, copy.getFloat(3), 0);
		assertEquals(4f, clone.getFloat(3), 0);
		assertEquals(5, copy.getLength());
	}

	@Test
	public void constantArrayHoldsOneValueAndRefusesWrites() {
		// A thousand elements all read 7; copying keeps the array constant.
		FloatArray constant = new FloatArray(1000, 7f);
		assertEquals(7f, constant.getFloat(0), 0);
		assertEquals(7f, constant.getFloat(999), 0);
		try {
			constant.setFloat(1, 0f);
			fail("a constant array took a write");
		} catch (IllegalAccessError expected) {
		}
		FloatArray copy = constant.copy();
		assertTrue(copy.isConstant());
		assertEquals(7f, copy.getFloat(500), 0);
	}

	@Test
	public void wrappedArrayStaysShared() {
		float[] raw = { 1f, 2f, 3f };
		FloatArray wrapped = new FloatArray(raw);
		wrapped.setFloat(0, 9f);
		raw[2] = 5f;
		assertEquals(9f, raw[0], 0);
		assertEquals(5f, wrapped.getFloat(2), 0);
		assertSame(raw, wrapped.getData());
	}

	@Test
	public void equalityFollowsTheSameData() {
		float[] raw = { 1f, 2f };
		FloatArray a = new FloatArray(raw);
		FloatArray b = new FloatArray(raw);
		assertEquals(a, b);
		assertEquals(a.hashCode(), b.hashCode());
		// same contents in another array, or a copy, is another array
		assertNotEquals(a, new FloatArray(new float[] { 1f, 2f }));
		assertNotEquals(a, a.copy());
		// Different lengths are never equal.
		assertNotEquals(new FloatArray(2), new FloatArray(3));
		// Comparing with null gives false rather than throwing.
		assertNotEquals(a, null);
	}

	@Test
	public void refusesLengthsBelowOne() {
		// Zero and negative lengths throw IllegalArgumentException from both the plain and the
		// constant constructor.
		for (long length : new long[] { 0, -1 }) {
			try {
				new FloatArray(length);
				fail();
			} catch (IllegalArgumentException expected) {
			}
			try {
				new FloatArray(length, 1f);
				fail();
			} catch (IllegalArgumentException expected) {
			}
		}
	}
}
