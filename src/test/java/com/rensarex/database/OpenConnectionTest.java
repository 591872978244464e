/*
 * Opens a connection to the backend from the properties file's keys, then runs statements through
 * static calls that keep the connection, the current result set and the last error between calls.
 * A success leaves getErrorMessage null and returns a result set to read. A failing statement
 * records a message that quotes the statement.
 */
package com.rensarex.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.sql.ResultSet;

import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** openConnection, callSqlStatement, getErrorMessage and the close methods, in a JVM of their own. */
public class OpenConnectionTest {

    @ClassRule
    public static TestDatabases databases = new TestDatabases();

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void callSqlStatementOnAnOpenConnection() throws Exception {
        DatabaseParameters databaseParameters = new DatabaseParameters(databases.writeProperties(folder.newFile()).getPath());
        JavaSqlCall.openConnection(databaseParameters, databases.backend);

        // import_plan holds the one row that TestDatabases inserted into the backend.
        ResultSet resultSet = JavaSqlCall.callSqlStatement("SELECT name FROM import_plan");
        assertNull(JavaSqlCall.getErrorMessage());
        assertTrue(resultSet.next());
        assertEquals("weekly import", resultSet.getString("name"));
        assertTrue(JavaSqlCall.closeResultSet());

        JavaSqlCall.callSqlStatement("SELECT * FROM no_such_table");
        assertTrue(JavaSqlCall.getErrorMessage(), JavaSqlCall.getErrorMessage().startsWith(
                "There was an error calling the statement: 'SELECT * FROM no_such_table'"));
        // The connection stays open after the failed statement until closeConnection, which
        // returns true on success.
        assertTrue(JavaSqlCall.closeConnection());
    }
}
