/*
 * Gives each thread created without a usable name one built from its runtime class name and the
 * number the platform put in its default name. Each constructor lets Thread set the name first,
 * then initName keeps a non-empty given name and otherwise replaces it. An unnamed instance of a
 * subclass Worker that Thread called "Thread-3" becomes "Worker (3)".
 */
package de.dorrevia.mtext.util.misc;

/**
 * Class extending {@link Thread} which creates a default thread name when
 * instantiated with no name.
 *
 * The default thread name has format classname+space+('(threadID)')
 */
public class NamedThread extends Thread
{
    private static final String DEFAULT_NAME_PREFIX = "Thread-";

    private static final String UNKNOWN_NAME_LABEL = "n/a";

    private static final String PACKAGE_DELIMITER = ".";

    public NamedThread()
    {
        super();
        initName(null);
    }

    public NamedThread(Runnable target)
    {
        super(target);
        initName(null);
    }

    public NamedThread(String name)
    {
        super(name);
        initName(name);
    }

    public NamedThread(ThreadGroup group, Runnable target)
    {
        super(group, target);
        initName(null);
    }

    public NamedThread(Runnable target, String name)
    {
        super(target, name);
        initName(name);
    }

    public NamedThread(ThreadGroup group, String name)
    {
        super(group, name);
        initName(name);
    }

    public NamedThread(ThreadGroup group, Runnable target, String name)
    {
        super(group, target, name);
        initName(name);
    }

    public NamedThread(ThreadGroup group, Runnable target, String name, long stackSize)
    {
        super(group, target, name, stackSize);
        initName(name);
    }


    /**
     * Null and empty both count as missing, so an explicit "" is replaced as well.
     */
    private boolean isNameValid(String name)
    {
        if(name == null)
        {
            return false;
        }
        else
        if(name.length() > 0)
        {
            return true;
        }

        return false;
    }

    /**
     * An empty name yields "n/a", so new NamedThread("") becomes "NamedThread (n/a)"; names
     * without the "Thread-" prefix are returned whole.
     */
    private String getThreadID()
    {
        String name = getName();
        if(name == null)
        {
            return UNKNOWN_NAME_LABEL;
        }
        else
        if(name.length() <= 0)
        {
            return UNKNOWN_NAME_LABEL;
        }
        else
        if(name.startsWith(DEFAULT_NAME_PREFIX))
        {
            return name.substring(DEFAULT_NAME_PREFIX.length());
        }

        return name;
    }

    /**
     * getClass reports the runtime subclass; only text after the last dot is kept, so nested
     * classes keep their "$" form, such as "Outer$Inner".
     */
    private String getOnlyClassName(Object object)
    {
        String fullName = object.getClass().getName();

        int pos = fullName.lastIndexOf(PACKAGE_DELIMITER);
        if(pos < 0)
        {
            return fullName;
        }

        return fullName.substring(pos+1);
    }

    private void initName(String name)
    {
        if(isNameValid(name) == true)
        {
            return;
        }

        setName(getOnlyClassName(this) + " (" + getThreadID() + ")");
    }
}
