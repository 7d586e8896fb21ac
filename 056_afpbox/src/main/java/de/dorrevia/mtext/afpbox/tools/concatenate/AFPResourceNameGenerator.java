/*
 * Hands out fresh AFP names per resource object type. Each listed type draws from its own name
 * factory built with a distinct prefix, so each type gets a separate sequence of names. A null
 * type and every unlisted type share one fallback factory. The factories keep their state between
 * calls, so two generator instances produce independent, possibly overlapping sequences.
 */
package de.dorrevia.mtext.afpbox.tools.concatenate;

import de.dorrevia.mtext.afpbox.internal.common.AFPNameFactory;
import de.dorrevia.mtext.afpbox.triplets.parsed.ResourceObjectTypeTriplet;
import de.dorrevia.mtext.afpbox.triplets.parsed.ResourceObjectTypeTriplet.ResourceObjectType;

import java.util.EnumMap;
import java.util.Map;

/**
 * Not thread-safe!
 */
final class AFPResourceNameGenerator {

    /**
     * Filled once in the constructor and never changed; a lookup for an unlisted type yields null,
     * which getAFPNameFactory replaces with the fallback.
     */
    private final Map<ResourceObjectTypeTriplet.ResourceObjectType, AFPNameFactory> mAFPNameFactories =
            new EnumMap<>(ResourceObjectType.class);
    private final AFPNameFactory mDefaultAFPNameFactory;

    public AFPResourceNameGenerator() {
        mAFPNameFactories.put(ResourceObjectType.PRESENTATION_TEXT, new AFPNameFactory("T#"));
        mAFPNameFactories.put(ResourceObjectType.GRAPHICS, new AFPNameFactory("G#"));
        mAFPNameFactories.put(ResourceObjectType.BAR_CODE, new AFPNameFactory("B#"));
        mAFPNameFactories.put(ResourceObjectType.IMAGE, new AFPNameFactory("I#"));
        mAFPNameFactories.put(ResourceObjectType.CHARACTER_SET, new AFPNameFactory("C0#"));
        mAFPNameFactories.put(ResourceObjectType.CODE_PAGE, new AFPNameFactory("T1#"));
        mAFPNameFactories.put(ResourceObjectType.CODED_FONT, new AFPNameFactory("X0#"));
        mAFPNameFactories.put(ResourceObjectType.OBJECT_CONTAINER, new AFPNameFactory("C#"));
        mAFPNameFactories.put(ResourceObjectType.DOCUMENT, new AFPNameFactory("D#"));
        mAFPNameFactories.put(ResourceObjectType.PAGE_SEGMENT, new AFPNameFactory("S#"));
        mAFPNameFactories.put(ResourceObjectType.OVERLAY, new AFPNameFactory("O#"));

        // Fallback factory: for example, FORM_MAP has no entry above, so its names come from this
        // "R#" factory.
        mDefaultAFPNameFactory = new AFPNameFactory("R#");
    }

    /**
     * Generates a new resource name based on the given type.
     *
     * @param resourceObjectType Object Type of the resource or null if object type is unknown.
     *
     * @return A new AFP name.
     */
    public String newName(ResourceObjectType resourceObjectType) {
        AFPNameFactory aFPNameFactory = getAFPNameFactory(resourceObjectType);
        // Each call advances the chosen factory's sequence, so repeated calls give new names, not
        // the same one.
        return aFPNameFactory.newName();
    }

    /**
     * Resolves the factory in two steps: first the null check, then the map lookup with the same
     * fallback.
     */
    AFPNameFactory getAFPNameFactory(ResourceObjectType resourceObjectType) {
        if (resourceObjectType == null) {
            return mDefaultAFPNameFactory;
        } else {
            AFPNameFactory result = mAFPNameFactories.get(resourceObjectType);
            if (result == null) {
                result = mDefaultAFPNameFactory;
            }

            return result;
        }
    }

}
