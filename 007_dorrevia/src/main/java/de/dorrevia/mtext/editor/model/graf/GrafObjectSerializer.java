package de.dorrevia.mtext.editor.model.graf;

/**
 * Defines an interface to serialize an graf object. This interface is implemented
 * by specific classes as {@link TextObjectSerializer}, {@link SymbolSerializer}.
 * The serializers are instantiated by the {@link MGrafSerializer}.
 */
public interface GrafObjectSerializer {
    /**
     * Serialize the given graf object into textual MTeg-parseable data.
     * @param mgrafSerializer the {@link MGrafSerializer} performing the serialization
     * @param element the element to serialize
     * @throws MGrafSerializationFailedException in case the serialization was not possible
     */
    public void serialize(MGrafSerializer mgrafSerializer, GrafObject element)
            throws MGrafSerializationFailedException;
}
