package org.apache.fop.render.bake;

import java.io.Serializable;

/*
 * A type of the modified FOP build that this program was made with (stubs/fop, README "Stand-ins"):
 * what an image baker keeps of a baked image in the baked image cache.
 */
public interface BakedImageData extends Serializable {
}
