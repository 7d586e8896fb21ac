/*
 * Pool SQL exception whose only constructor passes one fixed message to its superclass.
 */
package de.dorrevia.jdbc.pool;

public class DummyException extends JdbcConnectionPoolSQLException
{
    public DummyException()
    {
        super("Dummy exception");
    }
}
