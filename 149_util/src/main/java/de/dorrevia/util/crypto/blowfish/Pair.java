/*
 * Holds two public mutable int values, left and right, each starting at zero.
 */
package de.dorrevia.util.crypto.blowfish;

/**
 * Used internally.
 *
 */
class Pair {
    public int left = 0;
    public int right = 0;
}
