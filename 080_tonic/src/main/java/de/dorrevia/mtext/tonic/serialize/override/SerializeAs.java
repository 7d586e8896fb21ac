package de.dorrevia.mtext.tonic.serialize.override;

/**
 * Ancestor for all serialization property definitions.
 */
public abstract class SerializeAs {

}
