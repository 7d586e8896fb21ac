/*
 * Carries one client-side log message to be sent on: its text, level and logger name, an optional
 * converted throwable, and two strings naming the GWT permutation and module that produced it. All
 * six fields are set once in the constructor and are only read afterwards, with no checks or
 * defaults applied to them.
 */
package de.dorrevia.mtext.tonic.resource;

/**
 * A container for a client side logging message.
 */
public class RemoteLogContainer {
  private final String mMessage;
  private final LogLevel mLevel;
  private final RemoteThrowableContainer mThrowableContainer;
  private final String mLoggerName;
  private final String mPermutationStrongName;
  private final String mModuleName;

  public RemoteLogContainer(String message, LogLevel level, String loggerName,
      RemoteThrowableContainer throwableContainer, String permutationStrongName, String moduleName) {
    mMessage = message;
    mLevel = level;
    mLoggerName = loggerName;
    mThrowableContainer = throwableContainer;
    mPermutationStrongName = permutationStrongName;
    mModuleName = moduleName;
  }

  public String getMessage() {
    return mMessage;
  }

  public LogLevel getLevel() {
    return mLevel;
  }

  public RemoteThrowableContainer getThrowableContainer() {
    return mThrowableContainer;
  }

  public String getLoggerName() {
    return mLoggerName;
  }

  public String getPermutationStrongName() {
    return mPermutationStrongName;
  }

  public String getModuleName() {
    return mModuleName;
  }
}
