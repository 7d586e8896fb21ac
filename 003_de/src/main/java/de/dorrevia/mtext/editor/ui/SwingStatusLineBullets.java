/*
 * Shows the current bullet type as centered text plus an icon in a 30-pixel-wide label whose
 * height comes from the owning status line. refresh sets the text and looks up the icon from the
 * bullet type's ident. The constructor calls the inherited update only after the label exists.
 */
package de.dorrevia.mtext.editor.ui;

import de.dorrevia.mtext.editor.model.BulletType;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.SwingConstants;

public class SwingStatusLineBullets extends StatusLineBullets
  implements ISwingStatusLineComponent
{
  private static final int WIDTH = 30;

  private SwingStatusLineLabelComponent mLabel;

  public SwingStatusLineBullets(StatusLine parent)
  {
    super(parent);

    mLabel = new SwingStatusLineLabelComponent();
    mLabel.setHorizontalAlignment(SwingConstants.CENTER);
    int height = mParent.getStatusLineHeight();

    mLabel.setPreferredSize(new java.awt.Dimension(WIDTH, height));
    update();
  }

  /**
   * @see de.dorrevia.mtext.editor.ui.StatusLineComponent#refresh()
   */
  public void refresh()
  {
    if (mLabel != null)
    {
      mLabel.setText(getText());

      Icon ico = resolveIcon(SwingStatusLineBullets.this.getBulletType());
      mLabel.setIcon(ico);
    }
  }

  /**
   * Maps the ident to a bundled GIF: 1 gives bullets, 2 numbering, 3 letters, 4 and 5 both roman,
   * and 6 multilevel. Any other ident yields null, which clears the label's icon.
   */
  private static Icon resolveIcon(BulletType bulletType)
  {
    Icon result;
    int type = bulletType.getIdent();
    switch (type)
    {
    case 1:
      result = SwingUtil.getIcon("resource/bullets.gif");
      break;
    case 2:
      result = SwingUtil.getIcon("resource/numbering.gif");
      break;
    case 3:
      result = SwingUtil.getIcon("resource/letters.gif");
      break;
    case 4:
      result = SwingUtil.getIcon("resource/roman.gif");
      break;
    case 5:
      result = SwingUtil.getIcon("resource/roman.gif");
      break;
    case 6:
      result = SwingUtil.getIcon("resource/multilevel.gif");
      break;
    default:
      result = null;
      break;
    }

    return result;
  }

  /**
   * @see de.dorrevia.mtext.editor.ui.ISwingStatusLineComponent#getSwingComponent()
   */
  public JComponent getSwingComponent()
  {
    return mLabel;
  }
}
