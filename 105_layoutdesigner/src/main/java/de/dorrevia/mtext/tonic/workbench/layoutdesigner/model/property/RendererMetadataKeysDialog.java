/*
 * Edits a list of Key entries in a two-column table of name and expression. The constructor builds
 * a new Key for each given key and wraps it in a KeyObject, and the table rows are these wrappers
 * held in mValues. Cell edits and the add and delete tool items change mValues and then refresh
 * the viewer. When the dialog is confirmed, computeResult gathers the wrapped keys into mResult,
 * which getDialogResult hands back.
 */
package de.dorrevia.mtext.tonic.workbench.layoutdesigner.model.property;

import de.dorrevia.mtext.tonic.data.Script;
import de.dorrevia.mtext.tonic.data.ScriptType;
import de.dorrevia.mtext.tonic.dom.oms.Key;
import de.dorrevia.mtext.tonic.dom.oms.KeyScope;
import de.dorrevia.mtext.tonic.utils.shared.Utils;
import de.dorrevia.mtext.tonic.workbench.layoutdesigner.LayoutDesignerPlugin;
import de.dorrevia.mtext.tonic.workbench.layoutdesigner.Messages;
import de.dorrevia.mtext.workbench.common.property.IResultDialog;
import de.dorrevia.mtext.workbench.common.swt.SWTUtils;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ColumnViewerEditor;
import org.eclipse.jface.viewers.ColumnViewerEditorActivationEvent;
import org.eclipse.jface.viewers.ColumnViewerEditorActivationStrategy;
import org.eclipse.jface.viewers.FocusCellOwnerDrawHighlighter;
import org.eclipse.jface.viewers.ICellModifier;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerEditor;
import org.eclipse.jface.viewers.TableViewerFocusCellManager;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.ui.dialogs.SelectionStatusDialog;

public class RendererMetadataKeysDialog extends SelectionStatusDialog implements IResultDialog<List<Key>> {
    /**
     * Each setter builds a new Key that keeps the other four fields, so an edit replaces mKey
     * rather than changing the old Key.
     */
    private class KeyObject {
        private Key mKey;
        
        private KeyObject(Key def) {
            mKey = def;
        }
        public String getName() {
            // The name is shown without its script quotes, and setName adds them back.
            return Utils.trimScriptQuotes(mKey.getName());
        }
        public String getExpression() {
        	return mKey.getExpression();
        }
        public void setExpression(String expression) {
        	// The edited text is turned into a script with Script.fromString, while the name
        	// script, scope, forEach and ignoreWhenEmpty are carried over.
        	mKey = new Key(
        			mKey.getNameScript(), mKey.getScope(),
        			Script.fromString(expression),
        			mKey.getForEach(), mKey.getIgnoreWhenEmpty());
        }
		public void setName(String name) {
			// The name is stored as a STRING script in single quotes, so typing abc stores 'abc',
			// which getName trims back to abc.
			mKey = new Key(
					new Script("'" + name + "'", null, ScriptType.STRING), mKey.getScope(),
					mKey.getExpressionScript(), mKey.getForEach(), mKey.getIgnoreWhenEmpty());
		}
    }
	
    /**
     * These column property ids are matched by position with the cell editors and the column
     * properties set in attachCellEditors: the name is column 0 and the expression is column 1.
     */
    private static final String NAME_PROPERTY = "FROM";
    private static final String EXPRESSION_PROPERTY = "EXPRESSION";
    
    /**
     * Serves as both the content and the label provider. getElements expects the input to be a
     * List, here mValues.
     */
    private class KeyContentLabelProvider implements IStructuredContentProvider, ITableLabelProvider  {
        public void addListener(ILabelProviderListener listener) {
        }

        public void dispose() {
        }

        public boolean isLabelProperty(Object element, String property) {
            return false;
        }

        public void removeListener(ILabelProviderListener listener) {
        }

        public Image getColumnImage(Object element, int columnIndex) {
            return null;
        }

        /**
         * Column 0 shows the unquoted name, column 1 the expression, and any other index an empty
         * string.
         */
        public String getColumnText(Object element, int columnIndex) {
            KeyObject repl = (KeyObject)element;
            switch (columnIndex) {
                case 0: return repl.getName();
                case 1: return repl.getExpression(); 
                default: return ""; 
            }
        }

        public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
        }

