package io.arise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import android.content.Context;
import android.database.DatabaseUtils;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import server.AriseServer;

/**
 * Starts the A/B service stand-in on a free port for each test, points the SDK at it, and waits,
 * bounded in time, for the SDK's background threads.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServiceTestBase {
	static final String APP = "demo";
	static final String KEY = "demo-key";
	static final String TAG = "button_color";
	/**
	 * Bounds every wait on the SDK's background threads.
	 */
	static final long TIMEOUT_MS = 30000;

	AriseServer server;
	File dataFile;
	Context context;

	interface Condition {
		boolean holds() throws Exception;
	}

	@Before
	public void startService() throws IOException {
		// A copy per test, so tests that rewrite the data leave the shared file unchanged.
		dataFile = File.createTempFile("experiments", ".properties");
		Files.copy(Paths.get("stubs/server/experiments.properties"), dataFile.toPath(),
				StandardCopyOption.REPLACE_EXISTING);
		// Port 0 lets the system pick a free port; getPort reads the one chosen.
		server = new AriseServer(0, dataFile);
		// Points the SDK at this test's server; it must be set before Arise.initialize.
		System.setProperty("arise.baseUrl", "http://127.0.0.1:" + server.getPort() + "/v2/apps/");
		context = RuntimeEnvironment.getApplication();
	}

	@After
	public void stopService() {
		// stop(0) closes at once, without waiting for open exchanges.
		server.stop();
		dataFile.delete();
	}

	void waitUntil(String what, Condition condition) throws Exception {
		long end = System.currentTimeMillis() + TIMEOUT_MS;
		// Polls every 50 ms and fails once more than TIMEOUT_MS has passed.
		while (!condition.holds()) {
			if (System.currentTimeMillis() > end) {
				fail("Timed out waiting for " + what);
			}
			Thread.sleep(50);
		}
	}

	/**
	 * Asks the SDK for the tag's variation and returns what its listener is given.
	 */
	String variation(String tagName, String defaultContent) throws InterruptedException {
		final BlockingQueue<String> values = new LinkedBlockingQueue<String>();
		ABTest.getVariationWithListener(tagName, defaultContent, new VariationListener() {
			public void onVariationAvailable(String value) {
				values.add(value);
			}
		});
		// Null if the listener was not called within TIMEOUT_MS.
		String value = values.poll(TIMEOUT_MS, TimeUnit.MILLISECONDS);
		assertNotNull("The listener was not called for " + tagName, value);
		return value;
	}

	/**
	 * Waits until the stand-in has the device registered, and returns its id.
	 */
	String registeredDevice() throws Exception {
		// Only one device may register per test; a second id fails the assertion.
		waitUntil("the device's registration", () -> !server.devices(APP).isEmpty());
		Set<String> devices = server.devices(APP);
		assertEquals(1, devices.size());
		return devices.iterator().next();
	}

	/**
	 * Waits until the device's experiment data has reached the SDK, and returns the tag's value.
	 */
	String awaitValue(final String tagName) throws Exception {
		// Relies on the tag's value differing from "default", which is given until the data
		// arrives.
		waitUntil("the experiment data of " + tagName, () -> !variation(tagName, "default").equals("default"));
		return variation(tagName, "default");
	}

	/**
	 * Writes experiment data to the SDK's file, as an earlier download would have left it.
	 */
	void storeExperimentData(String json) throws IOException {
		// The name must match the file the SDK reads its experiment data from.
		OutputStream out = context.openFileOutput("experiment_2.7.json", Context.MODE_PRIVATE);
		out.write(json.getBytes(StandardCharsets.UTF_8));
		out.close();
	}

	long storedEvents() {
		// Rows still in the event log, i.e. events the server has not yet accepted.
		return DatabaseUtils.queryNumEntries(MySQLiteHelper.getInstance(context).getReadableDatabase(),
				MySQLiteHelper.TABLE_EVENTLOG);
	}

	int logged(String text) {
		int count = 0;
		// Searches all logs of the test so far, so one message can be matched by later checks too.
		for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
			if (item.msg.contains(text)) {
				count++;
			}
		}
		return count;
	}
}
