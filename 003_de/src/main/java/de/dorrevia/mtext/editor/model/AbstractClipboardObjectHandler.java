/*
 * Walks a clipboard object tree and turns each element into calls on abstract hooks that a
 * subclass implements to rebuild document content. handleObject picks a private decoder by the
 * first character of the element name. The decoder reads the element's attributes into typed
 * values such as integers, twips, colors, fonts and image or paragraph properties, and passes them
 * to the matching abstract process method. Tables, table cells and models walk their own children,
 * so nested content reaches handleObject again. A root element with version "1.0" switches a
 * shared scale factor from 1 to 50, which later twips values, tab positions and twips-typed
 * properties pass through. Names collected through addNoDataVariable are reported once at the end
 * of handleObjectTree and then cleared.
 */
package de.dorrevia.mtext.editor.model;

import de.dorrevia.mtext.config.BarcodeEngine;
import de.dorrevia.mtext.editor.device.Color;
import de.dorrevia.mtext.editor.device.ImageData;
import de.dorrevia.mtext.editor.device.Point;
import de.dorrevia.mtext.editor.model.prop.PropertyValues;
import de.dorrevia.mtext.util.debug.Debug;

import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * Handler for ClipboardObject objects.
 * <p>
 * Provides standard decoding for the object attributes which must be extended by a concrete class.
 */
public abstract class AbstractClipboardObjectHandler
{
    /**
     * Scale factor applied to twips values: 1 by default, and 50 after a root element reports
     * version "1.0"; only processRoot changes it.
     */
    private int mPrecisionConvert = 1;
    /**
     * Built lazily by getTwipsConverter and then reused; it is only created while the factor is
     * not 1.
     */
    private ICompatibilityConverter mTwipsConverter;
    /**
     * Null until the first addNoDataVariable call; emptied after each report in handleObjectTree.
     */
    private Set<String> mNoDataVariables;
    /**
     * Passed to BarcodeFactoryProvider for every barcode element this handler decodes.
     */
    private final BarcodeEngine mBarcodeEngine;

    public AbstractClipboardObjectHandler(BarcodeEngine barcodeEngine)
    {
        mBarcodeEngine = barcodeEngine;
    }

    /**
     * Handles the passed object tree.
     *
     * @param root Root object.
     */
    public void handleObjectTree(ClipboardObject root)
    {
        // The root is dispatched first so that its version attribute sets the scale factor before
        // any child is decoded. Only the root and its direct children are dispatched here; deeper
        // elements are reached through decoders that walk their own children, such as tables,
        // table cells and models.
        handleObject(root);

        int count = root.getChildCount();

        for (int i = 0; i < count; ++i)
        {
            handleObject(root.getChild(i));
        }

        // Missing names are reported after the whole tree, so each name appears once per tree, in
        // the order it was first added.
        if (mNoDataVariables != null && ! mNoDataVariables.isEmpty())
        {
            String names = mNoDataVariables.toString();

            // The set's toString gives "[a, b]"; dropping the first and last character leaves "a,
            // b" for reportMissingVariables.
            names = names.substring(1,names.length()-1);
            reportMissingVariables(names);
            // Clearing lets the same handler process another tree without reporting these names
            // again.
            mNoDataVariables.clear();
        }
    }

    /**
     * Returns whether the passed object has a contents (only container elements don't have a contents).
     * <p>
     * This method performs a deep scan only if the object itself has no contents.
     *
     * @param object Object.
     *
     * @return Existence of contents.
     */
    public boolean hasContent(ClipboardObject object)
    {
        // Only the first character of the name is tested, so any name starting with l, p, g, b or
        // v counts as content, including both bb and bm. Other elements count only if a descendant
        // does. The name must be non-empty because charAt(0) is read.
        switch (object.getName().charAt(0))
        {
            case 'l': // letter sequence
            case 'p': // paragraph end
            case 'g': // vector image
            case 'b': // bar code image
            case 'v': // variable
                return true;

            default:
                // The scan is depth-first and returns on the first descendant with content; an
                // element without children yields false.
                for (int i = 0; i < object.getChildCount(); ++i)
                {
                    if (hasContent(object.getChild(i)))
                    {
                        return true;
                    }
                }
                return false;
        }
    }

    /**
     * Handles the passed object.
     *
     * @param object Object.
     */
    public void handleObject(ClipboardObject object)
    {
        // Dispatch is by the first character. For c, i, p and b the full name is checked as well,
        // so other names under those letters are ignored. Names whose first character has no case
        // here are ignored too.
        switch (object.getName().charAt(0))
        {
            case 'c': // command
                if ("cm".equals(object.getName()))
                {
                    processCommand(object);
                }
                break;

            case 'j': // root element
                processRoot(object);
                break;

            case 'i': // inline image or section end
                if ("io".equals(object.getName()))
                {
                    processSectionEnd(object);
                }
                else if ("ii".equals(object.getName()))
                {
                    processInlineImage(object);
                }
                break;

            case 'y': // page break
                processPageBreak(object);
                break;

            case 'n': // hyphenation hint
                processHyphenationHint(object);
                break;

            case 'x': // hyphenation forbidden
                processHyphenationForbid(object);
                break;

            case 't': // table
                processTable(object);
                break;

            case 'o': // all borders of table cell
                processTableCellAllBorders(object);
                break;

            case 'r': // note reference (footnote)
                processNoteReference(object);
                break;

            case 'f': // font definition
                processFontDefinition(object);
                break;

            case 's': // special character
                processSpecialCharacter(object);
                break;

            case 'l': // letter sequence
                processLetterSequence(object);
                break;

            case 'p': // paragraph end
                if ("pp".equals(object.getName()))
                {
                    processParagraphEnd(object);
                }
                break;

            case 'm': // model
                processModel(object);
                break;

            case 'b': // bar code image
                // Both checks run independently; a name starting with b other than bb or bm does
                // nothing.
                if (object.getName().equals("bb"))
                {
                    processBarcodeImage(object);
                }
                if (object.getName().equals("bm"))
                {
                    processBitmapImage(object);
                }
                break;

            case 'g': // vector image
                processVectorImage(object);
                break;

            case 'v': // variable
                processVariable(object);
                break;
        }
    }

