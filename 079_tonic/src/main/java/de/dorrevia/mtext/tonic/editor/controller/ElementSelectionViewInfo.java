/*
 * Value object describing a selected view by its start position, its width and its place in a
 * selection list. Equality and hashing cover all four fields, comparing the view by its equals
 * method.
 */
package de.dorrevia.mtext.tonic.editor.controller;

import de.dorrevia.mtext.tonic.view.ParentedView;

public class ElementSelectionViewInfo<T extends ParentedView>
  {
  private final T mSelectedView;
  private final int mStartPositionMPT;
  private final int mWidthMPT;
  private final int mSelectionListPosition;

  public ElementSelectionViewInfo(T view, int startPositionMPT, int widthMPT)
    {
    // The list position defaults to -1.
    this(view, startPositionMPT, widthMPT, -1);
    }

  public ElementSelectionViewInfo(T view, int startPositionMPT, int widthMPT, int listPosition)
    {
    mSelectedView = view;
    mStartPositionMPT = startPositionMPT;
    mWidthMPT = widthMPT;
    mSelectionListPosition = listPosition;
    }

  public T getSelectedView()
    {
    return mSelectedView;
    }

  public int getStartPosition()
    {
    return mStartPositionMPT;
    }

  public int getWidth()
    {
    return mWidthMPT;
    }

  public int getSelectionListPosition()
    {
    return mSelectionListPosition;
    }

  public boolean isTextSelection()
    {
    // Fixed at false for this class.
    return false;
    }

  @Override
  public int hashCode()
    {
    final int prime = 31;
    int result = 1;
    result = prime * result + mStartPositionMPT;
    result = prime * result + mWidthMPT;
    result = prime * result + mSelectionListPosition;
    // A null view adds 0, which matches equals, where two null views count as equal.
    result = prime * result + ((mSelectedView == null) ? 0 : mSelectedView.hashCode());
    return result;
    }

  @Override
  public boolean equals(Object obj)
    {
    if (this == obj)
      {
      return true;
      }
    if (obj == null)
      {
      return false;
      }
    // Comparing getClass instead of using instanceof means a subclass instance never equals a base
    // instance, which keeps equals symmetric.
    if (getClass() != obj.getClass())
      {
      return false;
      }
    ElementSelectionViewInfo other = (ElementSelectionViewInfo) obj;
    if (mStartPositionMPT != other.mStartPositionMPT)
      {
      return false;
      }
    if (mWidthMPT != other.mWidthMPT)
      {
      return false;
      }
    if (mSelectionListPosition != other.mSelectionListPosition)
      {
      return false;
      }
    if (mSelectedView == null)
      {
      if (other.mSelectedView != null)
        {
        return false;
        }
      }
    else if (!mSelectedView.equals(other.getSelectedView()))
      {
      return false;
      }
    return true;
    }
  }
