package io.arise;

import android.content.Context;
import android.util.Log;

import com.loopj.android.http.AsyncHttpResponseHandler;

import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Entry point of the SDK. It holds static configuration and the lock and conditions that the
 * background threads share.
 */
public class Arise {

	private static final String VERSION = "2.8";
	private static final String TAG = "ARISE";
	
	private static String authKey;
	private static String appName;
	private static String segment;
	private static Context context;
	private static EventLog eventLog;
	private static Boolean flurryEnabled = false;
	
	/**
	 * All SDK threads share one lock. projectDataNotEmpty is signalled after new project data is
	 * stored, and isEventLogNotNull once eventLog has been created.
	 */
	static final Lock lock = new ReentrantLock();
	static final Condition projectDataNotEmpty = lock.newCondition();
	static final Condition isEventLogNotNull = lock.newCondition();
	
	/**
	 *  Returns the version of the Android SDK
	 *  @return Version of the Android SDK
	 */
	public static String getVersion() {
		return VERSION;
	}
	
	/**
	 * Initializes the Arise SDK with the user API key and the application name. This method also registers the device.
	 * If the application uses segmentation and if the segment value can already be evaluated then use the equivalent method in which the segment parameter
	 * has been added.
	 * If Flurry is used in the application and if ABTest is used before Flurry is initialized then once Flurry is ready
	 * call enableFlurry before initializing Arise (otherwise event using the calls 'record view' or 'record conversion' will never be sent to Flurry) 
	 * 
	 * 
	 * The context could not be null!!!
	 * 
	 * @param context	The current context.
	 * @param authKey	The user API key
	 * @param appName 	The application name
	 */
	public static void initialize(Context context, String authKey, String appName) {
		// The key and name are stored before the null check, so they stay set even when the call
		// throws.
		Arise.authKey = authKey;
		Arise.appName = appName;
		
		if (context == null) {
			throw new NullPointerException("The context could not be null");
		}
		
		// The context must be set before the thread starts, because Device and EventLog read it.
		Arise.context = context;

		Thread t = new Thread(new Runnable() {
            public synchronized void run() {
            
				// This runs first so the UUID exists before registration or data fetching uses it.
				Device.requestUuid();
	
				Arise.lock.lock();
				try {
					//Init the event log
					eventLog = new EventLog();
					// Every thread waiting for the event log is woken, and threads that check later
					// see eventLog as non-null and do not wait.
					isEventLogNotNull.signalAll();
				} finally {
					lock.unlock();
				}
				
				// The registered flag is persisted, so a device registered in an earlier session
				// goes straight to fetching data.
				if (!Device.isRegistered()) {
					registerDevice();
				} else {
					ABTest.updateProjectData();
				}
				
			}
        });  
        t.start();
	}
	
	/**
	 * Initializes the Arise SDK with the user API key and the application name. This method also registers the device.
	 * If Flurry is used in the application and if ABTest is used before Flurry is initialized then once Flurry is ready
	 * call enableFlurry before initializing Arise (otherwise event using the calls 'record view' or 'record conversion' will never be sent to Flurry) 
	 * 
	 * The context could not be null!!!
	 * 
	 * @param context	The current context.
	 * @param authKey	The user API key
	 * @param appName 	The application name
	 * @param segment	The segment value the device belongs to
	 */
	public static void initialize(Context context, String authKey, String appName, String segment) {
		// Same as the other initialize, but it also stores the segment, which registerDevice reads
		// after success.
		Arise.authKey = authKey;
		Arise.appName = appName;
		Arise.segment = segment;
		
		if (context == null) {
			throw new NullPointerException("The context could not be null");
		}
		
		Arise.context = context;
		
		Thread t = new Thread(new Runnable() {
            public synchronized void run() {
            
				Device.requestUuid();
	
				Arise.lock.lock();
				try {
					//Init the event log
					eventLog = new EventLog();
					isEventLogNotNull.signalAll();
				} finally {
					lock.unlock();
				}
				
				if (!Device.isRegistered()) {
					registerDevice();
				} else {
					ABTest.updateProjectData();
				}
				
			}
        });  
        t.start();
	}
	
	
	/**
	 * This methods verify that the Flurry SDK is present and enable the sending of Arise events to Flurry.
	 */
	public static void enableFlurry() {
		try {
			// The Flurry flag is set only if the class can be loaded, so calls to FlurryAgent are
			// never reached without it.
			Class.forName("com.flurry.android.FlurryAgent");
			flurryEnabled = true;
		} catch (ClassNotFoundException exception) {
			//Flurry has not been found
			Log.e(TAG, "Arise cannot find Flurry. We do not enable it.");
		}
	}
	
	/**
	 * Register the current device on the Arise platform
	 */
	private static void registerDevice() {
		final String uuid = Device.requestUuid();
		
		Log.i(TAG, "Preparing to register the device");
		RestClient.registerDevice(uuid, new AsyncHttpResponseHandler() {
			@Override
	        public void onSuccess(String response) {
	        	Log.i(TAG, "Device successfully registered");
	        	// The segment is read when the response arrives, not when the request is made.
	        	String segmentName = segment;
	        	//if a segment has been set, register on the server the segment value of the device (otherwise get the project details)
	        	if (segmentName != null && !segmentName.isEmpty()) {
	        		Arise.updateDeviceSegment(uuid, segmentName);
	        	} else {
	        		ABTest.updateProjectData();
	        	}
	        	
	        	// The device is marked registered after the segment or data request has been
	        	// started, not after it finishes.
	        	Device.setRegistered(true);
	        }

	        @Override
	        public void onFailure(Throwable e, String response) {
	        	// On failure, the device stays unregistered, so registration is tried again on the
	        	// next initialize.
	        	Log.i(TAG, "Device not successfully registered:" + e.getMessage());
	        	Log.i(TAG, "Device response: " + response);
	        }
	    });
	}
	
	private static void updateDeviceSegment(final String uuid, final String segment) {
		RestClient.setSegment(uuid, segment, new AsyncHttpResponseHandler() {

	        @Override
	        public void onSuccess(String response) {
	        	Log.i(TAG, "Segment '" + segment + "' from device [" + uuid + "] recorded on the server.");
	        	// Project data is fetched only after the server has accepted the segment, so the
	        	// data reflects that segment.
	        	ABTest.updateProjectData();
	        }

	        @Override
	        public void onFailure(Throwable e, String response) {
	        	Log.i(TAG, "Failed to record the segment value of the device on the server.");
	        }
	    });
	}
	
	static Context getContext() {
		return context;
	}
	
	static EventLog getEventLog() {
		return eventLog;
	}
	
	static boolean isInitialized() {
		// The SDK counts as initialized only when the context is set, the UUID is cached and the
		// event log exists.
		if (context == null || !Device.isInitialized() || getEventLog() == null) {
			return false;
		} else {
			return true;
		}
	}
	
	static String getAuthKey() {
		return authKey;
	}
	
	static String getAppName() {
		return appName;
	}
	
	static Boolean isFlurryEnabled() {
		return flurryEnabled;
	}
	
}