    /**
     * Processes the data of the root node.
     *
     * @param object Object.
     */
    private void processRoot(ClipboardObject object)
    {
        // Only attributes whose name starts with v are read. A value of exactly "1.0" sets the
        // factor to 50, and any other value leaves it as it is, so this class never lowers it back
        // to 1.
        int count = object.getAttributeCount();

        for (int i = 0; i < count; ++i)
        {
            ClipboardObject.Attribute attribute = object.getAttribute(i);
            String attrName = attribute.getName();
            // The cast requires every root attribute value to be a String; any other type throws
            // ClassCastException.
            String value = (String)attribute.getValue();

            switch (attrName.charAt(0))
            {
                case 'v':
                    if ("1.0".equals(value))
                    {
                        mPrecisionConvert = 50;
                    }
                    break;
            }
        }
    }

    /**
     * Returns the integer value of the passed object.
     * <p>
     * Either this is the object itself (if a number) or a String
     * representation which is parsed.
     *
     * @param value Value object.
     *
     * @return Integer value.
     *
     * @throws NumberFormatException Invalid format
     */
    protected int getIntegerValue(Object value)
    {
        // A Number is truncated toward zero by intValue, so 2.9 gives 2. Anything else is cast to
        // String and parsed, so a non-String throws ClassCastException and null throws
        // NumberFormatException.
        if (value instanceof Number)
        {
            return ((Number)value).intValue();
        }
        else
        {
            return Integer.parseInt((String)value);
        }
    }

    /**
     * Returns the twips value of the passed object.
     * <p>
     * Either this is the object itself (if a number) or a String
     * representation which is parsed.
     *
     * @param value Value object.
     *
     * @return Integer value.
     *
     * @throws NumberFormatException Invalid format
     */
    protected int getTwipsValue(Object value)
    {
        // With the default factor 1 the value passes unchanged; after a "1.0" root it is
        // multiplied by 50, so 20 becomes 1000. The product uses int arithmetic and wraps for very
        // large inputs.
        return getIntegerValue(value)*mPrecisionConvert;
    }

    /**
     * Returns the color value of the passed object.
     * <p>
     * Either this is the object itself (if a color) or a String
     * representation which is parsed.
     *
     * @param value           Value object.
     * @param defaultValue    Value to return if passed value is null, empty or the string "default".
     *
     * @return Color value.
     *
     * @throws IllegalArgumentException Invalid format
     */
    protected Color getColorValue(Object value, Color defaultValue)
    {
        // A Color passes through. Null, an empty string or "default" give defaultValue, which may
        // itself be null, as the table column colors use it. Any other text goes to Color.parse,
        // whose IllegalArgumentException is not caught here.
        if (value instanceof Color)
        {
            return(Color)value;
        }
        else
        {
            if (null == value)
            {
                return defaultValue;
            }
            String clr = value.toString();
            if (0 == clr.length() || "default".equals(clr))
            {
                return defaultValue;
            }
            else
            {
                return Color.parse(clr);
            }
        }
    }

    /**
     * Returns the double value of the passed object.
     * <p>
     * Either this is the object itself (if a number) or a String
     * representation which is parsed.
     *
     * @param value Value object.
     *
     * @return Double value.
     *
     * @throws NumberFormatException Invalid format
     */
    protected double getDoubleValue(Object value)
    {
        // Same rule as getIntegerValue but keeps fractions, so "10.5" gives 10.5; point sizes are
        // read this way and are not scaled by the precision factor.
        if (value instanceof Number)
        {
            return ((Number)value).doubleValue();
        }
        else
        {
            return Double.parseDouble((String)value);
        }
    }

