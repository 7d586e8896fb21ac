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
 * Utility class for reading a resource
 *
 */
@GwtIncompatible(value = "Not used in GWT")
@SuppressFBWarnings(value = "SECPTI")
public class ReaderUtil {

  /**
   * Appended by loadInputStream(String) to any name ending in neither this nor
   * TESTCASES_EXTENSION, so "letter" is looked up as "letter.xml" while "letter.xml" stays
   * unchanged.
   */
  public final static String FILE_NAME_EXTENSION = ".xml";

  /**
   * Names with this ending are used as given, without ".xml" appended.
   */
  public final static String TESTCASES_EXTENSION = ".testcases";

  /**
   * True only for the no-argument constructor. It selects the classpath lookup over the file
   * lookup in loadInputStream(String).
   */
  private final boolean mUseClassLoader;

  private final String mParentFolder;

  /**
   * Constructs a ReaderUtil for reading from the classpath
   */
  public ReaderUtil() {
    mUseClassLoader = true;
    mParentFolder = null;
  }

  /**
   * Constructs a ReaderUtil for reading from the given parent directory
   * 
   * @param parentFolder Parent directory, may be null
   */
  public ReaderUtil(String parentFolder) {
    mUseClassLoader = false;
    // A null parent makes File resolve the name on its own, relative to the working directory.
    mParentFolder = parentFolder;
  }

  /**
   * Reads a {@link Document} from a resource
   * 
   * @param fileName Path of the file to be read, may or may not contain the extension. Must
   *          conform to the java resource naming conventions.
   * @return Document, may be null
   * @throws SerializationException
   */
  public Document readDocument(String fileName) throws SerializationException {
    return readResource(fileName, Document.class);
  }

  /**
   * Reads a resource of a given class from a file
   * 
   * @param <T>
   * @param fileName Path of the file to be read, may or may not contain the extension. Must
   *          conform to the java resource naming conventions.
   * @param resourceType Class of the resource to be read
   * @return Resource; may be null (if the resource could not be found).
   * @throws SerializationException
   */
  public <T> T readResource(String fileName, Class<T> resourceType)
      throws SerializationException {
    return readResource(fileName, resourceType, null);
  }

  /**
   * Reads a resource of a given class from a file
   * 
   * @param <T>
   * @param fileName Path of the file to be read, may or may not contain the extension. Must
   *          conform to the java resource naming conventions.
   * @param resourceType Class of the resource to be read
   * @param outerObject
   * @return Resource; may be null (if the resource could not be found).
   * @throws SerializationException
   */
  public <T> T readResource(String fileName,
                            Class<T> resourceType,
                            Object outerObject)
      throws SerializationException {
    try {
      // A missing classpath resource gives a null stream and so a null result. A missing file
      // raises FileNotFoundException, which is reported as SerializationException.
      return readResource(fileName, loadInputStream(fileName), resourceType, outerObject);
    } catch (FileNotFoundException e) {
      handleException(fileName, e);
    }
    // Never reached, because handleException always throws.
    return null;
  }

  /**
   * Reads a resource of a given class from a file
   * 
   * @param <T>
   * @param resourceFile Resource file to be Read
   * @param resourceType Class of the resource to be read
   * @param outerObject
   * @return Resource
   * @throws SerializationException
   */
  public <T> T readResource(File resourceFile,
                            Class<T> resourceType,
                            Object outerObject)
      throws SerializationException {
    // A null file fails with IllegalArgumentException before any stream is opened.
    checkInputParam(resourceFile);
    return readResource(resourceFile.getName(),
        loadInputStream(resourceFile),
        resourceType,
        outerObject);
  }

  /**
   * Reads a resource of a given class from a file
   * 
   * @param <T>
   * @param resourceFile Resource file to be Read
   * @param resourceType Class of the resource to be read
   * @return Resource
   * @throws SerializationException
   */
  public <T> T readResource(File resourceFile,
                            Class<T> resourceType)
      throws SerializationException {
    checkInputParam(resourceFile);
    return readResource(resourceFile.getName(),
        loadInputStream(resourceFile),
        resourceType,
        null);
  }

