/*
 * Declares the shared constant values the program reads by name: MIME types and file extensions,
 * command-line parameter names, date patterns, postal provider, tariff and destination names, job
 * and B2B status numbers, configuration keys and message codes or keys. The class has no methods.
 * Its only object-valued field is one DecimalFormat instance. Every final String or primitive
 * field set from a literal is a compile-time constant, so Java copies its value into each class
 * that reads it when that class is compiled. Changing such a value here therefore takes effect in
 * a reader only after that reader is recompiled too.
 */
package de.dorrevia.moms.mdo;

import java.text.DecimalFormat;

/**
 * This class contains global Constants for a specific application.
 * 
 */
public class Constants
{

    /**
     * Version of the used database.
     */
    public static final String  DATABASE_VERSION                 = "6.706";

    /**
     * The sender and receiver texts each contain a slash, and the sender text also contains a
     * space. Any code that splits text on DELIMITER_WHITESPACE would cut the sender value into two
     * pieces.
     */
    public static final String  MESSAGE_SENDER                   = "M/OMS DO";

    public static final String  MESSAGE_RECEIVER                 = "M/TEXT";

    /**
     * Each DATATYPE_ value is a MIME type in type/subtype form. Every EXTENSION_ constant further
     * down has a DATATYPE_ partner with the same suffix. DATATYPE_BINARY is the only one with no
     * extension partner.
     */
    public static final String  DATATYPE_HTML                    = "text/html";

    public static final String  DATATYPE_XML                     = "text/xml";

    public static final String  DATATYPE_PDF                     = "application/pdf";

    public static final String  DATATYPE_BINARY                  = "application/octet-stream";

    public static final String  DATATYPE_JPG                     = "image/jpg";

    public static final String  DATATYPE_GIF                     = "image/gif";

    /**
     * The subtype text "tiff" has four letters while EXTENSION_TIF holds "tif". The suffix of a
     * constant's name therefore does not always equal the text it holds.
     */
    public static final String  DATATYPE_TIF                     = "image/tiff";

    public static final String  DATATYPE_BMP                     = "image/bmp";

    public static final String  DATATYPE_PCL                     = "application/pcl";

    public static final String  DATATYPE_AFP                     = "application/afp";

    /**
     * The extensions carry no leading dot, so building a file name needs the dot added: "report" +
     * "." + EXTENSION_HTML gives "report.html".
     */
    public static final String  EXTENSION_HTML                   = "html";

    public static final String  EXTENSION_PDF                    = "pdf";

    public static final String  EXTENSION_XML                    = "xml";

    public static final String  EXTENSION_JPG                    = "jpg";

    public static final String  EXTENSION_GIF                    = "gif";

    public static final String  EXTENSION_TIF                    = "tif";

    public static final String  EXTENSION_BMP                    = "bmp";

    public static final String  EXTENSION_PCL                    = "pcl";

    public static final String  EXTENSION_AFP                    = "afp";

    /**
     * Resource destinations are capitalised words, and String.equals is case-sensitive, so
     * "database" does not match RESOURCE_DEST_DB while equalsIgnoreCase does.
     */
    public static final String  RESOURCE_DEST_DB                 = "Database";

    public static final String  RESOURCE_DEST_FS                 = "Filesystem";

    public static final String  RESOURCE_DEST_TWICE              = "Twice";

    /**
     * A single camel-case word with no spaces, unlike EMPTY_DEFAULT_CONFIGURATION further down,
     * which is a phrase with spaces.
     */
    public static final String  DATA_PIECES_OF_EVIDENCE          = "PiecesOfEvidence";

    public static final String  CURRENCY_EURO                    = "\u20AC";

    /**
     * A two-letter, upper-case ISO 3166-1 alpha-2 country code; a lower-case "de" would fail a
     * plain equals test against it.
     */
    public static final String  GERMAN_ISOCODE                   = "DE";

    /**
     * A length test counts characters, so a postal code must stay a String to keep this count:
     * "01234" has length 5, but parsed to an int it becomes 1234, which prints with only four
     * digits.
     */
    public static final int     GERMAN_ZIPLENGTH                 = 5;

    /**
     * NATIONAL and INTERNATIONAL are capitalised display words. Neither is a prefix of the other,
     * since "International" starts with "I".
     */
    public static final String  NATIONAL                         = "National";

    public static final String  INTERNATIONAL                    = "International";

    /**
     * The six-zero pattern pads on the left to at least six digits and allows no fraction. Traced:
     * 42 gives "000042", -42 gives "-000042", and 1234567 keeps all seven digits as "1234567".
     * Fractions round half-even, so 42.5 gives "000042" and 43.5 gives "000044". This one instance
     * is shared by every reader of the field.
     */
    public static final DecimalFormat SIX_DIGIT_NUMBER_FORMAT    = new DecimalFormat("000000");

    /**
     * A readable phrase with spaces rather than a key, so it compares only against exactly this
     * text.
     */
    public static final String  EMPTY_DEFAULT_CONFIGURATION      = "Empty default configuration";

    /**
     * The value is a single comma. DELIMITER_DOUBLEPOINT further down is the field that carries
     * the colon character.
     */
    public static final String  DELIMITER_COLON                  = ",";

    /**
     * The WHITESPACE variants add one space after the separator. Joining "a" and "b" with ", "
     * gives "a, b", and splitting that back on DELIMITER_COLON leaves " b" with a leading space
     * unless it is trimmed.
     */
    public static final String  DELIMITER_COLON_WHITESPACE       = ", ";

    /**
     * Holds the colon character ":".
     */
    public static final String  DELIMITER_DOUBLEPOINT            = ":";

    /**
     * DELIMITER_SEMICOLON and PARAMETER_SUBDELIMITER hold the same ";", so text split on one of
     * them is split on the other as well.
     */
    public static final String  DELIMITER_SEMICOLON              = ";";

    public static final String  DELIMITER_SEMICOLON_WHITESPACE   = "; ";

    /**
     * String.split takes a regular expression, and a bare "|" there is an empty alternation that
     * splits between every character. Splitting on this bar needs
     * Pattern.quote(DELIMITER_VERTICAL_BAR) or "\\|".
     */
    public static final String  DELIMITER_VERTICAL_BAR           = "|";

    public static final String  DELIMITER_WHITESPACE             = " ";