    /**
     * Processes a font definition.
     *
     * @param object Object.
     */
    private void processFontDefinition(ClipboardObject object)
    {
        // Defaults for missing attributes: empty names, point size 0, black text, no background,
        // no attribute bits, zero spacing and density, and no link.
        String fontName = "";
        String family = "";
        String mtextName = "";
        double pointSize = 0;
        Color color = Color.BLACK;
        Color bgColor = null; // null means "no background color"
        int attr = 0;
        int lineSpacing = 0;
        int density = 0;
        String hyperLink = null;

        int count = object.getAttributeCount();

        for (int i = 0; i < count; ++i)
        {
            ClipboardObject.Attribute attribute = object.getAttribute(i);
            String attrName = attribute.getName();
            Object value = attribute.getValue();

            // Attributes are matched by first character only, so any name starting with c sets the
            // text color; a repeated attribute overwrites the earlier one.
            switch (attrName.charAt(0))
            {
                case 'n':
                    fontName = (String)value;
                    break;

                case 'f':
                    family = (String)value;
                    break;

                case 'm':
                    mtextName = (String)value;
                    break;

                case 'p':
                    pointSize = getDoubleValue(value);
                    break;

                case 'c':
                    // A color that fails to parse is reported, and the previous value is kept
                    // (black for text, null for the background), so the font is still built.
                    try
                    {
                        color = Color.parse((String)value);
                    }
                    catch (IllegalArgumentException e)
                    {
                        Debug.reportException(e.getMessage(),e);
                    }
                    break;

                case 'h':
                    try
                    {
                        bgColor = Color.parse((String)value);
                    }
                    catch (IllegalArgumentException e)
                    {
                        Debug.reportException(e.getMessage(),e);
                    }
                    break;

                case 'a':
                    attr = getIntegerValue(value);
                    // Bit 16 is removed from the attribute set, so 19 (16+2+1) becomes 3 while 3
                    // stays 3; the subtraction only runs when that bit is set.
                    if ((attr&16) != 0)
                    {
                        attr -= 16;
                    }
                    break;

                case 'l':
                    // Line spacing and density are scaled as twips, while the point size is not.
                    lineSpacing = getTwipsValue(value);
                    break;

                case 'd':
                    density = getTwipsValue(value);
                    break;

                case 'x':
                    hyperLink = (String)value;
                    break;
            }
        }

        FontInformation font = new FontInformation(fontName,
                                                   family,
                                                   mtextName,
                                                   pointSize,
                                                   color,
                                                   bgColor,
                                                   attr,
                                                   lineSpacing,
                                                   density,
                                                   hyperLink,
                                                   null,
                                                   true);
        processFontDefinition(object,font);
    }

    /**
     * Processes a sequence of letters.
     *
     * @param object Object.
     */
    private void processLetterSequence(ClipboardObject object)
    {
        // Font index -1 is passed when the element has no f attribute; the text comes from the
        // element itself, not from an attribute.
        int fontIdx = -1;
        int count = object.getAttributeCount();

        for (int i = 0; i < count; ++i)
        {
            ClipboardObject.Attribute attribute = object.getAttribute(i);
            String attrName = attribute.getName();
            Object value = attribute.getValue();

            switch (attrName.charAt(0))
            {
                case 'f':
                    fontIdx = getIntegerValue(value);
                    break;
            }
        }
        processLetterSequence(object,
                              fontIdx,
                              object.getText());
    }

    /**
     * Processes a single special character.
     *
     * @param object Object.
     */
    private void processSpecialCharacter(ClipboardObject object)
    {
        int fontIdx = -1;
        // Without a v attribute the character stays 0, and without an f attribute the font index
        // stays -1.
        char character = 0;

        int count = object.getAttributeCount();

        for (int i = 0; i < count; ++i)
        {
            ClipboardObject.Attribute attribute = object.getAttribute(i);
            String attrName = attribute.getName();
            Object value = attribute.getValue();

            switch (attrName.charAt(0))
            {
                case 'v':
                    // The integer is narrowed to a 16-bit char, so 65 gives 'A', and values above
                    // 65535 keep only their low 16 bits.
                    character = (char)getIntegerValue(value);
                    break;

                case 'f':
                    fontIdx = getIntegerValue(value);
                    break;
            }
        }
        processSpecialCharacter(object,
                                fontIdx,
                                character);
    }

    /**
     * Processes a predefined model.
     *
     * @param object Object.
     */
    private void processModel(ClipboardObject object)
    {
        // Only the l attribute is required; without it the element and all its children are
        // skipped.
        String modelLine = null;
        int count = object.getAttributeCount();
        boolean emptyParagraph = false;
        boolean modelAligned = false;

        for (int i = 0; i < count; ++i)
        {
            ClipboardObject.Attribute attribute = object.getAttribute(i);
            String attrName = attribute.getName();
            Object value = attribute.getValue();

            switch (attrName.charAt(0))
            {
                case 'l':
                    modelLine = (String)value;
                    break;

                case 'e':
                    // getBooleanValue is true only for the exact String "1"; "true" or an Integer
                    // 1 give false.
                    emptyParagraph = getBooleanValue(value);
                    break;

                case 'm':
                    modelAligned = getBooleanValue(value);
                    break;
            }
        }

        if(null != modelLine)
        {
            // A false return hands the children back to handleObject in order. A true return means
            // the subclass built the content from modelLine, so only font definitions beneath the
            // element are still decoded.
            if (! processModel(object,modelLine,emptyParagraph,modelAligned)) // means to create the model content by the children
            {
                int childCount = object.getChildCount();

                for (int i = 0; i < childCount; ++i)
                {
                    handleObject(object.getChild(i));
                }
            }
            else
            {
                // assure processing of the model's font definitions
                searchFontDefinitions(object);
            }
        }
    }

    /**
     * Searches for font definitions in the passed object and its children and processes them.
     *
     * @param object Object.
     */
    private void searchFontDefinitions(ClipboardObject object)
    {
        // Matches any element whose name starts with f, at any depth. A matching element is
        // handled and its children are still searched, so nested f elements are decoded too.
        if (object.getName().charAt(0) == 'f') // font definition element
        {
            handleObject(object);
        }

        // search children too

        int childCount = object.getChildCount();

        for (int i = 0; i < childCount; ++i)
        {
            searchFontDefinitions(object.getChild(i));
        }
    }

    /**
     * Uses "1".equals, so null and non-String values give false instead of throwing.
     */
    protected boolean getBooleanValue(Object value)
    {
        return ("1").equals(value);
    }

