package de.dorrevia.mtext.editor.ui;

import java.awt.Font;
import java.awt.font.FontRenderContext;
import java.awt.font.LineMetrics;
import java.awt.geom.AffineTransform;

import javax.swing.JTree;
import javax.swing.tree.TreeModel;

public class SwingUITree extends JTree
  {

  public SwingUITree()
    {
    }

  public SwingUITree(TreeModel newModel)
    {
    super(newModel);
    }

  private final static AffineTransform IDENTITY = new AffineTransform();

  public void setFont(Font font)
    {
    super.setFont(font);

    // Set the rowHeight to high enough so that every glyph will fit in every row.
    int rh = getRowHeight();
    // A row height of zero or less leaves each row to size itself from its renderer, so only a
    // fixed height is adjusted.
    if (rh > 0)
      {
      FontRenderContext renderContext = new FontRenderContext(IDENTITY, true, true);
      // "Hg" has both a tall capital and a descender, so ascent plus descent spans the full glyph
      // height.
      LineMetrics lm = font.getLineMetrics("Hg", 0, 2, renderContext);
      float size = lm.getAscent() + lm.getDescent();
      // Never lowers a larger configured height. The float is rounded up: 11.6 + 3.2 = 14.8 gives
      // 15.
      setRowHeight(Math.max(rh, (int) Math.ceil(size)));
      }
    }
  }
