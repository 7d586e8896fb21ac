-- Tables of the document store and its package store on MS SQL Server, run by StorageCreator when
-- MTextDatabaseAdapter finds no storage (automatic creation on). The schema ${SCHEMA} must exist.
-- Written in the form of the PostgreSQL scripts; not tried on a MS SQL Server server here.

-- id tables and their procedures, called by MSSQLDatabase.generateNewID as {? = call <schema>.nextvalue_<table>};
-- getSequenceIncrement reads the identity increment of the table
create table ${SCHEMA}.MXCSDOCID (ID bigint identity(1,1) not null primary key)${STATEMENT_SEPARATOR}
create procedure ${SCHEMA}.nextvalue_MXCSDOCID as begin set nocount on declare @id bigint insert into ${SCHEMA}.MXCSDOCID default values set @id = scope_identity() delete from ${SCHEMA}.MXCSDOCID where ID < @id return @id end${STATEMENT_SEPARATOR}
create table ${SCHEMA}.MXCSFOLID (ID bigint identity(1,1) not null primary key)${STATEMENT_SEPARATOR}
create procedure ${SCHEMA}.nextvalue_MXCSFOLID as begin set nocount on declare @id bigint insert into ${SCHEMA}.MXCSFOLID default values set @id = scope_identity() delete from ${SCHEMA}.MXCSFOLID where ID < @id return @id end${STATEMENT_SEPARATOR}
create table ${SCHEMA}.MXCSERID (ID bigint identity(1,1) not null primary key)${STATEMENT_SEPARATOR}
create procedure ${SCHEMA}.nextvalue_MXCSERID as begin set nocount on declare @id bigint insert into ${SCHEMA}.MXCSERID default values set @id = scope_identity() delete from ${SCHEMA}.MXCSERID where ID < @id return @id end${STATEMENT_SEPARATOR}
create table ${SCHEMA}.MXCSINSTPKGID (ID bigint identity(1,1) not null primary key)${STATEMENT_SEPARATOR}
create procedure ${SCHEMA}.nextvalue_MXCSINSTPKGID as begin set nocount on declare @id bigint insert into ${SCHEMA}.MXCSINSTPKGID default values set @id = scope_identity() delete from ${SCHEMA}.MXCSINSTPKGID where ID < @id return @id end${STATEMENT_SEPARATOR}
create table ${SCHEMA}.MXCSINSTFOLID (ID bigint identity(1,1) not null primary key)${STATEMENT_SEPARATOR}
create procedure ${SCHEMA}.nextvalue_MXCSINSTFOLID as begin set nocount on declare @id bigint insert into ${SCHEMA}.MXCSINSTFOLID default values set @id = scope_identity() delete from ${SCHEMA}.MXCSINSTFOLID where ID < @id return @id end${STATEMENT_SEPARATOR}
create table ${SCHEMA}.MXCSINSTGRPID (ID bigint identity(1,1) not null primary key)${STATEMENT_SEPARATOR}
create procedure ${SCHEMA}.nextvalue_MXCSINSTGRPID as begin set nocount on declare @id bigint insert into ${SCHEMA}.MXCSINSTGRPID default values set @id = scope_identity() delete from ${SCHEMA}.MXCSINSTGRPID where ID < @id return @id end${STATEMENT_SEPARATOR}

create table ${SCHEMA}.MXCSSERVERINFO (
  SIGUID varchar(64),
  SISERVER varchar(256),
  SIDESCRIPTION varchar(1024),
  SIDATABASEVERSION integer,
  SIUNCOMMITTEDPACKAGES integer,
  SIUSEACTIVATIONPACKAGES integer,
  SILATESTACTIVATIONDATE datetime2,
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
  DOCCREATEDDATE datetime2,
  DOCDESCRIPTION varchar(2048),
  DOCCHANGERGUID varchar(256),
  DOCCHANGEDDATE datetime2,
  DOCPASSWORD varchar(256),
  DOCLOCKEDBYGUID varchar(256),
  DOCLOCKEDUSERGUID varchar(256),
  DOCLOCKTYPE integer,
  DOCLOCKEDDATE datetime2,
  DOCPRINTEDBYGUID varchar(256),
  DOCPRINTEDDATE datetime2,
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
  VERCHANGEDDATE datetime2,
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
  RBLBDATA varbinary(max),
  primary key (RBLBIDENT, RBLBVERSION, RBLBTYPE))${STATEMENT_SEPARATOR}

