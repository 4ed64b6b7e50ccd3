/*
 * Builds request paths under the app name and sends them through one shared async HTTP client.
 * Each method returns at once, and the result reaches the caller's handler. Every request carries
 * the JSON content type header and the auth key header.
 */
package io.arise;

import android.net.Uri;
import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.io.UnsupportedEncodingException;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

class RestClient {
	enum EventType {VIEW, CONVERSION};
	
	private static final String TAG = "RESTCLIENT";
	private static final String BASE_URL = "https://api.beta.abtest-service.example/v2/apps/";
	
	private static AsyncHttpClient client = new AsyncHttpClient(); 
	
	static {
		client.addHeader("Content-Type", "application/json");
		// The static block runs once, on first use of the class, so the header takes the auth key
		// held at that moment; initialize must have set it before then.
		client.addHeader("User-Auth-Key", Arise.getAuthKey());
	}
 	
	static void registerDevice(String deviceId, AsyncHttpResponseHandler responseHandler) {
		// The app name and device id are added to the path without URL encoding.
		String url = Arise.getAppName() + "/devices/" + deviceId;
		client.put(Arise.getContext(), getAbsoluteUrl(url), null, null, null, responseHandler);
	}
	
	static void setSegment(String deviceId, String segmentName, AsyncHttpResponseHandler responseHandler) {
		// The segment name is URL-encoded, so "a b" becomes "a%20b".
		String url = Arise.getAppName() + "/devices/" + deviceId + "/segment/" + Uri.encode(segmentName);
		client.put(Arise.getContext(), getAbsoluteUrl(url), null, null, null, responseHandler);
	}
	
	static void getProjectData(String deviceId, AsyncHttpResponseHandler responseHandler) {
		String url = Arise.getAppName() + "/tags/details/device/" + deviceId;
		client.get(Arise.getContext(), getAbsoluteUrl(url), null, null, responseHandler);
	}
	
	static void postEvent(String deviceId, Long timeStamp, EventType eventType, String tagName, AsyncHttpResponseHandler responseHandler) {
		StringBuilder urlBuilder = new StringBuilder();
		urlBuilder.append(Arise.getAppName() + "/tags/");
		// The tag name is encoded, so "home/banner" becomes "home%2Fbanner" and stays a single
		// path segment.
		urlBuilder.append(Uri.encode(tagName));

		// Any other event type adds no suffix to the path.
		if (eventType == EventType.VIEW) {
			urlBuilder.append("/view");
		} else if (eventType == EventType.CONVERSION) {
			urlBuilder.append("/conversion");
		}
		
		JSONObject jsonObj = new JSONObject();
		try {
			jsonObj.put("device_id", deviceId);
			jsonObj.put("timestamp", timeStamp);

			StringEntity httpEntity = new StringEntity(jsonObj.toString(),"UTF-8");
			Header h = null;
			// The entity has no content type of its own, so the request relies on the client-wide
			// Content-Type header.
			httpEntity.setContentType(h);
			client.post(Arise.getContext(), getAbsoluteUrl(urlBuilder.toString()), httpEntity, null, responseHandler);
			
		} catch (JSONException e) {
			// In both failure cases no request is sent and the handler is never called, so
			// EventLog keeps the row.
			Log.e(TAG, "Error while creating the post view json object:" + e.getMessage());
		} catch (UnsupportedEncodingException e) {
			Log.e(TAG, "Could not encode the url to UTF-8" + e.getMessage());
		}
	}
	
	private static String getAbsoluteUrl(String relativeUrl) {
		// The system property "arise.baseUrl" overrides the base address; relative paths are
		// appended directly, so they start without a slash.
		return System.getProperty("arise.baseUrl", BASE_URL) + relativeUrl;
	}
}
