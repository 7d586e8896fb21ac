package de.dorrevia.mtext.workbench.controlcenter.views;

import de.dorrevia.mtext.api.activation.ActivationPackageType;
import de.dorrevia.mtext.client.impl.activation.MTextActivationServerImpl;
import de.dorrevia.mtext.clientserver.updates.PackageVersionNumber;
import de.dorrevia.mtext.clientserver.updates.RemoveDocumentUpdateInfo;
import de.dorrevia.mtext.clientserver.updates.UpdateInfo;
import de.dorrevia.mtext.internalapi.activation.ActivationPackageGroup;
import de.dorrevia.mtext.internalapi.activation.ActivationPackageInformation;
import de.dorrevia.mtext.internalapi.activation.ExtendedProjectInformation;
import de.dorrevia.mtext.internalapi.activation.MTextActivationServer;
import de.dorrevia.mtext.internalapi.activation.ProjectActivationInformation;
import de.dorrevia.mtext.internalapi.activation.ReadPackageContentException;
import de.dorrevia.mtext.internalapi.activation.UpdateFolder;
import de.dorrevia.mtext.internalapi.activation.UpdatePackageContentStructure;
import de.dorrevia.mtext.resource.ResourceType;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.views.actions.RefreshAction;
import de.dorrevia.mtext.workbench.controlcenter.ControlCenterPlugin;
import de.dorrevia.mtext.workbench.controlcenter.HelpIds;
import de.dorrevia.mtext.workbench.controlcenter.Messages;
import de.dorrevia.mtext.workbench.controlcenter.api.IServerDescriptor;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.IElementComparer;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.ITreeSelection;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TreePath;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerSorter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.part.DrillDownAdapter;

public class PackagesView extends AbstractActiveServerColumnsView {
	private Action mExpandAllAction;
	private Action mCollapseAllAction;
	private Action mDoubleClickAction;
	private Action mActionRefreshPackages;
	private Action mActionToggleTreeDirection;

	// Adapter for navigate into the already expanded nodes
	private DrillDownAdapter mDrillDown;

	// Definition of the filter for viewing the file content.
	private PackageContentFilter mPackageContentFilter;

	// Definition of the filter for show/hide packages.
	private PackageFilter mPackageFilter;

	// Definition of the version filter for show/hide packages with different
	// version string state.
	private PackageVersionFilter mPackageVersionFilter;

	/**
	 * Definition if a package should be displayed or not. This filter should be used inside the
	 * {@link ViewContentProvider} to decide if a package should be displayed or not.
	 */
	private class PackageFilter {
		private final int type_none = 0;
		private final int type_date = 1;
		private final int type_last = 2;

		private int filterType;

		// Store the last shown date.
		private Date date;

		// Store the last shown packages.
		private int lastShown;

		// Just a memory to avoid allocations en-block.
		private List<ActivationPackageInformation> infoList = new ArrayList<ActivationPackageInformation>();

		/**
		 * Just create the filter.
		 */
		public PackageFilter() {
			refresh();
		}

		/**
		 * Get the collection of {@link ActivationPackageInformation} and remove the unneeded.
		 * 
		 * @param infos
		 *            A list of {@link ActivationPackageInformation} objects to filter.
		 * @return the new filtered list of {@link ActivationPackageInformation}. The list may be
		 *         modified to return the requested collections.
		 */
		@SuppressWarnings("unchecked")
		public List<ActivationPackageInformation> filter(List infos) {
			List<ActivationPackageInformation> result = infos;
			switch (filterType) {
			case type_date:
				infoList.clear();
				for (int i = 0; i < infos.size(); ++i) {
					ActivationPackageInformation info = (ActivationPackageInformation) infos.get(i);
					// Keeps packages activated at or after the configured date. A package
					// activated exactly at that date passes, because compareTo returns 0.
					if (date.compareTo(info.getActivationDate()) <= 0) {
						infoList.add(info);
					}
				}
				// The returned list is the reused infoList buffer, so the next call to filter
				// overwrites it. Callers must consume the result first, as getChildren does by
				// calling toArray right away.
				result = infoList;
				break;
			case type_last:
				result = infos;
				if (infos.size() < lastShown) {
					break;
				}
				// Keeps only the last lastShown entries as a view backed by infos. Because
				// getPackages sorts by version label in ascending order, these are the highest
				// versions. Example: 10 packages and lastShown 3 give indices 7 to 9; with 2
				// packages the whole list is returned.
				result = infos.subList(infos.size() - lastShown, infos.size());
			}
			return result;
		}

		/**
		 * If the preference store is changed, then recalculate the filter value.
		 */
		public void refresh() {
			// The preference value is "hide_older" followed by a date in the default locale's
			// date-time format, or "show_last" followed by an integer. A value that cannot be
			// parsed turns filtering off; only a failure to parse the number is logged.
			String preference = CommonPlugin.getInstance().getPreferenceStore().getString("packagesViewHideOldPackages"); //$NON-NLS-1$
			if (preference.startsWith("hide_older")) { //$NON-NLS-1$
				String dateStr = preference.substring("hide_older".length()); //$NON-NLS-1$
				try {
					date = DateFormat.getDateTimeInstance().parse(dateStr);
					filterType = type_date;
				} catch (ParseException e) {
					filterType = type_none;
				}
			} else if (preference.startsWith("show_last")) { //$NON-NLS-1$
				String lastNum = preference.substring("show_last".length()); //$NON-NLS-1$
				try {
					lastShown = Integer.valueOf(lastNum);
					filterType = type_last;
				} catch (NumberFormatException nfe) {
					ControlCenterPlugin.logError(this.getClass(), nfe.getLocalizedMessage(), nfe);
					filterType = type_none;
				}
			} else {
				filterType = type_none;
			}
		}
	}

