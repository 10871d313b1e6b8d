/**
 * Represents one map object: a definition in info, a flag word whose low 16 bits are a 1-based
 * index into MapRenderer.things (or into MapRenderer.wallSegs when 0x200000 is set), and, for
 * monsters, a body with goal position, stats and chase state. syncBody prepares an object when it
 * enters the world. think picks an attack, which goes onto WorldState's pending list through
 * enqueue, or a move, which moveTowards chooses by scoring neighbour cells with pathDistance and
 * isPathClear. stepTowardTarget then slides the drawn thing toward the goal and calls chasePlayer
 * on arrival. activate handles destruction once per object, using dropLoot and wakeAt, and pickup
 * applies what the player touches. pathBuffer, dirBuffer and dirCount are static, so every actor
 * shares them and each moveTowards call overwrites the previous results.
 */
public final class Actor {
  public EntityDef info;
  public Actor cellNext;
  public Actor cellPrev;
  /**
   * Cell index in a grid 32 cells wide: activate decodes the column as tile % 32 and the row as
   * tile / 32, so 70 is column 6, row 2.
   */
  public short tile;
  /**
   * Bit word: the low 16 bits hold the thing or wall index, 0x10000 means already queued, 0x40000
   * means activate still has work to do, 0x100000 means loot was already rolled, 0x200000 means
   * the index refers to wallSegs, and 0x800000 selects the alternate attack.
   */
  public int flags;
  /**
   * Goal position, stats and chase links; syncBody, think, chasePlayer, moveTowards and enqueue
   * all dereference it without a null check.
   */
  public PlayerState body;
  /**
   * Holds the cells reached by pathDistance's two look-ahead steps as x,y pairs; only the second
   * pair is read back.
   */
  public static final int[] pathBuffer = new int[4];
  /**
   * Directions that tie for the best score in moveTowards: 0 is y-64, 1 is y+64, 2 is x+64 and 3
   * is x-64.
   */
  public static final int[] dirBuffer = new int[4]; 
  public static int dirCount = 0;

  /**
   * Null is ignored; every instance field is cleared so a pooled actor can be reused without
   * keeping links or flags from its previous object.
   */
  public static final void reset(Actor actor) {
    if (actor == null) return;
    actor.info = null;
    actor.cellPrev = null;
    actor.cellNext = null;
    actor.tile = 0;
    actor.flags = 0;
    actor.body = null;
  }

  public final void syncBody() {
    // Monsters (category 1) copy their thing position into the body goal, so stepTowardTarget sees
    // nothing to do. They then take the stats row for their subtype, which mutate adjusts by
    // info.value.
    if (info.category == 1) {
      Node ref = MapRenderer.things[(this.flags & 0xffff) - 1];
      this.body.goalX = ref.x;
      this.body.goalY = ref.y;
      Stats sd = Stats.statTable[this.info.subtype];
      this.body.stats.primaryStats = sd.primaryStats;
      this.body.stats.secondaryStats = sd.secondaryStats;
      this.body.stats.id = sd.id;
      this.body.stats.mutate(this.info.value);
      // On a one-in-two chance sets 0x800000, which makes think() read the odd entry of
      // Stats.monsterActionTypes for this subtype.
      if ((DoomRPG.random.nextInt() & 1) != 0) this.flags |= 0x800000;
      // 0x40000 marks the object as having destruction work; activate clears it so that work runs
      // only once.
      this.flags |= 0x40000;
    } else if (this.info.category == 7 && this.info.value != 0) {
      // Category 7 objects get the bit only when info.value is nonzero.
      this.flags |= 0x40000;
    } else if (this.info.category == 12 || this.info.category == 10) {
      if (this.info.subtype == 4) {
        // The post-increment compares the old count, so only the subtype-4 object synced while the
        // counter is 1, which is the second one, gets 0x400000.
        if (WorldState.targetsSynced++ == 1) this.flags |= 0x400000;
      } else {
        this.flags |= 0x40000;
      }

    }
  }

