/*
 * Restores the document's paragraph styles from a snapshot. The constructor keeps value copies of
 * every non-built-in style, a shallow copy of the display-name map and the section layout objects.
 * Redo clears the styles and puts back the layouts. It then defines styles named "default" first,
 * then the others so that a parent comes before its children where possible, and finally reapplies
 * the display information. Undo only clears the styles.
 */
package de.dorrevia.mtext.editor.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class UndoDefineStyles extends AbstractUndoOperation
{
  private final ArrayList<ParagraphStyle.ParagraphStyleValues> mStyles = new ArrayList<ParagraphStyle.ParagraphStyleValues>();
  private final Map<String, StyleDisplayInfo> mStyleDisplayNames;
  private ArrayList<SectionLayout> mLayouts = new ArrayList<SectionLayout>();

  public UndoDefineStyles(boolean inverse,
                          Iterator<ParagraphStyle> styles,
                          HashMap<String, StyleDisplayInfo> styleDisplayNames,
                          SectionLayoutManager layouts)
  {
    super(inverse);
    while (styles.hasNext())
    {
      ParagraphStyle next = styles.next();

      if (!next.isBuiltIn())
        mStyles.add(new ParagraphStyle.ParagraphStyleValues(next));
    }
    // HashMap.clone copies the map but shares the StyleDisplayInfo values.
    mStyleDisplayNames = styleDisplayNames == null ? null : (Map<String, StyleDisplayInfo>)styleDisplayNames.clone();
    // layouts must not be null; the layout objects themselves are kept, not copies.
    Iterator<SectionLayout> it = layouts.getLayouts();
    while(it.hasNext())
      mLayouts.add(it.next());
  }

  public void executeRedo(Document document)
  {
    document.clearStyles();
    SectionLayoutManager layoutManager = document.getSectionLayoutManager();
    for (SectionLayout layout : mLayouts)
      layoutManager.putLayout(layout.getName(), layout);


    ArrayList<ParagraphStyle.ParagraphStyleValues> todo = (ArrayList<ParagraphStyle.ParagraphStyleValues>)mStyles.clone();
    for (int i = todo.size() - 1; i >= 0 ; --i)
    {
      ParagraphStyle.ParagraphStyleValues next = todo.get(i);
      // Any style named "default", in any letter case, is defined before the rest.
      if ("default".equalsIgnoreCase(next.getName()))
      {
        document.defineStyle(next);
        todo.remove(i);
      }
    }

    while (!todo.isEmpty())
    {
      boolean ok = false;
      // Each pass defines every style whose parent is absent or already known. Example: for base
      // then child, with child under base, the pass reaches child first and finds base missing,
      // then defines base; the next pass defines child.
      for (int i = todo.size() - 1; i >= 0; --i)
      {
        ParagraphStyle.ParagraphStyleValues next = todo.get(i);
        String parent = next.getParent();
        if (parent == null || (document.getStyle(parent) != null))
        {
          ok = true;
          document.defineStyle(next);
          todo.remove(i);
        }
      }

      // A pass that defines nothing means the remaining parents are missing or form a cycle, so
      // all remaining styles are defined as they are, which ends the loop.
      if (!ok)
      {
        for (int i = todo.size() - 1; i >= 0 ; --i)
        {
          ParagraphStyle.ParagraphStyleValues next = todo.get(i);
          document.defineStyle(next);
          todo.remove(i);
        }
      }
    }

    if (mStyleDisplayNames != null)
    {
      Iterator<Map.Entry<String, StyleDisplayInfo>> it = mStyleDisplayNames.entrySet().iterator();
      while (it.hasNext())
      {
        Map.Entry<String, StyleDisplayInfo> e = it.next();
        String next = e.getKey();
        document.setStyleDisplayInfo(next, e.getValue());
      }
    }
  }

  public void executeUndo(Document document)
  {
    document.clearStyles();
  }

  public int internalGetUndoGroup()
  {
    return 8;
  }
}
