/**
 * Holds the player's run-wide state in static fields and applies changes to it: experience and
 * level-ups, health, armor, funds, items, ammo, weapon choice, damage, death and per-level timing
 * and completion masks. init must run first, since it creates the Stats object that most methods
 * read, and then calls reset for the starting values. startLevel and endLevel (or die) bracket
 * each level, and tick advances the level's tick count and counts down the berserk tint that
 * useItem applies to MapRenderer's floor and ceiling colors. Damage flows from takeDamage through
 * the dog, then armor, then health, down to die, while addXp loops through levelUp, and nextWeapon
 * and previousWeapon settle on a weapon through selectWeapon. HUD text is written into
 * HudRenderer.nextMessageSlot and then published with commitDefaultMessage.
 */
public final class PlayerState2 {
   public static Actor pendingMonster;
   public static Actor dogTarget;
   /**
    * One count per item id 25 to 29, indexed by itemId - 25 in useItem and addItem.
    */
   public static final byte[] itemCounts = new byte[5];
   /**
    * Indexed by AttackProfile.type. Slot 5 also serves as the dog's remaining hit points in
    * takeDamage.
    */
   public static final byte[] ammo = new byte[6];
   /**
    * One bit per weapon index 0 to 11. Bits 9 to 11 belong to the dog weapons that takeDamage and
    * useDogCollar handle.
    */
   public static int weaponMask;
   public static int keysHeld;
   public static int level;
   public static int xp;
   public static int xpToNextLevel;
   public static int currentWeapon;
   public static int funds;
   public static Stats stats;
   public static boolean bossKilled;
   public static boolean invulnerable;
   public static boolean noclip;
   public static int stashedWeapons;
   /**
    * Ticks left on the berserk tint. useItem adds 31 per use, and tick counts it down.
    */
   public static int berserkTimer;
   public static int savedCeilingColor;
   public static int savedFloorColor;
   public static long levelStartTime;
   public static long totalTime;
   public static int levelTicks;
   public static int totalTicks;
   /**
    * These three masks use bit mapNumber - 1, so map 1 sets bit 0.
    */
   public static int completedMask;
   public static int allKilledMask;
   public static int allSecretsMask;
   public static int levelXp;
   public static int deathCount;
   public static StringBuffer notebookText;
   public static final String[] locationNames = new String[]{
      "Entrance", "Junction", "Sector 1", "Sector 2", "Sector 3", "Sector 4", "Sector 5", "Sector 6", "Sector 7", "Junction", "Reactor"
   };

   public static final void tick() {
      // Each tick counts toward the level, and endLevel or die adds the total into totalTicks.
      levelTicks++;
      // The decrement only happens while the timer is nonzero, so the restore runs once, on the
      // tick that reaches zero.
      if (berserkTimer != 0 && --berserkTimer == 0) {
         HudRenderer.pushMessage("Berserker expired!", true);

         // Writes back the colors that useItem saved before tinting every column.
         for (int i = 0; i < MapRenderer.screenWidth; i++) {
            MapRenderer.floorColors[i] = savedFloorColor;
            MapRenderer.ceilingColors[i] = savedCeilingColor;
         }

         GameScreen.requestUpdate();
      }
   }

   public static final void startLevel() {
      // Only this level's clock, ticks and XP restart here. The run totals carry on.
      levelStartTime = System.currentTimeMillis();
      levelTicks = 0;
      levelXp = 0;
      berserkTimer = 0;
      dogTarget = null;
      notebookText = new StringBuffer(128);
      // Weapons stashed during the previous level come back at the start of the next.
      if (stashedWeapons != 0) {
         restoreWeapons();
      }
   }

