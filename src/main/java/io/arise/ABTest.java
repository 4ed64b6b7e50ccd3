package io.arise;

import android.content.Context;
import android.util.Log;

import com.flurry.android.FlurryAgent;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * This class allows you to retrieve the value for a variation and to record conversion events.
 */
public class ABTest {
	
	private static final String TAG = "ABTEST";
	private static Boolean hasSentVariationToListener = false;
	
	/**
	 * This method should never be called directly from your application.
	 */
	static synchronized void updateProjectData() {
		// The UUID is read before the request, so Arise.initialize must already have set the
		// context that Device reads preferences from.
		final String uuid = Device.requestUuid();
		
		Log.i(TAG, "Preparing to get the project data");
		
		RestClient.getProjectData(uuid, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(String response) {
				// The lock wraps the file write so that the signal fires only after the new data
				// is on disk.
				Arise.lock.lock();
				try {
					storeJson(response);
					Log.i(TAG, "Experiment data updated.");
					// Only one thread waiting on projectDataNotEmpty is woken per successful
					// response.
					Arise.projectDataNotEmpty.signal();
				} finally {
					Arise.lock.unlock();
				}
			}

			@Override
			public void onFailure(Throwable e, String response) {
				// On failure, the data already in the file is kept, and readers keep using it or
				// fall back to the default.
				Log.i(TAG, "Error while retrieving the experiment data:" + e.getMessage());
			}
		});
	}
	
	/**
	 * Returns the content of the specified variation tag (initially defined on the Arise console).
	 * If no data has been received yet or if the tagName is unknown, the defaultContent will be returned instead.
	 * This methods takes a listener as a parameter which will delivers the result asynchronously.
	 * 
	 * @param tagName		Name of the variation for which we want to retrieve the content
	 * 
	 * @param defaultContent the content returned in case that no data from Arise is currently available 
	 * 						or in case that the tagName is unknown. 
	 * 
	 * @param variationListener the listener in charge of receiving the result
	 */
	public static void getVariationWithListener(final String tagName, final String defaultContent, final VariationListener variationListener) {
        // The listener is called on this new thread, not on the caller's thread, so UI work inside
        // it must be posted back.
        Thread t = new Thread(new Runnable() {
            public synchronized void run() {
                try {
                	Arise.lock.lock();
                    try {
                        // The loop guards against spurious wakeups and against a signal sent
                        // before this thread began waiting.
                        while (Arise.getEventLog() ==  null) {
                        	// initialize wakes every waiting thread once eventLog is set.
                        	Arise.isEventLogNotNull.await();
                        }
                    } finally {
                    	Arise.lock.unlock();
                    }
                    
        			// When the file is missing or unreadable, retrieveJson returns an empty
        			// object, so a tag without data resolves to defaultContent.
        			JSONObject experiment = retrieveJson();
        			boolean hasNoValue = experiment.isNull(tagName);
        			
        			// This reads and parses the file a second time, separately from the read
        			// above.
        			if (retrieveJson().length() == 0 || hasNoValue) {
        				variationListener.onVariationAvailable(defaultContent);
        			} else {
        				// A tag value that is not an object, or a "value" that is missing or not a
        				// string, ends in a handler below that delivers defaultContent.
        				JSONObject tagObject = (JSONObject) experiment.get(tagName);
            			String experimentValue =  (String) tagObject.get("value");
           			
            			// This flag is set only when a value from the server was delivered, never
            			// for the default.
            			hasSentVariationToListener = true;
            			
            			variationListener.onVariationAvailable(experimentValue);
        			}
        			
        		} catch (JSONException e) {
        			e.printStackTrace();
        			variationListener.onVariationAvailable(defaultContent);
        		} catch (InterruptedException e) {
					Log.d(TAG, "Thread interupted");
				} catch (ClassCastException e) {
					Log.d(TAG, "The Arise SDK has probably been updated. The experiment data will soon be updated to match the new data format.");
					variationListener.onVariationAvailable(defaultContent);
				}
            }
        });  
        t.start();
	}
	
	/**
	 * Records the view of the variation tagged as tagName
	 */
	public static synchronized void recordView(String tagName) {
		recordEvent(tagName, RestClient.EventType.VIEW);
	}
	
	/**
	 * Records the conversion of the variation tagged as tagName
	 */
	public static synchronized void recordConversion(final String tagName) {
		recordEvent(tagName, RestClient.EventType.CONVERSION);
	}
	
	/**
	 * Stores the event in the event log (and sends it to Flurry if enabled), then sends the log to the server.
	 * The event is ignored if the experiment data has no value for tagName.
	 */
	private static synchronized void recordEvent(final String tagName, final RestClient.EventType eventType) {
		// Recording runs on its own thread, so this synchronized method returns before the event
		// is stored.
		Thread t = new Thread(new Runnable() {
            public synchronized void run() {
                try {
                	Arise.lock.lock();
                    try {
                        // This waits on the same condition as getVariationWithListener.
                        while (Arise.getEventLog() ==  null) {
                        	Arise.isEventLogNotNull.await();
                        }
                    } finally {
                    	Arise.lock.unlock();
                    }
                    
        			JSONObject experiment = retrieveJson();
        			boolean hasNoValue = experiment.isNull(tagName);
        			// Events for tags that are missing or null in the stored data are dropped and
        			// never stored.
        			if (!hasNoValue) {
        				Long timestamp = System.currentTimeMillis();

        				EventLog eventLog = Arise.getEventLog();
        				eventLog.addEvent(tagName, eventType, timestamp);
        				Log.i(TAG, "Event recorded");
        				
        				if (Arise.isFlurryEnabled()) {
        					// This rereads the experiment file, and the tag entry must hold
        					// "experiment" and "variation" strings.
        					sendEventFlurry(tagName, eventType);
        				}
        				
        				// This sends every stored event, not only the one just added.
        				eventLog.sendLog();
        			} else {
        				Log.d(TAG, "No experiment values for tag : " + tagName + ". Ignore the view or conversion event");
        			}
        		} catch (InterruptedException e) {
					
				}
            }
		});
		t.start();
	}
	
	/**
	 * Store the content of the variation experiment data in a file
	 */
	private static synchronized void storeJson(String jsonStr) {
		try {
			// The file name must match the one in retrieveJson, and writing replaces the previous
			// contents.
			Writer out = new BufferedWriter(new OutputStreamWriter(
					Arise.getContext().openFileOutput("experiment_2.7.json", Context.MODE_PRIVATE), "utf8"));
			try {
				out.write(jsonStr);
				Log.i(TAG, "Experiment data updated");
			} finally {
				// Close is called even if the write fails, so the file handle is released.
				out.close();
			}
			
		} catch (FileNotFoundException e) {
			Log.e(TAG, "Could not open the Arise experiment file for output:" + e.getMessage());
			e.printStackTrace();
		} catch (IOException e) {
			Log.e(TAG, "Could not write to the Arise experiment file:" + e.getMessage());
			e.printStackTrace();
		}
	}
	
	/**
	 * Retrieve the content of the experiment data and returns it as a JSONObject
	 */
	private static synchronized JSONObject retrieveJson() {
		try {
			Reader reader = new BufferedReader(
					new InputStreamReader(Arise.getContext().openFileInput("experiment_2.7.json"), "utf8"));
			// The file is read one character at a time into a buffer, then parsed as a whole.
			StringBuffer json = new StringBuffer("");
			int c;
			while ((c = reader.read()) != -1) {
				json.append((char) c);
			}
			reader.close();

			return new JSONObject(new JSONTokener(json.toString()));
		} catch (FileNotFoundException e) {
			// Every failure, including a missing file before the first download, gives an empty
			// object rather than null.
			return new JSONObject();
		} catch (JSONException e) {
			// This logs under the literal tag "TAG", not the class TAG constant.
			Log.w("TAG", e.getMessage());
			return new JSONObject();
		} catch (IOException e) {
			return new JSONObject();
		}
	}
	
	/**
	 * This accessor is not static, but it reads the static flag shared by all callers.
	 */
	Boolean hasSentVariationToListener() {
		return hasSentVariationToListener;
	}
	
	private static void sendEventFlurry(String tagName, RestClient.EventType eventType) {
		JSONObject experiment = retrieveJson();

		try {
			// A tag that is missing or not an object makes getJSONObject throw JSONException, which
			// is logged below and sends nothing.
			JSONObject tagObject = experiment.getJSONObject(tagName);
			
			String experimentName = tagObject.getString("experiment");
			String variationName = tagObject.getString("variation");
			
			Map<String, String> eventParams = new HashMap<String, String>();
			eventParams.put("Variation", variationName);
			
			// An event type other than VIEW or CONVERSION is sent with an empty Type.
			String eventTypeName = "";
			
			if (eventType == RestClient.EventType.VIEW) {
				eventTypeName = "View";
			} else if (eventType == RestClient.EventType.CONVERSION) {
				eventTypeName = "Conversion";
			}

			eventParams.put("Type", eventTypeName);
			// For example, experiment "Home" is logged as the Flurry event "Arise_Home".
			String eventName = "Arise_" + experimentName;
			 
			Log.d(TAG, "Event " + eventTypeName + " for experiment " + experimentName + " sent to Flurry.");
			FlurryAgent.logEvent(eventName, eventParams);
		
		} catch (JSONException e) {
			Log.e(TAG, "Could not parse experiment details for Flurry: " + e.getMessage());
			e.printStackTrace();
		}
	}
}
