/*
 * Turns login credentials into an opaque cookie value and back, using an RSA key pair read once
 * from the classpath. encrypt joins the four credential fields with newlines, encrypts them with
 * the public key, Base64-encodes the result and caches the value-to-credentials pairing. decrypt
 * serves repeat values from that cache and otherwise reverses each step with the private key. All
 * callers share one instance through getInstance, so the keys and the cache are shared too.
 */
package de.dorrevia.mtext.tonic.servlet.resource;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.util.concurrent.UncheckedExecutionException;

import de.dorrevia.mtext.util.Base64;
import de.dorrevia.mtext.util.security.RSADigest;

import java.io.IOException;
import java.io.InputStream;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.concurrent.ExecutionException;

public class CredentialsCookieManager
{
	private volatile PrivateKey mPrivateKey;
	private volatile PublicKey mPublicKey;
	/**
	 * Bounded to 500 entries, so a value that has been evicted or was never seen is decrypted
	 * again instead of being served from memory.
	 */
	private final Cache<String, Credentials> mCache = CacheBuilder.newBuilder().maximumSize(500).build();
	private static final CredentialsCookieManager INSTANCE = new CredentialsCookieManager();
	
	private CredentialsCookieManager()
	{
	}
	
	public static class Credentials
	{
		private final String mLoginId;
		private final String mPassword;
        private final String mEncryptedUserName;
        private final boolean mUseSecurityToken;
		
		public Credentials(String loginId, String password, String encUser, boolean useSecurityToken)
		{
			mLoginId = loginId;
			mPassword = password;
            mEncryptedUserName = encUser;
            mUseSecurityToken = useSecurityToken;
		}
		
		public String getLoginId()
		{
			return mLoginId;
		}

        public String getEncryptedUserName()
        {
            return mEncryptedUserName;
        }

		public String getPassword()
		{
			return mPassword;
		}

        public boolean getUseSecurityToken()
        { return mUseSecurityToken; }
    }
	
	public static CredentialsCookieManager getInstance()
	{
		return INSTANCE;
	}
	
	/**
	 * Double-checked locking on the volatile field means the key resource is read at most once,
	 * even when several threads ask at the same time; getPublicKey works the same way.
	 */
	private PrivateKey getPrivateKey() throws IOException
	{
		if (mPrivateKey == null)
			synchronized (this)
			{
				if (mPrivateKey == null)
				{
					InputStream privateKeyStream = this.getClass().getResourceAsStream("private.key");
					mPrivateKey = RSADigest.readPrivateKeyFromFile(privateKeyStream);
				}
			}
		return mPrivateKey;
	}
	
	private PublicKey getPublicKey() throws IOException
	{
		if (mPublicKey == null)
			synchronized (this)
			{
				if (mPublicKey == null)
				{
					InputStream privateKeyStream = this.getClass().getResourceAsStream("public.key");
					mPublicKey = RSADigest.readPublicKeyFromFile(privateKeyStream);
				}
			}
		return mPublicKey;
	}
	
	public String encrypt(Credentials credentials) throws IOException
	{
		StringBuilder cookieData = new StringBuilder(256);
		cookieData.append(credentials.getLoginId()).append('\n');
		cookieData.append(credentials.getPassword()).append('\n');
		// A null encrypted user name is written as a single space, so decrypt returns " " rather
		// than null for it.
		cookieData.append(credentials.getEncryptedUserName() == null ? " " : credentials.getEncryptedUserName()).append('\n');
		cookieData.append(Boolean.toString(credentials.getUseSecurityToken())).append('\n');
		
		byte[] encryptedCookie = null;
		encryptedCookie = RSADigest.encryptData(getPublicKey(), cookieData.toString().getBytes(("UTF-8")));
		String encodedCookie = Base64.encode(encryptedCookie);
		// Strips the line breaks the encoder may insert and swaps '=' padding for '-', so "QUJD=="
		// becomes "QUJD--"; decrypt swaps it back before decoding.
		encodedCookie = encodedCookie.replace(String.valueOf('\n'), "").replace("=", "-");
		// Seeding the cache lets decrypt return these credentials for this value without running
		// RSA.
		mCache.put(encodedCookie, credentials);
		return encodedCookie;
	}
	
	public Credentials decrypt(String cookieValue) throws IOException
	{
		try
		{
			// On a cache miss the loader runs; exceptions it throws reach the catch below, wrapped
			// in ExecutionException if checked or UncheckedExecutionException if not.
			return mCache.get(cookieValue, ()->{
				byte[] credentialsBytes = RSADigest.decryptData(getPrivateKey(), Base64.decode(cookieValue.replace('-', '=')));
				String credentials = new String(credentialsBytes, "UTF-8");
				
				// split drops trailing empty strings, so the login id and password must be
				// present; if either is missing, indexing fails inside the loader and surfaces as
				// an IOException.
				String[] credentialsArr = credentials.split("\n");
                int i = 0;
                
                String user = credentialsArr[i++];
				String pwd = credentialsArr[i++];
				String encUserName = "";
				boolean useSecurityToken = false;
                // The user-name and token fields are optional, so values lacking them still
                // decode, with "" and false as defaults.
                try
                {
					encUserName = credentialsArr[i++];
                    useSecurityToken = Boolean.parseBoolean(credentialsArr[i++]);
				} catch (IndexOutOfBoundsException e1) {
					// optional fields missing in the cookie; keep the defaults
				}
                
                return new Credentials(user, pwd, encUserName, useSecurityToken);
				});
		}
		catch (ExecutionException | UncheckedExecutionException e)
		{
			// Rethrows the loader's own IOException unchanged and wraps any other cause.
			if (e.getCause() instanceof IOException)
				throw (IOException)e.getCause();
			throw new IOException(e.getCause());
		}
	}
}
