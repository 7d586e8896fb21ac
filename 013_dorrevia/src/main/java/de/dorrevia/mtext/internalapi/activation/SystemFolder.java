package de.dorrevia.mtext.internalapi.activation;

/**
 * The {@link de.dorrevia.mtext.internalapi.activation.MTextActivation} interface
 * provides access to files located within a {@code SystemFolder}.
 * 
 */
public interface SystemFolder extends ExtendedFolder
{

}
