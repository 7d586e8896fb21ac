package de.dorrevia.launch;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.ServiceLoader;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.osgi.framework.Bundle;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;
import org.osgi.framework.wiring.FrameworkWiring;

/**
 * The Content Designer's attachment section reads a PDF's form fields with the pdfbox bundle that
 * its manifest requires: resolved as the workbench launch's config.ini installs its bundles, the
 * plug-in loads pdfbox's classes from that bundle (without a wire the tooltip ends in a
 * NoClassDefFoundError). The bundles that carry the moms configuration library load its Castor
 * mapping.
 */
class WorkbenchBundleWiringTest {

    @Test
    void theBundlesLoadTheirLibrariesFromTheBundlesTheyRequire(@TempDir Path dir) throws Exception {
        Path home = Paths.get("../workbench/target/eclipse").toAbsolutePath().normalize();
        Properties ini = new Properties();
        try (Reader reader = Files.newBufferedReader(home.resolve("configuration/config.ini"))) {
            ini.load(reader);
        }
        Framework framework = ServiceLoader.load(FrameworkFactory.class).iterator().next()
            .newFramework(Map.of("org.osgi.framework.storage", dir.toString(), "osgi.ws", "gtk", "osgi.os", "linux",
                // classes load without starting their bundles, whose activators need the running platform
                "osgi.compatibility.eagerStart.LazyActivation", "false"));
        framework.start();
        try {
            Bundle contentDesigner = null;
            // the bundles that carry 005 and with it the moms configuration mapping
            List<Bundle> moms = new ArrayList<>();
            for (String entry : ini.getProperty("osgi.bundles").split(",")) {
                String file = entry.split("@")[0].substring("reference:file:".length());
                Bundle bundle = framework.getBundleContext().installBundle("reference:file:" + home.resolve("plugins").resolve(file));
                if ("de.dorrevia.mtext.tonic.workbench.contentDesigner".equals(bundle.getSymbolicName())) {
                    contentDesigner = bundle;
                } else if ("de.dorrevia.mtext.workbench.markingdesigner".equals(bundle.getSymbolicName())
                        || "de.dorrevia.tools.xml.config.moms".equals(bundle.getSymbolicName())) {
                    moms.add(bundle);
                }
            }
            framework.adapt(FrameworkWiring.class).resolveBundles(null);
            Class<?> fieldTree = contentDesigner.loadClass("org.apache.pdfbox.pdmodel.interactive.form.PDFieldTree");
            assertEquals("org.apache.pdfbox", ((org.osgi.framework.BundleReference) fieldTree.getClassLoader()).getBundle().getSymbolicName());
            // the mapping names 026's ColorFieldHandler: each of these bundles loads it beside its own Castor
            assertEquals(2, moms.size());
            for (Bundle bundle : moms) {
                bundle.loadClass("de.dorrevia.moms.castor.CastorMappingFactory").getMethod("getConfigurationMarshaller").invoke(null);
            }
        } finally {
            framework.stop();
            framework.waitForStop(30000);
        }
    }
}
