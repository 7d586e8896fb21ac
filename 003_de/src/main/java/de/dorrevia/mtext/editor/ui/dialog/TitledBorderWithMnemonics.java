package de.dorrevia.mtext.editor.ui.dialog;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.ComboBoxEditor;
import javax.swing.InputMap;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JSpinner;
import javax.swing.KeyStroke;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;

/**
 * An extension to TitledBorder supporting mnemonics.
 * The mnemonics can be set by adding the control character (&#38;) before a letter. There are two ways of using mnemonics:
 * <ol>
 * <li>When a JLabel is the owner you can use mnemonics by setting a lablefor.</li>
 * <li>If you like to use the border with other components like a panel or list you can register the border as a focus
 * target for the given mnemonic by calling setFocusControl. If you don't register a focus control, the first control
 * listed in the owner gets the focus. 
 * Use this second way by default and use the first if the focus behaviour does not fit your needs.
 * </ol>
 */
public class TitledBorderWithMnemonics extends TitledBorder
{
  /**
   * This key is shared by all instances. A second mnemonic border on the same owner replaces the
   * first one's action in the owner's action map.
   */
  private static final String MNEMONICS_FOCUS_ACTION_KEY = "mnemonicsFocus";

  /**
   * Baseline start of the title text, recomputed on each custom paint.
   */
  private final Point mTextLocation = new Point();

  private final JComponent mOwner;

  private JComponent mFocusControl;

  /**
   * @see javax.swing.border.TitledBorder
   */
  public TitledBorderWithMnemonics(JComponent owner, String title)
  {
    super(title);
    mOwner = owner;
    setupMnemonics();
  }

  /**
   * @see javax.swing.border.TitledBorder
   */
  public TitledBorderWithMnemonics(JComponent owner, Border border)
  {
    super(border);
    mOwner = owner;
  }

  /**
   * @see javax.swing.border.TitledBorder
   */
  public TitledBorderWithMnemonics(JComponent owner, Border border, String title)
  {
    super(border, title);
    mOwner = owner;
    setupMnemonics();
  }

  /**
   * @see javax.swing.border.TitledBorder
   */
  public TitledBorderWithMnemonics(JComponent owner, Border border, String title, int titleJustification,
    int titlePosition)
  {
    super(border, title, titleJustification, titlePosition);
    mOwner = owner;
    setupMnemonics();
  }

  /**
   * @see javax.swing.border.TitledBorder
   */
  public TitledBorderWithMnemonics(JComponent owner, Border border, String title, int titleJustification,
    int titlePosition, Font titleFont)
  {
    super(border, title, titleJustification, titlePosition, titleFont);
    mOwner = owner;
    setupMnemonics();
  }

  /**
   * @see javax.swing.border.TitledBorder
   */
  public TitledBorderWithMnemonics(JComponent owner, Border border, String title, int titleJustification,
    int titlePosition, Font titleFont, Color titleColor)
  {
    super(border, title, titleJustification, titlePosition, titleFont, titleColor);
    mOwner = owner;
    setupMnemonics();
  }

  /**
   * Only the first '&' counts, and only if a character follows it. For "Fi&le" the letter is 'l',
   * upper-cased to 'L' so that it matches the key code and binds Alt+L on press. The binding fires
   * anywhere in the owner's window, not only when the owner has focus. A null owner or title binds
   * nothing.
   */
  private void setupMnemonics()
  {
    KeyStroke keyStroke = getMnemonicKeyStroke();
    if (keyStroke != null)
    {
      ActionMap actionMap = mOwner.getActionMap();
      actionMap.put(MNEMONICS_FOCUS_ACTION_KEY, createFocusAction());

      InputMap inputMap = mOwner.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
      inputMap.put(keyStroke, MNEMONICS_FOCUS_ACTION_KEY);
    }
  }

