/**
 * Represents the combat statistics of an actor.
 *
 * <p>Stats are grouped into four primary attributes (A–D) and four secondary attributes (A–D).
 * The primary attributes are packed into a 32‑bit field:
 * <ul>
 *   <li><code>bits 0–7</code>   → primary A</li>
 *   <li><code>bits 8–15</code>  → primary B</li>
 *   <li><code>bits 16–23</code> → primary C</li>
 *   <li><code>bits 24–31</code> → primary D</li>
 * </ul>
 * Secondary attributes are also packed into a 32‑bit field:
 * <ul>
 *   <li><code>bits 0–7</code>   → secondary A</li>
 *   <li><code>bits 8–15</code>  → secondary B</li>
 *   <li><code>bits 16–23</code> → secondary C</li>
 *   <li><code>bits 24–31</code> → secondary D</li>
 * </ul>
 * </p>
 */
public final class Stats {
    // -------------------------------------------------------------------------
    // Fields
    // -------------------------------------------------------------------------

    /** Packed primary stats. */
    public int primaryStats;

    /** Packed secondary stats. */
    public int secondaryStats;

    /** Stat table identifier. */
    public int id;

    /** Default stat placeholder. */
    public static final Stats noStats = new Stats(-1, 0, 0, 1, 1, 1, 1);

    /** Common default stats. */
    public static final Stats defaultStats = new Stats(-1, 0, 0, 25, 1, 1, 1);

    /** Two action types per monster subtype. */
    public static final byte[] monsterActionTypes = {2, 3, 12, 13, 4, 4, 15, 12, 13, 14, 13, 12, 15, 13, 15, 14, 7, 12, 7, 3, 15, 15, 16, 17, 7, 17, 12, 13};

    /** Predefined stat block table by ID. */
    public static final Stats[] statTable = {
            new Stats(0,   5,   4,  13, 13, 13, 13),
            new Stats(1,   7,   3,  12, 14, 12, 12),
            new Stats(2,  10,   5,  14,  7, 13, 12),
            new Stats(3,   9,   4,  13, 14, 13, 13),
            new Stats(4,   6,   3,  14,  6, 15, 15),
            new Stats(5,  10,   5,  14, 16, 12, 13),
            new Stats(6,  13,   7,  12, 10, 13, 15),
            new Stats(7,  15,   8,  14, 12, 12, 12),
            new Stats(8,  13,   8,  16, 14, 15, 15),
            new Stats(9,  20,  10,  16, 14, 15, 15),
            new Stats(10, 18,   9,  15, 17, 14, 16),
            new Stats(11, 25,  15,  16, 15, 15, 15),
            new Stats(12, 600, 400, 45, 30, 35, 40),
            new Stats(13, 400, 250, 30, 35, 40, 55),
    };

    /** Damage split computed during damage resolution: [0] = remainder, [1] = split-off part. */
    public static final int[] damageSplit = new int[2];

    // -------------------------------------------------------------------------
    // Constructors
    // -------------------------------------------------------------------------

    /** Default constructor with zeroed stats. */
    public Stats() {
    }

    /**
     * Construct a new Stats block with given values.
     *
     * @param id   stat ID
     * @param a    value for primary A and B
     * @param b    value for primary C and D
     * @param s1   secondary A
     * @param s2   secondary B
     * @param s3   secondary C
     * @param s4   secondary D
     */
    public Stats(final int id, final int a, final int b,
                 final int s1, final int s2, final int s3, final int s4) {
        // a fills primary A and B, and b fills C and D. Each setter clamps to 0..255, so Stats(12,
        // 600, 400, ...) stores 255 in all four.
        setPrimaryB(a);
        setPrimaryA(a);
        setPrimaryD(b);
        setPrimaryC(b);

        setSecondaryA(s1);
        setSecondaryB(s2);
        setSecondaryC(s3);
        setSecondaryD(s4);

        this.id = id;
    }

    // -------------------------------------------------------------------------
    // Accessors: Primary Stats
    // -------------------------------------------------------------------------

    /** @return primary A (bits 0–7). */
    public final int getPrimaryA() {
        return (primaryStats & 255);
    }

    /** @return primary B (bits 8–15). */
    public final int getPrimaryB() {
        return (primaryStats & 65280) >> 8;
    }

