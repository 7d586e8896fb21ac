/*
 * A field adapter that has no data node and whose control is a dotted-frame placeholder. Values
 * and descriptions are ignored, values pass through toEditorValue unchanged, and it never asks to
 * be recreated for a changed field view.
 */
package de.dorrevia.mtext.tonic.swt.controls;

import de.dorrevia.mtext.tonic.view.InlineFieldView;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

public class SignatureAdapter extends SWTFieldAdapter
{
  public SignatureAdapter(Composite parent)
  {
    super(null, new SignaturePlaceHolder(parent, SWT.NONE));
  }

  @Override
  protected void applyValue(Control widget, Object value)
  {
  }

  @Override
  protected void applyDescription(Control widget, String value)
  {
  }

  @Override
  protected Object toEditorValue(Object value)
  {
    return value;
  }

  @Override
  public boolean needRecreate(InlineFieldView fieldView)
  {
    return false;
  }
}
