-- Tables of the document store and its package store on Oracle, run by StorageCreator when
-- MTextDatabaseAdapter finds no storage (automatic creation on). The schema ${SCHEMA} must exist.
-- Written in the form of the PostgreSQL scripts; not tried on a Oracle server here.

-- id sequences, read by OracleDatabase.readSequenceValue / getSequenceIncrement
create sequence ${SCHEMA}.MXCSDOCSEQ${STATEMENT_SEPARATOR}
create sequence ${SCHEMA}.MXCSFOLSEQ${STATEMENT_SEPARATOR}
create sequence ${SCHEMA}.MXCSERSEQ${STATEMENT_SEPARATOR}
create sequence ${SCHEMA}.MXCSINSTPKGSEQ${STATEMENT_SEPARATOR}
create sequence ${SCHEMA}.MXCSINSTFOLSEQ${STATEMENT_SEPARATOR}
create sequence ${SCHEMA}.MXCSINSTGRPSEQ${STATEMENT_SEPARATOR}

create table ${SCHEMA}.MXCSSERVERINFO (
  SIGUID varchar2(64),
  SISERVER varchar2(256),
  SIDESCRIPTION varchar2(1024),
  SIDATABASEVERSION number(10),
  SIUNCOMMITTEDPACKAGES number(10),
  SIUSEACTIVATIONPACKAGES number(10),
  SILATESTACTIVATIONDATE timestamp,
  SIREPOSITORYURL varchar2(1024),
  SISECRET varchar2(256))${STATEMENT_SEPARATOR}

create table ${SCHEMA}.MXCSDOCFOLDERS (
  FLDRIDENT number(19) not null primary key,
  FLDRPARENT number(19) not null,
  FLDRMODELVERSION number(19),
  FLDRNAME varchar2(512) not null,
  FLDRSYSATTR number(10),
  FLDRDESCRIPTION varchar2(2048),
  unique (FLDRPARENT, FLDRNAME))${STATEMENT_SEPARATOR}

create table ${SCHEMA}.MXCSDOCUMENT (
  DOCIDENT number(19) not null primary key,
  DOCTYPE number(10) not null,
  DOCFOLDER number(19) not null,
  DOCNAME varchar2(512) not null,
  DOCACTIVEVERSION number(19),
  DOCLASTVERSION number(19),
  DOCCHARSET varchar2(64),
  DOCCREATORGUID varchar2(256),
  DOCCREATEDDATE timestamp,
  DOCDESCRIPTION varchar2(2048),
  DOCCHANGERGUID varchar2(256),
  DOCCHANGEDDATE timestamp,
  DOCPASSWORD varchar2(256),
  DOCLOCKEDBYGUID varchar2(256),
  DOCLOCKEDUSERGUID varchar2(256),
  DOCLOCKTYPE number(10),
  DOCLOCKEDDATE timestamp,
  DOCPRINTEDBYGUID varchar2(256),
  DOCPRINTEDDATE timestamp,
  DOCUSEVERSIONS number(10),
  DOCSGNCOUNT number(10),
  DOCTITLE varchar2(1024),
  DOCCONTENTHASH varchar2(256),
  DOCSTATE number(10) default 0 not null,
  DOCMETASTATE varchar2(256),
  DOCMETAASSIGNEE varchar2(256),
  unique (DOCFOLDER, DOCNAME))${STATEMENT_SEPARATOR}

create table ${SCHEMA}.MXCSDOCUMENTVERSIONS (
  VERIDENT number(19) not null,
  VERVERSION number(19) not null,
  VERDESCRIPTION varchar2(2048),
  VERCHANGERGUID varchar2(256),
  VERCHANGEDDATE timestamp,
  VERPASSWORD varchar2(256),
  VERSGNCOUNT number(10),
  VERCHARSET varchar2(64),
  VERCONTENTHASH varchar2(256),
  VERSTATE number(10) default 0,
  primary key (VERIDENT, VERVERSION))${STATEMENT_SEPARATOR}

create table ${SCHEMA}.MXCSDOCUMENTBLOBS (
  RBLBIDENT number(19) not null,
  RBLBVERSION number(19) not null,
  RBLBTYPE number(10) not null,
  RBLBCOMPRESSION number(10),
  RBLBDATA blob,
  primary key (RBLBIDENT, RBLBVERSION, RBLBTYPE))${STATEMENT_SEPARATOR}

create table ${SCHEMA}.MXCSDOCUMENTPROPERTIES (
  DCPPIDENT number(19) not null,
  DCPPNAME varchar2(512) not null,
  DCPPVALUE varchar2(4000),
  DCPPSEQ number(19) generated always as identity)${STATEMENT_SEPARATOR}