    /** @return primary C (bits 16–23). */
    public final int getPrimaryC() {
        return (primaryStats & 16711680) >> 16;
    }

    /** @return primary D (bits 24–31). */
    public final int getPrimaryD() {
        return (primaryStats & -16777216) >>> 24;
    }

    public final void setPrimaryA(int val) {
        if (val < 0) val = 0;
        else if (val > 0xFF) val = 0xFF;
        // Clamping saturates instead of spilling into the neighbouring byte; the mask clears only
        // this byte.
        primaryStats = (primaryStats & ~(0xFF       )) | (val      );
    }

    public final void setPrimaryB(int val) {
        if (val < 0) val = 0;
        else if (val > 0xFF) val = 0xFF;
        primaryStats = (primaryStats & ~(0xFF << 8  )) | (val << 8 );
    }

    public final void setPrimaryC(int val) {
        if (val < 0) val = 0;
        else if (val > 0xFF) val = 0xFF;
        primaryStats = (primaryStats & ~(0xFF << 16 )) | (val << 16);
    }

    public final void setPrimaryD(int val) {
        if (val < 0) val = 0;
        else if (val > 0xFF) val = 0xFF;
        primaryStats = (primaryStats & ~(0xFF << 24 )) | (val << 24);
    }

    public final int getSecondaryA() {
        return secondaryStats & 0xFF;
    }

    public final int getSecondaryB() {
        return (secondaryStats & 0xFF00) >> 8;
    }

    public final int getSecondaryC() {
        return (secondaryStats & 0xFF0000) >> 16;
    }

    public final int getSecondaryD() {
        return (secondaryStats & 0xFF000000) >>> 24;
    }

    public final void setSecondaryA(int val) {
        if (val < 0) val = 0;
        else if (val > 0xFF) val = 0xFF;
        secondaryStats = (secondaryStats & ~(0xFF       )) | (val      );
    }

    public final void setSecondaryB(int val) {
        if (val < 0) val = 0;
        else if (val > 0xFF) val = 0xFF;
        secondaryStats = (secondaryStats & ~(0xFF << 8  )) | (val << 8 );
    }

    public final void setSecondaryC(int val) {
        if (val < 0) val = 0;
        else if (val > 0xFF) val = 0xFF;
        secondaryStats = (secondaryStats & ~(0xFF << 16 )) | (val << 16);
    }

    public final void setSecondaryD(int val) {
        if (val < 0) val = 0;
        else if (val > 0xFF) val = 0xFF;
        secondaryStats = (secondaryStats & ~(0xFF << 24 )) | (val << 24);
    }

    // -------------------------------------------------------------------------
    // Methods
    // -------------------------------------------------------------------------

    /**
     * Mutate the stats by a random multiplier at the given scale.
     * Scale is 8.8 fixed-point (256 = 100%).
     *
     * @param scale fixed-point scale
     */
    public final void mutate(final int scale) {
        // range is scale / 4 and mult is twice that, so each factor lies between scale - range and
        // scale + range. For scale 256: range 64, mult 128, factor 192..319.
        int range = ((scale << 8) / 1024);
        int mult = (((range * 512) >> 8));

        int factor;
        int result;

        // Masking to 0..255 gives a non-negative draw whatever the sign of nextInt.
        factor = scale + (mult * (DoomRPG.random.nextInt() & 0xFF) >> 8) - range;
        // Computes stat * factor / 256, truncated, then clamped by the setter; with factor 192 a
        // 13 becomes 9, and with 319 it becomes 16. Only B feeds A and B, so A's old value is
        // lost.
        result = (getPrimaryB() << 8) * factor >> 16;
        setPrimaryA(result);
        setPrimaryB(result);

        factor = scale + (mult * (DoomRPG.random.nextInt() & 0xFF) >> 8) - range;
        result = (getPrimaryD() << 8) * factor >> 16;
        setPrimaryC(result);
        setPrimaryD(result);

        // Secondary A reuses the factor rolled for primary C/D
        result = (getSecondaryA() << 8) * factor >> 16;
        setSecondaryA(result);

        factor = scale + (mult * (DoomRPG.random.nextInt() & 0xFF) >> 8) - range;
        result = (getSecondaryB() << 8) * factor >> 16;
        setSecondaryB(result);

        factor = scale + (mult * (DoomRPG.random.nextInt() & 0xFF) >> 8) - range;
        result = (getSecondaryC() << 8) * factor >> 16;
        setSecondaryC(result);

        factor = scale + (mult * (DoomRPG.random.nextInt() & 0xFF) >> 8) - range;
        result = (getSecondaryD() << 8) * factor >> 16;
        setSecondaryD(result);
    }

