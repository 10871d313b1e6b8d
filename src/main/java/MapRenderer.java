/*
 * Loads a map and its artwork from bundled resource files into static tables, then renders a
 * first-person view of it into an ARGB frame buffer. initialize must run first, with screenWidth
 * already set, to read the sine table, the shape-data size and the palette. loadMap then reads the
 * mapping tables and the map header and leaves mapStream open for loadMapData. loadMapData reads
 * BSP nodes, segments, things, triggers, messages and tile flags while listing the wall textures
 * and flats in use. It ends with loadBitShapes, which converts bitmask shapes to run lists in
 * columnData, and then loadTexels, which unpacks only the listed textures into texels. Each frame,
 * setView builds the camera transform, fills floor and ceiling, walks the BSP front to back
 * drawing walls column by column against a z-buffer, and draws the depth-sorted things from
 * visible leaves afterwards, far to near.
 */
import java.io.DataInputStream;
import java.io.InputStream;

public final class MapRenderer
{
    /**
     * Must be set before initialize, which sizes the per-column ceilingColors, floorColors and
     * zBuffer arrays from screenWidth and derives screenCenterX from it.
     */
    public static int screenWidth, screenHeight;
    /**
     * Screen row of the horizon; both wall drawers place column tops relative to it.
     */
    public static int viewCenterY;
    /**
     * Shifts the eye within the 64-unit wall height: drawSolidWall puts a wall top 32 - eyeHeight
     * units above the horizon, and drawTexturedWall adds it to each run's row.
     */
    public static int eyeHeight = 4;
    /**
     * Row-major ARGB pixels with screenWidth per row; fillFloorCeiling and drawColumn write into
     * it.
     */
    public static int[] frameBuffer;
    /**
     * Index 0 is the root used by traverseBsp and linkThing; a node whose splitInfo has neither
     * 0x10000 nor 0x20000 set is a leaf.
     */
    public static BspNode[] bspNodes;
    /**
     * Endpoints are in world units (map bytes times 8); addWallSegment ORs 0x80 into an entry's
     * lineFlags when it is drawn as a solid wall.
     */
    public static Line[] wallSegs;
    /**
     * Holds the map's things followed by the eight animThings nodes and the eight enemyThings
     * nodes, in that order.
     */
    public static Node[] things;
    /**
     * Each entry's low 10 bits are a cell index in the 32x32 grid; findIndexByKey binary searches
     * on those bits, so the table must be ordered by them.
     */
    public static int[] cellTriggers;
    /**
     * Three ints per record: a signed type byte and two 32-bit values, as read by loadMapData.
     */
    public static int[] triggers;
    public static StringBuffer[] messages;
    /**
     * One byte per cell of a 32x32 grid: the low two bits come from the map's packed tile data,
     * value 4 marks the cell at the midpoint of a texture-7 segment, and value 8 a cell whose
     * cellTriggers entry has any bit of 0x1f80000.
     */
    public static byte[] tileFlags;
    public static StringBuffer mapName;
    public static int mapNumber;
    public static int skyColor;
    public static int startCell;
    public static int startHeading;
    /**
     * Fixed pools of eight nodes each, recreated by loadMapData and appended to things after the
     * map's own things.
     */
    public static Node[] animThings, enemyThings;
    /**
     * Index in things of the first enemyThings node, which is the map's thing count plus eight.
     */
    public static int enemyThingStart;
    /**
     * Each counter is set to freeMemory before a load step and then reduced by freeMemory after
     * it, leaving the drop in free memory during that step.
     */
    public static long mapLoadMemoryUsed, stringLoadMemoryUsed, triggerLoadMemoryUsed, bitShapeMemoryUsed, segmentLoadMemoryUsed;
    public static long thingLoadMemoryUsed, bspLoadMemoryUsed, texelLoadMemoryUsed, paletteLoadMemoryUsed, mappingLoadMemoryUsed;
    /**
     * One colour per screen column; loadMap sets only entry 0 and loadMapData copies it across, so
     * fillFloorCeiling can copy whole rows.
     */
    public static int[] ceilingColors;
    public static int[] floorColors;
    public static boolean berserkTint;
    /**
     * Rotation and translation built by setView from sinTable values, which it treats as 16.16
     * fixed point. toViewSpace yields depth = x*camCosX + y*camSinY + camOffsetX and lateral =
     * x*camSinX + y*camCosY + camOffsetY.
     */
    public static int camCosX, camSinY, camOffsetX, camSinX, camCosY, camOffsetY;
    /**
     * 256 entries per full turn: setView reads the cosine 64 entries, a quarter turn, ahead of the
     * sine.
     */
    public static int[] sinTable;
    /**
     * Debug switches: skipColumnDraw stops all pixel writes, skipCull disables clipBoxToView,
     * useListRender replaces the BSP walk with renderAllWalls, and skipSegments and skipThings
     * leave out walls or things.
     */
    public static boolean skipColumnDraw = false;
    public static boolean skipCull = false;
    public static boolean useListRender = false;
    public static boolean skipSegments = false;
    public static boolean skipThings = false;
    /**
     * Per-frame statistics, reset by renderBspView and renderAllWalls.
     */
    public static int linesVisited;
    public static int wallsDrawn;
    public static int nodesVisited;
    public static int thingsVisited;
    public static int spanWallsDrawn;
    /**
     * Camera position, 16 units back from the point given to setView along the view direction;
     * used for backface tests, box culling and BSP child order.
     */
    public static int viewX, viewY;
    /**
     * For each screen column, the depthScale of the nearest solid wall drawn this frame, or
     * Integer.MAX_VALUE when none has been drawn. Larger values are farther, so a column is drawn
     * when its depthScale does not exceed the stored one.
     */
    public static int[] zBuffer;
    /**
     * Head of the frame's thing list, ordered by descending sortKey through Node.next, so
     * iteration goes from far to near.
     */
    public static Node firstSortedThing;
    /**
     * Ids of the wall textures and flats the loaded map uses, collected by addWallTexture and
     * addFlat with capacities 64 and 256; loadTexels sorts them and then drops them.
     */
    public static int[] wallTextureIds;
    public static int wallTextureCount;
    public static int[] flatIds;
    public static int flatCount;
    /**
     * One byte per texel holding a 4-bit palette index; all wall textures come first at 4096
     * texels each, then the flat shapes' texels.
     */
    public static byte[] texels;
    /**
     * ARGB colours; wall textures and shapes pick a 16-colour slice by the offset stored in the
     * second int of their info entry.
     */
    public static int[] palette;
    /**
     * Converted shapes. Each holds two shorts of texel base (low half first), minX, maxX and a
     * column offset table. Then come runs of two shorts per column (low byte start row, high byte
     * length; then texel index within the shape), each column ending in 127.
     */
    public static short[] columnData;
    /**
     * Two ints per wall texture: texel position, then palette offset. The position starts as a
     * texel offset in wtexels.bin, and loadTexels replaces it with an index into texels.
     */
    public static int[] wallTexInfo;
    /**
     * Two ints per flat: shape offset, then palette offset. The shape offset starts as a byte
     * offset into bitshapes.bin, and loadBitShapes replaces it with an offset into columnData.
     */
    public static int[] flatInfo;
    /**
     * Translate game texture and thing type numbers into wallTexInfo and flatInfo indices.
     */
    public static short[] wallTexMap;
    public static short[] flatMap;
    /**
     * Byte count read from bitshapes.bin's 4-byte header in initialize; loadBitShapes reads
     * exactly this many bytes after the header.
     */
    public static int bitShapeSize;
    /**
     * Anchor for getResourceAsStream; every path used here starts with '/', so it resolves from
     * the resource root.
     */
    public static Class resourceClass;
    /**
     * Shared 256-byte scratch buffer; every chunked read is capped at 256 bytes to fit it, and
     * readShort, readInt and readByteX8 decode from it.
     */
    public static byte[] readBuffer;
    /**
     * Left open by loadMap so loadMapData can continue reading; loadMapData closes it and sets it
     * to null.
     */
    public static DataInputStream mapStream;
    /**
     * The 16 colours for the wall or shape being drawn, copied from palette and possibly tinted;
     * drawColumn maps each texel through it.
     */
    public static final int[] columnPalette = new int[16];
    /**
     * Screen centre in 16.16 minus half a pixel: for a width of 176, (88 << 16) - 32768 is 87.5.
     */
    public static int screenCenterX;
    /**
     * Reused for segment copies, sprites and box edges; each user overwrites both points, and
     * clipping changes the points in place.
     */
    public static final Line scratchWall = new Line();
    /**
     * Index of the wallSegs entry being drawn, so addWallSegment can flag the original segment
     * rather than the scratch copy.
     */
    public static int currentWallIndex;
    /**
     * renderStartMillis is taken before the floor and ceiling fill, renderEndMillis after all
     * drawing.
     */
    public static long renderStartMillis, renderEndMillis;

    /**
     * Reads a little-endian 16-bit signed integer from the read buffer at the given offset.
     */
    public static final short readShort(int offset)
    {
        // Low byte first; the high byte is masked to 0xff00 and the short cast restores the sign,
        // so bytes 0x34, 0x12 give 0x1234 and bytes 0xff, 0xff give -1.
        return (short)((readBuffer[offset] & 0xff) + (readBuffer[offset + 1] << 8 & 0xff00));
    }

    /**
     * Reads a little-endian 32-bit integer from the read buffer at the given offset.
     */
    public static final int readInt(int offset)
    {
        // Each byte is masked after shifting so a negative byte's sign does not spread into the
        // others; bytes 0x78, 0x56, 0x34, 0x12 give 0x12345678.
        return (readBuffer[offset + 3] << 24 & 0xff000000) | (readBuffer[offset + 2] << 16 & 0xff0000) | (readBuffer[offset + 1] << 8 & 0xff00) | (readBuffer[offset + 0] & 0xff);
    }

    /**
     * Reads a single byte from the buffer and scales it by 8 (multiply by 8).
     */
    public static final short readByteX8(int offset)
    {
        // Converts an unsigned map byte to world units, so one byte step is 8 units: byte 200
        // becomes 1600.
        return (short)((readBuffer[offset] & 0xff) << 3);
    }

    /**
     * Binary searches the cell trigger table for an entry matching the given key.
     */
    public static final int findIndexByKey(int targetKey)
    {
        // Matches on entry & 1023 only. With keys 3, 7, 9 and target 9, mid 1 (key 7) sets lo to
        // 1, then mid 2 matches and 2 is returned. When mid reaches 0 or hi - 1 without a match,
        // the result is -1.
        int[] table = cellTriggers;
        int lo = 0, hi = table.length;

        int mid, entry;
        do
        {
            int entryKey;
            if ((entryKey = (entry = table[mid = lo + ((hi - lo) >> 1)]) & 1023) == targetKey)
                return mid;

            if (targetKey < entryKey) hi = mid;
            else lo = mid;
        }
        while (mid != 0 && mid != hi - 1);

        return -1;
    }

