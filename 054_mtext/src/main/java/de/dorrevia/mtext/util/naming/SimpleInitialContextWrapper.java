/*
 * Forwards each InitialContextWrapper call to a single InitialContext given at construction, so
 * callers depend only on the interface. Names, results and any NamingException pass through
 * unchanged.
 */
package de.dorrevia.mtext.util.naming;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import javax.naming.InitialContext;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;

/**
 * Simple class for wraping a directory context from the javax.naming interface
 *
 */
public class SimpleInitialContextWrapper implements InitialContextWrapper {
   /**
    * Set once by the constructor and never replaced, so lookup, list and close all act on the same
    * context, including after close.
    */
   private InitialContext mContext;

   public SimpleInitialContextWrapper(InitialContext context) {
      mContext = context;
   }

   /**
    * @see de.dorrevia.mtext.util.naming.InitialContextWrapper#lookup(java.lang.String)
    */
   @SuppressFBWarnings("SECLDAPI")
   public Object lookup(String name) throws NamingException {
      return mContext.lookup(name);
   }

   /**
    * @see de.dorrevia.mtext.util.naming.InitialContextWrapper#list(java.lang.String)
    */
   public NamingEnumeration list(String name) throws NamingException {
      return mContext.list(name);
   }

   /**
    * @see de.dorrevia.mtext.util.naming.InitialContextWrapper#close()
    */
   public void close() throws NamingException {
      mContext.close();
   }
}