    // -------------------------------------------------------------------------
    // Static: Score and Combat Rolls
    // -------------------------------------------------------------------------

    /**
     * Compute a weighted score for stat comparison.
     *
     * @param stats input stats
     * @return weighted score
     */
    public static final int computeScore(final Stats stats) {
        // Weighted sum over 50, rounded up by the +49. For defaultStats: (5*26 + 3*2 + 0 + 49) /
        // 50 = 185 / 50 = 3.
        return ((stats.getSecondaryA() + stats.getSecondaryB()) * 5 + (stats.getSecondaryC() + stats.getSecondaryD()) * 3 + (stats.getPrimaryB() + stats.getPrimaryD()) * 5 + 49) / 50;
    }

    /**
     * Roll for hit or miss based on accuracy and evasion.
     *
     * @param attacker    attacker stats
     * @param profile     attack profile used
     * @param defender    defender stats
     * @param distanceSq  squared distance between actors
     * @return 0 = miss, 1 = hit, 2 = crit
     */
    public static final int rollHit(final Stats attacker, final AttackProfile profile, final Stats defender, final int distanceSq) {
        // Gives 128 * attacker secondary D / defender secondary C, in 256ths; equal stats give
        // 128. A defender secondary C of 0 makes the division throw ArithmeticException.
        int hitChance = (((attacker.getSecondaryD() << 16) / (defender.getSecondaryC() << 8)) * 128) >> 8;
        // Adds accuracy * 1.28, truncated: 70 adds 89 and 100 adds 128.
        hitChance += (profile.accuracy << 16) / 51200;

        // d > 0 means the target is beyond the base threshold; attacks with range 0 then always
        // miss.
        int d = distanceSq - profile.rangeSquared();
        if (d > 0 && profile.range == 0) {
            return 0;
        }

        // Lower the chance for each step of distance beyond the range
        if (profile.type != 2) {
            // Type 2 keeps its chance at any distance.
            int dist = 2;
            // Each step takes about 30% of the original chance, not of the reduced one. Thresholds
            // on the excess d run 4096, 36864, 65536, 102400, and so on; the chance can drop below
            // zero, which always misses.
            final int falloff = (hitChance * 76) >> 8;
            for (int threshold = 4096; threshold < d; threshold = dist * 64 * (dist * 64)) {
                hitChance -= falloff;
                dist++;
            }
        }

        // Rolls 0..255 against the chance in 256ths: 128 + 89 = 217 hits about 85% of the time.
        final int hitRoll = DoomRPG.random.nextInt() & 255;

        if (hitRoll < hitChance) {
            // A crit needs a roll below hitChance / 20, about 5% of hits; a chance of 217 crits on
            // rolls 0..9.
            if (hitRoll < (hitChance << 8) / 5120) {
                return 2;
            }
            return 1;
        }
        return 0;
    }

