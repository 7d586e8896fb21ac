package de.dorrevia.mtext.format.dataprovider;

/**
 * Marker interface that identifies data providers that are transient and must be re-evaluated during the evaluation of the fields
 * in a document.<br>
 * Script based data providers for example are transient and should not be cached, because each evaluation of the document might
 * require a new evaluation to get correct values.
 */
public interface TransientDataProvider
{

}
