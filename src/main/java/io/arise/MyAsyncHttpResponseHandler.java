/*
 * HTTP response handler that holds one Event, so its callbacks can reach that event.
 */
package io.arise;

import com.loopj.android.http.AsyncHttpResponseHandler;

public class MyAsyncHttpResponseHandler extends AsyncHttpResponseHandler {
	private Event event;
	
	public MyAsyncHttpResponseHandler(Event event) {
    	this.event = event;
    }
	
	public Event getEvent() {
		return event;
	}
}
