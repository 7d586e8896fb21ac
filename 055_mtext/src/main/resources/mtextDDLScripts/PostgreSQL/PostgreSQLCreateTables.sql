-- Tables of the document store and its package store on PostgreSQL, run by StorageCreator when
-- MTextDatabaseAdapter finds no storage (automatic creation on). The schema ${SCHEMA} must exist.

-- id sequences, read by PostgreSQLDatabase.readSequenceValue / readSequenceIncrement
create sequence ${SCHEMA}.MXCSDOCSEQ${STATEMENT_SEPARATOR}
create sequence ${SCHEMA}.MXCSFOLSEQ${STATEMENT_SEPARATOR}
create sequence ${SCHEMA}.MXCSERSEQ${STATEMENT_SEPARATOR}
create sequence ${SCHEMA}.MXCSINSTPKGSEQ${STATEMENT_SEPARATOR}
create sequence ${SCHEMA}.MXCSINSTFOLSEQ${STATEMENT_SEPARATOR}
create sequence ${SCHEMA}.MXCSINSTGRPSEQ${STATEMENT_SEPARATOR}

create table ${SCHEMA}.MXCSSERVERINFO (
  SIGUID varchar(64),
  SISERVER varchar(256),
  SIDESCRIPTION varchar(1024),
  SIDATABASEVERSION integer,
  SIUNCOMMITTEDPACKAGES integer,
  SIUSEACTIVATIONPACKAGES integer,
  SILATESTACTIVATIONDATE timestamp,
  SIREPOSITORYURL varchar(1024),
  SISECRET varchar(256))${STATEMENT_SEPARATOR}

create table ${SCHEMA}.MXCSDOCFOLDERS (
  FLDRIDENT bigint not null primary key,
  FLDRPARENT bigint not null,
  FLDRMODELVERSION bigint,
  FLDRNAME varchar(512) not null,
  FLDRSYSATTR integer,
  FLDRDESCRIPTION varchar(2048),
  unique (FLDRPARENT, FLDRNAME))${STATEMENT_SEPARATOR}

create table ${SCHEMA}.MXCSDOCUMENT (
  DOCIDENT bigint not null primary key,
  DOCTYPE integer not null,
  DOCFOLDER bigint not null,
  DOCNAME varchar(512) not null,
  DOCACTIVEVERSION bigint,
  DOCLASTVERSION bigint,
  DOCCHARSET varchar(64),
  DOCCREATORGUID varchar(256),
  DOCCREATEDDATE timestamp,
  DOCDESCRIPTION varchar(2048),
  DOCCHANGERGUID varchar(256),
  DOCCHANGEDDATE timestamp,
  DOCPASSWORD varchar(256),
  DOCLOCKEDBYGUID varchar(256),
  DOCLOCKEDUSERGUID varchar(256),
  DOCLOCKTYPE integer,
  DOCLOCKEDDATE timestamp,
  DOCPRINTEDBYGUID varchar(256),
  DOCPRINTEDDATE timestamp,
  DOCUSEVERSIONS integer,
  DOCSGNCOUNT integer,
  DOCTITLE varchar(1024),
  DOCCONTENTHASH varchar(256),
  DOCSTATE integer default 0 not null,
  DOCMETASTATE varchar(256),
  DOCMETAASSIGNEE varchar(256),
  unique (DOCFOLDER, DOCNAME))${STATEMENT_SEPARATOR}

create table ${SCHEMA}.MXCSDOCUMENTVERSIONS (
  VERIDENT bigint not null,
  VERVERSION bigint not null,
  VERDESCRIPTION varchar(2048),
  VERCHANGERGUID varchar(256),
  VERCHANGEDDATE timestamp,
  VERPASSWORD varchar(256),
  VERSGNCOUNT integer,
  VERCHARSET varchar(64),
  VERCONTENTHASH varchar(256),
  VERSTATE integer default 0,
  primary key (VERIDENT, VERVERSION))${STATEMENT_SEPARATOR}

create table ${SCHEMA}.MXCSDOCUMENTBLOBS (
  RBLBIDENT bigint not null,
  RBLBVERSION bigint not null,
  RBLBTYPE integer not null,
  RBLBCOMPRESSION integer,
  RBLBDATA bytea,
  primary key (RBLBIDENT, RBLBVERSION, RBLBTYPE))${STATEMENT_SEPARATOR}

