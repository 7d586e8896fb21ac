/*
 * Holds one marking command's layout settings (position, length, encoding, padding byte,
 * alignment, clipping side, charset and byte order) on top of an extension configuration, and lets
 * commands be sorted by position. Each enum setting has a typed accessor pair and a string
 * accessor pair that converts through a static two-way name table; a name that the table rejects
 * becomes null. A command starts with only its own values. inherit() then fills still-null
 * position, length, encoding, class name, padding, alignment, clipping side and charset from a
 * parent command, and supplies RIGHT for alignment and clipping side when neither command has one.
 */
package de.dorrevia.moms.configuration.extension.stack.marking.model;

import de.dorrevia.moms.configuration.model.ExtensionConfiguration;
import de.dorrevia.moms.configuration.util.TwosidedMap;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Command extends ExtensionConfiguration implements Comparable<Command>, Serializable
{
	private static final long serialVersionUID = 1L;

	public static enum Encoding
	{
		STR_BINARY,
		STR_OCTAL,
		STR_DECIMAL,
		STR_HEXADECIMAL,
		STRING,
		NONE
	}

	public static enum Alignment
	{
		LEFT,
		RIGHT
	}

	public static enum ClippingSide
	{
		LEFT,
		RIGHT
	}

	public static enum PageDirection
	{
		FORWARD,
		BACKWARDS
	}

	public static enum ByteOrder
	{
		FORWARD,
		BACKWARDS
	}

	/**
	 * Each name table is built from a constant array and a string array written in the same order.
	 * The string getters and setters look values up here in one direction or the other.
	 */
	private static TwosidedMap<Encoding, String> encodings = new TwosidedMap<Encoding, String>(new Encoding[]
			{ Encoding.STR_BINARY, Encoding.STR_OCTAL, Encoding.STR_DECIMAL, Encoding.STR_HEXADECIMAL, Encoding.STRING, Encoding.NONE }, new String[]
			{ "STR_BINARY", "STR_OCTAL", "STR_DECIMAL", "STR_HEXADECIMAL", "STRING", "NONE" });

	private static TwosidedMap<Alignment, String> alignments = new TwosidedMap<Alignment, String>(new Alignment[]
			{ Alignment.LEFT, Alignment.RIGHT }, new String[]
			{ "LEFT", "RIGHT" });

	private static TwosidedMap<ClippingSide, String> clippingSides = new TwosidedMap<ClippingSide, String>(
			new ClippingSide[]
					{ ClippingSide.LEFT, ClippingSide.RIGHT }, new String[]
					{ "LEFT", "RIGHT" });

	public static TwosidedMap<ByteOrder, String> byteOrders = new TwosidedMap<ByteOrder, String>(
			new ByteOrder[]
					{ ByteOrder.FORWARD, ByteOrder.BACKWARDS }, new String[]
					{ "FORWARD", "BACKWARDS" });

	/**
	 * Null means unset. setPosition and setLength turn -1 into null, and getPosition and getLength
	 * report null as 0. The underscored getters expose the raw null that inherit and compareTo
	 * test.
	 */
	private Integer		position;
	private Integer		length;

	/**
	 * Parents whose extension configuration was not taken over because this command already had
	 * one. inherit fills this list, and copyTo appends to the target's list rather than replacing
	 * it.
	 */
	private List<Command> parentCommands = new ArrayList<Command>();

	private Encoding encoding;
	/**
	 * Padding as a raw byte value; null means nothing is configured, and toString then prints "use
	 * default".
	 */
	private Byte paddingChar;
	private Alignment alignment;
	private ClippingSide clippingSide;
	private String charsetName;
	private ByteOrder byteOrder;

	private String commandExampleDefaultValueFactoryClassName;
	private boolean treatMultiByteCharsAsOne;

	/**
	 * Copies every setting onto the given command after the superclass copy. Parent commands are
	 * appended to the target's existing list, so a target that already has parents keeps them, and
	 * the listed Command objects are shared rather than duplicated.
	 */
	public void copyTo(Command command)
	{
		super.copyTo(command);

		command.alignment = this.alignment;
		command.byteOrder = this.byteOrder;
		command.charsetName = this.charsetName;
		command.clippingSide = this.clippingSide;
		command.commandExampleDefaultValueFactoryClassName = this.commandExampleDefaultValueFactoryClassName;
		command.encoding = this.encoding;
		command.length = this.length;
		command.paddingChar = this.paddingChar;
		command.parentCommands.addAll(this.parentCommands);
		command.position = this.position;
		command.treatMultiByteCharsAsOne = this.treatMultiByteCharsAsOne;
	}

	public String getCharsetName()
	{
		return (this.charsetName);
	}

	public void setCharsetName(String charsetName)
	{
		this.charsetName = charsetName;
	}


	public Alignment getAlignmentE()
	{
		return (alignment);
	}

	public void setAlignmentE(Alignment alignment)
	{
		this.alignment = alignment;
	}


	/**
	 * Returns the table spelling of the alignment, or null when it is unset, so an unset value
	 * never reaches the lookup.
	 */
	public String getAlignment()
	{
		if (alignment == null)
			return (null);

		return (alignments.getU(alignment));
	}

	/**
	 * A name that the table rejects with IllegalArgumentException leaves alignment null, the same
	 * as unset, so inherit later takes the parent's value or RIGHT.
	 */
	public void setAlignment(String alignment)
	{
		try
		{
			this.alignment = alignments.getT(alignment);
		}
		catch (IllegalArgumentException e)
		{
			this.alignment = null;			// Will be resolved to default.
		}
	}

	public ClippingSide _getClippingSide()
	{
		return (clippingSide);
	}

	public void _setClippingSide(ClippingSide clippingSide)
	{
		this.clippingSide = clippingSide;
	}

	public String getClippingSide()
	{
		if (clippingSide == null)
			return (null);

		return (clippingSides.getU(clippingSide));
	}

	public void setClippingSide(String clippingSide)
	{
		try
		{
			this.clippingSide = clippingSides.getT(clippingSide);
		}
		catch (IllegalArgumentException e)
		{
			this.clippingSide = null;
		}
	}

	/**
	 * Returns the byte as a decimal string, e.g. byte 65 gives "65", which setPaddingChar parses
	 * back to the same byte; the quoted-character form is not reproduced.
	 */
	public String getPaddingChar()
	{
		if (paddingChar == null)
			return (null);

		return ("" + paddingChar);
	}

	/**
	 * Parses a configured padding value. Null or "-1" gives null, and a three-character quoted
	 * form such as 'A' gives the character code cast to byte (65). Anything else goes to
	 * Byte.parseByte, so "32" gives 32, while "300" or "x" throw NumberFormatException.
	 */
	public static Byte getPaddingCharFromCongigurationString(String paddingChar)
	{
		Byte _paddingChar = null;

		if (paddingChar == null || paddingChar.equals("-1"))
			return (_paddingChar);

		// The byte cast keeps only the low eight bits of the quoted character, so a character
		// above 127 comes out negative.
		if (paddingChar.length() == 3 && paddingChar.charAt(0) == '\'' && paddingChar.charAt(2) == '\'')
			_paddingChar = new Byte((byte) paddingChar.charAt(1));

		else
			_paddingChar = new Byte(Byte.parseByte(paddingChar));

		return (_paddingChar);
	}

	public void setPaddingChar(String paddingChar)
	{
		this.paddingChar = getPaddingCharFromCongigurationString(paddingChar);
	}

	public Byte _getPaddingChar()
	{
		return (paddingChar);
	}

	public void _setPaddingChar(Byte paddingChar)
	{
		this.paddingChar = paddingChar;
	}

	public String getEncoding()
	{
		return (encoding == null)?null:encodings.getU(encoding);
	}
	
	public Encoding _getEncoding()
	{
		return (encoding);
	}

	public void _setEncoding(Encoding encoding)
	{
		this.encoding = encoding;
	}

	public void setEncoding(String encoding)
	{
		try
		{
			this.encoding = encodings.getT(encoding);
		}
		catch (IllegalArgumentException e)
		{
			this.encoding = null;
		}

		// Read from map using an unknown value will result in an exception which is suppressed.
	}

	/**
	 * Fills this command's unset settings from parentCommand; a value already set here is kept.
	 * Byte order, the example factory class name and the multi-byte flag are not taken from the
	 * parent. The RIGHT defaults are applied on the first call, so a later call with another
	 * parent can no longer change alignment or clipping side.
	 */
	public void inherit(Command parentCommand)
	{
		//
		//	Inherit position and length.
		//
		if (position == null)
			position = parentCommand._getPosition();

		if (length == null)
			length = parentCommand._getLength();

		//
		//	Inherit extension configuration.
		//
		if (parentCommand.getExtensionConfiguration() != null)
		{
			// Take over the parent's extension configuration if none is set on this command,
			// otherwise remember the parent command.

			if (getExtensionConfiguration() == null)
				setExtensionConfiguration(parentCommand.getExtensionConfiguration());

			else
				parentCommands.add(parentCommand);
		}

		// Encoding and the superclass class name follow the same null-only rule. An encoding name
		// rejected by setEncoding is stored as null, so it is replaced by the parent's encoding
		// here.
		if (encoding == null)
			encoding = parentCommand._getEncoding();

		//
		//	Inherit class.
		//
		if (super.getClassName() == null)
			super.setClassName(parentCommand.getClassName());

		//
		//	Inherit properties.
		//
		if (paddingChar == null)
			paddingChar = parentCommand._getPaddingChar();

		if (alignment == null)
			alignment = parentCommand.getAlignmentE();

		// Default: RIGHT
		if (alignment == null)
			alignment = Alignment.RIGHT;

		if (clippingSide == null)
			clippingSide = parentCommand._getClippingSide();

		// Default: RIGHT
		if (clippingSide == null)
			clippingSide = ClippingSide.RIGHT;

		if (charsetName == null)
			charsetName = parentCommand.getCharsetName();
	}

	@Override
	public String toString()
	{
		return ("name: " + name + ", className: " + getClassName() + ", position: " + position + ", length: "
				+ length + ", encoding " + encoding + ", paddingChar: " + ((paddingChar == null)?"use default":paddingChar) + ""
				+ ",  " + alignment + ", clippingSide: " + clippingSide);
	}

	public Integer _getPosition()
	{
		return (position);
	}

	/**
	 * Unset reads as 0 here, so a missing position, a -1 position and an explicit 0 all look the
	 * same to callers of this getter.
	 */
	public int getPosition()
	{
		return (position == null?0:position);
	}
	
	public Integer _getLength()
	{
		return (length);
	}
	
	public int getLength()
	{
		return (length == null?0:length);
	}

	public void setPosition(Integer position)
	{
		// Position -1 means unset, so store null.
		if (position != null && position == -1)
			this.position = null;
		
		else
			this.position = position;
	}

	public void setLength(Integer length)
	{
		// Length -1 means unset, so store null.
		if (length != null && length == -1)
			this.length = null;
		
		else
			this.length = length;
	}

	/**
	 * Positioned commands sort ascending. For example, positions 3 and 7 give -1, 3 and null give
	 * -1, null and 3 give 1, and two nulls give 0.
	 */
	@Override
	public int compareTo(Command command)
	{
		// Commands without a position sort after all positioned commands and compare equal to
		// each other.
		if (position == null || command._getPosition() == null)
			return (position == null ? (command._getPosition() == null ? 0 : 1) : -1);

		if (position < command._getPosition())
			return (-1);

		else if (position > command._getPosition())
			return (1);

		else
			return (0);
	}

	@Override
	public String getName()
	{
		return (name);
	}

	public ByteOrder _getByteOrder()
	{
		return (byteOrder);
	}

	public void _setByteOrder(ByteOrder bitOrder)
	{
		this.byteOrder = bitOrder;
	}

	public String getByteOrder()
	{
		if (byteOrder == null)
			return (null);

		return (byteOrders.getU(byteOrder));
	}

	/**
	 * Unlike the other string setters, a null argument returns early and keeps the current byte
	 * order; only a name the table rejects clears it to null.
	 */
	public void setByteOrder(String byteOrder)
	{
		if (byteOrder == null)
			return;

		try
		{
			this.byteOrder = byteOrders.getT(byteOrder);
		}
		catch (IllegalArgumentException e)
		{
			this.byteOrder = null;
		}
	}

	public String getCommandExampleDefaultValueFactoryClassName()
	{
		return (this.commandExampleDefaultValueFactoryClassName);
	}

	public void setCommandExampleDefaultValueFactoryClassName(String commandExampleDefaultValueFactoryClassName)
	{
		this.commandExampleDefaultValueFactoryClassName = commandExampleDefaultValueFactoryClassName;
	}

	public boolean isTreatMultiByteCharsAsOne()
	{
		return (treatMultiByteCharsAsOne);
	}

	public boolean getTreatMultiByteCharsAsOne()
	{
		return (treatMultiByteCharsAsOne);
	}

	public void setTreatMultiByteCharsAsOne(boolean treatMultiByteCharsAsOne)
	{
		this.treatMultiByteCharsAsOne = treatMultiByteCharsAsOne;
	}

	public List<Command> getParentCommands()
	{
		return (this.parentCommands);
	}
}
