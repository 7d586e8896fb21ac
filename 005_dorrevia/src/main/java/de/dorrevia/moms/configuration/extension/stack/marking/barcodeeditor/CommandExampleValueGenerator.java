/*
 * Produces the encoded CommandValue for a command's preview from a sample value supplied by a
 * CommandExampleValueProvider. generateValue asks the provider for the sample, then uses the
 * command's own encoding to choose between two paths. The numeric path parses the sample into a
 * long for encodeLongValue; the text path checks the sample and passes it on to encodeStringValue.
 * How the sample text is parsed depends on the encoding stored with the sample, not on the
 * command's encoding. Parsing problems are reported as CommandValueGeneratorException, with a
 * message from Messages that contains the sample, its encoding and the command's name.
 */
package de.dorrevia.moms.configuration.extension.stack.marking.barcodeeditor;

import de.dorrevia.moms.configuration.extension.stack.marking.CommandValue;
import de.dorrevia.moms.configuration.extension.stack.marking.CommandValueEncoder;
import de.dorrevia.moms.configuration.extension.stack.marking.CommandValueGenerator;
import de.dorrevia.moms.configuration.extension.stack.marking.CommandValueGeneratorException;
import de.dorrevia.moms.configuration.extension.stack.marking.model.Command;
import de.dorrevia.moms.configuration.extension.stack.marking.model.Command.Encoding;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Generator, welcher die CommandValue anhand des spezifizierten Beispielwertes erzeugt.
 */
public class CommandExampleValueGenerator extends CommandValueEncoder implements CommandValueGenerator
{
    /**
     * Set once in the constructor without a null check, and consulted on every generateValue call.
     */
    private CommandExampleValueProvider commandExampleValueProvider;

    public CommandExampleValueGenerator(CommandExampleValueProvider commandExampleValueProvider)
    {
        super();
        this.commandExampleValueProvider = commandExampleValueProvider;
    }

    @Override
    public CommandValue generateValue(Command command, byte[] markingValue) throws CommandValueGeneratorException
    {
        // The encode calls below receive only the value, so the command is set on the base class
        // before them.
        super.setCommand(command);
        CommandExampleValue commandExampleValue = commandExampleValueProvider.getCommandValue(command);
        // A null sample, a null value or "" counts as no example and leads to a CommandValue
        // carrying null data.
        if ((commandExampleValue != null) && (commandExampleValue.getValue() != null) && !commandExampleValue.getValue().equals(""))
        {
            // The command's encoding picks the branch: the four STR_ forms and NONE go through a
            // long, every other encoding through a string. Example: a ConstantValue command with
            // STR_HEXADECIMAL whose sample is "1234567890ABCDEF" in STR_HEXADECIMAL is parsed to
            // 0x1234567890ABCDEF and encoded as a long.
            switch (command._getEncoding())
            {
                case STR_BINARY:
                case STR_OCTAL:
                case STR_DECIMAL:
                case STR_HEXADECIMAL:
                case NONE:
                    Long l = decodeExampleValueToLong(commandExampleValue);
                    return new CommandValue(encodeLongValue(l.longValue()), command);
                default:
                    String str = decodeExampleValueToString(commandExampleValue);
                    return new CommandValue(encodeStringValue(str), command);
            }
        }
        else
        {
            return new CommandValue(null, command);
        }
    }