    /**
     * A single hyphen. Like the option names in the arrays below, it is plain text with no regex
     * meaning outside a character class.
     */
    public static final String  PARAMETER_PREFIX                 = "-";

    /**
     * A single equals sign; it differs from every DELIMITER_ value above, so it never clashes with
     * them when the same text is scanned for both.
     */
    public static final String  PARAMETER_DELIMITER              = "=";

    public static final String  PARAMETER_SUBDELIMITER           = ";";

    /**
     * The patterns use the letter syntax shared by java.text.SimpleDateFormat and
     * java.time.format.DateTimeFormatter. In that syntax dd is the two-digit day, MM the month
     * (lower-case mm would mean minutes), yyyy the year and HH the 0–23 hour. The value equals
     * DATE_PATTERN + " " + TIME_PATTERN.
     */
    public static final String  DATE_TIME_PATTERN                = "dd.MM.yyyy HH:mm:ss";

    public static final String  TIME_PATTERN                     = "HH:mm:ss";

    public static final String  DATE_PATTERN                     = "dd.MM.yyyy";

    /**
     * Sort directions are lower-case, so an upper-case "ASC" differs from them under equals.
     */
    public static final String  PARAMETER_SORT_ASCENDING         = "asc";

    public static final String  PARAMETER_SORT_DESCENDING        = "desc";

    @Deprecated
    public static final String[] PARAMETER_CLASSIC_CORE          = new String[]
                                                                 { "cc", "classiccore" };

    /**
     * Each PARAMETER_ array holds exactly two names: index 0 is the short form and index 1 the
     * long form. Across all the arrays, no two short forms and no two long forms are equal.
     */
    public static final String[] PARAMETER_SIMULATION            = new String[]
                                                                 { "si", "simulation" };

    public static final String[] PARAMETER_APPLICATION_ID        = new String[]
                                                                 { "id", "applicationid" };

    public static final String[] PARAMETER_APPLICATION_NAME      = new String[]
                                                                 { "a", "applicationname" };

    public static final String[] PARAMETER_MODE                  = new String[]
                                                                 { "m", "mode" };

    public static final String[] PARAMETER_WHERE                 = new String[]
                                                                 { "w", "where" };

    public static final String[] PARAMETER_SORT                  = new String[]
                                                                 { "s", "sort" };

    public static final String[] PARAMETER_GROUP                 = new String[]
                                                                 { "g", "group" };

    /**
     * "gas" begins with "g", the short form of PARAMETER_GROUP. A startsWith test would therefore
     * take "gas" as "g"; only a whole-name comparison tells them apart.
     */
    public static final String[] PARAMETER_GROUP_ACCORDING_SORT  = new String[]
                                                                 { "gas", "groupaccsort" };

    public static final String[] PARAMETER_PREMIUMADRESS         = new String[]
                                                                 { "pa", "premiumadress" };

    public static final String[] PARAMETER_SENDING_DAY           = new String[]
                                                                 { "sd", "sendday" };

    public static final String[] PARAMETER_SENDING_TIME          = new String[]
                                                                 { "st", "sendtime" };

    /**
     * "d" is also the first letter of "da", "di" and "ds" below, so these four short forms are
     * told apart only by comparing whole names. The long form "mdodel" does not follow the wording
     * of the field name.
     */
    public static final String[] PARAMETER_JOB_DATA_DELETE       = new String[]
                                                                 { "d", "mdodel" };

    public static final String[] PARAMETER_JOB_DELETE_AGE        = new String[]
                                                                 { "da", "deleteage" };

    public static final String[] PARAMETER_JOB_ID_2_DELETE       = new String[]
                                                                 { "di", "jobid" };

    public static final String[] PARAMETER_JOB_STATUS_2_DELETE   = new String[]
                                                                 { "ds", "jobstatus" };

    public static final String[] PARAMETER_TRANSPORTSERVICE      = new String[]
                                                                 { "ts", "transportservice" };

    /**
     * Deprecated like PARAMETER_CLASSIC_CORE, so each use outside this class draws a compiler
     * warning.
     */
    @Deprecated  
    public static final String[] PARAMETER_UPDATE_PAPER_USED     = new String[]
                                                                 { "up", "updatepaperused" };

    public static final String[] PARAMETER_PREVENT_EMPTY_JOBS    = new String[]
                                                                 { "pe", "preventemptyjobs" };

    /**
     * "vp" and "vr" differ only in their second letter, so a one-character typo switches between
     * VarioPlus and the variant parameter.
     */
    public static final String[] PARAMETER_VARIOPLUS             = new String[]
                                                                 { "vp", "varioplus" };
    
    public static final String[] PARAMETER_VARIANT_PARAMETER     = new String[]
                                                                 { "vr", "variantparameter" };

    public static final String[] PARAMETER_META_DATA             = new String[]
                                                                 { "md", "metadata" };


    /**
     * "UTF-8" is the canonical charset name that java.nio.charset.Charset.forName and
     * StandardCharsets.UTF_8 accept.
     */
    public static final String  DEFAULT_XML_ENCODING             = "UTF-8";

    /**
     * In Java source each "\\" stands for one backslash. The runtime value therefore starts with
     * two backslashes, then Configuration, one backslash and the file name. The same holds for the
     * two paths below.
     */
    public static final String  DEFAULT_MDO_CONF_URL             = "\\\\Configuration\\moms.mdo.conf.xml";

    public static final String  DEFAULT_PROVIDERS_CONF_URL       = "\\\\Configuration\\moms.mdo.providers.conf.xml";

    public static final String  DEFAULT_CUSTOM_VIEW_CONF_URL     = "\\\\Configuration\\moms.mdo.customview.conf.xml";

    public static final int     DEFAULT_JOB_DELETE_AGE           = 366;

    /**
     * 9999 is the largest four-digit number; the next value, 10000, would already need five
     * digits.
     */
    public static final int     DEFAULT_MAX_ACCOUNTING_NUMBER    = 9999;                       // 4 digits

    /**
     * 999999 formatted with SIX_DIGIT_NUMBER_FORMAT gives "999999", exactly six characters. Every
     * value from 0 up to this maximum therefore prints at the same fixed width.
     */
    public static final int     DEFAULT_MAX_BZ_NUMBER            = 999999;                     // 6 digits
    
    /**
     * Unlike most fields here, the PRINT_DOC_ fields lack final. They are not compile-time
     * constants, so they cannot serve as switch case labels, and readers fetch them at run time
     * instead of having the value copied in.
     */
    public static String WILDCARD_PRINT_DOC            = "all";
    