  public final void pickup() {
    // Every branch that refuses a pickup returns before WorldState.removeObject, so the object
    // stays in the world for a later try.
    switch (this.info.category) {
    case 3:
      switch (this.info.subtype) {
      case 20:
        if (PlayerState2.stats.getPrimaryA() >= PlayerState2.stats.getPrimaryB()) {
          HudRenderer.queueMessage("Health at maximum");
          return;
        }
        PlayerState2.addHealth(this.info.value);
        break;
      case 21:
        if (PlayerState2.stats.getPrimaryC() >= PlayerState2.stats.getPrimaryD()) {
          HudRenderer.queueMessage("Armor at maximum");
          return;
        }
        PlayerState2.addArmor(this.info.value);
        break;
      case 22:
      case 23:
        if (!PlayerState2.addFunds(this.info.value)) {
          HudRenderer.queueMessage("Credits at maximum");
          return;
        }
        PlayerState2.showGainFlash();
        break;
      case 24:
        // info.value is a bit index, so a key with value 2 sets 0x4 in keysHeld.
        PlayerState2.keysHeld |= 1 << this.info.value;
        PlayerState2.showGainFlash();
        break;
      // Other subtypes skip any effect but still fall through to the sound, the "Got" message and
      // removal below.
      default: break;
      }

      SoundManager.playSlot(1);
      HudRenderer.alertStartTime = GameScreen.frameTime + 500L;
      // msg is declared in this case and reassigned in the later cases, which share the switch's
      // scope.
      StringBuffer msg = HudRenderer.nextMessageSlot();
      msg.append("Got ");
      msg.append((Object)this.info.name);
      HudRenderer.commitDefaultMessage();
      WorldState.removeObject(this);
      break;
    case 6:
    case 16:
      // Categories 6 and 16 both give ammo; the subtype is the ammo type and the value is the
      // amount.
      if (!PlayerState2.addAmmo(this.info.subtype, this.info.value)) {
        HudRenderer.queueMessage("Ammo at maximum");
        return;
      }
      PlayerState2.showGainFlash();
      HudRenderer.alertStartTime = GameScreen.frameTime + 500L;
      msg = HudRenderer.nextMessageSlot();
      msg.append("Got ");
      msg.append((Object)this.info.name);
      HudRenderer.commitDefaultMessage();
      SoundManager.playSlot(1);
      WorldState.removeObject(this);
      break;
    case 5:
      // A weapon counts as new only if it is neither held nor stashed; only new weapons get the
      // announcement at the end.
      boolean isNewweapon = 
        (PlayerState2.weaponMask & 1 << this.info.subtype) == 0 && (PlayerState2.stashedWeapons & 1 << this.info.subtype) == 0;
      // Auto-selection happens whenever the weapon isn't currently held, even if it was stashed.
      if ((PlayerState2.weaponMask & 1 << this.info.subtype) == 0) {
        PlayerState2.selectWeapon(this.info.subtype);
      }

      PlayerState2.showGainFlash();
      PlayerState2.weaponMask |= 1 << this.info.subtype;
      AttackProfile wd1 = AttackProfile.profiles[this.info.subtype];
      // The weapon's own profile decides whether it uses ammo; if it does, the pickup's value is
      // added to that profile's ammo type.
      if (wd1.ammoCost != 0) {
        PlayerState2.addAmmo(wd1.type, this.info.value);
      }

      SoundManager.playSlot(1);
      HudRenderer.alertStartTime = GameScreen.frameTime + 500L;
      msg = HudRenderer.nextMessageSlot();
      msg.append("Got ");
      msg.append((Object)this.info.name);
      HudRenderer.commitDefaultMessage();
      WorldState.removeObject(this);

      if (isNewweapon) {
        StringBuffer weaponmsg = null;

        if (this.info.subtype == 0) {
          weaponmsg = new StringBuffer("You got the Axe!|Zombies beware...");
        } else if (this.info.subtype == 1) {
          weaponmsg = new StringBuffer("You got the Fire|Extinguisher! It|uses halon can-|isters to put out|fires.");
        } else if (this.info.subtype == 3) {
          weaponmsg = new StringBuffer("You got the|Shotgun!");
        } else if (this.info.subtype == 4) {
          weaponmsg = new StringBuffer("You got the|Chaingun! Precise|and deadly, but|it's an ammo hog.");
        } else if (this.info.subtype == 5) {
          weaponmsg = new StringBuffer("You got the Super|Shotgun! Fierce!");
        } else if (this.info.subtype == 7) {
          weaponmsg = new StringBuffer("You got the|Rocket Launcher!|w00t!");
        } else if (this.info.subtype == 6) {
          weaponmsg = new StringBuffer("You got the|Plasma Gun!");
        } else if (this.info.subtype == 8) {
          weaponmsg = new StringBuffer("You got the BFG!|We could tell you|what BFG stands|for, but this is|a family game.");
        }


        // Subtype 2 and subtypes above 8 have no announcement text, so weaponmsg stays null and
        // nothing is shown.
        if (weaponmsg != null) {
          WorldState.eventSource = 0;
          GameScreen.showMessage(weaponmsg, false);
        }
      }

      break;
    case 4:
      // Items are added one at a time; when the inventory refuses, the object stays and the
      // message pluralises the name by appending "s".
      if (!PlayerState2.addItem(this.info.subtype, 1)) {
        StringBuffer sb = HudRenderer.nextMessageSlot();
        sb.append("Can't hold more ");
        sb.append((Object)this.info.name);
        sb.append("s");
        HudRenderer.commitDefaultMessage();
      } else {
        PlayerState2.showGainFlash();
        SoundManager.playSlot(1);
        HudRenderer.alertStartTime = GameScreen.frameTime + 500L;
        msg = HudRenderer.nextMessageSlot();
        msg.append("Got ");
        msg.append((Object)this.info.name);
        HudRenderer.commitDefaultMessage();
        WorldState.removeObject(this);
        return;
      }
      return;
    case 7: 
    case 8: 
    case 9: 
    case 14: 
    case 15: 
    case 13: 
    // These categories and any unknown ones do nothing when touched.
    default:
      return;
    case 10:
      // Fire hazards hurt but are not consumed; category 11 deals the larger amounts.
      PlayerState2.showHitIndicator(null);
      PlayerState2.takeDamage(1, 2);
      HudRenderer.queueMessage("It burns!");
      return;
    case 11:
      PlayerState2.showHitIndicator(null);
      PlayerState2.takeDamage(10, 10);
      HudRenderer.queueMessage("It really burns!!");
      return;
    }

  }