    /**
     * Calculates the number of texels used by a flat's bit shape, rounded up to an even count.
     */
    public static final int getShapeColumnSize(int index)
    {
        // Reads the converted columnData, so it is only meaningful after loadBitShapes.
        int shapeOff = flatInfo[index * 2];
        short minX = columnData[shapeOff + 2];
        short maxX = columnData[shapeOff + 3];

        int total = 0;
        int tableOff = shapeOff + 4;

        for (int col = minX; col <= maxX; col++)
        {
            // Column table entries are stored as run position minus shape start minus 2, so adding
            // shapeOff and 2 lands on the column's first run.
            int entryOff = shapeOff + columnData[tableOff + (col - minX)] + 2;
            while ((columnData[entryOff] & 0xff) != 127)
            {
                // A run's high byte is its length in texels; runs take two shorts each, hence the
                // step of 2 and the stop at the 127 terminator.
                total += columnData[entryOff] >> 8;
                entryOff += 2;
            }
        }

        // Texels are packed two per byte in the stream, so the count is rounded up to even: 13
        // becomes 14.
        return total + 1 & ~1;
    }

    /**
     * Returns the 32-bit texel base offset stored in a flat shape's header.
     */
    public static final int getShapeHeader(int index)
    {
        // Before loadTexels this is the shape's texel position in the texel streams; afterwards it
        // is the shape's start in texels.
        int shapeOff = flatInfo[index * 2];
        return (columnData[shapeOff] & 0xffff) | (columnData[shapeOff + 1] << 16);
    }

    /**
     * Loads wall and flat texture texel data from the resource stream into the texels buffer,
     * sorting entries by offset for sequential streaming.
     *
     * @throws Exception if a stream position mismatch occurs
     */
    public static final void loadTexels() throws Exception
    {
        texelLoadMemoryUsed = DoomRPG.runtime.freeMemory();

        // Bubble sort by stream offset, so wtexels.bin can be read once front to back and ids
        // sharing an offset end up adjacent.
        for (int outer = 0; outer < wallTextureCount - 1; outer++)
        {
            for (int inner = 0; inner < wallTextureCount - 1 - outer; inner++)
            {
                if (wallTexInfo[wallTextureIds[inner + 1] * 2] < wallTexInfo[wallTextureIds[inner] * 2])
                {
                    int tmp = wallTextureIds[inner];
                    wallTextureIds[inner] = wallTextureIds[inner + 1];
                    wallTextureIds[inner + 1] = tmp;
                }
            }
        }

        // Same ordering for flats, keyed on the texel position in each shape header.
        for (int outer = 0; outer < flatCount - 1; outer++)
        {
            for (int inner = 0; inner < flatCount - 1 - outer; inner++)
            {
                if (getShapeHeader(flatIds[inner + 1]) < getShapeHeader(flatIds[inner]))
                {
                    int tmp = flatIds[inner];
                    flatIds[inner] = flatIds[inner + 1];
                    flatIds[inner + 1] = tmp;
                }
            }
        }

        // Each wall texture is 64x64 texels at one byte per texel.
        int totalSize = wallTextureCount * 64 * 64;
        int index;
        // texSizes follows the sorted flatIds order, so entry i belongs to flatIds[i].
        int[] texSizes = new int[flatCount];

        for (index = 0; index < flatCount; index++)
        {
            texSizes[index] = getShapeColumnSize(flatIds[index]);
            totalSize += texSizes[index];
        }

        texels = new byte[totalSize];
        // wtexels.bin starts with a 4-byte size, followed by texels packed two per byte.
        DataInputStream wallStream = new DataInputStream(resourceClass.getResourceAsStream("/wtexels.bin"));
        GameScreen.drawProgress();
        int progressCounter = 0;
        wallStream.readFully(readBuffer, 0, 4);
        int wallDataSize = readInt(0);
        // streamPos and the offsets count texels, which is twice the byte count.
        int texelPos = 0, lastOffset = -1, streamPos = 0, texOffset = 0;

        for (int wallIndex = 0; wallIndex < wallTextureCount; wallIndex++)
        {
            int slot = wallTextureIds[wallIndex] * 2;
            int texOfs;

            // A texture at the same stream offset as the previous one shares its texels and takes
            // the last texOffset without reading.
            if ((texOfs = wallTexInfo[slot]) == lastOffset)
            {
                wallTexInfo[slot] = texOffset;
                continue;
            }

            lastOffset = texOfs;

            // Progress is redrawn on every third texture actually read.
            if (++progressCounter == 3)
            {
                GameScreen.drawProgress();
                progressCounter = 0;
            }

            if (texOfs > streamPos)
            {
                // Skipped bytes are read into readBuffer in 256-byte pieces. For example, texOfs
                // 8192 with streamPos 4096 reads 2048 bytes in eight pieces and leaves streamPos
                // at 8192.
                int skip = (texOfs - streamPos) / 2;
                for (int off = 0; off < skip; off += 256)
                {
                    int len = off + 256 > skip ? skip - off : 256;
                    wallStream.readFully(readBuffer, 0, len);
                }
                streamPos += texOfs - streamPos;
            }
            else if (streamPos != texOfs)
            {
                // The stream cannot go back, so an offset below the current position aborts the
                // load.
                throw new Exception("passed texture offset texOfs:" + texOfs + " streamPos:" + streamPos);
            }

            texOffset = texelPos;

            // 2048 bytes hold 4096 texels; each byte gives its low nibble first, then its high
            // nibble.
            for (int rowStart = 0; rowStart < 2048; rowStart += 256)
            {
                int rowLen = rowStart + 256 > 2048 ? 2048 - rowStart : 256;
                wallStream.readFully(readBuffer, 0, rowLen);

                for (int px = 0; px < rowLen; px++)
                {
                    int packed = readBuffer[px] & 0xff;
                    texels[texelPos++] = (byte)(packed & 0xf);
                    texels[texelPos++] = (byte)((packed >> 4) & 0xf);
                }
            }

            streamPos += 4096;
            // drawSolidWall now finds this texture at texels[texOffset].
            wallTexInfo[2 * wallTextureIds[wallIndex]] = texOffset;
        }

        wallStream.close();
        // The id list has served its purpose; loadMapData allocates a new one for the next map.
        wallTextureIds = null;
        System.gc();

        // Flat texel positions continue the numbering past the wall data, so the stexels.bin
        // position starts at wallDataSize * 2 texels.
        int flatStreamPos = wallDataSize * 2;
        int lastFlatOffset = -1;
        DataInputStream flatStream = new DataInputStream(resourceClass.getResourceAsStream("/stexels.bin"));
        // Skips stexels.bin's 4-byte header.
        flatStream.readFully(readBuffer, 0, 4);

        for (int flatIndex = 0; flatIndex < flatCount; flatIndex++)
        {
            int flatOfs;

            // A shape shared with the previous flat already had its header rewritten; writing
            // texOffset again stores the same value.
            if ((flatOfs = flatInfo[flatIds[flatIndex] * 2]) == lastFlatOffset)
            {
                columnData[flatOfs] = (short)(texOffset & 0xffff);
                columnData[flatOfs + 1] = (short)((texOffset >> 16) & 0xffff);
                continue;
            }

            lastFlatOffset = flatOfs;

            if (++progressCounter == 3)
            {
                GameScreen.drawProgress();
                progressCounter = 0;
            }

            // At this point the header still holds the stream position copied from bitshapes.bin
            // by loadBitShapes.
            int texelBase = (columnData[flatOfs] & 0xffff) | (columnData[flatOfs + 1] << 16);
            int texelCount = texSizes[flatIndex];
            texOffset = texelPos;

            if (texelBase > flatStreamPos)
            {
                // Same 256-byte skipping as for walls, with the position kept in texels.
                int skipBytes = (texelBase - flatStreamPos) / 2;
                for (int skipOff = 0; skipOff < skipBytes; skipOff += 256)
                {
                    int skipLen = skipOff + 256 > skipBytes ? skipBytes - skipOff : 256;
                    flatStream.readFully(readBuffer, 0, skipLen);
                }
                flatStreamPos += skipBytes * 2;
            }
            else if (texelBase != flatStreamPos)
            {
                throw new Exception("passed texel position: texelBase:" + texelBase + " streamPos:" + flatStreamPos);
            }

            // texelCount is even, so pairCount bytes hold exactly its texels.
            int pairCount = texelCount / 2;

            for (int off = 0; off < pairCount; off += 256)
            {
                int len = off + 256 > pairCount ? pairCount - off : 256;
                flatStream.readFully(readBuffer, 0, len);

                for (int q = 0; q < len; q++)
                {
                    int packed2 = readBuffer[q] & 0xff;
                    texels[texelPos++] = (byte)(packed2 & 0xf);
                    texels[texelPos++] = (byte)((packed2 >> 4) & 0xf);
                }
            }

            flatStreamPos += pairCount * 2;
            // The header now points into texels; drawTexturedWall and drawScaledSprite add each
            // run's texel index to it.
            columnData[flatOfs] = (short)(texOffset & 0xffff);
            columnData[flatOfs + 1] = (short)((texOffset >> 16) & 0xffff);
        }

        flatIds = null;
        flatStream.close();
        System.gc();
        texelLoadMemoryUsed -= DoomRPG.runtime.freeMemory();
    }

    /**
     * Loads the palette data from the resource stream and converts 16-bit RGB565 colors to ARGB8888.
     *
     * @throws Exception if the resource cannot be read
     */
    public static final void loadPalettes() throws Exception
    {
        System.gc();
        paletteLoadMemoryUsed = DoomRPG.runtime.freeMemory();

        // The file is first opened only to read its 4-byte length, so palette can be sized before
        // the data is read from a fresh stream.
        DataInputStream paletteStream = new DataInputStream(resourceClass.getResourceAsStream("/palettes.bin"));
        paletteStream.readFully(readBuffer, 0, 4);
        int paletteBytes = readInt(0);
        paletteStream.close();
        System.gc();

        // Two bytes per colour.
        palette = new int[paletteBytes / 2];

        DataInputStream paletteReader = new DataInputStream(resourceClass.getResourceAsStream("/palettes.bin"));
        paletteReader.readFully(readBuffer, 0, 4);
        int paletteIndex = 0;

        // 256 is even, so no colour straddles two chunks.
        for (int chunk = 0; chunk < paletteBytes; chunk += 256)
        {
            int chunkLen = chunk + 256 > paletteBytes ? paletteBytes - chunk : 256;
            paletteReader.readFully(readBuffer, 0, chunkLen);

            for (int off = 0; off < chunkLen; off += 2)
            {
                short rawColor;
                // Expands 5-6-5 bits to 8 bits by shifting up and copying the top bits into the
                // gap: 31 becomes 255 and 16 becomes 132. The low five bits give red, the middle
                // six green and the high five blue.
                int lowBits, red = (lowBits = (rawColor = readShort(off)) & 31) << 3 | lowBits >> 2;
                int midBits, green;
                green = (midBits = (rawColor >> 5) & 63) << 2 | midBits >> 4;

                int highBits, blue;
                blue = (highBits = (rawColor >> 11) & 31) << 3 | highBits >> 2;
                // Alpha is always opaque; a raw 0xffff becomes 0xffffffff.
                palette[paletteIndex++] = 0xff000000 | red << 16 | green << 8 | blue;
            }
        }

        paletteReader.close();
        System.gc();
        paletteLoadMemoryUsed -= DoomRPG.runtime.freeMemory();
    }

