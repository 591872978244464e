package com.rensarex.examples;

import com.rensarex.database.DatabaseParameters;
import com.rensarex.database.JavaSqlCall;

import org.json.simple.JSONObject;

/**
 * This java example shows how to run a query on a database through the class
 * JavaSqlCall.
 * <p></p>
 * To try this example you need:
 * <ul>
 * <li>a properties file with database connection parameters</li>
 * <li>the jar with JavaSqlCall and dependencies</li>
 * </ul>
 * <p></p>
 * The properties file used here is queryTool1.properties.
 */
public class Example1 {

    /**
     * Arguments are ignored; the properties file name is fixed inside getAuthorDataAsJson.
     */
    public static void main(String[] args) {

        String jsonData = getAuthorDataAsJson();
        
        System.out.print(jsonData);
    }

    /**
     * Runs the query configured through the properties file and returns its
     * result.
     * 
     * @return
     * the query result as a JSON string.
     *  
     */
    public static String getAuthorDataAsJson() {

        // The queryTool1.properties file contains, in this example, database
        // parameters.
        String queryPropertiesFileString = "queryTool1.properties";

        // Retrieve and initialize the DatabaseParameters instance. This
        // instance will be used to connect to the database.
        DatabaseParameters databaseParameters = 
                new DatabaseParameters(queryPropertiesFileString);
        // The loaded parameters are printed before the query runs, so the output shows which
        // settings were used even when runQuery then fails.
        System.out.println(databaseParameters);
        
        // Run the query; it returns the JSONObject with the query result.
        JSONObject jsonData = JavaSqlCall.runQuery(databaseParameters);
        
        // This dereferences the result, so runQuery must return a non-null JSONObject here.
        return jsonData.toJSONString();
        
    }


}
