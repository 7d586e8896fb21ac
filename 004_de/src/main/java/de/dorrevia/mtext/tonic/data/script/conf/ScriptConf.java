/*
 * Keeps a list of Script entries and answers which in-browser handling applies to a given absolute
 * document name. When the class is initialized, the static block registers a deserializing factory
 * under the "script_conf" representation key, so resources can be loaded as this class.
 */
package de.dorrevia.mtext.tonic.data.script.conf;

import de.dorrevia.mtext.resource.DocumentName;
import de.dorrevia.mtext.tonic.resource.loader.RepresentationFactoryRegistry;
import de.dorrevia.mtext.tonic.resource.loader.Resource;
import de.dorrevia.mtext.tonic.serialize.DeserializedObjectRepresentationFactory;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ScriptConf
{
  public final static Resource.RepresentationKey<ScriptConf> SCRIPT_CONF = new Resource.RepresentationKey<>("script_conf");

  static {
    RepresentationFactoryRegistry.getInstance().register(new DeserializedObjectRepresentationFactory<>(ScriptConf.class, SCRIPT_CONF));
  }

  private final List<Script> mScripts = new ArrayList<>();

  public ScriptConf() {}

  /**
   * A null iterable leaves the list empty; otherwise scripts are copied in iteration order.
   */
  public ScriptConf(Iterable<Script> scripts) {
    if (scripts != null) {
      for (Script script : scripts) {
        mScripts.add(script);
      }
    }
  }

  public Iterable<Script> getScripts() { return mScripts; }

  /**
   * Each script name is turned into a DocumentName and compared with equals. The first match in
   * list order wins, and null means no script matched.
   */
  public InBrowserHandling getInBrowserHandling(DocumentName absoluteScriptName) {
    Iterator<Script> iter = mScripts.iterator();
    while (iter.hasNext()) {
      Script script = iter.next();
      if (DocumentName.fromResourceName(script.getName()).equals(absoluteScriptName)) {
        return script.getInBrowser();
      }
    }
    return null;
  }
}
