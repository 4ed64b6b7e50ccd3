/*
 * Checks that a segment passed to initialize is stored for the device on the server, and that the
 * experiment for welcome_text is then delivered. It also checks that a segment containing a space
 * arrives unchanged.
 */
package io.arise;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Arise.initialize with a segment.
 */
public class SegmentTest extends ServiceTestBase {

	@Test
	public void storesTheSegmentAndDeliversItsExperiment() throws Exception {
		Arise.initialize(context, KEY, APP, "premium");
		String device = registeredDevice();

		assertEquals(server.variation(APP, "welcome_text", device)[1], awaitValue("welcome_text"));
		assertEquals("premium", server.segment(APP, device));
	}

	@Test
	public void aSegmentWithASpaceIsStored() throws Exception {
		Arise.initialize(context, KEY, APP, "premium users");
		final String device = registeredDevice();
		waitUntil("the segment stored", () -> "premium users".equals(server.segment(APP, device)));
	}
}
