-- Run last by StorageCreator after OracleCreateTables.sql. The store needs no triggers on
-- Oracle; the server information row written here carries the storage version that
-- MTextDatabaseAdapter expects, so the storage counts as created only once every table exists.
insert into ${SCHEMA}.MXCSSERVERINFO (SIGUID, SISERVER, SIDESCRIPTION, SIDATABASEVERSION, SIUNCOMMITTEDPACKAGES, SIUSEACTIVATIONPACKAGES, SISECRET)
  values ('', '${SERVER_INFO_DATABASE_NAME}', '${DATABASE_DESCRIPTION}', 32, 0, 0, '${DATABASE_SECRET}')${STATEMENT_SEPARATOR}
