package org.apache.fop.render.bake;

/*
 * A type of the modified FOP build that this program was made with (written from its callers
 * in 002_de): the store an image baker keeps its baked images and the data
 * they refer to in, by bake key.
 */
public interface BakeEnvironment {

    /**
     * @param key the bake key
     * @param type the type of data wanted
     * @return the data stored under the key if it is of the type, else null
     */
    BakedImageData getData(BakeKey key, Class<? extends BakedImageData> type);

    /**
     * Stores data under the key, replacing what was stored under it.
     *
     * @param key the bake key
     * @param data the data
     */
    void putData(BakeKey key, BakedImageData data);
}
