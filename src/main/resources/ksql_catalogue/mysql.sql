-- KSQL catalogue for MySQL and MariaDB: views of the current database with names in upper case,
-- and the procedures the library calls through EXEC. Idempotent; the KSQL driver runs it once per
-- database, splitting it at the delimiter as the mysql client does.
CREATE OR REPLACE VIEW KSQL_USERTABLES AS
SELECT UPPER(TABLE_NAME) AS KSQL_TABNAME
FROM information_schema.TABLES WHERE TABLE_SCHEMA = DATABASE() AND TABLE_TYPE = 'BASE TABLE';

CREATE OR REPLACE VIEW KSQL_USERCOLUMNS AS
SELECT UPPER(c.TABLE_NAME) AS KSQL_TABNAME, UPPER(c.COLUMN_NAME) AS KSQL_COL_NAME
FROM information_schema.COLUMNS c JOIN information_schema.TABLES t
ON t.TABLE_SCHEMA = c.TABLE_SCHEMA AND t.TABLE_NAME = c.TABLE_NAME AND t.TABLE_TYPE = 'BASE TABLE'
WHERE c.TABLE_SCHEMA = DATABASE() ORDER BY c.TABLE_NAME, c.ORDINAL_POSITION;

CREATE OR REPLACE VIEW KSQL_INDEXES AS
SELECT DISTINCT UPPER(INDEX_NAME) AS KSQL_INDNAME, UPPER(TABLE_NAME) AS KSQL_TABNAME
FROM information_schema.STATISTICS WHERE TABLE_SCHEMA = DATABASE();

DROP PROCEDURE IF EXISTS P_ALTERPK;

DROP PROCEDURE IF EXISTS p_DropIdx;

DELIMITER //

-- P_ALTERPK 'pk name', 'table', 'column list', 'flag': gives the table this primary key, in
-- place of any it has. MySQL names every primary key PRIMARY; the flag is taken and not used.
CREATE PROCEDURE P_ALTERPK(pk_name VARCHAR(128), tab_name VARCHAR(128), col_list VARCHAR(1000), flag VARCHAR(10))
BEGIN
    DECLARE tab VARCHAR(128);
    SET tab = COALESCE((SELECT TABLE_NAME FROM information_schema.TABLES
        WHERE TABLE_SCHEMA = DATABASE() AND UPPER(TABLE_NAME) = UPPER(tab_name) LIMIT 1), tab_name);
    IF EXISTS (SELECT 1 FROM information_schema.TABLE_CONSTRAINTS WHERE TABLE_SCHEMA = DATABASE()
               AND TABLE_NAME = tab AND CONSTRAINT_TYPE = 'PRIMARY KEY') THEN
        SET @ksql_ddl = CONCAT('ALTER TABLE `', tab, '` DROP PRIMARY KEY, ADD PRIMARY KEY (', col_list, ')');
    ELSE
        SET @ksql_ddl = CONCAT('ALTER TABLE `', tab, '` ADD PRIMARY KEY (', col_list, ')');
    END IF;
    PREPARE ksql_stmt FROM @ksql_ddl;
    EXECUTE ksql_stmt;
    DEALLOCATE PREPARE ksql_stmt;
END //

-- p_DropIdx 'index', 'table': drops the index of the table when it exists.
CREATE PROCEDURE p_DropIdx(idx_name VARCHAR(128), tab_name VARCHAR(128))
BEGIN
    SET @ksql_ddl = (SELECT CONCAT('DROP INDEX `', INDEX_NAME, '` ON `', TABLE_NAME, '`')
        FROM information_schema.STATISTICS WHERE TABLE_SCHEMA = DATABASE()
        AND UPPER(TABLE_NAME) = UPPER(tab_name) AND UPPER(INDEX_NAME) = UPPER(idx_name) LIMIT 1);
    IF @ksql_ddl IS NOT NULL THEN
        PREPARE ksql_stmt FROM @ksql_ddl;
        EXECUTE ksql_stmt;
        DEALLOCATE PREPARE ksql_stmt;
    END IF;
END //

DELIMITER ;
