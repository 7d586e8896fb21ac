package de.dorrevia.license.validate;

import de.dorrevia.license.License;
import de.dorrevia.license.LicenseFactory;
import de.dorrevia.license.Messages;
import de.dorrevia.license.Product;
import de.dorrevia.license.ProductType;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.Key;
import java.security.KeyException;
import java.security.PublicKey;
import java.security.interfaces.RSAPublicKey;
import java.text.MessageFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.xml.crypto.AlgorithmMethod;
import javax.xml.crypto.KeySelector;
import javax.xml.crypto.KeySelectorException;
import javax.xml.crypto.KeySelectorResult;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.XMLStructure;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureException;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyValue;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Reads a license document, checks its XML signature against one fixed RSA public key, and then
 * checks the license terms (products, version ranges, expiry). Any failure is reported as a
 * LicenseValidationException that carries a technical message and a localized message for the
 * user.
 */
public class LicenseValidation
{

	/**
	 * Reads and validates the given license file. In case of problems, a
	 * LicenseValidationException is thrown with a descriptive message.
	 * 
	 * @param licenseFile the license file.
	 * @param majorVersion the major version to verify the license against.
	 * @param minorVersion the minor version to verify the license against.
	 * @param requiredProducts list of products a license is required for.
	 * 
	 * @return the parsed and validated license.
	 * @throws LicenseValidationException in case of license validation issues.
	 */
	public License validate(File licenseFile, int majorVersion, int minorVersion, ProductType[] requiredProducts)
	throws LicenseValidationException
	{
		// The absolute path serves only as the identifier in error messages.
		final String systemId = licenseFile.getAbsolutePath();

		// A missing file is tested for before opening so it gets its own message instead of the
		// generic read error.
		if(!licenseFile.exists())
		{
			String localizedMsg = MessageFormat.format(Messages.getString("LicenseValidation.FileNotFound"), systemId); //$NON-NLS-1$
			throw new LicenseValidationException("License file " + systemId + " does not exist.", localizedMsg); //$NON-NLS-1$ //$NON-NLS-2$
		}

		// The stream is closed on every path, including when validation throws.
		try(BufferedInputStream in = new BufferedInputStream(new FileInputStream(licenseFile)))
		{
			// A LicenseValidationException from the inner call passes through unchanged. Only
			// IOExceptions from opening or closing the file reach the catch below.
			return validate(systemId, in, majorVersion, minorVersion, requiredProducts);
		}
		catch(IOException e)
		{
			String localizedMsg = MessageFormat.format(Messages.getString("LicenseValidation.FileReadError"), systemId, e.getLocalizedMessage()); //$NON-NLS-1$
			throw new LicenseValidationException("License file " + systemId + " cannot be read. " + e.getMessage(), //$NON-NLS-1$ //$NON-NLS-2$
									localizedMsg, e);
		}
	}


	/**
	 * Validates that the given license grants access to the product(s)
	 * requested for the given version(s). If so, returns normally. In case
	 * of violations, throws a LicenseValidationException with the given
	 * message and systemId.
	 * 
	 * @param license the license.
	 * @param majorVersion the major version to check for.
	 * @param minorVersion the minor version to check for.
	 * @param requiredProducts the list of products to check for.
	 * @param systemId the systemId for the message, if a LicenseValidationException is thrown.
	 * 
	 * @throws LicenseValidationException in case of license validation problems.
	 * @throws NumberFormatException if version information cannot be parsed.
	 */
	public void validateLicense(License license, int majorVersion, int minorVersion, ProductType[] requiredProducts, String systemId)
			throws LicenseValidationException, NumberFormatException
	{
		// check required products.

		if(requiredProducts!=null)
		{
			// Products are checked in array order, and the first missing or out-of-range product
			// throws. A null array skips product checks, but the expiry check below still runs.
			for(ProductType pt : requiredProducts)
			{
				// check for a granted license for this product...

				Product product = license.findProduct(pt);
				if(product==null)
				{
					String localizedMsg = MessageFormat.format(Messages.getString("LicenseValidation.ProductLicenseNotGranted"), systemId, pt.toReadableString()); //$NON-NLS-1$
					throw new LicenseValidationException("License file " + systemId + " does not grant a license for "  //$NON-NLS-1$ //$NON-NLS-2$
										+pt.toReadableString() + ".", localizedMsg); //$NON-NLS-1$
				}

				// check for the major and minor version the license is valid...

				// check for a minimum version if specified.

				checkVersion(majorVersion, minorVersion, pt, product.getVersionFrom(), true);

				// check for a maximum version if specified.

				checkVersion(majorVersion, minorVersion, pt, product.getVersionTo(), false);
			}
		}

		// Check the expiration date of the license.

		if(license.getExpires()!=null && license.getExpires().before(new Date()))
		{
			// A null expiry date means the license never expires. Otherwise the expiry instant
			// must not lie before the current time.
			String localizedMsg = MessageFormat.format(Messages.getString("LicenseValidation.LicenseExpired"), systemId); //$NON-NLS-1$
			throw new LicenseValidationException("License granted by " + systemId + " already expired.", //$NON-NLS-1$ //$NON-NLS-2$
												localizedMsg);
		}
	}


