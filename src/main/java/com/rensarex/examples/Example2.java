package com.rensarex.examples;

import com.rensarex.database.DatabaseParameters;
import com.rensarex.database.JavaSqlCall;

import java.sql.ResultSet;
import java.util.Properties;

/**
 * This java example shows how to do the complete flow of the database 
 * manipulation through the class JavaSqlCall
 * 
 * 1) First of all it is necessary to open the database connection. 
 * 
 * 2) Run a query on the DB with the callSqlStatement method
 * 
 * 3) Check the error message and return the ResultSet on success.
 */
public class Example2 {
    
    public static void main(String[] args) {

        ResultSet importPlans = getImportPlanResultSet();
        
        // This prints the ResultSet object's own text, not its rows; it prints "null" when the
        // statement failed.
        System.out.print(importPlans);
    }
    

    public static ResultSet getImportPlanResultSet() {
        
        String queryPropertiesFileString = "queryTool2.properties";

        // The DatabaseParameters & its properties file contains database 
        // connection parameters. The file is loaded and used to populate the 
        // DatabaseParameters object.  
        DatabaseParameters databaseParameters = new DatabaseParameters();
        
        // The Properties instance is kept because it is read twice: once to fill the parameters
        // and once for the backend name.
        Properties queryPropertiesInstance = 
                databaseParameters.getPropertiesFileInstance(
                        queryPropertiesFileString);

        // This must run before openConnection so the connection uses the loaded parameters.
        databaseParameters.loadDatabaseProperties(queryPropertiesInstance);
        
        System.out.println(databaseParameters);
        
        // The backend name is read from the properties file.
        // It is necessary to open the connection to the database.
        String g4nDbBackendName = queryPropertiesInstance.getProperty("grails4notesDbBackend");
        
        // Open the connection to database.
        JavaSqlCall.openConnection(databaseParameters, g4nDbBackendName);
        
        // Prepare the sql statement
        String sqlCommand = "SELECT * from import_plan";


        // Run the statement.
        ResultSet resultSet = JavaSqlCall.callSqlStatement(sqlCommand);
        
        // Success is judged only by JavaSqlCall's error message, read statically right after the
        // statement runs, not by the returned resultSet.
        if (JavaSqlCall.getErrorMessage() == null ) {
            
            System.out.println("The sql command was executed with success, "
                    + "then a resultSet will be returned.");
            
            return resultSet;
            
        } else {
            System.out.println("The sql command was executed with failure, "
                    + "then a null value will be returned.");
            
            // Callers get null on failure and must check for it before reading rows.
            return null;
        }

    }
    
}