    /**
     * Liefert für einen spezifizierten Wert den Long-Wert.
     * @param commandExampleValue spezifizierter Wert
     * @return Long-Wert
     * @throws CommandValueGeneratorException falls der Long-Wert nicht ermittelt werden kann
     */
    private Long decodeExampleValueToLong(CommandExampleValue commandExampleValue) throws CommandValueGeneratorException
    {
        String value = commandExampleValue.getValue();
        Encoding encoding = commandExampleValue.getEncoding();
        // The sample's own encoding picks the parser: radix 2, 10, 16 or 8 for the STR_ forms, a
        // comma-separated byte list for NONE, and radix 10 for anything else. A STRING sample such
        // as "Constant Value" therefore fails here with invalidNumberFormat.
        switch (encoding)
        {
            case NONE:
                StringTokenizer stringTokenizer = new StringTokenizer(value, ",");
                List<Byte> bytes = new ArrayList<Byte>();
                while (stringTokenizer.hasMoreTokens())
                {
                    // The check runs before each token is read, so up to eight tokens pass and a
                    // ninth throws; eight bytes are as many as a long holds.
                    if (bytes.size() >= 8) throw new CommandValueGeneratorException(MessageFormat.format(Messages.getString("decodeExampleValueToLong.valueContainsToMuchByteTokens"), value, encoding, command.getName()));
                    String str = stringTokenizer.nextToken();

                    // Token wird als int gelesen, damit auch Werte bis 255 angegeben werden koennen;
                    // der Cast auf byte uebernimmt davon die unteren 8 Bit.
                    try
                    {
                        // Any int is accepted and only its low 8 bits are kept, e.g. 255 gives -1
                        // and 256 gives 0. A token that is not a plain integer, such as " 1" with
                        // a space, throws.
                        int i = Integer.parseInt(str);
                        byte b = (byte) i;
                        bytes.add(new Byte(b));
                    }
                    catch (NumberFormatException e)
                    {
                        throw new CommandValueGeneratorException(MessageFormat.format(Messages.getString("decodeExampleValueToLong.invalidByteValueToken"), value, encoding, command
                                .getName()));
                    }
                }

                // Copies the list into a primitive array in token order. StringTokenizer skips
                // empty tokens, so "1,,2" yields two bytes, and a value made only of commas, such
                // as ",,", yields an empty array.
                byte[] _bytes = new byte[bytes.size()];
                int i = 0;
                for (Byte b : bytes)
                {
                    _bytes[i++] = b.byteValue();
                }
                return convertByteArrayToLong(_bytes);
            case STR_BINARY:
                // The 64-character limit rejects overlong text early. Within it, Long.parseLong
                // still throws for values outside the signed long range, for example 64 binary
                // digits starting with 1 or a 20-digit decimal, and that becomes
                // invalidNumberFormat. A leading sign is accepted.
                if (value.length() > 64) throw new CommandValueGeneratorException(MessageFormat.format(Messages.getString("decodeExampleValueToLong.valueContainsToMuchDigits"), value, encoding, command
                        .getName()));

                try
                {
                    return Long.parseLong(value, 2);
                }
                catch (NumberFormatException e)
                {
                    throw new CommandValueGeneratorException(MessageFormat.format(Messages.getString("decodeExampleValueToLong.invalidNumberFormat"), value, encoding, command.getName()));
                }
            case STR_DECIMAL:
                if (value.length() > 64) throw new CommandValueGeneratorException(MessageFormat.format(Messages.getString("decodeExampleValueToLong.valueContainsToMuchDigits"), value, encoding, command
                        .getName()));

                try
                {
                    return Long.parseLong(value, 10);
                }
                catch (NumberFormatException e)
                {
                    throw new CommandValueGeneratorException(MessageFormat.format(Messages.getString("decodeExampleValueToLong.invalidNumberFormat"), value, encoding, command.getName()));
                }
            case STR_HEXADECIMAL:
                if (value.length() > 64) throw new CommandValueGeneratorException(MessageFormat.format(Messages.getString("decodeExampleValueToLong.valueContainsToMuchDigits"), value, encoding, command
                        .getName()));

                try
                {
                    return Long.parseLong(value, 16);
                }
                catch (NumberFormatException e)
                {
                    throw new CommandValueGeneratorException(MessageFormat.format(Messages.getString("decodeExampleValueToLong.invalidNumberFormat"), value, encoding, command.getName()));
                }
            case STR_OCTAL:
                if (value.length() > 64) throw new CommandValueGeneratorException(MessageFormat.format(Messages.getString("decodeExampleValueToLong.valueContainsToMuchDigits"), value, encoding, command
                        .getName()));

                try
                {
                    return Long.parseLong(value, 8);
                }
                catch (NumberFormatException e)
                {
                    throw new CommandValueGeneratorException(MessageFormat.format(Messages.getString("decodeExampleValueToLong.invalidNumberFormat"), value, encoding, command.getName()));
                }
            default:
                if (value.length() > 64) throw new CommandValueGeneratorException(MessageFormat.format(Messages.getString("decodeExampleValueToLong.valueContainsToMuchDigits"), value, encoding, command
                        .getName()));

                try
                {
                    return Long.parseLong(value, 10);
                }
                catch (NumberFormatException e)
                {
                    throw new CommandValueGeneratorException(MessageFormat.format(Messages.getString("decodeExampleValueToLong.invalidNumberFormat"), value, encoding, command.getName()));
                }
        }
    }

