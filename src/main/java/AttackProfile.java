/**
 * Describes a single attack variant for an attacker.
 * <p>
 * Each attack profile contains damage values, accuracy, range, type,
 * ammo cost, and a damage split factor used in combat resolution.
 * </p>
 */
public final class AttackProfile {
    // -------------------------------------------------------------------------
    // Fields
    // -------------------------------------------------------------------------

    /** Minimum damage dealt by this attack. */
    public int minDamage;

    /** Maximum damage dealt by this attack. */
    public int maxDamage;

    /** Effective range in tiles (0 = no hit beyond the base range). */
    public int range;

    /** Accuracy percentage (0–100). */
    public int accuracy;

    /** Weapon type identifier. */
    public int type;

    /** Ammo cost per use. */
    public int ammoCost;

    /** Share of damage split off into the second part (8.8 fixed-point, 256 = 100%). */
    public int balance;

    // -------------------------------------------------------------------------
    // Static Data
    // -------------------------------------------------------------------------

    /**
     * Default library of attack profiles.
     */
    public static final AttackProfile[] profiles = new AttackProfile[] {
            new AttackProfile( 3, 12, 0,  70, 0, 0, toFixedPoint(10)),  //  0

            new AttackProfile( 1,  2, 0, 100, 0, 1, toFixedPoint(80)),  //  1
            new AttackProfile( 6,  7, 5,  80, 1, 1, toFixedPoint(40)),  //  2
            new AttackProfile( 6, 10, 2,  80, 2, 1, toFixedPoint(50)),  //  3

            new AttackProfile( 3,  6, 3,  90, 1, 3, toFixedPoint(40)),  //  4
            new AttackProfile(12, 18, 1,  90, 2, 2, toFixedPoint(20)),  //  5
            new AttackProfile( 6,  8, 4,  90, 4, 3, toFixedPoint(90)),  //  6

            new AttackProfile(15, 36, 8,  70, 3, 1, toFixedPoint(50)),  //  7
            new AttackProfile(60,105, 8, 100, 4,15, toFixedPoint(30)),  //  8

            new AttackProfile( 5,  9, 0,  75, 5, 0, toFixedPoint(10)),  //  9
            new AttackProfile( 8, 12, 0,  75, 5, 0, toFixedPoint(10)),  // 10
            new AttackProfile(15, 18, 0,  75, 5, 0, toFixedPoint(10)),  // 11

            new AttackProfile( 3,  5, 0,  90, 0, 0, toFixedPoint(50)),  // 12
            new AttackProfile( 4,  7, 0,  80, 0, 0, toFixedPoint(50)),  // 13
            new AttackProfile( 5, 15, 0,  70, 0, 0, toFixedPoint(50)),  // 14
            new AttackProfile( 4, 10, 3,  85, 0, 0, toFixedPoint(50)),  // 15
            new AttackProfile(10, 20, 3,  75, 0, 0, toFixedPoint(50)),  // 16
            new AttackProfile(15, 30, 2,  80, 0, 0, toFixedPoint(50)),  // 17

            new AttackProfile( 0,  0, 0,   0, 0, 0, 0),                 // 18
    };

    // -------------------------------------------------------------------------
    // Constructors
    // -------------------------------------------------------------------------

    /**
     * Create a new attack profile with explicit parameters.
     *
     * @param minDamage  minimum damage dealt
     * @param maxDamage  maximum damage dealt
     * @param range      effective range in tiles
     * @param accuracy   accuracy percentage (0–100)
     * @param type       weapon type ID
     * @param ammoCost   ammo consumption per use
     * @param balance    fixed-point damage split factor
     */
    public AttackProfile(final int minDamage, final int maxDamage, final int range,
                         final int accuracy, final int type, final int ammoCost, final int balance) {
        // Values are stored as given; balance must already be in 8.8 form, as toFixedPoint
        // produces, and minDamage must not exceed maxDamage for a non-negative span.
        this.minDamage = minDamage;
        this.maxDamage = maxDamage;
        this.range = range;
        this.accuracy = accuracy;
        this.type = type;
        this.ammoCost = ammoCost;
        this.balance = balance;
    }

    // -------------------------------------------------------------------------
    // Instance Methods
    // -------------------------------------------------------------------------

    /**
     * Compute the squared range threshold (includes a base offset of 64 * 64).
     *
     * @return squared range distance threshold
     */
    public final int rangeSquared() {
        // One tile is 64 units and 4096 is 64 squared, so the threshold is (64*range)^2 plus one
        // tile squared. Range 2 gives 16384 + 4096 = 20480 and range 0 gives 4096, both below
        // (64*(range+1))^2.
        return (64 * range) * (64 * range) + 4096;
    }

    // -------------------------------------------------------------------------
    // Static Helpers
    // -------------------------------------------------------------------------

    /**
     * Convert an integer percentage to 8.8 fixed-point (100 = 256).
     *
     * @param value integer percentage
     * @return fixed-point representation
     */
    public static final int toFixedPoint(final int value) {
        // Equals value * 256 / 100, truncated: 10 gives 25, 50 gives 128, 80 gives 204 and 100
        // gives 256. The shift overflows for values of 32768 or more.
        return (value << 16) / 25600;
    }
}
