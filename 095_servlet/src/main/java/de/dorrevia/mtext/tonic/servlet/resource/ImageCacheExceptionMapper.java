/*
 * Turns an ImageCacheException into a 500 response carrying the ILLEGAL_ARGUMENT code, whatever
 * error code is passed in. The message comes from the first BarcodeException found in the cause
 * chain, or else from the exception itself.
 */
package de.dorrevia.mtext.tonic.servlet.resource;

import de.dorrevia.mtext.editor.model.BarcodeException;
import de.dorrevia.mtext.tonic.resource.ErrorMessage;
import de.dorrevia.mtext.tonic.resource.ImageCacheException;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.ext.ExceptionMapper;

public class ImageCacheExceptionMapper extends AbstractExceptionMapper<ImageCacheException> 
	implements ExceptionMapper<ImageCacheException> {
	
	public ImageCacheExceptionMapper(@Context HttpServletRequest httpRequest) {
		super(httpRequest);
	}

	@Override
	protected ErrorResponse buildErrorResponse(HttpServletRequest request, ErrorMessage.Code errorCode, ImageCacheException exception) {
		return new ErrorResponse(Response.Status.INTERNAL_SERVER_ERROR, ErrorMessage.Code.ILLEGAL_ARGUMENT, ErrorMessage.Subcode.UNKNOWN, getImageErrorMessage(exception));
	}

	static String getImageErrorMessage(Exception exception) {
		String exceptionMessage = exception.getMessage();
		
		Throwable cause = exception.getCause();
		
		// E.g. a message A wrapping an IOException that wraps a BarcodeException with message B
		// yields B; with no BarcodeException in the chain the result is A, which may be null.
		while (cause != null) {
			if (cause instanceof BarcodeException) {
				exceptionMessage = cause.getMessage();
				break;
			}
			cause = cause.getCause();
		}
		
		return exceptionMessage;
	}

}
