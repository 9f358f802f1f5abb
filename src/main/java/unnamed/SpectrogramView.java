package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.view.View;

import java.util.Arrays;

import org.soltelio.audiotools.R;

/**
 * Scrolling spectrogram: each frame adds the spectrum of the recorder's latest buffer as the
 * newest column at the right, low frequencies at the bottom, coloured through the palette.
 */
public class SpectrogramView extends View implements Configurable {
	private final int range = 120;
	private int width, height;
	private int[] palette;
	private int[] pixels;
	private Bitmap bitmap;
	private float[] samples;
	private Fft fft;
	private AudioRecorder recorder;

	public SpectrogramView(Context context, AudioRecorder recorder) {
		super(context);
		this.recorder = recorder;
		loadPreferences();
		reset();
		loadPalette();
	}

	@Override
	public void reset() {
		samples = new float[recorder.getBufferLength()];
		fft = new Fft(samples.length);
	}

	@Override
	public void loadPreferences() {
	}

	public void loadPalette() {
		// One colour per pixel row of the first column, row 0 for silence
		Bitmap map = BitmapFactory.decodeResource(getResources(), R.drawable.map);
		palette = new int[map.getHeight()];
		for (int i = 0; i < palette.length; i++) palette[i] = map.getPixel(0, i);
	}

	@Override
	protected void onDraw(Canvas c) {
		super.onDraw(c);
		// While the recorder's pause stands, the picture stops scrolling
		if (!recorder.isPaused()) {
			samples = recorder.getFloatBuffer();
			fft.transform(samples);
			float binScale = 1f / (samples.length / 2);
			float[] levels = new float[samples.length / 2];
			for (int b = 0; b < levels.length; b++) {
				float magnitude = binScale * (float) Math.sqrt(samples[b + b] * samples[b + b]
						+ samples[b + b + 1] * samples[b + b + 1]);
				// Decibels over the range, as a fraction from 0 (silence) to 1 (full scale)
				levels[b] = (float) Decibels.pow10(Decibels.log10Of(magnitude) * 20 / range);
			}
			float[] rows = levels.length > height ? WaveformUtil.maxEnvelope(levels, height)
					: WaveformUtil.resampleLinear(levels, height);

			for (int y = 0; y < height; y++) {
				System.arraycopy(pixels, y * width + 1, pixels, y * width, width - 1);
				int j = (int) (rows[height - 1 - y] * (palette.length - 1));
				pixels[y * width + width - 1] = palette[Math.max(0, Math.min(j, palette.length - 1))];
			}
			bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
		}
		c.drawBitmap(bitmap, 0, 0, null);

		// Redraw continuously
		invalidate();
	}

	@Override
	protected void onSizeChanged(int xNew, int yNew, int xOld, int yOld) {
		super.onSizeChanged(xNew, yNew, xOld, yOld);
		width = xNew;
		height = yNew;
		pixels = new int[width * height];
		Arrays.fill(pixels, palette[0]);
		bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
	}
}
