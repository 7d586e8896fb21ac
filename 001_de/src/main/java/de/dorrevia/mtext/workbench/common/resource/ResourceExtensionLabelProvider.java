package de.dorrevia.mtext.workbench.common.resource;

/**
 * Specific label provider for extension contributing resources
 * 
 *
 */
public class ResourceExtensionLabelProvider extends org.eclipse.ui.internal.navigator.resources.workbench.ResourceExtensionLabelProvider
{
}