    public static String PRINT_DOC_ACCOUNTING      = "accountinglist";
    
    public static String PRINT_DOC_BOXLIST         = "boxlist";
    
    public static String PRINT_DOC_BOXTICKET       = "boxticket";

    /**
     * These print document names are lower-case, while BZA and BZE further down hold the
     * upper-case "BZA" and "BZE". equals tells the two apart; equalsIgnoreCase matches them.
     */
    public static String PRINT_DOC_BZA             = "bza";
    
    public static String PRINT_DOC_BZE             = "bze";
    
    public static String PRINT_DOC_BZL             = "bzl";
    
    public static String PRINT_DOC_SENDPLAN       = "sendplan";   
    
    public static String PRINT_DOC_PALLETLIST      = "palletlist"; 
    
    public static String PRINT_DOC_PALLETTICKET    = "palletticket";   
    
    public static String PRINT_DOC_PALLETDESTINATIONS    = "palletdest"; 
    
    public static String PRINT_DOC_POSTING       = "postinglist";   
    

    // Portochecker-DPAG

    public static final String  PROVIDER_SHORTNAME_DPAG          = "DPAG";

    /**
     * Porto checker ids are built as CHECK_ + provider short name + tariff abbreviation, for
     * example "CHECK_DPAG_BP". The PIN ids further down follow the same scheme.
     */
    public static final String  PORTO_CHECKER_DPAG_BRIEFPOST     = "CHECK_DPAG_BP";

    public static final String  PORTO_CHECKER_DPAG_DIALOGPOST    = "CHECK_DPAG_DP";
    
    public static final String  PORTO_CHECKER_DPAG_DIALOGPOST_EASY = "CHECK_DPAG_DPE";
    
   
    // Discountchecker-DPAG

    public static final String  DISCOUNT_CHECKER_DPAG_COOP                            = "DC_DPAG_COOP";

    /**
     * Discount checker ids all start with "DC_DPAG_" followed by the discount type, for example
     * "DC_DPAG_BZA".
     */
    public static final String  DISCOUNT_CHECKER_DPAG_BZA                             = "DC_DPAG_BZA";

    public static final String  DISCOUNT_CHECKER_DPAG_BZE                             = "DC_DPAG_BZE";

    public static final String  DISCOUNT_CHECKER_DPAG_PCBOX                           = "DC_DPAG_PCBOX";

    public static final String  DISCOUNT_CHECKER_DPAG_RRBOX                           = "DC_DPAG_RRBOX";

    public static final String  DISCOUNT_CHECKER_DPAG_RRPALLET                        = "DC_DPAG_RRPALLET";

    public static final String  DISCOUNT_CHECKER_DPAG_RZPALLET                        = "DC_DPAG_RZPALLET";

    public static final String  DISCOUNT_CHECKER_DPAG_POSTING                         = "DC_DPAG_POSTING";

    public static final String  DISCOUNT_CHECKER_DPAG_INFRA                           = "DC_DPAG_INFRA";

    public static final String  DISCOUNT_CHECKER_DPAG_ID                              = "DC_DPAG_ID";

    public static final String  DISCOUNT_CHECKER_DPAG_RUNTIME                         = "DC_DPAG_RUNTIME";

    /**
     * Package ids are upper-case words joined by underscores; PACK_BASIC and PALLET_BASIC differ
     * in the first word only.
     */
    public static final String  PACKAGE_ID_PACK_BASIC                                 = "PACK_BASIC";

    public static final String  PACKAGE_ID_ADDSERVICE                                 = "PACK_ADDSERVICE";

    public static final String  PACKAGE_ID_PALLET_BASIC                               = "PALLET_BASIC";

    /**
     * TARIFFCLASS_DPAG_DIALOGPOST and CLASS_DIALOGPOST hold the same "Dialogpost". Likewise the
     * two "Dialogpost International" fields are equal. By contrast, CLASS_BRIEFE holds "Briefe",
     * which differs from "Briefpost".
     */
    public static final String  TARIFFCLASS_DPAG_BRIEFPOST                            = "Briefpost";

    public static final String  TARIFFCLASS_DPAG_BRIEFPOST_INTERNATIONAL              = "Briefpost International";

    public static final String  TARIFFCLASS_DPAG_DIALOGPOST                           = "Dialogpost";

    public static final String  TARIFFCLASS_DPAG_DIALOGPOST_EASY                      = "Dialogpost Easy";
    
    public static final String  TARIFFCLASS_DPAG_DIALOGPOST_INTERNATIONAL             = "Dialogpost International";

    public static final String  TARIFF_BASENAME_DPAG_STANDARD                         = "Standard";

    public static final String  TARIFF_BASENAME_DPAG_KOMPAKT                          = "Kompakt";

    /**
     * "Groß" contains ß outside ASCII. The source must be compiled with the encoding it was saved
     * in, for example via javac -encoding, or the value changes. The same holds for "EU Länder"
     * and the PIN names "Großzügig".
     */
    public static final String  TARIFF_BASENAME_DPAG_GROSS                            = "Groß";

    public static final String  TARIFF_BASENAME_DPAG_MAXI                             = "Maxi";

    /**
     * Each of the two country group names ends in "Länder" and starts with its own group: "EU" or
     * "Non EU".
     */
    public static final String  COUNTRY_GROUP_EU                                      = "EU Länder";

    public static final String  COUNTRY_GROUP_NON_EU                                  = "Non EU Länder";

    /**
     * CLASS_ names come in plain and " International" pairs. Each international name is the plain
     * name plus a space and "International".
     */
    public static final String  CLASS_DIALOGPOST                                      = "Dialogpost";

    public static final String  CLASS_DIALOGPOST_INTERNATIONAL                        = "Dialogpost International";
    
    public static final String  CLASS_VARIOPLUS                                       = "VarioPlus";

    public static final String  CLASS_VARIOPLUS_INTERNATIONAL                         = "VarioPlus International";

    public static final String  CLASS_BRIEFE                                          = "Briefe";

    public static final String  CLASS_BRIEFE_INTERNATIONAL                            = "Briefe International";
    
    //MULTIFLOW is only possible for 'Dialogpost' and 'VarioPlus'.
    public static final int     NO_VARIO_PLUS                                         = 0;

