/*
 * Lists four label token kinds as plain enum constants.
 */
package de.dorrevia.tools.xml.text;

public enum LabelTextTokenType { STRING, XPATH, RES, XPATHRES }
