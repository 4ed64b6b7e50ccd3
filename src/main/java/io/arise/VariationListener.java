package io.arise;

/**
 * Listener that is notified when a variation becomes available.
 */
public interface VariationListener {

	/**
	 * Called upon receiving the value for the requested variation tag.
	 * @param value		The value for the requested variation tag.
	 */
	public void onVariationAvailable(String value);
}
