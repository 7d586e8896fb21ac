/*
 * Declares nothing but its serialVersionUID, so it only adds a distinct subtype of
 * UserExtensionConfiguration.
 */
package de.dorrevia.moms.configuration.extension.userextension;

/**
 * Konfigurationsbeschreibung für einen Splitter.
 */
public class UserSplitterExtensionConfiguration extends UserExtensionConfiguration
{
	private static final long serialVersionUID = 1L;
}