    /**
     * Loads bitmap shape data from the resource stream and decodes it into the column-packed
     * format used by the texel rendering pipeline.
     *
     * @throws Exception if the resource cannot be read
     */
    public static final void loadBitShapes() throws Exception
    {
        System.gc();
        bitShapeMemoryUsed = DoomRPG.runtime.freeMemory();

        int shapeLen;
        // One short per source byte, holding 0 to 255.
        short[] shapeBytes = new short[shapeLen = bitShapeSize];
        DataInputStream shapeStream = new DataInputStream(resourceClass.getResourceAsStream("/bitshapes.bin"));
        // Skips the 4-byte size header already read by initialize.
        shapeStream.readFully(readBuffer, 0, 4);
        int shapeIdx = 0;

        for (int chunk = 0; chunk < shapeLen; chunk += 256)
        {
            int len = chunk + 256 > shapeLen ? shapeLen - chunk : 256;
            shapeStream.readFully(readBuffer, 0, len);

            for (int k = 0; k < len; k++)
            {
                shapeBytes[shapeIdx++] = (short)(readBuffer[k] & 0xff);
            }
        }

        shapeStream.close();
        System.gc();

        // Sorting by source offset puts flats that share a shape next to each other.
        for (int pass = 0; pass < flatCount - 1; pass++)
        {
            for (int j = 0; j < flatCount - 1 - pass; j++)
            {
                if (flatInfo[flatIds[j + 1] * 2] < flatInfo[flatIds[j] * 2])
                {
                    int tmp = flatIds[j];
                    flatIds[j] = flatIds[j + 1];
                    flatIds[j + 1] = tmp;
                }
            }
        }

        // Bytes 6-7 of each source shape give the number of shorts its converted form takes;
        // shared shapes are counted once, so columnData is sized to hold them all.
        int totalColumns = 0;
        int lastShape = -1;

        for (int f = 0; f < flatCount; f++)
        {
            int shapeOff = flatInfo[flatIds[f] * 2];
            int shapeCount = (shapeBytes[shapeOff + 6] & 0xff) | ((shapeBytes[shapeOff + 7] << 8) & 0xff00);

            if (shapeOff != lastShape)
            {
                totalColumns += shapeCount;
                lastShape = shapeOff;
            }
        }

        GameScreen.drawProgress();
        int progress = 0;
        columnData = new short[totalColumns];
        int colPos = 0, shapeBase = 0;
        int lastFlatShape = -1;

        for (int fi = 0; fi < flatCount; fi++)
        {
            int flatId = flatIds[fi];
            int shapeOff;

            // A flat sharing the previous shape just points at its converted copy.
            if ((shapeOff = flatInfo[flatId * 2]) == lastFlatShape)
            {
                flatInfo[flatId * 2] = shapeBase;
                continue;
            }

            if (++progress == 3)
            {
                GameScreen.drawProgress();
                progress = 0;
            }

            lastFlatShape = shapeOff;
            // Source layout: bytes 0-3 texel position, 6-7 converted size, 8-9 minX and maxX,
            // 10-11 minY and maxY, then one bitmask per column from byte 12. rowBytes is the
            // height rounded up to whole bytes, so a height of 20 needs 3.
            int colWidth = shapeBytes[shapeOff + 9] - shapeBytes[shapeOff + 8] + 1;
            int shapeHeight;
            int rowBytes = (shapeHeight = shapeBytes[shapeOff + 11] - shapeBytes[shapeOff + 10] + 1) % 8 != 0 ? shapeHeight / 8 + 1 : shapeHeight / 8;

            shapeBase = colPos;

            // Converted header: texel position as two shorts, low half first, then minX and maxX.
            columnData[colPos++] = (short)((shapeBytes[shapeOff] & 0xff) | ((shapeBytes[shapeOff + 1] << 8) & 0xff00));
            columnData[colPos++] = (short)((shapeBytes[shapeOff + 2] & 0xff) | ((shapeBytes[shapeOff + 3] << 8) & 0xff00));
            columnData[colPos++] = shapeBytes[shapeOff + 8];
            columnData[colPos++] = shapeBytes[shapeOff + 9];

            int runCount = 0;
            // Reserves the column offset table; runs start right after it.
            colPos += colWidth;

            for (int col = 0; col < colWidth; col++)
            {
                // Stored relative to shapeBase + 2, so readers add shapeOff + 2 to reach the
                // column's runs.
                columnData[shapeBase + col + 4] = (short)(colPos - shapeBase - 2);
                int rowBase = shapeOff + 12 + col * rowBytes;
                int bitIdx = 0;

                // Bit k of byte k / 8, least significant first, is row minY + k; a set bit is an
                // opaque texel.
                while (bitIdx < shapeHeight)
                {
                    for (; bitIdx < shapeHeight && (shapeBytes[rowBase + bitIdx / 8] & (1 << (bitIdx & 7))) == 0; bitIdx++)
                    {
                    }

                    if (bitIdx == shapeHeight) break;

                    int runStart = bitIdx;
                    // runIndex counts set texels before this run across the whole shape. That
                    // makes it the run's texel index, since texels are kept only for set bits,
                    // column by column.
                    int runIndex = runCount;

                    for (; bitIdx < shapeHeight && (shapeBytes[rowBase + bitIdx / 8] & (1 << (bitIdx & 7))) != 0; bitIdx++)
                    {
                        runCount++;
                    }

                    // Low byte is the absolute start row, high byte the length: rows 2 to 5 set
                    // with minY 10 give 0x040C.
                    columnData[colPos++] = (short)((runStart + shapeBytes[shapeOff + 10]) & 0xff | ((bitIdx - runStart) << 8));
                    columnData[colPos++] = (short)runIndex;
                }

                // 127 ends the column's runs.
                columnData[colPos++] = 127;
            }

            // flatInfo now holds the converted offset, used by getShapeHeader, loadTexels and the
            // drawers.
            flatInfo[flatId * 2] = shapeBase;
        }

        System.gc();
        bitShapeMemoryUsed -= DoomRPG.runtime.freeMemory();
    }

    /**
     * Loads texture and flat index mapping tables from the resource stream.
     */
    public static final void loadMappings() throws Exception
    {
        System.gc();
        mappingLoadMemoryUsed = DoomRPG.runtime.freeMemory();

        DataInputStream mappingStream = new DataInputStream(resourceClass.getResourceAsStream("/mappings.bin"));
        // The 16-byte header holds four counts: wall info entries, flat info entries, wall map
        // entries and flat map entries.
        mappingStream.readFully(readBuffer, 0, 16);
        int wallInfoCount = readInt(0);
        int flatInfoCount = readInt(4);
        int wallMapCount = readInt(8);
        int flatMapCount = readInt(12);
        // The first stream served only to size the arrays; a new stream reads the data.
        mappingStream.close();
        System.gc();

        wallTexInfo = new int[wallInfoCount * 2];
        flatInfo = new int[flatInfoCount * 2];
        wallTexMap = new short[wallMapCount];
        flatMap = new short[flatMapCount];

        DataInputStream mappingReader = new DataInputStream(resourceClass.getResourceAsStream("/mappings.bin"));
        mappingReader.readFully(readBuffer, 0, 16);

        // Sections follow in file order: wall info at 8 bytes each, flat info, then wall map and
        // flat map at 2 bytes each. 256 is a multiple of 4, so no value straddles a chunk.
        int wallInfoPos = 0, wallInfoBytes = wallInfoCount * 8;

        for (int chunk = 0; chunk < wallInfoBytes; chunk += 256)
        {
            int chunkLen = chunk + 256 > wallInfoBytes ? wallInfoBytes - chunk : 256;
            mappingReader.readFully(readBuffer, 0, chunkLen);

            for (int off = 0; off < chunkLen; off += 4)
            {
                wallTexInfo[wallInfoPos++] = readInt(off);
            }
        }

        int flatInfoPos = 0, flatInfoBytes = flatInfoCount * 8;

        for (int chunk = 0; chunk < flatInfoBytes; chunk += 256)
        {
            int chunkLen = chunk + 256 > flatInfoBytes ? flatInfoBytes - chunk : 256;
            mappingReader.readFully(readBuffer, 0, chunkLen);

            for (int off = 0; off < chunkLen; off += 4)
            {
                flatInfo[flatInfoPos++] = readInt(off);
            }
        }

        int wallMapPos = 0, wallMapBytes = wallMapCount * 2;

        for (int chunk = 0; chunk < wallMapBytes; chunk += 256)
        {
            int chunkLen = chunk + 256 > wallMapBytes ? wallMapBytes - chunk : 256;
            mappingReader.readFully(readBuffer, 0, chunkLen);

            for (int off = 0; off < chunkLen; off += 2)
            {
                wallTexMap[wallMapPos++] = readShort(off);
            }
        }

        int flatMapPos = 0, flatMapBytes = flatMapCount * 2;

        for (int chunk = 0; chunk < flatMapBytes; chunk += 256)
        {
            int chunkLen = chunk + 256 > flatMapBytes ? flatMapBytes - chunk : 256;
            mappingReader.readFully(readBuffer, 0, chunkLen);

            for (int off = 0; off < chunkLen; off += 2)
            {
                flatMap[flatMapPos++] = readShort(off);
            }
        }

        mappingReader.close();
        System.gc();
        mappingLoadMemoryUsed -= DoomRPG.runtime.freeMemory();
    }

    /**
     * Initializes the map renderer subsystem: loads the resource class, allocates buffers,
     * loads the sine table and palettes, and reads the bitmap shape data size.
     *
     * @throws Exception if resource loading fails
     */
    public static final void initialize() throws Exception
    {
        // Resolves this class by name to use its getResourceAsStream.
        resourceClass = Class.forName("MapRenderer");
        // One flag byte for each of the 32x32 cells.
        tileFlags = new byte[1024];
        animThings = new Node[8];
        enemyThings = new Node[8];
        readBuffer = new byte[256];
        mapName = new StringBuffer(16);

        // 256 ints read as four 256-byte blocks of 64 ints each; the file has no header.
        sinTable = new int[256];
        DataInputStream sinStream = new DataInputStream(resourceClass.getResourceAsStream("/sintable.bin"));

        int sinIndex = 0;

        for (int block = 0; block < 4; block++)
        {
            sinStream.readFully(readBuffer, 0, 256);

            for (int off = 0; off < 256; off += 4)
            {
                sinTable[sinIndex++] = readInt(off);
            }
        }

        sinStream.close();
        System.gc();

        // Only the size header is read now; loadBitShapes reads the body for each map.
        DataInputStream shapeHeaderStream = new DataInputStream(resourceClass.getResourceAsStream("/bitshapes.bin"));
        shapeHeaderStream.readFully(readBuffer, 0, 4);
        bitShapeSize = readInt(0);
        shapeHeaderStream.close();
        System.gc();

        // Per-column arrays, so screenWidth must already be set.
        ceilingColors = new int[screenWidth];
        floorColors = new int[screenWidth];
        zBuffer = new int[screenWidth];
        screenCenterX = (screenWidth / 2 << 16) - 32768;
        // The palette stays loaded across maps; releaseMapData leaves it alone.
        loadPalettes();
    }

