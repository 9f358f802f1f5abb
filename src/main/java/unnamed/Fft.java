package unnamed;

import org.jtransforms.fft.FloatFFT_1D;

/**
 * Real forward FFT of a fixed length, in place, leaving (re, im) pairs per bin.
 */
public class Fft {
	private final FloatFFT_1D fft;

	public Fft(int length) {
		fft = new FloatFFT_1D(length);
	}

	public void transform(float[] data) {
		fft.realForward(data);
	}
}
