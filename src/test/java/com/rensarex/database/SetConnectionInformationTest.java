/*
 * Sets the server, the notes database, the user and an empty string, then calls callSqlStatement
 * without opening a connection first. The statement must run on the database that was set.
 */
package com.rensarex.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.sql.ResultSet;

import org.junit.ClassRule;
import org.junit.Test;

/** setConnectionInformation, in a JVM of its own. */
public class SetConnectionInformationTest {

    @ClassRule
    public static TestDatabases databases = new TestDatabases();

    @Test
    public void callSqlStatementRunsOnTheDatabaseSet() throws Exception {
        JavaSqlCall.setConnectionInformation(TestDatabases.SERVER, databases.notes, TestDatabases.USER, "");

        // current_database() shows the statement ran on the notes database and not on another one.
        ResultSet resultSet = JavaSqlCall.callSqlStatement("SELECT current_database()");
        assertNull(JavaSqlCall.getErrorMessage());
        assertTrue(resultSet.next());
        assertEquals(databases.notes, resultSet.getString(1));
    }
}
