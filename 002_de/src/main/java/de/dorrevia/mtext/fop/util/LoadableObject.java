package de.dorrevia.mtext.fop.util;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Array;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

/**
 * This is an abstract binary input stream data loadable and writable object.
 */
public abstract class LoadableObject<InputStreamType extends InputStream,OutputStreamType extends OutputStream>
{
    /**
     * @return The loaded object (can be of different type than this object itself to allow further specialization)
     */
    public final LoadableObject load(InputStreamType in) throws IOException
    {
        // Order matters: onLoad runs on the returned object, which may differ from this, and the
        // type check comes last.
        checkStream(in);

        final LoadableObject loaded = doLoad(in);
        checkNull(loaded, "doLoad");

        loaded.onLoad(in);

        return checkLoadedType(loaded);
    }


    /**
     * Checks if the loaded object is of the expected type. Can be overwritten to allow further
     * specialization. This should therefore return the object even if it's of other type.
     *
     * @return Loaded object (even if it's of other type)
     */
    protected LoadableObject checkLoadedType(LoadableObject loaded) throws IOException
    {
        // The loaded object must be this class or a subclass of it.
        if (!getClass().isAssignableFrom(loaded.getClass()))
        {
            throw new IOException("Expected '" + getClass().getSimpleName() + "', but found '" + loaded.getClass().getSimpleName() + "' instead!");
        }

        return loaded;
    }


    public final LoadableObject save(OutputStreamType out) throws IOException
    {
        checkStream(out);

        // onSave runs only after doSave wrote the whole format.
        doSave(out);
        onSave(out);

        return this;
    }


    protected final void checkNull(Object object, String method)
    {
        if (null != object)
        {
            return;
        }

        throw new RuntimeException("Internal error - the method '" + getClass().getSimpleName() + "." + method + "()' returned null, which is not allowed!");
    }


    protected final InputStream checkStream(InputStreamType in)
    {
        if (null == in)
        {
            throw new RuntimeException("Stream reader set to null!");
        }

        return in;
    }


    protected final OutputStream checkStream(OutputStreamType out)
    {
        if (null == out)
        {
            throw new RuntimeException("Stream writer set to null!");
        }

        return out;
    }


    /**
     * The size is computed once; invalidateSize must be called when it can change.
     */
    private Integer mSize = null;


    public int getSize()
    {
        if (null == mSize)
        {
            mSize = doGetSize();
        }

        return mSize;
    }


    protected void invalidateSize()
    {
        mSize = null;
    }


    /**
     * Loads all entries of the stream format.
     *
     * @param in Input stream to read from
     */
    protected LoadableObject doLoad(InputStreamType in) throws IOException
    {
        return doLoad(in, 0);
    }


    /**
     * Called after the object has been loaded from the stream.
     *
     * @param in Input stream read from
     */
    protected void onLoad(InputStreamType in) throws IOException
    {
    }


    /**
     * Called after the object has been saved to the stream.
     *
     * @param out Output stream written to
     */
    protected void onSave(OutputStreamType out) throws IOException
    {
    }


    /**
     * Entries before offset are not read, e.g. offset 2 with five entries loads entries 2 to 4.
     */
    protected LoadableObject doLoad(InputStreamType in, int offset) throws IOException
    {
        if (offset < 0)
        {
            throw new IndexOutOfBoundsException("The array offset cannot be < 0");
        }

        final LoadableObject[] streamFormat = getStreamFormat();
        for (int idxFormat = offset; idxFormat < streamFormat.length; ++idxFormat)
        {
            // The object returned by load is ignored, so each entry must load into itself.
            streamFormat[idxFormat].load(in);
        }

        return this;
    }


    protected void doSave(OutputStreamType out) throws IOException
    {
        for (LoadableObject entry : getStreamFormat())
        {
            entry.save(out);
        }
    }


    protected int doGetSize()
    {
        final LoadableObject[] streamFormat = getStreamFormat();
        int size = 0;
        for (int i = 0; i < streamFormat.length; ++i)
        {
            // Each entry caches its own size, so the sum reflects sizes at first call.
            size += streamFormat[i].getSize();
        }

        return size;
    }


    private LoadableObject[] mStreamFormat = null;


    /**
     * The format array is built once; the same entry instances are loaded and saved each time.
     */
    protected final LoadableObject[] getStreamFormat()
    {
        if (null == mStreamFormat)
        {
            mStreamFormat = doGetStreamFormat();
            // A null format means no entries.
            if (null == mStreamFormat)
            {
                mStreamFormat = new LoadableObject[0];
            }

            checkNull(mStreamFormat, "doGetStreamFormat");
        }

        return mStreamFormat;
    }


    /**
     * This method is only called once on first use of the stream format for performance reasons.
     *
     * @return Format of the members of the object being loaded or saved
     */
    protected LoadableObject[] doGetStreamFormat()
    {
        return null;
    }


    //-----------------------------------------------------------------------------------------------------------------
    /**
     * Base class for any stream loadable value having a size.
     */
    protected static class StreamValue<InputStreamType extends InputStream,OutputStreamType extends OutputStream> extends LoadableObject<InputStreamType,OutputStreamType>
    {
        /**
         * Its length fixes how many bytes are loaded and saved.
         */
        private byte[] mData;

        public final byte[] getData()
        {
            return mData;
        }


        public final StreamValue setData(byte[] data)
        {
            // null becomes an empty array, so the size is never taken of null.
            if (null == data)
            {
                mData = new byte[0];
            }
            else
            {
                mData = data;
            }
            invalidateSize();

            return this;
        }


