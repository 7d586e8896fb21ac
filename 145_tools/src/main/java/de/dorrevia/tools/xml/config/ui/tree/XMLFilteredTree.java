/*
 * Filtered tree for DOM nodes that adds a read-only scope combo in front of the filter text. The
 * combo starts with one Fulltext entry and stays hidden until addFilterScope registers a scope
 * helper. Each selection clears the filter text, passes the chosen helper (null for Fulltext) to
 * the XMLPatternFilterWithScope given to the superclass, and refilters. After filtering, in-scope
 * elements are not auto-expanded.
 */
package de.dorrevia.tools.xml.config.ui.tree;

import de.dorrevia.tools.xml.config.ui.dialogs.FilteredTreeEx;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.DecoratingStyledCellLabelProvider;
import org.eclipse.jface.viewers.DecorationContext;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IDecoratorManager;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.forms.widgets.FormToolkit;

public class XMLFilteredTree extends FilteredTreeEx
{
	private boolean wasFilterChanged = false;
	
	private Combo mScopeCombo;
	
	private List<IScopeFilterHelper> mScopeHelperList = new ArrayList<IScopeFilterHelper>(16);
	
	public XMLFilteredTree(Composite parentComponent, int treeStyle, FormToolkit formToolkit)
	{
		super(parentComponent, treeStyle, new XMLPatternFilterWithScope());
		
		filterText.setSelection(0);
		filterText.selectAll();
		
		// Reset the selection of the filter text when the field is laid out.
		filterText.addControlListener(new ControlAdapter() {
			
			@Override
			public void controlResized(ControlEvent e) {
				// Setting the selection to 0 and then back re-applies the current selection after
				// a resize, but only while wasFilterChanged is false.
				if (!wasFilterChanged) {
					Point selection = filterText.getSelection();
					filterText.setSelection(0);
					filterText.setSelection(selection);
				}
			}
		});
	}

	@Override
	protected TreeViewer doCreateTreeViewer(Composite parentComponent, int style) {
		TreeViewer result = super.doCreateTreeViewer(parentComponent, style);
		
		XMLTreeContentProvider contentProvider = new XMLTreeContentProvider();
		XMLTreeLabelProvider labelProvider = new XMLTreeLabelProvider(this);
		
		IDecoratorManager decoratorManager = PlatformUI.getWorkbench().getDecoratorManager();
		DecoratingStyledCellLabelProvider decoratingLabelProvider = new DecoratingStyledCellLabelProvider(labelProvider, decoratorManager, DecorationContext.DEFAULT_CONTEXT);
		
		result.setContentProvider(contentProvider);
		result.setLabelProvider(decoratingLabelProvider);
		
		return result;
	}
	
	@Override
	protected Text doCreateFilterText(Composite parentComposite) {
		Text text = super.doCreateFilterText(parentComposite);
		return text;
	}
	
	public boolean getVisibleFilterComposite()
	{
		return filterComposite.getVisible();
	}
	
	public void setVisibleFilterComposite(boolean visible)
	{
		boolean visibleFilterComposite = getVisibleFilterComposite();
		if (visibleFilterComposite != visible) {
			filterComposite.setVisible(visible);
			// Excluding the hidden composite from the GridLayout frees its space, and the parent
			// is laid out again to apply it. The cast expects the composite's layout data to be
			// GridData.
			GridData layoutData = (GridData) filterComposite.getLayoutData();
			layoutData.exclude = !visible;
			filterComposite.getParent().layout();
		}
	}
	
	@Override
	protected Composite createFilterControls(Composite parentComposite)
	{
		// The combo is created before the inherited controls so that it comes first in the parent
		// composite.
		createFilterScopeCombo(parentComposite);
		Composite result = super.createFilterControls(parentComposite);
		return result;
	}
	
	protected void createFilterScopeCombo(Composite parentComposite)
	{
		// Index 0 holds Fulltext with no data attached, so getScopeFilterHelper returns null for
		// it and the filter runs without a scope.
		Combo combo = new Combo(parentComposite, SWT.DROP_DOWN | SWT.READ_ONLY);
		combo.add("Fulltext");
		combo.select(0);
		
		combo.addSelectionListener(new SelectionAdapter() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				scopeChange();
			}

		});
		
		GridData gd = new GridData();
		// The combo stays hidden and excluded from layout until addFilterScope adds the first
		// scope.
		gd.exclude = true;
		combo.setLayoutData(gd);
		combo.setVisible(false);
		
		mScopeCombo = combo;
	}

	private void scopeChange() {
		// The text is cleared before the helper is set so that the new scope starts from an empty
		// pattern. setScopeFilterHelper also clears the filter caches.
		setFilterText(""); // NON-NLS-1
		
		int selectionIndex = mScopeCombo.getSelectionIndex();
		IScopeFilterHelper scopeFilterHelper = getScopeFilterHelper(selectionIndex);
		getXMLPatternFilter().setScopeFilterHelper(scopeFilterHelper);

		textChanged();
		
		filterText.setFocus();
	}
	
	@Override
	protected String getFilterString() {
		return super.getFilterString();
	}
	
	@Override
	protected String getInitialText() {
		return super.getInitialText();
	}
	
	protected IScopeFilterHelper getScopeFilterHelper(int selectionIndex) {
		// Helpers are looked up by the item's label, so two scopes with the same label share
		// whichever helper was stored last.
		String item = mScopeCombo.getItem(selectionIndex);
		Object data = mScopeCombo.getData(item);
		return (IScopeFilterHelper) data;
	}

	private XMLPatternFilterWithScope getXMLPatternFilter() {
		return (XMLPatternFilterWithScope) getPatternFilter();
	}
	
	public void addFilterScopes(List<IScopeFilterHelper> scopeFilterHelpers) {
		for (IScopeFilterHelper scopeFilterHelper : scopeFilterHelpers) {
			addFilterScope(scopeFilterHelper);
		}
	}
	
	public void addFilterScope(IScopeFilterHelper scopeFilterHelper) {
		
		String label = scopeFilterHelper.getLabel();

		mScopeHelperList.add(scopeFilterHelper);
		int itemCount = mScopeCombo.getItemCount();
		// Inserting at itemCount-1 keeps Fulltext last and the scopes in the order they were
		// added. With [Fulltext], the first label goes to index 0; with [A, Fulltext], the next
		// goes to index 1. Index 0, the first added scope, is then selected and applied.
		mScopeCombo.add(label, itemCount-1);
		mScopeCombo.setData(label, scopeFilterHelper);
		mScopeCombo.select(0);
		
		// itemCount is 1 only for the first scope, so the combo is shown once.
		if (itemCount == 1) {
			// make Scope Combo visible
			GridData gd = (GridData) mScopeCombo.getLayoutData();
			gd.exclude = false;
			mScopeCombo.setVisible(true);
			mScopeCombo.getParent().layout();
		}
		
		scopeChange();
	}
	
	@Override
	protected boolean hasAutoExpandItemAfterChangeFilter(Object element) {
		XMLPatternFilterWithScope patternFilter = getXMLPatternFilter();
		IScopeFilterHelper scopeFilterHelper = patternFilter.getScopeFilterHelper();
		if (scopeFilterHelper == null) {
			return super.hasAutoExpandItemAfterChangeFilter(element);
		}
		// With a scope active, in-scope elements stay collapsed after filtering and all other
		// elements are expanded.
		boolean elementInScope = scopeFilterHelper.isElementInScope(element);
		if (elementInScope) {
			return false;
		}
		return true;
	}
	
}
