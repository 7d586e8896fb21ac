package de.dorrevia.mtext.tonic.dom.style.proptypes;

import de.dorrevia.mtext.tonic.serialize.SourceTrackPrimitiveValue;

/**
 * Marker interface attributes of font-related properties
 */
public interface FontAttribute extends SourceTrackPrimitiveValue {

}