  /**
   * The key stroke that setupMnemonics binds for the current title, or null when it binds none.
   */
  private KeyStroke getMnemonicKeyStroke()
  {
    if (mOwner != null && title != null)
    {
      int mnemonics = title.indexOf('&');
      if (mnemonics > -1 && mnemonics < title.length() - 1)
      {
        char c = Character.toUpperCase(title.charAt(mnemonics + 1));
        return KeyStroke.getKeyStroke(c, InputEvent.ALT_DOWN_MASK, false);
      }
    }
    return null;
  }

  /**
   * An editable combo box receives focus in its editor so typing goes to the text; a non-editable
   * one falls through and is focused itself. A spinner focuses the first child of its editor.
   */
  private void focusControl(Component control)
  {
    if (control instanceof JComboBox)
    {
      JComboBox combo = (JComboBox) control;
      if (combo.isEditable())
      {
        ComboBoxEditor editor = combo.getEditor();
        if (editor != null)
        {
          editor.getEditorComponent().requestFocusInWindow();
          return;
        }
      }
    }
    if (control instanceof JSpinner)
    {
      JSpinner spin = (JSpinner) control;
      spin.getEditor().getComponent(0).requestFocusInWindow();
      return;
    }
    control.requestFocusInWindow();
  }

  private Action createFocusAction()
  {
    // The focus control is read when the key is pressed, so setFocusControl takes effect even
    // after construction. Without one, only the owner's direct children are scanned. Non-Swing
    // components and labels are skipped, and nothing happens if no other child is found.
    return new AbstractAction() {
      public void actionPerformed(java.awt.event.ActionEvent e)
      {
        if (mFocusControl == null)
        {
          /* find the first component that needs the focus and is not a label */
          for (int i = 0; i < mOwner.getComponentCount(); i++)
          {
            Component c = mOwner.getComponent(i);
            if (c instanceof JComponent && !(c instanceof JLabel))
            {
              focusControl(c);
              break;
            }
          }
        }
        else
        {
          /* focus the control for this border */
          focusControl(mFocusControl);
        }
    }};
  }

