/*
 * Runs Example1 and Example2 as separate processes from a temporary folder. The folder holds
 * copies of the shipped queryTool properties files, edited to point at the test backend and given
 * a marker password. Each example's output must show its expected result and must not contain the
 * marker.
 */
package com.rensarex.examples;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.rensarex.database.TestDatabases;

/** Example1 and Example2, each in a process of its own, on the shipped properties files pointed at test databases. */
public class ExamplesTest {

    @ClassRule
    public static TestDatabases databases = new TestDatabases();

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Reads the file from the working directory and swaps every grails4notes_backend for the test
     * backend name. It puts notes-password right after each Password=, then writes the file under
     * the same name into the folder the processes run in. ISO-8859-1 on both sides keeps every
     * byte as it was.
     */
    private void copyWithTestBackend(String propertiesFile) throws Exception {
        String text = new String(Files.readAllBytes(Paths.get(propertiesFile)), StandardCharsets.ISO_8859_1);
        Files.write(folder.getRoot().toPath().resolve(propertiesFile),
                text.replace("grails4notes_backend", databases.backend).replace("Password=", "Password=notes-password")
                        .getBytes(StandardCharsets.ISO_8859_1));
    }

    @Test
    public void examplesRunOnTheirPropertiesFiles() throws Exception {
        copyWithTestBackend("queryTool1.properties");
        copyWithTestBackend("queryTool2.properties");

        // Example1 is expected to print rows of the notes database, Ada Lovelace among them,
        // without echoing the password.
        String example1 = TestDatabases.run(folder.getRoot(), "com.rensarex.examples.Example1");
        assertTrue(example1, example1.contains("\"name\":\"Ada Lovelace\""));
        assertFalse(example1, example1.contains("notes-password"));

        // Example2 is expected to print its success sentence for the command, again without the
        // password.
        String example2 = TestDatabases.run(folder.getRoot(), "com.rensarex.examples.Example2");
        assertTrue(example2, example2.contains("The sql command was executed with success, then a resultSet will be returned."));
        assertFalse(example2, example2.contains("notes-password"));
    }
}
