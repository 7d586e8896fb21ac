/*
 * Identifies a data node by an instance path, a data node path and an optional absent-definition
 * path, each a list of integer indexes. It converts to and from the colon-separated string form.
 * Parsing maps the literal CurrentUser to one shared singleton path that prints as CurrentUser, so
 * the value survives a round trip. isCurrentUser recognizes the singleton by identity. Equality
 * and hashing compare only index lists, and the singleton's list is empty, so it equals any other
 * empty path.
 */
package de.dorrevia.mtext.tonic.data.expression.frozen;

import java.util.ArrayList;
import java.util.List;

/**
 * Handle to a data node, consisting of an instance path, a data node path and an optional path of
 * an absent data node definition. The string form is
 * <code>instancePath:dataNodePath[:absentDataNodeDefPath]</code>, each path being indexes separated
 * by '/'. The instance path <code>CurrentUser</code> denotes the instance of the current user.
 */
public class DataNodeHandle {
    /**
     * Mutable: addIndex appends, and getIndexes returns the live list, so changing it alters
     * equality and hash of this path and of handles holding it.
     */
    public static class Path {
        private final List<Integer> mIndexes = new ArrayList<>();

        public Path() {
        }

        /**
         * Fills the path from the end of the list, so [3, 1, 0] becomes 0/1/3.
         */
        public Path(List<Integer> reversedIndexes) {
            for (int i = reversedIndexes.size()-1; i >= 0; --i)
                addIndex(reversedIndexes.get(i));
        }

        public void addIndex(int index) {
            mIndexes.add(index);
        }

        /**
         * "0/2/5" gives [0, 2, 5] and "" gives an empty path. A non-numeric or empty segment, as
         * in "1//2", throws NumberFormatException.
         */
        public static Path fromString(String text) {
            if (CURRENT_USER.equals(text))
                return CURRENT_USER_INSTANCE_PATH;

            Path result = new Path();
            if (!text.isEmpty()) {
                for (String value : text.split("/"))
                    result.addIndex(Integer.parseInt(value));
            }
            return result;
        }

        @Override
        public String toString() {
            StringBuilder result = new StringBuilder();
            for (int i = 0; i < mIndexes.size(); ++i) {
                Integer index = mIndexes.get(i);
                result.append(index.toString());
                if (i < mIndexes.size()-1)
                    result.append("/");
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
            if (!(obj instanceof Path))
                return false;
            Path other = (Path)obj;
            if (mIndexes == null) {
                if (other.mIndexes != null)
                    return false;
            }
            else if (!mIndexes.equals(other.mIndexes))
                return false;
            return true;
        }

        /**
         * An empty path built elsewhere equals the singleton but is not treated as the current
         * user here.
         */
        public boolean isCurrentUser() {
            if (this == CURRENT_USER_INSTANCE_PATH)
                return true;
            return false;
        }
    }

    private static final String CURRENT_USER = "CurrentUser";
    /**
     * Only toString is overridden; its index list stays empty unless a caller adds to it.
     */
    public static final Path CURRENT_USER_INSTANCE_PATH = new Path() {
        @Override
        public String toString() {
            return CURRENT_USER;
        }
    };

    private final Path mInstancePath;
    private final Path mDataNodePath;
    private final Path mAbsentDataNodeDefPath;

    public DataNodeHandle(Path instancePath, Path dataNodePath) {
        this(instancePath, dataNodePath, null);
    }

    public DataNodeHandle(Path instancePath, Path dataNodePath, Path absentDataNodeDefPath) {
        mInstancePath = instancePath;
        mDataNodePath = dataNodePath;
        mAbsentDataNodeDefPath = absentDataNodeDefPath;
    }

    /**
     * E.g. instance [0] and data [2, 5] give "0:2/5"; with absent path [1] they give "0:2/5:1".
     */
    @Override
    public String toString() {
        StringBuilder result = new StringBuilder();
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
     * Splits at every ':'. Fewer than two tokens throws, and the third token is used only when
     * there are exactly three. Trailing empty tokens are kept, so text ending in ':' yields an
     * empty path for the last token.
     */
    public static DataNodeHandle fromString(String text) {
        String[] tokens = text.split(":", -1);
        if (tokens.length < 2)
            throw new IllegalArgumentException("Invalid data node handle string: " + text);

        // E.g. "CurrentUser:3/0" gives the singleton, data path [3, 0] and no absent path, while
        // "0:1:" gives an empty, non-null absent path.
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
        if (!(obj instanceof DataNodeHandle))
            return false;
        DataNodeHandle other = (DataNodeHandle)obj;
        if (mAbsentDataNodeDefPath == null) {
            if (other.mAbsentDataNodeDefPath != null)
                return false;
        }
        else if (!mAbsentDataNodeDefPath.equals(other.mAbsentDataNodeDefPath))
            return false;
        if (mDataNodePath == null) {
            if (other.mDataNodePath != null)
                return false;
        }
        else if (!mDataNodePath.equals(other.mDataNodePath))
            return false;
        if (mInstancePath == null) {
            if (other.mInstancePath != null)
                return false;
        }
        else if (!mInstancePath.equals(other.mInstancePath))
            return false;
        return true;
    }
}
