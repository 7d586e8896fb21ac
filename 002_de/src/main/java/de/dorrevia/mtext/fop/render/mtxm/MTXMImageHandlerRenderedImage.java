/*
 * Writes raster images that FOP passes to the MTXM output as JPEG files into the document
 * handler's extracted-image directory, then emits a .GRF line naming the file with its size and
 * position. Before an image is written, the directory is scanned once, and its files are grouped
 * by the string form of their image size. A new image is first encoded to memory and compared byte
 * for byte with each file in its size group, so an identical image reuses the stored file instead
 * of adding a copy. The index lives in the handler instance, so reuse only spans the images seen
 * by that instance.
 */
package de.dorrevia.mtext.fop.render.mtxm;

import de.dorrevia.mtext.editor.model.Constants;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.awt.Rectangle;
import java.awt.geom.Point2D;
import java.awt.image.RenderedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.plugins.jpeg.JPEGImageWriteParam;
import javax.imageio.stream.ImageOutputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.fop.render.ImageHandler;
import org.apache.fop.render.RenderingContext;
import org.apache.xmlgraphics.image.loader.Image;
import org.apache.xmlgraphics.image.loader.ImageException;
import org.apache.xmlgraphics.image.loader.ImageFlavor;
import org.apache.xmlgraphics.image.loader.ImageInfo;
import org.apache.xmlgraphics.image.loader.ImageManager;
import org.apache.xmlgraphics.image.loader.ImageSessionContext;
import org.apache.xmlgraphics.image.loader.impl.ImageRendered;
import org.w3c.dom.Element;

/**
 * ImageHandler implementation which handles RenderedImage instances.
 */
public class MTXMImageHandlerRenderedImage implements ImageHandler {

    private static Log log = LogFactory.getLog(MTXMImageHandlerRenderedImage.class);

    /**
     * Maps the string form of an image's size info to the names of files in the image directory
     * with that size. It is null until the first handleImage call with a directory set, and it is
     * never rebuilt after that, so files added to the directory by other means later are not
     * indexed.
     */
    private HashMap<String, List<String>> images = null;

    public MTXMImageHandlerRenderedImage() {
        super();
    }

    /** {@inheritDoc} */
    public boolean isCompatible(RenderingContext targetContext, ImageInfo originalInfo, Rectangle position,
            Image actualImage) {
        // A null image is accepted here, so a check made before loading depends only on the
        // context type. A loaded image must be an ImageRendered, because handleImage casts to it
        // without checking.
        if (actualImage != null && !(actualImage instanceof ImageRendered)) {
            return false;
        }
        return (targetContext instanceof MTXMRenderingContext);
    }

    /** {@inheritDoc} */
    public int getPriority() {
        return 300;
    }

    /** {@inheritDoc} */
    public ImageFlavor[] getSupportedImageFlavors() {
        return new ImageFlavor[]{ImageFlavor.RENDERED_IMAGE};
    }

    /** {@inheritDoc} */
    public Class<ImageRendered> getSupportedImageClass() {
        return ImageRendered.class;
    }

