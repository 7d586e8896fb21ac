/*
 * Reads an XML configuration of font sets and output destinations and builds a
 * DestinationConfiguration in which each Destination carries its own generated FOP configuration.
 * parse stores the checksum and loads the root document once. It then reads the font sets into two
 * maps keyed by set name, and parses the destination-defaults element followed by each named
 * destination, resolving inherit-from chains in repeated passes. parseDestination fills a
 * Destination copied from a template and ends by calling getFOPConfig. getFOPConfig assembles a
 * fresh fop document from the destination's fields, its font set and a renderer element merged
 * along the inheritance chain. Font sets must be read before destinations, and the defaults before
 * the others, because later steps look up this shared state.
 */
package de.dorrevia.mtext.config;

import org.apache.avalon.framework.configuration.Configuration;
import org.apache.avalon.framework.configuration.ConfigurationUtil;
import org.apache.avalon.framework.configuration.DefaultConfiguration;
import org.apache.avalon.framework.configuration.DefaultImmutableConfiguration;
import de.dorrevia.extension.ExtensionConfiguration;
import de.dorrevia.extension.ExtensionConfigurationParser;
import de.dorrevia.extension.ExtensionException;
import de.dorrevia.mtext.docstore.classloader.ResourceClassLoaderFactory;
import de.dorrevia.mtext.docstore.provider.IResourceProvider;
import de.dorrevia.mtext.editor.model.UnitValue;
import de.dorrevia.mtext.editor.model.WatermarkDefinition;
import de.dorrevia.mtext.editor.model.WatermarkLayerType;
import de.dorrevia.mtext.format.extensions.barcode.ImageConverterBarcode4JRendered;
import de.dorrevia.mtext.resource.FolderName;
import de.dorrevia.mtext.resource.InvalidFolderNameException;
import de.dorrevia.mtext.util.StringUtilities;
import de.dorrevia.mtext.util.debug.Debug;
import de.dorrevia.mtext.util.dom.DOMUtils;
import de.dorrevia.mtext.util.misc.DefaultContextFactory;
import de.dorrevia.util.context.Context;
import de.dorrevia.util.context.ContextException;

import java.io.IOException;
import java.text.MessageFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Source;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamSource;

import org.apache.fop.image.AttachmentFontMapping;
import org.apache.fop.image.PDFReaderEngine;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Builds on ExtensionConfigurationParser, whose inherited parseExtensionConfiguration is used here
 * for the post-processor, key-handler and printer-info-provider elements. The
 * getExtensionClassLoader override lets those classes be loaded through the resource provider.
 */
public class DestinationConfigurationParser extends ExtensionConfigurationParser {
	/**
	 * Helper class describing the mapping of attributes to the corresponding
	 * tonic escape options.
	 */
	public static class EscapeOptionMapping {
		private int mEscapeOption;
		private String mAttrName;
		Boolean mDefaultValue;

		/**
		 * Creates a new instance of class {@code EscapeOptionMapping} using the
		 * specified parameter values.
		 * 
		 * @param escapeOption
		 *            the tonic escape option.
		 * @param attrName
		 *            the name of the corresponding configuration attribute.
		 * @param defaultValue
		 *            the default value of the attribute, may be {@code null}.
		 */
		public EscapeOptionMapping(int escapeOption, String attrName,
				Boolean defaultValue) {
			// The option constants used in ESCAPE_OPTIONS_MAPPING are distinct powers of two, from
			// 1 to 64, one per attribute name.
			mEscapeOption = escapeOption;
			mAttrName = attrName;
			// A null default means the attribute has no implicit value; in ESCAPE_OPTIONS_MAPPING
			// only retain-apostrophe and retain-left-angle-bracket default to TRUE.
			mDefaultValue = defaultValue;
		}

		/**
		 * Gets the constant representing the tonic escape option.
		 * 
		 * @return the escape option.
		 */
		public int getEscapeOption() {
			return mEscapeOption;
		}

		/**
		 * Returns the name of the corresponding configuration attribute.
		 * 
		 * @return the name of the corresponding configuration attribute.
		 */
		public String getAttrName() {
			return mAttrName;
		}

		/**
		 * Returns the default value of the attribute, if no explicit value is
		 * configured.
		 * 
		 * @return the default value of the attribute. May be {@code null}
		 *         meaning there is no explicit default value for the escape
		 *         option.
		 */
		public Boolean getDefaultValue() {
			return mDefaultValue;
		}
	}

	/**
	 * Array containing the mapping of attributes to the corresponding tonic
	 * escape options.
	 */
	public final static EscapeOptionMapping[] ESCAPE_OPTIONS_MAPPING = new EscapeOptionMapping[] {
			new EscapeOptionMapping(1, "retain-caret", null),
			new EscapeOptionMapping(2, "retain-underscore", null),
			new EscapeOptionMapping(4, "retain-semicolon", null),
			new EscapeOptionMapping(8, "retain-hash", null),
			new EscapeOptionMapping(16, "retain-starting-dot", null),
			new EscapeOptionMapping(32, "retain-apostrophe", Boolean.TRUE),
			new EscapeOptionMapping(64, "retain-left-angle-bracket", Boolean.TRUE) };

	//
	// default section path where to search for the mtext context in the down
	// loaded formatter configuration
	//
	private static final String[] DEFAULT_MTEXT_CONTEXT_SECTION_PATH = new String[] { "MTextConfigParams" };

	/**
	 * Names of the elements looked for in the configuration XML. Several are reused for the
	 * elements written into the generated FOP configuration, and the protected and public ones are
	 * visible outside this class.
	 */
	protected static final String ELEMENT_NAME__DESTINATIONS = "destinations";
	private static final String ELEMENT_NAME__DESTINATION = "destination";
	private static final String ELEMENT_NAME__DESTINATION_DEFAULTS = "destination-defaults";

	protected static final String ELEMENT_NAME__KEYS = "keys";
	protected static final String ELEMENT_NAME__KEY = "key";
	private static final String ELEMENT_NAME__KEY_HANDLER = "key-handler";
	private static final String ELEMENT_NAME__PRINTER_INFO_PROVIDER = "printer-info-provider";

	protected static final String ELEMENT_NAME__FONTS = "fonts";
	protected static final String ELEMENT_NAME__FONT = "font";
	public static final String ELEMENT_NAME__FONT_SET = "font-set";
	private static final String ELEMENT_NAME__FONT_NAME_ALIASES = "font-name-aliases";
	private static final String ELEMENT_NAME__FONT_NAME_ALIAS = "font-name-alias";
	protected static final String ELEMENT_NAME__FONT_FAMILY = "font-family";

	/**
	 * renderer appears both inside a destination and inside the top-level renderers section, and
	 * getFOPConfig merges the two.
	 */
	private static final String ELEMENT_NAME__RENDERER = "renderer";
	private static final String ELEMENT_NAME__PAGE_POS = "page-pos";
	private static final String ELEMENT_NAME__ODD_PAGE = "odd-page";
	private static final String ELEMENT_NAME__EVEN_PAGE = "even-page";
	private static final String ELEMENT_NAME__POST_PROCESOR = "post-processor";

	private static final String ELEMENT_NAME__RENDERERS = "renderers";
	private static final String ELEMENT_NAME__FOP = "fop";
	private static final String ELEMENT_NAME__FONT_BASE = "font-base";
	private static final String ELEMENT_NAME__BASE = "base";
	private static final String ELEMENT_NAME__BARCODE_ENGINE = "barcode-engine";
	protected static final String ELEMENT_NAME__SOURCE_RESOLUTION = "source-resolution";
	private static final String ELEMENT_NAME__TARGET_RESOLUTION = "target-resolution";
	private static final String ELEMENT_NAME__APPLY_METRICS_CORRECTION = "apply-metrics-correction";
	private static final String ELEMENT_NAME__ENABLE_DOCUMENT_STRUCTURE_INFORMATION = "enable-document-structure-information";

	/**
	 * watermark is accepted directly under a destination and as children of watermarkGroup;
	 * getFOPConfig writes all of them inside a single watermarkGroup element.
	 */
	public static final String ELEMENT_NAME__WATERMARK = "watermark";
	public static final String ELEMENT_NAME__WATERMARK_GROUP = "watermarkGroup";

	/**
	 * Attribute names. Renderer elements carry mime-type in the source, while the renderer in the
	 * generated FOP configuration carries mime instead.
	 */
	private static final String ATRIBUTE_NAME__NAME = "name";
	private static final String ATRIBUTE_NAME__RESOURCE = "resource";
	private static final String ATRIBUTE_NAME__FROM_NAME = "from-name";
	private static final String ATRIBUTE_NAME__TO_NAME = "to-name";
	private static final String ATRIBUTE_NAME__MIME = "mime";
	private static final String ATRIBUTE_NAME__MIME_TYPE = "mime-type";
	protected static final String ATRIBUTE_NAME__X = "x";
	protected static final String ATRIBUTE_NAME__Y = "y";
	protected static final String ATRIBUTE_NAME__TOP = "top";
	protected static final String ATRIBUTE_NAME__LAYER = "layer";
	public static final String ATTRIBUTE_NAME__PAGE_ORIENTATION = "page-orientation";
	public static final String ATTRIBUTE_NAME__PAGE_SIDE = "page-side";
	public static final String ATTRIBUTE_NAME__PAPER_SOURCES = "paper-sources";
	protected static final String ATRIBUTE_NAME__ODD_PAGE = "odd-page";
	protected static final String ATRIBUTE_NAME__EVEN_PAGE = "even-page";
	protected static final String ATRIBUTE_NAME__LEFT = "left";
	protected static final String ATRIBUTE_NAME__TOP_ODD = "top-odd";
	protected static final String ATRIBUTE_NAME__LEFT_ODD = "left-odd";
	protected static final String ATRIBUTE_NAME__TOP_EVEN = "top-even";
	protected static final String ATRIBUTE_NAME__LEFT_EVEN = "left-even";
	protected static final String ATRIBUTE_NAME__CLASS = "class";
	/**
	 * Set to 1.0 on the generated fop root element.
	 */
	private static final String ATRIBUTE_NAME__VERSION = "version";

