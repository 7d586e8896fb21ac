/*
 * Pairs a preview text with the encoding it is written in, and picks such a pair for a marking
 * command. createDefaultCommandExampleValue compares the command's class name with a fixed set of
 * fully qualified names and returns a fixed sample; for three of those names the sample depends on
 * the command's own encoding. For a name outside that set, it asks the factory class that the
 * command names, loaded by reflection. Every other case ends in "0" in decimal.
 * CommandExampleValueGenerator later parses the value by the encoding stored here, so each value
 * has to be valid text for its encoding.
 */
package de.dorrevia.moms.configuration.extension.stack.marking.barcodeeditor;

import de.dorrevia.moms.configuration.extension.stack.marking.model.Command;
import de.dorrevia.moms.configuration.extension.stack.marking.model.Command.Encoding;

/**
 * Both fields are assigned only in the constructor and there are no setters, so an instance does
 * not change after it is built.
 */
public class CommandExampleValue
{
    /**
     * Never null after construction; it tells the generator which parser to apply to value.
     */
    private Encoding encoding;
    /**
     * May be null; the generator treats null or "" as no example and then builds a CommandValue
     * without data.
     */
    private String value;

    /**
     * Only the encoding is checked. A null or malformed value is accepted here and fails only
     * later, when the generator parses it, e.g. "12a" with STR_DECIMAL.
     */
    public CommandExampleValue(String value, Encoding encoding) throws IllegalArgumentException
    {
        super();
        if (encoding == null) throw new IllegalArgumentException("encoding is null");
        this.encoding = encoding;
        this.value = value;
    }

