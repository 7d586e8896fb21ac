/*
 * Turns database names into integer IDs and IDs back into names, and builds the DocumentDatabase
 * that matches an ID. The public getDocumentDatabase delegates to the private overload and then
 * applies options. The private overload constructs Derby directly. For PostgreSQL, Oracle, DB2 and
 * MS SQL it picks a class name and instantiates that class by reflection through one shared block.
 */
package de.dorrevia.mtext.docstore.storage;

import de.dorrevia.mtext.docstore.options.DatabaseOptions;
import de.dorrevia.mtext.docstore.storage.derby.DerbyEmbeddedDocumentDatabase;
import de.dorrevia.mtext.util.debug.ILogger;

import javax.sql.DataSource;

public class DocumentDatabaseFactory
{
    /**
     * These IDs link the three static methods; 0 is what getIdFromName returns for a null or
     * unmatched name.
     */
    public static final int DATABASE_ID_UNKNOWN = 0;
    public static final int DATABASE_ID_DB2 = 1;
    public static final int DATABASE_ID_ORACLE = 2;
    public static final int DATABASE_ID_MS_SQL = 3;
    public static final int DATABASE_ID_DERBY = 4;
    public static final int DATABASE_ID_INTERBASE = 5;
    public static final int DATABASE_ID_POSTGRESQL = 6;
    public static final int DATABASE_ID_SAP_HANA = 7;

    /**
     * Lower-case names that getIdFromName compares against after lowering its input. MS SQL and
     * InterBase each accept two names, so a name does not always come back unchanged: "sqlserver"
     * gives 3, and 3 gives "mssql".
     */
    public static final String DATABASE_TYPE_DB2 = "db2";
    public static final String DATABASE_TYPE_ORACLE = "oracle";
    public static final String DATABASE_TYPE_MS_SQL = "sqlserver";
    public static final String DATABASE_TYPE_MS_SQL_ALT = "mssql";

    public static final String DATABASE_TYPE_DERBY = "derby";
    public static final String DATABASE_TYPE_INTERBASE = "interbase";
    public static final String DATABASE_TYPE_FIREBIRD = "firebird";
    public static final String DATABASE_TYPE_POSTGRESQL = "postgresql";
    public static final String DATABASE_TYPE_SAP_HANA = "hana";


    /**
     * setOptions is called only when options is non-null, after the instance is built.
     */
    public static DocumentDatabase getDocumentDatabase( final DataSource theDataSource, int databaseID, ILogger log, DatabaseOptions options )
        throws StorageException
    {
        final DocumentDatabase result = getDocumentDatabase(theDataSource, databaseID, log);
        if ( options != null )
            result.setOptions( options );
        return result;
    }

    private static DocumentDatabase getDocumentDatabase( final DataSource theDataSource, int databaseID, ILogger log )
        throws StorageException
    {
        String databaseClassName;
        // The Derby case returns at once. The other supported cases only record a class name for
        // the reflective block below.
        switch (databaseID)
        {
            case DATABASE_ID_POSTGRESQL :
                databaseClassName = "de.dorrevia.mtext.docstore.storage.postgresql.PostgreSQLDocumentDatabase";
                break;
            case DATABASE_ID_ORACLE :
                databaseClassName = "de.dorrevia.mtext.docstore.storage.oracle.OracleDocumentDatabase";
                break;
            case DATABASE_ID_DB2 :
                databaseClassName = "de.dorrevia.mtext.docstore.storage.db2.DB2DocumentDatabase";
                break;
            case DATABASE_ID_MS_SQL :
                databaseClassName = "de.dorrevia.mtext.docstore.storage.mssql.MSSQLDocumentDatabase";
                break;
            case DATABASE_ID_DERBY :
                return new DerbyEmbeddedDocumentDatabase( theDataSource, log );
            // Any ID without a case, for example 0 or 5, fails here before any class is loaded.
            default:
                throw new InvalidArgumentException( "Passed value '" + databaseID + "' is not valid database ID." );
        }


        try
        {
            // The loaded class must offer a public constructor taking (DataSource, ILogger). Any
            // failure, such as a missing class, no such constructor, or a constructor that throws,
            // is rethrown as InvalidArgumentException with the cause attached.
            final Class<DocumentDatabase> DatabaseClass = (Class<DocumentDatabase>) Class.forName(databaseClassName);

            return DatabaseClass.getConstructor( DataSource.class, ILogger.class ).newInstance( theDataSource, log );
        }
        catch ( Exception e )
        {
            throw new InvalidArgumentException( "Failed to instantiate document database.", e );
        }
    }

    /**
     * Retrieves a database ID from a database name.
     */
    public static int getIdFromName( final String databaseName )
    {
        if ( databaseName == null )
            return DATABASE_ID_UNKNOWN;

        // Matching ignores case, so "Oracle" becomes "oracle" and yields 2.
        final String cooked = databaseName.toLowerCase();
        if ( DATABASE_TYPE_DB2.equals(cooked) )
            return DATABASE_ID_DB2;
        else if ( DATABASE_TYPE_ORACLE.equals(cooked) )
            return DATABASE_ID_ORACLE;
        else if ( DATABASE_TYPE_MS_SQL.equals(cooked) || DATABASE_TYPE_MS_SQL_ALT.equals(cooked)  )
            return DATABASE_ID_MS_SQL;
        else if ( DATABASE_TYPE_DERBY.equals(cooked) )
            return DATABASE_ID_DERBY;
        else if ( DATABASE_TYPE_INTERBASE.equals(cooked) || DATABASE_TYPE_FIREBIRD.equals(cooked) )
            return DATABASE_ID_INTERBASE;
        else if ( DATABASE_TYPE_POSTGRESQL.equals(cooked) )
            return DATABASE_ID_POSTGRESQL;
        else
            return DATABASE_ID_UNKNOWN;
    }

    /**
     * Retrieves a database name as used in m.users from the database ID
     * @param id the database ID
     * @return the m.users database name
     */
    public static String getMUserNameFromId( int id )
    {
        // Reverse of getIdFromName, with one fixed name per ID: "mssql" for MS SQL and "interbase"
        // for InterBase. IDs not listed return null.
        switch ( id )
        {
            case DATABASE_ID_DB2: return DATABASE_TYPE_DB2;
            case DATABASE_ID_ORACLE: return DATABASE_TYPE_ORACLE;
            case DATABASE_ID_MS_SQL: return DATABASE_TYPE_MS_SQL_ALT;
            case DATABASE_ID_DERBY: return DATABASE_TYPE_DERBY;
            case DATABASE_ID_INTERBASE: return DATABASE_TYPE_INTERBASE;
            case DATABASE_ID_POSTGRESQL: return DATABASE_TYPE_POSTGRESQL;

            default:
                return null;
        }
    }
}
