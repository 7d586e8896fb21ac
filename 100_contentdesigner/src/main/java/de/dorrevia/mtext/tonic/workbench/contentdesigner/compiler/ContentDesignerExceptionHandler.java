package de.dorrevia.mtext.tonic.workbench.contentdesigner.compiler;

import de.dorrevia.mtext.api.MTextException;
import de.dorrevia.mtext.api.databinding.DataSourceNotSetException;
import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.tonic.data.DataException;
import de.dorrevia.mtext.tonic.data.DataExceptionHandler;
import de.dorrevia.mtext.tonic.data.SetTemplateParamException;
import de.dorrevia.mtext.tonic.data.ValidationProblemException;
import de.dorrevia.mtext.tonic.exception.PriorityExceptionHandler;
import de.dorrevia.mtext.tonic.serialize.InputLocation;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.workbench.common.compiler.TonicErrorMarkerInfo;
import de.dorrevia.mtext.tonic.workbench.common.compiler.TonicExceptionHandler;
import de.dorrevia.mtext.tonic.workbench.contentdesigner.editors.ContentDesigner;
import de.dorrevia.mtext.workbench.common.CommonPlugin;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;

/**
 * Collects the exceptions of one content-designer phase (mType) for the current file as error
 * marker infos. Each distinct info is recorded and passed on only once.
 */
