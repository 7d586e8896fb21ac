package de.dorrevia.mtext.editor.model;

/**
 * The possible error types of M-Text error messages.
 * 
 * @see MTextFormatException
 */
public enum MTextFormattingErrorType{

	/**
	 * Unbekannter Fehler Unknown error
	 */
	UNKNOWN,

	/**
	 * &lt;%0&gt; ist kein richtiges Kommando
	 * ('&lt;%0.0&gt;' bzw '&lt;%1.0&gt;') " is not a valid command ('":[/]" or
	 * '"CMD"') "
	 */
	INVALID_COMMAND,

	/**
	 * &lt;%0&gt; ist ungültig
	 * geschachtelt Command &lt;%0&gt; is not properly nested
	 */
	INVALID_COMMAND_NESTING,

	/**
	 * Die Zeile %0 des
	 * Kommandos &lt;COLUMN&gt; ist nur innerhalb von mehrspaltigen
	 * Befehlsblöcken erlaubt Line %0 of command &lt;COLUMN&gt; is only allowed
	 * within multi-column blocks
	 */
	COLUMN_BREAK_NOT_IN_MULTICOLS,

	/**
	 * Das Teilkommando &lt;%0&gt; für
	 * das Kommando &lt;%1&gt; ist nicht gültig Command &lt;%0&gt; is not valid
	 * for &lt;%1&gt;
	 */
	INVALID_MGRAF_COMMAND,

	/**
	 * Variablenname '%0' ungültig.
	 * Variable name '%0' is invalid.
	 */
	INVALID_VARIABLE_NAME,

	/**
	 * Das Kommando &lt;%0&gt; erwartet
	 * mindestens %1 sowie maximal %2 Parameter Command &lt;%0&gt; expects at
	 * least %1 and at most %2 parameters
	 */
	INVALID_PARAMETER_NUMBER,

	/**
	 * Der Parameter %0 des
	 * Objektkommandos &lt;%1&gt; ist nicht gültig Parameter %0 of object
	 * command &lt;%1&gt; is invalid
	 */
	INVALID_PARAMETER_VALUE,

	/**
	 * Der Parameter %0 des
	 * Kommandos &lt;%1&gt; muss ein ganzahliger Wert sein Parameter %0 of
	 * command &lt;%1&gt; must be an integer value
	 */
	INVALID_INTEGER_PARAMETER_VALUE,

	/**
	 * Nicht gültiger Barcode Invalid barcode
	 */
	BARCODE_ERROR,

	/**
	 * dieses Feature ist noch nicht
	 * implementiert this feature is not yet implemented
	 */
	NOT_IMPLEMENTED,

	/**
	 * Abbruch, EXIT wird dahinter abgearbeitet
	 * aborted, EXIT command will be executed
	 */
	ABORTED_EXIT,

	/**
	 * Abbruch, es ist ein Fehler aufgetreten
	 * aborted, an error occured
	 */
	ABORTED_ERROR,

	/**
	 * Ungültige Ziffernfolge
	 * '%0' für Variable '%1' Invalid numeric digit sequence '%0' for variable '%1'
	 */
	INVALID_VARIABLE_VALUE_NUMERIC,

	/**
	 * Ungültige
	 * Ziffernfolge '%0' für arithmetische Konstante Invalid digit sequence '%0'
	 * for arithmetic constant
	 */
	INVALID_VARIABLE_VALUE_ARITHMETIC,

	/**
	 * Pflichtvariable '%0'
	 * ist leer gelassen worden nicht definiert Mandatory variable '%0' has not
	 * been filled, i.e. is undefined
	 */
	INVALID_VARIABLE_VALUE_MANDATORY,

	/**
	 * Ungültiger Datumsinhalt '%0'
	 * für Variable '%1' Invalid date content '%0' for variable '%1'
	 */
	INVALID_VARIABLE_VALUE_DATE,

	/**
	 * Ungültiger
	 * Euro-Datumsinhalt '%0' für Variable '%1' Invalid euro date content '%0'
	 * for variable '%1'
	 */
	INVALID_VARIABLE_VALUE_EURO_DATE,

	/**
	 * Ungültiger Zeitinhalt '%0'
	 * für Variable '%1' Invalid time content '%0' for variable '%1'
	 */
	INVALID_VARIABLE_VALUE_TIME,

