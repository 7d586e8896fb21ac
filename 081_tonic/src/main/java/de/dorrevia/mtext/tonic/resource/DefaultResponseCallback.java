/*
 * RequestCallback that ignores every response. On a transport error it formats the exception with
 * Utils.formatExceptionText and writes the text through GWT.log.
 */
package de.dorrevia.mtext.tonic.resource;

import com.google.gwt.core.client.GWT;
import com.google.gwt.http.client.Request;
import com.google.gwt.http.client.RequestCallback;
import com.google.gwt.http.client.Response;

import de.dorrevia.mtext.tonic.utils.shared.Utils;

public class DefaultResponseCallback implements RequestCallback {

	/**
	 * GWT calls this for every HTTP status, so error statuses such as 404 or 500 are silently
	 * ignored here as well.
	 */
	@Override
	public void onResponseReceived(Request request, Response response) {
		// Ignore
	}

	@Override
	public void onError(Request request, Throwable throwable) {
		handleException(throwable);
	}

	/**
	 * 
	 * @return message for the exception
	 */
	protected String handleException(Throwable throwable) {
		// The formatted text is both logged and returned; onError drops the returned value.
		final StringBuilder message = new StringBuilder();
		Utils.formatExceptionText(message, throwable);
		final String finalMessage = message.toString();
		GWT.log(finalMessage);
		return finalMessage;
	}
}
