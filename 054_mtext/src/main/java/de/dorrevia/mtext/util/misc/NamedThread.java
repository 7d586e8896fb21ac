package de.dorrevia.mtext.util.misc;

/**
 * This class provides basically the same functionality that the default 
 * Java <code>Thread</code> class provides. The only difference is, that if 
 * no name for a new thread is set explicitly, this implementation
 * uses the Java class name of the implementing class, too. For example,
 * if you create two threads in a class "<code>FooBar</code>" (which
 * is derived from <code>NamedThread</code>), both threads will be named
 * after <code>FooBar</code>.
 * 
 * <p>The default Java <code>Thread</code> implementation gives a name
 * like "<code>Thread-N</code>", in which <code>N</code> is replaced
 * by a number. Especially for one-liner applications, where a new thread
 * is instantiated and started within a short piece of code, there is no
 * reasonable way for finding out which class spawned which thread. This
 * problem vanishes when using this <code>NamedThread</code> implementation.
 */
public class NamedThread extends Thread
{
    /**
     * The default prefix for dynamically generated thread names.
     */
    private static final String DEFAULT_NAME_PREFIX = "Thread-";
    
    /**
     * The label used as thread ID if the current thread name is
     * missing or empty.
     */
    private static final String UNKNOWN_NAME_LABEL = "n/a";

    /**
     * The delimiter for the package names in the Java package name.
     */
    private static final String PACKAGE_DELIMITER = ".";

    // ==========================================================================

    /**
     * See {@link java.lang.Thread#Thread()}.
     */
    public NamedThread()
    {
        super();
        initName(null);
    }

    /**
     * See {@link java.lang.Thread#Thread(Runnable)}.
     */
    public NamedThread(Runnable target)
    {
        super(target);
        initName(null);
    }

    /**
     * See {@link java.lang.Thread#Thread(String)}.
     */
    public NamedThread(String name)
    {
        super(name);
        initName(name);
    }
    
    /**
     * See {@link java.lang.Thread#Thread(ThreadGroup, Runnable)}.
     */
    public NamedThread(ThreadGroup group, Runnable target)
    {
        super(group, target);
        initName(null);
    }

    /**
     * See {@link java.lang.Thread#Thread(Runnable, String)}.
     */
    public NamedThread(Runnable target, String name)
    {
        super(target, name);
        initName(name);
    }

    /**
     * See {@link java.lang.Thread#Thread(ThreadGroup, String)}.
     */
    public NamedThread(ThreadGroup group, String name)
    {
        super(group, name);
        initName(name);
    }

    /**
     * See {@link java.lang.Thread#Thread(ThreadGroup, Runnable, String)}.
     */
    public NamedThread(ThreadGroup group, Runnable target, String name)
    {
        super(group, target, name);
        initName(name);
    }

    /**
     * See {@link java.lang.Thread#Thread(ThreadGroup, Runnable, String, long)}.
     */
    public NamedThread(ThreadGroup group, Runnable target, String name, long stackSize)
    {
        super(group, target, name, stackSize);
        initName(name);
    }

    // ==============================================================================
    
    private boolean isNameValid(String name)
    {
        if (name == null) return false;
        return (name.length() > 0);
    }
    
    private String getThreadID()
    {
        String name = getName();
        if (name == null) return UNKNOWN_NAME_LABEL;
        if (name.length() <= 0) return UNKNOWN_NAME_LABEL;
        if (name.startsWith(DEFAULT_NAME_PREFIX))
        {
            // this assumes, that there is a number in the character
            // string after the prefix which distinguishes between
            // several threads:
            return name.substring(DEFAULT_NAME_PREFIX.length());
        }
        else
        {
            return name;
        }
    }
    
    private String getOnlyClassName(Object object)
    {
        String fullName = object.getClass().getName();
        int pos = fullName.lastIndexOf(PACKAGE_DELIMITER);
        if (pos < 0) return fullName;
        return fullName.substring(pos + 1);
    }
    
    private void initName(String name)
    {
        if (isNameValid(name))
        {
            return;
        }
                
        setName(getOnlyClassName(this) + " (" + getThreadID() + ")");
    }

}
