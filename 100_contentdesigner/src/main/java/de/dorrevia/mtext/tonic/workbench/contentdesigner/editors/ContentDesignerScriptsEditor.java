/*
 * Presents the scripts of the designer's template as one generated JavaScript document in a JSDT
 * compilation-unit editor. Each script block starts with a header line beginning "//__Script",
 * which holds a path and, after ';', the script ID. prepareJavasriptFile builds the text from the
 * contributions of ScriptContributorManager, fills a ContributionStore keyed by ID and sets the
 * result as editor input. Edits flow back through the document listener, which maps the caret to
 * the ID of the enclosing block and writes that block into its contribution. Widget listeners keep
 * the caret and selection off header lines and switch editability per block. A resource listener
 * mirrors template markers aimed at the scripts editor as annotations.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.editors;

import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.tonic.data.ScriptIdGenerator;
import de.dorrevia.mtext.tonic.data.script.ScriptIdPostfix;
import de.dorrevia.mtext.tonic.dom.Root;
import de.dorrevia.mtext.tonic.dom.operation.shared.OperationFailedException;
import de.dorrevia.mtext.tonic.dom.part.RootPart;
import de.dorrevia.mtext.tonic.dom.visitor.DOMVisitorException;
import de.dorrevia.mtext.tonic.utils.shared.Utils;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.ContentDesignerPlugin;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.Messages;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.debug.TonicBasicMarkerUpdater;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.debug.TonicScriptFileInfo;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.debug.TonicScriptMarkerUpdater;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.editors.script.JavascriptFileCreator;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.editors.script.ScriptContribution;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.editors.script.ScriptContributorManager;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.model.AbstractElementObject;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.ui.ContentDesignerController;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.ui.ContentDesignerModelLockingManager;
import de.dorrevia.mtext.tonic.workbench.core.property.Property;
import de.dorrevia.mtext.util.debug.Debug;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.swt.SystemColor;
import de.dorrevia.mtext.workbench.common.swt.SystemCursor;
import de.dorrevia.mtext.workbench.common.util.StringEditorInput;
import de.dorrevia.mtext.workbench.common.util.WorkspaceResourceUtils;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;

import org.eclipse.core.filesystem.EFS;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.IBreakpointManager;
import org.eclipse.debug.core.model.IBreakpoint;
import org.eclipse.debug.ui.actions.ToggleBreakpointAction;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.resource.ColorRegistry;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.DocumentEvent;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IDocumentListener;
import org.eclipse.jface.text.IInformationControlCreator;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.ITextViewerExtension6;
import org.eclipse.jface.text.IUndoManager;
import org.eclipse.jface.text.Position;
import org.eclipse.jface.text.contentassist.CompletionProposal;
import org.eclipse.jface.text.contentassist.ContentAssistant;
import org.eclipse.jface.text.contentassist.IContentAssistProcessor;
import org.eclipse.jface.text.contentassist.IContentAssistant;
import org.eclipse.jface.text.information.IInformationPresenter;
import org.eclipse.jface.text.information.IInformationProvider;
import org.eclipse.jface.text.information.InformationPresenter;
import org.eclipse.jface.text.source.Annotation;
import org.eclipse.jface.text.source.IAnnotationModel;
import org.eclipse.jface.text.source.IAnnotationModelListener;
import org.eclipse.jface.text.source.IOverviewRuler;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.jface.text.source.IVerticalRuler;
import org.eclipse.jface.text.source.IVerticalRulerInfo;
import org.eclipse.jface.text.source.SourceViewerConfiguration;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CaretEvent;
import org.eclipse.swt.custom.CaretListener;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.custom.StyledTextContent;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IPerspectiveDescriptor;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.editors.text.EditorsUI;
import org.eclipse.ui.ide.FileStoreEditorInput;
import org.eclipse.ui.internal.part.NullEditorInput;
import org.eclipse.ui.part.FileEditorInput;
import org.eclipse.ui.texteditor.AbstractMarkerAnnotationModel;
import org.eclipse.ui.texteditor.DeleteLineAction;
import org.eclipse.ui.texteditor.IMarkerUpdater;
import org.eclipse.ui.texteditor.ITextEditor;
import org.eclipse.ui.texteditor.MarkerAnnotation;
import org.eclipse.wst.jsdt.core.IJavaScriptUnit;
import org.eclipse.wst.jsdt.core.JavaScriptModelException;
import org.eclipse.wst.jsdt.internal.ui.JavaScriptPlugin;
import org.eclipse.wst.jsdt.internal.ui.javaeditor.CompilationUnitDocumentProvider;
import org.eclipse.wst.jsdt.internal.ui.javaeditor.CompilationUnitEditor;
import org.eclipse.wst.jsdt.internal.ui.javaeditor.JavaMarkerAnnotation;
import org.eclipse.wst.jsdt.internal.ui.text.ContentAssistPreference;
import org.eclipse.wst.jsdt.internal.ui.text.java.JavaCompletionProcessor;
import org.eclipse.wst.jsdt.internal.ui.text.java.JavaCompletionProposal;
import org.eclipse.wst.jsdt.internal.ui.text.java.hover.JavaInformationProvider;
import org.eclipse.wst.jsdt.internal.ui.text.java.hover.JavaTypeHover;
import org.eclipse.wst.jsdt.internal.ui.text.java.hover.JavadocHover;
import org.eclipse.wst.jsdt.internal.ui.text.javadoc.JavadocCompletionProcessor;
import org.eclipse.wst.jsdt.ui.text.IColorManager;
import org.eclipse.wst.jsdt.ui.text.JavaScriptSourceViewerConfiguration;
import org.eclipse.wst.jsdt.ui.text.JavaScriptTextTools;
import org.eclipse.wst.jsdt.ui.text.java.ContentAssistInvocationContext;

public class ContentDesignerScriptsEditor extends CompilationUnitEditor implements IContentDesignerEditor
{
   /**
    * Bundle name given to the replacement DeleteLineAction together with the "Editor.DeleteLine."
    * prefix; the action reads its message keys from this bundle.
    */
   private final static String BUNDLE_FOR_CONSTRUCTED_KEYS = "org.eclipse.ui.texteditor.ConstructedEditorMessages";  //$NON-NLS-1$

   private static ResourceBundle BUNDLE = ResourceBundle.getBundle(BUNDLE_FOR_CONSTRUCTED_KEYS);

   /**
    * Starting pixel widths and indexes of the three header table columns. The index decides which
    * ColumnWidth setter the resize adapter calls, and the width constants also seed ColumnWidth's
    * fields.
    */
   private static final int DEFAULT_WIDTH_COLUMN_PROPERTY = 250;
   private static final int COLUMN_PROPERTY = 0;

   private static final int DEFAULT_WIDTH_COLUMN_OBJECT = 250;
   private static final int COLUMN_OBJECT = 1;

   private static final int DEFAULT_WIDTH_COLUMN_SOURCE = 250;
   private static final int COLUMN_SOURCE = 2;

   final static String INDENT = " ";   //$NON-NLS-1$

   /**
    * Keys under which the static block registers RGB values in the JFace global color registry, so
    * other code can fetch these colors by name.
    */
   static final String COMMENT_COLOR = "COMMENT_COLOR";
   static final String LINK_COLOR = "LINK_COLOR";

   /**
    * Same ID the text editor base class uses for its ruler double-click action, so registering the
    * breakpoint toggle under it makes a double-click on the ruler toggle a breakpoint.
    */
   private static final String RULER_DOUBLE_CLICK_ACTION_ID = "RulerDoubleClick";

   /**
    * Runs once when the class is loaded, so both colors are in the registry before any instance of
    * the editor paints.
    */
   static
   {
      ColorRegistry colorRegistry = JFaceResources.getColorRegistry();
      colorRegistry.put(COMMENT_COLOR, new RGB(63, 127, 95));
      colorRegistry.put(LINK_COLOR, new RGB(19, 147, 213));
   }

   /**
    * Owning multi-page editor. It supplies the template file, the document name, the designer
    * page, the controller and the read-only state, and dispose sets it to null, so nothing may use
    * it after dispose.
    */
   ContentDesigner mParentEditor;

   /**
    * Content model of the text widget, assigned in createPartControl. While it is null,
    * canBeEdited allows every offset and doSetInput does not connect the annotation model.
    */
   private StyledTextContent mContent;

   /**
    * Keeps the last two caret offsets. The selection and caret listeners use them to tell whether
    * the caret moved forward or backward, and Delete Line and isEditable read the current offset
    * from here.
    */
   private CaretMemory mCaretMemory;

   /**
    * Builds the list of script contributions for a root part; each preparation of the generated
    * file asks it again.
    */
   private final ScriptContributorManager mScriptContributorManager = new ScriptContributorManager();

   /**
    * Maps script IDs to contributions and is rebuilt on every preparation. It is null until the
    * first preparation, which addRowToJavascriptFileIfNeeded handles by building it on demand.
    */
   private ContributionStore mContributionStore;

   /**
    * Line under the mouse pointer, or -1 after focus loss. The caret listener does not push the
    * caret off a header line when that line is the one under the mouse, so a click can leave the
    * caret on a header for mouseDown to read.
    */
   int mMouseRowIndex;

   /**
    * Last caret offset reported by the widget. It is written under mCaretLock, and mouseDown reads
    * it to find the line that was clicked.
    */
   private int mCaretOffset;

   private final Object mCaretLock = new Object();

   /** additional ruler indentation in pixels, indexed by the digit count of the line numbers **/
   int[] mIndentArray = null;

   /**
    * Current widths of the three header table columns, updated by the resize adapters and kept in
    * sync with the table.
    */
   ColumnWidth mColumnWidth;

   /**
    * Holds the header table as its first child and the editor's own controls as its second child.
    * The layout code and the preference listener rely on this child order.
    */
   private Composite mMainComposit;

   /**
    * Listens on the shared EditorsUI preference store to realign the header table when the line
    * number ruler changes. It must be removed in dispose because the store outlives the editor.
    */
   private IPropertyChangeListener mPreferenceStorePropertyChangeListener;

   /**
    * Created lazily on connect and dropped on disconnect, so each annotation model gets a listener
    * bound to its own document.
    */
   private TonicAnnotationModelListener mTonicAnnotationModelListener;

   /**
    * Breakpoint toggle registered as the ruler double-click action. dispose unregisters and
    * disposes it.
    */
   private ToggleBreakpointAction mRulerDoubleClickAction;

   /**
    * Created once and registered with the controller. disposeLockStateListener removes it again.
    */
   private ContentDesignerModelLockingManager.ILockStateListener mLockStateListener;

   /**
    * Set while generated text is written or a new input is set, so the document listener does not
    * push generated text back into contributions as if the user had typed it.
    */
   private boolean mIgnoreDocumentChange;

   /**
    * Built lazily by getDocumentListener, so every caller gets the same instance and can add or
    * remove it consistently.
    */
   private IDocumentListener mDocumentListener;

   /**
    * Set only by prepareInternalJavascriptFile. Afterwards prepareJavasriptFile(false) returns at
    * once until resetPreparedJavascriptFileStatus clears the flag. External files never set it, so
    * they are regenerated on each call.
    */
   private boolean mPreparedJavasriptFile = false;

   /**
    * Request for activateEditor to regenerate the file. Focus changes and resetUndoManager clear
    * it.
    */
   protected boolean mGenerateJSFile = false;

   /**
    * Single instance used both as the workspace listener and for forced resyncs that pass a null
    * event.
    */
   private ResourceChangeListener mTemplateResourceChangeListener;

   /**
    * Re-entrancy guard shared by ResourceChangeListener and MarkerAnnotationModelListener. The
    * resync adds and removes annotations itself, and without the guard those changes would start
    * another resync.
    */
   private boolean mTemplateResourceChangeListenerProcessing = false;

   private MarkerAnnotationModelListener mMarkerAnnotationModelListener;

   /**
    * Starts one marker-to-annotation resync on the first model change after
    * connectAnnotationModel, then turns itself off until the next connect. Later model changes
    * therefore cost nothing.
    */
   private class MarkerAnnotationModelListener implements IAnnotationModelListener
   {
      private boolean enabled = true;

      @Override
      public void modelChanged(IAnnotationModel model)
      {
         // Skipped while a resync is already running, because the resync's own annotation changes
         // raise this event.
         if (enabled && !mTemplateResourceChangeListenerProcessing)
         {
            mTemplateResourceChangeListener.resourceChanged(null);
            enabled = false;
         }
      }

   }

   /**
    * mParentEditor must be assigned first, because getJavascriptFile reads the template file from
    * it. Any existing file with the generated file's name is deleted before the listeners are
    * created, so the first preparation starts from a fresh file.
    */
   public ContentDesignerScriptsEditor(ContentDesigner contentDesigner)
   {
      mParentEditor = contentDesigner;
      mCaretMemory = new CaretMemory();
      mColumnWidth = new ColumnWidth();
      IFile javascriptFile = getJavascriptFile();
      deleteJavaScriptFile(javascriptFile);
      mTemplateResourceChangeListener = new ResourceChangeListener();
      mMarkerAnnotationModelListener = new MarkerAnnotationModelListener();
   }

   /**
    * Caret history is cleared so direction checks do not compare against offsets from before
    * activation. Preparation does nothing if the internal file is already prepared.
    */
   @Override
   public void activate()
   {
      mCaretMemory.clear();
      prepareJavasriptFile(false);
   }

   /**
    * Unlike activate, this regenerates only when mGenerateJSFile was set, and clears the flag so
    * that one request causes one regeneration.
    */
   public void activateEditor()
   {
      mCaretMemory.clear();
      if (isGenerateJSFile())
      {
         prepareJavasriptFile(false);
         setGenerateJSFile(false);
      }
   }

   @Override
   public void deactivate()
   {
   }

   @Override
   protected void doSetInput(IEditorInput input) throws CoreException
   {
      // Listeners are detached from the old input's annotation model before the base class
      // replaces the input, so no listener stays attached to a model this editor no longer shows.
      IEditorInput editorInput = getEditorInput();
      if (editorInput != null)
      {
         disconnectAnnotationModel(editorInput);
      }
      super.doSetInput(input);
      // Reconnection waits until mContent exists. Before the part control is built,
      // createPartControl does the first connect itself.
      if (input != null && mContent != null)
      {
         connectAnnotationModel(input);
      }
   }

   private IAnnotationModel getAnnotationModel()
   {
      IEditorInput editorInput = getEditorInput();
      return getAnnotationModel(editorInput);
   }

   private IAnnotationModel getAnnotationModel(IEditorInput input)
   {
      IAnnotationModel annotationModel = getDocumentProvider().getAnnotationModel(input);
      return annotationModel;
   }

   private IDocument getDocument(IEditorInput input)
   {
      return getDocumentProvider().getDocument(input);
   }

   /**
    * Attaches both annotation listeners, registers the workspace listener and starts an immediate
    * resync with a null event. Template markers therefore appear as annotations without waiting
    * for a resource change.
    */
   private void connectAnnotationModel(IEditorInput input)
   {
      IAnnotationModel annotationModel = getAnnotationModel(input);
      if (annotationModel != null)
      {
         if (mTonicAnnotationModelListener == null)
         {
            mTonicAnnotationModelListener = new TonicAnnotationModelListener(this);
         }
         mTonicAnnotationModelListener.setDocument(getDocument(input));
         annotationModel.addAnnotationModelListener(mTonicAnnotationModelListener);
         annotationModel.addAnnotationModelListener(mMarkerAnnotationModelListener);
         mMarkerAnnotationModelListener.enabled = true;
      }
      // Registration happens even when the input has no annotation model. The resync then returns
      // early because getAnnotationModel yields null.
      IWorkspace workspace = ResourcesPlugin.getWorkspace();
      workspace.addResourceChangeListener(mTemplateResourceChangeListener);
      mTemplateResourceChangeListener.resourceChanged(null);
   }

   /**
    * Reverses connectAnnotationModel. Dropping mTonicAnnotationModelListener makes the next
    * connect create a new one for the new document.
    */
   private void disconnectAnnotationModel(IEditorInput input)
   {
      IAnnotationModel annotationModel = getAnnotationModel(input);
      if (annotationModel != null)
      {
         if (mTonicAnnotationModelListener != null)
         {
            annotationModel.removeAnnotationModelListener(mTonicAnnotationModelListener);
            mTonicAnnotationModelListener = null;
         }
         annotationModel.removeAnnotationModelListener(mMarkerAnnotationModelListener);
      }
      IWorkspace workspace = ResourcesPlugin.getWorkspace();
      workspace.removeResourceChangeListener(mTemplateResourceChangeListener);
   }

   @Override
   public void createPartControl(Composite parent)
   {
      // Wraps the text editor in a one-column grid: row one is the header table and row two holds
      // whatever super.createPartControl adds. The table columns label the parts of the header
      // rows drawn in the text.
      mMainComposit = new ContentDesignerComposite(parent, 4, mParentEditor);
      GridData layoutData = new GridData(SWT.FILL, SWT.FILL, true, true);
      mMainComposit.setLayoutData(layoutData);
      mMainComposit.setBackground(SystemColor.WHITE);
      GridLayout layout = new GridLayout(1, false);
      layout.marginHeight = 0;
      layout.marginWidth = 0;
      mMainComposit.setLayout(layout);

      // SWT.NO_SCROLL keeps the header table from showing scroll bars; it serves only as a column
      // header and holds no rows.
      Table table = new Table(mMainComposit, SWT.NO_SCROLL);
      table.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false, 0, 0));
      table.setLinesVisible(true);
      // A click on the header gives focus back to the text editor and cancels any pending
      // regeneration request.
      table.addFocusListener(new FocusListener()
      {
         public void focusLost(FocusEvent e)
         {
            return;
         }

         @Override
         public void focusGained(FocusEvent e)
         {
            setFocus();
            setGenerateJSFile(false);
         }
      });

      table.setHeaderVisible(true);

      // Each column reports width changes to ColumnWidth through its own adapter, so header rows
      // in the text can be painted to the same widths.
      TableColumn propertyColumn = new TableColumn(table, 4);
      propertyColumn.setText(Messages.getString("ContentDesignerScriptEditor.Property"));
      propertyColumn.setWidth(DEFAULT_WIDTH_COLUMN_PROPERTY);      
      propertyColumn.addControlListener(createNewContolAdapter(COLUMN_PROPERTY));

      TableColumn objectColumn = new TableColumn(table, 4);
      objectColumn.setText(Messages.getString("ContentDesignerScriptEditor.Object"));
      objectColumn.setWidth(DEFAULT_WIDTH_COLUMN_OBJECT);
      objectColumn.addControlListener(createNewContolAdapter(COLUMN_OBJECT));

      TableColumn sourceColumn = new TableColumn(table, 4);
      sourceColumn.setText(Messages.getString("ContentDesignerScriptEditor.Source"));
      sourceColumn.setWidth(DEFAULT_WIDTH_COLUMN_SOURCE);
      sourceColumn.addControlListener(createNewContolAdapter(COLUMN_SOURCE));

      // The base editor creates its ruler and viewer inside mMainComposit, so they become children
      // after the table.
      super.createPartControl(mMainComposit);

      // The table is indented by the vertical ruler's width so its columns start where the text
      // starts; children[1] is the editor control added by super.createPartControl.
      Control[] children = mMainComposit.getChildren();
      ((GridData) children[0].getLayoutData()).horizontalIndent = getVerticalRuler().getWidth();
      children[1].setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

      // Must be set before addListeners and connectAnnotationModel, which both read mContent.
      mContent = getViewer().getTextWidget().getContent();
      addListeners();
      redefineDeleteLineAction();
      connectAnnotationModel(getEditorInput());
      // The breakpoint toggle needs the ruler info to find which line was double-clicked.
      IVerticalRulerInfo adapter = (IVerticalRulerInfo) getAdapter(IVerticalRulerInfo.class);
      mRulerDoubleClickAction = new ToggleBreakpointAction(this, null, adapter);
      setAction(RULER_DOUBLE_CLICK_ACTION_ID, mRulerDoubleClickAction);
   }

   /**
    * Replaces the standard Delete Line action with one that does nothing when the caret's line is
    * a script header, so header lines cannot be removed with the command.
    */
   private void redefineDeleteLineAction()
   {
      removeActionActivationCode("DeleteLine");
      DeleteLineAction action = new DeleteLineAction(BUNDLE, "Editor.DeleteLine.", this, DeleteLineAction.WHOLE, false)
      {
         @Override
         public void run()
         {
            // Uses the offset stored in CaretMemory rather than querying the widget; the caret
            // listener keeps that offset up to date.
            String lineText = mContent.getLine(mContent.getLineAtOffset(mCaretMemory.getCurrentPosition()));
            boolean scriptComment = isScriptComment(lineText);
            if (!scriptComment)
               super.run();
         }
      };
      action.setHelpContextId("org.eclipse.ui.DeleteLine_action_context");
      action.setActionDefinitionId("org.eclipse.ui.edit.text.delete.line");
      setAction("DeleteLine", action);
   }

   /**
    * Checks run in order: a read-only parent editor forbids all edits; a contribution that refuses
    * edits blocks its whole block; a header line is never editable; anything else is. Text above
    * the first header has no script ID, so only the header check applies there.
    */
   public boolean canBeEdited(int offsetPosition)
   {
      if (mParentEditor.isReadOnly())
         return false;

      if (mContent != null)
      {
         try
         {
            // The ID comes from the nearest header at or above the offset, so every line of a
            // block shares its contribution's edit rule.
            String scriptId = getScriptId(offsetPosition);
            ScriptContribution contribution = mContributionStore.getContribution(scriptId);
            if (contribution != null && !contribution.canBeEdited())
               return false;
         }
         catch (NoScriptIdFound e1)
         {
            /** no scriptId -> no check */
         }

         // The header prefix is tested again on the offset's own line, because the contribution
         // check passes for editable contributions even when the offset sits on the header.
         int lineNr = mContent.getLineAtOffset(offsetPosition);
         String lineText = mContent.getLine(lineNr);
         if (lineText != null && lineText.startsWith("//__Script"))
            return false;

         return true;
      }
      else
         return true;
   }

   /**
    * Changes the viewer's editable state as a side effect, so each caret or lock change leaves the
    * viewer matching the block under the caret.
    */
   private boolean enableViewer(int position)
   {
      boolean canBeEdited = canBeEdited(position);
      getViewer().setEditable(canBeEdited);
      return canBeEdited;
   }

   /**
    * Exceptions from writing the block back are logged and not rethrown, so a failing contribution
    * update does not interrupt the document event.
    */
   private void textWasModified(int position)
   {
      try
      {
         processContributionList(position);
      }
      catch (IOException | CoreException | OperationFailedException | DOMVisitorException ex)
      {
         logError("Error when we apply now jscontent.", ex);
      }
   }

   private void addListeners()
   {
      // Re-evaluates editability whenever the caret moves, so moving into a read-only block or
      // onto a header locks the viewer at once.
      getViewer().getTextWidget().addCaretListener(new CaretListener()
      {
         @Override
         public void caretMoved(CaretEvent event)
         {
            enableViewer(event.caretOffset);
         }
      });

      // Trims selections so they never include a header line, keeping selection-based edits inside
      // one block.
      getViewer().getTextWidget().addSelectionListener(new SelectionListener()
      {
         public void widgetSelected(SelectionEvent event)
         {
            // For a StyledText selection event, x and y are the start and end offsets of the
            // selection.
            int offsetStart = event.x;
            int offsetStop = event.y;

            if (offsetStop == offsetStart) // No selection
               return;
            else
            {
               int lineNrStart = mContent.getLineAtOffset(offsetStart);
               int lineNrStop = mContent.getLineAtOffset(offsetStop);
               // A selection within a single header line collapses to a caret at its start.
               if (lineNrStart == lineNrStop)
               {
                  if (isScriptCommentLine(lineNrStart))
                     selectRange(offsetStart, offsetStart); // no selection inside a script row
               }
               else
               {
                  int selectionStart = event.x;
                  int selectionStop = event.y;
                  boolean selectionRangeModification = false;

                  // A selection that starts on a header begins at the start of the next line
                  // instead; the flag records that the range must be re-applied.
                  if (isScriptCommentLine(lineNrStart))
                  {
                     lineNrStart++;
                     selectionStart = mContent.getOffsetAtLine(lineNrStart);
                     selectionRangeModification = true;
                  }

                  if (mCaretMemory.isNowHigherThenBefore())
                  {
                     for (int index = lineNrStart; index <= lineNrStop; index++)
                     {
                        if (isScriptCommentLine(index))// prevent selection of script rows
                        {
                           selectionRangeModification = false;
                           // End of the line above the header, computed as that line's start
                           // offset plus its length without the line delimiter.
                           selectionStop = mContent.getOffsetAtLine(index - 1) + mContent.getLine(index - 1).length();
                           selectRange(selectionStart, selectionStop);
                           break;
                        }
                     }
                  }
                  else
                  {
                     for (int index = lineNrStop; index >= lineNrStart; index--)
                     {
                        if (isScriptCommentLine(index))// prevent selection of script rows
                        {
                           selectionRangeModification = false;
                           // Clearing the flag here and calling selectRange directly means only
                           // the trimmed range is applied.
                           selectionStart = mContent.getOffsetAtLine(index + 1);
                           selectRange(selectionStart, selectionStop);
                           break;
                        }
                     }

                  }

                  // Only the header-at-start adjustment is left to apply when neither scan found a
                  // header.
                  if (selectionRangeModification)
                  {
                     selectRange(selectionStart, selectionStop);
                  }
               }
            }
         }

         public void widgetDefaultSelected(SelectionEvent e)
         {
         }
      });

      // Moves the caret off header lines in the direction of travel and records each offset for
      // the direction checks.
      getViewer().getTextWidget().addCaretListener(new CaretListener()
      {

         @Override
         public void caretMoved(CaretEvent event)
         {
            // The offset and caret history are updated together under mCaretLock, so readers never
            // see one without the other.
            synchronized (mCaretLock)
            {
               mCaretOffset = event.caretOffset;
               mCaretMemory.putCaretPosition(mCaretOffset);
               int rowIndex = mContent.getLineAtOffset(mCaretOffset);
               // No correction when the caret lands on the line under the mouse, so a click on a
               // header can keep the caret there for mouseDown.
               if (mMouseRowIndex != rowIndex)
               {
                  if (isScriptCommentLine(rowIndex)) // prevent move cursor on script rows
                  {
                     if (mCaretMemory.isNowHigherThenBefore())
                        getViewer().getTextWidget().setCaretOffset(mContent.getOffsetAtLine(rowIndex + 1));
                     else
                        getViewer().getTextWidget()
                           .setCaretOffset(rowIndex > 0 ? mContent.getOffsetAtLine(rowIndex - 1) : mCaretMemory.mBefore);
                  }
               }
            }
         }
      });

      // Tracks the line under the mouse and shows a hand cursor over header lines whose block can
      // be edited, since a click on such a header opens the graphical editor.
      getViewer().getTextWidget().addMouseMoveListener(new MouseMoveListener()
      {
         @Override
         public void mouseMove(MouseEvent event)
         {
            StyledText textWidget = getViewer().getTextWidget();
            mMouseRowIndex = textWidget.getLineIndex(event.y); // save mouseCursor rowIndex
            String line = mContent.getLine(mMouseRowIndex);

            boolean canBeEdited;
            // A header itself is never editable, so for a header the line after it decides whether
            // its block can be opened.
            if (isScriptCommentLine(mMouseRowIndex))
            {
               canBeEdited = canBeEdited(mContent.getOffsetAtLine(mMouseRowIndex + 1));
            }
            else
            {
               canBeEdited = canBeEdited(mContent.getOffsetAtLine(mMouseRowIndex));
            }

            // The hand cursor appears only on header lines; ordinary lines always get the arrow.
            Cursor cursor = isScriptComment(line) && canBeEdited ? SystemCursor.HAND : SystemCursor.ARROW;
            textWidget.setCursor(cursor);
            textWidget.redraw();            
         }
      });
      
      // Forces a repaint after key release and while Ctrl is held, so painting that depends on the
      // keyboard state stays current.
      getViewer().getTextWidget().addKeyListener(new KeyListener()
      {

         @Override
         public void keyReleased(KeyEvent e)
         {
            getViewer().getTextWidget().redraw();

         }
         
         @Override
         public void keyPressed(KeyEvent e)
         {
            // CTRL key
            if ((e.keyCode & SWT.CTRL) == SWT.CTRL)
               getViewer().getTextWidget().redraw();
         }   
         
      });
      
      // A press on an editable header opens the graphical editor for that header's contribution.
      getViewer().getTextWidget().addMouseListener(new MouseListener()
      {

         @Override
         public void mouseUp(MouseEvent e)
         {
            
         }

         @Override
         public void mouseDown(MouseEvent event)
         {
            // The line comes from mCaretOffset, which the caret listener has set for the click,
            // rather than from the mouse coordinates.
            int rowIndex = mContent.getLineAtOffset(mCaretOffset);
            if (isScriptCommentLine(rowIndex) && canBeEdited(mContent.getOffsetAtLine(rowIndex + 1)))
            {
               try
               {
                  // The header line's own offset resolves to that header's ID, because the upward
                  // search starts on the header.
                  String scriptId = getScriptId(mContent.getOffsetAtLine(rowIndex));
                  ScriptContribution scriptContribution = mContributionStore.getContribution(scriptId);
                  mParentEditor.activateGraphicalEditor(scriptContribution);
               }
               catch (NoScriptIdFound e)
               {
                  logError("No ID was found.", e);
               }
            }
            return;
         }

         @Override
         public void mouseDoubleClick(MouseEvent e)
         {
            // nothing to do
            
         }
         
      });

      // On focus loss the mouse line becomes -1 so the caret listener corrects header positions on
      // any line, and any regeneration request is dropped.
      getViewer().getTextWidget().addFocusListener(new FocusListener()
      {
         public void focusLost(FocusEvent e)
         {
            mMouseRowIndex = -1;
            mMouseRowIndex = -1;
            setGenerateJSFile(false);
         }

         @Override
         public void focusGained(FocusEvent e)
         {
            return;
         }
      });

      // Realigns the header table when the lineNumberRuler preference changes, because the ruler's
      // width shifts where the text columns begin.
      mPreferenceStorePropertyChangeListener = new IPropertyChangeListener()
      {
         @Override
         public void propertyChange(PropertyChangeEvent event)
         {
            // Without indentation data there is nothing to compute, so the event is ignored until
            // mIndentArray is provided.
            if (mIndentArray == null)
               return;
            if (event.getProperty().equalsIgnoreCase("lineNumberRuler"))
            {
               // The width is the 12-pixel base plus either the indentation for the current digit
               // count or 8 pixels when the ruler is hidden. Example: 150 lines gives 3 digits, so
               // width is 12 + mIndentArray[3]; 5 lines counts as 2 digits; a hidden ruler gives
               // 20.
               final int DEFAULT_WIDTH_FOR_2_DIGITS = 12, DEFAULT_PIXEL_FOR_NO_NUMBER_RULER = 8;

               int width = DEFAULT_WIDTH_FOR_2_DIGITS; // base indentation

               // indentation for 2+ digits
               if (isLineNumberRulerVisible())
               {
                  // At least 2 digits are assumed, so mIndentArray needs an entry for every index
                  // from 2 up to the digit count of the largest line count.
                  int digitCount = String.valueOf(mContent.getLineCount()).length();
                  digitCount = (digitCount < 2) ? 2 : digitCount; // at least 2 digits
                  width += mIndentArray[digitCount];
               }
               else
                  width += DEFAULT_PIXEL_FOR_NO_NUMBER_RULER; // line number ruler hidden

               // Child 0 is the header table; layout(true) applies the new indent right away.
               Control[] ch = mMainComposit.getChildren();
               ((GridData) ch[0].getLayoutData()).horizontalIndent = width;
               mMainComposit.redraw();
               mMainComposit.layout(true);
            }
         }
      };
      IPreferenceStore store = EditorsUI.getPreferenceStore();
      store.addPropertyChangeListener(mPreferenceStorePropertyChangeListener);

      // Repaints on horizontal scrolling so custom-drawn header rows move with the text.
      getViewer().getTextWidget().getHorizontalBar().addSelectionListener(new SelectionListener()
      {
         @Override
         public void widgetSelected(SelectionEvent e)
         {
            getViewer().getTextWidget().redraw();
         }

         @Override
         public void widgetDefaultSelected(SelectionEvent e)
         {
         }
      });

      // lockState Listener
      ContentDesignerController contentDesignerController = mParentEditor.getDesignerPage().getController();
      // A change in the model lock state re-evaluates editability at the current caret, so locking
      // or unlocking takes effect without moving the caret.
      contentDesignerController.addLockStateListener(createLockStateListener(), -1);
   }

   /**
    * Returns the same instance on every call, so disposeLockStateListener can remove exactly the
    * listener that was added.
    */
   private ContentDesignerModelLockingManager.ILockStateListener createLockStateListener()
   {
      if (mLockStateListener == null)
      {
         mLockStateListener = new ContentDesignerModelLockingManager.ILockStateListener()
         {

            @Override
            public void lockStateChanged(ContentDesignerModelLockingManager.ModelsLockedState lockedState)
            {
               int caretOffset = getViewer().getTextWidget().getCaretOffset();
               enableViewer(caretOffset);
            }
         };
      }

      return mLockStateListener;
   }

   /**
    * Supplies the custom viewer that the rest of this editor works with; the editor itself is
    * passed to it.
    */
   protected ISourceViewer createJavaSourceViewer(Composite parent, IVerticalRuler verticalRuler, IOverviewRuler overviewRuler,
      boolean isOverviewRulerVisible, int styles, IPreferenceStore store)
   {
      return new ContentDesignerScriptEditorViewer(parent, verticalRuler, getOverviewRuler(), isOverviewRulerVisible(), styles, store,
         this);
   }

   /**
    * Throws if rowIndex is outside the content's line range, because the line text is fetched
    * first.
    */
   boolean isScriptCommentLine(int rowIndex)
   {
      return isScriptComment(mContent.getLine(rowIndex));
   }

   /**
    * When the parent editor holds a pending element path, the requested offsets refer to lines
    * inside that script's block and are moved to absolute lines below its header before the base
    * class selects.
    */
   @Override
   protected void selectAndReveal(int selectionStart, int selectionLength, int revealStart, int revealLength)
   {
      if (mParentEditor.getRequestedElementPath() != null)
      {
         // Returns the header's line index, or -1 when no header matches the path.
         int scriptLineOffset = getScriptLineOffset(mParentEditor.getRequestedElementPath());

         // adapt selectionStart
         int lineAtOffset = mContent.getLineAtOffset(selectionStart);
         selectionStart = mContent.getOffsetAtLine(scriptLineOffset + lineAtOffset + 1);

         // adapt revealStart
         lineAtOffset = mContent.getLineAtOffset(revealStart);
         revealStart = mContent.getOffsetAtLine(scriptLineOffset + lineAtOffset + 1);

         // Clearing the request limits the translation to one reveal; later calls use offsets
         // unchanged.
         mParentEditor.setRequestedElementPath(null); // reset reveal request
      }

      super.selectAndReveal(selectionStart, selectionLength, revealStart, revealLength);
   }

   /**
    * The one test for a header line; it is a plain prefix check, so leading spaces make a line an
    * ordinary line.
    */
   private boolean isScriptComment(String line)
   {
      return line.startsWith("//__Script");
   }

   /**
    * A zero or negative length collapses to a caret at selectionStart, so reversed bounds never
    * reach the viewer.
    */
   private void selectRange(int selectionStart, int selectionStop)
   {
      if (selectionStop - selectionStart > 0)
         getViewer().setSelectedRange(selectionStart, selectionStop - selectionStart);
      else
         getViewer().setSelectedRange(selectionStart, 0);
   }

   /**
    * Two-slot history of caret offsets; each put shifts the current value into the previous slot.
    */
   static class CaretMemory
   {
      private int mNow;
      private int mBefore;

      void putCaretPosition(int position)
      {
         mBefore = mNow;
         mNow = position;
      }

      /**
       * Equal offsets count as not forward, so direction-based corrections then take the backward
       * branch.
       */
      public boolean isNowHigherThenBefore()
      {
         if (mBefore < mNow)
            return true;
         else
            return false;
      }

      int getCurrentPosition()
      {
         return mNow;
      }

      /**
       * Resets both slots to offset 0, so the first move after activation counts as forward unless
       * it stays at 0.
       */
      public void clear()
      {
         mNow = 0;
         mBefore = 0;
      }

   }

   /**
    * Clearing this makes the next prepareJavasriptFile(false) regenerate the internal file.
    */
   public void resetPreparedJavascriptFileStatus()
   {
      mPreparedJavasriptFile = false;
   }

   /**
    * force regenerates even when the file is already prepared. The external path is chosen when
    * the current input is a FileStoreEditorInput, which getJavascriptInput hands out when the
    * workspace folder has no location.
    */
   public void prepareJavasriptFile(boolean force)
   {
      if (mPreparedJavasriptFile && !force)
      {
         return;
      }
      /*
       * external inputs are backed by a copy in the plugin state location
       * instead of a workspace file.
       */
      if(isExternalJavascriptFile())
      {
         prepareExternalJavascriptFile();
      }
      else 
      {
         prepareInternalJavascriptFile();
      }
   }

   /**
    * Regenerates the text and writes it into the copy in the plugin state location, then reopens
    * that copy. The prepared flag is not set, so each call regenerates.
    */
   private void prepareExternalJavascriptFile()
   {
      /*
       * write the generated content into the existing state location copy
       * and open it.
       */
      try
      {
         mIgnoreDocumentChange = true;
         
         // The store is rebuilt from the same contribution list that produces the text, so IDs in
         // the headers match the store's keys.
         RootPart rootPart = getRoot().getRootPart();

         Iterable<ScriptContribution> contributions = mScriptContributorManager.getContributions(rootPart);
         JavascriptFileCreator jfc = new JavascriptFileCreator(contributions, getTemplateName());

         generateContributionStore(contributions);

         String javascriptFileContent = jfc.create();

         byte[] bytes = javascriptFileContent.getBytes(StandardCharsets.UTF_8);
         ByteArrayInputStream newContent = new ByteArrayInputStream(bytes);

         IFile currentFile = getJavascriptFile();
         IPath pluginStatePath = ContentDesignerPlugin.getDefault().getStateLocation();
         // The copy is found by the generated file's name inside the plugin state location, the
         // same place getJavascriptInput creates it.
         File file = pluginStatePath.append(currentFile.getName()).toFile();

         // The content is written only when the copy already exists; otherwise the new input
         // points to a missing file.
         if (file.exists())
         {
            try (FileOutputStream outputStream = new FileOutputStream(file);)
            {
               outputStream.write(readAllBytes(newContent));
            }
            catch (IOException ex)
            {
               logError("error creating external javascript file", ex); //$NON-NLS-1$
            }
         }
         try
         {
            // Setting the input reloads the editor from the copy; the catch only prints the stack
            // trace.
            setInput(new FileStoreEditorInput(EFS.getStore(file.toURI())));
         }
         catch (CoreException e)
         {
            e.printStackTrace();
         }
      }
      finally
      {
         mIgnoreDocumentChange = false;
      }
   }

   /**
    * Copies the stream in 1024-byte chunks until read returns -1 and always closes the input
    * stream, even when reading fails.
    */
   private static byte[] readAllBytes(InputStream inputStream) throws IOException
   {
      byte[] buf = new byte[1024];
      int readLen;

      try (ByteArrayOutputStream outputStream = new ByteArrayOutputStream();)
      {
         while ((readLen = inputStream.read(buf, 0, buf.length)) != -1)
            outputStream.write(buf, 0, readLen);

         return outputStream.toByteArray();
      }
      finally
      {
         inputStream.close();
      }
   }

   /**
    * Regenerates the text, replaces the workspace file when its content differs, and marks the
    * file prepared. Nothing is done while the designer page has no root.
    */
   private void prepareInternalJavascriptFile()
   {
      try
      {
         mIgnoreDocumentChange = true;
      
         if (getRoot() != null)
         {
            RootPart rootPart = getRoot().getRootPart();
   
            Iterable<ScriptContribution> contributions = mScriptContributorManager.getContributions(rootPart);
            JavascriptFileCreator jfc = new JavascriptFileCreator(contributions, getTemplateName());
   
            generateContributionStore(contributions);
   
            String javascriptFileContent = jfc.create();
            
            byte[] bytes = javascriptFileContent.getBytes(StandardCharsets.UTF_8);
            ByteArrayInputStream newContent = new ByteArrayInputStream(bytes);
            
            // The old file is deleted before the existence check, so the check normally finds no
            // file and the empty-create branch runs.
            IFile javascriptFile = getJavascriptFile();
            deleteJavaScriptFile(javascriptFile);
   
            boolean save = true;
            try
            {
               // When a file is still there, new and old contents are compared and writing is
               // skipped if they match. A failed comparison leaves save set to true, so the
               // content is written.
               if (javascriptFile.exists())
               {
                  InputStream oldContent = javascriptFile.getContents();
                  save = !Utils.isEqual(newContent, oldContent);
               }
               else
               {
                  // An empty file is created first so setInput has a workspace file to open; the
                  // real text follows after the input is set.
                  save(javascriptFile, new ByteArrayInputStream(new byte[0]));
                  save = true;
               }
            }
            catch (CoreException e)
            {
            }
            catch (IOException e)
            {
            }
   
            // The input is set before the content is written, so the document provider picks up
            // the new text through the workspace while mIgnoreDocumentChange is still set.
            setInput(new FileEditorInput(javascriptFile));
   
            if (save)
            {
               // Rewinds the byte stream to its start after the comparison consumed it; without
               // this, an empty write would follow.
               newContent.reset();
               save(javascriptFile, newContent);
            }
            // Undo history is reset after loading, so undo cannot bring back the previous or empty
            // text.
            mPreparedJavasriptFile = true;
            resetUndoManager();
         }
      }
      finally
      {
         mIgnoreDocumentChange = false;
      }
   }

   /**
    * A null argument means the caller has no contribution list yet, so one is fetched from the
    * root. The store keeps the first contribution of every ID.
    */
   private void generateContributionStore(Iterable<ScriptContribution> contributions)
   {
      Iterable<ScriptContribution> c = contributions;
      if (c == null)
      {
         RootPart rootPart = getRoot().getRootPart();
         c = mScriptContributorManager.getContributions(rootPart);
      }
      mContributionStore = new ContributionStore(c);
   }

   /**
    * Overwrites the file when it exists and is accessible, otherwise creates it with the same
    * update flags; failures are logged.
    */
   private void save(IFile javascriptFile, InputStream content)
   {
      try
      {
         int updateFlags = 14337;
         if (javascriptFile.exists() && javascriptFile.isAccessible())
         {
            javascriptFile.setContents(content, updateFlags, null /*monitor*/);
         }
         else
         {
            WorkspaceResourceUtils.createFile(javascriptFile, content, updateFlags, null /*monitor*/);
         }
      }
      catch (CoreException ex)
      {
         logError("Error creating temporary javascript file.", ex);
      }
   }

   /**
    * The generated file's workspace path is derived from the parent's current template file by
    * TonicScriptFileInfo.
    */
   private IFile getJavascriptFile()
   {
      IFile currentFile = mParentEditor.getCurrentFile();
      IPath scriptResourceName = TonicScriptFileInfo.getScriptResourceNameFromTemplate(currentFile);
      IFile file = WorkspaceResourceUtils.getFile(scriptResourceName);
      return file;
   }

   /**
    * Yields an input for the generated file and creates the file or its folder when missing. A
    * null file gives an empty read-only string input, and failures give a NullEditorInput.
    */
   public IEditorInput getJavascriptInput()
   {
      IFile javascriptFile = getJavascriptFile();
      if (javascriptFile == null)
         return new StringEditorInput("None", "", true); //$NON-NLS-1$//$NON-NLS-2$
      if (javascriptFile.exists())
         return new FileEditorInput(javascriptFile);
      else
      {
         try
         {
            IContainer parent = javascriptFile.getParent();
            // A missing folder without a file system location cannot be created on disk, so an
            // empty file in the plugin state location is used instead and deleted when the JVM
            // exits.
            if (!parent.exists())
            {
               IPath location = parent.getLocation();
               if (location == null)
               {
                  IPath pl = ContentDesignerPlugin.getDefault().getStateLocation();
                  File f = pl.append(javascriptFile.getName()).toFile();
                  f.createNewFile();
                  f.deleteOnExit();

                  return new FileStoreEditorInput(EFS.getStore(f.toURI()));
               }

               // The folder is created on disk and then refreshed one level deep, so the workspace
               // knows it before javascriptFile.create runs.
               Files.createDirectories(Paths.get(location.toString()));
               parent.refreshLocal(IResource.DEPTH_ONE, null);
            }
            javascriptFile.create(new ByteArrayInputStream(new byte[0]), true, null);
            return new FileEditorInput(javascriptFile);
         }
         catch (CoreException | IOException ex)
         {
            logError("Error creating temporary javascript file.", ex);
         }
         return new NullEditorInput();
      }
   }

   /**
    * Uses the last caret offset recorded in CaretMemory and also updates the viewer's editable
    * state as a side effect.
    */
   @Override
   public boolean isEditable()
   {
      return enableViewer(mCaretMemory.getCurrentPosition()) ? super.isEditable() : false;
   }

   /**
    * Writes the block under the caret back into its contribution. The whole document is split into
    * ID-to-text blocks, and processContribution runs only when the block's text differs from the
    * stored script.
    */
   protected void processContributionList(int caretOffset) throws IOException, CoreException, OperationFailedException, DOMVisitorException
   {
      ScriptContribution contribution = null;
      String jsNewContent = ""; //$NON-NLS-1$
      try
      {
         // Offset 0 is the start of the document, so no block edit is written back for it.
         if (caretOffset == 0)
            return;

         // The document is reparsed on every change, so the written text matches the whole current
         // block and not just the edited line.
         Map<String, String> javasriptContent = getJavascriptFileContent();
         String scriptId = getScriptId(caretOffset);
         contribution = getContributionStore().getContribution(scriptId);
         if (contribution != null)
         {
            jsNewContent = javasriptContent.get(contribution.getID());
            String currScript = contribution.getScript();
            if (jsNewContent != null)
            {
               // A contribution with no script yet always takes the new block text; otherwise only
               // a changed text is applied, so unchanged blocks never reach the controller.
               if (currScript == null || !currScript.equals(jsNewContent))
               {
                  contribution.processContribution(getController(), jsNewContent);
                  contribution.setScriptValue(jsNewContent);
               }
            }
         }
      }
      catch (NoScriptIdFound ex)
      {
         logError("can not find scriptID.", ex);
      }
   }

   Root getRoot()
   {
      return mParentEditor.getDesignerPage().getRoot();
   }

   AbstractElementObject getRootObject()
   {
      return mParentEditor.getDesignerPage().getRootObject();
   }

   /**
    * Resolves an offset to the ID of the nearest header at or above its line; throws
    * NoScriptIdFound above the first header.
    */
   String getScriptId(int caretOffset) throws NoScriptIdFound
   {
      int lineStart = mContent.getLineAtOffset(caretOffset);
      ScriptRelativePositionInfo scriptId = getScriptIdFromLine(lineStart);
      return scriptId.getId();
   }

   public class NoScriptIdFound extends Exception
   {
   }

   /**
    * Scans upward from the given line to the closest header and returns the line's position
    * relative to that header, the text after ';' and the path before it.
    */
   public ScriptRelativePositionInfo getScriptIdFromLine(int absoluteLineNumber) throws NoScriptIdFound
   {
      for (int i = absoluteLineNumber; i >= 0; i--)
      {
         String line = mContent.getLine(i);
         if (isScriptComment(line))
         {
            // The path lies between the prefix plus one separator character and the first ';'.
            // Example: "//__Script a/b; id1" gives path "a/b" and ID "id1".
            String substring = line.substring("//__Script".length() + 1, line.indexOf(";")).trim(); //$NON-NLS-1$

            DocumentName fromPath = DocumentName.fromPath(substring);
            return new ScriptRelativePositionInfo(absoluteLineNumber - i - 1, line.substring(line.indexOf(";") + 1).trim(), fromPath); //$NON-NLS-1$
         }
      }
      throw new NoScriptIdFound();
   }

   private ContentDesignerController getController()
   {
      return mParentEditor.getDesignerPage().getController();
   }

   /**
    * Splits the document at header lines into a map from script ID to block text. Text above the
    * first header is dropped; with no header at all, everything is stored under the null key.
    */
   private Map<String, String> getJavascriptFileContent() throws IOException, CoreException
   {
      HashMap<String, String> result = new HashMap<String, String>();
      String documentContent = getViewer().getDocument().get();

      // readLine removes the line delimiters, and every line is appended with "\n", so each block
      // ends in a newline, as trim requires.
      BufferedReader in = new BufferedReader(new StringReader(documentContent));
      String line = null;
      String key = null;
      StringBuilder content = new StringBuilder();
      while ((line = in.readLine()) != null)
      {
         // Each new header closes the previous block under its ID; a repeated ID keeps the later
         // block.
         if (isScriptComment(line))
         {
            if (key != null)
               result.put(key, trim(content.toString()));
            key = line.substring(line.indexOf(';') + 1).trim();
            content = new StringBuilder();
         }
         else
            content.append(line + "\n"); //$NON-NLS-1$
      }
      // The last block has no following header, so it is stored after the loop.
      result.put(key, trim(content.toString()));

      return result;
   }

   /**
    * Cuts the last character and any further trailing newlines down to index 1, which strips
    * trailing line breaks from input that ends in "\n". Example: "a\nb\n\n" gives "a\nb" and ""
    * gives "". Index 0 is never tested, so "\n\n" gives "\n".
    */
   private static String trim(String in)
   {
      int endIndex = in.length() - 1;
      for (int index = endIndex; index > 0 && in.charAt(index) == '\n'; index--)
      {
         endIndex = index;
      }
      return (endIndex < 0) ? "": in.substring(0, endIndex); //$NON-NLS-1$
   }

   /**
    * Finds the contribution for an element's property and puts the range indication on lineNumber
    * within its block. An owner URI turns the property ID into a generated script ID first.
    */
   public void setFocus(String elementId, Property property, int lineNumber, String uriOwner)
   {
      elementId = normalizeElementId(elementId);
      String propertyIdent = getPropertyIdent(elementId, property);
      if (uriOwner != null)
      {
         propertyIdent = ScriptIdGenerator.genScriptId(propertyIdent, null, null, null, uriOwner);
      }

      ScriptContribution contribution = mContributionStore.getContribution(propertyIdent);
      if (contribution != null)
      {
         String rowIdent = JavascriptFileCreator.constructRowIdent(contribution, getTemplateName());
         doFocus(rowIdent, lineNumber, 0);
      }
   }

   /**
    * Normalises the header text before searching: a ".js" suffix is dropped and a trailing "/" or
    * "@" gets the script postfix, so short forms match full header lines.
    */
   private void doFocus(String rowIdent, int lineNumber, int offset)
   {
      rowIdent = rowIdent.trim();
      if (rowIdent.endsWith(".js")) //$NON-NLS-1$
         rowIdent = rowIdent.substring(0, rowIdent.length() - 3);
      if (rowIdent.endsWith("/") || rowIdent.endsWith("@")) //$NON-NLS-1$//$NON-NLS-2$
         rowIdent += ScriptIdPostfix.SCRIPT.getPostfix();

      int index = findRowIdentLine(rowIdent);

      if (index >= 0)
      {
         ISourceViewer viewer = getViewer();
         try
         {
            int lineOffset = mContent.getOffsetAtLine(index + lineNumber + 1) + offset;
            viewer.setRangeIndication(lineOffset, 0, true);
         }
         catch (IllegalArgumentException ex)
         {
         }
      }

      // The editor gets focus even when no header matched.
      setFocus();
   }

   /**
    * Matches the trimmed line text case-insensitively against the header text and returns the
    * first hit, or -1.
    */
   private int findRowIdentLine(String rowIdent)
   {
      for (int index = 0; index < mContent.getLineCount(); index++)
      {
         String trim = mContent.getLine(index).trim();
         if (trim.equalsIgnoreCase(rowIdent))
         {
            return index;
         }
      }
      return -1;
   }

   /**
    * Like findRowIdentLine, but the header text is first derived from a script path attribute.
    */
   public int getScriptLineOffset(String scriptPathAttribute)
   {
      String rowIdent = TonicScriptFileInfo.getRowIndentFromScriptPathAttribute(scriptPathAttribute);
      int size = mContent.getLineCount();
      for (int index = 0; index < size; index++)
      {
         String line = mContent.getLine(index);
         if (line.trim().equalsIgnoreCase(rowIdent))
         {
            return index;
         }
      }
      return -1;
   }

   private DocumentName getTemplateName()
   {
      return mParentEditor.getCurrentDocumentName();
   }

   /**
    * Maps script IDs to contributions. Lookups turn backslashes into slashes before querying the
    * map.
    */
   static class ContributionStore
   {
      private final Map<String, ScriptContribution> mContributionMap = new HashMap<String, ScriptContribution>();

      public ContributionStore(Iterable<ScriptContribution> contributionList)
      {
         for (ScriptContribution scriptContribution : contributionList)
         {
            String id = scriptContribution.getID();
            // The first contribution with a given ID wins; later duplicates are ignored.
            if (!mContributionMap.containsKey(id))
            {
               mContributionMap.put(id, scriptContribution);
            }
         }
      }

      public ScriptContribution getContribution(String scriptId)
      {
         String newScriptId = normalizeElementId(scriptId);
         return mContributionMap.get(newScriptId);
      }
   }

   /**
    * Shows a marker in the scripts editor. When the marker names a script through
    * targetEditorPropertyID or the JSDT debug script path attribute, it focuses that block;
    * otherwise it highlights the marker's raw character range.
    */
   public void gotoMarker(IMarker marker)
   {
      prepareJavasriptFile(false);
      String targetEditorPropertyId = marker.getAttribute("targetEditorPropertyID", null);
      String propertyID = TonicScriptFileInfo.getRowIndentFromScriptPathAttribute(targetEditorPropertyId);
      int charStart = marker.getAttribute(IMarker.CHAR_START, 0);
      int charEnd = marker.getAttribute(IMarker.CHAR_END, 0);
      // LINE_NUMBER counts from 1, and doFocus expects lines relative to the header counting from
      // 0, so 1 is subtracted.
      int lineNumber = marker.getAttribute(IMarker.LINE_NUMBER, 1) - 1;
      if (propertyID == null)
      {
         propertyID = TonicScriptFileInfo
            .getRowIndentFromScriptPathAttribute(marker.getAttribute("org.eclipse.wst.jsdt.debug.core.script_path", null));
      }
      // A CHAR_START of -1 means no character position, so the line start is used.
      if (propertyID != null)
      {
         doFocus(propertyID, lineNumber, charStart == -1 ? 0 : charStart);
         return;
      }
      int length = charEnd - charStart;
      getViewer().setRangeIndication(charStart, length, true);
   }

   void logError(String message, Exception ex)
   {
      CommonPlugin.logError(getClass(), message, ex);
   }

   /**
    * Always reports not dirty, so the multi-page editor does not treat this page as unsaved;
    * onSave writes the script content instead.
    */
   @Override
   public boolean isDirty()
   {
      return false;
   }

   /**
    * Appends a header row for a property whose contribution has no or only blank script and whose
    * header is not yet in the text, so the user gets a block to type into.
    */
   public void addRowToJavascriptFileIfNeeded(String elementId, Property property)
   {
      if (mContributionStore == null)
      {
         generateContributionStore(null);
      }

      elementId = normalizeElementId(elementId);
      String propertyIdent = getPropertyIdent(elementId, property);
      ScriptContribution contribution = mContributionStore.getContribution(propertyIdent);
      // Contributions that already hold script text are skipped, since their header is part of the
      // generated content.
      if (contribution != null && (contribution.getScript() == null
         || (contribution.getScript() != null && contribution.getScript().trim().length() == 0)))
      {
         String rowIdent = JavascriptFileCreator.constructRowIdent(contribution, getTemplateName());
         int line = findRowIdentLine(rowIdent);
         if (line == -1)
         {
            int lineCount = mContent.getLineCount() - 1;
            // The end of the last line equals the full text length. Example: content "x" becomes
            // "x\n" + header + " \n".
            int length = mContent.getOffsetAtLine(lineCount) + mContent.getLine(lineCount).length();
            StringBuilder sb = new StringBuilder(mContent.getTextRange(0, length));
            sb.append("\n" + rowIdent); //$NON-NLS-1$
            sb.append(" \n"); //$NON-NLS-1$
            mContent.setText(sb.toString());
         }
      }
   }

   /**
    * Maps a property name to the property ID used in the store, accepting several spellings for
    * the same script kind. Unknown names yield a fixed placeholder string instead of null, so the
    * lookup that follows still gets a key.
    */
   private static String getPropertyIdent(String elementId, Property property)
   {
      switch (property.getName())
      {
      case "Script":
      case "SCRIPT_PROPERTY":
      case "script":
         return ScriptContribution.IScriptContributionId.createPropertyId(elementId, ScriptIdPostfix.SCRIPT.toString());
      case "VisibleIf":
      case "visibleIf":
      case "VISIBLE_IF_PROPERTY":
         return ScriptContribution.IScriptContributionId.createPropertyId(elementId, ScriptIdPostfix.VISIBLE_IF.toString());
      case "HYPERLINK_PROPERTY":
         return ScriptContribution.IScriptContributionId.createPropertyId(elementId, ScriptIdPostfix.HYPERLINK.toString());
      case "OUTPUT_FORMAT_SCRIPT_PROPERTY":
         return ScriptContribution.IScriptContributionId.createPropertyId(elementId, ScriptIdPostfix.OUTPUT_FORMAT.toString());
      case "INPUT_FORMAT_SCRIPT_PROPERTY":
         return ScriptContribution.IScriptContributionId.createPropertyId(elementId, ScriptIdPostfix.INPUT_FORMAT.toString());
      case "ALTERNATE_TEXT_PROPERTY":
         return ScriptContribution.IScriptContributionId.createPropertyId(elementId, ScriptIdPostfix.ALT_TEXT.toString());
      case "FOR_EACH_PROPERTY":
         return ScriptContribution.IScriptContributionId.createPropertyId(elementId, ScriptIdPostfix.FOR_EACH.toString());
      case "SWITCH_PROPERTY":
         return ScriptContribution.IScriptContributionId.createPropertyId(elementId, ScriptIdPostfix.SWITCH.toString());
      case "CASE_PROPERTY":
         return ScriptContribution.IScriptContributionId.createPropertyId(elementId, ScriptIdPostfix.CASE.toString());
      case "ROWSPAN_PROPERTY":
         return ScriptContribution.IScriptContributionId.createPropertyId(elementId, ScriptIdPostfix.ROW_SPAN.toString());
      case "COLSPAN_PROPERTY":
         return ScriptContribution.IScriptContributionId.createPropertyId(elementId, ScriptIdPostfix.COL_SPAN.toString());
      case "VALIDATION_PROPERTY":
         return ScriptContribution.IScriptContributionId.createPropertyId(elementId, ScriptIdPostfix.VALIDATION.toString());
      case "MODIFICATION_RIGHTS_ALLOWED":
      case "MODIFICATION_RIGHTS_DENIED":
         return ScriptContribution.IScriptContributionId.createPropertyId(elementId, ScriptIdPostfix.APPLY_IF.toString());

      default:
         return "PROPERTY_IDENT_NOT_FOUND";
      }
   }

   /**
    * Each column gets its own adapter, and the captured index routes its new width to the matching
    * ColumnWidth field.
    */
   private ControlAdapter createNewContolAdapter(int columnIdx)
   {
      return new ControlAdapter()
      {
         public void controlResized(ControlEvent e)
         {
            switch (columnIdx)
            {
            case COLUMN_PROPERTY:
               mColumnWidth.setWidthColumn0(((TableColumn) e.widget).getWidth());
               break;
            case COLUMN_OBJECT:
               mColumnWidth.setWidthColumn1(((TableColumn) e.widget).getWidth());
               break;
            case COLUMN_SOURCE:
               mColumnWidth.setWidthColumn2(((TableColumn) e.widget).getWidth());
               break;

            default:
               break;
            }

            // for resize columns and repaint the script-rows
            getViewer().getTextWidget().redraw();
         }
      };
   }

   /**
    * Last known widths of the header columns, starting at the 250-pixel defaults until a resize
    * reports otherwise.
    */
   static class ColumnWidth
   {
      private int mWidthColumn0 = DEFAULT_WIDTH_COLUMN_PROPERTY;
      private int mWidthColumn1 = DEFAULT_WIDTH_COLUMN_OBJECT;
      private int mWidthColumn2 = DEFAULT_WIDTH_COLUMN_SOURCE;

      public void setWidthColumn0(int widthColumn0)
      {
         this.mWidthColumn0 = widthColumn0;
      }

      public int getWidthColumn0()
      {
         return mWidthColumn0;
      }

      public int getWidthColumn1()
      {
         return mWidthColumn1;
      }

      public void setWidthColumn1(int widthColumn1)
      {
         this.mWidthColumn1 = widthColumn1;
      }

      public void setWidthColumn2(int widthColumn2)
      {
         this.mWidthColumn2 = widthColumn2;
      }

      public int getWidthColumn2()
      {
         return mWidthColumn2;
      }
   }

   /**
    * The empty override keeps the base editor's reaction to preference changes from running here.
    */
   protected void handlePreferenceStoreChanged(PropertyChangeEvent event)
   {
   }

   /**
    * Detaches listeners and the ruler action, deletes the generated file, and only then clears
    * references. getJavascriptFile needs mParentEditor, so the deletion must come before it is set
    * to null.
    */
   @Override
   public void dispose()
   {
      IPreferenceStore store = EditorsUI.getPreferenceStore();
      store.removePropertyChangeListener(mPreferenceStorePropertyChangeListener);
      if (mRulerDoubleClickAction != null)
      {
         setAction(RULER_DOUBLE_CLICK_ACTION_ID, null);
         mRulerDoubleClickAction.dispose();
         mRulerDoubleClickAction = null;
      }
      disconnectAnnotationModel(getEditorInput());
      IFile file = getJavascriptFile();
      if (file != null && file.exists())
      {
         try
         {
            file.delete(true, null);
         }
         catch (CoreException e)
         {
            CommonPlugin.logError(getClass(), "Error deleting temporary script file", e); //$NON-NLS-1$
         }
      }

      mContent = null;
      mParentEditor = null;

      super.dispose();
   }

   /**
    * Separate from dispose and must run while mParentEditor is still set, because the controller
    * is reached through it.
    */
   public void disposeLockStateListener()
   {
      ContentDesignerController controller = mParentEditor.getDesignerPage().getController();
      controller.removeLockStateListener(mLockStateListener);
      mLockStateListener = null;
   }

   /**
    * Commits the JSDT working copy so the text reaches the file, then updates breakpoint markers
    * against the saved text.
    */
   public void onSave(IProgressMonitor monitor)
   {
      // The cast requires the document provider to be a CompilationUnitDocumentProvider.
      IJavaScriptUnit workingCopy = ((CompilationUnitDocumentProvider) getDocumentProvider())
         .getWorkingCopy(getEditorInput());
      try
      {
         if (workingCopy != null)
         {
            workingCopy.commitWorkingCopy(true, null);
         }
      }
      catch (JavaScriptModelException e)
      {
         logError("Error when saving script content.", e);
      }
      updateMarkers();
   }

   /**
    * For workspace file inputs only, runs two marker updaters over every marker annotation. It
    * then deletes the breakpoints of annotations that either updater rejected.
    */
   @SuppressWarnings("unchecked")
   private void updateMarkers()
   {
      IEditorInput editorInput = getEditorInput();
      if (editorInput instanceof FileEditorInput)
      {
         IAnnotationModel annotationModel = getAnnotationModel();
         List<Annotation> fDeletedAnnotations;
         if (annotationModel != null)
         {
            try
            {
               // Reads the model's private fDeletedAnnotations list by reflection, so rejected
               // annotations are gathered in that same list and cleared from it at the end; if
               // reflection fails, a local list is used.
               Field field = AbstractMarkerAnnotationModel.class.getDeclaredField("fDeletedAnnotations");
               field.setAccessible(true);
               fDeletedAnnotations = (List<Annotation>) field.get(annotationModel);
            }
            catch (NoSuchFieldException | SecurityException | IllegalArgumentException | IllegalAccessException e)
            {
               fDeletedAnnotations = new ArrayList<Annotation>();
            }
         }
         else
         {
            fDeletedAnnotations = new ArrayList<Annotation>();
         }
         // The basic updater runs first and the script updater second; an annotation rejected by
         // either one is collected only once.
         proceedBreakpointAnnotationsWithUpdater(annotationModel, fDeletedAnnotations, new TonicBasicMarkerUpdater(this));
         proceedBreakpointAnnotationsWithUpdater(annotationModel, fDeletedAnnotations,
            new TonicScriptMarkerUpdater(getJavascriptFile(), this));

         if (!fDeletedAnnotations.isEmpty())
         {
            for (Annotation annotation : fDeletedAnnotations)
            {
               try
               {
                  // Only markers that belong to a registered breakpoint are deleted; other
                  // rejected annotations are just removed from the list.
                  IBreakpointManager manager = DebugPlugin.getDefault().getBreakpointManager();
                  IBreakpoint breakpoint = manager.getBreakpoint(((MarkerAnnotation) annotation).getMarker());
                  if (breakpoint != null)
                  {
                     breakpoint.delete();
                  }
               }
               catch (CoreException e)
               {
                  Debug.reportException("Breakpoint annotation not updated.", e);
               }
            }
            fDeletedAnnotations.clear();
         }
      }
   }

   /**
    * Runs one updater over every marker annotation with its current position. Annotations whose
    * marker the updater rejects are added to deletedAnnotations unless already present.
    */
   private void proceedBreakpointAnnotationsWithUpdater(IAnnotationModel annotationModel, List<Annotation> deletedAnnotations,
      IMarkerUpdater updater)
   {
      if (annotationModel == null)
         return;

      for (Iterator<Annotation> annotationIterator = annotationModel.getAnnotationIterator(); annotationIterator.hasNext();)
      {
         Annotation annotation = annotationIterator.next();
         if (annotation instanceof MarkerAnnotation)
         {
            IMarker scriptMarker = ((MarkerAnnotation) annotation).getMarker();
            Position position = annotationModel.getPosition(annotation);
            if (scriptMarker != null)
            {
               boolean updateMarker = updater.updateMarker(scriptMarker, getDocumentProvider().getDocument(getEditorInput()),
                  position);
               if (!updateMarker && !deletedAnnotations.contains(annotation))
               {
                  deletedAnnotations.add(annotation);
               }
            }
         }
      }
   }

   /**
    * Information provider whose update stops quietly when the site, window, page or perspective is
    * missing, and builds a new type hover bound to the editor when the perspective ID changes.
    */
   private static class SafeJavaInformationProvider extends JavaInformationProvider
   {
      public SafeJavaInformationProvider(IEditorPart editor)
      {
         super(editor);
      }

      protected void update()
      {
         IWorkbenchWindow window;
         IWorkbenchPage page = null;

         if (fEditor.getSite() == null)
            return;

         window = fEditor.getSite().getWorkbenchWindow();
         if (window == null)
            return;

         page = window.getActivePage();
         if (page == null)
            return;

         IPerspectiveDescriptor perspective = page.getPerspective();
         // prevent NullPointerException
         if (perspective == null)
            return;

         String perspectiveId = perspective.getId();
         // A new JavaTypeHover is set up only on a perspective change, so repeated updates in the
         // same perspective reuse the existing hover.
         if (fCurrentPerspective == null || fCurrentPerspective != perspectiveId)
         {
            fCurrentPerspective = perspectiveId;
            fImplementation = new JavaTypeHover();
            fImplementation.setEditor(fEditor);
         }
      }
   }

   protected JavaScriptSourceViewerConfiguration createJavaSourceViewerConfiguration()
   {
      return createJavaSourceViewerConfiguration(getPreferenceStore());
   }

   /**
    * Builds the custom configuration with the JSDT color manager and the given store, so hovers
    * and content assist use this editor's classes.
    */
   protected JavaScriptSourceViewerConfiguration createJavaSourceViewerConfiguration(final IPreferenceStore store)
   {
      JavaScriptTextTools textTools = JavaScriptPlugin.getDefault().getJavaTextTools();
      ContentDesignerJavaScriptSourceViewerConfiguration result = new ContentDesignerJavaScriptSourceViewerConfiguration(
         textTools.getColorManager(), store, this, "___java_partitioning");
      return result;
   }

   /**
    * A new store also needs a new viewer configuration built on it, but only when a JSDT
    * configuration is already in place.
    */
   @Override
   protected void setPreferenceStore(IPreferenceStore store)
   {
      super.setPreferenceStore(store);
      if (getSourceViewerConfiguration() instanceof JavaScriptSourceViewerConfiguration)
         setSourceViewerConfiguration(createJavaSourceViewerConfiguration(store));
   }

   /**
    * Adds an information presenter that uses SafeJavaInformationProvider for every configured
    * content type; subclasses choose the editor the provider is bound to.
    */
   private static abstract class SafeJavaScriptSourceViewerConfiguration extends JavaScriptSourceViewerConfiguration
   {
      public SafeJavaScriptSourceViewerConfiguration(IColorManager colorManager, IPreferenceStore preferenceStore,
         ITextEditor editor, String partitioning)
      {
         super(colorManager, preferenceStore, editor, partitioning);
      }

      public abstract IEditorPart getInformationPressnterEditor();

      /**
       * One provider instance serves all content types, so all partitions share the same hover and
       * perspective tracking.
       */
      @Override
      public IInformationPresenter getInformationPresenter(ISourceViewer sourceViewer)
      {
         InformationPresenter presenter = new InformationPresenter(getInformationControlCreator(sourceViewer));
         presenter.setDocumentPartitioning(getConfiguredDocumentPartitioning(sourceViewer));

         IInformationProvider javaProvider = new SafeJavaInformationProvider(getInformationPressnterEditor());
         String[] contentTypes = getConfiguredContentTypes(sourceViewer);
         for (int i = 0; i < contentTypes.length; i++)
         {
            presenter.setInformationProvider(javaProvider, contentTypes[i]);
         }

         presenter.setSizeConstraints(60, 10, true, true);
         return presenter;
      }
      
      @Override
      public IInformationControlCreator getInformationControlCreator(ISourceViewer sourceViewer)
      {
         JavadocHover.PresenterControlCreator presenterControlCreator = new JavadocHover.PresenterControlCreator();
         return new JavadocHover.HoverControlCreator(presenterControlCreator);
      }
   };

   private class ContentDesignerJavaScriptSourceViewerConfiguration extends SafeJavaScriptSourceViewerConfiguration
   {
      public ContentDesignerJavaScriptSourceViewerConfiguration(IColorManager colorManager, IPreferenceStore preferenceStore,
         ITextEditor editor, String partitioning)
      {
         super(colorManager, preferenceStore, editor, partitioning);
      }

      /**
       * Hovers are bound to the owning multi-page editor rather than to this page.
       */
      public IEditorPart getInformationPressnterEditor()
      {
         return mParentEditor;
      }

      /**
       * Returns the named dialog settings section of the JSDT plugin and creates it when missing,
       * so the assistant can always store proposal popup sizes.
       */
      private IDialogSettings getSettings(String sectionName)
      {
         IDialogSettings settings = JavaScriptPlugin.getDefault().getDialogSettings().getSection(sectionName);
         if (settings == null)
            settings = JavaScriptPlugin.getDefault().getDialogSettings().addNewSection(sectionName);

         return settings;
      }

      /**
       * Sets up content assist per partition: the default partition uses the deduplicating
       * processor, strings and characters share one processor, and comments and JSDoc use the
       * standard ones. It returns null when the configuration has no editor.
       */
      @Override
      public IContentAssistant getContentAssistant(ISourceViewer sourceViewer)
      {
         if (getEditor() != null)
         {
            ContentAssistant assistant = new ContentAssistant();
            assistant.setDocumentPartitioning(getConfiguredDocumentPartitioning(sourceViewer));
            assistant.setRestoreCompletionProposalSize(getSettings("completion_proposal_size")); //$NON-NLS-1$

            // Only default-content-type completions are deduplicated by name; the other partitions
            // keep all of their proposals.
            IContentAssistProcessor javaProcessor = new ScriptEditorCompletionProcessor(getEditor(), assistant,
               IDocument.DEFAULT_CONTENT_TYPE);
            assistant.setContentAssistProcessor(javaProcessor, IDocument.DEFAULT_CONTENT_TYPE);

            assistant.setContentAssistProcessor(
               new JavaCompletionProcessor(getEditor(), assistant, "__java_singleline_comment"),
               "__java_singleline_comment");

            JavaCompletionProcessor stringProcessor = new JavaCompletionProcessor(getEditor(), assistant,
               "__java_string");
            assistant.setContentAssistProcessor(stringProcessor, "__java_string");
            assistant.setContentAssistProcessor(stringProcessor, "__java_character");

            assistant.setContentAssistProcessor(
               new JavaCompletionProcessor(getEditor(), assistant, "__java_multiline_comment"),
               "__java_multiline_comment");

            assistant.setContentAssistProcessor(new JavadocCompletionProcessor(getEditor(), assistant),
               "__java_javadoc");
            ContentAssistPreference.configure(assistant, fPreferenceStore);

            assistant.setContextInformationPopupOrientation(20);

            assistant.setInformationControlCreator(getInformationControlCreator(sourceViewer));
            return assistant;

         }
         else
         {
            return null;
         }
      }
   }

   /**
    * Completion processor that drops proposals whose name matches one already kept, keeping the
    * first one in incoming order.
    */
   private static class ScriptEditorCompletionProcessor extends JavaCompletionProcessor
   {
      public ScriptEditorCompletionProcessor(IEditorPart editor, ContentAssistant assistant, String partition)
      {
         super(editor, assistant, partition);
      }

      /**
       * Proposals without a name, because they are of another type, are always kept. Each proposal
       * is compared with all kept ones, so the cost grows with the square of the list length.
       */
      @SuppressWarnings("rawtypes")
      @Override
      protected List filterAndSortProposals(List proposals, IProgressMonitor monitor, ContentAssistInvocationContext context)
      {
         List<Object> result = new ArrayList<Object>();
         for (Object p : proposals)
         {
            String name = extractName(p);
            if (name != null && containsName(result, name))
               continue;

            result.add(p);
         }
         return result;
      }

      /**
       * A proposal's name is its display string with a leading "$" removed and cut at the first
       * space. Example: "$foo(a) Type" becomes "foo(a)".
       */
      private String extractName(Object p)
      {
         String name = null;
         if (p instanceof CompletionProposal)
            name = ((CompletionProposal) p).getDisplayString();
         else if (p instanceof JavaCompletionProposal)
            name = ((JavaCompletionProposal) p).getDisplayString();

         if (name == null)
            return name;

         if (name.startsWith("$")) //$NON-NLS-1$
            name = name.substring(1);
         int i = name.indexOf(' ');
         return i != -1 ? name.substring(0, i) : name;
      }

      private boolean containsName(List<Object> proposals, String propName)
      {
         for (Object o : proposals)
         {
            String name = extractName(o);
            if (name != null && name.equals(propName))
               return true;
         }
         return false;
      }
   }

   /**
    * Document listener shared by its users. Edits made while mIgnoreDocumentChange is clear start
    * a script editing step in the controller and write the changed block back at the caret.
    */
   IDocumentListener getDocumentListener()
   {
      if (mDocumentListener == null)
      {
         mDocumentListener = new IDocumentListener()
         {
            @Override
            public void documentChanged(DocumentEvent event)
            {
               // Generated text loaded during preparation is skipped here, so it is not written
               // back into contributions.
               if (!mIgnoreDocumentChange)
               {
                  ContentDesignerController designerController = mParentEditor.getDesignerPage().getController();
                  designerController.beginScriptEditation();

                  int position = getViewer().getTextWidget().getCaretOffset();
                  // The visible region is reset so the whole document stays visible after an edit.
                  getViewer().resetVisibleRegion();
                  textWasModified(position);
               }
            }

            @Override
            public void documentAboutToBeChanged(DocumentEvent event)
            {
            }
         };
      }

      return mDocumentListener;
   }

   CaretMemory getCaretMemory()
   {
      return mCaretMemory;
   }

   StyledTextContent getContent()
   {
      return mContent;
   }

   SourceViewerConfiguration getViewerConfiguration()
   {
      return super.getSourceViewerConfiguration();
   }

   ContributionStore getContributionStore()
   {
      return mContributionStore;
   }

   /**
    * Deletes every file in the utility's listing for the generated file's folder whose name
    * matches the generated file's name ignoring case. A missing folder means nothing to delete,
    * and failures are logged.
    */
   private void deleteJavaScriptFile(IFile javascriptFile)
   {
      if (javascriptFile != null)
      {
         String javascriptFileName = javascriptFile.getName();

         IContainer javascriptFileParent = javascriptFile.getParent();

         if (!javascriptFileParent.exists())
            return;

         try
         {
            Set<IFile> files = WorkspaceResourceUtils.getFiles(javascriptFileParent, true, true);
            for (IFile iFile : files)
            {
               String name = iFile.getName();
               if (javascriptFileName.equalsIgnoreCase(name))
               {
                  if (iFile.exists())
                  {
                     iFile.delete(false, null);
                  }
               }
            }
         }
         catch (CoreException e)
         {
            logError("Error delete old temporary javascript file.", e);
         }

      }
   }

   /**
    * Turns every backslash into a forward slash so IDs with either separator match. Example: "a\b"
    * becomes "a/b".
    */
   private static String normalizeElementId(String elementId)
   {
      return elementId.replaceAll("\\\\", "/"); //$NON-NLS-1$ //$NON-NLS-2$
   }

   /**
    * Clears undo history so undo cannot reach back past a regeneration, and drops any pending
    * regeneration request.
    */
   public void resetUndoManager()
   {
      if (getViewer() instanceof ITextViewerExtension6)
      {
         IUndoManager undoManager = ((ITextViewerExtension6) getViewer()).getUndoManager();
         undoManager.reset();
      }
      setGenerateJSFile(false);
   }

   public boolean isGenerateJSFile()
   {
      return mGenerateJSFile;
   }

   public void setGenerateJSFile(boolean generateJSFile)
   {
      this.mGenerateJSFile = generateJSFile;
   }

   /**
    * Rebuilds the scripts editor's marker annotations from the template file's markers. Only
    * markers whose targetEditor attribute names SCRIPTS get an annotation.
    */
   private class ResourceChangeListener implements IResourceChangeListener
   {
      /**
       * Marker-to-annotation map used to replace a marker's earlier annotation when it is created
       * again.
       */
      Map<IMarker, Annotation> annotationMap = new HashMap<IMarker, Annotation>();

      /**
       * All annotations this listener added, so the next resync removes exactly these and leaves
       * other annotations alone.
       */
      Set<Annotation> annotations = new HashSet<Annotation>();

      @Override
      public void resourceChanged(IResourceChangeEvent event)
      {
         // The flag is set before any model change and cleared in finally, so nested calls from
         // annotation events return at once and later events are not blocked after a failure.
         if (mTemplateResourceChangeListenerProcessing)
            return;
         mTemplateResourceChangeListenerProcessing = true;
         try
         {
            IResource resource = event != null ? event.getResource() : null;
            IFile templateFile = mParentEditor.getCurrentFile();
            IAnnotationModel annotationModel = getAnnotationModel();

            // A null event or an event without a resource is treated as a forced resync; an event
            // for another resource is ignored.
            if ((resource == null || resource.equals(templateFile)) && templateFile != null && annotationModel != null)
            {

               Iterator<Annotation> annotationIterator = annotationModel.getAnnotationIterator();
               List<Annotation> annotationsForRemove = new ArrayList<Annotation>();
               while (annotationIterator.hasNext())
               {
                  Annotation annotation = (Annotation) annotationIterator.next();
                  if (annotations.contains(annotation))
                  {
                     annotationsForRemove.add(annotation);
                  }
               }
               // Matching annotations are first collected and then removed, so the model is not
               // changed while its iterator is in use.
               for (Annotation annotation : annotationsForRemove)
               {
                  annotationModel.removeAnnotation(annotation);
               }
               annotations.clear();
               annotationMap.clear();
               try
               {
                  // Markers of every type on the template and its children are read, so script
                  // problems and breakpoints both appear.
                  IMarker[] markers = templateFile.findMarkers(IMarker.MARKER, true, IResource.DEPTH_INFINITE);
                  for (IMarker marker : markers)
                  {
                     Object charStart = marker.getAttribute(IMarker.CHAR_START);
                     Object charEnd = marker.getAttribute(IMarker.CHAR_END);
                     Object lineNumber = marker.getAttribute(IMarker.LINE_NUMBER);
                     String targetEditorTypeName = (String) marker.getAttribute("targetEditor");
                     ContentDesignerEditorInput.TargetEditorType targetEditorType = null;
                     if (targetEditorTypeName != null)
                     {
                        targetEditorType = ContentDesignerEditorInput.TargetEditorType.valueOf(targetEditorTypeName);
                     }
                     // Markers without a targetEditor attribute have a null type and are skipped,
                     // just like markers aimed at other editors.
                     if (ContentDesignerEditorInput.TargetEditorType.SCRIPTS.equals(targetEditorType))
                     {
                        createAnnotation(annotationModel, charStart, charEnd, lineNumber, marker);
                     }
                  }
               }
               catch (CoreException e)
               {
                  // safe ignore
               }
            }
         }
         finally
         {
            mTemplateResourceChangeListenerProcessing = false;
         }
      }

      private void removeAnnotation(IAnnotationModel annotationModel, IMarker marker)
      {
         Annotation removed = annotationMap.remove(marker);
         if (removed != null)
         {
            annotationModel.removeAnnotation(removed);
            annotations.remove(removed);
         }
      }

      /**
       * Places the annotation on the marker's character range when CHAR_START is set, else on the
       * whole line given by the 1-based LINE_NUMBER, else on the first character. Example: start
       * 10 and end 25 give Position(10, 15).
       */
      private void createAnnotation(IAnnotationModel annotationModel, Object charStart, Object charEnd, Object lineNumber, IMarker marker)
      {
         removeAnnotation(annotationModel, marker);

         Position position;
         if (charStart != null)
         {
            position = new Position((Integer) charStart, ((Integer) charEnd).intValue() - ((Integer) charStart).intValue());
         }
         else
         {
            if (lineNumber != null)
            {
               IDocument document = getDocument(getEditorInput());
               try
               {
                  IRegion line = document.getLineInformation((Integer) lineNumber - 1);
                  position = new Position(line.getOffset(), line.getLength());
               }
               catch (BadLocationException e)
               {
                  position = new Position(0, 1);
               }
            }
            else
            {
               position = new Position(0, 1);
            }
         }
         String scriptPath = marker.getAttribute("targetEditorPropertyID", null);
         TonicMarkerAnnotation annotation = new TonicMarkerAnnotation(marker);
         annotation.setScriptPath(scriptPath);
         annotationModel.addAnnotation(annotation, position);
         annotationMap.put(marker, annotation);
         annotations.add(annotation);
      }
   }

   /**
    * JSDT marker annotation that also carries the script path from the marker's
    * targetEditorPropertyID attribute.
    */
   public class TonicMarkerAnnotation extends JavaMarkerAnnotation
   {
      private String ScriptPath;

      public TonicMarkerAnnotation(IMarker marker)
      {
         super(marker);
      }

      public String getScriptPath()
      {
         return ScriptPath;
      }

      public void setScriptPath(String scriptPath)
      {
         ScriptPath = scriptPath;
      }
   }

   /**
    * True when getJavascriptInput fell back to the plugin state location copy, which is opened as
    * a FileStoreEditorInput.
    */
   private boolean isExternalJavascriptFile()
   {
      return getEditorInput() instanceof FileStoreEditorInput;
   }
}
