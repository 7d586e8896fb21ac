/*
 * Resolves a DataSource by its name through a new JNDI InitialContext on each call; callers share
 * the one static instance.
 */
package de.dorrevia.mtext.datasourceprovider;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

/**
 * Looks up the data sources that the container provides by their JNDI names.
 */
public class DataSourceProvider
{
    private static final DataSourceProvider INSTANCE = new DataSourceProvider();

    public static DataSourceProvider instance()
    {
        return INSTANCE;
    }

    @SuppressFBWarnings("SECLDAPI")
    public DataSource provideDataSource(String name) throws NamingException
    {
        // The finally block closes this context after a successful lookup, a NamingException or a
        // failed cast.
        InitialContext context = new InitialContext();
        try
        {
            // If the object bound under the name is not a DataSource, the cast throws
            // ClassCastException.
            return (DataSource) context.lookup(name);
        }
        finally
        {
            context.close();
        }
    }
}
