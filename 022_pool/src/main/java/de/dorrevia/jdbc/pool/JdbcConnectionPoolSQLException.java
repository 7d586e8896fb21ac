/*
 * An SQLException raised by the pool, carrying only a reason message.
 */
package de.dorrevia.jdbc.pool;

import java.sql.SQLException;

public class JdbcConnectionPoolSQLException extends SQLException
{
   
   public JdbcConnectionPoolSQLException(String reason)
   {
      super(reason);
   }

}
