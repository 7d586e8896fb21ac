/*
 * Builds the built-in sample values for marking commands once, when the class is loaded, and
 * publishes them through public static collections. DEFAULT_VALUES_BY_ENCODING gets one fixed
 * sample for each of six encodings, with empty name and class name. The static block then calls
 * addDefaultValue once per command class. For each class, that method asks CommandExampleValue for
 * a sample under every Command.Encoding and keeps the matching ones in DEFAULT_VALUES, keyed by
 * MomsConfigurationHandler.getCommandValueId. It then appends the class name to
 * DEFAULT_COMMAND_CLASSES. Every sample built here passes true as the last CommandDefaultValue
 * constructor argument.
 */
package de.dorrevia.mtext.workbench.markingdesigner.preferences;

import de.dorrevia.moms.configuration.extension.stack.marking.barcodeeditor.CommandExampleValue;
import de.dorrevia.moms.configuration.extension.stack.marking.model.Command;
import de.dorrevia.mtext.workbench.markingdesigner.model.moms.MomsConfigurationHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PreferenceConstants
{
    /**
     * Fully qualified command class names, kept as plain strings. Each one is handed to
     * addDefaultValue, which sets it on the probe Command and uses it as the class name of every
     * sample stored for that command.
     */
    private static final String COMMAND_CLASS_MOMS_PARAMETER                     = "de.dorrevia.moms.server.stack.extension.extensions.marking.commands.MOMSParameter";
    private static final String COMMAND_CLASS_BEGIN_DOCUMENT                     = "de.dorrevia.moms.server.stack.extension.extensions.marking.commands.BeginOfDocument";
    private static final String COMMAND_CLASS_BEGIN_GROUP                        = "de.dorrevia.moms.server.stack.extension.extensions.marking.commands.BeginOfGroup";
    private static final String COMMAND_CLASS_END_DOCUMENT                       = "de.dorrevia.moms.server.stack.extension.extensions.marking.commands.EndOfDocument";
    private static final String COMMAND_CLASS_END_GROUP                          = "de.dorrevia.moms.server.stack.extension.extensions.marking.commands.EndOfGroup";
    private static final String COMMAND_CLASS_CONSTANT_VALUE                     = "de.dorrevia.moms.server.stack.extension.extensions.marking.commands.ConstantValue";
    private static final String COMMAND_CLASS_DOCUMENT_OF_COLLECTION             = "de.dorrevia.moms.server.stack.extension.extensions.marking.commands.DocumentOfCollection";
    private static final String COMMAND_CLASS_DOCUMENT_SEQUENCE_OF_DOCUMENT_COLLECTION = "de.dorrevia.moms.server.stack.extension.extensions.marking.commands.DocumentSequenceOfDocumentCollection";
    private static final String COMMAND_CLASS_ERR_CHK_NR_WEIGHT3                 = "de.dorrevia.moms.server.stack.extension.extensions.marking.commands.ErrChkNrWeight3";
    private static final String COMMAND_CLASS_ERR_CHK_NR_ODDMULTI3MOD10          = "de.dorrevia.moms.server.stack.extension.extensions.marking.commands.ErrChkNrOddMulti3Mod10";
    private static final String COMMAND_CLASS_FIRST_PAGE_OF_DOCUMENT_COLLECTION  = "de.dorrevia.moms.server.stack.extension.extensions.marking.commands.FirstPageOfDocumentCollection";
    private static final String COMMAND_CLASS_FLIP_FLOP                          = "de.dorrevia.moms.server.stack.extension.extensions.marking.commands.FlipFlop";
    private static final String COMMAND_CLASS_GROUP_OF_DOCUMENT_COLLECTION       = "de.dorrevia.moms.server.stack.extension.extensions.marking.commands.GroupOfDocumentCollection";
    private static final String COMMAND_CLASS_LAST_PAGE_OF_DOCUMENT_COLLECTION   = "de.dorrevia.moms.server.stack.extension.extensions.marking.commands.LastPageOfDocumentCollection";
    private static final String COMMAND_CLASS_OMR_LINE_SUM_EVEN_OR_ODD           = "de.dorrevia.moms.server.stack.extension.extensions.marking.commands.OMRLineSumEvenOrOdd";
    private static final String COMMAND_CLASS_PAGE_OF_DOCUMENT                   = "de.dorrevia.moms.server.stack.extension.extensions.marking.commands.PageOfDocument";
    private static final String COMMAND_CLASS_PAGE_OF_DOCUMENT_COLLECTION        = "de.dorrevia.moms.server.stack.extension.extensions.marking.commands.PageOfDocumentCollection";
    private static final String COMMAND_CLASS_PAGE_OF_GROUP                      = "de.dorrevia.moms.server.stack.extension.extensions.marking.commands.PageOfGroup";
    private static final String COMMAND_CLASS_PAGE_SEQUENCE_OF_DOCUMENT_COLLECTION = "de.dorrevia.moms.server.stack.extension.extensions.marking.commands.PageSequenceOfDocumentCollection";
    private static final String COMMAND_CLASS_SHEET_OF_DOCUMENT                  = "de.dorrevia.moms.server.stack.extension.extensions.marking.commands.SheetOfDocument";
    private static final String COMMAND_CLASS_SHEET_OF_DOCUMENT_COLLECTION       = "de.dorrevia.moms.server.stack.extension.extensions.marking.commands.SheetOfDocumentCollection";
    private static final String COMMAND_CLASS_SHEET_OF_DOCUMENT_GROUP            = "de.dorrevia.moms.server.stack.extension.extensions.marking.commands.SheetOfDocumentGroup";
    private static final String COMMAND_CLASS_SHEET_SEQUENCE_OF_DOCUMENT_COLLECTION = "de.dorrevia.moms.server.stack.extension.extensions.marking.commands.SheetSequenceOfDocumentCollection";
    private static final String COMMAND_CLASS_STACK_PARAMETER                    = "de.dorrevia.moms.server.stack.extension.extensions.marking.commands.StackParameter";
    /**
     * The stapling and mdo command names carry an extra subpackage segment, unlike the names
     * above.
     */
    private static final String COMMAND_CLASS_STAPLE_BEGIN                       = "de.dorrevia.moms.server.stack.extension.extensions.marking.commands.stapling.StapleBegin";
    private static final String COMMAND_CLASS_STAPLE_END                         = "de.dorrevia.moms.server.stack.extension.extensions.marking.commands.stapling.StapleEnd";
    private static final String COMMAND_CLASS_STAPLE_SET                         = "de.dorrevia.moms.server.stack.extension.extensions.marking.commands.stapling.StapleSet";
    private static final String COMMAND_CLASS_STAPLE_SUB_SET                     = "de.dorrevia.moms.server.stack.extension.extensions.marking.commands.stapling.StapleSubSet";
    private static final String COMMAND_CLASS_MDO_ADD_SERVICE_DESC               = "de.dorrevia.moms.server.stack.extension.extensions.marking.commands.mdo.MdoAddServiceDescription";
    private static final String COMMAND_CLASS_MDO_ADD_SERVICE_BARCODE            = "de.dorrevia.moms.server.stack.extension.extensions.marking.commands.mdo.MdoAddServiceBarcode";
    private static final String COMMAND_CLASS_MDO_ADD_SERVICE_TRANS_NO           = "de.dorrevia.moms.server.stack.extension.extensions.marking.commands.mdo.MdoAddServiceTransNo";
    private static final String COMMAND_CLASS_MDO_INFO_POST                      = "de.dorrevia.moms.server.stack.extension.extensions.marking.commands.mdo.MdoInfoPost";
    private static final String COMMAND_CLASS_MDO_CUSTOMER_NO                    = "de.dorrevia.moms.server.stack.extension.extensions.marking.commands.mdo.MdoCustomerNo";
    private static final String COMMAND_CLASS_MDO_PARTNER_NO_ENCODED             = "de.dorrevia.moms.server.stack.extension.extensions.marking.commands.mdo.MdoPartnerNoEncoded";
    private static final String COMMAND_CLASS_MDO_PRICE_VERSION                  = "de.dorrevia.moms.server.stack.extension.extensions.marking.commands.mdo.MdoPriceVersion";
    private static final String COMMAND_CLASS_MDO_PRODUCT_KEY                    = "de.dorrevia.moms.server.stack.extension.extensions.marking.commands.mdo.MdoProductKey";
    private static final String COMMAND_CLASS_MDO_SEND_DAY                       = "de.dorrevia.moms.server.stack.extension.extensions.marking.commands.mdo.MdoSendDay";
    
    /**
     * Samples keyed by the id MomsConfigurationHandler.getCommandValueId builds from each
     * CommandDefaultValue. A command class can have several entries here, one for each encoding
     * that produced a matching example value.
     */
    public static final HashMap<String, CommandDefaultValue> DEFAULT_VALUES = new HashMap<String, CommandDefaultValue>();
    /**
     * One generic sample per encoding, filled before any command sample. Its entries have empty
     * name and class name, so they are tied to no command class.
     */
    public static final HashMap<Command.Encoding, CommandDefaultValue> DEFAULT_VALUES_BY_ENCODING = new HashMap<Command.Encoding, CommandDefaultValue>();
    /**
     * Class names in the order addDefaultValue was called, one entry per call. Classes for which
     * no encoding produced a sample are listed too.
     */
    public static final List<String> DEFAULT_COMMAND_CLASSES = new ArrayList<String>();
    
    public final static String DEFAULT_VALUES_VARIABLE = "commandDefaultValues";
    
    /**
     * Runs once, at class load. The encoding table is filled first and does not depend on the
     * command table. If any call here throws, class initialization fails, and later uses of
     * PreferenceConstants raise NoClassDefFoundError.
     */
    static
    {
        // Only the six encodings put here get an entry. For any other Command.Encoding constant,
        // get on this map returns null.
        DEFAULT_VALUES_BY_ENCODING.put(Command.Encoding.NONE,           new CommandDefaultValue("", "", "1234",           Command.Encoding.NONE,            true));
        DEFAULT_VALUES_BY_ENCODING.put(Command.Encoding.STRING,         new CommandDefaultValue("", "", "abcdef",         Command.Encoding.STRING,          true));
        DEFAULT_VALUES_BY_ENCODING.put(Command.Encoding.STR_DECIMAL,    new CommandDefaultValue("", "", "1234567890",     Command.Encoding.STR_DECIMAL,     true));
        DEFAULT_VALUES_BY_ENCODING.put(Command.Encoding.STR_BINARY,     new CommandDefaultValue("", "", "1",              Command.Encoding.STR_BINARY,      true));
        DEFAULT_VALUES_BY_ENCODING.put(Command.Encoding.STR_HEXADECIMAL,new CommandDefaultValue("", "", "1234567890ABCDEF", Command.Encoding.STR_HEXADECIMAL, true));
        DEFAULT_VALUES_BY_ENCODING.put(Command.Encoding.STR_OCTAL,      new CommandDefaultValue("", "", "12345670",       Command.Encoding.STR_OCTAL,       true));
        
        // The first argument becomes the name of every sample stored for that class. The order of
        // these calls is the order of DEFAULT_COMMAND_CLASSES.
        addDefaultValue("Begin of document"                             , COMMAND_CLASS_BEGIN_DOCUMENT);
        addDefaultValue("Begin of group"                                , COMMAND_CLASS_BEGIN_GROUP);
        addDefaultValue("End of document"                               , COMMAND_CLASS_END_DOCUMENT);
        addDefaultValue("End of group"                                  , COMMAND_CLASS_END_GROUP);
        addDefaultValue("Staple begin"                                  , COMMAND_CLASS_STAPLE_BEGIN);
        addDefaultValue("Staple end"                                    , COMMAND_CLASS_STAPLE_END);
        addDefaultValue("Staple set"                                    , COMMAND_CLASS_STAPLE_SET);
        addDefaultValue("Staple sub set"                                , COMMAND_CLASS_STAPLE_SUB_SET);
        addDefaultValue("Constant value"                                , COMMAND_CLASS_CONSTANT_VALUE);
        addDefaultValue("Document of collection"                        , COMMAND_CLASS_DOCUMENT_OF_COLLECTION);
        addDefaultValue("Flip flop"                                     , COMMAND_CLASS_FLIP_FLOP);
        addDefaultValue("MOMS parameter"                                , COMMAND_CLASS_MOMS_PARAMETER);
        addDefaultValue("Stack parameter"                               , COMMAND_CLASS_STACK_PARAMETER);
        addDefaultValue("Document sequence of document collection"      , COMMAND_CLASS_DOCUMENT_SEQUENCE_OF_DOCUMENT_COLLECTION);
        addDefaultValue("Check sum odd multi 3 mod 10"                  , COMMAND_CLASS_ERR_CHK_NR_ODDMULTI3MOD10);
        addDefaultValue("Check sum weighting 3"                         , COMMAND_CLASS_ERR_CHK_NR_WEIGHT3);
        addDefaultValue("First page of document collection"             , COMMAND_CLASS_FIRST_PAGE_OF_DOCUMENT_COLLECTION);
        addDefaultValue("Last page of document collection"              , COMMAND_CLASS_LAST_PAGE_OF_DOCUMENT_COLLECTION);
        addDefaultValue("OMR line sum even or odd"                      , COMMAND_CLASS_OMR_LINE_SUM_EVEN_OR_ODD);
        addDefaultValue("Page of document"                              , COMMAND_CLASS_PAGE_OF_DOCUMENT);
        addDefaultValue("Page of document collection"                   , COMMAND_CLASS_PAGE_OF_DOCUMENT_COLLECTION);
        addDefaultValue("Page sequence of document collection"          , COMMAND_CLASS_PAGE_SEQUENCE_OF_DOCUMENT_COLLECTION);
        addDefaultValue("Sheet of document"                             , COMMAND_CLASS_SHEET_OF_DOCUMENT);
        addDefaultValue("Sheet of document collection"                  , COMMAND_CLASS_SHEET_OF_DOCUMENT_COLLECTION);
        addDefaultValue("Sheet of document group"                       , COMMAND_CLASS_SHEET_OF_DOCUMENT_GROUP);
        addDefaultValue("Sheet sequence of document collection"         , COMMAND_CLASS_SHEET_SEQUENCE_OF_DOCUMENT_COLLECTION);
        addDefaultValue("Group of document collection"                  , COMMAND_CLASS_GROUP_OF_DOCUMENT_COLLECTION);
        addDefaultValue("Page of group"                                 , COMMAND_CLASS_PAGE_OF_GROUP);
        addDefaultValue("MDO - add service description"                 , COMMAND_CLASS_MDO_ADD_SERVICE_DESC);
        addDefaultValue("MDO - add service barcode"                     , COMMAND_CLASS_MDO_ADD_SERVICE_BARCODE);
        addDefaultValue("MDO - add service trans number"                , COMMAND_CLASS_MDO_ADD_SERVICE_TRANS_NO);
        addDefaultValue("MDO - info post"                               , COMMAND_CLASS_MDO_INFO_POST);
        addDefaultValue("MDO - customer number"                         , COMMAND_CLASS_MDO_CUSTOMER_NO);
        addDefaultValue("MDO - partner number encoded"                  , COMMAND_CLASS_MDO_PARTNER_NO_ENCODED);
        addDefaultValue("MDO - price version"                           , COMMAND_CLASS_MDO_PRICE_VERSION);
        addDefaultValue("MDO - product key"                             , COMMAND_CLASS_MDO_PRODUCT_KEY);
        addDefaultValue("MDO - send day"                                , COMMAND_CLASS_MDO_SEND_DAY);
    }
    
    /**
     * Probes one Command with each Command.Encoding in turn and keeps only results that match the
     * encoding just set. A null result is dropped, and so is a result whose encoding differs. As a
     * result, a class yields at most one sample per encoding. Example: if only the STR_DECIMAL
     * probe returns a value with encoding STR_DECIMAL, exactly one entry is stored for that class.
     * The class name is still appended to DEFAULT_COMMAND_CLASSES when nothing is kept.
     */
    private static void addDefaultValue(String name, String className)
    {
        // One Command is reused for all probes. Only its encoding changes inside the loop; the
        // class name set here stays the same.
        Command cmd = new Command();
        cmd.setClassName(className);
        Command.Encoding[] encodings = Command.Encoding.values();
        
        for (Command.Encoding e: encodings)
        {
            // The encoding is set by constant name, the same text form CommandValuesReaderWriter
            // writes in the type attribute.
            cmd.setEncoding(e.name());
            CommandExampleValue value = CommandExampleValue.createDefaultCommandExampleValue(cmd);
            // Calling equals on e also rejects a value whose encoding is null without throwing,
            // since constants from values() are never null.
            if (value != null && e.equals(value.getEncoding()))
            {
                // The value text comes from CommandExampleValue, not from the per-encoding samples
                // above. The encoding passed here equals e after the check.
                CommandDefaultValue defaultValue = new CommandDefaultValue(name, className, value.getValue(), value.getEncoding(), true);
                // HashMap.put replaces an existing entry, so if getCommandValueId returns the same
                // id for two samples, the later one wins.
                DEFAULT_VALUES.put(MomsConfigurationHandler.getCommandValueId(defaultValue), defaultValue);
            }
        }
        // Appended after the loop, once per call. Calling addDefaultValue twice with the same
        // class would list that class twice.
        DEFAULT_COMMAND_CLASSES.add(className);
    }
}