create index ${SCHEMA}.MXCSDOCUMENTPROPERTIES_IDENT on ${SCHEMA}.MXCSDOCUMENTPROPERTIES (DCPPIDENT)${STATEMENT_SEPARATOR}

create table ${SCHEMA}.MXCSDOCI18N (
  I18NIDENT number(19) not null,
  I18NLOCALE varchar2(64) not null,
  I18NTITLE varchar2(1024),
  I18NDESCRIPTION varchar2(2048),
  primary key (I18NIDENT, I18NLOCALE))${STATEMENT_SEPARATOR}

create table ${SCHEMA}.MXCSRESOURCE (
  RESIDENT number(19) not null primary key,
  RESTYPE number(10) not null,
  RESFOLDER number(19) not null,
  RESNAME varchar2(512) not null,
  RESACTIVEVERSION number(19),
  RESLASTVERSION number(19),
  RESCHARSET varchar2(64),
  RESCREATORGUID varchar2(256),
  RESCREATEDDATE timestamp,
  RESDESCRIPTION varchar2(2048),
  RESCHANGERGUID varchar2(256),
  RESCHANGEDDATE timestamp,
  RESUSEVERSIONS number(10),
  RESTITLE varchar2(1024),
  RESCONTENTHASH varchar2(256),
  RESPROJECT number(19),
  RESSTATE number(10) default 0 not null,
  unique (RESFOLDER, RESNAME))${STATEMENT_SEPARATOR}

create table ${SCHEMA}.MXCSRESOURCEVERSIONS (
  RSVRIDENT number(19) not null,
  RSVRVERSION number(19) not null,
  RSVRDESCRIPTION varchar2(2048),
  RSVRCHANGERGUID varchar2(256),
  RSVRCHANGEDDATE timestamp,
  RSVRCHARSET varchar2(64),
  RSVRTITLE varchar2(1024),
  RSVRCONTENTHASH varchar2(256),
  RSVRSTATE number(10) default 0,
  primary key (RSVRIDENT, RSVRVERSION))${STATEMENT_SEPARATOR}

create table ${SCHEMA}.MXCSRESOURCEBLOBS (
  RSBLIDENT number(19) not null,
  RSBLVERSION number(19) not null,
  RSBLTYPE number(10) not null,
  RSBLCOMPRESSION number(10),
  RSBLDATA blob,
  primary key (RSBLIDENT, RSBLVERSION, RSBLTYPE))${STATEMENT_SEPARATOR}

create table ${SCHEMA}.MXCSRESOURCEPROPERTIES (
  RSPPIDENT number(19) not null,
  RSPPNAME varchar2(512) not null,
  RSPPVALUE varchar2(4000),
  RSPPSEQ number(19) generated always as identity)${STATEMENT_SEPARATOR}
create index ${SCHEMA}.MXCSRESOURCEPROPERTIES_IDENT on ${SCHEMA}.MXCSRESOURCEPROPERTIES (RSPPIDENT)${STATEMENT_SEPARATOR}

create table ${SCHEMA}.MXCSRESI18N (
  RI18NIDENT number(19) not null,
  RI18NLOCALE varchar2(64) not null,
  RI18NTITLE varchar2(1024),
  RI18NDESCRIPTION varchar2(2048),
  primary key (RI18NIDENT, RI18NLOCALE))${STATEMENT_SEPARATOR}

create table ${SCHEMA}.MXCSDOCUMENTPROPDESCRIPTORS (
  DCPPDSNAME varchar2(512) not null,
  DCPPDSLOCALE varchar2(64) not null,
  DCPPDSVALUE varchar2(4000) not null,
  DCPPDSDESCRIPTION varchar2(4000),
  primary key (DCPPDSNAME, DCPPDSLOCALE, DCPPDSVALUE))${STATEMENT_SEPARATOR}

create table ${SCHEMA}.MXCSMODPREVIEW (
  MPDOCIDENT number(19) not null,
  MPDOCVERSION number(19) not null,
  MPCOMPRESSION number(10),
  MPDATA blob,
  primary key (MPDOCIDENT, MPDOCVERSION))${STATEMENT_SEPARATOR}

create table ${SCHEMA}.MXCSMODKEYS (
  MKDOCIDENT number(19) not null,
  MKDOCVERSION number(19) not null,
  MKVALUE varchar2(1024))${STATEMENT_SEPARATOR}

