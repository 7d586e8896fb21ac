/*
 * Binds through JsInterop to a native JavaScript object named sha256 read from the global scope.
 * create() asks it for a hasher instance, then update accepts strings and hex returns a string.
 */
package de.dorrevia.mtext.tonic.resource;

import jsinterop.annotations.JsOverlay;
import jsinterop.annotations.JsPackage;
import jsinterop.annotations.JsProperty;
import jsinterop.annotations.JsType;

@JsType(isNative = true)
public class Sha256 {

    @JsProperty(namespace = JsPackage.GLOBAL)
    private static Factory sha256;

    private Sha256() {
        // private constructor
    }

    @JsType(isNative = true)
    private static interface Factory {
        public Sha256 create();
    }

    public static @JsOverlay Sha256 create() {
        return sha256.create();
    }

    public native void update(String data);

    public native String hex();

}
