package de.dorrevia.mtext.api.editor;

/**
 * Events of a template data source.
 * 
 */
public interface TemplateDataSourceEvents {

    /**
     * Indicates that the values of the document data (maybe only some of them)
     * have been changed.
     */
    void fireValuesChanged();

}
