/*
 * Frames and writes notification, command and other client messages onto an output stream that a
 * subclass opens in preSend, and reads the notification side back on the receiving end. Each send
 * method runs the same sequence: preSend, return silently if mOutput is still null, write the
 * shared header via sendHeader, append function-specific fields, flush, finishSend, then postSend.
 * The header carries two fixed fields, a three-letter function prefix, the sender id, a SHA-256
 * digest of the secret followed by the payload, and the payload itself. readHeader and
 * readNotification consume these fields in the same order, and validateHash recomputes the digest
 * to compare it with the one carried in the header.
 */
package de.dorrevia.notifications.client;

import de.dorrevia.mtext.util.streamio.StreamRW;
import de.dorrevia.mtext.util.streamio.StreamReadException;
import de.dorrevia.mtext.util.streamio.StreamWriteException;
import de.dorrevia.notifications.NotificationEventImpl;
import de.dorrevia.notifications.api.ComponentId;
import de.dorrevia.notifications.api.NotificationResponseType;
import de.dorrevia.notifications.client.jms.JMSSenderOptions;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public abstract class Sender {

    /**
     * Set by subclasses in preSend; every write in this class goes to it, and a null value makes
     * the send methods return without writing anything.
     */
    protected OutputStream mOutput;
    
    protected JMSSenderOptions mOptions;
    
    /**
     * Prefix mixed into each payload digest; when null, sendHeader writes a zero-length digest
     * instead of a SHA-256 value.
     */
    private String mSecretHash;
    
    public Sender(JMSSenderOptions options, String secretHash) {
        mOptions = options;
        mSecretHash = secretHash;
    }

    /**
     * Called before sending; nothing is sent if the output stream is still null afterwards.
     */
    protected abstract void preSend() throws SenderException;

    /**
     * Finishes the send by sending the message and releasing resources.
     * 
     * Called after sending has been completed.
     */
    protected abstract void finishSend() throws SenderException;

    /**
     * Called after sending has been completed and sender resources have been released.
     */
    protected abstract void postSend();

    /**
     * Called if the sender is not valid anymore 
     */
    public void close() {
        // no approach yet
    }
    
    protected OutputStream getOutputStream(){
        return mOutput;
    }
    
    /**
     * @param func
     * @param senderId
     * @param data
     * @throws StreamWriteException
     */
    protected void sendHeader(NotificationClientFunction func, String senderId, byte[] data) throws StreamWriteException {
        // The send methods check this too, so this guard only matters when sendHeader is called
        // directly.
        if (mOutput == null)
            // no error message?
            return;

        // Field order here must match readHeader: two fixed fields, then the function prefix, the
        // sender id and the digest, with the payload last so that readNotification can read it
        // next.
        StreamRW.writeBytesData(mOutput, "KWNF".getBytes(StandardCharsets.ISO_8859_1));
        StreamRW.writeBytesData(mOutput, "001".getBytes(StandardCharsets.ISO_8859_1));
        StreamRW.writeBytesData(mOutput, func.getSerializationPrefix().getBytes(StandardCharsets.ISO_8859_1));
        StreamRW.writeStringData(mOutput, senderId);
        
        String secretHash = mSecretHash;
        // A digest failure is wrapped as a StreamWriteException so callers only have to handle one
        // write error type.
        try {
            // hash of the data, validated by the receiver
            StreamRW.writeBytesData(mOutput, digest(data, secretHash));
        }
        catch (NoSuchAlgorithmException e) {
            throw new StreamWriteException(e.getMessage(), e);
        }
            
        StreamRW.writeBytesData(mOutput, data);
    }
    
    /**
     * @param data
     * @param secretHash
     * @throws NoSuchAlgorithmException
     */
    private static byte[] digest(byte[] data, String secretHash) throws NoSuchAlgorithmException {
        byte[] digest;

        // A null payload or secret yields a zero-length array, which sendHeader still writes as an
        // empty field.
        if (data == null || secretHash == null)
            digest = new byte[0];
        else {
            // The UTF-8 secret and then the payload are hashed in one SHA-256 run, so changing the
            // secret or any payload byte changes the 32-byte result.
            MessageDigest dig = MessageDigest.getInstance("SHA-256");
            dig.update(secretHash.getBytes(StandardCharsets.UTF_8));
            // digest the data prefixed with the secret
            digest = dig.digest(data);
        }
        return digest;
    }
    
    /**
     * @param func
     * @param senderId
     * @param data
     * @throws SenderException
     */
    protected void send(NotificationClientFunction func, String senderId, byte[] data) throws SenderException {
        // preSend is expected to open mOutput; if it stays null the method returns before
        // finishSend and postSend, so nothing is finished or released.
        preSend();
        // no error message?
        if (mOutput == null)
            return;
        // Write and IO failures are wrapped in SenderException, and postSend is skipped then
        // because it only runs after the try block completes.
        try {
            sendHeader(func, senderId, data);
            // Flushing before finishSend pushes all buffered bytes to the underlying stream before
            // the subclass completes the send.
            mOutput.flush();
            finishSend();
        } catch (StreamWriteException e) {
            throw new SenderException("StreamWriteException.", e);
        } catch (IOException e) {
            throw new SenderException("IOException.", e);
        }
        postSend();
    }

    /**
     * Core sending function.
     * @param senderId
     * @param clientId
     * @param target
     * @param responseType
     * @param data
     * @throws SenderException 
     */
    protected final void sendNotification(String senderId, String clientId, ComponentId target, NotificationResponseType responseType, byte[] data) throws SenderException {
        preSend();
        // no error message?
        if (mOutput == null)
            return;
        try {
            // The header ends with the payload; the client id, the target component id and the
            // response type follow, and readNotification reads them in this same order.
            sendHeader(NotificationClientFunction.NOTIFY, senderId, data);
            StreamRW.writeStringData(mOutput, clientId);
            StreamRW.writeIntData(mOutput, target.getId());
            StreamRW.writeIntData(mOutput, responseType.getType());
            mOutput.flush();
            finishSend();
        } catch (StreamWriteException e) {
            throw new SenderException("StreamWriteException", e);
        } catch (IOException e) {
            throw new SenderException("IOException", e);
        }
        postSend();
    }

    /**
     * Reads a notification from the input stream. 
     * 
     * @param input
     * @param secretHash
     * @param header
     * @throws StreamReadException 
     */
    public static NotificationEventImpl readNotification(InputStream input, String secretHash, NotificationHeader header) throws StreamReadException {
        // Must be called after readHeader on the same stream, since it starts at the payload field
        // that ends the header.
        byte[] data = StreamRW.readBytesData(input);
        // test if message was tampered with
        validateHash(data, secretHash, header);
        // Reading continues only after the hash check passes, so a payload that does not match the
        // header digest throws before the client id and component are decoded.
        String clientId = StreamRW.readStringData(input);
        ComponentId component = ComponentId.getFromId(StreamRW.readIntData(input));
        NotificationResponseType responseType = NotificationResponseType.getFromType(StreamRW.readIntData(input));
        return new NotificationEventImpl(data, clientId, component, responseType);
    }
    
    /**
     * @param data
     * @param secretHash
     * @param header
     */
    public static void validateHash(byte[] data, String secretHash, NotificationHeader header) throws MessageIntegrityValidationException {
        // Validation is skipped when either the payload or the receiver's secret is null, so such
        // messages pass without any comparison.
        if (data != null && secretHash != null) {
            byte[] digest;
            try {
                digest = digest(data, secretHash);
            } catch (NoSuchAlgorithmException e) {
                debugHashValidationFailure("Hash validation failed - NoSuchAlgorithmException: ", data, header);
                throw new MessageIntegrityValidationException("Message integrity validation failed. " + e.getMessage(), e);
            }

            // MessageDigest.isEqual compares length and every byte, so a zero-length digest from a
            // sender without a secret never equals a 32-byte local digest.
            if (!MessageDigest.isEqual(digest, header.getSecretHash())) {
                debugHashValidationFailure("Hash validation failed - hashes not equal: ", data, header);
                throw new MessageIntegrityValidationException("Message integrity validation failed.");
            }
        }
    }
    
    /**
     * @param msg
     * @param data
     * @param header
     */
    private static void debugHashValidationFailure(String msg, byte[] data, NotificationHeader header) {
        // Only called from validateHash after its null check, so data is non-null here.
        if (Debug.isTraceEnabled()) {
            StringBuilder message = new StringBuilder(msg);
            // At most the first 512 payload bytes are shown, decoded as ISO-8859-1 so each byte
            // maps to one character; for a 600-byte payload, 512 characters are appended followed
            // by "...".
            message.append(new String(data, 0, Math.min(512, data.length), StandardCharsets.ISO_8859_1));
            if (data.length > 512)
                message.append("...");
            // Notes when the header carried no hash array.
            if (header.mSecretHash == null)
                message.append(" Sender without hash.");
            message.append(" Function=");
            message.append(header.mFunction);
            message.append(" SenderID=");
            message.append(header.mSenderId);
            
            Debug.message(message.toString(), 5);
        }
    }

    protected final void sendCommand(String protocol, String senderId, NotificationResponseType responseType, byte[] command) throws SenderException {
        preSend();

        // no error message?
        if (mOutput == null)
            return;
        
        try {
            // The command bytes take the payload slot of the header and are therefore covered by
            // the digest; the protocol string written after them is not hashed.
            sendHeader(NotificationClientFunction.COMMAND, senderId, command);
            StreamRW.writeStringData(getOutputStream(), protocol);
            mOutput.flush();
            finishSend();
        } catch (StreamWriteException e) {
            // Unlike the other send methods, failures here are also reported through Debug before
            // being wrapped.
            Debug.reportException("Sender.sendCommand", e);
            throw new SenderException("StreamWriteException", e);
        } catch (IOException e) {
            Debug.reportException("Sender.sendCommand", e);
            throw new SenderException("IOException", e);
        }
        postSend();
    }
    
    /** prefix for sending a notification. */
    private static byte[] FUNCTION_NOTIFY = { 'N', 'F', 'Y' };

    /** prefix for sending a COMMAND */
    private static byte[] FUNCTION_COMMAND = { 'C', 'M', 'D' };
    
    /** prefix for setting a component */
    private static byte[] FUNCTION_SET = { 'S', 'E', 'T' };
    
    /** prefix for removing a component */
    private static byte[] FUNCTION_REMOVE = { 'R', 'M', 'V' };

    /** prefix for sending a response */
    private static byte[] FUNCTION_RESPONSE = { 'R', 'S', 'P' };

    /**
     * @param b1
     * @param b2
     * @param length
     */
    public static boolean compareBytes(byte[] b1, byte[] b2, int length) {
        // Compares only the first length bytes, so a longer buffer whose prefix is NFY still
        // matches; an array shorter than length raises ArrayIndexOutOfBoundsException.
        for (int i = 0; i < length; ++i) {
            if (b1[i] != b2[i])
                return false;
        }
        return true;
    }

    /**
     * @param in
     * @throws StreamReadException 
     */
    public static NotificationHeader readHeader(InputStream in) throws StreamReadException {
        // The two fixed fields are read only to advance the stream; their contents are not
        // compared.
        byte[] buf;
        buf = StreamRW.readBytesData(in);       // KWNF
        buf = StreamRW.readBytesData(in);       // 001
        buf = StreamRW.readBytesData(in);       // NFY, CMD, ...

        // A prefix that matches none of the five known values leaves the function as UNKNOWN
        // instead of throwing.
        NotificationClientFunction func = NotificationClientFunction.UNKNOWN;
        if (compareBytes(buf, FUNCTION_NOTIFY, 3))
            func = NotificationClientFunction.NOTIFY;
        else if (compareBytes(buf, FUNCTION_COMMAND, 3))
            func = NotificationClientFunction.COMMAND;
        else if (compareBytes(buf, FUNCTION_SET, 3))
            func = NotificationClientFunction.SET;
        else if (compareBytes(buf, FUNCTION_REMOVE, 3))
            func = NotificationClientFunction.REMOVE;
        else if (compareBytes(buf, FUNCTION_RESPONSE, 3))
            func = NotificationClientFunction.RESPONSE;
        String senderId = StreamRW.readStringData(in);
        // This is the digest that sendHeader wrote and validateHash later compares; the payload
        // itself stays on the stream for readNotification.
        byte[] secretHash = StreamRW.readBytesData(in);

        return new NotificationHeader(func, senderId, secretHash);
    }
    
    /**
     * Immutable holder for the fields readHeader parses before the payload; the enclosing class
     * also reads its private fields directly for debug output.
     */
    public static class NotificationHeader {
        private final NotificationClientFunction mFunction;
        private final String mSenderId;
        private final byte[] mSecretHash;
        
        /**
         * @param function
         * @param senderId
         * @param secretHash
         */
        public NotificationHeader(NotificationClientFunction function, String senderId, byte[] secretHash) {
            mFunction = function;
            mSenderId = senderId;
            mSecretHash = secretHash;
        }
        
        /**
         * @return the function
         */
        public NotificationClientFunction getFunction() {
            return mFunction;
        }
        
        /**
         * @return the senderId
         */
        public String getSenderId() {
            return mSenderId;
        }

        /**
         * @return the secret hash
         */
        public byte[] getSecretHash() {
            return mSecretHash;
        }
    }
    
}