  /**
   * Armour absorbs armorReduction first, and any shortfall is added to damage. With armour 3,
   * reduction 5 and damage 10, armour drops to 0 and health loses 12. Health is not clamped and
   * can go negative.
   */
  public final void applyDamage(int damage, int armorReduction) {
    int currentArmor;

    if ((currentArmor = this.body.stats.getPrimaryC()) < armorReduction) {
      damage += armorReduction - currentArmor;
      this.body.stats.setPrimaryC(0);
    } else {
      this.body.stats.setPrimaryC(currentArmor - armorReduction);
    }

    this.body.stats.setPrimaryA(this.body.stats.getPrimaryA() - damage);
  }

  /**
   * Scans wall actors firstWallIndex..lastWallIndex inclusive for category-7 objects with 0x200000,
   * whose low flag bits index wallSegs, and returns the last subtype-3 one, or null.
   */
  public static final Actor findKeyCarrier() {
    Actor swap = null;

    for (int i = WorldState.firstWallIndex; i <= WorldState.lastWallIndex; i++) {
      Actor act;
      if ((act = WorldState.objectPool[i]).info.category == 7 && (act.flags & 0x200000) != 0) {
        Line ln = MapRenderer.wallSegs[(act.flags & 0xffff) - 1];
        if (act.info.subtype == 3) {
          // Matching segments also have their texture changed as a side effect: 92 for subtype 3
          // and 91 for subtype 4.
          ln.texId = 92;
          swap = act;
        } else if (act.info.subtype == 4) {
          ln.texId = 91;
        }

      }
    }
    return swap;
  }

