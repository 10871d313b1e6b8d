import java.io.DataInputStream;

/**
 * Static definition of an entity type, loaded once from "entities.db".
 *
 * <p>The entities.db file is structured as:
 *   <pre>
 *   [2 bytes]   short   count
 *   [24 bytes]  *count  entity definitions:
 *      [0..1]  short   typeId   — identifies the definition
 *      [2]     byte    category
 *      [3]     byte    subtype
 *      [4..7]  int     value    — value associated with the definition
 *      [8..23] char[16] name    — null-padded ASCII name
 *   </pre>
 */
public final class EntityDef {

    /** All entity definitions loaded from entities.db */
    public static EntityDef[] entities;

    /** Raw type ID as it appears in the database */
    public short typeId;

    /** Category of the entity */
    public byte category;

    /** Subtype of the entity — finer classification within a category */
    public byte subtype;

    /** Name of the entity (up to 16 characters from the 24-byte record) */
    public StringBuffer name;

    /** Integer value attached to the definition */
    public int value;

    /** Memory usage delta caused by loading entities.db */
    public static long memoryUsed;

    /**
     * Find the first EntityDef matching a category and subtype.
     *
     * @param category  category byte
     * @param subtype   subtype byte
     * @return the matching EntityDef, or null if none found
     */
    public static final EntityDef findByCategoryAndSubtype(final byte category, final byte subtype) {
        // Returns the first match in file order, so a later record with the same category and
        // subtype is never returned. load() must have run first; until then entities is null and
        // reading its length throws NullPointerException.
        for (int i = 0, length = EntityDef.entities.length; i < length; i++) {
            if (EntityDef.entities[i].category == category && EntityDef.entities[i].subtype == subtype) {
                return EntityDef.entities[i];
            }
        }

        return null; // Return null if no match is found
    }

    /**
     * Load all entity definitions from the "/entities.db" resource.
     * <p>
     * Measures approximate memory usage before/after loading via Runtime.freeMemory().
     */
    public static final void load()
        throws Exception {
        // Measure free memory before loading
        EntityDef.memoryUsed = DoomRPG.runtime.freeMemory();

        // The leading slash resolves the name from the root of the class's resource path.
        final DataInputStream dataStream = new DataInputStream(MapRenderer.resourceClass.getResourceAsStream("/entities.db"));
        final byte[] buff = new byte[24];

        // Read entity count
        dataStream.readFully(buff, 0, 2);
        // The count is a signed short, so the file holds at most 32767 records; a negative count
        // makes the array allocation throw.
        final short numEntities = GameScreen.readShort(buff, 0);

        EntityDef.entities = new EntityDef[numEntities];

        // Read definitions sequentially
        for (int i = 0; i < numEntities; i++) {
            // One 24-byte buffer serves every record; each field is copied out before the next
            // read overwrites it.
            final EntityDef entity = EntityDef.entities[i] = new EntityDef();
            dataStream.readFully(buff, 0, 24);

            entity.typeId   = GameScreen.readShort(buff, 0);
            entity.category = buff[2];
            entity.subtype  = buff[3];
            entity.value    = GameScreen.readInt(buff, 4);

            // Name field: characters until null byte or 16 bytes max (offset 8..23)
            entity.name = new StringBuffer(16);
            // Stops at the first zero byte or after 16 bytes, whichever comes first. The
            // byte-to-char cast sign-extends, so only bytes below 0x80 give their ASCII character.
            for (int j = 8; j < 24 && buff[j] != 0; j++) {
                entity.name.append((char) buff[j]);
            }
        }

        // memoryUsed ends as free memory before minus free memory after, positive when loading
        // consumed memory; a garbage collection during the load can make it small or negative.
        dataStream.close();

        // Measure free memory after loading
        EntityDef.memoryUsed -= DoomRPG.runtime.freeMemory();
    }

    /**
     * Find an EntityDef by its stored type ID.
     *
     * @param typeId identifier to match against EntityDef.typeId
     * @return matching EntityDef or null if not found
     */
    public static final EntityDef findByTypeId(final int typeId) {
        // The short typeId widens with its sign, so an argument outside -32768..32767 never
        // matches.
        for (int i = 0, length = EntityDef.entities.length; i < length; i++) {
            if (EntityDef.entities[i].typeId == typeId) {
                return EntityDef.entities[i];
            }
        }

        return null; // Return null if no match is found
    }
}
