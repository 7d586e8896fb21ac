/*
 * An Eclipse view that lists the scenarios of the active editor's scenario provider in a table,
 * with serial-letter navigation controls beside it. A part listener on the workbench window adapts
 * each activated editor to IDataBindingScenarioProvider. Through setViewerProvider it moves this
 * view's provider listener to that provider and gives the table a model that forwards its calls to
 * the current provider. Selecting a row sets the execute-scenario command's state, and
 * double-clicking runs the selected scenario. The navigation toolbar appears only while the
 * provider allows changing the serial instance, and its field shows the active scenario's
 * zero-based serial index plus one.
 */
package de.dorrevia.mtext.workbench.databinding.views;

import de.dorrevia.mtext.util.StringUtilities;
import de.dorrevia.mtext.workbench.common.property.IScenariosModel;
import de.dorrevia.mtext.workbench.common.property.Scenario;
import de.dorrevia.mtext.workbench.common.property.ScenariosModel;
import de.dorrevia.mtext.workbench.common.provider.PathUtil;
import de.dorrevia.mtext.workbench.common.swt.SWTUtils;
import de.dorrevia.mtext.workbench.common.util.EclipseUtils;
import de.dorrevia.mtext.workbench.common.views.IDataBindingScenarioProvider;
import de.dorrevia.mtext.workbench.common.views.IDataBindingScenarioProviderListener;
import de.dorrevia.mtext.workbench.databinding.DataBindingPlugin;
import de.dorrevia.mtext.workbench.datamapping.editors.databinding.ScenariosTableContentProvider;
import de.dorrevia.mtext.workbench.datamapping.editors.databinding.ScenariosTableViewerSorter;

import java.util.Collections;
import java.util.List;

import org.eclipse.core.commands.Command;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.TraverseEvent;
import org.eclipse.swt.events.TraverseListener;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IPartListener;
import org.eclipse.ui.IPartService;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.commands.ICommandService;
import org.eclipse.ui.internal.Workbench;
import org.eclipse.ui.part.ViewPart;

/**
 * Represents a view that allows to list all defined scenarios for the
 * current obtained model.
 */
public class DataBindingScenarioView extends ViewPart
{
    /**
     * Id of the command whose state follows whether a table row is selected.
     */
    private static String COMMAND_EXECUTE_DATA_BINDING_SCENARIO = "de.dorrevia.mtext.workbench.datamapping.commands.executeDataBindingScenario";

    // main components
    private TableViewer mScenarioViewer;
    /**
     * Provider from the editor last accepted by setViewerProvider. While it is null, the
     * navigation handlers do nothing and the table model returns an empty list.
     */
    private IDataBindingScenarioProvider mDataBindingScenarioProvider;
    /**
     * A single listener instance, so the same object is removed from the old provider and added to
     * the new one when providers change.
     */
    private IDataBindingScenarioProviderListener mDataBindingScenarioProviderListener = new EditorScenarioProviderListener();

    /**
     * Replaced with a new ScenarioModelProvider on each switch to a non-null provider.
     */
    private IScenariosModel mScenarioModel;

    /**
     * Editor whose provider was last installed; partClosed compares closed parts against it to
     * know when to detach.
     */
    private IEditorPart mEditorPart;

    /**
     * The service and listener are kept so that dispose can unregister the listener.
     */
    private IPartService mPartService;
    private IPartListener mPartListener;

    // components
    private Composite mMainComposite;
    private Composite mDetailComposite;
    /**
     * Shows the one-based serial index; pressing Return applies a typed value.
     */
    private Text mInstanceIndexText;

    public DataBindingScenarioView()
    {
    }

    /**
     * The part listener is registered first, and then the currently active editor is applied
     * directly, so the view shows scenarios without waiting for the next activation.
     */
    public void createPartControl(Composite parent)
    {
        createMainComposite(parent);

        setupPartListener();

        // retrieve the active editor
        {
            IEditorPart editorPart = EclipseUtils.getActiveWorkbenchEditor();

            if (editorPart != null)
                refreshView(editorPart);
        }
    }

    public void setFocus()
    {
        if (mScenarioViewer != null)
            mScenarioViewer.getControl().setFocus();
    }

