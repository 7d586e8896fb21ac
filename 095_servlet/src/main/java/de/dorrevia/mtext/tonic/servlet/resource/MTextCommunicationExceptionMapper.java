/*
 * Maps an MTextCommunicationException to a 500 response with the INTERNAL_COMMUNICATION_ERROR code
 * and UNKNOWN subcode.
 */
package de.dorrevia.mtext.tonic.servlet.resource;

import de.dorrevia.mtext.api.MTextCommunicationException;
import de.dorrevia.mtext.tonic.resource.ErrorMessage;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.ext.ExceptionMapper;

public class MTextCommunicationExceptionMapper extends AbstractExceptionMapper<MTextCommunicationException> 
	   implements ExceptionMapper<MTextCommunicationException> {

	public MTextCommunicationExceptionMapper(@Context HttpServletRequest httpRequest) {
		super(httpRequest);
	}

	@Override
	protected ErrorResponse buildErrorResponse(HttpServletRequest request, ErrorMessage.Code errorCode, MTextCommunicationException exception) {
		// Status, code and subcode are fixed regardless of the errorCode argument; only the detail
		// text, built by buildDefaultDetailedMessage, depends on the exception.
		return new ErrorResponse(Response.Status.INTERNAL_SERVER_ERROR, ErrorMessage.Code.INTERNAL_COMMUNICATION_ERROR, ErrorMessage.Subcode.UNKNOWN, buildDefaultDetailedMessage(exception));
	}

}
