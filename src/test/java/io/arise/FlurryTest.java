/*
 * Checks that when Flurry is enabled before initialization, each recorded event is also passed to
 * FlurryAgent.logEvent. The shadow here queues the event name and parameters instead of running
 * the Flurry SDK. The test waits for registration and experiment data, records a conversion and
 * compares what was queued with the device's variation. It then stores numeric experiment data,
 * records a view, and checks both the Flurry event and the server's count.
 */
package io.arise;

import static org.junit.Assert.assertEquals;

import com.flurry.android.FlurryAgent;
import com.flurry.android.FlurryEventRecordStatus;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Arise.enableFlurry: recorded events also go to Flurry, seen through a shadow of FlurryAgent so
 * that the Flurry SDK never tries to reach its own servers.
 */
@Config(shadows = FlurryTest.ShadowFlurryAgent.class)
public class FlurryTest extends ServiceTestBase {

	@Implements(FlurryAgent.class)
	public static class ShadowFlurryAgent {
		/**
		 * Static and blocking because the SDK's background threads add to this queue while the
		 * test thread polls it.
		 */
		static final BlockingQueue<Object[]> events = new LinkedBlockingQueue<Object[]>();

		@Implementation
		protected static FlurryEventRecordStatus logEvent(String eventName, Map<String, String> parameters) {
			events.add(new Object[] {eventName, parameters});
			return FlurryEventRecordStatus.kFlurryEventRecorded;
		}
	}

	@Test
	public void recordedEventsAreLoggedToFlurry() throws Exception {
		// Flurry is enabled before initialize, which is the order this test relies on.
		Arise.enableFlurry();
		Arise.initialize(context, KEY, APP);
		String device = registeredDevice();
		awaitValue(TAG);

		ABTest.recordConversion(TAG);
		// poll gives null after TIMEOUT_MS, so a missing Flurry call fails as a
		// NullPointerException on event[0].
		Object[] event = ShadowFlurryAgent.events.poll(TIMEOUT_MS, TimeUnit.MILLISECONDS);
		Map<String, String> parameters = new HashMap<String, String>();
		parameters.put("Variation", server.variation(APP, TAG, device)[0]);
		parameters.put("Type", "Conversion");
		// The expected name is "Arise_" followed by the stored experiment name.
		assertEquals("Arise_Home", event[0]);
		assertEquals(parameters, event[1]);

		// The experiment and variation given as numbers.
		storeExperimentData("{\"button_color\": {\"experiment\": 7, \"variation\": 2, \"value\": \"red\"}}");
		ABTest.recordView(TAG);
		event = ShadowFlurryAgent.events.poll(TIMEOUT_MS, TimeUnit.MILLISECONDS);
		// The map is reused, so only Variation and Type are overwritten before the second
		// comparison.
		parameters.put("Variation", "2");
		parameters.put("Type", "View");
		// Experiment 7 and variation 2, stored as JSON numbers, are expected as the strings
		// "Arise_7" and "2".
		assertEquals("Arise_7", event[0]);
		assertEquals(parameters, event[1]);
		// The server counts the view under the variation it picks itself for the device, not under
		// the stored "2".
		final String variation = server.variation(APP, TAG, device)[0];
		waitUntil("the view counted", () -> server.count(APP, TAG, variation, "view") == 1);
	}
}
