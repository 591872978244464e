/*
 * Runs one SQL command against a PostgreSQL database and returns the outcome either as JSON,
 * printed by main, or as a raw ResultSet from the string-argument runQuery variants. The target is
 * a database named as given, or, for names ending in the sequence postfix, the last database
 * recorded for that prefix in a table on the backend database. All state is static: one
 * connection, statement, result set, update count, error message and output JSON object, so calls
 * share it and must not overlap. Most steps skip their work once errorMessage is set, and failures
 * add their text under the errorMessage key.
 */
package com.rensarex.database;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class JavaSqlCall {

    /**
     * Shared by every method; openConnection replaces it, and closeConnection closes it and sets
     * it to null.
     */
    private static Connection connection;
    /**
     * Created lazily by callSqlStatement and reused for later commands until openConnection or
     * closeConnection sets it to null.
     */
    private static Statement statement;
    private static ResultSet resultSet;
    private static String errorMessage;
    /**
     * -1 means no update count is pending; callSqlStatement stores the count of a command without
     * a result set, and processSqlCommand reports it and resets it to -1.
     */
    private static int resultCount = -1;

    public static final String LAST_DATABASE = "last-database";
    public static final String SELECTED_DATABASE = "selected-database";
    /**
     * Database names ending with this text select the last database recorded for the part before
     * it.
     */
    public static final String SEQUENCE_POSTFIX = "X (sequence)";

    /**
     * Collects output and errors across calls; a later write to the same key replaces the earlier
     * one. Only runQuery(DatabaseParameters) replaces it with a new object.
     */
    private static JSONObject jsonObject = new JSONObject();
    
    public JavaSqlCall() {
    }

    public static void main(String[] args) {
        
        JSONObject jsonData;
        // Load database-parameters instance from the properties file.
        String queryPropertiesFileString = getQueryPropertiesString(args);
        // When the argument was wrong the path is null; the constructor then records its own
        // error, which main prints in place of the one from getQueryPropertiesString, since both
        // use the same key.
        DatabaseParameters databaseParameters = new DatabaseParameters(queryPropertiesFileString);
        
        if (databaseParameters.isInitialized()) {
            // Run the query
            jsonData = runQuery(databaseParameters);
            // Output goes to standard output as one JSON text without a trailing newline, whether
            // it holds results or an error.
            System.out.print(jsonData.toJSONString());
            
        }
        else {
            // Database has not been initialized, return an error message.
            errorMessage = databaseParameters.getErrorMessage();
            jsonObject.put("errorMessage", errorMessage);
            System.out.print(jsonObject.toJSONString());
        }
        
    }

    private static String getQueryPropertiesString(String[] args) {

        String queryPropertiesFile = null;
        // Exactly one argument is accepted; zero or several leave the path null.
        if ((args != null) && (args.length == 1)) {
            queryPropertiesFile = args[0];
        }
        else {
            errorMessage = "The query properties was not specified at the command line.";
            jsonObject.put("errorMessage", errorMessage);
        }

        return queryPropertiesFile;
    }

    //===========================================================
    // Parameter calls.
    //===========================================================
    public static ResultSet runQueryOnLastSequenceDatabase(String g4nDbServer, String g4nDbBackend, String g4nDbUsername, 
                                                            String g4nDbPassword, String g4nDbSslInfo, String sqlDatabasePrefix,
                                                            String sqlCommand) {

        // Appending the postfix makes getTargetDatabaseName look up the last recorded database:
        // prefix "notes" becomes "notesX (sequence)", which is split back to "notes". An empty
        // prefix puts the postfix at index 0, so the name is then used unchanged.
        String sqlDatabase = sqlDatabasePrefix + SEQUENCE_POSTFIX;
        String sequenceType = LAST_DATABASE;
        String sequenceNumber = null;

        runQuery(g4nDbServer, g4nDbBackend, g4nDbUsername, g4nDbPassword, g4nDbSslInfo, sqlDatabase, sequenceNumber, sequenceType, sqlCommand);

        return resultSet;
    }

    public static ResultSet runQueryOnExistingSequenceDatabase(String g4nDbServer, String g4nDbBackend, String g4nDbUsername, 
                                                                    String g4nDbPassword, String g4nDbSslInfo, String sqlDatabase, 
                                                                    String sqlCommand) {

        // The given name moves into sequenceNumber because the SELECTED_DATABASE branch of
        // getTargetDatabaseName returns sequenceNumber verbatim.
        String sequenceNumber = sqlDatabase;
        String sequenceType = SELECTED_DATABASE;
        sqlDatabase = null;

        runQuery(g4nDbServer, g4nDbBackend, g4nDbUsername, g4nDbPassword, g4nDbSslInfo, sqlDatabase, sequenceNumber, sequenceType, sqlCommand);

        return resultSet;
    }

    /**
     * Unlike runQuery(DatabaseParameters), this does not check that the database exists, does not
     * reset jsonObject, and leaves the connection, statement and result set open; the caller reads
     * the returned shared resultSet, checks getErrorMessage, and then calls closeResultSet and
     * closeConnection.
     */
    public static ResultSet runQuery(String g4nDbServer, String g4nDbBackend, String g4nDbUsername, String g4nDbPassword, String g4nDbSslInfo, 
                                    String sqlDatabase, String sequenceNumber, String sequenceType, String sqlCommand) {
        
        // Clear the error of an earlier call.
        errorMessage = null;

        DatabaseParameters databaseParameters = new DatabaseParameters();
        databaseParameters.setG4nDbServer(g4nDbServer);
        databaseParameters.setG4nDbBackend(g4nDbBackend);
        databaseParameters.setG4nDbUsername(g4nDbUsername);
        databaseParameters.setG4nDbPassword(g4nDbPassword);
        databaseParameters.setG4nDbSslInfo(g4nDbSslInfo);
        databaseParameters.iniUrlConnection();

        databaseParameters.setSqlDatabase(sqlDatabase);
        databaseParameters.setSequenceNumber(sequenceNumber);
        databaseParameters.setSequenceType(sequenceType);
        databaseParameters.setSqlCommand(sqlCommand);
        
        // For a sequence name this opens and closes its own backend connection before the target
        // connection below is opened.
        String targetDatabaseName = getTargetDatabaseName(databaseParameters);
        openConnection(databaseParameters, targetDatabaseName);
        callSqlStatement(sqlCommand);

        return resultSet;
    }
    
    //===========================================================
    // Main method call.
    //===========================================================
    public static JSONObject runQuery(DatabaseParameters databaseParameters) {
        
        String sqlCommand;
        String targetDatabaseName;
        
        // Clear the error and the results of an earlier call.
        errorMessage = null;
        // A fresh object keeps keys from an earlier run out of this result.
        jsonObject = new JSONObject();

        sqlCommand = databaseParameters.getSqlCommand();
        // Resolved before the existence check; a failed lookup yields null, which verifyDatabase
        // then reports as a missing database.
        targetDatabaseName = getTargetDatabaseName(databaseParameters);

        // Verify that the target database exists
        JSONObject jsonError = verifyDatabase(databaseParameters, targetDatabaseName);
        if (jsonError != null) {
            return jsonError;
        }
        
        // Open the connection with the target database.
        openConnection(databaseParameters, targetDatabaseName);

        // Process the sql command.
        JSONObject jsonData = processSqlCommand(sqlCommand);
        return jsonData;
    }

    //======================================
    // Verify the existence of the database
    //======================================
    public static JSONObject verifyDatabase(DatabaseParameters databaseParameters, String targetDatabaseName) {
        
        // Clears errors from the name lookup so the backend connection below is attempted; any
        // failure is then reported by the single message further down.
        errorMessage = null;

        // Get the rensarex database-backend to be able to connect to the server.
        String g4nDbBackend = databaseParameters.getG4nDbBackend();
        // The existence check runs on the backend database, because the target itself is the
        // database being tested.
        openConnection(databaseParameters, g4nDbBackend);    
        boolean resultVerification = databaseExists(targetDatabaseName);
        closeConnection();

        // Decide what to return.
        if ((errorMessage == null) && (resultVerification)) {
            return null;
        }
        else {
            // Every failure, a connection error included, reaches this branch, and this text
            // replaces any earlier one under errorMessage.
            errorMessage = "The database '" + targetDatabaseName + 
                                "' does not exist in the server, you need run an import and then try it again.";
            jsonObject.put("errorMessage", errorMessage);
            return jsonObject; 
        }
    }
    
    private static boolean databaseExists(String databaseName) {
        
        if (errorMessage != null) {
            return false;
        }

        // Quotes in the name are doubled, so O'Neil becomes O''Neil; a null name is concatenated
        // as the text null.
        String stringStatement = "SELECT datname FROM pg_database WHERE datname = '" + escapeSqlLiteral(databaseName) + "'";
        callSqlStatement(stringStatement);
        
        boolean resultVerification = false;
        try {
            // A matching row means the database exists, since the PostgreSQL pg_database catalog
            // holds one row per database.
            resultVerification = resultSet.next();
        } 
        catch(Exception exception) {
            errorMessage = "There was an error retrieving the resulSet from the statement '" + stringStatement + "': "
                    + exception.getMessage() + "'";
            resultVerification = false;
        }

        // Close the verification resultSet
        closeResultSet();

        return resultVerification;
    }

    // Doubles the single quotes so the value stays inside a SQL string literal.
    private static String escapeSqlLiteral(String value) {
        if (value == null) {
            return null;
        }
        return value.replace("'", "''");
    }

    
    //======================================
    // Get the target database name
    //======================================
    public static String getTargetDatabaseName(DatabaseParameters databaseParameters) {
        
        // Matches only the two constants exactly; any other value, including the "uninitialized"
        // default, falls to the null result.
        String sequenceType = databaseParameters.getSequenceType();

        // Process the sequence-number database name.
        if (sequenceType.equals(SELECTED_DATABASE)) {
            String sequenceNumber = databaseParameters.getSequenceNumber();
            return sequenceNumber;
        }
        else if (sequenceType.equals(LAST_DATABASE)){
            // Process the the last sequence database.
            String sqlDatabase = databaseParameters.getSqlDatabase();

            // Process the prefix of the sequence-database
            String sequenceDatabasePrefix = getSequencePrefix(sqlDatabase);
            if (sequenceDatabasePrefix == null) {
                // The database name has no sequence postfix, use it as it is.
                return sqlDatabase;
            }
            
            // Get the last-uploaded sequence-database name.
            String lastSequenceDatabaseName = getLastSequenceDatabaseName(databaseParameters, sequenceDatabasePrefix);
            return lastSequenceDatabaseName;
        }
        else {
            // There was an error in the database-parameters properties.
            return null;
        }
    }

    /**
     * The postfix must follow at least one character: "notesX (sequence)" gives index 5 and prefix
     * "notes", while a name that is only the postfix gives index 0 and null.
     */
    public static String getSequencePrefix(String sqlDatabase) {

        // Verify that the sql-database name has the sequence postfix.
        int sequenceIndex = sqlDatabase.indexOf(SEQUENCE_POSTFIX);
        if (sequenceIndex > 0) {
            String sequencePrefix = sqlDatabase.substring(0, sequenceIndex);
            return sequencePrefix;
        }
        
        return null;
    }

    public static String getLastSequenceDatabaseName(DatabaseParameters databaseParameters, String sequenceDatabasePrefix) {
       
        // Open a new connection to the database-backend.
        String g4nDbBackend = databaseParameters.getG4nDbBackend();
        openConnection(databaseParameters, g4nDbBackend);
       
        // Query and get the last sequence database-name.
        String queryString = "SELECT last_database_used FROM sql_database WHERE target_database_name = '" + escapeSqlLiteral(sequenceDatabasePrefix) + "'";
        callSqlStatement(queryString);

        // If there is an error message, it is no possible to connect to the backend server.
        if (errorMessage != null) {
            return null;
        }

        String lastSequenceDatabaseName = null;
        try {
            if (resultSet.next()) {
                lastSequenceDatabaseName = resultSet.getString(1);
            }
            else {
                // The query returned no rows.
                errorMessage = "The getLastSequenceDatabaseName() could not get the last sequence database name, the query returns no data.";
                jsonObject.put("errorMessage", errorMessage);
            }
        }
        catch (Exception exception) {
            errorMessage = "There was an error processing the '" + queryString + "' command, the error was: " + exception.getMessage();
            jsonObject.put("errorMessage", errorMessage);
            // The finally block still closes the result set and the backend connection before this
            // returns.
            return lastSequenceDatabaseName;
        }
        finally {
            closeResultSet();
            closeConnection();
        }

        return lastSequenceDatabaseName;
    }

    //============================
    // Connection methods
    //============================
    public static Connection openConnection(DatabaseParameters databaseParameters, String databaseName) {
        
        String driverClassName = databaseParameters.getDriverClassName();
        String g4nDbServer = databaseParameters.getG4nDbServer();
        String urlConnection = databaseParameters.getUrlConnection();
        String g4nDbSslInfo = databaseParameters.getG4nDbSslInfo();
        String g4nDbUsername = databaseParameters.getG4nDbUsername();
        String g4nDbPassword = databaseParameters.getG4nDbPassword();

        // Once any error is set, no connection is attempted and null is returned; the connection
        // field keeps whatever value it had.
        if (errorMessage != null) {
            return null;
        }

        try {
            //jdbc driver to use
            Class.forName(driverClassName);
        }
        catch (Exception exception) {
            errorMessage = "It could not find the postgresql driver: " + exception.getMessage();
            jsonObject.put("errorMessage", errorMessage);
        }

        try {      
            // The URL is the base URL, then the database name, then the SSL info, with no
            // separator added between them.
            connection = DriverManager.getConnection(urlConnection + databaseName + g4nDbSslInfo, g4nDbUsername, g4nDbPassword);
            // The statement of an earlier connection must not run on this one.
            statement = null;
            connection.setReadOnly(true);
        }
        catch (Exception exception) {
            errorMessage = "There was a problem with the connection: " + exception.getMessage();
            jsonObject.put("errorMessage", errorMessage);
        }     

        // These keys are written even when connecting failed, and each later call overwrites them,
        // so the JSON shows the last database opened.
        jsonObject.put("databaseServer", g4nDbServer);
        jsonObject.put("databaseName", databaseName);
        jsonObject.put("connectionUrl", urlConnection);
        jsonObject.put("databaseSslInfo", g4nDbSslInfo);

        return connection;
    }

    //============================
    // Process the sql command
    //============================
    public static JSONObject processSqlCommand(String sqlCommand) {
        
        if (errorMessage != null) {
            // The error message is already in the json object.
            return jsonObject;
        }

        // Cleared so that a null resultSet after the call means the command gave only an update
        // count or failed.
        resultSet = null;
        callSqlStatement(sqlCommand);
        
        if (errorMessage != null) {
            // Check if the call-statement has an error message.
            return jsonObject;
        }

        // For example, an UPDATE touching 3 rows gives "affected '3' row(s)"; resultCount is then
        // reset so a later call does not take the old count for its own.
        if ((resultSet == null) && (resultCount != -1)) {
            // This process was a update command.
            String resultMessage = "The command was successful and it affected '" + resultCount + "' row(s).";
            jsonObject.put("results", resultMessage);
            resultCount = -1;
            return jsonObject;
        }

        // Process the results if the call-statement did not return an error message.
        ResultSetMetaData resultSetMetadata;
        int columnNumber;
        
        try {
            
            // Assume that the process was a query-statement.
            resultSetMetadata = resultSet.getMetaData();
            columnNumber = resultSetMetadata.getColumnCount();
            JSONArray jsonArray = new JSONArray();
            while (resultSet.next()) {
                // resultSet.next() method returns false when there is no next line.
                HashMap<String, String> rowMap = new HashMap<>();
                // JDBC column indexes start at 1, hence the range 1 to columnNumber inclusive.
                for (int count = 1; count < (columnNumber+1); count++) {
                    String columnName = resultSetMetadata.getColumnName(count);
                    String columnValue = resultSet.getString(count);
                    rowMap.put(columnName, columnValue);
                }
                jsonArray.add(rowMap);
            }
            jsonObject.put("results", jsonArray);
        }
        catch(SQLException sqlException) {
            // SQL errors report the vendor code and SQLSTATE instead of the message text.
            errorMessage = "There was an error processing the '" + sqlCommand + "' command, it returns the code: '" +
                sqlException.getErrorCode() + "' and the state: '" + sqlException.getSQLState() + "'.";
            jsonObject.put("errorMessage", errorMessage);
        }
        catch (Exception exception) {
            errorMessage = "There was an error processing the '" + sqlCommand + "' command, the exception message is: '" + exception.getMessage() + "'.";
            jsonObject.put("errorMessage", errorMessage);
        }
        finally {
            // Runs whether rows were read or an error occurred, ending this connection.
            closeResultSet();
            closeConnection();
        }

        return jsonObject;
    }

    //============================
    // Execute sql-statements
    //============================
    public static ResultSet callSqlStatement(String sqlCommand) {
        
        boolean result;

        if (connection == null) {
            errorMessage = "The connection object was not initialized when the callSqlStatement was called.";
            jsonObject.put("errorMessage", errorMessage);
            return null;
        }

        if (sqlCommand == null) {
            errorMessage = "The sqlCommand value was null when the callSqlStatement was called.";
            jsonObject.put("errorMessage", errorMessage);
            return null;
        }

        try {
            // Recorded before running, so the JSON holds the last command attempted, including the
            // lookup queries until the final command replaces them.
            jsonObject.put("sqlCommand", sqlCommand);
            
            if (statement == null) {
                // One statement serves all commands on the current connection; openConnection
                // resets it so a new connection gets its own.
                statement = connection.createStatement();
            }
            // execute returns true when the command produced a result set and false for an update
            // count.
            result = statement.execute(sqlCommand);
            if (result) {
                // The statement has a ResultSet value.
                resultSet = statement.getResultSet();
            }
            else {
                // The statement only has a result count.
                resultCount = statement.getUpdateCount();
            }
        }
        catch (Exception exception) {
            errorMessage = "There was an error calling the statement: '" + sqlCommand + "', the exception message is: '" + exception.getMessage() + "'";
            jsonObject.put("errorMessage", errorMessage);
        }

        // Returns the shared field, which after an update or a failure still holds whatever value
        // it had before this call.
        return resultSet;
    }
    
    
    //===================
    // Close methods
    //===================
    public static boolean closeResultSet() {
        
        try {
            if (resultSet != null) {
                resultSet.close();
                // Set to null so later calls see no open result set and a second close skips it.
                resultSet = null;
            }
            return true;
        }
        catch (Exception exception){
            errorMessage = "There was an error closing the resultSet: " + exception.getMessage();
            jsonObject.put("errorMessage", errorMessage);
            return false;
        }
    }
         
    public static boolean closeConnection() {
        
        try {
            // The statement is closed before its connection; if closing it fails, false is
            // returned and the connection is left as it is.
            if (statement != null) {
                statement.close();
                statement = null;
            }
        }
        catch (Exception exception) {
            errorMessage = "There was an error closing the statement: " + exception.getMessage();
            jsonObject.put("errorMessage", errorMessage);
            return false;
        }
        try {  
            if (connection != null) {
                connection.close();
                connection = null;
            }
            return true;
        }
        catch (Exception exception) {
            errorMessage = "There was an error closing the connection: " + exception.getMessage();
            jsonObject.put("errorMessage", errorMessage);
            return false;
        }
    }


    //============================
    // Other methods
    //============================
    public static String getErrorMessage() {
        return errorMessage;
    }

    /**
     * Opens a connection with no backend and empty SSL info, so the URL ends with dbName. It does
     * not clear errorMessage, so an earlier error keeps it from connecting.
     */
    public static void setConnectionInformation(String dbServer, String dbName, String dbUsername, String dbPassword) {

        // Open the connection to the database, as openConnection() does for the database parameters.
        DatabaseParameters databaseParameters = new DatabaseParameters();
        databaseParameters.setG4nDbServer(dbServer);
        databaseParameters.setG4nDbUsername(dbUsername);
        databaseParameters.setG4nDbPassword(dbPassword);
        databaseParameters.setG4nDbSslInfo("");
        databaseParameters.iniUrlConnection();
        openConnection(databaseParameters, dbName);
    }


}
