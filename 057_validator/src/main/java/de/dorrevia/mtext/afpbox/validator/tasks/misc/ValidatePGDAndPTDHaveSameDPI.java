/*
 * Compares measurement units between every PGD child and every PTD child of either format within
 * each environment group node of the given type. Each PGD is parsed once, and each PTD is parsed
 * inside the PGD loop and handed to compare. compare logs a warning on the environment group
 * whenever any of the four unit fields differ. With no PGD or no PTD nothing is checked, and
 * several mismatching pairs log the same warning several times.
 */
package de.dorrevia.mtext.afpbox.validator.tasks.misc;

import de.dorrevia.mtext.afpbox.dom.AFPLeafNode;
import de.dorrevia.mtext.afpbox.dom.AFPObjectNode;
import de.dorrevia.mtext.afpbox.ptoca.sf.PresentationTextDataDescriptorFormat1;
import de.dorrevia.mtext.afpbox.ptoca.sf.PresentationTextDataDescriptorFormat2;
import de.dorrevia.mtext.afpbox.sf.parsed.AbstractPresentationTextDataDescriptor;
import de.dorrevia.mtext.afpbox.sf.parsed.PageDescriptor;
import de.dorrevia.mtext.afpbox.validator.AFPValidation;
import de.dorrevia.mtext.afpbox.validator.AFPValidationContext;
import de.dorrevia.mtext.afpbox.validator.InjectAFPValidationContext;
import de.dorrevia.mtext.afpbox.validator.WithAFPNodes;
import de.dorrevia.mtext.afpbox.validator.tasks.AFPValidationUtils;

import java.io.IOException;

/**
 * Validates that the PGD and the PTD or PTD2 of an environment group define the same measurement units.
 */
public class ValidatePGDAndPTDHaveSameDPI {

    /**
     * Type IDs of the two text descriptor formats, parsed as Format1 and Format2 respectively.
     */
    private static final int PTD1 = 13870747;
    private static final int PTD2 = 13873563;

    @InjectAFPValidationContext
    private AFPValidationContext mContext;


    @AFPValidation
    public void validate(@WithAFPNodes(13871305) AFPObjectNode environmentGroup) throws IOException {
        for (AFPLeafNode pgd : AFPValidationUtils.findChildNodes(environmentGroup, 13870767, AFPLeafNode.class)) {
            final PageDescriptor pageDescriptor = new PageDescriptor(pgd.accessor());
            for (AFPLeafNode ptd : AFPValidationUtils.findChildNodes(environmentGroup, PTD1, AFPLeafNode.class)) {
                compare(environmentGroup, pageDescriptor, new PresentationTextDataDescriptorFormat1(ptd.accessor()));
            }
            for (AFPLeafNode ptd : AFPValidationUtils.findChildNodes(environmentGroup, PTD2, AFPLeafNode.class)) {
                compare(environmentGroup, pageDescriptor, new PresentationTextDataDescriptorFormat2(ptd.accessor()));
            }
        }
    }

    private void compare(AFPObjectNode environmentGroup, PageDescriptor pageDescriptor, AbstractPresentationTextDataDescriptor textDescriptor) {
        // Exact field-by-field equality: a PGD with 1440 units per unit base in X and a PTD with
        // 2400 differ and are reported, whatever the Y fields hold.
        boolean same =
                pageDescriptor.mUnitsPerUnitBaseX == textDescriptor.mUnitsPerUnitBaseX &&
                pageDescriptor.mUnitsPerUnitBaseY == textDescriptor.mUnitsPerUnitBaseY &&
                pageDescriptor.mUnitBaseX == textDescriptor.mUnitBaseX &&
                pageDescriptor.mUnitBaseY == textDescriptor.mUnitBaseY;
        if (!same) {
            mContext.logWarning(environmentGroup, "Different measurement units defined in PGD and PTD");
        }
    }
}