   public static final void endLevel(boolean completed) {
      // Uses the same time and tick accumulation as die, so a level's time is counted once
      // whichever way the level ends.
      totalTime = totalTime + (System.currentTimeMillis() - levelStartTime);
      totalTicks += levelTicks;
      // Map 2 never sets a completion bit. On other maps, completing map 3 sets bit 2.
      if (completed && MapRenderer.mapNumber != 2) {
         completedMask |= 1 << MapRenderer.mapNumber - 1;
         int[] counts;
         // A map with no flag-8 lines gives {0, 0}, which counts as all found.
         if ((counts = countMarkedLines())[0] == counts[1]) {
            allSecretsMask |= 1 << MapRenderer.mapNumber - 1;
         }

         // Likewise, a map with no bodied entities counts as all killed.
         if ((counts = countKilledEntities())[0] == counts[1]) {
            allKilledMask |= 1 << MapRenderer.mapNumber - 1;
         }
      }

      // Berserk and the dog target do not carry into the next level. The tint colors themselves
      // are not restored here.
      berserkTimer = 0;
      dogTarget = null;
   }

   // Counts lines carrying flag 8 and, of those, the ones also carrying flag 64; returns {marked, total}.
   public static final int[] countMarkedLines() {
      int total = 0;
      int marked = 0;

      // Walks every wall segment of the loaded map, so the result depends on MapRenderer.wallSegs
      // being current.
      for (int index = 0; index < MapRenderer.wallSegs.length; index++) {
         Line line;
         if (((line = MapRenderer.wallSegs[index]).lineFlags & 8) != 0) {
            total++;
            if ((line.lineFlags & 64) != 0) {
               marked++;
            }
         }
      }

      return new int[]{marked, total};
   }

   // Counts entities that have a body and, of those, the ones already killed; returns {killed, total}.
   public static final int[] countKilledEntities() {
      int total = 0;
      int killed = 0;

      // Only the first objectCount entries of the pool are in use.
      for (int index = 0; index < WorldState.objectCount; index++) {
         if (null != WorldState.objectPool[index].body) {
            total++;
            // The low 16 bits of an entity's flags are a 1-based index into MapRenderer.things. The
            // entity counts when bit 24 of that thing's typeFlags or bit 17 of its own flags is set.
            if (((MapRenderer.things[(WorldState.objectPool[index].flags & 65535) - 1].typeFlags & 16777216) != 0 || (WorldState.objectPool[index].flags & 131072) != 0)) {
               killed++;
            }
         }
      }

      return new int[]{killed, total};
   }

   public static final void stashWeapons() {
      // The previous stash is overwritten, not merged, so stashing twice before a restore loses
      // the first stash.
      stashedWeapons = weaponMask;
      weaponMask = 0;
      currentWeapon = 0;
      GameScreen.requestUpdate();
   }

   public static final void restoreWeapons() {
      // Merges with weapons picked up while stashed. If the current weapon is not in the mask,
      // nextWeapon picks the next usable one.
      weaponMask |= stashedWeapons;
      stashedWeapons = 0;
      if ((weaponMask & 1 << currentWeapon) == 0) {
         nextWeapon();
      }

      GameScreen.requestUpdate();
   }

   public static final void selectWeapon(int weapon) {
      StringBuffer path;
      (path = new StringBuffer()).append("/");
      path.append(weapon);
      path.append(".mid");
      SoundManager.playTrack(path.toString(), false);
      // A redraw is requested only on a real change.
      if (currentWeapon != weapon) {
         GameScreen.requestUpdate();
      }

      currentWeapon = weapon;
   }

   // type: 0 health, 1 armor, 2 funds, 3 XP
   public static final void addStat(int type, int amount) {
      switch(type) {
         case 0:
            addHealth(amount);
            // Only a loss shows the hit indicator, and with no attacker, so its direction is 0.
            if (amount < 0) {
               showHitIndicator(null);
            }
            break;
         case 1:
            addArmor(amount);
            break;
         case 2:
            addFunds(amount);
            break;
         case 3:
            addXp(amount);
      }
   }

