package de.dorrevia.mtext.workbench.controlcenter.views;

import de.dorrevia.mtext.workbench.controlcenter.Messages;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IContributionManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ImageRegistry;

/**
 * Base for filters whose state is one int bit set; each descriptor mask should be its own bit, or
 * removing one filter also clears the shared bit of another.
 */
public abstract class AbstractTreeFilter
{
	// Constant for filter value
	public static final int FILTER_HIDE_NONE = 0;
	/**
	 * All bits set in two's complement, so it contains every mask; FILTER_HIDE_NONE contains none.
	 */
	public static final int FILTER_HIDE_ALL = -1;

	/**
	 * Actual filter value - type.
	 */
	private int mFilter = AbstractTreeFilter.FILTER_HIDE_NONE;

	/**
	 * Actions for activating the filters
	 */
	protected Action mActionActivateFilter[];

	/**
	 * Registry holding the images.
	 */
	protected static ImageRegistry mImageRegistry = new ImageRegistry();

	private static final String FILTER_ICON_NAME = Messages.getString("AbstractTreeFilter.filter_icon"); //$NON-NLS-1$

	static {
		// The registry field is declared above this block, so it is already created when this runs
		// at class load; moving the block above the field would hit a null registry.
		getImageRegistry().put(
				FILTER_ICON_NAME,
				ImageDescriptor.createFromFile(Messages.class, AbstractTreeFilter.FILTER_ICON_NAME));
	}

	/**
	 * Gets the filters provided by the calling class.
	 * 
	 * @return The needed filter descriptors.
	 */
	protected abstract FilterDescriptor[] getFilterDescriptors();

	/**
	 * Creates a menu for the filter setup.
	 * 
	 * @return The filter setup menu object.
	 */
	public MenuManager getFilterSetupMenuManager()
	{
		// The menu id is null, so it cannot be looked up by id.
		MenuManager manager = new MenuManager(Messages.getString("AbstractTreeFilter.menu_filter_setup_text"), //$NON-NLS-1$
				getImageRegistry().getDescriptor(FILTER_ICON_NAME), null);

		contributeToManager(manager);
		// Added after the filter actions so later contributions appear below them.
		manager.add(new Separator("additions")); //$NON-NLS-1$

		return manager;
	}

	/**
	 * Walk trough the filters and add them to the parameter.
	 * 
	 * @param manager
	 *        Menu to which the actions should be added.
	 */
	public void contributeToManager(IContributionManager manager)
	{
		// Needs makeActions to have run with the same descriptors, because the action array is
		// indexed by descriptor position.
		final FilterDescriptor[] filterDescriptors = getFilterDescriptors();

		for (int i = 0; i < filterDescriptors.length; i++)
		{
			final Action columnItem = mActionActivateFilter[i];
			manager.add(columnItem);
		}
	}

	/**
	 * Walk trough the filters and create needed actions.
	 * 
	 * @param view The part calling this method
	 */
	protected void makeActions(final IRefreshableView view)
	{
		final FilterDescriptor[] filterDescriptors = getFilterDescriptors();

		// Rebuilds every action, so each new action starts unchecked; the current filter value is
		// not changed here.
		mActionActivateFilter = new Action[filterDescriptors.length];

		for (int i = 0; i < filterDescriptors.length; i++)
		{
			// Add action to menu
			mActionActivateFilter[i] = new FilterAction(filterDescriptors[i].getMask(), filterDescriptors[i].getName(),
					IAction.AS_CHECK_BOX)
			{
				/*
				 * (non-Javadoc)
				 * 
				 * @see org.eclipse.jface.action.Action#run()
				 */
				@Override
				public void run()
				{
					// The filter value must change before the view refreshes, or the refresh would
					// still use the old filter.
					super.run();
					if (view != null)
						view.refreshView();
				}
			};

			mActionActivateFilter[i].setImageDescriptor(filterDescriptors[i].getIcon());
			// Matches the initial filter value FILTER_HIDE_NONE, where nothing is hidden.
			mActionActivateFilter[i].setChecked(false);
		}
	}

