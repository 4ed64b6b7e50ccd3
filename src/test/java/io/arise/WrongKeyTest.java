package io.arise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * A key that the service refuses (in a JVM of its own: RestClient keeps the first key it reads).
 */
public class WrongKeyTest extends ServiceTestBase {

	@Test
	public void theDeviceStaysUnregistered() throws Exception {
		Arise.initialize(context, "wrong-key", APP);
		// The server answers 401, so the device is never stored.
		waitUntil("the refused registration", () -> logged("Device not successfully registered") > 0);

		assertTrue(server.devices(APP).isEmpty());
		// No experiment data arrives, so the tag falls back to its default.
		assertEquals("default", variation(TAG, "default"));
	}
}