public class ContentDesignerExceptionHandler extends TonicExceptionHandler implements DataExceptionHandler,
    PriorityExceptionHandler
{
  public enum ExceptionHandlerType
  {
    INIT_EDITOR, UPDATE, INSTANTIATE, FORMAT, PAINT, FILL_DATA_BINDING_PROPERTIES, SET_TEMPLATE_PARAM;
  }

  private IFile mCurrentFile;
  private final ExceptionHandlerType mType;
  private final ContentDesigner mDesigner;
  private TonicErrorMarkerInfoFactory mFactory;

  public ContentDesignerExceptionHandler(ContentDesigner designer, ExceptionHandlerType type)
  {
    mDesigner = designer;
    mType = type;
    mFactory = new TonicErrorMarkerInfoFactory(mDesigner);
  }

  @Override
  public void handleUncategorizedException(Exception exception)
  {
    // If the factory returns null, the exception is neither recorded nor passed to the base
    // handler.
    TonicErrorMarkerInfo errorMarkerInfo = mFactory.createErrorMarkerInfo(exception);

    if (errorMarkerInfo != null)
      handleInfo(exception, errorMarkerInfo);
  }

  public void handleDataException(DataException exception)
  {
    // special logic to handle data exceptions
    if (exception instanceof ValidationProblemException)
    {
      // ignore all exceptions which are fired in data-node validation
      if (((ValidationProblemException)exception).isFromDataNodeValidation())
        return;
    }

    // The info is created before the check, but it is used only when a dedicated data-exception
    // factory exists. Otherwise the generic path creates it again.
    TonicErrorMarkerInfo errorMarkerInfo = mFactory.createErrorMarkerInfo(exception);
    // check whether factory has a dataException factory for this dataException
    if (mFactory.hasAvailableDataExceptionFactory(exception))
    {
      if (errorMarkerInfo != null)
        handleInfo(exception, errorMarkerInfo);
    }
    else
    {
      handleUncategorizedException(exception);
    }
  }

  /**
   * Add the error markerInfo to the list, if it is not yet contained in the list.
   * 
   * @param exception
   * @param errorMarkerInfo
   */
  private void handleInfo(Exception exception, TonicErrorMarkerInfo errorMarkerInfo)
  {
    /*
     * Attention: Value-Equality is essential here. Otherwise each data-value is reported if error-reporting is
     * active in PageView; because for each new data-value the updateData() method is called with the complete
     * data-tree and all fireOnValueChanged() methods are called.
     */
    TonicErrorMarkerInfo tonicErrorMarkerInfo = findMarkerInfo(errorMarkerInfo, mErrorMarkerInfos);
    if (tonicErrorMarkerInfo == null)
    {
      // new error-info is reported for the first time
      mErrorMarkerInfos.add(errorMarkerInfo);
      super.handleUncategorizedException(exception);  // don't throw again!
    }
  }

  /**
   * Init this handler before use and clear the exception list. Keeps the previously reported errors in
   * mPreviousErrors.
   * 
   * @param file the file for which this exception handler is used for.
   */
  public void init(IFile file)
  {
    init(file, true);
  }

  /**
   * Init this handler before use. Keeps the previously reported errors in mPreviousErrors.
   * 
   * @param file the file for which this exception handler is used for.
   * @param clearExceptions clear the exception list: previous exceptions
   */
  public void init(IFile file, boolean clearExceptions)
  {
    mCurrentFile = file;
    mFactory.setCurrentFile(file);
    // mPreviousErrors is captured only on the first init. Later inits never overwrite it.
    if (mPreviousErrors == null)
    {
      mPreviousErrors = mErrorMarkerInfos;
    }

    if (clearExceptions)
    {
      mErrorMarkerInfos = new ArrayList<TonicErrorMarkerInfo>();
      clearExceptions();
    }
    else
    {
      // A fresh copy, so later additions don't change the list object that mPreviousErrors may
      // still hold.
      mErrorMarkerInfos = new ArrayList<TonicErrorMarkerInfo>(mErrorMarkerInfos);
    }
  }

  public void logExceptions(Class clazz)
  {
    for (Exception exception : getAllExceptions())
    {
      String message = exception.getMessage();
      message = mCurrentFile.toString() + ": " + mType + ": " + message;

      if (exception instanceof SerializationException)
      {
        DocumentName documentName = ((SerializationException)exception).getResourceName();
        if (documentName != null)
          message += MessageFormat.format(" in {0}", documentName);
        InputLocation location = ((SerializationException)exception).getLocation();
        if (location != null)
          message += MessageFormat.format(" at line {0} column {1}.", location.getLineNumber(),
              location.getColumnNumber());
        // A null clazz falls back to this handler's class.
        CommonPlugin.logTrace(clazz == null ? getClass() : clazz, message, exception);
      }
      else if (exception instanceof MTextException)
      {
        Iterator reasons = ((MTextException)exception).getReasons();
        message = ExceptionHandlerUtils.addReasonsToMessage(message, reasons);
        CommonPlugin.logTrace(clazz == null ? getClass() : clazz, message, exception);
      }
      else
      {
        message = ExceptionHandlerUtils.addCausesToMessage(message, exception);
        message = ExceptionHandlerUtils.addSuppressedToMessage(message, exception);
        CommonPlugin.logTrace(clazz == null ? getClass() : clazz, message, exception);
      }
    }
  }

  /**
   * Returns the type of this exception handler
   * 
   * @return the type
   */
  public ExceptionHandlerType getType()
  {
    return mType;
  }

  public List<TonicErrorMarkerInfo> getErrorMarkerInfos()
  {
    return mErrorMarkerInfos;
  }

  @Override
  public boolean isPrefferedFor(Exception e)
  {
    // These two exceptions are claimed only by the SET_TEMPLATE_PARAM handler. Every other type
    // declines them regardless of the default.
    if (e instanceof SetTemplateParamException || e instanceof DataSourceNotSetException)
    {
      if (mType == ExceptionHandlerType.SET_TEMPLATE_PARAM)
        return true;
      else
        return false;
    }
    return PriorityExceptionHandler.super.isPrefferedFor(e);
  }

  /**
   * <code>attributesBefore</code>-error was changed to <code>attributesAfter</code>. expects that both maps define
   * valid keys for TonicErrorMarkerInfo#updateAttribute().
   * 
   * @param file
   * @param attributesBefore
   * @param attributesAfter
   */
  public void updateErrorMarkerInfo(IFile file, Map<String, Object> attributesBefore,
      Map<String, Object> attributesAfter)
  {
    if (mErrorMarkerInfos == null || mErrorMarkerInfos.isEmpty())
      return;
    for (TonicErrorMarkerInfo tonicErrorMarkerInfo : mErrorMarkerInfos)
    {
      // The file is matched by comparing toString values ignoring case.
      if (tonicErrorMarkerInfo.getFile().toString().equalsIgnoreCase(file.toString())
          && tonicErrorMarkerInfo.compareAttributes(attributesBefore))
      {
        Object att = attributesAfter.get(IMarker.LINE_NUMBER);
        // A missing key becomes -1 and is written whenever it differs. For example, with no
        // CHAR_END in attributesAfter, an end of 42 is updated to -1.
        int attr = att != null ? ((Integer)att).intValue() : -1;
        if (tonicErrorMarkerInfo.getLineNumber() != attr)
        {
          tonicErrorMarkerInfo.updateAttribute(IMarker.LINE_NUMBER, attr);
        }
        att = attributesAfter.get(IMarker.CHAR_START);
        attr = att != null ? ((Integer)att).intValue() : -1;
        if (tonicErrorMarkerInfo.getStartPosition() != attr)
        {
          tonicErrorMarkerInfo.updateAttribute(IMarker.CHAR_START, attr);
        }
        att = attributesAfter.get(IMarker.CHAR_END);
        attr = att != null ? ((Integer)att).intValue() : -1;
        if (tonicErrorMarkerInfo.getEndPosition() != attr)
        {
          tonicErrorMarkerInfo.updateAttribute(IMarker.CHAR_END, attr);
        }
      }
    }

  }
}