create table ${SCHEMA}.MXCSDOCUMENTPROPERTIES (
  DCPPIDENT bigint not null,
  DCPPNAME varchar(512) not null,
  DCPPVALUE varchar(4000),
  DCPPSEQ bigint generated always as identity)${STATEMENT_SEPARATOR}
create index MXCSDOCUMENTPROPERTIES_IDENT on ${SCHEMA}.MXCSDOCUMENTPROPERTIES (DCPPIDENT)${STATEMENT_SEPARATOR}

create table ${SCHEMA}.MXCSDOCI18N (
  I18NIDENT bigint not null,
  I18NLOCALE varchar(64) not null,
  I18NTITLE varchar(1024),
  I18NDESCRIPTION varchar(2048),
  primary key (I18NIDENT, I18NLOCALE))${STATEMENT_SEPARATOR}

create table ${SCHEMA}.MXCSRESOURCE (
  RESIDENT bigint not null primary key,
  RESTYPE integer not null,
  RESFOLDER bigint not null,
  RESNAME varchar(512) not null,
  RESACTIVEVERSION bigint,
  RESLASTVERSION bigint,
  RESCHARSET varchar(64),
  RESCREATORGUID varchar(256),
  RESCREATEDDATE timestamp,
  RESDESCRIPTION varchar(2048),
  RESCHANGERGUID varchar(256),
  RESCHANGEDDATE timestamp,
  RESUSEVERSIONS integer,
  RESTITLE varchar(1024),
  RESCONTENTHASH varchar(256),
  RESPROJECT bigint,
  RESSTATE integer default 0 not null,
  unique (RESFOLDER, RESNAME))${STATEMENT_SEPARATOR}

create table ${SCHEMA}.MXCSRESOURCEVERSIONS (
  RSVRIDENT bigint not null,
  RSVRVERSION bigint not null,
  RSVRDESCRIPTION varchar(2048),
  RSVRCHANGERGUID varchar(256),
  RSVRCHANGEDDATE timestamp,
  RSVRCHARSET varchar(64),
  RSVRTITLE varchar(1024),
  RSVRCONTENTHASH varchar(256),
  RSVRSTATE integer default 0,
  primary key (RSVRIDENT, RSVRVERSION))${STATEMENT_SEPARATOR}

create table ${SCHEMA}.MXCSRESOURCEBLOBS (
  RSBLIDENT bigint not null,
  RSBLVERSION bigint not null,
  RSBLTYPE integer not null,
  RSBLCOMPRESSION integer,
  RSBLDATA bytea,
  primary key (RSBLIDENT, RSBLVERSION, RSBLTYPE))${STATEMENT_SEPARATOR}

create table ${SCHEMA}.MXCSRESOURCEPROPERTIES (
  RSPPIDENT bigint not null,
  RSPPNAME varchar(512) not null,
  RSPPVALUE varchar(4000),
  RSPPSEQ bigint generated always as identity)${STATEMENT_SEPARATOR}
create index MXCSRESOURCEPROPERTIES_IDENT on ${SCHEMA}.MXCSRESOURCEPROPERTIES (RSPPIDENT)${STATEMENT_SEPARATOR}

create table ${SCHEMA}.MXCSRESI18N (
  RI18NIDENT bigint not null,
  RI18NLOCALE varchar(64) not null,
  RI18NTITLE varchar(1024),
  RI18NDESCRIPTION varchar(2048),
  primary key (RI18NIDENT, RI18NLOCALE))${STATEMENT_SEPARATOR}

create table ${SCHEMA}.MXCSDOCUMENTPROPDESCRIPTORS (
  DCPPDSNAME varchar(512) not null,
  DCPPDSLOCALE varchar(64) not null,
  DCPPDSVALUE varchar(4000) not null,
  DCPPDSDESCRIPTION varchar(4000),
  primary key (DCPPDSNAME, DCPPDSLOCALE, DCPPDSVALUE))${STATEMENT_SEPARATOR}

create table ${SCHEMA}.MXCSMODPREVIEW (
  MPDOCIDENT bigint not null,
  MPDOCVERSION bigint not null,
  MPCOMPRESSION integer,
  MPDATA bytea,
  primary key (MPDOCIDENT, MPDOCVERSION))${STATEMENT_SEPARATOR}

