/*
 * Keeps one NumberingTree per numbering id, so that paragraphs sharing a numbering share one
 * counter state. Trees are looked up either by a Numbering or through a NumberingRef, whose
 * results are cached.
 */
package de.dorrevia.mtext.tonic.format.numbering;

import de.dorrevia.mtext.tonic.dom.Numbering;
import de.dorrevia.mtext.tonic.dom.style.proptypes.numbering.NumberingRef;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class NumberingRegister {
    private final Map<String, NumberingTree> mMap = new HashMap<>();

    // Cache of already resolved references to avoid recalculation
    private final Map<NumberingRef, NumberingTree> mRefMap = new HashMap<>();

    public NumberingTree get(Numbering numbering) {
        return mMap.get(numbering.getId());
    }

    public NumberingTree get(NumberingRef numberingId) {
        // containsKey is used rather than a null check, so refs whose id had no tree are answered
        // from the cache too.
        if (mRefMap.containsKey(numberingId)) {
            return mRefMap.get(numberingId);
        }
        NumberingTree result = mMap.get(numberingId.getNumberingId());
        mRefMap.put(numberingId, result);
        return result;
    }

    public void put(Numbering numbering) {
        // Replaces any tree already registered for this id with a fresh one, so counting for that
        // id starts again.
        mMap.put(numbering.getId(), new NumberingTree(numbering));
    }

    public Collection<NumberingTree> values() {
        return mMap.values();
    }

    public void updateNumbering(NumberingRegister register) {
        // Copies the other register's trees by reference; on an id clash the other register's tree
        // wins.
        mMap.putAll(register.mMap);
    }
}