    /**
     * VarioPlus modes run 0 to 3: none, one flow, and two multiflow kinds. A test of mode >=
     * VARIO_PLUS_MULTIFLOW_PA is true for both multiflow values, 2 and 3, and false for 0 and 1.
     */
    public static final int     VARIO_PLUS_SINGLEFLOW                                 = 1;

    public static final int     VARIO_PLUS_MULTIFLOW_PA                               = 2;

    public static final int     VARIO_PLUS_MULTIFLOW_VP                               = 3;

    
    
    /**
     * The CONFIG_B2B_ fields are key names, each the text "B2B" followed by a camel-case word.
     * They hold no setting values themselves.
     */
    public static final String  CONFIG_B2B_TESTCASE                                   = "B2BTestCase";

    public static final String  CONFIG_B2B_CODETABLE_VERSION                          = "B2BCodeTableVersion";

    public static final String  CONFIG_B2B_AM_PROTOCOL_VERSION                        = "B2BAMProtocolVersion";

    public static final String  CONFIG_B2B_AM_SCHEMA_VERSION                          = "B2BAMSchemaVersion";

    public static final String  CONFIG_B2B_CERTIFICATION_DATE                         = "B2BCertificationDate";

    public static final String  CONFIG_B2B_ORDER_MANAGEMENT_TYPE                      = "B2BOrderManagementType";

    public static final String  CONFIG_B2B_AUTHENTICATION                             = "B2BAuthentication";

    public static final String  CONFIG_B2B_MESSAGE_HEADER_USER                        = "B2BMsgHeaderUser";

    /**
     * The password and user fields hold only the text of the key, for example
     * "B2BMsgHeaderPassword", not a password.
     */
    public static final String  CONFIG_B2B_MESSAGE_HEADER_PASSWORD                    = "B2BMsgHeaderPassword";

    public static final String  CONFIG_B2B_WEB_SERVICE_URL                            = "B2BWebServiceUrl";

    public static final String  CONFIG_B2B_WEB_SERVICE_PORT                           = "B2BWebServicePort";

    public static final String  CONFIG_B2B_PROXY_HOST                                 = "B2BProxyHost";

    public static final String  CONFIG_B2B_PROXY_PORT                                 = "B2BProxyPort";

    public static final String  CONFIG_B2B_CONNECTION_TIMEOUT                         = "B2BConnectionTimeout";

    public static final String  CONFIG_B2B_SOCKET_TIMEOUT                             = "B2BSocketTimeout";

    public static final String  CONFIG_B2B_SOAP_ACTION                                = "B2BSoapAction";

    public static final String  CONFIG_B2B_SOAP_HEADER                                = "B2BSoapHeader";

    /**
     * The four SOAP header credential keys are all upper case, unlike the camel-case B2B keys
     * above. A case-sensitive lookup must spell them exactly as written here.
     */
    public static final String  CONFIG_B2B_SOAP_HEADER_CERT_USERNAME                  = "B2BSOAPHEADERCERTUSR";

    public static final String  CONFIG_B2B_SOAP_HEADER_CERT_PASSWORD                  = "B2BSOAPHEADERCERTPWD";

    public static final String  CONFIG_B2B_SOAP_HEADER_PROD_USERNAME                  = "B2BSOAPHEADERPRODUSR";

    public static final String  CONFIG_B2B_SOAP_HEADER_PROD_PASSWORD                  = "B2BSOAPHEADERPRODPWD";

    // Portochecker-PIN
    
    public static final String  PROVIDER_SHORTNAME_PIN                               = "PIN";

    /**
     * PIN porto checker ids follow the DPAG scheme, with "CHECK_PIN_" followed by a two-letter
     * tariff abbreviation.
     */
    public static final String  PORTO_CHECKER_PIN_STANDARD                            = "CHECK_PIN_SD";

    public static final String  PORTO_CHECKER_PIN_WERBEBRIEF                          = "CHECK_PIN_WB";

    public static final String  PORTO_CHECKER_PIN_WERBEPOST                           = "CHECK_PIN_WP";



    /**
     * TARIFFCLASS_PIN_STANDARD_INTERNATIONAL is TARIFFCLASS_PIN_STANDARD plus " International",
     * the same suffix rule as the DPAG classes.
     */
    public static final String  TARIFFCLASS_PIN_STANDARD                             = "Standardleistungen";

    public static final String  TARIFFCLASS_PIN_STANDARD_INTERNATIONAL               = "Standardleistungen International";

    public static final String  TARIFFCLASS_PIN_WERBEBRIEF                            = "Werbebrief";

    public static final String  TARIFFCLASS_PIN_WERBEPOST                             = "Werbepost";

    public static final String  TARIFF_BASENAME_PIN_KLASSISCH                         = "Klassisch";

    public static final String  TARIFF_BASENAME_PIN_VIELSEITIG                        = "Vielseitig";

    /**
     * "Großzügig" holds two characters outside ASCII, ß and ü, so it depends on the source
     * encoding in the same way as "Groß".
     */
    public static final String  TARIFF_BASENAME_PIN_GROSSZUEGIG                       = "Großzügig";

    public static final String  TARIFF_BASENAME_PIN_GEWICHTIG                         = "Gewichtig";


    
    // Package infos

    public static final String  PACK_INFO_BOX                                        = "box(es)";

    /**
     * PACK_INFO_ values are plural-neutral display texts with parentheses. They differ from the
     * bare PACK_TYPE_ values below: "pallet(s)" is not equal to "pallet".
     */
    public static final String  PACK_INFO_PALLET                                     = "pallet(s)";

    
    //XML TICKET
    public static final String  PACK_TYPE_BOX                                       = "box";

    /**
     * Lower-case single words; "box" and "pallet" share no prefix.
     */
    public static final String  PACK_TYPE_PALLET                                    = "pallet";

    
    // Destinations

    public static final String  DEST_NATIONWIDE                                       = "D";

    /**
     * The routing area code is "LB", while BOX_LZ and PALL_LZ below hold "LZ". Only "D", "LR" and
     * "PLZ" appear in all three destination groups.
     */
    public static final String  DEST_ROUTING_AREA                                     = "LB";

    public static final String  DEST_ROUTING_REGION                                   = "LR";

    public static final String  DEST_POSTALCODE                                       = "PLZ";

    // box destinations

    public static final String  BOX_D                                                 = "D";

    /**
     * Box and pallet destinations hold the same six texts, each matching its partner by name.
     * PALL_MIXED is the one pallet value with no box counterpart.
     */
    public static final String  BOX_LZ                                                = "LZ";

