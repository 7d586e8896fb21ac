/*
 * Lets the user pick one or, in multi-select mode, several data nodes from a tree built over a
 * DataNodeDialogObjectContainer, and turns each picked tree path into a path string. Selection and
 * double-click events both run onChangeSelection, which rebuilds mResult from the tree paths,
 * passes it to setResult and recomputes the OK status against the content provider's current
 * filter. initValue and setPageMessage have to run before createDialogArea, because the initial
 * selection and the label text are read only while the tree and label are built. When a definition
 * is given, a checkbox swaps in a cached filter that also requires each node's structure, which
 * StructureFilter encodes as a string, to match that definition's structure.
 */
package de.dorrevia.mtext.tonic.workbench.common.properties;

import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.tonic.data.AbstractDataNodeDef;
import de.dorrevia.mtext.tonic.data.DataType;
import de.dorrevia.mtext.tonic.dom.part.ref.DataUri;
import de.dorrevia.mtext.tonic.utils.shared.Utils;
import de.dorrevia.mtext.tonic.workbench.common.Messages;
import de.dorrevia.mtext.tonic.workbench.common.dialogs.model.AbstractDataNodeDialogObject;
import de.dorrevia.mtext.tonic.workbench.common.dialogs.model.DataNodeDialogObjectContainer;
import de.dorrevia.mtext.tonic.workbench.common.dialogs.model.DataNodeDialogObjectUtils;
import de.dorrevia.mtext.util.StringUtilities;
import de.dorrevia.mtext.workbench.common.dialogs.AbstractSelectionStatusDialogAdapter;
import de.dorrevia.mtext.workbench.common.dialogs.AbstractSelectionStatusDialogPage;
import de.dorrevia.mtext.workbench.common.swt.SWTUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TreePath;
import org.eclipse.jface.viewers.TreeSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Tree;

public class DataNodeSelectionDialogPage extends AbstractSelectionStatusDialogPage<String>
{

	private final AbstractDataNodeDef mDefinition;
	private final DataNodeDialogObjectContainer mNodeContainer;
	/**
	 * Holds one path string per selected tree path. It is cleared and refilled in place on each
	 * non-empty selection, and getResultList hands out this same list.
	 */
	private final List<String> mResult = new ArrayList<String>();

	private final DataNodeDialogObjectFilter mFilter;
	private final boolean mMultiSelect;

	private TreeViewer mTreeViewer;
	private String mInitPath;
	private String mPageMessage;
	private ValueConverter mValueConverter;
	/**
	 * Set from the checkbox. refreshTreeFilter uses it to choose between mFilterBase and
	 * mFilterExtra.
	 */
	private boolean mDefinitionFilterEnabled = false;
	private DataNodeDialogObjectContentProvider mContentProvider;
	/**
	 * mFilterBase is the caller's filter wrapped in a cache, or null. mFilterExtra is built the
	 * first time the structure filter is switched on and is reused after that.
	 */
	private DataNodeDialogObjectFilter mFilterBase;
	private DataNodeDialogObjectFilter mFilterExtra;

	public DataNodeSelectionDialogPage(AbstractSelectionStatusDialogAdapter dialog, AbstractDataNodeDef definition,
			DataNodeDialogObjectContainer nodeContainer, DataNodeDialogObjectFilter filter, boolean multiSelect,
			ValueConverter valueConverter)
	{
		super(dialog);
		setTitle(Messages.getString("DataNodeSelectionDialog_Title"));
		mDefinition = definition;
		mNodeContainer = nodeContainer;
		mFilter = filter;
		mMultiSelect = multiSelect;
		mValueConverter = valueConverter;
	}

	/**
	 * Recomputes the results from the current tree selection. The tree must already exist, so this
	 * only works after createDialogArea.
	 */
	public void computeResult()
	{
		onChangeSelection();
	}

