/*
 * Reads a formatter configuration document: the `global` element becomes a GlobalSettings object,
 * and each destination also gets an optional OCL handler extension on top of what the base parser
 * reads. `parse` creates the root document, parses the global settings into `mGlobalSetting` and
 * only then hands off to the superclass. That superclass calls back into `createConfiguration`,
 * `createDestination` and `parseDestination`, and while it runs `getSourceResolution` already
 * reports the configured value. Escape options are packed into an int by applying one retain flag
 * per entry of `ESCAPE_OPTIONS_MAPPING`, and the static helpers expose this to other callers.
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
 * Special configuration parser that also parses global settings.
 */
public class FormatterConfigurationParser extends DestinationConfigurationParser
{
    /**
     * Looked up with `getElementsByTagName`, so the first `global` element at any depth in
     * document order is used, not only a direct child of the root.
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

    /**
     * Searched at any depth below a destination element; only the first match counts.
     */
    private static final String ELEMENT_NAME__OCL_HANDLER = "ocl-handler";
    private static final String ELEMENT_NAME__DATANODE_DOC_TYPE_HANDLING = "xml-doctype-declaration";
    
    /**
     * Settings from the most recent `parse` call; each call replaces them. Until the first parse
     * it is null and `getSourceResolution` falls back to 72.
     */
    private GlobalSettings mGlobalSetting;
    /**
     * Defaults to false. It only silences the debug message for a failed OCL handler
     * configuration; the destination is still returned either way.
     */
    private boolean mSuppressServerInfoWarnings;

    public FormatterConfigurationParser(IResourceProvider resourceProvider)
    {
        super(resourceProvider);
    }

