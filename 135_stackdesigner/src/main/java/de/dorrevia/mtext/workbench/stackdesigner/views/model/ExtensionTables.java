package de.dorrevia.mtext.workbench.stackdesigner.views.model;

/**
 * This class extends the {@link StackTables} class for type separation reason with other tables.
 * 
 *
 */
public class ExtensionTables extends StackTables {

}
