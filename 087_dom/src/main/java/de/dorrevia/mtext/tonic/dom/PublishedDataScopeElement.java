package de.dorrevia.mtext.tonic.dom;

import de.dorrevia.mtext.tonic.data.published.PublishedDataScope;
import de.dorrevia.mtext.tonic.data.published.PublishedDataScopeScriptable;

/**
 * Can be implemented by elements which can handle the scope of published data.
 * 
 */
public interface PublishedDataScopeElement 
{
    /**
     * Scopes of published data this element handles.
     */
    PublishedDataScope[] getScopes();
    PublishedDataScopeScriptable getScriptable();
}
