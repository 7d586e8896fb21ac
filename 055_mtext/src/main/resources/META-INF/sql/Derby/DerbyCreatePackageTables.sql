-- Package tables of the document store on an embedded Derby database (schema MXCS), run by
-- DerbyDatabase.createEmptySchema after the package schema version table has been created.

-- identity tables, read by DerbyDatabase.getNextIdentityValue; MXCSINSTPKGID gives the first of a
-- block of DerbyPackageDatabase.getNumberOfReservedIds() package ids, so it steps by that number
create table MXCS.MXCSINSFOLID (ID bigint generated always as identity);
create table MXCS.MXCSINSTPKGID (ID bigint generated always as identity (increment by 50));

create table MXCS.MXCSINSTFOLDERS (
  INSFIDENT bigint not null primary key,
  INSFPARENT bigint not null,
  INSFNAME varchar(512) not null,
  INSFSYSATTR integer,
  INSFACTIVEVERSION bigint,
  unique (INSFPARENT, INSFNAME));

create table MXCS.MXCSINSTPCKGS (
  IPIDENT bigint not null primary key,
  IPFOLDER bigint not null,
  IPVERSION bigint,
  IPTYPE integer,
  IPCREATORGUID varchar(256),
  IPCREATEDDATE timestamp,
  IPACTIVATEDATE timestamp,
  IPACTIVATEGROUP bigint);

create table MXCS.MXCSINSTBLOBS (
  IPBIDENT bigint not null primary key,
  IPBCOMPRESSION integer,
  IPBDATA blob);

create table MXCS.MXCSPACKAGEGROUPS (
  PGIDENT bigint not null primary key,
  PGNAME varchar(512),
  PGVERSIONLABEL varchar(256),
  PGVERSION bigint,
  PGCREATORGUID varchar(256),
  PGCREATORNAME varchar(256),
  PGCREATEDDATE timestamp,
  PGSCHEDULERGUID varchar(256),
  PGSCHEDULEDDATE timestamp,
  PGACTIVATEDATE timestamp,
  PGDESCRIPTION varchar(2048),
  PGDEPENDS bigint,
  PGDEPENDENCIES varchar(4000),
  PGTYPE integer);

insert into MXCS.MXCSDERBYPKGSCHEMAVERSION (VERSIONNUMBER) values (4);