  /**
   * Reads a resource of a given class from a {@link InputStream}
   * 
   * @param <T>
   * @param input {@link InputStream} to be read
   * @param resourceType Class of the resource to be read
   * @param outerObject
   * @return Resource; may be null (if the given stream is null).
   * @throws SerializationException
   */
  public static <T> T readResource(InputStream input,
                                   Class<T> resourceType,
                                   Object outerObject)
      throws SerializationException {
    // The placeholder name only shows up in error messages.
    return readResource("--Undefined--", input, resourceType, outerObject);
  }

  public static <T> T readResource(String fileName,
                                   InputStream inputStream,
                                   Class<T> resourceType,
                                   Object outerObject)
      throws SerializationException {
    // A null stream means nothing was found and yields null, not an error. Any other stream is
    // owned from here on and is closed in the finally block.
    if (inputStream == null) {
      return null;
    }
    T result = null;
    try {
      Reader reader = new Reader();
      XMLInputFactory inputFactory = XMLInputFactory.newInstance();
      try {
        // Turns off DTD processing where the StAX implementation supports the flag. An
        // implementation that rejects the property keeps its default, and reading continues.
        inputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
      } catch (IllegalArgumentException ex) {
        /* property not supported by this StAX implementation */
      }
      // The stream is handed to the parser with UTF-8 as its encoding.
      XMLStreamReader xmlStreamReader = inputFactory.createXMLStreamReader(inputStream,
          "UTF-8");
      result = reader.read(new XMLStreamReaderInput(xmlStreamReader),
          resourceType,
          outerObject);
      // Closing the StAX reader does not close the underlying stream; the finally block does that.
      xmlStreamReader.close();
    } catch (XMLStreamException e) {
      handleException(fileName, e);
    } catch (FactoryConfigurationError e) {
      handleException(fileName, e);

    } finally {
      // Runs on success and on failure. A close error is only logged, so it never replaces the
      // result or the exception already being thrown.
      closeQuietly(inputStream);
    }
    return result;
  }

  private void checkInputParam(File resourceFile) {
    if (resourceFile == null) {
      throw new IllegalArgumentException("Given resource file is null.");
    }
  }

  private InputStream loadInputStream(String fileName) throws FileNotFoundException {
    if (fileName != null
        && !fileName.endsWith(FILE_NAME_EXTENSION)
        && !fileName.endsWith(TESTCASES_EXTENSION)) {
      // For example, "templates/letter" becomes "templates/letter.xml", while "suite.testcases" is
      // used unchanged.
      fileName += FILE_NAME_EXTENSION;
    }
    InputStream inputStream;
    if (mUseClassLoader) {
      // Class-relative lookup: a name without a leading "/" resolves inside this class's package.
      // Returns null when the resource is absent.
      inputStream = getClass().getResourceAsStream(fileName);
    } else {
      File usedFile = new File(mParentFolder, fileName);
      inputStream = new FileInputStream(usedFile);
    }
    return inputStream;
  }

  private InputStream loadInputStream(File resourceFile) throws SerializationException {
    try {
      return new FileInputStream(resourceFile);
    } catch (FileNotFoundException e) {
      // Converts the missing file into a SerializationException that names the file.
      handleException(resourceFile.getName(), e);
    }
    return null;
  }

  private static void handleException(String fileName, Throwable cause)
      throws SerializationException {
    // Always throws. The return statements that follow calls to this method are never reached.
    throw new SerializationException(getMessage(fileName, cause), cause);
  }

  private static String getMessage(String fileName, Throwable cause) {
    // For example: "Resource letter.xml could not be read because of <cause message>". A cause
    // without a message prints "null".
    return "Resource " + fileName + " could not be read because of " + cause.getMessage();
  }

  private static void closeQuietly(Closeable closeable) {
    try {
      if (closeable != null) {
        closeable.close();
      }
    } catch (IOException e) {
      StaticLoggerFactory.getLogger(ReaderUtil.class).warn(e.getMessage());
    }
  }

}
