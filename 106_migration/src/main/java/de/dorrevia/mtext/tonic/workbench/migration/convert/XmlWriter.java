/*
 * Serializes a document object model as XML in Context.DEFAULT_CHARSET, either to a file, to a
 * string or to any stream. Every path ends in write. write runs the tonic Writer against a StAX
 * writer whose calls pass through a PrettyPrintXMLStreamHandler proxy.
 */
package de.dorrevia.mtext.tonic.workbench.migration.convert;

import de.dorrevia.mtext.tonic.serialize.PrettyPrintXMLStreamHandler;
import de.dorrevia.mtext.tonic.serialize.Writer;
import de.dorrevia.mtext.tonic.serialize.xml.XMLStreamWriterOutput;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamWriter;

public class XmlWriter {

	@SuppressFBWarnings("SECPTI")
	public static File writeDom(final Object dom, final File parentFolder, final String fileName)
			throws javax.xml.stream.FactoryConfigurationError, Exception {
		// The file is fileName inside parentFolder; it is returned so the caller learns which path
		// was written.
		final File file = new File(parentFolder, fileName);
		writeDom(dom, file);
		return file;
	}

	protected static void writeDom(final Object dom, final File filePath)
			throws javax.xml.stream.FactoryConfigurationError, Exception {
		// Missing parent directories are created first. The mkdirs result is not checked, so a
		// failure only shows when the stream is opened.
		filePath.getParentFile().mkdirs();
		try (final FileOutputStream stream = new FileOutputStream(filePath)) {
			write(dom, stream);
		}
	}

	public static String writeDomToString(final Object dom)
			throws javax.xml.stream.FactoryConfigurationError, Exception {
		final ByteArrayOutputStream stream = new ByteArrayOutputStream();
		write(dom, stream);
		// Decoded with the same charset that write encodes in, so non-ASCII text survives the
		// round trip.
		return stream.toString(Context.DEFAULT_CHARSET.toString());
	}

	public static void write(final Object dom, final OutputStream stream)
			throws javax.xml.stream.FactoryConfigurationError, Exception {

		XMLStreamWriter streamWriter = XMLOutputFactory.newInstance().createXMLStreamWriter(stream,
				Context.DEFAULT_CHARSET.toString());

		final PrettyPrintXMLStreamHandler handler = new PrettyPrintXMLStreamHandler(streamWriter);
		// Every XMLStreamWriter call made by the Writer goes through the handler, which wraps the
		// real writer created above.
		streamWriter = (XMLStreamWriter) java.lang.reflect.Proxy.newProxyInstance(
				javax.xml.stream.XMLStreamWriter.class.getClassLoader(),
				new Class[] { javax.xml.stream.XMLStreamWriter.class }, handler);

		final Writer writer = new Writer();
		writer.write(dom, new XMLStreamWriterOutput(streamWriter));
		// The caller's stream is closed as well, so it cannot be written to after this returns.
		streamWriter.close();
		stream.close();
	}
}