  /**
   * @see javax.swing.border.TitledBorder#setTitle(String)
   */
  public void setTitle(String title)
  {
    KeyStroke oldKeyStroke = getMnemonicKeyStroke();
    if (oldKeyStroke != null)
      mOwner.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).remove(oldKeyStroke);
    super.setTitle(title);
    setupMnemonics();
  }

  /**
   * @see javax.swing.border.TitledBorder#getTitle()
   */
  public String getTitle()
  {
    // Only the first '&' is removed: "A&B&C" gives "AB&C". Code that needs the marker reads the
    // raw field title instead.
    String result = super.getTitle();

    if (result == null)
      return null;
    else
      { // remove '&' for mnemonics indicator
        int idx = result.indexOf('&');
        if (idx > -1)
          return result.substring(0, idx) + result.substring(idx + 1);
      }
    return result;
  }

  /**
   * @see javax.swing.border.TitledBorder#paintBorder(Component, Graphics , int , int , int , int )
   */
  public void paintBorder(Component c, Graphics g, int x, int y, int width, int height)
  {
    // The custom painting runs only when the raw title holds '&' followed by a character; otherwise the inherited painting
    // is used. This path repeats the title layout so that the underline can be placed under the
    // drawn text.
    int mnemonics = title == null ? -1 : title.indexOf('&');
    if (mnemonics >= 0 && title != null && mnemonics < title.length() - 1 && c instanceof JComponent)
    {
      Border paintBorder = getBorder();
      // The groove starts inset by 2 pixels on each side and is then shifted or shrunk by the
      // title position.
      Rectangle grooveRect = new Rectangle(x + 2, y + 2, width - 4, height - 4);
      Font font = g.getFont();
      Color color = g.getColor();
      int diff;
      int descent;
      int ascent;
      int tabStringWidth;

      JComponent jc = (JComponent) c;
      g.setFont(getFont(c));
      FontMetrics fm = jc.getFontMetrics(g.getFont());
      int fontHeight = fm.getHeight();
      descent = fm.getDescent();
      ascent = fm.getAscent();
      tabStringWidth = fm.stringWidth(getTitle());

      Insets insets;
      if (paintBorder != null)
      {
        insets = paintBorder.getBorderInsets(c);
      }
      else
      {
        insets = new Insets(0, 0, 0, 0);
      }

      int titlePos = getTitlePosition();
      switch (titlePos)
      {
      case ABOVE_TOP:
        diff = ascent + descent + (Math.max(2, 4) - 2);
        grooveRect.y += diff;
        grooveRect.height -= diff;
        mTextLocation.y = grooveRect.y - (descent + 2);
        break;
      case DEFAULT_POSITION:
      case TOP:
        // With ascent 12, descent 3 and insets.top 2, the groove moves down 6 pixels. The baseline
        // becomes y + 2 + 6 - 3 + (2 + 15) / 2 = y + 13, so the line passes through the text.
        diff = Math.max(0, ((ascent / 2) + 2) - 2);
        grooveRect.y += diff;
        grooveRect.height -= diff;
        mTextLocation.y = grooveRect.y - (descent) + (insets.top + ascent + descent) / 2;
        break;
      case BELOW_TOP:
        mTextLocation.y = grooveRect.y + insets.top + ascent + 2;
        break;
      case ABOVE_BOTTOM:
        mTextLocation.y = grooveRect.y + grooveRect.height - (insets.bottom + descent + 2);
        break;
      case BOTTOM:
        grooveRect.height -= fontHeight / 2;
        mTextLocation.y = grooveRect.y + grooveRect.height - descent + (ascent + descent - insets.bottom) / 2;
        break;
      case BELOW_BOTTOM:
        grooveRect.height -= fontHeight;
        mTextLocation.y = grooveRect.y + grooveRect.height + ascent + 2;
        break;
      }

      int justification = getTitleJustification();
      // LEADING and TRAILING are resolved to LEFT or RIGHT according to the component orientation,
      // so the switch below needs only three cases.
      if (c.getComponentOrientation().isLeftToRight())
      {
        if (justification == DEFAULT_JUSTIFICATION || justification == LEADING)
        {
          justification = LEFT;
        }
        else if (justification == TRAILING)
        {
          justification = RIGHT;
        }
      }
      else
      {
        if (justification == DEFAULT_JUSTIFICATION || justification == LEADING)
        {
          justification = RIGHT;
        }
        else if (justification == TRAILING)
        {
          justification = LEFT;
        }
      }

      switch (justification)
      {
      case LEFT:
        mTextLocation.x = grooveRect.x + 5 + insets.left;
        break;
      case RIGHT:
        mTextLocation.x = (grooveRect.x + grooveRect.width) - (tabStringWidth + 5 + insets.right);
        break;
      case CENTER:
        mTextLocation.x = grooveRect.x + ((grooveRect.width - tabStringWidth) / 2);
        break;
      }

      if (paintBorder != null)
      {
        // The border is painted in one pass unless the title overlaps its line. In that case it is
        // painted in clipped slices: left of the text, right of the text, and above or below it.
        // This leaves a gap behind the title.
        if (((titlePos != TOP && titlePos != DEFAULT_POSITION) || (grooveRect.y <= (mTextLocation.y - ascent)))
          && ((titlePos != BOTTOM) || ((grooveRect.y + grooveRect.height) >= (mTextLocation.y + descent))))
        {
          paintBorder.paintBorder(c, g, grooveRect.x, grooveRect.y, grooveRect.width, grooveRect.height);
        }
        else
        {
          Rectangle clipRect = new Rectangle();
          Rectangle saveClip = g.getClipBounds();

          clipRect.setBounds(saveClip);
          if (computeIntersection(clipRect, x, y, mTextLocation.x - 1 - x, height))
          {
            g.setClip(clipRect);
            paintBorder.paintBorder(c, g, grooveRect.x, grooveRect.y, grooveRect.width, grooveRect.height);
          }

          clipRect.setBounds(saveClip);
          if (computeIntersection(clipRect, mTextLocation.x + tabStringWidth + 1, y, (x + width)
            - (mTextLocation.x + tabStringWidth + 1), height))
          {
            g.setClip(clipRect);
            paintBorder.paintBorder(c, g, grooveRect.x, grooveRect.y, grooveRect.width, grooveRect.height);
          }

          if (titlePos != TOP && titlePos != DEFAULT_POSITION)
          {
            clipRect.setBounds(saveClip);
            if (computeIntersection(clipRect, mTextLocation.x - 1, y, tabStringWidth + 2, mTextLocation.y - ascent - y))
            {
              g.setClip(clipRect);
              paintBorder.paintBorder(c, g, grooveRect.x, grooveRect.y, grooveRect.width, grooveRect.height);
            }
          }
          else
          {
            clipRect.setBounds(saveClip);
            if (computeIntersection(clipRect, mTextLocation.x - 1, mTextLocation.y + descent, tabStringWidth + 2,
              (y + height) - mTextLocation.y - descent))
            {
              g.setClip(clipRect);
              paintBorder.paintBorder(c, g, grooveRect.x, grooveRect.y, grooveRect.width, grooveRect.height);
            }
          }
          // The caller's clip is restored before the text is drawn.
          g.setClip(saveClip);
        }
      }
      g.setColor(getColor(c));
      g.drawString(getTitle(), mTextLocation.x, mTextLocation.y);

      // The offset measures the stripped title up to the raw '&' index, so it lands on the
      // character after the marker. For "Fi&le" it measures "Fi" and underlines 'l'.
      int underlineRectX = mTextLocation.x + fm.stringWidth(getTitle().substring(0, mnemonics));
      int underlineRectY = mTextLocation.y;
      int underlineRectWidth = fm.charWidth(getTitle().charAt(mnemonics));
      int underlineRectHeight = 1;
      // The underline is one pixel high, drawn one pixel below the baseline.
      g.fillRect(underlineRectX, underlineRectY + 1, underlineRectWidth, underlineRectHeight);
      // Font and colour are restored so the component's later painting is unaffected.
      g.setFont(font);
      g.setColor(color);
    }
    else
    {
      super.paintBorder(c, g, x, y, width, height);
    }
  }

  /**
   * Priority is the explicit title colour, then the look-and-feel default, then the component's
   * foreground. The result is null only if all are absent and c is null.
   */
  private Color getColor(Component c)
  {
    Color color = getTitleColor();
    if (color != null)
    {
      return color;
    }

    color = UIManager.getColor("TitledBorder.titleColor");
    if (color != null)
    {
      return color;
    }

    return (c != null) ? c.getForeground() : null;
  }

  /**
   * Shrinks dest in place to its overlap with the given rectangle, and returns false if the
   * overlap is empty. dest is modified even then. For example, (0,0,100,20) with (10,5,30,30)
   * gives (10,5,30,15) and true.
   */
  private static boolean computeIntersection(Rectangle dest, int rx, int ry, int rw, int rh)
  {
    int x1 = Math.max(rx, dest.x);
    int x2 = Math.min(rx + rw, dest.x + dest.width);
    int y1 = Math.max(ry, dest.y);
    int y2 = Math.min(ry + rh, dest.y + dest.height);
    dest.x = x1;
    dest.y = y1;
    dest.width = x2 - x1;
    dest.height = y2 - y1;

    if (dest.width <= 0 || dest.height <= 0)
    {
      return false;
    }
    return true;
  }

  /**
   * Returns the control which should get the focus for the border's mnemonic.
   * @return control which gets the focus for this border's mnemonic.
   * May be null: In this case the first component not being a label gets the focus.
   */
  public JComponent getFocusControl()
  {
    return mFocusControl;
  }

  /**
   * Sets the target for the focus request of the border's mnemonic.
   * Must be a component of the owner.<br/> 
   * Note: Only used for a border with mnemonics.
   * @param focusControl new focus control for this border, may be null to get the first component not being a label.
   */
  public void setFocusControl(JComponent focusControl)
  {
    mFocusControl = focusControl;
  }  

  public JComponent getOwner()
  {
    return mOwner;
  }
}
