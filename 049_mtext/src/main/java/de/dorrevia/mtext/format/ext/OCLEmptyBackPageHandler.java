/*
 * OCL handler that can also be told that an empty back page will follow.
 */
package de.dorrevia.mtext.format.ext;

public interface OCLEmptyBackPageHandler extends OCLHandler
{
    void willHaveEmptyBackPage();
}
