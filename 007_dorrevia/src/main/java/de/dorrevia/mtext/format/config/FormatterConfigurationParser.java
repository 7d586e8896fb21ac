/*
 * Reads a formatter configuration XML source into a FormatterConfiguration. parse first builds the
 * root document and reads the first "global" element into GlobalSettings, then hands over to the
 * base parser. Through the createConfiguration, createDestination and parseDestination overrides,
 * the base parser produces formatter-specific configuration and destination objects, and the
 * parsed settings are attached to the result at the end. The settings stay in a field between
 * those steps, so getSourceResolution reports the configured resolution while the base parse runs.
 * Escape options are built as an integer bit set from a base value and per-option attributes.
 */
package de.dorrevia.mtext.format.config;

import de.dorrevia.extension.ExtensionConfiguration;
import de.dorrevia.extension.ExtensionException;
import de.dorrevia.mtext.config.ConfigurationException;
import de.dorrevia.mtext.config.Destination;
import de.dorrevia.mtext.config.DestinationConfiguration;
import de.dorrevia.mtext.config.DestinationConfigurationParser;
import de.dorrevia.mtext.docstore.provider.IResourceProvider;
import de.dorrevia.mtext.editor.model.UnitValue;
import de.dorrevia.mtext.util.SpecialCharacters;
import de.dorrevia.mtext.util.StringUtilities;
import de.dorrevia.mtext.util.debug.Debug;
import de.dorrevia.mtext.util.localization.UserLanguage;
import de.dorrevia.mtext.util.xml.DocTypeHandling;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import javax.xml.transform.Source;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/**
 * Parser for Formatter configuration.
 *
 */
public class FormatterConfigurationParser extends DestinationConfigurationParser
{
    /**
     * Element names below are compared case-insensitively against the direct children of the
     * global element, except "global" itself, which parse finds as the first matching descendant
     * anywhere in the document.
     */
    protected static final String ELEMENT_NAME__GLOBAL = "global";
    protected static final String ELEMENT_NAME__LONG_DATE_FORMAT = "long-date-format";
    protected static final String ELEMENT_NAME__SHORT_DATE_FORMAT = "short-date-format";
    protected static final String ELEMENT_NAME__TIME_FORMAT = "time-format";
    protected static final String ELEMENT_NAME__DECIMAL_SEPARATOR = "decimal-separator";
    protected static final String ELEMENT_NAME__THOUSANDS_SEPARATOR = "thousands-separator";
    protected static final String ELEMENT_NAME__MINUS_AT_NUMBER_START = "minus-at-number-start";
    protected static final String ELEMENT_NAME__DEFAULT_LANGUAGE = "default-language";
    protected static final String ELEMENT_NAME__SIGN_PASSWORD_CHECKED = "sign-password-checked";
    protected static final String ELEMENT_NAME__DEFAULT_TEXT_OFFSET = "default-text-offset";
    protected static final String ELEMENT_NAME__AVAILABLE_EDITOR_FONTS = "available-editor-fonts";
    protected static final String ELEMENT_NAME__GENERATE_MODELREF_KEYS = "generate-modelref-keys";
    protected static final String ELEMENT_NAME__SYMBOLIC_PAPER_SOURCE_NAMES = "symbolic-paper-source-names";
    protected static final String ELEMENT_NAME__SYMBOLIC_PAPER_SOURCE_NAME = "symbolic-paper-source-name";
    protected static final String ELEMENT_NAME__SYMBOLIC_OUTPUT_TRAY_NAMES = "symbolic-output-tray-names";
    protected static final String ELEMENT_NAME__SYMBOLIC_OUTPUT_TRAY_NAME = "symbolic-output-tray-name";

    private static final String ELEMENT_NAME__OCL_HANDLER = "ocl-handler";
    private static final String ELEMENT_NAME__DATANODE_DOC_TYPE_HANDLING = "xml-doctype-declaration";

    /**
     * Settings from the most recent parse; null until parse has run, after which it is never null
     * because parseGlobalSetting always returns an instance.
     */
    private GlobalSettings mGlobalSetting;
    /**
     * Only affects the log message written when an OCL handler configuration fails to load;
     * parsing continues either way.
     */
    private boolean mSuppressServerInfoWarnings;

