package org.apache.xmlgraphics.util;

import java.io.IOException;

/**
 * <p>Class that can have a UUID.
 *
 */

public abstract class ObjWithUuid {
    /** The UUID of this object. */
    protected String mUuid;

    /** Returns the UUID used to describe the object.
     * @return the UUID string */
    public abstract String getUuid();

    /** Compute the UUID from a set of data that is already collated
     * @param data string data to be used to kick off the generation
     * @return the UUID string or null if it can't be created. */
    protected String computeUuid(String [] data) {
        // The strings are appended in array order.
        UUIDBuilder uuidBuilder = new UUIDBuilder();

        try {
            // A null data array throws NullPointerException here.
            for (int i = 0; i < data.length; ++i) {
                uuidBuilder.append(data[i]);
            }
        } catch (IOException e) {
            // An IOException from any single append abandons the whole computation, so a UUID
            // built from only part of data is never returned.
            return null;
        }

        return uuidBuilder.getUuidString();
    }

    /** Provide the object with its UUID
     * @param uuid the UUID in String form */
    public void setUuid(String uuid) {
        mUuid = uuid;
    }
}
