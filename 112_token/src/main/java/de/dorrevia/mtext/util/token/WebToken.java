/*
 * Holds a login id, password, user properties and issue and expiry times, and turns them into and
 * back from a string of the form "payload.signature". toExternalFormat writes a version, the issue
 * time and an AES-GCM encrypted blob, then appends an HMAC signature, both from WebTokenFactory.
 * The parsing constructor undoes those steps in reverse: it checks the signature, reads the plain
 * header, then decrypts with the issue time. Newly created tokens take their issue time from a
 * shared counter, and checkValidity compares a clock time against the stored times.
 */
package de.dorrevia.mtext.util.token;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.sql.Date;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

public final class WebToken {
	/**
	 * SimpleDateFormat is not thread-safe, so every use of this shared instance sits inside
	 * synchronized (DATE_FORMAT).
	 */
	private static final DateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

	/**
	 * Last issue time handed out by nextIssuedAt, shared by all tokens created in this class
	 * loader.
	 */
	private static final AtomicLong LAST_ISSUED_AT = new AtomicLong();

	private static final short TOKEN_VERSION = 2;

	private final WebTokenFactory factory;

	private final String loginId;
	private final String pwd;
	private final Map<String, String> userProperties;
	private final long issuedAt;
	private final long expirationTime;

	/**
	 * Parses a string from toExternalFormat; the signature is checked before any byte of the
	 * payload is read or decrypted.
	 */
	WebToken(String externalFormat) throws WebTokenException {
		factory = WebTokenFactory.get();

		String[] parts = externalFormat.split("\\.");
		// A stray or missing dot fails here: "a.b.c" gives three parts, and "abc." gives one
		// because split drops trailing empty strings.
		if (parts == null || parts.length != 2) {
			throw new WebTokenException("Invalid external format");
		}

		Base64.Decoder decoder = Base64.getUrlDecoder();
		byte[] data = decoder.decode(parts[0]);

		String signature = parts[1];
		// Throws WebTokenInvalidSignatureException if the bytes were changed, so nothing below
		// sees unsigned data.
		factory.verifySignature(data, signature);

		byte[] encryptedDataBlob;
		// read and check data
		try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(data))) {
			// Header layout: short version, long issue time, int ciphertext length, then the
			// ciphertext bytes.
			short version = in.readShort();
			if (version != TOKEN_VERSION) {
				throw new WebTokenException(
						MessageFormat.format("Unexpected token version: {0}, expected version: {1}", version,
								TOKEN_VERSION));
			}
			// The issue time is kept in plain form because decrypt needs it to rebuild the nonce.
			issuedAt = in.readLong();
			int encryptedLength = in.readInt();

			encryptedDataBlob = new byte[encryptedLength];
			in.read(encryptedDataBlob);
		} catch (IOException ex) {
			throw new WebTokenException(ex);
		}

		// decrypt data
		byte[] dataBlob = factory.decrypt(issuedAt, encryptedDataBlob);

		// Reads the fields in the exact order getDataBlob writes them.
		try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(dataBlob))) {
			loginId = in.readUTF();
			pwd = in.readUTF();

			int numberOfEntries = in.readInt();
			Map<String, String> map = new LinkedHashMap<>(numberOfEntries);
			for (int i = 0; i < numberOfEntries; i++) {
				String key = in.readUTF();
				String value;
				// A true flag marks a null value, and no string follows it.
				if (in.readBoolean()) {
					value = null;
				} else {
					value = in.readUTF();
				}
				map.put(key, value);
			}
			userProperties = Collections.unmodifiableMap(map);

			expirationTime = in.readLong();
		} catch (IOException ex) {
			throw new WebTokenException(ex);
		}
	}

	public void checkValidity() throws WebTokenException, WebTokenExpiredException {
		checkValidity(System.currentTimeMillis());
	}

	/**
	 * A time up to 59,999 ms before issue is tolerated: with issuedAt 100000, time 45000 passes
	 * but 40000 throws. A time at or past expiry throws WebTokenExpiredException, whose seconds
	 * are truncated, so 2500 ms late reports 2.
	 */
	public void checkValidity(long time) throws WebTokenException, WebTokenExpiredException {
		if (time < issuedAt) {
			long delta = issuedAt - time;
			if (delta >= 60_000) {
				throw new WebTokenException("Invalid issued at time: " + issuedAt);
			}
		}

		if (time >= expirationTime) {
			String message;
			synchronized (DATE_FORMAT) {
				message = MessageFormat.format("Token expired since {0} second(s). Issued at: {1}. Expired at: {2}",
						(time - expirationTime) / 1000, DATE_FORMAT.format(new Date(issuedAt)),
						DATE_FORMAT.format(new Date(expirationTime)));
			}
			throw new WebTokenExpiredException(message);
		}
	}

	/**
	 * Creates a token valid for the given seconds from now. A null properties map becomes an empty
	 * map, and any other map is wrapped as an unmodifiable view, so later changes by the caller
	 * still show through.
	 */
	WebToken(long tokenValiditySeconds, String loginId, String pwd, Map<String, String> userProperties)
			throws WebTokenException {
		factory = WebTokenFactory.get();
		this.loginId = loginId;
		this.pwd = pwd;

		if (userProperties == null) {
			this.userProperties = Collections.emptyMap();
		} else {
			this.userProperties = Collections.unmodifiableMap(userProperties);
		}

		issuedAt = nextIssuedAt();
		expirationTime = issuedAt + tokenValiditySeconds * 1000;
	}

	// issue times are strictly increasing, as the cipher nonce is derived from them
	private static long nextIssuedAt() {
		return LAST_ISSUED_AT.updateAndGet(last -> Math.max(last + 1, System.currentTimeMillis()));
	}

	public String getLoginId() {
		return loginId;
	}

	/**
	 * Returns the clear password carried in the token; toString masks it.
	 */
	public String getPassword() {
		return pwd;
	}

	public Map<String, String> getUserProperties() {
		return userProperties;
	}

	/**
	 * Issues a new token with the same length of validity from a fresh issue time: issuedAt 1000
	 * and expiry 3,601,000 give 3600 seconds.
	 */
	public WebToken refresh() throws WebTokenException {
		int seconds = (int) ((expirationTime - issuedAt) / 1000);
		return new WebToken(seconds, loginId, pwd, userProperties);
	}

	/**
	 * The encrypted part holds the credentials, properties and expiry; only the version and issue
	 * time stay readable, and the signature covers all of it.
	 */
	public String toExternalFormat() throws WebTokenException {
		byte[] data;
		// create signed data
		try (ByteArrayOutputStream baos = new ByteArrayOutputStream(128)) {
			try (DataOutputStream out = new DataOutputStream(baos)) {
				out.writeShort(TOKEN_VERSION);
				out.writeLong(issuedAt);
				// The issue time written just above is the nonce input, so the parser can decrypt
				// using only the header.
				byte[] encryptedDataBlob = factory.encrypt(issuedAt, getDataBlob());
				out.writeInt(encryptedDataBlob.length);
				out.write(encryptedDataBlob);
			}
			data = baos.toByteArray();
		} catch (IOException ex) {
			throw new WebTokenException(ex);
		}

		String signature = factory.createSignature(data);

		Base64.Encoder encoder = Base64.getUrlEncoder();
		// The URL-safe Base64 alphabet has no dot, so the single dot splits the string cleanly for
		// the parsing constructor.
		return MessageFormat.format("{0}.{1}", encoder.encodeToString(data), signature);
	}

	@Override
	public String toString() {
		StringBuilder result = new StringBuilder("Login id: ");
		result.append(loginId);
		result.append("\nPassword: ");
		result.append("****");
		result.append("\nUser properties: ");
		result.append(userProperties);
		synchronized (DATE_FORMAT) {
			result.append("\nIssued at: ");
			result.append(DATE_FORMAT.format(new Date(issuedAt)));
			result.append("\nExpiration: ");
			result.append(DATE_FORMAT.format(new Date(expirationTime)));
		}
		return result.toString();
	}

	/**
	 * Serialises the encrypted part. writeUTF fails on a null login id or password, and on any
	 * string over 65535 encoded bytes with an IOException that becomes a WebTokenException.
	 */
	private byte[] getDataBlob() throws WebTokenException {
		try (ByteArrayOutputStream baos = new ByteArrayOutputStream(128)) {
			try (DataOutputStream out = new DataOutputStream(baos)) {
				out.writeUTF(loginId);
				out.writeUTF(pwd);

				out.writeInt(userProperties.size());
				for (Map.Entry<String, String> entry : userProperties.entrySet()) {
					out.writeUTF(entry.getKey());
					String value = entry.getValue();
					if (value == null) {
						out.writeBoolean(true);
					} else {
						out.writeBoolean(false);
						out.writeUTF(value);
					}
				}

				out.writeLong(expirationTime);
			}
			return baos.toByteArray();
		} catch (IOException ex) {
			throw new WebTokenException(ex);
		}
	}
}
