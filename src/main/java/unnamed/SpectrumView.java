/*
 * Draws a live FFT spectrum of the AudioRecorder's float buffer, with a frequency and dB grid,
 * optional peak-tracking readouts and a touch crosshair. loadPreferences reads settings from
 * default SharedPreferences, and reset must follow it because it sizes the FFT and the spectrum
 * and magnitude arrays from the buffer length plus zeroPad. Each onDraw windows the buffer,
 * zero-pads it and transforms it in place. It then turns the bins into smoothed heights, resamples
 * them to the view width, draws them as a path and invalidates to draw again.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;

import java.util.Locale;

import org.soltelio.audiotools.R;

public class SpectrumView extends View implements Configurable {

	/**
	 * Parallel to freqLabels: an entry with an empty label draws a faint grid line, and one with
	 * text draws a full line plus its label.
	 */
	private final int[] freqTable =
				{10, 20, 30, 40, 50, 60, 70, 80, 90, 100, 200, 300, 400, 500, 600, 700, 800, 900, 1000, 2000, 3000, 4000, 5000, 6000, 7000, 8000, 9000, 10000, 20000};
	private final String[] freqLabels =
				{"",  "",   "",   "40",   "",   "",   "",   "80",   "",   "",   "2h",   "",   "4h",   "",   "",   "",   "8h",   "",   "",   "2k",   "",   "4k",   "",   "",   "",   "8k",   "",   "",   "20k"};
	private final int[] dbLabelValues = {-3, -6, -9, -12, -15, -18, -21, -27, -39};
	
	private final Paint graphPaint = new Paint();
	private final Paint textPaint = new Paint();
	private final Paint linePaint = new Paint();
	private final Paint gridPaint = new Paint();
	private final Paint readoutPaint1 = new Paint();
	private final Paint readoutPaint2 = new Paint();
	private final Paint readoutPaint3 = new Paint();
	/**
	 * peaks[0][k] holds the bin index and peaks[1][k] the scaled linear magnitude of the k-th
	 * strongest local maximum, kept in descending order and rebuilt every frame.
	 */
	private float[][] peaks;
	float[] spectrum;
	float[] magnitudes;
	boolean touching = false;
	String readoutText = "";
	private boolean trackingEnabled = false;
	private int trackingCount = 1;
	private boolean logScale = true;
	private int range = 120;
	/**
	 * Weight given to the previous frame in magnitudes; 0 shows only the current frame.
	 */
	private float smoothing = 0.5f;
	private int window = 0;
	/**
	 * Number of zeros placed around the buffer before the FFT; reset sizes the arrays to the
	 * buffer length plus this value.
	 */
	private int zeroPad = 1024;
	private boolean crosshairEnabled = true;
	private int width, height;
	float crosshairX, crosshairY;
	Fft fft;
	private Context context;
	private AudioRecorder audioSource;
	
	public SpectrumView(Context context, AudioRecorder audioSource) {
		super(context);
		this.context = context;
		this.audioSource = audioSource;
		loadPreferences();
		reset();
		initPaints();
	}
	
	/**
	 * Maps a 0..1 fraction of the bin count to Hz, where 1 is sampleRate/2, and rounds to a whole
	 * Hz; with a sample rate of 48000, 0.25 gives 6000 Hz.
	 */
	public float toFrequency(float position) {
		return Math.round((AudioRecorder.sampleRate * position) / 2f);
	}
	
	/**
	 * Refines a bin toward its taller neighbour. The offset is (1 - smaller slope / larger
	 * slope)/2 toward the side with the smaller drop, and the result is divided by the bin count.
	 * With magnitudes 0.5, 1.0, 0.0 around the bin, it returns bin - 0.25. Equal slopes give no
	 * offset, and the edge bins reuse themselves as neighbours.
	 */
	public float interpolatedPosition(int bin) {
		float left = magnitudes[Math.max(0, bin-1)];
		float right = magnitudes[Math.min(magnitudes.length-1, bin+1)];
		float leftSlope = magnitudes[bin] - left;
		float rightSlope = magnitudes[bin] - right;
		return (bin - ((leftSlope < rightSlope) ? (1 - leftSlope / rightSlope) / 2 : (1 - rightSlope / leftSlope) / -2)) / (float)(magnitudes.length);
	}
	
	/**
	 * Builds the curve from one value per x step. x is either log-mapped over three decades below
	 * Nyquist or linear. y is height minus height times the value clamped to [-1, 1], so larger
	 * values sit higher. A fraction of 0.01 lands at about 0.334 of the width on the log axis.
	 */
	public Path buildPath(float[] plot) {
		Path p = new Path();
		int peakCount = plot.length;
		
		p.moveTo(0, (height - (height * Math.min(Math.max(plot[0], -1), 1))));
		
		// Starting at 2 lets y0 read plot[i-2], and stopping before the last index lets y3 read
		// plot[i+1].
		for (int i = 2; i < peakCount-1; i++) {
			float x1;
			float x2;
			
			if (logScale) {
				x1 = (int)(Math.min(Math.max(0, (float)(Math.log10((double)(i-1)/peakCount)/3 + 1.001)), 1) * width);
				x2 = (int)(Math.min(Math.max(0, (float)(Math.log10((double)i/peakCount)/3 + 1.001)), 1) * width);
			} else {
				x1 = ((float)(i-1) / peakCount) * width;
				x2 = ((float)i / peakCount) * width;
			}
			
			float y2 = (height - (height * Math.min(Math.max(plot[i], -1), 1)));
			// Segments wider than 2 px become cubic curves whose control points follow the slopes
			// through the neighbouring points; narrower segments are straight lines.
			if (x2 - x1 > 2) {
				float y0 = (height - (height * Math.min(Math.max(plot[i-2], -1), 1)));
				float y1 = (height - (height * Math.min(Math.max(plot[i-1], -1), 1)));
				float y3 = (height - (height * Math.min(Math.max(plot[i+1], -1), 1)));
				p.cubicTo(x1+(x2-x1)*.25f, y1+(y2-y0)*.25f, x2-(x2-x1)*.25f, y2+(y1-y3)*.25f, x2, y2);
			} else {
				p.lineTo(x2, y2);
			} 
		}
		return p;
	}
	
	@Override
	public void reset() {
		// magnitudes gets one entry per complex bin, which is half the padded length, because
		// onDraw reads the transform as interleaved pairs.
		spectrum = new float[audioSource.getBufferLength()+zeroPad];
		magnitudes = new float[spectrum.length/2];
		fft = new Fft(spectrum.length);
		peaks = new float[2][trackingCount];
	}
	
	/**
	 * Fits the array to canvasWidth. When the array is longer, each input goes to pixel
	 * round(i·scale) and the largest value in a pixel wins, so narrow peaks survive. When it is
	 * shorter, each pixel copies input floor(i·length/width). Equal lengths and empty arrays come
	 * back unchanged; 2048 values into 1024 pixels pair inputs 0 and 1 into pixel 0.
	 */
	public float[] resample(final float[] output, int canvasWidth) {
		float[] resampled;
		float[] corrected = output;
		if (corrected.length > 0) {
			if (corrected.length > canvasWidth) {
				resampled = new float[canvasWidth];
				float scale = (canvasWidth-1)*(1.0f / (corrected.length-1));
				for (int i = 0; i < corrected.length; i++) {
					int out = (int)(scale*i + 0.5f);
					if (corrected[i] > resampled[out]) {
						resampled[out] = corrected[i];
					}
				}
				corrected = resampled;
			} else if (corrected.length < canvasWidth) {
				resampled = new float[canvasWidth];
				double map = (double)corrected.length / canvasWidth;
				for (int i = 0; i < canvasWidth; i++) {
					resampled[i] = corrected[(int)(i*map)];
				}
				corrected = resampled;
			}	
		}
		return corrected;
	}
	
	/**
	 * Frequency comes from the interpolated position of the stored bin, using magnitudes as they
	 * stand at call time; dB is 20·log10 of the stored magnitude. Slots not filled this frame hold
	 * bin 0 and magnitude 0.
	 */
	public String readoutLabel(int peak) {
		float frequency = toFrequency(interpolatedPosition((int)peaks[0][peak]));
		float decibels = 20f * (float)Decibels.log10Of(peaks[1][peak]);
		return "P"+peak+": "+String.format(Locale.US, "%2.0f", frequency)+" Hz, "+String.format(Locale.US, "%3.1f", decibels)+" dB ";
	}
	
	@Override
	public void loadPreferences() {
		// Numeric settings are stored as strings and parsed, so a non-numeric value throws
		// NumberFormatException. Current field values serve as defaults, and reset must run
		// afterwards so that the array and FFT sizes match zeroPad.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		trackingEnabled = prefs.getBoolean("fftTrackingV2", trackingEnabled);
		logScale = prefs.getBoolean("fftLogV2", logScale);
		range = Integer.parseInt(prefs.getString("fftRangeV2", Integer.toString(range)));
		smoothing = Float.parseFloat(prefs.getString("fftSmoothingV2", Float.toString(smoothing)));
		window = Integer.parseInt(prefs.getString("fftWindowV2", Integer.toString(window)));
		zeroPad = Integer.parseInt(prefs.getString("fftZeroPadV2", Integer.toString(zeroPad)));
		trackingCount = Integer.parseInt(prefs.getString("fftTrackingCountV2", Integer.toString(trackingCount)));
		crosshairEnabled = prefs.getBoolean("enableCrosshairV2", crosshairEnabled);
	}
	
	/**
	 * Centres the input in a new array, with padLength/2 zeros before it and the rest after it;
	 * with an odd padLength, the extra zero goes at the end.
	 */
	public float[] zeroPad(float[] input, int padLength) {
		float[] output = new float[input.length + padLength];
		System.arraycopy(input, 0, output, padLength/2, input.length);
		return output;
	}
	
	public void initPaints() {
		textPaint.setColor(getResources().getColor(R.color.text));
		textPaint.setTextSize(getResources().getDimension(R.dimen.text));
		textPaint.setAntiAlias(true);
		
		linePaint.setColor(getResources().getColor(R.color.lines));
		linePaint.setStrokeWidth(1);
		linePaint.setAntiAlias(false);
		
		gridPaint.setColor(getResources().getColor(R.color.lines));
		// Half alpha makes the unlabelled frequency lines fainter than the labelled ones drawn
		// with linePaint.
		gridPaint.setAlpha(128);
		gridPaint.setStrokeWidth(1);
		gridPaint.setAntiAlias(false);
		
		graphPaint.setColor(getResources().getColor(R.color.graph));
		graphPaint.setStrokeWidth(2);
		graphPaint.setStyle(Paint.Style.STROKE);
		graphPaint.setAntiAlias(false);

		readoutPaint1.setColor(getResources().getColor(R.color.readout1));
		readoutPaint1.setStrokeWidth(1);
		readoutPaint1.setTextSize(getResources().getDimension(R.dimen.text));
		readoutPaint1.setTextAlign(Paint.Align.RIGHT);

		readoutPaint2.setColor(getResources().getColor(R.color.readout2));
		readoutPaint2.setStrokeWidth(1);
		readoutPaint2.setTextSize(getResources().getDimension(R.dimen.text));
		readoutPaint2.setTextAlign(Paint.Align.RIGHT);
		
		readoutPaint3.setColor(getResources().getColor(R.color.readout3));
		readoutPaint3.setStrokeWidth(1);
		readoutPaint3.setTextSize(getResources().getDimension(R.dimen.text));
		readoutPaint3.setTextAlign(Paint.Align.RIGHT);
	}
	
	/**
	 * Moves slots index..trackingCount-2 down by one and drops the last slot, freeing slot index.
	 * Working from the end copies each entry before it is overwritten: with 3 slots and index 0,
	 * slot 1 goes to 2, then slot 0 goes to 1.
	 */
	public void shiftPeaks(int index) {
		for (int i = trackingCount - index - 1; i > 0; i--) {
			peaks[0][index+i] = peaks[0][index+i-1];
			peaks[1][index+i] = peaks[1][index+i-1];
		}
	}
	
	/**
	 * Multiplies the array by the chosen window in place and returns the same array; mode 0 and
	 * any mode without a case return it unchanged.
	 */
	public float[] applyWindow(float[] input, int windowMode) {
		int windowLength = input.length;
		float[] output = input;
	 
		for (int n = 0; n < windowLength; n++) {
			switch (windowMode) {
				case 0: // Rectangular
					return input;
				case 1: // Triangle
					// Reaches zero at windowLength/2 from the centre, so the ends stay above zero:
					// for length 4, n=0 gets 0.25.
					output[n] *= 1-Math.abs((n - (windowLength - 1) / 2f) / (windowLength / 2f));
					break;
				case 2: // Sine
					output[n] *= (float)Math.sin((float)Math.PI * n / (windowLength - 1f));
					break;
				case 3: // Hann
					// 6.28318 approximates 2π, so the cosine completes one cycle across the
					// window.
					output[n] *= 0.5f * (1f - (float)Math.cos(6.28318f * n / (windowLength - 1f)));
					break;
				case 4: // Hamming
					output[n] *= 0.54f - 0.46f * (float)Math.cos(6.28318f * n / (windowLength - 1f));
					break;
				case 5: // Blackman-Harris
					output[n] *= (0.35875f - (0.48829f * (float)Math.cos(2f * Math.PI * n / (windowLength - 1))) + (0.14128f * (float)Math.cos(4 * Math.PI * n / (windowLength - 1))) - (0.01168f * (float)Math.cos(6 * Math.PI * n / (windowLength - 1))));
					break;
			}
		}
		return output;
	}
	
	@Override
	protected void onDraw(Canvas c) {
		super.onDraw(c);
		
		// Draw frequency markers	
		if (logScale) {
			for (int i = 0; i < freqTable.length; i++) {
				// Same three-decade log mapping as buildPath, applied to the frequency as a
				// fraction of Nyquist: 1/100 of Nyquist lands near a third of the width.
				double flog = (Math.log10(freqTable[i]/(AudioRecorder.sampleRate/2.0)) / 3) + 1.001;
				double xlog = width * flog;
				if (freqLabels[i].equals("")) {
					c.drawLine((float)xlog, 0, (float)xlog, height, gridPaint);
				} else {
					c.drawLine((float)xlog, 0, (float)xlog, height, linePaint);
				}
				c.drawText(freqLabels[i], (float)xlog, textPaint.getTextSize(), textPaint);
			}
		} else {
			// A line every 2 kHz, where the loop bound is Nyquist in whole kHz by integer
			// division.
			for (int k = 0; k < AudioRecorder.sampleRate/2/1000; k = k + 2) {
				float x = width * ((1000f * k) / ((AudioRecorder.sampleRate/2)));
				c.drawLine(x, 0, x, height, gridPaint);
				c.drawText(Integer.toString(k)+"k", x, textPaint.getTextSize(), textPaint);
			}
		}

		// Draw decibel markers
		for (float i = 0.1f; i < 1f; i = i + 0.1f) {
			float dB = range * (float)Decibels.log10Of(1-i);
			c.drawLine(0, height*i, width, height*i, linePaint);
			c.drawText(String.format("%1.1f dB", dB), 0, height*i, textPaint);
		}
		
		// Grab and window signal from buffer
		spectrum = audioSource.getFloatBuffer();
		spectrum = applyWindow(spectrum, window);
		spectrum = zeroPad(spectrum, zeroPad);
		
		// Transform in place
		fft.transform(spectrum);
		
		// Rebuilt each frame with trackingCount slots, so a changed count applies without reset.
		peaks = new float[2][trackingCount];
		for (int i = 0; i < magnitudes.length; i++) {
			// Normalises the FFT magnitude by half the unpadded buffer length.
			final float scale = 1 / (audioSource.getBufferLength() * 1.0f / 2);
		
			// Bin i's real and imaginary parts sit at indices 2i and 2i+1.
			int sm1 = 2 * (i-1);
			int s = 2 * i;
			int sp1 = 2 * (i+1);
			
			float peak = (float)Math.sqrt((spectrum[s]*spectrum[s])+(spectrum[s+1]*spectrum[s+1])) * scale;
			
			// Bins 0, 1 and the last bin are never peak candidates. A peak must exceed its left
			// neighbour and at least equal its right one, so a flat top of two equal bins counts
			// once, at its left bin.
			if (i > 1 && i < magnitudes.length-1) { // Local maximum check, skipping the edge bins
				float peak_m1 = scale * (float)Math.sqrt((spectrum[sm1]*spectrum[sm1])+(spectrum[sm1+1]*spectrum[sm1+1]));
				float peak_p1 = scale * (float)Math.sqrt((spectrum[sp1]*spectrum[sp1])+(spectrum[sp1+1]*spectrum[sp1+1]));
				if ((peak > peak_m1) && (peak >= peak_p1)) {
					// Inserts the peak into the descending list at the first slot it beats,
					// shifting weaker entries down; a peak that beats none is dropped.
					for (int b = 0; b < trackingCount; b++) {
						if (peak > peaks[1][b]) {
							shiftPeaks(b);
							peaks[1][b] = peak;
							peaks[0][b] = i;
							break;
						}
					}
				}
			}
			
			// Converts to dB, then to height 10^(dB/range): with range 120, -60 dB gives about
			// 0.316. A zero magnitude gives negative infinity dB and therefore a height of 0.
			final float peakDecibels = 20f * (float)Decibels.log10Of(peak);
			final float peakDecibelsN = (float)Decibels.pow10(peakDecibels / range);
				
			// Smooth against the previous frame
			magnitudes[i] = peakDecibelsN + ((magnitudes[i]-peakDecibelsN) * smoothing);
		}
		
		Path line = buildPath(resample(magnitudes, width));
		c.drawPath(line, graphPaint);
		
		// Draw tracking readout(s)
		if (trackingEnabled) {
			for (int i = 0; i < trackingCount; i++) {
				c.drawText(readoutLabel(i), width, readoutPaint1.getTextSize() * (i+3), readoutPaint1);
			}
		}
		
		// With crosshairEnabled, the crosshair stays at the last touched position after the finger
		// lifts.
		if (touching || crosshairEnabled) {
			c.drawLine(crosshairX, 0, crosshairX, height, readoutPaint2);
			c.drawLine(0, crosshairY, width, crosshairY, readoutPaint2);
			c.drawText(readoutText, width, readoutPaint2.getTextSize() * 2, readoutPaint2);
		}
		
		// Redraw continuously
		invalidate();
	}
	
	@Override
	protected void onSizeChanged(int xNew, int yNew, int xOld, int yOld) {
		super.onSizeChanged(xNew, yNew, xOld, yOld);
		width = xNew;
		height = yNew;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		super.onTouchEvent(event);
	
		// Masking removes the pointer-index bits so that multi-touch actions compare equal to the
		// plain constants.
		int action = event.getAction();
		action = action & MotionEvent.ACTION_MASK;
		
		if (action == MotionEvent.ACTION_DOWN) {touching = true;}
		if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {
			crosshairX = Math.min(Math.max(event.getX(), 0), width);
			crosshairY = Math.min(Math.max(event.getY(), 0), height);
			float f, d;
			if (logScale) {
				// Inverts a 10-octave log axis: the frequency is 2^(10x)/1024 of Nyquist,
				// 0.000976563 being about 1/1024, so x=0.5 gives 1/32 of Nyquist.
				f = (int)(Math.pow(2, (crosshairX / width) * 10f) * 0.000976563 * AudioRecorder.sampleRate / 2.0);
			} else {
				f = (int)((crosshairX / width) * AudioRecorder.sampleRate / 2f);
			}
			// Uses the raw touch y rather than the clamped one. log10(d)·range inverts the grid
			// mapping, so the middle of the view reads about -0.301·range.
			d = (1.0f - event.getY() / height);
			readoutText = String.format("Y = %1.2f dB, X = %2.0f Hz ", ((float)Decibels.log10Of(d)*range), f);
		}
		
		if (action == MotionEvent.ACTION_UP) {touching = false;}
		// Returning true keeps the MOVE and UP events of the gesture coming to this view.
		return true;
	}
}
