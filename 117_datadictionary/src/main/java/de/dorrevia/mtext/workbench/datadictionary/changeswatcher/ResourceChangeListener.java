/*
 * Receiver of batched file changes: start, then any number of changed or removed files, then
 * finish.
 */
package de.dorrevia.mtext.workbench.datadictionary.changeswatcher;

public interface ResourceChangeListener
{
    void startCollectingChanges();
    
    void addChangedResource(ChangedResourceInformation res);
    
    void addRemovedResource(ChangedResourceInformation res);
    
    void finishCollectingChanges();
}
