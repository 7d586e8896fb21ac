package de.dorrevia.moms.configuration.writer;

import de.dorrevia.moms.castor.CastorMappingFactory;
import de.dorrevia.moms.configuration.model.Configuration;
import de.dorrevia.xmlutil.XMLUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.exolab.castor.xml.Marshaller;
import org.w3c.dom.Document;

/**
 * Writes a configuration object into a xml structure file
 */
public class ConfigurationWriter {
	/**
	 * Writes a configuration object into a xml file
	 */
	public static void writeConfiguration(Configuration config, Writer w) throws Exception {
		Marshaller marshaller = CastorMappingFactory.getConfigurationMarshaller();

		// marshal into a DOM first, then serialize it through the filtering writer
		Document doc = XMLUtils.createNewDocument();
		marshaller.setResult(new DOMResult(doc));
		marshaller.marshal(config);

		// Closing the filtering writer also closes the caller's writer w.
		try (Writer writer = new XmlWriter(w)) {
			XMLUtils.transform(new DOMSource(doc), new StreamResult(writer));
		}
	}

	/**
	 * Writes a configuration object into a xml file
	 */
	public static void writeConfiguration(Configuration config, OutputStream outputStream)
			throws Exception {
		Marshaller marshaller = CastorMappingFactory.getConfigurationMarshaller();
		// Closing also closes the caller's stream, and UTF-8 is used.
		try (Writer writer = new OutputStreamWriter(outputStream, StandardCharsets.UTF_8)) {
			marshaller.setXmlStreamWriter(XMLUtils.createXMLStreamWriter(writer));
			marshaller.marshal(config);
		}
	}

	/**
	 * Adds the namespace declarations after the second '>' and strips the temporary DOM node id attribute.
	 */
	private static class XmlWriter extends Writer {
		/**
		 * Characters matching this text in order are held back, and a complete match is dropped.
		 */
		private static String REMOVE_STR = "tmpDomNodeId=\"0\"";

		private Writer out;
		private int index = 0;

		protected XmlWriter(Writer out) {
			this.out = out;
		}

		@Override
		public void close() throws IOException {
			out.close();
		}

		@Override
		public void flush() throws IOException {
			out.flush();
		}

		@Override
		public void write(char[] cbuf, int off, int len) throws IOException {
			// Each character goes through write(int), so matching and counting carry across buffer
			// boundaries.
			for (int pos = off; pos < off + len; pos++) {
				write(cbuf[pos]);
			}
		}

		/**
		 * Counts every '>' written. The writer is created per call, so counting starts at zero for
		 * each document.
		 */
		int gtCount = 0;
		StringBuilder searchBuf;

		@Override
		public void write(int c) throws IOException {
			if (c == '>') {
				gtCount++;
				// Only the second '>' triggers the insertion, which is written before that '>' so
				// it lands inside the tag it closes.
				if (gtCount == 2) {
					out.write(
							" xmlns=\"http://www.vendor.example/moms/conf\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"");
				}
			}

			if (c == REMOVE_STR.charAt(index)) {
				if (index == 0) {
					searchBuf = new StringBuilder();
				}
				searchBuf.append((char) c);
				index++;
				if (index == REMOVE_STR.length()) {
					index = 0;
					searchBuf = null;
				}
				return;
			}

			// A partial match that breaks off is written out unchanged before the current
			// character.
			if (index > 0) {
				out.write(searchBuf.toString());
				index = 0;
				searchBuf = null;
			}

			out.write(c);
		}
	}
}
