/*
 * Declares the four version-state filters a tree filter offers, hiding unknown, in-progress,
 * invalid and installed entries. Localised names and icon paths come from Messages. The icons go
 * into the inherited image registry at class load and feed the descriptor array that
 * getFilterDescriptors returns.
 */
package de.dorrevia.mtext.workbench.controlcenter.views;

import de.dorrevia.mtext.workbench.controlcenter.Messages;

import org.eclipse.jface.resource.ImageDescriptor;

public class PackageVersionFilter
		extends AbstractTreeFilter
{
	protected Messages mMessages = new Messages();

	/**
	 * Bits 1, 2, 4 and 8, so the flags OR into one mask. For example, hiding unknown and invalid
	 * entries gives 1 | 4 = 5.
	 */
	public static final int FILTER_HIDE_UNKNOWN = (1 << 0);
	public static final int FILTER_HIDE_INPROGRESS = (1 << 1);
	public static final int FILTER_HIDE_INVALID = (1 << 2);
	public static final int FILTER_HIDE_INSTALED = (1 << 3);

	private static final String FILTER_HIDE_UNKNOWN_NAME = Messages.getString("PackageVersionFilter.filter_unknown_text"); //$NON-NLS-1$
	private static final String FILTER_HIDE_INPROGRESS_NAME = Messages.getString("PackageVersionFilter.filter_inprogress_text"); //$NON-NLS-1$
	private static final String FILTER_HIDE_INVALID_NAME = Messages.getString("PackageVersionFilter.filter_invalid_text"); //$NON-NLS-1$
	private static final String FILTER_HIDE_INSTALED_NAME = Messages.getString("PackageVersionFilter.filter_installed_text"); //$NON-NLS-1$

	/**
	 * Message values reused as keys: each is looked up again in Messages for its file path and
	 * also serves as the registry key. Because put rejects duplicates, each must differ from every
	 * other key already in that registry.
	 */
	private static final String FILTER_HIDE_UNKNOWN_ICON_NAME = Messages.getString("PackageVersionFilter.filter_unknown_icon"); //$NON-NLS-1$
	private static final String FILTER_HIDE_INPROGRESS_ICON_NAME = Messages.getString("PackageVersionFilter.filter_inprogress_icon"); //$NON-NLS-1$
	private static final String FILTER_HIDE_INVALID_ICON_NAME = Messages.getString("PackageVersionFilter.filter_invalid_icon"); //$NON-NLS-1$
	private static final String FILTER_HIDE_INSTALED_ICON_NAME = Messages.getString("PackageVersionFilter.filter_installed_icon"); //$NON-NLS-1$

	private final static FilterDescriptor[] DESCRIPTORS;

	static
	{
		// Runs after the static fields above, which their place earlier in the file guarantees.
		// The descriptors below read these entries back, so registration has to come first.
		getImageRegistry().put(FILTER_HIDE_UNKNOWN_ICON_NAME, ImageDescriptor.createFromFile(Messages.class, Messages.getString(FILTER_HIDE_UNKNOWN_ICON_NAME)));
		getImageRegistry().put(FILTER_HIDE_INPROGRESS_ICON_NAME, ImageDescriptor.createFromFile(Messages.class, Messages.getString(FILTER_HIDE_INPROGRESS_ICON_NAME)));
		getImageRegistry().put(FILTER_HIDE_INVALID_ICON_NAME, ImageDescriptor.createFromFile(Messages.class, Messages.getString(FILTER_HIDE_INVALID_ICON_NAME)));
		getImageRegistry().put(FILTER_HIDE_INSTALED_ICON_NAME, ImageDescriptor.createFromFile(Messages.class, Messages.getString(FILTER_HIDE_INSTALED_ICON_NAME)));

		DESCRIPTORS = new FilterDescriptor[] {
				new FilterDescriptor(FILTER_HIDE_UNKNOWN, FILTER_HIDE_UNKNOWN_NAME, getImageRegistry().getDescriptor(FILTER_HIDE_UNKNOWN_ICON_NAME)),
				new FilterDescriptor(FILTER_HIDE_INPROGRESS, FILTER_HIDE_INPROGRESS_NAME, getImageRegistry().getDescriptor(FILTER_HIDE_INPROGRESS_ICON_NAME)),
				new FilterDescriptor(FILTER_HIDE_INVALID, FILTER_HIDE_INVALID_NAME, getImageRegistry().getDescriptor(FILTER_HIDE_INVALID_ICON_NAME)),
				new FilterDescriptor(FILTER_HIDE_INSTALED, FILTER_HIDE_INSTALED_NAME, getImageRegistry().getDescriptor(FILTER_HIDE_INSTALED_ICON_NAME)),
		};
	}

	@Override protected FilterDescriptor[] getFilterDescriptors()
	{
		// Returns the same shared array on each call, not a copy.
		return DESCRIPTORS;
	}
}
