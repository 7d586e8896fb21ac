/*
 * Checked exception that getProperty throws when a property key is absent.
 */
package de.dorrevia.mtext.clientserver.userprops;

public class UserPropertyNotFoundException extends Exception {
}
