/*
 * Draws a vertical peak level meter from an AudioRecorder's 16-bit sample buffer and redraws
 * itself every frame. onSizeChanged computes the meter rectangle and line sizes that onDraw relies
 * on. Each onDraw folds the current samples into a decaying peak and draws a dB grid and an
 * amplitude bar. It also draws a held peak marker with a dB readout, which starts falling once a
 * second passes without a new high.
 */
package unnamed;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import org.soltelio.audiotools.R;

public class LevelMeterView extends View implements Configurable {
	/**
	 * Whole-dB grid rows that match one of these values get a text label and a line extended left
	 * by lineWidth; the other rows from 0 to -59 dB get a plain line.
	 */
	private final int[] dbMarks = {0, -1, -2, -3, -4, -5, -6, -9, -12, -15, -18, -21, -27, -39};

	private final Paint labelPaint = new Paint();
	private final Paint gridPaint = new Paint();
	private final Paint barPaint = new Paint();
	private final Paint peakPaint = new Paint();
	/**
	 * Running absolute sample peak in raw 16-bit units, kept across frames.
	 */
	float peak = 0f;
	/**
	 * Held peak as a 0..1 fraction of full scale, shown by the marker line, circle and dB text.
	 */
	private float displayPeak = 0f;
	/**
	 * Time of the last new held peak; the held value only starts to fall more than 1000 ms after
	 * it.
	 */
	private long peakTime = 0;
	private long lastDrawTime = 0;
	private int height;
	private int centerX;
	private int meterHeight;
	private int meterTop;
	private Rect meterRect;
	private float lineWidth;
	private short[] samples;
	private Context context;
	private AudioRecorder audioSource;
	
	public LevelMeterView(Context context, AudioRecorder audioSource) {
		super(context);
		this.context = context;
		this.audioSource = audioSource;
		loadPreferences();
		reset();
		initPaints();
	}
	
	@Override
	public void reset() {

	}
	
	@Override
	public void loadPreferences() {
	}
	
	public void initPaints() {	
		barPaint.setColor(getResources().getColor(R.color.graph));
		barPaint.setStrokeWidth(0);
		barPaint.setAntiAlias(false);
		
		labelPaint.setColor(getResources().getColor(R.color.text));
		labelPaint.setTextSize(getResources().getDimension(R.dimen.text));
		labelPaint.setAntiAlias(true);

		gridPaint.setColor(getResources().getColor(R.color.lines));
		gridPaint.setStrokeWidth(1);
		gridPaint.setAntiAlias(false);
		gridPaint.setStyle(Paint.Style.STROKE);

		peakPaint.setColor(getResources().getColor(R.color.readout1));
		peakPaint.setStrokeWidth(2);
		peakPaint.setTextSize(getResources().getDimension(R.dimen.text));
	}
	
	@Override
	protected void onDraw(Canvas c) {
		super.onDraw(c);

		samples = audioSource.getBuffer();
		for (short s : samples) {
			// Each sample either raises the peak or multiplies it by 0.9999, so the decay per
			// frame depends on how many samples are read, not on time: 1000 quiet samples scale it
			// by about 0.905.
			if (Math.abs(s) > peak) {
				peak = Math.abs(s);
			} else {
				peak = (peak * 0.9999f);
			}
		}
		
		// Dividing by 32768, the magnitude of the most negative short, puts peakN in the range 0
		// to 1.
		float peakN = peak / 32768;
		
		for (int i = 0; i < 60; i++) {
			boolean found = false;
			// Row i lies 1 - 10^(-i/20) of the way down the meter: 0 dB is at the top, and -6 dB
			// (i=6) is at about 0.499, so rows crowd toward the bottom.
			float level = 1 - (float)Math.pow(10, (-i/20f));
			float y = (meterHeight * level) + meterTop;
			for (int s : dbMarks) {
				if (s == (-i)) {
					found = true;
					c.drawText(Integer.toString(-i), meterRect.left-lineWidth, y-2, labelPaint);
				}
			}
			if (found) {
				c.drawLine(meterRect.left-lineWidth, y, meterRect.right, y, gridPaint);
			} else {
				c.drawLine(meterRect.left, y, meterRect.right, y, gridPaint);
			}
		}
		c.drawRect(meterRect, gridPaint);
		// Bar height is linear in amplitude, matching the grid: a half-scale peak reaches the -6
		// dB row.
		c.drawRect(meterRect.left, meterRect.bottom-(meterRect.height()*peakN), meterRect.right, meterRect.bottom, barPaint);
		
		// A new high restarts the hold timer. Otherwise, once the previous frame was more than a
		// second past it and the source isn't paused, the held value drops 10% per frame.
		if (peakN > displayPeak) {
			peakTime = System.currentTimeMillis();
			displayPeak = peakN;
		} else {
			if (lastDrawTime - peakTime > 1000 && !audioSource.isPaused()) {
				displayPeak = displayPeak * 0.9f;
			}
		}
		
		lastDrawTime = System.currentTimeMillis();
		float displayPos = meterRect.bottom - (displayPeak * meterRect.height());
		// The readout is 20·log10 of the held fraction; when displayPeak is 0, Math.log10 returns
		// negative infinity and that is what gets formatted.
		c.drawText(String.format("%1.2f dB", 20f * (float)Math.log10(displayPeak)), (meterRect.right + context.getResources().getDimension(R.dimen.controlPoints)), (displayPos - (peakPaint.getTextSize()/2)), peakPaint);
		c.drawCircle(meterRect.right, displayPos, context.getResources().getDimension(R.dimen.controlPoints), peakPaint);
		c.drawLine(meterRect.left, displayPos, meterRect.right, displayPos, peakPaint);
		
		// Invalidating from onDraw schedules the next frame, so the meter keeps animating while
		// the view is shown.
		invalidate();
	}

	@Override
	protected void onSizeChanged(int xNew, int yNew, int xOld, int yOld) {
		super.onSizeChanged(xNew, yNew, xOld, yOld);
		height = yNew;
		centerX = xNew / 2;
		// The meter fills 85% of the height, centred vertically, and extends meterWidth on each
		// side of the centre; a height of 1000 gives meterHeight 850 and meterTop 75.
		meterHeight = (int)(height * 0.85f);
		meterTop = (int)((height-meterHeight)/2f);
		float meterLeft = centerX - context.getResources().getDimension(R.dimen.meterWidth);
		float meterRight = centerX + context.getResources().getDimension(R.dimen.meterWidth);
		meterRect = new Rect((int)meterLeft, meterTop, (int)meterRight, meterTop+meterHeight);
		lineWidth = context.getResources().getDimension(R.dimen.meterLineWidth);
	}
}
