package de.dorrevia.mtext.client.impl.server;

/**
 * Used to express the "name" of a printer. This class has no functionality
 * of its own; it only carries semantic value.
 */
public class PrinterName {
}
