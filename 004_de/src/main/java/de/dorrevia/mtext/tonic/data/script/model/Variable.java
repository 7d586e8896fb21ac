/*
 * Names a data path used as an operand, possibly with chained method calls; its text is both its
 * value and its rendering. isLowerCase reads the lowercase state from a trailing .toLowerCase()
 * call. getDataNodeName strips the method calls to recover the data node.
 */
package de.dorrevia.mtext.tonic.data.script.model;

import de.dorrevia.mtext.tonic.utils.shared.Utils;

import java.util.Objects;

public class Variable implements Operand {
	private final String mName;

	public Variable(String name) {
		mName = name;
	}

	public String getName() {
		return mName;
	}
	
	public String getNodeName() {
		return getDataNodeName(mName);
	}
	
	@Override
	public String getValue() {
		return getName();
	}

	@Override
	public boolean isLowerCase() {
		return mName.endsWith(".toLowerCase()");
	}
	
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		Variable other = (Variable) obj;
		return Objects.equals(mName, other.mName);
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + (mName == null ? 0 : mName.hashCode());
		return result;
	}

	@Override
	public String toString() {
		return getValue();
	}
	
	public static String getDataNodeName(String name) {
		// cuts the name before the first method call to get the name of the data node
		if (!Utils.isEmpty(name)) {
			int parenthesisIndex = name.indexOf('(');
			// Walks each '(' in turn. A name without one is returned whole, so a.b stays a.b.
			while (parenthesisIndex != -1) {
				int dotIndex = name.substring(0, parenthesisIndex).lastIndexOf('.');
				if (dotIndex != -1) {
					String method = name.substring(dotIndex, parenthesisIndex);
					// a call of .instance is kept as part of the node name
					if (!".instance".equals(method)) {
						// Cuts at the dot before the first method other than .instance, so
						// a.instance(0).c.valueOf() becomes a.instance(0).c.
						return name.substring(0, dotIndex);
					}
				}
				parenthesisIndex = name.indexOf('(', parenthesisIndex + 1);
			}
		}
		return name;
	}
}
