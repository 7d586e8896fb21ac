/*
 * Converts objects to and from a tagged record format on a StreamParser, which client and server
 * use to exchange requests, task data, results and plain values. Each record is a start marker, an
 * integer class id, a payload and an end marker, and id 0 stands for null. write picks the payload
 * layout from the id the caller passes. It encodes plain values such as strings, dates, locales
 * and formats inline and hands every other object to its own writeToStreamParser. read maps the id
 * back to a concrete class and either decodes an inline value directly or creates an empty
 * instance whose readFromStreamParser consumes the fields. The two methods share only these id
 * constants, so each id must mean the same class and payload layout in both.
 */
package de.dorrevia.mtext.clientserver;

import de.dorrevia.mtext.api.activation.ActivatedDocumentName;
import de.dorrevia.mtext.clientserver.userprops.KeyBasedProperty;
import de.dorrevia.mtext.clientserver.userprops.ResultAttributeInformation;
import de.dorrevia.mtext.clientserver.userprops.ResultRemovedValue;
import de.dorrevia.mtext.clientserver.userprops.TaskGetUserBlobAttributesData;
import de.dorrevia.mtext.clientserver.userprops.TaskGetUserPropsData;
import de.dorrevia.mtext.clientserver.userprops.TaskModifyUserData;
import de.dorrevia.mtext.clientserver.userprops.UserProperty;
import de.dorrevia.mtext.config.BarcodeEngine;
import de.dorrevia.mtext.contenthubsupport.serverview.ContentHubServerRequestInfo;
import de.dorrevia.mtext.docstore.model.ListFilter;
import de.dorrevia.mtext.util.MultiProperties;
import de.dorrevia.mtext.util.debug.Debug;
import de.dorrevia.mtext.util.streamio.StreamRW;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class ObjectFactory extends StreamRW {
    /**
     * Ids for value types that are mostly encoded inline by read and write rather than through
     * StreamParseable. Ids 1, 2, 5 and 7 are used as bare literals in both switches and have no
     * named constant. The values are written to the stream and decoded by the peer, so once peers
     * rely on a number it must keep its meaning.
     */
    public static final int ID_ARRAY_LIST = 8;
    public static final int ID_LONG_OBJ = 9;
    public static final int ID_BOOLEAN_OBJ = 10;
    public static final int ID_INTEGER_OBJ = 11;
    public static final int ID_HASH_MAP = 12;
    public static final int ID_BYTE_ARRAY_OUTPUT_STREAM = 13;
    public static final int ID_DATEFORMAT = 21;
    public static final int ID_DECIMALFORMAT = 22;
    public static final int ID_DATE = 23;
    public static final int ID_PROPERTIES = 24;
    public static final int ID_STRINGBUFFER = 25;
    public static final int ID_FILTER = 26;
    public static final int ID_CONFIGURATION = 27;
    public static final int ID_TRANSPORTABLEDOCFORMAT = 28;
    public static final int ID_TRANSPORTABLEPRINTFORMAT = 29;
    public static final int ID_BARCODE_ENGINE = 30;
    public static final int ID_USERATTRIBUTES = 31;
    public static final int ID_LOCALE = 32;
    /**
     * Marks an object carried as standard Java serialization bytes inside one bytes field, rather
     * than through the StreamParser field methods.
     */
    public static final int ID_SERIALIZABLE = 33;
    public static final int ID_SYSTEM_METADATA = 34;

    /**
     * Envelope ids for the two request kinds. read builds an empty instance and lets its
     * readFromStreamParser fill it.
     */
    public static final int ID_MTEXTREQUESTDATA = 100;
    public static final int ID_SYSTEMREQUESTDATA = 200;

    /**
     * The result set lives in its own slot below the task and result ranges and goes through the
     * StreamParseable path.
     */
    public static final int ID_RESULTSET = 300;

    /**
     * Ids from 1000 up cover task data that read rebuilds through StreamParseable. A few entries
     * here, such as the user property and department ids, are not task data but share the range.
     */
    public static final int ID_DOCUMENTLINESDATA = 1000;
    public static final int ID_TASKCLOSEDOCUMENTDATA = 1001;
    public static final int ID_TASKCOPYDOCUMENTDATA = 1002;
    public static final int ID_TASKCREATEFOLDERDATA = 1003;
    public static final int ID_TASKCREATENEWDOCUMENTDATA = 1004;
    public static final int ID_TASKDELETEDOCUMENTDATA = 1005;
    public static final int ID_TASKDELETEFOLDERDATA = 1006;
    public static final int ID_TASKFOLDERLISTDATA = 1007;
    public static final int ID_TASKGETDOCUMENTDATA = 1008;
    public static final int ID_TASKGETFOLDERDATA = 1009;
    public static final int ID_TASKGETPACKSETDATA = 1010;
    public static final int ID_TASKGETPRINTLSTDATA = 1011;
    public static final int ID_TASKGETPROPERTIESDATA = 1012;
    public static final int ID_TASKGETSTATISTICSDATA = 1013;
    public static final int ID_TASKGETTEMPPRINTLSTDATA = 1014;
    public static final int ID_TASKINITDATA = 1015;
    public static final int ID_TASKPRINTDOCUMENTDATA = 1016;
    public static final int ID_TASKPRINTTEMPDOCUMENTDATA = 1017;
    public static final int ID_TASKWRITEDOCHEADERDATA = 1018;
    public static final int ID_TASKWRITEDOCUMENTDATA = 1019;
    public static final int ID_TASKWRITEPACKSETDATA = 1020;
    public static final int ID_TASKWRITEPARTDOCUMENTDATA = 1021;
    public static final int ID_TASKWRITEPROPERTIESDATA = 1022;
    public static final int ID_TASKGETPRINCIPALDATA = 1023;
    public static final int ID_TASKMODELPREVIEWDATA = 1024;
    public static final int ID_LOCALTASK = 1025;
    public static final int ID_TASKVERIFYUSERDATA = 1026;
    public static final int ID_TASKVERIFYSIGNDOCUMENTDATA = 1027;
    public static final int ID_TASKUNDOPACKDATA = 1028;
    public static final int ID_TASKMODELKEYSDATA = 1029;
    public static final int ID_TASKMODELVARINFODATA = 1030;
    public static final int ID_TASKGETUSERINFODATA = 1031;
    public static final int ID_TASKRENAMEFOLDERDATA = 1032;
    public static final int ID_TASKEXPORTDOCUMENTDATA = 1034;
    public static final int ID_TASKEXPORTTEMPDOCUMENTDATA = 1035;
    public static final int ID_TASKRESOLVEDOCUMENTDATA = 1036;
    public static final int ID_TASKRESOLVETEMPDOCUMENTDATA = 1037;
    public static final int ID_TASKGETPROJECTLISTDATA = 1038;
    public static final int ID_TASKGETPACKAGEINFOLIST = 1039;
    public static final int ID_TASKGETPACKAGEGROUPINFO = 1040;
    public static final int ID_TASKGETPACKAGENAMESDATA = 1041;
    public static final int ID_TASKGETPACKAGEGROUPLIST = 1042;
    public static final int ID_TASKGETFOLDERRIGHTS = 1043;
    public static final int ID_TASKGETGLOBALMUSERLISTDATA = 1044;
    public static final int ID_TASKGETAUTOEXECPROCEDURESDATA = 1045;
    /**
     * Unlike its neighbours, this id is decoded by UserProperty.decodeUserProperty in read and
     * written as a single ordinal in write, not through StreamParseable.
     */
    public static final int ID_USERPROPERTY = 1046;
    public static final int ID_USERDEPARTMENT = 1047;
    public static final int ID_TASKMODIFYUSERDATA = 1048;
    public static final int ID_TASKDELETEPROJECTDATA = 1049;
    public static final int ID_TASKLISTTRANSLATIONSDATA = 1050;
    public static final int ID_TASKGETFOLDERHASHDATA = 1051;
    public static final int ID_TASKGETDOCUMENTVERSIONDIFF = 1052;
    public static final int ID_TASKGETDOCUMENTHEADERDATA = 1053;
    public static final int ID_TASK_GET_USERS_BY_ATTRIBUTE_VALUE_DATA = 1054;
    public static final int ID_TASK_GET_ROLES_BY_ATTRIBUTE_VALUE_DATA = 1055;
    public static final int ID_TASK_CONTENTHUB_OPERATION = 1056;

    /**
     * A second task data range from 2000 up. The ids are not contiguous, and an id with no case in
     * read fails there with "Unknown class id.".
     */
    public static final int ID_TASKUNLOCKDOCUMENTDATA = 2002;
    public static final int ID_TASKREFRESHPACKAGELISTDATA = 2011;
    public static final int ID_TASKREFRESHPACKHEADERCACHEDATA = 2015;
    public static final int ID_EJBMTEXTSERVERLINK = 2021;
    public static final int ID_TASKCHECKDOCUMENTEXISTENCEDATA = 2023;
    public static final int ID_TASKLOCKDOCUMENTDATA = 2024;
    public static final int ID_TASKEXECUTEPGMDATA = 2025;
    public static final int ID_TASKRELOCKDOCUMENTDATA = 2026;
    public static final int ID_TASKGETPACKSETSPLITDATA = 2027;
    public static final int ID_TASKGETPACKAGECONTENTDATA = 2028;
    public static final int ID_TASKREMOVEACTPACKAGEDATA = 2029;
    public static final int ID_TASKCHANGEACTDATEDATA = 2030;
    public static final int ID_TASKGETEXPORTEDMUSER = 2033;
    public static final int ID_TASKIMPORTMUSER = 2034;
    public static final int ID_TASKVERIFYREMOTESERVER = 2035;
    public static final int ID_TASKCLEANCACHE = 2036;
    public static final int ID_TASKPRINTOFFLINEDOCUMENTDATA = 2037;
    public static final int ID_PRINTEDDOCUMENTDATA = 2038;
    public static final int ID_GETUSERPROPS = 2039;
    public static final int ID_GETUSERBLOBATTRIBUTES = 2040;
    public static final int ID_TASKRESOURCEVERSIONLIST = 2041;
    public static final int ID_TASKGETEXPORTEUSERS = 2042;
    public static final int ID_TASKEXECUTEDOCUMENTDATA = 2043;
    public static final int ID_TASKEXECUTETEMPDOCUMENTDATA = 2044;
    public static final int ID_TASKGETLASTACTIVATION = 2045;
    public static final int ID_TASKSETPACKAGESTATUSINVALIDDATA = 2046;
    public static final int ID_TASKGETLOCALPRINTERINFODATA = 2047;
    public static final int ID_TASKERASERLISTDATA = 2048;
    public static final int ID_TASKSTARTERASERDATA = 2049;
    public static final int ID_TASKSYNCHRONISE_REPOSITORYDATA = 2050;
    public static final int ID_TASKGETREPOSITORYURLDATA = 2051;
    public static final int ID_TASKGETOMSSTATEDATA = 2052;
    public static final int ID_TASKCANCELOMSDOCUMENTDATA = 2053;
    public static final int ID_TASKINVOKEPOSTPROCESSDATA = 2054;
    public static final int ID_TASKGETRUNNINGACTIVATIONSDATA = 2055;
    public static final int ID_TASKGETOMSDOCUMENTDATA = 2056;
    public static final int ID_TASKSETOMSSTATEDATA = 2057;
    public static final int ID_TASKGETACTIVATIONSTATSDATA = 2058;
    public static final int ID_TASKREFRESHSERVERNODEDATA = 2059;
    public static final int ID_TASKEXECUTEDATAPROVISIONINGDATA = 2060;
    public static final int ID_TASKUSERFOLDERRIGHTSATTRIBUTESDATA = 2061;
    public static final int ID_PUBLISH_REQUEST_DATA = 2062;
    public static final int ID_TASKGETSTATSLISTDATA = 2063;
    public static final int ID_CREATE_LIBRARY_FOLDER_DATA = 2064;
    public static final int ID_CREATE_NEW_PROJECT_DATA = 2065;
    public static final int ID_TASKREADINESSCHECK = 2066;
    public static final int ID_GET_REPOSITORYSYNCSTATE_DATA = 2067;

    /**
     * Result ids from 3000 up. read creates most of these types with null constructor arguments
     * and fills them from the stream afterwards.
     */
    public static final int ID_RESULT = 3000;
    public static final int ID_RESULTCONTENT = 3001;
    public static final int ID_RESULTCREATEFOLDER = 3002;
    public static final int ID_RESULTDOCUMENTOP = 3003;
    public static final int ID_RESULTDOCHEADER = 3004;
    public static final int ID_RESULTDOCHEADERLIST = 3005;
    public static final int ID_RESULTDOCUMENT = 3006;
    public static final int ID_RESULTFOLDERLIST = 3007;
    public static final int ID_RESULTFOLDERTREE = 3008;
    public static final int ID_RESULTGETFOLDER = 3009;
    public static final int ID_RESULTINIT = 3010;
    public static final int ID_RESULTPACK = 3011;
    public static final int ID_RESULTPACKSET = 3012;
    public static final int ID_RESULTPRINTLST = 3013;
    public static final int ID_RESULTPROPERTIES = 3014;
    public static final int ID_RESULTSTATISTICS = 3015;
    public static final int ID_RESULTGETPRINCIPAL = 3016;
    public static final int ID_RESULTMODELPREVIEW = 3017;
    public static final int ID_RESULTUNDOPACK = 3020;
    public static final int ID_RESULTMODELKEYS = 3021;
    public static final int ID_RESULTMODELVARINFO = 3022;
    public static final int ID_RESULTMODELVARINFOSET = 3023;
    public static final int ID_RESULTPRINTDOCUMENTOP = 3024;
    public static final int ID_PRINTERRORRESULT = 3025;
    public static final int ID_PRINTERRORRESULTSET = 3026;
    public static final int ID_RESULTEXPORTDOCUMENT = 3027;
    public static final int ID_RESULTRESOLVEDOCUMENT = 3028;
    public static final int ID_RESULTBOOLEAN = 3029;
    public static final int ID_RESULTEXECUTEPGM = 3030;
    public static final int ID_RESULTPACKSPLITDATA = 3031;
    public static final int ID_RESULTPACKSETSPLITDATA = 3032;
    public static final int ID_RESULTGETPACKAGEINFOLIST = 3033;
    public static final int ID_RESULTGETPACKAGEGROUPINFO = 3034;
    public static final int ID_RESULTGETPACKAGEGROUPLIST = 3035;
    public static final int ID_RESULTGETFOLDERRIGHTS = 3036;
    public static final int ID_RESULTFOLDERUSERRIGHTSLIST = 3037;
    public static final int ID_RESULTFOLDERROLERIGHTSLIST = 3038;
    public static final int ID_RESULTUSERLIST = 3039;
    public static final int ID_RESULTROLELIST = 3040;
    public static final int ID_RESULTPROJECTLIST = 3041;
    public static final int ID_RESULTPACKAGECONTENT = 3042;
    public static final int ID_RESULTGETAUTOEXECPROCEDURES = 3043;
    public static final int ID_RESULTWRITEFOLDERRIGHTS = 3044;
    public static final int ID_RESULTREMOVEFOLDERRIGHTS = 3045;
    public static final int ID_RESULTEXPORTEDMUSER = 3046;
    public static final int ID_RESULTGETUSERINFO = 3047;
    public static final int ID_RESULTOFFLINEPRINTEDDOC = 3048;
    public static final int ID_RESULTUSERPROPS = 3049;
    public static final int ID_RESULTCOMPANYLIST = 3050;
    public static final int ID_RESULTUSERDICTLIST = 3051;
    public static final int ID_RESULTATTRDEFSTLIST = 3052;
    public static final int ID_RESULTATTRINFORMATION = 3053;
    public static final int ID_RESULT_VALUE_REMOVED = 3054;
    public static final int ID_RESULT_USER_MODIFY = 3055;
    public static final int ID_RESULTRENAMEFOLDER = 3056;
    public static final int ID_RESULTRESOURCEVERSIONLIST = 3057;
    public static final int ID_RESULTRESOURCEVERSION = 3058;
    public static final int ID_RESULTSIMPLEDOCHEADER = 3059;
    public static final int ID_RESULTEXECUTEDOCUMENTDATA = 3060;
    public static final int ID_RESULTGETLASTACTIVATION = 3061;
    public static final int ID_RESULTGETLOCALPRINTERINFO = 3062;
    public static final int ID_RESULTPRINTOUTINFO = 3063;
    public static final int ID_RESULTDOCUMENTCOUNT = 3064;
    public static final int ID_RESULTERASERLIST = 3065;
    public static final int ID_RESULTSTARTERASER = 3066;
    public static final int ID_RESULTGETREPOSITORYURL = 3067;
    public static final int ID_RESULTGETOMSSTATE = 3068;
    public static final int ID_RESULTSYNCHRONISE_REPOSITORY = 3069;
    /**
     * Sits in the result range but is encoded inline as a name string plus a state ordinal, not
     * through StreamParseable.
     */
    public static final int ID_ACTIVATED_DOCUMENT_NAME = 3070;
    public static final int ID_RESULTINVOKEPOSTPROCESS = 3071;
    public static final int ID_RESULTRUNNINGACTIVATIONS = 3072;
    public static final int ID_RESULTGETOMSMFDDOCUMENT = 3073;
    public static final int ID_RESULTLISTTRANSLATIONS = 3074;
    public static final int ID_RESULTFOLDERHASH = 3075;
    public static final int ID_RESULTACTIVATIONSTATS = 3076;
    public static final int ID_RESULTEXECUTEDATAPROVISIONING = 3077;
    public static final int ID_RESULTGETUSERFOLDERRIGHTSATTRIBUTES = 3078;
    public static final int ID_PUBLISH_REQUEST_RESULT = 3079;
    public static final int ID_RESULTGETSTATSLIST = 3080;
    public static final int ID_RESULTREADINESSCHECK = 3081;
    public static final int ID_RESULT_CONTENTHUB_OPERATION = 3082;
    public static final int ID_RESULT_GETREPOSITORYSYNCSTATE = 3083;

    /**
     * Reads one record written by write and returns the decoded object, or null for id 0. After
     * the start marker and id, the switch either decodes an inline value and clears
     * callReadFromStream, or creates an empty instance. Such an instance is then cast to
     * StreamParseable and fills itself. The end marker is consumed last, so on success exactly one
     * whole record is taken from the stream. StreamParserException is reported and rethrown as is.
     * An IOException is rethrown as is, and any other exception is wrapped in a
     * StreamParserException.
     */
    @SuppressFBWarnings({"SECOBDES"})
    public static Object read(StreamParser in) throws IOException, StreamParserException {
        int i;
        Object o = null;
        // Starts true so that every case creating an empty instance gets its fields read after the
        // switch. Each inline case must set it to false, or the cast to StreamParseable would fail
        // on values such as String or Date.
        boolean callReadFromStream = true;

        try {
            // Every record must open with the start marker. Without it the id below would be read
            // from the wrong position, so the read fails here with a clear message.
            if (!in.readStartData()) {
                throw (new StreamParserException("Incorrect stream format."));
            }

            i = in.readInt();
            // write emits id 0 for a null object and no payload. The end marker is still consumed
            // so that the next record starts at its own start marker.
            if (i == 0) {
                in.readEndData();
                return null;
            }

            switch (i) {
                // Id 1 carries a plain int read with readInt and boxed to Integer. It differs from
                // ID_INTEGER_OBJ, which goes through readIntData, so the two ids must stay paired
                // with the matching calls in write.
                case 1:
                    callReadFromStream = false;
                    o = (in.readInt());
                    break;

                // Ids 2, 5 and 7 map to String, byte[] and double values read directly from the
                // parser with no object wrapper of this package.
                case 2:
                    callReadFromStream = false;
                    o = in.readStringData();
                    break;

                case 5:
                    callReadFromStream = false;
                    o = in.readBytesData();
                    break;

                case 7:
                    callReadFromStream = false;
                    o = in.readDoubleData();
                    break;

                case (ID_INTEGER_OBJ):
                    callReadFromStream = false;
                    o = in.readIntData();
                    break;

                // Only the text travels, so the receiver gets a new StringBuffer with the same
                // contents and no shared state with the sender's buffer.
                case (ID_STRINGBUFFER):
                    callReadFromStream = false;
                    String s = in.readStringData();
                    o = new StringBuffer(s);
                    break;

                // The bytes field holds a complete Java serialization stream made by write.
                // readObject rebuilds the object graph from it, and a class the receiver cannot
                // load surfaces as a StreamParserException carrying the cause.
                case (ID_SERIALIZABLE):
                    callReadFromStream = false;
                    byte[] tmp = in.readBytesData();
                    ObjectInputStream oin = new ObjectInputStream(new ByteArrayInputStream(tmp));
                    try {
                        o = oin.readObject();
                    } catch (ClassNotFoundException e) {
                        throw new StreamParserException("Cannot load the serialized class.", e);
                    }
                    break;

                // The list is decoded by the parser's own list reader, which also decides how its
                // elements are read.
                case (ID_ARRAY_LIST):
                    callReadFromStream = false;
                    o = in.readArrayListData();
                    break;

                // Request and result set objects start empty and get all their state from
                // readFromStreamParser after the switch.
                case (ID_MTEXTREQUESTDATA):
                    o = new MTextRequestData();
                    break;

                case (ID_SYSTEMREQUESTDATA):
                    o = new SystemRequestData();
                    break;

                case (ID_RESULTSET):
                    o = new TaskResultSet();
                    break;

                // Boolean, Long and properties values are read by the matching typed parser calls.
                // write produces them from Boolean, Long and MultiProperties objects.
                case (ID_BOOLEAN_OBJ):
                    callReadFromStream = false;
                    o = in.readBooleanData();
                    break;

                case (ID_LONG_OBJ):
                    callReadFromStream = false;
                    o = in.readLongData();
                    break;

                case (ID_PROPERTIES):
                    callReadFromStream = false;
                    o = (in.readPropertiesData());
                    break;

                // Only the pattern is carried. The receiver builds the formatter with its own
                // default locale, time zone and other settings, so those may differ from the
                // sender's formatter.
                case (ID_DATEFORMAT):
                {
                    callReadFromStream = false;
                    String datePattern = in.readStringData();
                    o = new SimpleDateFormat(datePattern);
                    break;
                }

                // The field order is pattern, then decimal separator, then grouping separator,
                // matching write. For example, a sender pattern of #,##0.00 with ',' as decimal
                // and '.' as grouping separator arrives as the same pattern with those two
                // symbols. Every other symbol comes from a fresh DecimalFormatSymbols of the
                // receiver's default locale.
                case (ID_DECIMALFORMAT):
                {
                    callReadFromStream = false;
                    String decimalPattern = in.readStringData();
                    char decimalSeparator = in.readCharData();
                    char groupingSeparator = in.readCharData();
                    DecimalFormatSymbols symbols = new DecimalFormatSymbols();
                    symbols.setDecimalSeparator(decimalSeparator);
                    symbols.setGroupingSeparator(groupingSeparator);
                    o = new DecimalFormat(decimalPattern, symbols);
                    break;
                }

                // The long is milliseconds since the epoch from Date.getTime. A value of 1500
                // becomes a Date 1.5 seconds after the epoch.
                case (ID_DATE):
                {
                    callReadFromStream = false;
                    long time = in.readLongData();
                    o = new Date(time);
                    break;
                }

                // The filter layout belongs to FilterStreamEncoder, whose encodeFilter produces
                // what decodeFilter reads here.
                case (ID_FILTER):
                    callReadFromStream = false;
                    o = FilterStreamEncoder.decodeFilter(in);
                    break;

                // Despite the id name, the object built is a KeyBasedProperty, and its fields come
                // from readFromStreamParser.
                case (ID_USERATTRIBUTES):
                    o = new KeyBasedProperty();
                    break;

                // Reads language, country and variant in that order, as written by write. No other
                // part of a locale crosses the stream.
                case (ID_LOCALE):
                {
                    callReadFromStream = false;
                    String language = in.readStringData();
                    String country = in.readStringData();
                    String variant = in.readStringData();
                    o = new Locale(language, country, variant);
                    break;
                }

                // From here on, most cases only create an empty result or task data object. Result
                // classes whose constructors take arguments get null here, because their state is
                // restored by readFromStreamParser after the switch.
                case (ID_RESULTCONTENT):
                    o = new TaskResultContent();
                    break;

                case (ID_RESULTCREATEFOLDER):
                    o = new TaskResultCreateFolder(null);
                    break;

                case (ID_RESULTDOCUMENTOP):
                    o = new TaskResultDocumentOp(null);
                    break;

                case (ID_RESULTDOCHEADER):
                    o = new TaskResultDocHeader();
                    break;

                case (ID_RESULTDOCHEADERLIST):
                    o = new TaskResultDocHeaderList(null);
                    break;

                case (ID_RESULTDOCUMENT):
                    o = new TaskResultDocument(null);
                    break;

                case (ID_RESULTFOLDERLIST):
                    o = new TaskResultFolderList(null);
                    break;

                case (ID_RESULTFOLDERTREE):
                    o = new TaskResultFolderTree(null);
                    break;

                case (ID_RESULTGETFOLDER):
                    o = new TaskResultGetFolder(null);
                    break;

                case (ID_RESULTINIT):
                    o = new TaskResultInit(null);
                    break;

                case (ID_RESULTPACK):
                    o = new TaskResultPack();
                    break;

                case (ID_RESULTPACKSET):
                    o = new TaskResultPackSet(null);
                    break;

                case (ID_RESULTPRINTLST):
                    o = new TaskResultPrintLst(null);
                    break;

                case (ID_RESULTPROPERTIES):
                    o = new TaskResultProperties(null);
                    break;

                case (ID_RESULTSTATISTICS):
                    o = new TaskResultStatistics();
                    break;

                case (ID_RESULT):
                    o = new TaskResult(null);
                    break;

                case (ID_RESULTGETPRINCIPAL):
                    o = new TaskResultGetPrincipal(null);
                    break;

                case (ID_RESULTMODELPREVIEW):
                    o = new TaskResultModelPreview(null);
                    break;

                case (ID_RESULTUNDOPACK):
                    o = new TaskResultUndoPack(null);
                    break;

                // Task data objects for the 1000 range use no-argument constructors and are filled
                // by readFromStreamParser.
                case (ID_TASKCLOSEDOCUMENTDATA):
                    o = new TaskCloseDocumentData();
                    break;

                case (ID_TASKCOPYDOCUMENTDATA):
                    o = new TaskCopyDocumentData();
                    break;

                case (ID_TASKCREATEFOLDERDATA):
                    o = new TaskCreateFolderData();
                    break;

                case (ID_TASKCREATENEWDOCUMENTDATA):
                    o = new TaskCreateNewDocumentData();
                    break;

                case (ID_TASKDELETEDOCUMENTDATA):
                    o = new TaskDeleteDocumentData();
                    break;

                case (ID_TASKDELETEFOLDERDATA):
                    o = new TaskDeleteFolderData();
                    break;

                case (ID_TASKFOLDERLISTDATA):
                    o = new TaskFolderListData();
                    break;

                case (ID_TASKGETDOCUMENTDATA):
                    o = new TaskGetDocumentData();
                    break;

                case (ID_TASKGETFOLDERDATA):
                    o = new TaskGetFolderData();
                    break;

                case (ID_TASKGETPACKSETDATA):
                    o = new TaskGetPackSetData();
                    break;

                case (ID_TASKGETPRINTLSTDATA):
                    o = new TaskGetPrintLstData();
                    break;

                case (ID_TASKGETPROPERTIESDATA):
                    o = new TaskGetPropertiesData();
                    break;

                case (ID_TASKGETSTATISTICSDATA):
                    o = new TaskGetStatisticsData();
                    break;

                case (ID_TASKGETTEMPPRINTLSTDATA):
                    o = new TaskGetTempPrintLstData();
                    break;

                case (ID_TASKINITDATA):
                    o = new TaskInitData();
                    break;

                case (ID_TASKPRINTDOCUMENTDATA):
                    o = new TaskPrintDocumentData();
                    break;

                case (ID_TASKPRINTTEMPDOCUMENTDATA):
                    o = new TaskPrintTempDocumentData();
                    break;

                case (ID_TASKWRITEDOCHEADERDATA):
                    o = new TaskWriteDocHeaderData();
                    break;

                case (ID_TASKWRITEDOCUMENTDATA):
                    o = new TaskWriteDocumentData();
                    break;

                case (ID_TASKWRITEPACKSETDATA):
                    o = new TaskWritePackSetData();
                    break;

                case (ID_TASKWRITEPARTDOCUMENTDATA):
                    o = new TaskWritePartDocumentData();
                    break;

                case (ID_TASKWRITEPROPERTIESDATA):
                    o = new TaskWritePropertiesData();
                    break;

                case (ID_TASKGETPRINCIPALDATA):
                    o = new TaskGetPrincipalData();
                    break;

                case (ID_TASKMODELPREVIEWDATA):
                    o = new TaskModelPreviewData();
                    break;

                // The document lines data id is the start of the 1000 range but is handled here
                // among the task data cases. Order of the case labels has no effect on decoding.
                case (ID_DOCUMENTLINESDATA):
                    o = new DocumentLinesData();
                    break;

                case (ID_TASKVERIFYUSERDATA):
                    o = new TaskVerifyUserData();
                    break;

                case (ID_TASKVERIFYSIGNDOCUMENTDATA):
                    o = new TaskVerifySignDocumentData();
                    break;

                case (ID_RESULTMODELKEYS):
                    o = new TaskResultModelKeys(null);
                    break;

                case (ID_RESULTMODELVARINFO):
                    o = new TaskResultModelVarInfo(null);
                    break;

                case (ID_TASKMODELKEYSDATA):
                    o = new TaskModelKeysData();
                    break;

                case (ID_TASKMODELVARINFODATA):
                    o = new TaskModelVarInfoData();
                    break;

                case (ID_RESULTMODELVARINFOSET):
                    o = new TaskResultVarInfoSet(null);
                    break;

                case (ID_TASKGETUSERINFODATA):
                    o = new TaskGetUserInfoData();
                    break;

                // Copies the received bytes into a new in-memory stream, so the caller gets a
                // stream whose toByteArray returns the bytes the sender had written. Clearing the
                // flag after building the object is enough, since it is only tested after the
                // switch.
                case (ID_BYTE_ARRAY_OUTPUT_STREAM):
                {
                    ByteArrayOutputStream bOut = new ByteArrayOutputStream();
                    bOut.write(in.readBytesData());
                    o = bOut;
                    callReadFromStream = false;
                    break;
                }

                case (ID_RESULTPRINTDOCUMENTOP):
                    o = new TaskResultPrintDocumentOp(null);
                    break;

                case (ID_RESULTRESOLVEDOCUMENT):
                    o = new TaskResultResolveDocumentOp(null);
                    break;

                // The rename folder result and task data ids sit apart from the other folder ids
                // but follow the same empty instance then readFromStreamParser pattern.
                case ( ID_RESULTRENAMEFOLDER ):
                    o = new TaskResultRenameFolder(null);
                    break;

                case (ID_TASKRENAMEFOLDERDATA):
                    o = new TaskRenameFolderData();
                    break;

                case (ID_PRINTERRORRESULT):
                    o = new PrintErrorResult();
                    break;

                case (ID_PRINTERRORRESULTSET):
                    o = new PrintErrorResultSet();
                    break;

                case ( ID_RESULTEXPORTDOCUMENT ):
                    o = new TaskResultExportDocument(null);
                    break;

                case ( ID_RESULTBOOLEAN ):
                    o = new TaskResultBoolean(null);
                    break;

                case ( ID_RESULTEXECUTEPGM ):
                    o = new TaskResultExecutePgm(null);
                    break;

                case ( ID_TASKEXPORTDOCUMENTDATA ):
                    o = new TaskExportDocumentData();
                    break;

                case ( ID_TASKEXPORTTEMPDOCUMENTDATA ):
                    o = new TaskExportTempDocumentData();
                    break;

                case ( ID_TASKRESOLVEDOCUMENTDATA ):
                    o = new TaskResolveDocumentData();
                    break;

                case ( ID_TASKRESOLVETEMPDOCUMENTDATA ):
                    o = new TaskResolveTempDocumentData();
                    break;

                case ( ID_RESULTPACKSPLITDATA ):
                    o = new TaskResultPackSplitData();
                    break;

                case ( ID_RESULTPACKSETSPLITDATA ):
                    o = new TaskResultPackSetSplitData(null);
                    break;

                case ( ID_TASKGETPROJECTLISTDATA ):
                    o = new TaskGetProjectListData();
                    break;

                case (ID_RESULTPROJECTLIST):
                    o = new TaskResultProjectInfoList(null);
                    break;

                case ( ID_TASKGETPACKAGEINFOLIST ):
                    o = new TaskGetPackageInfoData();
                    break;

                case ( ID_RESULTGETPACKAGEINFOLIST ):
                    o = new TaskResultPackageInfo(null);
                    break;

                case ( ID_TASKGETPACKAGEGROUPINFO ):
                    o = new TaskGetPackageGroupInfoData();
                    break;

                case ( ID_RESULTGETPACKAGEGROUPINFO ):
                    o = new TaskResultPackageGroupInfo(null);
                    break;

                case ( ID_TASKGETPACKAGEGROUPLIST ):
                    o = new TaskGetPackageGroupListData();
                    break;

                case ( ID_RESULTGETPACKAGEGROUPLIST ):
                    o = new TaskResultPackageGroupList(null);
                    break;

                case ( ID_TASKGETPACKAGENAMESDATA ):
                    o = new TaskGetPackageNamesData();
                    break;

                case ( ID_TASKGETFOLDERRIGHTS ):
                    o = new TaskGetFolderRightsData();
                    break;

                case ( ID_RESULTGETFOLDERRIGHTS ):
                    o = new TaskResultGetFolderRights(null);
                    break;

                case ( ID_RESULTFOLDERUSERRIGHTSLIST ):
                    o = new TaskResultFolderUserRightsList(null);
                    break;

                case ( ID_RESULTFOLDERROLERIGHTSLIST ):
                    o = new TaskResultFolderRoleRightsList(null);
                    break;

                case ( ID_RESULTUSERLIST ):
                    o = new TaskResultUserList(null);
                    break;

                case ( ID_RESULTROLELIST ):
                    o = new TaskResultRoleList(null);
                    break;

                case ( ID_TASKGETGLOBALMUSERLISTDATA ):
                    o = new TaskGetGlobalMUserListData();
                    break;

                case ( ID_RESULTPACKAGECONTENT ):
                    o = new TaskResultPackageContent(null);
                    break;

                case ( ID_TASKGETAUTOEXECPROCEDURESDATA ):
                    o = new TaskGetAutoexecProceduresData();
                    break;

                case ( ID_RESULTGETAUTOEXECPROCEDURES ):
                    o = new TaskResultAutoexecProcedures(null);
                    break;

                // The decoder reads the payload itself, which write produces as just the ordinal
                // of the property's id. No readFromStreamParser call follows.
                case ( ID_USERPROPERTY ):
                    o = UserProperty.decodeUserProperty( in );
                    callReadFromStream = false;
                    break;

                // The department id yields a ResultDepartmentInformation, which is read through
                // readFromStreamParser like the result types.
                case ( ID_USERDEPARTMENT ):
                    o = new ResultDepartmentInformation();
                    break;

                case ( ID_RESULTEXPORTEDMUSER ):
                    o = new TaskResultExportedMUser(null);
                    break;

                case ( ID_RESULTGETUSERINFO ):
                    o = new TaskResultGetUserInfo(null);
                    break;

                case ( ID_TASKMODIFYUSERDATA ):
                    o = new TaskModifyUserData();
                    break;

                case ( ID_TASKDELETEPROJECTDATA ):
                    o = new TaskDeleteProjectData();
                    break;

                // Only the name BARCODE4J, compared case-insensitively, is accepted. For example,
                // "barcode4j" yields BarcodeEngine.BARCODE4J, while any other name throws a
                // StreamParserException. The outer handler then reports and rethrows it.
                case ( ID_BARCODE_ENGINE ):
                    callReadFromStream = false;
                    String engine = in.readStringData();
                    if (engine.equalsIgnoreCase("BARCODE4J"))
                    {
                        o = BarcodeEngine.BARCODE4J;
                        break;
                    }
                    throw new StreamParserException("Unknown barcode engine: "+engine);

                case ( ID_RESULTOFFLINEPRINTEDDOC ):
                    o = new TaskResultOfflinePrintedDocument(null);
                    break;
                case (ID_GETUSERPROPS):
                    o = new TaskGetUserPropsData();
                    break;
                case (ID_GETUSERBLOBATTRIBUTES):
                    o = new TaskGetUserBlobAttributesData();
                    break;
                case (ID_RESULTUSERPROPS):
                    // This result takes two constructor arguments, both null here, because its
                    // fields come from the stream afterwards.
                    o = new TaskResultGetUserProps(null, null);
                    break;
                // The removed value marker has no payload. write emits only the id, and read
                // returns the shared REMOVED_VALUE instance, so callers can compare it by
                // identity.
                case (ID_RESULT_VALUE_REMOVED):
                    o = ResultRemovedValue.REMOVED_VALUE;
                    callReadFromStream = false;
                    break;
                case (ID_RESULT_USER_MODIFY):
                    o = new TaskResultUserModify();
                    break;
                case (ID_RESULTCOMPANYLIST):
                    o = new TaskResultCompanyList(null);
                    break;
                case (ID_RESULTUSERDICTLIST):
                    o = new TaskResultUserDictionaryList(null);
                    break;
                case ( ID_RESULTATTRDEFSTLIST ):
                    o = new TaskResultAttributeDefinitionList(null);
                    break;
                case ( ID_TASKLISTTRANSLATIONSDATA ):
                    o = new TaskListTranslationsData();
                    break;
                case ( ID_RESULTLISTTRANSLATIONS ):
                    o = new TaskResultListTranslations(null);
                    break;
                // The attribute information result comes from the userprops package but uses the
                // same StreamParseable path as the other results.
                case ( ID_RESULTATTRINFORMATION ):
                    o = new ResultAttributeInformation();
                    break;
                case ( ID_TASKGETFOLDERHASHDATA ):
                    o = new TaskGetFolderHashData();
                    break;
                case ( ID_RESULTFOLDERHASH ):
                    o = new TaskResultFolderHash(null);
                    break;
                case ( ID_TASKGETDOCUMENTVERSIONDIFF ):
                    o = new TaskGetDocumentVersionDiffData();
                    break;
                case ( ID_TASK_GET_USERS_BY_ATTRIBUTE_VALUE_DATA ):
                    o = new TaskGetUsersByAttributeValueData();
                    break;
                case ( ID_TASK_GET_ROLES_BY_ATTRIBUTE_VALUE_DATA ):
                    o = new TaskGetRolesByAttributeValueData();
                    break;
                case ( ID_TASKGETDOCUMENTHEADERDATA ):
                    o = new TaskGetDocumentHeaderData();
                    break;

                // write sends this object's fields through its writeToStreamParser, and read
                // restores them here through readFromStreamParser on a new instance. The two
                // methods must therefore stay matched.
                case ( ID_SYSTEM_METADATA ):
                {
                    o = new SystemMetadata();
                    break;
                }

                // The request type is set on the fresh object before its readFromStreamParser
                // runs. The type is therefore already present when the object's own fields are
                // read, and any type the stream sets takes its place.
                case ( ID_TASK_CONTENTHUB_OPERATION ):
                {
                    o = new TaskContentHubOperationData();

                    TaskContentHubOperationData data = (TaskContentHubOperationData)o;
                    data.setRequestTypeId( ContentHubServerRequestInfo.RequestType.GET_RESOURCES.getRequestTypeId() );
                    break;
                }

                // The server link object is rebuilt like task data, empty first and then filled
                // from the stream.
                case (ID_EJBMTEXTSERVERLINK):
                    o = new EJBMTextServerLink();
                    break;

                // Repository, order management and activation task data from the 2050s range all
                // follow the empty instance pattern.
                case ( ID_TASKSYNCHRONISE_REPOSITORYDATA ):
                {
                    o = new TaskSynchroniseRepositoryData();
                    break;
                }
                case ( ID_TASKGETREPOSITORYURLDATA ):
                {
                    o = new TaskGetRepositoryUrlData();
                    break;
                }
                case ( ID_TASKGETOMSSTATEDATA ):
                {
                    o = new TaskGetOmsStateData();
                    break;
                }
                case ( ID_TASKCANCELOMSDOCUMENTDATA ):
                {
                    o = new TaskCancelOmsDocumentData();
                    break;
                }
                case ( ID_TASKINVOKEPOSTPROCESSDATA ):
                {
                    o = new TaskInvokePostProcessData();
                    break;
                }
                case ( ID_TASKGETRUNNINGACTIVATIONSDATA ):
                {
                    o = new TaskGetRunningActivationsData();
                    break;
                }
                // The OMS document id builds a TaskGetMfdDocumentData, and its result id a
                // TaskResultGetMfdDocument, so the id names and class names differ.
                case ( ID_TASKGETOMSDOCUMENTDATA ):
                {
                    o = new TaskGetMfdDocumentData();
                    break;
                }
                case ( ID_TASKSETOMSSTATEDATA ):
                {
                    o = new TaskSetOmsStateData();
                    break;
                }
                case ( ID_TASKGETACTIVATIONSTATSDATA ):
                {
                    o = new TaskGetActivationStatsData();
                    break;
                }
                case ( ID_TASKREFRESHSERVERNODEDATA ):
                {
                    o = new TaskRefreshServerNodeData();
                    break;
                }
                case ( ID_TASKEXECUTEDATAPROVISIONINGDATA ):
                {
                    o = new TaskExecuteDataProvisioningData();
                    break;
                }
                case ( ID_TASKUSERFOLDERRIGHTSATTRIBUTESDATA ):
                {
                    o = new TaskUserFolderRightsAttributesData();
                    break;
                }
                case ( ID_RESULTGETUSERFOLDERRIGHTSATTRIBUTES ):
                {
                    o = new TaskResultGetUserFolderRightsAttributes( null );
                    break;
                }
                case ( ID_RESULTGETSTATSLIST ):
                {
                    o = new TaskResultStatisticsList( null );
                    break;
                }

                // Results for the same group of tasks are created with a null argument and filled
                // after the switch.
                case ( ID_RESULTGETOMSSTATE ):
                {
                    o = new TaskResultGetOmsState(null);
                    break;
                }
                case ( ID_RESULTGETOMSMFDDOCUMENT ):
                {
                    o = new TaskResultGetMfdDocument(null);
                    break;
                }
                case ( ID_RESULTGETREPOSITORYURL ):
                    o = new TaskResultGetRepositoryUrl(null);
                    break;
                case ( ID_RESULTSYNCHRONISE_REPOSITORY ):
                    o = new TaskResultSynchroniseRepository(null);
                    break;
                case ( ID_RESULTINVOKEPOSTPROCESS ):
                    o = new TaskResultInvokePostProcess(null);
                    break;
                case ( ID_RESULTRUNNINGACTIVATIONS ):
                    o = new TaskResultRunningActivations(null);
                    break;
                case ( ID_RESULTACTIVATIONSTATS ):
                    o = new TaskResultActivationStats(null);
                    break;
                case ( ID_RESULTEXECUTEDATAPROVISIONING ):
                    o = new TaskResultExecuteDataProvisioning(null);
                    break;

                // Lock, execute, package and activation task data from the early 2000s range, each
                // rebuilt through readFromStreamParser.
                case ( ID_TASKCHECKDOCUMENTEXISTENCEDATA ):
                    o = new TaskCheckDocumentExistenceData();
                    break;
                case ( ID_TASKEXECUTEPGMDATA ):
                    o = new TaskExecutePgmData();
                    break;
                case ( ID_TASKGETPACKSETSPLITDATA ):
                    o = new TaskGetPackSetSplitData();
                    break;
                case ( ID_TASKGETPACKAGECONTENTDATA ):
                    o = new TaskGetPackageContentData();
                    break;
                case ( ID_TASKREMOVEACTPACKAGEDATA ):
                    o = new TaskRemoveActivationPackageData();
                    break;
                case ( ID_TASKCHANGEACTDATEDATA ):
                    o = new TaskChangeActivationDateData();
                    break;
                // The payload is the document's full name followed by the ordinal of its state,
                // indexed into the enum's values. For example, ordinal 1 selects the second
                // declared state. An ordinal outside the array throws
                // ArrayIndexOutOfBoundsException, which the generic handler reports and wraps in a
                // StreamParserException.
                case ( ID_ACTIVATED_DOCUMENT_NAME ):
                    callReadFromStream = false;
                    String activatedDocumentFullName = in.readStringData();
                    int ordinal = in.readInt();
                    o = new ActivatedDocumentName(activatedDocumentFullName,
                        ActivatedDocumentName.ActivatedDocumentState.values()[ordinal]);
                    break;
                // Import and export task data, the remote server check and cache cleaning all use
                // the StreamParseable path.
                case ( ID_TASKGETEXPORTEDMUSER ):
                    o = new TaskGetExportedMUserData();
                    break;
                case ( ID_TASKIMPORTMUSER ):
                    o = new TaskImportMUserData();
                    break;
                case ( ID_TASKVERIFYREMOTESERVER ):
                    o = new TaskVerifyRemoteServerData();
                    break;
                case ( ID_TASKCLEANCACHE ):
                    o = new TaskCleanServerCacheData();
                    break;
                case ( ID_TASKUNLOCKDOCUMENTDATA ):
                    o = new TaskUnlockDocumentData();
                    break;
                case ( ID_TASKLOCKDOCUMENTDATA ):
                    o = new TaskLockDocumentData();
                    break;
                case ( ID_TASKRELOCKDOCUMENTDATA ):
                    o = new TaskRelockDocumentData();
                    break;
                case ( ID_TASKPRINTOFFLINEDOCUMENTDATA ):
                    o = new TaskPrintOfflineDocumentData();
                    break;
                // The printed document data id is used for a data object rather than a task, but
                // it is decoded in the same way.
                case ( ID_PRINTEDDOCUMENTDATA ):
                    o = new PrintedDocumentData();
                    break;
                case ( ID_TASKREFRESHPACKHEADERCACHEDATA ):
                    o = new TaskRefreshPackHeaderCacheData();
                    break;
                case ( ID_TASKRESOURCEVERSIONLIST ):
                    o = new TaskResourceVersionListData();
                    break;
                case ( ID_RESULTRESOURCEVERSIONLIST ):
                    o = new TaskResultResourceVersionList(null);
                    break;
                case ( ID_RESULTRESOURCEVERSION ):
                    o = new TaskResultResourceVersion();
                    break;
                case ( ID_TASKGETEXPORTEUSERS ):
                    o = new TaskGetExportedUsersData();
                    break;
                case ( ID_TASKEXECUTEDOCUMENTDATA ):
                    o = new TaskExecuteDocumentData();
                    break;
                case ( ID_TASKEXECUTETEMPDOCUMENTDATA ):
                    o = new TaskExecuteTempDocumentData();
                    break;
                case ( ID_TASKGETLASTACTIVATION ):
                    o = new TaskGetLastActivationData();
                    break;
                case ( ID_TASKSETPACKAGESTATUSINVALIDDATA ):
                    o = new TaskSetActivationPackageStatusInvalidData();
                    break;
                case ( ID_TASKERASERLISTDATA ):
                    o = new TaskEraserListData();
                    break;
                case ( ID_TASKSTARTERASERDATA ):
                    o = new TaskStartEraserData();
                    break;

                // Local printer info, eraser, printout, document count, activation and execute
                // results below are created with a null argument and filled from the stream.
                case ( ID_TASKGETLOCALPRINTERINFODATA ):
                    o = new TaskGetLocalPrinterInfoData();
                    break;

                case ( ID_RESULTGETLOCALPRINTERINFO):
                    o = new TaskResultGetLocalPrinterInfo(null);
                    break;

                case ( ID_RESULTERASERLIST):
                    o = new TaskResultEraserList(null);
                    break;

                case ( ID_RESULTSTARTERASER ):
                    o = new TaskResultStartEraser(null);
                    break;

                case ( ID_RESULTPRINTOUTINFO ):
                    o = new TaskResultPrintoutInfo(null);
                    break;

                case ( ID_RESULTDOCUMENTCOUNT ):
                    o = new TaskResultDocumentCount(null);
                    break;

                case ( ID_RESULTGETLASTACTIVATION ):
                    o = new TaskResultGetLastActivation(null);
                    break;

                case ( ID_RESULTEXECUTEDOCUMENTDATA ):
                    o = new TaskResultExecuteDocument(null);
                    break;

                case ( ID_RESULTSIMPLEDOCHEADER ):
                    o = new TaskResultSimpleDocHeader();
                    break;

                // Statistics list and readiness check task data, with the readiness result built
                // from a null argument.
                case ( ID_TASKGETSTATSLISTDATA ):
                    o = new TaskGetStatisticsListData();
                    break;
                case ( ID_TASKREADINESSCHECK ):
                    o = new TaskReadinessCheckData();
                    break;
                case ( ID_RESULTREADINESSCHECK ):
                    o = new TaskResultReadinessCheck(null);
                    break;

                // The publish request constructor takes seven arguments, all passed as null here.
                // The request's contents come entirely from readFromStreamParser.
                case ( ID_PUBLISH_REQUEST_DATA ):
                    o = new TaskDataPublishRequest(null, null, null, null, null, null, null);
                    break;
                case ( ID_PUBLISH_REQUEST_RESULT ):
                    o = new TaskResultPublishRequest(null);
                    break;
                // Library folder, new project, content hub result and repository sync state types
                // close the list, all using the StreamParseable path.
                case ( ID_CREATE_LIBRARY_FOLDER_DATA ):
                    o = new TaskCreateLibraryFolderData();
                    break;
                case ( ID_CREATE_NEW_PROJECT_DATA ):
                    o = new TaskCreateNewProjectData();
                    break;
                case ( ID_RESULT_CONTENTHUB_OPERATION ):
                    o = new TaskResultContentHubOperation(null);
                    break;
                case ( ID_GET_REPOSITORYSYNCSTATE_DATA ):
                    o = new TaskGetRepositorySyncStateData();
                    break;
                case ( ID_RESULT_GETREPOSITORYSYNCSTATE ):
                    o = new TaskResultGetRepositorySyncState(null);
                    break;

                // An id with no case ends the read with "Unknown class id.". The rest of the
                // record stays unread, so the stream cannot be reused from a known position.
                default:
                    callReadFromStream = false;
                    throw (new StreamParserException("Unknown class id."));
            }

            // A class that is built here but does not implement StreamParseable fails this cast
            // with ClassCastException. The generic handler wraps that in a StreamParserException.
            if (callReadFromStream) {
                ((StreamParseable) o).readFromStreamParser(in);
            }

            // Consuming the end marker after the payload keeps the parser positioned at the next
            // record. A payload that reads too few or too many fields is expected to surface at
            // this call.
            in.readEndData();
        } catch (StreamParserException e) {
            // Parser format errors are reported with both implementation versions and the
            // exception, passing 2 each time, and then rethrown unchanged to the caller.
            Debug.reportServerImplementationVersion(2);
            Debug.reportClientImplementationVersion(2);
            Debug.reportException("Serialization read error.",
                e, 2);
            throw e;
        } catch (Exception e) {
            // Other failures are reported the same way but without the version calls. IOExceptions
            // keep their type, and anything else, such as a ClassCastException or an index error,
            // becomes a StreamParserException with the original as cause.
            Debug.reportException("Serialization read error.",
                e, 2);
            if (e instanceof IOException) {
                throw (IOException) e;
            }
            throw new StreamParserException("Serialization read error.", e);
        }
        // Reached only after a complete record was read. The result may be an inline value, a
        // singleton or a freshly filled StreamParseable instance.
        return o;
    }

    /**
     * Writes one record: a start marker, the class id, the payload and an end marker. The caller's
     * classId, not the runtime class of o, selects the layout, so it must be the id that read maps
     * to o's type. For example, a TaskResult sent with ID_RESULT writes 3000 and then its own
     * fields, and read answers with a TaskResult filled from them. Only StreamParserException is
     * caught and rethrown as IOException. A ClassCastException from a mismatched id and object
     * escapes unchanged.
     */
    public static void write(StreamParser out, Object o, int classId) throws IOException {
        try {
            // The start marker is written even for null, because read always expects one before
            // the id.
            out.writeStartData();

            // A null object is sent as id 0 and the given classId is ignored, so read returns null
            // without looking at any type.
            if (o == null) {
                out.writeInt(0);
                out.writeEndData();
                return;
            }

            // The id goes before the payload because read chooses the decoding from it.
            out.writeInt(classId);
            switch (classId) {
                // Id 1 writes the plain int with writeInt, which read matches with readInt.
                // ID_INTEGER_OBJ uses writeIntData instead, so the two are not interchangeable on
                // the wire.
                case 1:
                    out.writeInt(((Integer) o).intValue());
                    break;

                case 2:
                    out.writeStringData((String) o);
                    break;

                case 5:
                    out.writeBytesData((byte[]) o);
                    break;

                case 7:
                    out.writeDoubleData((Double) o);
                    break;

                case (ID_INTEGER_OBJ):
                    out.writeIntData((Integer) o);
                    break;

                // Only the text of the buffer is sent. read builds a new StringBuffer from it.
                case (ID_STRINGBUFFER):
                    String s = ((StringBuffer) o).toString();
                    out.writeStringData(s);
                    break;

                // The object is serialized with standard Java serialization into memory and sent
                // as one bytes field. Any object in its graph that is not Serializable fails in
                // writeObject with an exception that is not caught here.
                case (ID_SERIALIZABLE):
                    ByteArrayOutputStream bOut = new ByteArrayOutputStream();
                    ObjectOutputStream objOut = new ObjectOutputStream(bOut);
                    objOut.writeObject(o);
                    byte[] tmp = bOut.toByteArray();
                    out.writeBytesData(tmp);
                    break;

                // The list is handed to the parser's list writer, which read matches with
                // readArrayListData.
                case (ID_ARRAY_LIST):
                    out.writeArrayListData((List) o);
                    break;

                case (ID_LONG_OBJ):
                    out.writeLongData(((Long) o).longValue());
                    break;

                case (ID_BOOLEAN_OBJ):
                    out.writeBooleanData(((Boolean) o).booleanValue());
                    break;

                // The object must be a MultiProperties. Any other properties type fails the cast
                // before anything further is written.
                case (ID_PROPERTIES):
                    out.writePropertiesData((MultiProperties) o);
                    break;

                // Sends a copy of the bytes written to the stream so far. read rebuilds a new
                // stream holding the same bytes.
                case (ID_BYTE_ARRAY_OUTPUT_STREAM):
                    out.writeBytesData(((ByteArrayOutputStream) o).toByteArray());
                    break;

                // Only the pattern from toPattern is sent. Locale, time zone and other formatter
                // settings stay with the sender.
                case (ID_DATEFORMAT):
                {
                    String datePattern = ((SimpleDateFormat) o).toPattern();
                    out.writeStringData(datePattern);
                    break;
                }

                // The pattern, decimal separator and grouping separator are written in this order
                // because read takes them back in the same order. No other symbol of the format is
                // carried.
                case (ID_DECIMALFORMAT):
                {
                    DecimalFormat decimalFormat = (DecimalFormat) o;
                    String decimalPattern = decimalFormat.toPattern();
                    out.writeStringData(decimalPattern);
                    DecimalFormatSymbols symbols = decimalFormat.getDecimalFormatSymbols();
                    out.writeCharData(symbols.getDecimalSeparator());
                    out.writeCharData(symbols.getGroupingSeparator());
                    break;
                }

                // Dates travel as milliseconds since the epoch, so time zone has no effect on the
                // value.
                case (ID_DATE):
                    out.writeLongData(((Date) o).getTime());
                    break;

                // The filter layout is defined by FilterStreamEncoder, and read calls its
                // decodeFilter for the same id.
                case (ID_FILTER):
                    FilterStreamEncoder.encodeFilter(out, (ListFilter) o);
                    break;

                // Language, country and variant are written as three strings in the order read
                // expects them.
                case (ID_LOCALE):
                {
                    Locale locale = (Locale) o;
                    out.writeStringData(locale.getLanguage());
                    out.writeStringData(locale.getCountry());
                    out.writeStringData(locale.getVariant());
                    break;
                }

                // Only the engine name is sent. read accepts only BARCODE4J, case-insensitively,
                // and rejects any other name.
                case ( ID_BARCODE_ENGINE ):
                    BarcodeEngine engine = (BarcodeEngine)o;
                    out.writeStringData( engine.getName() );
                    break;

                // Nothing follows the id, because read returns the shared removed value instance
                // without reading a payload.
                case ( ID_RESULT_VALUE_REMOVED ):
                    break;
                // Only the ordinal of the property's id is written.
                // UserProperty.decodeUserProperty rebuilds the property from it on the reading
                // side.
                case ( ID_USERPROPERTY ):
                    out.writeInt(((UserProperty) o).getId().ordinal());
                    break;

                // The metadata writes its own fields. read restores them through
                // readFromStreamParser on a new SystemMetadata.
                case ( ID_SYSTEM_METADATA ):
                    SystemMetadata metadata = (SystemMetadata)o;
                    metadata.writeToStreamParser( out );
                    break;

                // Writes the full name and then the state ordinal. Reordering the enum constants
                // would change which state read selects for the same number.
                case ( ID_ACTIVATED_DOCUMENT_NAME ):
                    ActivatedDocumentName name = (ActivatedDocumentName)o;
                    out.writeStringData( name.getFullName() );
                    out.writeInt( name.getState().ordinal() );
                    break;

                // Every id without its own case relies on the object writing its own fields.
                // Passing a value type here under an unknown id fails with "Unknown class id."
                // after the start marker and id are already on the stream.
                default:
                    if (!(o instanceof StreamParseable))
                    {
                        throw new StreamParserException("Unknown class id.");
                    }

                    ((StreamParseable) o).writeToStreamParser(out);
            }

            // Closes the record so that read's readEndData finds the marker right after the
            // payload.
            out.writeEndData();

        } catch (StreamParserException e) {
            // Format errors are reported with both implementation versions and the exception, then
            // rethrown as an IOException carrying the original, so callers see only the declared
            // IOException.
            Debug.reportServerImplementationVersion(2);
            Debug.reportClientImplementationVersion(2);
            Debug.reportException("Serialization write error.", e, 2);
            throw new IOException("Serialization write error.", e);
        }
    }
}
