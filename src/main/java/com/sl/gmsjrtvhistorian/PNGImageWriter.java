package com.sl.gmsjrtvhistorian;

import java.io.IOException;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;

/**
 * PNG image writer that deflates at the compression level it is given
 * (0 = none, 9 = best), through ImageIO's own PNG writer.
 */
public class PNGImageWriter extends ImageWriter {
    private final ImageWriter pngWriter;
    private final int level;

    public PNGImageWriter(int level) {
        this(ImageIO.getImageWritersByFormatName("png").next(), level);
    }

    private PNGImageWriter(ImageWriter pngWriter, int level) {
        super(pngWriter.getOriginatingProvider());
        this.pngWriter = pngWriter;
        this.level = level;
    }

    @Override
    public ImageWriteParam getDefaultWriteParam() {
        // ImageIO's PNG writer deflates at level 9 - round(9 * quality)
        ImageWriteParam wp = pngWriter.getDefaultWriteParam();
        wp.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
        wp.setCompressionQuality((9 - level) / 9f);
        return wp;
    }

    @Override
    public void setOutput(Object output) {
        super.setOutput(output);
        pngWriter.setOutput(output);
    }

    @Override
    public void write(IIOMetadata streamMetadata, IIOImage image, ImageWriteParam param) throws IOException {
        pngWriter.write(streamMetadata, image, param);
    }

    @Override
    public void dispose() {
        pngWriter.dispose();
    }

    @Override
    public IIOMetadata getDefaultStreamMetadata(ImageWriteParam param) {
        return pngWriter.getDefaultStreamMetadata(param);
    }

    @Override
    public IIOMetadata getDefaultImageMetadata(ImageTypeSpecifier imageType, ImageWriteParam param) {
        return pngWriter.getDefaultImageMetadata(imageType, param);
    }

    @Override
    public IIOMetadata convertStreamMetadata(IIOMetadata inData, ImageWriteParam param) {
        return pngWriter.convertStreamMetadata(inData, param);
    }

    @Override
    public IIOMetadata convertImageMetadata(IIOMetadata inData, ImageTypeSpecifier imageType, ImageWriteParam param) {
        return pngWriter.convertImageMetadata(inData, imageType, param);
    }
}