    /**
     * Releases all loaded map data arrays and resets references to null.
     */
    public static final void releaseMapData()
    {
        // Only per-map data is dropped; palette, sinTable and the fixed buffers remain.
        texels = null;
        columnData = null;

        // The pools keep their arrays; only their nodes are dropped.
        if (animThings != null)
        {
            for (int idx = 0; idx < 8; idx++)
            {
                animThings[idx] = null;
            }
        }

        if (enemyThings != null)
        {
            for (int idx = 0; idx < 8; idx++)
            {
                enemyThings[idx] = null;
            }
        }

        // Breaks the links between things and to their leaves before dropping the array.
        if (things != null)
        {
            for (int idx = 0; idx < things.length; idx++)
            {
                Node node;
                if ((node = things[idx]) != null)
                {
                    node.next = null;
                    node.nextInLeaf = null;
                    node.leaf = null;
                }
            }
            things = null;
        }

        bspNodes = null;
        wallSegs = null;
        cellTriggers = null;
        triggers = null;
        messages = null;
        wallTexInfo = null;
        flatInfo = null;
        wallTexMap = null;
        flatMap = null;
        firstSortedThing = null;
    }

    /**
     * Opens the specified map resource file and loads its header (name, colors, map number, start).
     *
     * @param mapFileName the resource path of the map file to load
     * @throws Exception if the resource cannot be opened
     */
    public static final void loadMap(String mapFileName) throws Exception
    {
        System.gc();
        mapLoadMemoryUsed = DoomRPG.runtime.freeMemory();
        // Mapping tables are reloaded for every map; loadMapData reads wallTexMap and flatMap
        // while registering textures.
        loadMappings();
        InputStream mapResource = resourceClass.getResourceAsStream(mapFileName);

        if (mapResource == null)
        {
            throw new Exception("beginLoadMap: NULL InputStream");
        }

        // A read may return fewer bytes than asked, so every read of the map is a readFully.
        mapStream = new DataInputStream(mapResource);

        // The 29-byte header holds a 16-byte NUL-terminated name, then floor, ceiling and sky
        // colours as RGB byte triples. After those come the map number byte, a 16-bit start cell
        // and a start heading byte.
        mapStream.readFully(readBuffer, 0, 29);
        mapName.setLength(0);

        // Copies at most 16 bytes, stopping at the first zero byte.
        for (int ch = 0; ch < 16 && readBuffer[ch] != 0; ch++)
        {
            mapName.append((char)readBuffer[ch]);
        }

        // Each colour is stored red, green, blue and packed as opaque ARGB. Only column 0 is set
        // here; loadMapData fills the rest.
        floorColors[0] = (readBuffer[18] & 0xff) | ((readBuffer[17] & 0xff) << 8) | ((readBuffer[16] & 0xff) << 16) | 0xff000000;
        ceilingColors[0] = (readBuffer[21] & 0xff) | ((readBuffer[20] & 0xff) << 8) | ((readBuffer[19] & 0xff) << 16) | 0xff000000;
        skyColor = (readBuffer[24] & 0xff) | ((readBuffer[23] & 0xff) << 8) | ((readBuffer[22] & 0xff) << 16) | 0xff000000;
        // Signed bytes; startCell is a little-endian 16-bit value.
        mapNumber = readBuffer[25];
        startCell = readShort(26);
        startHeading = readBuffer[28];

        // Cleared because loadMapData only ORs bits into tileFlags.
        for (int idx = 0; idx < tileFlags.length; idx++)
        {
            tileFlags[idx] = 0;
        }
    }

    /**
     * Registers a wall texture index into the wall texture list, skipping duplicates.
     */
    public static final void addWallTexture(int index)
    {
        // Compares mapped ids, so two indices that map to the same texture register it once; the
        // list holds 64 ids.
        for (int k = 0; k < wallTextureCount; k++)
        {
            if (wallTextureIds[k] == wallTexMap[index]) return;
        }

        wallTextureIds[wallTextureCount++] = wallTexMap[index];
    }

    /**
     * Registers a flat index and its animation frames into the flat list.
     */
    public static final void addFlat(int index)
    {
        // Same duplicate check on the mapped id; only the base id is checked against the list.
        for (int k = 0; k < flatCount; k++)
        {
            if (flatIds[k] == flatMap[index]) return;
        }

        flatIds[flatCount++] = flatMap[index];

        // Indices 17-54 and 193, 194, 197, 198 also add id + 1 and id + 2, except 41-43, 53 and
        // 54, which add only id + 1. Indices 240-251 add id + 1. Example: index 20 with
        // flatMap[20] = 100 adds 100, 101 and 102.
        if ((index >= 17 && index <= 54) || index == 193 || index == 194 || index == 197 || index == 198)
        {
            flatIds[flatCount++] = flatMap[index] + 1;

            if (index != 41 && index != 42 && index != 43 && index != 53 && index != 54)
            {
                flatIds[flatCount++] = flatMap[index] + 2;
            }
        }
        else if (index >= 240 && index <= 251)
        {
            flatIds[flatCount++] = flatMap[index] + 1;
        }
    }

