/*
 * Builds a filterable, sortable table-tree for picking user objects. It lays out a filter label
 * and text field, a clear-filter button, a tree-mode check button and a Tree with columns in a
 * four-column grid on the composite given to the constructor. Subclasses supply the columns, the
 * label provider and the per-element text test, and initialize must run before any method that
 * touches widgets. Typing updates mSearchStr at once, but the viewer refreshes only after a short
 * pause, through a Swing timer whose action is handed to the UI thread. The tree-mode flag is
 * loaded from dialog settings in initialize, kept in sync with the check button and passed on to a
 * content provider that supports it.
 */
package de.dorrevia.mtext.workbench.controlcenter.user.dialogs;

import de.dorrevia.mtext.internalapi.activation.MTextActivationServer;
import de.dorrevia.mtext.internalapi.activation.MUserDictionary;
import de.dorrevia.mtext.internalapi.activation.MUserDictionaryOrganized;
import de.dorrevia.mtext.util.StringUtilities;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.controlcenter.Messages;
import de.dorrevia.mtext.workbench.controlcenter.views.AbstractViewColumns;
import de.dorrevia.mtext.workbench.controlcenter.views.TreeColumnsListener;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Timer;

import org.eclipse.core.text.StringMatcher;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeColumn;
import org.eclipse.ui.internal.WorkbenchPlugin;

public abstract class UserObjectSelectionPanel
{

    /**
     * Extra filter added alongside the text filter. Only initialize reads it, so it must be set
     * before that call to take effect.
     */
    protected ViewerFilter        mExternalFilter;

    private static final String   KEY_SHOW_AS_TREE = "ShowAsTree";

    protected TreeViewer          mTreeViewer;

    protected ToolItem            mShowAsTreeButton;

    protected ITreeContentProvider mProvider;

    private Messages              mMessages        = new Messages();

    protected boolean             mShowAsTree;

    protected Composite           mresult;

    protected TreeColumnsListener mColumnsListener;

    protected Tree                mTree;

    protected MTextActivationServer mTextActivationServer;

    private ITableLabelProvider   mLabelProvider;

    /**
     * When true the Tree is created with SWT.MULTI; otherwise only one element can be selected.
     */
    private boolean 				mMultiSelect;

    protected Text               mSearchText;

    public ITreeContentProvider getProvider()
    {
        return mProvider;
    }

    public void setProvider( ITreeContentProvider provider )
    {
        mProvider = provider;
    }

    /**
     * Current filter text; empty means every element passes filterItem. It is updated as soon as
     * the text changes, while the refresh that applies it comes later.
     */
    protected String mSearchStr = "";

    public UserObjectSelectionPanel( Composite composite, MTextActivationServer textActivationServer, boolean multiSelect, ITreeContentProvider provider )
    {
        mresult = composite;
        mTextActivationServer = textActivationServer;
        mProvider = provider;
        mMultiSelect = multiSelect;
    }

    /**
     * Creates one Tree column per column name, taking the image and width from the same index, so
     * the image and width arrays must be at least as long as the name array. A column of width 0
     * cannot be dragged to a new place. Every column sends selection and control events to
     * mColumnsListener, which therefore must already exist.
     */
    protected void initColumns()
    {
        String[] columnNames = this.getColumns().getColumnNames();
        Image[] columnImages = this.getColumns().getColumnImages();
        Integer[] columnWidths = this.getColumns().getColumnWidths();
        for ( int i = 0; i < columnNames.length; i++ )
        {
            TreeColumn column = new TreeColumn( mTree, SWT.CENTER, i );
            column.setImage( columnImages[i] );
            column.setText( columnNames[i] );
            int width = columnWidths[i];
            column.setWidth( width );
            column.setMoveable( width > 0 );
            column.setAlignment( SWT.LEFT );

            column.addListener( SWT.Selection, mColumnsListener );
            column.addControlListener( mColumnsListener );
        }
    }

    /**
     * Matches case-insensitively with * and ? wildcards. A pattern with no wildcard at either end
     * is wrapped for a substring search: "mei" becomes "*mei*" and matches "Hans Meier", while
     * "mei*" is kept as is and only matches text starting with "mei". An empty pattern accepts
     * everything, even null text; empty text fails any non-empty pattern.
     */
    public static boolean matchingStringValues( String testStr, String pattern )
    {
        if ( StringUtilities.isEmpty( pattern ) )
            return true;
        if ( StringUtilities.isEmpty( testStr ) )
        {
            return false;
        }
        
        if ( !pattern.startsWith( "*" ) && !pattern.endsWith( "*" ) && !pattern.startsWith( "?" ) && !pattern.endsWith( "?" ) )
        {
            pattern = String.format( "*%s*", pattern );
        }
        StringMatcher stringMatcher = new StringMatcher( pattern, true, false );
        return stringMatcher.match( testStr );
    }

