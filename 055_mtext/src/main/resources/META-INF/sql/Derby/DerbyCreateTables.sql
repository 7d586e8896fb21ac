-- Tables of the document store on an embedded Derby database (schema MXCS), run by
-- DerbyDatabase.createEmptySchema after the schema version table has been created.

-- identity tables, read by DerbyDatabase.getNextIdentityValue; MXCSDOCID gives the first of a block
-- of DerbyDocumentDatabase.getNumberOfReservedIds() document ids, so it steps by that number
create table MXCS.MXCSFOLID (ID bigint generated always as identity);
create table MXCS.MXCSDOCID (ID bigint generated always as identity (increment by 50));
create table MXCS.MXCSERID (ID bigint generated always as identity);
create table MXCS.MXCSFLDRTREEID (ID bigint generated always as identity);

create table MXCS.MXCSSERVERINFO (
  SIGUID varchar(64),
  SISERVER varchar(256),
  SIDESCRIPTION varchar(1024),
  SIDATABASEVERSION integer,
  SIUNCOMMITTEDPACKAGES integer,
  SIUSEACTIVATIONPACKAGES integer,
  SILATESTACTIVATIONDATE timestamp,
  SIREPOSITORYURL varchar(1024),
  SISECRET varchar(256));
insert into MXCS.MXCSSERVERINFO (SIGUID, SISERVER, SIDESCRIPTION, SIDATABASEVERSION, SIUNCOMMITTEDPACKAGES, SIUSEACTIVATIONPACKAGES)
  values ('', '', '', 0, 0, 0);

create table MXCS.MXCSDOCFOLDERS (
  FLDRIDENT bigint not null primary key,
  FLDRPARENT bigint not null,
  FLDRMODELVERSION bigint,
  FLDRNAME varchar(512) not null,
  FLDRSYSATTR integer,
  FLDRDESCRIPTION varchar(2048),
  unique (FLDRPARENT, FLDRNAME));

-- the folder tree version changes with every change of the folder tree
create table MXCS.MXCSFLDRTREEVER (VERSION bigint not null);
insert into MXCS.MXCSFLDRTREEVER (VERSION) values (0);
create procedure MXCS.UPDATEMXCSFLDTREEVER() language java parameter style java modifies sql data
  external name 'de.dorrevia.mtext.docstore.storage.derby.StoredProcedures.updateMxcsFldTreeVer';
create trigger MXCS.MXCSDOCFOLDERS_INSERT after insert on MXCS.MXCSDOCFOLDERS for each statement
  call MXCS.UPDATEMXCSFLDTREEVER();
create trigger MXCS.MXCSDOCFOLDERS_UPDATE after update on MXCS.MXCSDOCFOLDERS for each statement
  call MXCS.UPDATEMXCSFLDTREEVER();
create trigger MXCS.MXCSDOCFOLDERS_DELETE after delete on MXCS.MXCSDOCFOLDERS for each statement
  call MXCS.UPDATEMXCSFLDTREEVER();

create table MXCS.MXCSFOLDERLOCKS (FLDRNAME varchar(512) not null primary key);

create table MXCS.MXCSDOCUMENT (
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
  unique (DOCFOLDER, DOCNAME));

create table MXCS.MXCSDOCUMENTVERSIONS (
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
  primary key (VERIDENT, VERVERSION));

create table MXCS.MXCSDOCUMENTBLOBS (
  RBLBIDENT bigint not null,
  RBLBVERSION bigint not null,
  RBLBTYPE integer not null,
  RBLBCOMPRESSION integer,
  RBLBDATA blob,
  primary key (RBLBIDENT, RBLBVERSION, RBLBTYPE));

create table MXCS.MXCSDOCUMENTPROPERTIES (
  DCPPIDENT bigint not null,
  DCPPNAME varchar(512) not null,
  DCPPVALUE varchar(4000),
  DCPPSEQ bigint generated always as identity);
create index MXCS.MXCSDOCUMENTPROPERTIES_IDENT on MXCS.MXCSDOCUMENTPROPERTIES (DCPPIDENT);

create table MXCS.MXCSDOCI18N (
  I18NIDENT bigint not null,
  I18NLOCALE varchar(64) not null,
  I18NTITLE varchar(1024),
  I18NDESCRIPTION varchar(2048),
  primary key (I18NIDENT, I18NLOCALE));

create table MXCS.MXCSRESOURCE (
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
  unique (RESFOLDER, RESNAME));

