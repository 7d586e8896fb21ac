-- The one temporary table that OracleDocumentDatabase fills with id values (it issues no create itself).
create global temporary table ${SCHEMA}.MXCSTEMP_LONG (VALUE number(19) not null primary key) on commit delete rows${STATEMENT_SEPARATOR}