    /**
     * Looks the attribute name up in ImageProperty.ALL_PROPERTIES by exact match; an unknown name
     * is silently ignored, and only the first matching property is set. The twips converter is
     * passed only for twips-typed properties and is null while the factor is 1, so values then
     * stay unscaled. A conversion failure is reported, and that property is left out of the map.
     */
    private void setImageProperty(ImagePropertyMap props,
                                  String name,
                                  Object value)
    {
        for (int j = 0; j < ImageProperty.ALL_PROPERTIES.length; ++j)
        {
            ImageProperty prop = ImageProperty.ALL_PROPERTIES[j];

            if (prop.getName().equals(name))
            {
                try
                {
                    ICompatibilityConverter converter = null;
                    if (ImagePropertyMap.isTwipsProperty(prop)) converter = getTwipsConverter();
                    props.put(prop,
                              ImagePropertyMap.convertPropertyValue(prop,value,converter));
                }
                catch (IPropertyValueFactory.PropertyConversionException e)
                {
                    Debug.reportException(e.getMessage(),e);
                }
                break;
            }
        }
    }

    /**
     * Processes a barcode image.
     *
     * @param object Object.
     */
    private void processBarcodeImage(ClipboardObject object)
    {
        // Every attribute is tried as an image property; names that are not image properties are
        // ignored.
        ImagePropertyMap properties = new ImagePropertyMap();
        int count = object.getAttributeCount();

        for (int i = 0; i < count; ++i)
        {
            ClipboardObject.Attribute attribute = object.getAttribute(i);
            String attrName = attribute.getName();
            Object value = attribute.getValue();

            setImageProperty(properties, attrName, value);
        }

        // A fresh factory is created for each barcode element, so command lines from one barcode
        // never mix with another's.
        AbstractBarcodeFactory barFactory = BarcodeFactoryProvider.getBarcodeFactory(null,
                mBarcodeEngine);

        for (int i = 0; i < object.getChildCount(); ++i)
        {
            ClipboardObject cmd = object.getChild(i);
            // Each child holds one command line in its first attribute; a child with no attributes
            // fails here.
            ClipboardObject.Attribute attribute = cmd.getAttribute(0);
            String barCmd = ((String)attribute.getValue()).trim();
            // Two fixed-width tokens are cut off, with trims between them: "ABCD EFG data" becomes
            // "EFG data" and then "data". A line shorter than these widths throws
            // StringIndexOutOfBoundsException.
            barCmd = barCmd.substring(4).trim(); // skip the command prefix
            barCmd = barCmd.substring(3).trim(); // skip the sub command
            // The remaining text reaches the factory as UTF-8 bytes.
            ByteBuffer buf = new ByteBuffer(barCmd.getBytes(StandardCharsets.UTF_8));
            try
            {
                // A line the factory rejects is reported and the loop goes on, so one bad line
                // does not stop the lines after it.
                barFactory.parseLine(buf);
            }
            catch (BarcodeException e)
            {
                Debug.reportException("Invalid barcode data in clipboard.",e);
            }
        }

        // The image data reflects every line the factory accepted, and it is passed on even if
        // some lines failed.
        ImageData imageData = barFactory.getImageData();

        processBitmapImage(object,properties,imageData);
    }

    /**
     * Processes a bitmap image.
     *
     * @param object Object.
     */
    private void processBitmapImage(ClipboardObject object)
    {
        ImagePropertyMap properties = new ImagePropertyMap();
        int count = object.getAttributeCount();
        String fileName = null;

        for (int i = 0; i < count; ++i)
        {
            ClipboardObject.Attribute attribute = object.getAttribute(i);
            String attrName = attribute.getName();
            Object value = attribute.getValue();

            // The inner if-else forms one statement, so the outer else belongs to the
            // first-character test, and every attribute not named exactly f is tried as an image
            // property.
            if (attrName.charAt(0) == 'f')
                // only 'f' itself is the file name, other 'f...' attributes are image properties
                if ("f".equals(attrName))
                    fileName = (String)value;
                else
                    setImageProperty(properties, attrName, value);
            else
                setImageProperty(properties, attrName, value);
        }

        // Without a file name nothing reaches the subclass, and the collected properties are
        // dropped.
        if (null != fileName)
        {
            ImageData imageData = new BitmapImageData(fileName);
            processBitmapImage(object,properties,imageData);
        }
    }

    /**
     * Processes an inline image.
     *
     * @param object Object.
     */
    private void processInlineImage(ClipboardObject object)
    {
        InlineImageProperties properties = new InlineImageProperties();
        int count = object.getAttributeCount();

        // One parser is reused for all attributes; reset loads each attribute's value as both text
        // arguments, at position 0, before decoding.
        CommandParameterParser parser = new CommandParameterParser();

        for (int i = 0; i < count; ++i)
        {
            ClipboardObject.Attribute attribute = object.getAttribute(i);
            String attrName = attribute.getName();
            Object value = attribute.getValue();

            // value.toString() requires a non-null attribute value.
            parser.reset(MTextCommand.UNKNOWN,value.toString(),value.toString(),0);
            try
            {
                InlineImageProperties.deconvertPropertyValue(attrName,
                                                             parser,
                                                             properties,
                                                             0);
            }
            catch (MTextFormatException | ParseException e)
            {
                // A value that fails to decode is logged at debug level 3 and skipped; the
                // remaining properties are still applied.
                Debug.message("Failed to deconvert inline image property '" + attrName + "' value '" + value + "'",
                              3);
            }
        }

        // Only the decoded properties are handed on; the element itself is not passed to this
        // hook.
        processInlineImage(properties);
    }

