/*
 * Renders a live magnitude spectrum of the recorder's buffer as one horizontal color strip and
 * requests a redraw after every frame. Each frame in onDraw windows the samples, centers them in
 * zero padding and transforms them. It then maps each bin's magnitude to a 0..1 level through a
 * decibel scale, smooths it against the previous frame, crops it to the bottom..top band,
 * resamples it to the view width and picks a palette color per pixel column. Preferences supply
 * range, smoothing, window, padding, theme and band, and reset rebuilds the buffers, transform,
 * palette and window so their sizes agree. Touch moves a crosshair whose readout shows the
 * frequency under it and the level recovered from its color.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Shader;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;

import org.soltelio.audiotools.R;

/**
 * Computes the spectrum of the recorder's buffer and displays it as a 
 * horizontal color gradient, with an optional crosshair readout.
 */

public class SpectrumView2 extends View implements Configurable
{

	private Context 			context;
	private AudioRecorder 		recorder;
	private Fft 				fft;
	
	/**
	 * Padded transform buffer, bufferLength plus zeroPad long; after transform it holds
	 * interleaved real and imaginary parts per bin.
	 */
	private float[]				samples;
	/**
	 * One level per bin, half the padded length; values persist between frames so smoothing can
	 * blend with the last one.
	 */
	private float[]				smoothed;	
	private float[]				window;
	
	private int					width, height;
	/**
	 * One color per pixel column, allocated in onSizeChanged, which must run before the first
	 * onDraw.
	 */
	private int[] 				colors;
	private LinearGradient 		gradient;
	
	/**
	 * Pixel colors read from column 0 of the theme bitmap, top to bottom; a higher index means a
	 * higher level.
	 */
	private int[] 				palette;
	/**
	 * Weight of the previous frame in the blend; 0 shows only the current frame.
	 */
	private float				smoothing 		= 0;
	private int 				windowType 		= 0;
	private int 				zeroPad 		= 0;
	private int					theme 			= 0;
	/**
	 * Decibel span that fills the palette; its reciprocal is stored in amplitudeScale.
	 */
	private int 				range 			= 120;
	/**
	 * top and bottom are fractions of half the sample rate that bound the displayed band.
	 */
	private float 				top 			= 1;
	private float 				bottom 			= 0;
	private float				binScale;
	private float				amplitudeScale;
	private boolean				crosshairEnabled = true;
	private final Paint			barPaint = new Paint();
	private final Paint 		labelPaint = new Paint();
	private boolean 			touching = false;
    private float 				touchX = 0, touchY = 0;
    private String 				label = "";
    private float 				frequency = 0, level = 0;
    private int 				touchBin = 0;
	
    /**
     * Creates the spectrum view.
     * @param context	context the view runs in.
     * @param recorder	source of the audio buffers.
     */
	public SpectrumView2(Context context, AudioRecorder recorder)
	{
		super(context);
		this.context = context;
		this.recorder = recorder;
		
		loadPreferences();
		reset();
		initPaints();
	}
	
	/**
	 * Restores bottom <= top, which cropToRange and the touch frequency mapping rely on.
	 */
	private void swapRangeIfInverted()
	{
		if (bottom > top)
		{
			float temp = top;
			top = bottom;
			bottom = temp;
		}
	}
	
	/**
	 * Reinitialize spectrum buffers.
	 */
	@Override
	public void reset()
	{
		// zeroPad adds samples for the transform only; the window still covers just the recorder's
		// buffer length.
		samples = new float[recorder.getBufferLength() + zeroPad];
		smoothed = new float[samples.length / 2];
		fft = new Fft(samples.length);
		loadPalette();
		computeWindow();		
		// Normalizes magnitudes by half the unpadded buffer length, using integer division before
		// the reciprocal.
		binScale = (float) 1 / (recorder.getBufferLength()  / 2);
		amplitudeScale = (float) 1 / range;
		touchX = 0; touchY = 0; frequency = 0; level = 0; touchBin = 0;
	}
	
	/**
	 * Keeps the fraction (top - bottom) of the buffer, with at least one element. Requires 0 <=
	 * bottom <= top <= 1 so the copy stays in bounds. For example, length 512 with bottom 0.5 and
	 * top 1 gives length 256 at offset 256.
	 */
	public float[] cropToRange(float[] buffer)
	{
		int length = Math.max(1, (int) (buffer.length * (top - bottom)));
		int offset = Math.min((int)(bottom * buffer.length), buffer.length - length);
		
		float[] output = new float[length];
		System.arraycopy(buffer, offset, output, 0, length); 
		return output;
	}	
	