    /**
     * Compute actual damage after rolling hit.
     *
     * @param attacker    attacker stats
     * @param profile     attack profile used
     * @param defender    defender stats
     * @param balance     damage scale (8.8 fixed-point)
     * @param distanceSq  squared distance between actors
     * @return damageSplit array: [0] = remainder, [1] = part split off by the profile's balance
     */
    public static final int[] computeDamageSplit(final Stats attacker, final AttackProfile profile,
                                                 final Stats defender, int balance, final int distanceSq) {
        final int base = DoomRPG.random.nextInt() & 255;

        int minDamage = profile.minDamage << 8;
        // maxDamage here holds the span max - min, not a damage value.
        int maxDamage = profile.maxDamage - profile.minDamage;

        // Gives 8.8 damage as min + span * base / 256; profile 0 (3..12) with base 128 gives 768 +
        // 1152 = 1920, i.e. 7.5.
        int baseBalance = minDamage + (base * (maxDamage << 8) >> 8);
        // Scaled by attacker secondary B over defender secondary A in 8.8; a defender secondary A
        // of 0 throws ArithmeticException.
        int damage = (baseBalance * ((attacker.getSecondaryB() << 16) / (defender.getSecondaryA() << 8))) >> 8;
        // Then scaled by the balance argument and the type multiplier, both 8.8 with 256 as 1.0.
        damage = (damage * balance >> 8) * getMultiplier(profile, defender) >> 8;

        // Lower the damage for each step of distance beyond the range
        final int d = distanceSq - profile.rangeSquared();
        // Unlike rollHit, this falloff applies to every type, including range 0.
        int dist = 2;
        final int falloff = (damage * 76) >> 8;
        for (int threshold = 4096; threshold < d; threshold = dist * 64 * (dist * 64)) {
            damage -= falloff;
            dist++;
        }

        // Clamped to 256..255744, i.e. 1.0 to 999.0, so damage never drops below 1 after falloff.
        if (damage < 256) damage = 256;
        else if (damage > 63936<<2) damage = 63936<<2;

        // dist is reused as the split-off share, taken by the profile's own balance rather than
        // the balance argument.
        dist = (damage * profile.balance) >> 8;
        damageSplit[1] = (dist + 128) >> 8;
        // Both halves round to nearest: damage 1920 with balance 25 splits into 187 and 1733,
        // giving [1] = 1 and [0] = 7. The halves may sum to one more or less than the rounded
        // total.
        damageSplit[0] = ((damage - dist) + 128) >> 8;
        // The shared static array is overwritten by the next call; copy both values before calling
        // again.
        return damageSplit;
    }

    // -------------------------------------------------------------------------
    // Multiplier Table
    // -------------------------------------------------------------------------

    /**
     * Determine damage multiplier based on attack type vs. defender type.
     *
     * @param profile  attack profile used
     * @param defender defending actor stats
     * @return fixed-point multiplier (256 = 100%)
     */
    public static final int getMultiplier(final AttackProfile profile, final Stats defender) {
        // Ids match statTable indexes, so id -1 (noStats, defaultStats) always gets 256.
        // profiles[0] is matched by reference, so an equal copy does not count. 768 is 3.0x, 204
        // about 0.8x and 2550 about 10x.
        if (defender.id == 0) {
            if (profile == AttackProfile.profiles[0]) {
                return 768;
            }
            return 204;
        } else if (defender.id == 1) {
            if (profile.type == 2) {
                return 409;
            }
        } else if (defender.id == 2) {
            if (profile.type == 4) {
                return 512;
            }
            if (profile == AttackProfile.profiles[0]) {
                return 204;
            }
        } else if (defender.id == 3) {
            if (profile.type == 2) {
                return 512;
            }
            if (profile.type == 4) {
                return 165;
            }
        } else if (defender.id == 4) {
            if (profile == AttackProfile.profiles[0]) {
                return 191;
            }
            if (profile.type == 0) {
                return 2550;
            }
        } else if (defender.id == 5) {
            if (profile.type == 2) {
                return 382;
            }
            if (profile.type == 3) {
                return 191;
            }
        } else if (defender.id == 6) {
            if (profile == AttackProfile.profiles[0]) {
                return 768;
            }
            if (profile.type == 5) {
                return 140;
            }
        } else if (defender.id == 7) {
            if (profile.type == 5) {
                return 637;
            }
            if (profile.type == 1) {
                return 165;
            }
        } else if (defender.id == 8) {
            if (profile == AttackProfile.profiles[0]) {
                return 768;
            }
            if (profile.type == 2) {
                return 140;
            }
        } else if (defender.id == 9) {
            if (profile.type == 3) {
                return 512;
            }
            if (profile.type == 5) {
                return 165;
            }
        } else if (defender.id == 10) {
            if (profile.type == 0) {
                return 1530;
            }
            if (profile.type == 1) {
                return 165;
            }
        } else if (defender.id == 11) {
            if (profile.type == 2) {
                return 512;
            }
        } else if (defender.id == 12) {
            if (profile.type == 3) {
                return 382;
            }
        } else if (defender.id == 13) {
            if (profile.type == 4) {
                return 382;
            }
        }
        // Any pairing not listed deals normal damage.
        return 256;
    }
}
