package com.GarvaVex.BubblePopLibrary;

import org.jtransforms.fft.DoubleFFT_1D;

/**
 * Stand-in for the outside RealDoubleFFT class, which no package registry serves: a real forward
 * FFT of n samples, done in place by JTransforms. Only the members that the engine calls.
 */
public class RealDoubleFFT {

	private final DoubleFFT_1D fft;

	public RealDoubleFFT(int n) {
		fft = new DoubleFFT_1D(n);
	}

	/**
	 * Replaces x by its forward transform: the real and imaginary parts of the frequency bins in
	 * JTransforms' packed order.
	 */
	public void ft(double[] x) {
		fft.realForward(x);
	}
}