    /**
     * Returns a GlobalSettings with its own defaults when there is no `global` element. Only
     * direct element children are examined and names are compared case-insensitively. Unknown
     * children are ignored, and if a name repeats, the later element overwrites the earlier value.
     */
    private GlobalSettings parseGlobalSetting(Node element) throws ConfigurationException
    {
        GlobalSettings result = new GlobalSettings();

        if (element == null)
        {
            return result;
        }

        Text text;

        for (int i = 0; i < element.getChildNodes().getLength(); i++)
        {
            Node child = (Node) element.getChildNodes().item(i);

            if (child.getNodeType() == Node.ELEMENT_NODE)
            {
                Element childElement = (Element) child;

                String childNodeName = child.getNodeName();

                if (childNodeName.equalsIgnoreCase(ELEMENT_NAME__LONG_DATE_FORMAT))
                {
                    // The value is the first child's text, so an element with no content leaves
                    // the default unchanged.
                    text = (Text) childElement.getFirstChild();
                    if (text != null)
                    {
                        result.setDateFormat(new SimpleDateFormat(text.getData()));
                    }
                }
                else if (childNodeName.equalsIgnoreCase(ELEMENT_NAME__SHORT_DATE_FORMAT))
                {
                    text = (Text) childElement.getFirstChild();
                    if (text != null)
                    {
                        result.setShortDateFormat(new SimpleDateFormat(text.getData()));
                    }
                }
                else if (childNodeName.equalsIgnoreCase(ELEMENT_NAME__TIME_FORMAT))
                {
                    text = (Text) childElement.getFirstChild();
                    if (text != null)
                    {
                        result.setTimeFormat(new SimpleDateFormat(text.getData()));
                    }
                }
                else if (childNodeName.equalsIgnoreCase(ELEMENT_NAME__DECIMAL_SEPARATOR))
                {
                    text = (Text) childElement.getFirstChild();
                    if (text != null)
                    {
                        // Only the first character is kept, so "., " sets '.' as the decimal
                        // separator.
                        result.setDecimalSeparator(text.getData().charAt(0));
                    }
                }
                else if (childNodeName.equalsIgnoreCase(ELEMENT_NAME__THOUSANDS_SEPARATOR))
                {
                    text = (Text) childElement.getFirstChild();
                    String textData = "";
                    if (text != null)
                    {
                        textData = text.getData();
                    }
                    // Unlike the other settings, an empty or absent value is applied here rather
                    // than skipped, and it stores '\0' as the separator.
                    char separator = '\0';
                    if (!StringUtilities.isEmpty(textData))
                    {
                        separator = textData.charAt(0);
                    }
                    result.setThousandsSeparator(separator);
                }
                else if (childNodeName.equalsIgnoreCase(ELEMENT_NAME__MINUS_AT_NUMBER_START))
                {
                    text = (Text) childElement.getFirstChild();
                    if (text != null)
                    {
                        // `Boolean.valueOf` is true only for "true" in any letter case; "yes" or
                        // "1" give false.
                        result.setLeftSign(Boolean.valueOf(text.getData()));
                    }
                }
                else if (childNodeName.equalsIgnoreCase(ELEMENT_NAME__DEFAULT_LANGUAGE))
                {
                    text = (Text) childElement.getFirstChild();
                    if (text != null)
                    {
                        String language = text.getData();
                        result.setDefaultLocale(UserLanguage.getLanguageLocale(language));
                    }
                }
                else if (childNodeName.equalsIgnoreCase(ELEMENT_NAME__SIGN_PASSWORD_CHECKED))
                {
                    text = (Text) childElement.getFirstChild();
                    if (text != null)
                    {
                        result.setSignPasswordChecked(Boolean.valueOf(text.getData()));
                    }
                }
                else if (childNodeName.equalsIgnoreCase(ELEMENT_NAME__GENERATE_MODELREF_KEYS))
                {
                    text = (Text) childElement.getFirstChild();
                    if (text != null)
                    {
                        result.setGenerateModelrefKeys(Boolean.valueOf(text.getData()));
                    }
                }
                else if (childNodeName.equalsIgnoreCase(ELEMENT_NAME__DEFAULT_TEXT_OFFSET))
                {
                    // Both coordinates default to "0" when the attribute is absent. They are
                    // parsed with MILLIPOINT as the unit argument, and a value that fails becomes
                    // a ConfigurationException quoting the offending text.
                    String attrLeftValue = getAttributeValue(childElement, "left", "0");
                    String attrTopValue = getAttributeValue(childElement, "top", "0");

                    try
                    {
                        result.setDefaultTextOffsetLeft(
                            parseUnitValueNumber(attrLeftValue, UnitValue.MILLIPOINT));
                    }
                    catch (ParseException ex)
                    {
                        throw new ConfigurationException(
                            "Error parsing DefaultTextOffset element, invalid value \"" + attrLeftValue + "\" "
                                + "(unknown units or invalid number format)", ex);
                    }
                    try
                    {
                        result.setDefaultTextOffsetTop(
                            parseUnitValueNumber(attrTopValue, UnitValue.MILLIPOINT));
                    }
                    catch (ParseException ex)
                    {
                        throw new ConfigurationException(
                            "Error parsing DefaultTextOffset element, invalid value \"" + attrTopValue + "\" "
                                + "(unknown units or invalid number format)", ex);
                    }
                }
                else if (childNodeName.equalsIgnoreCase(ELEMENT_NAME__AVAILABLE_EDITOR_FONTS))
                {
                    ArrayList<String> editorFonts = new ArrayList<String>();
                    // `getElementsByTagName` collects `font-family` elements at any depth below
                    // this element, in document order.
                    parseAvailableEditorFonts(childElement.getElementsByTagName("font-family"),
                        editorFonts);
                    result.setAvailableEditorFonts(editorFonts);
                }
                else if (ELEMENT_NAME__SYMBOLIC_PAPER_SOURCE_NAMES.equalsIgnoreCase(childNodeName))
                {
                    List<String> list = new ArrayList<String>();

                    // A null attribute name makes `parseValues` take each element's text. An empty
                    // name element therefore adds a null entry rather than being skipped.
                    parseValues(childElement.getElementsByTagName(ELEMENT_NAME__SYMBOLIC_PAPER_SOURCE_NAME),
                        null, list);
                    result.setSymbolicPaperSourceNames(list);
                }
                else if (ELEMENT_NAME__SYMBOLIC_OUTPUT_TRAY_NAMES.equalsIgnoreCase(childNodeName))
                {
                    List<String> list = new ArrayList<String>();

                    parseValues(childElement.getElementsByTagName(ELEMENT_NAME__SYMBOLIC_OUTPUT_TRAY_NAME),
                        null, list);
                    result.setSymbolicOutputTrayNames(list);
                }
                else if (childNodeName.equalsIgnoreCase("source-resolution"))
                {
                    text = (Text) childElement.getFirstChild();
                    if (text != null)
                    {
                        // A non-numeric value throws NumberFormatException straight out of
                        // `parse`; it is not wrapped in a ConfigurationException.
                        result.setSourceResolution(Integer.parseInt(text.getData()));
                    }
                }
                else if (childNodeName.equalsIgnoreCase("escape-options"))
                {
                    // Leading numeric text, as in `<escape-options ...>5</escape-options>`,
                    // becomes the base value, and only the attributes that are present modify it.
                    // See `readEscapeOptionsWithData`.
                    int escapeOptions = readEscapeOptionsWithData(childElement);

                    result.setEscapeSettings(escapeOptions);
                }
                else if(childNodeName.equalsIgnoreCase("tonic-use-escape-options"))
                {
                    // Exact, case-sensitive match on the whole text content: only "true" enables
                    // this, and "TRUE" or " true" do not.
                    result.setEscapeSettingsTonic("true".equals(childElement.getTextContent()));
                }
                else if(childNodeName.equalsIgnoreCase("highlight-when-resolving"))
                {
                    // Defaults to enabled. Anything except the exact text "false", including an
                    // empty element, turns it on.
                    result.setHightlightLocalVariablesWhenResolving(!"false".equals(childElement.getTextContent()));
                }
                else if (childNodeName.equalsIgnoreCase("datanode-reference-strict-mode"))
                {
                    result.setDataNodeReferenceStrictMode("true".equals(childElement.getTextContent()));
                }
                else if (childNodeName.equalsIgnoreCase(ELEMENT_NAME__DATANODE_DOC_TYPE_HANDLING))
                {
                    result.setDocTypeHandling(DocTypeHandling.fromString(childElement.getTextContent()));
                }
            }
        }
        return result;
    }