create table ${SCHEMA}.MXCSMODKEYS (
  MKDOCIDENT bigint not null,
  MKDOCVERSION bigint not null,
  MKVALUE varchar(1024))${STATEMENT_SEPARATOR}

create table ${SCHEMA}.MXCSOFFLINELOG (
  OFFIDENT bigint not null primary key,
  OFFDOCIDENT bigint not null,
  OFFOPERATION integer,
  OFFCHANGERGUID varchar(256),
  OFFCHANGEDDATE timestamp)${STATEMENT_SEPARATOR}

create table ${SCHEMA}.MXCSOFFLINEDOCUMENTS (
  OFDIDENT bigint not null primary key,
  OFDLOCALIDENT bigint,
  OFDREMOTEIDENT bigint,
  OFDTIMESTAMP timestamp)${STATEMENT_SEPARATOR}

create table ${SCHEMA}.MXCSOFFLINEPRINTBLOBS (
  PBLBIDENT bigint not null,
  PBLBDESTINATION varchar(1024),
  PBLBDOCNAME varchar(1024),
  PBLBDESCRIPTION varchar(2048),
  PBLBCOMPRESSION integer,
  PBLBTYPE integer not null,
  PBLBDATA bytea,
  primary key (PBLBIDENT, PBLBTYPE))${STATEMENT_SEPARATOR}

create table ${SCHEMA}.MXCSDOCPRINTINFO (
  PIFDOCIDENT bigint not null,
  PIFSEQUENCE bigint not null,
  PIFDESTINATION varchar(1024),
  PIFUSERGUID varchar(256),
  PIFTIMESTAMP timestamp,
  primary key (PIFDOCIDENT, PIFSEQUENCE))${STATEMENT_SEPARATOR}

create table ${SCHEMA}.MXCSDOCPRINTINFOKEYS (
  PIKDOCIDENT bigint not null,
  PIKPIFSEQUENCE bigint not null,
  PIKSEQUENCE bigint not null,
  PIKKEY varchar(512),
  PIKVALUE varchar(4000),
  primary key (PIKDOCIDENT, PIKPIFSEQUENCE, PIKSEQUENCE))${STATEMENT_SEPARATOR}

create table ${SCHEMA}.MXCSERASER (
  ERIDENT bigint not null primary key,
  ERNAME varchar(256) not null unique,
  ERSTATE integer,
  ERSCHEDULEDATE timestamp,
  ERALIVETIMESTAMP timestamp)${STATEMENT_SEPARATOR}

create table ${SCHEMA}.MXCS_SYNCHRONIZATION_STATE (
  ID integer generated always as identity primary key,
  STATE varchar(256),
  RESULT_DATA text)${STATEMENT_SEPARATOR}

-- package store
create table ${SCHEMA}.MXCSINSTFOLDERS (
  INSFIDENT bigint not null primary key,
  INSFPARENT bigint not null,
  INSFNAME varchar(512) not null,
  INSFSYSATTR integer,
  INSFACTIVEVERSION bigint,
  unique (INSFPARENT, INSFNAME))${STATEMENT_SEPARATOR}

create table ${SCHEMA}.MXCSINSTPCKGS (
  IPIDENT bigint not null primary key,
  IPFOLDER bigint not null,
  IPVERSION bigint,
  IPTYPE integer,
  IPCREATORGUID varchar(256),
  IPCREATEDDATE timestamp,
  IPACTIVATEDATE timestamp,
  IPACTIVATEGROUP bigint)${STATEMENT_SEPARATOR}

-- packages related to a folder, removed with the folder
create table ${SCHEMA}.MXCSINSTPCGS (
  IPFOLDERIDENT bigint not null,
  IPIDENT bigint not null,
  primary key (IPFOLDERIDENT, IPIDENT))${STATEMENT_SEPARATOR}

create table ${SCHEMA}.MXCSINSTBLOBS (
  IPBIDENT bigint not null primary key,
  IPBCOMPRESSION integer,
  IPBDATA bytea)${STATEMENT_SEPARATOR}

create table ${SCHEMA}.MXCSPACKAGEGROUPS (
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
  PGTYPE integer)${STATEMENT_SEPARATOR}

create table ${SCHEMA}.MXCSPACKAGEINFO (PICURRENTVERSION bigint)${STATEMENT_SEPARATOR}
