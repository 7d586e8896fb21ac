/*
 * Declares the native entry points of the "jniutil" library: system root directory, environment,
 * logon user, and file handles with range locks. The library must be loaded first, as JNIUtil's
 * initialize does, or calls throw UnsatisfiedLinkError.
 */
package de.dorrevia.jni.util.library;

/**
 * The native part of library "jniutil".
 */
public final class JNIUtilNative {
    private JNIUtilNative() {
        // private constructor to prevent instantiation
    }

    public static native String getSystemRootDirectory() throws JNIUtilException;
    /**
     * JNIUtil looks up a variable by matching the prefix "name=", so entries are read as
     * name=value strings.
     */
    public static native String[] getSystemEnvironment();
    
    /**
     * The returned int handle is what lock, unlock and releaseFileHandle take.
     */
    public static native int getFileHandle(String path) throws JNIUtilException;
    public static native void releaseFileHandle(int handle) throws JNIUtilException;
    
    public static native void lock(int handle, int offset, int length) throws JNIUtilException;
    public static native void unlock(int handle, int offset, int length) throws JNIUtilException;
    
    public static native String getLogonUser();
}
