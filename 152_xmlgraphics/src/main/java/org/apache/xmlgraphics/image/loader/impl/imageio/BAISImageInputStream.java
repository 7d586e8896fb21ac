/*
 * Adapts an in-memory ByteArrayInputStream to the ImageIO ImageInputStream contract, advancing
 * streamPos and clearing bitOffset on every read. The length is fixed when the stream is built,
 * and a seek rewinds to the mark and skips forward, so any earlier position can be read again.
 */
package org.apache.xmlgraphics.image.loader.impl.imageio;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.imageio.stream.ImageInputStreamImpl;

/**
 * ImageInputStream that reads from a ByteArrayInputStream held in memory.
 * The stream is marked at its start so that it can be sought freely.
 */
public class BAISImageInputStream extends ImageInputStreamImpl {

    private ByteArrayInputStream mContent;
    private final long mLength;


    public BAISImageInputStream(ByteArrayInputStream content) {
        mContent = content;
        // Counts only the bytes still unread when the stream is wrapped; bytes consumed before
        // that lie outside this stream and its length.
        mLength = content.available();
        mContent.mark(0);
    }


    public int read() throws IOException {
        bitOffset = 0;
        int result = mContent.read();
        if (result != -1) {
            this.streamPos++;
        }
        return result;
    }

    public int read(byte[] b, int off, int len) throws IOException {
        int result = mContent.read(b, off, len);
        bitOffset = 0;
        if (result > -1) {
            this.streamPos += result;
        }
        return result;
    }


    @Override
    public long length() {
        return mLength;
    }

    @Override
    public boolean isCached() {
        return true;
    }

    @Override
    public boolean isCachedMemory() {
        return true;
    }

    @Override
    public void close() throws IOException {
        super.close();
        mContent = null;
    }

    @Override
    public void seek(long pos) throws IOException {
        super.seek(pos);
        // super.seek checks pos and sets streamPos; the content then rewinds to the mark and skips
        // pos bytes, so seek(10) lands on the eleventh byte after the mark.
        mContent.reset();
        mContent.skip(pos);
    }

}
