/*
 * Holds the connection settings and the query description for one run, either read from a Java
 * properties file by the one-argument constructor or filled in through setters. The one-argument
 * constructor runs two steps in order: getPropertiesFileInstance loads the file, then
 * loadDatabaseProperties copies its keys into the fields and builds the base JDBC URL. Failures
 * are kept as text in errorMessage rather than thrown. isInitialized reports whether any such text
 * exists, so callers check it before using the values.
 */
package com.rensarex.database;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

public class DatabaseParameters {

    /**
     * Null means no failure so far; once set, loadDatabaseProperties does nothing, so the first
     * error recorded is the one kept.
     */
    private String errorMessage = null;
    private String driverClassName = "org.postgresql.Driver";

    private String g4nDbServer;
    private String g4nDbBackend;
    private String urlConnection;
    private String g4nDbUsername;
    private String g4nDbPassword;
    private String g4nDbSslInfo;

    private String sqlDatabase;
    private String sequenceNumber;
    /**
     * This default matches neither selection mode in JavaSqlCall.getTargetDatabaseName, which then
     * yields null.
     */
    private String sequenceType = "uninitialized";
    private String sqlCommand;
    
    //=======================
    // Constructors
    //=======================
    public DatabaseParameters() {
    }
    
    public DatabaseParameters(String propFileString) {

        // Returns null when the file is missing or unreadable, with errorMessage already set;
        // loadDatabaseProperties then returns false at once and leaves the fields untouched.
        Properties queryPropertiesInstance = this.getPropertiesFileInstance(propFileString);
        this.loadDatabaseProperties(queryPropertiesInstance);
    }

    //=======================
    // getters & setters
    //=======================
    public String getErrorMessage() {
        return this.errorMessage;
    }

    /**
     * The no-argument constructor leaves errorMessage null, so an instance built only with setters
     * counts as initialized whatever its fields hold.
     */
    public boolean isInitialized() {
        if (this.errorMessage == null) {
            return true;
        } 
        else {
            return false;
        }
    }

    public String getG4nDbServer() {
        return this.g4nDbServer;
    }

    public void setG4nDbServer(String g4nDbServer) {
        this.g4nDbServer = g4nDbServer;
    }

    public String getG4nDbBackend() {
        return this.g4nDbBackend;
    }
    public void setG4nDbBackend(String g4nDbBackend) {
        this.g4nDbBackend = g4nDbBackend;
    }

    public String getUrlConnection() {
        return this.urlConnection;
    }

    public void iniUrlConnection() {
        this.urlConnection = "jdbc:postgresql://" + this.g4nDbServer + "/";
    }

    public String getG4nDbUsername() {
        return this.g4nDbUsername;
    }

    public void setG4nDbUsername(String g4nDbUsername) {
        this.g4nDbUsername = g4nDbUsername;
    }

    public String getG4nDbPassword() {
        return this.g4nDbPassword;
    }
    public void setG4nDbPassword(String g4nDbPassword) {
        this.g4nDbPassword = g4nDbPassword;
    }

    public String getDriverClassName() {
        return this.driverClassName;
    }
    public void setDriverClassName(String driverClassName) {
        this.driverClassName = driverClassName;
    }

    public String getG4nDbSslInfo() {
        return this.g4nDbSslInfo;
    }
    public void setG4nDbSslInfo(String g4nDbSslInfo) {
        this.g4nDbSslInfo = g4nDbSslInfo;
    }

    
    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getSqlDatabase() {
        return this.sqlDatabase;
    }
    public void setSqlDatabase(String sqlDatabase) {
        this.sqlDatabase = sqlDatabase;
    }

    public String getSequenceNumber() {
        return this.sequenceNumber;
    }
    public void setSequenceNumber(String sequenceNumber) {
        this.sequenceNumber = sequenceNumber;
    }
    
    public String getSequenceType() {
        return this.sequenceType;
    }
    public void setSequenceType(String sequenceType) {
        this.sequenceType = sequenceType;
    }

