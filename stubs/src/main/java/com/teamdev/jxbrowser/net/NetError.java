package com.teamdev.jxbrowser.net;

import com.teamdev.jxbrowser.deps.com.google.protobuf.Descriptors;

/**
 * Stand-in for the JxBrowser API (not served by any registry, see shared/DEPENDENCIES.md): the
 * network error of a navigation. OK for a navigation that succeeded; FAILED when the stand-in
 * could not load the page (its request interceptor failed).
 */
public enum NetError {
    OK,
    FAILED;

    public Descriptors.EnumValueDescriptor getValueDescriptor() {
        return new Descriptors.EnumValueDescriptor(getDeclaringClass().getSimpleName() + "." + name());
    }
}
