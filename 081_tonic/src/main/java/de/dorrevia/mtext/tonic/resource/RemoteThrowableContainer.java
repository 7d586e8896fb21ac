package de.dorrevia.mtext.tonic.resource;

import de.dorrevia.mtext.tonic.utils.shared.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * A container for a remote exception for GWT support.
 */
public class RemoteThrowableContainer {

  private final String mMessage;
  private final RemoteThrowableContainer mCause;
  private final List<StackTraceElement> mStackTrace;
  private final String mOriginalClass;

  public RemoteThrowableContainer(Throwable t, RemoteThrowableContainer cause) {
    // Class.getName gives the plain class name, so an IOException is recorded as
    // "java.io.IOException".
    this(t.getClass().getName(), t.getMessage(), cause, convertFromNativeStack(t.getStackTrace()));
  }

  public RemoteThrowableContainer(String originalClass, String message, RemoteThrowableContainer cause,
      List<StackTraceElement> stackTrace) {
    this.mOriginalClass = originalClass;
    this.mMessage = message;
    this.mCause = cause;
    // A null stack trace becomes an empty list, so getStackTrace and toString's size() never see
    // null.
    this.mStackTrace = stackTrace == null ? new ArrayList<StackTraceElement>() : stackTrace;
  }

  /**
   * getter for stack trace elements
   * 
   * @return a List of Stack Trace elements
   */
  public List<StackTraceElement> getStackTrace() {
    return mStackTrace;
  }

  /**
   * getter for message
   * 
   * @return message text
   */
  public String getMessage() {
    return mMessage;
  }

  /**
   * getter for cause
   * 
   * @return the converted cause, or null if there is none
   */
  public RemoteThrowableContainer getCause() {
    return mCause;
  }

  public String getOriginalClass() {
    return mOriginalClass;
  }

  @Override
  public String toString() {
    // mCause is printed through its own toString, so the whole cause chain appears, one nested
    // level per cause.
    return "RemoteThrowableContainer [mMessage=" + mMessage + ", mStackTrace.size=" + mStackTrace.size()
        + ", mOriginalClassAsString=" + mOriginalClass + ", mCause=" + mCause + "]";
  }

  /**
   * Convert the exception cause hierarchy
   * 
   * @param throwable
   *          whose cause should be (recursively) serialized
   * @return the converted object
   */
  public static RemoteThrowableContainer convertThrowableHierarchy(Throwable throwable) {
    // Null input gives null. Each cause is converted before its wrapper, so the resulting chain
    // mirrors the original one level per cause.
    if (throwable == null) {
      return null;
    } else {
      RemoteThrowableContainer transformedThr;
      Throwable causeExc = throwable.getCause();
      if (causeExc != null) {
        // build the transformed exception out of the cause
        RemoteThrowableContainer transformedCause = convertThrowableHierarchy(causeExc);
        transformedThr = new RemoteThrowableContainer(throwable, transformedCause);
      } else {
        // no cause given, so do not add a transformed cause
        transformedThr = new RemoteThrowableContainer(throwable, null);
      }
      return transformedThr;
    }
  }

  /**
   * converts plain {@link java.lang.StackTraceElement} to implementations compatible to GWT
   * 
   * @param origStackTrace
   *          stack trace to convert
   * @return the converted stack trace (non-null list, possibly empty)
   */
  public static List<StackTraceElement> convertFromNativeStack(java.lang.StackTraceElement[] origStackTrace) {
    List<StackTraceElement> newStack = new ArrayList<StackTraceElement>();
    // If Utils.isNotEmpty rejects the array, the result is an empty list, never null.
    if (Utils.isNotEmpty(origStackTrace)) {
      for (int i = 0; i < origStackTrace.length; i++) {
        java.lang.StackTraceElement origStackElement = origStackTrace[i];
        // The unqualified StackTraceElement is a type of this package, which shadows java.lang.
        // The JDK type is always written fully qualified.
        newStack.add(new StackTraceElement(
            origStackElement.getClassName(),
            origStackElement.getMethodName(),
            origStackElement.getFileName(),
            origStackElement.getLineNumber()));
      }
    }
    return newStack;
  }

  public static java.lang.StackTraceElement convertToNativeStack(StackTraceElement orig) {
    // The declaring class, method, file and line number map one to one back to the JDK type.
    return new java.lang.StackTraceElement(orig.getDeclaringClass(), orig.getMethodName(), orig.getFileName(),
        orig.getLineNumber());
  }
}