    /**
     * Dictionaries always pass, so the nodes holding matching children stay visible. Other
     * organized objects are tested by name, and any other element gets null text, so it passes
     * only while the filter is empty.
     */
    protected boolean filterItem( Object element )
    {
        if ( element instanceof MUserDictionary )
        {
            return true;
        }
        String toTest = element instanceof MUserDictionaryOrganized ? ((MUserDictionaryOrganized) element).getName() : null;
        return matchingStringValues( toTest, mSearchStr );
    }

    /**
     * Builds all widgets in order. The show-as-tree button must exist before anything calls
     * setShowAsTree, and the composite given to the constructor must already have a GridLayout or
     * the cast fails.
     */
    protected void initialize( Composite parent )
    {
        // Loaded first so mShowAsTree holds the stored choice before subclasses read it.
        loadSettings();

        GridLayout gridLayout = ((GridLayout) mresult.getLayout());
        // Four cells: filter label, filter text, clear-filter bar and tree-mode bar; the Tree
        // below spans all four.
        gridLayout.numColumns = 4;
        gridLayout.marginWidth = 5;
        gridLayout.marginHeight = 5;

        createSearchText( mresult );

        ToolBar toolBar = new ToolBar( mresult, SWT.RIGHT | SWT.FLAT );
        GridData layoutData = new GridData( SWT.LEFT, SWT.CENTER, false, false, 1, 1 );
        toolBar.setLayoutData( layoutData );
        ToolItem clearFilterButton = new ToolItem( toolBar, SWT.NONE );
        clearFilterButton.setImage( mMessages.getImage( Messages.getString( "UserSelectionDialog.CLEAR_FILTER" ) ) );
        clearFilterButton.addSelectionListener( new SelectionAdapter()
        {

            @Override
            public void widgetSelected( SelectionEvent e )
            {
                // Setting empty text fires the modify listener, which resets mSearchStr and
                // schedules the refresh.
                mSearchText.setText( "" );
            }
        } );
        toolBar = new ToolBar( mresult, SWT.RIGHT | SWT.FLAT );
        layoutData = new GridData( SWT.RIGHT, SWT.CENTER, false, false, 1, 1 );
        toolBar.setLayoutData( layoutData );
        mShowAsTreeButton = new ToolItem( toolBar, SWT.CHECK );
        mShowAsTreeButton.setImage( mMessages.getImage( Messages.getString( "UserSelectionDialog.TREE_MODE" ) ) );
        mShowAsTreeButton.addSelectionListener( new SelectionAdapter()
        {

            @Override
            public void widgetSelected( SelectionEvent e )
            {
                // Toggles the mode and then refreshes, since setShowAsTree itself does not redraw
                // the viewer.
                setShowAsTree( !mShowAsTree );
                mTreeViewer.refresh();
            }
        } );

        mTree = new Tree( parent, mMultiSelect ? SWT.MULTI | SWT.BORDER | SWT.FULL_SELECTION : SWT.BORDER | SWT.FULL_SELECTION );
        mTree.setSortDirection( SWT.DOWN );
        mTree.setLayoutData( new GridData( SWT.FILL, SWT.FILL, true, true, 4, 1 ) );
        mTreeViewer = new TreeViewer( mTree );
        mTreeViewer.setLabelProvider( getLabelProvider() );
        // Expands the top level one step so the children of root nodes show at once.
        mTreeViewer.setAutoExpandLevel( 2 );
        
        if (mExternalFilter != null )
            mTreeViewer.addFilter( mExternalFilter );
        // The viewer hides any element that one of its filters rejects, so the external filter and
        // the text filter both apply.
        mTreeViewer.addFilter( new ViewerFilter()
        {

            @Override
            public boolean select( Viewer viewer, Object parentElement, Object element )
            {
                return filterItem( element );
            }
        } );

        // Mirrors the chosen sort direction in the tree header so the arrow matches the order.
        mColumnsListener = new TreeColumnsListener( mTreeViewer, this.getColumns() )
        {
            @Override
            public void setSortingCallback( int columnIndex, int dir )
            {
                super.setSortingCallback( columnIndex, dir );
                mTree.setSortDirection( dir );
            }
        };
        
        initColumns();
        mTree.setLinesVisible( true );
        mTree.setHeaderVisible( true );
    }

