/*
 * Writes control jobs and other mapped model objects to XML or to the binary Fast Infoset form and
 * reads them back, using Castor with a mapping file loaded from the classpath. One XMLContext
 * built from that mapping is shared by all instances and created lazily on first use; each call
 * then gets a fresh marshaller or unmarshaller from it. Stream and node methods do the work,
 * logging each failure and rethrowing it as ControlJobIOException; array methods put a byte buffer
 * around the stream methods, using UTF-8 for plain XML.
 */
package de.dorrevia.moms.controljob.serializer;

import com.sun.xml.fastinfoset.sax.SAXDocumentParser;
import com.sun.xml.fastinfoset.sax.SAXDocumentSerializer;

import de.dorrevia.logging.Level;
import de.dorrevia.logging.Log;
import de.dorrevia.logging.LogFactory;
import de.dorrevia.moms.controljob.model.ControlJob;
import de.dorrevia.xmlutil.XMLUtils;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamWriter;

import org.exolab.castor.mapping.Mapping;
import org.exolab.castor.xml.Marshaller;
import org.exolab.castor.xml.UnmarshalHandler;
import org.exolab.castor.xml.Unmarshaller;
import org.exolab.castor.xml.XMLContext;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * <p>
 * Provides read/write access to XML serialized ControlJobs
 * </p>
 */
public class ControlJobSerializer {
    
    /**
     * Per-instance logger; the constructor fails with ControlJobIOException if it cannot be
     * obtained.
     */
    private final Log logger;
    
    /**
     * Shared by all instances; volatile so a thread that sees it non-null also sees the fully
     * built context, since it is published only after the mapping is added.
     */
    private static volatile XMLContext controljobXmlCtx = null;
    
    /**
     * Synchronized and rechecked so two threads that both passed the unsynchronized null checks
     * build the context only once.
     */
    private synchronized static void createControljobXmlContext() throws Exception {
        if (controljobXmlCtx != null)
            return;

        // Built in a local variable and assigned to the static field last, so other threads never
        // see a context without its mapping.
        XMLContext controljobXmlCtx = new XMLContext();

        // load and register mapping
        URL mappingUrl = ControlJob.class.getResource(
                "/de/dorrevia/moms/castor/mappings/controljob-castor-mapping.xml");

        Mapping mapping = new Mapping(ControlJob.class.getClassLoader());
        mapping.loadMapping(mappingUrl);
        controljobXmlCtx.addMapping(mapping);

        // save context
        ControlJobSerializer.controljobXmlCtx = controljobXmlCtx;
    }
    
    public static Unmarshaller getControljobUnmarshaller() throws Exception {
        if (controljobXmlCtx == null)
            createControljobXmlContext();
        Unmarshaller unmarshaller = controljobXmlCtx.createUnmarshaller();
        // Sets ControlJob's class loader so classes named in the mapping are resolved through the
        // model's loader.
        unmarshaller.setClassLoader(ControlJob.class.getClassLoader());
        return unmarshaller;
    }
    
    public static Marshaller getControljobMarshaller() throws Exception {
        if (controljobXmlCtx == null)
            createControljobXmlContext();
        // A new marshaller per call; the context is shared, but each marshaller is set up for its
        // own output by the calling method.
        return controljobXmlCtx.createMarshaller();
    }
    
    public ControlJobSerializer() throws ControlJobIOException {
        try {
            logger = LogFactory.getLog("MOMS.CONTROLJOB");
        } catch (Exception e) {
            throw new ControlJobIOException("Unable to create logger: " + e.getMessage(), e);
        }
    }
    
    /**
     * Writes plain XML through a StAX stream writer over the given Writer, so the Writer's
     * encoding decides the bytes produced.
     */
    public void persistControlJobToStream(ControlJob controlJob, Writer out) throws ControlJobIOException {
        logger.log(Level.DEBUG, "Persisting ControlJob.");
        try {
            Marshaller marshaller = getControljobMarshaller();
            
            XMLOutputFactory outputFactory = XMLOutputFactory.newInstance();
            XMLStreamWriter xmlStreamWriter = outputFactory.createXMLStreamWriter(out);
            marshaller.setXmlStreamWriter(xmlStreamWriter);
            
            marshaller.marshal(controlJob);
        } catch (Exception e) {
            // Logs and rethrows with the cause kept, so callers see one exception type for
            // mapping, stream and marshalling errors.
            logger.log(Level.ERROR, "persistControlJobToStream - Persisting of ControlJob model failed - " + e.getMessage());
            throw new ControlJobIOException("Persisting of ControlJob model failed: " + e.getMessage(), e);
        }
    }   

