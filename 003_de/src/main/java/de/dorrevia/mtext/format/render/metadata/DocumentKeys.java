/*
 * Keeps document key/value pairs grouped by scope and resolves a key name against the current
 * scope and lower-priority scopes. A caller picks a scope with setScope and then feeds pairs with
 * setKeys, which files them under that scope. getKey and getValue later search all stored scopes
 * relative to whichever scope is current at lookup time. The scope and the map are shared mutable
 * state, so setScope must come before getKey, because getKey dereferences the current scope.
 */
package de.dorrevia.mtext.format.render.metadata;

import de.dorrevia.mtext.api.editor.KeyValuePair;
import de.dorrevia.mtext.util.debug.Debug;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.fop.pdf.vt.data.IKeyValueRetrieve;

public class DocumentKeys
implements IKeyValueRetrieve, Cloneable
{
    /**
     * Pairs of one scope, keyed by each pair's key name; a later pair with the same name replaces
     * the earlier one.
     */
    private static class Index extends HashMap<String, KeyValuePair>
    {
    }

    /**
     * One index per scope. Occurrence equality uses only the id, so scopes with the same id share
     * one index whatever their priority.
     */
    private Map<KeyHandler.Occurrence, Index> mKeys = new HashMap<KeyHandler.Occurrence, Index>();
    /**
     * Current scope; null until setScope is first called.
     */
    private KeyHandler.Occurrence mScope;

    public DocumentKeys()
    {
    }

    public void setKeys(Iterator<KeyValuePair> keys)
    {
        // Creates the scope's index on first use. An index just created is empty, so the clear
        // below affects only an index left by an earlier call.
        Index index = mKeys.get( mScope);
        if ( index == null)
        {
            index = new Index();
            mKeys.put( mScope, index);
        }

        this.clearIndexEntriesIfDesired( index);

        while ( keys.hasNext())
        {
            KeyValuePair key = keys.next();
            index.put( key.getKey(), key);
        }
    }

    /**
     * Expects the scope to already have an index from setKeys; for an unknown scope the lookup
     * yields null and clear throws NullPointerException.
     */
    public void clearScopeKeys( KeyHandler.Occurrence scope)
    {
        Index index = mKeys.get( scope);
        index.clear();
    }

    private void clearIndexEntriesIfDesired( Index index)
    {
        if ( index == null)
        {
            return;
        }

        // A null current scope is compared through an empty id string.
        String scopeId = (mScope == null ? "" : mScope.getId());

        // Replaces rather than merges: any scope whose id differs from OCCURRENCE_GROUP's id has
        // its old pairs dropped, so only group pairs accumulate across setKeys calls.
        if ( !KeyMetadataHandler.OCCURRENCE_GROUP.getId().equals(scopeId))
        {
            index.clear();
        }
    }

    /**
     * Returns the previous scope, which is null on the first call; since null is rejected, the
     * scope stays non-null once set.
     */
    public KeyHandler.Occurrence setScope( KeyHandler.Occurrence occurrence)
    {
        if ( occurrence == null)
        {
            throw new NullPointerException( "The occurrence should not be null!");
        }

        KeyHandler.Occurrence current = mScope;
        mScope = occurrence;
        return current;
    }

    public KeyHandler.Occurrence getScope()
    {
        return mScope;
    }

    /**
     * Searches every stored scope whose priority is at most the current scope's and returns null
     * if none holds the name. A hit in the current scope ends the search; otherwise the hit with
     * the highest priority wins, and among equal priorities the first one met in HashMap iteration
     * order is kept. Example: current S has priority 5, A has priority 3 and B has priority 5, and
     * A and B hold the name but S does not. In either order B's pair is returned; if S holds it
     * too, S's pair is returned.
     */
    public KeyValuePair getKey(String name)
    {
        KeyValuePair currentKey = null;
        int currentPriority = Integer.MIN_VALUE;

        for ( Map.Entry<KeyHandler.Occurrence, DocumentKeys.Index> e : mKeys.entrySet())
        {
            KeyHandler.Occurrence scope = e.getKey();
            final int priority = scope.getPriority();
            final boolean scopesEqual = mScope.equals( scope);

            if ( priority > mScope.getPriority()
                 || priority < currentPriority
                 || priority == currentPriority && !scopesEqual)
            {
                continue;
            }

            Index index = e.getValue();
            KeyValuePair key = index.get( name);

            if ( key == null)
            {
                continue;
            }

            currentKey = key;

            if ( scopesEqual)
            {
                break;
            }

            currentPriority = priority;
        }
        return currentKey;
    }

    /**
     * Returns the value of the pair that getKey resolves, or null. A miss is reported through
     * Debug, and with tracing enabled every stored pair of every scope is listed as well.
     */
    public String getValue( String name)
    {
        final KeyValuePair found = getKey( name);

        if ( found == null)
        {
            Debug.message( "Document key " + name + " not found.", 3);
            if ( Debug.isTraceEnabled())
            {
                Debug.message( "Current keys: ", 4);
                for ( Index index : mKeys.values())
                {
                    for ( KeyValuePair value : index.values())
                    {
                        Debug.message( "    " + value, 4);
                    }
                }
            }
            return null;
        }

        return found.getValue();
    }

    /**
     * Deep copy: the copy gets its own map and indexes plus clones of the current scope, every
     * scope key and every pair, so setKeys, setScope or clearScopeKeys on one instance does not
     * affect the other.
     */
    @Override
    public Object clone()
    throws CloneNotSupportedException {
        DocumentKeys clonedEntity = new DocumentKeys();
        clonedEntity.mScope = cloneObject(this.mScope);
        clonedEntity.mKeys = cloneKeys(this.mKeys);
        return clonedEntity;
    }

    private Map<KeyHandler.Occurrence, Index> cloneKeys(Map<KeyHandler.Occurrence, Index> oldKeys)
    throws CloneNotSupportedException {
        Map<KeyHandler.Occurrence, Index> newKeys = new HashMap<KeyHandler.Occurrence, Index>();

        Set<Map.Entry<KeyHandler.Occurrence, Index>> oldKeysEntries = oldKeys.entrySet();
        for (Map.Entry<KeyHandler.Occurrence, Index> indexByOccurrence : oldKeysEntries) {
            newKeys.put(cloneObject(indexByOccurrence.getKey()),
                    cloneIndex(indexByOccurrence.getValue()));
        }
        return newKeys;
    }

    /**
     * A null index becomes an empty one, so every scope is still present in the copy.
     */
    private Index cloneIndex(Index oldIndex)
    throws CloneNotSupportedException {
        Index newIndex = new Index();
        if(oldIndex != null) {
            Set<Map.Entry<String, KeyValuePair>> keyValuePairsByKeys = oldIndex.entrySet();
            for (Map.Entry<String, KeyValuePair> keyValuePairByKey : keyValuePairsByKeys) {
                newIndex.put(keyValuePairByKey.getKey(),
                        cloneObject(keyValuePairByKey.getValue()));
            }
            return newIndex;
        } else {
            return newIndex;
        }
    }

    /**
     * Clones only Occurrence and KeyValuePair values; null stays null and any other Cloneable type
     * throws CloneNotSupportedException.
     */
    private<T extends Cloneable> T cloneObject(T obj)
    throws CloneNotSupportedException {
        if (obj == null) {
            return null;
        }
        if (obj instanceof KeyHandler.Occurrence) {
            return (T) ((KeyHandler.Occurrence) obj).clone();
        }
        if (obj instanceof KeyValuePair) {
            return (T) ((KeyValuePair) obj).clone();
        } else {
            throw new CloneNotSupportedException("CloneNotSupported for " + obj);
        }
    }

}
