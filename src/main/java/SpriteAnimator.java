/*
 * Loads sprite animations and their images from two binary resources into static tables indexed by
 * bank, then draws frames or single images from those tables. loadAnimation parses part lists
 * (images with offsets) and frame lists (parts with offsets). It then calls loadImages to fill the
 * image, size, transform and source tables for the same bank. Last it calls buildFrameBounds,
 * which reads those sizes, so that call must come after loadImages. The outer arrays must already
 * be allocated with room for the bank, because only their rows are assigned here. drawFrame and
 * drawIcon only read the tables.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteAnimator {

    /**
     * One Image per image entry; entries with a nonzero transform stay null and are drawn from
     * their source entry instead.
     */
    public static Image[][] images;
    /**
     * Displayed size of each image, with width and height swapped when the image's flag has its
     * low bit set.
     */
    public static short[][] widths;
    public static short[][] heights;
    /**
     * Per bank and part, the image indices that make up the part; partDx and partDy hold each
     * image's offset from the part origin.
     */
    public static short[][][] partIndices;
    public static short[][][] partDx;
    public static short[][][] partDy;
    /**
     * These four tables are indexed by part index and hold each part's bounding box relative to
     * the part origin, as built by buildFrameBounds and used by drawFrame to cull.
     */
    public static short[][] frameMinX;
    public static short[][] frameMaxX;
    public static short[][] frameMaxY;
    public static short[][] frameMinY;
    /**
     * Per bank, frame set and frame, the part index to draw; frameDx and frameDy give that part's
     * offset.
     */
    public static short[][][] frameParts;
    public static short[][][] frameDx;
    public static short[][][] frameDy;
    /**
     * For each image, the index of the untransformed image sharing its pixel blob;
     * drawTransformedImage draws that one instead.
     */
    public static short[][] imageSources;
    /**
     * Transform value handed to Graphics.drawRegion, which reads it as a Sprite transform
     * constant; 0 means the image is drawn directly.
     */
    public static int[][] imageTransforms;

    /**
     * animationResource may be null to load images only; paletteIndex picks the palette set in the
     * image resource. Read errors are printed and swallowed, leaving the rows read so far in
     * place, and image loading still runs.
     */
    public static void loadAnimation(String animationResource, String imageResource, int animationIndex, int paletteIndex) {
        if (animationResource != null) {
            // Loading part

            String path = animationResource;
            int index = animationIndex;

            InputStream inputStream = null;
            DataInputStream dataInputStream = null;

            int frameWideX = 0;
            int frameWideY = 0;
            int partWideX = 0;
            int partWideY = 0;

            try {
                Class clazz = GameCanvas.canvas.getClass();
                inputStream = clazz.getResourceAsStream(path);
                dataInputStream = new DataInputStream(inputStream);

                // The header holds the part count and the frame count as big-endian shorts, then a
                // coordinate type byte that decides how every offset below is encoded.
                short partCount = dataInputStream.readShort();
                short frameCount = dataInputStream.readShort();

                byte coordinateType;
                // Type 3 adds a flags byte whose bits 0 to 3 choose, separately for part X, part
                // Y, frame X and frame Y, a short instead of a signed byte.
                if ((coordinateType = dataInputStream.readByte()) == 3) {
                    byte flags = dataInputStream.readByte();
                    partWideX = (flags & 1) == 1 ? 1 : 0;
                    partWideY = (flags >> 1 & 1) == 1 ? 1 : 0;
                    frameWideX = (flags >> 2 & 1) == 1 ? 1 : 0;
                    frameWideY = (flags >> 3 & 1) == 1 ? 1 : 0;
                }

                // Rows for this bank are replaced outright, so earlier data for the same bank is
                // dropped.
                partIndices[index] = new short[partCount][];
                partDx[index] = new short[partCount][];
                partDy[index] = new short[partCount][];
                frameParts[index] = new short[frameCount][];
                frameDx[index] = new short[frameCount][];
                frameDy[index] = new short[frameCount][];

                for (int i1 = 0; i1 < partCount; i1++) {
                    // Each part gives an unsigned byte count, then, for each image, an unsigned
                    // byte image index followed by its offsets.
                    short count = (short) dataInputStream.readUnsignedByte();
                    partIndices[index][i1] = new short[count];
                    partDx[index][i1] = new short[count];
                    partDy[index][i1] = new short[count];

                    for (int j1 = 0; j1 < count; j1++) {
                        partIndices[index][i1][j1] = (short) dataInputStream.readUnsignedByte();
                        // Type 1 reads signed bytes (-128..127) and type 2 reads shorts; any other
                        // type reads no offset bytes, so the offsets stay 0.
                        if (coordinateType == 1) {
                            partDx[index][i1][j1] = (short) dataInputStream.readByte();
                            partDy[index][i1][j1] = (short) dataInputStream.readByte();
                        } else if (coordinateType == 2) {
                            partDx[index][i1][j1] = dataInputStream.readShort();
                            partDy[index][i1][j1] = dataInputStream.readShort();
                        } else if (coordinateType == 3) {
                            partDx[index][i1][j1] = partWideX != 0 ? dataInputStream.readShort() : (short) dataInputStream.readByte();
                            partDy[index][i1][j1] = partWideY != 0 ? dataInputStream.readShort() : (short) dataInputStream.readByte();
                        } else if (coordinateType == 4) {
                            // two 12-bit signed values packed into three bytes
                            byte nibbles = dataInputStream.readByte();
                            byte lowX = dataInputStream.readByte();
                            byte lowY = dataInputStream.readByte();
                            // The high nibble supplies bits 8 to 11 of X and lowX the low byte;
                            // values of 2048 or more wrap negative. For example, nibbles 0xF0 with
                            // lowX 0xFE give 0xFFE = 4094, stored as -2.
                            partDx[index][i1][j1] = (short) (((nibbles >> 4 & 0xf) << 8) | (lowX & 0xff));
                            partDx[index][i1][j1] = partDx[index][i1][j1] >= 2048 ? (short) (partDx[index][i1][j1] - 4096) : partDx[index][i1][j1];
                            partDy[index][i1][j1] = (short) (((nibbles & 0xf) << 8) | (lowY & 0xff));
                            partDy[index][i1][j1] = partDy[index][i1][j1] >= 2048 ? (short) (partDy[index][i1][j1] - 4096) : partDy[index][i1][j1];
                        }
                    }
                }

                for (int k1 = 0; k1 < frameCount; k1++) {
                    short count = (short) dataInputStream.readUnsignedByte();
                    frameParts[index][k1] = new short[count];
                    frameDx[index][k1] = new short[count];
                    frameDy[index][k1] = new short[count];

                    for (int l1 = 0; l1 < count; l1++) {
                        // Frame entries name a part with a full short, whereas part entries use an
                        // unsigned byte image index.
                        frameParts[index][k1][l1] = dataInputStream.readShort();
                        if (coordinateType == 1) {
                            frameDx[index][k1][l1] = (short) dataInputStream.readByte();
                            frameDy[index][k1][l1] = (short) dataInputStream.readByte();
                        } else if (coordinateType == 2) {
                            frameDx[index][k1][l1] = dataInputStream.readShort();
                            frameDy[index][k1][l1] = dataInputStream.readShort();
                        } else if (coordinateType == 3) {
                            frameDx[index][k1][l1] = frameWideX != 0 ? dataInputStream.readShort() : (short) dataInputStream.readByte();
                            frameDy[index][k1][l1] = frameWideY != 0 ? dataInputStream.readShort() : (short) dataInputStream.readByte();
                        } else if (coordinateType == 4) {
                            byte nibbles = dataInputStream.readByte();
                            byte lowX = dataInputStream.readByte();
                            byte lowY = dataInputStream.readByte();
                            frameDx[index][k1][l1] = (short) (((nibbles >> 4 & 0xf) << 8) | (lowX & 0xff));
                            frameDx[index][k1][l1] = frameDx[index][k1][l1] >= 2048 ? (short) (frameDx[index][k1][l1] - 4096) : frameDx[index][k1][l1];
                            frameDy[index][k1][l1] = (short) (((nibbles & 0xf) << 8) | (lowY & 0xff));
                            frameDy[index][k1][l1] = frameDy[index][k1][l1] >= 2048 ? (short) (frameDy[index][k1][l1] - 4096) : frameDy[index][k1][l1];
                        }
                    }
                }

                // Closing the DataInputStream also closes the resource stream under it.
                dataInputStream.close();
                dataInputStream = null;
            } catch (Exception ex) {
                System.out.println("loadAnimationFile Exception: B\u0142\u0105d pliku o nazwie:  " + path);
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (Exception exc) {
                    }
                }
                if (dataInputStream != null) {
                    try {
                        dataInputStream.close();
                    } catch (Exception exc1) {
                    }
                }
            }

            System.gc();
        }
        // Images load even when animationResource is null, so this call alone can fill a bank with
        // images.
        loadImages(imageResource, paletteIndex, null, animationIndex);
        // Bounds need both the part lists and the image sizes, so they run only after loadImages
        // and only when parts were read.
        if (animationResource != null) {
            buildFrameBounds(animationIndex);
        }
        System.gc();
    }

    private static void loadImages(String str, int paletteSetIndex, boolean usePaletteSetIndex[], int bankIndex) {
        // Clears the bank's rows first, so a read failure leaves them null or partly filled
        // instead of holding the previous data.
        images[bankIndex] = null;
        widths[bankIndex] = null;
        heights[bankIndex] = null;
        imageTransforms[bankIndex] = null;
        imageSources[bankIndex] = null;

        DataInputStream dataInputStream = null;
        int paletteIndex = 0;
        short paletteSetMask = 1;

        try {
            dataInputStream = new DataInputStream(GameCanvas.canvas.getClass().getResourceAsStream(str));
            // The first three header bytes are skipped; the fourth is the format version.
            dataInputStream.readByte();
            dataInputStream.readByte();
            dataInputStream.readByte();
            byte version = dataInputStream.readByte();
            // For version 2 or lower, paletteSetMask becomes a one-bit mask for the chosen set
            // (set 2 gives 4), which is tested against each image's transparency byte; otherwise
            // it stays 1.
            if (version <= 2) {
                paletteSetMask = (short) (1 << paletteSetIndex);
            }
            
            int paletteSetCount = dataInputStream.readUnsignedByte();
            // Throwing here lands in the catch below, so a set index that is out of range only
            // logs and leaves the bank's rows null.
            if (paletteSetCount <= paletteSetIndex) {
                throw new Exception("Plik nie zawiera podanego w parametrze zestawu palet");
            }
            int mappingCount = dataInputStream.readUnsignedByte();
            short rgbMapping[] = new short[mappingCount];
            // Each palette set stores mappingCount unsigned bytes. Only the chosen set is kept in
            // rgbMapping; the others are skipped. The largest mapped number is tracked so it can
            // size palettes.
            for (int k = 0; k < paletteSetCount; k++) {
                if (k == paletteSetIndex) {
                    for (int l2 = 0; l2 < mappingCount; l2++) {
                        rgbMapping[l2] = (short) dataInputStream.readUnsignedByte();
                        if (rgbMapping[l2] > paletteIndex) {
                            paletteIndex = rgbMapping[l2];
                        }
                    }
                } else {
                    dataInputStream.skipBytes(mappingCount);
                }
            }
            
            // For example, the mapping {0, 2, 2} gives a maximum of 2, hence three palette slots;
            // slot 1 stays null because nothing maps to it.
            paletteIndex++;
            int palettes[][] = new int[paletteIndex][];
            int paletteCount = dataInputStream.readUnsignedByte();
            // Each stored palette is a colour count minus one, then RGB triplets, then a flag
            // count minus one with one byte per flag. Palette m is decoded only if some mapping
            // entry equals m.
            for (int m = 0; m < paletteCount; m++) {
                int colorCount = 0;
                int l = 0;

                for (; l < mappingCount; l++) {
                    if (rgbMapping[l] != m) {
                        continue;
                    }

                    int count = dataInputStream.readUnsignedByte() + 1;
                    palettes[m] = new int[count];
                    for (int i4 = 0; i4 < count; i4++) {
                        // Colours start opaque; each byte is masked so that the sign extension
                        // from readByte cannot spill into the other channels.
                        palettes[m][i4] = 0xff000000 | (dataInputStream.readByte() << 16 & 0xff0000) | (dataInputStream.readByte() << 8 & 0xff00) | (dataInputStream.readByte() & 0xff);
                    }

                    count = dataInputStream.readUnsignedByte() + 1;
                    for (int j4 = 0; j4 < count; j4++) {
                        // A zero flag clears the alpha byte, which makes that colour fully
                        // transparent; a nonzero flag keeps it opaque.
                        palettes[m][j4] &= dataInputStream.readByte() != 0 ? -1 : 0xffffff;
                    }

                    // A nonzero colorCount marks the palette as read, so the skip below does not
                    // run.
                    colorCount = count;
                    break;
                }

                if (colorCount == 0) {
                    // A palette the chosen set does not use is skipped: three bytes per colour,
                    // then one byte per flag.
                    dataInputStream.skipBytes((dataInputStream.readUnsignedByte() + 1) * 3);
                    dataInputStream.skipBytes(dataInputStream.readUnsignedByte() + 1);
                }
            }

            short imageCount = (short) dataInputStream.readUnsignedByte();
            images[bankIndex] = new Image[imageCount];
            widths[bankIndex] = new short[imageCount];
            heights[bankIndex] = new short[imageCount];
            imageTransforms[bankIndex] = new int[imageCount];
            imageSources[bankIndex] = new short[imageCount];
            byte imageFlags[] = new byte[imageCount];
            short imageBlobs[] = new short[imageCount];
            short imagePalettes[] = new short[imageCount];
            byte transparencyMasks[] = null;
            if (version >= 2) {
                transparencyMasks = new byte[imageCount];
            }
            
            // Each image gives transform flags, a palette number that indexes rgbMapping, a blob
            // index and, from version 2, a transparency byte.
            for (int i1 = 0; i1 < imageCount; i1++) {
                imageFlags[i1] = dataInputStream.readByte();
                imagePalettes[i1] = (short) dataInputStream.readUnsignedByte();
                imageBlobs[i1] = (short) dataInputStream.readUnsignedByte();
                if (version >= 2) {
                    transparencyMasks[i1] = dataInputStream.readByte();
                }
            }
            
            int blobCount = dataInputStream.readUnsignedByte();
            short blobWidths[] = new short[blobCount];
            short blobHeights[] = new short[blobCount];
            byte blobFormats[] = new byte[blobCount];
            int sourceIndex = 0;
            for (int n = 0; n < blobCount; n++) {
                blobWidths[n] = (short) dataInputStream.readUnsignedShort();
                blobHeights[n] = (short) dataInputStream.readUnsignedShort();
                blobFormats[n] = dataInputStream.readByte();
            }
            
            for (int k = 0; k < blobCount; k++) {
                byte bytesPerPixel = 0;
                // Format 0 is one palette index byte per pixel, 1 is RGB and anything else is
                // 4-byte ARGB; a 16x8 RGB blob, for example, takes 16*8*3 = 384 bytes.
                if (blobFormats[k] == 0) {
                    bytesPerPixel = 1;
                } else if (blobFormats[k] == 1) {
                    bytesPerPixel = 3;
                } else {
                    bytesPerPixel = 4;
                }
                int blobSize = blobWidths[k] * blobHeights[k] * bytesPerPixel;
                boolean blobRead = false;
                byte pixels[] = null;
                byte rgbBytes[] = null;
                int argb[] = null;
                // the untransformed image of this blob is the source for transformed copies
                for (int i5 = 0; i5 < imageCount; i5++) {
                    // If several untransformed images use this blob, the last one wins; if none
                    // does, sourceIndex keeps its value from an earlier blob.
                    if (imageBlobs[i5] == (short) k && imageFlags[i5] == 0) {
                        sourceIndex = i5;
                    }
                }
                
                for (int j5 = 0; j5 < imageCount; j5++) {
                    if (imageBlobs[j5] != (short) k) {
                        continue;
                    }
                    // Pixel data follows the blob table in blob order and is read once, on the
                    // first image that uses the blob.
                    if (!blobRead) {
                        switch (bytesPerPixel) {
                            case 1:
                                pixels = new byte[blobSize];
                                dataInputStream.readFully(pixels);
                                break;
                            case 3:
                                int rgbPixels[] = new int[blobWidths[k] * blobHeights[k]];
                                rgbBytes = new byte[blobSize];
                                dataInputStream.readFully(rgbBytes);
                                int offset = 0;
                                for (int l9 = 0; l9 < rgbPixels.length; l9++) {
                                    rgbPixels[l9] = 0xff000000;
                                    rgbPixels[l9] |= (rgbBytes[offset++] & 0xff) << 16 & 0xff0000;
                                    rgbPixels[l9] |= (rgbBytes[offset++] & 0xff) << 8 & 0xff00;
                                    rgbPixels[l9] |= (rgbBytes[offset++] & 0xff) & 255;
                                }

                                rgbBytes = null;
                                break;
                            case 4:
                                int argbPixels[] = new int[blobWidths[k] * blobHeights[k]];
                                argb = argbPixels;
                                for (int l7 = 0; l7 < argb.length; l7++) {
                                    argb[l7] = dataInputStream.readInt();
                                }

                                break;
                        }
                        
                        blobRead = true;
                    }
                    Image image = null;
                    // Only palette-indexed blobs set a source, transform and size here; for RGB
                    // and ARGB blobs the entry keeps a null image, transform 0 and size 0.
                    switch (bytesPerPixel) {
                        case 1:
                            boolean useTransparency = true;

                            if (version >= 2) {
                                // From version 2, transparency is on only when the image's
                                // transparency byte shares a bit with paletteSetMask; mask 4 with
                                // byte 0x05, for example, turns it on.
                                useTransparency = (transparencyMasks[j5] & 255 & paletteSetMask) != 0;
                            }
                            
                            imageSources[bankIndex][j5] = (short) sourceIndex;
                            byte rawTransform = imageFlags[j5];

                            byte transform = rawTransform;
                            // Maps the file's flag value to the Sprite transform constant that
                            // drawRegion expects; 0, and any value outside 1 to 7, passes through
                            // unchanged.
                            switch (rawTransform) {
                                case 1:
                                    transform = 5;
                                    break;

                                case 2:
                                    transform = 3;
                                    break;

                                case 3:
                                    transform = 6;
                                    break;

                                case 4:
                                    transform = 2;
                                    break;

                                case 5:
                                    transform = 7;
                                    break;

                                case 6:
                                    transform = 1;
                                    break;

                                case 7:
                                    transform = 4;
                                    break;
                            }
                            
                            imageTransforms[bankIndex][j5] = transform;

                            // Only untransformed images get an Image of their own, built by
                            // GameCanvas.createImage from the indexed pixels and the palette that
                            // this image's palette number maps to.
                            if (imageTransforms[bankIndex][j5] == 0) {
                                image = GameCanvas.createImage(blobWidths[k], blobHeights[k], imageFlags[j5], pixels, palettes[rgbMapping[imagePalettes[j5]]], useTransparency);
                            }
                            
                            // A set low flag bit swaps the stored width and height, so a 16x8 blob
                            // becomes 8 wide and 16 high.
                            if ((imageFlags[j5] & 1) == 0) {
                                widths[bankIndex][j5] = blobWidths[k];
                                heights[bankIndex][j5] = blobHeights[k];
                            } else {
                                widths[bankIndex][j5] = blobHeights[k];
                                heights[bankIndex][j5] = blobWidths[k];
                            }
                            break;
                    }
                    images[bankIndex][j5] = image;
                }

                // A blob that no image refers to is skipped by its byte size, which keeps later
                // blobs aligned.
                if (!blobRead) {
                    dataInputStream.skipBytes(blobSize);
                }
            }

            dataInputStream.close();
        } catch (Exception exception) {
            System.out.println("loadImages Exception: B??d pliku o nazwie:  " + str);
            if (dataInputStream != null) {
                try {
                    dataInputStream.close();
                } catch (Exception exception2) {
                }
            }
        }
        System.gc();
    }

    /**
     * For each part, takes the union of its images' rectangles (offset plus displayed size)
     * relative to the part origin; a part with no images keeps zero bounds. For example, images at
     * (0,0) sized 10x10 and at (-4,6) sized 8x8 give minX -4, maxX 10, minY 0 and maxY 14.
     */
    private static void buildFrameBounds(int animationIndex) {
        if (partIndices[animationIndex] == null) {
            return;
        }
        
        int partCount = partIndices[animationIndex].length;
        frameMinX[animationIndex] = new short[partCount];
        frameMaxX[animationIndex] = new short[partCount];
        frameMaxY[animationIndex] = new short[partCount];
        frameMinY[animationIndex] = new short[partCount];

        for (int j1 = 0; j1 < partCount; j1++) {
            int imageCount = partIndices[animationIndex][j1] == null ? 0 : partIndices[animationIndex][j1].length;
            if (imageCount > 0) {
                short width = widths[animationIndex][partIndices[animationIndex][j1][0]];
                short height = heights[animationIndex][partIndices[animationIndex][j1][0]];
                frameMinX[animationIndex][j1] = partDx[animationIndex][j1][0];
                frameMaxX[animationIndex][j1] = (short) (partDx[animationIndex][j1][0] + width);
                frameMaxY[animationIndex][j1] = (short) (partDy[animationIndex][j1][0] + height);
                frameMinY[animationIndex][j1] = partDy[animationIndex][j1][0];
            }
            
            for (int partIndex = 1; partIndex < imageCount; partIndex++) {
                short partWidth = widths[animationIndex][partIndices[animationIndex][j1][partIndex]];
                short partHeight = heights[animationIndex][partIndices[animationIndex][j1][partIndex]];
                if (partDx[animationIndex][j1][partIndex] < frameMinX[animationIndex][j1]) {
                    frameMinX[animationIndex][j1] = partDx[animationIndex][j1][partIndex];
                }
                if (partDx[animationIndex][j1][partIndex] + partWidth > frameMaxX[animationIndex][j1]) {
                    frameMaxX[animationIndex][j1] = (short) (partDx[animationIndex][j1][partIndex] + partWidth);
                }
                if (partDy[animationIndex][j1][partIndex] + partHeight > frameMaxY[animationIndex][j1]) {
                    frameMaxY[animationIndex][j1] = (short) (partDy[animationIndex][j1][partIndex] + partHeight);
                }
                if (partDy[animationIndex][j1][partIndex] < frameMinY[animationIndex][j1]) {
                    frameMinY[animationIndex][j1] = partDy[animationIndex][j1][partIndex];
                }
            }
        }
    }

    /**
     * A frame set out of range falls back to set 0. A frame index past the end wraps by modulo,
     * and any negative index jumps to the last frame; with 4 frames, 9 becomes 1 and -3 becomes 3.
     */
    public static final void drawFrame(int animationIndex, int frameSet, int frameIndex, int x, int y, int clipMode, Graphics graphics) {
        if (frameSet >= frameParts[animationIndex].length) {
            frameSet = 0;
        }
        if (frameIndex >= frameParts[animationIndex][frameSet].length) {
            frameIndex %= frameParts[animationIndex][frameSet].length;
        } else if (frameIndex < 0) {
            frameIndex = frameParts[animationIndex][frameSet].length - 1;
        }
        short partIndex = frameParts[animationIndex][frameSet][frameIndex];
        short offsetX = frameDx[animationIndex][frameSet][frameIndex];
        short offsetY = frameDy[animationIndex][frameSet][frameIndex];
        // Part bounds are relative to the part origin, so adding this frame position gives the
        // part's screen box for the cull test.
        int xOffset = x + offsetX;
        int yOffset = y + offsetY;
        
        // clip modes 1 and 2 skip frames lying fully outside the 240x320 screen
        if ((clipMode != 1 && clipMode != 2)
                || (xOffset + (frameMinX[animationIndex][partIndex] - 240) <= 0
                && xOffset + frameMaxX[animationIndex][partIndex] >= 0
                && yOffset + (frameMinY[animationIndex][partIndex] - 320) <= 0
                && yOffset + frameMaxY[animationIndex][partIndex] >= 0)) {
            int partCount = partIndices[animationIndex][partIndex].length;
            
            for (int i = 0; i < partCount; i++) {
                short imageIndex = partIndices[animationIndex][partIndex][i];
                // Each image lands at the call position, plus the frame's offset for the part,
                // plus the image's offset within the part.
                int drawX = x + partDx[animationIndex][partIndex][i] + offsetX;
                int drawY = y + partDy[animationIndex][partIndex][i] + offsetY;
                
                // Clip mode 2 also culls each image against the screen using its displayed size; a
                // negative image index is never drawn.
                if (imageIndex >= 0
                        && (clipMode != 2
                        || (drawX - 240 <= 0
                        && drawX + widths[animationIndex][imageIndex] >= 0
                        && drawY - 320 <= 0
                        && drawY + heights[animationIndex][imageIndex] >= 0))) {
                    if (imageTransforms[animationIndex][imageIndex] == 0) {
                        // MIDP treats anchor 0 as top-left, so drawX and drawY are the image's
                        // top-left corner.
                        graphics.drawImage(images[animationIndex][imageIndex], drawX, drawY, 0);
                    } else {
                        drawTransformedImage(animationIndex, imageIndex, drawX, drawY, 0, graphics);
                    }
                }
            }
        }
    }

    /**
     * Draws the whole source entry, using the width and height stored for that source, through
     * drawRegion, rotated or mirrored by this entry's transform.
     */
    private static void drawTransformedImage(int animationIndex, int imageIndex, int x, int y, int anchor, Graphics graphics) {
        short sourceImageIndex = imageSources[animationIndex][imageIndex];
        graphics.drawRegion(images[animationIndex][sourceImageIndex], 0, 0, widths[animationIndex][sourceImageIndex], heights[animationIndex][sourceImageIndex], imageTransforms[animationIndex][imageIndex], x, y, anchor);
    }

    /**
     * Draws one image from bank 0 with the caller's anchor, either directly or through its source
     * image and transform.
     */
    public static final void drawIcon(int bank, int imageIndex, int x, int y, int anchor, Graphics graphics) {
        if (imageTransforms[0][imageIndex] == 0) {
            graphics.drawImage(images[0][imageIndex], x, y, anchor);
        } else {
            drawTransformedImage(0, imageIndex, x, y, anchor, graphics);
        }
    }
}
