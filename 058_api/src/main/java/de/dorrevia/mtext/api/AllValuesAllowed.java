/*
 * Final marker class whose toString returns just its class name.
 */
package de.dorrevia.mtext.api;

public final class AllValuesAllowed {
	public String toString() {
		return "AllValuesAllowed";
	}
}