create table ${SCHEMA}.MXCSOFFLINELOG (
  OFFIDENT number(19) not null primary key,
  OFFDOCIDENT number(19) not null,
  OFFOPERATION number(10),
  OFFCHANGERGUID varchar2(256),
  OFFCHANGEDDATE timestamp)${STATEMENT_SEPARATOR}

create table ${SCHEMA}.MXCSOFFLINEDOCUMENTS (
  OFDIDENT number(19) not null primary key,
  OFDLOCALIDENT number(19),
  OFDREMOTEIDENT number(19),
  OFDTIMESTAMP timestamp)${STATEMENT_SEPARATOR}

create table ${SCHEMA}.MXCSOFFLINEPRINTBLOBS (
  PBLBIDENT number(19) not null,
  PBLBDESTINATION varchar2(1024),
  PBLBDOCNAME varchar2(1024),
  PBLBDESCRIPTION varchar2(2048),
  PBLBCOMPRESSION number(10),
  PBLBTYPE number(10) not null,
  PBLBDATA blob,
  primary key (PBLBIDENT, PBLBTYPE))${STATEMENT_SEPARATOR}

create table ${SCHEMA}.MXCSDOCPRINTINFO (
  PIFDOCIDENT number(19) not null,
  PIFSEQUENCE number(19) not null,
  PIFDESTINATION varchar2(1024),
  PIFUSERGUID varchar2(256),
  PIFTIMESTAMP timestamp,
  primary key (PIFDOCIDENT, PIFSEQUENCE))${STATEMENT_SEPARATOR}

create table ${SCHEMA}.MXCSDOCPRINTINFOKEYS (
  PIKDOCIDENT number(19) not null,
  PIKPIFSEQUENCE number(19) not null,
  PIKSEQUENCE number(19) not null,
  PIKKEY varchar2(512),
  PIKVALUE varchar2(4000),
  primary key (PIKDOCIDENT, PIKPIFSEQUENCE, PIKSEQUENCE))${STATEMENT_SEPARATOR}

create table ${SCHEMA}.MXCSERASER (
  ERIDENT number(19) not null primary key,
  ERNAME varchar2(256) not null unique,
  ERSTATE number(10),
  ERSCHEDULEDATE timestamp,
  ERALIVETIMESTAMP timestamp)${STATEMENT_SEPARATOR}

create table ${SCHEMA}.MXCS_SYNCHRONIZATION_STATE (
  ID number(10) generated always as identity primary key,
  STATE varchar2(256),
  RESULT_DATA clob)${STATEMENT_SEPARATOR}

-- package store
create table ${SCHEMA}.MXCSINSTFOLDERS (
  INSFIDENT number(19) not null primary key,
  INSFPARENT number(19) not null,
  INSFNAME varchar2(512) not null,
  INSFSYSATTR number(10),
  INSFACTIVEVERSION number(19),
  unique (INSFPARENT, INSFNAME))${STATEMENT_SEPARATOR}

create table ${SCHEMA}.MXCSINSTPCKGS (
  IPIDENT number(19) not null primary key,
  IPFOLDER number(19) not null,
  IPVERSION number(19),
  IPTYPE number(10),
  IPCREATORGUID varchar2(256),
  IPCREATEDDATE timestamp,
  IPACTIVATEDATE timestamp,
  IPACTIVATEGROUP number(19))${STATEMENT_SEPARATOR}

-- packages related to a folder, removed with the folder
create table ${SCHEMA}.MXCSINSTPCGS (
  IPFOLDERIDENT number(19) not null,
  IPIDENT number(19) not null,
  primary key (IPFOLDERIDENT, IPIDENT))${STATEMENT_SEPARATOR}

create table ${SCHEMA}.MXCSINSTBLOBS (
  IPBIDENT number(19) not null primary key,
  IPBCOMPRESSION number(10),
  IPBDATA blob)${STATEMENT_SEPARATOR}

create table ${SCHEMA}.MXCSPACKAGEGROUPS (
  PGIDENT number(19) not null primary key,
  PGNAME varchar2(512),
  PGVERSIONLABEL varchar2(256),
  PGVERSION number(19),
  PGCREATORGUID varchar2(256),
  PGCREATORNAME varchar2(256),
  PGCREATEDDATE timestamp,
  PGSCHEDULERGUID varchar2(256),
  PGSCHEDULEDDATE timestamp,
  PGACTIVATEDATE timestamp,
  PGDESCRIPTION varchar2(2048),
  PGDEPENDS number(19),
  PGDEPENDENCIES varchar2(4000),
  PGTYPE number(10))${STATEMENT_SEPARATOR}

create table ${SCHEMA}.MXCSPACKAGEINFO (PICURRENTVERSION number(19))${STATEMENT_SEPARATOR}
