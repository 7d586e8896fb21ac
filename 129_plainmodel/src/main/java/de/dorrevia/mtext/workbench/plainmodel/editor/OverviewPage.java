/*
 * Overview page for a plain model that adds its own help context, explain and preview debug links,
 * and scenario refresh to the shared overview page. Both links launch a debug shortcut for the
 * page's model file. When the test document changes, the inherited handling runs first, then the
 * data binding scenario provider is reset and fires a change event so its consumers see the new
 * scenarios.
 */
package de.dorrevia.mtext.workbench.plainmodel.editor;

import de.dorrevia.mtext.workbench.common.views.SyntaxTreeProvider;
import de.dorrevia.mtext.workbench.datadictionary.overview.AbstractOverviewPage;
import de.dorrevia.mtext.workbench.debug.ui.DebugHyperlinkListener;
import de.dorrevia.mtext.workbench.debug.ui.ExplainLaunchShortcut;
import de.dorrevia.mtext.workbench.debug.ui.PreviewLaunchShortcut;
import de.dorrevia.mtext.workbench.modeldesigner.editor.AbstractModelDataBindingScenarioProvider;
import de.dorrevia.mtext.workbench.plainmodel.HelpIds;

import org.eclipse.core.resources.IFile;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.forms.events.IHyperlinkListener;

/**
 * Overview page for Plain Model.
 */
public class OverviewPage extends AbstractOverviewPage {

    /**
     * May be null; scenario refresh is then skipped.
     */
    private AbstractModelDataBindingScenarioProvider mScenarioProvider;
    
    /**
     * Create a new OverviewPage.
     * @param parent Parent.
     * @param syntaxTreeProvider Syntax tree provider.
     * @param modelFile Model file.
     * @param dataBindingScenarioProvider Data binding scenarios provider.
     */
    public OverviewPage(Composite parent, SyntaxTreeProvider syntaxTreeProvider, IFile modelFile, 
                        AbstractModelDataBindingScenarioProvider dataBindingScenarioProvider) {
        super(parent, syntaxTreeProvider, modelFile);
        // The syntax tree provider and model file go to the base page; only the scenario provider
        // is kept here.
        mScenarioProvider = dataBindingScenarioProvider;
    }

    protected void setHelpContextId(Composite parent) {
        HelpIds.setHelpContextId(parent, "ID_ModelOverviewPage");
    }

    protected IHyperlinkListener createExplainDebug() {
      // Both listeners target the model file from the base page and differ only in the launch
      // shortcut id they pass.
      return new DebugHyperlinkListener(getModelFile(), 
                                        ExplainLaunchShortcut.EXPLAIN_LAUNCH_SHORTCUT_ID, true);
    }

    protected IHyperlinkListener createPreviewDebug() {
        return new DebugHyperlinkListener(getModelFile(), 
                                          PreviewLaunchShortcut.PREVIEW_LAUNCH_SHORTCUT_ID, true);
    }

    /**
     * Base handling runs before the scenario provider is reset, and the change event is fired only
     * after the reset, so listeners read the refreshed state.
     */
    protected void handleTestDocumentChange() {
        super.handleTestDocumentChange();
        
        if (mScenarioProvider != null) {
            mScenarioProvider.reset();
            mScenarioProvider.fireChangedEvent();
        }
    }
}
