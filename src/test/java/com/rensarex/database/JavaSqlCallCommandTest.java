/*
 * Runs JavaSqlCall's main method as a separate java process on a properties file written for each
 * test, and parses everything it printed as one JSON object. Selected-database calls name their
 * database in sequenceNumber; last-database calls name it in sqlDatabase, either as the sequence
 * name or as a plain database name. Rows come back under "results" as objects keyed by column
 * label, an update count comes back as a sentence, and a failure comes back under "errorMessage".
 */
package com.rensarex.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The command JavaSqlCall, each call in a process of its own, as users run it. */
public class JavaSqlCallCommandTest {

    /**
     * One backend and one notes database are made before the first test and dropped after the
     * last, so every test here sees the same rows. That is why the UPDATE below sets each name to
     * itself and leaves the rows unchanged.
     */
    @ClassRule
    public static TestDatabases databases = new TestDatabases();

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Writes the connection keys plus the given lines into a fresh file, runs the command from the
     * temporary folder and parses its output. Stderr is part of that text, because run merges the
     * two streams.
     */
    private JSONObject runCommand(String... lines) throws Exception {
        File properties = databases.writeProperties(folder.newFile(), lines);
        String output = TestDatabases.run(folder.getRoot(), "com.rensarex.database.JavaSqlCall", properties.getPath());
        return (JSONObject) new JSONParser().parse(output);
    }

    @Test
    public void selectOnSelectedDatabasePrintsItsRows() throws Exception {
        // sequenceNumber carries a full database name here. ORDER BY id makes Ada Lovelace,
        // inserted first, row 0 of the two.
        JSONObject json = runCommand("sequenceType=selected-database", "sequenceNumber=" + databases.notes,
                "sqlCommand=SELECT name FROM author ORDER BY id");

        JSONArray results = (JSONArray) json.get("results");
        assertEquals(2, results.size());
        assertEquals("Ada Lovelace", ((JSONObject) results.get(0)).get("name"));
        assertEquals(databases.notes, json.get("databaseName"));
    }

    @Test
    public void lastDatabaseTakesSqlDatabaseAndResolvesSequenceNames() throws Exception {
        // The sequence name is expected to lead to the notes database, which current_database()
        // then reports.
        JSONObject resolved = runCommand("sequenceType=last-database", "sqlDatabase=notesX (sequence)",
                "sqlCommand=SELECT current_database() AS name");
        assertEquals(databases.notes, ((JSONObject) ((JSONArray) resolved.get("results")).get(0)).get("name"));

        // A plain database name in sqlDatabase is used as it stands.
        JSONObject named = runCommand("sequenceType=last-database", "sqlDatabase=" + databases.backend,
                "sqlCommand=SELECT current_database() AS name");
        assertEquals(databases.backend, ((JSONObject) ((JSONArray) named.get("results")).get(0)).get("name"));
    }

    @Test
    public void updatePrintsTheAffectedRowCount() throws Exception {
        JSONObject json = runCommand("sequenceType=selected-database", "sequenceNumber=" + databases.notes,
                "sqlCommand=UPDATE author SET name = name");

        // Both author rows match, so the count is 2, and "results" is a string here instead of an
        // array.
        assertEquals("The command was successful and it affected '2' row(s).", json.get("results"));
    }

    @Test
    public void errorsComeBackAsErrorMessage() throws Exception {
        // The process runs in the temporary folder, and that folder holds no missing.properties.
        String missing = TestDatabases.run(folder.getRoot(), "com.rensarex.database.JavaSqlCall", "missing.properties");
        assertEquals("The properties file could not be found at: [missing.properties]",
                ((JSONObject) new JSONParser().parse(missing)).get("errorMessage"));

        // The _none suffix gives a name no database has, so the command reports the database as
        // missing instead of failing to connect.
        JSONObject json = runCommand("sequenceType=selected-database", "sequenceNumber=" + databases.notes + "_none",
                "sqlCommand=SELECT 1");
        assertTrue((String) json.get("errorMessage"), ((String) json.get("errorMessage")).startsWith(
                "The database '" + databases.notes + "_none' does not exist in the server"));

        // template0 exists but takes no connections.
        json = runCommand("sequenceType=selected-database", "sequenceNumber=template0", "sqlCommand=SELECT 1");
        assertTrue((String) json.get("errorMessage"), ((String) json.get("errorMessage")).startsWith(
                "There was a problem with the connection: "));
    }
}
