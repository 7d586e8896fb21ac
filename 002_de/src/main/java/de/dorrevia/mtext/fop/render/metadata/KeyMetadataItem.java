package de.dorrevia.mtext.fop.render.metadata;

import org.apache.avalon.framework.configuration.Configuration;
import org.apache.avalon.framework.configuration.ConfigurationException;
import org.apache.avalon.framework.configuration.ConfigurationUtil;
import de.dorrevia.mtext.api.editor.KeyValuePair;
import de.dorrevia.mtext.format.render.metadata.DocumentKeys;
import de.dorrevia.mtext.util.debug.Debug;
import de.dorrevia.mtext.util.dom.DOMUtils;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.URIResolver;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamSource;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.fop.apps.FOUserAgent;
import org.apache.fop.render.intermediate.IFDocumentHandler;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * @see de.dorrevia.mtext.fop.render.metadata.AbstractKeyHandler
 */
public abstract class KeyMetadataItem extends KeyMetadataValueExpander {
	protected static Log log = LogFactory.getLog(KeyMetadataItem.class);

	/** The parenting metadata. */
	private final KeyMetadata mMetadata;

	/** The metadata item handler type. */
	private final String mType;

	/**
	 * Specifies if an empty metadata value should be handled.
	 * @see #handle(IFDocumentHandler, DocumentKeys)
	 */
	private boolean mProduceIfEmpty;

	/**
	 * Creates a new <code>KeyMetadataItem</code> initialized
	 * with the given parenting metadata and type.
	 * @param metadata the metadata parenting this item
	 * @param type the metadata item type.
	 */
	public KeyMetadataItem(final KeyMetadata metadata, final String type) {
		mMetadata = metadata;
		mType = type;
	}

	/**
	 * Returns the parenting metadata.
	 * @return the parenting metadata
	 */
	public KeyMetadata getMetadata() {
		return mMetadata;
	}

	/**
	 * Returns the metadata item type.
	 * @return the metadata item type.
	 */
	public String getType() {
		return mType;
	}

	/**
	 * Holds all keys that are neither in the keys configuration nor in the document,
	 * so that each is reported only once.
	 * @see #expandVariable(String, DocumentKeys, StringBuffer)
	 */
	private final Map<String, String> mDiscarded = new HashMap<String, String>();

	// Inherit JavaDoc
	@Override
	protected boolean expandVariable(final String name, final DocumentKeys keys, final StringBuffer buffer) {
		// Try to get the current key value.
		// If the key is not configured, get it from the current content
		Map<String, KeyConfigItem> keyConfigs = mMetadata.getKeyConfigs();
		// A configured <key> takes precedence over a document key of the same name. Only
		// unconfigured names are read directly from the document.
		KeyConfigItem keyConfig = keyConfigs.get(name);
		if (keyConfig == null) {
			KeyValuePair key = keys.getKey(name);
			if (key == null) {
				// Each missing name is reported once per item instance rather than once per
				// expansion, since the item is reused for every occurrence.
				if (! mDiscarded.containsKey(name)) {
					Debug.message("Key name ${" + name + "} not found in the <key> configuration"
							+ " nor in the document itself - discarded (expanding value: \""
							+ getValueTemplate() + "\")", 3);
					mDiscarded.put(name, name);
				}
				return false;
			}
			// Document values are inserted without formatting and count as found whatever their
			// content.
			buffer.append(key.getValue());
			return true;
		} else {
			// Configured keys apply their default and format, and the variable counts as present
			// only when the resulting KeyValue is not empty.
			KeyValue value = keyConfig.getValue(keys);
			buffer.append(value.getValue());
			return !value.isEmpty();
		}
	}

	@Override
	@SuppressFBWarnings("SECXXEDOC")
	public void configure(Configuration cfg, final String type) throws ConfigurationException {
		// Read from the inline element before cfg may be replaced below, so an external document
		// cannot set this flag.
		mProduceIfEmpty = cfg.getAttributeAsBoolean("produce-if-empty", false);

		// With a uri, an external document supplies the configuration passed to super.configure in
		// place of the inline element.
		String uri = cfg.getAttribute("uri", null);
		if (null != uri) {
			IFDocumentHandler documentHandler = getMetadata().getKeyHandler().getDocumentHandler();
			FOUserAgent userAgent = documentHandler.getContext().getUserAgent();
			// The uri is resolved against the user agent's base URL through FOP's resolver.
			URIResolver resolver = userAgent.getFactory().getURIResolver();
			Source src;
			try {
				src = resolver.resolve(uri, userAgent.getBaseURL());
			} catch (TransformerException e) {
				throw new ConfigurationException("Error resolving external metadata: '" + uri + "'", e);
			}
			if (src == null) {
				throw new ConfigurationException("Error resolving external metadata: '" + uri + "'");
			}

			try {
				Document document;
				// Only DOM and stream sources are handled. Any other source fails, and the catch
				// below reports it as a ConfigurationException.
				if (src instanceof DOMSource) {
					document = (Document)((DOMSource)src).getNode();
				} else if (src instanceof StreamSource) {
					DocumentBuilder builder = DOMUtils.newDocumentBuilder();
					document = builder.parse(((StreamSource)src).getInputStream());
				} else {
					throw new IllegalArgumentException("Unsupported configuration source class: " + src.getClass());
				}
				// The first metadata-item element anywhere in the document is used, and any
				// further ones are ignored.
				Element root = (Element)document.getElementsByTagName("metadata-item").item(0);
				cfg = ConfigurationUtil.toConfiguration(root);
			} catch (Exception e) {
				throw new ConfigurationException("Error parsing external metadata: '" + uri + "'", e);
			}
		}
		super.configure(cfg, type);
	}


	/**
	 * Expands the value for the given keys and renders it,
	 * unless it is empty and empty values should not be produced.
	 * @param documentHandler the document the values should be emitted to
	 * @param keys the key values currently set in the document
	 */
	public final void handle(final IFDocumentHandler documentHandler, final DocumentKeys keys)
			throws IOException
	{
		// An empty value is skipped unless produce-if-empty was set, in which case the empty text
		// is still rendered.
		KeyValue value = getValue(keys);
		if (!value.isEmpty() || mProduceIfEmpty) {
			handle(documentHandler, value.getValue());
		}
	}

	/**
	 * Renders the expanded value.
	 * Called by <code>handle(IFDocumentHandler, DocumentKeys)</code>.
	 * @param documentHandler the document the values should be emitted to
	 * @param value the expanded value
	 * @throws IOException if an I/O error occurred using the given
	 * <code>documentHandler</code>.
	 */
	protected abstract IFDocumentHandler handle(IFDocumentHandler documentHandler, final String value) throws IOException;
}