    /**
     * Liefert für einen spezifizierten Wert den String-Wert.
     * @param commandExampleValue spezifizierter Wert
     * @return String-Wert
     * @throws CommandValueGeneratorException falls der String-Wert nicht ermittelt werden kann
     */
    private String decodeExampleValueToString(CommandExampleValue commandExampleValue) throws CommandValueGeneratorException
    {
        String value = commandExampleValue.getValue();
        Encoding encoding = commandExampleValue.getEncoding();
        // For the STR_ forms the text is only checked to parse as a long in the sample's radix and
        // is then returned unchanged, so "0010" in STR_BINARY keeps its leading zeros. STRING and
        // any other encoding pass through unchecked.
        switch (encoding)
        {
            case NONE:
                StringTokenizer stringTokenizer = new StringTokenizer(value, ",");
                StringBuilder strBuilder = new StringBuilder();
                while (stringTokenizer.hasMoreTokens())
                {
                    String str = stringTokenizer.nextToken();
                    try
                    {
                        byte b = Byte.parseByte(str);
                        strBuilder.append((char) b);
                    }
                    catch (NumberFormatException e)
                    {
                        throw new CommandValueGeneratorException(MessageFormat.format(Messages.getString("decodeExampleValueToLong.invalidByteValueToken"), value, encoding, command
                                .getName()));
                    }
                }
                return strBuilder.toString();
            case STR_BINARY:
                try
                {
                    Long.parseLong(value, 2);
                    return value;
                }
                catch (NumberFormatException e)
                {
                    throw new CommandValueGeneratorException(MessageFormat.format(Messages.getString("decodeExampleValueToLong.invalidNumberFormat"), value, encoding, command.getName()));
                }
            case STR_DECIMAL:
                try
                {
                    Long.parseLong(commandExampleValue.getValue(), 10);
                    return value;
                }
                catch (NumberFormatException e)
                {
                    throw new CommandValueGeneratorException(MessageFormat.format(Messages.getString("decodeExampleValueToLong.invalidNumberFormat"), value, encoding, command.getName()));
                }
            case STR_HEXADECIMAL:
                try
                {
                    Long.parseLong(commandExampleValue.getValue(), 16);
                    return value;
                }
                catch (NumberFormatException e)
                {
                    throw new CommandValueGeneratorException(MessageFormat.format(Messages.getString("decodeExampleValueToLong.invalidNumberFormat"), value, encoding, command.getName()));
                }
            case STR_OCTAL:
                try
                {
                    Long.parseLong(commandExampleValue.getValue(), 8);
                    return value;
                }
                catch (NumberFormatException e)
                {
                    throw new CommandValueGeneratorException(MessageFormat.format(Messages.getString("decodeExampleValueToLong.invalidNumberFormat"), value, encoding, command.getName()));
                }
            default:
                return value;
        }
    }
}