create table MXCS.MXCSRESOURCEVERSIONS (
  RSVRIDENT bigint not null,
  RSVRVERSION bigint not null,
  RSVRDESCRIPTION varchar(2048),
  RSVRCHANGERGUID varchar(256),
  RSVRCHANGEDDATE timestamp,
  RSVRCHARSET varchar(64),
  RSVRTITLE varchar(1024),
  RSVRCONTENTHASH varchar(256),
  RSVRSTATE integer default 0,
  primary key (RSVRIDENT, RSVRVERSION));

create table MXCS.MXCSRESOURCEBLOBS (
  RSBLIDENT bigint not null,
  RSBLVERSION bigint not null,
  RSBLTYPE integer not null,
  RSBLCOMPRESSION integer,
  RSBLDATA blob,
  primary key (RSBLIDENT, RSBLVERSION, RSBLTYPE));

create table MXCS.MXCSRESOURCEPROPERTIES (
  RSPPIDENT bigint not null,
  RSPPNAME varchar(512) not null,
  RSPPVALUE varchar(4000),
  RSPPSEQ bigint generated always as identity);
create index MXCS.MXCSRESOURCEPROPERTIES_IDENT on MXCS.MXCSRESOURCEPROPERTIES (RSPPIDENT);

create table MXCS.MXCSRESI18N (
  RI18NIDENT bigint not null,
  RI18NLOCALE varchar(64) not null,
  RI18NTITLE varchar(1024),
  RI18NDESCRIPTION varchar(2048),
  primary key (RI18NIDENT, RI18NLOCALE));

create table MXCS.MXCSDOCUMENTPROPDESCRIPTORS (
  DCPPDSNAME varchar(512) not null,
  DCPPDSLOCALE varchar(64) not null,
  DCPPDSVALUE varchar(4000) not null,
  DCPPDSDESCRIPTION varchar(4000),
  primary key (DCPPDSNAME, DCPPDSLOCALE, DCPPDSVALUE));

create table MXCS.MXCSMODPREVIEW (
  MPDOCIDENT bigint not null,
  MPDOCVERSION bigint not null,
  MPCOMPRESSION integer,
  MPDATA blob,
  primary key (MPDOCIDENT, MPDOCVERSION));

create table MXCS.MXCSMODKEYS (
  MKDOCIDENT bigint not null,
  MKDOCVERSION bigint not null,
  MKVALUE varchar(1024));

create table MXCS.MXCSOFFLINELOG (
  OFFIDENT bigint not null primary key,
  OFFDOCIDENT bigint not null,
  OFFOPERATION integer,
  OFFCHANGERGUID varchar(256),
  OFFCHANGEDDATE timestamp);

create table MXCS.MXCSOFFLINEDOCUMENTS (
  OFDIDENT bigint not null primary key,
  OFDLOCALIDENT bigint,
  OFDREMOTEIDENT bigint,
  OFDTIMESTAMP timestamp);

create table MXCS.MXCSOFFLINEPRINTBLOBS (
  PBLBIDENT bigint not null,
  PBLBDESTINATION varchar(1024),
  PBLBDOCNAME varchar(1024),
  PBLBDESCRIPTION varchar(2048),
  PBLBCOMPRESSION integer,
  PBLBTYPE integer not null,
  PBLBDATA blob,
  primary key (PBLBIDENT, PBLBTYPE));

create table MXCS.MXCSDOCPRINTINFO (
  PIFDOCIDENT bigint not null,
  PIFSEQUENCE bigint not null,
  PIFDESTINATION varchar(1024),
  PIFUSERGUID varchar(256),
  PIFTIMESTAMP timestamp,
  primary key (PIFDOCIDENT, PIFSEQUENCE));

create table MXCS.MXCSDOCPRINTINFOKEYS (
  PIKDOCIDENT bigint not null,
  PIKPIFSEQUENCE bigint not null,
  PIKSEQUENCE bigint not null,
  PIKKEY varchar(512),
  PIKVALUE varchar(4000),
  primary key (PIKDOCIDENT, PIKPIFSEQUENCE, PIKSEQUENCE));

create table MXCS.MXCSQUERYCACHE (
  QCIDENT varchar(256) not null primary key,
  QCQUERY blob,
  QCRESULT blob);

create table MXCS.MXCSERASER (
  ERIDENT bigint not null primary key,
  ERNAME varchar(256) not null unique,
  ERSTATE integer,
  ERSCHEDULEDATE timestamp,
  ERALIVETIMESTAMP timestamp);

create table MXCS.MXCS_SYNCHRONIZATION_STATE (
  ID integer generated always as identity primary key,
  STATE varchar(256),
  RESULT_DATA clob);

create table MXCS.MXCSPACKAGEINFO (PICURRENTVERSION bigint);

insert into MXCS.MXCSDERBYSCHEMAVERSION (VERSIONNUMBER) values (61601);
