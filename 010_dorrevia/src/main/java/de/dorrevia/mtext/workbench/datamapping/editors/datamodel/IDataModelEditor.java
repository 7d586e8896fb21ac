/*
 * Contract for a data model editor that shares an undo context and operation history, and exposes
 * its input, file, properties, site, syntax element and node instance provider. Changes are
 * reported through nodeChanged with a NodeChangeType that classifies them, optionally naming the
 * affected node holder. Locale state pairs getCurrentLocale/setCurrentLocale with the list of
 * available translations and a translate action per locale.
 */
package de.dorrevia.mtext.workbench.datamapping.editors.datamodel;

import de.dorrevia.mtext.format.datamapping.IDataModelNodeHolder;
import de.dorrevia.mtext.format.datamapping.IDataModelNodeInstanceProvider;
import de.dorrevia.mtext.util.source.ISyntaxElement;
import de.dorrevia.mtext.workbench.common.property.ResourceProperties;
import de.dorrevia.mtext.workbench.datamapping.editors.datamodel.script.NodeScriptEditor;

import java.util.List;
import java.util.Locale;

import org.eclipse.core.commands.operations.IOperationHistory;
import org.eclipse.core.commands.operations.IUndoContext;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.jface.action.IAction;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPartSite;

public interface IDataModelEditor extends IAdaptable
{
   
   
   /**
    * Kinds of node change that callers pass to nodeChanged.
    */
   public static enum NodeChangeType { GENERAL, SCRIPT_DATA, ERROR_STATE, DESCRIPTION, INTERNAL, EXTERNAL }
   
   IUndoContext getUndoContext();
   
   IOperationHistory getOperationHistory();
   
   void nodeChanged(NodeChangeType nodeChangeType);
   
   /**
    * Same as the single-argument form, but also identifies which node holder changed.
    */
   void nodeChanged(NodeChangeType nodeChangeType,IDataModelNodeHolder nodeHolder);
   
   String getTitle();
   
   IEditorInput getEditorInput();
   
   ResourceProperties getResourceProperties();
   
   IEditorPart getEditorPart();
   
   /**
    * Raw List, so the signature does not fix its element type.
    */
   public List getDataModelEditorCompositeListeners();
   
   IFile getEditedFile();
   
   ISyntaxElement getSyntaxElement();
   
   IDataModelNodeInstanceProvider getDataModelNodeInstanceProvider();
   
   IAction getTranslateAction(Locale locale);
   
   List<Locale> getAvailableTranslations();
   
   Locale getCurrentLocale();
   
   void setCurrentLocale(Locale locale);
   
   /**
    * Paired with deactivatingNestedEditor around use of a nested editor.
    */
   public void activatingNestedEditor();
   
   public void deactivatingNestedEditor();
   
   public NodeScriptEditor.IScriptSaveListener getSaveListener();
   
   public IWorkbenchPartSite getSite();
}