	/**
	 * Get current filter.
	 * 
	 * @return The current filter value.
	 */
	public int getFilterValue()
	{
		return mFilter;
	}

	/**
	 * Adds a filter to filter - set
	 * 
	 * @param val
	 *        The new filter value to add
	 */
	private void addFilter(int val)
	{
		// Adding a mask that is already set leaves the value unchanged.
		mFilter = mFilter | val;
	}

	/**
	 * Removes a filter from filter - set
	 * 
	 * @param val
	 *        The filter value to be removed
	 */
	private void removeFilter(int val)
	{
		// Example: 0b0101 with mask 0b0100 gives 0b0001; removing a mask that is not set leaves
		// the value unchanged.
		mFilter = (mFilter & (~val));
	}

	/**
	 * Get the image registry
	 * 
	 * @return The image registry.
	 */
	protected static ImageRegistry getImageRegistry()
	{
		return mImageRegistry;
	}

	/**
	 * Action descriptor class for filter handling.
	 */
	class FilterAction extends Action
	{
		final int mFilterMask;

		/**
		 * Creates a new filter action from mask and style.
		 * 
		 * @param filterMask
		 *        Filter mask.
		 * @param text
		 *        Text of the action.
		 * @param style
		 *        Style of the action.
		 */
		public FilterAction(int filterMask, String text, int style)
		{
			super(text, style);
			this.mFilterMask = filterMask;
		}

		/**
		 * Creates a new filter action from filter mask, text and image.
		 * 
		 * @param filterMask
		 *        Filter mask.
		 * @param text
		 *        Text of the action.
		 * @param image
		 *        Image of the action.
		 */
		public FilterAction(int filterMask, String text, ImageDescriptor image)
		{
			super(text, image);
			this.mFilterMask = filterMask;
		}

		/**
		 * Creates a new filter action from mask and text.
		 * 
		 * @param filterMask
		 *        Filter mask.
		 * @param text
		 *        Text of the action.
		 */
		public FilterAction(int filterMask, String text)
		{
			super(text);
			this.mFilterMask = filterMask;
		}

		/**
		 * Creates a new filter action from mask.
		 * 
		 * @param filterMask
		 *        Filter mask.
		 */
		public FilterAction(int filterMask)
		{
			this.mFilterMask = filterMask;
		}

		/**
		 * Gets the filter mask of this filter action.
		 * 
		 * @return The filter mask.
		 */
		public int getMask()
		{
			return this.mFilterMask;
		}

		/**
		 * Toggle the setting in the tree filter.
		 */
		@Override
		public void run()
		{
			// For a check box action JFace flips the checked state before run, so isChecked
			// already holds the state the user just chose.
			if (this.isChecked())
				addFilter(this.mFilterMask);
			else
				removeFilter(this.mFilterMask);
		}
	}

	/**
	 * Descriptor class for filters.
	 */
	static class FilterDescriptor
	{
		final String mName;
		final int mMask;
		final ImageDescriptor mIcon;

		/**
		 * Creates a new filter description with mask, name and image.
		 * 
		 * @param mask
		 *        Mask of this description
		 * @param name
		 *        Name of this description
		 * @param image
		 *        Source image for the icon of this description
		 */
		FilterDescriptor(int mask, String name, ImageDescriptor image)
		{
			this.mMask = mask;
			this.mName = name;
			this.mIcon = image;
		}

		/**
		 * Gets the name of the filter descriptor.
		 * 
		 * @return The name of the descriptor.
		 */
		public String getName()
		{
			return this.mName;
		}

		/**
		 * Gets the mask of the filter descriptor.
		 * 
		 * @return The mask of the descriptor.
		 */
		public int getMask()
		{
			return this.mMask;
		}

		/**
		 * Gets the icon of the filter descriptor.
		 * 
		 * @return The icon of the descriptor.
		 */
		public ImageDescriptor getIcon()
		{
			return this.mIcon;
		}
	}
}
