package io.arise;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * ABTest.recordView and recordConversion when the service accepts the events.
 */
public class RecordEventTest extends ServiceTestBase {

	@Test
	public void eventsAreCountedOnceAndLeaveTheLog() throws Exception {
		Arise.initialize(context, KEY, APP);
		String device = registeredDevice();
		awaitValue(TAG);
		final String variation = server.variation(APP, TAG, device)[0];

		ABTest.recordView(TAG);
		ABTest.recordConversion(TAG);
		waitUntil("both events counted and the log emptied", () -> server.count(APP, TAG, variation, "view") == 1
				&& server.count(APP, TAG, variation, "conversion") == 1 && storedEvents() == 0);

		ABTest.recordView("no_such_tag");
		waitUntil("the event to be ignored", () -> logged("No experiment values for tag : no_such_tag") > 0);
		assertEquals(2, logged("Event recorded"));
		assertEquals(0, storedEvents());
		assertEquals(1, server.count(APP, TAG, variation, "view"));
	}
}
