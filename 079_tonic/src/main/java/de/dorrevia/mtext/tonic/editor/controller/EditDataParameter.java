package de.dorrevia.mtext.tonic.editor.controller;

import de.dorrevia.mtext.tonic.data.DataNode;
import de.dorrevia.mtext.tonic.data.Language;
import de.dorrevia.mtext.tonic.view.SpanDataView;

/**
 * This is a POJO class used in current editor implementation to transfer data between the editor's controller and other
 * components.
 */
public class EditDataParameter
  {
  /**
   * Immutable after construction. Values are stored as passed, without null checks.
   */
  private final SpanDataView mDataView;
  private final DataNode mDataNode;
  private final int mOffset;
  private final Language mLanguage;

  public EditDataParameter(SpanDataView dataView, DataNode dataNode, int offset, Language language)
    {
    mDataView = dataView;
    mDataNode = dataNode;
    mOffset = offset;
    mLanguage = language;
    }

  public SpanDataView getDataView()
    {
    return mDataView;
    }

  public DataNode getDataNode()
    {
    return mDataNode;
    }

  public int getOffset()
    {
    return mOffset;
    }

  public Language getLanguage()
    {
    return mLanguage;
    }
  }
