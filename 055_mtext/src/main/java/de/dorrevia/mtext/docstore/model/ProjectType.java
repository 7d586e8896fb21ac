package de.dorrevia.mtext.docstore.model;

/**
    Type of a project
*/
public enum ProjectType {
    /**
     * Declaration order fixes ordinal() and compareTo, so reordering changes both.
     */
    LIBRARY,
    APPLICATION,
    FRAGMENT
}
