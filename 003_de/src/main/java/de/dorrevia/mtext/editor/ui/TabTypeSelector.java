/*
 * Shows and switches the ruler's current tab type. render draws the box first, then the mark for
 * that type. Subclasses supply the drawing and repainting.
 */
package de.dorrevia.mtext.editor.ui;

import de.dorrevia.mtext.editor.model.TabStop;

public abstract class TabTypeSelector
  {

  protected Ruler mRuler;

  TabTypeSelector(Ruler ruler)
    {
    mRuler = ruler;
    }

  void render()
    {
    drawBox();
    drawTabMark(mRuler.getActualTabType());
    }

  abstract void repaint();

  abstract void drawBox();

  abstract void drawTabMark(TabStop.Type type);

  // Cycles the actual tab type to the next one.
  public void switchType()
    {
    // Ids map 1 to CENTERED, 3 to RIGHT, 2 to DECIMAL and 4 to LEFT. Any other id leaves the type
    // as it is, but a repaint still happens.
    int typeId = mRuler.getActualTabType().getId();
    if (typeId == 1)
      {
      mRuler.setActualTabType(TabStop.CENTERED);
      }
    else if (typeId == 3)
      {
      mRuler.setActualTabType(TabStop.RIGHT);
      }
    else if (typeId == 2)
      {
      mRuler.setActualTabType(TabStop.DECIMAL);
      }
    else if (typeId == 4)
      {
      mRuler.setActualTabType(TabStop.LEFT);
      }
    repaint();
    }

  }