	/**
	 * Variablen-Inhalt '%0'
	 * nicht in Druckerliste Variable content '%0' not in printer list
	 */
	INVALID_VARIABLE_VALUE_PRINTER,

	/**
	 * Variablen-Inhalt '%0' für
	 * Variable %1 nicht in Liste Variable content '%0' of variable %1 not in list
	 */
	INVALID_VARIABLE_VALUE_LIST,

	/**
	 * Informations-Text entsprechend Modell
	 * Information text from model
	 */
	MODEL_MESSAGE,

	/**
	 * Feld-Ergebnis wird aus
	 * Long-Nummer '%0' genommen. Vermutlich ist Feldzugriff fehlerhaft (z.B.
	 * falscher NODE-Parameter). Field result will be taken from long number '%0'.
	 * Likely error in field access (e.g. wrong NODE parameter).
	 */
	FIELD_EVALUATION_FAILED,

	/**
	 * Fehler bei der Verarbeitung
	 * des Skriptes f&uuml;r den Skriptparameter ''%0''. Ung&uumlltiger
	 * Bezeichner? Error when processing the program for the programm parameter
	 * ''%0''. Invalid identifier?
	 */
	PROGRAM_EXECUTION_FAILED,

	/**
	 * Kernel, d.h. ModelExecutor hat
	 * unvorhergesehener Abbruch Internal abort in ModelExecutor
	 */
	KERNEL_FAILURE,

	/**
	 * Opencolor Handler meldet Fehler
	 * Opencolor handler reports exception
	 */
	OCL_HANDLER_FAILURE,

	/**
	 * Die galvanische Verbindung %0
	 * beinhaltet das nicht existierende Ressourcenobjekt %1 Die galvanische
	 * Verbindung %0 beinhaltet das nicht existierende Ressourcenobjekt %1
	 */
	RESOURCE_NOT_FOUND,

	/**
	 * Das Kommando
	 * &lt;MINCLUDE&gt; wurde mit einem falschen Passwort auf ein gesperrtes
	 * Dokument angewendet. Line %0 in MText
	 */
	INVALID_INCLUDE_DOCUMENT_PASSWORD,

	/**
	 * GOTO in Zeile %0 produziert
	 * wahrscheinlich ewigen Schleife Line %0 of command with goto has infinite
	 * loop
	 */
	INFINITE_GOTO_LOOP,

	/**
	 * Fehler im Postprozessor Error in
	 * Postprocessor
	 */
	POSTPROCESSOR_ERROR,

	/**
	 * Diese Dokumentvorlage enthält
	 * eine unendliche Verschachtelung von Modellen This document model contains
	 * an infinite loop
	 */
	INFINITE_MODEL_NESTING,

	/**
	 * Java-Klasse kann nicht
	 * gefunden werden: %0 Java class not found: %0
	 */
	PGM_JAVA_CLASS_NOT_FOUND,

	/**
	 * Fehler in der
	 * Auswertung einer M-Text Bedingung f&uuml;r eine IF Prozess-Anweisung
	 * Error in evaluating a condition for an IF command of M-Text-Programming
	 */
	CONDITION_EVALUATION_ERROR,

	/**
	 * Der keine Basis der Anwendung Kein
	 * Regelkreis f&uuml;r diesen Block
	 */
	NO_BASE_ERROR,

	/**
	 * Barcodeengine kann
	 * nicht initialisiert werden Barcode engine can't be initialized
	 */
	BARCODE_ENGINE_INITIALIZATION_ERROR,

	/**
	 * Variablenwert "%0" erlaubter
	 * Wertebereich von "%1" bis "%2" verletzt
	 */
	VALUE_OUT_OF_RANGE,

	/**
	 * Variablenlänge "%0" erlaubte
	 * Länge von mindestens %1 bis zu %2 Zeichen verletzt
	 */
	INVALID_VARIABLE_LENGTH,

	/**
	 * Der Font %0 kann nicht gefunden werden
	 * The font %0 not found
	 */
	FONT_NOT_FOUND,

	/**
	 * &lt;COLUMN&gt; nicht
	 * erlaubt, da es sich um die letzte Spalte des Bl&ouml;cks #%0
	 * (&lt;$MULTICOLS,%0l&gt;) handelt.
	 */
	COLUMN_BREAK_IN_LAST_COLUMN,

	/**
	 * Der Datenprovider '%0' ist
	 * nicht registriert. The data provider '%0' is not registered.
	 */
	DATA_PROVIDER_NOT_FOUND,

