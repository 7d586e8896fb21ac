/*
 * Gathers distinct designer objects and puts one CopyPasteEntry per object on the default GEF
 * clipboard, in the order they were added. The command never undoes, and with an empty list
 * nothing is written.
 */
package de.dorrevia.mtext.workbench.markingdesigner.model.commands;

import de.dorrevia.mtext.workbench.markingdesigner.editor.CopyPasteEntry;
import de.dorrevia.mtext.workbench.markingdesigner.model.AbstractDesignerObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.gef.commands.Command;
import org.eclipse.gef.ui.actions.Clipboard;

public class CopyCommand extends Command {
  private ArrayList<AbstractDesignerObject> list = new ArrayList<AbstractDesignerObject>();
  
  public boolean addElement(final AbstractDesignerObject model) {
    // An object already in the list is rejected, and the method returns false for it.
    if (!list.contains(model)) {
      return list.add(model);
    }
    return false;
  }

  @Override
  public boolean canExecute() {
    // An empty list cannot execute; otherwise every element must pass isCopyable.
    if (list != null && !list.isEmpty()) {
      Iterator<AbstractDesignerObject> it = list.iterator();
      while (it.hasNext()) {
        if (!isCopyable(it.next())) {
          return false;
        }
      }
      return true;
    }
    return false;
  }
  
  public void execute() {
    // The check is repeated so that a direct call with nothing to copy leaves the clipboard as it
    // was.
    if(!canExecute()){
     return; 
    }
    
    List<CopyPasteEntry> clipboardList = new ArrayList<CopyPasteEntry>();
    
    Iterator<AbstractDesignerObject> it = list.iterator();
            
    while (it.hasNext()) {
      AbstractDesignerObject item = it.next();      
      CopyPasteEntry copyEntry = new CopyPasteEntry(item);
      clipboardList.add(copyEntry);
    }
    // Replaces whatever the clipboard held with the new entry list.
    Clipboard.getDefault().setContents(clipboardList);
  }
  
  public boolean canUndo(){
    // Copying does not change the model, so there is nothing to undo.
    return false;
  }

  public boolean isCopyable(final Object model) {
    // Every non-null element of the list passes, since the list only holds AbstractDesignerObject;
    // null fails the instanceof check.
    if (model instanceof AbstractDesignerObject) {
      return true;
    }
    return false;
  }
}
