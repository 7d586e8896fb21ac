/*
 * Builds one collapsible style block: a bold-titled StyleSection that holds a tree viewer whose
 * content, columns and toolbar come from subclass hooks. The constructor only stores the manager
 * and the toolkit, so a subclass must call init, which creates the section, then the client with
 * the tree, the column resizer and the listeners, and then the toolbar. When the tree expands or
 * collapses, a relayout of the whole styles view runs later through the shared manager, and
 * section expansion is copied to any enclosing CompositeTree. An installed context menu offers
 * delete, restore and constant actions according to the current selection.
 */
package de.dorrevia.mtext.tonic.workbench.common.properties.style;

import de.dorrevia.mtext.tonic.workbench.common.properties.StyleConstantCellEditor;
import de.dorrevia.mtext.tonic.workbench.common.properties.style.actions.DeletePropertyValueAction;
import de.dorrevia.mtext.tonic.workbench.common.properties.style.actions.RestoreToDefaultPropertyValueAction;
import de.dorrevia.mtext.workbench.common.resource.ResourceHelper;
import de.dorrevia.mtext.workbench.common.swt.custom.CompositeTree;

import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.TreeEvent;
import org.eclipse.swt.events.TreeListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.ui.forms.events.ExpansionEvent;
import org.eclipse.ui.forms.events.IExpansionListener;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.Section;
import org.eclipse.ui.internal.forms.widgets.FormFonts;

public abstract class AbstractStyleComposite<T extends AbstractStyleManager> extends Composite {
	protected TreeViewer mStyleTreeViewer;
	protected T mStyleManager;
	protected final FormToolkit mFormToolkit;
	protected StyleSection mStyleSection;
	protected Tree mStylesTree;
	/**
	 * Light grey and black colours obtained through ResourceHelper with this composite as the
	 * owner argument; only the two getters below hand them out.
	 */
	private final Color SECTION_COLOR = ResourceHelper.getColor(this, new RGB(232, 232, 232));
	private final Color SECTION_TEXT_COLOR = ResourceHelper.getColor(this, new RGB(0, 0, 0));
	private TreeColumnResizer mTreeColumnResizer;

	/**
	 * These listeners are kept in fields so that the dispose listener can remove the same
	 * instances that createListeners added.
	 */
	private TreeListener mTreeListener;

	private FocusAdapter mTreeFocusListener;


	/**
	 * No widgets exist until init runs, so getSection and the tree fields are null before then.
	 */
	public AbstractStyleComposite(Composite parent, FormToolkit formToolkit, T styleManager, int style) {
		super(parent, style);
		mStyleManager = styleManager;
		mFormToolkit = formToolkit;
	}

	protected abstract String createTitle();

	protected abstract void createSectionToolbar(StyleSection section);

	protected abstract void initTreeViewer(Composite parent, TreeViewer treeViewer);

	protected abstract ITreeContentProvider getContentProvider();

	public abstract void setInput();


