/*
 * Queries the database found through the backend for a name, here "notes". The test expects the
 * notes database, which TestDatabases registers in the backend's sql_database table under that
 * name. Both calls share the static error state that getErrorMessage reads.
 */
package com.rensarex.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.sql.ResultSet;

import org.junit.ClassRule;
import org.junit.Test;

/** runQueryOnLastSequenceDatabase, in a JVM of its own. */
public class RunQueryOnLastSequenceDatabaseTest {

    @ClassRule
    public static TestDatabases databases = new TestDatabases();

    @Test
    public void runsOnTheLastDatabaseOfThePrefix() throws Exception {
        ResultSet resultSet = JavaSqlCall.runQueryOnLastSequenceDatabase(TestDatabases.SERVER, databases.backend,
                TestDatabases.USER, "", "", "notes", "SELECT current_database()");

        assertTrue(resultSet.next());
        assertEquals(databases.notes, resultSet.getString(1));
    }

    @Test
    public void runsAgainAfterAnError() throws Exception {
        // For "none" the call is expected to fail and leave an error message behind.
        JavaSqlCall.runQueryOnLastSequenceDatabase(TestDatabases.SERVER, databases.backend,
                TestDatabases.USER, "", "", "none", "SELECT current_database()");
        assertNotNull(JavaSqlCall.getErrorMessage());

        ResultSet resultSet = JavaSqlCall.runQueryOnLastSequenceDatabase(TestDatabases.SERVER, databases.backend,
                TestDatabases.USER, "", "", "notes", "SELECT current_database()");

        // The next successful call clears the earlier message, so getErrorMessage reflects only
        // the latest call.
        assertNull(JavaSqlCall.getErrorMessage());
        assertTrue(resultSet.next());
    }
}
