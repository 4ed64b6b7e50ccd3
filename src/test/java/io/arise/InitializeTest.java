/*
 * Checks that initialize without a segment registers one device and delivers its variation value.
 * It also checks that the device's segment is stored as empty, that an unknown tag gives back the
 * default, and that a null context throws NullPointerException.
 */
package io.arise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

/**
 * Arise.initialize without a segment, then ABTest.getVariationWithListener.
 */
public class InitializeTest extends ServiceTestBase {

	@Test
	public void registersTheDeviceAndDeliversItsVariations() throws Exception {
		Arise.initialize(context, KEY, APP);
		String device = registeredDevice();

		assertEquals(server.variation(APP, TAG, device)[1], awaitValue(TAG));
		assertEquals("", server.segment(APP, device));
		// An unknown tag still calls the listener, with the default content.
		assertEquals("plain", variation("no_such_tag", "plain"));
	}

	@Test
	public void aNullContextThrows() {
		assertThrows(NullPointerException.class, () -> Arise.initialize(null, KEY, APP));
	}

	@Test
	public void versionIsTheSdksVersion() {
		assertEquals("2.8", Arise.getVersion());
	}
}
