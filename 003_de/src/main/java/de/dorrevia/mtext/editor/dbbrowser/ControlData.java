package de.dorrevia.mtext.editor.dbbrowser;

import de.dorrevia.util.context.ContextException;

import java.io.File;
import java.io.IOException;

/**
 * The content of a control file: where the data comes from, how the browse window looks and
 * which result fields are handed back as variables.
 */
public class ControlData
{
  private final DataSetup mDataSetup;

  private final FormSetup mFormSetup;

  private final VariablesList mVariables;

  public static ControlData readControlData(File controlFile, CallType callType)
    throws ContextException, IOException
  {
    ControlDataReader reader = new ControlDataReader(controlFile);
    try
    {
      return new ControlData(DataSetup.readDataSetup(reader), FormSetup.readFormSetup(reader),
        VariablesList.readVariables(reader, callType));
    }
    finally
    {
      reader.release();
    }
  }

  private ControlData(DataSetup dataSetup, FormSetup formSetup, VariablesList variables)
  {
    mDataSetup = dataSetup;
    mFormSetup = formSetup;
    mVariables = variables;
  }

  public DataSetup getDataSetup()
  {
    return mDataSetup;
  }

  public FormSetup getFormSetup()
  {
    return mFormSetup;
  }

  public VariablesList getVariables()
  {
    return mVariables;
  }
}
