/*
 * Immutable result of running a program: a return code, an error message and an error variable
 * number, all set by the package-private constructor and only read afterwards.
 */
package de.dorrevia.mtext.editor.model;

public class ProgramExecutionResult {

  private final int mReturnCode;
  private final String mErrorMessage;
  private final int mErrorVariable;

  ProgramExecutionResult(int returnCode, String errorMessage, int errorVariable) {
    mReturnCode = returnCode;
    mErrorMessage = errorMessage;
    mErrorVariable = errorVariable;
  }

  public int getReturnCode() {
    return mReturnCode;
  }

  public String getErrorMessage() {
    return mErrorMessage;
  }

  public int getErrorVariable() {
    return mErrorVariable;
  }
}
