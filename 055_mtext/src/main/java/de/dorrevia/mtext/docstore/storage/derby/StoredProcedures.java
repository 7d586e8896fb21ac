/*
 * Runs inside Derby as a synchronized stored procedure that raises the folder tree version: it
 * inserts a row into MXCS.MXCSFLDRTREEID, reads the highest ID, writes it as VERSION into every
 * row of MXCS.MXCSFLDRTREEVER, then empties the id table again.
 */
package de.dorrevia.mtext.docstore.storage.derby;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;

import org.apache.derby.jdbc.EmbeddedDriver;

/**
 * Class <code>StoredProcedures</code> represents stored procedure used by MText Document Store with Derby Database.
 */
public class StoredProcedures
{
   
    /**
     * Updates folder tree version (MXCS.MXCSFLDRTREEVER VERSION).
     * @throws SQLException if operation associated with derby database failed
     */
    public static synchronized void updateMxcsFldTreeVer() throws SQLException
    {
        final EmbeddedDriver driver = new EmbeddedDriver();
        // jdbc:default:connection is Derby's nested connection, so these statements run on the
        // connection and transaction of the SQL caller.
        Connection conn = driver.connect("jdbc:default:connection", new Properties());
        try
        {
            PreparedStatement ps1 = conn.prepareStatement("insert into MXCS.MXCSFLDRTREEID values (DEFAULT)");
            ps1.executeUpdate();
            PreparedStatement ps2 = conn.prepareStatement("select MAX(ID) from MXCS.MXCSFLDRTREEID");
            ResultSet rs = ps2.executeQuery();
            rs.next();
            int nextVal = rs.getInt(1);
            
            PreparedStatement ps3 = conn.prepareStatement("update MXCS.MXCSFLDRTREEVER set VERSION = ?");
            ps3.setInt(1, nextVal);
            ps3.executeUpdate();
            
            // Clearing the id table means the next call's MAX(ID) only sees the row that call
            // inserted.
            PreparedStatement ps4 = conn.prepareStatement("delete from MXCS.MXCSFLDRTREEID");
            ps4.executeUpdate();
        }
        finally
        {
            conn.close();
        }
    }
}
