package de.dorrevia.tools.xml.config.moms.model;

/**
 * The kinds of moms configuration elements that refer to extension packs.
 */
public enum ConfigElementType {
	STACK,
	EXTENSION_PACK
}
