package de.dorrevia.mtext.editor.ui;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Base implementation of an {@link IRecorder}.
 */
abstract class AbstractRecorder implements IRecorder {

    private static final String UNKNOWN_CONTENT_TYPE = "Unknown content type."; //$NON-NLS-1$

    /**
     * This base class of all records provides a copying function for parameter values.
     */
    abstract static class Record implements Serializable {

        /**
         * Executes the operation of the specialized record.
         *
         * @param editor The editor window, where the action should be executed.
         */
        abstract void execute(Editor editor);

        /**
         * Clones the given parameter value. Many classes implement a <code>clone()</code> method. As this base class
         * does not implement {@link Cloneable} and does not have a <code>clone</code> method, it is not possible to
         * call the clone method without reflection. As some parameters are supplied via one of the generic classes of
         * the <code>editor.common</code> package, the corresponding classes do not know the implementation classes and
         * therefore are not able to provide a correctly typed clone method. So a general <code>clone</code> method is
         * needed.
         * <p>
         * If the <code>clone</code> method could not be executed, the parameter itself is returned.
         *
         * @param parameter The parameter to clone.
         * @return The cloned value.
         */
        Object cloneParameter(Object parameter) {
            try {
                Method clone = parameter == null ? null : parameter.getClass().getMethod("clone"); //$NON-NLS-1$
                if (clone != null) {
                    parameter = clone.invoke(parameter);
                }
            } catch (SecurityException | NoSuchMethodException | IllegalArgumentException | IllegalAccessException | InvocationTargetException e) {
                // ignore
            }

            return parameter;
        }
    }

    private RecorderData mRecords = new RecorderData();
    private boolean mPlaying;
    private boolean mRecording;
    private int mInsideMethod;

    /**
     * Adds the given record at the end of the entry list.
     *
     * @param record The new record.
     */
    void add(Record record) {
        if (mInsideMethod == 1) {
            mRecords.add(record);
        }
    }

    @Override
    public void finishRecording() {
        mRecording = false;
        mInsideMethod = 0;
    }

    @Override
    public boolean isPlaying() {
        return mPlaying;
    }

    @Override
    public boolean isRecording() {
        return mRecording;
    }

    void enterMethod() {
        mInsideMethod++;
    }

    @Override
    public void leaveMethod() {
        mInsideMethod--;
    }

    @Override
    public void replay(Editor editor) {
        mPlaying = true;
        try {
            int count = mRecords.size();
            for (int i = 0; i < count; i++) {
                Record record = mRecords.get(i);
                System.out.println("=================> " + record.toString()); //$NON-NLS-1$
                record.execute(editor);
            }
        } finally {
            mPlaying = false;
        }
    }

    @Override
    public void startRecording() {
        mRecording = true;
        mRecords.clear();
    }

    @Override
    @SuppressFBWarnings("SECOBDES")
    public void readFrom(int contentType, InputStream data) throws IOException {
        switch (contentType) {
        case 1: // java serialization format
            ObjectInputStream in = new ObjectInputStream(data);
            try {
                mRecords = (RecorderData) in.readObject();
                data.close();
            } catch (ClassNotFoundException e) {
                throw new IOException(e.getMessage(), e);
            }
            break;

        default:
            throw new IOException(UNKNOWN_CONTENT_TYPE);
        }
    }

    @Override
    public void writeTo(int contentType, OutputStream data) throws IOException {
        switch (contentType) {
        case 1: // java serialization format
            ObjectOutputStream out = new ObjectOutputStream(data);
            out.writeObject(mRecords);
            out.flush();
            data.close();
            break;

        default:
            throw new IOException(UNKNOWN_CONTENT_TYPE);
        }
    }

    @Override
    public boolean isDataReady() {
        if (mRecords.size() > 0) {
            return true;
        }
        return false;
    }

}