  public final void activate() {
    if ((this.flags & 0x40000) == 0) return;
    // Clearing 0x40000 first makes a repeated call return at the guard above.
    this.flags &= 0xfffbffff;
    GameScreen.requestUpdate();

    int chanceVal;
    Node ref1;
    switch (this.info.category) {
    case 1: {
      SoundManager.playSlot(0);
      PlayerState2.addXp(Stats.computeScore(this.body.stats));
      Node ref2 = MapRenderer.things[(this.flags & 0xffff) - 1];
      // 0xffffe1ff clears bits 9-12 of typeFlags before 0x400 is set.
      ref2.typeFlags = 0xffffe1ff & ref2.typeFlags | 0x400;

      // With 0x20000 set the thing is only marked 0x10000. Otherwise it gets 0x1000000 and wakeAt
      // runs on its own position, where this thing still counts because it has not yet been
      // dequeued.
      if ((this.flags & 0x20000) != 0) {
        ref2.typeFlags |= 65536;
      } else {
        ref2.typeFlags |= 16777216;

        wakeAt(ref2.x, ref2.y);
      }

      // The actor is unlinked before dropLoot, which still reads this actor's thing position to
      // place the drop.
      WorldState.dequeueActive(this);
      WorldState.unlinkObject(this);
      dropLoot();

      Node ref;
      // Subtype 7 places the two things stored right after its own thing index, once only, guarded
      // by 0x10000000. The first goes on the kill cell unless an object matching mask 65415 is
      // already there, in which case its owner gets 0x20000 instead.
      if (this.info.subtype == 7 && (this.flags & 0x10000000) == 0) {
        this.flags |= 268435456;
        ref = MapRenderer.things[(this.flags & 0xffff) + 0];
        if (null == WorldState.findObjectMatching(ref2.x, ref2.y, 65415)) {
          ref.typeFlags &= 0xfffeffff;
          ref.owner.body.goalX = ref.x = ref2.x;
          ref.owner.body.goalY = ref.y = ref2.y;
          MapRenderer.linkThing(ref);
          // Dividing the position by 64 (>> 6) turns it into a cell coordinate; for example x=320
          // is cell 5.
          WorldState.linkObject(ref.owner, ref.x >> 6, ref.y >> 6);
        } else {
          ref.owner.flags |= 131072;
        }

        // Place the second spawn on the first free neighbouring cell that the player does not occupy
        ref1 = MapRenderer.things[(this.flags & 0xffff) + 1];
        if (null != WorldState.findObjectMatching(ref2.x - 64, ref2.y, 65415) || ref2.x - 64 == GameScreen.targetX && ref2.y == GameScreen.targetY) {
          if (null != WorldState.findObjectMatching(ref2.x + 64, ref2.y, 65415) || ref2.x + 64 == GameScreen.targetX && ref2.y == GameScreen.targetY) {
            if (null != WorldState.findObjectMatching(ref2.x, ref2.y - 64, 65415) || ref2.x == GameScreen.targetX && ref2.y - 64 == GameScreen.targetY) {
              if (null != WorldState.findObjectMatching(ref2.x, ref2.y + 64, 65415) || ref2.x == GameScreen.targetX && ref2.y + 64 == GameScreen.targetY) {
                ref1.owner.flags |= 131072;
                // This break leaves the whole category-1 case, skipping the placement and linking
                // below; findTargetUnderCursor still runs at the end.
                break;
              } else {
                ref1.x = ref2.x;
                ref1.y = ref2.y + 64;
              }
            } else {
              ref1.x = ref2.x;
              ref1.y = ref2.y - 64;
            }
          } else {
            ref1.x = ref2.x + 64;
            ref1.y = ref2.y;
          }
        } else {
          ref1.x = ref2.x - 64;
          ref1.y = ref2.y;
        }

        ref1.owner.body.goalX = ref1.x;
        ref1.owner.body.goalY = ref1.y;
        ref1.typeFlags &= 0xfffeffff;
        MapRenderer.linkThing(ref1);
        WorldState.linkObject(ref1.owner, ref1.x >> 6, ref1.y >> 6);
      } else if (this.info.subtype == 12) {
        // The trigger is checked at cell (18,19), which is (1152,1216) in position units.
        WorldState.checkCellTrigger(18 << 6, 19 << 6, 256);
        // These subtype branches act only if the thing kept 0x1000000 after the branch above.
        if ((ref2.typeFlags & 0x1000000) != 0) {
          ref2.typeFlags = 0xfeffffff & ref2.typeFlags | 0x10000;
          this.flags |= 131072;
          PlayerState2.bossKilled = true;
          // Three explosions around the kill point, the side ones delayed by 33 and 66 so they play
          // one after another.
          Mover event = WorldState.startAnim(1, ref2.x + 16, ref2.y);
          event.startTime += 33L;
          event = WorldState.startAnim(1, ref2.x - 16, ref2.y);
          event.startTime += 66L;
          WorldState.startAnim(1, ref2.x, ref2.y);
        }
      } else if (this.info.subtype == 8) {
        WorldState.startAnim(1, ref2.x, ref2.y);
        if ((ref2.typeFlags & 0x1000000) != 0) {
          ref2.typeFlags = 0xfeffffff & ref2.typeFlags | 0x10000;
          this.flags |= 131072;
        }
      } else if (this.info.subtype == 13) {
        ref2.typeFlags = 0xfeffffff & ref2.typeFlags | 0x10000;
        this.flags |= 131072;
      }
      break;
    }
    case 10:
      WorldState.removeObject(this);
      HudRenderer.queueMessage("Fire cleared!");
      PlayerState2.addXp(2);
      break;
    case 2:
      WorldState.removeObject(this);
      break;
    case 12:
      switch (this.info.subtype) {
      case 1:
        Node ref = MapRenderer.things[(this.flags & 0xffff) - 1];
        WorldState.startAnim(1, ref.x, ref.y);
        break;
      case 2:
        Node ref2 = MapRenderer.things[(this.flags & 0xffff) - 1];
        // The roll is 0..255: below 2 traps (explosion, then removal), 2-3 gives category 3
        // subtype 23, 4-11 gives 3/22, 12-23 gives 4/25, 24-149 gives 3/21, 150-212 gives ammo of
        // subtype 0-4, and 213-255 gives nothing and the object is removed.
        if ((chanceVal = DoomRPG.random.nextInt() & 255) < 2) {
          WorldState.startAnim(1, ref2.x, ref2.y);
          HudRenderer.queueMessage("Trapped!");
          break;
        }
        if (chanceVal < 4) {
          this.info = EntityDef.findByCategoryAndSubtype((byte)3, (byte)23);
        } else if (chanceVal < 12) {
          this.info = EntityDef.findByCategoryAndSubtype((byte)3, (byte)22);
        } else if (chanceVal < 24) {
          this.info = EntityDef.findByCategoryAndSubtype((byte)4, (byte)25);
        } else if (chanceVal < 150) {
          this.info = EntityDef.findByCategoryAndSubtype((byte)3, (byte)21);
        } else if (chanceVal < 213) {
          this.info = EntityDef.findByCategoryAndSubtype((byte)6, (byte)((DoomRPG.random.nextInt() & 255) % 5));
        } else {
          break;
        }
        // A converted object is not removed. It becomes the chosen pickup in place, with the low 9
        // bits of its thing's typeFlags replaced by the new typeId.
        this.flags |= 134217728;
        ref2.typeFlags &= 0xfffffe00;
        ref2.typeFlags |= this.info.typeId;
        GameScreen.findTargetUnderCursor();
        return;
      case 3:
        HudRenderer.queueMessage("Door cleared!");
        PlayerState2.addXp(1);
        break;
      case 4:
        Node ref3 = MapRenderer.things[(this.flags & 0xffff) - 1];
        WorldState.startAnim(1, ref3.x, ref3.y);
        // On the second destroyed target, findKeyCarrier's tile decides which cell trigger fires
        // and the portal is turned off. A tile of 70 checks (384,128).
        WorldState.targetsDestroyed++;
        if (WorldState.targetsDestroyed == 2) {
          Actor foundSkull = findKeyCarrier();
          WorldState.portalActive = false;
          WorldState.checkCellTrigger(((foundSkull).tile % 32) << 6, ((foundSkull).tile / 32) << 6, 256);
        }
        break;
      default:
        break;
      }
      // Every category-12 subtype except a converted subtype 2 ends here, removed.
      WorldState.removeObject(this);
      break;
    default:
      break;
    }
    GameScreen.findTargetUnderCursor();
  }

