package de.dorrevia.mtext.internalapi.activation;

/**
 * Provides the interface for a role. Every mTextuser object may have varying roles.
 * These roles can be dedicated to a department. A role can be a sub role of
 * another role (as parent). A toplevel role is a root role.
 */
public interface MUserRole extends MUserDictionaryOrganized
{

}
