package de.dorrevia.mtext.tonic.data;

import de.dorrevia.mtext.tonic.serialize.SerializationException;

import java.util.NoSuchElementException;

/**
 * The <code>DataSource</code> is a <i>pull</i> data input designed similar to
 * {@link java.util.Iterator}s. It is based on events: {@link #next()} gains the
 * next event and the other listed methods can be used to retrieve additional
 * event data.
 * <p>
 * Each event comes with a name (see {@link #getName()}) and a value
 * (see {@link #getValue()}).
 */
public interface DataSource
{
    /**
     * The only event kinds next() returns. The name and value getters describe the event most
     * recently returned by next().
     */
    public enum Event
    {
        /**
         * Start of an event pair; read getName and getValue after this.
         */
        START,
        /**
         * End of an event pair; getName and getValue again refer to this current event.
         */
        END,
    }

    /**
     * Jumps to the next event in the current <code>DataSource</code>. In the case the
     * next event cannot be found a {@link java.util.NoSuchElementException} will be thrown.
     * @return the type of the event ({@link Event} START or END)
     * @throws NoSuchElementException If the next event cannot be found
     * @throws SerializationException If an internal exception occured
     */
    Event next() throws NoSuchElementException, SerializationException;

    /**
     * @return <code>true</code> if there is another event in the current <code>DataSource</code>, <code>false</code> otherwise
     * @throws SerializationException If an internal exception occured
     */
    boolean hasNext() throws SerializationException;

    /**
     * @return the name of the current event
     */
    String getName();

    /**
     * @return the value of the current event
     */
    String getValue();

    /**
     * @return a description of the current event's value (for localization)
     */
    Localizable getValueDescription();

    /**
     * Resets the internal state so that the data source starts from the beginning
     */
    void reset();
}