  // Killed monsters may drop a random item on their cell
  public final void dropLoot() {
    // One random int drives every choice. The low byte gates the drop, bit 8 picks the special
    // table, bits 9-16 give the first chance value, and bits 17-24 give the rare roll.
    int rnd = DoomRPG.random.nextInt();

    byte agg = this.info.subtype;
    // No drop if loot was already rolled, for subtypes 1, 12 and 13, or when the low byte is below
    // 51 (51 of 256 rolls).
    if ((this.flags & 0x100000) != 0 || agg == 1 || agg == 12 || agg == 13 || (rnd & 255) < 51) return;
    // The flag is set before the subtype tables run, so an actor whose subtype has no entry below
    // (3, 4 or 5, for example) uses up its roll without dropping.
    this.flags |= 1048576;

    int sel = rnd >> 8;
    int valval = sel >> 1, newcat = -1, newsubtype = 0;
    boolean special = (sel & 1) != 0;
    int chancy = valval & 255;
    valval >>= 8;

    if (special) {
      // Below 115 gives subtype 20, from 115 to 229 gives 21, and 230 upward gives credits. The
      // value-based bonus widens the band for subtype 23: with value 467, 230-237 gives 23 and
      // 238-255 gives 22.
      if (chancy < 115) {
        newcat = 3;
        newsubtype = 20;
      } else if (chancy < 230) {
        newcat = 3;
        newsubtype = 21;
      } else {
        int add = 0;
        if (this.info.value == 294) add = 3;
        else if (this.info.value == 467) add = 8;
        else if (this.info.value == 640) add = 13;
        newcat = 3;
        if (chancy < 230 + add) {
          newsubtype = 23;
        } else {
          newsubtype = 22;
        }
      }
    } else {
      // weighted is true for 76 of 256 values of bits 9-16, and rare is true for 15 of 256 values
      // of bits 17-24.
      boolean weighted = (chancy < 76);
      chancy = valval & 255;
      boolean rare = (chancy < 15);
      if (agg == 0) {
        newcat = rare ? 16 : 6;
        newsubtype = weighted ? 2 : 1;
      } else if (agg == 2) {
        newcat = (rare || weighted) ? 16 : 6;
        newsubtype = 1;
      } else if (agg == 6) {
        newcat = 4;
        newsubtype = rare ? 26 : 25;
      } else if (agg == 7) {
        newcat = 3;
        newsubtype = 23;
      } else if (agg == 8) {
        newcat = rare ? 16 : 6;
        newsubtype = 3;
      } else if (agg == 9) {
        newcat = rare ? 16 : 6;
        newsubtype = 4;
      } else if (agg == 10) {
        if (weighted) {
          newcat = 4;
          newsubtype = rare ? 26 : 25;
        } else {
          newcat = 3;
          newsubtype = 23;
        }
      } else if (agg == 11) {
        newcat = 16;
        newsubtype = weighted ? 4 : 2;
      }
    }

    if (newcat != -1) {
      // Drops reuse a ring of 8 pool slots starting at firstSpawnIndex. The ninth drop takes back
      // the oldest one, unlinking it from wherever it lay.
      Actor oa = WorldState.objectPool[WorldState.firstSpawnIndex + WorldState.nextDropSlot];
      oa.info = EntityDef.findByCategoryAndSubtype((byte)newcat, (byte)newsubtype);
      WorldState.nextDropSlot = (WorldState.nextDropSlot + 1) % 8;

      WorldState.unlinkObject(oa);
      Node ref = MapRenderer.things[(oa.flags & 0xffff) - 1];

      // This clears the low 13 bits plus 0x10000 and 0x4000000; category 16 puts 0x4000000 back
      // below.
      ref.typeFlags &= 0xfbfee000;
      ref.typeFlags |= oa.info.typeId;
      ref.x = MapRenderer.things[(this.flags & 0xffff) - 1].x;
      ref.y = MapRenderer.things[(this.flags & 0xffff) - 1].y;
      ref.owner = oa;
      if (newcat == 16) ref.typeFlags |= 67108864;

      MapRenderer.linkThing(ref);
      WorldState.linkObject(oa, ref.x >> 6, ref.y >> 6);
    }
  }

  public final boolean chasePlayer() {
    // body.chaseSteps counts steps taken in this chase: subtypes 4 and 13 get up to three, others
    // one.
    int moveDist = ((this.info.subtype == 4 || this.info.subtype == 13) ? 3 : 1);
    // Only subtypes 1, 4, 5 and 13 can queue an attack once their steps are used up.
    boolean doShoot = (this.info.subtype == 5 || this.info.subtype == 4 || this.info.subtype == 1 || this.info.subtype == 13);

    Node ref = MapRenderer.things[(this.flags & 0xffff) - 1];
    // Squared distance to the player's current position; 4096 is 64 squared, so the checks below
    // mean within one cell.
    int distSq = (ref.x - GameScreen.currentX) * (ref.x - GameScreen.currentX) + (ref.y - GameScreen.currentY) * (ref.y - GameScreen.currentY);

    if (++this.body.chaseSteps < moveDist) {
      // The actor keeps stepping while it is off both axes of the player or more than a cell away;
      // the step itself aims at targetX and targetY.
      if ((ref.x != GameScreen.currentX && ref.y != GameScreen.currentY) || distSq > 4096) {
        if (moveTowards(ref.x, ref.y, GameScreen.targetX, GameScreen.targetY)) {
          WorldState.updatesPending = true;
          return true;
        }
      } else {
        // When already lined up and adjacent, the step count jumps to the limit so the attack
        // check below can pass this turn.
        this.body.chaseSteps = moveDist;
      }
    }

    if (this.body.chaseSteps == moveDist && doShoot && (ref.x == GameScreen.currentX || ref.y == GameScreen.currentY) && distSq <= 4096) {
      WorldState.collectObjectsAlongLine(ref.x, ref.y, GameScreen.currentX, GameScreen.currentY, this, 22151);
      // The shot is queued only when the line is empty or its single object is category 8.
      if (WorldState.hitCount == 0 || (WorldState.hitCount == 1 && WorldState.visibleHits[0].info.category == 8))
        enqueue();
    }
    // Returns true only after a successful step, which is what keeps think's loop going.
    return false;
  }

