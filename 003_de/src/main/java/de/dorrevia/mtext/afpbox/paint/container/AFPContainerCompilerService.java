package de.dorrevia.mtext.afpbox.paint.container;

import de.dorrevia.mtext.afpbox.dom.AFPObjectNode;
import de.dorrevia.mtext.afpbox.exceptions.AFPAssortedException;
import de.dorrevia.mtext.afpbox.internal.common.HexDataUtil;
import de.dorrevia.mtext.afpbox.paint.context.AFPPaintContext;
import de.dorrevia.mtext.afpbox.sf.parsed.BeginObjectContainer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.ServiceLoader;

/**
 * Service for compilation of object containers in MO:DCA.
 */
public final class AFPContainerCompilerService {

    /**
     * Finds implementations registered under META-INF/services for AFPContainerCompiler.
     */
    private static ServiceLoader<AFPContainerCompiler> loader =
            ServiceLoader.load(AFPContainerCompiler.class);

    /**
     * Filled and sorted once in the static initializer; compilers made available later are never
     * picked up.
     */
    static List<AFPContainerCompiler> compilersSorted = new ArrayList<AFPContainerCompiler>();

    static {
        // Collect the compilers in a list sorted by descending priority.
        for (AFPContainerCompiler compiler : loader) {
            compilersSorted.add(compiler);
        }
        Collections.sort(compilersSorted, new Comparator<AFPContainerCompiler>() {
            @Override
            public int compare(AFPContainerCompiler compiler1, AFPContainerCompiler compiler2) {
                // Arguments are swapped to sort by descending priority; Integer.compare avoids the
                // overflow a subtraction could cause.
                return Integer.compare(compiler2.getPriority(), compiler1.getPriority());
            }
        });
    }

    private AFPContainerCompilerService() {
    }

    /**
     * Compiles a container based on {@link AFPObjectNode} without providing any further hints.
     *
     * @param container Object container as generated including the Begin Object Container.
     * @param paintContext Paint context.
     * @return Paintable compiled object container.
     */
    public static AFPContainerCompiler.AFPCompiledContainer compile(AFPObjectNode container, AFPPaintContext paintContext)
            throws IOException {

        BeginObjectContainer begin = new BeginObjectContainer(container.getBegin().accessor());
        byte[] objectID = begin.mObjectClassificationTriplet.mRegisteredObjectID;

        // The first accepting compiler wins; lower priority ones are not asked.
        for (AFPContainerCompiler compiler : compilersSorted) {
            if (compiler.accepts(objectID, paintContext))
                return compiler.compile(objectID, container, paintContext);
        }

        // Also reached when no compiler is registered at all.
        throw new AFPAssortedException(
                String.format("Unsupported object container with object ID X'%s'",
                        HexDataUtil.bytesToHexContinuous(objectID, 16)));
    }

}