        public Object[] getElements(Object inputElement) {
            return ((List<?>)inputElement).toArray();
        }
    }

	/**
	 * Given to the viewer as its input, so adding or removing entries here shows up once the
	 * viewer is refreshed.
	 */
	private List<KeyObject> mValues = new ArrayList<KeyObject>();
    /**
     * Stays null until computeResult runs, which SelectionStatusDialog does on OK, so after a
     * cancel getDialogResult returns null.
     */
    private List<Key> mResult;
    private ToolItem mAddItem;
    private ToolItem mDeleteItem;
    private TableViewer mTableViewer;
	protected boolean mEditorButtonFocused;

    public RendererMetadataKeysDialog(Shell parent, List<Key> keys) {
        super(parent);
        setTitle(Messages.getString("RendererMetadataKeysDialog.Title")); 
        // The keys argument must not be null. A null name or expression script stays null; any
        // other script is wrapped in a new Script.
        for (Key key : keys) {
            mValues.add(new KeyObject(
            		new Key(key.getNameScript() == null ? null : new Script(key.getNameScript()),
            				key.getScope(),
            				key.getExpressionScript() == null ? null : new Script(key.getExpressionScript()),
            				key.getForEach(), key.getIgnoreWhenEmpty()
            		)));
        }
        setStatusLineAboveButtons(true);
    }
    
    public List<Key> getDialogResult() {
        return mResult;
    }
    
    @Override
    protected void computeResult() {
        mResult = new ArrayList<Key>();
        for (KeyObject o : mValues) {
            mResult.add(o.mKey);
        }
    }
	
    @Override
    protected Control createDialogArea(Composite parent) {
        Composite composite = (Composite) super.createDialogArea(parent);
        
        Composite main = new Composite(composite, SWT.NONE);
        
        // Asks for a dialog area of about 560 by 400 pixels that grows with the shell.
        GridData layoutData = new GridData(SWT.FILL, SWT.FILL, true, true);
        layoutData.widthHint = 560;
        layoutData.heightHint = 400;
        main.setLayoutData(layoutData);
        
        GridLayout layout = new GridLayout(1, false);
        SWTUtils.resetMarginsGridLayout(layout);
        main.setLayout(layout);
        
        Composite toolbarComposite = new Composite(main, SWT.NONE);
        GridData layoutData2 = new GridData(SWT.FILL, SWT.BEGINNING, true, false);
        toolbarComposite.setLayoutData(layoutData2);
        GridLayout layout2 = new GridLayout(4, false);
        toolbarComposite.setLayout(layout2);

        ToolBar toolbar = new ToolBar(toolbarComposite, SWT.FLAT);
        toolbar.setLayoutData(new GridData(SWT.BEGINNING, SWT.FILL, false, true));
        
        mAddItem = new ToolItem(toolbar, SWT.FLAT);
        mAddItem.setImage(LayoutDesignerPlugin.getImage("icons/add.gif")); 
        mAddItem.addSelectionListener(new SelectionAdapter() {
        	public void widgetSelected(SelectionEvent e) {
        		insertTableItem();
        	}
        });
        
        mDeleteItem = new ToolItem(toolbar, SWT.FLAT);
        mDeleteItem.setImage(LayoutDesignerPlugin.getImage("icons/delete.gif")); 
        mDeleteItem.addSelectionListener(new SelectionAdapter() {
        	public void widgetSelected(SelectionEvent e) {
        		deleteTableItem();
        	}
        });

        // SWT.MULTI lets several rows be selected, and deleteTableItem removes all of them.
        mTableViewer = new TableViewer(main, SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER | SWT.FULL_SELECTION);
        Table table = mTableViewer.getTable();
        table.setLayoutData(new GridData(GridData.FILL_BOTH));
        
        // Enables the delete item only while the selection is non-empty.
        mTableViewer.addSelectionChangedListener(new ISelectionChangedListener() {
            public void selectionChanged(SelectionChangedEvent event) {
                updateToolItems();
            }
        });

        // createTableColumns also attaches the cell editors, so columns and editors exist before
        // the providers and the input are set.
        createTableColumns();
        SWTUtils.adjustMinimumTableRowHeight(table);
        
        KeyContentLabelProvider provider = new KeyContentLabelProvider(); 
        mTableViewer.setContentProvider(provider);
        mTableViewer.setLabelProvider(provider);
        // The list itself is the input, so the viewer reads mValues directly on each refresh.
        mTableViewer.setInput(mValues);
        
        table.setFocus();
        	
        return composite;
    }

    
    private CellEditor createNameEditor() {		
		return new TextCellEditor(mTableViewer.getTable());
    }
    
    
    private CellEditor createExpressionEditor() {
    	return new TextCellEditor(mTableViewer.getTable());
    }
	
    protected void updateToolItems() {
    	mDeleteItem.setEnabled(!mTableViewer.getSelection().isEmpty());
    }	
	
    /**
     * getSelectedElement only checks that at least one selected row holds a KeyObject. After that,
     * the data of every selected row is removed from mValues.
     */
    protected void deleteTableItem() {
    	KeyObject param = getSelectedElement();
    	if (param != null) {
			for (TableItem ti : mTableViewer.getTable().getSelection()) {
				mValues.remove(ti.getData());
			}
			mTableViewer.refresh();
    	}
        updateToolItems();
    }
    
	/**
	 * The viewer maps a column index to a property id through setColumnProperties. It calls
	 * getValue to fill the editor and modify to write the result back. modify receives the
	 * TableItem rather than the row element, hence the getData call.
	 */
	private void attachCellEditors() {
	    mTableViewer.setCellModifier(new ICellModifier() {
			public boolean canModify(Object element, String property) {
				return true;
			}
			public Object getValue(Object element, String property) {
                if (NAME_PROPERTY.equals(property)) {
                    return ((KeyObject) element).getName();
				}
                if (EXPRESSION_PROPERTY.equals(property)) {
                	return ((KeyObject) element).getExpression();
                }
				return null;
			}
			public void modify(Object element, String property, Object value) {
				KeyObject key = (KeyObject) ((TableItem) element).getData();
				if (NAME_PROPERTY.equals(property)) {
					// TextCellEditor yields a String, so toString keeps the text as typed. setName
					// then adds the quotes.
					key.setName(value.toString());
				}
				else if (EXPRESSION_PROPERTY.equals(property)) {
					key.setExpression(value.toString());
				}
				// The row element is the same KeyObject whose mKey was replaced, so refreshing it
				// redraws that row with the new values.
				mTableViewer.refresh(key);
				updateToolItems();
			}
		});

		mTableViewer.setCellEditors(new CellEditor[] {
				createNameEditor(), createExpressionEditor()
		});
		mTableViewer.setColumnProperties(new String[] { NAME_PROPERTY, EXPRESSION_PROPERTY });

		// The focus cell manager and the TABBING flags let Tab move across cells and rows, and
		// KEYBOARD_ACTIVATION lets the activation strategy react to key presses.
		TableViewerEditor.create(mTableViewer, createFocusCellManager(),
				createEditorActivationStrategy(), ColumnViewerEditor.TABBING_HORIZONTAL
						| ColumnViewerEditor.TABBING_VERTICAL
						| ColumnViewerEditor.KEYBOARD_ACTIVATION);

	}	
	
	private TableViewerFocusCellManager createFocusCellManager() {
		return new TableViewerFocusCellManager(mTableViewer,
				new FocusCellOwnerDrawHighlighter(mTableViewer)
		);
	}
	
    /**
     * Returns the first selected row whose data is a KeyObject, or null when nothing is selected.
     */
    protected KeyObject getSelectedElement() {
		TableItem[] selection = mTableViewer.getTable().getSelection();
		if (selection != null) {
			for (TableItem ti : selection) {
				if (ti.getData() instanceof KeyObject) {
					return (KeyObject) ti.getData();
				}
			}
		}
		return null;
	}
    
    private ColumnViewerEditorActivationStrategy createEditorActivationStrategy() {
		ColumnViewerEditorActivationStrategy actSupport = new ColumnViewerEditorActivationStrategy(
				mTableViewer) {
			// Editing starts on traversal, on a mouse click on a selected cell, on Enter or F2, or
			// from code such as editElement in insertTableItem.
			protected boolean isEditorActivationEvent(ColumnViewerEditorActivationEvent event) {
				if (event.eventType == ColumnViewerEditorActivationEvent.TRAVERSAL
						|| event.eventType == ColumnViewerEditorActivationEvent.MOUSE_CLICK_SELECTION
						|| (event.eventType == ColumnViewerEditorActivationEvent.KEY_PRESSED
								&& (event.keyCode == SWT.CR || event.keyCode == SWT.F2)
								)
						|| event.eventType == ColumnViewerEditorActivationEvent.PROGRAMMATIC) {
					return true;
				}
				return false;
			}
		};
		actSupport.setEnableEditorActivationWithKeyboard(true);
		return actSupport;
	}

    /**
     * A new row gets empty name and expression scripts, PAGE scope, and null forEach and
     * ignoreWhenEmpty. Through the PROGRAMMATIC activation, editElement then opens the name editor
     * in column 0 straight away.
     */
    protected void insertTableItem() {
    	KeyObject key = new KeyObject(new Key(
    			Script.fromString(""), KeyScope.PAGE,
    			Script.fromString(""), null, null));
        mValues.add(key);
        mTableViewer.refresh();
        mTableViewer.editElement(key, 0);
    }    
    
    private void createTableColumns() {
        Table table = mTableViewer.getTable();
        
        TableColumn column = new TableColumn(table, SWT.NONE);
        column.setText(Messages.getString("RendererMetadataKeysDialog.NameTitle")); 
        column.setWidth(200);
        
        column = new TableColumn(table, SWT.NONE);
        column.setText(Messages.getString("RendererMetadataKeysDialog.ExpressionTitle")); 
        column.setWidth(200);
        
        table.setHeaderVisible(true);
        table.setLinesVisible(true);
        
        // Runs after both columns exist, so the two cell editors line up with columns 0 and 1.
        attachCellEditors();
    }
}
