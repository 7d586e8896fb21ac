/*
 * Holds numbering levels keyed by level number; adding a level with a number already present
 * replaces the earlier one. Looking up an undefined number yields a freshly built circle-bullet
 * level instead of null. resolve copies the whole set only when at least one level uses constants.
 */
package de.dorrevia.mtext.tonic.dom.style.proptypes.numbering;

import de.dorrevia.mtext.tonic.dom.style.AbstractConstant;
import de.dorrevia.mtext.tonic.dom.style.Constants;
import de.dorrevia.mtext.tonic.serialize.SerializationException;
import de.dorrevia.mtext.tonic.serialize.SourceTrackPrimitiveValue;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Levels implements SourceTrackPrimitiveValue, Constants.SupportsConstants<Levels> {

	private final Map<Integer, Level> mLevels = new HashMap<>();

	public Levels() {}

	public Levels(Iterable<Level> levels) {
		this();
		setLevels(levels == null ? Collections.emptyList() : levels);
	}

	public Level getLevel(int numberingLevel) {
		// fall back to a circle bullet level if none is defined
		Level result = mLevels.get(numberingLevel);
		if (result == null) {
			// The fallback is not stored, so hasLevel stays false and each call builds a new
			// instance; its TAB separator gives it the default tab.
			result = new Level(numberingLevel, new SymbolDefinition(BulletSymbol.CIRCLE), SeparatorType.TAB, null, null, null, null, null, null, null);
		}
		return result;
	}

	public boolean hasLevel(int numberingLevel) {
		return mLevels.get(numberingLevel) != null;
	}

	public void addLevel(Level level) {
		mLevels.put(level.getNumber(), level);
	}

	public void resetLevel(int number) {
		mLevels.remove(number);
	}

	/**
	 * Returns the map's live values view in no guaranteed order, so removing through it changes
	 * this object.
	 */
	public Collection<Level> getLevels() {
		return mLevels.values();
	}

	private void setLevels(Iterable<Level> levels) {
		for (Level level : levels) {
			mLevels.put(level.getNumber(), level);
		}
	}

	@Override
	public Levels resolve(Map<String, AbstractConstant> constants) throws SerializationException {
		boolean useConstants = false;
		for (Map.Entry<Integer, Level> e : mLevels.entrySet()) {
			if (e.getValue().isUsingConstants()) {
				useConstants = true;
				break;
			}
		}
		if (useConstants) {
			List<Level> result = new ArrayList<>();
			for (Level v : mLevels.values()) {
				result.add(v.resolve(constants));
			}
			return new Levels(result);
		}
		return this;
	}
}
