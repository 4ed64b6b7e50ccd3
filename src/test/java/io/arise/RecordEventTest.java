/*
 * Checks that a view and a conversion are each counted once by the server and then removed from
 * the event log. It also checks that an unknown tag is only logged and that a tag containing a
 * space is still counted.
 */
package io.arise;

import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;

import org.junit.Test;

/**
 * ABTest.recordView and recordConversion when the service accepts the events.
 */
public class RecordEventTest extends ServiceTestBase {

	@Test
	public void eventsAreCountedOnceAndLeaveTheLog() throws Exception {
		// Appends a running experiment for the tag "sign up". The backslash escapes the space in
		// the properties key, and "*" lets the experiment apply to any segment.
		Files.write(dataFile.toPath(), "demo.tag.sign\\ up=Signup,running,*,A:Join,B:Start\n"
				.getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
		Arise.initialize(context, KEY, APP);
		String device = registeredDevice();
		awaitValue(TAG);
		final String variation = server.variation(APP, TAG, device)[0];

		ABTest.recordView(TAG);
		ABTest.recordConversion(TAG);
		waitUntil("both events counted and the log emptied", () -> server.count(APP, TAG, variation, "view") == 1
				&& server.count(APP, TAG, variation, "conversion") == 1 && storedEvents() == 0);

		// An unknown tag adds no row to the event log and leaves the earlier view count at 1.
		ABTest.recordView("no_such_tag");
		waitUntil("the event to be ignored", () -> logged("No experiment values for tag : no_such_tag") > 0);
		// Two messages, one for each accepted event; the unknown tag adds none.
		assertEquals(2, logged("Event recorded"));
		assertEquals(0, storedEvents());
		assertEquals(1, server.count(APP, TAG, variation, "view"));

		// A tag name with a space is sent encoded.
		ABTest.recordView("sign up");
		final String signUpVariation = server.variation(APP, "sign up", device)[0];
		waitUntil("the view of \"sign up\" counted", () -> server.count(APP, "sign up", signUpVariation, "view") == 1);
	}
}
