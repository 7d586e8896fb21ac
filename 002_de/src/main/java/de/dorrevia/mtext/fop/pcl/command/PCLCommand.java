package de.dorrevia.mtext.fop.pcl.command;

import de.dorrevia.mtext.fop.pcl.PCLIOException;
import de.dorrevia.mtext.fop.pcl.PCLUnsupportedCommandException;
import de.dorrevia.mtext.fop.pcl.command.load.PCLAsteriskHandler;
import de.dorrevia.mtext.fop.pcl.command.load.PCLCloseBracketHandler;
import de.dorrevia.mtext.fop.pcl.command.load.PCLCommandHandler;
import de.dorrevia.mtext.fop.pcl.command.load.PCLExtendedCommandHandler;
import de.dorrevia.mtext.fop.pcl.command.load.PCLGroupHandler;
import de.dorrevia.mtext.fop.pcl.command.load.PCLOpenBracketHandler;
import de.dorrevia.mtext.fop.pcl.command.load.PCLParameterHandler;
import de.dorrevia.mtext.fop.util.LoadableObject;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Reads and writes one PCL escape sequence: ESC, parameter character, group character, optional
 * value, command character, then any data the command adds. For example ESC & l 2 S splits into
 * parameter '&', group 'l', value "2" and command 'S'.
 */
public class PCLCommand extends LoadableObject<InputStream, OutputStream> {

	protected static final byte PCL_ESCAPE_CHARACTER = 0x1B;

	/**
	 * One-character lookahead over the stream. The constructor already reads the first character,
	 * and any read past the end throws EOFException, so a truncated sequence ends with an
	 * exception instead of looping.
	 */
	private static final class PCLCommandPendingCharacter {
		private final InputStream mStream;
		private int mPendingChar;

		PCLCommandPendingCharacter(InputStream in) throws IOException {
			mStream = in;
			next();
		}

		public char current() {
			return (char) mPendingChar;
		}

		public char next() throws IOException {
			mPendingChar = mStream.read();
			if (mPendingChar < 0)
				throw new EOFException();

			return current();
		}
	}

	/**
	 * Consumes exactly one byte, which must be ESC (0x1B).
	 */
	protected static void checkEscapeChar(InputStream in) throws IOException {
		int ch = in.read();
		if (ch < 0)
			throw new EOFException();

		if (PCL_ESCAPE_CHARACTER != ch)
			throw new PCLIOException("Invalid input file format!", in);
	}

	/**
	 * Order matters: lookup takes the first handler whose character matches, and a handler
	 * returning 0 matches anything.
	 */
	protected PCLParameterHandler[] getParameterHandlers() {
		PCLParameterHandler[] handlers = { new PCLOpenBracketHandler(this),
				new PCLCloseBracketHandler(this),
				new PCLAsteriskHandler(this), };

		return handlers;
	}

	/**
	 * Save PCL command to stream (not supported on base class)
	 * 
	 * @param out
	 *            output
	 * @throws IOException
	 */
	@Override
	public final void doSave(OutputStream out) throws IOException {
		// Hook runs before any byte is written so subclasses can prepare the value.
		initSave();

		out.write(PCL_ESCAPE_CHARACTER);
		// The concrete class must implement all three handler interfaces, or these casts throw
		// ClassCastException.
		final char parameter = ((PCLParameterHandler) this).getParameter();
		final char group = ((PCLGroupHandler) this).getGroup();
		final char command = ((PCLCommandHandler) this).getCommand();
		String value = getValue();

		if ((0 != parameter) && (0 != group) && (0 != command)) {
			out.write(parameter);
			out.write(group);

			if (null != value)
				out.write(value.getBytes(StandardCharsets.US_ASCII));

			out.write(command);

			// Extended commands carry their payload directly after the command character.
			if (this instanceof PCLExtendedCommandHandler) {
				byte[] data = ((PCLExtendedCommandHandler) this).getData();
				out.write(data);
			}

			completeSave(out);
		} else
			throw new PCLIOException("PCL Command '"
					+ this.getClass().getSimpleName()
					+ "' is abstract class and cannot be directly written to stream!");
	}

	protected void initSave() {

	}

	/**
	 * Load class from INputstream
	 * 
	 * @param in
	 *            inputstream
	 * @throws IOException
	 */
	@Override
	public final LoadableObject doLoad(InputStream in) throws IOException {
		// All steps share one lookahead, so parameter, group, value and command must be read in
		// this order.
		checkEscapeChar(in);

		PCLCommandPendingCharacter pendingChar = new PCLCommandPendingCharacter(
				in);

		// find parameter handler
		PCLCommand parameterHandler = findParameterHandler(pendingChar);

		// do we have a group handler?
		PCLCommand groupHandler = parameterHandler.findGroupHandler(pendingChar);

		// load parameter value
		String sValue = parameterHandler.loadValue(pendingChar);

		// find command handler
		PCLCommand commandHandler = groupHandler
				.findCommandHandler(pendingChar);

		// set value, keeping the handler's default when none was given
		if (null != sValue)
			commandHandler.setValue(sValue);

		// complete load
		PCLCommand cmdFinal = commandHandler.completeLoad(in);

		return cmdFinal;
	}

