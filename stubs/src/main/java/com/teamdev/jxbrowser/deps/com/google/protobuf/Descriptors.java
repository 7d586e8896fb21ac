package com.teamdev.jxbrowser.deps.com.google.protobuf;

/**
 * Stand-in for the JxBrowser API (not served by any registry, see shared/DEPENDENCIES.md): the
 * descriptor types that the JxBrowser jar carries in its own package. Only the type the workbench
 * names; a descriptor tells the name of an enum value.
 */
public final class Descriptors {

    private Descriptors() {
    }

    /**
     * Describes one value of an enum by its name.
     */
    public static final class EnumValueDescriptor {

        private final String mName;

        public EnumValueDescriptor(String name) {
            mName = name;
        }

        @Override
        public String toString() {
            return mName;
        }
    }
}
