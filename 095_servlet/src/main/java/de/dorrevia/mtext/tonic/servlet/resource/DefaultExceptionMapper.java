/*
 * Chooses the status, code, subcode and detail text for any exception that reaches this mapper.
 * Content Hub authorization failures get 401 with a fixed hint to re-authorize. Other Content Hub
 * errors and missing test cases get 500 with their own code and subcode. Everything else falls
 * back to 500 with the code the base class passes in.
 */
package de.dorrevia.mtext.tonic.servlet.resource;

import de.dorrevia.mtext.contenthubsupport.exceptions.ContentHubAuthException;
import de.dorrevia.mtext.contenthubsupport.exceptions.ContentHubException;
import de.dorrevia.mtext.tonic.resource.ErrorMessage;
import de.dorrevia.mtext.tonic.testcase.TestCaseNotFoundException;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.ext.ExceptionMapper;

/** Maps exceptions to error responses. */
public class DefaultExceptionMapper extends AbstractExceptionMapper<Exception>
    implements ExceptionMapper<Exception> {
  public DefaultExceptionMapper(@Context HttpServletRequest httpRequest) {
    super(httpRequest);
  }

  @Override
  protected ErrorResponse buildErrorResponse(
      HttpServletRequest request, ErrorMessage.Code errorCode, Exception exception) {
    // This check comes before the ContentHubException branch, so an exception that is both still
    // gets 401 and the re-authorize hint.
    if (exception instanceof ContentHubAuthException) {
      // authorization failure is reported as 401
      return new ErrorResponse(
          Response.Status.UNAUTHORIZED,
          ErrorMessage.Code.CONTENTHUB_ERROR,
          ErrorMessage.Subcode.CONTENTHUB_AUTH_FAILED,
          "Content Hub authorization failed, please return to Content Hub and re-authorize connection to your git provider");
    } else if (exception instanceof ContentHubException) {
      return new ErrorResponse(
          Response.Status.INTERNAL_SERVER_ERROR,
          ErrorMessage.Code.CONTENTHUB_ERROR,
          ErrorMessage.Subcode.UNKNOWN,
          buildDefaultDetailedMessage(exception));
    } else if (exception instanceof TestCaseNotFoundException) {
      // A missing test case still yields status 500; only the NOT_FOUND subcode marks it as not
      // found.
      return new ErrorResponse(
          Response.Status.INTERNAL_SERVER_ERROR,
          ErrorMessage.Code.DATA_BINDING_EXECUTION_FAILED,
          ErrorMessage.Subcode.NOT_FOUND,
          buildDefaultDetailedMessage(exception));
    }
    // default response for other unspecific exceptions
    return new ErrorResponse(
        Response.Status.INTERNAL_SERVER_ERROR,
        errorCode,
        ErrorMessage.Subcode.UNKNOWN,
        buildDefaultDetailedMessage(exception));
  }
}