    /**
     * Loads the BSP tree, wall segments, things, triggers, messages, and tile flags
     * from the map stream, then loads bitmap shapes and texel data.
     *
     * @throws Exception if reading the map or its resources fails
     */
    public static final void loadMapData() throws Exception
    {
        System.gc();
        // Collection lists for addWallTexture and addFlat; loadTexels consumes and drops them.
        wallTextureIds = new int[64];
        flatIds = new int[256];
        bspLoadMemoryUsed = DoomRPG.runtime.freeMemory();
        GameScreen.drawProgress();
        mapStream.readFully(readBuffer, 0, 2);
        short bspCount;
        // Each BSP record is 10 bytes.
        bspNodes = new BspNode[bspCount = readShort(0)];

        for (int idx = 0; idx < bspCount; idx++)
        {
            mapStream.readFully(readBuffer, 0, 10);
            BspNode[] nodeArray = bspNodes;
            BspNode node = new BspNode();
            nodeArray[idx] = node;
            BspNode alias = node;
            alias.minX = readByteX8(0);
            alias.minY = readByteX8(1);
            alias.maxX = readByteX8(2);
            alias.maxY = readByteX8(3);
            int highBits = readBuffer[4] & 0xff;
            // The low 16 bits are the split coordinate (byte 5 times 8), and byte 4 fills bits
            // 16-23. 0x10000 means split on x, 0x20000 split on y, and neither marks a leaf.
            alias.splitInfo = (readByteX8(5)) | (highBits << 16);
            // For an inner node, the low 16 bits are the child for coordinates above the split and
            // the high 16 bits the other child. For a leaf, they are the first wallSegs index and
            // the segment count.
            alias.children = readShort(6) | (readShort(8) << 16);
            // Things are attached to leaves later by linkThing.
            alias.nodeList = null;
        }

        bspLoadMemoryUsed -= DoomRPG.runtime.freeMemory();
        segmentLoadMemoryUsed = DoomRPG.runtime.freeMemory();
        GameScreen.drawProgress();
        mapStream.readFully(readBuffer, 0, 2);
        short lineCount = readShort(0);
        wallTextureCount = 0;
        // Each segment record is 8 bytes.
        wallSegs = new Line[lineCount];

        for (int idx = 0; idx < lineCount; idx++)
        {
            mapStream.readFully(readBuffer, 0, 8);
            Line[] segArray = wallSegs;
            Line seg = new Line();
            segArray[idx] = seg;
            Line segAlias = seg;
            segAlias.start.x = readByteX8(0);
            segAlias.start.y = readByteX8(1);
            segAlias.end.x = readByteX8(2);
            segAlias.end.y = readByteX8(3);
            segAlias.texId = readShort(4);
            segAlias.lineFlags = readShort(6) & 0xffff;

            // z runs along the wall as the texture coordinate: 0 at one end and the larger axis
            // extent at the other, with flag 0x8000 reversing it. Example: (0,0) to (64,0) gets 0
            // and 64, or 64 and 0 with the flag.
            if ((segAlias.lineFlags & 0x8000) == 0)
            {
                segAlias.start.z = 0;
                segAlias.end.z = Math.max(Math.abs(segAlias.end.x - segAlias.start.x), Math.abs(segAlias.end.y - segAlias.start.y));
            }
            else
            {
                segAlias.start.z = Math.max(Math.abs(segAlias.end.x - segAlias.start.x), Math.abs(segAlias.end.y - segAlias.start.y));
                segAlias.end.z = 0;
            }

            // With flag 0x200 the segment moves 3 units on x, with 0x100 on y; flag 8 moves it up
            // the axis and 0x10 down.
            if ((segAlias.lineFlags & 0x200) != 0)
            {
                if ((segAlias.lineFlags & 8) != 0)
                {
                    segAlias.start.x += 3;
                    segAlias.end.x += 3;
                }
                else if ((segAlias.lineFlags & 0x10) != 0)
                {
                    segAlias.start.x -= 3;
                    segAlias.end.x -= 3;
                }
            }
            else if ((segAlias.lineFlags & 0x100) != 0)
            {
                if ((segAlias.lineFlags & 8) != 0)
                {
                    segAlias.start.y += 3;
                    segAlias.end.y += 3;
                }
                else if ((segAlias.lineFlags & 0x10) != 0)
                {
                    segAlias.start.y -= 3;
                    segAlias.end.y -= 3;
                }
            }

            if (segAlias.texId == 7)
            {
                // Midpoint in cells: world units >> 6, since cells are 64 units wide and 32 per
                // row. Example: (128,64)-(192,64) has midpoint (160,64), cell (2,1), index 34.
                int midX = segAlias.start.x + (segAlias.end.x - segAlias.start.x) / 2 >> 6;
                int midY = segAlias.start.y + (segAlias.end.y - segAlias.start.y) / 2 >> 6;
                tileFlags[midY * 32 + midX] |= 4;
            }

            addWallTexture(segAlias.texId);

            // Some textures bring a companion: 34 adds 92, 33 adds 91, and 9 and 10 add each
            // other.
            if (segAlias.texId == 34)
                addWallTexture(92);
            else if (segAlias.texId == 33)
                addWallTexture(91);
            else if (segAlias.texId == 9)
                addWallTexture(10);
            else if (segAlias.texId == 10)
                addWallTexture(9);
        }

        segmentLoadMemoryUsed -= DoomRPG.runtime.freeMemory();
        GameScreen.drawProgress();
        mapStream.readFully(readBuffer, 0, 2);
        short thingCountRaw;
        // Sixteen extra slots for the anim and enemy pools, appended after the map's things.
        int thingSlots = (thingCountRaw = readShort(0)) + 8 + 8;
        flatCount = 0;
        thingLoadMemoryUsed = DoomRPG.runtime.freeMemory();
        things = new Node[thingSlots];
        int thingIdx;

        for (thingIdx = 0; thingIdx < thingCountRaw; thingIdx++)
        {
            // 5-byte thing records: x and y bytes, the type flags' low byte, and a 16-bit value
            // placed in bits 16-31.
            mapStream.readFully(readBuffer, 0, 5);
            Node[] thingArr = things;
            Node thing = new Node();
            thingArr[thingIdx] = thing;
            Node thingRef = thing;
            thingRef.x = readByteX8(0);
            thingRef.y = readByteX8(1);
            thingRef.typeFlags = readBuffer[2] & 0xff;
            thingRef.typeFlags |= readShort(3) << 16;
            thingRef.leaf = null;
            thingRef.owner = null;
            thingRef.next = null;
            thingRef.nextInLeaf = null;

            // With flag 0x800000, one of the bits 0x80000 to 0x400000 nudges the thing one unit
            // along y or x.
            if ((thingRef.typeFlags & 0x800000) != 0)
            {
                if ((thingRef.typeFlags & 0x100000) != 0)
                    thingRef.y++;
                else if ((thingRef.typeFlags & 0x80000) != 0)
                    thingRef.y--;
                else if ((thingRef.typeFlags & 0x200000) != 0)
                    thingRef.x++;
                else if ((thingRef.typeFlags & 0x400000) != 0)
                    thingRef.x--;
            }

            // bspNodes is already loaded, so the thing can be placed in its leaf.
            linkThing(thingRef);
            int typeIdx;

            // Even types 82 to 90 get flag 0x4000000 and register flat type - 1, which drawThing
            // later uses via flatMap[type - 1]. Flag 0x40000 marks a thing drawn from a wall
            // texture.
            if ((typeIdx = thingRef.typeFlags & 0x1ff) >= 82 && typeIdx <= 90 && (typeIdx & 1) == 0)
            {
                thingRef.typeFlags |= 0x4000000;
                addFlat(typeIdx - 1);
            }
            else if ((thingRef.typeFlags & 0x40000) != 0)
                addWallTexture(typeIdx);
            else
                addFlat(typeIdx);
        }

        // Pool nodes are appended after the map things without being linked into any leaf here.
        for (int slot = 0; slot < 8; slot++)
        {
            things[thingIdx++] = animThings[slot] = new Node();
        }

        enemyThingStart = thingIdx;

        for (int slot = 0; slot < 8; slot++)
        {
            things[thingIdx++] = enemyThings[slot] = new Node();
        }

        thingLoadMemoryUsed -= DoomRPG.runtime.freeMemory();
        // These flats are registered for every map, whatever it contains.
        addFlat(193);
        addFlat(194);
        addFlat(197);
        addFlat(198);

        for (int flatType = 81; flatType <= 92; flatType++)
        {
            addFlat(flatType);
        }

        addFlat(95);
        addFlat(96);
        addFlat(99);
        addFlat(100);
        addFlat(20);
        addFlat(21);
        addFlat(22);
        addFlat(101);
        addFlat(102);
        addFlat(110);

        for (int k = 0; k <= 11; k++)
        {
            addFlat(240 + k);
        }

        GameScreen.drawProgress();
        triggerLoadMemoryUsed = DoomRPG.runtime.freeMemory();
        mapStream.readFully(readBuffer, 0, 2);
        short triggerCount;
        // 4-byte entries kept in file order; findIndexByKey depends on that order.
        cellTriggers = new int[triggerCount = readShort(0)];
        int lookupIdx = 0;

        for (int entry = 0; entry < triggerCount; entry++)
        {
            mapStream.readFully(readBuffer, 0, 4);
            int lookupVal;

            // Any bit of 0x1f80000 marks the entry's cell (low 10 bits) with value 8.
            if (((lookupVal = readInt(0)) & 0x1f80000) != 0)
                tileFlags[lookupVal & 1023] |= 8;

            cellTriggers[lookupIdx++] = lookupVal;
        }

        mapStream.readFully(readBuffer, 0, 2);
        short trigRecCount;
        // 9-byte records: a signed type byte, then two little-endian ints.
        triggers = new int[(trigRecCount = readShort(0)) * 3];

        for (int trig = 0; trig < trigRecCount; trig++)
        {
            mapStream.readFully(readBuffer, 0, 9);
            triggers[trig * 3 + 0] = readBuffer[0];
            triggers[trig * 3 + 1] = readInt(1);
            triggers[trig * 3 + 2] = readInt(5);

            // Type 34 registers the flat whose index is the first value >> 13.
            if (triggers[trig * 3 + 0] == 34)
            {
                addFlat(triggers[trig * 3 + 1] >> 13);
            }
        }

        triggerLoadMemoryUsed -= DoomRPG.runtime.freeMemory();
        GameScreen.drawProgress();
        mapStream.readFully(readBuffer, 0, 2);
        short messageCount = readShort(0);
        stringLoadMemoryUsed = DoomRPG.runtime.freeMemory();
        // Each message is a 16-bit length followed by that many bytes, one char per byte.
        messages = new StringBuffer[messageCount];

        for (int msgIdx = 0; msgIdx < messageCount; msgIdx++)
        {
            mapStream.readFully(readBuffer, 0, 2);
            short msgLen = readShort(0);
            StringBuffer buffer = messages[msgIdx] = new StringBuffer(msgLen);

            for (int chunkOff = 0; chunkOff < msgLen; chunkOff += 256)
            {
                int chunkLen = chunkOff + 256 > msgLen ? msgLen - chunkOff : 256;
                mapStream.readFully(readBuffer, 0, chunkLen);

                for (int charIdx = 0; charIdx < chunkLen; charIdx++)
                {
                    buffer.append((char)readBuffer[charIdx]);
                }
            }
        }

        stringLoadMemoryUsed -= DoomRPG.runtime.freeMemory();
        GameScreen.drawProgress();
        int tileIdx = 0;

        // The loop runs once: 256 bytes give 1024 cells at four 2-bit values per byte, low bits
        // first. Example: byte 0xE4 gives values 0, 1, 2, 3 to four successive cells.
        for (int chunk = 0; chunk < 256; chunk += 256)
        {
            int chunkLen = chunk + 256 > 256 ? 256 - chunk : 256;
            mapStream.readFully(readBuffer, 0, chunkLen);

            for (int idx = 0; idx < chunkLen; idx++)
            {
                int packed = readBuffer[idx] & 0xff;
                byte[] flags0 = tileFlags;
                int slot0 = tileIdx;
                tileIdx++;
                // ORed, so the values 4 and 8 set earlier survive.
                flags0[slot0] |= (byte)(packed & 3);
                byte[] flags1 = tileFlags;
                int slot1 = tileIdx;
                tileIdx++;
                flags1[slot1] |= (byte)((packed >> 2) & 3);
                byte[] flags2 = tileFlags;
                int slot2 = tileIdx;
                tileIdx++;
                flags2[slot2] |= (byte)((packed >> 4) & 3);
                byte[] flags3 = tileFlags;
                int slot3 = tileIdx;
                tileIdx++;
                flags3[slot3] |= (byte)((packed >> 6) & 3);
            }
        }

        mapStream.close();
        mapStream = null;
        System.gc();
        GameScreen.drawProgress();
        // loadBitShapes must come before loadTexels, which reads the converted shape headers and
        // run lengths.
        loadBitShapes();
        GameScreen.drawProgress();
        loadTexels();

        // Spreads the colours loadMap put in column 0 across every column.
        for (int row = 1; row < screenWidth; row++)
        {
            floorColors[row] = floorColors[0];
            ceilingColors[row] = ceilingColors[0];
        }

        mapLoadMemoryUsed -= DoomRPG.runtime.freeMemory();
    }

    /**
     * Draws a vertical column of pixels from the texel buffer to the framebuffer, unrolled 8x.
     */
    public static final void drawColumn(int destIdx, int texPos, int texStep, int count)
    {
        // texPos indexes texels with 12 fractional bits and advances by texStep per row, while
        // destIdx moves down one row per pixel. A count of zero or less draws nothing.
        if (skipColumnDraw) return;

        int[] dest = frameBuffer;
        byte[] src = texels;
        int[] pal = columnPalette;
        int stride = screenWidth;

        // Eight rows per pass, then the remainder one at a time: a count of 11 runs one pass and
        // three single rows.
        for (; count >= 8; count -= 8)
        {
            dest[destIdx] = pal[src[texPos >> 12]];
            int texPos1 = texPos + texStep;
            int destPos1 = destIdx + stride;
            dest[destPos1] = pal[src[texPos1 >> 12]];
            int texPos2 = texPos1 + texStep;
            int destPos2 = destPos1 + stride;
            dest[destPos2] = pal[src[texPos2 >> 12]];
            int texPos3 = texPos2 + texStep;
            int destPos3 = destPos2 + stride;
            dest[destPos3] = pal[src[texPos3 >> 12]];
            int texPos4 = texPos3 + texStep;
            int destPos4 = destPos3 + stride;
            dest[destPos4] = pal[src[texPos4 >> 12]];
            int texPos5 = texPos4 + texStep;
            int destPos5 = destPos4 + stride;
            dest[destPos5] = pal[src[texPos5 >> 12]];
            int texPos6 = texPos5 + texStep;
            int destPos6 = destPos5 + stride;
            dest[destPos6] = pal[src[texPos6 >> 12]];
            int texPos7 = texPos6 + texStep;
            int destPos7 = destPos6 + stride;
            dest[destPos7] = pal[src[texPos7 >> 12]];
            texPos = texPos7 + texStep;
            destIdx = destPos7 + stride;
        }

        while (--count >= 0)
        {
            dest[destIdx] = pal[src[texPos >> 12]];
            texPos += texStep;
            destIdx += stride;
        }
    }

    /**
     * Fills the floor and ceiling halves of the screen with their respective color arrays.
     */
    public static final void fillFloorCeiling()
    {
        // The top half gets ceiling and the bottom half floor; with an odd height the last row is
        // not written here, so height 145 fills rows 0-71 and 72-143.
        int half = screenHeight >> 1;
        int row;

        for (row = 0; row < half; row++)
        {
            System.arraycopy(ceilingColors, 0, frameBuffer, row * screenWidth, screenWidth);
        }

        int end = half << 1;

        for (; row < end; row++)
        {
            System.arraycopy(floorColors, 0, frameBuffer, row * screenWidth, screenWidth);
        }
    }

