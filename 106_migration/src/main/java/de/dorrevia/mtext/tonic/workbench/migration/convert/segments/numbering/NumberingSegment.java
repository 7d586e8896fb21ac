/*
 * Gathers the per-level builders of one numbering, keyed by level, and on build() combines them
 * into one NumberingStyle attached to a new Numbering element under a given container. The
 * element's id is a random UUID fixed when the segment is created, so other code can refer to the
 * numbering through getReferenceID() before build() runs.
 */
package de.dorrevia.mtext.tonic.workbench.migration.convert.segments.numbering;

import de.dorrevia.logging.Log;
import de.dorrevia.logging.LogFactory;
import de.dorrevia.mtext.tonic.dom.ContainerElement;
import de.dorrevia.mtext.tonic.dom.Numbering;
import de.dorrevia.mtext.tonic.dom.style.NumberingStyle;
import de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.Levels;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Collects the {@link NumberingLevelBuilder}s of all levels of a numbering and combines them into a single
 * {@link NumberingStyle}.
 */
public class NumberingSegment {

    /**
     * Generated once per segment, so getReferenceID and build always use the same id.
     */
    private final UUID mReferenceID = UUID.randomUUID();

    private static final Log LOG = LogFactory.getLog(NumberingSegment.class);

    /**
     * Holds at most one builder per level; the key comes from getLevel() at the time of add.
     */
    private final Map<Integer, NumberingLevelBuilder> mNumberingLevelBuilders = new HashMap<>();

    /**
     * The reference ID is used as ID of the {@link Numbering} element created by {@link #build(ContainerElement)}.
     * 
     * @return Reference ID
     */
    public String getReferenceID() {
        return mReferenceID.toString();
    }

    public NumberingLevelBuilder get(int level) {
        return mNumberingLevelBuilders.get(level);
    }

    public void add(NumberingLevelBuilder numberingLevelBuilder) {
        // containsValue uses equals, so a builder equal to a stored one is skipped. A builder that
        // is not equal but has the same level replaces the stored one.
        if (mNumberingLevelBuilders.containsValue(numberingLevelBuilder)) {
            LOG.warn(String.format("This NumberingSegment already contains identical NumberinLevelSegment: %s", numberingLevelBuilder));
        } else {
            LOG.warn(String.format("Starting new NumberingSegment NumberinLevelSegment: %s", numberingLevelBuilder));
            mNumberingLevelBuilders.put(numberingLevelBuilder.getLevel(), numberingLevelBuilder);
        }
    }

    public void build(ContainerElement parentContainer) {
        Levels levels = new Levels();
        // Levels are added in HashMap value order; this loop does not sort them by level.
        for (NumberingLevelBuilder builder : mNumberingLevelBuilders.values()) {
            levels.addLevel(builder.build());
        }

        NumberingStyle numberingStyle = NumberingStyle.builder().setLevels(levels).build();
        Numbering.builder(parentContainer).setStyle(numberingStyle).setId(mReferenceID.toString()).build();
    }
}