    public FormatterConfigurationParser(IResourceProvider resourceProvider)
    {
        super(resourceProvider);
    }

    /**
     * A null element yields pure defaults from GlobalSettings. Each recognised direct child
     * overwrites one setting, so if a name appears twice the later element wins; unknown elements
     * and non-element nodes are ignored.
     */
    private GlobalSettings parseGlobalSetting(Node element) throws ConfigurationException
    {
        GlobalSettings result = new GlobalSettings();
        if (element == null)
            return result;

        for (int i = 0; i < element.getChildNodes().getLength(); i++) {
            Node child = element.getChildNodes().item(i);
            if (child.getNodeType() != Node.ELEMENT_NODE)
                continue;

            Element childElement = (Element) child;
            String childNodeName = child.getNodeName();

            // Missing text leaves the default pattern in place; the pattern string goes straight
            // to SimpleDateFormat, whose constructor rejects an invalid pattern.
            if (childNodeName.equalsIgnoreCase(ELEMENT_NAME__LONG_DATE_FORMAT)) {
                Text text = (Text) childElement.getFirstChild();

                if (text != null) {
                    result.setDateFormat(new SimpleDateFormat(text.getData()));
                }
            }
            else if (childNodeName.equalsIgnoreCase(ELEMENT_NAME__SHORT_DATE_FORMAT)) {
                Text text = (Text) childElement.getFirstChild();

                if (text != null) {
                    result.setShortDateFormat(new SimpleDateFormat(text.getData()));
                }
            }
            else if (childNodeName.equalsIgnoreCase(ELEMENT_NAME__TIME_FORMAT)) {
                Text text = (Text) childElement.getFirstChild();

                if (text != null) {
                    result.setTimeFormat(new SimpleDateFormat(text.getData()));
                }
            }
            else if (childNodeName.equalsIgnoreCase(ELEMENT_NAME__DECIMAL_SEPARATOR)) {
                // An empty element has no first child and keeps the default ','; otherwise only
                // the first character is used, so "., " gives '.'.
                Text text = (Text) childElement.getFirstChild();

                if (text != null) {
                    result.setDecimalSeparator(text.getData().charAt(0));
                }
            }
            else if (childNodeName.equalsIgnoreCase(ELEMENT_NAME__THOUSANDS_SEPARATOR)) {
                // Unlike the decimal separator, a missing or empty value here sets char 0 instead
                // of keeping the default '.'.
                Text text = (Text) childElement.getFirstChild();
                String textData = "";
                if (text != null) {
                    textData = text.getData();
                }
                char separator = 0;
                if (!StringUtilities.isEmpty(textData)) {
                    separator = textData.charAt(0);
                }
                result.setThousandsSeparator(separator);
            }
            else if (childNodeName.equalsIgnoreCase(ELEMENT_NAME__MINUS_AT_NUMBER_START)) {
                Text text = (Text) childElement.getFirstChild();

                if (text != null) {
                    // Boolean.valueOf gives true only for "true" in any letter case; any other
                    // text, such as "yes", gives false.
                    result.setLeftSign(Boolean.valueOf(text.getData()));
                }
            }
            else if (childNodeName.equalsIgnoreCase(ELEMENT_NAME__DEFAULT_LANGUAGE)) {
                Text text = (Text) childElement.getFirstChild();

                if (text != null) {
                    String language = text.getData();

                    result.setDefaultLocale(UserLanguage.getLanguageLocale(language));
                }
            }
            else if (childNodeName.equalsIgnoreCase(ELEMENT_NAME__SIGN_PASSWORD_CHECKED)) {
                Text text = (Text) childElement.getFirstChild();

                if (text != null) {
                    result.setSignPasswordChecked(Boolean.valueOf(text.getData()));
                }
            }
            else if (childNodeName.equalsIgnoreCase(ELEMENT_NAME__GENERATE_MODELREF_KEYS)) {
                Text text = (Text) childElement.getFirstChild();

                if (text != null) {
                    result.setGenerateModelrefKeys(Boolean.valueOf(text.getData()));
                }
            }
            else if (childNodeName.equalsIgnoreCase(ELEMENT_NAME__DEFAULT_TEXT_OFFSET)) {
                // Both attributes default to "0" when absent, and each is converted to millipoints
                // separately so the error names the exact bad value.
                String attrLeftValue = getAttributeValue(childElement, "left", "0");
                String attrTopValue = getAttributeValue(childElement, "top", "0");
                try {
                    result.setDefaultTextOffsetLeft(parseUnitValueNumber(attrLeftValue, UnitValue.MILLIPOINT));
                }
                catch (ParseException ex) {
                    throw new ConfigurationException(
                            "Error parsing DefaultTextOffset element, invalid value \"" + attrLeftValue + "\" (unknown units or invalid number format)",
                            ex);
                }
                try {
                    result.setDefaultTextOffsetTop(parseUnitValueNumber(attrTopValue, UnitValue.MILLIPOINT));
                }
                catch (ParseException ex) {
                    throw new ConfigurationException(
                            "Error parsing DefaultTextOffset element, invalid value \"" + attrTopValue + "\" (unknown units or invalid number format)",
                            ex);
                }
            }
            else if (childNodeName.equalsIgnoreCase(ELEMENT_NAME__AVAILABLE_EDITOR_FONTS)) {
                ArrayList<String> editorFonts = new ArrayList<>();

                // getElementsByTagName matches font-family elements at any depth below this
                // element, not only direct children, in document order.
                NodeList familyElements = childElement.getElementsByTagName("font-family");
                parseAvailableEditorFonts(familyElements, editorFonts);

                result.setAvailableEditorFonts(editorFonts);
            }
            else if (ELEMENT_NAME__SYMBOLIC_PAPER_SOURCE_NAMES.equalsIgnoreCase(childNodeName)) {
                List<String> list = new ArrayList<>();
                NodeList symbolicNameElements = childElement.getElementsByTagName(ELEMENT_NAME__SYMBOLIC_PAPER_SOURCE_NAME);
                // With no attribute name, each element's text is collected; an empty element
                // contributes a null entry.
                parseValues(symbolicNameElements, null, list);

                result.setSymbolicPaperSourceNames(list);
            }
            else if (ELEMENT_NAME__SYMBOLIC_OUTPUT_TRAY_NAMES.equalsIgnoreCase(childNodeName)) {
                List<String> list = new ArrayList<>();
                NodeList symbolicNameElements = childElement.getElementsByTagName(ELEMENT_NAME__SYMBOLIC_OUTPUT_TRAY_NAME);
                parseValues(symbolicNameElements, null, list);

                result.setSymbolicOutputTrayNames(list);
            }
            else if (childNodeName.equalsIgnoreCase("source-resolution")) {
                Text text = (Text) childElement.getFirstChild();

                if (text != null) {
                    // A non-numeric value throws NumberFormatException, which is not wrapped in a
                    // ConfigurationException.
                    result.setSourceResolution(Integer.parseInt(text.getData()));
                }
            }
            else if (childNodeName.equalsIgnoreCase("escape-options")) {
                int escapeOptions = readEscapeOptionsWithData(childElement);
                result.setEscapeSettings(escapeOptions);
            }
            else if (childNodeName.equalsIgnoreCase("tonic-use-escape-options")) {
                // Only the exact untrimmed text "true" enables this, so " true" or "TRUE" leaves
                // it off.
                result.setEscapeSettingsTonic("true".equals(childElement.getTextContent()));
            }
            else if (childNodeName.equalsIgnoreCase("highlight-when-resolving")) {
                // Inverse rule: anything other than the exact text "false", including an empty
                // element, keeps highlighting on, matching the GlobalSettings default.
                result.setHightlightLocalVariablesWhenResolving(!"false".equals(childElement.getTextContent()));
            }
            else if (childNodeName.equalsIgnoreCase("datanode-reference-strict-mode")) {
                result.setDataNodeReferenceStrictMode("true".equals(childElement.getTextContent()));
            }
            else if (childNodeName.equalsIgnoreCase(ELEMENT_NAME__DATANODE_DOC_TYPE_HANDLING)) {
                result.setDocTypeHandling(DocTypeHandling.fromString(childElement.getTextContent()));
            }
        }

        return result;
    }

