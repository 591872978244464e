package com.rensarex.database;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.rules.ExternalResource;

/**
 * Makes a backend database from the shipped schema and a notes database with an author table
 * on the local PostgreSQL, both under names of their own, for a test class (its @ClassRule),
 * and drops them after it. The sequence name "notesX (sequence)" stands for the notes database.
 */
public class TestDatabases extends ExternalResource {

    public static final String SERVER = "localhost:5432";
    public static final String USER = "postgres";

    /**
     * Built from the clock and a number from 0 to 999, so each rule instance, and each test class,
     * gets databases of its own.
     */
    private final String suffix = System.nanoTime() + "_" + (int) (Math.random() * 1000);
    public final String backend = "javasqlcall_backend_" + suffix;
    public final String notes = "javasqlcall_notes_" + suffix;

    @Override
    protected void before() throws Exception {
        // CREATE and DROP DATABASE go through the "postgres" database, since a database cannot be
        // dropped over a connection to itself.
        execute("postgres", "CREATE DATABASE " + backend);
        execute("postgres", "CREATE DATABASE " + notes);
        // The path is relative, so the tests must run from the project root.
        String schema = new String(Files.readAllBytes(Paths.get("src/main/resources/backend-schema.sql")), StandardCharsets.UTF_8);
        // The ('notes', notes) row is what both the sequence name and the "notes" prefix resolve
        // through.
        execute(backend, schema + " INSERT INTO sql_database VALUES ('notes', '" + notes + "');"
                + " INSERT INTO import_plan (name) VALUES ('weekly import')");
        // Inserted in this order, Ada Lovelace gets the lower id. The tests expect exactly these
        // two rows, in this order.
        execute(notes, "CREATE TABLE author (id serial PRIMARY KEY, name varchar(255));"
                + " INSERT INTO author (name) VALUES ('Ada Lovelace'), ('Alan Turing')");
    }

    @Override
    protected void after() {
        try {
            // FORCE ends sessions still open on the database, such as a connection JavaSqlCall
            // kept.
            execute("postgres", "DROP DATABASE IF EXISTS " + backend + " WITH (FORCE)");
            execute("postgres", "DROP DATABASE IF EXISTS " + notes + " WITH (FORCE)");
        }
        catch (Exception exception) {
            // after() cannot throw checked exceptions.
            throw new IllegalStateException(exception);
        }
    }

    private static void execute(String database, String sql) throws Exception {
        // The local server must accept this user with an empty password.
        try (Connection connection = DriverManager.getConnection("jdbc:postgresql://" + SERVER + "/" + database, USER, "");
             Statement statement = connection.createStatement()) {
            statement.execute(sql);
        }
    }

    /** Writes a properties file with the connection keys of these databases and the given lines. */
    public File writeProperties(File file, String... lines) throws Exception {
        // The password key is written with an empty value.
        List<String> all = new ArrayList<>(Arrays.asList("grails4notesDbServer=" + SERVER, "grails4notesDbBackend=" + backend,
                "grails4notesDbUser=" + USER, "grails4notesDbPassword="));
        all.addAll(Arrays.asList(lines));
        // ISO-8859-1 is the encoding java.util.Properties assumes when loading from a byte stream.
        Files.write(file.toPath(), all, StandardCharsets.ISO_8859_1);
        return file;
    }

    /** Runs a main class of the project in a JVM of its own, in the given folder, and returns what it printed. */
    public static String run(File folder, String... mainAndArgs) throws Exception {
        // The child uses this JVM's java binary and class path, so it sees the project and driver
        // classes.
        List<String> command = new ArrayList<>(Arrays.asList(
                Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-cp", System.getProperty("java.class.path")));
        command.addAll(Arrays.asList(mainAndArgs));
        File output = File.createTempFile("output", ".txt");
        output.deleteOnExit();
        // Output goes to a file, so a full pipe cannot stall the child. waitFor returns once the
        // child ends, so the file is complete when read. stderr is merged into the same file.
        new ProcessBuilder(command).directory(folder).redirectErrorStream(true).redirectOutput(output).start().waitFor();
        return new String(Files.readAllBytes(output.toPath()), StandardCharsets.UTF_8);
    }
}