   public static final boolean hasEnough(int type, int amount) {
      // An unknown type passes. On failure the shortfall is reported on the HUD and false is
      // returned, so callers only need to test the result.
      switch(type) {
         case 0:
            // Health is read from primaryA and armor from primaryC, the same fields addHealth and
            // addArmor change.
            if (stats.getPrimaryA() < amount) {
               HudRenderer.queueMessage("Insufficient health!");
               return false;
            }
            break;
         case 1:
            if (stats.getPrimaryC() < amount) {
               HudRenderer.queueMessage("Insufficient armor!");
               return false;
            }
            break;
         case 2:
            if (funds < amount) {
               HudRenderer.queueMessage("Insufficient funds!");
               return false;
            }
            break;
         case 3:
            if (xp < amount) {
               HudRenderer.queueMessage("Insufficient XP!");
               return false;
            }
      }

      return true;
   }

   public static final void addXp(int amount) {
      StringBuffer message;
      (message = HudRenderer.nextMessageSlot()).append("Gained ");
      message.append(amount);
      message.append(" XP!");
      HudRenderer.commitDefaultMessage();
      // levelXp takes the full gain. The loop allows several level-ups from one gain: at level 1
      // with xp 70, gaining 130 gives 200-80=120, then 120-100=20 at level 3.
      xp = xp + amount;
      levelXp += amount;

      while (xp >= xpToNextLevel) {
         xp -= xpToNextLevel;
         levelUp();
      }
   }

   public static final void levelUp() {
      level++;
      // The threshold is recomputed for the new level. Level 2 needs 100 XP, level 3 needs 120.
      xpToNextLevel = xpForLevel(level);
      SoundManager.playTrack("/e.mid", true);
      SoundManager.playSlot(2);
      StringBuffer message = new StringBuffer(100);
      message.append(GameFlow.getText("Level up!"));
      message.append('|');
      message.append("Level: ");
      message.append(level);
      message.append('|');
      // The random int is masked to 0..255 first, so the remainder is never negative. Gains are 3
      // to 5 for maximum health and armor and 1 or 2 for the four secondary stats.
      int healthGain = 3 + (DoomRPG.random.nextInt() & 255) % 3;
      int base;
      // Each stat is capped at 99. With a maximum of 97 and a roll of 4, the gain becomes 2, and
      // at 99 it becomes 0 and its line is left out of the message.
      if ((base = stats.getPrimaryB()) + healthGain > 99) {
         healthGain = 99 - base;
      }

      if (healthGain != 0) {
         stats.setPrimaryB(base + healthGain);
         message.append("Max Health: +");
         message.append(healthGain);
         message.append('|');
      }

      // Health is set to the new maximum even when the maximum did not grow, which matches the
      // closing "Health restored." line.
      stats.setPrimaryA(base + healthGain);
      int armorGain = 3 + (DoomRPG.random.nextInt() & 255) % 3;
      if ((base = stats.getPrimaryD()) + armorGain > 99) {
         armorGain = 99 - base;
      }

      if (armorGain != 0) {
         stats.setPrimaryD(base + armorGain);
         message.append("Max Armor: +");
         message.append(armorGain);
         message.append('|');
      }

      int gain = 1 + (DoomRPG.random.nextInt() & 255) % 2;
      if (stats.getSecondaryA() + gain > 99) {
         gain = 99 - stats.getSecondaryA();
      }

      if (gain != 0) {
         stats.setSecondaryA(stats.getSecondaryA() + gain);
         message.append("Defense: +");
         message.append(gain);
         message.append('|');
      }

      gain = 1 + (DoomRPG.random.nextInt() & 255) % 2;
      if (stats.getSecondaryB() + gain > 99) {
         gain = 99 - stats.getSecondaryB();
      }

      if (gain != 0) {
         stats.setSecondaryB(stats.getSecondaryB() + gain);
         message.append("Strength: +");
         message.append(gain);
         message.append('|');
      }

      gain = 1 + (DoomRPG.random.nextInt() & 255) % 2;
      if (stats.getSecondaryC() + gain > 99) {
         gain = 99 - stats.getSecondaryC();
      }

      if (gain != 0) {
         stats.setSecondaryC(stats.getSecondaryC() + gain);
         message.append("Agility: +");
         message.append(gain);
         message.append('|');
      }

      gain = 1 + (DoomRPG.random.nextInt() & 255) % 2;
      if (stats.getSecondaryD() + gain > 99) {
         gain = 99 - stats.getSecondaryD();
      }

      if (gain != 0) {
         stats.setSecondaryD(stats.getSecondaryD() + gain);
         message.append("Accuracy: +");
         message.append(gain);
         message.append('|');
      }

      message.append('|');
      message.append("Health restored.");
      // The level-up text is shown only when the screen is not in state 8. The stat changes apply
      // either way.
      if (GameScreen.state != 8) {
         WorldState.eventSource = 0;
         GameScreen.showMessage(message, false);
      }
   }

