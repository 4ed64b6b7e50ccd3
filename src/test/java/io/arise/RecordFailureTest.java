/*
 * Checks that an event the server refuses with 403 is removed from the event log, while an event
 * whose post cannot connect stays there for a later retry.
 */
package io.arise;

import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

/**
 * Events that the service refuses for good (403) or that cannot reach it.
 */
public class RecordFailureTest extends ServiceTestBase {

	@Test
	public void archivedExperimentDropsTheEventAndAnUnreachableServiceKeepsIt() throws Exception {
		Arise.initialize(context, KEY, APP);
		awaitValue(TAG);

		String data = new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8);
		// Once the experiment is no longer "running", the server answers events for this tag with
		// 403.
		Files.write(dataFile.toPath(), data.replace("Home,running", "Home,archived").getBytes(StandardCharsets.UTF_8));
		ABTest.recordView(TAG);
		waitUntil("the refused event", () -> logged("This experiment is not active") > 0);
		waitUntil("the refused event's row to go", () -> storedEvents() == 0);

		// With the server stopped, the conversion's post fails, so its row is the one left in the
		// log.
		server.stop();
		ABTest.recordConversion(TAG);
		waitUntil("the failed post", () -> logged("Will retry later") > 0);
		assertEquals(1, storedEvents());
	}
}