	/**
	 * Responsible for providing the content for the tree viewer.
	 */
	class ViewContentProvider implements IStructuredContentProvider, ITreeContentProvider {
		public void inputChanged(Viewer v, Object oldInput, Object newInput) {
		}

		public void dispose() {
		}

		@Override
		public Object[] getElements(Object parent) {
			return getChildren(parent);
		}

		private Collection joinChildren(Collection collection) {
			Iterator it = collection.iterator();
			ArrayList tmpResult = new ArrayList();
			while (it.hasNext()) {
				Object[] tmpArray = getChildren(it.next());
				tmpResult.addAll(Arrays.asList(tmpArray));
			}
			return tmpResult;
		}

		@Override
		public Object[] getChildren(Object parent) {
			List result = new ArrayList();

			if (parent != null) {
				// If we are at a server node we can provide the group nodes or
				// the project nodes depending on the selected view direction.
				if (parent instanceof MTextActivationServer) {
					// The toggle decides the second level: package groups in group-to-package
					// direction, projects otherwise.
					if (isGroupToPackageTreeDirection()) {
						result.addAll(getPackageGroups((MTextActivationServer) parent));
					} else {
						result.addAll(getProjects((MTextActivationServer) parent));
					}
				} else if (parent instanceof ActivationPackageGroup) {
					// If the parent object is an package group, then we can provide
					// the packages belonging to this group.
					result.addAll(getPackages((ActivationPackageGroup) parent));
					// The package filter runs only in group-to-package direction. Packages listed
					// under a project are not cut by date or count.
					result = getPackageFilter().filter(result);
				} else if (parent instanceof ActivationPackageInformation) {
					// If the parent object is an package, then we can provide
					// the projects where this package is installed with.
					Collection collection = getProjectPackages((ActivationPackageInformation) parent);
					// Each installation is replaced by its own children, so the installation level
					// is skipped and the contents of all installations appear merged under the
					// package. Elements with no branch below, such as UpdateInfo, add nothing.
					result.addAll(joinChildren(collection));
				} else if (parent instanceof ExtendedProjectInformation) {
					// If the parent object is a project, we can provide all
					// the packages installed at this project.
					result.addAll(getPackages((ExtendedProjectInformation) parent));
				} else if (parent instanceof ProjectActivationInformation) {
					// If the parent object is a package installed at a a project,
					// we can provide the content of this package including all
					// files installed with the package.
					Collection collection = getPackageContent((ProjectActivationInformation) parent);
					result.addAll(joinChildren(collection));
				} else if (parent instanceof UpdateFolder) {
					// If the parent object is a content folder of the package
					// content, we can give all sub folders and the resource
					// files.
					result.addAll(getUpdateFolder((UpdateFolder) parent, getPackageContentFilter()));
				}
			}

			// Pack the result to an array.
			return result.toArray();
		}

		public Object getParent(Object element) {
			// No parents are computed. Navigation relies on TreePath instances taken from the
			// viewer.
			return null;
		}

		public boolean hasChildren(Object element) {
			boolean result = false;
			// These types always report children, even when expanding one turns out empty. Only
			// the input server is not listed here.
			if ((element instanceof ActivationPackageGroup) || (element instanceof ActivationPackageInformation)
				|| (element instanceof ExtendedProjectInformation) || (element instanceof ProjectActivationInformation)
				|| (element instanceof UpdateFolder)) {
				result = true;
			}
			return result;
		}

		/**
		 * Get all package groups from the mtext server.
		 * 
		 * @param server
		 *            The mtext server to query the groups from.
		 * @return A collection of {@link ActivationPackageGroup} objects.
		 */
		public Collection getPackageGroups(MTextActivationServer server) {
			Iterator<ActivationPackageGroup> it = server.getPackageGroups();
			ArrayList<ActivationPackageGroup> result = new ArrayList<ActivationPackageGroup>();

			// Loop over all available elements and store each element in the result
			// collection.
			while (it.hasNext()) {
				ActivationPackageGroup group = (ActivationPackageGroup) it.next();
				// Null groups from the server are skipped, so the tree never holds null elements.
				// The other getters do the same.
				if (group != null) {
					result.add(group);
				}
			}
			return result;
		}