   public static final int xpForLevel(int targetLevel) {
      // Grows linearly: 80 at level 1, plus 20 per level after that.
      return 80 + (targetLevel - 1) * 20;
   }

   public static final boolean addFunds(int amount) {
      // No cap and no check, so a negative amount can take funds below zero. hasEnough is the
      // guard callers use before spending.
      funds = funds + amount;
      return true;
   }

   public static final void init() {
      stats = new Stats();
      reset();
   }

   public static final void addHealth(int amount) {
      // Only a positive amount triggers the gain flash. Losses are signalled by the caller through
      // showHitIndicator.
      if (amount > 0) {
         showGainFlash();
      }

      int before;
      // Health is capped at the maximum in primaryB. A negative amount is not floored here, so
      // takeDamage and die clamp it to 0 themselves.
      if ((before = stats.getPrimaryA()) + amount > stats.getPrimaryB()) {
         stats.setPrimaryA(stats.getPrimaryB());
      } else {
         stats.setPrimaryA(before + amount);
      }

      // The message reports the real gain after capping. At 28 of 30, adding 10 reports 2.
      if (stats.getPrimaryA() > before) {
         StringBuffer message;
         (message = HudRenderer.nextMessageSlot()).append("Gained ");
         message.append(stats.getPrimaryA() - before);
         message.append(" health");
         HudRenderer.commitDefaultMessage();
      }
   }

   public static final void reset() {
      // allKilledMask and allSecretsMask are left as they are here.
      HudRenderer.defaultMessage.setLength(0);
      HudRenderer.messageCount = 0;
      pendingMonster = null;
      bossKilled = false;
      level = 1;
      xp = 0;
      xpToNextLevel = xpForLevel(level);
      keysHeld = 0;
      funds = 0;

      for (int index = 0; index < ammo.length; index++) {
         ammo[index] = 0;
      }

      // The run starts with weapon 2 only, 8 units of ammo type 1 and 30 maximum health and armor.
      // Health starts full and armor starts empty.
      ammo[1] = 8;
      currentWeapon = 2;
      weaponMask = 1 << currentWeapon;
      stats.setPrimaryB(30);
      stats.setPrimaryA(30);
      stats.setPrimaryD(30);
      stats.setPrimaryC(0);
      stats.setSecondaryA(16);
      stats.setSecondaryB(12);
      stats.setSecondaryC(14);
      stats.setSecondaryD(16);
      // id -1 is a marker value on Stats that is set here.
      stats.id = -1;
      totalTime = 0L;
      totalTicks = 0;
      completedMask = 0;
      deathCount = 0;
   }

   public static final void addArmor(int amount) {
      if (amount > 0) {
         showGainFlash();
      }

      int before = stats.getPrimaryC();
      // Armor is capped at the maximum in primaryD, in the same way addHealth caps health.
      if (stats.getPrimaryC() + amount > stats.getPrimaryD()) {
         stats.setPrimaryC(stats.getPrimaryD());
      } else {
         stats.setPrimaryC(before + amount);
      }

      if (stats.getPrimaryC() > before) {
         StringBuffer message;
         (message = HudRenderer.nextMessageSlot()).append("Gained ");
         message.append(stats.getPrimaryC() - before);
         message.append(" armor");
         HudRenderer.commitDefaultMessage();
      }
   }

