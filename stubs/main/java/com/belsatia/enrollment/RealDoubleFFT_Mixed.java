package com.belsatia.enrollment;

import org.jtransforms.fft.DoubleFFT_1D;

/*
 * Stand-in for jfftpack's RealDoubleFFT_Mixed, which no package registry serves: only the two
 * members that RealDoubleFFT calls, handing the transform on to JTransforms.
 */
public class RealDoubleFFT_Mixed {
	private DoubleFFT_1D fft;

	/** Prepares a transform of length n; wtable is left to the caller, JTransforms keeps its own. */
	void rffti(int n, double[] wtable) {
		fft = new DoubleFFT_1D(n);
	}

	/**
	 * Forward real transform of r in place, in FFTPACK's order: r[0] the sum, then the real and
	 * imaginary part of each frequency k = 1 .. (n-1)/2, and for even n the real term of n/2 last.
	 */
	void rfftf(int n, double[] r, double[] wtable) {
		double[] full = new double[2 * n];
		System.arraycopy(r, 0, full, 0, n);
		fft.realForwardFull(full);
		r[0] = full[0];
		for (int k = 1; k <= (n - 1) / 2; k++) {
			r[2 * k - 1] = full[2 * k];
			r[2 * k] = full[2 * k + 1];
		}
		if (n % 2 == 0)
			r[n - 1] = full[n];
	}
}
