package org.apache.fop.render.pcl;

/*
 * A type of the modified FOP build that this program was made with (stubs/fop, README
 * "Stand-ins"), written from its callers.
 */
/**
 * The values of the PCL print model that the generator sets.
 */
public final class PCLPrintModel {

    private PCLPrintModel() {
    }

    /** The transparency modes of the source and of the pattern (ESC*v#N, ESC*v#O). */
    public enum TransparencyMode {
        /** white pixels are not painted */
        TRANSPARENT,
        /** white pixels are painted */
        OPAQUE;

        /** @return true for {@link #TRANSPARENT} */
        public boolean isTransparent() {
            return this == TRANSPARENT;
        }
    }
}
