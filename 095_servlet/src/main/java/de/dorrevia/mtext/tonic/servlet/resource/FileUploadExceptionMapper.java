/*
 * Turns a failed file upload into an HTML error response with code UPLOAD_FAILED. A size-limit
 * failure gets a message localized to the user, showing the permitted and actual sizes, and the
 * subcode FILE_TOO_BIG. Other failures keep the exception's own message and the UNKNOWN subcode.
 */
package de.dorrevia.mtext.tonic.servlet.resource;

import de.dorrevia.mtext.api.server.MTextServer;
import de.dorrevia.mtext.tonic.resource.ErrorMessage;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.ext.ExceptionMapper;

import java.util.Locale;

import org.apache.commons.fileupload2.core.FileUploadException;
import org.apache.commons.fileupload2.core.FileUploadSizeException;

public class
FileUploadExceptionMapper extends AbstractExceptionMapper<FileUploadException> implements ExceptionMapper<FileUploadException>
{
    public
    FileUploadExceptionMapper(@Context HttpServletRequest httpRequest) {
        super(httpRequest);
    }

    @Override
    protected ErrorResponse
    buildErrorResponse(HttpServletRequest request, ErrorMessage.Code errorCode, FileUploadException exception) {
        // The server instance is read from a request attribute; when it is absent, the JVM default
        // locale is used.
        MTextServer mtext = (MTextServer)request.getAttribute("de.dorrevia.mtext.tonic.Instance");

        Locale locale = Locale.getDefault();
        if (mtext != null) locale = mtext.getPrincipalLocale();

        String message = exception.getLocalizedMessage();
        ErrorMessage.Subcode subcode = ErrorMessage.Subcode.UNKNOWN;

        if (exception instanceof FileUploadSizeException sle) {
            message = Messages.formatMessage("uploadFileSizeLimitExceeded", locale,
                                             sle.getPermitted(), sle.getActualSize());
            subcode = ErrorMessage.Subcode.FILE_TOO_BIG;
        }

        // The HTTP status is always OK, so clients have to read the failure from the error code
        // and subcode.
        return new ErrorResponse(MediaType.TEXT_HTML_TYPE, Response.Status.OK, ErrorMessage.Code.UPLOAD_FAILED, subcode,
                message);
    }
}