    /**
     * The text must be a valid int; otherwise Integer.parseInt throws NumberFormatException to the
     * caller. Passing true makes the mapping loop leave untouched every option whose attribute is
     * absent.
     */
    private static int readEscapeOptions(String value, Element escapeOptionsElement)
    {
        int escapeOptionValue = Integer.parseInt(value);

        return readEscapeOptions(escapeOptionValue, escapeOptionsElement, true);
    }

    /**
     * Starts from -1 and applies every mapping. An absent attribute then falls back to that
     * mapping's default value.
     */
    public static int readEscapeOptions(Element escapeOptionsElement)
    {
        return readEscapeOptions(-1, escapeOptionsElement, false);
    }

    /**
     * Chooses between two modes. Non-empty leading text is parsed as the base int, and only the
     * attributes actually present change it. Without such text, or for a null element, it starts
     * from -1 and every mapping is applied with defaults. For example, text "5" with no attributes
     * returns 5 unchanged.
     */
    public static int readEscapeOptionsWithData(Element escapeOptionsElement)
    {
        Text text = escapeOptionsElement != null ? (Text) escapeOptionsElement.getFirstChild() : null;

        if (text != null && !StringUtilities.isEmpty(text.getData()))
        {
            String data = text.getData();

            return readEscapeOptions(data, escapeOptionsElement);
        }
        else
        {
            return readEscapeOptions(-1, escapeOptionsElement, false);
        }
    }

    /**
     * Threads the accumulated value through each mapping in `ESCAPE_OPTIONS_MAPPING` order, so
     * every step sees the result of the previous one.
     */
    private static int readEscapeOptions(int escapeOptionValue, Element escapeOptionsElement,
        boolean onlyExistsOptions)
    {
        int result = escapeOptionValue;

        for (EscapeOptionMapping escapeOptionMapping : ESCAPE_OPTIONS_MAPPING)
        {
            int escapeOption = escapeOptionMapping.getEscapeOption();
            String attrName = escapeOptionMapping.getAttrName();
            Boolean defaultValue = escapeOptionMapping.getDefaultValue();

            result = readEscapeOptionRetainValue(result, escapeOption, escapeOptionsElement,
                attrName, defaultValue, onlyExistsOptions);
        }
        return result;
    }


    /**
     * The first parameter is the accumulated value being updated, and `item` is the option it is
     * updated for. An attribute that is empty or absent (getAttribute then yields "") uses the
     * default; a null element does too. If that default is also null, the value comes back
     * unchanged.
     */
    private static int readEscapeOptionRetainValue(int escapeOption, int item, Element parentElement,
        String itemAttrName, Boolean defaultRetainValue, boolean onlyExistsOption)
    {
        String retainText = null;
        if (parentElement != null)
        {
            if (onlyExistsOption)
            {
                // With `onlyExistsOption`, a missing attribute is skipped entirely, so the
                // mapping's default never overrides the base value read from the element's text.
                if (parentElement.getAttributeNode(itemAttrName) == null)
                {
                    return escapeOption;
                }
            }
            retainText = parentElement.getAttribute(itemAttrName);
        }
        // Any non-empty text other than "true" (case-insensitive) means false, not the default.
        Boolean retain = StringUtilities.isEmpty(retainText) ? defaultRetainValue : Boolean
            .valueOf(retainText);

        if (retain != null)
        {
            escapeOption = SpecialCharacters.setRetainValue(escapeOption, item, retain.booleanValue());
        }
        return escapeOption;
    }


