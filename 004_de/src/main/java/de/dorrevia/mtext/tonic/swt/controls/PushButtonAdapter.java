package de.dorrevia.mtext.tonic.swt.controls;

import de.dorrevia.mtext.tonic.view.InlineFieldView;
import de.dorrevia.mtext.tonic.view.proptypes.Point;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Composite;

/**
 * An SWT field adapter which only displays a canvas with a title.
 */
public class PushButtonAdapter extends SWTFieldAdapter<PushButtonPlaceholder, Object> {

  /**
   * There is no data node. The placeholder only shows the title, so value and description changes
   * have no effect.
   */
  PushButtonAdapter(final Composite parent, final String title, final Point size) {
    super(null, new PushButtonPlaceholder(parent, title));
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected void applyValue(final PushButtonPlaceholder widget, final Object value) {
    // nothing to be done here
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected Object toEditorValue(final Object value) {
    return value;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected void applyDescription(final PushButtonPlaceholder widget, final String value) {
    // nothing to be done here
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean needRecreate(final InlineFieldView view) {
    return false;
  }

  /**
   * Called when the title has changed.
   * 
   * @param title the title
   */
  public void updateTitle(final String title) {
    PushButtonPlaceholder control = getControl();
    control.updateTitle(title);
    // Redrawing is needed because updateTitle only stores the new title.
    control.redraw();
  }

  /**
   * Sets the border color.
   * 
   * @param color the color
   */
  public void applyBorderColor(final Color color) {
    getControl().setBorderColor(color);
  }
}
