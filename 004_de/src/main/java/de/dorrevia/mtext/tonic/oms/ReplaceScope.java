/*
 * Three scope choices kept by Replace: ALL, ORIGINAL or COPIES.
 */
package de.dorrevia.mtext.tonic.oms;

public enum ReplaceScope {
    ALL, ORIGINAL, COPIES
}
