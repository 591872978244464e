-- The backend database of Grails4Notes, as far as JavaSqlCall and Example2 read it.

-- getLastSequenceDatabaseName(): a sequence name "<target_database_name>X (sequence)"
-- stands for the database last imported under that prefix.
CREATE TABLE sql_database (
    target_database_name varchar(255) PRIMARY KEY,
    last_database_used varchar(255) NOT NULL
);

-- Example2 reads it with SELECT *.
CREATE TABLE import_plan (
    id serial PRIMARY KEY,
    name varchar(255) NOT NULL
);
