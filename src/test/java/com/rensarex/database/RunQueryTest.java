/*
 * Calls runQuery directly with parameters read from a written properties file and checks the JSON
 * object it returns. Rows come back as a JSONArray of maps keyed by column, and a failed call
 * comes back with an errorMessage key instead. The second test checks that a failure carries
 * nothing over to the next call in the same JVM.
 */
package com.rensarex.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** runQuery(DatabaseParameters), in a JVM of its own. */
public class RunQueryTest {

    @ClassRule
    public static TestDatabases databases = new TestDatabases();

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void runQueryReturnsTheRowsAsJsonObject() throws Exception {
        // The sequence name leads to the notes database, so author's two rows come back.
        String properties = databases.writeProperties(folder.newFile(), "sequenceType=last-database",
                "sqlDatabase=notesX (sequence)", "sqlCommand=SELECT name FROM author ORDER BY id").getPath();

        JSONObject json = JavaSqlCall.runQuery(new DatabaseParameters(properties));

        JSONArray results = (JSONArray) json.get("results");
        assertEquals(2, results.size());
        // Each row is read as a Map keyed by column name. ORDER BY id puts Alan Turing, inserted
        // second, at index 1.
        assertEquals("Alan Turing", ((Map<?, ?>) results.get(1)).get("name"));
    }

    @Test
    public void runQueryRunsAgainAfterAnError() throws Exception {
        // The _none suffix names no database, so this call fails and reports errorMessage.
        JSONObject failed = JavaSqlCall.runQuery(new DatabaseParameters(databases.writeProperties(folder.newFile(),
                "sequenceType=selected-database", "sequenceNumber=" + databases.notes + "_none", "sqlCommand=SELECT 1").getPath()));
        assertNotNull(failed.get("errorMessage"));

        JSONObject json = JavaSqlCall.runQuery(new DatabaseParameters(databases.writeProperties(folder.newFile(),
                "sequenceType=last-database", "sqlDatabase=notesX (sequence)", "sqlCommand=SELECT name FROM author").getPath()));

        // The following call on a valid database has no errorMessage key and returns both author
        // rows.
        assertNull(json.get("errorMessage"));
        assertEquals(2, ((JSONArray) json.get("results")).size());
    }
}
