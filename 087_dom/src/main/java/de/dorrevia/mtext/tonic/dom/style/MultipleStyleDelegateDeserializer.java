/*
 * Runs a fixed, ordered list of style deserializers on the same input and context, discards their
 * results, and passes close on to those delegates that support it.
 */
package de.dorrevia.mtext.tonic.dom.style;

import de.dorrevia.mtext.tonic.dom.ContentElement;
import de.dorrevia.mtext.tonic.serialize.AbstractDeserializer;
import de.dorrevia.mtext.tonic.serialize.Deserializer;
import de.dorrevia.mtext.tonic.serialize.DeserializerContext;
import de.dorrevia.mtext.tonic.serialize.Input;
import de.dorrevia.mtext.tonic.serialize.SerializationException;

import java.util.ArrayList;
import java.util.List;

public class MultipleStyleDelegateDeserializer<T extends AbstractStyle<? extends ContentElement>, B extends AbstractStyle.Builder<T, B, ?>> implements Deserializer<T>, AbstractDeserializer.CloseableDeserializer {

    private final List<Deserializer<T>> mDelegates = new ArrayList<>();


    /**
     * init runs during construction, so an init overridden in a subclass executes before that
     * subclass's own field initializers have run.
     */
    public MultipleStyleDelegateDeserializer() {
        init();
    }

    /**
     * Order matters: deserialize runs the element matcher first and the diff-type registration
     * second.
     */
    protected void init() {
        addDelegate(new StyleElementMatcherDeserializer<>());
        addDelegate(new InternalStylePropertiesDeserializer<>());
    }

    protected void addDelegate(Deserializer<T> delegate) {
        mDelegates.add(delegate);
    }

    @Override
    public T deserialize(Input input, DeserializerContext context) throws SerializationException {
        for(Deserializer<T> delegate :mDelegates) {
            delegate.deserialize(input, context);
        }
        // Returns null regardless of what the delegates return.
        return null;
    }

    @Override
    public void close() {
        for(Deserializer<T> delegate : mDelegates) {
            // Delegates that are not closeable are skipped.
            if(delegate instanceof AbstractDeserializer.CloseableDeserializer) {
                ((AbstractDeserializer.CloseableDeserializer)delegate).close();
            }
        }
    }
}
