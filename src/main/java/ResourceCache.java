/*
 * Loads and caches packed resources from five numbered sections read through ResourceReader: sound
 * chunks (0), images rebuilt as PNG streams (1), text strings (2), animation part tables (3) and
 * image-usage bit rows (4). Sections 0 to 2 are located through offset tables built by
 * loadOffsets; images and texts are then fetched one index at a time, either stepwise through
 * loadSection and hasRemaining or on demand through getText and loadImage. Animation parts decode
 * into UiElement objects in buildSprite, and text parts take one-shot pending settings that must
 * be set before the call. The usage rows choose the images an index needs, so selectAllIndices,
 * expandSelection, preloadNext and unloadUnused together load and drop images. All state is static
 * and is set up once when the class loads.
 */
import javax.microedition.lcdui.Image;

public final class ResourceCache
{

    /**
     * Runs once from the static block. It fixes the expected entry counts and reads the offset
     * tables for sections 3 and 1; the text table is read later by setLanguage. It may only touch
     * fields declared above the static block, because those declared below it are initialized
     * after it runs.
     */
    public ResourceCache()
    {
        // Entry counts are 171 images, 99 texts and 16 sounds; images and textStrings are sized to
        // match the first two.
        totalCounts[1] = 171;
        totalCounts[2] = 99;
        totalCounts[0] = 16;
        chunkOffsets = new int[5][];
        loadOffsets((byte)3);
        loadOffsets((byte)1);
    }

    /**
     * Language 1 selects the suffix SP, language 2 selects FR, and any other value selects the
     * empty suffix.
     */
    public final void setLanguage(int language)
    {
        switch(language)
        {
        case 1: // '\001'
            languageSuffix = "SP";
            break;

        case 2: // '\002'
            languageSuffix = "FR";
            break;

        default:
            languageSuffix = "";
            break;
        }
        // Changing the language restarts text loading from index 0 and reloads the text offset table.
        loadedCounts[2] = 0;
        clearCache();
        loadOffsets((byte)2);
    }