	private static final String ELEMENT_NAME__SHOW_HIDDEN = "show-hidden";

	private static final String ELEMENT_NAME__PDF_READER_ENGINE = "pdf-reader-engine";

	public static final String ELEMENT_NAME__REPLACEMENT_CHARACTER = "replacement-character";

	private static final String ELEMENT_NAME__ATTACHMENT_FONT_MAPPING = "attachment-font-mapping";

	private static final String ELEMENT_NAME__USE_COMBOBOX_DESCRIPTION = "use-combobox-description";

	protected static final String ELEMENT_NAME__ESCAPE_OPTIONS = "escape-options";

	protected static final String ELEMENT_NAME__ESCAPE_OPTIONS_TONIC = "tonic-use-escape-options";

	protected static final String ELEMENT_NAME__HIGHLIGHT_WHEN_RESOLVING = "highlight-when-resolving";

	protected static final String ELEMENT_NAME__DATANODE_REFERENCE_STRICT_MODE = "datanode-reference-strict-mode";

	/**
	 * inherit-from on a destination names the destination whose parsed values it starts from;
	 * parseDestinations resolves these names.
	 */
	private static final String ATRIBUTE_NAME__INHERIT_FROM = "inherit-from";

	/**
	 * Names the font set whose fonts go into a separate bitmap-generating-font-set element of the
	 * FOP configuration.
	 */
	public static final String ELEMENT_NAME__BITMAP_FONT_SET = "bitmap-generating-font-set";

	/**
	 * Destination child sections that are converted to Avalon configurations and combined with any
	 * inherited ones in parseDestination.
	 */
	public static final String ELEMENT_NAME__AFP_RESOURCES = "afp-resources";

	public static final String ELEMENT_NAME__PCL_RESOURCES = "pcl-resources";

	/**
	 * Default source resolution written into the FOP configuration.
	 */
	protected int DEFAULT_RESOLUTION = 72;

	/**
	 * Maps a font-set name to its FontSet with aliases; filled by parseFontSets and read when a
	 * destination names a font set.
	 */
	private Map mFontSets;

	/**
	 * Maps a font-set name to the font-set element of the source document; createFontsElement
	 * works on an imported copy, so the stored element is not altered there.
	 */
	private Map mFontSetsFOPConf;

	/**
	 * Replaced by a new instance on every parse. parseDestination reads its destination defaults,
	 * so setDestinationDefaults must run before any non-default destination is parsed.
	 */
	protected DestinationConfiguration mDestinationConfiguration;

	/**
	 * Checksum handed to parse; when it is null, getFOPConfig puts a random UUID into each
	 * configuration-checksum attribute instead.
	 */
	private String mConfigurationChecksum;

	// Wurzel Knoten, also der gesamte XML Baum
	protected Document mRootDocument;


	/**
	 * Renderer element of destination-defaults, recorded while the defaults are parsed and
	 * appended last to a destination's renderer merge chain when the MIME types match.
	 */
	private Element mDefaultDestinationRendererElement;

	/**
	 * MIME type of the default renderer, compared with each non-default destination's renderer
	 * MIME type.
	 */
	private String mDefaultDestinationMimeType;

	/**
	 * Maps each named destination to its source element; the renderer merge walks this map along
	 * inherit-from links.
	 */
	private Map<String, Element> mDestinationElementMap;

	/**
	 * Maps a destination name to its inherit-from value, only for destinations that declare one;
	 * entries stay here even after the destination is built.
	 */
	private Map<String, String> mDestinationInheritMap;

	/**
	 * Parsed destinations by name, used while resolving inheritance to find parents that are
	 * already built.
	 */
	private Map<String, Destination> mDestinationMap;

	/**
	 * When true, a failing extension class makes parseDestination throw ConfigurationException;
	 * when false the failure is only logged.
	 */
	private boolean mRequireExtensionClasses = true;

	/**
	 * May be null, in which case extension classes come from the superclass's default loader.
	 */
	private final IResourceProvider mResourceProvider;

	/**
	 * Neue Instanz erzeugen und gleich den Ressource-Provider uebergeben
	 * 
	 * @param resourceProvider
	 */
	public DestinationConfigurationParser(IResourceProvider resourceProvider) {
		// The font-set maps start empty and are not cleared by parse, so their entries persist
		// across calls on one instance.
		mFontSets = new HashMap();
		mFontSetsFOPConf = new HashMap();
		mResourceProvider = resourceProvider;
	}

	/**
	 * Determines a checksum for a content.
	 * 
	 * @param contentChecksum
	 *            the initial content checksum.
	 * @param validAt
	 *            the date the content must be valid, or {@code null} if no
	 *            valid at has to be taken into account.
	 * @return the content checksum.
	 */
	public static String makeContentChecksum(String contentChecksum,
			Date validAt) {
		// Appends '@' plus the epoch milliseconds of validAt. For example, 'abc' with a date of
		// 1000 ms gives 'abc@1000', and a null checksum gives '@1000'. A null date returns the
		// checksum unchanged, even when it is null.
		if (validAt != null) {
			String validAtString = "@" + Long.toString(validAt.getTime());
			if (contentChecksum == null) {
				contentChecksum = validAtString;
			} else {
				contentChecksum += validAtString;
			}
		}
		return contentChecksum;
	}

	/**
	 * @see de.dorrevia.extension.ExtensionConfigurationParser#getExtensionClassLoader()
	 */
	@Override
	protected ExtensionClassLoader getExtensionClassLoader() {
		// Without a provider the inherited loader is used, and a level-3 debug message is
		// recorded.
		if (mResourceProvider == null) {
			Debug.message("No resource provider available to load extension classes, using the default class loader.", 3);
			return super.getExtensionClassLoader();
		}
		try {
			// The loader serves classes from the project folder named Configuration through the
			// resource provider, and is also given the current thread's context class loader.
			final ClassLoader resourceClassLoader = ResourceClassLoaderFactory.getInstance(
					mResourceProvider,
					FolderName.fromProjectName("Configuration"),
					Thread.currentThread().getContextClassLoader());
			// Adapts the ClassLoader to the ExtensionClassLoader interface; a class that cannot be
			// found surfaces to the caller as ClassNotFoundException.
			return new ExtensionClassLoader() {
				@Override
				public Class getExtensionClass(String className)
						throws ClassNotFoundException {
					return resourceClassLoader.loadClass(className);
				}
			};
		} catch (InvalidFolderNameException e) {
			// An invalid folder name or an I/O failure while creating the loader is reported, and
			// the inherited loader is returned so parsing can go on.
			Debug.reportException("Error initializing resource class loader.", e);
			return super.getExtensionClassLoader();
		} catch (IOException e) {
			Debug.reportException("Error initializing resource class loader.", e);
			return super.getExtensionClassLoader();
		}
	}

	/**
	 * lies einen Atribut-Wert aus einem gegebenen Element, bei fehlendem Attribut
	 * wird Exception geworfen
	 * 
	 * @param elem
	 * @param attributeName
	 * @return
	 * @throws ConfigurationException
	 */
	protected String getAttributeValue(Element elem, String attributeName)
			throws ConfigurationException {
		// Delegates with required set to true, so the result is never null; a missing attribute
		// throws ConfigurationException instead.
		return getAttributeValue(elem, attributeName, true);
	}

	/**
	 * lies einen Atribut-Wert aus einem gegebenen Element, bei fehlendem
	 * Pflicht-Attribut wird Exception geworfen
	 * 
	 * @param elem
	 * @param attributeName
	 * @param required
	 * @return atribut-wert oder null, falls nicht gefunden
	 * @throws ConfigurationException
	 */
	protected String getAttributeValue(Element elem, String attributeName,
			boolean required) throws ConfigurationException {
		// An attribute that is present with an empty value is returned as an empty string, not
		// treated as missing.
		Node attr = elem.getAttributes().getNamedItem(attributeName);
		if (attr == null && required) {
			throw new ConfigurationException("Missing required attribute '"
					+ attributeName + "' in element '" + elem.getNodeName()
					+ "'");
		}
		return attr == null ? null : attr.getNodeValue();
	}

	protected String getAttributeValue(Element elem, String attributeName,
			String defaultValue) throws ConfigurationException {
		// The default is only used when the attribute is absent; an empty attribute value is
		// returned as it is.
		String value = getAttributeValue(elem, attributeName, false);
		return value == null ? defaultValue : value;
	}

	/*
	 * Liest alle Renderer aus und liefert den Renderer, dessen mime-type mit
	 * dem uebergebenen uebereinstimmt
	 */
	private Element getRendererElement(String aRendererName)
			throws ConfigurationException {
		// Searches the renderers section under the document root, not under the destination, and
		// returns the first renderer whose mime-type equals the given name exactly, case included.
		Element documentElement = mRootDocument.getDocumentElement();
		Element elementRenderers = DOMUtils.getChildElement(documentElement,
				ELEMENT_NAME__RENDERERS);
		if (elementRenderers != null) {
			List<Element> elementRendererList = DOMUtils.getChildElements(
					elementRenderers, ELEMENT_NAME__RENDERER);
			int size = elementRendererList.size();
			for (int ii = 0; ii < size; ii++) {
				Element rendererChild = elementRendererList.get(ii);
				// Every renderer checked here must have mime-type; one lacking it throws
				// ConfigurationException, even if a later renderer would have matched.
				String mimeType = getAttributeValue(rendererChild,
						ATRIBUTE_NAME__MIME_TYPE);
				if (mimeType.equals(aRendererName)) {
					return rendererChild; // gefunden
				}
			}
			return null; // nichts gefunden
		}
		return null; // kein renderers-Element
	}

