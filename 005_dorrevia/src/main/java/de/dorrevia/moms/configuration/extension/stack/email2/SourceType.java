package de.dorrevia.moms.configuration.extension.stack.email2;

/**
 * Defines the source types of attachments.
 * 
 */
public enum SourceType {
    /**
     * Resource
     */
    RESOURCE,
    /** Document */
    DOCUMENT,
    /** the configured Output document parameter of the OMS */
    OMS,
    /** defined, when stack has only one document being processed these types of attachments are added.*/
    RUNTIME, 
}
