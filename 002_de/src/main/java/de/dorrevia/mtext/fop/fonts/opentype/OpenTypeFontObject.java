/*
 * Base for font structures that are loaded from and saved to TTF streams, together with the
 * primitive value types those structures are built from. When a load length is set and covers more
 * bytes than the structure's own size, onLoad keeps the surplus as raw bytes. onSave writes those
 * bytes back, so unknown trailing data survives a round trip. Each nested value class fixes a byte
 * size and pairs one reader method with the matching writer method.
 */
package de.dorrevia.mtext.fop.fonts.opentype;

import de.dorrevia.mtext.fop.util.LoadableObject;

import java.io.IOException;

abstract public class OpenTypeFontObject extends LoadableObject<TTFFileReader, TTFFileWriter> {
    
    private long mLoadLength = 0;
    private TTFStringValue mExtraData = null;
    
    protected void onLoad(TTFFileReader in) throws IOException {
        super.onLoad(in);
        
        // For example, a load length of 20 on a structure of size 16 reads the remaining 4 bytes
        // raw. The default length 0 gives a negative difference and no extra data.
        int extraSize = (int) (mLoadLength - getSize());
        if (extraSize > 0) {
            mExtraData = new TTFStringValue(extraSize);
            mExtraData.load(in);
        } else {
            mExtraData = null;
        }
    }
    
    protected void onSave(TTFFileWriter out) throws IOException {
        super.onSave(out);
        
        if (null != mExtraData)
            mExtraData.save(out);
    }
    
    /**
     * Must be set before loading so that onLoad knows how many bytes belong to the object; returns
     * this for chaining.
     */
    public OpenTypeFontObject setLoadLength(long loadLength) {
        mLoadLength = loadLength;
        return this;
    }
    
    protected long getLoadLength() {
        return mLoadLength;
    }
    
    final public int getSize() {
        // Includes the surplus bytes kept by onLoad, so a parent that sums sizes accounts for
        // them.
        int size = super.getSize();
        if (null != mExtraData)
            size += mExtraData.getSize();
        return size;
    }
    
    /**
     * A string stream value (can be set to load any number of bytes from a stream).
     *
     */
    static protected class TTFStringValue extends StringStreamValue<TTFFileReader, TTFFileWriter> {
        public TTFStringValue(int size) {
            super(size);
        }
        
        public TTFStringValue(byte[] data) {
            super(data);
        }
        
        public TTFStringValue(String data) {
            super(data);
        }
    }
    
    /**
     * An integer stream value of a given byte size.
     *
     */
    static protected abstract class TTFIntStreamValue extends IntStreamValue<TTFFileReader, TTFFileWriter> {
        protected TTFIntStreamValue(int size) {
            super(size);
        }
    }

    static protected abstract class TTFLongStreamValue extends LongStreamValue<TTFFileReader, TTFFileWriter> {
        protected TTFLongStreamValue(int size) {
            super(size);
        }
    }

    /**
     * Four bytes, but built on the long-based value, so an unsigned 32-bit reading above the int
     * maximum still fits.
     */
    static protected class TTFULongValue extends TTFLongStreamValue {
        public TTFULongValue() {
            super(4);
        }

        public TTFULongValue(int value) {
            this();
            setValue(value);
        }

        @Override
        protected LoadableObject doLoad(TTFFileReader in) throws IOException {
            setValue(in.readTTFULong());
            return this;
        }

        @Override
        protected void doSave(TTFFileWriter out) throws IOException {
            out.writeTTFULong(getValue());
        }        
    }
    
    /**
     * Signed 32-bit counterpart, kept in the int-based value.
     */
    static protected class TTFLongValue extends TTFIntStreamValue {
        protected TTFLongValue() {
            super(4);
        }

        public TTFLongValue(int value) {
            this();
            setValue(value);
        }
        
        public LoadableObject doLoad(TTFFileReader in) throws IOException {
            setValue(in.readTTFLong());
            return this;
        }
        
        public void doSave(TTFFileWriter out) throws IOException {
            out.writeTTFLong(getValue());
        }
    }
    
    static protected class TTFShortValue extends TTFIntStreamValue {
        protected TTFShortValue() {
            super(2);
        }
        
        public TTFShortValue(int value) {
            this();
            setValue(value);
        }
        
        protected LoadableObject doLoad(TTFFileReader in) throws IOException {
            setValue(in.readTTFShort());
            return this;
        }
        
        protected void doSave(TTFFileWriter out) throws IOException {
            out.writeTTFShort(getValue());
        }
    }
    
    /**
     * Reuses the 2-byte size of the signed short and only swaps the reader and writer for their
     * unsigned forms.
     */
    static protected class TTFUShortValue extends TTFShortValue {
        public TTFUShortValue() {
        }
        
        public TTFUShortValue(int value) {
            super(value);
        }
        
        protected LoadableObject doLoad(TTFFileReader in) throws IOException {
            setValue(in.readTTFUShort());
            return this;
        }
        
        protected void doSave(TTFFileWriter out) throws IOException {
            out.writeTTFUShort(getValue());
        }
    }
    
    /**
     * One-byte signed value; TTFByteValue below is its unsigned form, built the same way.
     */
    static protected class TTFCharValue extends TTFIntStreamValue {
        protected TTFCharValue() {
            super(1);
        }
        
        public TTFCharValue(int value) {
            this();
            setValue(value);
        }
        
        protected LoadableObject doLoad(TTFFileReader in) throws IOException {
            setValue(in.readTTFByte());
            return this;
        }
        
        protected void doSave(TTFFileWriter out) throws IOException {
            out.writeTTFByte(getValue());
        }
    }
    
    static protected class TTFByteValue extends TTFCharValue {
        public TTFByteValue() {
        }
        
        public TTFByteValue(int value) {
            super(value);
        }
        
        protected LoadableObject doLoad(TTFFileReader in) throws IOException {
            setValue(in.readTTFUByte());
            return this;
        }
        
        protected void doSave(TTFFileWriter out) throws IOException {
            out.writeTTFUByte(getValue());
        }
    }
    
    /**
     * Eight bytes, read and written as a whole through the date-time methods of the reader and
     * writer.
     */
    static protected class TTFLongDateTimeValue extends TTFLongStreamValue {
        public TTFLongDateTimeValue() {
            super(8);
        }

        public TTFLongDateTimeValue(int value) {
            this();
            setValue(value);
        }
        
        public LoadableObject doLoad(TTFFileReader in) throws IOException {
            setValue(in.readTTFLongDateTime());
            return this;
        }
        
        public void doSave(TTFFileWriter out) throws IOException {
            out.writeTTFLongDateTime(getValue());
        }
    }
    
    /**
     * Adds no behavior: it is stored exactly like a signed short, and the type only marks the
     * value as a measure in font units.
     */
    static protected class TTFFWordValue extends TTFShortValue {
        public TTFFWordValue() {
        }

        public TTFFWordValue(int value) {
            super(value);
        }
    }
    
    /**
     * Same for the unsigned short: stored exactly as TTFUShortValue.
     */
    static protected class TTFUFWordValue extends TTFUShortValue {
        public TTFUFWordValue() {
        }
        
        public TTFUFWordValue(int value) {
            super(value);
        }
    }
    
}
