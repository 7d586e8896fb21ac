package de.dorrevia.mtext.tonic.format.line.alignment;

import de.dorrevia.mtext.tonic.format.TonicFormatter;
import de.dorrevia.mtext.tonic.format.command.line.CommandList;

/**
 * One implementation exists per paragraph alignment, chosen by AlignmentFormatterRegister.
 */
public interface AlignmentFormatter {

	/**
	 * Formats alignment for one specific line's commands
	 * @param formatter Containing formatter
	 * @param commands Line command collection
	 * @param isLineEnd True, if no further command will be added to this line for this text formatting run
	 */
	void formatAlignment(TonicFormatter formatter, CommandList.LineCommandCollection commands, boolean isLineEnd);
}
