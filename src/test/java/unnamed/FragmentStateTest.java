/*
 * Tests that FragmentState keeps a fragment's class, identity, flags, arguments and saved Bundle
 * through a Parcel round trip and rebuilds the fragment with instantiate. savedSample gives every
 * field a distinct value, so a swapped or dropped field shows. The first test checks each restored
 * field, then that a second call reuses the instance and only replaces its container. The second
 * checks that a supplied FragmentFactory is asked for the instance by class name and arguments.
 */
package unnamed;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class FragmentStateTest {

	/**
	 * A public static class with the implicit public no-argument constructor, which
	 * Fragment.instantiate needs in order to create it reflectively.
	 */
	public static class Sample extends Fragment {
	}

	private static FragmentState throughParcel(FragmentState state) {
		Parcel parcel = Parcel.obtain();
		state.writeToParcel(parcel, 0);
		// Rewinds so that CREATOR reads from the first byte written, since it reads from the
		// current position.
		parcel.setDataPosition(0);
		FragmentState read = FragmentState.CREATOR.createFromParcel(parcel);
		parcel.recycle();
		return read;
	}

	private static FragmentState savedSample() {
		Fragment source = new Sample();
		source.mFragmentId = 7;
		source.mFromLayout = true;
		source.mContainerId = 11;
		source.mViewId = 13;
		source.mTag = "graph";
		source.mHidden = true;
		source.mDetached = false;
		source.mUserVisible = true;
		source.mArguments = new Bundle();
		source.mArguments.putString("mode", "fft");
		FragmentState state = new FragmentState(source);
		state.savedState = new Bundle();
		state.savedState.putInt("scroll", 42);
		return throughParcel(state);
	}

	@Test
	public void restoresTheFragmentOnceThenMovesItsContainer() {
		FragmentState state = savedSample();
		FragmentManager manager = new FragmentManager();
		FragmentHost host = new FragmentHost(RuntimeEnvironment.getApplication(), manager);
		FragmentContainer first = new FragmentContainer() {};
		// With no factory, the fragment is still created as Sample from its saved class name.
		Fragment fragment = state.instantiate(host, null, null, first);

		assertEquals(Sample.class, fragment.getClass());
		assertEquals(7, fragment.mFragmentId);
		assertTrue(fragment.mFromLayout);
		assertEquals(11, fragment.mContainerId);
		assertEquals(13, fragment.mViewId);
		assertEquals("graph", fragment.mTag);
		assertTrue(fragment.mHidden);
		assertFalse(fragment.mDetached);
		assertTrue(fragment.mUserVisible);
		assertEquals("fft", fragment.mArguments.getString("mode"));
		assertEquals(42, fragment.mSavedFragmentState.getInt("scroll"));
		assertTrue(fragment.mRestored);
		// The host's manager and the given container are wired into the restored fragment.
		assertSame(manager, fragment.mFragmentManager);
		assertSame(first, fragment.mContainer);

		FragmentContainer second = new FragmentContainer() {};
		// A second call returns the same instance instead of building a new one and only moves it
		// to the new container.
		assertSame(fragment, state.instantiate(host, null, null, second));
		assertSame(second, fragment.mContainer);
	}

	@Test
	public void factoryBuildsTheFragmentWhenGiven() {
		final Fragment made = new Sample();
		FragmentFactory factory = new FragmentFactory() {
			@Override
			public Fragment instantiate(Context context, String className, Bundle arguments) {
				assertEquals(Sample.class.getName(), className);
				assertEquals("fft", arguments.getString("mode"));
				return made;
			}
		};
		FragmentHost host = new FragmentHost(RuntimeEnvironment.getApplication(), new FragmentManager());
		// The factory's result is returned as it is, and the saved fields are still applied to it.
		Fragment fragment = savedSample().instantiate(host, factory, null, null);
		assertSame(made, fragment);
		assertEquals("graph", fragment.mTag);
		assertTrue(fragment.mRestored);
	}
}