	/**
	 * Checks the given version passed in the license information against the
	 * current version. Throws an exception if the current version is too old
	 * (comparing against versionFrom) or too new (comparing against versionTo).
	 * If productVersion is null or empty, returns without any exception (no
	 * version comparison needed).
	 * 
	 * @param majorVersion the major version to check.
	 * @param minorVersion the minor version to check.
	 * @param pt the product to check.
	 * @param productVersion the version defined for the control, a String according to the format major.minor or null
	 * @param versionFrom true if versionFrom is to be checked. In that case the current version must not be older than the controlled, false if versionTo is checked.
	 * 
	 * @throws NumberFormatException if the productVersion string cannot be parsed properly.
	 * @throws LicenseValidationException if the current version is smaller than the given minimum version or if the
	 * 										current version is larger then the given maximum version.
	 */
	private void checkVersion(int majorVersion, int minorVersion, ProductType pt, String productVersion, boolean versionFrom)
			throws NumberFormatException, LicenseValidationException
	{
		// A null or empty bound means no limit on that side.
		if(productVersion!=null && productVersion.length()>0)
		{
			String productMajor, productMinor;
			// The string is split at the first dot only, so "2.5.1" leaves "5.1" as the minor part
			// and fails to parse with NumberFormatException.
			int idx = productVersion.indexOf('.');
			if(idx<0)
			{
				// A bare major such as "3" is treated as "3.0".
				productMajor = productVersion;
				productMinor = "0"; //$NON-NLS-1$
			}
			else
			{
				productMajor = productVersion.substring(0, idx);
				productMinor = productVersion.substring(idx+1);
			}
			// Both versions are packed into one comparable number, e.g. "2.5" gives 20005 and
			// current version 2.4 gives 20004. The current version then fails a minimum of 2.5 and
			// passes a maximum of 2.5.
			int value = 10000*Integer.parseInt(productMajor) + Integer.parseInt(productMinor);
			// An equal version passes both the minimum and the maximum check.
			if(versionFrom)
			{
				// if minimum version is defined, check for the current version being equal OR NEWER.
				if(value > 10000*majorVersion+minorVersion)
				{
					String localizedMsg = MessageFormat.format(Messages.getString("LicenseValidation.CurrentVersionTooOld"), majorVersion+"."+minorVersion, pt.toReadableString()+" "+productVersion); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					throw new LicenseValidationException("The current version " + majorVersion + "." + minorVersion + " is older than the minimum allowed version " + pt.toReadableString()+" "+productVersion + ".", localizedMsg); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
				}
			}
			else
			{
				// if maximum version is defined, check for the current version being equal or OLDER.
				if(value < 10000*majorVersion+minorVersion)
				{
					String localizedMsg = MessageFormat.format(Messages.getString("LicenseValidation.CurrentVersionTooYoung"), majorVersion+"."+minorVersion, pt.toReadableString()+" "+productVersion); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					throw new LicenseValidationException("The current version " + majorVersion + "." + minorVersion + " is newer than the maximum allowed version " + pt.toReadableString()+" "+productVersion + ".", localizedMsg); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
				}
			}
		}
	}


