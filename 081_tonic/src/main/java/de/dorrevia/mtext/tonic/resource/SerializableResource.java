package de.dorrevia.mtext.tonic.resource;

import java.io.Serializable;

/**
 * The resources in a loaded tree which are instances of this type can be serialized by Java Serialization. */

public interface SerializableResource extends Serializable
{

}
