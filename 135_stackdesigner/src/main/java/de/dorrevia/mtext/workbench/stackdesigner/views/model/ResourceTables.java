package de.dorrevia.mtext.workbench.stackdesigner.views.model;

/**
 * A wrapper for the tables which are rendered with the resource view.
 */
public class ResourceTables extends ExtensionTables {


	
}