		/**
		 * Get all available packages of the given package group.
		 * 
		 * @param group
		 *            The {@link ActivationPackageGroup} to get the packages for.
		 * @return A collection of {@link ActivationPackageInformation} objects.
		 */
		public Collection<ActivationPackageInformation> getPackages(ActivationPackageGroup group) {
			Iterator<ActivationPackageInformation> it = group.getPackages();
			// Sort the packages by their version strings.
			Comparator versionComparator = new Comparator() {
				public int compare(Object o1, Object o2) {
					ActivationPackageInformation p1 = ((ActivationPackageInformation) o1);
					ActivationPackageInformation p2 = ((ActivationPackageInformation) o2);
					return PackageVersionNumber.compareVersionStrings(p1.getVersionLabel(), p2.getVersionLabel());
				}
			};
			ArrayList<ActivationPackageInformation> result = new ArrayList<ActivationPackageInformation>();
			PackageVersionFilter versionFilter = PackagesView.this.getPackageVersionFilter();
			// A set bit in the version filter hides a state: 1 = unknown (-1), 2 = in progress
			// (-2), 4 = invalid (-4), 8 = installed (> 0). Example: a filter value of 5 hides
			// unknown and invalid packages. A version of 0 or any other negative value matches no
			// rule and is never listed.
			boolean showUnknown = (versionFilter.getFilterValue() & 1) == 0;
			boolean showInprogress = (versionFilter.getFilterValue() & 2) == 0;
			boolean showInvalid = (versionFilter.getFilterValue() & 4) == 0;
			boolean showInstaled = (versionFilter.getFilterValue() & 8) == 0;

			// Loop all over packages of the group and store the filtered elements
			// in the result collection.
			while (it.hasNext()) {
				ActivationPackageInformation packageInfo = (ActivationPackageInformation) it.next();
				if (packageInfo != null) {
					long packageVersion = packageInfo.getVersion();

					// Check if filters are set and add this elements to the result list
					if ((showUnknown && -1L == packageVersion)
						|| (showInprogress && -2L == packageVersion)
						|| (showInvalid && -4L == packageVersion)
						|| (showInstaled && packageVersion > 0L)) {
						result.add(packageInfo);
					}
				}
			}
			// Sorting happens after filtering. The ascending order is what the "show last N"
			// package filter relies on to keep the newest versions.
			Collections.sort(result, versionComparator);
			return result;
		}

		/**
		 * Get all installations of the given package.
		 * 
		 * @param info
		 *            The {@link ActivationPackageInformation} to get the package installations
		 *            from.
		 * @return A collection of {@link ProjectActivationInformation} objects.
		 */
		public Collection getProjectPackages(ActivationPackageInformation info) {
			// A null argument is passed to getProjectPackages, which lists the package's
			// installations.
			Iterator<ProjectActivationInformation> it = info.getProjectPackages(null);
			return getPackages(it);
		}

		/**
		 * Get all available projects there in any package is installed.
		 * 
		 * @param server
		 *            The mtext server to query the projects from.
		 * @return A collection of {@link ExtendedProjectInformation} objects.
		 */
		public Collection getProjects(MTextActivationServer server) {
			Iterator<ExtendedProjectInformation> it = server.getProjects();
			ArrayList<ExtendedProjectInformation> result = new ArrayList<ExtendedProjectInformation>();

			while (it.hasNext()) {
				ExtendedProjectInformation project = it.next();
				if (project != null) {
					result.add(project);
				}
			}
			return result;
		}

		/**
		 * Get all installed packages of the given project.
		 * 
		 * @param project
		 *            The {@link ExtendedProjectInformation} object to query the packages from.
		 * @return A collection of {@link ProjectActivationInformation} objects.
		 */
		public Collection getPackages(ExtendedProjectInformation project) {
			Iterator<ProjectActivationInformation> it = project.getPackages();
			return getPackages(it);
		}

		/**
		 * Get all all elements from the given iterator and insert all elements into the result
		 * collection. The result collection is return to the caller.
		 * 
		 * @param it
		 *            The iterator to add all elements to the result.
		 * @return A collection of {@link ProjectActivationInformation} object.
		 */
		public Collection getPackages(Iterator<ProjectActivationInformation> it) {
			ArrayList<ProjectActivationInformation> result = new ArrayList<ProjectActivationInformation>();

			while (it.hasNext()) {
				ProjectActivationInformation projectPackageInfo = it.next();
				if (projectPackageInfo != null) {
					result.add(projectPackageInfo);
				}
			}
			return result;
		}

		/**
		 * Get all content of the installed package as folder structure.
		 * 
		 * @param parent
		 *            The parent {@link ProjectActivationInformation} object to get the content
		 *            from.
		 * @return a collection of {@link UpdateFolder} objects.
		 */
		public Collection getPackageContent(ProjectActivationInformation parent) {
			ArrayList<UpdateFolder> result = new ArrayList<UpdateFolder>();
			PackageContentFilter filter = PackagesView.this.getPackageContentFilter();
			try {
				UpdatePackageContentStructure content = parent.getUpdatePackageContentStructure();
				return getUpdateFolder(content.getFolderTreeRoot(), filter);
			} catch (ReadPackageContentException ex) {
				// The error is shown and logged, and an empty content list is returned, so the
				// node expands to nothing.
				CommonPlugin.errorMessage(getClass(), Messages.getString("PackagesView.ERROR_READ_PACKAGE_CONTENT"), ex.getLocalizedMessage()); //$NON-NLS-1$
				CommonPlugin.logError(getClass(), Messages.getString("PackagesView.ERROR_READ_PACKAGE_CONTENT"), ex); //$NON-NLS-1$
			}
			return result;
		}