    /** {@inheritDoc} */
    @SuppressFBWarnings("SECPTI")
    public ImageFallbackInfo handleImage(RenderingContext context, Image image, Rectangle pos) throws IOException {

        // Both casts assume isCompatible was checked first. The document handler must also be an
        // MTXMDocumentHandler, or the cast below throws ClassCastException.
        MTXMRenderingContext mtxmContext = (MTXMRenderingContext) context;
        MTXMGenerator generator = mtxmContext.getGenerator();

        ImageRendered imageRendered = (ImageRendered) image;

        MTXMDocumentHandler documentHandler = (MTXMDocumentHandler) context.getUserAgent().getDocumentHandler();
        String imageDir = documentHandler.getExtractedImageDir();
        if (imageDir != null) {

            // Lazy one-time indexing of the directory. Files the image manager cannot read are
            // logged and skipped, and subdirectories are ignored.
            if (images == null) {

                // index the images already present in the directory by their size
                images = new HashMap<String, List<String>>();

                File dir = new File(imageDir);
                File[] filesInImageDir = dir.listFiles();

                if (filesInImageDir != null) {

                    ImageManager manager = context.getUserAgent().getFactory().getImageManager();
                    String imageKey = null;
                    List<String> similarImages = null;
                    ImageInfo info = null;
                    for (int i = 0; i < filesInImageDir.length; i++) {

                        File imageFile = filesInImageDir[i];
                        if (imageFile.isFile()) {
                            try {
                                ImageSessionContext sessionContext = context.getUserAgent().getImageSessionContext();
                                info = manager.getImageInfo(imageFile.getAbsolutePath(), sessionContext);
                                // Files of equal size share one list. For example, two files whose
                                // size info prints the same end up in one list of two names, and
                                // only those files are compared later.
                                imageKey = info.getSize().toString();
                                similarImages = images.get(imageKey);
                                if (similarImages == null) {
                                    similarImages = new LinkedList<String>();
                                    similarImages.add(imageFile.getName());
                                    images.put(imageKey, similarImages);
                                } else {
                                    similarImages.add(imageFile.getName());
                                }
                            } catch (ImageException ie) {
                                log.warn("Cannot read image info from " + imageFile.getAbsolutePath() + "!");
                            } catch (FileNotFoundException fe) {
                                log.warn("Image " + imageFile.getAbsolutePath() + " not found!");
                            } catch (IOException ioe) {
                                log.warn("Image " + imageFile.getAbsolutePath() + " IO error!");
                            }
                        }
                    }
                }
            }

            // One Date is taken so that the base name and every numbered variant share the same
            // timestamp. If the base name exists, the loop tries _1, _2 and so on until a name is
            // free.
            Date date = new Date();

            // The new file name comes from the formatted current time, with a counter appended
            // while a file of that name already exists in the directory.
            SimpleDateFormat ft = new SimpleDateFormat("yyyyMMdd_hhmmssSS");
            String imageFileName = ft.format(date) + ".jpg";
            for (int n = 1; new File(imageDir, imageFileName).exists(); n++) {
                imageFileName = ft.format(date) + "_" + n + ".jpg";
            }

            // The key must be built the same way as in the indexing loop above, or no existing
            // file will ever be found as a match.
            String key = image.getInfo().getSize().toString();
            List<String> similarImages = images.get(key);
            if (similarImages != null) {

                // reuse an identical image of the same size if one is already stored
                boolean isImageAlreadyStored = false;
                String storedImageName = null;
                ByteArrayOutputStream testedImageOutputStream = new ByteArrayOutputStream();

                // The encoded bytes of the new image are compared with the stored files, so they
                // must use the same quality and density settings as the JPEG that would be written
                // to disk. If encoding fails, nothing is written and no .GRF line is emitted.
                if (!saveImageAsJpeg(imageRendered.getRenderedImage(), ImageIO.createImageOutputStream(testedImageOutputStream),
                        (int) image.getSize().getDpiHorizontal(), (int) image.getSize().getDpiVertical())) {
                    log.warn("Cannot encode image " + imageFileName + "!");
                    return null;
                }

                // For a ByteArrayInputStream, mark records the current position (the start here),
                // and reset returns to it whatever the read limit is. This lets the same bytes be
                // compared again with each candidate file.
                InputStream testedImageInputStream = new ByteArrayInputStream(testedImageOutputStream.toByteArray());
                testedImageInputStream.mark(0);
                Iterator<String> itr = similarImages.iterator();

                while (itr.hasNext()) {

                    storedImageName = itr.next();
                    InputStream storedImageStream = new FileInputStream(new File(imageDir, storedImageName));
                    // A match stops the search. storedImageName then holds the matching file's
                    // name, which replaces the freshly chosen timestamp name.
                    if (FilesComparison.inputStreamEquals(storedImageStream, testedImageInputStream)) {
                        isImageAlreadyStored = true;
                        storedImageStream.close();
                        break;
                    }
                    storedImageStream.close();
                    testedImageInputStream.reset();
                }
                testedImageOutputStream.close();
                testedImageInputStream.close();
                // With no byte-identical file, the image is written under the new name and added
                // to the existing size group, so later identical images can match it.
                if (!isImageAlreadyStored) {
                    if (!saveImageAsJpeg(imageRendered.getRenderedImage(),
                            ImageIO.createImageOutputStream(new File(imageDir, imageFileName)),
                            (int) image.getSize().getDpiHorizontal(), (int) image.getSize().getDpiVertical())) {
                        log.warn("Cannot write image " + imageFileName + "!");
                        return null;
                    }
                    similarImages.add(imageFileName);
                } else {
                    imageFileName = storedImageName;
                }
            } else {
                // write as JPG
                if (!saveImageAsJpeg(imageRendered.getRenderedImage(),
                        ImageIO.createImageOutputStream(new File(imageDir, imageFileName)),
                        (int) image.getSize().getDpiHorizontal(), (int) image.getSize().getDpiVertical())) {
                    log.warn("Cannot write image " + imageFileName + "!");
                    return null;
                }

                // This is the first image of this size, so it starts a new group in the index.
                LinkedList<String> list = new LinkedList<String>();
                list.add(imageFileName);
                images.put(key, list);
            }

            // The position is mapped through the painter's current graphic transform, and then all
            // four values are converted by Constants.twipsToMGraf and truncated to int. Height and
            // width are converted without the transform.
            Point2D transPoint = mtxmContext.transformedPoint(pos.x, pos.y);
            int coorX = (int) Constants.twipsToMGraf(transPoint.getX());
            int coorY = (int) Constants.twipsToMGraf(transPoint.getY());
            int imageHeight = (int) Constants.twipsToMGraf(pos.getHeight());
            int imageWidth = (int) Constants.twipsToMGraf(pos.getWidth());

            // Emits the image command: absolute file path, then A height/width, then A y and A x.
            generator.writeln(".GRF " + new File(imageDir, imageFileName).getAbsolutePath() + " "
                    + "A" + imageHeight
                    + "/" + imageWidth
                    + " A" + coorY
                    + " A" + coorX);
        }

        // The result is null in every case, including when no image directory is set, when nothing
        // is written and no .GRF line is emitted.
        return null;
    }

