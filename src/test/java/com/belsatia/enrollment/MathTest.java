/*
 * Checks RealDoubleFFT against a direct DFT for one even and one odd length, and its rejection of
 * a wrong length. Also checks MyUtils.CombineBinary's 42-byte header and payload order, and its
 * false result for a missing input.
 */
package com.belsatia.enrollment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.quavorio.utils.MyUtils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

/** The VU meter's transform and the binary that joins a search and a net file. */
@RunWith(RobolectricTestRunner.class)
public class MathTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** FFTPACK's order: the sum, then the real and imaginary part of each frequency, then n/2. */
	private static double[] direct(double[] x) {
		// Direct O(n²) sum. For n = 8, out[7] gets the real part at k = 4. For n = 9, k stops at 4
		// and fills out[7] and out[8] as real and imaginary parts.
		int n = x.length;
		double[] out = new double[n];
		for (int k = 0; k <= n / 2; k++) {
			double re = 0, im = 0;
			for (int j = 0; j < n; j++) {
				re += x[j] * Math.cos(2 * Math.PI * j * k / n);
				im -= x[j] * Math.sin(2 * Math.PI * j * k / n);
			}
			if (k == 0)
				out[0] = re;
			else if (2 * k == n)
				out[n - 1] = re;
			else {
				out[2 * k - 1] = re;
				out[2 * k] = im;
			}
		}
		return out;
	}

	@Test
	public void realTransformMatchesTheDirectSumForEvenAndOddLengths() {
		// 8 has a term at n/2 and 9 does not, so both output layouts are covered.
		for (int n : new int[] { 8, 9 }) {
			double[] x = new double[n];
			for (int j = 0; j < n; j++)
				x[j] = Math.sin(j * 1.3) + 0.25 * j - (j % 3);
			double[] expected = direct(x);
			// ft transforms in place, so x is compared after the call.
			new RealDoubleFFT(n).ft(x);
			assertArrayEquals(expected, x, 1e-9);
		}
	}

	@Test(expected = IllegalArgumentException.class)
	public void realTransformRejectsAnotherLength() {
		new RealDoubleFFT(8).ft(new double[9]);
	}

	@Test
	public void combineBinaryWritesHeaderWordsThenSearchThenNet() throws Exception {
		File search = tmp.newFile("search.bin"), net = tmp.newFile("net.bin"), out = new File(tmp.getRoot(), "out.bin");
		byte[] s = { 1, 2, 3 }, n = { 9, 8, 7, 6, 5 };
		Files.write(search.toPath(), s);
		Files.write(net.toPath(), n);
		// The net path comes first in the arguments, yet search's bytes come first in the output.
		MyUtils.CombineBinary(net.getPath(), search.getPath(), 70000, out.getPath());
		byte[] all = Files.readAllBytes(out.toPath());
		// The header is 42 bytes, that is 21 little-endian 16-bit words.
		assertEquals(42 + 3 + 5, all.length);
		// Words 2 and 4 are the search and net lengths, 3 and 5. 70000 keeps only its low 16 bits,
		// 4464.
		int[] words = { 2, 0x28, 3, 43, 5, 2, 0, 0, 0, 6, 250, 3, 70000 & 0xffff, 0, 0, 0, 0, 0, 0, 0xFFFF, 0x099C };
		for (int i = 0; i < words.length; i++)
			assertEquals("word " + i, words[i], (all[2 * i] & 0xff) | (all[2 * i + 1] & 0xff) << 8);
		assertArrayEquals(s, Arrays.copyOfRange(all, 42, 45));
		assertArrayEquals(n, Arrays.copyOfRange(all, 45, 50));

		// A missing net file makes CombineBinary return false.
		assertFalse(MyUtils.CombineBinary(new File(tmp.getRoot(), "none").getPath(), search.getPath(), 0, out.getPath()));
	}
}
