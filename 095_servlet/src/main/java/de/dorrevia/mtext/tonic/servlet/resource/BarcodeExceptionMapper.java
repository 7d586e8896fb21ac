/*
 * Turns a BarcodeException raised while serving a request into an error response, reusing the
 * image error message text built by ImageCacheExceptionMapper.
 */
package de.dorrevia.mtext.tonic.servlet.resource;

import de.dorrevia.mtext.editor.model.BarcodeException;
import de.dorrevia.mtext.tonic.resource.ErrorMessage;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.ext.ExceptionMapper;

public class BarcodeExceptionMapper extends AbstractExceptionMapper<BarcodeException> implements ExceptionMapper<BarcodeException>  {

	public BarcodeExceptionMapper(@Context HttpServletRequest httpRequest) {
		super(httpRequest);
	}	

	@Override
	protected ErrorResponse buildErrorResponse(HttpServletRequest request, ErrorMessage.Code errorCode, BarcodeException exception) {
		// The response is always status 500 with code ILLEGAL_ARGUMENT and subcode UNKNOWN; the
		// errorCode passed in is not used.
		return new ErrorResponse(Response.Status.INTERNAL_SERVER_ERROR, ErrorMessage.Code.ILLEGAL_ARGUMENT, 
				ErrorMessage.Subcode.UNKNOWN, 
				ImageCacheExceptionMapper.getImageErrorMessage(exception));
	}
}