	/**
	 * erzeugt FOP Config Node aus den mergede destination Werten
	 * 
	 * @param aDestination
	 *            ist die destination Configuration
	 * @param aRendererElement
	 *            das Renderer-Element der Destination, kann null sein
	 * @return
	 * @throws ConfigurationException
	 */
	Configuration getFOPConfig(Destination aDestination,
			Element aRendererElement) throws ConfigurationException {
		Element fopRoot;
		Element resultRendererElement;
		DocumentBuilder builder;
		// Builds the FOP configuration in a new DOM document, so every element taken from the
		// source document is imported rather than appended directly.
		try {
			builder = DOMUtils.newDocumentBuilder();
		} catch (ParserConfigurationException e) {
			throw new ConfigurationException(
					"Error when creating fop configuration", e);
		}
		Document fopDocument = builder.newDocument();
		fopRoot = fopDocument.createElement(ELEMENT_NAME__FOP);

		// An absent font set yields an empty fonts element. Any font-base child of the set is
		// copied to the fop root before anything else.
		FontSet fontSet = aDestination.getFontSet();
		Element fontsElement = createFontsElement(fopDocument, fontSet);
		copyFontBaseNode(fopDocument, fopRoot, fontsElement);
		FontSet bitmapFontSet = aDestination.getBitmapFontSet();
		Element bitmapFontSetElement = null;
		// A bitmap font set gets its own fonts element and font-base copy, wrapped in
		// bitmap-generating-font-set; the wrapper is attached to the root only after the renderer
		// is built.
		if (bitmapFontSet != null) {
			bitmapFontSetElement = fopDocument
			.createElement(ELEMENT_NAME__BITMAP_FONT_SET);
			Element bitmapFontsElement = createFontsElement(fopDocument, bitmapFontSet);
			bitmapFontSetElement.appendChild(bitmapFontsElement);
			copyFontBaseNode(fopDocument, bitmapFontSetElement, bitmapFontsElement);
		}

		// The global renderer for the destination's MIME type is combined with the destination's
		// own renderer. The four branches cover both present, neither present, and each one alone.
		Element locRendererFromRenderers = getRendererElement(aDestination
				.getRendererMimeType());
		// Renderer der Destination und Renderer aus dem renderers-Abschnitt
		// zusammenfuehren; fehlen beide, wird ein leerer Renderer erzeugt
		if (locRendererFromRenderers != null && aRendererElement != null) {
			// Both are imported because they belong to the source document. In the merge the
			// destination's children win, and the global renderer only adds child elements whose
			// names are missing.
			aRendererElement = (Element) fopDocument.importNode(
					aRendererElement, true);
			locRendererFromRenderers = (Element) fopDocument.importNode(
					locRendererFromRenderers, true);
			resultRendererElement = mergeFirstLevelSubnodes(aRendererElement,
					locRendererFromRenderers);
		} else if (locRendererFromRenderers == null
				&& aRendererElement == null) {
			// With no renderer anywhere, a bare renderer element carries only the MIME type, so
			// the attribute read below still finds a value.
			resultRendererElement = fopDocument
			.createElement(ELEMENT_NAME__RENDERER);
			resultRendererElement.setAttribute(ATRIBUTE_NAME__MIME_TYPE,
					aDestination.getRendererMimeType());
		} else if (locRendererFromRenderers != null) {
			resultRendererElement = (Element) fopDocument.importNode(
					locRendererFromRenderers, true);
		} else {
			resultRendererElement = (Element) fopDocument.importNode(
					aRendererElement, true);
		}

		// Special case for preview mode: We need a mime type to initialize
		// formatting, so the default output mime type is used.
		String locMime = resultRendererElement
		.getAttribute(ATRIBUTE_NAME__MIME_TYPE);
		// The preview destination always formats with the default output MIME type, whatever its
		// renderer says.
		String destinationName = aDestination.getName();
		if (destinationName != null
				&& destinationName.equals("preview")) {
			locMime = DestinationConfiguration.getDefaultOutputMime();
		}

		// The source attribute mime-type is replaced by mime in the output; in the preview case
		// mime receives the default output MIME type.
		resultRendererElement.removeAttribute(ATRIBUTE_NAME__MIME_TYPE);
		resultRendererElement.setAttribute(ATRIBUTE_NAME__MIME, locMime);

		// When the renderer already has a fonts child, only the font entries of the font set are
		// added to it; otherwise the whole fonts element is attached to the renderer.
		Node fontsElem = DOMUtils.getChildElement(resultRendererElement,
				ELEMENT_NAME__FONTS);
		if (fontsElem != null) {
			// die font-Eintraege des Fontsets an die fonts des Renderers
			// anhaengen
			List<Element> children = DOMUtils.getChildElements(fontsElement,
					ELEMENT_NAME__FONT);
			int size = children.size();
			for (int i = 0; i < size; i++) {
				Element item = children.get(i);
				// appendChild moves each font out of fontsElement, so after this loop fontsElement
				// no longer holds those font children.
				fontsElem.appendChild(item);
			}
		} else {
			resultRendererElement.appendChild(fontsElement);
		}
		if (bitmapFontSetElement != null) {
			fopRoot.appendChild(bitmapFontSetElement);
		}
		Element renderersElem = fopDocument
		.createElement(ELEMENT_NAME__RENDERERS);
		// A deep clone goes into renderers; resultRendererElement itself is still read later, for
		// the disable-hpgl check.
		renderersElem.appendChild(resultRendererElement.cloneNode(true));

		fopRoot.setAttribute(ATRIBUTE_NAME__VERSION, "1.0");

		// Checksum to distinguish different configurations.
		String checksum = aDestination.getName() + ":";
		// The checksum is the destination name, a colon and the configuration checksum, for
		// example 'print:abc'. Without a checksum, a random UUID makes every generated
		// configuration distinct.
		if (mConfigurationChecksum == null) {
			checksum += UUID.randomUUID().toString();
		} else {
			checksum += mConfigurationChecksum;
		}
		fopRoot.setAttribute("configuration-checksum", checksum);
		fopRoot.appendChild(renderersElem);
		// Keys are imported deeply, copying the source element together with all its children.
		if (aDestination.getKeyConfig() != null) {
			Element keyConfig = aDestination.getKeyConfig();
			// deep import inklusive der Kinder
			Node keyConfigNode = fopDocument.importNode(keyConfig, true);
			fopRoot.appendChild(keyConfigNode);
		}
		if (aDestination.getBase() != null) {
			Element baseElem = fopDocument.createElement(ELEMENT_NAME__BASE);
			baseElem.setTextContent(aDestination.getBase().toString());
			fopRoot.appendChild(baseElem);
		}
		// Source resolution comes from getSourceResolution, which is 72 unless a subclass
		// overrides it; target resolution comes from the destination.
		Element sourceResolutionElem = fopDocument
		.createElement(ELEMENT_NAME__SOURCE_RESOLUTION);
		sourceResolutionElem.setTextContent(Integer
				.toString(getSourceResolution()));
		fopRoot.appendChild(sourceResolutionElem);
		Element targetResolutionElem = fopDocument
		.createElement(ELEMENT_NAME__TARGET_RESOLUTION);
		targetResolutionElem.setTextContent(Integer.toString(aDestination
				.getTargetResoulution()));
		fopRoot.appendChild(targetResolutionElem);
		Element pageOffetsElem = fopDocument
		.createElement(ELEMENT_NAME__PAGE_POS);
		// All four offsets are always written from the destination's PagePosData; values parsed
		// from page-pos by parseDestination are in millipoints.
		pageOffetsElem.setAttribute(ATRIBUTE_NAME__LEFT_EVEN,
				Integer.toString(aDestination.getPagePosData()
						.getEvenPagePosLeft()));
		pageOffetsElem.setAttribute(ATRIBUTE_NAME__LEFT_ODD,
				Integer.toString(aDestination.getPagePosData()
						.getOddPagePosLeft()));
		pageOffetsElem.setAttribute(ATRIBUTE_NAME__TOP_EVEN,
				Integer.toString(aDestination.getPagePosData()
						.getEvenPagePosTop()));
		pageOffetsElem
		.setAttribute(ATRIBUTE_NAME__TOP_ODD,
				Integer.toString(aDestination.getPagePosData()
						.getOddPagePosTop()));
		fopRoot.appendChild(pageOffetsElem);

		// watermarks, * -> mehrere
		List<WatermarkDefinition> watermarks = aDestination.getWatermark();
		// Requires a non-null watermark list from the destination; an empty list writes no
		// watermarkGroup at all.
		if (!watermarks.isEmpty()) {
			Element watermarksElem = fopDocument.createElement(ELEMENT_NAME__WATERMARK_GROUP);
			fopRoot.appendChild(watermarksElem);
			for (WatermarkDefinition watermark : watermarks) {
				Element watermarkElem = fopDocument.createElement(ELEMENT_NAME__WATERMARK);
				watermarkElem.setAttribute(ATRIBUTE_NAME__LEFT,
						Integer.toString(watermark.getLeft()));
				watermarkElem.setAttribute(ATRIBUTE_NAME__TOP,
						Integer.toString(watermark.getTop()));
				watermarkElem.setAttribute(ATRIBUTE_NAME__RESOURCE,
						watermark.getModelName());
				WatermarkLayerType layer = watermark.getLayer();
				// Layer is optional and left out when null, while orientation and page side are
				// written unconditionally and must be non-null.
				if (layer != null) {
					watermarkElem.setAttribute(ATRIBUTE_NAME__LAYER,
							layer.toString());
				}
				watermarkElem.setAttribute(ATTRIBUTE_NAME__PAGE_ORIENTATION,
						watermark.getOrientation().toString());
				watermarkElem.setAttribute(ATTRIBUTE_NAME__PAGE_SIDE,
						watermark.getPageSide().toString());
				watermarkElem.setAttribute(ATTRIBUTE_NAME__PAPER_SOURCES,
						watermark.getPaperSources());
				watermarksElem.appendChild(watermarkElem);
			}
		}
		// add font name aliases
		if (fontSet != null && fontSet.getFontNameAliases() != null) {
			Element fontNameAliases = fopDocument
			.createElement(ELEMENT_NAME__FONT_NAME_ALIASES);
			for (String aliasKey : fontSet.getFontNameAliases().keySet()) {
				Element fontNameAlias = fopDocument
				.createElement(ELEMENT_NAME__FONT_NAME_ALIAS);
				fontNameAlias.setAttribute(ATRIBUTE_NAME__FROM_NAME, aliasKey);
				fontNameAlias.setAttribute(ATRIBUTE_NAME__TO_NAME, fontSet
						.getFontNameAliases().get(aliasKey));
				fontNameAliases.appendChild(fontNameAlias);
			}
			fopRoot.appendChild(fontNameAliases);
		}

		// Boolean flags are always written, as 'true' or 'false' text.
		Element applyMetricsCorrection = fopDocument
		.createElement(ELEMENT_NAME__APPLY_METRICS_CORRECTION);
		applyMetricsCorrection.setTextContent(Boolean.toString(aDestination
				.isApplyMetricsCorrection()));
		fopRoot.appendChild(applyMetricsCorrection);

		Element showHidden = fopDocument
		.createElement(ELEMENT_NAME__SHOW_HIDDEN);
		showHidden.setTextContent(Boolean.toString(aDestination
				.isShowHidden()));
		fopRoot.appendChild(showHidden);

		// The replacement character element only appears when the destination has a character set.
		if (aDestination.getReplacementCharacter() != null) {
			Element replacementCharacter = fopDocument
					.createElement(ELEMENT_NAME__REPLACEMENT_CHARACTER);
			replacementCharacter.setTextContent(String.valueOf(aDestination.getReplacementCharacter()));
			fopRoot.appendChild(replacementCharacter);
		}

		// A clone of fontsElement is also placed at the root. Because the loop above may have
		// moved its fonts, it can hold fewer children than the fonts inside the renderer.
		fopRoot.appendChild(fontsElement.cloneNode(true));
		// Runs last, with the merged renderer, because the PCL check reads that renderer's
		// disable-hpgl child.
		configureBarcodePreferBitmap(aDestination, fopRoot, fopDocument, resultRendererElement);

		// The DOM tree is converted to an Avalon Configuration, which is the form the destination
		// stores.
		Configuration result = ConfigurationUtil.toConfiguration(fopRoot);
		return result;
	}

