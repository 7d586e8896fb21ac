package de.dorrevia.mtext.workbench.datamapping.editors.datamodel.script;

import org.eclipse.wst.jsdt.internal.ui.javaeditor.CompilationUnitEditorActionContributor;

/**
 * Action bar contributor of the script editors nested in the data model and subtypes editors: the
 * script editor's actions (undo, redo, find, content assist ...) while the nested editor is active.
 */
public class NodeScriptEditorContributor extends CompilationUnitEditorActionContributor
{
}
