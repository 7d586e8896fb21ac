package de.dorrevia.mtext.api;

/**
 * Interface for a document template stored in the resource
 */
public interface DocumentTemplate extends CommonTemplate
{
}
