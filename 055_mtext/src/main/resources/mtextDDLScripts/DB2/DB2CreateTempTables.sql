-- The fixed table that DB2DocumentDatabase fills with id values and empties after use (it issues no create itself).
create table ${SCHEMA}.MXCSTEMP_LONG (VALUE bigint not null)${STATEMENT_SEPARATOR}
