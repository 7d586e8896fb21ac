/*
 * Lists the columns a document list can show: name, description, and who created, modified or
 * printed a document and when, plus metadata state and assignee.
 */
package de.dorrevia.mtext.tonic.ui.common;

public enum DocumentListColumnType {
    NAME,
    DESCRIPTION,
    CREATED_ON,
    CREATED_BY,
    MODIFIED_ON,
    MODIFIED_BY,
    PRINTED_ON,
    PRINTED_BY,
    METADATA_STATE,
    METADATA_ASSIGNEE
}
