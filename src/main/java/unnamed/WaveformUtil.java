package unnamed;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class WaveformUtil 
{
	/**
	 * Takes the absolute value, then drops the integer part only above 1. So 1 stays 1, 1.25 gives
	 * 0.25, -0.3 gives 0.3 and 2.0 gives 0.
	 */
	public static float fractionalPart(float number)
	{
		number = Math.abs(number);
		
		if (number > 1)
		{
			return number - (int)(number);
		}
		else return number;		
	}
	
	public static void exportBitmap(Context context)
	{
		try 
		{
			// Generate filename based on current time
			String timestamp = new SimpleDateFormat("yyyyMMdd_HHmmssSSS").format(new Date());
			String filename = timestamp + ".png";
			File path = 
					new File(Environment.getExternalStoragePublicDirectory(
							Environment.DIRECTORY_PICTURES) + "/AudioUtil");
			if (!path.exists()) path.mkdirs();
			// The context must be an Activity. Otherwise the cast throws, which is caught below.
			Bitmap b = ((Activity) context).getWindow().getDecorView()
					.getRootView().getDrawingCache();
			File file = new File(path, filename);
	        file.createNewFile();
	        try (FileOutputStream ostream = new FileOutputStream(file))
	        {
	        	b.compress(Bitmap.CompressFormat.PNG, 100, ostream);
	        }
	        Toast.makeText(context, "Exported to: " + file.getAbsolutePath(), 
	        		Toast.LENGTH_LONG).show();
		} 
		catch (Exception e) 
		{
			// Failures are only printed. No toast is shown.
			e.printStackTrace();
		}
	}
	/**
	 * Generates a set of line segments that represent the amplitude and 
	 * time components of a single-channel buffer of audio samples in the 
	 * [-1,1] range.
	 * @param buffer audio to convert
	 * @param height height of the waveform display
	 * @param width width of the waveform display
	 * @return array of line segment coordinates. Every four elements of the 
	 * returned array represent one line segment; empty on error.
	 */
	public static float[] waveformToLines(float[] buffer, int height, int width)
	{
		float[] lines;
		try
		{
		    int numSamples = buffer.length;
		    // The x step that spreads the samples across the full width.
		    float samplesWidth = (float) width / (numSamples - 1);
		    float yScale = height * 0.5f;
		    // n samples make n - 1 segments of four coordinates each. Zero or one sample gives an
		    // empty array.
		    int numCoords = Math.max(0, (numSamples - 1) * 4);
		    lines = new float[numCoords];
		    int k = 0;    
		    for (int i = 0; i < numSamples - 1; i++)
		    {
		        lines[k++] = i * samplesWidth;
		        // Clamps to [-1, 1] and flips, so +1 lands at y 0 and -1 at height. For example,
		        // with height 200, a sample of 0.5 gives 50.
		        lines[k++] = -Math.min(Math.max(buffer[i], -1), 1) * yScale 
		        		+ yScale;
		        lines[k++] = (i+1) * samplesWidth;
		        lines[k++] = -Math.min(Math.max(buffer[i+1], -1), 1) * yScale 
		        		+ yScale;
		    }		    
		}
		catch (Exception e)
		{ e.printStackTrace(); lines = new float[0]; }			
		return lines;
	}
	
	/**
	 * Generates a set of line segments that represent the amplitude and 
	 * time components of a stereo buffer of audio samples in the [-1,1] 
	 * range.
	 * @param buffer audio to convert; a two-dimensional array containing 
	 * the left and right channel samples
	 * @param height height of the waveform display
	 * @param width maximum number of horizontal points
	 * @return array of line segment coordinates; empty on error
	 */
	public static float[] stereoToLines(float[][] buffer, int height, int width)
	{
		float[] lines;
		try
		{
			// Reduces anything wider than the display to one point per pixel, so the point index
			// can serve as x.
			if (buffer[0].length > width)
			{
				buffer = resampleEnvelope(buffer, width);
			}
			int len = buffer[0].length;	
		    float yScale = height * 0.5f;
		    int numCoords = 4 * len;
		    lines = new float[numCoords * 2];
		    int k = 0;    
		    // Each step draws two crossing segments, one from channel 1 to channel 0 and one from
		    // channel 0 to channel 1. Together they fill the band between the channels.
		    for (int i = 0; i < len - 1; i++)
		    {
		        lines[k++] = i;
		        lines[k++] = -Math.min(Math.max(buffer[1][i], -1), 1)
		        		* yScale + yScale;
		        lines[k++] = i + 1;
		        lines[k++] = -Math.min(Math.max(buffer[0][i+1], -1), 1)
		        		* yScale + yScale;
		        lines[k++] = i;
		        lines[k++] = -Math.min(Math.max(buffer[0][i], -1), 1)
		        		* yScale + yScale;
		        lines[k++] = (i+1);
		        lines[k++] = -Math.min(Math.max(buffer[1][i+1], -1), 1)
		        		* yScale + yScale;
		    }	
		}
		catch (Exception e)
		{ e.printStackTrace(); lines = new float[0]; }			
		return lines;
	}
	
	/**
	 * Row 0 holds the minima and row 1 the maxima. They start at 1 and -1, so bins that receive no
	 * input keep those values.
	 */
	public static float[][] minMaxEnvelope(float[] inArray, int outSize)
	{		
		if (inArray.length < outSize) 
		{
			inArray = resampleLinear(inArray, outSize);			
		}
  		float[][] out = new float[2][outSize];
  		// Uses the same mapping as resample: the first input goes to bin 0 and the last to outSize
  		// - 1.
  		float scale = 1f / (inArray.length - 1) * (outSize - 1);
  		for (int i = 0; i < outSize; i++)
  		{
  			out[0][i] = 1;
  			out[1][i] = -1;
  		}			
  		int bin;
  		for (int i = 0; i < inArray.length; i++)
  		{					
  			bin = (int)(i * scale + 0.5f);
  			if (inArray[i] < out[0][bin]) out[0][bin] = inArray[i];
  			if (inArray[i] > out[1][bin]) out[1][bin] = inArray[i];
  		}	
		return out;
	}
	
	/**
	 * Writes the result into the given outer array and returns that array. Row 0 receives minima
	 * and row 1 maxima.
	 */
	public static float[][] resampleEnvelope(float[][] in, int outSize)
	{		
		if (in[0].length < outSize) 
		{		
			in[0] = resampleLinear(in[0], outSize);
			in[1] = resampleLinear(in[1], outSize);
		}
		else 
		{
			in[0] = minEnvelope(in[0], outSize);
			in[1] = maxEnvelope(in[1], outSize);
		}		
		return in;
	}
	
	public static float[] minEnvelope(float[] inArray, int outSize)
	{
		float scale;
		int bin;			
		float[] out = new float[outSize];
		scale = 1f / (inArray.length - 1) * (outSize - 1);
		for (int i = 0; i < out.length; i++) out[i] = 1;
		for (int i = 0; i < inArray.length; i++)
		{					
			bin = (int)(i * scale + 0.5f);
			if (inArray[i] < out[bin]) out[bin] = inArray[i];
		}	
		return out;
	}
	
	public static float[] maxEnvelope(float[] inArray, int outSize)
	{		
		float scale;
		int bin;			
		float[] out = new float[outSize];
		scale = 1f / (inArray.length - 1) * (outSize - 1);
		for (int i = 0; i < out.length; i++) out[i] = -1;
		for (int i = 0; i < inArray.length; i++)
		{					
			bin = (int)(i * scale + 0.5f);
			if (inArray[i] > out[bin]) out[bin] = inArray[i];
		}	
		return out;
	}
	
	/**
	 * Nearest-lower copy. Width 0 gives an empty array, and an empty buffer is returned unchanged.
	 */
	public static float[] resampleLinear(float[] buffer, int width)
	{		
		if (buffer.length > 0)
		{	
			float[] out = new float[width];
			double scale = (double) buffer.length / width;
			for (int i = 0; i < width; i++)
			{
				int floorIndex = (int)(i * scale);				
				out[i] = buffer[floorIndex];	
			}			
			return out;
		}
		return buffer;
	}
}
