/*
 * Parses barcode XML into a BarcodeImageObj and resolves "$name" parameter references along the
 * way. A SAX parser with secure processing and DOCTYPE rejection feeds a handler derived from
 * BarcodeContentHandler. Each element's text is buffered, and at the element's end it is appended
 * to the barcode lines, either as a parameter value or as encoded literal text, before the base
 * handler sees the end tag. The closing Barcode element finishes the object, which is then
 * returned.
 */
package de.dorrevia.mtext.tonic.format.intermediate;

import de.dorrevia.mtext.editor.model.BarcodeException;
import de.dorrevia.mtext.format.extensions.barcode.BarcodeContentHandler;
import de.dorrevia.mtext.format.extensions.barcode.BarcodeImageObj;
import de.dorrevia.mtext.format.util.BarcodeUtil;

import java.io.IOException;
import java.io.StringReader;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class BarcodeImageObjFactory {
	static class BarcodeContentResolvingHandler extends BarcodeContentHandler {
		private Map<String, String> mParams;

		private StringBuilder mCharacters = new StringBuilder();

		public BarcodeContentResolvingHandler(Map<String, String> params) {
			mParams = params;
			// Sets the inherited barcode version to 2 for everything this handler parses.
			mBarcodeVersion = 2;
		}

		@Override
		public void startElement(String uri, String localName, String name,
				Attributes attributes) throws SAXException {
			// A Barcode element only starts a new line buffer and is not passed to the base
			// handler. Every start tag resets the text buffer, so only text after the last opening
			// tag reaches the next end tag.
			if ("Barcode".equals(name)) {
				mBarcodeLines = new StringBuilder();
			} else {
				super.startElement(uri, localName, name, attributes);
			}

			mCharacters.setLength(0);
		}

		@Override
		public void characters(char[] ch, int start, int length)
				throws SAXException {
			mCharacters.append(ch, start, length);
		}

		/**
		 * Does nothing before a Barcode element has started or while no current element is set.
		 * For example, "$amount" with "amount" in params becomes that parameter's value, encoded
		 * only inside an Input element. Any other text, including "$name" for an unknown name, is
		 * encoded and appended whole.
		 */
		private void processCharacters() {
			if ((mBarcodeLines == null) || (mCurrentElementName == null)) {
				return;
			}

			boolean paramEvaluated = false;
			String value = mCharacters.toString();
			if ((mParams != null) && value.startsWith("$")) {
				String paramName = value.substring(1);
				if (mParams.containsKey(paramName)) {
					paramEvaluated = true;

					String paramValue = mParams.get(paramName);
					if ("Input".equals(mCurrentElementName)) {
						paramValue = BarcodeUtil.encode(paramValue);
					}

					mBarcodeLines.append(paramValue);
				}
			}

			if (!paramEvaluated) {
				mBarcodeLines.append(BarcodeUtil.encode(value));
			}
		}

		@Override
		public void endElement(String uri, String localName, String name)
				throws SAXException {
			// The Barcode end tag finishes the object without processing its own text; other end
			// tags flush the buffered text first so it is appended before the base handler handles
			// the end.
			if ("Barcode".equals(name)) {
				finishBarcode();
			} else {
				processCharacters();
				super.endElement(uri, localName, name);
			}
		}
	}

	public static BarcodeImageObj getBarcodeFromXml(String xmlData,
			Map<String, String> params) throws BarcodeException {
		SAXParserFactory saxParserFactory = SAXParserFactory.newInstance();
        try {
            // If setting these features fails, the exception is ignored and parsing continues with
            // the factory's defaults.
            saxParserFactory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
            // reject DOCTYPE declarations so no external entities get resolved
            saxParserFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (SAXException | ParserConfigurationException e) {
            // should never happen
        }

		BarcodeContentHandler handler = new BarcodeContentResolvingHandler(params);

		try {
			SAXParser saxParser = saxParserFactory.newSAXParser();
			InputSource inputSource = new InputSource(new StringReader(xmlData));
			saxParser.parse(inputSource, handler);
		} catch (ParserConfigurationException | SAXException | IOException e) {
			String message = "Cannot parse barcode xml data.";
			// Any parser setup, SAX or I/O error becomes a BarcodeException that carries the same
			// text as both messages.
			throw new BarcodeException(message, message, e);
		}

		return (BarcodeImageObj) handler.getObject();
	}
}