	/**
	 * Reads a license file and validates the signature. In case of problems,
	 * a LicenseValidationException is thrown with a descriptive message.
	 * 
	 * @param systemId the systemId of the file for error message purposes.
	 * @param licenseFile the imput stream containing the license file.
	 * @param majorVersion the major version to verify the license against.
	 * @param minorVersion the minor version to verify the license against.
	 * @param requiredProducts the list of products to check for.
	 * 
	 * @return the parsed and validated license.
	 * 
	 * @throws LicenseValidationException in case of license validation problems.
	 */
	public License validate(String systemId, InputStream licenseFile, int majorVersion, int minorVersion, ProductType[] requiredProducts)
	throws LicenseValidationException
	{
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		try
		{
			// If the parser does not support secure processing, parsing still continues without
			// it.
			dbf.setFeature("http://javax.xml.XMLConstants/feature/secure-processing", true); //$NON-NLS-1$
		}
		catch(ParserConfigurationException pce)
		{
			//$IGNORE-LINE$
			// Ignore any problems with setting this feature, if not available.
		}

		// Namespace awareness is required because the signature is located with
		// getElementsByTagNameNS and unmarshalled by the DOM XML signature API.
		dbf.setNamespaceAware(true);

		try
		{
			// Malformed XML and stream errors are both reported as an unreadable license file.
			Document doc = dbf.newDocumentBuilder().parse(licenseFile);

			return validate(systemId, doc, majorVersion, minorVersion, requiredProducts);
		}
		catch (SAXException | ParserConfigurationException | IOException e)
		{
			String localizedMsg = MessageFormat.format(Messages.getString("LicenseValidation.CannotReadFile"), systemId, e.getLocalizedMessage()); //$NON-NLS-1$
			throw new LicenseValidationException("Unable to read license file " + systemId + ". " + e.getMessage(), //$NON-NLS-1$ //$NON-NLS-2$
									localizedMsg, e);
		}
	}


	/**
	 * Reads a license file (without validation).
	 * 
	 * @param file the file to load.
	 * 
	 * @return the parsed license.
	 * 
	 * @throws LicenseValidationException if the file cannot be loaded.
	 */
	public License load(File file) throws LicenseValidationException
	{
		// The stream is closed after loading, whether or not it succeeds.
		try(BufferedInputStream in = new BufferedInputStream(new FileInputStream(file)))
		{
			return load(file.getAbsolutePath(), in);
		}
		catch(IOException e)
		{
			String localizedMsg = MessageFormat.format(Messages.getString("LicenseValidation.CannotReadFile"), file.getAbsolutePath(), e.getLocalizedMessage()); //$NON-NLS-1$
			throw new LicenseValidationException("Unable to read license file '" + file.getAbsolutePath() + "'. " + e.getMessage(), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
									localizedMsg, e);
		}
	}


	/**
	 * Reads a license file (without validating the signature). In case of
	 * problems, a LicenseValidationException is thrown with a descriptive message.
	 * 
	 * @param systemId the systemId of the file for error message purposes.
	 * @param licenseFile the imput stream containing the license file.
	 * 
	 * @return the parsed license.
	 * 
	 * @throws LicenseValidationException if the license cannot be read.
	 */
	public License load(String systemId, InputStream licenseFile)
	throws LicenseValidationException
	{
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		try
		{
			dbf.setFeature("http://javax.xml.XMLConstants/feature/secure-processing", true); //$NON-NLS-1$
		}
		catch(ParserConfigurationException pce)
		{
			//$IGNORE-LINE$
			// Ignore any problems with setting this feature, if not available.
		}

		dbf.setNamespaceAware(true);

		try
		{
			Document doc = dbf.newDocumentBuilder().parse(licenseFile);

			// The document is turned into a License without any signature, version or expiry
			// check.
			return LicenseFactory.read(doc);
		}
		catch (SAXException | ParserConfigurationException | IOException e)
		{
			String localizedMsg = MessageFormat.format(Messages.getString("LicenseValidation.CannotReadFile"), systemId, e.getLocalizedMessage()); //$NON-NLS-1$
			throw new LicenseValidationException("Unable to read license file " + systemId + ". " + e.getMessage(), //$NON-NLS-1$ //$NON-NLS-2$
									localizedMsg, e);
		}
	}


