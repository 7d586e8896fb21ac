package de.dorrevia.mtext.format.extensions.afp.afpbox.resources;

import de.dorrevia.mtext.afpbox.internal.common.HexDataUtil;
import de.dorrevia.mtext.afpbox.triplets.parsed.ResourceObjectTypeTriplet;
import de.dorrevia.mtext.format.extensions.afp.pageobject.AfpResourceType;
import de.dorrevia.mtext.util.escapers.URIEscaper;

import java.net.URI;

import org.apache.xmlgraphics.image.loader.util.ImageUtil;

public class AFPImageResourceUtil
	{
	private AFPImageResourceUtil() {
		}

	/**
	 * A checksum key ignores the file and the name, so identical resource bytes map to one URI.
	 * Without a checksum, the key is the whole-file URI plus the escaped resource name.
	 */
	public static String makeUniqueResourceURI(final String originalURI,
			final String resourceName, final byte[] resourceChecksum)
		{
		if (resourceChecksum != null) {
			// If we have a checksum of the resource itself, use it instead of
			// having to resort to the checksum of the containing page segment
			// or whole file
			return "AFP_IMAGE_RESOURCE?checksum=" + HexDataUtil.bytesToHexContinuous(
					resourceChecksum,
					Integer.MAX_VALUE);
			}
		else {
			return makeWholeFileURI(originalURI) + "?resource=" + escapeURI(
					resourceName);
			}
		}

	public static String makeWholeFileURI(final String originalURI) {
		// Strips the page index so that all pages of one file share one base URI. If no URI
		// results, the original string is returned unchanged.
		final URI uri = ImageUtil.removePageIndexFromURI(originalURI).getURI();
		return uri != null ? uri.toString() : originalURI;
		}

	public static String makeSharedResourceURI(final String referencedName) {
		return escapeURI(referencedName);
		}

	/**
	 * Escape the URI. Used to prevent exceptions when passing an AFP resource
	 * name to the {@link URI} constructor.
	 */
	private static String escapeURI(final String referencedName) {
		return URIEscaper.escape(referencedName);
		}
	/**
	 * Check whether an AFPResourceMapper resource type and an AFPBox resource
	 * type are compatible.
	 *
	 * @param mapperType
	 *            the AFPResourceMapper resource type
	 * @param afpBoxResourceType
	 *            the AFPBox resource type
	 * @return true if compatible, false otherwise
	 */
	public static boolean isCompatible(
			final AfpResourceType mapperType,
			final ResourceObjectTypeTriplet.ResourceObjectType afpBoxResourceType)
		{
		// Note: we don't distinguish inline vs external here, which is not
		// perfect

		if (mapperType == AfpResourceType.GENERIC) {
			// A GENERIC mapper accepts every AFPBox resource type, including null.
			return true;
			}
		else if (mapperType == AfpResourceType.OVERLAY
				&& afpBoxResourceType == ResourceObjectTypeTriplet.ResourceObjectType.OVERLAY) {
			return true;
			}
		else if (mapperType == AfpResourceType.PAGE_SEGMENT
				&& afpBoxResourceType == ResourceObjectTypeTriplet.ResourceObjectType.PAGE_SEGMENT) {
			return true;
			}
		else if (mapperType == AfpResourceType.CONTAINER
				&& afpBoxResourceType == ResourceObjectTypeTriplet.ResourceObjectType.OBJECT_CONTAINER) {
			return true;
			}
		else {
			// Any other pairing is incompatible, including a null mapper type.
			return false;
			}
		}
	}
