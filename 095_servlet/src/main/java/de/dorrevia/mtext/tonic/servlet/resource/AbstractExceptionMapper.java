/*
 * Turns exceptions thrown while serving a JAX-RS request into logged warnings and an uncacheable
 * XML error response. Each mapper is bound to one servlet request when it is constructed.
 * toResponse logs the request line, the user and selected headers, then reads an optional error
 * code stored under ERROR_CODE_ATTRIBUTE. It hands the request, that code and the exception to the
 * subclass's buildErrorResponse. The returned ErrorResponse holds status, media type and
 * ErrorMessage, and its build method serializes that message to UTF-8 bytes.
 */
package de.dorrevia.mtext.tonic.servlet.resource;

import de.dorrevia.mtext.api.MTextInstanceClosedException;
import de.dorrevia.mtext.api.server.MTextServer;
import de.dorrevia.mtext.tonic.resource.ErrorMessage;
import de.dorrevia.mtext.tonic.resource.ErrorMessage.Code;
import de.dorrevia.mtext.tonic.resource.ErrorMessage.Subcode;
import de.dorrevia.mtext.tonic.serialize.DOMSerializationStrategy;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.XMLSerializer;
import de.dorrevia.mtext.tonic.serialize.indented.IndentedXMLStringOutput;
import de.dorrevia.mtext.tonic.utils.shared.StringAppender;
import de.dorrevia.mtext.tonic.utils.shared.logger.Logger;
import de.dorrevia.mtext.tonic.utils.shared.logger.StaticLoggerFactory;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.core.CacheControl;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.ext.ExceptionMapper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.util.Locale;

import javax.xml.stream.XMLStreamException;

public abstract class AbstractExceptionMapper<E extends Throwable> implements ExceptionMapper<E> {

    /**
     * Shared by every mapper subclass; its debug level also decides whether stack traces reach the
     * log and buildDefaultDetailedMessage.
     */
    static Logger LOGGER = StaticLoggerFactory.getLogger(AbstractExceptionMapper.class);
    /**
     * Request attribute key, kept distinct from other attributes by the class name prefix;
     * whatever is stored there must be an ErrorMessage.Code or the cast in toResponse fails.
     */
    public static final String ERROR_CODE_ATTRIBUTE = AbstractExceptionMapper.class.getName() + ".ERROR_CODE_ATTRIBUTE";

    /**
     * The request being answered; toResponse reads its method, path, headers and attributes, so a
     * mapper instance belongs to a single request.
     */
    private final HttpServletRequest mRequest;

    /**
     * Builds a mapper bound to a given request, so a fresh instance can be made for each request.
     */
    public interface Factory {
        ExceptionMapper<?> createExceptionMapper(HttpServletRequest httpRequest);
    }

    public AbstractExceptionMapper(HttpServletRequest httpRequest) {
        mRequest = httpRequest;
    }

    /**
     * Prefers the principal locale of the server instance stored in the request. Falls back to the
     * client's request locale when no instance is attached or when the lookup throws any runtime
     * exception, such as a failed cast.
     */
    protected Locale getRequestLocale(HttpServletRequest request) {
        try {
            MTextServer mtext = (MTextServer) request.getAttribute("de.dorrevia.mtext.tonic.Instance");
            return mtext == null ? request.getLocale() : mtext.getPrincipalLocale();
        }
        catch (RuntimeException e) {
            return request.getLocale();
        }
    }