		/**
		 * Get all sub folders and files form the given parent folder
		 * 
		 * @param parent
		 *            The parent folder to get all subfolders and files.
		 * @param filter
		 *            The filter to decide which elements may be listed in the result.
		 * @return A collection of {@link UpdateFolder} and {@link UpdateInfo} objects.
		 */
		public Collection getUpdateFolder(UpdateFolder parent, AbstractTreeFilter filter) {
			ArrayList result = new ArrayList();

			Iterator it = parent.getSubFolders();
			while (it.hasNext()) {
				UpdateFolder folder = (UpdateFolder) it.next();
				if (folder != null) {
					result.add(folder);
				}
			}

			it = parent.getResources().iterator();
			while (it.hasNext()) {
				Object item = it.next();
				if (item != null) {
					UpdateInfo itemInfo = (UpdateInfo) item;
					boolean addItem = false;
					ResourceType resource = itemInfo.getResourceType();
					if (itemInfo instanceof RemoveDocumentUpdateInfo) {
						// A set bit in the content filter hides an entry: 1 = documents, 2 =
						// models, 4 = images, 8 = removal entries. The removal check comes before
						// the resource-type switch, so a removed document is governed only by bit
						// 8. Resource types not listed are always shown, and folders are never
						// filtered.
						if ((filter.getFilterValue() & 8) == 0) {
							addItem = true;
						}
					} else {
						switch (resource) {
						case DOCUMENT:
							if ((filter.getFilterValue() & 1) == 0) {
								addItem = true;
							}
							break;
						case MODEL:
							if ((filter.getFilterValue() & 2) == 0) {
								addItem = true;
							}
							break;
						case IMAGE:
							if ((filter.getFilterValue() & 4) == 0) {
								addItem = true;
							}
							break;
						default:
							addItem = true;
						}
					}
					if (addItem) {
						result.add(item);
					}
				}
			}
			return result;
		}
	}

	/**
	 * Responsible to provide the column label texts for each element.
	 */
	class ViewLabelProvider extends LabelProvider implements ITableLabelProvider {
		public String getColumnText(Object obj, int index) {
			String result = null;
			Object data = PackagesTreeColumns.getDataForColumnText(obj, index);
			// No data for a column yields null, which leaves the cell empty.
			if (data != null) {
				if (data instanceof String) {
					result = (String) data;
				} else if (data instanceof ActivationPackageType) {
					result = ((ActivationPackageType) data).name();
				} else if (data instanceof Date) {
					// If we have obtained the column text from any version column,
					// then we must format the time.
					result = formatTime((Date) data);
				} else {
					result = getText(obj);
				}
			}
			return result;
		}

		private String formatTime(Date time) {
			String result = null;
			if (time != null) {
				result = time.toString();

				// If this column has a zero value, then leave this column
				// entry blank
				if (time.getTime() == 0) {
					result = ""; //$NON-NLS-1$
				}
			}
			return result;
		}

		public Image getColumnImage(Object element, int columnIndex) {
			Image result = null;
			Object data = PackagesTreeColumns.getDataForColumnImage(element, columnIndex);
			if (data instanceof Image) {
				result = (Image) data;
			}
			return result;
		}
	}

	/**
	 * Do all disposing work here
	 */
	@Override
	public void dispose() {
		super.dispose();
	}

	/**
	 * Retrieve the information if we are in group-to-package tree direction or not.
	 */
	boolean isGroupToPackageTreeDirection() {
		// An unchecked toggle means server, then groups, then packages. makeActions must have run
		// before a server becomes the input, which happens in refreshView at the end of
		// createPartControl.
		return !mActionToggleTreeDirection.isChecked();
	}

	/**
	 * Get the package column model of this view
	 */
	@Override
	protected AbstractViewColumns getColumns() {
		if (mColumns == null) {
			mColumns = new PackagesTreeColumns();
		}
		return mColumns;
	}

	/**
	 * Get the instance of the package content filter.
	 * 
	 * @return The package content filter.
	 */
	protected PackageContentFilter getPackageContentFilter() {
		if (mPackageContentFilter == null) {
			mPackageContentFilter = new PackageContentFilter();
		}
		return mPackageContentFilter;
	}

	/**
	 * Get the package filter
	 */
	protected PackageFilter getPackageFilter() {
		if (mPackageFilter == null) {
			mPackageFilter = new PackageFilter();
		}
		return mPackageFilter;
	}

	/**
	 * Get the package version filter.
	 * 
	 * @return The package version filter.
	 */
	protected PackageVersionFilter getPackageVersionFilter() {
		if (mPackageVersionFilter == null) {
			mPackageVersionFilter = new PackageVersionFilter();
		}
		return mPackageVersionFilter;
	}

