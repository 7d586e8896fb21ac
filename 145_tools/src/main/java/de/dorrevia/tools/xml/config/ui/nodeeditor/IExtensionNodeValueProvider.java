/*
 * A subtype of INodeValueProvider that adds no methods of its own.
 */
package de.dorrevia.tools.xml.config.ui.nodeeditor;

public interface IExtensionNodeValueProvider extends INodeValueProvider {
}
