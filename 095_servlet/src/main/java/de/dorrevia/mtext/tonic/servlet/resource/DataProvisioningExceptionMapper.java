/*
 * Handles DataProvisioningException by always answering HTTP 500 with the caller's error code, an
 * UNKNOWN subcode and the exception's localized message as the detail.
 */
package de.dorrevia.mtext.tonic.servlet.resource;

import de.dorrevia.mtext.tonic.api.provisioning.DataProvisioningException;
import de.dorrevia.mtext.tonic.resource.ErrorMessage;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.ext.ExceptionMapper;

public class DataProvisioningExceptionMapper extends AbstractExceptionMapper<DataProvisioningException> implements ExceptionMapper<DataProvisioningException>
{
  public DataProvisioningExceptionMapper(@Context HttpServletRequest httpRequest)
  {
    super(httpRequest);
  }

  @Override
  protected ErrorResponse buildErrorResponse(
      HttpServletRequest request, ErrorMessage.Code errorCode, DataProvisioningException exception)
  {
    // Every provisioning failure is a server error; no case yields a different status or subcode.
    return new ErrorResponse(
        Response.Status.INTERNAL_SERVER_ERROR,
        errorCode,
        ErrorMessage.Subcode.UNKNOWN,
        exception.getLocalizedMessage());
  }
}