	/**
	 * Creates the controls of this view.
	 */
	@Override
	public void createPartControl(Composite parent) {
		// Do super first
		super.createPartControl(parent);

		HelpIds.setHelpContextId(parent, "ID_PackagesView"); //$NON-NLS-1$

		createAll(parent);

		// Set content and label provider
		mViewer.setContentProvider(new ViewContentProvider());
		mViewer.setLabelProvider(new ViewLabelProvider());

		// The input for the view is the viewpart.
		mViewer.setInput(getViewSite());

		// This view is responsible for selections of all handler bound to this view.
		getSite().setSelectionProvider(mViewer);

		// The double-click listener reads mDoubleClickAction only when a click happens, so it may
		// be hooked before makeActions. The context menu and action bars need the actions and come
		// after it.
		hookDoubleClickAction();
		makeActions();
		hookContextMenu();
		contributeToActionBars();

		// Load the visibility states of all columns of the table
		loadSettings();

		refreshView();
	}

	/**
	 * Definition of an object responsible for retrieving information from the selected object.
	 */
	class SelectionParser {
		/**
		 * Fields start empty, so parts that were never found add nothing to the description.
		 */
		private String mPackageGroup = ""; //$NON-NLS-1$
		private String mPackageInfo = ""; //$NON-NLS-1$
		private String mProjectInfo = ""; //$NON-NLS-1$

		/**
		 * The routine should be called for each selected object in order to identify the information
		 * hidden in the object.
		 * 
		 * @param obj
		 *            The object to parse for useful information.
		 */
		void parseSelectedObject(Object obj) {
			if (obj instanceof ActivationPackageGroup) {
				mPackageGroup = Messages.getString("PackagesView.group_text") + ((ActivationPackageGroup) obj).getName() + ", "; //$NON-NLS-1$ //$NON-NLS-2$
			} else if (obj instanceof ActivationPackageInformation) {
				// Also parses the package's group, so selecting a package fills the group part
				// even when the group is not on the path.
				mPackageInfo = Messages.getString("PackagesView.version_text") + ((ActivationPackageInformation) obj).getVersionLabel() + ", "; //$NON-NLS-1$ //$NON-NLS-2$
				parseSelectedObject(((ActivationPackageInformation) obj).getPackageGroup());
				mProjectInfo = Messages.getString("PackagesView.project_text") + ((ActivationPackageInformation) obj).getName() + ", "; //$NON-NLS-1$ //$NON-NLS-2$
			} else if (obj instanceof ProjectActivationInformation) {
				// An installation is described through its package, which in turn fills the group
				// part.
				parseSelectedObject(((ProjectActivationInformation) obj).getPackageInformation());
			}
		}

		/**
		 * Retrieve the package group string.
		 * 
		 * @return The package group string.
		 */
		public String getPackageGroup() {
			return mPackageGroup;
		}

		/**
		 * Retrieve the package info string.
		 * 
		 * @return The package info string.
		 */
		public String getPackageInfo() {
			return mPackageInfo;
		}

		/**
		 * Retrieve the project info string.
		 * 
		 * @return The project info string.
		 */
		public String getProjectInfo() {
			return mProjectInfo;
		}
	}

	public void selectionChanged(IWorkbenchPart sourcepart, ISelection selection) {
		// Build the content description from the selected tree path.
		StringBuffer s = new StringBuffer(Messages.getString("PackagesView.content_description_prefix")); //$NON-NLS-1$

		// We only handle selections triggered by us.
		if (sourcepart instanceof PackagesView && selection instanceof ITreeSelection) {
			ITreeSelection sel = (ITreeSelection) selection;
			TreePath[] path = sel.getPaths();

			SelectionParser parser = new SelectionParser();

			// Only the first selected path is described
			int j = 0;
			if (path.length > 0) {
				s.append(" ( "); //$NON-NLS-1$

				int count = path[j].getSegmentCount();
				// All segments of the path are parsed in order, so a deeper segment overwrites
				// what an earlier one set in the same field.
				for (int i = 0; i < count; ++i) {
					Object obj = path[j].getSegment(i);
					parser.parseSelectedObject(obj);
				}
				int len = s.length();
				s.append(parser.getPackageGroup());
				s.append(parser.getPackageInfo());
				s.append(parser.getProjectInfo());
				// Every parsed part ends with ", ". This deletes the comma of the last part and
				// leaves its trailing space before " )". Example: "( Group: A, Version: 2, "
				// becomes "( Group: A, Version: 2 )". If nothing was parsed, the opening
				// parenthesis is deleted instead and no closing one is appended.
				s.delete(s.length() - 2, s.length() - 1);
				if (len < s.length()) {
					s.append(" )"); //$NON-NLS-1$
				}
			}

			// Get the selected objects in order to obtain more information in the title bar
			Object selected = ((ITreeSelection) selection).getFirstElement();
			if (selected instanceof UpdateFolder) {
				UpdateFolder folder = (UpdateFolder) selected;
				s.append(Messages.getString("PackagesView.msg_no_of_resources") + folder.getResourcesCount()); //$NON-NLS-1$
			}

		}
		setContentDescription(s.toString());
		updateUI();
	}

	/**
	 * Make the current settings visible. In this case, we refresh the whole packages list view.
	 */
	@Override
	public void refreshView() {
		refreshPackageList();
	}

