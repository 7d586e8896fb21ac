/*
 * Reports an unsupported PCL command character, with the file position appended to the message
 * only when pos is zero or more.
 */
package de.dorrevia.mtext.fop.pcl;

/**
 * Exception for unsupported PCL commands.
 *
 */
public class PCLUnsupportedCommandException extends PCLIOException {

	private static final long serialVersionUID = -550145488185138823L;

	public PCLUnsupportedCommandException (char command, int pos) {
        super("Unsupported PCL command: '" + command + "'", pos);
    }

    public PCLUnsupportedCommandException (char command) {
        this(command, -1);
    }
}
