/*
 * Builds the error response for a JobExecutionException by passing it, the request's locale, its
 * reasons and the given error code to MTextExceptionMapper.analyzeMTextExceptions.
 */
package de.dorrevia.mtext.tonic.servlet.resource;

import de.dorrevia.mtext.api.JobExecutionException;
import de.dorrevia.mtext.tonic.resource.ErrorMessage;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.ext.ExceptionMapper;

public class JobExecutionExceptionMapper extends AbstractExceptionMapper<JobExecutionException> implements
			ExceptionMapper<JobExecutionException> {

	public JobExecutionExceptionMapper(@Context HttpServletRequest httpRequest) {
		super(httpRequest);
	}

	@Override
    protected ErrorResponse buildErrorResponse(HttpServletRequest request, ErrorMessage.Code errorCode, JobExecutionException exception) {
		return MTextExceptionMapper.analyzeMTextExceptions(exception, getRequestLocale(request), exception.getReasons(), errorCode);
    }

}
