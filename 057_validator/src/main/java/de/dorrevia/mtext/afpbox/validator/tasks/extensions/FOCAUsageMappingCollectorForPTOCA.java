/*
 * Gathers the coded-font mappings that apply to a text object, for use by the font usage checks.
 * It asks the factory for a fresh child paint context and hands it, with the object's parent, to
 * the inherited collectMappedFontsFromActiveEnvGroup. It then returns that context's mFontMap as
 * the only list entry. An object without a parent gets a skipped-part log entry and a single empty
 * map, so callers still receive exactly one map.
 */
package de.dorrevia.mtext.afpbox.validator.tasks.extensions;

import de.dorrevia.mtext.afpbox.dom.AFPObjectNode;
import de.dorrevia.mtext.afpbox.paint.context.AFPPaintContext;
import de.dorrevia.mtext.afpbox.paint.fontmap.AFPPaintFontMapValue;
import de.dorrevia.mtext.afpbox.validator.AFPValidationContext;
import de.dorrevia.mtext.afpbox.validator.tasks.AFPPaintContextFactory;
import de.dorrevia.mtext.afpbox.validator.tasks.structure.ValidatePrintFiles;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;

class FOCAUsageMappingCollectorForPTOCA extends FOCAUsageMappingCollector {
    private final AFPPaintContextFactory mPaintContextFactory;

    FOCAUsageMappingCollectorForPTOCA(AFPValidationContext context, AFPPaintContextFactory paintContextFactory) {
        super(context);
        mPaintContextFactory = paintContextFactory;
    }

    @Override
    public Collection<Map<Integer, AFPPaintFontMapValue>> collect(AFPObjectNode object,
                                                                  AFPValidationContext context) throws IOException {
        // 0xD3A89B
        assert object.getTypeID() == 13871259;

        AFPObjectNode parent = object.getParent();
        if (parent != null) {
            // A new child context on each call keeps the mappings gathered for one object separate
            // from those gathered for any other.
            AFPPaintContext paintContext = mPaintContextFactory.newChildContext();
            collectMappedFontsFromActiveEnvGroup(parent, paintContext);
            return Collections.singletonList(paintContext.mFontMap);
        }
        else {
            context.logValidationPartSkipped(ValidatePrintFiles.class);
            return Collections.singletonList(Collections.emptyMap());
        }
    }
}
