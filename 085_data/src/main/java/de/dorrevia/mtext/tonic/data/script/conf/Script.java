/*
 * Holds a script's name and how it is handled in the browser. ScriptConf normalises the name with
 * DocumentName.fromResourceName before comparing it.
 */
package de.dorrevia.mtext.tonic.data.script.conf;

public class Script {
    private final String mName;
    private final InBrowserHandling mInBrowser;

    public Script(String name, InBrowserHandling inBrowser) {
        mName = name;
        mInBrowser = inBrowser;
    }

    public String getName() {
        return mName;
    }

    public InBrowserHandling getInBrowser() {
        return mInBrowser;
    }

}
