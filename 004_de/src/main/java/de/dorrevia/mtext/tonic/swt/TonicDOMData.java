/*
 * Package-visible holder pairing a root type name with a serialized DOM string.
 */
package de.dorrevia.mtext.tonic.swt;

public class TonicDOMData
{
    String mRootType;

    String mSerializedDom;
}