	@Override
	protected Control createDialogArea(Composite parent)
	{
		Composite composite = (Composite) super.createDialogArea(parent);

		Label label = new Label(composite, SWT.WRAP | SWT.LEFT);
		label.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		label.setText(getPageMessage());

		createTreeViewer(composite);
		// The structure-filter checkbox appears only when a definition was given, since
		// refreshTreeFilter needs that definition to build a StructureFilter.
		if (mDefinition != null)
		{
			final Button button = new Button(composite, SWT.CHECK);
			String filterButtonText = Messages.getString("DataNodeSelectionDialog.FilterButton.Text");
			button.setText(filterButtonText);

			button.addSelectionListener(new SelectionAdapter()
			{
				@Override
				public void widgetSelected(SelectionEvent e)
				{
					mDefinitionFilterEnabled = button.getSelection();
					refreshTreeFilter();
				}
			});
		}

		GridData data = new GridData(GridData.FILL_BOTH | GridData.GRAB_HORIZONTAL | GridData.GRAB_VERTICAL);
		// Sizes the tree at roughly 60 characters wide and 18 rows high in the dialog font.
		data.widthHint = convertWidthInCharsToPixels(60);
		data.heightHint = convertHeightInCharsToPixels(18);

		Tree treeWidget = mTreeViewer.getTree();
		treeWidget.setLayoutData(data);
		treeWidget.setFont(parent.getFont());

		applyDialogFont(composite);
		return composite;
	}

	@Override
	public void updateOKStatus()
	{
		// check if the selection is valid

		if (mResult.size() > 0)
		{
			// Only the node that SWTUtils reports as selected is tested against the active filter,
			// while the status message carries the first result string. An empty result, a
			// selection that is not a data node, or a rejected node all fall through to the error
			// status.
			Object selectedObj = SWTUtils.getSelectionNode(mTreeViewer);
			if (selectedObj instanceof AbstractDataNodeDialogObject)
			{
				AbstractDataNodeDialogObject selectedNode = (AbstractDataNodeDialogObject) selectedObj;
				DataNodeDialogObjectFilter filter = mContentProvider.getFilter();
				// A null filter is taken as accepting every node.
				if (filter == null || filter.accept(selectedNode))
				{
					updateStatus(new Status(IStatus.OK, "de.dorrevia.mtext.tonic.workbench.common", mResult.get(0)));
					return;
				}
			}
		}

		updateStatus(new Status(IStatus.ERROR, "de.dorrevia.mtext.tonic.workbench.common",
				Messages.getString("DataNodeSelectionDialog.ERROR_STATUS")));

	}

	protected void createTreeViewer(Composite parent)
	{
		// With no caller filter, mFilterBase stays null.
		mFilterBase = mFilter != null ? new DataNodeDialogObjectFilterCache(mFilter) : mFilter;

		mContentProvider = new DataNodeDialogObjectContentProvider(mFilterBase);

		// Single or multiple selection is fixed here from mMultiSelect and cannot change later.
		mTreeViewer = new TreeViewer(new Tree(parent, SWT.BORDER | (mMultiSelect ? SWT.MULTI : SWT.SINGLE)));
		mTreeViewer.setContentProvider(mContentProvider);
		mTreeViewer.setLabelProvider(mContentProvider);
		mTreeViewer.addSelectionChangedListener(new ISelectionChangedListener()
		{
			@Override
			public void selectionChanged(SelectionChangedEvent event)
			{
				onChangeSelection();
			}
		});

		mTreeViewer.addDoubleClickListener(new IDoubleClickListener()
		{

			@Override
			public void doubleClick(DoubleClickEvent event)
			{
				// The selection is recomputed first so the OK button state reflects the
				// double-clicked node. If the node is still not acceptable, a collapsed node is
				// expanded one level instead, so the user can drill down.
				onChangeSelection();
				if (getOkButton().isEnabled())
				{
					okPressed();
				} else
				{
					ISelection sel = event.getSelection();
					if (sel instanceof IStructuredSelection)
					{
						Object selObj = ((IStructuredSelection) sel).getFirstElement();
						if (!mTreeViewer.getExpandedState(selObj))
						{
							mTreeViewer.expandToLevel(selObj, 1);
						}
					}
				}
			}

		});
		mTreeViewer.setInput(mNodeContainer);

		// show the first two levels
		mTreeViewer.expandToLevel(2);

		// mInitPath, set by initValue, chooses the node selected at start. When no node is found,
		// nothing is preselected.
		AbstractDataNodeDialogObject initObject = DataNodeDialogObjectUtils.findDataNodeDialogObjectByExpression(
				mNodeContainer, mInitPath, true);

		if (initObject != null)
		{
			SWTUtils.setSelectionNode(initObject, mTreeViewer);
		}

	}