    public String getSqlCommand() {
        return this.sqlCommand;
    }

    public void setSqlCommand(String sqlCommand) {
        this.sqlCommand = sqlCommand;
    }
    //=======================
    // loading properties
    //=======================
    public Properties getPropertiesFileInstance(String propFileString) {

        Properties propsInstance = new Properties();

        try {
            // A null path makes the File constructor throw NullPointerException, which the catch
            // below turns into an error message, so a missing command-line argument ends here too.
            File queryPropertiesFile = new File(propFileString);
            if (queryPropertiesFile.exists()) {
                FileInputStream inputStream = new FileInputStream(queryPropertiesFile);
                propsInstance.load(inputStream);
                inputStream.close();
            }
            else {
                this.errorMessage = "The properties file could not be found at: [" + propFileString + "]";
                return null;
            }
        }
        catch (Exception exception) {
            this.errorMessage = "There was an error reading the properties file: " + exception.getMessage();
            return null;
        }

        return propsInstance;
    }

    public boolean loadDatabaseProperties(Properties propsDatabaseInstance) {

        // An earlier failure, such as a missing file, is kept unchanged and the result is false.
        if (this.errorMessage != null) {
            return false;
        }

        if (propsDatabaseInstance == null) {
            this.errorMessage = "The loadDatabaseProperties() method received a null value.";
            return false;
        }

        this.g4nDbServer = propsDatabaseInstance.getProperty("grails4notesDbServer");
        this.g4nDbBackend = propsDatabaseInstance.getProperty("grails4notesDbBackend");
        this.g4nDbUsername = propsDatabaseInstance.getProperty("grails4notesDbUser");
        this.g4nDbPassword = propsDatabaseInstance.getProperty("grails4notesDbPassword");
        this.g4nDbSslInfo = propsDatabaseInstance.getProperty("grails4notesDbSslInfo");

        // An absent SSL key becomes empty text, so appending it to the connection URL adds nothing
        // rather than the word null.
        if (this.g4nDbSslInfo == null) {
            this.g4nDbSslInfo = "";
        }

        // Runs only after the server value is read, since the URL is built from it.
        this.iniUrlConnection();

        this.sqlDatabase = propsDatabaseInstance.getProperty("sqlDatabase");
        this.sequenceNumber = propsDatabaseInstance.getProperty("sequenceNumber");
        // Absent keys leave these fields null, and sequenceType loses its "uninitialized" default.
        this.sequenceType = propsDatabaseInstance.getProperty("sequenceType");
        this.sqlCommand = propsDatabaseInstance.getProperty("sqlCommand");       
        return true;
    }


    public String toString() {

        String dbSslInfo = null;
        // Empty SSL info prints as null, the same as an absent value.
        if ((this.g4nDbSslInfo != null) && (this.g4nDbSslInfo.length() > 0)) {
            dbSslInfo = this.g4nDbSslInfo;
        }

        // Name-elements formatting
        String data = "These are the database and query parameters:\n";
        data+= " - driverClassName: " + this.driverClassName +  "\n";
        data+= " - g4nDbServer: " + this.g4nDbServer + "\n";
        data+= " - g4nDbBackend: " + this.g4nDbBackend + "\n";
        data+= " - g4nDbUsername: " + this.g4nDbUsername + "\n";
        // The password is masked; only its absence is shown, as null.
        data+= " - g4nDbPassword: " + ((this.g4nDbPassword == null) ? null : "********") + "\n";
        data+= " - g4nDbSslInfo: " + dbSslInfo + "\n";
        data+= " - urlConnection: " + this.urlConnection + "\n";

        data+= " - sqlDatabase: " + this.sqlDatabase + "\n";
        data+= " - sequenceNumber: " + this.sequenceNumber + "\n";
        data+= " - sequenceType: " + this.sequenceType + "\n";
        data+= " - sqlCommand: " + this.sqlCommand + "\n";

        return data;
    }
}