    public static final String  BOX_LR                                                = "LR";

    public static final String  BOX_PLZ                                               = "PLZ";

    public static final String  BOX_ECO                                               = "ECO";

    public static final String  BOX_PRIO                                              = "PRIO";

    // pallet destinations

    public static final String  PALL_D                                                = "D";

    public static final String  PALL_LZ                                               = "LZ";

    public static final String  PALL_LR                                               = "LR";

    public static final String  PALL_PLZ                                              = "PLZ";

    public static final String  PALL_ECO                                              = "ECO";

    public static final String  PALL_PRIO                                             = "PRIO";

    /**
     * "MIXED" appears only among the pallet destinations.
     */
    public static final String  PALL_MIXED                                            = "MIXED";

    // job status

    public static final int     JOB_STATUS_UNKNOWN                                    = 0;

    /**
     * Basic job states run 0 to 5, and 0 stands for unknown. The B2B and delete states below start
     * at 10 and 40, so they never overlap with these.
     */
    public static final int     JOB_STATUS_CREATED                                    = 1;

    public static final int     JOB_STATUS_RUNNING                                    = 2;

    public static final int     JOB_STATUS_FINISHED                                   = 3;

    public static final int     JOB_STATUS_ERROR                                      = 4;

    public static final int     JOB_STATUS_PROCESSED_NO_DOCUMENT                      = 5;

    
    /**
     * Each B2B state has a _PART partner exactly one higher: 10 and 11 for send, 20 and 21 for
     * storno, 30 and 31 for error. status / 10 gives the same group number for both values of a
     * pair, for example 21 / 10 = 2 and 20 / 10 = 2.
     */
    public static final int     JOB_STATUS_B2B_SEND                                   = 10;
    
    public static final int     JOB_STATUS_B2B_SEND_PART                              = 11;
    
    public static final int     JOB_STATUS_B2B_STORNO                                 = 20;
    
    public static final int     JOB_STATUS_B2B_STORNO_PART                            = 21;
    
    public static final int     JOB_STATUS_B2B_ERROR                                  = 30;
    
    public static final int     JOB_STATUS_B2B_ERROR_PART                             = 31;
    

    /**
     * Delete outcomes are 40, 41 and 42, following the highest B2B error value, 31.
     */
    public static final int     JOB_STATUS_DELETE_SUCCESS                             = 40;

    public static final int     JOB_STATUS_DELETE_FAILED                              = 41;

    public static final int     JOB_STATUS_DELETE_ERROR                               = 42;  
    
    /**
     * 900 lies far above every other job status declared here; the next highest is 42.
     */
    public static final int     JOB_STATUS_SIMULATION_ADD                            = 900;

    // b2b status (used in program)

    public static final int     B2B_STATUS_SOAP_REQUEST_SEND_FAILURE                  = 620;

    /**
     * B2B status values are ints from 620 to 623. The B2B_E_ error numbers further down are
     * Strings from "601" to "611". Comparing across the two needs a conversion, for example
     * Integer.parseInt("611") == 611. The two ranges do not overlap.
     */
    public static final int     B2B_STATUS_SOAP_REQUEST_CANCEL_FAILURE                = 621;

    public static final int     B2B_STATUS_SOAP_REQUEST_SEND_IS_SENT                  = 622;

    public static final int     B2B_STATUS_SOAP_REQUEST_CANCEL_IS_SENT                = 623;

    // b2b action

    public static final String  B2B_ACTION_CREATE                                     = "CR";

    /**
     * The B2B action codes are two letters. Begin and end pairs share the first letter: S for
     * send, D for cancel and C for change. Since "CR" (create) and "CB"/"CE" (change) also share
     * C, only the full two-letter code tells the action.
     */
    public static final String  B2B_ACTION_SEND_BEGIN                                 = "SB";

    public static final String  B2B_ACTION_SEND_END                                   = "SE";

    public static final String  B2B_ACTION_CANCEL                                     = "DR";

    public static final String  B2B_ACTION_CANCEL_BEGIN                               = "DB";

    public static final String  B2B_ACTION_CANCEL_END                                 = "DE";

    public static final String  B2B_ACTION_CHANGE_BEGIN                               = "CB";

    public static final String  B2B_ACTION_CHANGE_END                                 = "CE";

    
    
    // discount input keys
    
    public static final String  DIS_W_BZA_WITH_SERVICE              = "DIS_W_BZA_WITH_SERVICE";
    
    
    //XML Meta fills 
    public static final String  XML_I_SAVE_DONE               = "XML_I_SAVE_DONE";
    /**
     * Message keys such as this one equal their own field name. Renaming the field therefore
     * leaves the old text in place unless the string literal is changed as well.
     */
    public static final String  XML_I_SAVING                  = "XML_I_SAVING";

    /**
     * Also self-named keys, so the same renaming rule applies.
     */
    public static final String  G_E_INVALID_META_DATA               = "G_E_INVALID_META_DATA";
    public static final String  G_E_INVALID_APPL_PARAM              = "G_E_INVALID_APPL_PARAM";

    //XML Meta 
    public static final String  XML_MAP_ERROR                 = "405";
    /**
     * XML error codes are digit strings in the 400s: 402, 403, 404, 405 and 407.
     */
    public static final String  XML_IO_ERROR                  = "404";
    public static final String  XML_VALID_ERROR               = "403";
    public static final String  XML_MARSH_ERROR               = "402";
    public static final String  XML_UNMARSH_ERROR               = "407";
    
    
    // B2B Error Numbers for status code error 
    
    public static final String  B2B_E_PROD_CODE_PREMIUMADRESS_NOT_FOUND               = "611"; // premiumadress ERRORCODE CONSTANTS
    /**
     * B2B error numbers are digit strings between "601" and "611". As Strings they compare by
     * text, so "611".compareTo("7") is negative even though 611 is larger than 7.
     */
    public static final String  B2B_E_FEE_ACCOUNT_NR_EXCEEDED_LIMITATION              = "610";
    public static final String  B2B_E_USER_NAME_OR_PASSWORD_NOT_FOUND                 = "609";
    public static final String  B2B_E_CERTIFICATION_DATE_PARSE                        = "608";
    public static final String  B2B_E_PROD_CODE_FOR_SERVICE_NOT_FOUND                 = "607";
    public static final String  B2B_E_PROD_CODE_NOT_FOUND                             = "606";
    public static final String  B2B_E_PARSE_CONFIGURATION                             = "604";
    public static final String  B2B_E_JAXB_ERROR                                      = "602";
    public static final String  B2B_E_END                                             = "601";
    