	public List<String> getResultList()
	{
		return mResult;
	}

	/**
	 * A DataUri contributes its URI string, and any other value contributes its toString. The
	 * converter may then rewrite it into the form the tree lookup expects. A null value leaves any
	 * earlier init path unchanged.
	 */
	public void initValue(Object value)
	{
		if (value != null)
		{
			String initPath = value instanceof DataUri ? ((DataUri)value).getUri() : value.toString();
			if (mValueConverter != null)
			{
				initPath = mValueConverter.convertInitValue(initPath);
			}
			mInitPath = initPath;
		}
	}

	private void onChangeSelection()
	{
		ISelection sel = mTreeViewer.getSelection();
		// An empty selection leaves the previous entries in mResult in place, and they are still
		// passed to setResult and checked for the OK status.
		if (!sel.isEmpty())
		{
			// A TreeViewer selection is a TreeSelection, and its full paths are needed to build
			// each path string.
			TreeSelection treeSelection = ((TreeSelection) sel);
			mResult.clear();
			for (TreePath path : treeSelection.getPaths())
			{
				addSelectedPath(path);
			}
		}

		setResult(mResult);
		updateOKStatus();
	}

	/**
	 * Builds the path for one tree path by appending each data-node segment, from the root down,
	 * through DataNodeDialogObjectUtils.appendPath, skipping segments of other types. The string
	 * starts as null. If a converter is set, it then receives the built path together with the
	 * deepest data node, which stays null if no segment was a data node.
	 */
	private void addSelectedPath(TreePath path)
	{
		String result = null;
		AbstractDataNodeDialogObject lastDataNodeObject = null;

		for (int i = 0; i < path.getSegmentCount(); i++)
		{
			Object segmentObj = path.getSegment(i);
			if (segmentObj instanceof AbstractDataNodeDialogObject)
			{
				lastDataNodeObject = (AbstractDataNodeDialogObject) segmentObj;
				result = DataNodeDialogObjectUtils.appendPath(result, lastDataNodeObject);
			}
		}

		if (mValueConverter != null)
		{
			result = mValueConverter.convertDialogResult(result, lastDataNodeObject);
		}

		mResult.add(result);
	}

	/**
	 * Falls back to the default caption when no message, or an empty one, was set.
	 */
	private String getPageMessage()
	{
		return !StringUtilities.isEmpty(mPageMessage) ? mPageMessage : Messages
				.getString("DataNodeSelectionDialog_Caption");
	}

	public void setPageMessage(String pageMessage)
	{
		mPageMessage = pageMessage;
	}
	
	/**
	 * Returns a new String array of the current results, so changes to the array do not reach
	 * mResult.
	 */
	public Object[] getResult()
	{
		return mResult.toArray(new String[mResult.size()]);
	}

	@Override
	public String getDialogResult()
	{
		return (String) getFirstResult();
	}
	
	/**
	 * Maps between stored values and tree paths in both directions: convertInitValue runs before
	 * the initial lookup, and convertDialogResult runs after each selected path is built.
	 */
	public interface ValueConverter
	{
		String convertDialogResult(String selectedPath, AbstractDataNodeDialogObject lastDialogObject);

		String convertInitValue(String initValue);
	}