    /**
     * Encodes as JPEG at quality 0.85 with the given densities in dots per inch. Any exception is
     * swallowed and false is returned; the output is closed and the writer disposed in every case.
     */
    private boolean saveImageAsJpeg(RenderedImage image, ImageOutputStream ios,
                                    int dpiX, int dpiY) {
        // The first writer registered for the "jpeg" suffix is used, and its default write param
        // is cast to JPEGImageWriteParam. The densities are truncated from the image's dpi by the
        // caller, for example 72.9 becomes 72.
        ImageWriter imageWriter = null;
        try {
            imageWriter = ImageIO.getImageWritersBySuffix("jpeg").next();
            imageWriter.setOutput(ios);
            JPEGImageWriteParam jpegParams = (JPEGImageWriteParam) imageWriter.getDefaultWriteParam();
            jpegParams.setCompressionMode(JPEGImageWriteParam.MODE_EXPLICIT);
            jpegParams.setCompressionQuality(0.85f);

            ImageTypeSpecifier typeSpecifier = new ImageTypeSpecifier(image);

            IIOMetadata data = imageWriter.getDefaultImageMetadata(typeSpecifier, jpegParams);

            // The JFIF density is set through the native JPEG metadata tree. The tree is then
            // pushed back with setFromTree, because changes to the returned DOM do not reach the
            // metadata object by themselves.
            Element tree = (Element) data.getAsTree("javax_imageio_jpeg_image_1.0");
            Element jfif = (Element) tree.getElementsByTagName("app0JFIF").item(0);
            jfif.setAttribute("Xdensity", Integer.toString(dpiX));
            jfif.setAttribute("Ydensity", Integer.toString(dpiY));
            jfif.setAttribute("resUnits", "1"); // density is dots per inch

            data.setFromTree("javax_imageio_jpeg_image_1.0", tree);
            imageWriter.write(null, new IIOImage(image, null, data), jpegParams);
            ios.close();
            return true;
        } catch (Exception e) {
            if (ios != null) {
                try {
                    ios.close();
                } catch (IOException ce) {
                }
            }
        } finally {
            if (imageWriter != null) {
                imageWriter.dispose();
            }
        }
        return false;
    }

    /**
     * Compares two streams for equal content in fixed blocks without loading either stream fully
     * into memory.
     */
    private static class FilesComparison {

        private static final int BUFFSIZE = 1024;

        /**
         * Returns true when both arguments are the same object or both are null, and false when
         * only one is null or a read throws. The streams are read but not closed here; closing
         * stays with the caller.
         */
        public static boolean inputStreamEquals(InputStream is1, InputStream is2) {

            byte[] buff1 = new byte[BUFFSIZE];
            byte[] buff2 = new byte[BUFFSIZE];
            if (is1 == is2) {
                return true;
            }
            if (is1 == null && is2 == null) {
                return true;
            }
            if (is1 == null || is2 == null) {
                return false;
            }
            try {
                int offset1 = 0;
                int offset2 = -1;
                int read1 = -1;
                int read2 = -1;

                // Each pass fills up to BUFFSIZE bytes from each stream, looping over short reads.
                // read1 and read2 keep the last read result, which is negative once end of stream
                // is reached. For example, two equal 1500-byte streams give a full 1024-byte
                // block, then a 476-byte block with both reads ending at -1, so the loop ends and
                // the result is true.
                do {
                    offset1 = 0;
                    while (offset1 < BUFFSIZE && (read1 = is1.read(buff1, offset1, (BUFFSIZE - offset1))) >= 0) {
                        offset1 += read1;
                    }
                    offset2 = 0;
                    while (offset2 < BUFFSIZE && (read2 = is2.read(buff2, offset2, (BUFFSIZE - offset2))) >= 0) {
                        offset2 += read2;
                    }
                    if (offset1 != offset2) {
                        return false;
                    }
                    // The tails of a partial block are zeroed, so leftover bytes from the previous
                    // pass do not take part in Arrays.equals. Lengths were already checked to be
                    // equal just above.
                    if (offset1 != BUFFSIZE) {
                        Arrays.fill(buff1, offset1, BUFFSIZE, (byte) 0);
                        Arrays.fill(buff2, offset2, BUFFSIZE, (byte) 0);
                    }
                    if (!Arrays.equals(buff1, buff2)) {
                        return false;
                    }
                } while (read1 >= 0 && read2 >= 0);

                // The loop stops as soon as either stream reports end of stream. The result is
                // true only when both ended together.
                if (read1 < 0 && read2 < 0) {
                    return true;
                }
                else {
                    return false;
                }
            } catch (Exception ei) {
                return false;
            }
        }
    }
}