    /**
     * Sets the camera position and angle, clears the z-buffer, fills floor/ceiling, and triggers
     * the BSP traversal or full wall render depending on useListRender.
     */
    public static final void setView(int px, int py, int angle)
    {
        // 256 angle steps per turn; the cosine sits a quarter turn (64) ahead.
        int sinA = sinTable[angle & 255];
        int cosA = sinTable[(angle + 64) & 255];
        // The camera sits 16 units back from (px, py), against the view direction (cos, -sin).
        int vx, vy = py + ((16 * sinA) >> 16);
        vx = px - ((16 * cosA) >> 16);
        viewX = vx;
        viewY = vy;
        camCosX = cosA;
        camSinY = -sinA;
        // The offsets map the camera to the origin: depth = (x - vx)cos - (y - vy)sin.
        camOffsetX = -(vx * camCosX + vy * camSinY);
        camSinX = sinA;
        camCosY = cosA;
        camOffsetY = -(vx * camSinX + vy * camCosY);
        // The z-buffer must be cleared and the background filled before any wall is drawn over
        // them.
        clearZBuffer();
        renderStartMillis = System.currentTimeMillis();
        fillFloorCeiling();
        System.currentTimeMillis();

        if (!useListRender)
            renderBspView();
        else
            renderAllWalls();

        renderEndMillis = System.currentTimeMillis();
    }

    /**
     * Transforms a world-space point into camera-relative view space using the view matrix.
     */
    public static final void toViewSpace(Point3 pt)
    {
        // Works in place on world coordinates; the output x is depth and y is lateral offset, both
        // carrying the 16 fractional bits of the sine values.
        int nx = pt.x * camCosX + pt.y * camSinY + camOffsetX;
        int ny = pt.x * camSinX + pt.y * camCosY + camOffsetY;
        pt.x = nx;
        pt.y = ny;
    }

    /**
     * Projects a view-space point onto the screen using perspective division, then scales Z by 1/depth.
     */
    public static final void projectPoint(Point3 pt)
    {
        // Needs x well above zero, which clipWallToView guarantees first. y becomes the scale
        // screenWidth * 2^32 / depth, also the drawers' height factor. Example: width 176 at depth
        // 64 units (2^22) gives scale 180224, and lateral 32 units lands (2^21 * 180224) >> 17 =
        // 44 pixels right of centre, so the view spans 90 degrees.
        long oldY = pt.y;
        pt.y = (int)((screenWidth * 4294967296L) / pt.x);
        pt.x = (int)((oldY * pt.y) >> 17);
        pt.x = screenCenterX + pt.x;
        // z times the scale interpolates linearly across the screen; dividing by the scale again
        // recovers the texture coordinate.
        pt.z *= pt.y;
    }

    /**
     * Linearly interpolates between the two endpoints of a wall segment to find the intersection
     * point at the view frustum boundary.
     */
    public static final void clipPoint(Point3 pt, Line seg, int startVal, int endVal)
    {
        // weight is the 16.16 fraction from start to where the value crosses zero: startVal -10
        // and endVal 30 give 0.25, or 16384. Half is added before each shift to round.
        long weight = ((long)-startVal << 16) / (endVal - startVal);
        long inverse = 65536L - weight;
        pt.x = (int)(((seg.start.x * inverse) + (seg.end.x * weight) + 32768L) >> 16);
        pt.y = (int)(((seg.start.y * inverse) + (seg.end.y * weight) + 32768L) >> 16);
        pt.z = (int)(((seg.start.z * inverse) + (seg.end.z * weight) + 32768L) >> 16);
    }

    /**
     * Clips both endpoints of a wall segment against the left, right and near planes
     * of the view frustum. Returns false if the entire segment is outside the view.
     *
     * @return true if any part of the segment is visible; false if entirely clipped away
     */
    public static final boolean clipWallToView(Line seg)
    {
        // Three planes: x + y >= 0 and x - y >= 0 bound a 90-degree wedge, and x >= 262144 keeps
        // points at least 4 units in front. Each clip moves an endpoint in place, so later tests
        // see the clipped segment.
        int sumA = seg.start.x + seg.start.y;
        int sumB = seg.end.x + seg.end.y;

        if (sumA < 0)
        {
            if (sumB < 0)
            {
                return false;
            }
            clipPoint(seg.start, seg, sumA, sumB);
        }
        else if (sumB < 0)
        {
            // The values are negated so clipPoint still measures its fraction from seg.start.
            clipPoint(seg.end, seg, -sumA, -sumB);
        }

        int diffA = seg.start.x - seg.start.y;
        int diffB;

        if ((diffB = seg.end.x - seg.end.y) < 0)
        {
            if (diffA < 0)
            {
                return false;
            }
            clipPoint(seg.end, seg, diffA, diffB);
        }
        else if (diffA < 0)
        {
            clipPoint(seg.start, seg, -diffA, -diffB);
        }

        // 262144 is 4 world units; this also keeps projectPoint's divisor at least that large.
        int nearA = seg.start.x - 262144;
        int nearB;

        if ((nearB = seg.end.x - 262144) < 0)
        {
            if (nearA < 0)
            {
                return false;
            }
            clipPoint(seg.end, seg, nearA, nearB);
        }
        else if (nearA < 0)
        {
            clipPoint(seg.start, seg, -nearA, -nearB);
        }

        return true;
    }

    /**
     * Projects a clipped wall segment to screen space, then draws it from bit-shape data
     * (if line flag 2 is set) or as a wall texture, marking the current wall as seen.
     */
    public static final void addWallSegment(Line seg)
    {
        if (!clipWallToView(seg))
            return;

        projectPoint(seg.start);
        projectPoint(seg.end);

        // Flag 2 marks a shape-based segment, as drawSprite builds for shapes; it is drawn without
        // writing the z-buffer.
        if ((seg.lineFlags & 2) != 0)
        {
            drawTexturedWall(seg);
            return;
        }

        // Marks the original map segment with 0x80 unless 0x20 or 0x80 is already set.
        if ((wallSegs[currentWallIndex].lineFlags & 0xA0) == 0)
            wallSegs[currentWallIndex].lineFlags |= 0x80;

        drawSolidWall(seg);
    }

    /**
     * Performs backface culling on a wall segment, swapping endpoints for two-sided walls
     * (line flag 1), transforms it to view space, and draws it.
     */
    public static final void addVisibleWall(Line seg)
    {
        // The sign of the cross product of (start - view) and the segment direction tells which
        // side the camera is on. Example: view (0,0), start (10,-10), end (10,10) gives 10 * 20 =
        // 200, so the segment faces the camera.
        int dx = seg.start.x - viewX;
        int dy = seg.start.y - viewY;
        int ex = seg.end.x - seg.start.x;

        if (dx * (seg.end.y - seg.start.y) + dy * -ex <= 0)
        {
            // One-sided back faces are dropped; two-sided ones (flag 1) swap endpoints so they
            // still run left to right on screen.
            if ((seg.lineFlags & 1) == 0) return;

            Point3 swap = seg.start;
            seg.start = seg.end;
            seg.end = swap;
        }

        toViewSpace(seg.start);
        toViewSpace(seg.end);
        addWallSegment(seg);
    }

    /**
     * Constructs a wall segment representing a billboard sprite and draws it.
     */
    public static final void drawSprite(int sx, int sy, int texIndex, int spriteFlags)
    {
        // 7864320 is 0x780000, the four facing bits 0x80000, 0x100000, 0x200000 and 0x400000; with
        // none set the sprite faces the camera.
        Point3 a = scratchWall.start;

        if ((spriteFlags & 7864320) == 0)
        {
            a.x = sx;
            a.y = sy;
            toViewSpace(a);

            // 1048576 is 16 units: the billboard is pulled toward the camera and dropped if it is
            // then closer than 4 units.
            if ((spriteFlags & 7864320) == 0)
                a.x -= 1048576;

            if (a.x < 262144)
                return;
        }

        Point3 b = scratchWall.end;
        a.z = 0;

        int startOfs, endOfs;

        // Flag 0x40000 uses a full 64-unit wall texture drawn by drawSolidWall. Otherwise the
        // shape's minX..maxX width is centred on 32 and drawn by drawTexturedWall, with z counting
        // shape columns: minX 20 and maxX 43 give offsets -12 and 11 and z 23.
        if ((spriteFlags & 262144) != 0)
        {
            startOfs = -32;
            endOfs = 32;
            scratchWall.lineFlags = 0;
            b.z = 64;
        }
        else
        {
            int infoOff = flatInfo[texIndex * 2];
            startOfs = columnData[infoOff + 2] - 32;
            endOfs = columnData[infoOff + 3] - 32;
            scratchWall.lineFlags = 2;
            b.z = endOfs - startOfs;
        }

        scratchWall.texId = (short)texIndex;

        // 0x8000000 makes the sprite two-sided, so addVisibleWall keeps it when seen from behind.
        if ((spriteFlags & 134217728) != 0)
            scratchWall.lineFlags |= 1;

        // A billboard is built directly in view space across the view direction and skips backface
        // culling.
        if ((spriteFlags & 7864320) == 0)
        {
            b.x = a.x;
            b.y = a.y + (endOfs << 16);
            a.y += startOfs << 16;
            addWallSegment(scratchWall);
            return;
        }

        // Facing sprites are built in world space along one axis through (sx, sy); 0x2000000
        // mirrors the direction, and addVisibleWall drops the back side.
        if ((spriteFlags & 524288) != 0)
        {
            if ((spriteFlags & 33554432) != 0)
            {
                a.x = sx - startOfs;
                b.x = sx - endOfs;
            }
            else
            {
                a.x = sx + startOfs;
                b.x = sx + endOfs;
            }

            a.y = sy;
            b.y = sy;
        }
        else if ((spriteFlags & 1048576) != 0)
        {
            if ((spriteFlags & 33554432) != 0)
            {
                a.x = sx + startOfs;
                b.x = sx + endOfs;
            }
            else
            {
                a.x = sx - startOfs;
                b.x = sx - endOfs;
            }

            a.y = sy;
            b.y = sy;
        }
        else if ((spriteFlags & 4194304) != 0)
        {
            if ((spriteFlags & 33554432) != 0)
            {
                a.y = sy - startOfs;
                b.y = sy - endOfs;
            }
            else
            {
                a.y = sy + startOfs;
                b.y = sy + endOfs;
            }

            a.x = sx;
            b.x = sx;
        }
        else if ((spriteFlags & 2097152) != 0)
        {
            if ((spriteFlags & 33554432) != 0)
            {
                a.y = sy + startOfs;
                b.y = sy + endOfs;
            }
            else
            {
                a.y = sy - startOfs;
                b.y = sy - endOfs;
            }

            a.x = sx;
            b.x = sx;
        }

        addVisibleWall(scratchWall);
    }