        @Override
        protected final int doGetSize()
        {
            return mData.length;
        }


        public StreamValue()
        {
            this(0);
        }


        public StreamValue(int size)
        {
            this(new byte[size]);
        }


        public StreamValue(byte[] data)
        {
            setData(data);
        }


        @Override
        protected LoadableObject doLoad(InputStreamType in) throws IOException
        {
            // One read call must fill the array; a shorter read throws EOFException, while an
            // empty array needs nothing.
            invalidateSize();
            if (in.read(mData) < mData.length)
            {
                throw new EOFException();
            }

            return this;
        }


        @Override
        protected void doSave(OutputStreamType out) throws IOException
        {
            out.write(mData);
        }


        /**
         * null means no sub-entries, so loading and size come from the raw bytes alone.
         */
        @Override
        protected LoadableObject[] doGetStreamFormat()
        {
            return null;
        }
    }


    /**
     * String value being loaded with a specific size and optional default UTF-8 string conversion.
     */
    protected static class StringStreamValue<InputStreamType extends InputStream,OutputStreamType extends OutputStream> extends StreamValue<InputStreamType,OutputStreamType>
    {
        public StringStreamValue(int size)
        {
            super(size);
        }

        public StringStreamValue(byte[] data)
        {
            super(data);
        }

        public StringStreamValue(String data)
        {
            super(data.getBytes(StandardCharsets.UTF_8));
        }

        private String mValue = null;

        /**
         * The cached string depends on the bytes, so it is dropped together with the size.
         */
        @Override
        protected void invalidateSize()
        {
            super.invalidateSize();
            mValue = null;
        }

        /**
         * Decoded once as UTF-8 and cached.
         */
        public String getValue()
        {
            if (null == mValue)
            {
                mValue = new String(getData(), StandardCharsets.UTF_8);
            }

            return mValue;
        }


        /**
         * Decoded anew each call, not cached.
         */
        public String getValue(String encoding) throws UnsupportedEncodingException
        {
            return new String(getData(), encoding);
        }


        public StringStreamValue setValue(String value)
        {
            setData(value.getBytes(StandardCharsets.UTF_8));
            mValue = value;

            return this;
        }


        public StringStreamValue setValue(String value, String encoding) throws UnsupportedEncodingException
        {
            // The cache keeps the given string, so getValue() returns it instead of decoding these
            // bytes as UTF-8.
            setData(value.getBytes(encoding));
            mValue = value;

            return this;
        }
    }


    /**
     * Abstract base class - needs to be extended by a final class providing loading and saving capabilities
     * depending on the stream type.
     */
    protected static abstract class IntStreamValue<InputStreamType extends InputStream,OutputStreamType extends OutputStream> extends StreamValue<InputStreamType,OutputStreamType>
    {
        /**
         * Held apart from the byte array; conversion between both is left to doLoad and doSave.
         */
        private int mValue;

        protected IntStreamValue(int size)
        {
            super(size);
        }

        public IntStreamValue setValue(int value)
        {
            mValue = value;

            return this;
        }

        public int getValue()
        {
            return mValue;
        }

        @Override
        abstract protected LoadableObject doLoad(InputStreamType in) throws IOException;

        @Override
        abstract protected void doSave(OutputStreamType out) throws IOException;
    }


    /**
     * Abstract base class - needs to be extended by a final class providing loading and saving capabilities
     * depending on the stream type.
     */
    protected static abstract class LongStreamValue<InputStreamType extends InputStream,OutputStreamType extends OutputStream> extends StreamValue<InputStreamType,OutputStreamType>
    {
        private long mValue;

        protected LongStreamValue(int size)
        {
            super(size);
        }

        public LongStreamValue setValue(long value)
        {
            mValue = value;

            return this;
        }

        public long getValue()
        {
            return mValue;
        }

        @Override
        abstract protected LoadableObject doLoad(InputStreamType in) throws IOException;

        @Override
        abstract protected void doSave(OutputStreamType out) throws IOException;
    }


    /**
     * A null side returns the other array itself; otherwise a new array of the first's component
     * type, e.g. lengths 3 and 2 give 5.
     */
    protected final <ObjectType extends LoadableObject> ObjectType[] joinObjectArrays(ObjectType[] first, ObjectType[] second)
    {
        if (null == second)
        {
            return first;
        }
        else if (null == first)
        {
            return second;
        }

        final ObjectType[] format = (ObjectType[]) Array.newInstance(first.getClass().getComponentType(), first.length + second.length);
        System.arraycopy(first, 0, format, 0, first.length);
        System.arraycopy(second, 0, format, first.length, second.length);

        return format;
    }


    /**
     * An object inherit from this class to keep the actual raw value, while also allowing a human readable expression
     * of specified values.
     *
     * This allows simple parsing in case a non-standard value occurs, which is not (yet) known.
     */
    protected static abstract class SymbolicValueBase
    {
        private final int mRawValue;

        public static Object translate(int value, HashMap valueList)
        {
            return valueList.get(value);
        }

        /**
         * Registers itself under its raw value; a duplicate throws, a null map skips registration.
         */
        protected SymbolicValueBase(int value, HashMap regMap)
        {
            mRawValue = value;

            if (null != regMap)
            {
                // Boxed to Integer so it matches the key translate looks up for an int.
                final Integer iKey = value;
                if (regMap.containsKey(iKey))
                {
                    throw new RuntimeException("Internal error - the map of values already contains the value of '" + value + "'!");
                }

                regMap.put(iKey, this);
            }
        }

        public final int getRawValue()
        {
            return mRawValue;
        }
    }
}