    private void createMainComposite(Composite parent)
    {
        mMainComposite = new Composite(parent, SWT.NONE);
        GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, true);
        mMainComposite.setLayoutData(gridData);
        // Two columns: the table on the left and the navigation details on the right.
        mMainComposite.setLayout(new GridLayout(2, false));
        createViewer(mMainComposite);
        createDetail(mMainComposite);
    }

    private void createViewer(Composite parent)
    {
        //  create table
        mScenarioViewer = new TableViewer(parent);
        GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, true);
        mScenarioViewer.getControl().setLayoutData(gridData);

        ScenariosTableContentProvider tableContentProvider = new ScenariosTableContentProvider();

        mScenarioViewer.setContentProvider(tableContentProvider);
        mScenarioViewer.setLabelProvider(tableContentProvider);
        mScenarioViewer.setSorter(new ScenariosTableViewerSorter());

        mScenarioViewer.addPostSelectionChangedListener(
                new ISelectionChangedListener()
                {
                    // Each selection change re-evaluates whether the execute command is enabled.
                    public void selectionChanged(
                            SelectionChangedEvent event)
                    {
                        refreshExecuteToggleState();
                    }
                });

        mScenarioViewer.addDoubleClickListener(new IDoubleClickListener()
        {
            public void doubleClick(DoubleClickEvent event)
            {
                executeDataBindingScenario();
            }
        });

        // The command starts disabled because nothing is selected yet.
        setCommandExecuteScenarioToggleState(false);
    }

    private void createDetail(Composite parent)
    {
        mDetailComposite = new Composite(parent, SWT.NONE);
        // The details column takes only the width it needs and is aligned to the right.
        GridData gridData = new GridData(SWT.END, SWT.FILL, false, true);
        mDetailComposite.setLayoutData(gridData);
        mDetailComposite.setLayout(new GridLayout(1, false));

        Image imageFirst = DataBindingPlugin.getImage("icons/arrow_first.gif");
        Image imageLeft = DataBindingPlugin.getImage("icons/arrow_left.gif");
        Image imageRight = DataBindingPlugin.getImage("icons/arrow_right.gif");

        ToolBar toolBar = new ToolBar (mDetailComposite, SWT.FLAT);
        toolBar.setLayoutData(new GridData(SWT.END, SWT.BEGINNING, false, false));

        ToolItem buttonFirst = new ToolItem (toolBar, SWT.FLAT);
        buttonFirst.setImage(imageFirst);
        buttonFirst.addListener (SWT.Selection, new Listener () {
            public void handleEvent (Event event) {
                onClickFirst();
            }
        });

        ToolItem buttonPrevious = new ToolItem (toolBar, SWT.FLAT);
        buttonPrevious.setImage(imageLeft);
        buttonPrevious.addListener (SWT.Selection, new Listener () {
            public void handleEvent (Event event) {
                onClickPrevious();
            }
        });

        // A separator item with width 30 hosts the text field inside the toolbar.
        ToolItem textPageItem = new ToolItem(toolBar, SWT.SEPARATOR);

        mInstanceIndexText = new Text(toolBar, SWT.BORDER | SWT.SINGLE);
        mInstanceIndexText.pack();
        textPageItem.setWidth(30);
        textPageItem.setControl(mInstanceIndexText);
        mInstanceIndexText.addVerifyListener(new VerifyListener()
        {
            // Accepts an edit only when its inserted text parses as an int or is empty. Deletions
            // arrive with empty text and pass, typing 7 passes, and typing a is rejected.
            public void verifyText(VerifyEvent e)
            {
                try
                {
                    Integer.parseInt(e.text);
                    e.doit = true;
                }
                catch(NumberFormatException e1)
                {
                    e.doit = "".equals(e.text);
                }
            }
        });

        mInstanceIndexText.addTraverseListener(new TraverseListener(){
            public void keyTraversed(TraverseEvent e)
            {
                // On Return, the one-based number typed by the user is stored as a zero-based
                // index: entering 3 sets index 2 on the active scenario. Then the scenario
                // selected in the table is executed, and nothing runs if no row is selected.
                // Values below 1 and empty text are ignored.
                if (e.detail == SWT.TRAVERSE_RETURN)
                {
                    try
                    {
                        int index = Integer.parseInt(mInstanceIndexText.getText());
                        Scenario scenario = getActiveScenario();

                        if (index > 0 && scenario != null)
                        {
                            scenario.setSerialInitialIndex(index -1);
                            executeDataBindingScenario();
                        }
                    }
                    catch(NumberFormatException nfe)
                    {
                    }
                }
            }

         });


        ToolItem buttonNext = new ToolItem (toolBar, SWT.FLAT);
        buttonNext.setImage(imageRight);
        buttonNext.addListener (SWT.Selection, new Listener () {
            public void handleEvent (Event event) {
                onClickNext();
            }
        });

        refreshDetails();
    }

    /**
     * Null while no provider is installed.
     */
    private Scenario getActiveScenario()
    {
        return mDataBindingScenarioProvider == null ? null : mDataBindingScenarioProvider.getActiveScenario();
    }

    /**
     * Delegates to the provider and then re-reads the index into the field. If the provider's
     * navigation does nothing, the field just shows the unchanged index.
     */
    protected void onClickNext()
    {
        if (mDataBindingScenarioProvider != null)
        {
            mDataBindingScenarioProvider.nextSerialLetterInstance();
            updateInstanceIndexText();
        }
    }

    protected void onClickPrevious()
    {
        if (mDataBindingScenarioProvider != null)
        {
            mDataBindingScenarioProvider.previousSerialLetterInstance();
            updateInstanceIndexText();
        }
    }

    protected void onClickFirst()
    {
        if (mDataBindingScenarioProvider != null)
        {
            mDataBindingScenarioProvider.firstSerialLetterInstance();
            updateInstanceIndexText();
        }
    }

    /**
     * Does nothing without a selected row. With one, the provider runs it, the table is refreshed
     * to show the changed state, and the index field is updated.
     */
    public void executeDataBindingScenario()
    {
        Scenario selectedScenario = getSelectedScenario();
        if (selectedScenario != null)
        {
            mDataBindingScenarioProvider.executeScenario(selectedScenario);

            mScenarioViewer.refresh();
            updateInstanceIndexText();
        }
    }

    /**
     * Writes only when a scenario is active and the field is visible, so a hidden field keeps its
     * old text. Stored index 0 is shown as 1.
     */
    private void updateInstanceIndexText()
    {
        Scenario scenario = getActiveScenario();
        if (scenario != null && mInstanceIndexText !=  null && mInstanceIndexText.isVisible())
        {
            mInstanceIndexText.setText(String.valueOf(scenario.getSerialInitialIndex() + 1));
        }
    }


    /**
     * Registers with the part service of the currently active workbench window and keeps both
     * references for dispose.
     */
    private void setupPartListener()
    {
        Workbench workbench = Workbench.getInstance();

        mPartService = workbench.getActiveWorkbenchWindow().getPartService();
        mPartListener = createPartListener();
        mPartService.addPartListener(mPartListener);
    }

    private IPartListener createPartListener()
    {
        return new IPartListener()
        {
            public void partActivated(IWorkbenchPart part)
            {
                // The refresh is deferred with asyncExec, so it runs on the UI thread after the
                // activation event has been handled.
                Display.getCurrent().asyncExec(
                    new Runnable()
                    {
                        public void run()
                        {
                            refreshView(part);
                        }
                    });
            }

            public void partBroughtToTop(IWorkbenchPart part)
            {
            }

            public void partClosed(IWorkbenchPart part)
            {
                // Clears the provider when no provider is set or when the closed part is the
                // editor it came from. Clearing with null empties the table and hides the details.
                if (mDataBindingScenarioProvider == null ||
                        mEditorPart != null && mEditorPart.equals(part))
                {
                    setViewerProvider(null);
                }
            }

            public void partDeactivated(IWorkbenchPart part)
            {
            }

            public void partOpened(IWorkbenchPart part)
            {
            }
        };

    }

    /**
     * Parts that are not editors, such as other views, are ignored, so the table keeps the last
     * editor's scenarios. An editor without the adapter yields null, which clears the view.
     * mEditorPart is then left unchanged because setViewerProvider returns false.
     */
    private void refreshView(IWorkbenchPart part)
    {
        if (part instanceof IEditorPart)
        {
            IEditorPart editorPart = (IEditorPart) part;

            IDataBindingScenarioProvider provider =
                  (IDataBindingScenarioProvider) editorPart.getAdapter(IDataBindingScenarioProvider.class);

            boolean refreshed = setViewerProvider(provider);
            if (refreshed)
                mEditorPart = editorPart;
        }
    }

    /**
     * Returns true only when a different, non-null provider was installed. The same provider just
     * refreshes the table, and null clears the input. If the table is already disposed, it returns
     * false before touching any state; otherwise refreshDetails always runs.
     */
    public boolean setViewerProvider(IDataBindingScenarioProvider provider)
    {
        if (mScenarioViewer.getTable().isDisposed())
        {
            return false;
        }


        boolean result = false;
        // Reference comparison, so re-activating the same editor only refreshes.
        if (provider != mDataBindingScenarioProvider)
        {
            if (mDataBindingScenarioProvider != null)
            {
                mDataBindingScenarioProvider.removeProviderListener(mDataBindingScenarioProviderListener);
            }

            mDataBindingScenarioProvider = provider;
            if (mDataBindingScenarioProvider != null)
            {
                mDataBindingScenarioProvider.addProviderListener(mDataBindingScenarioProviderListener);

                // The model reads mDataBindingScenarioProvider on every call instead of capturing
                // it.
                mScenarioModel = new ScenarioModelProvider();
                setInput(mScenarioModel);
                result = true;
            }
            else
            {
                setInput(null);
            }
        }
        else
        {
            mScenarioViewer.refresh();
        }

        refreshDetails();
        return result;
    }

    /**
     * Skipped when the viewer has no content provider. Otherwise the execute command is disabled
     * before the new input replaces the rows.
     */
    private void setInput(IScenariosModel scenariosModel)
    {
        if (mScenarioViewer.getContentProvider() == null)
            return;

        setCommandExecuteScenarioToggleState(false);
        mScenarioViewer.setInput(scenariosModel);
    }

    /**
     * Converts the name to a workspace path and looks it up under the workspace root. Returns null
     * for an empty name or when no member exists, and casts the member found to IFile.
     */
    public static IFile getSelectedFile(String fileName)
    {
        IFile file;
        if (StringUtilities.isEmpty(fileName))
            return null;

        fileName = PathUtil.toWorkspacePath(fileName);
        IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
        file = (IFile) root.findMember(fileName);
        return file;
    }

    /**
     * Reacts to the provider's change events by refreshing the table rows and the navigation
     * details.
     */
    private class EditorScenarioProviderListener implements IDataBindingScenarioProviderListener
    {
        public void scenariosChanged()
        {
            mScenarioViewer.refresh();

            refreshDetails();
        }
    }

    protected void refreshExecuteToggleState()
    {
        Scenario selectedScenario = getSelectedScenario();
        setCommandExecuteScenarioToggleState(selectedScenario != null);
    }

    /**
     * Casts whatever SWTUtils.getSelectionNode returns to Scenario, and null passes through
     * unchanged.
     */
    protected Scenario getSelectedScenario()
    {
        Object selectionNode = SWTUtils.getSelectionNode(mScenarioViewer);
        return (de.dorrevia.mtext.workbench.common.property.Scenario) selectionNode;
    }

    /**
     * Looks the command up by id on each call and passes the flag to its setEnabled.
     */
    protected void setCommandExecuteScenarioToggleState(boolean stateValue)
    {
        String mCommandId = COMMAND_EXECUTE_DATA_BINDING_SCENARIO;

        ICommandService service= (ICommandService) PlatformUI.getWorkbench().getService(ICommandService.class);
        Command command = service.getCommand(mCommandId);
        command.setEnabled(stateValue);
    }

    /**
     * Table input whose methods all read the view's current provider field, so once the provider
     * is cleared it answers with an empty list and null.
     */
    private class ScenarioModelProvider implements IScenariosModel
    {
        public List<Scenario> getAvailableScenarios()
        {
            if (mDataBindingScenarioProvider != null)
            {
                return mDataBindingScenarioProvider.getAvailableScenarios();
            }
            else
            {
                return Collections.EMPTY_LIST;
            }
        }

        public Scenario getActiveScenario()
        {
            if (mDataBindingScenarioProvider != null)
            {
                return mDataBindingScenarioProvider.getActiveScenario();
            }
            else
            {
                return null;
            }
        }

        public boolean isEmpty()
        {
            return getAvailableScenarios().isEmpty();
        }

        /**
         * Searches the provider's current list by name using ScenariosModel.findScenario.
         */
        public Scenario getScenario(String scenarioName)
        {
            List<Scenario> scenarios = getAvailableScenarios();
            Scenario scenario = ScenariosModel.findScenario(scenarioName, scenarios);
            return scenario;
        }
    }

    /**
     * Removes the part listener and detaches from the provider, so their events no longer reach
     * this view's disposed widgets.
     */
    public void dispose()
    {
        // Both fields are nulled after detaching, so calling dispose a second time does nothing.
        if (mPartService != null && mPartListener != null)
        {
            mPartService.removePartListener(mPartListener);
            mPartListener = null;
        }

        if (mDataBindingScenarioProvider != null)
        {
            mDataBindingScenarioProvider.removeProviderListener(mDataBindingScenarioProviderListener);
            mDataBindingScenarioProvider = null;
        }
    }

    public void refreshDetails()
    {
        // Details are shown only when a provider exists and it allows changing the serial
        // instance.
        boolean showDetails =
                mDataBindingScenarioProvider != null && mDataBindingScenarioProvider.canChangeSerialLetterInstance();


        mDetailComposite.setVisible(showDetails);
        ((GridData)mDetailComposite.getLayoutData()).exclude = !showDetails;

        // The index field is updated after its visibility is set, because updateInstanceIndexText
        // skips a field that is not visible.
        updateInstanceIndexText();

        // Lays out all descendants again so the changed exclude flag takes effect.
        mMainComposite.layout(true, true);
    }

}