	/**
	 * Switches the content provider between the base filter and the structure filter. The
	 * structure filter is built once: either the StructureFilter alone, or the caller filter and
	 * the StructureFilter joined in a DataNodeDialogObjectFilterComposite, and then wrapped in a
	 * cache. The viewer is refreshed and the selection is re-evaluated so the OK status follows
	 * the new filter.
	 */
	private void refreshTreeFilter()
	{
		if (mDefinitionFilterEnabled && mDefinition != null)
		{
			if (mFilterExtra == null)
			{
				DataNodeDialogObjectFilter filterExtra = new StructureFilter(mDefinition);
				if (mFilter != null)
				{
					filterExtra = new DataNodeDialogObjectFilterComposite(new DataNodeDialogObjectFilter[]
					{ mFilter, filterExtra });
				}
				mFilterExtra = new DataNodeDialogObjectFilterCache(filterExtra);
			}
			mContentProvider.setFilter(mFilterExtra);
		} else
		{
			mContentProvider.setFilter(mFilterBase);
		}
		mTreeViewer.refresh();
		onChangeSelection();
	}

	/**
	 * Accepts nodes whose structure code equals the code of the dialog-object tree built from the
	 * definition. A code is the node's data type name, followed, when the node has children, by
	 * each child's name, '#', and that child's own code, sorted by child name, comma-separated and
	 * in parentheses. The node's own name is left out. For a node of type T with leaf children b
	 * of type U and a of type V, the code is T(a#V,b#U).
	 */
	private static class StructureFilter extends DataNodeDialogObjectFilter
	{
		private final AbstractDataNodeDef mDefinition;
		private AbstractDataNodeDialogObject mDialogObject;
		/**
		 * Codes are cached by dialog object, by definition and by resolved definition reference,
		 * so nodes that share a definition or reference reuse one code without walking their
		 * children.
		 */
		private Map<AbstractDataNodeDialogObject, String> mDialogObjectCodeMap = new HashMap<AbstractDataNodeDialogObject, String>();
		private Map<AbstractDataNodeDef, String> mDataNodeDefCodeMap = new HashMap<AbstractDataNodeDef, String>();
		/** key: contain code */
		private Map<String, Set<AbstractDataNodeDialogObject>> mObjectsMap = new HashMap<String, Set<AbstractDataNodeDialogObject>>();

		/** key: contain def reference, value: dataNodeDefCode */
		private Map<String, String> mDefinitionRefHashMap = new HashMap<String, String>();
		/**
		 * Sorting children by name keeps the code independent of child order.
		 */
		private final static Comparator mComparator = new Comparator<AbstractDataNodeDialogObject>()
		{
			@Override
			public int compare(AbstractDataNodeDialogObject o1, AbstractDataNodeDialogObject o2)
			{
				String name1 = o1.getName();
				String name2 = o2.getName();
				return name1.compareTo(name2);
			}

		};
		private String mHashCode;
		private Set<AbstractDataNodeDialogObject> mAcceptedObjects;

		public StructureFilter(AbstractDataNodeDef definition)
		{
			mDefinition = definition;
			mDialogObject = DataNodeDialogObjectUtils.createDialogObjectTreeFromDefinition(definition);
			mHashCode = genContainCode(mDialogObject);
			// mAcceptedObjects is the live set stored in mObjectsMap for the definition's code,
			// and it already holds the root of the definition tree. Each later storeCode under the
			// same code adds to this set, which is how accept sees newly matched nodes.
			mAcceptedObjects = mObjectsMap.get(mHashCode);
			// Registering the definition itself lets nodes whose definition is this same object
			// get the code straight from the map.
			mDataNodeDefCodeMap.put(mDefinition, mHashCode);
		}

		@Override
		public boolean accept(AbstractDataNodeDialogObject node)
		{
			// Computing the code files the node into the set for its code, so membership in
			// mAcceptedObjects then decides acceptance.
			genContainCode(node);
			return mAcceptedObjects.contains(node);
		}

