/*
 * Holds the database and JDBC connection pool settings for the eraser service. loadFromContext
 * fills both from the MTextServer sections of the mtextserver.ini context, and the getters return
 * those same objects, so they reflect the file only after loadFromContext has run.
 */
package de.dorrevia.mtext.eraser.core;

import de.dorrevia.mtext.docstore.options.DatabaseOptions;
import de.dorrevia.mtext.docstore.options.JdbcConnectionPoolOptions;
import de.dorrevia.mtext.util.debug.Debug;
import de.dorrevia.mtext.util.misc.DefaultContextFactory;
import de.dorrevia.mtext.util.misc.Options;
import de.dorrevia.util.context.Context;
import de.dorrevia.util.context.ContextException;

import java.util.Properties;

public class EraserServiceOptions extends Options {

    private DatabaseOptions mDBOptions = new DatabaseOptions();

    private JdbcConnectionPoolOptions mJdbcPoolOptions = new JdbcConnectionPoolOptions();

    public EraserServiceOptions() {
        super("");
    }

    protected void setLocalFromProperties(Properties prop) {
    }

    @Override
    public String toString(String rootPath) {
        return "";
    }

    public void loadFromContext() {
        // If the default context cannot be created it stays null and is still passed to
        // locateContext below; the failure is only logged.
        Context defaultContext = null;
        try {
            defaultContext = DefaultContextFactory.getInstance();
        } catch (ContextException e) {
            Debug.message("Unable to load default options.", 2);
        } catch (Throwable e) {
            // any other error while creating the default context is only logged
            Debug.message(e.toString(), 2);
            Debug.message("Unable to load default options.", 2);
        }

        Context context = null;
        String resourceLocator = "file:ini:mtextserver.ini";
        // The ini locator is resolved through locateContext with the default context as second
        // argument, and the result feeds both option readers.
        context = this.locateContext(resourceLocator, defaultContext);
        String[] section = new String[]{"MTextServer", "Database"};
        mDBOptions.readContext(section, context);
        // Pool options are read from the MTextServer section itself, database options from its
        // Database subsection.
        mJdbcPoolOptions.readContext("MTextServer", context);
    }

    /**
     * @return the {@link #mJdbcPoolOptions}
     */
    public JdbcConnectionPoolOptions getJdbcPoolOptions() {
        return mJdbcPoolOptions;
    }

    /**
     * @return the {@link #mDBOptions}
     */
    public DatabaseOptions getDBOptions() {
        return mDBOptions;
    }

}
