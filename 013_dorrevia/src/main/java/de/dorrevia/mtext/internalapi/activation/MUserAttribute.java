package de.dorrevia.mtext.internalapi.activation;

/**
 * 
 * Provides the basic interface for mText user attributes. User attributes add
 * functional data to any user objects (users, departments, etc.). There are
 * simple, list,range or blob attributes. Each attribute is based on a
 * {@link de.dorrevia.mtext.internalapi.activation.MUserAttributeDefinition}.
 * 
 */
public class MUserAttribute
{
}
