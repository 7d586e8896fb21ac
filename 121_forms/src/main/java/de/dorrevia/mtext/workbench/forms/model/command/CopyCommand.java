package de.dorrevia.mtext.workbench.forms.model.command;

import de.dorrevia.mtext.util.source.ISourceCodeLine;
import de.dorrevia.mtext.util.source.ISyntaxElement;
import de.dorrevia.mtext.util.source.SyntaxElement;
import de.dorrevia.mtext.workbench.common.syntax.AtomMTextSyntax;
import de.dorrevia.mtext.workbench.forms.model.DesignerObject;
import de.dorrevia.mtext.workbench.forms.model.FormsDesignerCopyPasteEntry;
import de.dorrevia.mtext.workbench.forms.model.SimpleObject;
import de.dorrevia.mtext.workbench.forms.model.TextChunkObject;
import de.dorrevia.mtext.workbench.forms.model.VirtualGroupObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.gef.commands.Command;
import org.eclipse.gef.ui.actions.Clipboard;

/**
 * This class copies the source lines of the added designer objects to the clipboard.
 * 
 */
public class CopyCommand extends Command implements IDesignerObjectCommand
{
  // Related elements to copy
  private ArrayList<SimpleObject> list = new ArrayList<SimpleObject>();
  
  // Reason for copying. Only copies other than the bare copy can be undone.
  private final CopyRelatedActions mCopyType;
  
  public static enum CopyRelatedActions
  {
    /** Default, plain copy */
    DEFAULT_BARE_COPY,
    /** Cut operation */
    CUT,
    /** Duplicate operation */
    DUPLICATE
  }

  /**
   * Creates an empty command that can be executed to copy an element. Using the method {@link #addElement(SimpleObject)}
   * we can add other elements to this.  
   */
  public CopyCommand()
  {
    this(CopyRelatedActions.DEFAULT_BARE_COPY);
  }

  /**
   * Creates an empty command that can be executed to copy an element. Using the method {@link #addElement(SimpleObject)}
   * we can add other elements to this.  
   * @param copyType Reason for copying
   */
  public CopyCommand(CopyRelatedActions copyType)
  {
    mCopyType = copyType;
  }

  /**
   * Adds another element to this command.
   * @param model the element to copy
   * @return {@code true}, if the element was added
   */
  public boolean addElement(SimpleObject model)
  {
    // Duplicates and text chunks are never added. A null is added, but it then makes canExecute
    // return false.
    if (!list.contains(model) && !(model instanceof TextChunkObject))
      return list.add(model);
    return false;
  }

  /**
   * Returns {@code true} if all elements can be copied
   * @return {@code true} if all related elements can be copied
   */
  @Override
  public boolean canExecute()
  {
    if (list == null || list.isEmpty())
      return false;
    
    // Any element that is not a SimpleObject blocks the whole copy.
    for (Iterator it = list.iterator(); it.hasNext();)
      if (!isCopyable(it.next()))
        return false;

    return true;
  }

  @Override
  public void execute()
  {
    // Nothing is written to the clipboard when canExecute fails, so the previous contents stay.
    if (!canExecute())
      return;

    List<FormsDesignerCopyPasteEntry> clipboardList = new ArrayList<FormsDesignerCopyPasteEntry>();

    for (Iterator<SimpleObject> it = list.iterator(); it.hasNext();)
    {
      SimpleObject model = it.next();

      // The group itself is not copied. Each child gets its own entry, marked as a virtual group
      // item with vgId.
      if (model instanceof VirtualGroupObject)
      {
        String vgId = ((VirtualGroupObject)model).getGroupItems().getIdsInWritableFormat();

        for (int i = 0; i < model.getChildCount(); i++)
        {
          ISyntaxElement child = model.getChild(i).getElement();
          FormsDesignerCopyPasteEntry clipboardEntry = prepareClipboardEntry(child, clipboardList);
          clipboardEntry.setVirtualGroupItem(true);
          clipboardEntry.setVirtualGroupId(vgId);
        }
      } else
        prepareClipboardEntry(model.getElement(), clipboardList);

    }

    // The whole list replaces the clipboard contents in one call, in the order the elements were
    // added.
    Clipboard.getDefault().setContents(clipboardList);
  }

  /**
   * Prepares an elements to be saved in the clipboard.
   * @param element element to copy
   * @param clipboardList list with copied elements
   * @return the entry to which we added the element
   */
  private FormsDesignerCopyPasteEntry prepareClipboardEntry(ISyntaxElement element, List<FormsDesignerCopyPasteEntry> clipboardList)
  {
    List<String> lines = new ArrayList<String>();
    fillAtomLines(element, lines);

    FormsDesignerCopyPasteEntry copyEntry = new FormsDesignerCopyPasteEntry(lines);
    clipboardList.add(copyEntry);

    return copyEntry;
  }

  /**
   * Recursive method to fill the text of all atoms contained in the given element.
   * @param element
   *          current element
   * @param lines
   *          list to add the lines of atoms to
   */
  private void fillAtomLines(ISyntaxElement element, List<String> lines)
  {
    for (int i = 0; i < element.getChildCount(); i++)
    {
      ISyntaxElement child = element.getChild(i);

      // An atom's lines are taken whole and its children are not visited. Other syntax elements
      // are searched recursively, and anything else is skipped.
      if (child instanceof AtomMTextSyntax)
      {
        ISourceCodeLine[] sourceCodeLines = child.getLines(true);
        for (int j = 0; j < sourceCodeLines.length; j++)
        {
          lines.add(sourceCodeLines[j].getText());
        }
      } else if (child instanceof SyntaxElement)
        fillAtomLines(child, lines);

    }
  }

  public boolean canUndo()
  {
    // Only cut and duplicate copies report as undoable.
    if (!mCopyType.equals(CopyRelatedActions.DEFAULT_BARE_COPY))
      return true;
    else
      return false;
  }

  /**
   * Returns {@code true} if the given element can be copied
   * @return {@code true} if the element can be copied
   */
  public boolean isCopyable(Object model)
  {
    return model instanceof SimpleObject;
  }

  @Override
  public DesignerObject[] getDesignerObjects()
  {
    return list.toArray(new DesignerObject[list.size()]);
  }

  @Override
  public void replaceDesignerObjects(Map<DesignerObject, DesignerObject> objects)
  {
    // Objects without a mapping stay in place; mapped values must be SimpleObject because of the
    // cast.
    for (int i = 0; i < list.size(); i++)
    {
      DesignerObject old = list.get(i);
      DesignerObject value = objects.get(old);
      if (value != null)
        list.set(i, (SimpleObject) value);
    }
  }
}