    /**
     * Returns a non-null instance unless a factory named by the command returns null itself, which
     * is passed through. Matching is by exact, case-sensitive equality on the class name, and the
     * first matching branch wins, so the built-in names take precedence over any factory the
     * command names.
     */
    public static CommandExampleValue createDefaultCommandExampleValue(Command command)
    {
        // A missing command, a null class name and an empty class name all give the same fallback
        // as an unknown name: "0" in STR_DECIMAL. These checks must come first because the chain
        // below calls equals on the name.
        if (command == null) return new CommandExampleValue("0", Encoding.STR_DECIMAL);
        if (command.getClassName() == null) return new CommandExampleValue("0", Encoding.STR_DECIMAL);
        if (command.getClassName().length() < 1) return new CommandExampleValue("0", Encoding.STR_DECIMAL);

        String className = command.getClassName();
        // Most names map to a fixed sample that ignores the command's configured encoding: either
        // the single binary digit "1" or a decimal digit run such as "1234567890", which fits in a
        // long.
        if (className.equals("de.dorrevia.moms.server.stack.extension.extensions.marking.commands.stapling.StapleBegin"))
        {
            return new CommandExampleValue("1", Encoding.STR_BINARY);
        }
        else if (className.equals("de.dorrevia.moms.server.stack.extension.extensions.marking.commands.stapling.StapleEnd"))
        {
            return new CommandExampleValue("1", Encoding.STR_BINARY);
        }
        else if (className.equals("de.dorrevia.moms.server.stack.extension.extensions.marking.commands.stapling.StapleSet"))
        {
            return new CommandExampleValue("1", Encoding.STR_BINARY);
        }
        else if (className.equals("de.dorrevia.moms.server.stack.extension.extensions.marking.commands.BeginOfDocument"))
        {
            return new CommandExampleValue("1", Encoding.STR_BINARY);
        }
        else if (className.equals("de.dorrevia.moms.server.stack.extension.extensions.marking.commands.ConstantValue"))
        {
            // The sample follows the command's configured encoding, so the preview shows digits
            // valid in it; STR_OCTAL gets "12345670", which uses only the digits 0 to 7. Every
            // other encoding, STRING and NONE included, falls to default and yields the text
            // "Constant Value" marked STRING. The two branches below use the same scheme.
            switch (command._getEncoding())
            {
                case STR_BINARY:
                    return new CommandExampleValue("1", Encoding.STR_BINARY);
                case STR_DECIMAL:
                    return new CommandExampleValue("1234567890", Encoding.STR_DECIMAL);
                case STR_HEXADECIMAL:
                    return new CommandExampleValue("1234567890ABCDEF", Encoding.STR_HEXADECIMAL);
                case STR_OCTAL:
                    return new CommandExampleValue("12345670", Encoding.STR_OCTAL);
                default:
                    return new CommandExampleValue("Constant Value", Encoding.STRING);
            }
        }
        else if (className.equals("de.dorrevia.moms.server.stack.extension.extensions.marking.commands.DocumentOfCollection"))
        {
            return new CommandExampleValue("1234567", Encoding.STR_DECIMAL);
        }
        else if (className.equals("de.dorrevia.moms.server.stack.extension.extensions.marking.commands.FlipFlop"))
        {
            return new CommandExampleValue("1", Encoding.STR_BINARY);
        }
        else if (className.equals("de.dorrevia.moms.server.stack.extension.extensions.marking.commands.MOMSParameter"))
        {
            switch (command._getEncoding())
            {
                case STR_BINARY:
                    return new CommandExampleValue("1", Encoding.STR_BINARY);
                case STR_DECIMAL:
                    return new CommandExampleValue("1234567890", Encoding.STR_DECIMAL);
                case STR_HEXADECIMAL:
                    return new CommandExampleValue("1234567890ABCDEF", Encoding.STR_HEXADECIMAL);
                case STR_OCTAL:
                    return new CommandExampleValue("12345670", Encoding.STR_OCTAL);
                default:
                    return new CommandExampleValue("Constant Value", Encoding.STRING);
            }
        }
        else if (className.equals("de.dorrevia.moms.server.stack.extension.extensions.marking.commands.StackParameter"))
        {
            switch (command._getEncoding())
            {
                case STR_BINARY:
                    return new CommandExampleValue("1", Encoding.STR_BINARY);
                case STR_DECIMAL:
                    return new CommandExampleValue("1234567890", Encoding.STR_DECIMAL);
                case STR_HEXADECIMAL:
                    return new CommandExampleValue("1234567890ABCDEF", Encoding.STR_HEXADECIMAL);
                case STR_OCTAL:
                    return new CommandExampleValue("12345670", Encoding.STR_OCTAL);
                default:
                    return new CommandExampleValue("Constant Value", Encoding.STRING);
            }
        }
        else if (className.equals("de.dorrevia.moms.server.stack.extension.extensions.marking.commands.DocumentSequenceOfDocumentCollection"))
        {
            return new CommandExampleValue("1234567890", Encoding.STR_DECIMAL);
        }
        else if (className.equals("de.dorrevia.moms.server.stack.extension.extensions.marking.commands.EndOfDocument"))
        {
            return new CommandExampleValue("1", Encoding.STR_BINARY);
        }
        else if (className.equals("de.dorrevia.moms.server.stack.extension.extensions.marking.commands.ErrChkNrOddMulti3Mod10"))
        {
            return new CommandExampleValue("1234567890", Encoding.STR_DECIMAL);
        }
        else if (className.equals("de.dorrevia.moms.server.stack.extension.extensions.marking.commands.ErrChkNrWeight3"))
        {
            return new CommandExampleValue("1234567890", Encoding.STR_DECIMAL);
        }
        else if (className.equals("de.dorrevia.moms.server.stack.extension.extensions.marking.commands.FirstPageOfDocumentCollection"))
        {
            return new CommandExampleValue("1", Encoding.STR_BINARY);
        }
        else if (className.equals("de.dorrevia.moms.server.stack.extension.extensions.marking.commands.LastPageOfDocumentCollection"))
        {
            return new CommandExampleValue("1", Encoding.STR_BINARY);
        }
        else if (className.equals("de.dorrevia.moms.server.stack.extension.extensions.marking.commands.mdo.MdoAddServiceDescription"))
        {
            // Text samples are marked STRING; decodeExampleValueToString returns such a value
            // without checking its characters.
            return new CommandExampleValue("Einschreiben Eigenhändig Rückschein", Encoding.STRING);
        }
        else if (className.equals("de.dorrevia.moms.server.stack.extension.extensions.marking.commands.mdo.MdoAddServiceBarcode"))
        {
            return new CommandExampleValue("RB000012349DE", Encoding.STRING);
        }
        else if (className.equals("de.dorrevia.moms.server.stack.extension.extensions.marking.commands.mdo.MdoAddServiceTransNo"))
        {
            return new CommandExampleValue("RB 00 001 234 9DE", Encoding.STRING);
        }
        else if (className.equals("de.dorrevia.moms.server.stack.extension.extensions.marking.commands.mdo.MdoInfoPost"))
        {
            return new CommandExampleValue("Infopost", Encoding.STRING);
        }
        else if (className.equals("de.dorrevia.moms.server.stack.extension.extensions.marking.commands.mdo.MdoCustomerNo"))
        {
            // NONE values are comma-separated byte lists. The generator turns "1,101,160,188,121"
            // into five bytes, reading each token as an int so that 160 and 188 can be written and
            // stored as the bytes -96 and -68. At most eight entries are allowed there.
            return new CommandExampleValue("1,101,160,188,121", Encoding.NONE);
        }
        else if (className.equals("de.dorrevia.moms.server.stack.extension.extensions.marking.commands.mdo.MdoPartnerNoEncoded"))
        {
            return new CommandExampleValue("1", Encoding.NONE);
        }
        else if (className.equals("de.dorrevia.moms.server.stack.extension.extensions.marking.commands.mdo.MdoPriceVersion"))
        {
            return new CommandExampleValue("21", Encoding.NONE);
        }
        else if (className.equals("de.dorrevia.moms.server.stack.extension.extensions.marking.commands.mdo.MdoProductKey"))
        {
            return new CommandExampleValue("3,251", Encoding.NONE);
        }
        else if (className.equals("de.dorrevia.moms.server.stack.extension.extensions.marking.commands.mdo.MdoSendDay"))
        {
            return new CommandExampleValue("103,142", Encoding.NONE);
        }
        else if (className.equals("de.dorrevia.moms.server.stack.extension.extensions.marking.commands.mdo.MdoPremiumAdressP"))
        {
            return new CommandExampleValue("P", Encoding.STRING);
        }
        else if (className.equals("de.dorrevia.moms.server.stack.extension.extensions.marking.commands.mdo.MdoPremiumAdressId"))
        {
            // Decodes in the same way to the two bytes 0 and 1.
            return new CommandExampleValue("0,1", Encoding.NONE);
        }
        else if (className.equals("de.dorrevia.moms.server.stack.extension.extensions.marking.commands.OMRLineSumEvenOrOdd"))
        {
            return new CommandExampleValue("1", Encoding.STR_BINARY);
        }
        else if (className.equals("de.dorrevia.moms.server.stack.extension.extensions.marking.commands.PageOfDocument"))
        {
            return new CommandExampleValue("123456789", Encoding.STR_DECIMAL);
        }
        else if (className.equals("de.dorrevia.moms.server.stack.extension.extensions.marking.commands.PageOfDocumentCollection"))
        {
            return new CommandExampleValue("123456789", Encoding.STR_DECIMAL);
        }
        else if (className.equals("de.dorrevia.moms.server.stack.extension.extensions.marking.commands.PageSequenceOfDocumentCollection"))
        {
            return new CommandExampleValue("1234567890", Encoding.STR_DECIMAL);
        }
        else if (className.equals("de.dorrevia.moms.server.stack.extension.extensions.marking.commands.SheetOfDocument"))
        {
            return new CommandExampleValue("123456789", Encoding.STR_DECIMAL);
        }
        else if (className.equals("de.dorrevia.moms.server.stack.extension.extensions.marking.commands.SheetOfDocumentCollection"))
        {
            return new CommandExampleValue("123456789", Encoding.STR_DECIMAL);
        }
        else if (className.equals("de.dorrevia.moms.server.stack.extension.extensions.marking.commands.SheetSequenceOfDocumentCollection"))
        {
            return new CommandExampleValue("1234567890", Encoding.STR_DECIMAL);
        }
        else if (className.equals("de.dorrevia.moms.server.stack.extension.extensions.marking.commands.stapling.StapleSubSet"))
        {
            return new CommandExampleValue("1", Encoding.STR_BINARY);
        }
        else if (className.equals("de.dorrevia.moms.server.stack.extension.extensions.marking.commands.BeginOfGroup"))
        {
            return new CommandExampleValue("1", Encoding.STR_BINARY);
        }
        else if (className.equals("de.dorrevia.moms.server.stack.extension.extensions.marking.commands.EndOfGroup"))
        {
            return new CommandExampleValue("1", Encoding.STR_BINARY);
        }
        else if (className.equals("de.dorrevia.moms.server.stack.extension.extensions.marking.commands.GroupOfDocumentCollection"))
        {
            return new CommandExampleValue("123456789", Encoding.STR_DECIMAL);
        }
        else if (className.equals("de.dorrevia.moms.server.stack.extension.extensions.marking.commands.SheetOfDocumentGroup"))
        {
            return new CommandExampleValue("123456789", Encoding.STR_DECIMAL);
        }
        else if (className.equals("de.dorrevia.moms.server.stack.extension.extensions.marking.commands.PageOfGroup"))
        {
            return new CommandExampleValue("123456789", Encoding.STR_DECIMAL);
        }
        else if ((command.getCommandExampleDefaultValueFactoryClassName() != null) && (command.getCommandExampleDefaultValueFactoryClassName().length() > 0))
        {
            try
            {
                // The class is loaded with Class.forName and created through its no-argument
                // constructor, a new instance on every call. It must implement
                // CommandExampleDefaultValueFactory, or the cast throws.
                Class<?> aClass = Class.forName(command.getCommandExampleDefaultValueFactoryClassName());
                CommandExampleDefaultValueFactory commandExampleDefaultValueFactory = (CommandExampleDefaultValueFactory) aClass.newInstance();
                // The factory's result is returned as it is, including null.
                return commandExampleDefaultValueFactory.newInstance(command);
            }
            catch (Exception e)
            {
                // Fabrik nicht verwendbar: Standardwert liefern
            }
        }

        // Any exception thrown while loading, creating, casting or calling the factory is caught
        // above and dropped, so the caller gets this same fallback instead of an exception.
        return new CommandExampleValue("0", Encoding.STR_DECIMAL);
    }

    public Encoding getEncoding()
    {
        return encoding;
    }

    public String getValue()
    {
        return value;
    }

    @Override
    public String toString()
    {
        // The output has the form "Encoding: <encoding>, value: <value>"; a null value prints as
        // null.
        return "Encoding: " + encoding + ", value: " + value;
    }
}