	/**
	 * A handler whose character is 0 matches without consuming, so that level is skipped; a
	 * matched character is consumed so the next lookup sees the following byte.
	 */
	protected final PCLCommand findParameterHandler(
			PCLCommandPendingCharacter pendingChar) throws IOException {

		// do we have a potential command handler
		PCLParameterHandler[] handlers = getParameterHandlers();
		if (null != handlers) {
			for (int i = 0; i < handlers.length; i++) {
				char handlerChar = handlers[i].getParameter();
				if (0 == handlerChar)
					return (PCLCommand) handlers[i];
				else if (pendingChar.current() == handlerChar) {
					pendingChar.next();
					return (PCLCommand) handlers[i];
				}
			}
		}

		// there is no handler supporting this command
		throw new PCLUnsupportedCommandException(pendingChar.current());
	}

	protected final PCLCommand findGroupHandler(
			PCLCommandPendingCharacter pendingChar) throws IOException {
		// do we have a potential command handler
		PCLGroupHandler[] handlers = ((PCLParameterHandler) this).getGroupHandlers();
		if (null != handlers) {
			for (int i = 0; i < handlers.length; i++) {
				char handlerChar = handlers[i].getGroup();
				if (0 == handlerChar)
					return (PCLCommand) handlers[i];
				else if (pendingChar.current() == handlerChar) {
					pendingChar.next();
					return (PCLCommand) handlers[i];
				}
			}
		}

		// there is no handler supporting this command
		throw new PCLUnsupportedCommandException(pendingChar.current());

	}

	/**
	 * Unlike the other lookups, the matched command character is not consumed. It has already been
	 * read from the stream, and calling next would swallow the first byte that completeLoad reads.
	 */
	protected final PCLCommand findCommandHandler(
			PCLCommandPendingCharacter pendingChar) throws IOException {
		// do we have a potential command handler
		PCLCommandHandler[] handlers = ((PCLGroupHandler) this).getCommandHandlers();
		if (null != handlers) {
			for (int i = 0; i < handlers.length; i++) {
				char handlerChar = handlers[i].getCommand();
				if (0 == handlerChar)
					return (PCLCommand) handlers[i];
				else if (pendingChar.current() == handlerChar) {
					return (PCLCommand) handlers[i];
				}
			}
		}

		// there is no handler supporting this command
		throw new PCLUnsupportedCommandException(pendingChar.current());
	}

	protected final String loadValue(PCLCommandPendingCharacter pendingChar)
			throws IOException {
		// load value
		StringBuilder sValue = new StringBuilder();

		// the value ends at the first '&', '=' or upper case letter
		while ("&=ABCDEFGHIJKLMNOPQRSTUVWXYZ".indexOf(pendingChar.current()) < 0) {
			sValue.append(pendingChar.current());
			pendingChar.next();
		}

		// Null rather than an empty string when a terminator follows at once, so the command keeps
		// its default value, or getValue later falls back to updateValue.
		return (sValue.length() == 0) ? null : sValue.toString();
	}

	private String mValue = null;

	/**
	 * Returns value of command. If no value is set yet, it is updated on
	 * retrieval.
	 * 
	 * @return value of command
	 */
	protected String getValue() {
		// Subclasses can compute the value lazily in updateValue; if it stays null, null is
		// returned.
		if (null == mValue)
			updateValue();

		return mValue;
	}

	protected void updateValue() {

	}

	protected void setValue(String sValue) {
		mValue = sValue;
	}

	protected int getValueInt() {
		// Throws NumberFormatException when the value is null or not a plain integer.
		return Integer.parseInt(getValue());
	}

	protected void setValue(int iValue) {
		setValue(String.valueOf(iValue).intern());
	}

	public PCLCommand() {
	}

	public PCLCommand(PCLCommand other) {
		// Only the value is copied.
		mValue = other.mValue;
	}

	/**
	 * Hook for commands followed by data; the stream is positioned just after the command
	 * character. The returned object stands for the loaded sequence.
	 */
	protected PCLCommand completeLoad(InputStream stream) throws IOException {
		return this;
	}

	protected void completeSave(OutputStream out) throws IOException {

	}

	@Override
	protected LoadableObject[] doGetStreamFormat() {
		return null;
	}

	public String getCommandString() throws IOException {
		ByteArrayOutputStream stream = new ByteArrayOutputStream();

		save(stream);

		stream.flush();

		return stream.toString(StandardCharsets.US_ASCII);
	}
}