		/**
		 * Looks up the code by object, then by definition, then by resolved reference, and builds
		 * it from the subtree only when all three lookups miss. Any code found or built is stored
		 * under every key that is available.
		 */
		private String genContainCode(AbstractDataNodeDialogObject object)
		{
			String result = mDialogObjectCodeMap.get(object);
			if (result != null)
				return result;

			// try getting code of definition
			AbstractDataNodeDef definition = object.getDefinition();
			String defRef = null;
			if (definition != null)
			{
				// find result in definition map
				result = mDataNodeDefCodeMap.get(definition);
				// find result in definition ref map
				defRef = getDefRef(object);
				if (!Utils.isEmpty(defRef) && result == null)
					result = mDefinitionRefHashMap.get(defRef);
			}
			if (result != null)
			{
				storeCode(object, definition, defRef, result);
				return result;
			}

			// create new result
			StringBuffer s = new StringBuffer(128);
			genContainCode(object, s, false);
			result = s.toString();
			storeCode(object, definition, defRef, result);
			return result;
		}

		/**
		 * Records the code under the object and, when present, under its definition and reference,
		 * and adds the object to the set for that code. Storing the same object twice has no
		 * further effect, because the set ignores duplicates.
		 */
		private void storeCode(AbstractDataNodeDialogObject object, AbstractDataNodeDef definition, String defRef,
				String result)
		{
			mDialogObjectCodeMap.put(object, result);
			if (definition != null)
			{
				mDataNodeDefCodeMap.put(definition, result);
				if (!Utils.isEmpty(defRef))
					mDefinitionRefHashMap.put(defRef, result);
			}
			Set<AbstractDataNodeDialogObject> set = mObjectsMap.get(result);
			if (set == null)
			{
				set = new HashSet<AbstractDataNodeDialogObject>();
				mObjectsMap.put(result, set);
			}
			set.add(object);
		}

		private void genContainCode(AbstractDataNodeDialogObject object, StringBuffer result, boolean containRootName)
		{
			String name = object.getName();
			DataType dataType = object.getDataType();
			List<AbstractDataNodeDialogObject> children = object.getChildren();
			// The children list is sorted in place before it is used.
			Collections.sort(children, mComparator);

			// append the name if required, then the type
			if (containRootName)
				result.append(name).append('#');

			result.append(dataType.name());

			if (children != null && !children.isEmpty())
			{
				result.append('(');
				int size = children.size();
				for (int i = 0; i < size; i++)
				{
					AbstractDataNodeDialogObject child = children.get(i);
					String cName = child.getName();
					if (i > 0)
						result.append(',');
					result.append(cName).append('#');
					// Each child's code goes through the same lookup chain as the single-argument
					// genContainCode, and recursion into that method happens only when nothing is
					// cached.
					String codeChild = mDialogObjectCodeMap.get(child);
					if (codeChild == null)
					{
						AbstractDataNodeDef dataNodeDef = child.getDefinition();
						String defRef = null;
						// find from definition map 
						if (dataNodeDef != null)
						{
							codeChild = mDataNodeDefCodeMap.get(dataNodeDef);
							defRef = getDefRef(child);
							if (codeChild == null && !Utils.isEmpty(defRef))
							{
								codeChild = mDefinitionRefHashMap.get(defRef);
							}
						}
						if (codeChild == null)
						{
							codeChild = genContainCode(child);
						}
						storeCode(child, dataNodeDef, defRef, codeChild);
					}
					result.append(codeChild);
				}
				result.append(')');
			}
		}

		/**
		 * Only called for objects with a non-null definition. Returns the resolved reference as a
		 * string, or null when the definition does not resolve.
		 */
		private String getDefRef(AbstractDataNodeDialogObject object)
		{
			AbstractDataNodeDef def = object.getDefinition();
			DocumentName resolvedRef = def.getResolvedRef();
			return resolvedRef != null ? resolvedRef.toReference() : null;
		}

	}
	
	/**
	 * Null until createDialogArea has built the tree.
	 */
	public TreeViewer getTreeViewer()
	{
		return mTreeViewer;
	}
}
