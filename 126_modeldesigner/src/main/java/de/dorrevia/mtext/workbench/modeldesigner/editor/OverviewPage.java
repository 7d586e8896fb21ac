/*
 * Overview page of the model designer, built on the shared data dictionary overview page. It
 * supplies the model-specific help id, the explain and preview debug links for the model file, and
 * the resource types the page accepts. It also holds a model request listener for others to read.
 * When the test document changes, it notifies the data binding scenario provider after the base
 * handling has run.
 */
package de.dorrevia.mtext.workbench.modeldesigner.editor;

import de.dorrevia.mtext.workbench.common.WorkbenchResourceType;
import de.dorrevia.mtext.workbench.common.views.SyntaxTreeProvider;
import de.dorrevia.mtext.workbench.databinding.views.AbstractDataBindingScenarioProvider;
import de.dorrevia.mtext.workbench.datadictionary.overview.AbstractOverviewPage;
import de.dorrevia.mtext.workbench.debug.ui.DebugHyperlinkListener;
import de.dorrevia.mtext.workbench.debug.ui.ExplainLaunchShortcut;
import de.dorrevia.mtext.workbench.debug.ui.PreviewLaunchShortcut;
import de.dorrevia.mtext.workbench.forms.editors.FormsDesignerGraphicalEditor;
import de.dorrevia.mtext.workbench.modeldesigner.HelpIds;

import org.eclipse.core.resources.IFile;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.forms.events.IHyperlinkListener;

/**
 * The overview page of the model designer
 */
public class OverviewPage extends AbstractOverviewPage {
  /**
   * Only stored and handed out through getModelRequestListener; this page never calls it itself.
   */
  private FormsDesignerGraphicalEditor.IModelRequestListener mModelRequestListener;
  /**
   * May be null; handleTestDocumentChange checks for that before using it.
   */
  private AbstractDataBindingScenarioProvider mDataBindingScenarioProvider;
  
  /**
   * Constructor
   */
  public OverviewPage(Composite parent, SyntaxTreeProvider syntaxTreeProvider, IFile modelFile
      , FormsDesignerGraphicalEditor.IModelRequestListener modelRequestListener
      , AbstractDataBindingScenarioProvider dataBindingScenarioProvider) {
    super(parent, syntaxTreeProvider, modelFile);
    mModelRequestListener = modelRequestListener;
    mDataBindingScenarioProvider = dataBindingScenarioProvider;
  }

  @Override
  protected void setHelpContextId(Composite parent) {
    HelpIds.setHelpContextId(parent, "ID_ModelOverviewPage");
  }

  @Override
  protected IHyperlinkListener createExplainDebug() {
    // Both debug links use the same listener type on the model file and differ only in the launch
    // shortcut id.
    return new DebugHyperlinkListener(getModelFile(), ExplainLaunchShortcut.EXPLAIN_LAUNCH_SHORTCUT_ID, true);
  }

  @Override
  protected IHyperlinkListener createPreviewDebug() {
    return new DebugHyperlinkListener(getModelFile(), PreviewLaunchShortcut.PREVIEW_LAUNCH_SHORTCUT_ID, true);
  }

  public FormsDesignerGraphicalEditor.IModelRequestListener getModelRequestListener() {
    return mModelRequestListener; 
  }

  @Override
  public WorkbenchResourceType[] getAllowedResourceTypes() {
    // Returns a new array of four types on each call, so a caller changing it does not affect
    // later calls.
    return new WorkbenchResourceType[]{
      WorkbenchResourceType.DOCUMENT, WorkbenchResourceType.DOCUMENT_CONTAINER
      , WorkbenchResourceType.DOCUMENT_DATA_BINDING, WorkbenchResourceType.IMAGE};
  }

  @Override
  protected void handleTestDocumentChange() {
    // The base handling runs first, so the scenario provider's change event fires only after it.
    super.handleTestDocumentChange();
    if(mDataBindingScenarioProvider != null) {
      mDataBindingScenarioProvider.fireChangedEvent();
    }
  }
}
