/*
 * A vector view whose getType always reports VectorType.LINE.
 */
package de.dorrevia.mtext.tonic.view;

public class VectorLineView extends VectorView
{
  public VectorLineView(ParentedView parent)
  {
    super(parent);
  }

  public VectorType getType()
  {
    return VectorType.LINE;
  }
}
