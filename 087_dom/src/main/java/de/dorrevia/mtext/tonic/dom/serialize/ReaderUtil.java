/*
 * Loads serialized resources from XML and turns them into objects through the shared Reader. An
 * instance either looks names up as classpath resources or opens them under a fixed parent folder;
 * the constructor makes that choice once. Non-null names without a known extension get ".xml"
 * appended first. Every instance overload ends in the static four-argument readResource, which
 * builds a StAX reader with DTD support switched off where the factory allows it, reads the object
 * and closes the stream in every case. Missing files and parser failures surface as
 * SerializationException carrying the resource name.
 */
package de.dorrevia.mtext.tonic.dom.serialize;

import de.dorrevia.mtext.tonic.dom.Document;
import de.dorrevia.mtext.tonic.serialize.Reader;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.xml.XMLStreamReaderInput;
import de.dorrevia.mtext.tonic.utils.shared.logger.StaticLoggerFactory;
import de.dorrevia.mtext.util.GwtIncompatible;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.stream.FactoryConfigurationError;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * Utility for reading resources.
 */
@GwtIncompatible("Not used in GWT")
@SuppressFBWarnings("SECPTI")
public class ReaderUtil
{
	/**
	 * Current file name extension for serialized resources.
	 */
	public static final String FILE_NAME_EXTENSION = ".xml";

	/**
	 * Alternative file name extension to FILE_NAME_EXTENSION.
	 */public static final String TESTCASES_EXTENSION = ".testcases";

	/**
	 * True only for the no-argument constructor; selects classpath lookup instead of file-system
	 * lookup in loadInputStream(String).
	 */
	private final boolean mUseClassLoader;
	
	/**
	 * Folder that relative file names are resolved against when mUseClassLoader is false; null in
	 * classpath mode, where it is never read.
	 */
	private final String mParentFolder;

	public ReaderUtil()
	{
		mUseClassLoader = true;
		mParentFolder = null;
	}

	public ReaderUtil(String parentFolder)
	{
		mUseClassLoader = false;
		mParentFolder = parentFolder;
	}
	
	public Document readDocument(String fileName) throws SerializationException
	{
	    // Reads a resource without a parent object, typed as Document.
	    return readResource(fileName, Document.class);
	}
	
    public <T> T readResource(String fileName, Class<T> resourceType) throws SerializationException
	{
	    return readResource(fileName, resourceType, null);
	}

    /**
     * A FileNotFoundException from file-system mode is rethrown by handleException as a
     * SerializationException naming the file; a missing classpath resource instead yields a null
     * stream and therefore a null result.
     */
    public <T> T readResource(String fileName, Class<T> resourceType, Object parent)
            throws SerializationException
	{
		try
		{
		    InputStream inputStream = loadInputStream(fileName);
			return readResource(fileName, inputStream, resourceType, parent);
		}
		catch (FileNotFoundException e)
		{
			handleException(fileName, e);
			return null;
		}
	}

    public <T> T readResource(File file, Class<T> resourceType, Object parent)
            throws SerializationException
    {
        // Rejects null up front, before file.getName() below is evaluated.
        checkInputParam(file);
        return readResource(file.getName(), loadInputStream(file), resourceType, parent);
    }

    public <T> T readResource(File file, Class<T> resourceType)
            throws SerializationException
    {
        checkInputParam(file);
        return readResource(file.getName(), loadInputStream(file), resourceType, null);
    }

    public static <T> T readResource(InputStream inputStream, Class<T> resourceType, Object parent)
            throws SerializationException
    {
        // The placeholder only appears in error messages, since a bare stream has no name.
        return readResource("--Undefined--", inputStream, resourceType, parent);
    }

	public static <T> T readResource(String fileName, InputStream inputStream, Class<T> resourceType, Object parent)
	        throws SerializationException
    {
        // Covers a classpath resource that getResourceAsStream could not find: the caller gets
        // null instead of an exception.
        if (inputStream == null)
            return null;

        T resource = null;
        try
        {
            Reader reader = new Reader();
            XMLInputFactory inputFactory = XMLInputFactory.newInstance();
            try
            {
                inputFactory.setProperty("javax.xml.stream.supportDTD", false);
            }
            catch (IllegalArgumentException e)
            {
            	// not supported by all StAX implementations
            }
            // The encoding is fixed to UTF-8 rather than taken from the XML declaration.
            XMLStreamReader xmlReader = inputFactory.createXMLStreamReader(inputStream, "UTF-8");
            resource = reader.read(new XMLStreamReaderInput(xmlReader), resourceType, parent);
            // XMLStreamReader.close does not close the underlying input, so the finally block
            // below is still needed.
            xmlReader.close();
        }
        catch (XMLStreamException e)
        {
            handleException(fileName, e);
        }
        catch (FactoryConfigurationError e)
        {
            handleException(fileName, e);
        }
        finally
        {
            // Runs on success and on every exception, including a SerializationException thrown by
            // reader.read.
            closeQuietly(inputStream);
        }

        return resource;
    }


	private void checkInputParam(File file)
	{
		if (file == null)
		{
			throw new IllegalArgumentException("Given resource file is null.");
		}
	}

	private InputStream loadInputStream(String fileName) throws FileNotFoundException
	{
	    // Example: "letter" becomes "letter.xml", "suite.testcases" stays unchanged, and
	    // "data.json" becomes "data.json.xml".
	    if (fileName != null && !fileName.endsWith(FILE_NAME_EXTENSION) && !fileName.endsWith(TESTCASES_EXTENSION))
        {
            fileName += FILE_NAME_EXTENSION;
        }

        InputStream stream;
        if (mUseClassLoader)
        {
            // Class.getResourceAsStream resolves a name relative to the package of the runtime
            // class unless it starts with "/", and returns null if nothing is found.
            stream = getClass().getResourceAsStream(fileName);
        }
        else
        {
            // Unlike the classpath branch, a missing file throws FileNotFoundException here.
            File usedFile = new File(mParentFolder, fileName);
            stream = new FileInputStream(usedFile);
        }
        return stream;
	}


    private InputStream loadInputStream(File file) throws SerializationException
    {
        InputStream stream;
        try
        {
            stream = new FileInputStream(file);
        }
        catch (FileNotFoundException e)
        {
            // handleException always throws, so a missing file becomes a SerializationException
            // labelled with the file's short name.
            handleException(file.getName(), e);
            return null;
        }
        return stream;
    }
	
	private static void handleException(String resourceId, Throwable e) throws SerializationException
    {
        // Always throws; the original exception is kept as the cause.
        throw new SerializationException(getMessage(resourceId, e), e);
    }

    private static String getMessage(String resourceId, Throwable e)
    {
        // Example: "Resource letter.xml could not be read because of " followed by the cause's
        // message.
        return "Resource " + resourceId + " could not be read because of " + e.getMessage();
	}

    private static void closeQuietly(Closeable closeable)
    {
        try
        {
            if (closeable != null)
                closeable.close();
        }
        catch (IOException e)
        {
        	// A failed close is only logged, so a resource that was already read is still
        	// returned.
        	StaticLoggerFactory.getLogger(ReaderUtil.class).warn(e.getMessage());
        }
    }

}