	/**
	 * Refresh the packages within the underlying server, which may take some time. The tree is
	 * updated synchronously in the UI thread.
	 */
	public void refreshPackageList() {
		// First load the current filter infos.
		refreshPackageFilter();

		Runnable r = new Runnable() {
			public void run() {
				refreshColumns();

				// Refresh the whole server content in the tree.
				if (mViewer != null) {
					// First store a copy of all paths which are displayed expanded in the tree.
					TreePath[] expandedPaths = getExpandedVisibleTreePaths();

					// Get the current server descriptor and get the correct input object
					MTextActivationServer mtext = getMTextActivationServer();
					if (mtext != null) {
						// The server's group list is refreshed before it becomes the input, so
						// getChildren reads current data.
						mtext.refresh(MTextActivationServer.ListType.PACKAGE_GROUPS);
						mViewer.setInput(mtext);
					} else {
						mViewer.setInput(getViewSite());
					}
					// Refresh the whole tree content.
					mViewer.refresh();

					// Reexpand all paths from the old expanded paths store.
					expandTreePaths(expandedPaths);
				}
			}
		};
		// May be called from threads which have no UI rights.
		CommonPlugin.syncExec(r);
	}

	/**
	 * Refresh the package filter to obtain new filter values. The value is only set if the local
	 * variable has been set before.
	 */
	public void refreshPackageFilter() {
		// Until the filter exists there is nothing to update. Its constructor reads the
		// preferences on first use.
		if (mPackageFilter != null) {
			mPackageFilter.refresh();
		}
	}

	/**
	 * This routine splits the current the viewer paths into all subpaths so that any initial
	 * segments of all visible subpaths are again TreePaths.
	 * 
	 * @return An array with all sub-paths.
	 */
	public TreePath[] getExpandedVisibleTreePaths() {
		TreePath[] paths = getTreeViewer().getExpandedTreePaths();
		ArrayList<TreePath> result = new ArrayList<TreePath>();
		for (int i = 0; i < paths.length; ++i) {
			TreePath treePath = paths[i];
			TreePath resultPath = treePath;
			// Cuts each expanded path at its first segment whose element is not expanded and keeps
			// the first j segments. Example: for [S, G, P, F] with P (j = 2) collapsed, the
			// result is [S, G]. For j of 0 getSubPath returns null, and that null is added as it
			// is.
			for (int j = 0; j < treePath.getSegmentCount(); ++j) {
				if (getTreeViewer().getExpandedState(treePath.getSegment(j)) == false) {
					resultPath = getSubPath(treePath, j);
					break;
				}
			}
			if (treePath != null)
				result.add(resultPath);
		}
		return result.toArray(new TreePath[result.size()]);
	}

	/**
	 * Gets the first {@code count} segments of {@code path} as a new tree path.
	 */
	protected TreePath getSubPath(TreePath path, int count) {
		// A count of zero or less yields null instead of an empty path. Example: a count of 2
		// yields [segment 0, segment 1].
		if (count <= 0)
			return null;

		ArrayList segments = new ArrayList();
		for (int i = 0; i < count; ++i) {
			segments.add(path.getSegment(i));
		}

		return new TreePath(segments.toArray(new Object[count]));
	}

	private void initTable(Composite parent) {
		GridData gridData = new GridData(GridData.FILL_BOTH | GridData.GRAB_HORIZONTAL);
		gridData.grabExcessVerticalSpace = true;
		// The tree fills the composite in both directions and spans three grid columns.
		gridData.horizontalSpan = 3;
		getTree().setLayoutData(gridData);
		getTree().setLinesVisible(true);
		getTree().setHeaderVisible(true);
		super.initColumns();
	}

	/**
	 * Creates the tree control and the viewer used in this view.
	 * 
	 * @param parent
	 *            The parent composite of this view.
	 */
	private void createAll(Composite parent) {
		// Create a new layout, this is the style for the table viewer.
		int style = SWT.FULL_SELECTION //
			| SWT.HIDE_SELECTION //
			| SWT.MULTI
			| SWT.BORDER //
			| SWT.H_SCROLL //
			| SWT.V_SCROLL;

		// Create a complete layout control for the current view.
		setControl(new Tree(parent, style));

		// Create the table viewer.
		mViewer = new TreeViewer(getTree());

		// The column listener.
		mColumnsListener = new TreeColumnsListener(getTreeViewer(), getColumns());

		// The adapter drives the drill-down navigation actions in the menu and toolbar. canExpand
		// defers to the default behaviour.
		mDrillDown = new DrillDownAdapter(getTreeViewer()) {
			@Override
			public boolean canExpand(Object element) {
				boolean result = super.canExpand(element);
				return result;
			}
		};

		initTable(parent);

		// Initialize the tree viewer part.
		initTableViewer();
	}

