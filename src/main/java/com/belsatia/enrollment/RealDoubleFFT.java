package com.belsatia.enrollment;

/*
 * This class wraps the RealDoubleFFT_Mixed.
 */
public class RealDoubleFFT extends RealDoubleFFT_Mixed {

	/**
	 * Set to n. ft does not scale its output by it.
	 */
	public double norm_factor;
	private double[] wavetable;
	private int ndim;

	/*
	 * @param n - length of the data array passed to ft.
	 */
	public RealDoubleFFT(int n) {
		this.ndim = n;
		this.norm_factor = n;
		if (this.wavetable == null
				|| this.wavetable.length != this.ndim * 2 + 15) {
			// rffti needs 2n+15 slots, so n = 256 gives 527.
			this.wavetable = new double[this.ndim * 2 + 15];
		}
		rffti(this.ndim, this.wavetable);
	}

	/*
	 * Runs the forward transform on data. The length of data must equal n.
	 */
	public void ft(double[] data) {
		// Any length other than n is rejected before rfftf runs.
		if (data.length != this.ndim) {
			throw new IllegalArgumentException(
					"The length of data can not match that of the wavetable");
		}

		rfftf(this.ndim, data, this.wavetable);
	}

}
