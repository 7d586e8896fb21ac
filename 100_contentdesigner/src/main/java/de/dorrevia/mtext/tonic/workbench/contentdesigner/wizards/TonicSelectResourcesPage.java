/*
 * A wizard page on which the user checks workspace resources, and it counts as complete once at
 * least one item is checked. It hands WorkspaceResourcesGroup two content providers from
 * getResourceProvider: one masked to projects and folders, one to files. Both apply the optional
 * predicate and drop folders that hold no file anywhere beneath them after filtering. A shared
 * label provider draws resources that no longer exist in red. createControl builds the group and
 * the two buttons, then opens the group with the initial selection, and getFiles later returns the
 * checked items.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.wizards;

import de.dorrevia.mtext.tonic.workbench.common.dialogs.WorkspaceResourcesGroup;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.Messages;
import de.dorrevia.mtext.workbench.controlcenter.ControlCenterPlugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.function.Predicate;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.DecoratingLabelProvider;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.internal.ide.DialogUtil;
import org.eclipse.ui.model.WorkbenchContentProvider;
import org.eclipse.ui.model.WorkbenchLabelProvider;

public class TonicSelectResourcesPage extends WizardPage
{
	// All projects of the workspace; they form the roots of the resource tree.
	private final List<IProject> mResourcesInput;
	/**
	 * Optional filter. When it is null every member is shown, and it is applied both to the
	 * children of a container and to the file search in hasVisibleChildren.
	 */
	private final Predicate<IResource> mResourceFilter;

	private IStructuredSelection mSelection;
	private WorkspaceResourcesGroup mResourceGroup;

	public TonicSelectResourcesPage(IStructuredSelection selection, Predicate<IResource> filter)
	{
		super("mainPage");
		this.mResourceFilter = filter;
		this.mResourcesInput = Arrays.asList(ResourcesPlugin.getWorkspace().getRoot().getProjects());
		this.mSelection = selection;
	}

	@Override
	public void createControl(Composite parent)
	{
		// Create the UI
		Composite resourcesGroup = new Composite(parent, SWT.NONE);
		resourcesGroup.setLayoutData(new GridData(GridData.GRAB_HORIZONTAL | GridData.FILL_BOTH | GridData.VERTICAL_ALIGN_FILL));
		resourcesGroup.setLayout(new GridLayout());

		createResourcesGroup(resourcesGroup);
		createButtons(resourcesGroup);

		setControl(resourcesGroup);

		setPageComplete(false);
		// The group is prepared with aboutToOpen before the initial selection is applied.
		// Completion is only recomputed by the check-state listener and the two buttons, so the
		// page starts incomplete.
		mResourceGroup.aboutToOpen();
		mResourceGroup.setSelection(mSelection, true);
	}

	protected void createResourcesGroup(Composite parent)
	{
		// One decorating provider serves both the container side and the file side of the group.
		ILabelProvider labelProvider = new DecoratingLabelProvider
				(new ResourceFontLabelProvider(), PlatformUI.getWorkbench().getDecoratorManager().getLabelDecorator());

		mResourceGroup = new WorkspaceResourcesGroup(parent, mResourcesInput, getResourceProvider(IResource.FOLDER | IResource.PROJECT),
				labelProvider, getResourceProvider(IResource.FILE), labelProvider,
				SWT.NONE, DialogUtil.inRegularFontMode(parent));

		ICheckStateListener listViewListener = new ICheckStateListener()
		{
			public void checkStateChanged(final CheckStateChangedEvent event)
			{
				setPageComplete(validate());
			}
		};

		mResourceGroup.addCheckStateListener(listViewListener);
	}

	/**
	 * getFont only delegates; getForeground is what differs from the workbench provider.
	 */
	public class ResourceFontLabelProvider extends WorkbenchLabelProvider
	{
		@Override
		public Font getFont(Object element)
		{
			return super.getFont(element);
		}

		@Override
		public Color getForeground(Object element)
		{
			if (element instanceof IResource)
			{
				IResource resource = (IResource) element;

				// A resource that still sits in the tree but no longer exists on disk is shown in
				// red; every other element keeps the default colour.
				if (!resource.exists())
					return Display.getCurrent().getSystemColor(SWT.COLOR_RED);
			}

			return super.getForeground(element);
		}
	}

	/**
	 * Returns a content provider for <code>IResource</code>s that returns only
	 * children of the given resource type.
	 */
	protected ITreeContentProvider getResourceProvider(final int resourceType)
	{
		// Children are resolved in this order: the workspace root yields the fixed project list, a
		// container yields its filtered and type-masked members, and a Collection, such as the
		// project list given as input, yields its elements. Anything else yields nothing.
		return new WorkbenchContentProvider()
		{
			@Override
			public Object[] getChildren(Object o)
			{
				if (o instanceof IWorkspaceRoot)
				{
					return mResourcesInput.toArray();
				}

				if (o instanceof IContainer)
				{
					IResource[] members = null;

					try
					{
						members = ((IContainer) o).members();
					}
					catch (CoreException e)
					{
						// Treat an unreadable container as empty
						members = new IResource[0];
					}

					List<IResource> resources = Arrays.asList(members);

					// Apply filter
					if (mResourceFilter != null)
						resources = getFilteredResources(resources);

					List<IResource> results = new ArrayList<IResource>();

					for (IResource resource : resources)
					{
						int type = resource.getType();

						// The bits are matched against IResource type constants. With
						// FOLDER|PROJECT (2|4 = 6), a file (type 1) gives 1 & 6 = 0 and is dropped
						// here, while the FILE provider gives 1 & 1 = 1 and keeps it.
						if ((type & resourceType) > 0)
						{
							// For Folders, there have to be files inside
							if ((type & IResource.FOLDER) > 0)
							{
								IFolder folder = (IFolder) resource;

								if (!hasVisibleChildren(folder))
									continue;
							}

							results.add(resource);
						}
					}

					return results.toArray();
				}
				else if (o instanceof Collection<?>)
				{
					return ((Collection<?>) o).toArray();
				}

				return new Object[0];
			}
		};
	}

	/**
	 * Searches depth first and returns true at the first file that passes the filter. Filtered-out
	 * subfolders are not descended into. A missing container, or one whose members cannot be read,
	 * gives false; in the second case the error is logged, and a parent's loop continues with its
	 * remaining siblings.
	 */
	private boolean hasVisibleChildren(IContainer container)
	{
		try
		{
			if (container.exists())
			{
				IResource[] members = container.members();

				if (members.length > 0)
				{
					List<IResource> resources = Arrays.asList(members);
					if (mResourceFilter != null)
						resources = getFilteredResources(resources);

					for (IResource resource : resources)
					{
						if (resource instanceof IFile)
							return true;
						else if (resource instanceof IContainer && hasVisibleChildren((IContainer) resource))
							return true;
					}
				}
			}
		}
		catch (CoreException e)
		{
			ControlCenterPlugin.logError(getClass(), e.getLocalizedMessage(), e);
		}

		return false;
	}

	private void createButtons(Composite parent)
	{
		// Create composite with corresponding layout.
		Composite row = new Composite(parent, SWT.NONE);
		RowLayout layout = new RowLayout();
		layout.marginLeft = 0;
		layout.marginRight = 0;
		row.setLayout(layout);

		// Select all
		Button select = new Button(row, SWT.PUSH);
		select.setText(Messages.getString("TonicSelectResourcesPage.Select_all")); //$NON-NLS-1$

		// After changing every check state in code, the page is revalidated at once so Finish
		// follows the new state.
		select.addSelectionListener(new SelectionListener()
		{
			public void widgetSelected(SelectionEvent e)
			{
				mResourceGroup.setAllSelections(true);
				setPageComplete(validate());
			}

			public void widgetDefaultSelected(SelectionEvent e)
			{
			}
		});

		// Deselect all
		Button deselect = new Button(row, SWT.PUSH);
		deselect.setText(Messages.getString("TonicSelectResourcesPage.Deselect_all")); //$NON-NLS-1$

		deselect.addSelectionListener(new SelectionListener()
		{
			public void widgetSelected(SelectionEvent e)
			{
				mResourceGroup.setAllSelections(false);
				setPageComplete(validate());
			}

			public void widgetDefaultSelected(SelectionEvent e)
			{
			}
		});
	}

	/**
	 * Valid exactly when the group reports at least one checked item.
	 */
	private boolean validate()
	{
		boolean is_valid = !mResourceGroup.getAllCheckedListItems().isEmpty();
		return is_valid;
	}

	/**
	 * Keeps the input order. The caller must make sure the filter is not null before calling.
	 */
	private List<IResource> getFilteredResources(List<IResource> resources)
	{
		List<IResource> out = new ArrayList<>();

		for (IResource r : resources)
			if (mResourceFilter.test(r))
				out.add(r);

		return out;
	}

	/**
	 * Returns whatever the group reports as checked list items. It is only usable after
	 * createControl has built the group.
	 */
	public List<IResource> getFiles()
	{
		return mResourceGroup.getAllCheckedListItems();
	}
}
