/*
 * Adds nothing to DataModelEditorActionBarContributor, whose behaviour it reuses under a separate
 * type.
 */
package de.dorrevia.mtext.workbench.datamapping.editors.datamodel;

public class MetadataPageEditorActionBarContributor extends DataModelEditorActionBarContributor
{
}
