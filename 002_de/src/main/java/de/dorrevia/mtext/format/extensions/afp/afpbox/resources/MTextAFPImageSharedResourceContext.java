/*
 * Resolves AFP resources named by images against a list of resource mappers and hands out compiled
 * forms through a just-in-time builder. Names are escaped into shared-resource URIs, and each
 * mapper whose type is compatible is asked for a setup. GENERIC mappers match every type, while
 * OVERLAY, PAGE_SEGMENT and CONTAINER mappers match only their AFPBox counterpart. The first
 * mapper with both a setup and an accessor supplies the bytes, which are parsed into a DOM. The
 * builder calls back into getRawResource whenever it needs a resource to compile.
 */
package de.dorrevia.mtext.format.extensions.afp.afpbox.resources;

import de.dorrevia.mtext.afpbox.color.AFPColorManager;
import de.dorrevia.mtext.afpbox.dom.AFPBoxDOMLayer;
import de.dorrevia.mtext.afpbox.dom.AFPBoxDOMWrapperUtil;
import de.dorrevia.mtext.afpbox.dom.AFPObjectNode;
import de.dorrevia.mtext.afpbox.paint.context.AFPPaintContext;
import de.dorrevia.mtext.afpbox.paint.context.AFPPaintResourceContext;
import de.dorrevia.mtext.afpbox.paint.context.AFPPaintResourceJITBuilder;
import de.dorrevia.mtext.afpbox.triplets.parsed.ResourceObjectTypeTriplet;
import de.dorrevia.mtext.format.render.resource.AFPResourceMapper;
import de.dorrevia.mtext.format.resource.AbstractResourceMapper;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;

import org.apache.fop.afp.util.ResourceAccessor;

/**
 * Context for painting of images in AFP format.
 */
public final class MTextAFPImageSharedResourceContext implements
		AFPPaintResourceContext
	{
	/**
	 * Searched in list order; the first compatible mapper that yields the resource wins, so list
	 * order sets priority.
	 */
	private final List<AFPResourceMapper> mAFPResourceMappers;
	private final AFPPaintResourceJITBuilder mJITBuilder;

	public MTextAFPImageSharedResourceContext(
			final List<AFPResourceMapper> resourceMappers,
			final AFPColorManager colorManager, final double referenceDPI,
			final int flags)
		{
		mAFPResourceMappers = resourceMappers;
		// The callback routes the builder's raw-resource requests back to getRawResource, so
		// compilation uses the same mapper search; the paint context is given this object as its
		// resource context.
		mJITBuilder = new AFPPaintResourceJITBuilder(0,
				new AFPPaintResourceJITBuilder.AFPPaintResourceJITBuilderCallBack() {
						public AFPObjectNode getRawResource(
								final String name,
								final ResourceObjectTypeTriplet.ResourceObjectType type)
							throws IOException
							{
							return MTextAFPImageSharedResourceContext.this.getRawResource(
									name,
									type);
							}
					},
				new AFPPaintContext(this, colorManager, referenceDPI, flags));
		}

	@Override
	public boolean resourceExists(final String name, final ResourceObjectTypeTriplet.ResourceObjectType type) throws IOException {
		// Escaped the same way as in getRawResource, so existence checks and loading query the
		// mappers with the same key.
		final String referencedURI = AFPImageResourceUtil.makeSharedResourceURI(name);
		for (final AFPResourceMapper resourceMapper : mAFPResourceMappers) {
			// A GENERIC mapper is asked for every type; other mappers are skipped unless their
			// type matches.
			if (!AFPImageResourceUtil.isCompatible(resourceMapper.getType(), type)) {
				continue;
				}
			final AbstractResourceMapper.ResourceSetupSearchResult result = resourceMapper
					.getResourceSetup(referencedURI);
			if (result != null) {
				return true;
				}
			}
		return false;
		}

	/**
	 * Get the DOM for an AFP resource.
	 */
	public AFPObjectNode getRawResource(final String name, final ResourceObjectTypeTriplet.ResourceObjectType type)
			throws IOException
		{
		final String referencedURI = AFPImageResourceUtil.makeSharedResourceURI(name);
		AFPObjectNode content = null;

		for (final AFPResourceMapper resourceMapper : mAFPResourceMappers) {
			if (!AFPImageResourceUtil.isCompatible(resourceMapper.getType(), type)) {
				continue;
				}
			final AbstractResourceMapper.ResourceSetupSearchResult result = resourceMapper
					.getResourceSetup(referencedURI);
			if (result == null) {
				continue;
				}
			final ResourceAccessor accessor = resourceMapper
					.getResourceAccessor(referencedURI);
			// A mapper with a setup but no accessor is passed over, and the search moves on to the
			// next mapper.
			if (accessor != null) {
				try {
					// The stream is located by the setup's mapped name, not the requested name; an
					// unparsable mapped name becomes a FileNotFoundException naming the original
					// resource.
					final URI uri = new URI(result.getMappedName());
					try (final InputStream in = accessor.createInputStream(uri)) {
						final AFPObjectNode wrapper = AFPBoxDOMLayer.buildDOM(in);
						// buildDOM returns a wrapper node, and the resource itself is its child
						// object.
						content = AFPBoxDOMWrapperUtil.extractChildObject(
								wrapper);
					}
					// Stops after the first successful read; try-with-resources has already closed
					// the stream.
					break;
					}
				catch (final URISyntaxException e) {
					throw new FileNotFoundException(
							"Invalid resource name: " + name + " (" + e.getMessage() + ")");
					}
				}
			}

		// Null when no compatible mapper both knew the name and had an accessor.
		return content;
		}

   /**
	 * Return a compiled resource.
	 * <br>
	 * If a compiled resource is not yet available, this implementation will
	 * compile the resource on the fly (JIT = just in time).
	 *
	 * @param name
	 *            the name of the resource
	 * @param type
	 *            the type of the resource
	 * @return the compiled resource
	 * @throws IOException
	 *             if an error occurred reading or interpreting the resource
	 */
	@Override
	public <C> C getCompiledResource(final String name,
			final ResourceObjectTypeTriplet.ResourceObjectType type) throws IOException {

		// Unchecked cast: C is not verified here, so a mismatch surfaces as a ClassCastException
		// where the caller uses the result.
		return (C) mJITBuilder.getCompiledResource(name, type);
		}
	}