   public static final void showGainFlash() {
      // Arms a 500 ms flash. alertActive -1 marks a gain, while showHitIndicator sets 1 for a hit.
      HudRenderer.alertEndTime = GameScreen.frameTime + 500L;
      HudRenderer.alertActive = -1;
   }

   public static final int getRelativeDirection(int fromX, int fromY, int heading, int toX, int toY) {
      // Only the low 8 bits of the heading matter, and only the four quarter turns 0, 64, 128 and
      // 192 give a direction. Any other heading, or a target on the same cell, returns 0.
      switch(heading & 255) {
         case 0:
            // The Y difference is tested before X, so a diagonal offset is classed by Y. Each
            // quarter turn adds 1 modulo 4: a target at a larger Y gives 1, 2, 3 and 0 for
            // headings 0, 64, 128 and 192.
            if (toY > fromY) {
               return 1;
            }

            if (toY < fromY) {
               return 3;
            }

            if (toX < fromX) {
               return 2;
            }

            if (toX > fromX) {
               return 0;
            }
            break;
         case 64:
            if (toY > fromY) {
               return 2;
            }

            if (toY < fromY) {
               return 0;
            }

            if (toX < fromX) {
               return 3;
            }

            if (toX > fromX) {
               return 1;
            }
            break;
         case 128:
            if (toY > fromY) {
               return 3;
            }

            if (toY < fromY) {
               return 1;
            }

            if (toX < fromX) {
               return 0;
            }

            if (toX > fromX) {
               return 2;
            }
            break;
         case 192:
            if (toY > fromY) {
               return 0;
            }

            if (toY < fromY) {
               return 2;
            }

            if (toX < fromX) {
               return 1;
            }

            if (toX > fromX) {
               return 3;
            }
      }

      return 0;
   }

   public static final void showHitIndicator(Actor attacker) {
      // Hits taken while invulnerable show no indicator, flash or shake.
      if (!invulnerable) {
         HudRenderer.alertEndTime = GameScreen.frameTime + 500L;
         Node thing;
         if (attacker != null) {
            // The attacker's position is taken from its thing's x and y.
            thing = MapRenderer.things[(attacker.flags & 65535) - 1];
            // The direction is taken relative to the player's current cell and heading.
            HudRenderer.alertKind = getRelativeDirection(GameScreen.currentX, GameScreen.currentY, GameScreen.currentHeading, thing.x, thing.y);
         } else {
            HudRenderer.alertKind = 0;
         }

         HudRenderer.alertActive = 1;
         // The alert is shown before the shake and vibration start.
         GameScreen.shakeAndVibrate(500, 1, 250);
      }
   }

