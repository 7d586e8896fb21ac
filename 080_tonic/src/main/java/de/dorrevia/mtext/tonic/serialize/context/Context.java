package de.dorrevia.mtext.tonic.serialize.context;

/**
 * Base class for all context.<br/>
 * See ContextSerializer for the handling of context.<br/>
 * See ToXmlWriter and FromXmlReader for creating a Serialize-Object related
 * context which can be used in Serialize.toXml and Serialize.fromXml.
 */
public interface Context {

}