    /**
     * Variables are resolved before the fixed offset is applied, so the offset counts in the
     * resolved line. The first parameter after the offset names the GRF command. Everything after
     * that parameter, or an empty string if the line ends there, goes to the reader with a fresh
     * parameter parser.
     */
    private void parseGrf(MGrafDocumentReader reader, String line) throws MTextFormatException
    {
        line = resolveVariables(MTextCommand.GRF,line);

        int pos = 5; // start after ".grf "
        StringBuilder param = new StringBuilder();

        pos = EditSet.extractNextParameter(line,pos,true,param); // get command parameter

        MGrafCommand command = MGrafCommand.decodeCommand(param.toString());
        String remainingParams = pos < line.length() ? line.substring(pos) : "";

        reader.parse(command,remainingParams,line,new CommandParameterParser());
    }

    /**
     * Processes a vector image.
     *
     * @param object Object.
     */
    private void processVectorImage(ClipboardObject object)
    {
        ImagePropertyMap properties = new ImagePropertyMap();
        int count = object.getAttributeCount();

        for (int i = 0; i < count; ++i)
        {
            ClipboardObject.Attribute attribute = object.getAttribute(i);
            String attrName = attribute.getName();
            Object value = attribute.getValue();

            setImageProperty(properties, attrName, value);
        }

        // Without a reader from the subclass no image is produced and the command children are not
        // read.
        MGrafDocumentReader reader = getMGrafDocumentReader();
        if (reader != null)
        {
            for (int i = 0; i < object.getChildCount(); ++i)
            {
                ClipboardObject cmd = object.getChild(i);
                ClipboardObject.Attribute attribute = cmd.getAttribute(0);

                // parse each GRF command
                try
                {
                    // A command rejected with MTextFormatException is skipped silently, unlike
                    // barcode lines, which are reported.
                    parseGrf(reader, attribute.getValue().toString());
                }
                catch (MTextFormatException e)
                {
                    // skip invalid GRF commands
                }
            }

            // combine the parsed GRF commands
            reader.storeGrfLines();

            // get the stored image data
            processVectorImage(object, properties,reader.popVectorImageData());
        }
    }

    /**
     * May return null, in which case vector image elements are ignored; otherwise the same reader
     * serves the parse, store and pop steps of one image, in that order.
     */
    protected abstract MGrafDocumentReader getMGrafDocumentReader();

    /**
     * Processes a command.
     *
     * @param object Object.
     */
    private void processCommand(ClipboardObject object)
    {
        // Only an attribute starting with v supplies the line, and the last such attribute wins;
        // without one the subclass is not called.
        String line = null;

        int count = object.getAttributeCount();

        for (int i = 0; i < count; ++i)
        {
            ClipboardObject.Attribute attribute = object.getAttribute(i);
            String attrName = attribute.getName();
            // Every attribute value is cast to String, so a non-String value throws
            // ClassCastException even if it is not the v attribute.
            String value = (String)attribute.getValue();

            switch (attrName.charAt(0))
            {
                case 'v':
                    line = value;
                    break;
            }
        }

        if (line != null)
        {
            processCommand(object,line);
        }
    }

    /**
     * Processes a variable.
     *
     * @param object Object.
     */
    private void processVariable(ClipboardObject object)
    {
        int count = object.getAttributeCount();
        // Stays null unless a name attribute resolves, in which case nothing is forwarded; font -1
        // and a null predefined value are the defaults.
        VariableName variable = null;
        int fontIdx = -1;
        String predefinedValue = null;

        for (int i = 0; i < count; ++i)
        {
            ClipboardObject.Attribute attribute = object.getAttribute(i);
            String attrName = attribute.getName();
            Object value = attribute.getValue();

            switch (attrName.charAt(0))
            {
                case 'n':
                    String variableName = (String)value;
                    // A leading $ keeps the name whole; other names are split by
                    // EditSet.resolveVariableName into a name part and an index part.
                    if (variableName.startsWith("$")) // data provider variable
                    {
                        variable = VariableName.newDataProviderName(variableName);
                    }
                    else
                    {
                        StringBuilder name = new StringBuilder();
                        StringBuilder index = new StringBuilder();
                        try
                        {
                            // An invalid name leaves variable unset, so the element is dropped
                            // without any message.
                            EditSet.resolveVariableName((String)value,0,name,index);
                            variable = VariableName.newVariableName(name.toString(),index.toString());
                        }
                        catch (InvalidVariableNameException e)
                        {
                            // do not set variable
                        }
                    }
                    break;

                case 'f':
                    fontIdx = getIntegerValue(value);
                    break;

                case 'p':
                    predefinedValue = (String)value;
                    break;
            }
        }

        if (variable != null)
        {
            processVariable(object,fontIdx,variable,predefinedValue);
        }
    }