create table ${SCHEMA}.MXCSDOCUMENTPROPERTIES (
  DCPPIDENT bigint not null,
  DCPPNAME varchar(512) not null,
  DCPPVALUE varchar(4000),
  DCPPSEQ bigint identity(1,1))${STATEMENT_SEPARATOR}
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
  RESCREATEDDATE datetime2,
  RESDESCRIPTION varchar(2048),
  RESCHANGERGUID varchar(256),
  RESCHANGEDDATE datetime2,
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
  RSVRCHANGEDDATE datetime2,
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
  RSBLDATA varbinary(max),
  primary key (RSBLIDENT, RSBLVERSION, RSBLTYPE))${STATEMENT_SEPARATOR}

create table ${SCHEMA}.MXCSRESOURCEPROPERTIES (
  RSPPIDENT bigint not null,
  RSPPNAME varchar(512) not null,
  RSPPVALUE varchar(4000),
  RSPPSEQ bigint identity(1,1))${STATEMENT_SEPARATOR}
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
  MPDATA varbinary(max),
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
  OFFCHANGEDDATE datetime2)${STATEMENT_SEPARATOR}

create table ${SCHEMA}.MXCSOFFLINEDOCUMENTS (
  OFDIDENT bigint not null primary key,
  OFDLOCALIDENT bigint,
  OFDREMOTEIDENT bigint,
  OFDTIMESTAMP datetime2)${STATEMENT_SEPARATOR}

create table ${SCHEMA}.MXCSOFFLINEPRINTBLOBS (
  PBLBIDENT bigint not null,
  PBLBDESTINATION varchar(1024),
  PBLBDOCNAME varchar(1024),
  PBLBDESCRIPTION varchar(2048),
  PBLBCOMPRESSION integer,
  PBLBTYPE integer not null,
  PBLBDATA varbinary(max),
  primary key (PBLBIDENT, PBLBTYPE))${STATEMENT_SEPARATOR}

create table ${SCHEMA}.MXCSDOCPRINTINFO (
  PIFDOCIDENT bigint not null,
  PIFSEQUENCE bigint not null,
  PIFDESTINATION varchar(1024),
  PIFUSERGUID varchar(256),
  PIFTIMESTAMP datetime2,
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
  ERSCHEDULEDATE datetime2,
  ERALIVETIMESTAMP datetime2)${STATEMENT_SEPARATOR}

create table ${SCHEMA}.MXCS_SYNCHRONIZATION_STATE (
  ID integer identity(1,1) primary key,
  STATE varchar(256),
  RESULT_DATA varchar(max))${STATEMENT_SEPARATOR}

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
  IPCREATEDDATE datetime2,
  IPACTIVATEDATE datetime2,
  IPACTIVATEGROUP bigint)${STATEMENT_SEPARATOR}

-- packages related to a folder, removed with the folder
create table ${SCHEMA}.MXCSINSTPCGS (
  IPFOLDERIDENT bigint not null,
  IPIDENT bigint not null,
  primary key (IPFOLDERIDENT, IPIDENT))${STATEMENT_SEPARATOR}

create table ${SCHEMA}.MXCSINSTBLOBS (
  IPBIDENT bigint not null primary key,
  IPBCOMPRESSION integer,
  IPBDATA varbinary(max))${STATEMENT_SEPARATOR}

create table ${SCHEMA}.MXCSPACKAGEGROUPS (
  PGIDENT bigint not null primary key,
  PGNAME varchar(512),
  PGVERSIONLABEL varchar(256),
  PGVERSION bigint,
  PGCREATORGUID varchar(256),
  PGCREATORNAME varchar(256),
  PGCREATEDDATE datetime2,
  PGSCHEDULERGUID varchar(256),
  PGSCHEDULEDDATE datetime2,
  PGACTIVATEDATE datetime2,
  PGDESCRIPTION varchar(2048),
  PGDEPENDS bigint,
  PGDEPENDENCIES varchar(4000),
  PGTYPE integer)${STATEMENT_SEPARATOR}

create table ${SCHEMA}.MXCSPACKAGEINFO (PICURRENTVERSION bigint)${STATEMENT_SEPARATOR}
