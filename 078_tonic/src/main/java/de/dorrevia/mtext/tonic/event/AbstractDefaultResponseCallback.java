/*
 * Turns failed HTTP responses into dialogs for subclasses of DefaultResponseCallback.
 * showErrorDialog chooses by status and content type: a 401 leads to the login flow unless its XML
 * body reports a failed Contenthub login, an application/xml body is parsed into an ErrorMessage
 * and shown, and anything else becomes a RequestException in the generic error dialog. Error
 * reports go through sendErrorInfo, which subclasses supply.
 */
package de.dorrevia.mtext.tonic.event;

import com.google.gwt.http.client.Request;
import com.google.gwt.http.client.RequestException;
import com.google.gwt.http.client.Response;

import de.dorrevia.mtext.tonic.client.ClientContext;
import de.dorrevia.mtext.tonic.client.LoadingPanel;
import de.dorrevia.mtext.tonic.module.ActionCode;
import de.dorrevia.mtext.tonic.module.DialogCode;
import de.dorrevia.mtext.tonic.navigation.DocumentDataContainer;
import de.dorrevia.mtext.tonic.navigation.FlowControl;
import de.dorrevia.mtext.tonic.resource.DOMReader;
import de.dorrevia.mtext.tonic.resource.DefaultResponseCallback;
import de.dorrevia.mtext.tonic.resource.ErrorMessage;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.ui.common.DialogUI;

public abstract class AbstractDefaultResponseCallback extends DefaultResponseCallback {

	protected void onUnathorized() {
		if (LoadingPanel.isVisible()) {
			LoadingPanel.hideLoadingPanel();
		}
		// Keine Anmeldung bei SSO!
		if (!ClientContext.get().isUsingSSO()) {
			FlowControl.get().showDialog(DialogCode.LOGIN);
		}
	}

	protected void showErrorDialog(ActionCode actionCode, Request request, Response response) {
		if (response.getStatusCode() == Response.SC_UNAUTHORIZED) {
			if (isXmlContentType(response)) {
				try {
					ErrorMessage error = new DOMReader().read(response.getText(), ErrorMessage.class, null);
					// Contenthub Anmeldung schlug fehl
					if (error.getCode() == ErrorMessage.Code.CONTENTHUB_ERROR && error.getSubcode() == ErrorMessage.Subcode.CONTENTHUB_AUTH_FAILED) {
						FlowControl.get().showDialog(DialogCode.CONTENTHUB_AUTH_ERROR);
						return;
					}
				} catch (SerializationException e) {
					// A body that cannot be parsed is ignored, so control falls through to the
					// ordinary unauthorized handling.
					;
				}
			}
			// Reached for every 401 except a parsed Contenthub auth failure, including non-XML and
			// unparseable bodies.
			onUnathorized();
		} else if (isXmlContentType(response)) {
			showXMLErrorDialog(response);
		} else {
			// Example: a 503 with status text "Service Unavailable" gives the message "503:
			// Service Unavailable".
			Exception e = new RequestException(response.getStatusCode() + ": " + response.getStatusText());
			onError(request, e);
			sendErrorInfo(e, true);
			FlowControl.get().showDialog(DialogCode.ERROR, new DialogUI.ErrorDialogParameter(e));
		}
	}

	/**
	 * Only the media type before the first semicolon is compared, exactly; "application/xml;
	 * charset=UTF-8" matches, while "text/xml" or a missing header does not.
	 */
	public static boolean isXmlContentType(Response response) {
		String contentType = response.getHeader("Content-Type");
		if (contentType == null) {
			return false;
		} else {
			int offset = contentType.indexOf(';');
			if (offset != -1) {
				contentType = contentType.substring(0, offset);
			}
			return "application/xml".equals(contentType);
		}
	}

	protected void showXMLErrorDialog(Response response) {
		try {
			ErrorMessage error = new DOMReader().read(response.getText(), ErrorMessage.class, null);
			FlowControl.get().showDialog(DialogCode.ERROR, new DialogUI.ErrorDialogParameter(error.getMessage(), error.getDetails()));
			Exception e = new RequestException(error.getMessage());
			sendErrorInfo(e, true);
		} catch (SerializationException e) {
			// If the body is not a readable ErrorMessage, the raw body text is shown with the
			// parse exception.
			FlowControl.get().showDialog(DialogCode.ERROR, new DialogUI.ErrorDialogParameter(response.getText(), e));
			sendErrorInfo(e, true);
		}
	}

	protected DocumentDataContainer readResponseHeaders(Response response) {
		DocumentDataContainer documentContainer = new DocumentDataContainer(null, false, false);
		documentContainer.loadInitProperties(response);
		return documentContainer;
	}

	protected abstract void sendErrorInfo(Throwable e, boolean showException);

	/**
	 * Returns null instead of throwing when the body cannot be parsed.
	 */
	protected static ErrorMessage getErrorMessage(Response response) {
		try {
			return new DOMReader().read(response.getText(), ErrorMessage.class, null);
		} catch (SerializationException e) {
			return null;
		}
	}
}
