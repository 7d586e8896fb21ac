/*
 * Lays out status-line entries in one GridBagLayout row on a panel added to the given parent. A
 * filler label with weightx 1.0 absorbs the spare width. Left entries are inserted in front of the
 * filler at mLRIndex and right entries are appended after it, so left A, left B, then right C give
 * A, B, filler, C. One GridBagConstraints object is shared by all additions, so each public add
 * method sets weightx before the common insertion path sets the anchor.
 */
package de.dorrevia.mtext.editor.ui;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class SwingStatusLine extends StatusLine
{
  private static final int INSET_VALUE = 3;

  private JPanel mContainer;
  private GridBagLayout mGridBagLayout;
  private GridBagConstraints mGridBagConstraints;

  private JLabel mDummyComponent;

  /**
   * Number of left entries, which is also the filler's container index; each left insert goes at
   * this index and then advances it.
   */
  private int mLRIndex = 0;

  private int mStatusLineHeight = 18;

  public SwingStatusLine(JComponent parent)
  {
    // Parent preferred height minus the top and bottom insets, raised to the minimal label height
    // plus insets: a 24-pixel parent gives 18, and a minimal label height of 15 would lift it to
    // 21.
    mStatusLineHeight = parent.getPreferredSize().height - 2*INSET_VALUE;
    mGridBagLayout = new GridBagLayout();
    mGridBagConstraints = new GridBagConstraints();

    mGridBagConstraints.fill = GridBagConstraints.BOTH;
    mGridBagConstraints.insets = new Insets(INSET_VALUE, INSET_VALUE, INSET_VALUE, INSET_VALUE);

    mContainer = new JPanel(mGridBagLayout);
    parent.add(mContainer);

    mDummyComponent = new JLabel();
    mGridBagConstraints.weightx = 1.0;
    addConstrained(mDummyComponent);

    mLRIndex = 0;

    int minHeight = SwingUtil.getMinimalPanelHeight(SwingUtil.ControlType.LABEL) + 2*INSET_VALUE;
    if (minHeight > mStatusLineHeight)
    {
      mStatusLineHeight = minHeight;
    }
  }

  public void addComponent(IStatusLineComponent component)
  {
    addComponent(component, 1);
  }

  public void addComponent(IStatusLineComponent component, int align)
  {
    mGridBagConstraints.weightx = -1.0;   // don't fill remaining space
    addComponent_internal(component, align);
  }

  private void addConstrained(JComponent comp)
  {
    mGridBagLayout.setConstraints(comp, mGridBagConstraints);

    if (mGridBagConstraints.anchor == GridBagConstraints.EAST)
    {
      mContainer.add(comp);
    }
    else
    {
      mContainer.add(comp, mLRIndex);
    }
  }

  private void addComponent_internal(IStatusLineComponent slComponent, int align)
  {
    super.addComponent(slComponent, align);

    if (slComponent instanceof ISwingStatusLineComponent)
    {
      JComponent component = ((ISwingStatusLineComponent) slComponent).getSwingComponent();
      JComponent comp = component;
      int incr = 0;
      // Any other align value keeps the anchor from the previous addition and does not advance the
      // index.
      switch (align)
      {
      case 1:   // left
        mGridBagConstraints.anchor = GridBagConstraints.WEST;
        incr = 1;
        break;
      case 2:   // right
        mGridBagConstraints.anchor = GridBagConstraints.EAST;
        break;
      }

      addConstrained(comp);

      mLRIndex += incr;
    }
  }

  public int getStatusLineHeight()
  {
    return mStatusLineHeight;
  }

  public void removeComponent(IStatusLineComponent component)
  {
    super.removeComponent(component);

    if (component instanceof ISwingStatusLineComponent)
    {
      JComponent comp = ((ISwingStatusLineComponent) component).getSwingComponent();
      GridBagConstraints cc = mGridBagLayout.getConstraints(comp);
      // The anchor stored with the component shows its side; only left entries moved the filler,
      // so only they decrement the index.
      if (cc.anchor == GridBagConstraints.WEST)
      {
        mLRIndex--;
      }

      mContainer.remove(comp);
    }
  }

  public void addSeparator()
  {
    addSeparator(1);
  }

  public void addSeparator(int align)
  {
    IStatusLineComponent separator = new SwingStatusLineSeparator(this);
    mGridBagConstraints.weightx = 0.0;
    addComponent_internal(separator, align);
  }

  /*
   (non-Javadoc)
   * @see de.dorrevia.mtext.editor.ui.StatusLine#dispose()
   */
  void dispose()
  {
    // References are dropped after the base disposal, so no add or remove may follow.
    super.dispose();

    mContainer = null;
    mGridBagLayout = null;
    mGridBagConstraints = null;
    mDummyComponent = null;
  }
}