    /**
     * Text content is the base bit set; with onlyExistsOptions true, only the attributes actually
     * present change bits, so the base value is otherwise kept.
     */
    private static int readEscapeOptions(String value, Element escapeOptionsElement)
    {
        int escapeOptionValue = Integer.parseInt(value);
        return readEscapeOptions(escapeOptionValue, escapeOptionsElement, true);
    }

    /**
     * Starts from -1 (all bits set in two's complement) and applies every mapping, using each
     * mapping's default where its attribute is absent.
     */
    public static int readEscapeOptions(Element escapeOptionsElement)
    {
        return readEscapeOptions(-1, escapeOptionsElement, false);
    }

    /**
     * Chooses the base from the element's text. For example, text "0" starts from 0 and only
     * present attributes alter it, while an element without text starts from -1 and every
     * mapping's attribute or default is applied. A null element also takes the -1 path.
     */
    public static int readEscapeOptionsWithData(Element escapeOptionsElement)
    {
        Text text = escapeOptionsElement != null ? (Text) escapeOptionsElement.getFirstChild() : null;
        if ((text != null) && !StringUtilities.isEmpty(text.getData())) {
            String data = text.getData();
            return readEscapeOptions(data, escapeOptionsElement);
        }
        else {
            return readEscapeOptions(-1, escapeOptionsElement, false);
        }
    }

