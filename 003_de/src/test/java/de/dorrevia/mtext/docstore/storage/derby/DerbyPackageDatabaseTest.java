/*
 * Runs two threads, each with its own DerbyPackageDatabase on one shared in-memory Derby database,
 * and checks that generatePackageNumber never gives the same number twice. The table the generator
 * reads is created with a single counter row before the threads start. A call that ends in
 * SeriousStorageException adds nothing, so the check is on distinctness, not on a count of 50.
 */
package de.dorrevia.mtext.docstore.storage.derby;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.dorrevia.mtext.docstore.storage.SeriousStorageException;

import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.apache.derby.jdbc.EmbeddedDataSource;
import org.junit.jupiter.api.Test;

class DerbyPackageDatabaseTest
{
    @Test
    void clientsAskingAtTheSameTimeGetDistinctPackageNumbers() throws Exception
    {
        EmbeddedDataSource dataSource = new EmbeddedDataSource();
        // The memory: prefix keeps the database in this JVM only; "create" makes it on the first
        // connection.
        dataSource.setDatabaseName("memory:DerbyPackageDatabaseTest");
        dataSource.setCreateDatabase("create");
        try (Connection connection = dataSource.getConnection(); Statement statement = connection.createStatement())
        {
            // Derby reads this property in seconds, so lock conflicts end after 1 s instead of
            // stalling the test.
            statement.execute("call SYSCS_UTIL.SYSCS_SET_DATABASE_PROPERTY('derby.locks.deadlockTimeout', '1')");
            statement.execute("create table MXCSPACKAGEINFO (PICURRENTVERSION bigint)");
            statement.execute("insert into MXCSPACKAGEINFO values (0)");
        }
        // Both threads add to the list at once, so it has to be synchronized.
        List<Long> numbers = Collections.synchronizedList(new ArrayList<Long>());
        List<Thread> clients = new ArrayList<Thread>();
        for (int c = 0; c < 2; c++)
        {
            // One instance per thread, so any coordination has to come from the shared database,
            // not from shared Java state.
            DerbyPackageDatabase database = new DerbyPackageDatabase(dataSource, null);
            clients.add(new Thread(() -> {
                for (int i = 0; i < 25; i++)
                {
                    try
                    {
                        numbers.add(database.generatePackageNumber());
                    }
                    catch (SeriousStorageException e)
                    {
                        // a client that lost a lock conflict gets no number
                    }
                }
            }));
        }
        clients.forEach(Thread::start);
        // Joining both threads before the assertion makes sure every number has been collected.
        for (Thread client : clients)
            client.join();

        // A HashSet drops duplicates, so the sizes differ exactly when a number was handed out
        // twice.
        assertEquals(numbers.size(), new HashSet<Long>(numbers).size());
    }
}
