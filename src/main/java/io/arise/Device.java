package io.arise;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import java.util.UUID;

/**
 * Keeps the device UUID and the registration flag in private shared preferences that last between
 * sessions.
 */
class Device {
	private static final String PREFERENCE_FILE_KEY = "io.arise.PREFERENCE_FILE_KEY";
	private static final String UUID_PREF_KEY = "UUID";
	private static final String REGISTERED_PREF_KEY = "REGISTERED";
	
	
	private static String uuid;
	private static boolean registered = false;
	
	static boolean isRegistered() {
		// The flag is always read again from preferences rather than taken from the cached field.
		registered = readRegistered();
		return registered;
	}
	
	static void setRegistered(boolean isRegistered) {
		registered = isRegistered;
		writeRegistered(isRegistered);
	}

	/**
	 * Returns the UUID associated with the device.
	 * 
	 * Multiple calls to this method will return a consistent result for a given device on a single installation.
	 * A new value may be generated if the application is uninstalled and installed again. UUID is cached in the first call.
	 * 
	 * @return the device's UUID.
	 */
	public static String requestUuid()
	{
		// The UUID is cached after the first call. An empty stored value means none exists yet, so
		// a new one is generated and saved.
		if (uuid == null) {
			uuid = readUuid();
			
			if (uuid.equalsIgnoreCase("")) {
				//generate a new uuid
				uuid = generateUuid();
				
				//store it in the preferences
				writeUuid(uuid);
			}
		}
		
		return uuid;
	}
	
	private static String readUuid() {
		SharedPreferences sharedPref = Arise.getContext().getSharedPreferences(PREFERENCE_FILE_KEY, Context.MODE_PRIVATE);
		return sharedPref.getString(UUID_PREF_KEY, "");
	}
	
	private static void writeRegistered(boolean registered) {
		SharedPreferences sharedPref = Arise.getContext().getSharedPreferences(PREFERENCE_FILE_KEY, Context.MODE_PRIVATE);
		Editor editor = sharedPref.edit();
		editor.putBoolean(REGISTERED_PREF_KEY, registered);
		// commit writes to disk synchronously, so the value survives a process kill right
		// afterwards.
		editor.commit();
	}
	
	private static boolean readRegistered() {
		SharedPreferences sharedPref = Arise.getContext().getSharedPreferences(PREFERENCE_FILE_KEY, Context.MODE_PRIVATE);
		return sharedPref.getBoolean(REGISTERED_PREF_KEY, false);
	}
	
	private static void writeUuid(String uuid) {
		SharedPreferences sharedPref = Arise.getContext().getSharedPreferences(PREFERENCE_FILE_KEY, Context.MODE_PRIVATE);
		Editor editor = sharedPref.edit();
		editor.putString(UUID_PREF_KEY, uuid);
		editor.commit();
	}
	
	private static String generateUuid() {
		  return UUID.randomUUID().toString();
	}

	/**
	 * This is true only after requestUuid has run at least once in this process.
	 */
	static boolean isInitialized() {
		if (uuid == null) {
			return false;
		} else {
			return true;
		}
	}
	
}
