package org.apache.xmlgraphics.util;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Service-providers are described using the <em>"provider-configuration
 * file"</em> described in the JDK library documentation of <code>java.util.ServiceLoader</code>.
 *
 */
public class Service {
    private static final Log LOG = LogFactory.getLog(Service.class);

    /**
     * Method that is similar to the deprecated method
     * <code>sun.misc.Service.providers(Class, ClassLoader)</code>
     *
     * @param cls
     *            class which is used as the "base class" for a service
     * @return an iterator of instances of subclasses of the class "cls" that are implementations
     *            of the specified service. Only implementations which have
     *            a public no-arguments constructor are returned.
     */
    public static synchronized Iterator providers(Class cls) {
        // Both convenience overloads synchronize on the Service class; the three-argument form
        // does not.
        return providers(cls, true);
    }

    /**
     * Method that is similar to the deprecated method
     * <code>sun.misc.Service.providers(Class, ClassLoader)</code>
     * but with the additional argument returnInstances.
     *
     * @param cls
     *            class which is used as the "base class" for a service
     * @param returnInstances
     *            if true then the returned iterator gives instances of the found classes otherwise
     *            the returned iterator gives only the names
     * @return an iterator of instances of subclasses of the class "cls" that are implementations
     *            of the specified service. Only implementations which have
     *            a public no-arguments constructor are returned.
     */
    public static synchronized Iterator providers(Class cls, boolean returnInstances) {
        // The loader is tried in fixed order: thread context loader, then the loader of cls, then
        // this class's loader, then the system loader. Each step runs only if the previous one
        // gave null or was refused by a SecurityException.
        ClassLoader cl = null;
        try {
            cl = Thread.currentThread().getContextClassLoader();
        } catch (SecurityException se) {
            LOG.debug("Can not get context class loader", se);
        }

        if (cl == null) {
            try {
                // getClassLoader returns null for classes loaded by the bootstrap loader, such as
                // JDK classes.
                cl = cls.getClassLoader();
            } catch (SecurityException se) {
                LOG.debug("Can not get class loader of " + cls.getName(), se);
            }
        }

        if (cl == null) {
            cl = Service.class.getClassLoader();
        }

        // if still null, fall back to the system class loader
        if (cl == null) {
            cl = ClassLoader.getSystemClassLoader();
        }
        return providers(cls, returnInstances, cl);
    }

    /**
     * Method that is similar to the deprecated method
     * <code>sun.misc.Service.providers(Class, ClassLoader)</code>
     * but with the additional arguments returnInstances and cl.
     *
     * @param cls
     *            class which is used as the "base class" for a service
     * @param returnInstances
     *            if true then the returned iterator gives instances of the found classes otherwise
     *            the returned iterator gives only the names
     * @param cl
     *            the classloader which is then used to retrieve a list of the service-providers
     *            for the class cls.
     * @return an iterator of instances of subclasses of the class "cls" that are implementations
     *            of the specified service. Only implementations which have
     *            a public no-arguments constructor are returned.
     */
    @SuppressFBWarnings("SECCRLFLOG")
    public static Iterator providers(Class cls, boolean returnInstances, ClassLoader cl) {
        // Every resource of this name visible to cl is read, one per jar or directory that has it.
        String serviceFile = "META-INF/services/" + cls.getName();
        List result = new ArrayList();

        // Direct callers may pass null; an empty iterator is returned instead of throwing.
        if (cl == null) {
            LOG.debug("Can not get class loader of " + cls.getName());
            return result.iterator(); // return an empty list
        }

        Enumeration e;
        try {
            e = cl.getResources(serviceFile);
        } catch (IOException ioe) {
            LOG.debug("Classloader " + cl.toString() + "did not load " + serviceFile, ioe);
            return result.iterator(); // return an empty list
        }

        Object item;
        // Names already added are skipped, so when several files list the same class the first one
        // found wins and only one instance is made.
        Set<String> addedClasses = new HashSet<String>();
        boolean debug = LOG.isDebugEnabled();

        while (e.hasMoreElements()) {
            try {
                // each provider-configuration file
                URL u = (URL) e.nextElement();
                InputStream is = u.openStream();
                Reader r = new InputStreamReader(is, "UTF-8");
                BufferedReader br = new BufferedReader(r);

                try {
                    // Errors are caught per line so one bad provider entry does not drop the other
                    // entries in the same file.
                    for (String line = br.readLine(); line != null; line = br.readLine()) {
                        try {
                            String classname = parseClassname(line);
                            if ((classname != null) && !addedClasses.contains(classname)) {
                                addedClasses.add(classname);

                                item = getItemFromClassname(classname, returnInstances, cl, debug);
                                if (debug) {
                                    LOG.debug("Adding item " + item
                                            + " from classloader " + cl.getName()
                                            + " (" + cl.toString() + ")");
                                }
                                result.add(item);
                            }

                        } catch (Exception ex) {
                            if (debug) {
                                LOG.debug(ex.getMessage(), ex);
                            }
                        } catch (LinkageError le) {
                            if (debug) {
                                LOG.debug(le.getMessage(), le);
                            }
                        }

                    }
                } finally {
                    // Closing br also closes is; the second close is harmless.
                    IOUtils.closeQuietly(br);
                    IOUtils.closeQuietly(is);
                }
            } catch (Exception ex) {
                if (debug) {
                    LOG.debug(ex.getMessage(), ex);
                }
            } catch (LinkageError le) {
                if (debug) {
                    LOG.debug(le.getMessage(), le);
                }
            }
        }
        // Results keep discovery order: the order the loader returns resources, then line order
        // within each file.
        return result.iterator();
    }

    /**
     * Strips a '#' comment and surrounding whitespace from a line.
     *
     * @param line line to parse
     * @return classname from line, or null if the line is empty
     */
    private static String parseClassname(String line) {
        // '#' starts a comment anywhere on the line, so "a.B # note" yields "a.B"; blank and
        // comment-only lines give null.
        int idx = line.indexOf('#');
        if (idx != -1) {
            line = line.substring(0, idx);
        }
        line = line.trim();
        if (line.length() != 0) {
            return line;
        } else {
            return null;
        }
    }

    @SuppressFBWarnings("SECCRLFLOG")
    private static Object getItemFromClassname(String classname, boolean returnInstances,
                                         ClassLoader cl, boolean debug)
            throws InstantiationException, IllegalAccessException, ClassNotFoundException {
        Object item;
        if (returnInstances) {
            if (debug) {
                LOG.debug("Creating instance of " + classname);
            }
            // newInstance needs an accessible no-argument constructor; its failures propagate to
            // the per-line catch in providers.
            item = cl.loadClass(classname).newInstance();
        } else {
            item = classname;
        }
        return item;
    }

}
