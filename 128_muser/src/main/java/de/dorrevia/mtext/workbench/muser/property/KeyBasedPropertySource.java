package de.dorrevia.mtext.workbench.muser.property;

import de.dorrevia.mtext.clientserver.userprops.KeyBasedProperty;
import de.dorrevia.mtext.clientserver.userprops.ResultRemovedValue;
import de.dorrevia.mtext.clientserver.userprops.UserProperties;
import de.dorrevia.mtext.clientserver.userprops.UserProperty;
import de.dorrevia.mtext.internalapi.activation.MUserObject;
import de.dorrevia.mtext.workbench.controlcenter.ControlCenterPlugin;
import de.dorrevia.mtext.workbench.controlcenter.user.MUserOperationHandler;
import de.dorrevia.mtext.workbench.controlcenter.user.dialogs.TreeBasedSource;

import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.viewers.IFilter;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.views.properties.IPropertyDescriptor;
import org.eclipse.ui.views.properties.IPropertySource;

public abstract class KeyBasedPropertySource implements IPropertySource, TreeBasedSource
{
	protected final static int INC_VALUE = 100;
	/**
	 * Starts at one increment, which is 100.
	 */
	protected int numberOfDisplayUsers = INC_VALUE;

	/**
	 * Property descriptors which can be used to display the property contents inside a property sheet page
	 */
	protected IPropertyDescriptor DESCRIPTORS[];

	/**
	 * Map which specifies which elements can be displayed inside the dialog or tree structure.
	 */
	protected Map<Object, Object> mElements;
	protected final UserProperty<KeyBasedProperty> mProperty;
	protected final MUserObject mOwner;

	protected final Integer mParentDictKey;
	protected boolean mShowAsTree;

	protected final UserProperties mUserProperties;

	protected boolean mShowLimitedCount;

	/**
	 * enable for dialog to give filter the selected elements
	 * @param filter
	 */
	public void setFilter(IFilter filter)
	{

	}

	/**
	 * @return Returns property which was edited by this source
	 */
	public UserProperty<KeyBasedProperty> getProperty()
	{
		return mProperty;
	}

	public KeyBasedPropertySource(
			MUserObject owner,
			UserProperties userProperties,
			UserProperty<KeyBasedProperty> attributeProperty,
			boolean showAsTree, Integer parentAttrDictKey)
	{
		// Starts with showLimitedCount off.
		this(owner, userProperties, attributeProperty, showAsTree,
				parentAttrDictKey, false);
	}

	public KeyBasedPropertySource(
			MUserObject owner,
			UserProperties userProperties,
			UserProperty<KeyBasedProperty> attributeProperty,
			boolean showAsTree, Integer parentAttrDictKey,
			boolean showLimitedCount)
	{
		mProperty = attributeProperty;
		mUserProperties = userProperties;
		mOwner = owner;
		mShowAsTree = showAsTree;
		mParentDictKey = parentAttrDictKey;
		mShowLimitedCount = showLimitedCount;
		// Runs during construction, so a subclass's initDescriptors sees its own fields still at
		// their default values, because subclass field initializers and constructor bodies have
		// not run yet. Anything it needs must come from the fields assigned above.
		DESCRIPTORS = initDescriptors(false);
	}

	/**
	 * Returns MUser, which is owner for this property source which can be
	 * either the assigned or the accessible MUser depending on the property source
	 */
	public MUserObject getOwner()
	{
		return mOwner;
	}

	protected abstract IPropertyDescriptor[] initDescriptors(boolean refreshing);

	/**
	 * @return Returns the propertyDescriptors.
	 */
	public IPropertyDescriptor[] getPropertyDescriptors()
	{
		return DESCRIPTORS;
	}

	/**
	 * @return Returns the ShowAsTree.
	 */
	public boolean isShownAsTree()
	{
		return mShowAsTree;
	}

	/**
	 * @param showAsTree
	 *            The ShowAsTree to set.
	 */
	@Override
	public void setShowAsTree(boolean showAsTree)
	{
		if (mShowAsTree != showAsTree)
			mShowAsTree = showAsTree;
	}

	public abstract void removeKeyPropertyItem(IPropertyDescriptor value);

	/**
	 * Force Descriptor list to be refilled from current properties
	 */
	@Override
	public void refresh()
	{
		// This replaces the array rather than filling it, so an array obtained earlier from
		// getPropertyDescriptors keeps the old descriptors.
		DESCRIPTORS = initDescriptors(true);
	}

	/**
	 * Increases number of display users by 100
	 */
	public void showMore()
	{
		// This grows by INC_VALUE per call with no upper bound. It starts at 100, so after two
		// calls it is 300.
		numberOfDisplayUsers += INC_VALUE;
	}

	public abstract boolean isDeletable(IPropertyDescriptor value);

	public abstract IPropertyDescriptor getKeyPropertyItem(int usrKey);

	protected static MUserOperationHandler getMUserOperationHandler()
	{
		return ControlCenterPlugin.getDefault().getMUserOperations()
				.getCurrentMUserOperationHandler();
	}

	public abstract void createKeyPropertyItem(
			IPropertyDescriptor currentPropertyDesc, List<MUserObject> newMUsers);

	/**
	 * opens a Dialog, which offer to select objects from the database
	 */
	public abstract List<MUserObject> selectObjectDefinition(Shell shell);

	/**
	 * Returns whether or not a attribute can be overwritten by a MUser, group or system attribute.
	 */
	public Boolean getAttrCanBeOverWritten(
			IPropertyDescriptor currentPropertyDesc)
	{
		// The base source never allows overwriting; subclasses may override this.
		return false;
	}

	public abstract void setCanAttrOverwrite(
			IPropertyDescriptor currentPropertyDesc, boolean canBeOverwritten);

	public abstract void doDefaultAction(IPropertyDescriptor value);

	/**
	 * Returns all elements with keys of this property source. For simpler
	 * DialogFiltering where therefore all the elements are necessary which are loaded
	 * in the Source
	 */
	protected abstract Map<Object, Object> getAllElements();

	/**
	 * Filter for Dialog Filtering: hides elements already contained in this source
	 * unless they are marked as removed.
	 */
	public class DialogFilter
			extends ViewerFilter
	{
		public DialogFilter()
		{
		}

		@Override
		public boolean select(Viewer viewer, Object parentElement,
				Object element)
		{
			if (element instanceof MUserObject)
			{
				Object key = ((MUserObject) element).getKey();
				// Elements that are not MUserObjects, and users whose key is not in the source,
				// are always shown. A user already in the source is hidden unless its entry is
				// marked as removed.
				if (getAllElements() != null && getAllElements().containsKey(key))
				{
					Object val = getAllElements().get(key);

					// This is an identity comparison, so only the shared REMOVED_VALUE instance
					// counts as removed, not an equal copy.
					if (val == ResultRemovedValue.REMOVED_VALUE)
					{
						return true;
					}
					else
					{
						return false;
					}
				}
			}
			return true;
		}
	}

	/**
	 * Sorts list alphalbetically by their names.
	 */
	protected void sortListAlphabetically(List<IPropertyDescriptor> list)
	{
		list.sort
				(
						new Comparator<IPropertyDescriptor>()
						{
							@Override
							public int compare(IPropertyDescriptor arg0, IPropertyDescriptor arg1)
							{
								// String.compareTo is case-sensitive, so upper-case names sort
								// before lower-case ones. Every descriptor needs a non-null
								// display name.
								return arg0.getDisplayName().compareTo(arg1.getDisplayName());
							}
						}
				);
	}
}