	/**
	 * Fits a spectrum to width columns: shrinking keeps the maximum of the inputs that round to
	 * each column, and growing repeats the floor-indexed input. Equal or empty input is returned
	 * as the same array.
	 */
	public float[] resample(float[] in, int width)
	{
		if (in.length > 0)
		{
			if (in.length > width)
			{
				float scale;
				int bin;
				float[] out = new float[width];
				// Maps input index 0 to column 0 and the last index to the last column; with 5
				// inputs and width 3 the scale is 0.5, so indices 0..4 land on columns 0, 1, 1, 2,
				// 2.
				scale = (float) 1 / (in.length - 1) * (width - 1);				
				for (int i = 0; i < in.length; i++)
				{					
					bin = (int)(i * scale + 0.5f);				
					if (in[i] > out[bin]) out[bin] = in[i];
				}
				return out;
			}
			
			else if (in.length < width)
			{				
				float[] out = new float[width];
				// Each output column takes the input at floor(i * in.length / width); 2 inputs
				// over 4 columns give indices 0, 0, 1, 1.
				double scale = (double) in.length / width;
				for (int i = 0; i < width; i++)
				{
					int floorIndex = (int)(i * scale);
					out[i] = in[floorIndex];
				}
				return out;
			}
		}
		return in;
	}
	
	@Override
	public void loadPreferences()
	{
		// Load view settings
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		// Settings are stored as strings and parsed, with the current field values as defaults.
		range = Integer.parseInt(sp.getString("spectrumRangeV2", Integer.toString(range)));
		smoothing = Float.parseFloat(sp.getString("spectrumSmoothingV2", Float.toString(smoothing)));
		windowType = Integer.parseInt(sp.getString("spectrumWindowV2", Integer.toString(windowType)));
		zeroPad = Integer.parseInt(sp.getString("spectrumZeroPadV2", Integer.toString(zeroPad)));
		theme = Integer.parseInt(sp.getString("spectrumThemeV2", Integer.toString(theme)));			
		// fractionalPart takes the absolute value and drops the integer part above 1, so 1.5
		// becomes 0.5 while 1 stays 1.
		top = WaveformUtil.fractionalPart(Float.parseFloat(sp.getString("spectrumTopV2", 
				Float.toString(top))));
		bottom = WaveformUtil.fractionalPart(
				Float.parseFloat(sp.getString("spectrumBottomV2", Float.toString(bottom))));
		crosshairEnabled = sp.getBoolean("enableCrosshairV2", crosshairEnabled);
				
		swapRangeIfInverted();
	}
	
	/**
	 * Centers the buffer: zeroPad / 2 zeros go before it and the rest after, so 512 samples with
	 * zeroPad 3 get one leading and two trailing zeros.
	 */
	public float[] padWithZeros(float[] buffer, int zeroPad)
	{
		float[] bufferPadded = new float[buffer.length + zeroPad];
		System.arraycopy(buffer, 0, bufferPadded, zeroPad / 2, buffer.length);
		return bufferPadded;
		
	}
	
	public void initPaints()
	{
		labelPaint.setColor(Color.WHITE);
		labelPaint.setStrokeWidth(1);
		labelPaint.setTextSize(getResources().getDimension(R.dimen.text));
		labelPaint.setTextAlign(Align.RIGHT);
	}	
	
	/**
	 * Scales the buffer in place and returns it; type 0 leaves the samples untouched.
	 */
	public float[] applyWindow(float[] buffer, int windowType)
	{
		if (windowType != 0)
		{
	    	for (int i = 0; i < buffer.length; i++)
	    	{	
	    		buffer[i] *= window[i];
	    	}
		}
    	return buffer;
	}
	
	public void loadPalette()
	{
		Bitmap map = null; int resId = 0;
		switch (theme)
		{
		case 0: resId = R.drawable.map; break;
		case 1: resId = R.drawable.map4; break;
		case 2: resId = R.drawable.map2; break;
		case 3: resId = R.drawable.map3; break;
		}
		// Theme 0 to 3 choose the bitmap, and its height sets the number of palette levels.
		map = BitmapFactory.decodeResource(context.getResources(), resId);
		int size = map.getHeight();
		palette = new int[size];
		for (int i = 0; i < size; i++) palette[i] = map.getPixel(0, i);							
	}
	
	public void computeWindow()
	{
		// Sized to the unpadded buffer because applyWindow runs before padWithZeros.
		int length = recorder.getBufferLength();		
		window = new float[length];
		double TWOPI = 2 * Math.PI;

		for (int i = 0; i < length; i++)
		{	
			switch (windowType)
			{				
				case 0: // Rectangular				
						window[i] = 1; 
						
				case 1: // Bartlett				
						window[i] = 1 - Math.abs((i - (length - 1f) / 2f) 
								/ (length / 2f)); 
						break;
						
				case 2: // Sine 
						window[i] = (float) Math.sin((float) Math.PI * i / (length - 1f)); 						
						break;
						
				case 3: // Hann  
						window[i] = 0.5f * (1 - (float) Math.cos((i * 6.28318f) 
								/ (length - 1f))); 						
						break;
						
				case 4: // Hamming  
						window[i] = 0.54f - 0.46f * (float) Math.cos((i * 6.28318f) 
								/ (length - 1f)); 											
						break;
						
				case 5: // Blackman-Harris				
						window[i] = 0.35875f -  
						0.48829f * (float) Math.cos(TWOPI * i / (length - 1)) + 						
						0.14128f * (float) Math.cos((2 * TWOPI * i) / (length - 1)) -
						0.01168f * (float) Math.cos((3 * TWOPI * i) / (length - 1));					
						break;				
			}
		}		
	}
	
