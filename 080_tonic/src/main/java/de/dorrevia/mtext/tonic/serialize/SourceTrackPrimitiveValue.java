package de.dorrevia.mtext.tonic.serialize;

/**
 * Marker interface for values that are treated like primitives when matching source track children,
 * i.e. they are not compared by identity.
 */
public interface SourceTrackPrimitiveValue
{}
