package de.dorrevia.mtext.workbench.datamapping.editors.subtypes;

import de.dorrevia.mtext.format.datamapping.DataNodeSubtype;

import org.eclipse.core.resources.IFile;
import org.eclipse.ui.part.FileEditorInput;

/**
 * FileEditorInput compares inputs by file, so inputs for the same file with different sub-types
 * count as equal.
 */
public class SubtypeScriptEditorInput extends FileEditorInput {
  private DataNodeSubtypesEditor mEditor;
  private DataNodeSubtype mSubtype;

  /**
   * @param file
   *          which holds the sub-type script
   * @param subtypesEditor
   *          the master editor
   * @param subtype
   *          the sub-type
   */
  public SubtypeScriptEditorInput(IFile file, DataNodeSubtypesEditor subtypesEditor, DataNodeSubtype subtype) {
    super(file);
    mEditor = subtypesEditor;
    mSubtype = subtype;
  }

  public DataNodeSubtypesEditor getEditor() {
    return mEditor;
  }

  /** @return the sub-type */
  public DataNodeSubtype getSubtype() {
    return mSubtype;
  }

}