    /**
     * Processes the end of a section description.
     *
     * @param object Object.
     */
    private void processSectionEnd(ClipboardObject object)
    {
        int count = object.getAttributeCount();

        for (int i = 0; i < count; ++i)
        {
            ClipboardObject.Attribute attribute = object.getAttribute(i);
            String attrName = attribute.getName();
            Object value = attribute.getValue();

            switch (attrName.charAt(0))
            {
                case 'p': // property list value
                    // A new handler and parser are built for each attribute. The value is prefixed
                    // with ".SECTION " so the normal section command syntax parses it, and the
                    // handler keeps the properties it receives in handleSection.
                    MTextDocumentSectionSyntaxHandler syntaxHandler = new MTextDocumentSectionSyntaxHandler();
                    MTextDocumentSyntaxParser syntaxParser = new MTextDocumentSyntaxParser(syntaxHandler);
                    syntaxParser.parseCommand(MTextCommand.SECTION,
                                              ".SECTION " + value);
                    PropertyValues sectionProperties = syntaxHandler.getSectionProperties();

                    // Called once per p attribute; if parsing never reaches handleSection,
                    // sectionProperties is null.
                    processSectionEnd(object,
                                      sectionProperties);
                    break;
            }
        }
    }

    /**
     * Processes the end of a paragraph.
     *
     * @param object Object.
     */
    private void processParagraphEnd(ClipboardObject object)
    {
        // The single-letter names s, a, i, f and t are read into dedicated values. Every other
        // name, including longer names with those first letters, is converted into props, keyed by
        // the full attribute name.
        HashMap props = new HashMap();
        ParagraphAlign align = null;
        String styleName = null;
        int bulletFontIdx = -1;
        int parFontIdx = -1;
        ParagraphIndents parTabs = null;
        int count = object.getAttributeCount();

        for (int i = 0; i < count; ++i)
        {
            ClipboardObject.Attribute attribute = object.getAttribute(i);
            String attrName = attribute.getName();
            Object value = attribute.getValue();

            try
            {
                // Both caught exception types are handled per attribute, so a failing property is
                // skipped and the rest still apply. A NumberFormatException from an integer
                // attribute is not caught and leaves the method.
                switch (attrName.charAt(0))
                {
                    case 's':
                        if ("s".equals(attrName))
                        {
                            styleName = value.toString();
                        }
                        else
                        {
                            props.put(attrName,
                                      convertParagraphProperty(attrName,value));
                        }
                        break;

                    case 'a':
                        if ("a".equals(attrName))
                        {
                            // Alignment is looked up from an integer identifier via
                            // ParagraphAlign.fromIdent.
                            align = ParagraphAlign.fromIdent(getIntegerValue(value));
                        }
                        else
                        {
                            props.put(attrName,
                                      convertParagraphProperty(attrName, value));
                        }
                        break;

                    case 'i':
                        if ("i".equals(attrName))
                        {
                            bulletFontIdx = getIntegerValue(value);
                        }
                        else
                        {
                            props.put(attrName,
                                      convertParagraphProperty(attrName, value));
                        }
                        break;

                    case 'f':
                        if ("f".equals(attrName))// Font Index
                        {
                            parFontIdx =  getIntegerValue(value);
                        }
                        else
                        {
                            props.put(attrName,
                                      convertParagraphProperty(attrName, value));
                        }
                        break;
                    case 't':
                        if ("t".equals(attrName)) // tabulator
                        {
                            parTabs = new ParagraphIndents();
                            // Tabs are a comma-separated list. Each token is decoded by
                            // TabStop.decode, and its position is scaled by the factor, so a
                            // position of 100 is stored as 5000 under a "1.0" root.
                            StringTokenizer tok = new StringTokenizer(value.toString(),",");
                            while (tok.hasMoreTokens())
                            {
                                String next = tok.nextToken();
                                TabStop tab = TabStop.decode(next);
                                parTabs.addTabulator(new ParagraphIndents.TabValue(tab.getPosition()*mPrecisionConvert,
                                                     tab.getType(),
                                                     tab.getUnderline()));
                            }
                            // The tab set is flagged even when the value has no tokens and no
                            // tabulator was added.
                            parTabs.setTabSet(true);
                        }
                        else
                        {
                            props.put(attrName,
                                      convertParagraphProperty(attrName, value));
                        }
                        break;

                    default:
                        props.put(attrName,
                                  convertParagraphProperty(attrName, value));
                }
            }
            catch (IPropertyValueFactory.PropertyConversionException ex)
            {
                Debug.reportException(ex.getMessage(),ex);
            }
            catch (IPropertyValueFactory.PropertyClassNotRegisteredException ex)
            {
                // ignore any error (internal error, so no message is required)
            }
        }
        // Values not present stay at their defaults: null style, alignment and tabs, and font
        // indices of -1.
        processParagraphEnd(object,styleName,align,bulletFontIdx, parFontIdx,props,parTabs);
    }

    private Object convertParagraphProperty(String attrName, Object value)
        throws IPropertyValueFactory.PropertyConversionException, IPropertyValueFactory.PropertyClassNotRegisteredException
    {
        // A converter is attached only for twips-typed paragraph properties; while the factor is 1
        // it is null and values pass unscaled.
        ICompatibilityConverter converter = null;
        if (ParagraphPropertiesMap.isTwipsProperty(attrName)) converter = getTwipsConverter();
        return
            ParagraphPropertiesMap.convertPropertyValue(attrName, value, converter);
    }