	/**
	 * adds the font-base node from the fontsElemen into the fop configuration
	 * @param fopCfgDocument
	 * @param targetCfgElement
	 * @param fontsElement
	 */
	private void copyFontBaseNode(Document fopCfgDocument, 
			Element targetCfgElement, Element fontsElement) {
		// Only the font-base child is copied, deep-imported into the target document; a fonts
		// element without one leaves the target unchanged.
		Element nodeFontBase =
			DOMUtils.getChildElement(fontsElement, ELEMENT_NAME__FONT_BASE);
		if(nodeFontBase != null){
			Node fontBaseNode= fopCfgDocument.importNode(nodeFontBase, true);
			targetCfgElement.appendChild(fontBaseNode);
		}

	}

	private Element createFontsElement(Document fopDocument, FontSet fontSet) {
		// Font-Set der Destination
		Node fontSetFOPConfig = fontSet == null ? null : (Element) mFontSetsFOPConf.get(fontSet.getName());
		Element elementFontSetFOPconfig = null;
		if (fontSetFOPConfig != null) {
			fontSetFOPConfig = fopDocument.importNode(fontSetFOPConfig, true);
			// The copy loses its name attribute and is renamed to fonts while keeping all its
			// children, so a font-set element becomes the fonts element of the FOP configuration.
			fontSetFOPConfig.getAttributes().removeNamedItem(ATRIBUTE_NAME__NAME);
			elementFontSetFOPconfig = (Element) fopDocument.renameNode(fontSetFOPConfig, null,
					ELEMENT_NAME__FONTS);
			if (fontSet != null) {
				// fontSet is non-null here, because a stored element was found for its name.
				appendSubstititions(fopDocument, elementFontSetFOPconfig, fontSet.getFontNameAliases());
			}
		} else {
			elementFontSetFOPconfig = fopDocument.createElement(ELEMENT_NAME__FONTS);
		}
		return elementFontSetFOPconfig;
	}

	private void configureBarcodePreferBitmap(Destination destination, Element cfgRoot, Document cfgDoc,
			Element rendererElement) {
		// Either an explicit bitmap preference or a PCL renderer with disable-hpgl set to true
		// adds the image-loading penalty entry.
		if (destination.isBarcodePreferBitmap() || isPCLWithHPGLDisabled(destination, rendererElement)) {
			Node imageLoading = cfgRoot.appendChild(cfgDoc.createElement("image-loading"));
			Element penalty = cfgDoc.createElement("penalty");
			imageLoading.appendChild(penalty);
			ImageConverterBarcode4JRendered converter = new ImageConverterBarcode4JRendered();
			penalty.setAttribute(ATRIBUTE_NAME__CLASS, converter.getClass().getName());
			// The penalty is the converter's own conversion penalty negated, so 10 would become
			// -10, and it is registered under the converter's class name.
			penalty.setAttribute("value", Integer.toString(-converter.getConversionPenalty()));
		}
	}

