package io.arise;

import static org.junit.Assert.assertNotNull;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * Calls made at once after Arise.initialize, before the event log exists, must all go through.
 */
public class EarlyCallsTest extends ServiceTestBase {

	@Test
	public void everyWaitingCallIsWoken() throws Exception {
		// Experiment data stored in an earlier session, so the early view has a value to record.
		storeExperimentData("{\"button_color\": {\"experiment\": \"Home\", \"variation\": \"A\", \"value\": \"red\"}}");

		Arise.initialize(context, KEY, APP);
		final BlockingQueue<String> values = new LinkedBlockingQueue<String>();
		VariationListener listener = new VariationListener() {
			public void onVariationAvailable(String value) {
				values.add(value);
			}
		};
		// These calls come before the event log exists, and each must still go through.
		ABTest.getVariationWithListener(TAG, "blue", listener);
		// An unknown tag still wakes its listener, with its default.
		ABTest.getVariationWithListener("no_such_tag", "plain", listener);
		ABTest.getVariationWithListener(TAG, "blue", listener);
		ABTest.recordView(TAG);

		// Three listeners were registered, so three values must arrive; their order is not
		// checked.
		for (int i = 0; i < 3; i++) {
			assertNotNull("Listener " + i + " was not called", values.poll(TIMEOUT_MS, TimeUnit.MILLISECONDS));
		}
		final String variation = server.variation(APP, TAG, registeredDevice())[0];
		// No rows left shows the early view was sent and then removed from the log.
		waitUntil("the view to be counted and leave the log",
				() -> server.count(APP, TAG, variation, "view") == 1 && storedEvents() == 0);
	}
}
