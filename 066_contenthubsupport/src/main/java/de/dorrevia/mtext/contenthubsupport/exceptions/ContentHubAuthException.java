package de.dorrevia.mtext.contenthubsupport.exceptions;

/**
 * marker interface for authentication related ContentHub exceptions
 */
public interface ContentHubAuthException extends ContentHubException
{
}
