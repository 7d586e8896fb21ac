/*
 * Immutable holder that groups a tree position, a Data element and an optional part instance. The
 * two-argument constructor leaves the instance null, so callers of getCurrentInstance must allow
 * for null.
 */
package de.dorrevia.mtext.tonic.editor.controller;

import de.dorrevia.mtext.tonic.dom.Data;
import de.dorrevia.mtext.tonic.dom.element.TreePosition;
import de.dorrevia.mtext.tonic.dom.part.AbstractPartInstance;

public class EditDataInitParameter
  {
  private final TreePosition mPosition;
  private final Data mData;
  private final AbstractPartInstance mCurrentInstance;

  public EditDataInitParameter(TreePosition position, Data data)
    {
    mPosition = position;
    mData = data;
    mCurrentInstance = null;
    }

  public EditDataInitParameter(TreePosition position, Data data, AbstractPartInstance currentInstanceForDataPosition)
    {
    mPosition = position;
    mData = data;
    mCurrentInstance = currentInstanceForDataPosition;
    }

  public TreePosition getPosition()
    {
    return mPosition;
    }

  public Data getData()
    {
    return mData;
    }

  public AbstractPartInstance getCurrentInstance()
    {
    return mCurrentInstance;
    }
  }
