/*
 * Builds the list of parameter names that an output-target dialog accepts. It asks every
 * contributor to a syntax-proposal extension point for its proposals, then filters the returned
 * values. The constructor calls loadOmsParams right after the dialog superclass is set up, so
 * mOmsParams is filled before subclasses call canUseStringScript. A contributor that fails to
 * instantiate is logged and skipped, so the list holds the proposals of the contributors that
 * loaded.
 */
package de.dorrevia.mtext.tonic.workbench.contentdesigner.properties;

import de.dorrevia.mtext.tonic.workbench.common.dialogs.model.DataNodeDialogObjectContainer;
import de.dorrevia.mtext.util.StringUtilities;
import de.dorrevia.mtext.workbench.common.CommonPlugin;
import de.dorrevia.mtext.workbench.common.editor.ISyntaxProposalExtension;
import de.dorrevia.mtext.workbench.common.editor.MTextSourceToken;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Platform;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.dialogs.SelectionStatusDialog;

/**
 * Abstract class defining some common func for getting OMS_Params.
 */
public abstract class AbstractOutputTargetPropertyEditor extends SelectionStatusDialog {

  protected abstract DataNodeDialogObjectContainer getDataNodeDialogObjects();

  public AbstractOutputTargetPropertyEditor(Shell parent) {
    super(parent);
    loadOmsParams();
  }

  /**
   * Proposal values that passed the filter in loadOmsParams, in contributor order; values offered
   * by several contributors are not deduplicated.
   */
  protected String[] mOmsParams;

  // KW_ parameters which may still be set within OutputTargetProperty.
  private List<String> SETTABLE_OMS_PARAMS = new ArrayList<String>(Arrays.asList("KW_BATCH",
      "KW_BATCH_DOKNR", "KW_BATCH_ID", "KW_BATCH_TYP", "KW_FORM", "KW_PRIORITY",
      "KW_RENDERER_DESTINATION"));

  /**
   * True when the script exactly matches a loaded parameter (case-sensitive, via equals) or is
   * accepted by StringUtilities.isIdentifier.
   */
  protected boolean canUseStringScript(String script) {
    return Arrays.asList(mOmsParams).contains(script) || StringUtilities.isIdentifier(script);
  }

  protected void loadOmsParams() {
    IExtensionRegistry registry = Platform.getExtensionRegistry();

    // first, retrieve the extension point itself
    IExtensionPoint point =
        registry.getExtensionPoint("de.dorrevia.mtext.common.syntaxProposalExtension");

    // next, retrieve all extensions of this extension point
    IExtension[] extensions = point.getExtensions();

    // Shared output list: each contributor's getProposals call appends its proposals here.
    List<ISyntaxProposalExtension.Proposal> proposals =
        new ArrayList<ISyntaxProposalExtension.Proposal>();
    for (int i = 0; i < extensions.length; i++) {
      IExtension extension = extensions[i];

      // finally, retrieve the configuration elements for this extension
      IConfigurationElement[] configElements = extension.getConfigurationElements();

      for (int j = 0; j < configElements.length; j++) {
        IConfigurationElement e = configElements[j];
        try {
          // Instantiates the class named by the element's "class" attribute.
          Object o = e.createExecutableExtension("class");
          ISyntaxProposalExtension pageContributor = (ISyntaxProposalExtension) o;
          pageContributor.getProposals(ISyntaxProposalExtension.ProposalType.ALL, null, null, "",
              MTextSourceToken.MSPLIT_PARA, null, proposals);
        } catch (CoreException ex) {
          // The contributor's name identifies the failing extension in the log entry.
          String id = e.getContributor().getName();
          CommonPlugin.logError(TargetParamsDialog.class,
              "Failed to create page contributor for " + id, ex);
        }
      }
    }

    List<String> omsParams = new ArrayList<String>();
    for (ISyntaxProposalExtension.Proposal p : proposals) {
      String str = p.getValue();
      // Since && binds tighter than ||, a value is kept if it is whitelisted, or if it lacks the
      // KW_ prefix and is neither OPENED nor ALL; e.g. KW_FORM and name are kept, while KW_OTHER
      // and ALL are dropped.
      if (SETTABLE_OMS_PARAMS.contains(str) || !str.startsWith("KW_") && !"OPENED".equals(str)
          && !"ALL".equals(str)) {
        omsParams.add(str);
      }
    }
    mOmsParams = omsParams.toArray(new String[0]);
  }
}