    @Override
    protected Destination createDestination(Destination template)
    {
        // A null template yields a fresh destination. Otherwise the copy constructor starts from
        // the template, which must be a FormatterDestination or the cast throws
        // ClassCastException.
        if (template == null)
        {
            return new FormatterDestination();
        }
        return new FormatterDestination((FormatterDestination) template);
    }

    @Override
    protected Destination parseDestination(Element elementDestination, Destination destination,
        boolean isDefaultDestination) throws ConfigurationException
    {
        // With no element, the given destination is returned as is, without being copied or
        // converted.
        if (elementDestination == null)
        {
            return destination;
        }

        // The superclass fills the common destination fields first. The cast relies on
        // `createDestination` always producing FormatterDestination instances.
        FormatterDestination aDestination =
            (FormatterDestination) super.parseDestination(elementDestination, destination,
                isDefaultDestination);

        Element elemOCLHandler =
            (Element) elementDestination.getElementsByTagName(ELEMENT_NAME__OCL_HANDLER).item(0);
        try
        {

            // `item(0)` is null when the destination has no `ocl-handler` element. A null
            // configuration result leaves any handler inherited from the template in place.
            ExtensionConfiguration oclConf = parseExtensionConfiguration(elemOCLHandler, "class");

            if (oclConf != null)
            {
                aDestination.setOCLHandlerConfiguration(oclConf);
            }
        }
        catch (ExtensionException e)
        {
            // Prefers the cause's message because it usually carries the underlying failure; the
            // exception itself is not rethrown, so parsing continues.
            String msg = e.getLocalizedMessage();
            if (e.getCause() != null)
            {
                msg = e.getCause().getLocalizedMessage();
            }
            if (!mSuppressServerInfoWarnings)
            {
                Debug.message("Error parsing configuration for destination with name '"
                    + destination.getName() + "' : " + msg, 3);
            }
        }
        return aDestination;
    }

    @Override
    protected DestinationConfiguration createConfiguration()
    {
        // Must return a FormatterConfiguration, because `parse` casts the superclass result to
        // that type.
        return new FormatterConfiguration();
    }

    @Override
    public DestinationConfiguration parse(Source configuration, String configurationChecksum)
        throws ConfigurationException
    {
        // The document has to exist before the global element can be read. The global settings are
        // parsed ahead of `super.parse`, so the source resolution override already sees them while
        // destinations are being parsed.
        createRootDocument(configuration);
        Element mRootElement = mRootDocument.getDocumentElement();

        Element elementGlobal =
            (Element) mRootElement.getElementsByTagName(ELEMENT_NAME__GLOBAL).item(0);
        mGlobalSetting = parseGlobalSetting(elementGlobal);
        FormatterConfiguration result =
            (FormatterConfiguration) super.parse(configuration, configurationChecksum);
        // The settings are attached after the superclass has built the configuration, so the
        // returned object carries the same GlobalSettings instance held in `mGlobalSetting`.
        result.setGlobal(mGlobalSetting);

        return result;
    }

    @Override
    protected int getSourceResolution()
    {
        // Falls back to 72 before any `parse` call. After one, the value comes from
        // GlobalSettings, including that class's own default when the document has no
        // `source-resolution` element.
        if (mGlobalSetting != null)
        {
            return mGlobalSetting.getSourceResolution();
        }
        return 72;
    }

    public void setSuppressServerInfoWarnings(boolean suppressServerInfoWarnings)
    {
        this.mSuppressServerInfoWarnings = suppressServerInfoWarnings;
    }

    /**
     * Appends one entry per element, in list order, to the caller's list without clearing it. Each
     * node must be an Element or the cast fails.
     */
    protected void parseValues(NodeList aElementList, String aAttributeName, List<String> aOutputList)
        throws ConfigurationException
    {
        int sizei = aElementList.getLength();
        Element child;
        String value;
        Text text;

        for (int i = 0; i < sizei; i++)
        {
            child = (Element) aElementList.item(i);

            // A non-null attribute name reads that attribute; otherwise the first child's text is
            // used.
            if (aAttributeName != null)
            {
                value = getAttributeValue(child, aAttributeName);
            }
            else
            {
                text = (Text) child.getFirstChild();
                if (text != null)
                {
                    value = text.getData();
                }
                else
                {
                    // An element with no children still contributes an entry, so the output list
                    // always grows by exactly the number of elements.
                    value = null;
                }
            }
            aOutputList.add(value);
        }
    }

}