    /**
     * Use the passed escapeOptionValue (integer value wit bits for the escape options) and read the options attributes
     * from the given escapeOptionsElement.
     * 
     * @param escapeOptionValue
     * @param escapeOptionsElement
     * @param onlyExistsOptions
     *            flag whether options attributes have to exists in the element or not. If flag is off all attributes are
     *            read, otherwise only the attributes contained in the element.
     * @return effective integer value of the built escape options.
     */
    private static int readEscapeOptions(int escapeOptionValue, Element escapeOptionsElement, boolean onlyExistsOptions)
    {
        // Mappings are applied in ESCAPE_OPTIONS_MAPPING order, each call receiving the value
        // accumulated so far.
        int result = escapeOptionValue;
        for (EscapeOptionMapping escapeOptionMapping : ESCAPE_OPTIONS_MAPPING) {
            int escapeOption = escapeOptionMapping.getEscapeOption();
            String attrName = escapeOptionMapping.getAttrName();
            Boolean defaultValue = escapeOptionMapping.getDefaultValue();

            result = readEscapeOptionRetainValue(result, escapeOption, escapeOptionsElement, attrName, defaultValue, onlyExistsOptions);
        }
        return result;
    }

    /**
     * Here escapeOption is the accumulated bit set and item is the single option to change. A null
     * parent element means no attribute text, so the default decides. getAttribute returns an
     * empty string for a missing attribute, which also falls back to the default. A null resulting
     * retain value leaves the bit set untouched.
     */
    private static int readEscapeOptionRetainValue(int escapeOption, int item, Element parentElement, String itemAttrName, Boolean defaultRetainValue,
            boolean onlyExistsOption)
    {
        String retainText;
        if (parentElement != null) {
            // In onlyExistsOption mode an absent attribute must not apply the default, otherwise
            // the base value from the element text would be overridden.
            if (onlyExistsOption && (parentElement.getAttributeNode(itemAttrName) == null)) {
                return escapeOption;
            }
            retainText = parentElement.getAttribute(itemAttrName);
        }
        else {
            retainText = null;
        }
        // Non-empty text other than "true" (any case) means false.
        Boolean retain = StringUtilities.isEmpty(retainText) ? defaultRetainValue : Boolean.valueOf(retainText);
        if (retain != null) {
            escapeOption = SpecialCharacters.setRetainValue(escapeOption, item, retain);
        }
        return escapeOption;
    }

    @Override
    protected Destination createDestination(Destination template)
    {
        // A template must be a FormatterDestination, so the copy keeps its OCL handler
        // configuration; without one a fresh destination is created.
        if (template == null) {
            return new FormatterDestination();
        }
        else {
            return new FormatterDestination((FormatterDestination) template);
        }
    }

