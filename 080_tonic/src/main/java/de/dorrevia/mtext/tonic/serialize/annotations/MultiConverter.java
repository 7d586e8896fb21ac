/*
 * Annotation whose only element names a serialize MultiConverter implementation class.
 */
package de.dorrevia.mtext.tonic.serialize.annotations;

public @interface MultiConverter {

    /**
     * No default, so each use must name a class.
     */
    Class<? extends de.dorrevia.mtext.tonic.serialize.MultiConverter> value();

}
