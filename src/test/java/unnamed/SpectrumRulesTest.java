/*
 * Tests the preference-driven helpers of the two spectrum views and the way ExecutorUtil reports
 * errors. Each preference is committed before the view is built, because the test relies on
 * construction to read it; SpectrumView and SpectrumView2 get the same inputs so their window,
 * padding and resampling results can be compared.
 */
package unnamed;

import android.content.Context;
import android.preference.PreferenceManager;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class SpectrumRulesTest {
	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void spectrumBoundsAreFoldedOrderedAndCropped() {
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putString("spectrumTopV2", "0.25").putString("spectrumBottomV2", "1.75").commit();
		SpectrumView2 view = new SpectrumView2(context, new AudioRecorder());
		// 1.75 folds to 0.75; then the two swap, so 0.25 to 0.75 keeps the middle half of the buffer
		assertArrayEquals(new float[] { 2, 3, 4, 5 }, view.cropToRange(new float[] { 0, 1, 2, 3, 4, 5, 6, 7 }), 0);
	}

	@Test
	public void windowsPadsAndResampling() {
		// Window preference 3 is set, and applyWindow is passed 3; the expected values 0, 0.5, 1,
		// 0.5, 0 on five ones are the hann array, the same in both views.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString("spectrumWindowV2", "3").commit();
		AudioRecorder recorder = new AudioRecorder();
		recorder.setBufferSize(5);
		SpectrumView2 spectrum = new SpectrumView2(context, recorder);
		SpectrumView fft = new SpectrumView(context, recorder);
		float[] hann = { 0, 0.5f, 1, 0.5f, 0 };
		assertArrayEquals(hann, spectrum.applyWindow(new float[] { 1, 1, 1, 1, 1 }, 3), 1e-5f);
		assertArrayEquals(hann, fft.applyWindow(new float[] { 1, 1, 1, 1, 1 }, 3), 1e-5f);

		// Seven zeros around two samples, three before and four after, so the data starts at index
		// 3.
		float[] padded = { 0, 0, 0, 1, 2, 0, 0, 0, 0 };
		assertArrayEquals(padded, spectrum.padWithZeros(new float[] { 1, 2 }, 7), 0);
		assertArrayEquals(padded, fft.zeroPad(new float[] { 1, 2 }, 7), 0);

		// Downsampling by two keeps each pair's maximum: 0.5 from (0.1, 0.5) and 0.3 from (0.2,
		// 0.3); upsampling to four repeats each value.
		assertArrayEquals(new float[] { 0.5f, 0.3f }, spectrum.resample(new float[] { 0.1f, 0.5f, 0.2f, 0.3f }, 2), 0);
		assertArrayEquals(new float[] { 0.5f, 0.3f }, fft.resample(new float[] { 0.1f, 0.5f, 0.2f, 0.3f }, 2), 0);
		assertArrayEquals(new float[] { 1, 1, 2, 2 }, spectrum.resample(new float[] { 1, 2 }, 4), 0);
	}

	@Test
	public void awaitAllRethrowsATaskFailure() throws Exception {
		Future<?> ok = ExecutorUtil.submit(new Runnable() {
			public void run() {
			}
		});
		// The failing task's exception reaches awaitAll wrapped in ExecutionException with the
		// original as its cause, even though the other future succeeded.
		Future<?> failing = ExecutorUtil.submit(new Runnable() {
			public void run() {
				throw new IllegalArgumentException("Invalid array type.");
			}
		});
		try {
			ExecutorUtil.awaitAll(new Future<?>[] { ok, failing });
			fail();
		} catch (ExecutionException e) {
			assertTrue(e.getCause() instanceof IllegalArgumentException);
		}
	}
}