    @Override
    protected Destination parseDestination(Element elementDestination, Destination destination, boolean isDefaultDestination)
            throws ConfigurationException
    {
        // A missing element returns the passed destination unchanged, possibly null, and reads no
        // OCL handler.
        if (elementDestination == null) {
            return destination;
        }
        // The cast holds because the base parser creates destinations through createDestination
        // above.
        FormatterDestination aDestination = (FormatterDestination) super.parseDestination(elementDestination, destination, isDefaultDestination);
        // Takes the first ocl-handler element at any depth below the destination, or null when
        // there is none.
        Element elemOCLHandler = (Element) elementDestination.getElementsByTagName(ELEMENT_NAME__OCL_HANDLER).item(0);
        try {
            ExtensionConfiguration oclConf = parseExtensionConfiguration(elemOCLHandler, "class");
            // Only a non-null result replaces the handler configuration, so a destination copied
            // from a template keeps the inherited one otherwise.
            if (oclConf != null) {
                aDestination.setOCLHandlerConfiguration(oclConf);
            }
        }
        catch (ExtensionException e) {
            // The cause's message is preferred because it usually carries the underlying failure
            // rather than the wrapper text. The destination is still returned, just without a new
            // handler configuration.
            String msg = e.getLocalizedMessage();
            if (e.getCause() != null) {
                msg = e.getCause().getLocalizedMessage();
            }
            if (!mSuppressServerInfoWarnings) {
                Debug.message("Error parsing configuration for destination with name '" + destination.getName() + "' : " + msg, 3);
            }
        }

        return aDestination;
    }

    @Override
    protected DestinationConfiguration createConfiguration()
    {
        return new FormatterConfiguration();
    }

    @Override
    public DestinationConfiguration parse(Source configuration, String configurationChecksum) throws ConfigurationException
    {
        // The root document must exist before the global element can be read, and global settings
        // are parsed before super.parse so getSourceResolution already reflects them during the
        // base parse.
        createRootDocument(configuration);
        Element mRootElement = mRootDocument.getDocumentElement();
        Element elementGlobal = (Element) mRootElement.getElementsByTagName(ELEMENT_NAME__GLOBAL).item(0);
        mGlobalSetting = parseGlobalSetting(elementGlobal);
        // The cast holds because createConfiguration returns a FormatterConfiguration.
        FormatterConfiguration result = (FormatterConfiguration) super.parse(configuration, configurationChecksum);
        // Overwrites the default settings the configuration object was created with.
        result.setGlobal(mGlobalSetting);

        return result;
    }

    @Override
    protected int getSourceResolution()
    {
        // Before any parse this falls back to 72, the default resolution.
        if (mGlobalSetting != null) {
            return mGlobalSetting.getSourceResolution();
        }
        else {
            return GlobalSettings.DEFAULT_RESOLUTION;
        }
    }

    /**
     * Suppress or enable warnings on server config parse errors.
     */
    public void setSuppressServerInfoWarnings(boolean suppressServerInfoWarnings)
    {
        mSuppressServerInfoWarnings = suppressServerInfoWarnings;
    }

    /**
     * Evaluate all elementes from the given aElementList.
     * <p>
     * If attributeName is given, then the value of the attribute with the name from attributeName is taken from each
     * element and added as value to aOutputList. If no attributeName is given, then the text contained in each element
     * is added. The values are added in the order from the elements contained in aElementList.
     * <p>
     * The resulting list of the values is added to alOutputList. If an empty list should be used clear it before.
     */
    protected void parseValues(NodeList aElementList, String aAttributeName, List<String> aOutputList) throws ConfigurationException
    {
        // Values are appended without clearing the list, one per element, in the NodeList's order.
        int sizei = aElementList.getLength();
        for (int i = 0; i < sizei; i++) {
            Element child = (Element) aElementList.item(i);
            String value;
            if (aAttributeName != null) {
                value = getAttributeValue(child, aAttributeName);
            }
            else {
                Text text = (Text) child.getFirstChild();
                if (text != null) {
                    value = text.getData();
                }
                else {
                    value = null;
                }
            }
            aOutputList.add(value);
        }
    }
}