  public final void setPosition(int lx, int ly) {
    Node ref = MapRenderer.things[(this.flags & 0xffff) - 1];
    // Replaces the low 13 bits of typeFlags with this actor's typeId.
    ref.typeFlags = 0xffffe000 & ref.typeFlags | this.info.typeId;
    this.body.goalX = lx;
    this.body.goalY = ly;
    ref.x = this.body.goalX;
    ref.y = this.body.goalY;
    MapRenderer.linkThing(ref);

    // Running chasePlayer here treats the placement like an arrival, so the actor can step again
    // or attack.
    if (ref.x == this.body.goalX && ref.y == this.body.goalY) chasePlayer();
    GameScreen.requestUpdate();
  }

  public final boolean stepTowardTarget() {
    Node ref;
    if ((ref = MapRenderer.things[(this.flags & 0xffff) - 1]).x == this.body.goalX && ref.y == this.body.goalY) return false;

    // Each axis moves by moveDelta and is clamped at the goal. With x=100, goal 128 and delta 16,
    // x becomes 116 and then 128 instead of 132. Both axes may move in the same call.
    if (ref.x < this.body.goalX) {
      ref.x += GameScreen.moveDelta;
      if (ref.x > this.body.goalX) ref.x = this.body.goalX;
    } else if (ref.x > this.body.goalX) {
      ref.x -= GameScreen.moveDelta;
      if (ref.x < this.body.goalX) ref.x = this.body.goalX;
    }

    if (ref.y < this.body.goalY) {
      ref.y += GameScreen.moveDelta;
      if (ref.y > this.body.goalY) ref.y = this.body.goalY;
    } else if (ref.y > this.body.goalY) {
      ref.y -= GameScreen.moveDelta;
      if (ref.y < this.body.goalY) ref.y = this.body.goalY;
    }

    MapRenderer.linkThing(ref);
    if (ref.x == this.body.goalX && ref.y == this.body.goalY) chasePlayer();
    GameScreen.requestUpdate();
    return true;
  }

