/*
 * Builds one root paint context per validation run and returns it wrapped in an
 * AFPPaintContextFactory, from which tasks derive child contexts. process creates the root context
 * from the config, finds the print file under the document root (or uses the root itself), and if
 * that node has a resource group child, processes all of the group's fields with a
 * PaintResourceGroupSFHandler bound to the root context.
 */
package de.dorrevia.mtext.afpbox.validator.tasks;

import de.dorrevia.mtext.afpbox.color.DefaultAFPColorManager;
import de.dorrevia.mtext.afpbox.dom.AFPObjectNode;
import de.dorrevia.mtext.afpbox.paint.PaintResourceGroupSFHandler;
import de.dorrevia.mtext.afpbox.paint.context.AFPPaintContext;
import de.dorrevia.mtext.afpbox.validator.AFPValidationConfig;
import de.dorrevia.mtext.afpbox.validator.AFPValidationPreprocessor;

import java.io.IOException;
import java.util.Map;

/**
 * Provider for {@link AFPPaintContextFactory}.
 */
public class AFPPaintContextFactoryProvider implements AFPValidationPreprocessor<AFPPaintContextFactory> {

    @Override
    public AFPPaintContextFactory process(AFPObjectNode root, AFPValidationConfig config,
                                          Map<Class<?>, ?> alreadyLoadedHelpers) throws IOException {

        // The root context must exist first because the resource group handler is constructed with
        // it.
        AFPPaintContext rootPaintContext = newAFPPaintContext(config);

        // Load resources from the resource group of the print file.
        AFPObjectNode printFile = AFPValidationUtils.firstChild(root, 13871269, AFPObjectNode.class);
        // Use root if there is no print file.
        if (printFile == null) printFile = root;
        AFPObjectNode resourceGroup =
            AFPValidationUtils.firstChild(printFile, 13871302, AFPObjectNode.class);
        // A missing resource group is not an error; the root context is then returned as created.
        if (resourceGroup != null) {
            PaintResourceGroupSFHandler resourceGroupBuilder = new PaintResourceGroupSFHandler(rootPaintContext, null);
            resourceGroup.newAFPProcessor().processAll(resourceGroupBuilder);
        }

        return new AFPPaintContextFactory(rootPaintContext);
    }

    private static AFPPaintContext newAFPPaintContext(AFPValidationConfig config) {
        // Without an external resource context only the 72.0 value is passed; otherwise the
        // external context and the default color manager are passed along with the same 72.0
        // value.
        if (config.mExternalResourceContext == null) {
            return new AFPPaintContext(72.0);
        } else {
            return new AFPPaintContext(
                config.mExternalResourceContext, DefaultAFPColorManager.INSTANCE, 72.0, 0);
        }
    }

    @Override
    public Class<AFPPaintContextFactory> getHelperType() {
        return AFPPaintContextFactory.class;
    }
}