    /**
     * Tests whether a BSP node's bounding box is entirely occluded by previously drawn walls.
     * Uses the z-buffer to check column visibility.
     *
     * @return true if the box is fully hidden and should be skipped
     */
    public static final boolean clipBoxToView(BspNode node)
    {
        if (skipCull)
            return false;

        // A camera inside the box, or within 5 units of it, never culls it.
        if (viewX >= node.minX - 5 && viewX <= node.maxX + 5 && viewY >= node.minY - 5 && viewY <= node.maxY + 5)
            return false;

        Line box = scratchWall;

        // Picks the box's outline as seen from the camera's region (a face when level with the
        // box, a diagonal from a corner region), ordered so it runs left to right on screen.
        if (viewX < node.minX)
        {
            if (viewY < node.minY)
            {
                box.start.x = node.maxX;
                box.start.y = node.minY;
                box.end.x = node.minX;
                box.end.y = node.maxY;
            }
            else if (viewY < node.maxY)
            {
                box.start.x = node.minX;
                box.start.y = node.minY;
                box.end.x = node.minX;
                box.end.y = node.maxY;
            }
            else
            {
                box.start.x = node.minX;
                box.start.y = node.minY;
                box.end.x = node.maxX;
                box.end.y = node.maxY;
            }
        }
        else if (viewX < node.maxX)
        {
            if (viewY < node.minY)
            {
                box.start.x = node.maxX;
                box.start.y = node.minY;
                box.end.x = node.minX;
                box.end.y = node.minY;
            }
            else if (viewY >= node.maxY)
            {
                box.start.x = node.minX;
                box.start.y = node.maxY;
                box.end.x = node.maxX;
                box.end.y = node.maxY;
            }
            else
            {
                return false;
            }
        }
        else
        {
            if (viewY < node.minY)
            {
                box.start.x = node.maxX;
                box.start.y = node.maxY;
                box.end.x = node.minX;
                box.end.y = node.minY;
            }
            else if (viewY < node.maxY)
            {
                box.start.x = node.maxX;
                box.start.y = node.maxY;
                box.end.x = node.maxX;
                box.end.y = node.minY;
            }
            else
            {
                box.start.x = node.minX;
                box.start.y = node.maxY;
                box.end.x = node.maxX;
                box.end.y = node.minY;
            }
        }

        toViewSpace(box.start);
        toViewSpace(box.end);

        // A box wholly outside the view is culled.
        if (!clipWallToView(box))
            return true;

        projectPoint(box.start);
        projectPoint(box.end);

        // Columns are rounded up exactly as in the wall drawers, so the same columns are tested.
        int startCol = (box.start.x + 65535) >> 16;
        int endCol = (box.end.x + 65535) >> 16;

        for (; startCol < endCol; startCol++)
        {
            // Walls are drawn front to back, so a column already holding a solid wall counts as
            // hiding the box; a single empty column keeps it.
            if (zBuffer[startCol] == Integer.MAX_VALUE)
                return false;
        }

        return true;
    }

    /**
     * Recursively traverses the BSP tree front-to-back, rendering visible wall segments
     * and collecting visible things for depth-sorted rendering.
     */
    public static final void traverseBsp(int index)
    {
        BspNode node;

        if (clipBoxToView(node = bspNodes[index]))
            return;

        nodesVisited++;

        // In a leaf, the low 16 bits of children give the first segment and the high 16 bits the
        // count.
        if ((node.splitInfo & 196608) == 0)
        {
            int count = ((node.children >> 16) & 0xffff);
            linesVisited += count;

            if (!skipSegments)
            {
                for (int i = 0; i < count; i++)
                {
                    currentWallIndex = (node.children & 0xffff) + i;
                    // Copied into scratchWall because clipping, projection and the backface swap
                    // change points in place; texId is mapped to a wallTexInfo index.
                    Line seg = wallSegs[currentWallIndex];
                    scratchWall.start.x = seg.start.x;
                    scratchWall.start.y = seg.start.y;
                    scratchWall.start.z = seg.start.z;
                    scratchWall.end.x = seg.end.x;
                    scratchWall.end.y = seg.end.y;
                    scratchWall.end.z = seg.end.z;
                    scratchWall.texId = wallTexMap[seg.texId];
                    scratchWall.lineFlags = seg.lineFlags;
                    addVisibleWall(scratchWall);
                }
            }

            if (!skipThings)
            {
                // Leaf things are chained through nextInLeaf. Each is inserted into the
                // firstSortedThing list by descending view depth, so drawing goes from far to
                // near. A new thing goes ahead of any existing thing with an equal key.
                for (Node sorted = node.nodeList; sorted != null; sorted = sorted.nextInLeaf)
                {
                    int sortKey;

                    // Flag 0x800000 sorts first, so it is drawn behind everything. Otherwise the
                    // key is view depth with a small bias so things at one spot draw in a fixed
                    // order: 0x1000000 goes earlier, an owner of category 1 and types 193-198
                    // later.
                    if ((sorted.typeFlags & 8388608) != 0)
                    {
                        sortKey = Integer.MAX_VALUE;
                    }
                    else
                    {
                        sortKey = sorted.x * camCosX + sorted.y * camSinY + camOffsetX;

                        if ((sorted.typeFlags & 16777216) != 0)
                            sortKey++;
                        else if (sorted.owner != null && sorted.owner.info.category == 1)
                            sortKey--;
                        else if ((sorted.typeFlags & 0x1ff) >= 193 && (sorted.typeFlags & 0x1ff) <= 198)
                            sortKey -= 2;
                    }

                    // sortKey is overwritten every frame.
                    sorted.sortKey = sortKey;

                    // 0x10000000 records that a traversal reached the thing; nothing here clears
                    // it.
                    if ((sorted.typeFlags & 268435456) == 0)
                        sorted.typeFlags |= 268435456;

                    if (firstSortedThing == null)
                    {
                        sorted.next = null;
                        firstSortedThing = sorted;
                    }
                    else if (sortKey >= firstSortedThing.sortKey)
                    {
                        sorted.next = firstSortedThing;
                        firstSortedThing = sorted;
                    }
                    else
                    {
                        Node prev;
                        for (prev = firstSortedThing; prev.next != null && sortKey < prev.next.sortKey; prev = prev.next)
                        {
                        }
                        sorted.next = prev.next;
                        prev.next = sorted;
                    }
                }
            }

            return;
        }

        // Inner node: 0x20000 splits on y, 0x10000 on x.
        int splitPos = node.splitInfo & 0xffff;

        // If the camera coordinate is not above the split, the high-half child (coordinates not
        // above the split, as in linkThing) is visited first. Either way the camera's side is
        // drawn first.
        if (((node.splitInfo & 131072) == 0 || viewY <= splitPos) && ((node.splitInfo & 65536) == 0 || viewX <= splitPos))
        {
            traverseBsp(((node.children >> 16) & 0xffff));
            traverseBsp((node.children & 0xffff));
        }
        else
        {
            traverseBsp((node.children & 0xffff));
            traverseBsp(((node.children >> 16) & 0xffff));
        }
    }

    /**
     * Renders a single thing node (sprite or flat decoration) into the scene.
     * Handles the berserk tint, the animation frame offset and queuing of the owning entity.
     */
    public static final void drawThing(Node thing)
    {
        // Flag 0x10000 hides the thing.
        if ((thing.typeFlags & 65536) != 0)
            return;

        // Only things that reach drawThing, those in visible leaves or every thing under
        // renderAllWalls, queue their owner.
        if (thing.owner != null && thing.owner.body != null && (thing.owner.flags & 0x80000) == 0
                && (thing.typeFlags & 0x1000000) == 0 && !PlayerState2.bossKilled && !WorldState.aiDisabled)
        {
            WorldState.enqueueActive(thing.owner);
        }

        int type = thing.typeFlags & 0x1ff;

        if (PlayerState2.berserkTimer != 0)
        {
            // berserkTint is decided again for every thing, so a tint from the previous thing never
            // carries over.
            if ((thing.typeFlags & 262144) != 0 || type < 17 || (type >= 65 && type < 145) || (type >= 161 && type <= 162) || (type >= 209 && type <= 220))
                berserkTint = true;
            else
                berserkTint = false;
        }
        else
        {
            berserkTint = false;
        }

        if ((thing.typeFlags & 262144) != 0)
        {
            // Bits 9-12 (0x1E00) pick an animation frame added to the id: 0x600 adds 3.
            drawSprite(thing.x, thing.y, wallTexMap[type] + ((thing.typeFlags & 7680) >> 9), thing.typeFlags);
            return;
        }

        // Flag 0x4000000, set at load for even types 82-90, draws four copies 16 units off centre
        // along each axis.
        if ((thing.typeFlags & 67108864) != 0)
        {
            short shapeId = flatMap[type - 1];
            drawSprite(thing.x + 16, thing.y, shapeId, thing.typeFlags);
            drawSprite(thing.x - 16, thing.y, shapeId, thing.typeFlags);
            drawSprite(thing.x, thing.y + 16, shapeId, thing.typeFlags);
            drawSprite(thing.x, thing.y - 16, shapeId, thing.typeFlags);
            return;
        }

        drawSprite(thing.x, thing.y, flatMap[type] + ((thing.typeFlags & 7680) >> 9), thing.typeFlags);
    }

    /**
     * Assigns a thing node to the correct BSP leaf node based on its world position.
     */
    public static final void linkThing(Node thing)
    {
        // Removes the thing from its previous leaf's list first; the list is singly linked, so its
        // predecessor is searched.
        if (thing.leaf != null)
        {
            if (thing.leaf.nodeList == thing)
            {
                thing.leaf.nodeList = thing.nextInLeaf;
            }
            else
            {
                Node prev;
                for (prev = thing.leaf.nodeList; prev != null && prev.nextInLeaf != thing; prev = prev.nextInLeaf)
                {
                }
                if (prev != null)
                    prev.nextInLeaf = thing.nextInLeaf;
            }
        }

        BspNode node = bspNodes[0];

        // Descends from the root; a coordinate greater than the split goes to the low-half child.
        // thing.leaf records the leaf for the next relink.
        while ((node.splitInfo & 196608) != 0)
        {
            int splitPos = node.splitInfo & 0xffff;

            if ((node.splitInfo & 65536) != 0)
            {
                if (thing.x > splitPos)
                    node = bspNodes[(node.children & 0xffff)];
                else
                    node = bspNodes[((node.children >> 16) & 0xffff)];
            }
            else
            {
                if (thing.y > splitPos)
                    node = bspNodes[(node.children & 0xffff)];
                else
                    node = bspNodes[((node.children >> 16) & 0xffff)];
            }
        }

        thing.leaf = node;
        thing.nextInLeaf = node.nodeList;
        node.nodeList = thing;
    }