    /**
     * Writes the same model as Fast Infoset binary by making a Fast Infoset SAX serializer the
     * marshaller's content handler, so bytes go to the OutputStream with no character encoding
     * step.
     */
    public void persistCompressedControlJobToStream(ControlJob controlJob, OutputStream out) throws ControlJobIOException {
        logger.log(Level.DEBUG, "Persisting compressed ControlJob.");
        try {
            SAXDocumentSerializer documentSerializer = new SAXDocumentSerializer();
            documentSerializer.setOutputStream(out);
            
            Marshaller marshaller = getControljobMarshaller();
            marshaller.setContentHandler(documentSerializer);
            marshaller.marshal(controlJob);
        } catch (Exception e) {
            logger.log(Level.ERROR, "persistCompressedControlJobToStream - Persisting of ControlJob model failed - " + e.getMessage());
            throw new ControlJobIOException("Persisting of ControlJob model failed: " + e.getMessage(), e);
        }
    }
    
    
    /**
     * Collects the plain XML in memory as UTF-8, the encoding loadControlJobFromArray reads with.
     */
    public byte[] persistControlJobToArray(ControlJob controlJob) throws ControlJobIOException {
        ByteArrayOutputStream controlJobStream = new ByteArrayOutputStream();
        try {
            Writer writer;
            try {
                // Every JVM supports UTF-8, so this catch exists only because the charset-name
                // constructor declares the exception.
                writer = new OutputStreamWriter(controlJobStream, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                throw new ControlJobIOException(e);
            }

            try {
                persistControlJobToStream(controlJob, writer);
                try {
                    // Flushes before toByteArray, since OutputStreamWriter buffers encoded bytes
                    // and without it the array could end short of the document.
                    writer.flush();
                } catch (IOException e) {
                    throw new ControlJobIOException(e);
                }
                return controlJobStream.toByteArray();
            } finally {
                try {
                    // Close errors are logged, not thrown, so they do not replace the result or an
                    // exception already on its way out.
                    writer.close();
                } catch (IOException e) {
                    logger.log(Level.ERROR, "persistControlJobToArray - Error closing ControlJob writer - " + e.getMessage());
                }
            }
        } finally {
            try {
                // Closing a ByteArrayOutputStream has no effect, so this is housekeeping only.
                controlJobStream.close();
            } catch (IOException e) {
                logger.log(Level.ERROR, "persistControlJobToArray - Error closing ControlJob stream - " + e.getMessage());
            }
        }
    }  

    /**
     * There is no character encoding step here, so the buffer receives the Fast Infoset bytes
     * directly.
     */
    public byte[] persistCompressedControlJobToArray(ControlJob controlJob) throws ControlJobIOException {
        ByteArrayOutputStream controlJobStream = new ByteArrayOutputStream();
        try {
            persistCompressedControlJobToStream(controlJob, controlJobStream);
            return controlJobStream.toByteArray();
        } finally {
            try {
                controlJobStream.close();
            } catch (IOException e) {
                logger.log(Level.ERROR, "persistCompressedControlJobToArray - Error closing ControlJob stream - " + e.getMessage());
            }
        }
    }

    /**
     * Unmarshals plain XML from the Reader with whitespace preservation on, so spaces in element
     * text are kept as written. The result is cast to ControlJob, so a document whose root maps to
     * another class fails with a ClassCastException, which is wrapped like any other error.
     */
    public ControlJob loadControlJobFromStream(Reader in) throws ControlJobIOException {
        logger.log(Level.DEBUG, "Loading ControlJob.");
        ControlJob controlJob = null;
        
        try {
            Unmarshaller unmarshaller = getControljobUnmarshaller();
            unmarshaller.setWhitespacePreserve(true);
            controlJob = (ControlJob)unmarshaller.unmarshal(in);
        } catch (Exception e) {
            logger.log(Level.ERROR, "loadControlJobFromStream - Loading of ControlJob model failed - " + e.getMessage());
            throw new ControlJobIOException("Loading of ControlJob model failed: " + e.getMessage(), e);
        }
        return controlJob;
    }

    /**
     * Same as persistControlJobToStream for any object the mapping knows, but the stream writer
     * comes from XMLUtils instead of a new XMLOutputFactory.
     */
    public void persistModelObjectToStream(Object object, Writer out) throws ControlJobIOException {
        logger.log(Level.DEBUG, "Persisting ControlJob.");
        try {
            Marshaller marshaller = getControljobMarshaller();
            marshaller.setXmlStreamWriter(XMLUtils.createXMLStreamWriter(out));
            marshaller.marshal(object);
        } catch (Exception e) {
            logger.log(Level.ERROR, "persistControlJobToStream - Persisting of ControlJob model failed - " + e.getMessage());
            throw new ControlJobIOException("Persisting of ControlJob model failed: " + e.getMessage(), e);
        }
    }

    /**
     * Fast Infoset counterpart of persistModelObjectToStream, built the same way as
     * persistCompressedControlJobToStream.
     */
    public void persistCompressedModelObjectToStream(Object object, OutputStream out) throws ControlJobIOException {
        logger.log(Level.DEBUG, "Persisting compressed ControlJob.");
        try {
            SAXDocumentSerializer documentSerializer = new SAXDocumentSerializer();
            documentSerializer.setOutputStream(out);
            
            Marshaller marshaller = getControljobMarshaller();
            marshaller.setContentHandler(documentSerializer);
            marshaller.marshal(object);
        } catch (Exception e) {
            logger.log(Level.ERROR, "persistCompressedControlJobToStream - Persisting of ControlJob model failed - " + e.getMessage());
            throw new ControlJobIOException("Persisting of ControlJob model failed: " + e.getMessage(), e);
        }
    }
    
    @SuppressFBWarnings(value = {"SECXXEREAD"})
    public ControlJob loadCompressedControlJobFromStream(InputStream in) throws ControlJobIOException {
        logger.log(Level.DEBUG, "Loading compressed ControlJob.");
        ControlJob controlJob = null;
        
        try {
            Unmarshaller unmarshaller = getControljobUnmarshaller();
            unmarshaller.setWhitespacePreserve(true);
            UnmarshalHandler unmarshallHandler = unmarshaller.createHandler();
            
            XMLReader saxReader = new SAXDocumentParser();
            saxReader.setContentHandler(unmarshallHandler);
            saxReader.setErrorHandler(unmarshallHandler);
            saxReader.parse(new InputSource(in));
            
            // getObject is read only after parse returns, when the handler has seen the whole
            // document.
            controlJob = (ControlJob)unmarshallHandler.getObject();
        } catch (Exception e) {
            logger.log(Level.ERROR, "loadCompressedControlJobFromStream - Loading of ControlJob model failed - " + e.getMessage());
            throw new ControlJobIOException("Loading of ControlJob model failed: " + e.getMessage(), e);
        }
        return controlJob;
    }
    
    /**
     * Decodes the bytes as UTF-8 to match persistControlJobToArray; a null array fails at
     * construction, before the try, with a NullPointerException rather than ControlJobIOException.
     */
    public ControlJob loadControlJobFromArray(byte[] in) throws ControlJobIOException {
        ByteArrayInputStream controlJobStream = new ByteArrayInputStream(in);
        try {
            Reader reader;
            
            // same encoding as persistControlJobToArray
            reader = new InputStreamReader(controlJobStream, StandardCharsets.UTF_8);

            try {
                return loadControlJobFromStream(reader);
            } finally {
                try {
                    // Closing the reader also closes the byte stream, so the outer close runs a
                    // second time, which has no effect on a ByteArrayInputStream.
                    reader.close();
                } catch (IOException e) {
                    logger.log(Level.ERROR, "loadControlJobFromArray - Error closing ControlJob reader - " + e.getMessage());
                }
            }
        } finally {
            try {
                controlJobStream.close();
            } catch (IOException e) {
                logger.log(Level.ERROR, "loadControlJobFromArray - Error closing ControlJob stream - " + e.getMessage());
            }
        }        
    }
    
    /**
     * Passes the raw bytes straight to the Fast Infoset parser; no Reader is needed because the
     * format is binary.
     */
    public ControlJob loadCompressedControlJobFromArray(byte[] in) throws ControlJobIOException {
        ByteArrayInputStream controlJobStream = new ByteArrayInputStream(in);
        try {
            return loadCompressedControlJobFromStream(controlJobStream);
        } finally {
            try {
                controlJobStream.close();
            } catch (IOException e) {
                logger.log(Level.ERROR, "loadCompressedControlJobFromArray - Error closing ControlJob stream - " + e.getMessage());
            }
        }        
    }

    /**
     * Like loadControlJobFromStream but returns whatever object the mapping builds from the root
     * element, without a cast.
     */
    public Object loadModelObjectJobFromStream(Reader in) throws ControlJobIOException {
        logger.log(Level.DEBUG, "Loading Model Object.");
        Object modelObject = null;

        try {
            Unmarshaller unmarshaller = getControljobUnmarshaller();
            unmarshaller.setWhitespacePreserve(true);
            modelObject = unmarshaller.unmarshal(in);
        } catch (Exception e) {
            logger.log(Level.ERROR, "loadModelObjectJobFromStream - Loading of model object failed - " + e.getMessage());
            throw new ControlJobIOException("Loading of model object failed: " + e.getMessage(), e);
        }
        return modelObject;
    }

    /**
     * Unmarshals from a DOM node already in memory, such as a subtree of a larger document; the
     * result's class follows from the mapping for that node.
     */
    public Object loadModelObjectFromNode(Node node) throws ControlJobIOException {
        logger.log(Level.DEBUG, "Loading Model Object.");
        Object modelObject = null;
        
        try {
            Unmarshaller unmarshaller = getControljobUnmarshaller();
            unmarshaller.setWhitespacePreserve(true);
            modelObject = unmarshaller.unmarshal(node);
        } catch (Exception e) {
            logger.log(Level.ERROR, "loadModelObjectFromNode - Loading of model object - " + e.getMessage());
            throw new ControlJobIOException("Loading of model object failed: " + e.getMessage(), e);
        }
        return modelObject;
    }

}