  public final void think() {
    Actor ts;
    boolean close = false;
    Node actorLoc = MapRenderer.things[(this.flags & 0xffff) - 1];

    int goalx = GameScreen.targetX, goaly = GameScreen.targetY;
    int distSq = (actorLoc.x - goalx) * (actorLoc.x - goalx) + (actorLoc.y - goaly) * (actorLoc.y - goaly);

    // If the last move has not finished drawing, the thing snaps to its goal and the chase
    // continues through chasePlayer until it stops stepping; no new decision is made this turn.
    if (actorLoc.x != this.body.goalX || actorLoc.y != this.body.goalY) {
      do {
        actorLoc.x = this.body.goalX;
        actorLoc.y = this.body.goalY;
      } while (chasePlayer());
      return;
    }

    this.body.attackTarget = null;
    if (this.info.subtype == 10) {
      this.flags &= 0xfeffffff;
      // 256 * 33 / 100 is 84, so 84 of 256 rolls scan the active ring. They look for another actor
      // within two cells (16384 is 128 squared) whose thing has 0x1000000, which is not already
      // claimed by 0x2000000, and whose cell holds no object matching mask 16263.
      if ((DoomRPG.random.nextInt() & 255) < 256 * 33 / 100 && 
        (ts = WorldState.activeHead) != null) {
        do {
          Node others = MapRenderer.things[(ts.flags & 0xffff) - 1];
          int intval;
          if ((intval = (others.x - actorLoc.x) * (others.x - actorLoc.x) + (others.y - actorLoc.y) * (others.y - actorLoc.y)) != 0 && intval <= 16384 && (others.typeFlags & 0x1000000) != 0 && (ts.flags & 0x2000000) == 0 && WorldState.findObjectMatching(others.x, others.y, 16383 - 120) == null) {
            this.flags |= 16777216;
            ts.flags |= 33554432;
            this.body.attackTarget = ts;
            enqueue();
            return;
          }
        } while ((ts = ts.body.next) != WorldState.activeHead);
      }

      // When no target was claimed, the alternate-attack bit flips, so the two action slots
      // alternate from turn to turn.
      this.flags ^= 8388608;
    }

    // monsterActionTypes keeps two entries per subtype: even for the normal attack, odd when
    // 0x800000 is set.
    AttackProfile ai = AttackProfile.profiles[
      ((this.flags & 0x800000) != 0) ?
      Stats.monsterActionTypes[this.info.subtype * 2 + 1] :
      Stats.monsterActionTypes[this.info.subtype * 2]];

    // Range is counted in cells plus one and then scaled by 64. Range 2 gives a radius of 192 and
    // a squared radius of 36864.
    int radius = (1 + ai.range) << 6;
    int radiusSq = radius * radius;

    // Attack only when lined up in range with nothing but a target or type-8 object in the way
    if ((actorLoc.x == goalx || actorLoc.y == goaly) && distSq <= radiusSq) {
      WorldState.collectObjectsAlongLine(actorLoc.x, actorLoc.y, goalx, goaly, this, 22151);
      if (WorldState.hitCount > 0) {
        // A category-12 object first in line becomes the attack target; a category-8 object only
        // allows the attack.
        if ((ts = WorldState.visibleHits[0]).info.category == 12) {
          this.body.attackTarget = ts;
          close = true;
        } else if (ts.info.category == 8) {
          close = true;
        }
      } else {
        close = true;
      }
    }

    // With range 0 or 1, halfRange is 0 and a close actor always attacks; otherwise it attacks on
    // 217 of 256 rolls.
    int halfRange = (1 + ai.range) / 2;
    if (close && (halfRange == 0 || (DoomRPG.random.nextInt() & 255) < 217)) {
      enqueue();
      return;
    }

    // halfRange turns into a squared distance in units here: range 3 gives 2 cells, then 128, then
    // 16384.
    halfRange <<= 6;
    halfRange *= halfRange;
    int destX = goalx + GameScreen.stepX;
    int destY = goaly + GameScreen.stepY;
    // When lined up and within half range, 38 of 256 rolls move the destination one cell farther
    // from the player on each axis where they differ, so the actor backs off.
    if (distSq <= halfRange && 
      (actorLoc.x == goalx || actorLoc.y == goaly) && 
      (DoomRPG.random.nextInt() & 255) < 38) {
      if (actorLoc.x < goalx) {
        destX -= 64;
      } else if (actorLoc.x > goalx) {
        destX += 64;
      }

      if (actorLoc.y < goaly) {
        destY -= 64;
      } else if (actorLoc.y > goaly) {
        destY += 64;
      }
    }

    if (moveTowards(actorLoc.x, actorLoc.y, destX, destY)) {
      // A fresh move resets the step count that chasePlayer uses once the actor arrives.
      this.body.chaseSteps = 0;
      WorldState.updatesPending = true;
      return;
    } else if (close) enqueue();
  }

  public final boolean isPathClear(int sx, int sy, int ex, int ey, int typeMask) {
    WorldState.collectObjectsAlongLine(sx, sy, ex, ey, this, typeMask);
    // A lone category-0 hit does not block when sx or sy equals one of its segment's endpoint
    // coordinates, for example a wall segment starting on the same row.
    if (WorldState.hitCount == 1 && WorldState.visibleHits[0].info.category == 0) {
      Line ln = MapRenderer.wallSegs[(WorldState.visibleHits[0].flags & 0xffff) - 1];
      if (sx == ln.start.x || sx == ln.end.x || sy == ln.start.y || sy == ln.end.y) {
        return true;
      }
    }
    if (WorldState.hitCount == 0) return true;
    return false;
  }

  public final boolean moveTowards(int lx, int ly, int tx, int ty) {
    int dist = 0;
    int bestDist = 9999;
    dirCount = 0;
    // Subtype 4 drops mask bits 0x400 and 0x800, subtypes 6 and 7 drop 0x800, and subtype 10 drops
    // 0x400, so those object types no longer block them.
    int typeMask = 65415;
    if (this.info.subtype == 4) typeMask &= 0xfffff3ff;
    else if (this.info.subtype == 6 || this.info.subtype == 7) typeMask &= 0xfffff7ff;
    else if (this.info.subtype == 10) typeMask &= 0xfffffbff;

    // Directions are tried right, left, down, up. Each open direction is scored by pathDistance
    // from the neighbour cell; a lower score replaces the list and an equal score joins it.
    if (isPathClear(lx, ly, lx + 64, ly, typeMask)) {
      if ((dist = pathDistance((lx >> 6) + 1, ly >> 6, tx >> 6, ty >> 6, 0, typeMask)) < bestDist) {
        bestDist = dist;
        dirCount = 1;
        dirBuffer[0] = 2;
      } else if (dist == bestDist) dirBuffer[dirCount++] = 2;
    }

    if (isPathClear(lx, ly, lx - 64, ly, typeMask)) {
      if ((dist = pathDistance((lx >> 6) - 1, ly >> 6, tx >> 6, ty >> 6, 1, typeMask)) < bestDist) {
        bestDist = dist;
        dirCount = 1;
        dirBuffer[0] = 3;
      } else if (dist == bestDist) dirBuffer[dirCount++] = 3;
    }

    if (isPathClear(lx, ly, lx, ly + 64, typeMask)) {
      if ((dist = pathDistance(lx >> 6, (ly >> 6) + 1, tx >> 6, ty >> 6, 2, typeMask)) < bestDist) {
        bestDist = dist;
        dirCount = 1;
        dirBuffer[0] = 1;
      } else if (dist == bestDist) dirBuffer[dirCount++] = 1;
    }

    if (isPathClear(lx, ly, lx, ly - 64, typeMask)) {
      if ((dist = pathDistance(lx >> 6, (ly >> 6) - 1, tx >> 6, ty >> 6, 3, typeMask)) < bestDist) {
        dirCount = 1;
        dirBuffer[0] = 0;
      } else if (dist == bestDist) {
        dirBuffer[dirCount++] = 0;
      }
    }

    if (dirCount != 0) {
      // (random & 3) % dirCount picks among the tied directions. With 3 ties the values 0..3 map
      // to 0, 1, 2, 0.
      switch (dirBuffer[(DoomRPG.random.nextInt() & 3) % dirCount]) {
      case 2:
        this.body.goalX = lx + 64;
        this.body.goalY = ly;
        break;
      case 3:
        this.body.goalX = lx - 64;
        this.body.goalY = ly;
        break;
      case 1:
        this.body.goalX = lx;
        this.body.goalY = ly + 64;
        break;
      case 0:
        this.body.goalX = lx;
        this.body.goalY = ly - 64;
        break;
      }

      // The actor moves to its destination cell right away, while stepTowardTarget animates the
      // drawn position later.
      WorldState.unlinkObject(this);
      WorldState.linkObject(this, this.body.goalX >> 6, this.body.goalY >> 6);
      return true;
    }
    // False means all four neighbours are blocked.
    return false;
  }

