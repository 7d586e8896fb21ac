package de.dorrevia.mtext.workbench.datamapping.editors;

/**
 * Dieser Enum enthält alle Typen von Nachrichtenvorlagendateien.
 * 
 */
public enum TemplateType {
    /** XML-Schema-Datei */
    XSD,

    /** XML-Beispieldatei */
    XML;
}
