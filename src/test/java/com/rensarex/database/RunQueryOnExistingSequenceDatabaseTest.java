/*
 * Each call passes the server, the backend, the user and two empty strings, then the database to
 * query and the SQL, and gets back that database's result set.
 */
package com.rensarex.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.ResultSet;

import org.junit.ClassRule;
import org.junit.Test;

/** runQueryOnExistingSequenceDatabase, in a JVM of its own. */
public class RunQueryOnExistingSequenceDatabaseTest {

    @ClassRule
    public static TestDatabases databases = new TestDatabases();

    @Test
    public void runsOnTheNamedDatabase() throws Exception {
        // author in the notes database holds two rows, so count(*) is 2.
        ResultSet resultSet = JavaSqlCall.runQueryOnExistingSequenceDatabase(TestDatabases.SERVER, databases.backend,
                TestDatabases.USER, "", "", databases.notes, "SELECT count(*) FROM author");

        assertTrue(resultSet.next());
        assertEquals(2, resultSet.getInt(1));
    }

    @Test
    public void runsEachCallOnItsOwnDatabase() throws Exception {
        // After a first call on the backend, the second call has to reach notes and not stay on
        // the backend; current_database() shows which one it reached.
        JavaSqlCall.runQueryOnExistingSequenceDatabase(TestDatabases.SERVER, databases.backend,
                TestDatabases.USER, "", "", databases.backend, "SELECT current_database()");

        ResultSet resultSet = JavaSqlCall.runQueryOnExistingSequenceDatabase(TestDatabases.SERVER, databases.backend,
                TestDatabases.USER, "", "", databases.notes, "SELECT current_database()");

        assertTrue(resultSet.next());
        assertEquals(databases.notes, resultSet.getString(1));
    }
}
