/*
 * Handles CustomActionExecutionException by always answering HTTP 500 with the error code supplied
 * by the base class, an UNKNOWN subcode and the exception's localized message as the detail.
 */
package de.dorrevia.mtext.tonic.servlet.resource;

import de.dorrevia.mtext.tonic.api.provisioning.CustomActionExecutionException;
import de.dorrevia.mtext.tonic.resource.ErrorMessage;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.ext.ExceptionMapper;

public class CustomActionExecutionExceptionMapper extends AbstractExceptionMapper<CustomActionExecutionException> implements ExceptionMapper<CustomActionExecutionException>
{
  public CustomActionExecutionExceptionMapper(@Context HttpServletRequest httpRequest)
  {
    super(httpRequest);
  }

  @Override
  protected ErrorResponse buildErrorResponse(
      HttpServletRequest request, ErrorMessage.Code errorCode, CustomActionExecutionException exception)
  {
    // The exception's own localized message is the detail text here, not a message built by the
    // base class.
    return new ErrorResponse(
        Response.Status.INTERNAL_SERVER_ERROR,
        errorCode,
        ErrorMessage.Subcode.UNKNOWN,
        exception.getLocalizedMessage());
  }
}
