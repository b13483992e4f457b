/*
 * Helpers for 16.16 fixed-point ints: toFixed(3) is 196608, and multiply and divide widen to long
 * so the 16-bit shift keeps intermediate bits.
 */
package unnamed;

public final class FixedPoint {
	public final static int toFixed(final int n) {
		return n << 16;
	}

	public final static int toInt(final int fp) {
		return fp >> 16;
	}

	public final static int multiply(final int a, final int b) {
		return (int) (((long) a * (long) b) >> 16);
	}

	public static final int divide(final int a, final int b) {
		return (int) ((((long) a) << 16) / b);
	}

	/**
	 * Newton iteration from (input + 1.0) / 2, stopping once the guess repeats or after 20 steps.
	 */
	public static final int sqrt(final int input) {
		if (input == 0) {
			return 0;
		}

		int guess = (input + FixedPoint.toFixed(1)) >> 1;
		int last = 0;
		int count = 20;

		while (last != guess && count != 0) {
			last = guess;
			guess = (guess + FixedPoint.divide(input, guess)) >> 1;
			count--;
		}

		return guess;
	}
}