    /**
     * Renders a wall segment with a 64x64 wall texture, one screen column at a time.
     * Updates the z-buffer for occlusion and tints the palette red when berserkTint is set.
     */
    public static final void drawSolidWall(Line seg)
    {
        int spanW;
        // Widths are in 16.16 screen units; a segment covering no width is skipped.
        if ((spanW = seg.end.x - seg.start.x) <= 0)
            return;

        wallsDrawn++;
        // invSpan is about 2^32 / spanW, so the steps below are per-pixel changes in scale (y) and
        // scaled texture coordinate (z).
        int invSpan = Integer.MAX_VALUE / spanW << 1;
        int dyStep = (int)(((long)(seg.end.y - seg.start.y) * invSpan) >> 16);
        int dzStep = (int)(((long)(seg.end.z - seg.start.z) * invSpan) >> 16);
        int colStart = (seg.start.x + 65535) >> 16;
        int colEnd = (seg.end.x + 65535) >> 16;
        // colFrac is the distance from the start to the first column; it pre-steps the
        // accumulators.
        long colFrac = (colStart << 16) - seg.start.x;
        int zAcc = seg.start.z + (int)((colFrac * dzStep) >> 16);
        int yAcc = seg.start.y + (int)((colFrac * dyStep) >> 16);
        // texInfo is the texture's start in texels; the palette slice comes from the second info
        // int.
        int texInfo = wallTexInfo[seg.texId * 2];
        System.arraycopy(palette, wallTexInfo[seg.texId * 2 + 1], columnPalette, 0, 16);

        if (berserkTint)
        {
            for (int c = 0; c < 16; c++)
            {
                int red = (columnPalette[c] & 0xff0000) >> 16;
                red += 64;
                if (red >= 255) red = 255;
                // Red gains 64, capped at 255; green and blue are halved, with the 0xfefe mask
                // keeping a bit from spilling between them. Example: 0xFF80C040 becomes
                // 0xFFC06020.
                columnPalette[c] = (red << 16) | ((columnPalette[c] & 0xfefe) >> 1) | 0xff000000;
            }
        }

        for (; colStart < colEnd; colStart++)
        {
            // depthScale is about 2^32 / scale and grows with distance; zAcc * depthScale >> 32
            // recovers the texture column, wrapped to 0-63.
            int depthScale = (1073741824 / yAcc) << 2;
            int texCol = (int)(((long)zAcc * depthScale) >> 32) & 63;
            yAcc += dyStep;
            zAcc += dzStep;

            // Drawn only if not behind the nearest solid wall in this column, which it then
            // becomes.
            if (depthScale <= zBuffer[colStart])
            {
                zBuffer[colStart] = depthScale;
                // Texture rows per screen pixel with 12 fractional bits, so 64 rows stretch over
                // colHeight pixels.
                int colStep = depthScale >> 3;
                int colHeight = ((64 * yAcc) >> 17);
                // The wall top sits 32 - eyeHeight units above the horizon.
                int halfHeight = 32 - eyeHeight;
                int topY = viewCenterY - ((halfHeight * yAcc) >> 17);
                // Each 64-texel texture column is contiguous in texels.
                int texPos = (texInfo + texCol * 64) << 12;

                // Rows above the screen are skipped by advancing the texture position.
                if (topY < 0)
                {
                    texPos -= colStep * topY;
                    colHeight += topY;
                    topY = 0;
                }

                if (topY + colHeight > screenHeight)
                    colHeight = screenHeight - topY;

                drawColumn(colStart + topY * screenWidth, texPos, colStep, colHeight);
            }
        }
    }

    /**
     * Renders a segment from a bit shape's run-length column data. Columns hidden behind
     * nearer walls are skipped; the z-buffer is not updated. Tints the palette red when
     * berserkTint is set.
     */
    public static final void drawTexturedWall(Line seg)
    {
        int spanW;
        if ((spanW = seg.end.x - seg.start.x) <= 0)
            return;

        spanWallsDrawn++;
        int invSpan = Integer.MAX_VALUE / spanW << 1;
        int dyStep = (int)(((long)(seg.end.y - seg.start.y) * invSpan) >> 16);
        int dzStep = (int)(((long)(seg.end.z - seg.start.z) * invSpan) >> 16);
        int colStart = (seg.start.x + 65535) >> 16;
        int colEnd = (seg.end.x + 65535) >> 16;
        long colFrac = (colStart << 16) - seg.start.x;
        int zAcc = seg.start.z + (int)((colFrac * dzStep) >> 16);
        int yAcc = seg.start.y + (int)((colFrac * dyStep) >> 16);
        short texId = seg.texId;
        int shapeOff = flatInfo[texId * 2];
        System.arraycopy(palette, flatInfo[texId * 2 + 1], columnPalette, 0, 16);

        if (berserkTint)
        {
            for (int c = 0; c < 16; c++)
            {
                int red = (columnPalette[c] & 0xff0000) >> 16;
                red += 64;
                if (red >= 255) red = 255;
                columnPalette[c] = (red << 16) | ((columnPalette[c] & 0xfefe) >> 1) | 0xff000000;
            }
        }

        int tableOff = shapeOff + 4;
        // colBase is the shape's start in texels, set by loadTexels.
        int colBase = (columnData[shapeOff] & 0xffff) | (columnData[shapeOff + 1] << 16);

        for (; colStart < colEnd; colStart++)
        {
            int depthScale = (1073741824 / yAcc) << 2;
            // Here the recovered coordinate is the shape column, used directly as an index into
            // the column table.
            int texRow = (int)(((long)zAcc * depthScale) >> 32);
            yAcc += dyStep;
            zAcc += dzStep;

            // Tested against the z-buffer but never written, so these segments never occlude
            // through it and clipBoxToView ignores them.
            if (depthScale <= zBuffer[colStart])
            {
                int colStep = depthScale >> 3;
                int entryOff = shapeOff + columnData[tableOff + texRow] + 2;
                short entry;
                int runY;

                while ((runY = (entry = columnData[entryOff]) & 0xff) != 127)
                {
                    // Rows are placed around row 31 - eyeHeight: with eyeHeight 4, a run at row 27
                    // starts at viewCenterY.
                    runY -= 31;
                    int runLen = entry >> 8;
                    // Each run's texel index is relative to colBase.
                    int texOff = colBase + columnData[entryOff + 1];
                    entryOff += 2;
                    int spanH = (runLen * yAcc) >> 17;
                    int topY = viewCenterY + (((runY + eyeHeight) * yAcc) >> 17);
                    int texPos = texOff << 12;

                    if (topY < 0)
                    {
                        texPos -= colStep * topY;
                        spanH += topY;
                        topY = 0;
                    }

                    if (topY + spanH > screenHeight)
                        spanH = screenHeight - topY;

                    drawColumn(colStart + topY * screenWidth, texPos, colStep, spanH);
                }
            }
        }
    }

    /**
     * Clears the z-buffer to Integer.MAX_VALUE (all columns treated as empty/far).
     */
    public static final void clearZBuffer()
    {
        int col = screenWidth;

        while (--col >= 0)
        {
            zBuffer[col] = Integer.MAX_VALUE;
        }
    }

    /**
     * Resets all render statistics and performs a BSP traversal to render walls and things.
     */
    public static final void renderBspView()
    {
        nodesVisited = 0;
        linesVisited = 0;
        wallsDrawn = 0;
        thingsVisited = 0;
        spanWallsDrawn = 0;
        // Walls drawn during the traversal use this tint; drawThing then decides it afresh for
        // each thing.
        berserkTint = PlayerState2.berserkTimer != 0;
        // The thing list is rebuilt every frame by traverseBsp.
        firstSortedThing = null;
        traverseBsp(0);

        // Things are drawn after all walls, far to near.
        for (Node node = firstSortedThing; node != null; node = node.next)
        {
            thingsVisited++;
            drawThing(node);
        }
    }

    /**
     * Renders all walls and things by iterating the raw arrays (no BSP traversal).
     * Used when {@code useListRender} is true.
     */
    public static final void renderAllWalls()
    {
        nodesVisited = 0;
        linesVisited = 0;
        wallsDrawn = 0;
        thingsVisited = 0;
        spanWallsDrawn = 0;

        if (!skipSegments)
        {
            // Every segment in array order, without box culling or sorting.
            for (int i = 0; i < wallSegs.length; i++)
            {
                Line seg = wallSegs[i];
                linesVisited++;
                scratchWall.start.x = seg.start.x;
                scratchWall.start.y = seg.start.y;
                scratchWall.start.z = seg.start.z;
                scratchWall.end.x = seg.end.x;
                scratchWall.end.y = seg.end.y;
                scratchWall.end.z = seg.end.z;
                scratchWall.texId = wallTexMap[seg.texId];
                scratchWall.lineFlags = seg.lineFlags;
                currentWallIndex = i;
                addVisibleWall(scratchWall);
            }
        }

        if (!skipThings)
        {
            // Things in array order, unsorted; every slot in things is passed to drawThing.
            for (int i = 0; i < things.length; i++)
            {
                Node thing = things[i];
                thingsVisited++;
                currentWallIndex = i;
                drawThing(thing);
            }
        }
    }

    /**
     * Draws a flat sprite frame scaled relative to the screen width at the given screen position,
     * using nearest-neighbor sampling on both axes.
     */
    public static final void drawScaledSprite(int mapIndex, int frameOffset, int screenX, int screenY)
    {
        // stepScale is texels per pixel and invScale pixels per texel, both in 8.8. A width of 128
        // gives 256 and 256 (1:1); a width of 256 gives 128 and 512, so each texel covers two
        // pixels.
        int stepScale = 32768 / screenWidth;
        int invScale = 65536 / stepScale;
        int acc = 0;
        int flatEntry = flatMap[mapIndex] + frameOffset;
        int shapeOff = flatInfo[flatEntry * 2];
        System.arraycopy(palette, flatInfo[flatEntry * 2 + 1], columnPalette, 0, 16);
        int colBase = (columnData[shapeOff] & 0xffff) | (columnData[shapeOff + 1] << 16);
        short minX = columnData[shapeOff + 2];
        short maxX = columnData[shapeOff + 3];
        int tableOff = shapeOff + 4;
        // Shape columns and rows keep their own offsets, scaled around the given screen position.
        int startX = screenX + ((minX * invScale) >> 8);
        int endX, spanW = (endX = screenX + ((maxX * invScale) >> 8)) - startX;

        // Columns left of the screen are skipped by advancing acc.
        if (startX < 0)
        {
            acc = 0 - stepScale * startX;
            startX = 0;
        }

        if (endX >= screenWidth)
            endX = screenWidth;

        for (; startX < endX; startX++)
        {
            int col;
            // acc >> 8 is the shape column; drawing stops once it reaches spanW.
            if ((col = acc >> 8) >= spanW) return;
            acc += stepScale;
            int entryOff = shapeOff + columnData[tableOff + col] + 2;
            short entry;
            int runY;

            while ((runY = (entry = columnData[entryOff]) & 0xff) != 127)
            {
                int runLen = entry >> 8;
                int texOff = colBase + columnData[entryOff + 1];
                entryOff += 2;
                int scaledLen = (runLen * invScale) >> 8;
                int scaledY = screenY + ((runY * invScale) >> 8);
                int destBits = texOff << 12;

                if (scaledY < 0)
                {
                    // stepScale << 4 turns the 8.8 step into the 12 fractional bits drawColumn
                    // expects.
                    destBits -= (stepScale << 4) * scaledY;
                    scaledLen += scaledY;
                    scaledY = 0;
                }

                if (scaledY + scaledLen > screenHeight)
                    scaledLen = screenHeight - scaledY;

                drawColumn(startX + scaledY * screenWidth, destBits, stepScale << 4, scaledLen);
            }
        }
    }
}
