package de.dorrevia.mtext.util.naming;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;

/**
 * Interface for wraping the initial directory context, as defined by javax.naming
 *
 */
public interface InitialContextWrapper {

   public Object lookup(String name) throws NamingException;

   public NamingEnumeration list(String name) throws NamingException;

   public void close() throws NamingException;
}