	/**
	 * Overwrite this method to define a specialized element comparer. This is needed to display the
	 * correct object hierarchy.
	 * 
	 * @return the comparer to show the correct hierarchy of displayed objects.
	 */
	@Override
	protected IElementComparer getComparer() {
		// The viewer compares elements by these keys instead of by identity. A refresh fetches new
		// objects from the server, and the stored expanded paths must still match them.
		if (mComparer == null) {
			mComparer = new IElementComparer() {
				public boolean equals(Object a, Object b) {
					if (a == b)
						return true;
					if (a == null || b == null)
						return false;

					// The class check guarantees that both arguments have the same type, so the
					// casts below cannot fail.
					if (a.getClass() != b.getClass())
						return false;

					if (a instanceof MTextActivationServer) {
						MTextActivationServer serverA = (MTextActivationServer) a;
						MTextActivationServer serverB = (MTextActivationServer) b;
						return serverA.equals(serverB);
					}

					if (a instanceof ActivationPackageGroup) {
						return ((ActivationPackageGroup) a).getName().equals(((ActivationPackageGroup) b).getName());
					}

					if (a instanceof ActivationPackageInformation) {
						if (((ActivationPackageInformation) a).getIdent() == ((ActivationPackageInformation) b).getIdent()) {
							return true;
						}
						return false;
					}

					if (a instanceof ExtendedProjectInformation) {
						return ((ExtendedProjectInformation) a).getName().equals(((ExtendedProjectInformation) b).getName());
					}

					if (a instanceof ProjectActivationInformation) {
						if (((ProjectActivationInformation) a).getFolderId() == ((ProjectActivationInformation) b).getFolderId()
							&& ((ProjectActivationInformation) a).getPackageId() == ((ProjectActivationInformation) b).getPackageId()) {
							return true;
						}
						return false;

					}

					if (a instanceof UpdateFolder) {
						return ((UpdateFolder) a).getQualifiedName().equals(((UpdateFolder) b).getQualifiedName());
					}
					return false;
				}

				public int hashCode(Object element) {
					if (element != null) {
						return element.hashCode();
					}
					return 0;
				}
			};
		}
		return mComparer;
	}

	/**
	 * Define the standard settings for the table viewer.
	 */
	private void initTableViewer() {
		// Use a hash map to optimize label requestors. But BE AWARE:
		//
		// Do NOT use this optimization for a view or viewer where the get
		// label text may be volatile!!!
		//
		mViewer.setUseHashlookup(true);

		// Set the given column identifiers
		mViewer.setColumnProperties(getColumns().getColumnNames());

		// Set the default column (first column).
		ViewerSorter sorter = getColumns().getColumnSorter(0);
		// Only directional sorters accept a direction. The tree header is set to ascending either
		// way, matching the sorter.
		if (sorter instanceof IDirectionalSorter) {
			((IDirectionalSorter) sorter).setDirection(SWT.UP);
		}
		getTree().setSortDirection(SWT.UP);
		mViewer.setSorter(sorter);
	}

	private void hookDoubleClickAction() {
		mViewer.addDoubleClickListener(new IDoubleClickListener() {
			public void doubleClick(DoubleClickEvent event) {
				mDoubleClickAction.run();
			}
		});
	}

	private void hookContextMenu() {
		MenuManager menuMgr = new MenuManager("#PopupMenu"); //$NON-NLS-1$
		menuMgr.setRemoveAllWhenShown(true);
		menuMgr.addMenuListener(new IMenuListener() {
			public void menuAboutToShow(IMenuManager manager) {
				fillContextMenu(manager);
			}
		});
		// Remove-all-when-shown makes fillContextMenu rebuild the menu each time it opens.
		Menu menu = menuMgr.createContextMenu(mViewer.getControl());
		mViewer.getControl().setMenu(menu);
		getSite().registerContextMenu(menuMgr, mViewer);
	}

	private void contributeToActionBars() {
		IActionBars bars = getViewSite().getActionBars();
		fillLocalPullDown(bars.getMenuManager());
		fillLocalToolBar(bars.getToolBarManager());

		// Register the global refresh action handler here.
		bars.setGlobalActionHandler(ActionFactory.REFRESH.getId(), mActionRefreshPackages);
	}

	private void fillLocalPullDown(IMenuManager manager) {
		// Add shifting within the expanded structures
		mDrillDown.addNavigationActions(manager);

		manager.add(new Separator());

		manager.add(mActionToggleTreeDirection);
		manager.add(mExpandAllAction);
		manager.add(mCollapseAllAction);

		// Setup the package content filter actions.
		manager.add(new Separator());
		MenuManager filterSetupMenuManager = getPackageContentFilter().getFilterSetupMenuManager();
		// The version filter actions are placed into the content filter submenu, so both filters
		// share one pull-down entry.
		getPackageVersionFilter().contributeToManager(filterSetupMenuManager);
		manager.add(filterSetupMenuManager);

		manager.add(new Separator());

		// Setup column view
		manager.add(getColumnSetupMenuManager());

		manager.add(new Separator("additions")); //$NON-NLS-1$
	}

	private void fillContextMenu(IMenuManager manager) {
		manager.add(new Separator("additions")); //$NON-NLS-1$
		manager.add(new Separator());
		manager.add(mActionRefreshPackages);
		manager.add(new Separator());
	}