    private ICompatibilityConverter getTwipsConverter()
    {
        // Returns null at factor 1; otherwise one converter is created on first use and cached. It
        // reads mPrecisionConvert on each call rather than capturing its value.
        if (mPrecisionConvert == 1) return null;
        if (null == mTwipsConverter)
        {
            mTwipsConverter
                    = new ICompatibilityConverter()
            {
                public Object convert(Object value)
                {
                    if (null == value)
                    {
                        return null;
                    }
                    // Integers are multiplied, so 30 becomes 1500 at factor 50, and Points have
                    // both float coordinates scaled; null and any other type pass through
                    // unchanged.
                    if (value instanceof Integer)
                    {
                        int val = ((Integer)value).intValue();
                        return (val * mPrecisionConvert);
                    }
                    else if (value instanceof Point)
                    {
                        Point p = (Point)value;
                        return
                            new Point(
                                    p.getXFloat() * mPrecisionConvert,
                                    p.getYFloat() * mPrecisionConvert);
                    }

                    return value;
                }
            };
        }
        return mTwipsConverter;
    }

    /**
     * Processes a table.
     *
     * @param object Object.
     */
    private void processTable(ClipboardObject object)
    {
        // Column widths, colors and style names come from h, cc and p children and are handed to
        // processTableStart at the first cm or r child, so they must come before it. Arrays not
        // yet seen are passed as null, and the header column count as 0.
        int count = object.getChildCount();
        int headerColumnCount = 0;
        Color[] columnColors = null;
        int[] columnWidths = null;
        String[] columnStyleNames = null;
        boolean noTableWritten = true;
        boolean insertWholeTable = false;

        for (int i = 0; i < count; ++i)
        {
            ClipboardObject co = object.getChild(i);
            String coName = co.getName();
            int coCount = co.getChildCount();
            switch(coName.charAt(0))
            {
                case 'h':
                    // The header's cell count becomes the column count, and each cell's first
                    // attribute is its width, scaled as twips.
                    headerColumnCount = coCount;
                    columnWidths = new int[coCount];
                    for (int j = 0; j < coCount; ++j)
                    {
                        ClipboardObject cell = co.getChild(j);
                        columnWidths[j] = getTwipsValue(cell.getAttribute(0).getValue());
                    }
                    break;

                case 'c':
                    if (coName.equals("cc"))
                    {
                        columnColors = new Color[coCount];
                        for (int j = 0; j < coCount; ++j)
                        {
                            ClipboardObject cell = co.getChild(j);
                            // A missing, empty or "default" color becomes null for that column.
                            columnColors[j] = getColorValue(cell.getAttribute(0).getValue(),null);
                        }
                        break;

                    }
                    else if (coName.equals("cm"))
                    {
                        if (noTableWritten)
                        {
                            // processTableStart runs at most once per table; its result decides
                            // whether row children are expanded.
                            insertWholeTable = processTableStart(object,headerColumnCount,columnWidths,columnColors,columnStyleNames);
                            noTableWritten = false;
                        }

                        // Commands inside the table are processed whether or not rows are
                        // inserted.
                        processCommand(co);
                        break;
                    }
                    else break;

                case 'p':
                    columnStyleNames = new String[coCount];
                    for (int j = 0; j < coCount; ++j)
                    {
                        ClipboardObject cell = co.getChild(j);
                        if (cell.getAttributeCount() > 0)
                        {
                            // A style cell without attributes leaves that column's style null.
                            columnStyleNames[j] = (String)cell.getAttribute(0).getValue();
                        }
                        else
                        {
                            columnStyleNames[j] = null;
                        }
                    }
                    break;

                case 'r':
                    if (noTableWritten)
                    {
                        insertWholeTable = processTableStart(object,headerColumnCount,columnWidths,columnColors,columnStyleNames);
                        noTableWritten = false;
                    }

                    // When processTableStart returned false every row is skipped, though each
                    // later row still passes through this check.
                    if (insertWholeTable)
                    {
                        processTableRow(co);
                    }
                    break;
            }
        }
        // The end hook runs even when no row or command triggered processTableStart.
        processTableEnd(object);
    }

    /**
     * Processes a table row.
     *
     * @param object Object.
     */
    private void processTableRow(ClipboardObject object)
    {
        // The subclass sees a row start, then every cell in order, then the row end, strictly
        // nested.
        processTableRowStart(object);
        int cells = object.getChildCount();

        for (int i = 0; i < cells; ++i)
        {
            processTableCell(object.getChild(i));
        }

        processTableRowEnd(object);
    }

    /**
     * Processes a table cell.
     *
     * @param object Object.
     */
    private void processTableCell(ClipboardObject object)
    {
        processTableCellStart(object);
        int contents = object.getChildCount();

        for (int i = 0; i < contents; ++i)
        {
            // Cell contents go back through handleObject, so a cell can hold paragraphs, images or
            // nested tables.
            handleObject(object.getChild(i));
        }

        processTableCellEnd(object);
    }

    /**
     * Processes the data of all borders of a table cell.
     *
     * @param object Object.
     */
    private void processTableCellAllBorders(ClipboardObject object)
    {
        int count = object.getChildCount();
        // Children are read in the order top, bottom, left, right and reordered for the
        // constructor; with fewer than four children the missing sides stay null.
        Border cBorder[] = new Border[4];

        for (int i = 0; i < count; ++i)
        {
            cBorder[i] = processTableCellBorder(object.getChild(i));
        }

        TableCellBorders borders
            = new TableCellBorders(
                    cBorder[2], //Left (Offset 2)
                    cBorder[0], //Top
                    cBorder[3], //Right
                    cBorder[1]  //Bottom
                    );

        processTableCellBorders(object,borders);
    }

