/*
 * Builds IOException messages for PCL data errors and appends the file position when one is known.
 * Only the channel of a FileInputStream or FileOutputStream supplies a position; any other stream,
 * or any exception while reading it, gives -1, which the main constructor treats as no position.
 */
package de.dorrevia.mtext.fop.pcl;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Exception during input or output of PCL data.
 *
 */
public class PCLIOException extends IOException {

	private static final long serialVersionUID = -5911376802300944105L;

	public PCLIOException (String message, long pos) {
        // A negative position leaves the message unchanged; for example, message "bad data" with
        // pos 42 becomes "bad data (file position: 42)".
        super(pos >= 0 ? (message + " (file position: " + pos + ")") : message);
    }

    public PCLIOException (String message, InputStream in) throws IOException {
        this(message, getStreamPosition(in));
    }

    public PCLIOException (String message, OutputStream out) throws IOException {
    	this(message, getStreamPosition(out));
    }
    
    private static final long getStreamPosition (Object stream) {
    	
    	try {
        	if (stream instanceof FileInputStream) {
        		return ((FileInputStream) stream).getChannel().position();
        	}
        	else if (stream instanceof FileOutputStream) {
        		return ((FileOutputStream) stream).getChannel().position();
        	}
    	}
    	catch (Exception e) {
    		// disregard
    	}
    	return -1;
    }
    
    public PCLIOException (String message) {
        this(message, -1);
    }
}
