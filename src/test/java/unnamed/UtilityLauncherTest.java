/*
 * Drives UtilityLauncher under Robolectric with each load_util value, the shadow AudioRecord fed a
 * synthetic sine by feedTone, and checks what each view draws and reads out. launch builds the
 * activity through setup, idles the main looper and waits until the recorder holds samples, then
 * returns the utility's view from utilFrame. Pixels are turned back into levels by finding the
 * nearest palette colour, the palette read from the same map drawable the views colour with. The
 * recorder's static rate and buffer size are reset before each test because one test changes them.
 */
package unnamed;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowToast;
import org.soltelio.audiotools.R;
import org.soltelio.audiotools.UtilityLauncher;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The utility screen as MainActivity starts it, with a tone fed through the recorder.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UtilityLauncherTest {
	// on a bin of a 2048-point FFT at 44100 Hz, and of a 3072-point one (FFT with its zero pad)
	private static final double ON_2048_BIN = 46 * 44100 / 2048.0;
	/**
	 * ON_2048_BIN is about 990.5 Hz; this one is about 1004.9 Hz, which the FFT readout rounds to
	 * 1005 Hz.
	 */
	private static final double ON_3072_BIN = 70 * 44100 / 3072.0;

	private ActivityController<UtilityLauncher> controller;
	private UtilityLauncher activity;

	@Before
	public void defaults() {
		// Both fields are static, so a value set by an earlier test would otherwise carry over.
		AudioRecorder.sampleRate = 44100;
		AudioRecorder.bufferSize = 2048;
	}

	@After
	public void close() {
		// Only when a test launched an activity, so none outlives its test.
		if (controller != null) controller.pause().stop().destroy();
	}

	/**
	 * Makes every AudioRecord read return a sine of the given frequency at the given fraction of
	 * full scale; n runs on across reads, so the phase stays continuous.
	 */
	private static void feedTone(final double frequency, final double amplitude) {
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			private long n = 0;

			@Override
			public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
				for (int i = 0; i < size; i++, n++) {
					// The rate is read at every read, so after a rate change the tone keeps its
					// frequency in Hz.
					data[offset + i] = (short) Math.round(amplitude * 32767
							* Math.sin(2 * Math.PI * frequency * n / AudioRecorder.sampleRate));
				}
				try {
					// Slows the capture thread to about one read per millisecond.
					Thread.sleep(1);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
				return size;
			}
		});
	}

	private View launch(int util) throws InterruptedException {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), UtilityLauncher.class).putExtra("load_util", util);
		controller = Robolectric.buildActivity(UtilityLauncher.class, intent).setup();
		activity = controller.get();
		// Runs work posted to the main thread during start-up before the view is looked up.
		shadowOf(Looper.getMainLooper()).idle();
		waitForBuffer();
		return ((FrameLayout) activity.findViewById(R.id.utilFrame)).getChildAt(0);
	}

	// until the whole buffer holds recorded samples
	private void waitForBuffer() throws InterruptedException {
		// Up to 500 tries 10 ms apart, about five seconds in all.
		for (int i = 0; i < 500; i++) {
			short[] b = activity.audioEngine.getBuffer();
			// A sine starts at zero, so one recorded sample can be zero; two zeros in a row at the
			// oldest end are taken to mean the buffer is not yet full.
			if (b[0] != 0 || b[1] != 0) return;
			Thread.sleep(10);
		}
		fail("the recorder never filled its buffer");
	}

	/**
	 * Renders the view's current frame into a bitmap of the view's size; for the spectrogram each
	 * call scrolls in one more column.
	 */
	private static Bitmap draw(View view) {
		Bitmap b = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(b));
		return b;
	}

	private static int[] palette() {
		Bitmap map = BitmapFactory.decodeResource(RuntimeEnvironment.getApplication().getResources(), R.drawable.map);
		int[] p = new int[map.getHeight()];
		for (int i = 0; i < p.length; i++) p[i] = map.getPixel(0, i);
		return p;
	}

	// index of the palette colour nearest to a pixel
	private static int level(int[] palette, int color) {
		// Ties keep the lower index, since only a strictly smaller distance wins.
		int best = 0;
		for (int i = 1; i < palette.length; i++) {
			if (distance(palette[i], color) < distance(palette[best], color)) best = i;
		}
		return best;
	}

	private static int distance(int a, int b) {
		int d = 0;
		// Sums the absolute differences of the blue, green and red bytes and ignores alpha.
		for (int s = 0; s < 24; s += 8) d += Math.abs(((a >> s) & 0xFF) - ((b >> s) & 0xFF));
		return d;
	}

	private static void touch(View view, float x, float y) {
		// A single down event at (x, y), which moves the views' crosshair readouts.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
	}

	@Test
	public void oscilloscopeDrawsTheToneBetweenItsPeaks() throws Exception {
		feedTone(1000, 0.5);
		View view = launch(0);
		assertTrue(view instanceof ScopeView);
		Bitmap b = draw(view);
		int graph = activity.getResources().getColor(R.color.graph);
		int top = -1, bottom = -1;
		for (int y = 0; y < b.getHeight(); y++) {
			for (int x = 0; x < b.getWidth(); x++) {
				if (b.getPixel(x, y) == graph) {
					if (top < 0) top = y;
					bottom = y;
				}
			}
		}
		int h = view.getHeight();
		// A sine at 0.5 amplitude spans half the height about the centre, so the graph colour
		// first appears near a quarter of the way down and last near three quarters, within two
		// pixels.
		assertEquals(h * 0.25, top, 2);
		assertEquals(h * 0.75, bottom, 2);
	}

	@Test
	public void meterPeakFollowsTheTone() throws Exception {
		feedTone(1000, 0.5);
		LevelMeterView view = (LevelMeterView) launch(1);
		draw(view);
		// The peak is taken in dBFS against 32768: half of full scale is 20·log10(0.5), about
		// -6.02 dB.
		assertEquals(-6.0, 20 * Math.log10(view.peak / 32768), 0.2);
	}

	@Test
	public void fftTracksTheToneAndReadsTheCrosshair() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("fftTrackingV2", true).commit();
		// The tone sits on a bin of the 3072-point FFT, so its energy lands in one bin and the
		// readout shows its true level.
		feedTone(ON_3072_BIN, 0.5);
		SpectrumView view = (SpectrumView) launch(2);
		draw(view);
		// With tracking on, peak 0 reads the tone's frequency and its level, -6 dB for half of
		// full scale.
		assertEquals("P0: 1005 Hz, -6.0 dB ", view.readoutLabel(0));

		touch(view, view.getWidth() / 2f, view.getHeight() / 2f);
		// A touch at the view's centre sets the crosshair readout to the level and frequency at
		// that point.
		assertEquals("Y = -36.12 dB, X = 689 Hz ", view.readoutText);
	}

	@Test
	public void spectrogramNewestColumnIsBrightestAtTheTone() throws Exception {
		feedTone(ON_2048_BIN, 0.5);
		View view = launch(3);
		assertTrue(view instanceof SpectrogramView);
		Bitmap b = null;
		// Five frames, so several columns have scrolled in and the newest holds the tone's
		// spectrum.
		for (int i = 0; i < 5; i++) b = draw(view);
		int[] palette = palette();
		int x = b.getWidth() - 1, h = b.getHeight();
		int brightest = 0;
		for (int y = 0; y < h; y++) {
			if (level(palette, b.getPixel(x, y)) > level(palette, b.getPixel(x, brightest))) brightest = y;
		}
		// Bin 46 of 1024 scaled onto h rows and counted from the bottom, since row 0 is the top:
		// with h = 1024, row 1023 - 46 = 977.
		int toneRow = h - 1 - (int) (46 * ((h - 1) / 1023f) + 0.5f);
		assertEquals(toneRow, brightest, 1);
		// The tone's row must be past index 200 of the palette, whose index 0 is silence.
		assertTrue(level(palette, b.getPixel(x, toneRow)) > 200);
	}

	@Test
	public void spectrumColoursAndReadsTheToneLouderThanSilence() throws Exception {
		feedTone(ON_2048_BIN, 0.5);
		View view = launch(4);
		assertTrue(view instanceof SpectrumView2);
		Bitmap b = draw(view);
		int[] palette = palette();
		// The same mapping of bin 46 as the spectrogram's rows, counted across the width from the
		// left.
		int toneX = (int) (46 * ((view.getWidth() - 1) / 1023f) + 0.5f);
		// Twenty pixels from the right edge, far above the tone's frequency.
		int silentX = view.getWidth() - 20;
		int y = view.getHeight() / 2;
		assertTrue(level(palette, b.getPixel(toneX, y)) > level(palette, b.getPixel(silentX, y)) + 50);

		// The label is private, so it is read by reflection after each touch and redraw.
		Field label = SpectrumView2.class.getDeclaredField("label");
		label.setAccessible(true);
		touch(view, toneX, y);
		draw(view);
		String toneLabel = (String) label.get(view);
		touch(view, silentX, y);
		draw(view);
		String silentLabel = (String) label.get(view);
		// The Z value in the label is the level in dB: the tone must read at least 10 dB above
		// silence and about -6 dB.
		assertTrue(toneLabel + " / " + silentLabel, zLevel(toneLabel) > zLevel(silentLabel) + 10);
		assertEquals(-6, zLevel(toneLabel), 1);
	}

	@Test
	public void spectrumBoundsPickTheBandThatTheCrosshairReads() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("spectrumBottomV2", "0.5").putString("spectrumTopV2", "1").commit();
		// three quarters of the way to half the sample rate: the middle of the upper half
		feedTone(768 * 44100 / 2048.0, 0.5);
		// Bounds of 0.5 and 1 keep the upper half of the spectrum across the view's width.
		View view = launch(4);
		Bitmap b = draw(view);
		int[] palette = palette();
		int y = view.getHeight() / 2, toneX = 0;
		for (int x = 0; x < b.getWidth(); x++) {
			if (level(palette, b.getPixel(x, y)) > level(palette, b.getPixel(toneX, y))) toneX = x;
		}
		// Bin 768 lies halfway between bins 512 and 1024, so the brightest pixel on the middle row
		// is near the centre column.
		assertEquals(view.getWidth() / 2, toneX, 1);

		Field label = SpectrumView2.class.getDeclaredField("label");
		label.setAccessible(true);
		touch(view, toneX, y);
		draw(view);
		assertEquals(-6, zLevel((String) label.get(view)), 1);
		// 16537.5 Hz is 768 × 44100 / 2048; the X value is cut from the label with a regex and may
		// be off by 100 Hz.
		assertEquals(16537.5, Float.parseFloat(((String) label.get(view)).replaceAll("X = (\\S+) Hz.*", "$1")), 100);
	}

	/**
	 * Takes the number between "Z = " and " dB" from a label.
	 */
	private static float zLevel(String label) {
		return Float.parseFloat(label.replaceAll(".*Z = (\\S+) dB.*", "$1"));
	}

	@Test
	public void pauseFreezesTheSamplesAndSwapsTheIcon() throws Exception {
		// not a whole number of periods per read, so the samples go on changing
		feedTone(997, 0.5);
		launch(0);
		// The pause item starts with the pause icon.
		MenuItem pause = shadowOf(activity).getOptionsMenu().findItem(R.id.action_pause);
		assertEquals(R.drawable.pause, shadowOf(pause.getIcon()).getCreatedFromResId());

		// Selecting it toggles the recorder's pause and swaps the icon to play; while paused, the
		// buffer must stay the same for 100 ms.
		activity.onOptionsItemSelected(pause);
		assertEquals(R.drawable.play, shadowOf(pause.getIcon()).getCreatedFromResId());
		short[] frozen = activity.audioEngine.getBuffer();
		Thread.sleep(100);
		assertArrayEquals(frozen, activity.audioEngine.getBuffer());

		activity.onOptionsItemSelected(pause);
		assertEquals(R.drawable.pause, shadowOf(pause.getIcon()).getCreatedFromResId());
		Thread.sleep(100);
		// After resuming, fresh samples replace the frozen ones.
		assertFalse(Arrays.equals(frozen, activity.audioEngine.getBuffer()));
	}

	@Test
	public void exportWritesTheScreenAsPng() throws Exception {
		feedTone(1000, 0.5);
		launch(1);
		// Export writes one PNG of the window to the AudioUtil folder under the public Pictures
		// directory and reports the path in a toast.
		shadowOf(activity).clickMenuItem(R.id.action_export);
		File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "AudioUtil");
		File[] files = folder.listFiles();
		assertEquals(1, files.length);
		assertEquals("Exported to: " + files[0].getAbsolutePath(), ShadowToast.getTextOfLatestToast());
		byte[] bytes = Files.readAllBytes(files[0].toPath());
		Bitmap png = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
		// The image is as wide as the decor view, so it holds the whole window and not only the
		// utility's view.
		assertEquals(activity.getWindow().getDecorView().getWidth(), png.getWidth());
	}

	@Test
	public void preferenceChangeReachesEngineAndView() throws Exception {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		prefs.edit().putBoolean("fftTrackingV2", true).commit();
		feedTone(ON_3072_BIN, 0.5);
		SpectrumView view = (SpectrumView) launch(2);
		// as when Settings comes to the front
		controller.pause();
		// The new rate, buffer size and zero pad are committed while the activity is paused, so
		// resume has to apply them.
		prefs.edit().putString("generalSamplerateV2", "22050").putString("generalBufferSizeV2", "1024")
				.putString("fftZeroPadV2", "512").commit();
		controller.resume();
		assertEquals(22050, AudioRecorder.sampleRate);
		assertEquals(1024, activity.audioEngine.getBufferLength());
		// 1536 is the new 1024-sample buffer plus the 512 zero pad.
		assertEquals(1536, view.spectrum.length);
		// Gives the capture thread time to fill the new buffer at the new rate before drawing.
		Thread.sleep(200);
		draw(view);
		// 1004.9 Hz is a bin of 1536 points at 22050 Hz too
		assertEquals("P0: 1005 Hz, -6.0 dB ", view.readoutLabel(0));
	}
}