   public static final void takeDamage(int healthDamage, int armorDamage) {
      if (!invulnerable) {
         StringBuffer message = HudRenderer.nextMessageSlot();
         // "Crit!" is added only for hits aimed at the player, that is when BattleAction has no
         // target.
         if (BattleAction.target == null && BattleAction.critical) {
            message.append("Crit! ");
         }

         boolean dogDied = false;
         // While a dog weapon is selected and the dog has points left, the whole hit goes to
         // ammo[5] and none reaches armor or health.
         if ((currentWeapon == 9 || currentWeapon == 10 || currentWeapon == 11) && ammo[5] > 0) {
            // The dog absorbs the whole hit
            BattleAction.setupBlockIcon();
            message.append("Dog took ");
            ammo[5] = (byte)(ammo[5] - (healthDamage + armorDamage));
            if (ammo[5] <= 0) {
               Node thing;
               if (dogTarget != null) {
                  (thing = MapRenderer.things[(dogTarget.flags & 0xffff) - 1]).typeFlags = thing.typeFlags & -73728 | 16777216;
                  thing.typeFlags |= 1024;
                  thing.typeFlags |= dogTarget.info.typeId;
                  dogTarget.flags &= -131073;
                  thing.x = GameScreen.targetX;
                  thing.y = GameScreen.targetY;
                  MapRenderer.linkThing(thing);
               } else {
                  byte soundType;
                  if (currentWeapon == 11) {
                     soundType = 22;
                  } else if (currentWeapon == 10) {
                     soundType = 21;
                  } else {
                     soundType = 20;
                  }

                  // With no collared actor, a sprite of type 20, 21 or 22 is placed for weapon 9,
                  // 10 or 11.
                  WorldState.placeSprite(soundType, (byte)2, GameScreen.targetX, GameScreen.targetY);
               }

               ammo[5] = 0;
               // -3585 clears bits 9 to 11, removing all three dog weapons, and nextWeapon then
               // moves off the dead dog's weapon.
               weaponMask &= -3585;
               nextWeapon();
               dogDied = true;
            }

            message.append(healthDamage + armorDamage);
            armorDamage = 0;
            healthDamage = 0;
         } else {
            message.append(healthDamage + armorDamage);
         }

         message.append(" damage!");
         if (dogDied) {
            message.append(" Dog died!");
         }

         HudRenderer.commitDefaultMessage();
         // The damage message is committed even for a zero hit, but the stats change only when
         // some damage remains.
         if (healthDamage + armorDamage != 0) {
            int armorBefore;
            // Armor absorbs the armor part first, and any excess moves to health. With armor 5,
            // armorDamage 8 and healthDamage 2, armor drops to 0 and health takes 5.
            if ((armorBefore = stats.getPrimaryC()) < armorDamage) {
               healthDamage += armorDamage - stats.getPrimaryC();
               stats.setPrimaryC(0);
            } else {
               stats.setPrimaryC(armorBefore - armorDamage);
            }

            // Health as a fraction of max health, scaled to 0..256
            int ratioBefore = (stats.getPrimaryA() << 16) / (stats.getPrimaryB() << 8);
            int ratioAfter;
            // No warning is shown for a hit that leaves the ratio at 0 or below, because death
            // follows. Only one warning is posted, with Near Death taking priority.
            if ((ratioAfter = (stats.getPrimaryA() - healthDamage << 16) / (stats.getPrimaryB() << 8)) > 0) {
               if (ratioBefore > 26 && ratioAfter <= 26) {
                  (message = HudRenderer.beginMessageSlot(true)).append(GameFlow.getText("Near Death!"));
                  HudRenderer.commitMessage(true);
               } else if (ratioBefore > 78 && ratioAfter <= 78) {
                  (message = HudRenderer.beginMessageSlot(true)).append(GameFlow.getText("Low Health!"));
                  HudRenderer.commitMessage(true);
               } else if (armorBefore > 0 && stats.getPrimaryC() == 0) {
                  (message = HudRenderer.beginMessageSlot(true)).append(GameFlow.getText("Armor Gone!"));
                  HudRenderer.commitMessage(true);
               }
            }

            // Health is applied before the death check, and the state 3 to state 1 change happens
            // before die can switch to state 12.
            addHealth(-healthDamage);
            if (GameScreen.state == 3) {
               GameScreen.setState(1);
            }

            if (stats.getPrimaryA() <= 0) {
               stats.setPrimaryA(0);
               die();
            }
         }
      }
   }

   public static final void die() {
      // The state 12 guard stops a second call from adding the time, ticks or death count again.
      if (GameScreen.state != 12) {
         totalTime = totalTime + (System.currentTimeMillis() - levelStartTime);
         totalTicks += levelTicks;
         deathCount++;
         SoundManager.playSlot(0);
         GameScreen.shakeAndVibrate(0, 0, 750);
         GameScreen.setState(12);
      }
   }

