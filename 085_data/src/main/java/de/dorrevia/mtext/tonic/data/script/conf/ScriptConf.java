/*
 * Holds the script settings and answers, for an absolute script name, which InBrowserHandling
 * applies. The static block registers a deserializing factory under SCRIPT_CONF when the class is
 * initialised.
 */
package de.dorrevia.mtext.tonic.data.script.conf;

import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.tonic.resource.loader.RepresentationFactoryRegistry;
import de.dorrevia.mtext.tonic.resource.loader.Resource;
import de.dorrevia.mtext.tonic.serialize.DeserializedObjectRepresentationFactory;

import java.util.ArrayList;
import java.util.List;

public class ScriptConf {
	public static final Resource.RepresentationKey<ScriptConf> SCRIPT_CONF =
			new Resource.RepresentationKey<>("script_conf");

	static {
		RepresentationFactoryRegistry.getInstance()
				.register(new DeserializedObjectRepresentationFactory(ScriptConf.class, SCRIPT_CONF));
	}
	
	private final List<Script> mScripts = new ArrayList<>();
	
    public ScriptConf() {}

    /**
     * A null iterable gives an empty configuration, and the scripts are copied into the class's
     * own list.
     */
    public ScriptConf(Iterable<Script> scripts) {
        if (scripts != null) {
            for (Script script : scripts) {
                mScripts.add(script);
            }
        }
    }

	/**
	 * Returns the internal list itself, not a copy.
	 */
	public Iterable<Script> getScripts() {
		return mScripts;
	}

	/**
	 * Linear scan in list order. If names are duplicated, the first matching entry wins, and null
	 * is returned when no name matches.
	 */
	public InBrowserHandling getInBrowserHandling(DocumentName absoluteScriptName) {
		for (Script script : mScripts) {
			if (DocumentName.fromResourceName(script.getName()).equals(absoluteScriptName)) {
				return script.getInBrowser();
			}
		}
		return null;
	}
}