    /**
     * Processes a single border of a table cell.
     *
     * @param object Object.
     */
    private Border processTableCellBorder(ClipboardObject object)
    {
        // Defaults give a simple black border with width 0 and inset 0. Inset is scaled as twips
        // but width is taken as is, and a color that fails Color.parse is not caught here.
        Color color = Color.BLACK;
        int inset = 0;
        Border.BorderType type = Border.BorderType.SIMPLE;
        int width = 0;
        int count = object.getAttributeCount();

        for (int i = 0; i < count; ++i)
        {
            ClipboardObject.Attribute attribute = object.getAttribute(i);
            String attrName = attribute.getName();
            Object value = attribute.getValue();

            switch (attrName.charAt(0))
            {
                case 'c':
                    color = Color.parse((String)value);
                    break;

                case 'i':
                    inset = getTwipsValue(value);
                    break;

                case 't':
                    // The type is looked up from an integer id via Border.BorderType.fromId.
                    type = Border.BorderType.fromId(getIntegerValue(value));
                    break;

                case 'w':
                    width = getIntegerValue(value);
                    break;
            }
        }

        return Border.getBorder(width,type,color,inset);
    }

    /**
     * Processes a footnote reference
     *
     * @param object Object.
     */
    private void processNoteReference(ClipboardObject object)
    {
        // An element without an i attribute is passed on with the empty string as its id.
        String noteId = "";

        int count = object.getAttributeCount();

        for (int i = 0; i < count; ++i)
        {
            ClipboardObject.Attribute attribute = object.getAttribute(i);
            String attrName = attribute.getName();
            Object value = attribute.getValue();

            switch (attrName.charAt(0))
            {
                case 'i':
                    noteId = (String)value;
                    break;
            }
        }

        processNoteReference(object,noteId);
    }

    protected void addNoDataVariable(String variableName)
    {
        // The set is created on first use and keeps insertion order; adding a name twice keeps one
        // entry, so handleObjectTree reports it once.
        if (mNoDataVariables == null)
        {
            mNoDataVariables = new LinkedHashSet<String>();
        }

        mNoDataVariables.add(variableName);
    }

    /**
     * props holds every paragraph attribute not read into a dedicated argument, keyed by its full
     * attribute name.
     */
    protected abstract void processParagraphEnd(ClipboardObject object, String styleName, ParagraphAlign align, int bulletFontIdx, int parFontIdx, HashMap<String, Object> props, ParagraphIndents parTabs);

    protected abstract void processSectionEnd(ClipboardObject object, PropertyValues sectionProperties);

    protected abstract void processVectorImage(ClipboardObject object, ImagePropertyMap properties, VectorImageData imageData);

    protected abstract void processFontDefinition(ClipboardObject object, FontInformation font);

    /**
     * Return true when the model content was produced from modelLine; false makes the caller
     * decode the element's children instead.
     */
    protected abstract boolean processModel(ClipboardObject object, String modelLine, boolean emptyParagraph,boolean modelAligned);

    protected abstract void processLetterSequence(ClipboardObject object, int fontIdx, String text);

    /**
     * Used both for file-based bitmaps and for barcodes, which pass the image data built by the
     * barcode factory.
     */
    protected abstract void processBitmapImage(ClipboardObject object, ImagePropertyMap properties, ImageData imageData);

    protected abstract void processInlineImage(InlineImageProperties properties);

    protected abstract void processCommand(ClipboardObject object, String line);

    protected abstract void processVariable(ClipboardObject object, int fontIdx, VariableName variable, String predefinedValue);

    /**
     * Applied to each GRF line before the command offset is taken and the line is parsed.
     */
    protected abstract String resolveVariables(MTextCommand command, String line) throws InvalidVariableNameException, InvalidCommandVariableException, FieldEvaluationException;

    protected abstract void processPageBreak(ClipboardObject object);

    protected abstract void processHyphenationHint(ClipboardObject object);

    protected abstract void processHyphenationForbid(ClipboardObject object);

    /**
     * The return value decides whether the table's row children are decoded.
     */
    protected abstract boolean processTableStart(ClipboardObject object, int headerColumnCount, int[] columnWidths, Color[] columnColors, String[] columnStyleNames);

    protected abstract void processTableEnd(ClipboardObject object);

    protected abstract void processTableRowStart(ClipboardObject object);

    protected abstract void processTableRowEnd(ClipboardObject object);

    protected abstract void processTableCellStart(ClipboardObject object);

    protected abstract void processTableCellEnd(ClipboardObject object);

    protected abstract void processSpecialCharacter(ClipboardObject object, int fontIdx, char character);

    protected abstract void processTableCellBorders(ClipboardObject object, TableCellBorders borders);

    protected abstract void processNoteReference(ClipboardObject object, String noteId);

    /**
     * Receives the names joined with ", ", and only when at least one name was collected.
     */
    protected abstract void reportMissingVariables(String names);

    /**
     * MTextDocumentSyntaxHandler used to complete parsing of section properties
     */
    private static class MTextDocumentSectionSyntaxHandler extends AbstractMTextDocumentSyntaxHandler
    {
        /**
         * Holds the properties from the most recent handleSection call; null until one occurs.
         */
        PropertyValues mCurrentSectionProperties;

        public String resolveVariables(MTextCommand command, String line) throws MTextFormatException
        {
            // Returns the line unchanged, so section values are parsed exactly as they are stored
            // in the clipboard.
            return line;  // no more resolving needed !!
        }

        public MTextDocumentSectionSyntaxHandler()
        {
            super();
        }

        public void handleSection(PropertyValues props)
        {
            mCurrentSectionProperties = props;
        }

        public PropertyValues getSectionProperties()
        {
            return mCurrentSectionProperties;
        }
    }
}
