/*
 * Immutable record of one stack frame (declaring class, method, file and line) that prints in the
 * familiar trace format.
 */
package de.dorrevia.mtext.tonic.resource;

public class StackTraceElement {
    private final String mDeclaringClass;
    private final String mMethodName;
    private final String mFileName;
    private final int mLineNumber;

    public StackTraceElement(String declaringClass, String methodName, String fileName, int lineNumber) {
        mDeclaringClass = declaringClass;
        mMethodName = methodName;
        mFileName = fileName;
        mLineNumber = lineNumber;
    }

    public String getDeclaringClass() {
        return mDeclaringClass;
    }
    
    public String getMethodName() {
        return mMethodName;
    }
    
    public String getFileName() {
        return mFileName;
    }
    
    public int getLineNumber() {
        return mLineNumber;
    }
    
    @Override
    public String toString() {
        return mDeclaringClass + "." + mMethodName
                + ((mFileName != null && mLineNumber >= 0) ? ("(" + mFileName + ":" + mLineNumber + ")")
                        : ((mFileName != null) ? "(" + mFileName + ")" : "(Unknown Source)"));
    }
    
}