   public static final boolean fireWeapon(Actor target) {
      // Firing is allowed when nothing is stashed, or when the current weapon's bit is still set.
      if (stashedWeapons == 0 || (weaponMask & 1 << currentWeapon) != 0) {
         AttackProfile weapon = AttackProfile.profiles[currentWeapon];
         byte available = ammo[weapon.type];
         // A weapon with an ammo cost of 0 or less always fires. Otherwise the ammo of its type
         // must cover the cost, and a shortfall returns false without starting the action.
         if (weapon.ammoCost > 0 && available - weapon.ammoCost < 0) {
            HudRenderer.pushMessage("Not enough ammo!", true);
            return false;
         } else {
            available = (byte)(available - weapon.ammoCost);
            ammo[weapon.type] = available;
            BattleAction.begin(null, target);
            return true;
         }
      } else {
         return false;
      }
   }

   public static final boolean useDogCollar() {
      // Searches from the player's cell to the cell one step ahead, and only the first hit is
      // considered.
      int endX = GameScreen.currentX + GameScreen.stepX;
      int endY = GameScreen.currentY + GameScreen.stepY;
      WorldState.collectObjectsAlongLine(GameScreen.currentX, GameScreen.currentY, endX, endY, null, 22151);
      if (WorldState.hitCount == 0) {
         HudRenderer.queueMessage("No dog within range");
         return false;
      } else {
         Actor hit = WorldState.visibleHits[0];
         // The target must have category 1 and subtype 1. Each rejection queues its own HUD
         // message and returns false.
         if (hit.info.category != 1) {
            HudRenderer.queueMessage("Bad target for Dog Collar");
            return false;
         } else if (hit.info.subtype != 1) {
            StringBuffer message;
            (message = HudRenderer.nextMessageSlot()).append("Dog Collar won't fit ");
            message.append((Object) hit.info.name);
            message.append('\u007f');
            HudRenderer.commitDefaultMessage();
            return false;
         } else {
            dogTarget = hit;
            // Collaring clears the three dog weapon bits, then enters state 11 with a 200 ms timer
            // and resets captureStep.
            weaponMask &= -3585;
            BattleAction.setupSummonIcon(-1);
            GameScreen.captureStep = 0;
            GameScreen.captureTime = GameScreen.frameTime + 200L;
            GameScreen.setState(11);
            return true;
         }
      }
   }

   public static final void useItem(byte itemId) {
      EntityDef item = EntityDef.findByCategoryAndSubtype((byte)4, itemId);
      // The slot comes from itemId while the switch below uses item.subtype. Nothing happens when
      // the count is 0.
      byte slot = (byte)(itemId - 25);
      if (itemCounts[slot] != 0) {
         switch(item.subtype) {
            case 25:
            case 26:
               addHealth(item.value);
               SoundManager.playSlot(1);
               break;
            case 27:
               // 200 is above the maximum of 99 set by levelUp, so both health and armor end up
               // full.
               addHealth(200);
               addArmor(200);
               SoundManager.playSlot(1);
               break;
            case 28:
               HudRenderer.queueMessage("Berserker activated!");
               // The original colors are saved only when berserk is not already running, so a
               // second use keeps the first colors for tick to restore and only adds time.
               if (berserkTimer == 0) {
                  savedCeilingColor = MapRenderer.ceilingColors[0];
                  savedFloorColor = MapRenderer.floorColors[0];
                  int[] colors1 = MapRenderer.ceilingColors;
                  int[] colors2 = MapRenderer.floorColors;
                  // Blend the first color halfway towards red, then copy it to the rest
                  colors1[0] = (colors1[0] & 16711422) + 16646144 >> 1 | -16777216;
                  colors2[0] = (colors2[0] & 16711422) + 16646144 >> 1 | -16777216;

                  for (int index = 1; index < MapRenderer.screenWidth; index++) {
                     colors1[index] = colors1[0];
                     colors2[index] = colors2[0];
                  }
               }

               berserkTimer += 31;
               GameScreen.requestUpdate();
               SoundManager.playSlot(1);
               break;
            case 29:
               // The collar uses a charge only if a dog was actually collared. It returns before
               // WorldState.startTurn.
               if (!useDogCollar()) {
                  return;
               }

               itemCounts[slot]--;
               return;
         }

         // Any other subtype still uses one item, and every item except the collar ends the turn.
         itemCounts[slot]--;
         WorldState.startTurn();
      }
   }

