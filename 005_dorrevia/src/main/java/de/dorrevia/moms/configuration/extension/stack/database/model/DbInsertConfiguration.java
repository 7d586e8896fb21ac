/*
 * Describes a database insert: the target table, the JNDI name of its data source, and two column
 * lists. One list takes constant values and the other takes parameter-driven values with
 * formatting settings. Static lists name the accepted data types, the groups they fall into and
 * the format strings allowed for each group. The class extends Node and is Serializable. The pass
 * and parallelism answers are fixed return values, not stored fields.
 */
package de.dorrevia.moms.configuration.extension.stack.database.model;

import de.dorrevia.moms.configuration.model.Node;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DbInsertConfiguration extends Node implements Serializable {


    private static final long serialVersionUID = 1L;

    /**
     * Element name for this node type.
     */
    public static final String ELEMENT_NAME_DB_INSERT_CONFIGURATION="DbInsertConfiguration";


    /**
     * The platform line separator, read once when the class loads: "\n" on Unix-like systems and
     * "\r\n" on Windows.
     */
    public static final String CRLF = System.getProperty("line.separator");

    /**
     * All the per-group type names below except currency. Each list comes from Arrays.asList, so
     * it has a fixed size and add or remove throws UnsupportedOperationException. The fields are
     * not final, so any code can swap in a whole new list.
     */
    public static List<String>  ALL_DATATYPES_4_FORMATTING
        = Arrays.asList( "date", "timestamp", "string", "character", "boolean", "byte", "short", "integer", "long", "float", "double", "numeric");

    public static List<String>  DATATYPES_4_FORMATTING_DATE
        = Arrays.asList( "date", "timestamp");

    public static List<String>  DATATYPES_4_FORMATTING_STRING
        = Arrays.asList( "string", "character");

    public static List<String>  DATATYPES_4_FORMATTING_BOOLEAN
        = Arrays.asList( "boolean");

    public static List<String>  DATATYPES_4_FORMATTING_INTEGER
        = Arrays.asList( "byte", "short", "integer", "long");

    /**
     * long is listed here and in the integer group, so one type name can match two groups.
     */
    public static List<String>  DATATYPES_4_FORMATTING_FLOAT
        = Arrays.asList( "long", "float", "double", "numeric");

    public static List<String>  DATATYPES_4_FORMATTING_CURRENCY
        = Arrays.asList( "currency");

    /**
     * The input list accepts four date patterns; the output list accepts only the first three of
     * them.
     */
    public static List<String>  VALID_FORMAT_STRINGS_4_DATE_IN
        = Arrays.asList( "dd.MM.yyyy HH:mm:ss","dd.MM.yy HH:mm:ss","yyyy.MM.dd HH:mm:ss", "yyyy. MMMMM. dd GGG hh:mm aaa");

    public static List<String>  VALID_FORMAT_STRINGS_4_DATE_OUT
        = Arrays.asList( "dd.MM.yyyy HH:mm:ss","dd.MM.yy HH:mm:ss","yyyy.MM.dd HH:mm:ss");

    public static List<String>  VALID_FORMAT_STRINGS_4_STRING_IN_OUT
        = Arrays.asList( "lower", "upper", "capitalize");

    /**
     * Each entry is two spellings split at a slash, for example "Y/N". The input and output lists
     * hold the same 21 entries in the same order.
     */
    public static List<String>  VALID_FORMAT_STRINGS_4_BOOLEAN_IN
        = Arrays.asList( "1/0", "Y/N", "J/N", "T/F", "W/F", "y/n", "j/n", "t/f", "w/f", "Yes/No", "Ja/Nein", "True/False", "Wahr/Falsch"
                       , "YES/NO", "JA/NEIN", "TRUE/FALSE", "WAHR/FALSCH", "yes/no", "ja/nein", "true/false", "wahr/falsch");

    public static List<String>  VALID_FORMAT_STRINGS_4_BOOLEAN_OUT
        = Arrays.asList( "1/0", "Y/N", "J/N", "T/F", "W/F", "y/n", "j/n", "t/f", "w/f", "Yes/No", "Ja/Nein", "True/False", "Wahr/Falsch"
                       , "YES/NO", "JA/NEIN", "TRUE/FALSE", "WAHR/FALSCH", "yes/no", "ja/nein", "true/false", "wahr/falsch");

    public static List<String>  VALID_FORMAT_STRINGS_4_INTEGER_IN
        = Arrays.asList( "binary", "hex", "octal", "decimal");
    /**
     * Default applies to integer input only; no output default is defined here.
     */
    public static String        DEFAULT_FORMAT_STRING_4_INTEGER_IN = "decimal";


    public static List<String>  VALID_FORMAT_STRINGS_4_INTEGER_OUT
        = Arrays.asList( "binary", "hex", "octal", "decimal");

    public static List<String>  VALID_FORMAT_STRINGS_4_FLOAT_OUT
        = Arrays.asList( "#.#", "#.0#", "#.00",  "#,###.#", "#,###.0#", "#,###.00", "000,000.00", "#,##0.00");

    public static List<String>  VALID_FORMAT_STRINGS_4_CURRENCY
        = Arrays.asList( "currency");

    /**
     * Type names used for these parameters; each one also appears in ALL_DATATYPES_4_FORMATTING.
     */
    public static List<String>  ALL_DATATYPES_MOMS
        = Arrays.asList( "long", "timestamp", "integer", "character", "boolean", "float");

    /**
     * Labels that tell the two parameter sources apart. They are not final, so other code could
     * reassign them.
     */
    public static String KEY_OF_MOMS_PARAMETER    = "M/OMS-Parameter";
    public static String KEY_OF_RUNTIME_PARAMETER = "Runtime-Parameter";


    /**
     * Both lists start empty rather than null. The setters replace the list object and the getters
     * return it directly, so callers edit the stored list and a null set here stays null.
     */
    private List<DbInsertParameterMoms> listOfDbInsertParameterMoms   = new ArrayList<>();
    private List<DbInsertParameterConst> listOfDbInsertParameterConst = new ArrayList<>();

    private String              nameOfTable;
    private String              jndiNameOfDataSource;

    /**
     * Defaults to the single event code 2. The getter returns this array itself, so a caller that
     * changes an element changes the configuration.
     */
    private int[] eventsToCall = { 2 };


    public DbInsertConfiguration() {
        super();
    }

    public String getNameOfTable() {
        return nameOfTable;
    }

    public void setNameOfTable(String _nameOfTable) {
        nameOfTable = _nameOfTable;
    }

    public List<DbInsertParameterMoms> getListOfDbInsertParameterMoms() {
        return listOfDbInsertParameterMoms;
    }

    public void setListOfDbInsertParameterMoms(List<DbInsertParameterMoms> _listOfDbInsertParameterMoms) {
        listOfDbInsertParameterMoms = _listOfDbInsertParameterMoms;
    }

    public List<DbInsertParameterConst> getListOfDbInsertParameterConst() {
        return listOfDbInsertParameterConst;
    }

    public void setListOfDbInsertParameterConst(List<DbInsertParameterConst> _listOfDbInsertParameterConst) {
        listOfDbInsertParameterConst = _listOfDbInsertParameterConst;
    }


    public void setJndiNameOfDataSource(String _jndiNameOfDataSource) {
        jndiNameOfDataSource = _jndiNameOfDataSource;
    }

    public String getJndiNameOfDataSource() {
        return jndiNameOfDataSource;
    }

    /**
     * @return the events that the execution of the extension is bound to
     */
    public int[] getEventsToCall() {
        return eventsToCall;
    }


    /**
     * @return flag whether extension is compatible with new stack start requests (always <code>true</code>)
     */
    public boolean getIsParallelStackStartAllowed () {

        return true;

    }

    /**
     * @return whether the extension is executed in a new pass (always <code>false</code>)
     */
    public boolean getExecuteInNewPass () {

        return false;

    }


    /**
     * @return whether the next extension is executed in a new pass (always <code>false</code>)
     */
    public boolean getExecuteNextExtensionInNewPass () {

        return false;

    }


    /**
     * @return whether the extension can run in parallel (always <code>true</code>)
     */
    public boolean getCanRunParallel () {

        return true;

    }



}
