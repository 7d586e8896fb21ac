package de.dorrevia.mtext.clientserver;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Buffers Inputstreams together with a handler method, that fills the stream data.
 * The handler is implemented in the subclass(es).
 */
public abstract class SplitBufferInputStream extends InputStream {

    protected ByteArrayInputStream mSource = null ;

    public SplitBufferInputStream() {
        mSource = null ;
    }

    public SplitBufferInputStream(ByteArrayInputStream src) {
        rebuffer(src) ;
    }

    public SplitBufferInputStream(byte[] src) {
        rebuffer(src) ;
    }

	  // this method is called if the buffer needs to be refilled
	  public abstract boolean feedRequest() ;

    @Override
	public int read() throws IOException {
        // At the end of the current buffer, asks the subclass for data once and retries. The feed
        // result is ignored, so -1 is returned if no new buffer was set.
        int result = readInternal() ;
		if (result == -1) {
			feedRequest() ;
			result = readInternal() ;
		}
        return result ;
    } // read

	  @Override
	public int read(byte[] b, int off, int len) throws IOException {

		int total = 0 ;

		// Copies until len bytes are in, refilling between buffers. A short count comes back only
		// when feedRequest returns false, and -1 only if nothing was read.
		while (total < len) {
		    int result = readInternal(b, off + total, len - total) ;
			// If feedRequest returns true but sets no usable buffer, the loop asks it again.
			if (result == -1) {
				if (feedRequest() == false) {
					if (total > 0)
						return total ;
					else
						return -1 ;
				}
			} else
				total += result;
        } // while more to do

		if (total < len)
			return total ;
		else
			return total ;
    } // read

	  private int readInternal() throws IOException {
        if (mSource == null)
            return -1 ;
        else
            return mSource.read() ;
    } // readInternal

	  private int readInternal(byte[] b, int off, int len) throws IOException {
        if (mSource == null)
            return -1 ;
        else
            return mSource.read(b, off, len) ;
    } // readInternal

    public void rebuffer(ByteArrayInputStream src) {
        mSource = src ;
    } // rebuffer

    public boolean rebuffer(byte[] src) {
        // reset stream buffer for next segment
        if (src == null || src.length == 0) {
            mSource = null ;
            return false ;
        }
        mSource = new ByteArrayInputStream(src) ;
        return true ;
    } // rebuffer

} // class SplitBufferInputStream
