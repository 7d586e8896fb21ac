package de.dorrevia.notifications.api;

/**
 * Represents the transport wrapper for the payload.
 */
public interface ResponseData {

    /**
     * @return the data
     */
    public byte[] getData();

    /**
     * @param data the data to set
     */
    public void setData(byte[] data);

    /**
     * @return the Id
     */
    public long getId();

}
