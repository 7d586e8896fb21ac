/*
 * Identifies a data node by an instance path, a data node path and an optional absent-definition
 * path, each a list of integer indexes, and converts that identity to a colon-separated string and
 * back. Path writes its indexes joined by '/', except for one shared instance that stands for the
 * current user and is written as a marker word. Equality and hashing compare the index lists of
 * all three paths.
 */
package de.dorrevia.mtext.tonic.data.expression.frozen;

import java.util.ArrayList;
import java.util.List;

/**
 * Object of this class uniquely identifies a data node. It doesn't allow to access the data node
 * itself and can therefore be stored, e.g. as a frozen value.
 *
 */
public class DataNodeHandle {
	private static final String CURRENT_USER = "CurrentUser";
	
	
	/**
	 * This special instance path marks the data node of the current user.
	 */
	public static final Path CURRENT_USER_INSTANCE_PATH = new Path() {
		@Override
		public String toString() {
			return CURRENT_USER;
		}
	};
		
	public static class Path {
		private final List<Integer> mIndexes;
		
	    public Path() {
	    	mIndexes = new ArrayList<>();
	    }
	    
	    /**
	     * The given list is read from its end, so the indexes are reversed; for example [3, 1, 0]
	     * becomes the path 0/1/3.
	     */
	    public Path(List<Integer> reversedIndexes) {
	    	mIndexes = new ArrayList<>();
	    	
	    	for (int i = reversedIndexes.size() - 1; i >= 0; i--) {
	    		addIndex(reversedIndexes.get(i));
	    	}
	    }
	    
        public void addIndex(int index) {
        	mIndexes.add(index);
        }
        
        /**
         * Splits on '/' and parses each part as an int, so a non-numeric part throws
         * NumberFormatException; an empty string gives a path with no indexes, which is what
         * toString writes for such a path.
         */
        public static Path fromString(String string) {
            if (CURRENT_USER.equals(string)) {
                return CURRENT_USER_INSTANCE_PATH;
            }
            
            final var result = new Path();

            if (!string.isEmpty()) {
                final var values = string.split("/");
                for (final var value : values) {
                    result.addIndex(Integer.parseInt(value));
                }
            }

            return result;
        }
		
        /**
         * Joins the indexes with '/' and no trailing separator, e.g. indexes 0, 2, 5 give "0/2/5".
         */
        @Override
		public String toString() {
        	final var result = new StringBuilder();
        	
        	for (int i = 0; i < mIndexes.size(); i++) {
        		final var index = mIndexes.get(i);
        		result.append(index.toString());
        		if (i < mIndexes.size() - 1) {
        			result.append("/");
        		}
        	}
        	
			return result.toString();
		}
		
		public List<Integer> getIndexes() {
			return mIndexes;
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + ((mIndexes == null) ? 0 : mIndexes.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (!(obj instanceof Path)) {
				return false;
			}
			Path other = (Path) obj;
			if (mIndexes == null) {
				if (other.mIndexes != null)
					return false;
			} else if (!mIndexes.equals(other.mIndexes))
				return false;
			return true;
		}
		
		public boolean isCurrentUser() {
			return this == CURRENT_USER_INSTANCE_PATH;
		}
	}
	
	private final Path mInstancePath;
	private final Path mDataNodePath;
	/**
	 * May be null; toString then writes only two parts, and fromString restores null when it finds
	 * only two.
	 */
	private final Path mAbsentDataNodeDefPath;

    public DataNodeHandle(Path instancePath, Path dataNodePath) {
        this(instancePath, dataNodePath, null);
    }
	
	public DataNodeHandle(Path instancePath, Path dataNodePath, Path absentDataNodeDefPath) {
		mInstancePath = instancePath;
		mDataNodePath = dataNodePath;
		mAbsentDataNodeDefPath = absentDataNodeDefPath;
	}

	@Override
	public String toString() {
		final var result = new StringBuilder();
				
		result.append(mInstancePath.toString());
		result.append(":");
		result.append(mDataNodePath.toString());
		
		if (mAbsentDataNodeDefPath != null) {
		    result.append(":");
		    result.append(mAbsentDataNodeDefPath.toString());
		}
		
		return result.toString();
	}

    /**
     * Reverses toString: for example "CurrentUser:0/2" gives the shared current-user path and the
     * data node path 0/2, with no absent-definition path.
     */
    public static DataNodeHandle fromString(String string) {
        // The limit of -1 keeps trailing empty parts, so "0:1:" yields three tokens and an empty
        // absent-definition path rather than null; a string without a colon throws.
        final var tokens = string.split(":", -1);
        if (tokens.length < 2) {
            throw new IllegalArgumentException("Invalid data node handle string: " + string);
        }
        return new DataNodeHandle(Path.fromString(tokens[0]), Path.fromString(tokens[1]), 
            tokens.length == 3 ? Path.fromString(tokens[2]) : null);
    }
	
	public Path getInstancePath() {
		return mInstancePath;
	}

	public Path getDataNodePath() {
		return mDataNodePath;
	}
	
	public Path getAbsentDataNodeDefPath() {
	    return mAbsentDataNodeDefPath;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((mAbsentDataNodeDefPath == null) ? 0 : mAbsentDataNodeDefPath.hashCode());
		result = prime * result + ((mDataNodePath == null) ? 0 : mDataNodePath.hashCode());
		result = prime * result + ((mInstancePath == null) ? 0 : mInstancePath.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!(obj instanceof DataNodeHandle)) {
			return false;
		}
		DataNodeHandle other = (DataNodeHandle) obj;
		if (mAbsentDataNodeDefPath == null) {
			if (other.mAbsentDataNodeDefPath != null)
				return false;
		} else if (!mAbsentDataNodeDefPath.equals(other.mAbsentDataNodeDefPath))
			return false;
		if (mDataNodePath == null) {
			if (other.mDataNodePath != null)
				return false;
		} else if (!mDataNodePath.equals(other.mDataNodePath))
			return false;
		if (mInstancePath == null) {
			if (other.mInstancePath != null)
				return false;
		} else if (!mInstancePath.equals(other.mInstancePath))
			return false;
		return true;
	}	
}
