-- KSQL catalogue for PostgreSQL: views of the current schema with names in upper case, and the
-- procedures the library calls through EXEC. Idempotent; the KSQL driver runs it once per database.
-- BaseDB passes names as callers give them, so the names compare ignoring case, as on MySQL.
CREATE COLLATION IF NOT EXISTS KSQL_CI (provider = icu, locale = 'und-u-ks-level2', deterministic = false);

DROP VIEW IF EXISTS KSQL_USERTABLES, KSQL_USERCOLUMNS, KSQL_INDEXES;

CREATE VIEW KSQL_USERTABLES AS
SELECT UPPER(tablename) COLLATE KSQL_CI AS KSQL_TABNAME
FROM pg_tables WHERE schemaname = current_schema();

CREATE VIEW KSQL_USERCOLUMNS AS
SELECT UPPER(c.table_name) COLLATE KSQL_CI AS KSQL_TABNAME, UPPER(c.column_name) COLLATE KSQL_CI AS KSQL_COL_NAME
FROM information_schema.columns c JOIN pg_tables t ON t.schemaname = c.table_schema AND t.tablename = c.table_name
WHERE c.table_schema = current_schema() ORDER BY c.table_name, c.ordinal_position;

CREATE VIEW KSQL_INDEXES AS
SELECT UPPER(indexname) COLLATE KSQL_CI AS KSQL_INDNAME, UPPER(tablename) COLLATE KSQL_CI AS KSQL_TABNAME
FROM pg_indexes WHERE schemaname = current_schema();

-- P_ALTERPK 'pk name', 'table', 'column list', 'flag': gives the table this primary key, in
-- place of any it has. The flag is taken and not used.
CREATE OR REPLACE PROCEDURE P_ALTERPK(pk_name VARCHAR, tab_name VARCHAR, col_list VARCHAR, flag VARCHAR)
LANGUAGE plpgsql AS $$
DECLARE
    old_pk NAME;
BEGIN
    SELECT con.conname INTO old_pk FROM pg_constraint con JOIN pg_class c ON c.oid = con.conrelid
    WHERE con.contype = 'p' AND c.relname = LOWER(tab_name) AND c.relnamespace = current_schema()::regnamespace;
    IF old_pk IS NOT NULL THEN
        EXECUTE format('ALTER TABLE %I DROP CONSTRAINT %I', LOWER(tab_name), old_pk);
    END IF;
    EXECUTE format('ALTER TABLE %I ADD CONSTRAINT %I PRIMARY KEY (%s)', LOWER(tab_name), LOWER(pk_name), col_list);
END $$;

-- p_DropIdx 'index', 'table': drops the index of the table when it exists.
CREATE OR REPLACE PROCEDURE p_DropIdx(idx_name VARCHAR, tab_name VARCHAR)
LANGUAGE plpgsql AS $$
BEGIN
    IF EXISTS (SELECT 1 FROM pg_indexes WHERE schemaname = current_schema()
               AND indexname = LOWER(idx_name) AND tablename = LOWER(tab_name)) THEN
        EXECUTE format('DROP INDEX %I', LOWER(idx_name));
    END IF;
END $$;