	private boolean isPCLWithHPGLDisabled(Destination destination, Element rendererElement) {
		// The MIME comparison ignores case. disable-hpgl counts only when its text is 'true' in
		// any case, as Boolean.valueOf reads it.
		if (destination.getRendererMimeType().equalsIgnoreCase("application/X-kw-pcl")) {
			Element disableHpgl = DOMUtils.getChildElement(rendererElement, "disable-hpgl");
			if (disableHpgl != null && Boolean.valueOf(disableHpgl.getTextContent())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Klont das erste Element und haengt daran Klone aller Kind-Elemente des
	 * zweiten Elements an, deren Name im ersten Element noch nicht als
	 * Kind-Element vorkommt.
	 * 
	 * @param originalElement
	 * @param additionalElement
	 * @return
	 */
	private Element mergeFirstLevelSubnodes(Element originalElement,
			Element additionalElement) {
		// Both inputs are cloned, so neither is changed. Example: an original with fonts and a,
		// and an additional element with fonts and b, gives the original's fonts, a, and a copy of
		// b; the additional fonts is dropped.
		Element result = (Element) originalElement.cloneNode(true);
		Element additional = (Element) additionalElement.cloneNode(true);
		List<Node> toAdd = new ArrayList<Node>();
		Element[] children = DOMUtils.resolveChildElements(additional);
		for (Element child : children) {
			String childName = child.getNodeName();
			if (DOMUtils.getChildElement(result, childName) == null) {
				toAdd.add(child.cloneNode(true));
			}
		}
		// Candidates are collected before any is appended, so the name check only sees the
		// original's children: two b elements in the additional element are both added when the
		// original has none.
		for (Node node : toAdd) {
			result.appendChild(node);
		}
		return result;
	}

	/**
	 * Hook for subclasses; the value goes into the source-resolution element of every generated
	 * FOP configuration.
	 */
	protected int getSourceResolution() {
		return DEFAULT_RESOLUTION;
	}

	protected void parseAvailableEditorFonts(NodeList aElemAvailableEditorFonts,
			List aAvailableEditorFonts) throws ConfigurationException {
		// Every node in the list is cast to Element and must carry a name attribute; otherwise a
		// ClassCastException or ConfigurationException ends the loop.
		for (int i = 0; i < aElemAvailableEditorFonts.getLength(); i++) {
			Element child = (Element) aElemAvailableEditorFonts.item(i);
			String fontFamily = getAttributeValue(child, ATRIBUTE_NAME__NAME);
			aAvailableEditorFonts.add(fontFamily);
		}
	}

	/**
	 * liest die font-name-alias Eintraege und traegt sie in aAliases ein
	 * 
	 * @param parent
	 * @param aFontSetNodeList
	 *            die font-name-alias Elemente
	 * @param aAliases
	 *            Alias-Informationen
	 * @throws ConfigurationException
	 */
	private void parseFontSetAliases(Node parent, List<Element> aFontSetNodeList, Map aAliases)
	throws ConfigurationException {
		List removeList = new ArrayList();
		int size = aFontSetNodeList.size();
		for (int i = 0; i < size; i++) {
			Node child = aFontSetNodeList.get(i);
			// Both from-name and to-name are required, and a repeated from-name replaces the
			// earlier mapping.
			String fromName = getAttributeValue((Element) child, ATRIBUTE_NAME__FROM_NAME);
			String toName = getAttributeValue((Element) child, ATRIBUTE_NAME__TO_NAME);
			aAliases.put(fromName, toName);
			removeList.add(child);
		}
	}

	private void appendSubstititions(Document fopConfig, Node fontSetConfig,
			Map<String, String> aliases) {
		// Example: {Arial=Helvetica} yields substitutions/substitution with a from element for
		// Arial and a to element for Helvetica; an empty map adds nothing.
		if (!aliases.isEmpty()) {
			Node substitutions = fontSetConfig.appendChild(fopConfig.createElement("substitutions"));
			for (Map.Entry<String, String> alias : aliases.entrySet()) {
				Node substitution = substitutions.appendChild(fopConfig.createElement("substitution"));
				addSubstitutionQualifier(fopConfig, substitution, true, alias.getKey());
				addSubstitutionQualifier(fopConfig, substitution, false, alias.getValue());
			}
		}
	}

	private void addSubstitutionQualifier(Document fopConfig, Node substitution, boolean from, String fontFamily) {
		String fromOrTo = from ? "from" : "to";
		Element fromOrToElement = fopConfig.createElement(fromOrTo);
		fromOrToElement.setAttribute(ELEMENT_NAME__FONT_FAMILY, fontFamily);
		// the "from" qualifier matches all weights and styles
		if (from) {
			// Only the from side gets the weight range and the style list; the to element names
			// the family alone.
			fromOrToElement.setAttribute("font-weight", "100..900");
			fromOrToElement.setAttribute("font-style", "normal,italic");
		}
		substitution.appendChild(fromOrToElement);
	}

	/**
	 * lie-st alle benoetigten Fontsets aus, weist ihnen Alisate zu und speichert
	 * sie in der Karte der Font-Sets mit deren Namen als Key
	 * 
	 * @param aElementFontSets
	 * @throws ConfigurationException
	 */
	protected void parseFontSets(Element aElementFontSets) throws ConfigurationException {
		// Each font-set needs a name attribute, and a repeated name replaces the earlier set in
		// both maps.
		List<Element> elementFontSetList = DOMUtils.getChildElements(
				aElementFontSets, ELEMENT_NAME__FONT_SET);
		if (elementFontSetList != null) {
			// alle Fontsets lesen
			int size = elementFontSetList.size();
			for (int i = 0; i < size; i++) {
				Element child = elementFontSetList.get(i);
				FontSet fontSet = new FontSet();
				String name = getAttributeValue(child, ATRIBUTE_NAME__NAME);
				fontSet.setName(name);
				List<Element> elemFontSetAliases = DOMUtils.getChildElements(
						child, ELEMENT_NAME__FONT_NAME_ALIAS);
				Map<String, String> fontNameAliases = fontSet
				.getFontNameAliases();
				// Aliases are read from the font-name-alias children and put into the map returned
				// by getFontNameAliases.
				parseFontSetAliases(child, elemFontSetAliases,
						fontNameAliases);
				mFontSets.put(fontSet.getName(), fontSet);
				// The source element is stored as it is; createFontsElement later imports it
				// separately for each destination.
				mFontSetsFOPConf.put(fontSet.getName(), child);
			}
		}
	}

	/**
	 * erzeugt eine neue Destination ohne Vorlage
	 * 
	 * @return
	 */
	private Destination createDestination() {
		return createDestination(null);
	}

	/**
	 * destination Wert aus anderer Destination erben
	 * 
	 * @param template
	 * @return
	 */
	protected Destination createDestination(Destination template) {
		// A template is copied through Destination's copy constructor, so inherited values are the
		// starting point and parseDestination only overwrites what the element configures.
		if (template == null) {
			return new Destination();
		} else {
			return new Destination(template);
		}
	}

	/**
	 * erzeugt aus XML-Elements mit "destination"-Tags die destination-Instanzen
	 * dabei wird die Wert aus anderer destination vererbt uebernommen (clone)
	 * 
	 * @param aElementDestination
	 * @param aDestination
	 * @param isDefaultDestination
	 * @return
	 * @throws ConfigurationException
	 */
	protected Destination parseDestination(Element aElementDestination,
			Destination aDestination, boolean isDefaultDestination)
			throws ConfigurationException {
		// A null element, such as a missing destination-defaults, returns the given destination
		// untouched, without a FOP configuration being built.
		if (aElementDestination == null) {
			return aDestination;
		}
		// The name is only read when the element has some attribute, and then it is required: an
		// element carrying other attributes but no name throws.
		if (aElementDestination.hasAttributes()) {
			// NAME
			String name = getAttributeValue(aElementDestination,
					ATRIBUTE_NAME__NAME);
			aDestination.setName(name);
		}
		// fontset
		Element elemFontSet = DOMUtils.getChildElement(aElementDestination,
				ELEMENT_NAME__FONT_SET);
		if (elemFontSet != null) { // fontset von der destination excistiert ->
			// aus Fontset-Liste nachschauen
			String fontSetName = getAttributeValue(elemFontSet,
					ATRIBUTE_NAME__NAME);
			// An unknown font-set name sets a null font set, replacing any inherited one.
			aDestination.setFontSet((FontSet) mFontSets.get(fontSetName));
		}
		// bitmap-generating-font-set
		Element elemBitmapFontSet = DOMUtils.getChildElement(aElementDestination,
				ELEMENT_NAME__BITMAP_FONT_SET);
		if (elemBitmapFontSet != null) { // Bitmap fontset von der destination excistiert ->
			// aus Fontset-Liste nachschauen
			String fontSetName = getAttributeValue(elemBitmapFontSet,
					ATRIBUTE_NAME__NAME);
			// The same lookup applies to the bitmap font set; an unknown name also gives null.
			aDestination.setBitmapFontSet((FontSet) mFontSets.get(fontSetName));
		}
		// target-resolution
		Element elemTargetResolution = DOMUtils.getChildElement(aElementDestination,
				ELEMENT_NAME__TARGET_RESOLUTION);
		if (elemTargetResolution != null) {
			String targetResolutionString = elemTargetResolution.getTextContent();
			// The text must be a plain decimal integer; otherwise Integer.parseInt throws
			// NumberFormatException, which is not wrapped in ConfigurationException.
			aDestination.setTargetResolution(Integer.parseInt(targetResolutionString));
		}
		// page-pos even/odd ...
		Element elemPageOffset = DOMUtils.getChildElement(aElementDestination,
				ELEMENT_NAME__PAGE_POS);
		// A page-pos element replaces the inherited page positions completely with a fresh
		// PagePosData, even when it has no attributes.
		if (elemPageOffset != null) {
			PagePosData pagePos = new PagePosData();
			// left and top on page-pos set the common offsets, each defaulting to 0 and converted
			// to millipoints.
			if (elemPageOffset.hasAttributes()) {
				String attrLeft = 
					getAttributeValue(elemPageOffset, ATRIBUTE_NAME__LEFT, "0");
				String attrTop = 
					getAttributeValue(elemPageOffset, ATRIBUTE_NAME__TOP, "0");
				try {
					pagePos = new PagePosData(parseUnitValueNumber(attrLeft, UnitValue.MILLIPOINT),
							parseUnitValueNumber(attrTop, UnitValue.MILLIPOINT));
				} catch (ParseException ex) {
					throw new ConfigurationException("Error parsing page-pos element, invalid value (unknown units or invalid number format)", ex);
				}
			}
			Element elemOddPage = DOMUtils.getChildElement(elemPageOffset,
					ELEMENT_NAME__ODD_PAGE); // odd
			// odd-page and even-page override their page's offsets when they have attributes; a
			// missing left or top there becomes 0 rather than keeping the page-pos value.
			if (elemOddPage != null && elemOddPage.hasAttributes()) {
				String attrLeft = 
					getAttributeValue(elemOddPage, ATRIBUTE_NAME__LEFT, "0");
				String attrTop = 
					getAttributeValue(elemOddPage, ATRIBUTE_NAME__TOP, "0");
				try {
					pagePos.setOddPagePosLeft(parseUnitValueNumber(attrLeft, UnitValue.MILLIPOINT));
					pagePos.setOddPagePosTop(parseUnitValueNumber(attrTop, UnitValue.MILLIPOINT));
				} catch (ParseException ex) {
					throw new ConfigurationException("Error parsing odd-page element, invalid value (unknown units or invalid number format)", ex);
				}
			}
			Element elemEvenPage = DOMUtils.getChildElement(elemPageOffset,
					ELEMENT_NAME__EVEN_PAGE); // even
			if (elemEvenPage != null && elemEvenPage.hasAttributes()) {
				String attrLeft =
					getAttributeValue(elemEvenPage, ATRIBUTE_NAME__LEFT,"0");
				String attrTop =
					getAttributeValue(elemEvenPage,	ATRIBUTE_NAME__TOP,"0");
				try {
					pagePos.setEvenPagePosLeft(parseUnitValueNumber(attrLeft, UnitValue.MILLIPOINT));
					pagePos.setEvenPagePosTop(parseUnitValueNumber(attrTop, UnitValue.MILLIPOINT));
				} catch (ParseException ex) {
					throw new ConfigurationException("Error parsing even-page element, invalid value (unknown units or invalid number format)", ex);
				}
			}
			aDestination.setPagePosData(pagePos);
		}
		// apply-metrics-correction
		Element elemApplyMetricsCorrection = DOMUtils.getChildElement(
				aElementDestination,
				ELEMENT_NAME__APPLY_METRICS_CORRECTION);
		// The text is read by Boolean.valueOf, so anything other than 'true' in any case yields
		// false.
		if (elemApplyMetricsCorrection != null) {
			aDestination.setApplyMetricsCorrection(Boolean
					.valueOf(elemApplyMetricsCorrection.getTextContent()));
		}

		// show-hidden
		Element elemShowHidden = DOMUtils.getChildElement(
				aElementDestination, ELEMENT_NAME__SHOW_HIDDEN);
		if (elemShowHidden != null) {
			aDestination.setShowHidden(Boolean
					.valueOf(elemShowHidden.getTextContent()));
		}
		
		// Watermark
		Element elemWatermark = DOMUtils.getChildElement(aElementDestination,
				ELEMENT_NAME__WATERMARK);
		// A destination without watermark elements keeps the template's watermarks, because
		// setWatermark is only called inside readWatermark.
		ArrayList<WatermarkDefinition> watermarks = null;
		if (elemWatermark != null){
			watermarks = new ArrayList<WatermarkDefinition>();
			readWatermark(aDestination, elemWatermark, watermarks);
		}

		// watermark list
		Element elementWatermarkGroup = DOMUtils.getChildElement(
				aElementDestination, ELEMENT_NAME__WATERMARK_GROUP);
		// A direct watermark and those in watermarkGroup share one list, with the direct one
		// first; configured watermarks replace inherited ones rather than adding to them.
		if (elementWatermarkGroup != null) {
			if (watermarks == null) {
				watermarks = new ArrayList<WatermarkDefinition>();
			}
			List<Element> watermarkElements = DOMUtils
					.getChildElements(elementWatermarkGroup,
							ELEMENT_NAME__WATERMARK);
			for (Element wm : watermarkElements) {
				readWatermark(aDestination, wm, watermarks);
			}
		}

		// post-processor extension
		Element elemPostProcesor = DOMUtils.getChildElement(
				aElementDestination, ELEMENT_NAME__POST_PROCESOR);
		// A non-null result sets both the post-processor configuration and its class name on the
		// destination.
		try {
			ExtensionConfiguration postConf = parseExtensionConfiguration(
					elemPostProcesor, ATRIBUTE_NAME__CLASS);
			if (postConf != null) {
				aDestination.setPostProcessorConfiguration(postConf);
				aDestination.setPostProcessorClassName(postConf
						.getExtensionClass().getName());
			}
		} catch (ExtensionException e) {
			// If handleExtensionError does not throw, the class name is recovered from the
			// message, so the destination still records which post-processor was configured.
			handleExtensionError(aDestination, e);
			// Class-Name aus der Fehlermeldung herausbekommen
			String msg = e.getMessage();
			int idx = msg.indexOf("[class=");
			if (idx > -1) {
				int end = msg.indexOf(']', idx);
				if (end > idx) {
					// Seven is the length of '[class=': a message containing '[class=a.b.C]'
					// yields 'a.b.C'. A message without the marker or the closing bracket sets
					// nothing.
					String className = msg.substring(idx + 7, end);
					aDestination.setPostProcessorClassName(className);
				}
			}
		}

		Element elemBaseURL = DOMUtils.getChildElement(aElementDestination,
				ELEMENT_NAME__BASE);
		if (elemBaseURL != null) {
			String urlString = elemBaseURL.getTextContent();
			// The base text is stored as it is; getFOPConfig writes it back through toString.
			aDestination.setBase(urlString);
		}

		Element elemBarcodeEngine = DOMUtils.getChildElement(aElementDestination,
				ELEMENT_NAME__BARCODE_ENGINE);
		if (elemBarcodeEngine != null) {
			String barcodeEngineString = elemBarcodeEngine.getTextContent();
			// Only BARCODE4J, in any case, is recognized; other text is ignored and the inherited
			// engine stays.
			if (barcodeEngineString.equalsIgnoreCase("BARCODE4J")) {
				aDestination.setBarcodeEngine(BarcodeEngine.BARCODE4J);
			}
		}

		// Read like the other flags; true later adds the image-loading penalty in getFOPConfig.
		Element barcodePreferBitmap = DOMUtils.getChildElement(aElementDestination, "barcode-bitmap-preferred");
		if (barcodePreferBitmap != null) {
			String barcodePreferBitmapStr = barcodePreferBitmap.getTextContent();
			aDestination.setBarcodePreferBitmap(Boolean.valueOf(barcodePreferBitmapStr));
		}

		Element elemUseComboboxDesc = DOMUtils.getChildElement(
				aElementDestination, ELEMENT_NAME__USE_COMBOBOX_DESCRIPTION);
		if (elemUseComboboxDesc != null) {
			aDestination.setUseComboboxDescription(Boolean
					.valueOf(elemUseComboboxDesc.getTextContent()));
		}

		// Both helpers fall back to the destination defaults when their element is missing, except
		// while the defaults themselves are parsed.
		parsePDFBoxEngine(aElementDestination, aDestination, isDefaultDestination);
		parseAttachmentFontMapping(aElementDestination, aDestination, isDefaultDestination);

		Element replacementCharacter = DOMUtils.getChildElement(aElementDestination,
				ELEMENT_NAME__REPLACEMENT_CHARACTER);
		// Without the element, a non-default destination takes the defaults' character, not its
		// parent's, even when it inherits from another destination.
		if (replacementCharacter == null) {
			if (!isDefaultDestination) {
				Destination defaults = mDestinationConfiguration.getDestinationDefaults();
				aDestination.setReplacementCharacter(defaults.getReplacementCharacter());
			}
		} else {
			String value = replacementCharacter.getTextContent();
			// Empty text leaves the replacement character unchanged.
			if (value != null && value.length() > 0) {
				Character character;
				if (value.startsWith("\\u")) {
					try {
						character = (char) Integer.valueOf(value.substring(2), 16).intValue();
					} catch (IllegalArgumentException e) {
						throw new ConfigurationException("Replacement character configuration value '"
								+ value + "' is invalid.");
					}
				} else {
					// Only the first character counts, so 'xy' gives 'x'.
					character = value.charAt(0);
				}
				aDestination.setReplacementCharacter(character);
			}
		}

		// renderer

		Element elemRenderer = DOMUtils.getChildElement(aElementDestination,
				ELEMENT_NAME__RENDERER);

		// A renderer here must have mime-type. It sets the destination's renderer MIME type, which
		// also selects the global renderer and the inherited renderers to merge.
		if (elemRenderer != null) {
			String mimeType = getAttributeValue(elemRenderer,
					ATRIBUTE_NAME__MIME_TYPE);
			aDestination.setRendererMimeType(mimeType);

			Element produceStructureTree = DOMUtils.getChildElement(
					elemRenderer,
					ELEMENT_NAME__ENABLE_DOCUMENT_STRUCTURE_INFORMATION);
			// enable-document-structure-information switches accessibility either way; structured
			// HTML and PDF then force it to true regardless of that value.
			if (produceStructureTree != null) {
				aDestination.setAccessibility(Boolean
						.parseBoolean(produceStructureTree.getTextContent()));
			}

			// include-tonic-dom is only read for the intermediate format MIME type.
			if ("application/X-mtext-intermediate-format".equals(mimeType)) {
				Element includeTonicDOM = DOMUtils.getChildElement(
						elemRenderer, "include-tonic-dom");
				if (includeTonicDOM != null) {
					aDestination.setIncludeTonicDOM(Boolean
							.parseBoolean(includeTonicDOM.getTextContent()));
				}
			}
						
			if ("application/X-kw-html-structured".equals(mimeType)) {
				aDestination.setAccessibility(true);
			}

			if ("application/X-kw-pdf".equals(mimeType)) {
				aDestination.setAccessibility(true);
			}
		}
		// Parsing the defaults records their renderer, possibly null, and its MIME type for the
		// merges done for later destinations.
		if (isDefaultDestination) {
			mDefaultDestinationRendererElement = elemRenderer;
			if (elemRenderer != null) {
				mDefaultDestinationMimeType = getAttributeValue(elemRenderer,ATRIBUTE_NAME__MIME_TYPE);
			}
		}
		Element elemKeys = DOMUtils.getChildElement(aElementDestination,
				ELEMENT_NAME__KEYS);
		// The keys element is stored by reference and is only imported into the FOP document in
		// getFOPConfig.
		if (elemKeys != null) {
			aDestination.setKeyConfig(elemKeys);
		}
		Element elemKeyHandler = DOMUtils.getChildElement(aElementDestination,
				ELEMENT_NAME__KEY_HANDLER);

		// Key handler and printer info provider follow the post-processor pattern, but nothing is
		// recovered from the message on failure.
		try {
			ExtensionConfiguration keyConf = parseExtensionConfiguration(
					elemKeyHandler, ATRIBUTE_NAME__CLASS);
			if (keyConf != null) {
				aDestination.setKeyHandlerConfiguration(keyConf);
			}
		} catch (ExtensionException e) {
			handleExtensionError(aDestination, e);
		}

		Element elemPrinterInfoProvider = DOMUtils.getChildElement(
				aElementDestination, ELEMENT_NAME__PRINTER_INFO_PROVIDER);

		try {
			ExtensionConfiguration printerInfoProviderConf = parseExtensionConfiguration(
					elemPrinterInfoProvider, ATRIBUTE_NAME__CLASS);
			if (printerInfoProviderConf != null) {
				aDestination
				.setPrinterInfoProviderConfiguration(printerInfoProviderConf);
			}
		} catch (ExtensionException e) {
			handleExtensionError(aDestination, e);
		}

		// AFP Resources
		Element elemAFPResources = DOMUtils.getChildElement(aElementDestination,
				ELEMENT_NAME__AFP_RESOURCES);
		if (elemAFPResources != null) {		
			// The element's own configuration comes first. An inherited configuration has all its
			// children appended after it, and the result is wrapped as immutable, so both sets are
			// kept rather than one replacing the other.
			Object o = ConfigurationUtil.toConfiguration(elemAFPResources);
			Configuration templateAFPResourcesConfiguration = aDestination.getAFPResourcesConfiguration();
			if (templateAFPResourcesConfiguration != null) {
				try {
					DefaultConfiguration tmpConfiguration = new DefaultConfiguration((Configuration) o);
					tmpConfiguration.addAll(templateAFPResourcesConfiguration);
					o = new DefaultImmutableConfiguration(tmpConfiguration);
				} catch (org.apache.avalon.framework.configuration.ConfigurationException e) {
					throw new ConfigurationException(e);
				}		
			}
			aDestination.setAFPResourcesConfiguration((Configuration) o);
		}
		// PCL Resources
		Element elemPCLResources = DOMUtils.getChildElement(aElementDestination,
				ELEMENT_NAME__PCL_RESOURCES);
		if (elemPCLResources != null) {		
			// Same combination with any inherited configuration as for the AFP resources.
			Object o = ConfigurationUtil.toConfiguration(elemPCLResources);
			Configuration templatePCLResourcesConfiguration = aDestination.getPCLResourcesConfiguration();
			if (templatePCLResourcesConfiguration != null) {
				try {
					DefaultConfiguration tmpConfiguration = new DefaultConfiguration((Configuration) o);
					tmpConfiguration.addAll(templatePCLResourcesConfiguration);
					o = new DefaultImmutableConfiguration(tmpConfiguration);
				} catch (org.apache.avalon.framework.configuration.ConfigurationException e) {
					throw new ConfigurationException(e);
				}		
			}
			aDestination.setPCLResourcesConfiguration((Configuration) o);
		}

		// Builds the renderer chain for a non-default destination. The chain holds its own
		// renderer, then each ancestor's renderer with the same MIME type, nearest first, then the
		// defaults' renderer if its MIME type matches.
		if (!isDefaultDestination) {
			String rendererMimeType = aDestination.getRendererMimeType();
			List<Element> rendererElementHierarchyList = new ArrayList<Element>();
			String destinationName = aDestination.getName();
			Set<String> usedDestinationNames = new HashSet<String>();
			usedDestinationNames.add(destinationName);
			// The walk follows inherit-from links and tracks visited names; revisiting a name
			// means a cycle, so all ancestor renderers collected so far are dropped.
			for (String inheritName = mDestinationInheritMap.get(destinationName); inheritName != null;) {
				if (usedDestinationNames.contains(inheritName)) {
					// already used in inheritance
					// This cannot be resolved, lets not use any inheritance
					rendererElementHierarchyList.clear();
					break;
				}
				usedDestinationNames.add(inheritName);
				Element inheritDestinationElement = mDestinationElementMap
				.get(inheritName);
				// An inherit-from that names no known destination throws; when the call came
				// through createDestination, that error is only logged there.
				if (inheritDestinationElement == null) {
					String message = "Error parsing destination \""
						+ destinationName
						+ "\", invalid/unknown inherit destination \""
						+ inheritName + "\".";
					throw new ConfigurationException(message);
				}
				String destinationRendererMimeType = getDestinationRendererMimeType(inheritDestinationElement);
				// An ancestor with a different renderer MIME type contributes nothing, but the
				// walk continues past it.
				if (rendererMimeType.equals(destinationRendererMimeType)) {
					Element destinationRendererElement = getDestinationRendererElement(inheritDestinationElement);
					rendererElementHierarchyList.add(destinationRendererElement);
				}
				inheritName = mDestinationInheritMap
				.get(inheritName);
			}
			// The destination's own renderer, if any, goes to the front as the most specific
			// entry, even after a cycle cleared the list.
			if (elemRenderer != null) {
				rendererElementHierarchyList.add(0, elemRenderer);
			}
			// The defaults' renderer is appended last when its MIME type equals this
			// destination's.
			if (rendererMimeType.equals(mDefaultDestinationMimeType)) {
				rendererElementHierarchyList.add(mDefaultDestinationRendererElement);
			}
			// Merging starts from the last, least specific entry and folds in each earlier one, so
			// nearer entries win per child name. Example: the chain [own, parent, defaults] gives
			// own's children, plus the parent's missing ones, plus the defaults' still missing
			// ones; getFOPConfig receives the result.
			if (!rendererElementHierarchyList.isEmpty()) {
				elemRenderer = rendererElementHierarchyList.get(rendererElementHierarchyList.size() - 1);
				for (int i = rendererElementHierarchyList.size() - 2; i >= 0; i--) {
					Element element = rendererElementHierarchyList.get(i);
					elemRenderer = mergeFirstLevelSubnodes(element, elemRenderer);
				}
			}
		}
		// FOP-Konfiguration erzeugen
		aDestination.setFOPConfig(getFOPConfig(aDestination, elemRenderer));
		return aDestination;
	}

	/**
	 * reads the information of one watermark from the configuration.
	 * The configured watermark information will be added to the list
	 * of watermarks of the given destination.
	 * @param aDestination the destination to put the watermark on
	 * @param elemWatermark the document element of the water mark configuration
	 * @param watermarks the watermark data container
	 * @throws ConfigurationException if the watermark description in the configuration file 
	 * is incorrect or incomplete. 
	 */
	public void readWatermark(Destination aDestination,
			Element elemWatermark,
			ArrayList<WatermarkDefinition> watermarks) 
	throws ConfigurationException {
		// A null element adds nothing. resource is required, left and top default to 0, layer to
		// an empty string, and orientation, side and paper sources to null before the fromString
		// and fromConfigString conversions.
		if (elemWatermark != null) {
			String resourceName = 
				getAttributeValue(elemWatermark, ATRIBUTE_NAME__RESOURCE);
			String attrLeft = 
				getAttributeValue(elemWatermark, ATRIBUTE_NAME__LEFT, "0");
			String attrTop = 
				getAttributeValue(elemWatermark, ATRIBUTE_NAME__TOP, "0");	
			String attrLayer =
				getAttributeValue(elemWatermark, ATRIBUTE_NAME__LAYER,"");
			String attrPageOrientation = getAttributeValue(elemWatermark, ATTRIBUTE_NAME__PAGE_ORIENTATION,	null);
			String attrPageSide = getAttributeValue(elemWatermark, ATTRIBUTE_NAME__PAGE_SIDE,	null);
			String attrPaperSources = getAttributeValue(elemWatermark, ATTRIBUTE_NAME__PAPER_SOURCES, null);
			try{
				// Offsets are converted to UnitValue.INTERNAL, unlike page-pos, which uses
				// millipoints.
				WatermarkDefinition watermark = 
					new WatermarkDefinition(resourceName,
							parseUnitValueNumber(attrLeft, UnitValue.INTERNAL),
							parseUnitValueNumber(attrTop, UnitValue.INTERNAL),
							WatermarkLayerType.fromString(attrLayer),
							WatermarkDefinition.PageOrientation.fromConfigString(attrPageOrientation),
							WatermarkDefinition.PageSide.fromConfigString(attrPageSide),
							attrPaperSources);
				watermarks.add(watermark);
				// The same list object is set after each addition, so the destination ends up
				// holding the caller's list.
				aDestination.setWatermark(watermarks);
			} catch (ParseException ex) {
				throw new ConfigurationException("Error parsing watermark element, invalid value " +
						"(unknown units or invalid number format)", ex);
			}

		}
	}

	private void handleExtensionError(Destination dest, ExtensionException e)
	throws ConfigurationException {
		// When extension classes are not required, the failure is logged at level 5 with the
		// destination's name, and parsing continues.
		if (mRequireExtensionClasses) {
			throw new ConfigurationException(e);
		} else {
			Debug.message("Error loading formatter extension for destination "
					+ dest.getName() + ": " + e.getMessage(), 5);
		}
	}

	private String getDestinationRendererMimeType(Element aElementDestination)
	throws ConfigurationException {
		// Returns null when the destination element has no renderer; the caller calls equals on
		// its own non-null MIME type.
		String mimeType = null;
		Element elemRenderer = DOMUtils.getChildElement(aElementDestination,ELEMENT_NAME__RENDERER);
		if (elemRenderer != null) {
			mimeType = getAttributeValue(elemRenderer,ATRIBUTE_NAME__MIME_TYPE);
		}
		return mimeType;
	}

	private Element getDestinationRendererElement(Element aElementDestination)
	throws ConfigurationException {
		Element elemRenderer = DOMUtils.getChildElement(aElementDestination,ELEMENT_NAME__RENDERER);
		return elemRenderer;
	}

	/**
	 * bearbeitet Liste von Elementen mit "destination"-Tags Und erzeugt daraus
	 * Instanzen von der Destination-Klasse Zu dem liest es die von anderen Destinations
	 * zu vererbende Werte
	 * 
	 * @param aElementDestinations
	 * @throws ConfigurationException
	 */
	protected void parseDestinations(Element aElementDestinations)
	throws ConfigurationException {
		// All three maps are rebuilt on every call, sized for the number of destination elements.
		List<Element> elementDestinationList = DOMUtils.getChildElements(
				aElementDestinations, ELEMENT_NAME__DESTINATION);
		int length = elementDestinationList.size();
		mDestinationElementMap = new HashMap<String, Element>(length);
		mDestinationInheritMap = new HashMap<String, String>(length);
		mDestinationMap = new HashMap<String, Destination>(length);

		/**
		 * Bestimme erstmal die Destination Defaults, ValueObject
		 */
		Destination destinationDefaults;
		// The defaults are parsed first, with isDefaultDestination true; any
		// ConfigurationException is logged and an empty Destination is used, so the other
		// destinations can still be built.
		try {
			Element elementDestinationDefaults = DOMUtils.getChildElement(aElementDestinations,	ELEMENT_NAME__DESTINATION_DEFAULTS);
			destinationDefaults = parseDestination(elementDestinationDefaults, createDestination(), true);
		} catch (ConfigurationException e) {
			// defect initialization
			Debug.warnException("Problems parsing configuration for destination defaults.", e);
			destinationDefaults = createDestination();
		}

		/**
		 * uebertrage die default Destination in die Destination Configuration
		 */
		mDestinationConfiguration.setDestinationDefaults(destinationDefaults);

		/**
		 * Erzeuge fuer alle die es nicht erben die Destinations
		 */
		for (int i = 0; i < length; i++) {
			Element element = elementDestinationList.get(i);
			// getAttribute returns an empty string for a missing attribute, so destinations
			// without a name are skipped entirely.
			String name = element.getAttribute(ATRIBUTE_NAME__NAME);
			String inheritFrom = element.getAttribute(ATRIBUTE_NAME__INHERIT_FROM);
			// Destination Name muss vorhanden sein
			if (!StringUtilities.isEmpty(name)) {
				// A duplicate name is only logged; the later element replaces the earlier one in
				// the maps.
				if (mDestinationMap.containsKey(name)) {
					String pattern = "duplicate destination {0}";
					String msg = MessageFormat.format(pattern, name);
					Debug.message(msg, 3);
				}
				// Destinations without inherit-from are built from the defaults right away and are
				// available as parents during resolution.
				if (StringUtilities.isEmpty(inheritFrom)) {
					Destination destination = createDestination(
							destinationDefaults, element);
					mDestinationMap.put(name, destination);
					mDestinationElementMap.put(name, element);
				} else {
					// Diese erben von einer anderen Destination
					mDestinationElementMap.put(name, element);
					// Inheriting destinations are only recorded here and built below once their
					// parent exists.
					mDestinationInheritMap.put(name, inheritFrom);
				}
			}
		}
		if (!mDestinationInheritMap.isEmpty()) { // Es gibt welche die erben von
			// anderen durch inherit-from
			Map<String, String> destinationInheritProcessMap = new HashMap<String, String>(
					mDestinationInheritMap);
			/**
			 * In jedem Durchlauf die Destinations erzeugen, deren
			 * Eltern-Destination bereits existiert, bis keine weitere mehr
			 * aufgeloest werden kann.
			 */
			while (!destinationInheritProcessMap.isEmpty()) {
				// Each pass builds every open destination whose parent is already built; one built
				// earlier in a pass can act as parent later in the same pass, depending on map
				// iteration order. Example: A plain, B inheriting A and C inheriting B resolve in
				// one or two passes.
				int count = 0; // in diesem Durchlauf aufgeloeste Destinations
				Iterator<Map.Entry<String, String>> it = destinationInheritProcessMap.entrySet().iterator();
				while (it.hasNext()) { // alle noch offenen Destinations untersuchen
					Map.Entry<String, String> entry = it.next();
					String name = entry.getKey();
					String inheritFrom = entry.getValue();
					if (!StringUtilities.isEmpty(inheritFrom) && mDestinationMap.containsKey(inheritFrom)) {
						// die Eltern-Destination existiert bereits
						it.remove();
						Element element = mDestinationElementMap.get(name);
						Destination inheritDestination = mDestinationMap.get(inheritFrom);
						Destination destination = createDestination(inheritDestination, element);
						mDestinationMap.put(name, destination);
						count++;
					}
				}
				// A pass with no progress means the remaining parents are unknown or form a cycle.
				if (count == 0) { // kein Fortschritt: unbekannte oder
					// zyklische Vererbung
					break;
				}
			}
			// die nicht aufloesbaren Destinations nur mit den Defaults erzeugen
			Iterator<Map.Entry<String, String>> it = destinationInheritProcessMap.entrySet().iterator();
			// Leftovers are built from the defaults only. Their inherit-from is still in
			// mDestinationInheritMap, so the renderer walk in parseDestination may throw for an
			// unknown parent, which createDestination logs.
			while (it.hasNext()) {
				Map.Entry<String, String> entry = it.next();
				String name = entry.getKey();
				Element element = mDestinationElementMap.get(name);

				Destination destination = createDestination(destinationDefaults, element);

				mDestinationMap.put(name, destination);
			}
		}
	}

	private Destination createDestination(Destination destinationDefault, Element destinationElement) {
		// The destination is filled in place. It is registered under its name in the
		// configuration's destinations map only if parsing succeeds, but it is always returned.
		Destination dest = createDestination(destinationDefault);
		try {
			dest = parseDestination(destinationElement, dest, false);
			String name = dest.getName();
			Map<String, Destination> destinations = mDestinationConfiguration.getDestinations();
			destinations.put(name,dest);
		} catch (ConfigurationException e) {
			// On failure the partly filled destination is returned after a warning, so one faulty
			// destination does not stop the others.
			String message = String.format("Problems parsing configuration for destination with name '%s'.", dest.getName());
			Debug.warnException(message, e);
		}
		return dest;
	}

	protected DestinationConfiguration createConfiguration() {
		// Factory hook for subclasses that need another DestinationConfiguration.
		return new DestinationConfiguration();
	}

	protected void createRootDocument(Source configuration) throws ConfigurationException {
		// The document is loaded only once per instance; a later call with another source keeps
		// the first document.
		if (mRootDocument == null) {
			try {
				if (configuration instanceof DOMSource) {
					// A DOMSource must hold a Document node, which is used directly.
					mRootDocument = (Document) ((DOMSource) configuration).getNode();
				} else if (configuration instanceof StreamSource) {
					StreamSource source = (StreamSource) configuration;
					Context context = DefaultContextFactory.getInstance();
					// A stream is normalized with the default context and the default context
					// section path.
					mRootDocument = DOMUtils.normalizeConfigurationDocument(
							source, context, DEFAULT_MTEXT_CONTEXT_SECTION_PATH, null, true);
				} else {
					// Other Source types raise IllegalArgumentException, which is not wrapped;
					// parser, I/O, transformer and context failures are wrapped in
					// ConfigurationException.
					throw new IllegalArgumentException("Unsupported configuration source class: " + configuration.getClass());
				}
			} catch (SAXException e) {
				throw new ConfigurationException("Error during initialization of formatter configuration.", e);
			} catch (IOException e) {
				throw new ConfigurationException("Error during initialization of formatter configuration.", e);
			} catch (TransformerConfigurationException e) {
				throw new ConfigurationException("Error during initialization of formatter configuration.", e);
			} catch (ContextException e) {
				throw new ConfigurationException("Error during initialization of formatter configuration.", e);
			}
		}
	}

	public DestinationConfiguration parse(Source configuration, String configurationChecksum)
	throws ConfigurationException {
		// Must be set before destinations are parsed, because getFOPConfig reads it.
		mConfigurationChecksum = configurationChecksum;
		mDestinationConfiguration = createConfiguration();
		/**
		 * Source enthaelt das Konfigurations-DOM, in eine Document transformieren
		 */
		createRootDocument(configuration);
		Element mRootElement = mRootDocument.getDocumentElement();
		Element elementFonts = DOMUtils.getChildElement(mRootElement,	ELEMENT_NAME__FONTS);
		// Font sets are parsed before destinations, so font-set references and fonts elements can
		// be resolved.
		parseFontSets(elementFonts);
		Element elementDestinations = DOMUtils.getChildElement(mRootElement,
				ELEMENT_NAME__DESTINATIONS);
		parseDestinations(elementDestinations);

		return mDestinationConfiguration;
	}

	/**
	 * Parses the given string as {@code UnitValue} converts it to the given target
	 * unit and rounds that value to an integer.
	 * @param value the string to parse.
	 * @param targetUnit the target unit.
	 * @return the parsed and rounded value in the target unit.
	 * @throws ParseException if the value string could not be parsed, or
	 * contains an invalid unit.
	 */
	protected int parseUnitValueNumber(String value, UnitValue.Unit targetUnit)
	throws ParseException {
		// Parses with UnitValue.MGRAF_UNIT as second argument, converts to the target unit, rounds
		// half up and casts to int: 2.5 becomes 3 and -2.5 becomes -2.
		UnitValue unitValue = UnitValue.parse(value, UnitValue.MGRAF_UNIT);
		return (int) Math.round(unitValue.getValue(targetUnit, 0));
	}

	public boolean isRequireExtensionClasses() {
		return mRequireExtensionClasses;
	}

	/**
	 * Must be set before parse to take effect; it decides whether extension errors stop a
	 * destination.
	 */
	public void setRequireExtensionClasses(boolean requireExtensionClasses) {
		mRequireExtensionClasses = requireExtensionClasses;
	}

	private void parsePDFBoxEngine(Element aElementDestination,
			Destination aDestination, boolean isDefaultDestination) throws ConfigurationException {
		// The system property, when exactly 'true', forces PDFBOX2 for every destination, defaults
		// included, and the element is then not read.
		if ("true".equals(System.getProperty("dorrevia.env.pdfbox2"))) {
			aDestination.setPDFEngine(PDFReaderEngine.PDFBOX2);
			return;
		}
		Element pdfEngineElement = DOMUtils.getChildElement(aElementDestination, ELEMENT_NAME__PDF_READER_ENGINE);
		if (pdfEngineElement != null) {
			String pdfEngineString = pdfEngineElement.getTextContent();
			try {
				// The element text is upper-cased and must name a PDFReaderEngine constant;
				// otherwise the error lists the allowed names in lower case.
				PDFReaderEngine pdfEngine = PDFReaderEngine.valueOf(pdfEngineString.toUpperCase());
				aDestination.setPDFEngine(pdfEngine);
			} catch (IllegalArgumentException e) {
				throw new ConfigurationException(
						"PDF engine value '" + pdfEngineString + "' is invalid. Allowed values are "
						+ getValuesList(PDFReaderEngine.values()));
			}
		} else {
			// Without the element, a non-default destination copies the defaults' engine,
			// overriding any inherited value.
			if (!isDefaultDestination) {
				Destination defaults = mDestinationConfiguration.getDestinationDefaults();
				if(defaults != null){
					aDestination.setPDFEngine(defaults.getPDFEgine());										
				}				
			}
		}
	}

	private void parseAttachmentFontMapping(Element elementDestination, Destination destination,
			boolean isDefaultDestination) throws ConfigurationException {
		Element mappingElement = DOMUtils.getChildElement(elementDestination, ELEMENT_NAME__ATTACHMENT_FONT_MAPPING);
		if (mappingElement != null) {
			String mappingString = mappingElement.getTextContent();
			try {
				// Works like the PDF engine element: the enum name is upper-cased, an invalid
				// value lists the allowed values, and the defaults' mapping is the fallback.
				AttachmentFontMapping mapping = AttachmentFontMapping.valueOf(mappingString.toUpperCase());
				destination.setAttachmentFontMapping(mapping);
			} catch (IllegalArgumentException e) {
				throw new ConfigurationException("Attachement font mapping value '" + mappingString
						+ "' is invalid. Allowed values are " + getValuesList(AttachmentFontMapping.values()));
			}
		} else {
			if (!isDefaultDestination) {
				Destination defaults = mDestinationConfiguration.getDestinationDefaults();
				if(defaults != null){
					destination.setAttachmentFontMapping(defaults.getAttachmentFontMapping());					
				}
			}
		}
	}

	private String getValuesList(Object[] values) {
		StringBuilder result = new StringBuilder();
		// Example: constants A and B give the single string 'a', 'b'.
		for (Object item: values) {
			if (result.length() > 0) {
				result.append(", ");
			}
			result.append("'");
			result.append(item.toString().toLowerCase());
			result.append("'");
		}
		return result.toString();
	}
}
