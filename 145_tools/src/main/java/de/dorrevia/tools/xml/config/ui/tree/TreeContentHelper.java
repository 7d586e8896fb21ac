package de.dorrevia.tools.xml.config.ui.tree;

/**
 * Reads and sets the values of the configuration tree's nodes (an element's text, an attribute's
 * value) as WST's XML tree editor does, whose helper this is.
 */
@SuppressWarnings("restriction")
public class TreeContentHelper extends org.eclipse.wst.xml.ui.internal.tabletree.TreeContentHelper {
}
