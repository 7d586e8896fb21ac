/*
 * Stand-in: the document server's cache of document contents, which is not in the code base. The
 * formatter services take it and use none of its members.
 */
package de.dorrevia.mtext.server;

/**
 * The server's cache of document contents.
 */
public interface ContentCache
{
}
