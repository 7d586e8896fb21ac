/*
 * A Receiver that can be closed; close is redeclared without IOException.
 */
package de.dorrevia.moms.receiver.api;

import java.io.Closeable;

public interface ReceiverClient extends Receiver, Closeable {

    @Override
    void close();

}