    /**
     * Does one loading step for a section and returns that section's loaded count after
     * incrementing it, so hasRemaining can compare it with totalCounts. Sections 1 and 2 load the
     * single image or text at the current count. Sections 0, 3 and 4 load everything in one call.
     * Any exception is printed and the counter still advances.
     */
    public static final int loadSection(byte section)
    {
        try
        {
            switch(section)
            {
            case 0: // '\0'
                loadOffsets(section);
                loadChunks(section);
                // A separate copy of each sound chunk is kept in soundData.
                soundData = new byte[chunkData.length][];
                int i = 0;
                while(i < chunkData.length)
                {
                    soundData[i] = new byte[chunkData[i].length];
                    System.arraycopy(chunkData[i], 0, soundData[i], 0, chunkData[i].length);
                    i++;
                }
                break;

            case 3: // '\003'
                // Section 3 layout: byte 0 is the animation count. Each animation starts with a
                // frame count; a single-frame animation is followed by a part count and six bytes
                // per part. Otherwise a shared part list comes first, then each frame's 4-byte
                // header and its parts.
                int readPos = 1;
                int animCount = ResourceReader.readByte(0, (byte)3);
                totalCounts[3] = animCount;
                animData = new byte[animCount][][];
                // Scratch space for one frame's part bytes; a frame holding more than 6000 part
                // bytes would overrun it.
                byte frameBuf[] = new byte[6000];
                for(int anim = 0; anim < animCount; anim++)
                {
                    int frameCount = ResourceReader.readByte(readPos++, (byte)3);
                    if(frameCount == 1)
                    {
                        // A single-frame animation keeps only slot 0, and its length of 1 is what
                        // the getters use to tell the two layouts apart.
                        animData[anim] = new byte[1][];
                        int partCount = ResourceReader.readByte(readPos++, (byte)3);
                        animData[anim][0] = new byte[partCount * 6];
                        for(int n = 0; n < partCount * 6; n++)
                            animData[anim][0][n] = ResourceReader.readByte(readPos++, (byte)3);

                        continue;
                    }
                    // Slot 0 holds the shared parts and slot f+1 holds frame f, so the lookups add
                    // 1 to the frame index.
                    animData[anim] = new byte[frameCount + 1][];
                    int sharedCount = ResourceReader.readByte(readPos++, (byte)3);
                    animData[anim][0] = new byte[sharedCount * 6];
                    for(int n = 0; n < sharedCount * 6; n++)
                        animData[anim][0][n] = ResourceReader.readByte(readPos++, (byte)3);

                    for(int frame = 0; frame < frameCount; frame++)
                    {
                        byte frameHeader[] = new byte[4];
                        for(int h = 0; h < 4; h++)
                            frameHeader[h] = ResourceReader.readByte(readPos++, (byte)3);

                        // Header byte 3 is the frame's part count, which getPartCount later reads
                        // back from the stored entry.
                        int partCount = frameHeader[3];
                        int len = 0;
                        for(int part = 0; part < partCount; part++)
                        {
                            frameBuf[len++] = ResourceReader.readByte(readPos++, (byte)3);
                            // a set high bit marks a 2-byte reference to a shared part, otherwise 6 bytes follow inline
                            if((frameBuf[len - 1] & 0x80) != 0)
                                frameBuf[len++] = ResourceReader.readByte(readPos++, (byte)3);
                            else
                                for(int k = 0; k < 5; k++)
                                    frameBuf[len++] = ResourceReader.readByte(readPos++, (byte)3);

                            // Each frame entry is its 4-byte header followed by the packed part
                            // bytes; a frame with zero parts keeps a null entry, which
                            // getPartCount reports as 0.
                            animData[anim][frame + 1] = new byte[len + 4];
                            System.arraycopy(frameHeader, 0, animData[anim][frame + 1], 0, 4);
                            System.arraycopy(frameBuf, 0, animData[anim][frame + 1], 4, len);
                        }

                    }

                }

                break;

            case 1: // '\001'
                loadImage(loadedCounts[1], 0);
                break;

            case 2: // '\002'
                loadText(loadedCounts[2]);
                break;

            case 4: // '\004'
                // Row 0 is always stored in full as bitRowBytes raw bytes. Rows 1 to 36 each begin
                // with a 2-byte little-endian link.
                int pos = 0;
                usageBits = new short[37][];
                usageBits[0] = new short[bitRowBytes];
                for(int col = 0; col < bitRowBytes; col++)
                    usageBits[0][col] = ResourceReader.readByte(pos++, (byte)4);

                for(int row = 0; row < 36; row++)
                {
                    // a non-zero link points to another row instead of storing its own bits
                    int link = ResourceReader.readByte(pos++, (byte)4) | ResourceReader.readByte(pos++, (byte)4) << 8;
                    if(link == 0)
                    {
                        usageBits[row + 1] = new short[bitRowBytes];
                        for(int col = 0; col < bitRowBytes; col++)
                            usageBits[row + 1][col] = ResourceReader.readByte(pos++, (byte)4);
                    } else
                    {
                        // A linked row is a single short holding the link, and this length of 1 is
                        // how expandSelection and selectAllIndices recognise it.
                        usageBits[row + 1] = new short[1];
                        usageBits[row + 1][0] = (short)link;
                    }
                }

                break;
            }
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
        return ++loadedCounts[section];
    }

    public static final boolean hasRemaining(int section)
    {
        return loadedCounts[section] < totalCounts[section] ? true : false;
    }

    /**
     * Little-endian read of four bytes; for example 01 02 00 00 gives 0x0201 = 513. If the array
     * is too short, the exception is printed and the sum gathered so far is returned.
     */
    public static final int readIntLE(byte data[], int i)
    {
        int j = 0;
        try
        {
            for(int k = i; k < i + 4; k++)
                j += (data[k] & 0xff) << (k - i) * 8;

        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
        return j;
    }

    /**
     * Loads the text on first use. The string is then built from the raw bytes with the platform
     * default encoding.
     */
    public static final String getText(int idx)
    {
        if(textStrings[idx] == null)
            loadText(idx);
        return new String(textStrings[idx]);
    }

    public static final int getFrameCount(int i)
    {
        // The single-frame layout counts as one frame; otherwise slot 0 holds shared parts, so the
        // frame count is the length minus 1.
        switch(animData[i].length)
        {
        case 1: // '\001'
            return 1;
        }
        return animData[i].length - 1;
    }

    /**
     * Only id % 1000 selects the animation, so ids that differ by multiples of 1000 share data.
     * For a single-frame animation, frame 0 or 1 returns the part count (six bytes per part) and
     * any higher frame returns -1.
     */
    public static final int getPartCount(int id, int frame)
    {
        if(animData[id % 1000].length == 1)
        {
            if(frame > 1)
                return -1;
            else
                return animData[id % 1000][0].length / 6;
        }
        if(animData[id % 1000][frame + 1] == null)
            return 0;
        else
            return animData[id % 1000][frame + 1][3];
    }

    /**
     * The full id is passed on because buildSprite uses it for the slot position. Entries can be
     * null where buildSprite builds nothing.
     */
    public static final UiElement[] getSprites(int i, int frame)
    {
        int spriteCount = getPartCount(i % 1000, frame);
        UiElement sprites[] = new UiElement[spriteCount];
        for(int j = 0; j < sprites.length; j++)
            sprites[j] = buildSprite(i, frame, j);

        return sprites;
    }

    /**
     * Finds the six packed bytes of one part, decodes them with parseSpriteHeader and builds an
     * image, bar or text element placed at the slot position for id plus the stored offset.
     */
    public static final UiElement buildSprite(int id, int frameIdx, int partIdx)
    {
        byte zOverride = -1;
        byte slice[] = new byte[6];
        int resIdx = id % 1000;
        if(animData[resIdx].length == 1)
            System.arraycopy(animData[resIdx][frameIdx], partIdx * 6, slice, 0, 6);
        else
        {
            // Parts vary in length, so the walk starts after the 4-byte frame header and skips 2
            // bytes per reference and 6 per inline part. For example, with a reference followed by
            // an inline part, partIdx 1 starts at byte 4 + 2 = 6.
            int byteOff = 4;
            for(int fi = 0; fi < partIdx; fi++)
                if((animData[resIdx][frameIdx + 1][byteOff] & 0x80) != 0)
                    byteOff += 2;
                else
                    byteOff += 6;

            if((animData[resIdx][frameIdx + 1][byteOff] & 0x80) != 0)
            {
                // The low 7 bits index the shared list in slot 0, and the second byte replaces
                // that part's stored z order.
                int sharedIdx = animData[resIdx][frameIdx + 1][byteOff] & 0x7f;
                System.arraycopy(animData[resIdx][0], 6 * sharedIdx, slice, 0, 6);
                zOverride = animData[resIdx][frameIdx + 1][byteOff + 1];
            } else
            {
                System.arraycopy(animData[resIdx][frameIdx + 1], byteOff, slice, 0, 6);
            }
        }
        int fields[] = parseSpriteHeader(slice);
        int type = fields[0];
        int posX = Toolkit.getSlotX(id) + fields[1];
        int posY = Toolkit.getSlotY(id) + fields[2];
        int resId = fields[3];
        int zOrder = fields[4];
        if(zOverride != -1)
            zOrder = zOverride;
        UiElement elem = null;
        switch(type)
        {
        case 0: // '\0'
        {
            // Resource 0 is replaced by image 12.
            if(resId == 0)
                resId = 12;
            // If images[resId] is not loaded yet, getWidth throws, the exception is swallowed and
            // the part stays null.
            try
            {
                Image img = images[resId];
                int width = img.getWidth();
                int height = img.getHeight();
                Rect bounds = new Rect(posX, posY, posX + width, posY + height);
                elem = new UiElement(bounds);
                elem.type = 0;
                elem.imageIndex = (short)resId;
                elem.zOrder = (byte)zOrder;
            }
            catch(Exception exception2)
            {
            }
            break;
        }
        case 1: // '\001'
        {
            int barWidth = 0;
            // Bars are built with zero width and a height of 12, and both progress and style start
            // at 0.
            int barHeight = 12;
            Rect bounds = new Rect(posX, posY, posX + barWidth, posY + barHeight);
            elem = new UiElement(bounds);
            elem.type = 1;
            elem.zOrder = (byte)zOrder;
            elem.progress = 0;
            elem.style = 0;
            break;
        }
        case 3: // '\003'
        {
            Rect bounds;
            // If pendingBounds was set beforehand, it replaces the measured box. Otherwise width
            // comes from the text measured in font 3, and height is one line of the pending font,
            // or of font 10 when none is pending.
            if(pendingBounds != null)
            {
                bounds = pendingBounds;
                elem = new UiElement(bounds);
            } else
            {
                int directWidth = Toolkit.getStringWidth(new String(textStrings[resId]), 3);
                int directHeight = Toolkit.getFontHeight(pendingFont == -1 ? 10 : pendingFont) + Toolkit.fontLineSpacings[pendingFont == -1 ? 10 : pendingFont];
                bounds = new Rect(posX, posY, posX + directWidth, posY + directHeight);
                elem = new UiElement(bounds);
            }
            elem.type = 3;
            elem.zOrder = (byte)zOrder;
            if(pendingTextId != -1)
                elem.textId = pendingTextId;
            else
                elem.textId = resId;
            if(pendingFont != -1)
                elem.fontId = pendingFont;
            else
                elem.fontId = 10;
            // Any pending alignment value selects alignment 0; with none pending the alignment is
            // 1.
            if(pendingAlign != -1)
                elem.alignment = 0;
            else
                elem.alignment = 1;
            if(pendingReplaceFrom != null)
            {
                elem.replaceFrom = pendingReplaceFrom;
                elem.replaceTo = pendingReplaceTo;
            }
            elem.applyText(elem.textId);
            // The number of wrapped lines times the line height (font height plus line spacing) is
            // compared with the box height to flag text that does not fit.
            int totalTextHeight = elem.lines.length * (Toolkit.getFontHeight(pendingFont == -1 ? 10 : pendingFont) + Toolkit.fontLineSpacings[pendingFont == -1 ? 10 : pendingFont]);
            if(totalTextHeight > elem.bounds.height())
                elem.overflow = true;
            // pendingReplaceFrom is not reset here, so it stays in effect for later text elements.
            pendingBounds = null;
            pendingFont = -1;
            pendingAlign = -1;
            pendingTextId = -1;
            pendingReplaceTo = null;
            break;
        }
        }
        // If no branch built an element, for example an unknown type or a missing image, the part
        // is null; the callers skip null parts.
        if(elem != null)
            elem.zOrder = (byte)zOrder;
        return elem;
    }

    /**
     * Uses the same part lookup as buildSprite but returns only the raw x and y offsets, without
     * the slot position and without any z override.
     */
    public static final short[] getSpritePosition(int i, int frame, int j)
    {
        byte slice[] = new byte[6];
        if(animData[i].length == 1)
            System.arraycopy(animData[i][frame], j * 6, slice, 0, 6);
        else
        {
            int k = 4;
            for(int l = 0; l < j; l++)
                if((animData[i][frame + 1][k] & 0x80) != 0)
                    k += 2;
                else
                    k += 6;

            if((animData[i][frame + 1][k] & 0x80) != 0)
            {
                int offset = animData[i][frame + 1][k] & 0x7f;
                System.arraycopy(animData[i][0], offset * 6, slice, 0, 6);
            }
            else
                System.arraycopy(animData[i][frame + 1], k, slice, 0, 6);
        }
        int fields[] = parseSpriteHeader(slice);
        short x = (short)fields[1];
        short y = (short)fields[2];
        return (new short[] {
            x, y
        });
    }

    /**
     * With bigEndian set the first byte is most significant, otherwise least; bytes 01 02 03 04 read as
     * 0x01020304 or 0x04030201.
     */
    public static final int readIntWithOrder(byte data[], int i, boolean bigEndian)
    {
        int j = 0;
        // With bigEndian the shift starts at 24 bits and drops by 8 per byte; otherwise it starts
        // at 0 and rises by 8.
        int k = bigEndian ? 3 : 0;
        int l = bigEndian ? -1 : 1;
        for(int i1 = i; i1 < i + 4; i1++)
            j |= (data[i1] & 0xff) << (k + l * (i1 - i)) * 8;

        return j;
    }

    /**
     * Section header: a 2-byte little-endian count, then that many 4-byte little-endian offsets
     * relative to the data that follows. For example, with count 3 the data starts at 2 + 3 * 4 =
     * 14, so a stored 0 becomes absolute position 14.
     */
    private static final void loadOffsets(byte section)
    {
        try
        {
            byte buffer[] = new byte[2];
            ResourceReader.read(0, 2, section, buffer);
            int i = (buffer[0] & 0xff) + ((buffer[1] & 0xff) << 8);
            chunkOffsets[section] = new int[i];
            buffer = new byte[i * 4];
            ResourceReader.read(2, buffer.length, section, buffer);
            dataOffset = 2 + i * 4;
            for(int j = 0; j < i; j++)
                chunkOffsets[section][j] = dataOffset + readIntWithOrder(buffer, j * 4, false);

        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
    }

    public static final void loadChunks(byte section)
    {
        try
        {
            // There is one chunk fewer than offsets, because chunk i ends where offset i + 1
            // begins. Exceptions are dropped silently here.
            chunkData = new byte[chunkOffsets[section].length - 1][];
            for(int i = 0; i < chunkData.length; i++)
            {
                chunkData[i] = new byte[chunkOffsets[section][i + 1] - chunkOffsets[section][i]];
                ResourceReader.read(chunkOffsets[section][i], chunkOffsets[section][i + 1] - chunkOffsets[section][i], section, chunkData[i]);
            }

        }
        catch(Exception exception) { }
    }

    /**
     * Clears the same one-shot text settings as buildSprite but, like it, leaves
     * pendingReplaceFrom set.
     */
    public static final void resetPending()
    {
        pendingBounds = null;
        pendingFont = -1;
        pendingAlign = -1;
        pendingTextId = -1;
        pendingReplaceTo = null;
    }

    // Rebuilds a PNG stream from the packed resource: signature, IHDR, the stored
    // chunks with freshly computed CRC32 values, then IEND.
    public static final Image loadImage(int i, int paletteIndex)
    {
        try
        {
            // A 10 ms pause before every image build.
            Thread.sleep(10L);
        }
        catch(Exception exception) { }
        // Builds the standard CRC-32 lookup table with the reflected polynomial 0xEDB88320 on
        // first use and keeps it for all later calls.
        if(crcTable == null)
        {
            crcTable = new int[256];
            for(int i1 = 0; i1 < 256; i1++)
            {
                int i2 = i1;
                for(byte bit = 0; bit < 8; bit++)
                {
                    boolean flag = (i2 & 1) == 1;
                    i2 = i2 >> 1 & 0x7fffffff;
                    if(flag)
                        i2 ^= 0xedb88320;
                }

                crcTable[i1] = i2;
            }

        }
        byte data[] = null;
        byte png[] = null;
        int readPos = 0;
        data = new byte[chunkOffsets[1][i + 1] - chunkOffsets[1][i]];
        ResourceReader.read(chunkOffsets[1][i], chunkOffsets[1][i + 1] - chunkOffsets[1][i], (byte)1, data);
        png = new byte[data.length + 500];
        // Stored image layout: byte 0 is the palette count, then a 2-byte big-endian width and
        // height, then chunks each made of a 4-byte big-endian length and the data.
        int paletteCount = data[readPos++];
        readPos = 1;
        int pngLength = 8;
        int round = 0;
        int palettesSeen = 0;
        int width = 0;
        int height = 0;
        int bitDepth = 0;
        int colorType = 0;
        System.arraycopy(pngSignature, 0, png, 0, pngSignature.length);
        do
        {
            if(readPos >= data.length)
                break;
            byte target[] = png;
            int writePos = pngLength;
            int chunkLength = 0;
            boolean skipChunk = false;
            // The first round writes the header chunk itself: the stored width and height, bit
            // depth 8 and PNG colour type 3 (indexed), with compression, filter and interlace all
            // 0.
            if(round == 0)
            {
                chunkLength = 13;
                width = (data[readPos++] & 0xff) << 8 | data[readPos++] & 0xff;
                height = (data[readPos++] & 0xff) << 8 | data[readPos++] & 0xff;
                bitDepth = 8;
                colorType = 3;
                System.arraycopy(intToBytes(chunkLength), 0, png, pngLength, 4);
                System.arraycopy(intToBytes(1229472850), 0, png, pngLength + 4, 4);
                System.arraycopy(intToBytes(width), 0, png, pngLength + 8, 4);
                System.arraycopy(intToBytes(height), 0, png, pngLength + 8 + 4, 4);
                pngLength += 16;
                png[pngLength++] = (byte)bitDepth;
                png[pngLength++] = (byte)colorType;
                png[pngLength++] = 0;
                png[pngLength++] = 0;
                png[pngLength++] = 0;
                writePos = pngLength;
            } else
            {
                chunkLength = readIntWithOrder(data, readPos, true);
                int chunkType;
                // For images below Toolkit.FONT_COUNT, the first stored chunk after the header goes to
                // Toolkit.loadFont and is left out of the PNG.
                if(i < Toolkit.FONT_COUNT && round == 1)
                {
                    chunkType = 1716473428;
                    skipChunk = true;
                } else
                if(palettesSeen < paletteCount)
                {
                    chunkType = 1347179589;
                    palettesSeen++;
                    if(paletteIndex != palettesSeen - 1)
                        skipChunk = true;
                } else
                if(chunkLength == 1)
                    chunkType = 1951551059;
                else
                    chunkType = 1229209940;
                if(!skipChunk)
                {
                    // The stored 4-byte length is copied as is, since it already matches PNG's
                    // big-endian length field.
                    System.arraycopy(data, readPos, target, writePos, 4);
                    readPos += 4;
                    System.arraycopy(intToBytes(chunkType), 0, target, writePos + 4, 4);
                    writePos += 8;
                    System.arraycopy(data, readPos, target, writePos, chunkLength);
                    writePos += chunkLength;
                    readPos += chunkLength;
                } else
                if(chunkType == 1716473428)
                {
                    Toolkit.loadFont(data, i, readPos + 4);
                    readPos += 4 + chunkLength;
                    skipChunk = true;
                } else
                {
                    readPos += 4 + chunkLength;
                    skipChunk = true;
                }
            }
            if(!skipChunk)
            {
                // The CRC covers the type and the data. Example for the header chunk: the type
                // starts at 12 and writePos ends at 29, so the offset is 29 - 13 - 4 = 12 and the
                // length is 17.
                System.arraycopy(intToBytes(crc32(target, chunkLength + 4, writePos - chunkLength - 4)), 0, target, writePos, 4);
                writePos += 4;
            }
            if(target == png)
                pngLength = writePos;
            round++;
        } while(true);
        // Appends an empty trailing chunk with a fixed type and CRC.
        System.arraycopy(intToBytes(0), 0, png, pngLength, 4);
        System.arraycopy(intToBytes(1229278788), 0, png, pngLength + 4, 4);
        System.arraycopy(intToBytes(-1371381630), 0, png, pngLength + 8, 4);
        pngLength += 12;
        // Palette 0 is the cached version: it goes into images[i], null is returned, and creation
        // is retried until it succeeds. Any other palette gives an uncached Image that is returned
        // to the caller.
        if(paletteIndex == 0)
        {
            do
            {
                try
                {
                    images[i] = Image.createImage(png, 0, pngLength);
                }
                catch(Exception exception)
                {
                    exception.printStackTrace();
                    System.out.println((new StringBuffer()).append("IMAGE ").append(i).append(" needs to be PNGOUTed------------------").toString());
                }
            } while(images[i] == null);
            return null;
        }
        Image image = null;
        do
        {
            try
            {
                image = Image.createImage(png, 0, pngLength);
            }
            catch(Exception exception)
            {
                exception.printStackTrace();
            }
        } while(image == null);
        return image;
    }

    /**
     * Returns true when the text has no ASCII space (byte 32), including when the text is empty.
     */
    public static final boolean hasNoSpaces(int i)
    {
        if(textStrings[i] == null)
            getText(i);
        byte text[] = textStrings[i];
        for(int j = 0; j < text.length; j++)
            if(text[j] == 32)
                return false;

        return true;
    }

    /**
     * Big-endian, so 0x01020304 gives bytes 01 02 03 04; the PNG writer relies on this order.
     */
    public static final byte[] intToBytes(int i)
    {
        byte bytes[] = new byte[4];
        int j = 3;
        do
        {
            if(j < 0)
                break;
            bytes[j] = (byte)(0xff & i);
            i >>= 8;
            j--;
        } while(true);
        return bytes;
    }

    /**
     * Standard CRC-32 with initial value -1 and a final bit inversion. Note the argument order,
     * length before offset. Masking the shifted value to 24 bits makes the signed shift behave
     * like an unsigned one.
     */
    public static final int crc32(byte data[], int length, int offset)
    {
        int k = -1;
        int l = length + offset;
        for(int i1 = offset; i1 < l; i1++)
            k = crcTable[(k ^ data[i1]) & 0xff] ^ k >> 8 & 0xffffff;

        return ~k;
    }

    /**
     * Reads i bits MSB-first starting at bit j. Fields longer than 5 bits use sign-magnitude: with
     * the top bit set, the rest is negated. For example, 11 bits 10000000101 give -5.
     */
    public static final int readBits(int i, byte data[], int j)
    {
        int k = 0;
        for(int l = j; l < j + i; l++)
            if((data[l / 8] & 1 << 7 - l % 8) != 0)
                k |= 1 << (i - 1) - (l - j);

        if(i > 5 && (k & 1 << i - 1) != 0)
            k = -(k & ~(1 << i - 1));
        return k;
    }

    /**
     * Six bytes hold 48 bits: type 4, x 11, y 11, resource 16 and z 6. Every field except type is
     * signed by readBits.
     */
    public static final int[] parseSpriteHeader(byte data[])
    {
        int type = readBits(4, data, 0);
        int posX = readBits(11, data, 4);
        int posY = readBits(11, data, 15);
        int resId = readBits(16, data, 26);
        int zOrder = readBits(6, data, 42);
        return (new int[] {
            type, posX, posY, resId, zOrder
        });
    }

    /**
     * Loads one missing image per call from the selection, starting where selectAllIndices set the
     * cursor, and returns false once the cursor passes the count in selectedIndices[0].
     */
    public static final boolean preloadNext()
    {
        if(preloadCursor > selectedIndices[0])
            return false;
        if(images[selectedIndices[preloadCursor]] == null)
            loadImage(selectedIndices[preloadCursor], 0);
        preloadCursor++;
        return true;
    }

    /**
     * Appends the indices whose bits are set in row idx + 1 after the current selection and
     * returns how many were added. Row 0 is reached by passing -1. A set bit b in byte k means
     * image 8 * k + b, so byte 2 bit 3 gives 19. A linked row reads the row named by the link's
     * low byte instead.
     */
    public static final int expandSelection(int idx)
    {
        idx++;
        short j = 0;
        if(usageBits[idx].length > 1)
        {
            j = selectedIndices[0];
            for(short k = 0; k < bitRowBytes; k++)
            {
                for(short bit = 0; bit < 8; bit++)
                {
                    if((usageBits[idx][k] & 1 << bit) != 0)
                        selectedIndices[++j] = (short)(8 * k + bit);
                }
            }

        } else
        {
            int linkedRow = 0;
            j = selectedIndices[0];
            linkedRow = usageBits[idx][0] & 0xff;
            for(short k = 0; k < bitRowBytes; k++)
            {
                for(short bit = 0; bit < 8; bit++)
                {
                    if((usageBits[linkedRow][k] & 1 << bit) != 0)
                        selectedIndices[++j] = (short)(8 * k + bit);
                }

            }

        }
        int previous = selectedIndices[0];
        selectedIndices[0] = j;
        return j - previous;
    }

    /**
     * Like expandSelection, but it replaces the selection instead of appending and resets
     * preloadCursor to 1 so preloadNext starts over.
     */
    public static final int selectAllIndices(int idx)
    {
        idx++;
        short j = 0;
        if(usageBits[idx].length > 1)
        {
            for(short k = 0; k < bitRowBytes; k++)
            {
                for(short bit = 0; bit < 8; bit++)
                {
                    if((usageBits[idx][k] & 1 << bit) != 0 && ++j <= 171)
                        selectedIndices[j] = (short)(8 * k + bit);
                }
            }

        } else
        {
            int linkedRow = 0;
            j = 0;
            linkedRow = usageBits[idx][0] & 0xff;
            for(short k = 0; k < bitRowBytes; k++)
            {
                for(short bit = 0; bit < 8; bit++)
                {
                    if((usageBits[linkedRow][k] & 1 << bit) != 0)
                        selectedIndices[++j] = (short)(8 * k + bit);
                }

            }

        }
        selectedIndices[0] = j;
        preloadCursor = 1;
        return j;
    }

    /**
     * Keeps the images listed in the base row (row 0) together with those for idx, and clears the
     * cache entries of all other images out of the 171.
     */
    public static final void unloadUnused(int idx)
    {
        selectAllIndices(-1);
        expandSelection(idx);
        boolean needed[] = new boolean[171];
        int k;
        for(k = 1; k <= selectedIndices[0]; k++)
            needed[selectedIndices[k]] = true;

        for(k = 0; k < 171; k++)
        {
            if(!needed[k] && images[k] != null)
                images[k] = null;
        }

    }

    private static final void clearCache()
    {
        // Every cached string is dropped so that text is reread in the new language.
        for(int i = 0; i < 99; i++)
        {
            textStrings[i] = null;
            chunkOffsets[2] = null;
        }

        // Asks the VM to reclaim the dropped arrays.
        System.gc();
    }

    /**
     * Needs the section 2 offset table, which setLanguage loads. Text idx spans from offset idx to
     * offset idx + 1.
     */
    public static final void loadText(int idx)
    {
        try
        {
            textStrings[idx] = new byte[chunkOffsets[2][idx + 1] - chunkOffsets[2][idx]];
            ResourceReader.read(chunkOffsets[2][idx], chunkOffsets[2][idx + 1] - chunkOffsets[2][idx], (byte)2, textStrings[idx]);
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
    }

    /**
     * Scratch result of loadChunks, replaced on each call.
     */
    private static byte chunkData[][];
    private static int chunkOffsets[][];
    /**
     * Start of the data area of the section most recently read by loadOffsets.
     */
    private static int dataOffset = 0;
    /**
     * Per-section loading progress, advanced by loadSection.
     */
    private static int loadedCounts[] = new int[5];
    static int totalCounts[] = new int[5];

    /**
     * Builds the single instance, whose constructor only sets static fields.
     */
    static
    {
        new ResourceCache();
    }

    public static final byte pngSignature[] = {
        -119, 80, 78, 71, 13, 10, 26, 10
    };
    /**
     * Row 0 is the base row and rows 1 to 36 belong to indices 0 to 35; a row of length 1 holds a
     * link to another row.
     */
    public static short usageBits[][];
    /**
     * 22 bytes give 176 bits, enough for the 171 image indices.
     */
    public static short bitRowBytes = 22;
    /**
     * Element 0 is the count and elements 1 onward are image indices.
     */
    public static final short selectedIndices[] = new short[173];
    /**
     * Next position in selectedIndices for preloadNext.
     */
    public static int preloadCursor;
    public static Image images[] = new Image[171];
    public static byte animData[][][];
    /**
     * One-shot settings for the next text element built by buildSprite; a value of -1 or null
     * means unset.
     */
    public static Rect pendingBounds = null;
    public static int pendingFont = -1;
    public static byte pendingAlign = -1;
    public static String pendingReplaceTo = null;
    public static String pendingReplaceFrom = null;
    public static int pendingTextId = -1;
    public static byte textStrings[][] = new byte[99][];
    public static byte soundData[][] = new byte[16][];
    /**
     * Set by setLanguage to SP, FR or empty.
     */
    public static String languageSuffix = "";
    public static int crcTable[] = null;
}