	/**
	 * Verifies the signature of the given then parsed license file.
	 * If not signature exists, or a wrong signature, or the signature
	 * cannot be verified, throws a LicenseValidationException.
	 * 
	 * @param systemId the systemId of the license info to check.
	 * @param doc the XML document structure for the signature.
	 * @param majorVersion the major version to verify the license against.
	 * @param minorVersion the minor version to verify the license against.
	 * @param requiredProducts the copy control(s) to check for.
	 * 
	 * @return the parsed and validated license.
	 * @throws IOException in case of IO issues.
	 * @throws LicenseValidationException in case of license or signature problems.
	 */
	public License validate(String systemId, Document doc,
			int majorVersion, int minorVersion, ProductType[] requiredProducts)
	throws IOException, LicenseValidationException
	{
		// Find Signature element.
		NodeList nl = doc.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature"); //$NON-NLS-1$

		// A document without any signature element is rejected before key selection is attempted.
		if(nl.getLength()==0)
		{
			throw new LicenseValidationException("Cannot find Signature element in the license file."); //$NON-NLS-1$
		}

		// Create a DOM XMLSignatureFactory that will be used to
		// unmarshal the signature.

		XMLSignatureFactory fac = XMLSignatureFactory.getInstance("DOM"); //$NON-NLS-1$

		// Create a DOMValidateContext and specify a KeySelector
		// and document context.

		DOMValidateContext valContext = new DOMValidateContext(new KeyValueKeySelector(), nl.item(0));

		// unmarshal the XMLSignature

		XMLSignature signature;

		try
		{
			// Only the first Signature element found in the document is unmarshalled and
			// validated.
			signature = fac.unmarshalXMLSignature(valContext);
		}
		catch (MarshalException e)
		{
			String localizedMsg = MessageFormat.format(Messages.getString("LicenseValidation.MissingSignature"), systemId, e.getLocalizedMessage()); //$NON-NLS-1$
			throw new LicenseValidationException("Cannot read Signature element from the license file " + systemId + ". " + e.getMessage(), //$NON-NLS-1$ //$NON-NLS-2$
									localizedMsg, e);
		}

		try
		{		
			// Validate the XMLSignature.

			boolean coreValidity = signature.validate(valContext);

			// Every path in this block throws. The individual checks below only pick the most
			// specific message.
			if (!coreValidity)
			{
				// A failing signature value is reported first, ahead of any changed reference.
				boolean sv = signature.getSignatureValue().validate(valContext);

				if(!sv)
				{
					String localizedMsg = MessageFormat.format(Messages.getString("LicenseValidation.SignatureModified"), systemId); //$NON-NLS-1$
					throw new LicenseValidationException("License file " + systemId + " is corrupt. Signature has been modified.", localizedMsg); //$NON-NLS-1$ //$NON-NLS-2$
				}

				// Check the validation status of each Reference.

				boolean refValid = true;

				// The loop stops at the first reference whose digest does not match.
				for (Iterator<?> i = signature.getSignedInfo().getReferences().iterator(); i.hasNext();)
				{
					boolean refValidity = ((Reference)i.next()).validate(valContext);
					if(refValidity==false)
					{
						refValid = false;
						break;
					}
				}

				if(!refValid)
				{
					String localizedMsg = MessageFormat.format(Messages.getString("LicenseValidation.LicenseModified"), systemId); //$NON-NLS-1$
					throw new LicenseValidationException("License file " + systemId + " is corrupt. License information has been modified.", localizedMsg); //$NON-NLS-1$ //$NON-NLS-2$
				}

				// Reached when the signature value and every reference check out on their own but
				// core validation still failed.
				String localizedMsg = MessageFormat.format(Messages.getString("LicenseValidation.SignatureValidationFailed"), systemId); //$NON-NLS-1$
				throw new LicenseValidationException("License file " + systemId + " is corrupt. Signature validation failed.", localizedMsg); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
		catch(XMLSignatureException | RuntimeException e)
		{
			// report any exceptions caused while checking the signature as a failed validation.
			String message = e.getMessage();
			// When key selection failed, its message names the rejected key and is reported
			// instead of the wrapper's message.
			if(e.getCause() instanceof KeySelectorException)
			{
				message = e.getCause().getMessage();
			}
			String localizedMsg = MessageFormat.format(Messages.getString("LicenseValidation.SignatureValidationFailed"), systemId) + " " + message; //$NON-NLS-1$ //$NON-NLS-2$
			throw new LicenseValidationException("License file " + systemId + " is corrupt. Signature validation failed. " + message, localizedMsg); //$NON-NLS-1$ //$NON-NLS-2$
		}

		// Signature valid, now read the license information itself and validate that.

		License license = LicenseFactory.read(doc);
		// The license content is read only after the signature has been verified, so the terms
		// checked here are the signed ones.
		validateLicense(license, majorVersion, minorVersion, requiredProducts, systemId);

		return license;
	}


	/**
	 * KeySelector using the public key from the KeyValue information
	 * in the signature.
	 */
	private static class KeyValueKeySelector extends KeySelector
	{
		/* (non-Javadoc)
		 * @see javax.xml.crypto.KeySelector#select(javax.xml.crypto.dsig.keyinfo.KeyInfo, javax.xml.crypto.KeySelector.Purpose, javax.xml.crypto.AlgorithmMethod, javax.xml.crypto.XMLCryptoContext)
		 */
		@Override
		public KeySelectorResult select(KeyInfo keyInfo,
										Purpose purpose,
										AlgorithmMethod method,
										XMLCryptoContext context)
		throws KeySelectorException
		{
			// A signature without KeyInfo cannot supply a key and is rejected.
			if (keyInfo == null)
			{
				throw new KeySelectorException("Null KeyInfo object!"); //$NON-NLS-1$
			}

			// Only signature methods reach this selector during signature validation, so the cast
			// holds.
			SignatureMethod sm = (SignatureMethod) method;

			// Entries are scanned in document order, and entries other than KeyValue are skipped.
			// If the content is empty, the exception at the end is thrown.
			List<?> list = keyInfo.getContent();

			for (int i = 0; i < list.size(); i++)
			{
				XMLStructure xmlStructure = (XMLStructure) list.get(i);

				// The embedded key is used only if it equals the fixed key below. Otherwise any
				// key embedded in a document could validate that document's own signature.
				if (xmlStructure instanceof KeyValue)
				{
					PublicKey pk = null;
					
					try
					{
						pk = ((KeyValue) xmlStructure).getPublicKey();
					}
					catch(KeyException ke)
					{
						throw new KeySelectorException(ke);
					}

					// make sure algorithm is compatible with method

					if (algEquals(sm.getAlgorithm(), pk.getAlgorithm()))
					{
						RSAPublicKey rsaKey = (RSAPublicKey) pk;
						// Both the exponent and the modulus must equal the constants, so a
						// different RSA key is rejected even when its algorithm matches.
						if(EXP.equals(rsaKey.getPublicExponent()) && MOD.equals(rsaKey.getModulus()))
						{
							return new SimpleKeySelectorResult(pk);
						}
					}
				}
			}
			// Reached when no KeyValue entry matches both the algorithm and the fixed key.
			throw new KeySelectorException("The key used to produce the digital signature was not accepted."); //$NON-NLS-1$
		}


		/**
		 * Checks the algorithm used for the signature.
		 * 
		 * @param algURI the algorithm used in the signature.
		 * @param algName the algorithm name.
		 * @return true if the algorithm is "http://www.w3.org/2001/04/xmldsig-more#rsa-sha256" and algorithm name is "RSA", false otherwise.
		 */
		static boolean algEquals(String algURI, String algName)
		{
			// Both comparisons ignore case. Any other signature method makes every key
			// unacceptable.
			if (algName.equalsIgnoreCase("RSA") && //$NON-NLS-1$
				algURI.equalsIgnoreCase("http://www.w3.org/2001/04/xmldsig-more#rsa-sha256")) //$NON-NLS-1$
			{
				return true;
			}

			return false;
		}
	}


	/**
	 * Hands the accepted public key back to the XML signature API.
	 */
	private static class SimpleKeySelectorResult implements KeySelectorResult
	{
		private final PublicKey mPublicKey;

		SimpleKeySelectorResult(PublicKey pk)
		{
			mPublicKey = pk;
		}

		/* (non-Javadoc)
		 * @see javax.xml.crypto.KeySelectorResult#getKey()
		 */
		@Override
		public Key getKey()
		{
			return mPublicKey;
		}
	}

	// Public key used for checking the digital signature.

	private static final BigInteger EXP = BigInteger.valueOf(65537L);

	/**
	 * Accepted signing key: only a KeyValue whose exponent and modulus equal EXP and MOD is used
	 * for verification. Changing the signing key means changing both constants.
	 */
	private static final BigInteger MOD = new BigInteger("23111528474973629096605106113564739385849849874869261432065479882585330939550370909440251115316308650347952802218922205693767695114612245667364597521475256805199475232205659587447818621634603507680787284415934095365376674508709696096293849044647447079579170320897669730966364643143425375234369964643109222832365141255401289704188744510045968342236707067422134923484446361290949307855437855851198117166076016598868190448676030459852233973553771914986333781328946976242668966193486023984238131741938302339496994754273009869744183779523867270318706334174465361026919174804218383994978532939220582858817646284364925233907");
}