	/**
	 * Der Absatz passt nicht in die Seite.
	 */
	PARAGRAPH_TOO_BIG,

	/**
	 * Mehrspaltiger Text in einem
	 * Textrahmen wird nicht unterst&uuml;tzt. Die Spaltenanzahl wurde auf 1
	 * gesetzt.
	 */
	MULTICOLUMN_IN_TEXTFRAME,

	/**
	 * Invalid switch statement: Case without switch. Fehler im Switch-
	 * Statement: Fall ohne Switch
	 */
	CASE_WITHOUT_SWITCH,

	/**
	 * Invalid switch statement: No more case expected. Fehler im Switch-
	 * Statement: Unerwarteter Fall.
	 */
	CASE_EXPECTED,

	/**
	 * Invalid switch statement: Duplicate case. Fehler im Switch-
	 * Statement: Doppelter Fall.
	 */
	DUPLICATE_CASE,

	/**
	 * Invalid switch statement: Duplicate case. Fehler im Switch-
	 * Statement: Doppelter Default.
	 */
	DUPLICATE_CASE_DEFAULT,

	/**
	 * Invalid switch statement: Constant expression expected. Fehler im
	 * Switch-Statement: Konstantenausdruck erwartet.
	 */
	CONSTANT_EXPRESSION_EXPECTED,

	/**
	 * Invalid switch statement: Case after default. Fehler im Switch-
	 * Statement: Fall nach dem Default.
	 */
	CASE_AFTER_CASE_DEFAULT,

	/**
	 * Metadata for id %0 not found. Metadata f&uuml;r die Id %0 nicht
	 * gefunden.
	 */
	METADATA_NOT_FOUND,

	/**
	 * Exception during validation of Node '%0' in Model '%1'. Exception
	 * während der Validierung des Knoten '%0' im Modell '%1'.
	 */
	DATA_MODEL_NODE_VALIDATION_FAILED,

	/**
	 * Invalid format pattern. %0 Ungültiges Format-Muster %0.
	 */
	INVALID_FORMAT_PATTERN,

	/**
	 * Size of description exceeded. Die Beschreibung ist zu lang.
	 */
	DESCRIPTION_SIZE_EXCEEDED,

	/**
	 * Size of title exceeded. Der Titel ist zu lang.
	 */
	TITLE_SIZE_EXCEEDED,

	/**
	 * Note definition '%0' not found. Note Definition '%0' wurde nicht
	 * gefunden.
	 */
	NOTE_DEFINITION_NOT_FOUND,

	/**
	 * Invalid use of local variable '%0' in program '%1'. Ungültige
	 * Verwendung der lokalen Variable '%0' im Programm '%1'.
	 */
	INVALID_USAGE_OF_LOCAL_VARIABLE,

	/**
	 * M-Text format error: Temporary text frame horizontal overflow error.
	 */
	TEXT_FRAME_HORIZONTAL_OVERFLOW_ERROR,

	/**
	 * M-Text format error: Temporary text frame vertical overflow error.
	 */
	TEXT_FRAME_VERTICAL_OVERFLOW_ERROR,

	/**
	 * Invalid use of variable '%0' in program '%1'. Cause: '%2'. Ungültige
	 * Verwendung der Variable '%0' im Programm '%1'. Ursache: '%2'.
	 */
	INVALID_USAGE_OF_VARIABLE,

	/**
	 * Duplicate definition of parameter '%0' in program '%1'. Doppelte
	 * Definition des Parameters '%0' im Programm '%1'.
	 */
	DUPLICATE_PARAMETER,

	/**
	 * M-Text format error. Row too big. Eine Tabellenzeile ist zu groß um
	 * sie noch darzustellen.
	 */
	TABLE_ROW_TOO_BIG,

	/**
	 * Tonic formatter error: ''{0}''
	 */
	TONIC_FORMATTER,
	
	/**
	 * Data model node definition changed for node '%0' in model '%1'.
	 */
	DATA_MODEL_NODE_DEF_CHANGED,
	
	/** 
	 * The file format of '%0' is unknown.
	 */
	UNKNOWN_FILE_FORMAT,
	
	/** 
	 * M-Text Programming module version incompatibility: %0.
	 */
	VALIDATION_FAILED,

	/** 
	 * A Tonic processing error occured: %0.
	 */
	TONIC_EXCEPTION
}