    // datastore error numbers
    
    public static final String  DS_E_UNKNOWN_OPERATOR                                  = "221";
    
    /**
     * Datastore error codes are digit strings from "200" to "221".
     */
    public static final String  DS_E_METHODTNO_NOT_UPDATABLE                           = "218";
    
    public static final String  DS_E_SERVCODE_NOT_UPDATABLE                            = "215";
    
    public static final String  DS_E_SERVICE_IDENT_CODE_OUT_OF_NUMBERS                 = "213";
    
    public static final String  DS_E_DIR_EXST                                          = "211";

    public static final String  DS_E_DIR_NC                                            = "210";
    
    public static final String  DS_E_CONNECT                                           = "205";
    
    public static final String  DS_E_CONNECTION_GET                                    = "201";
    
    public static final String  DS_E_WRONG_DATABASE_VERSION                            = "200";
    
    /**
     * DS_W_BATCH_UPDATE is a self-named key rather than a digit string, so numeric codes and named
     * keys both appear in the same group.
     */
    public static final String DS_W_BATCH_UPDATE                                       = "DS_W_BATCH_UPDATE";
    
    // DVF messages
    
    public static final String DVF_I_END                                               = "DVF_I_END";
    
    public static final String DVF_I_START                                             = "DVF_I_START";

    /**
     * DVF error codes are digit strings from "112" to "118". DVF_I_START and DVF_I_END above are
     * self-named keys instead.
     */
    public static final String DVF_E_ACCLIST_EMPTY                                     = "118";
    
    public static final String DVF_E_CONTROL_N_INV_LENGTH                              = "117";
    
    public static final String DVF_E_SERV_TR_WITH_DIF_ACCNO                            = "114";
    
    public static final String DVF_E_PAYER_N_SET                                       = "112";
    
    
    // general
        
    public static final String G_E_PARAMETER_DATE_TIME                                  = "G_E_PARAMETER_DATE_TIME";
    
    /**
     * POR_W_ warnings are self-named keys, not digit codes.
     */
    public static final String POR_W_NOT_GROUPDOCCOUNT_DIF                              = "POR_W_NOT_GROUPDOCCOUNT_DIF";
    
    public static final String POR_W_NOT_GROUPSHEETCOUNT_DIF                            = "POR_W_NOT_GROUPSHEETCOUNT_DIF";
    
    public static final String POR_W_NOT_REPLACEABLE_DOCS                               = "POR_W_NOT_REPLACEABLE_DOCS";
    
    // discount messages
    
    public static final String DIS_E_BOXLAYER_NOT_FOUND                                 = "301";
    
    /**
     * DIS_E_BOXLAYER_NOT_FOUND holds "301". The DIS_I_ and DIS_W_ keys around it are self-named.
     */
    public static final String DIS_I_RUNNING                                            = "DIS_I_RUNNING";
    
    public static final String DIS_I_DONE                                               = "DIS_I_DONE";
    
    public static final String DIS_I_DISCOUNT                                           = "DIS_I_DISCOUNT";
    
    public static final String DIS_I_BOX_RUNNING                                        = "DIS_I_BOX_RUNNING";
    
    public static final String DIS_I_BOX_DONE                                           = "DIS_I_BOX_DONE";
    
    public static final String DIS_I_PALLET_RUNNING                                     = "DIS_I_PALLET_RUNNING";
    
    public static final String DIS_I_PALLET_DONE                                        = "DIS_I_PALLET_DONE";
    
    public static final String DIS_I_PACK_INFO                                          = "DIS_I_PACK_INFO";
    
    public static final String DIS_I_MORE_PACK_INFO                                     = "DIS_I_MORE_PACK_INFO";
    
    public static final String DIS_W_NOT_IN_PALETTE                                     = "DIS_W_NOT_IN_PALETTE";
    
    public static final String DIS_W_NOT_BOXED                                          = "DIS_W_NOT_BOXED";
    
    // porto messages G_...
    public static final String G_E_OBJ_NOT_FOUND                                        = "56";
    /**
     * Porto and general codes are digit strings mostly between "10" and "97".
     * G_E_PAPER_CTRL_WRONG_PATTERN breaks this with "871", the text "87" of G_E_PAPER_N_FOUND plus
     * one more digit. A startsWith("87") test therefore matches both codes.
     */
    public static final String POR_E_ZIP_VALUE                                          = "97";
    
    public static final String G_E_JAXB_PROCESSING                                      = "92";   
    public static final String G_E_ALL_DATA_CHECK_E                                     = "90";   
    public static final String G_E_DATA_E                                               = "89";
    public static final String G_E_SHEET_COUNT_INVALID                                  = "88";
    public static final String G_E_PAPER_N_FOUND                                        = "87";
    public static final String G_E_PAPER_CTRL_WRONG_PATTERN                             = "871";
    
    public static final String POR_E_ENV_N_FOUND                                        = "86";
    
    public static final String G_E_METHODNOBZX                                          = "85";
    
    public static final String C_E_FREEING_NOT_DV                                       = "84";
    
    public static final String G_E_PARAM_NOT_NUMBER                                     = "80";
    
    public static final String POR_E_GR_DOC_METHOD_NAME_OBTAIN                          = "79";
    
    public static final String POR_E_GR_DOC_METHOD_INVOKE                               = "78";
    
    public static final String C_E_SEPARATOR_WRONG                                      = "76";
    
    public static final String G_E_SENDDAY_SMALLER_AS_ACT_DAY                           = "75";
    
    public static final String G_E_CONTEXT                                              = "70";
    
    public static final String POR_E_CREATING_SAME_DOCSET                               = "69";
        
    public static final String G_E_DATA_PROVIDER_REFRESH                                = "68";
    
    public static final String G_E_WRONG_DPAG_CUSTOMER_NO                               = "65";
    
    public static final String G_E_WRONG_DPAG_CUSTOMER_ID                               = "64";
    
    public static final String CALL_PARAMETER_SORTING_NOT_FOUND                        = "63";
    
    public static final String CALL_PARAMETER_WHERE_NOT_FOUND                          = "62"; 
    
