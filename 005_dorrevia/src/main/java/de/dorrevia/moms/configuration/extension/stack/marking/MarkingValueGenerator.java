/*
 * Builds a marking's value by filling a buffer of the marking's length with a padding character
 * and then copying each command's generated bytes and/or chars into it at the command's 1-based
 * position. Commands that are containers are assembled bit by bit from their sub-commands' '0'/'1'
 * output and then encoded as a whole. On failure the marking can be re-validated, so that a
 * configuration error message replaces the raw exception. Further helpers strip trailing padding,
 * cut out the area a marking format covers, turn '0'/'1' text into 0/1 bytes and render a byte
 * value as readable text grouped by command.
 */
package de.dorrevia.moms.configuration.extension.stack.marking;

import de.dorrevia.moms.configuration.extension.stack.marking.model.Command;
import de.dorrevia.moms.configuration.extension.stack.marking.model.CommandContainer;
import de.dorrevia.moms.configuration.extension.stack.marking.model.Marking;
import de.dorrevia.moms.configuration.extension.stack.marking.model.MarkingFormat;
import de.dorrevia.moms.configuration.model.stack.Stack;
import de.dorrevia.moms.configuration.validator.InvalidConfigurationInfo;
import de.dorrevia.moms.configuration.validator.Messages;
import de.dorrevia.moms.configuration.validator.NodeResolver;
import de.dorrevia.moms.configuration.validator.stack.marking.CommandExtensionValidatorManager;
import de.dorrevia.moms.configuration.validator.stack.marking.MarkingValidator;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MarkingValueGenerator {

	/**
	 * Selects which of the two outputs _generateMarkingValue builds; an output that is not
	 * requested stays null in the result.
	 */
	public static class MarkingValueFormatsToGenerate {

		private boolean generateMarkingBytes;
		private boolean generateMarkingString;

		public MarkingValueFormatsToGenerate( boolean generateMarkingBytes, boolean generateMarkingString ) {
			this.generateMarkingBytes = generateMarkingBytes;
			this.generateMarkingString = generateMarkingString;
		}

		public boolean isGenerateMarkingBytes() {
			return generateMarkingBytes;
		}
		public boolean isGenerateMarkingString() {
			return generateMarkingString;
		}
	}

	/**
	 * Holds the result; each field is null when its format was not requested.
	 */
	public static class MarkingValue {

		private byte[] markingValue;
		private String markingValueString;

		public MarkingValue() {
		}

		public MarkingValue( byte[] markingValue, String markingValueString ) {
			this.markingValue = markingValue;
			this.markingValueString = markingValueString;
		}

		public byte[] getMarkingValue() {
			return markingValue;
		}

		public String getMarkingValueString() {
			return markingValueString;
		}
	}

	/**
	 * Used by the byte[]-returning overloads, which request bytes only and so never build the
	 * string.
	 */
	private static final MarkingValueFormatsToGenerate GENERATE_BARCODE_MARKING_VALUE = new MarkingValueFormatsToGenerate( true, false );

	/**
	 * Always re-validates the marking after an error.
	 */
	public byte[] generateMarkingValue( Marking marking, CommandValueGenerator commandValueGenerator )
			throws MarkingValueGeneratorException {
		return generateMarkingValue( marking, commandValueGenerator, GENERATE_BARCODE_MARKING_VALUE, true ).markingValue;
	}

	public byte[] generateMarkingValue( Marking marking, CommandValueGenerator commandValueGenerator, boolean validateAfterError )
			throws MarkingValueGeneratorException {
		return generateMarkingValue( marking, commandValueGenerator, GENERATE_BARCODE_MARKING_VALUE, validateAfterError ).markingValue;
	}

	/**
	 * Any exception from generation is caught. When validateAfterError is set and validation
	 * reports errors, a configuration-error exception carrying those messages is thrown instead,
	 * and the original cause is not attached. Otherwise a MarkingValueGeneratorException is
	 * rethrown as is, and any other exception is wrapped with its message, or with its class name
	 * when it has no message.
	 */
	public MarkingValue generateMarkingValue( Marking marking, CommandValueGenerator commandValueGenerator, MarkingValueFormatsToGenerate markingValueFormatsToGenerate, boolean validateAfterError )
			throws MarkingValueGeneratorException {

		try {

			return _generateMarkingValue( marking, commandValueGenerator, markingValueFormatsToGenerate );
		}
		catch( Exception e ) {
			if( validateAfterError ) {
				String msg = this.validateMarking( marking );
				if( msg != null ) {
					throw new MarkingValueGeneratorException( MessageFormat.format( Messages.getString( "MarkingValueGenerator.configurationError" ), msg ) );
				}
			}
			if( e instanceof MarkingValueGeneratorException ) {
				throw e;
			}
			throw new MarkingValueGeneratorException( MessageFormat.format( Messages.getString( "MarkingValueGenerator.noConfigurationError" ), ( e.getLocalizedMessage() == null ? e.getClass()
					.getSimpleName() : e.getLocalizedMessage() ) ), e );
		}
	}

	/**
	 * Returns the error messages joined by "; ", or null when there are none or when validation
	 * itself throws.
	 */
	private String validateMarking( Marking marking ) {

		List<InvalidConfigurationInfo> invalidConfigurationInfos = new ArrayList<InvalidConfigurationInfo>();
		try {

			// Runs the validator with a fresh resolver, an empty stack and list, and a
			// command-extension check that does nothing, so only the marking's own configuration
			// is checked.
			new MarkingValidator( invalidConfigurationInfos, new NodeResolver(), null, new Stack(), new ArrayList<>(), new CommandExtensionValidatorManager() {
				@Override
				public void validateCommandExtension( Command command, String parentInfo, Command.PageDirection pageDirection ) {
				}
			} ).validateMarking( marking );

			invalidConfigurationInfos = InvalidConfigurationInfo.getErrors( invalidConfigurationInfos );

			if( invalidConfigurationInfos.isEmpty() ) {
				return null;
			}

			StringBuilder str = new StringBuilder();
			for( int i = 0 ; i < invalidConfigurationInfos.size() ; i++ ) {
				if( i > 0 ) {
					str.append( "; " );
				}
				str.append( invalidConfigurationInfos.get( i ).getLocalizedMessage() );
			}

			return str.toString();
		}
		catch( Exception e ) {
			// Returning null here makes the caller fall through to its generic error, so a failing
			// validation never hides the original exception.
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Command positions are 1-based, and each command must fit inside the marking length, or
	 * arraycopy throws; the caller then wraps that exception. Where commands overlap, later
	 * commands in the list overwrite earlier ones.
	 */
	private MarkingValue _generateMarkingValue( Marking marking, CommandValueGenerator commandValueGenerator, MarkingValueFormatsToGenerate markingValueFormatsToGenerate )
			throws MarkingValueGeneratorException {

		// Padding defaults differ: the byte buffer uses '0' when no padding char is set, while the
		// char buffer uses a space when it is unset or 0.
		byte[] markingValue = ( markingValueFormatsToGenerate.generateMarkingBytes ? initMarkingValueWithPaddingChars( marking._getPaddingChar(), marking.getLength( ) ) : null );
		char[] markingValueString = ( markingValueFormatsToGenerate.generateMarkingString ? initMarkingTextValueWithPaddingChars( marking._getPaddingChar(), marking.getLength( ) ) : null );

		for( int i = 0 ; i < marking.getCommands().size( ) ; i++ ) {

			Command command = marking.getCommands().get( i );

			CommandValue commandValue;

			if( command instanceof CommandContainer ) {

				// The container also receives the partly filled buffer, so its sub-commands can
				// see values written by earlier commands.
				commandValue = generateCommandContainerValue( (CommandContainer) command, markingValue, commandValueGenerator, marking );
			}
			else {

				try {

					// markingValue is null here when only the string format is requested.
					commandValue = commandValueGenerator.generateValue( command, markingValue );
				}
				catch( CommandValueGeneratorException e ) {
					throw new MarkingValueGeneratorException( "Error genarating command value for command " + command.getName() + " of Marking " + marking.getName() + ".", e );
				}
			}

			if( markingValueFormatsToGenerate.generateMarkingBytes ) {

				// Add bytes of value to markingValue at command position:

				byte[] bytes = commandValue.getBytes();

				// A null or empty value leaves the padding in place. Example: position 3 and
				// length 4 copy the bytes into indices 2 to 5.
				if( bytes != null && bytes.length > 0 ) {

					if( bytes.length != command.getLength( ) ) {
						throw new MarkingValueGeneratorException( "Command " + command.getName( ) + " of Marking " + marking.getName( ) + " returned byte value of length " + bytes.length + " instead of configured length " + command.getLength() + "." );
					}
					System.arraycopy( bytes, 0, markingValue, command.getPosition() - 1, bytes.length );
				}
			}

			if( markingValueFormatsToGenerate.generateMarkingString ) {

				// Add chars of value to markingValueString at command position:

				char[] chars = null;
				try {
					chars = commandValue.getChars( );
				}
				catch( CommandValueGeneratorException e ) {
					throw new MarkingValueGeneratorException( "Error getting chars for value of Command " + command.getName( ) + " of Marking " + marking.getName( ) + ".", e );
				}

				// Follows the same rules as the byte copy above.
				if( chars != null && chars.length > 0 ) {

					if( chars.length != command.getLength( ) ) {
						throw new MarkingValueGeneratorException( "Command " + command.getName( ) + " of Marking " + marking.getName( ) + " returned char value of length " + chars.length + " ( " + Arrays.toString( chars ) + ") instead of configured length " + command.getLength() + "." );
					}
					System.arraycopy( chars, 0, markingValueString, command.getPosition() - 1, chars.length );
				}
			}
		}

		return new MarkingValue( markingValue, ( markingValueString != null ? new String(markingValueString) : null ));
	}

	/**
	 * Strips trailing bytes equal to the padding byte, which is '0' when unset. Example: "12300"
	 * becomes "123", and a value made only of padding becomes empty. The same array is returned
	 * when nothing is stripped.
	 */
	public static byte[] truncateValue( byte[] value, Marking marking ) {

		byte paddingChar = getPaddingByteOrDefault( marking._getPaddingChar() );

		// Determine start of trailing padding chars, starting from back:

		int newLength = value.length;

		for( int i = value.length - 1 ; i >= 0 ; i-- ) {

			if( value[i] == paddingChar ) {
				newLength--;
			}
			else {
				break;
			}
		}

		if( newLength != value.length ) {
			value = Arrays.copyOf( value, newLength );
		}

		return value;
	}

	/**
	 * Uses the text default instead, a space when padding is unset or 0, so for a padding of 0 it
	 * strips spaces rather than zero bytes.
	 */
	public static String truncateValue( String value, Marking marking ) {

		char paddingChar = getPaddingCharOrDefaultForTextMarking( marking._getPaddingChar() );

		// Determine start of trailing padding chars, starting from back:

		int newLength = value.length( );

		for( int i = value.length() - 1 ; i >= 0 ; i-- ) {

			if( value.charAt( i ) == paddingChar ) {
				newLength--;
			}
			else {
				break;
			}
		}

		if( newLength != value.length() ) {
			value = value.substring( 0, newLength );
		}

		return value;
	}

	/**
	 * Bytes inside a command open "[" at its first byte and close "]" at its last. Example: a
	 * STR_DECIMAL command at position 1 with length 2 and bytes '4','2' gives "['4' '2']". Bytes
	 * outside every command show as a quoted char when printable ASCII and as a number otherwise.
	 */
	public String getMarkingValueAsString( Marking marking, byte[] markingValue ) {

		StringBuffer str = new StringBuffer();

		for( int i = 0 ; i < markingValue.length ; i++ ) {

			byte b = markingValue[i];
			String s = "";
			Command command = getCommandByPosition( marking.getCommands(), i );

			if( command != null ) {

				// Any other encoding leaves s empty, so only spacing and brackets appear for that
				// byte.
				switch( command._getEncoding() ) {

					case STR_BINARY:
					case STR_OCTAL:
					case STR_DECIMAL:
					case STR_HEXADECIMAL:
						s = "'" + (char)b + "'";
						break;

					case NONE:
						s = "" + CommandValueEncoder.convertByteToUnsignedShort( b );
						break;

					case STRING:
						// Negative bytes lie outside ASCII and are therefore shown as numbers.
						if( b < 0 ) {
							s = "" + CommandValueEncoder.convertByteToUnsignedShort( b );
						}
						else {
							try {
								final String charsetName = command.getCharsetName();
								if( charsetName != null ) {
									s = "'" + new String( new byte[] { b }, charsetName ) + "'";
								} else {
									// With no charset name, the platform default charset decodes
									// the byte.
									s = "'" + new String( new byte[] { b } ) + "'";
								}
							}
							catch( UnsupportedEncodingException e ) {
								s = Byte.toString( b );
							}
						}
						break;

					default:
						break;
				}

				if( i == command.getPosition( ) - 1 ) {

					if( i > 0 ) {
						str.append( ' ' );
					}
					str.append( "[" + s );
				}
				else {
					str.append( " " + s );
				}

				if( i == command.getPosition( ) + command.getLength( ) - 2 ) {
					str.append( ']' );
				}
			}
			else {

				if( ( b >= 0x20 ) && ( b <= 0x7E ) ) {

					str.append( " '" + (char)b + "'" );
				}
				else {

					// Placing the byte last in four big-endian bytes reads it as 0 to 255; for
					// example, -1 gives 255.
					ByteBuffer byteBuffer = ByteBuffer.wrap( new byte[] { 0, 0, 0, b } );
					str.append( " " + byteBuffer.asIntBuffer().get() );
				}
			}
		}

		return str.toString();
	}

	/**
	 * Returns the first command whose 0-based span contains i, so on overlap the earliest in the
	 * list wins; returns null when no command covers i.
	 */
	private Command getCommandByPosition( List<Command> commands, int i ) {

		for( Command command : commands ) {

			int firstIndex = command.getPosition() - 1;
			int lastIndex = firstIndex + command.getLength() - 1;

			if( ( i >= firstIndex ) && ( i <= lastIndex ) ) {
				return command;
			}
		}

		return null;
	}

	/**
	 * Returns a new array in which ASCII '0' and '1' become 0 and 1 and all other bytes are copied
	 * unchanged.
	 */
	public static byte[] convertStrBinaryToBinary( byte[] bytes ) {

		byte[] _bytes = new byte[bytes.length];

		for( int i = 0 ; i < bytes.length ; i++ ) {

			byte b = bytes[i];

			if( b == '0' ) {
				_bytes[i] = 0;
			}
			else if( b == '1' ) {
				_bytes[i] = 1;
			}
			else {
				_bytes[i] = b;
			}
		}

		return _bytes;
	}

	/**
	 * The position is 1-based, and a length of 0 means "to the end". Example: a 10-byte value with
	 * position 4 and length 0 gives length 7, copied from indices 3 to 9. The same array is
	 * returned when the area is the whole value.
	 */
	public static byte[] getMarkingValueAreaForMarkingFormat( byte[] markingValue, MarkingFormat markingFormat ) {

		int position = markingFormat.getPosition();
		int length = markingFormat.getLength();

		if( position == 1 && ( length == 0 || length == markingValue.length )) {
			return markingValue;
		}

		if( length == 0 ) {
			length = markingValue.length - markingFormat.getPosition() + 1;
		}

		byte[] _markingValue = new byte[length];

		System.arraycopy( markingValue, position - 1, _markingValue, 0, length );

		return _markingValue;
	}

	/**
	 * Works like the byte version, but uses substring.
	 */
	public static String getMarkingValueAreaForMarkingFormat( String markingValue, MarkingFormat markingFormat ) {

		int position = markingFormat.getPosition( );
		int length = markingFormat.getLength( );

		if( position == 1 && ( length == 0 || length == markingValue.length( ) ) ) {
			return markingValue;
		}

		if( length == 0 ) {
			length = markingValue.length( ) - markingFormat.getPosition( ) + 1;
		}
		return markingValue.substring( position - 1, position - 1 + length );
	}

	/**
	 * Sub-command positions count bits from the right-hand end of the container's length*8 bits.
	 * Example: a 1-byte container has 8 bits, and a sub-command at position 1 with length 3 starts
	 * at index 8-0-3=5, filling bits 5 to 7. A null or empty sub-command value is skipped, leaving
	 * its bits false.
	 */
	private CommandValue generateCommandContainerValue( CommandContainer commandContainer, byte[] markingValue, CommandValueGenerator commandValueGenerator, Marking marking )
			throws MarkingValueGeneratorException {

		boolean[] bitSet = new boolean[commandContainer.getLength() * 8];

		for( int i = 0 ; i < commandContainer.getCommands().size( ) ; i++ ) {

			Command command = commandContainer.getCommands().get( i );

			byte[] commandValue = null;

			try {

				commandValue = commandValueGenerator.generateValue( command, markingValue ).getBytes();
			}
			catch( CommandValueGeneratorException e ) {
				throw new MarkingValueGeneratorException( "Error genarating command value for command " + command.getName() + " of Marking " + marking.getName() + ".", e );
			}

			if( commandValue == null || commandValue.length == 0 ) {
				continue;
			}

			// Each sub-command must return exactly its configured number of ASCII '0'/'1' bytes,
			// one per bit.
			if( commandValue.length != command.getLength() ) {

				throw new MarkingValueGeneratorException( "Command " + command.getName( ) + " of CommandContainer " + commandContainer.getName( ) + " returned value of length " + commandValue.length + " instead of configured length " + command.getLength( ) + "." );
			}

			int commandLeftPositionIndex = bitSet.length - ( command.getPosition() - 1 ) - command.getLength( );

			for( int j = 0 ; j < command.getLength() ; j++ ) {

				switch( commandValue[j] ) {

					case (byte)'0':
						bitSet[j + commandLeftPositionIndex] = false;
						break;

					case (byte)'1':
						bitSet[j + commandLeftPositionIndex] = true;
						break;

					default:
						throw new MarkingValueGeneratorException( "Command " + command.getName( ) + " of CommandContainer " + commandContainer.getName( ) + " returned not ASCII value of '0' or '1': " + commandValue[j] + "." );
				}
			}
		}

		byte[] bytes = CommandValueEncoder.bitSetToByteArray( bitSet );

		Command.Encoding encoding = commandContainer._getEncoding( );

		// For any encoding other than NONE, the raw bytes are read as a long and re-encoded using
		// the container's padding, alignment and clipping.
		if( encoding != Command.Encoding.NONE ) {

			long l = CommandValueEncoder.convertByteArrayToLong( bytes );

			bytes = CommandValueEncoder.encodeLongValue( l, commandContainer.getLength(), encoding, commandContainer._getPaddingChar(), commandContainer.getAlignmentE(), commandContainer._getClippingSide(), null );
		}

		return new CommandValue( bytes, commandContainer );
	}

	/**
	 * Fills the array with the padding byte, '0' by default; a padding byte of 0 returns the
	 * zero-initialised array as it is.
	 */
	private byte[] initMarkingValueWithPaddingChars( Byte paddingChar, int length ) {

		byte[] bytes = new byte[length];

		paddingChar = getPaddingByteOrDefault( paddingChar );

		byte _paddingChar = (byte)paddingChar;
		if( _paddingChar == 0 ) {
			return bytes;
		}

		for( int i = 0 ; i < bytes.length ; i++ ) {
			bytes[i] = _paddingChar;
		}

		return bytes;
	}

	private static byte getPaddingByteOrDefault(Byte paddingChar) {
		if( paddingChar == null ) {
			paddingChar = (byte)'0';
		}
		return paddingChar;
	}

	private char[] initMarkingTextValueWithPaddingChars( Byte paddingChar, int length ) {

		char[] chars = new char[length];

		char _paddingChar = getPaddingCharOrDefaultForTextMarking(paddingChar);
		if( _paddingChar == 0 ) {
			return chars;
		}

		for( int i = 0 ; i < chars.length ; i++ ) {
			chars[i] = _paddingChar;
		}

		return chars;
	}

	/**
	 * A null or zero padding becomes a space for text markings.
	 */
	private static char getPaddingCharOrDefaultForTextMarking(Byte paddingChar) {
		return (char) getPaddingByteOrDefaultForTextMarking(paddingChar);
	}

	private static byte getPaddingByteOrDefaultForTextMarking(Byte paddingChar) {
		if( paddingChar == null || paddingChar == 0 ) {
			paddingChar = (byte)' ';
		}
		return paddingChar;
	}

	/**
	 * Byte counterpart of the char initialiser, using the same space default.
	 */
	public static byte[] initMarkingTextValueBytesWithPaddingChars( Byte paddingChar, int length ) {

		byte[] chars = new byte[length];

		byte _paddingChar = getPaddingByteOrDefaultForTextMarking(paddingChar);
		if( _paddingChar == 0 ) {
			return chars;
		}

		for( int i = 0 ; i < chars.length ; i++ ) {
			chars[i] = _paddingChar;
		}

		return chars;
	}
}
