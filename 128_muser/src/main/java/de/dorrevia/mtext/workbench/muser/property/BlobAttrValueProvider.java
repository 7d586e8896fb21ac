/*
 * Declares one lookup returning a blob attribute's raw bytes by key.
 */
package de.dorrevia.mtext.workbench.muser.property;

public interface BlobAttrValueProvider {

    byte[] getBlobValue(int key);
}