    /**
     * The timer restarts on each real change, so the viewer refreshes 500 ms after the last
     * keystroke rather than once per key. The timer action stops the timer so it fires once, turns
     * tree mode off so matches show flat, and hands the refresh to CommonPlugin.asyncExec, since
     * Swing timer events arrive on the AWT event thread and not on the SWT display thread.
     */
    protected void createSearchText( Composite parent )
    {
        Label lblNewLabel = new Label( parent, SWT.NONE );
        lblNewLabel.setLayoutData( new GridData( SWT.LEFT, SWT.CENTER, false, false, 1, 1 ) );
        lblNewLabel.setText( Messages.getString( "UserSelectionDialog.Filter" ) );

        mSearchText = new Text( parent, SWT.BORDER );
        final GridData layoutData = new GridData( SWT.FILL, SWT.CENTER, false, false, 1, 1 );
        layoutData.widthHint = 150;
        final Timer timer = new Timer( 1000, null );
        ActionListener taskPerformer = new ActionListener()
        {
            public void actionPerformed( ActionEvent evt )
            {
                timer.stop();
                CommonPlugin.asyncExec( new Runnable()
                {
                    public void run()
                    {
                        setShowAsTree( false );
                        mTreeViewer.refresh();
                    }
                } );
            }
        };
        timer.setInitialDelay( 500 );
        timer.addActionListener( taskPerformer );
        mSearchText.setLayoutData( layoutData );
        mSearchText.addModifyListener( new ModifyListener()
        {

            @Override
            public void modifyText( ModifyEvent e )
            {
                // Ignores modify events that leave the text equal to the current filter, so
                // clearing a field that is already empty schedules no refresh.
                if ( !mSearchStr.equals( mSearchText.getText() ) )
                {
                    mSearchStr = mSearchText.getText();
                    timer.restart();
                }

            }
        } );
        mSearchText.addKeyListener( new KeyListener()
        {

            public void keyReleased( KeyEvent e )
            {
            }

            public void keyPressed( KeyEvent e )
            {
                switch ( e.keyCode )
                {
                // Escape clears the filter through the modify listener.
                case SWT.ESC:
                {
                    mSearchText.setText( "" ); // force reset of search text
                    break;
                }
                case SWT.ARROW_DOWN:
                case SWT.ARROW_UP:
                case SWT.CR:
                {
                    // Arrow keys and Enter are consumed here and move focus into the tree,
                    // selecting the first top-level item if there is one, so the user can go from
                    // typing to picking without the mouse.
                    e.doit = false;
                    CommonPlugin.syncExec( new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            mTree.setFocus();
                            if ( mTree.getItemCount() > 0 )
                            {
                                StructuredSelection structuredSelection = new StructuredSelection( mTree.getItem( 0 ).getData() );
                                mTreeViewer.setSelection( structuredSelection );
                            }
                        }
                    } );

                }
                default:
                    break;
                }
            }
        } );

    }

    abstract protected AbstractViewColumns getColumns();

    
    /**
     * Reads the tree-mode flag from a settings section named after the runtime class. With no
     * section yet, the field keeps its current value, which is false by default.
     */
    public void loadSettings()
    {
        IDialogSettings settings = WorkbenchPlugin.getDefault().getDialogSettings();
        IDialogSettings section = settings.getSection( getSectionName() );

        if ( section != null )
        {
            mShowAsTree = section.getBoolean( KEY_SHOW_AS_TREE );
        }
    }

    /**
     * Stores the tree-mode flag, creating the section on the first save so loadSettings finds it
     * next time.
     */
    public void saveSettings()
    {
        IDialogSettings settings = WorkbenchPlugin.getDefault().getDialogSettings();
        IDialogSettings section = settings.getSection( getSectionName() );
        if ( section == null )
        {
            section = settings.addNewSection( getSectionName() );
        }
        section.put( KEY_SHOW_AS_TREE, mShowAsTree );
    }

    /**
     * Uses the concrete class name, so each subclass keeps its own stored setting.
     */
    protected String getSectionName()
    {
        return getClass().getName();
    }

    /**
     * Updates the flag, the check button and, when the provider is a TreeBasedSource, the
     * provider's own mode. Callers must refresh the viewer afterwards.
     */
    protected void setShowAsTree( boolean showAsTree )
    {
        mShowAsTree = showAsTree;
        mShowAsTreeButton.setSelection( showAsTree );
        if ( mProvider instanceof TreeBasedSource )
        {
            ((TreeBasedSource) mProvider).setShowAsTree( mShowAsTree );
        }
    }

    /**
     * Created on first use and then reused for the life of the panel.
     */
    protected ITableLabelProvider getLabelProvider()
    {
        if ( mLabelProvider == null )
        {
            mLabelProvider = createLabelProvider();
        }
        return mLabelProvider;
    }

    /**
     * Create the label provider for the tree viewer
     * @return the new label provider
     */
    protected abstract ITableLabelProvider createLabelProvider();

    /**
     * Takes effect only if called before initialize, which is where the filter is added to the
     * viewer.
     */
    public void setFilter( ViewerFilter filter )
    {
        mExternalFilter = filter;
    }

    public TreeViewer getTreeViewer()
    {
        return mTreeViewer;
    }
}