    @Override
    public Response toResponse(E exception) {
        // One builder serves two log lines. For GET on servlet path /rest with path info /a/b and
        // query x=1, the first reads "Exception in GET /rest /a/b?x=1"; a missing path info is
        // written as null.
        StringBuilder message = new StringBuilder();
        message.append("Exception in ");
        message.append(mRequest.getMethod());
        message.append(" ");
        message.append(mRequest.getServletPath());
        message.append(" ");
        message.append(mRequest.getPathInfo());
        String queryString = mRequest.getQueryString();
        if (queryString != null) {
            message.append("?");
            message.append(queryString);
        }
        LOGGER.warn(message.toString());
        LOGGER.warn(exception.toString());
        // Clears the builder for the second line; when no server instance is attached, that line
        // starts directly with the header entries.
        message.setLength(0);
        MTextServer srv = (MTextServer) mRequest.getAttribute("de.dorrevia.mtext.tonic.Instance");
        if (srv != null) {
            message.append("M/TEXT User: ");
            try {
                message.append(srv.getPrincipal());
            } catch (MTextInstanceClosedException e) {
                message.append("N/A");
            }
        }
        appendHeader("Host", message);
        appendHeader("User-Agent", message);
        appendHeader("Referer", message);
        appendHeader("ETag", message);
        LOGGER.warn(message.toString());
        // Full stack traces only at debug level; the warnings above carry just the exception's
        // toString.
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(exception.getMessage(), exception);
        }
        // Null when nothing stored a code, and it is passed on unchanged, so subclasses must
        // accept null.
        ErrorMessage.Code errorCode = (ErrorMessage.Code) mRequest.getAttribute(ERROR_CODE_ATTRIBUTE);
        ErrorResponse result = buildErrorResponse(mRequest, errorCode, exception);
        LOGGER.warn(result.getStatus() + ": " + result.getErrorMessage());
        return result.build();
    }

    /**
     * Appends " Name: value" from the bound request; an absent header is written as null, because
     * appending a null String does that.
     */
    protected void appendHeader(String header, StringBuilder message) {
        message.append(" ");
        message.append(header);
        message.append(": ");
        message.append(mRequest.getHeader(header));
    }

    /**
     * Chooses status, codes and message for the exception; code is the ERROR_CODE_ATTRIBUTE value
     * and may be null.
     */
    protected abstract ErrorResponse buildErrorResponse(HttpServletRequest request,
                                                        ErrorMessage.Code code, E exception);

    /**
     * Immutable holder of media type, status and ErrorMessage. The shorter constructors default
     * the type to application/xml and, where no status is given, the status to 500.
     */
    static class ErrorResponse {
        private final MediaType mMime;
        private final Response.Status mStatus;
        private final ErrorMessage mErrorMessage;

        ErrorResponse(Code code, Subcode subcode, String message) {
            this(MediaType.APPLICATION_XML_TYPE, Response.Status.INTERNAL_SERVER_ERROR, code, subcode, message);
        }

        ErrorResponse(Response.Status status, Code code, Subcode subcode, String message, Iterable<String> details) {
            this(MediaType.APPLICATION_XML_TYPE, status, code, subcode, message, details);
        }

        ErrorResponse(Response.Status status, Code code, Subcode subcode, String message) {
            this(MediaType.APPLICATION_XML_TYPE, status, code, subcode, message);
        }

        ErrorResponse(MediaType mime, Response.Status status, Code code, Subcode subcode, String message) {
            mMime = mime;
            mStatus = status;
            mErrorMessage = new ErrorMessage(code, subcode, message);
        }

        ErrorResponse(MediaType mime, Response.Status status, Code code, Subcode subcode, String message, Iterable<String> details) {
            mMime = mime;
            mStatus = status;
            mErrorMessage = new ErrorMessage(code, subcode, message, details);
        }

        public MediaType getMime() {
            return mMime;
        }

        public Response.Status getStatus() {
            return mStatus;
        }

        public ErrorMessage getErrorMessage() {
            return mErrorMessage;
        }

        /**
         * The no-cache, no-store and must-revalidate directives keep clients and proxies from
         * reusing an error reply; the entity is the raw XML bytes.
         */
        Response build() {
            Response.ResponseBuilder resp = Response.status(mStatus);
            resp.type(mMime);
            CacheControl cc = new CacheControl();
            cc.setMustRevalidate(true);
            cc.setNoCache(true);
            cc.setNoStore(true);
            resp.cacheControl(cc);
            resp.entity(buildXML(mErrorMessage));
            return resp.build();
        }

        /**
         * The stylesheet processing instruction goes first so a browser shows the error with the
         * UI styles. If the serializer fails, whatever was already written is dropped and a
         * minimal ErrorMessage element is built by hand.
         */
        private byte[] buildXML(ErrorMessage value) {
            try {
                ByteArrayOutputStream result = new ByteArrayOutputStream();
                result.write("<?xml-stylesheet href=\"/mtext/ui/css/ui.css\"?>".getBytes("UTF-8"));
                new XMLSerializer(new DOMSerializationStrategy()).write(result, value);
                return result.toByteArray();
            }
            catch (SerializationException | XMLStreamException | IOException e) {
                // fallback to low level
            }
            StringAppender result = new StringAppender();
            IndentedXMLStringOutput o = new IndentedXMLStringOutput(result);
            o.writeStartDocument();
            o.writeStartElement("ErrorMessage");
            Code code = value.getCode();
            // The fallback always writes both attributes, substituting UNKNOWN for a missing code
            // or subcode; the message text is written only when present.
            if (code == null) {
                code = Code.UNKNOWN;
            }
            o.writeAttribute("code", code.name());
            Subcode subcode = value.getSubcode();
            if (subcode == null) {
                subcode = Subcode.UNKNOWN;
            }
            o.writeAttribute("subcode", subcode.name());
            if (value.getMessage() != null) {
                o.writeCharacters(value.getMessage());
            }
            o.writeEndElement();
            o.writeEndDocument();
            try {
                return result.toString().getBytes("UTF-8");
            }
            catch (UnsupportedEncodingException e) {
                // UTF-8 is a charset every Java platform must support, so this path is not
                // expected to be reached.
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Builds "Exception <class name>: <localized message>" and appends the stack trace on a new
     * line only when debug logging is on. A null message is written as the text null.
     */
    @SuppressFBWarnings("ERRMSG")
    String buildDefaultDetailedMessage(Exception e) {
        StringWriter stringWriter = new StringWriter();
        PrintWriter writer = new PrintWriter(stringWriter);
        writer.append("Exception " +  e.getClass().getName());
        writer.append(": ");
        writer.append(e.getLocalizedMessage());
        if (LOGGER.isDebugEnabled()) {
            writer.println();
            e.printStackTrace(writer);
        }
        writer.flush();
        return stringWriter.toString();
    }


}
