/*
 * Draws the recorder's latest samples each frame as a waveform over a horizontal centre line.
 * Sizes come from onSizeChanged and the two paints from colour resources set up once in the
 * constructor. With more samples than pixel columns, the samples are reduced to one minimum and
 * one maximum per column; otherwise they go straight to WaveformUtil.waveformToLines. Calling
 * invalidate at the end of onDraw keeps the view redrawing.
 */
package unnamed;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import org.soltelio.audiotools.R;

/**
 * Oscilloscope: draws the recorder's latest buffer as a waveform across the view.
 */
public class ScopeView extends View implements Configurable {
	private final Paint graphPaint = new Paint();
	private final Paint gridPaint = new Paint();
	private int width, height;
	private AudioRecorder audioSource;

	public ScopeView(Context context, AudioRecorder audioSource) {
		super(context);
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
		graphPaint.setColor(getResources().getColor(R.color.graph));
		// Width 0 gives one-pixel hairlines whatever the canvas scale.
		graphPaint.setStrokeWidth(0);
		graphPaint.setAntiAlias(false);

		gridPaint.setColor(getResources().getColor(R.color.lines));
		gridPaint.setStrokeWidth(1);
		gridPaint.setAntiAlias(false);
	}

	@Override
	protected void onDraw(Canvas c) {
		super.onDraw(c);
		c.drawLine(0, height / 2f, width, height / 2f, gridPaint);

		// A fresh copy each frame, so the capture thread can keep appending while this frame
		// draws.
		float[] samples = audioSource.getFloatBuffer();
		float[] lines;
		if (samples.length > width) {
			// One minimum and one maximum per pixel column, drawn as a filled band
			lines = WaveformUtil.stereoToLines(WaveformUtil.minMaxEnvelope(samples, width), height, width);
		} else {
			lines = WaveformUtil.waveformToLines(samples, height, width);
		}
		c.drawLines(lines, graphPaint);

		// Redraw continuously
		invalidate();
	}

	@Override
	protected void onSizeChanged(int xNew, int yNew, int xOld, int yOld) {
		super.onSizeChanged(xNew, yNew, xOld, yOld);
		// Kept for onDraw, which reads both on every frame.
		width = xNew;
		height = yNew;
	}
}
