package de.dorrevia.mtext.fop.pcl.command.hpgl;

import de.dorrevia.fop.render.UnsupportedValueException;

import org.apache.fop.util.DoubleFormatUtil;

public class HPGLCommand {

	protected String commandString;

	// unique command id
	protected int commandId = 0;

	/**
	 * Returns the HPGL command as a String
	 * @return a String representation of this command
	 */
	public String getCommandAsString() {
		return (commandString);
	}

	public int getId() throws UnsupportedValueException {

		// 0 marks "not yet computed"; the id is cached after the first call.
		if (this.commandId == 0) {

			if ((commandString == null) || (commandString.length() < 2)) {
				throw new UnsupportedValueException("HPGL commandString must have at least two characters");
			}
			// Only the first two characters count, so commands with the same mnemonic share an id;
			// e.g. "PA" gives (80 << 16) | 65 = 5242945.
			int id = (commandString.charAt(0) << 16) | commandString.charAt(1);
			this.commandId = id;

		}
		return this.commandId;

	}

	public final String formatDouble(double value) {
		return (DoubleFormatUtil.format(value, 2));
	}

	/**
	 * Equality and hash follow the rendered command string, so state left out of
	 * getCommandAsString does not affect them.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		String command = getCommandAsString();
		result = prime * result + ((command == null) ? 0 : command.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Exact class match: instances of different subclasses are never equal, even with
		// identical strings.
		if (getClass() != obj.getClass())
			return false;
		String command = getCommandAsString();
		String commandOther = ((HPGLCommand) obj).getCommandAsString();
		if (command == null) {
			if (commandOther != null)
				return false;
		} else if (!command.equals(commandOther))
			return false;
		return true;
	}
}
