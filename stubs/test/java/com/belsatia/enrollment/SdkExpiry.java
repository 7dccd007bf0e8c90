package com.belsatia.enrollment;

/*
 * Test-scope part of the speech SDK's stand-in (stubs/udtsid3.c), on the test class path only:
 * a test's own call is the one thing that moves the SDK's expiry, which has otherwise passed.
 */
public final class SdkExpiry {
	static {
		System.loadLibrary("udtsid3");
	}

	/** The SDK expires that many seconds from now. */
	public static native void setExpiresIn(long seconds);
}