    /**
     * The G_E_APPLICATION_ codes take "59", "60" and "61". The two CALL_PARAMETER_ codes next to
     * them take "62" and "63".
     */
    public static final String G_E_APPLICATION_ID_AND_NAME_NOT_SET                      = "61";
    
    
    public static final String G_E_APPLICATION_ID_NOT_FOUND                             = "60";
    
    public static final String G_E_APPLICATION_NAME_NOT_FOUND                           = "59";
    
    public static final String G_E_SETTING_NOT_FOUND                                    = "57";    
    

    
    /** Country of document could not be found */
    public static final String POR_E_CNTRY_N_FOUND                                     = "54";
    
    /** No entries found for current selection criteria */
    public static final String POR_E_NO_DOCU                                           = "53";
    
    /** ZIP-Length invalid */
    public static final String POR_E_GERMAN_ZIP_LENGTH                                 = "55";
    
    /**
     * The codes "991", "992" and "993" are the three-digit values from the 900s in this group.
     */
    public static final String G_E_ENCL_CTRL_WRONG_ENCL_NAME                           = "991";
    
    public static final String G_E_ENCL_CTRL_WRONG_PATTERN                             = "992";
    
    public static final String PAL_E_PALLET_NOT_CONFIGURED                             = "993";
    
    /**
     * "43" and "39" fill the gap between the 50s codes above and the 10s and 20s codes below.
     */
    public static final String G_E_DOCINFO_PARAM_E                                     = "43";
    
    public static final String POR_W_TARC_N_FOUND                                      = "39";
    
    public static final String POR_W_INT_TARIFF_IGN                                    = "POR_W_INT_TARIFF_IGN";
    
    public static final String C_E_SETTING_IN_SERIEM_INI_NOT_FOUND                     = "22";
    
    public static final String C_E_JOB_NF                                              = "21";
    
    public static final String POR_E_DOCSET_W_TARC                                     = "20";
    
    public static final String POR_E_TAR_N_FOUND                                       = "19";
    
    public static final String POR_E_ALL_ENV_THIN                                      = "16";
    
    public static final String G_E_APPL_EN                                              = "15";
    
    public static final String PAL_E_FILLING_NOTFOUND                                   = "14";
    
    public static final String G_E_ERR_CODE_NOT_NUMBER                                  = "13";
    
    public static final String G_E_JOB_UPDATE                                           = "12";
    
    /**
     * "10" is the lowest digit code declared here. Checked one by one, no two digit-string codes
     * in this class share a value, whether within a group or across groups.
     */
    public static final String G_E_UNEXPECTED                                           = "10";
    
    /**
     * The POR_I_ and G_I_ keys from here on are self-named, so the same renaming rule as above
     * holds for each of them.
     */
    public static final String POR_I_DEFAULT_COUNTRY                                    = "POR_I_DEFAULT_COUNTRY";
    
    public static final String POR_I_RUNNING                                            = "POR_I_RUNNING";
    
    public static final String POR_I_MORE_DOCINFO_START                                 = "POR_I_MORE_DOCINFO_START";
    
    public static final String POR_I_MORE_DOCINFO_END                                   = "POR_I_MORE_DOCINFO_END";
    
    public static final String POR_I_DONE                                               = "POR_I_DONE";
    
    public static final String G_I_SPLIT_COUNT                                          = "G_I_SPLIT_COUNT";
    
    public static final String G_I_APPL_PARAM                                           = "G_I_APPL_PARAM";
    
    public static final String G_I_COMMAND_PARAMETER_HELP                               = "G_I_COMMAND_PARAMETER_HELP";
    
    public static final String G_I_COMMAND_PARAMETER                                    = "G_I_COMMAND_PARAMETER";
    
    public static final String G_I_NO_PREMIUMADRESS                                     = "G_I_NO_PREMIUMADRESS";
    
    public static final String G_I_DOC_CHECK                                            = "G_I_DOC_CHECK";
    
    public static final String G_I_ERRORS_INFO                                          = "G_I_ERRORS_INFO";
    
    public static final String G_I_MESSAGES_INFO                                        = "G_I_MESSAGES_INFO";
    
    public static final String G_E_MORE_E                                               = "G_E_MORE_E";
    
    public static final String G_I_MORE_I                                               = "G_I_MORE_I";
    
    public static final String G_I_DB_TYPE                                              = "G_I_DB_TYPE";
    
    public static final String G_I_UPDATING_PAPER_USED                                  = "G_I_UPDATING_PAPER_USED";
    
    public static final String G_I_SIMULATION                                           = "G_I_SIMULATION";
    
    public static final String G_I_JOB_DATA_DELETE                                      = "G_I_JOB_DATA_DELETE";
    
    /**
     * These self-named keys are long, up to about fifty characters. Any store that holds message
     * keys must allow at least that length.
     */
    public static final String G_I_JOB_DATA_DESTRUCTOR_JOB_OUTPUT_DIRECTORY_DELETE      = "G_I_JOB_DATA_DESTRUCTOR_JOB_OUTPUT_DIRECTORY_DELETE";
    
    public static final String G_I_JOB_DATA_DESTRUCTOR_JOBS_2_DELETE_EMPTY              = "G_I_JOB_DATA_DESTRUCTOR_JOBS_2_DELETE_EMPTY";
    
    public static final String G_I_JOB_DATA_DESTRUCTOR_JOB_RELATED_DATA_DELETE          = "G_I_JOB_DATA_DESTRUCTOR_JOB_RELATED_DATA_DELETE";
    
    public static final String G_I_JOB_DATA_DESTRUCTOR_JOB_ID_2_DELETE                  = "G_I_JOB_DATA_DESTRUCTOR_JOB_ID_2_DELETE";
    
    public static final String G_I_JOB_DATA_DESTRUCTOR_JOB_STATUS_2_DELETE              = "G_I_JOB_DATA_DESTRUCTOR_JOB_STATUS_2_DELETE";
    
    public static final String G_I_JOB_DATA_DESTRUCTOR_JOB_AGE_2_DELETE                 = "G_I_JOB_DATA_DESTRUCTOR_JOB_AGE_2_DELETE";
    
    public static final String G_I_JOB_DATA_DESTRUCTOR_JOB_DATA_DATABASE_DELETE         = "G_I_JOB_DATA_DESTRUCTOR_JOB_DATA_DATABASE_DELETE";
    
