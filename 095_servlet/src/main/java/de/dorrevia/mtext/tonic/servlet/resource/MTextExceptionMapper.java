/*
 * Maps an MText API exception to an ErrorResponse with HTTP status, error code, subcode, message
 * and optional details by walking the exception's chain of reasons. buildErrorResponse feeds the
 * exception itself in as the only reason. analyzeMTextExceptions then checks each reason in turn.
 * Some types end the walk with a fixed status, and wrapper types restart the walk on their own
 * nested reasons with a new code and headline. All other reasons contribute their localized
 * messages, and a walk that is not ended early yields a 500 Internal Server Error.
 */
package de.dorrevia.mtext.tonic.servlet.resource;

import de.dorrevia.mtext.api.DocumentCloseException;
import de.dorrevia.mtext.api.DocumentDeleteException;
import de.dorrevia.mtext.api.DocumentException;
import de.dorrevia.mtext.api.DocumentExportException;
import de.dorrevia.mtext.api.DocumentNotFoundException;
import de.dorrevia.mtext.api.DocumentOpenException;
import de.dorrevia.mtext.api.DocumentPrintException;
import de.dorrevia.mtext.api.DocumentSaveException;
import de.dorrevia.mtext.api.FormattingFailedException;
import de.dorrevia.mtext.api.InsufficientRightsException;
import de.dorrevia.mtext.api.MTextException;
import de.dorrevia.mtext.api.databinding.DataBindingNotFoundException;
import de.dorrevia.mtext.api.databinding.TemplateInstantiationException;
import de.dorrevia.mtext.tonic.resource.ErrorMessage;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.ext.ExceptionMapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.Locale;

/**
 * ExceptionMapper für Exceptions des Moms-API
 */
public class MTextExceptionMapper extends AbstractExceptionMapper<MTextException> implements ExceptionMapper<MTextException> {

    public MTextExceptionMapper(@Context HttpServletRequest httpRequest) {
        super(httpRequest);
    }

    /**
     * Wrapping the exception in a one-element iterator puts the top-level exception through the
     * same type checks as nested reasons. It is also kept as originalReason for the fallback
     * message.
     */
    protected ErrorResponse buildErrorResponse(HttpServletRequest request,
                                               ErrorMessage.Code errorCode, MTextException exception) {
        Locale locale = getRequestLocale(request);
        return analyzeMTextExceptions(exception, locale, Collections.singletonList(exception).iterator(), errorCode);
    }

    /**
     * Starts without a preset message, so the headline comes from the first unrecognized reason
     * or, failing that, from originalReason.
     */
    static ErrorResponse analyzeMTextExceptions(MTextException originalReason, Locale locale, Iterator<MTextException> reasons,
                                                ErrorMessage.Code errorCode) {
        return analyzeMTextExceptions(originalReason, locale, reasons, errorCode, null);
    }

    /**
     * The first matching type check decides, and every early return ignores the reasons left at
     * the current level. Unrecognized reasons fill the headline first and then details: with no
     * preset message and reasons A and B, A's message is the headline and details is [B's
     * message]. The status is 404 for DocumentNotFoundException or DataBindingNotFoundException,
     * 403 for InsufficientRightsException and 500 otherwise.
     */
    static ErrorResponse analyzeMTextExceptions(MTextException originalReason, Locale locale,
                                                Iterator<MTextException> reasons, ErrorMessage.Code errorCode,
                                                String optionalMessage) {
        // Only a FormattingFailedException at this level changes the subcode; each recursive call
        // starts again at UNKNOWN.
        ErrorMessage.Subcode subcode = ErrorMessage.Subcode.UNKNOWN;
        String message = optionalMessage;
        ArrayList<String> details = null;

        while (reasons.hasNext()) {
            MTextException reason = reasons.next();
            // Recurses into the open exception's own reasons under DOCUMENT_ACCESS_FAILED, with
            // the localized "errorOpeningDocument" text naming the document as headline, so nested
            // unrecognized messages go into details.
            if (reason instanceof DocumentOpenException) {
                Iterator<MTextException> openExcReasons = reason.getReasons();
                return analyzeMTextExceptions(originalReason, locale, openExcReasons, ErrorMessage.Code.DOCUMENT_ACCESS_FAILED,
                        Messages.formatMessage("errorOpeningDocument", locale, ((DocumentException) reason).getDocumentName()));
            }
            // These wrappers recurse without a headline, so the first nested unrecognized reason
            // becomes the message.
            if (reason instanceof DocumentCloseException || reason instanceof DocumentSaveException
                    || reason instanceof DocumentDeleteException) {
                Iterator<MTextException> saveExcReasons = ((DocumentException) reason).getReasons();
                return analyzeMTextExceptions(originalReason, locale, saveExcReasons, ErrorMessage.Code.DOCUMENT_ACCESS_FAILED);
            }
            if (reason instanceof DocumentNotFoundException) {
                return new ErrorResponse(Response.Status.NOT_FOUND, errorCode, ErrorMessage.Subcode.NOT_FOUND,
                        Messages.formatMessage("documentNotFound", locale, ((DocumentNotFoundException) reason).getDocumentName()));
            }
            if (reason instanceof DataBindingNotFoundException) {
                return new ErrorResponse(Response.Status.NOT_FOUND, errorCode, ErrorMessage.Subcode.NOT_FOUND,
                        reason.getLocalizedMessage());
            }
            if (reason instanceof InsufficientRightsException) {
                return new ErrorResponse(Response.Status.FORBIDDEN, errorCode,
                        ErrorMessage.Subcode.INSUFFICIENT_RIGHTS, reason.getLocalizedMessage());
            }
            // Does not return: the loop goes on, and this reason's message is still collected
            // below.
            if (reason instanceof FormattingFailedException) {
                subcode = ErrorMessage.Subcode.FORMATTING_FAILED;
            }
            // Export and print failures both become PRINT_FAILED with their own message as
            // headline. For example, an export exception with two nested unrecognized reasons
            // yields both nested messages as details.
            if (reason instanceof DocumentExportException) {
                return analyzeMTextExceptions(originalReason, locale, reason.getReasons(),
                        ErrorMessage.Code.PRINT_FAILED, reason.getLocalizedMessage());
            }
            if (reason instanceof DocumentPrintException) {
                return analyzeMTextExceptions(originalReason, locale, reason.getReasons(),
                        ErrorMessage.Code.PRINT_FAILED, reason.getLocalizedMessage());
            }
            if (reason instanceof TemplateInstantiationException) {
                return analyzeMTextExceptions(originalReason, locale, reason.getReasons(),
                        ErrorMessage.Code.DATA_BINDING_EXECUTION_FAILED, reason.getLocalizedMessage());
            }
            if (message == null) {
                message = reason.getLocalizedMessage();
            } else {
                if (details == null) {
                    details = new ArrayList<>();
                }
                details.add(reason.getLocalizedMessage());
            }
        }
        // Applies when no reason was left to read, e.g. an empty reason iterator.
        if (message == null && originalReason != null) {
            message = originalReason.getLocalizedMessage();
        }
        return new ErrorResponse(Response.Status.INTERNAL_SERVER_ERROR, errorCode, subcode, message, details);
    }

}
