/*
 * Stand-in: the document server's user administration, which is not in the code base. The code base
 * only hands it on; the stand-in server knows no users besides the current one.
 */
package de.dorrevia.muser.api;

/**
 * The server's user administration.
 */
public interface MUser
{
}