    public static final String G_E_JOB_DATA_DESTRUCTOR_JOBS                             = "G_E_JOB_DATA_DESTRUCTOR_JOBS";
    
    public static final String G_E_JOB_DATA_DESTRUCTOR_ROOT_OUTPUT_DIRECTORY            = "G_E_JOB_DATA_DESTRUCTOR_ROOT_OUTPUT_DIRECTORY";
    
    public static final String G_E_JOB_DATA_DESTRUCTOR_TARGET_DELETE                    = "G_E_JOB_DATA_DESTRUCTOR_TARGET_DELETE";
    
    public static final String G_E_JOB_DATA_DESTRUCTOR_DIRECTORY                        = "G_E_JOB_DATA_DESTRUCTOR_DIRECTORY";
    
    public static final String G_I_DIR_CREATE                                           = "G_I_DIR_CREATE";
    
    public static final String G_I_NO_DIR_CREATE                                        = "G_I_NO_DIR_CREATE";
    
    public static final String DS_I_CONNECTION                                          = "DS_I_CONNECTION";
    
    public static final String G_E_APPL_MODE_UNKNOWN                                    = "G_E_APPL_MODE_UNKNOWN";
    
    public static final String G_I_APPL_MODE                                            = "G_I_APPL_MODE";
    
    /**
     * An int rather than a digit String, unlike the message codes. 500 sits between the XML codes
     * in the 400s and the B2B codes in the 600s.
     */
    public static final int     INTRFCE_ERRORS                                        = 500;
    
    /**
     * -1 lies below every job status, B2B status and VarioPlus value declared here, so it cannot
     * collide with any of them.
     */
    public static final int     NUMBER_NOT_DEFINED                                    = -1;

    /**
     * The question mark is a char, not a String, so it is compared with == against other chars.
     */
    public static final char    CHAR_NOT_DEFINED                                      = '?';

    
    /** multiplier for price calculation */
    public static final int     MULTIPLIER                                            = 10000;
    

    
    
                                                                                     
    /**
     * PROGRAM_LINE is a self-named key like the message keys above.
     */
    public static final String  PROGRAM_LINE                                     = "PROGRAM_LINE";

    /**
     * Upper-case "BZA" and "BZE", in contrast to the lower-case print document names "bza" and
     * "bze".
     */
    public static final String  BZA                                              = "BZA";

    public static final String  BZE                                              = "BZE";

    /**
     * The two constraint keys differ only in Lower and Upper after the shared "WC" prefix.
     */
    public static final String  TARIFF_CONSTRAINT_LOWER_BOUND                    = "WCLowerBound";

    public static final String  TARIFF_CONSTRAINT_UPPER_BOUND                    = "WCUpperBound";

    /**
     * PC_TARIFF_NON_EU is PC_TARIFF plus "_NonEU", and PC_TARIFF_ADD_SERVICE is PC_TARIFF plus
     * "_ADD_SERVICE".
     */
    public static final String  PC_TARIFF                                        = "TARIFF";

    public static final String  PC_TARIFF_NON_EU                                 = "TARIFF_NonEU";

    public static final String  PC_TARIFF_ADD_SERVICE                                 = "TARIFF_ADD_SERVICE";
    
    public static final String  PC_DP_INT                                        = "DP_INT";

    public static final String  PC_VP_INT                                        = "VP_INT";

    /**
     * Each postfix carries its own leading underscore, so joining needs no separator: "TARIFF" +
     * "_PRIO" is "TARIFF_PRIO".
     */
    public static final String  PC_POSTFIX_PRIO                                  = "_PRIO";

    public static final String  PC_POSTFIX_ECO                                   = "_ECO";

    public static final String  PC_STORNO                                        = "STORNO";

    /**
     * Each prefix ends with an underscore, so "EE_PAL_" + "ECO" gives "EE_PAL_ECO" and "EE_BEH_" +
     * "PRIO" gives "EE_BEH_PRIO". PC_DV and PC_INFRA share the "EE_" start but have no trailing
     * underscore.
     */
    public static final String  PC_PALL_PREFIX                                   = "EE_PAL_";

    public static final String  PC_BOX_PREFIX                                    = "EE_BEH_";

    public static final String  PC_DV                                            = "EE_DV";

    public static final String  PC_INFRA                                         = "EE_INFRA";

    /**
     * "BZL" is the upper-case form of PRINT_DOC_BZL's "bzl", so the two are equal only under
     * equalsIgnoreCase.
     */
    public static final String  PC_SERVICE                                       = "BZL";

    /**
     * PC_SURCHARGE_SEASON is PC_SURCHARGE plus "_SEASON", so a startsWith("SC") test matches both.
     */
    public static final String  PC_SURCHARGE                                     = "SC";

    public static final String  PC_SURCHARGE_SEASON                              = "SC_SEASON";

    public static final String  PC_ADDITIONAL_CHARGE                             = "AC";

    public static final String  XML_FILE                                     = "XMLFile";

    /**
     * The year comes first here, unlike DATE_PATTERN's dd.MM.yyyy. Text written with one pattern
     * cannot be parsed back with the other.
     */
    public static final String  B2B_CERTIFICATION_DATE_FORMAT                     = "yyyy-MM-dd";

    /**
     * The quotes make T a literal letter in the pattern. It separates the date and time parts,
     * which use the same letters as DATE_TIME_PATTERN above.
     */
    public static final String  B2B_CREATION_DATE_FORMAT                     = "yyyy-MM-dd'T'HH:mm:ss";
    
    public static final String  SERVICE_NACHNAHME                     = "Nachnahme";
    
    /**
     * Kept as the String "26", so comparing it with a number needs a conversion, for example
     * Integer.parseInt.
     */
    public static final String PRICE_VERSION_VALUE                     = "26";
    public static final String VALUE                      = "VALUE";
    public static final String CREATE                     = "CREATE";
    /**
     * ENABLE is a verb form while DISABLED is a past participle. Each is compared by its exact
     * text, so "ENABLED" matches neither.
     */
    public static final String ENABLE                     = "ENABLE";
    public static final String DISABLED                   = "DISABLED";
     
    
    
    /**
     * The premium address codes "100" and "102" are three-digit values that come after the
     * two-digit general codes.
     */
    public static final String  G_E_PREMIUMADRESS_WRONG_PATTERN                   = "100";
    
    public static final String  G_E_PREMIUMADRESS_NON_SUPPORTED_PREMIUMADRESS_VARIANT = "102";
    
}