  public final int pathDistance(int sx, int sy, int ex, int ey, int type, int typeMask) {
    // Greedy two-step look-ahead in cell coordinates. Each step takes the open neighbour closest
    // to the end cell, the first in +x, -x, +y, -y order on ties, and stays put if none is open.
    if (sx == ex && sy == ey) return 0;

    int bestDist, estDistance, i;
    for (i = 0; i < 2; i++) {
      bestDist = 999999;
      int deltax = 0, deltay = 0;

      for (int j = 0; j < 4; j++) {
        int px = 0, py = 0;
        switch (j) {
        case 0:
          px = 1;
          py = 0;
          break;
        case 1:
          px = -1;
          py = 0;
          break;
        case 2:
          px = 0;
          py = 1;
          break;
        case 3:
          px = 0;
          py = -1;
          break;
        }

        if (isPathClear(sx << 6, sy << 6, (sx + px) << 6, (sy + py) << 6, typeMask) && 
          (estDistance = (sx + px - ex) * (sx + px - ex) + (sy + py - ey) * (sy + py - ey)) < bestDist) {
          bestDist = estDistance;
          deltax = px;
          deltay = py;
        }
      }

      sx += deltax;
      sy += deltay;
      pathBuffer[i * 2] = sx;
      pathBuffer[i*2+1] = sy;
      // Reaching the end cell on the first step returns 0 and on the second returns 1. Otherwise
      // the result is 2 plus the squared distance left: from (5,5) toward (8,5) with nothing
      // blocking, it returns 2 + 1 = 3.
      if (sx == ex && sy == ey) break;
    }

    if (i == 2) {
      sx = pathBuffer[2];
      sy = pathBuffer[3];
      i += (sx - ex) * (sx - ex) + (sy - ey) * (sy - ey);
    }
    return i;
  }

  public final int distanceSqTo(int tx, int ty) {
    // Things measure from their position. Wall segments measure from their midpoint with integer
    // halves, so a segment from (0,0) to (64,0) uses (32,0).
    if ((this.flags & 0x200000) == 0) {
      Node ref1;
      return ((ref1 = MapRenderer.things[(this.flags & 0xffff) - 1]).x - tx) * (ref1.x - tx) + 
        (ref1.y - ty) * (ref1.y - ty);
    }
    Line ln;
    int midX = (ln = MapRenderer.wallSegs[(this.flags & 0xffff) - 1]).start.x + (ln.end.x - ln.start.x) / 2;
    int midY = ln.start.y + (ln.end.y - ln.start.y) / 2;
    return (midX - tx) * (midX - tx) + (midY - ty) * (midY - ty);
  }

  public final void enqueue() {
    // 0x10000 prevents a second insertion. The actor is pushed onto the front, so the most
    // recently queued actor is first in the list.
    if ((this.flags & 0x10000) != 0) return;
    this.flags |= 65536;
    this.body.nextQueued = WorldState.pendingObject;
    WorldState.pendingObject = this;
  }

  public static final void wakeAt(int lx, int ly) {
    Actor ts;
    if ((ts = WorldState.activeHead) == null) return;

    int cnt = 0;
    // The walk runs backwards from activeHead.prev and stops before the head itself. The first
    // matching thing at (lx,ly) keeps 0x1000000, and each later match loses it, gaining 0x10000
    // and actor flag 0x20000.
    for (ts = ts.body.prev; ts != WorldState.activeHead; ts = ts.body.prev) {
      Node ref2;
      if ((ref2 = MapRenderer.things[(ts.flags & 0xffff) - 1]).x == lx && ref2.y == ly && ((ref2.typeFlags & 0x1000000) != 0)) {
        if (++cnt > 1) {
          ref2.typeFlags = 0xfeffffff & ref2.typeFlags | 0x10000;
          ts.flags |= 131072;
        }
      }
    }
  }
}