	public void updateReadout()
	{
    	// Looks up the color under the touch in the palette; the first match gives index i, and
    	// log10(i / palette.length) * range turns it back into decibels, inverting the onDraw
    	// mapping. If no entry matches, level ends as negative infinity.
    	for (int i = 0; i < palette.length; i++)
    	{
    		if (palette[i] == colors[touchBin]) 
    		{
    			level = (float) Decibels.log10Of(i / (float) palette.length) * range;
    			break;
    		}    				
			else level = Float.NEGATIVE_INFINITY;
		}
	}
	
	@Override
    public void onDraw(Canvas canvas)
    {  
		// While paused, the previous gradient stays in barPaint and is redrawn unchanged.
		if (!recorder.isPaused())
    	{
	    	samples = recorder.getFloatBuffer();    	
	    	samples = applyWindow(samples, windowType);	    	
	    	samples = padWithZeros(samples, zeroPad);    	
			fft.transform(samples);
	    	float current;
	    	// Each bin's magnitude is scaled by binScale and mapped through 10 raised to
	    	// (20·log10(magnitude) / range). With range 120, a magnitude of 0.001 (-60 dB) maps to
	    	// 10^-0.5, about 0.316. The result is blended as current + (previous - current) *
	    	// smoothing.
	    	for (int b = 0; b < smoothed.length; b++)
	    	{
	    		// Magnitude of each frequency bin
	    		current = binScale * (float) (Math.sqrt(samples[b+b] * samples[b+b] 
	    				+ samples[b+b+1] * samples[b+b+1]));
	    		    		
	    		// Convert to decibels
	    		current = (float) Decibels.pow10((float) Decibels.log10Of(current) 
	    				* 20 * amplitudeScale);
	    		
	    		// Smooth output	    		
	    		smoothed[b] = current + (smoothed[b] - current) * smoothing;
	    	}    	
	    	// Crop & resample spectrum to fit current view
	    	float resampled[] = resample(cropToRange(smoothed), width);
			    			
			// Assign a color to range-restricted, resampled spectrum data
	    	int j;
	    	for (int b = 0; b < width; b++)
	    	{
	    		// A level of 0 picks the first palette entry and 1 the last.
	    		j = (int) (resampled[b] * (palette.length - 1));
	    		colors[b] = palette[j];
	    	}
		    // The gradient spreads the per-column colors evenly across the view width and clamps
		    // beyond it.
		    gradient = new LinearGradient(0, 0, width, 0, colors, null, Shader.TileMode.CLAMP);
		    barPaint.setShader(gradient);
    	}
    	canvas.drawRect(0, 0, width, height, barPaint);

		// With the crosshair preference on, the readout is drawn even when the view is not being
		// touched.
		if (touching || crosshairEnabled)
    	{
	    	updateReadout();
	    	// Frequency prints with no decimals and level with one, for example "X = 5513 Hz, Z =
	    	// -42.5 dB".
	    	label = String.format("X = %1.0f Hz, Z = %2.1f dB ", frequency, level);
	    	// Draw crosshair at point of touch
	    	canvas.drawLine(0, touchY, width, touchY, labelPaint);
	    	canvas.drawLine(touchX, 0, touchX, height, labelPaint);
	    	canvas.drawText(label, width, labelPaint.getTextSize(), labelPaint);
    	}		
    	// Invalidate current frame to trigger the next one
    	invalidate();
    }
	
	@Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) 
	{
		super.onSizeChanged(width, height, oldWidth, oldHeight);
		
		this.width = width;
        this.height = height;
        colors = new int[this.width];
    }
	
	@Override
    public boolean onTouchEvent(MotionEvent e)
    {	
    	super.onTouchEvent(e);
    	// Masking drops the pointer-index bits so multi-touch down and up events compare as plain
    	// actions.
    	int action = e.getAction() & MotionEvent.ACTION_MASK;
		if (action == MotionEvent.ACTION_DOWN)
		{
		    touching = true;
		}

		if (action == MotionEvent.ACTION_DOWN
			|| action == MotionEvent.ACTION_MOVE)
		{
		    // Clamps the touch to the view so the crosshair and the frequency stay inside the
		    // displayed band.
		    touchX = Math.min(Math.max(e.getX(), 0), width);
		    touchY = Math.min(Math.max(e.getY(), 0), height);
			
		    // Maps touchX linearly from bottom to top of half the sample rate; at a 44100 Hz rate
		    // with bottom 0 and top 0.5, the view's center reads 5512.5 Hz.
		    frequency = (bottom * (AudioRecorder.sampleRate / 2)) 
		    		+ ((top - bottom) * (AudioRecorder.sampleRate / 2)) * (touchX/width); 
		    // Keep the color index inside the gradient buffer
		    touchBin = Math.max(0, Math.min((int) touchX, width - 1));		    
		}		

		if(action == MotionEvent.ACTION_UP)
		{
		    touching = false;
		}
		return true;
    }	
}
