package de.dorrevia.mtext.tonic.workbench.contentdesigner.properties;

/**
 * Decides which entries of a nested property sheet show.
 */
public interface IPropertySheetEntryFilter
{
	/**
	 * @param propertyId
	 *            the id of a nested entry's property
	 * @return whether the entry shows
	 */
	boolean accept(Object propertyId);
}