	/**
	 * The section must exist before createSectionComposite makes it the parent of its client. The
	 * manager's styles composite must already be set, because createListeners asks it for the
	 * mouse wheel scroller.
	 */
	protected void init() {
		GridData styleCompositeLayoutData = getCompositeLayoutData();
		setLayoutData(styleCompositeLayoutData);

		GridLayout styleCompositeLayout = new GridLayout(1, false);
		styleCompositeLayout.marginWidth = 1;
		styleCompositeLayout.marginHeight = 1;
		setLayout(styleCompositeLayout);
		setBackground(ResourceHelper.getColor(this, new RGB(255, 255, 255)));

		mStyleSection = new StyleSection(this, 536871268);
		mStyleSection.setMenu(getMenu());
		mStyleSection.setFont(FormFonts.getInstance().getBoldFont(mStyleSection.getDisplay(), getFont()));
		mFormToolkit.adapt(mStyleSection, true, true);
		mStyleSection.titleBarTextMarginWidth = 3;
		mStyleSection.clientVerticalSpacing = 0;
		mStyleSection.marginHeight = 0;
		mStyleSection.marginWidth = 0;
		mStyleSection.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true, 1, 1));
		mStyleSection.setText(createTitle());
		// The client is built first, so the viewer and tree fields are already set when the
		// subclass builds the toolbar.
		createSectionComposite();
		createSectionToolbar(mStyleSection);

		// on composite expand/collapse keep CompositeTree's expanded state in sync
		mStyleSection.addExpansionListener(new IExpansionListener() {

			public void expansionStateChanged(ExpansionEvent e) {
			}

			public void expansionStateChanging(ExpansionEvent e) {
				// getState gives the state the section is changing to: true expands the matching
				// CompositeTree item and false collapses it. A section outside any CompositeTree
				// is left alone.
				boolean state = e.getState();
				CompositeTree compositeTree = CompositeTree.getOwnerCompositeTree(mStyleSection);
				if (compositeTree != null) {
					CompositeTree.Item item = compositeTree.findItem(mStyleSection);
					if (state) {
						compositeTree.expand(item);
					} else {
						compositeTree.collapse(item);
					}
				}
			}
		});
	}

	protected GridData getCompositeLayoutData() {
		GridData layoutData = new GridData(GridData.FILL, GridData.FILL, true, false, 1, 1);
		layoutData.horizontalIndent = 0;
		layoutData.verticalIndent = 0;
		return layoutData;

	}

	protected Color getSectionColor() {
		return SECTION_COLOR;
	}

	public Color getSectionTextColor() {
		return SECTION_TEXT_COLOR;
	}


	/**
	 * The content provider and hash lookup are set before initTreeViewer, so the subclass
	 * configures a viewer that is already working. Hash lookup requires tree elements to have a
	 * stable equals and hashCode.
	 */
	private void createSectionComposite() {
		Composite sectionComposite = new Composite(mStyleSection, getSectionCompositeStyle());
		GridLayout sectionCompositeLayout = new GridLayout(1, false);
		sectionCompositeLayout.horizontalSpacing = 0;
		sectionCompositeLayout.verticalSpacing = 0;
		sectionCompositeLayout.marginHeight = 0;
		sectionCompositeLayout.marginWidth = 0;
		sectionCompositeLayout.marginLeft = 0;
		sectionCompositeLayout.marginRight = 0;

		sectionComposite.setLayout(sectionCompositeLayout);
		sectionComposite.setBackground(ResourceHelper.getColor(this, new RGB(255, 255, 255)));
		sectionComposite.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true, 1, 1));

		Composite tableComposite = new Composite(sectionComposite, SWT.DOUBLE_BUFFERED) {
			@Override
			public Point computeSize(int wHint, int hHint, boolean changed) {
				Point result = super.computeSize(wHint, hHint, changed);

				// collapse the table area to zero height when the tree is empty
				if (mStylesTree.getItemCount() == 0) {
					return new Point(result.x, 0);
				}
				return result;
			}
		};
		tableComposite.setLayout(new GridLayout(1, false));
		tableComposite.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true, 1, 1));

		// NO_SCROLL gives the tree no scroll bars of its own; wheel events go to the manager's
		// scroller instead.
		mStyleTreeViewer = new TreeViewer(tableComposite, SWT.FULL_SELECTION | SWT.NO_SCROLL | SWT.DOUBLE_BUFFERED);
		mStyleTreeViewer.setContentProvider(getContentProvider());
		mStyleTreeViewer.setUseHashlookup(true);

		mStylesTree = mStyleTreeViewer.getTree();
		mStylesTree.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true, true, 1, 1));
		mStylesTree.setLinesVisible(true);

		mTreeColumnResizer = new TreeColumnResizer(mStylesTree);

		initTreeViewer(tableComposite, mStyleTreeViewer);

		createListeners();

		mStyleSection.setClient(sectionComposite);
	}

	protected int getSectionCompositeStyle() {
		return SWT.DOUBLE_BUFFERED;
	}

	protected void createListeners() {
		mTreeFocusListener = new FocusAdapter() {
			@Override
			public void focusLost(FocusEvent e) {
				mStylesTree.deselectAll();
			}
		};
		mStylesTree.addFocusListener(mTreeFocusListener);

		mTreeListener = new TreeListener() {

			public void treeExpanded(TreeEvent e) {
				forceLayout();
			}

			public void treeCollapsed(TreeEvent e) {
				forceLayout();
			}

			private void forceLayout() {
				// asyncExec defers the relayout until the current tree event is finished. The
				// finally block turns drawing back on even if layout throws. The redraw manager
				// counts nested calls, so this pair balances with other disable calls.
				getDisplay().asyncExec(new Runnable() {
					@Override
					public void run() {
						mStyleManager.getStylesViewComposite().mRedrawManager.disableDrawing();
						try {
							mStyleManager.layoutAll();
							mStyleManager.reflow(true);
						} finally {
							mStyleManager.getStylesViewComposite().mRedrawManager.enableDrawing();
						}
					}
				});
			}
		};

		mStylesTree.addTreeListener(mTreeListener);
		mStylesTree.addMouseWheelListener(mStyleManager.getMouseWheelScroller());
		mStylesTree.addDisposeListener(new DisposeListener() {

			public void widgetDisposed(DisposeEvent e) {
				mTreeColumnResizer.dispose();
				mStylesTree.removeFocusListener(mTreeFocusListener);
				mStylesTree.removeTreeListener(mTreeListener);
				// getMouseWheelScroller caches its listener, so this removes the same instance
				// that was added.
				mStylesTree.removeMouseWheelListener(mStyleManager.getMouseWheelScroller());
			}
		});

	}

	/**
	 * Adds 5 pixels of height to an expanded section with a non-empty tree, so a height of 120
	 * becomes 125. The Point from super is changed in place.
	 */
	@Override
	public Point computeSize(int wHint, int hHint, boolean changed) {
		Point result = super.computeSize(wHint, hHint, changed);

		if (mStylesTree != null && mStylesTree.getItemCount() > 0) {
			Point point = result;
			if (mStyleSection.isExpanded()) {
				point.y += 5;
			}
			return point;
		}
		return result;
	}

	public Section getSection() {
		return mStyleSection;
	}

	/**
	 * Because remove-all-when-shown is set, the menu is emptied and refilled each time it opens,
	 * and it is filled only when StyleTreeModelUtils allows it. The control's disposal also
	 * releases the listener and the manager.
	 */
	protected void createContextMenu(TreeViewer viewer) {
		MenuManager contextMenu = new MenuManager();
		contextMenu.setRemoveAllWhenShown(true);

		IMenuListener menuListener = new IMenuListener() {

			public void menuAboutToShow(IMenuManager mgr) {
				if (StyleTreeModelUtils.canCreateContextMenu(mStyleTreeViewer)) {
					fillContextMenu(mgr);
				}
			}
		};
		contextMenu.addMenuListener(menuListener);
		Menu menu = contextMenu.createContextMenu(viewer.getControl());
		Control control = viewer.getControl();
		control.setMenu(menu);
		control.addDisposeListener(e -> {
			contextMenu.removeMenuListener(menuListener);
			contextMenu.dispose();
		});
	}

	/**
	 * Delete is always listed but enabled only when deletion is possible. Restore is left out when
	 * an additional property object is selected. The switch and create constant actions appear
	 * only when allowed, and create also needs the manager to enable constants, which the base
	 * manager does not.
	 */
	private void fillContextMenu(IMenuManager contextMenu) {
		DeletePropertyValueAction deleteAction = new DeletePropertyValueAction(mStyleTreeViewer);
		deleteAction.setEnabled(StyleTreeModelUtils.canDelete(mStyleTreeViewer));
		contextMenu.add(deleteAction);

		if (!StyleTreeModelUtils.isAdditionalPropertyObjectSelected(mStyleTreeViewer)) {
			RestoreToDefaultPropertyValueAction restoreToDefaultPropertyValueAction = new RestoreToDefaultPropertyValueAction(mStyleTreeViewer);
			restoreToDefaultPropertyValueAction.setEnabled(StyleTreeModelUtils.canRestoreToDefault(mStyleTreeViewer));
			contextMenu.add(restoreToDefaultPropertyValueAction);
		}

		if (StyleTreeModelUtils.canSwitchToConstant(mStyleTreeViewer, mStyleManager)) {
			StyleConstantCellEditor.SwitchToConstantEditorAction toConstantEditorAction = new StyleConstantCellEditor.SwitchToConstantEditorAction(mStyleTreeViewer, mStyleManager);
			contextMenu.add(toConstantEditorAction);
		}

		if (mStyleManager.areConstantsEnabled() && StyleTreeModelUtils.canCreateNewConstant(mStyleTreeViewer)) {
			StyleConstantCellEditor.CreateNewConstantEditorAction newConstantEditorAction = new StyleConstantCellEditor.CreateNewConstantEditorAction(mStyleTreeViewer, mStyleManager);
			contextMenu.add(newConstantEditorAction);
		}
	}

	/**
	 * Expands/collapses the style section.
	 */
	public void setExpanded(boolean expand) {
		// Only the section changes; unlike AbstractStylesComposite.expandStyle, this does not
		// update the enclosing CompositeTree item.
		mStyleSection.setExpanded(expand);
	}

	public StyleSection getStyleSection() {
		return mStyleSection;
	}
}
