package de.dorrevia.mtext.contenthubsupport.exceptions;

/**
 * marker interface for ContentHub exceptions
 */
public interface ContentHubException
{
}
