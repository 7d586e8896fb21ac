package de.dorrevia.notifications.client;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Interface to be implemented by application specific command processors.
 * 
 * 
 */
public interface CommandProcessor
{
   /**
    * Execute a command based on the given (client specific) id. Any result should be written to the output stream.
    * 
    * @param theProtocol
    * @param theClientFrom
    * @param theCommandId
    * @param theInputStream
    * @param theOutputStream
    * @return true if the command with the given id is known.
    */
   boolean executeCommand(String theProtocol, String theClientFrom, int theCommandId, InputStream theInputStream, OutputStream theOutputStream); 
}
