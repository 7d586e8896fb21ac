/*
 * ResolvedForEach holds a reference script, an optional alias and an index. Since the constructor
 * is private, values can only be set through the builder, and the getters expose them read-only.
 */
package de.dorrevia.mtext.tonic.dom.part;

import de.dorrevia.mtext.tonic.data.DataNode;
import de.dorrevia.mtext.tonic.data.Script;
import de.dorrevia.mtext.tonic.utils.shared.Utils;

public class ResolvedForEach {

	private Script mRef;

	private String mAlias;

	private Integer mIndex;

	public static class Builder extends de.dorrevia.mtext.tonic.utils.shared.builder.Builder<ResolvedForEach> {

		@Override
		protected ResolvedForEach createInstance() {
			return new ResolvedForEach();
		}

		public Builder setRef(Script ref) {
			getBuiltInstance().mRef = ref;
			return this;
		}

		public Builder setAlias(String alias) {
			// The alias is normalised before storing, and any result that Utils.isEmpty treats as
			// empty is stored as null, so callers test for null only.
			alias = DataNode.normalizeNodeName(alias);
			
			if(Utils.isEmpty(alias)) {
				alias = null;
			}
			
			getBuiltInstance().mAlias = alias;
			return this;
		}
		
		public Builder setIndex(Integer index) {
			getBuiltInstance().mIndex = index;
			return this;
		}
	}

	public Script getRef() {
		return mRef;
	}

	public String getAlias() {
		return mAlias;
	}
	
	public Integer getIndex() {
		return mIndex;
	}

	private ResolvedForEach() {
	}

	public static Builder builder() {
		return new Builder();
	}
}
