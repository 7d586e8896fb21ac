/*
 * The two ways a script can be treated in the browser: ignored or injected.
 */
package de.dorrevia.mtext.tonic.data.script.conf;

public enum InBrowserHandling {
    IGNORE, INJECT
}
