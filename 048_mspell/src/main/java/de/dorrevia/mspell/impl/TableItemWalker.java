package de.dorrevia.mspell.impl;

import de.dorrevia.mspell.MSpellException;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.spec.SecretKeySpec;

/**
 * Class offering an {@link java.util.Iterator}-like interface to walk through the files in a <code>.tbl</code> file an
 * returning an InputStream for every item to read the data of that item.<br/>
 * <br/>
 * Note that instances of this class are not thread safe.
 */
public final class TableItemWalker {
	private final ZipInputStream zis;
	private ZipEntry zipEntry; 
	private String localeName;
	
	public TableItemWalker(File file) throws MSpellException {
		try {
			// derive encryption of dictionary keys ...
			
			java.lang.String copyright = "Copyright (c) Example Corp PLACEHOLDER-KEY-0001"; 
			byte[] key = copyright.substring(copyright.length() - 16).getBytes("ASCII");
			// de-obfuscate key
			byte[] ts = Helper.getBinaryTimestamp();
			for (int i=0; i<key.length; ++i) {
				key[i] ^= ts[i];
			}
			
			// read header ...
			
			DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
			boolean initialized = false;
			try {
				int n = in.readInt();
				for (int i=0; i<n; ++i) {
					java.lang.String name = in.readUTF();
					java.lang.String value = in.readUTF();
					if ("Locale".equals(name)) {
						localeName = value;
					}
				}
			
				if (localeName == null) {
					throw new MSpellException("Invalid dictionary file, no locale found.");
				}
			
				// initialize cipher and access to encrypted content ...
			
				SecretKeySpec keySpec = new SecretKeySpec(key, "Blowfish");
				Cipher cipher = Cipher.getInstance("Blowfish/ECB/NoPadding");
				cipher.init(Cipher.DECRYPT_MODE, keySpec);
				zis = new ZipInputStream(new CipherInputStream(in, cipher));
				zipEntry = null;
				initialized = true;
			} finally {
				if (!initialized) {
					try {
						in.close();
					} catch (IOException closeEx) {
						// ignore, the original exception is reported
					}
				}
			}
			
		} catch (IOException ex) {
			throw new MSpellException(ex);
		} catch (GeneralSecurityException ex) {
			throw new MSpellException(ex);
		}
	}

	/**
	 * Gets the next item of the file, if any.
	 * 
	 * @return 		The next item of the file or <code>null</code> if no more items exist.
	 * @throws		MSpellException		In case of errors.
	 */
	public TableItem getNext() throws MSpellException {
		try {
			zipEntry = zis.getNextEntry();
			if (zipEntry == null) {
				zis.close();
				return null;
			}
			return new TableItem(zipEntry.getName(), zis);
		} catch (IOException ex) {
			throw new MSpellException(ex);
		}
	}
	
	/**
	 * Gets the locale name this dictionary was built for.
	 * 
	 * @return		The dictionary locale name.
	 */
	public String getDictionaryLocaleName() {
		return localeName;
	}

	/**
	 * Representing one item of the <code>.tbl</code> file consisting of a content name and an
	 * {@link InputStream} to read the contents of that item.
	 */
	public static final class TableItem {
		private final String name;
		private final InputStream in;
		
		TableItem(String name, InputStream in) {
			this.name = name;
			this.in = in;
		}

		/**
		 * Gets the content name of that item.
		 * 
		 * @return		This item's content name.
		 */
		public String getName() {
			return name;
		}

		/**
		 * Gets an {@link InputStream} for the contents of that item.
		 * 
		 * @return		This item's {@link InputStream}.
		 */
		public InputStream getInputStream() {
			return in;
		}
	}
}
