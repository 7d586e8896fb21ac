/*
 * Loads a private key and its certificate chain from a keystore file once, then signs the content
 * that the PDF signing library hands in as a detached CMS (PKCS#7) structure. The constructor
 * picks the key entry, and sign reads the whole content stream into memory, signs it with SHA-256
 * and embeds the full chain.
 */
package de.dorrevia.mtext.fop.render.pdf;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collections;

import org.apache.pdfbox.io.IOUtils;
import org.apache.pdfbox.pdmodel.interactive.digitalsignature.SignatureInterface;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

/**
 * The key and certificate chain of a keystore, used by {@link PDFSigner} to create a detached
 * PKCS#7 signature of the signed byte ranges.
 */
public class SignerData implements SignatureInterface
{
	private final PrivateKey mPrivateKey;
	private final Certificate[] mCertificateChain;

	/**
	 * Loads the first key entry of the keystore (PKCS#12, or JKS).
	 * 
	 * @param keystoreLocation the keystore file.
	 * @param keystorePassword the password of the keystore and its key.
	 */
	public SignerData(String keystoreLocation, String keystorePassword) throws IOException
	{
		// A null password counts as an empty one, and the same array unlocks both the store and
		// the key.
		final char[] password = keystorePassword == null ? new char[0] : keystorePassword.toCharArray();
		try (InputStream in = new FileInputStream(keystoreLocation))
		{
			final KeyStore keystore = KeyStore.getInstance(KeyStore.getDefaultType());
			keystore.load(in, password);
			String keyAlias = null;
			// Only the first alias in the keystore's enumeration order that is a key entry is
			// kept, and any later key entries are ignored.
			for (String alias : Collections.list(keystore.aliases()))
			{
				if (keyAlias == null && keystore.isKeyEntry(alias))
				{
					keyAlias = alias;
				}
			}
			if (keyAlias == null)
			{
				throw new IOException("The keystore '" + keystoreLocation + "' holds no private key.");
			}
			mPrivateKey = (PrivateKey) keystore.getKey(keyAlias, password);
			mCertificateChain = keystore.getCertificateChain(keyAlias);
		}
		catch (GeneralSecurityException e)
		{
			// Security failures are wrapped as IOException, so callers only handle one exception
			// type.
			throw new IOException("Cannot read the keystore '" + keystoreLocation + "': " + e.getMessage(), e);
		}
	}

	/** {@inheritDoc} */
	@Override
	public byte[] sign(InputStream content) throws IOException
	{
		try
		{
			final X509Certificate certificate = (X509Certificate) mCertificateChain[0];
			// For example, an "RSA" key gives "SHA256withRSA" and an "EC" key gives
			// "SHA256withECDSA", because the JCA names EC signatures ECDSA.
			final String algorithm = "SHA256with" + ("EC".equals(mPrivateKey.getAlgorithm()) ? "ECDSA" : mPrivateKey.getAlgorithm());
			final CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
			generator.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build())
					.build(new JcaContentSignerBuilder(algorithm).build(mPrivateKey), certificate));
			generator.addCertificates(new JcaCertStore(Arrays.asList(mCertificateChain)));
			// Passing false leaves the signed bytes out of the structure (detached), so it holds
			// only the signature and the certificates.
			return generator.generate(new CMSProcessableByteArray(IOUtils.toByteArray(content)), false).getEncoded();
		}
		catch (GeneralSecurityException | CMSException | OperatorCreationException e)
		{
			throw new IOException("Signing failed: " + e.getMessage(), e);
		}
	}
}