   public static final boolean addItem(int itemId, int count) {
      int slot = itemId - 25;
      // Returns false only when the slot is already full. Otherwise the total is capped at 99, so
      // 95 plus 10 stores 99 and returns true.
      if (itemCounts[slot] == 99) {
         return false;
      } else {
         int total;
         if ((total = itemCounts[slot] + count) > 99) {
            total = 99;
         }

         itemCounts[slot] = (byte)total;
         return true;
      }
   }

   public static final boolean addAmmo(int ammoType, int count) {
      // Same rule as addItem, applied to ammo types.
      if (ammo[ammoType] == 99) {
         return false;
      } else {
         int total;
         if ((total = ammo[ammoType] + count) > 99) {
            total = 99;
         }

         ammo[ammoType] = (byte)total;
         return true;
      }
   }

   public static final void previousWeapon() {
      int startWeapon = currentWeapon;

      int weapon;
      // Scans downward from the current weapon and then wraps from 11 down. A weapon qualifies if
      // it is held and either has ammo of its type or costs none. If nothing qualifies, the
      // current weapon stays.
      for (weapon = startWeapon - 1; weapon >= 0; weapon--) {
         AttackProfile info = AttackProfile.profiles[weapon];
         byte available = ammo[info.type];
         if ((weaponMask & 1 << weapon) != 0 && (available > 0 || info.ammoCost == 0)) {
            selectWeapon(weapon);
            return;
         }
      }

      if (currentWeapon == startWeapon && startWeapon != 11) {
         for (weapon = 11; weapon > startWeapon; weapon--) {
            AttackProfile info = AttackProfile.profiles[weapon];
            byte available = ammo[info.type];
            if ((weaponMask & 1 << weapon) != 0 && (available > 0 || info.ammoCost == 0)) {
               selectWeapon(weapon);
               return;
            }
         }
      }
   }

   public static final void nextWeapon() {
      int startWeapon = currentWeapon;

      int weapon;
      // The mirror of previousWeapon: scans upward to 11 and then wraps from 0 up to the starting
      // weapon.
      for (weapon = startWeapon + 1; weapon <= 11; ++weapon) {
         AttackProfile info = AttackProfile.profiles[weapon];
         byte available = ammo[info.type];
         if ((weaponMask & 1 << weapon) != 0 && (available > 0 || info.ammoCost == 0)) {
            selectWeapon(weapon);
            return;
         }
      }

      if (currentWeapon == startWeapon && startWeapon != 0) {
         for (weapon = 0; weapon < startWeapon; ++weapon) {
            AttackProfile info = AttackProfile.profiles[weapon];
            byte available = ammo[info.type];
            if ((weaponMask & 1 << weapon) != 0 && (available > 0 || info.ammoCost == 0)) {
               selectWeapon(weapon);
               return;
            }
         }
      }
   }

   // Formats a duration in milliseconds as HH:MM
   public static final String formatTime(long millis) {
      long minutes;
      // Seconds are dropped, so 3,725,000 ms is 62 minutes and gives "01:02". Hours are not
      // capped, so 100 hours gives "100:00".
      long hours = (minutes = millis / 60000L) / 60L;
      long remainingMinutes = minutes % 60L;
      StringBuffer text;
      (text = GameScreen.debugText).setLength(0);
      if (hours < 10L) {
         text.append("0");
      }

      text.append(hours);
      text.append(":");
      if (remainingMinutes < 10L) {
         text.append("0");
      }

      text.append(remainingMinutes);
      return text.toString();
   }
}
