/*
 * Remembers, for each SourceTrackAware object, the XML comments found around its start and end
 * tags and the records of its child elements, so that writing the object back can put those
 * comments where they were. Each Info holds four comment lists, one per CommentsPosition, plus
 * Child entries that a writer claims one at a time with nextUnprocessedChild. Children never
 * claimed can have their outer comments written with writeUnprocessedChildrenComments, and
 * resetProcessedChildren makes all children claimable again for another pass.
 */
package de.dorrevia.mtext.tonic.serialize;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Object which tracks source information for elements like source comments.
 * <p>
 * The source tracking is necessary to track the source code formatting to be
 * able to write it out without losing source information, eg. comments.
 * 
 */
public class SourceTrack {

    public static interface SourceTrackAware {
    }

    /**
     * isAfterElement is true for the two positions that follow a tag, AFTER_START_ELEMENT and
     * AFTER_END_ELEMENT, and false for the two that precede one.
     */
    public enum CommentsPosition {

        BEFORE_START_ELEMENT {
            @Override
            public boolean isAfterElement() {
                return false;
            }
        },
        AFTER_START_ELEMENT {
            @Override
            public boolean isAfterElement() {
                return true;
            }
        },
        BEFORE_END_ELEMENT {
            @Override
            public boolean isAfterElement() {
                return false;
            }
        },
        AFTER_END_ELEMENT {
            @Override
            public boolean isAfterElement() {
                return true;
            }
        };

        public abstract boolean isAfterElement();
    }

    public static class Info {
        /**
         * The getters return these lists themselves, not copies, so callers fill them in place.
         */
        private final List<XMLComment> mCommentsBeforeStartElement = new ArrayList<>();
        private final List<XMLComment> mCommentsAfterStartElement = new ArrayList<>();
        private final List<XMLComment> mCommentsBeforeEndElement = new ArrayList<>();
        private final List<XMLComment> mCommentsAfterEndElement = new ArrayList<>();
        /**
         * Children keep the order of addChild calls, which decides which child
         * nextUnprocessedChild finds first.
         */
        private final List<Child> mChildren = new ArrayList<>();

        public List<XMLComment> getCommentsBeforeStartElement() {
            return mCommentsBeforeStartElement;
        }

        public List<XMLComment> getCommentsBeforeEndElement() {
            return mCommentsBeforeEndElement;
        }

        public List<XMLComment> getCommentsAfterStartElement() {
            return mCommentsAfterStartElement;
        }

        public List<XMLComment> getCommentsAfterEndElement() {
            return mCommentsAfterEndElement;
        }

        public List<XMLComment> getCommentsForPosition(CommentsPosition position) {
            switch (position) {
            case BEFORE_START_ELEMENT:
                return getCommentsBeforeStartElement();
            case AFTER_START_ELEMENT:
                return getCommentsAfterStartElement();
            case BEFORE_END_ELEMENT:
                return getCommentsBeforeEndElement();
            case AFTER_END_ELEMENT:
                return getCommentsAfterEndElement();
            }
            // should not occur
            throw new IllegalArgumentException();
        }

        public void addChild(String name, Info info, Object value) {
            mChildren.add(new Child(name, value, info));
        }

        /**
         * Values of these kinds, and null, are matched by child name and order alone; any other
         * value must be the very same instance that addChild stored.
         */
        private static boolean canCompareIdentity(Object value) {
            if (value == null || value instanceof Boolean
                    || value instanceof Character || value instanceof Integer
                    || value instanceof Enum
                    || value instanceof SourceTrackPrimitiveValue)
                return false;
            return true;
        }

        /**
         * Scans children in insertion order and claims the first unclaimed one that has the given
         * name and whose value passes the identity test, returning its Info, or null if none is
         * left. For example, with two children named item holding Integer values 1 and 2, two
         * calls with name item return the first Info and then the second, whatever value is
         * passed.
         */
        public Info nextUnprocessedChild(String name, Object value) {
            for (Child child : mChildren) {
                if (child.isProcessed())
                    continue;
                if (!child.getName().equals(name))
                    continue;
                if (canCompareIdentity(value)
                        && value != child.getValue())
                    continue;

                child.setProcessed(true);
                return child.getInfo();
            }
            return null;
        }

        public void resetProcessedChildren() {
            mChildren.forEach(child -> child.setProcessed(false));
        }

        /**
         * Children are left out of this text.
         */
        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder();
            builder.append("Info [mCommentsBeforeStartElement=")
                    .append(mCommentsBeforeStartElement)
                    .append(", mCommentsAfterStartElement=")
                    .append(mCommentsAfterStartElement)
                    .append(", mCommentsBeforeEndElement=")
                    .append(mCommentsBeforeEndElement)
                    .append(", mCommentsAfterEndElement=")
                    .append(mCommentsAfterEndElement).append("]");
            return builder.toString();
        }

        /**
         * True only when all four comment lists and the child list are empty.
         */
        public boolean isEmpty() {
            if (mCommentsBeforeStartElement.isEmpty()
                    && mCommentsAfterStartElement.isEmpty()
                    && mCommentsBeforeEndElement.isEmpty()
                    && mCommentsAfterEndElement.isEmpty() && mChildren.isEmpty())
                return true;
            return false;
        }

        /**
         * For each child not claimed in this pass, writes only its comments before its start tag
         * and after its end tag; its inner comments are not written.
         */
        public void writeUnprocessedChildrenComments(
                SourceTrackingOutput output) throws SerializationException {
            for (Child child : mChildren) {
                if (child.isProcessed())
                    continue;
                output.writeComments(child.getInfo().getCommentsBeforeStartElement());
                output.writeComments(child.getInfo().getCommentsAfterEndElement());
            }
        }

        private static class Child {
            private final String mName;
            private final Object mValue;
            private final Info mInfo;
            private boolean mProcessed;

            public Child(String name, Object value, Info info) {
                mName = name;
                mValue = value;
                mInfo = info;
            }

            public String getName() {
                return mName;
            }

            public Object getValue() {
                return mValue;
            }

            public Info getInfo() {
                return mInfo;
            }

            public boolean isProcessed() {
                return mProcessed;
            }

            public void setProcessed(boolean processed) {
                mProcessed = processed;
            }
        }
    }

    /**
     * Keyed with HashMap semantics, so lookups use the objects' equals and hashCode.
     */
    private final Map<SourceTrackAware, Info> mTrack = new HashMap<>();

    public void put(SourceTrackAware obj, Info info) {
        mTrack.put(obj, info);
    }

    public Info get(SourceTrackAware obj) {
        return mTrack.get(obj);
    }

    public int size() {
        return mTrack.size();
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("SourceTrack [mTrack=").append(mTrack).append("]");
        return builder.toString();
    }

    public Info remove(SourceTrackAware obj) {
        return mTrack.remove(obj);
    }
}
