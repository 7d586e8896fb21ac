package de.dorrevia.mtext.workbench.common.editor;

/**
 * Tokentypes that can be produce by a MTextSourceScanner.
 */
public enum MTextSourceToken
{
    /** Unknown token */
    UNKNOWN,
    /** Command */
    COMMAND,
    /** Ziel-Variablen-Name */
    TARGET_VARIABLE,
    /** Lokale Variablen-Name */
    LOCAL_VARIABLE,
    /** Ausdruck */
    EXPRESSION,
    /** Zuweisungsausdruck */
    ASSIGN_EXPRESSION,
    /** Komma */
    COMMA,
    /** Leerstelle */
    BLANK,
    /** Apostroph */
    APOSTROPHE,
    /** Gleichheitszeichen */
    EQUALS,
    /** Bestimmtes Keywort */
    KEYWORD,
    /** MText-Variable */
    VARIABLE,
    /** Modell-Name */
    MODEL_NAME,
    /** Modell-Name oder NONE */
    MODEL_NAME_OR_NONE,
    /** Modell-Name */
    MODEL_NAME_REF,
    /** Name eines Fonts */
    FONT_NAME,
    /** Integer */
    INTEGER,
    /** Name einer Formatvorlage */
    STYLE_NAME,
    /** Linke Klammer */
    LEFT_BRACKET,
    /** Rechte Klammer */
    RIGHT_BRACKET,
    /** Datenanbieter */
    DATA_PROVIDER,
    /** Pfad im Datenmodell */
    DATA_MODEL_PATH,
    /** GOTO-Label */
    GOTO_LABEL,
    /** Datenmodell-Komponente */
    DATA_MODEL_RESOURCE,
    /** Linker Teil einer Bedingung */
    CONDITION_LVALUE,
    /** Rechter Teil einer Bedingung */
    CONDITION_RVALUE,
    /** ('LINE' oder 'PARA') in M-Kommandos */
    MSPLIT_PARA, 
    /** MText-Benutzerrolle */
    USER_ROLE,
    /** Datenmodell-Komponente (erzeugendes Modell) */
    INSERTION_POINT_RESOURCE,
    /** MText-Layout */
    LAYOUT_NAME,
    /** JavaScript-Ressource */
    JAVA_SCRIPT_RESOURCE,
    /** JavaScript-Ressource (lokales JS-Formular) */
    JAVA_SCRIPT_FORM_RESOURCE,
    /** SWITCH expression */
    SWITCH_EXPRESSION,
    /** Reference to footnote */
    NOTE_REFERENCE,
    /** Greater sign ( > ) to terminate structured inline command */
    GREATER_SIGN,
    /** Image resource */
    IMAGE_RESOURCE,
    /** Attachment resource */
    ATTACHMENT_RESOURCE,
}