	private void fillLocalToolBar(IToolBarManager manager) {
		manager.add(new Separator("additions")); //$NON-NLS-1$
		manager.add(new Separator());

		manager.add(mActionRefreshPackages);

		manager.add(new Separator());

		// Add shifting within the expanded structures
		mDrillDown.addNavigationActions(manager);

		manager.add(new Separator());

		manager.add(mActionToggleTreeDirection);
		manager.add(mExpandAllAction);
		manager.add(mCollapseAllAction);
		// Setup the package content filter actions.
		manager.add(new Separator());
		// The toolbar uses the same filter action instances as the pull-down, so their checked
		// states stay in sync.
		getPackageContentFilter().contributeToManager(manager);
		manager.add(new Separator());
		getPackageVersionFilter().contributeToManager(manager);

		manager.add(new Separator());

		// Setup column view
		manager.add(getColumnSetupMenuManager());
	}

	/**
	 * Either create some other action or overwrite parts of the method to perform new actions.
	 */
	@Override
	protected void makeActions() {
		super.makeActions();

		mExpandAllAction = new Action() {
			public void run() {
				getTreeViewer().expandAll();
			}
		};
		mExpandAllAction.setText(Messages.getString("Common.ac_expandall_text")); //$NON-NLS-1$
		mExpandAllAction.setToolTipText(Messages.getString("Common.ac_expandall_tooltip")); //$NON-NLS-1$
		mExpandAllAction.setImageDescriptor(getImageDescriptor(Messages.getString("Common.ac_expandall_icon"))); //$NON-NLS-1$

		mCollapseAllAction = new Action() {
			public void run() {
				getTreeViewer().collapseAll();
			}
		};
		mCollapseAllAction.setText(Messages.getString("Common.ac_collapseall_text")); //$NON-NLS-1$
		mCollapseAllAction.setToolTipText(Messages.getString("Common.ac_collapseall_tooltip")); //$NON-NLS-1$
		mCollapseAllAction.setImageDescriptor(getImageDescriptor(Messages.getString("Common.ac_collapseall_icon"))); //$NON-NLS-1$

		mDoubleClickAction = new Action() {
			public void run() {
				ISelection selection = mViewer.getSelection();
				Object obj = ((IStructuredSelection) selection).getFirstElement();
				// Toggles the double-clicked element by one level only. Elements that cannot be
				// expanded are ignored.
				if (getTreeViewer().isExpandable(obj)) {
					if (getTreeViewer().getExpandedState(obj)) {
						getTreeViewer().collapseToLevel(obj, 1);
					} else {
						getTreeViewer().expandToLevel(obj, 1);
					}
				}
			}
		};

		mActionRefreshPackages = new RefreshAction() {
			public void run() {
				// Refresh the list of packages.
				refreshPackageList();
			}
		};

		// This is a toggle action where tree can be set from
		// "Root=Server, Level 1=PackageGroup, Level 2=PackageInformation"
		//
		// or
		//
		// "Root=Server, Level 1=ActivationProject, Level 2=PackageInformation"
		mActionToggleTreeDirection = new Action(null, Action.AS_CHECK_BOX) {
			@Override
			public void run() {
				// Display the packages list in the new calculated tree direction.
				refreshPackageList();

				// Update the image of the action.
				ImageDescriptor idesc;
				if (isGroupToPackageTreeDirection()) {
					idesc = PackagesView.this.getImageDescriptor("PackagesView.hierarchy_down_icon"); //$NON-NLS-1$
				} else {
					idesc = PackagesView.this.getImageDescriptor("PackagesView.hierarchy_up_icon"); //$NON-NLS-1$
				}
				mActionToggleTreeDirection.setImageDescriptor(idesc);
			}
		};
		mActionToggleTreeDirection.setText(Messages.getString("PackagesView.ac_toggle_hierarchy_dir_text")); //$NON-NLS-1$
		mActionToggleTreeDirection.setToolTipText(Messages.getString("PackagesView.ac_toggle_hierarchy_dir_tooltip")); //$NON-NLS-1$
		mActionToggleTreeDirection.setImageDescriptor(getImageDescriptor("PackagesView.hierarchy_down_icon")); //$NON-NLS-1$

		// Create all filter actions.
		getPackageContentFilter().makeActions(this);
		getPackageVersionFilter().makeActions(this);
	}

	@Override
	protected void activeDescriptorChangedInternal(IServerDescriptor activeServerDescriptor) {
		// The input set here is replaced by the server when refreshPackageList runs right after.
		refreshActivationServer();

		refreshPackageList();
	}

	@Override
	protected void activeDescriptorUpdatedInternal(IServerDescriptor activeServerDescriptor) {
		refreshActivationServer();

		refreshPackageList();
	}

	private void refreshActivationServer() {
		// Refresh the whole server content in the tree.
		MTextActivationServer server = getMTextActivationServer();
		if (server != null) {
			Runnable r = new Runnable() {
				public void run() {
					if (mViewer != null) {
						// The input is an iterator of groups. getChildren has no branch for it, so
						// it yields no children.
						mViewer.setInput(server.getPackageGroups());
					}
				};
			};
			CommonPlugin.syncExec(r);
		}
	}

	public void activationPackageReceived(MTextActivationServerImpl sender, String packageName, String packageVersion) {
		// Each received package triggers a full reload of the package list.
		refreshPackageList();
	}

	public void activationEnd(MTextActivationServer sender, String packageName, String versionNumber, boolean result, String status) {
		// The list is reloaded whatever the activation result was, so changed package states
		// become visible.
		refreshPackageList();
	}

}
