/*
 * Dispatches every exception reaching this JAX-RS provider to a specialized mapper chosen by the
 * exception's class. A static table maps exception classes to factories, and getMapperFactory
 * climbs the class hierarchy to the nearest registered class. toResponse retries with the direct
 * cause when nothing matches, and DefaultExceptionMapper handles the rest. Each response is built
 * by a new mapper instance created for the injected request.
 */
package de.dorrevia.mtext.tonic.servlet.resource;

import de.dorrevia.mcommons.em.ServiceExceptionMapper;
import de.dorrevia.mtext.api.JobExecutionException;
import de.dorrevia.mtext.api.MTextCommunicationException;
import de.dorrevia.mtext.api.MTextException;
import de.dorrevia.mtext.editor.model.BarcodeException;
import de.dorrevia.mtext.tonic.api.provisioning.CustomActionExecutionException;
import de.dorrevia.mtext.tonic.api.provisioning.DataProvisioningException;
import de.dorrevia.mtext.tonic.resource.ImageCacheException;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.ext.ExceptionMapper;
import jakarta.ws.rs.ext.Provider;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.fileupload2.core.FileUploadException;

/**
 * Exception mapper, der für verschiedene Exceptions andere ExceptionMapper zum Erzeugen der Response verwendet.
 * Exceptions ohne passenden Mapper werden vom DefaultExceptionMapper behandelt.
 */
@Provider
@ServiceExceptionMapper(exception=Exception.class, pathPrefix="/mtext/")
public class MainExceptionMapper implements ExceptionMapper<Exception> {

    @Context HttpServletRequest mHttpRequest;

    public MainExceptionMapper() {
    }

    /**
     * {@inheritDoc}
     */
    public Response toResponse(Exception exception) {
        // Only one level of cause is tried. A RuntimeException wrapping a JobExecutionException
        // goes to JobExecutionExceptionMapper, but a registered exception two levels down is not
        // found.
        AbstractExceptionMapper.Factory factory = getMapperFactory(exception);
        if (factory == null && exception.getCause() != null) {
            factory = getMapperFactory(exception.getCause());
        }
        if (factory != null) {
            ExceptionMapper exceptionMapper = factory.createExceptionMapper(mHttpRequest);
            // The chosen mapper receives the outer exception even when the factory was found
            // through its cause.
            return exceptionMapper.toResponse(exception);
        } else {
            return new DefaultExceptionMapper(mHttpRequest).toResponse(exception);
        }
    }

    /**
     * Keyed by exact class, filled once in the static block and only read afterwards. Because
     * lookups climb superclasses, an unregistered subclass is served by its nearest registered
     * ancestor.
     */
    private final static Map<Class, AbstractExceptionMapper.Factory> mMappers = new HashMap<Class, AbstractExceptionMapper.Factory>();

    static {
        // Each anonymous factory builds a fresh mapper on every call, bound to the request it is
        // given.
        mMappers.put(FileUploadException.class, new AbstractExceptionMapper.Factory() {
            public ExceptionMapper createExceptionMapper(HttpServletRequest httpRequest) {
                return new FileUploadExceptionMapper(httpRequest);
            }
        });
        mMappers.put(JobExecutionException.class, new AbstractExceptionMapper.Factory() {
            public ExceptionMapper createExceptionMapper(HttpServletRequest httpRequest) {
                return new JobExecutionExceptionMapper(httpRequest);
            }
        });
        mMappers.put(MTextCommunicationException.class, new AbstractExceptionMapper.Factory() {
            public ExceptionMapper createExceptionMapper(HttpServletRequest httpRequest) {
                return new MTextCommunicationExceptionMapper(httpRequest);
            }
        });
        mMappers.put(MTextException.class, new AbstractExceptionMapper.Factory() {
            public ExceptionMapper createExceptionMapper(HttpServletRequest httpRequest) {
                return new MTextExceptionMapper(httpRequest);
            }
        });
        mMappers.put(DataProvisioningException.class, new AbstractExceptionMapper.Factory() {
            public ExceptionMapper createExceptionMapper(HttpServletRequest httpRequest) {
                return new DataProvisioningExceptionMapper(httpRequest);
            }
        });
        mMappers.put(CustomActionExecutionException.class, new AbstractExceptionMapper.Factory() {
            public ExceptionMapper createExceptionMapper(HttpServletRequest httpRequest) {
                return new CustomActionExecutionExceptionMapper(httpRequest);
            }
        });
        mMappers.put(ImageCacheException.class, new AbstractExceptionMapper.Factory() {
            public ExceptionMapper createExceptionMapper(HttpServletRequest httpRequest) {
                return new ImageCacheExceptionMapper(httpRequest);
            }
        });
        mMappers.put(BarcodeException.class, new AbstractExceptionMapper.Factory() {
            public ExceptionMapper createExceptionMapper(HttpServletRequest httpRequest) {
                return new BarcodeExceptionMapper(httpRequest);
            }
        });
    }

    /**
     * Looks up the exact class first, then each superclass up to Object; interfaces are not
     * consulted. Returns null when no class in the chain is registered, e.g. for a plain
     * IllegalStateException.
     */
    private static AbstractExceptionMapper.Factory getMapperFactory(Throwable exception) {
        Class cls = exception.getClass();
        AbstractExceptionMapper.Factory factory = mMappers.get(cls);
        while (factory == null && cls.getSuperclass() != null) {
            cls = cls.getSuperclass();
            factory = mMappers.get(cls);
        }
        return factory;
    }

}
