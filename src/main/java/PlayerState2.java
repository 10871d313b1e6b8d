public final class PlayerState2 {
   public static Entity pendingMonster;
   public static Entity dogTarget;
   public static final byte[] powerupTimers = new byte[5];
   public static final byte[] ammo = new byte[6];
   public static int weaponMask;
   public static int bonusCount;
   public static int level;
   public static int xp;
   public static int xpToNextLevel;
   public static int currentWeapon;
   public static int funds;
   public static PlayerStats stats;
   public static boolean musicPlaying;
   public static boolean invulnerable;
   public static int pendingWeapons;
   public static int berserkTimer;
   public static int savedBuffer1Color;
   public static int savedBuffer2Color;
   public static long levelStartTime;
   public static long totalTime;
   public static int levelTicks;
   public static int totalTicks;
   public static int completedMask;
   public static int foundAllMask;
   public static int killedAllMask;
   public static int totalXp;
   public static int deathCount;
   public static StringBuffer statusText;
   public static final String[] locationNames = new String[]{
      "Entrance", "Junction", "Sector 1", "Sector 2", "Sector 3", "Sector 4", "Sector 5", "Sector 6", "Sector 7", "Junction", "Reactor"
   };

   /**
    * Runs once per game tick. The nonzero check keeps the berserk countdown from going below zero,
    * so the colours are restored only on the tick it reaches zero.
    */
   public static final void tick() {
      levelTicks++;
      if (berserkTimer != 0 && --berserkTimer == 0) {
         Hud.pushMessage("Berserker expired!", true);

         // Every palette entry gets the one pair saved when berserk started; the berserk tint had
         // copied entry 0 over all of them.
         for (int i = 0; i < World.colorCount; i++) {
            World.buffer2Colors[i] = savedBuffer2Color;
            World.buffer1Colors[i] = savedBuffer1Color;
         }

         GameCanvas.refresh();
      }
   }

   public static final void startLevel() {
      levelStartTime = System.currentTimeMillis();
      levelTicks = 0;
      totalXp = 0;
      berserkTimer = 0;
      dogTarget = null;
      statusText = new StringBuffer(128);
      // Weapons set aside by stashWeapons come back at the start of the next level.
      if (pendingWeapons != 0) {
         restoreWeapons();
      }
   }

   public static final void endLevel(boolean completed) {
      totalTime = totalTime + (System.currentTimeMillis() - levelStartTime);
      totalTicks += levelTicks;
      // Map 2 is never recorded. Map n owns bit n-1, so map 3 sets bit 2 (value 4).
      if (completed && World.mapIndex != 2) {
         completedMask |= 1 << World.mapIndex - 1;
         int[] counts;
         if ((counts = countMarkedLines())[0] == counts[1]) {
            killedAllMask |= 1 << World.mapIndex - 1;
         }

         if ((counts = countKilledEntities())[0] == counts[1]) {
            foundAllMask |= 1 << World.mapIndex - 1;
         }
      }

      berserkTimer = 0;
      dogTarget = null;
   }

   // Counts lines carrying flag 8 and, of those, the ones also carrying flag 64; returns {marked, total}.
   public static final int[] countMarkedLines() {
      int total = 0;
      int marked = 0;

      for (int index = 0; index < World.lines.length; index++) {
         MapLine line;
         if (((line = World.lines[index]).flags & 8) != 0) {
            total++;
            if ((line.flags & 64) != 0) {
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

      for (int index = 0; index < EntityManager.entityCount; index++) {
         if (null != EntityManager.entities[index].body) {
            total++;
            Thing thing;
            // The low 16 bits of an entity's flags are a 1-based index into World.things. The
            // entity counts when bit 24 of that thing's maxX or bit 17 of its own flags is set.
            if ((((thing = World.things[(EntityManager.entities[index].flags & 65535) - 1]).maxX & 16777216) != 0 || (EntityManager.entities[index].flags & 131072) != 0)) {
               killed++;
            }
         }
      }

      return new int[]{killed, total};
   }

   public static final void stashWeapons() {
      // Afterwards only weapon 0 is selected, with an empty mask, until restoreWeapons.
      pendingWeapons = weaponMask;
      weaponMask = 0;
      currentWeapon = 0;
      GameCanvas.refresh();
   }

   public static final void restoreWeapons() {
      weaponMask |= pendingWeapons;
      pendingWeapons = 0;
      // If the selected weapon was not among those returned, move to the next usable one.
      if ((weaponMask & 1 << currentWeapon) == 0) {
         nextWeapon();
      }

      GameCanvas.refresh();
   }

   public static final void selectWeapon(int weapon) {
      StringBuffer path;
      (path = new StringBuffer()).append("/");
      path.append(weapon);
      path.append(".mid");
      // The music restarts even when the same weapon is selected again; only a real change
      // refreshes the canvas.
      Sound.playMusic(path.toString(), false);
      if (currentWeapon != weapon) {
         GameCanvas.refresh();
      }

      currentWeapon = weapon;
   }

   // type: 0 health, 1 armor, 2 funds, 3 XP
   public static final void addStat(int type, int amount) {
      switch(type) {
         case 0:
            addHealth(amount);
            if (amount < 0) {
               // Damage applied this way has no attacker, so the indicator shows direction 0.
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
      switch(type) {
         case 0:
            if (stats.getHealth() < amount) {
               Hud.queueMessage("Insufficient health!");
               return false;
            }
            break;
         case 1:
            if (stats.getArmor() < amount) {
               Hud.queueMessage("Insufficient armor!");
               return false;
            }
            break;
         case 2:
            if (funds < amount) {
               Hud.queueMessage("Insufficient funds!");
               return false;
            }
            break;
         case 3:
            if (xp < amount) {
               Hud.queueMessage("Insufficient XP!");
               return false;
            }
      }

      // Unknown types always pass.
      return true;
   }

   public static final void addXp(int amount) {
      StringBuffer message;
      (message = Hud.newMessage()).append("Gained ");
      message.append(amount);
      message.append(" XP!");
      Hud.postMessage();
      // totalXp takes the full gain. The loop allows several level-ups from one gain: at level 1
      // with xp 70, gaining 130 gives 200-80=120, then 120-100=20 at level 3.
      xp = xp + amount;
      totalXp += amount;

      while (xp >= xpToNextLevel) {
         xp -= xpToNextLevel;
         levelUp();
      }
   }

   public static final void levelUp() {
      level++;
      xpToNextLevel = xpForLevel(level);
      Sound.playMusic("/e.mid", true);
      Sound.playEffect(2);
      StringBuffer message = new StringBuffer(100);
      message.append(Localizer.localize("Level up!"));
      message.append('|');
      message.append("Level: ");
      message.append(level);
      message.append('|');
      // Gives 3 to 5. Each gain is cut so the maximum stays at 99 or below.
      int healthGain = 3 + (DoomRPG.random.nextInt() & 255) % 3;
      int base;
      if ((base = stats.getMaxHealth()) + healthGain > 99) {
         healthGain = 99 - base;
      }

      if (healthGain != 0) {
         stats.setMaxHealth(base + healthGain);
         message.append("Max Health: +");
         message.append(healthGain);
         message.append('|');
      }

      // Health is set to the new maximum, which is the "Health restored" line of the message.
      stats.setHealth(base + healthGain);
      int armorGain = 3 + (DoomRPG.random.nextInt() & 255) % 3;
      if ((base = stats.getMaxArmor()) + armorGain > 99) {
         armorGain = 99 - base;
      }

      if (armorGain != 0) {
         stats.setMaxArmor(base + armorGain);
         message.append("Max Armor: +");
         message.append(armorGain);
         message.append('|');
      }

      // The four secondary stats gain 1 or 2 each, also capped at 99.
      int gain = 1 + (DoomRPG.random.nextInt() & 255) % 2;
      if (stats.getDefense() + gain > 99) {
         gain = 99 - stats.getDefense();
      }

      if (gain != 0) {
         stats.setDefense(stats.getDefense() + gain);
         message.append("Defense: +");
         message.append(gain);
         message.append('|');
      }

      gain = 1 + (DoomRPG.random.nextInt() & 255) % 2;
      if (stats.getStrength() + gain > 99) {
         gain = 99 - stats.getStrength();
      }

      if (gain != 0) {
         stats.setStrength(stats.getStrength() + gain);
         message.append("Strength: +");
         message.append(gain);
         message.append('|');
      }

      gain = 1 + (DoomRPG.random.nextInt() & 255) % 2;
      if (stats.getAgility() + gain > 99) {
         gain = 99 - stats.getAgility();
      }

      if (gain != 0) {
         stats.setAgility(stats.getAgility() + gain);
         message.append("Agility: +");
         message.append(gain);
         message.append('|');
      }

      gain = 1 + (DoomRPG.random.nextInt() & 255) % 2;
      if (stats.getAccuracy() + gain > 99) {
         gain = 99 - stats.getAccuracy();
      }

      if (gain != 0) {
         stats.setAccuracy(stats.getAccuracy() + gain);
         message.append("Accuracy: +");
         message.append(gain);
         message.append('|');
      }

      // '|' separates the message box lines, so the doubled '|' leaves a blank line before the
      // last one.
      message.append('|');
      message.append("Health restored.");
      // In state 8 the stats still change, but no message box is shown.
      if (GameCanvas.state != 8) {
         EntityManager.statusTimer = 0;
         GameCanvas.showMessageBox(message, false);
      }
   }

   /**
    * Level 1 needs 80, level 2 needs 100, level 5 needs 160.
    */
   public static final int xpForLevel(int targetLevel) {
      return 80 + (targetLevel - 1) * 20;
   }

   public static final boolean addFunds(int amount) {
      // Unbounded, and negative amounts are accepted.
      funds = funds + amount;
      return true;
   }

   public static final void init() {
      // stats must exist before reset, which writes into it.
      stats = new PlayerStats();
      reset();
   }

   public static final void addHealth(int amount) {
      if (amount > 0) {
         showGainFlash();
      }

      int before;
      // Clamped at the maximum only; the caller must handle health at or below zero.
      if ((before = stats.getHealth()) + amount > stats.getMaxHealth()) {
         stats.setHealth(stats.getMaxHealth());
      } else {
         stats.setHealth(before + amount);
      }

      if (stats.getHealth() > before) {
         StringBuffer message;
         (message = Hud.newMessage()).append("Gained ");
         message.append(stats.getHealth() - before);
         message.append(" health");
      }
   }

   public static final void reset() {
      // foundAllMask and killedAllMask are left as they are here.
      Hud.defaultMessage.setLength(0);
      Hud.messageCount = 0;
      pendingMonster = null;
      musicPlaying = false;
      level = 1;
      xp = 0;
      xpToNextLevel = xpForLevel(level);
      bonusCount = 0;
      funds = 0;

      for (int index = 0; index < ammo.length; index++) {
         ammo[index] = 0;
      }

      // Start: weapon 2 (mask value 4), 8 units of ammo type 1, full health of 30 and no armor.
      ammo[1] = 8;
      currentWeapon = 2;
      weaponMask = 1 << currentWeapon;
      stats.setMaxHealth(30);
      stats.setHealth(30);
      stats.setMaxArmor(30);
      stats.setArmor(0);
      stats.setDefense(16);
      stats.setStrength(12);
      stats.setAgility(14);
      stats.setAccuracy(16);
      stats.marker = -1;
      totalTime = 0L;
      totalTicks = 0;
      completedMask = 0;
      deathCount = 0;
   }

   public static final void addArmor(int amount) {
      if (amount > 0) {
         showGainFlash();
      }

      int before = stats.getArmor();
      if (stats.getArmor() + amount > stats.getMaxArmor()) {
         stats.setArmor(stats.getMaxArmor());
      } else {
         stats.setArmor(before + amount);
      }

      if (stats.getArmor() > before) {
         StringBuffer message;
         (message = Hud.newMessage()).append("Gained ");
         message.append(stats.getArmor() - before);
         message.append(" armor");
         Hud.postMessage();
      }
   }

   public static final void showGainFlash() {
      Hud.alertEndTime = GameCanvas.frameTime + 500L;
      Hud.alertActive = -1;
   }

   public static final int getRelativeDirection(int fromX, int fromY, int heading, int toX, int toY) {
      // Only the low 8 bits of the heading count, and only the four cardinal values 0, 64, 128 and
      // 192 are handled. Any other heading, or the same position, returns 0. Y is tested before X,
      // so a diagonal offset is resolved by Y. Each 64-step turn adds 1 mod 4: a target with
      // greater X is 0 at heading 0 and 1 at heading 64.
      switch(heading & 255) {
         case 0:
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

   public static final void showHitIndicator(Entity attacker) {
      if (!invulnerable) {
         Hud.alertEndTime = GameCanvas.frameTime + 500L;
         Thing thing;
         if (attacker != null) {
            // The attacker's position is taken from its thing's minX and minY.
            thing = World.things[(attacker.flags & 65535) - 1];
            Hud.alertKind = getRelativeDirection(GameCanvas.currentX, GameCanvas.currentY, GameCanvas.currentHeading, thing.minX, thing.minY);
         } else {
            Hud.alertKind = 0;
         }

         Hud.alertActive = 1;
         GameCanvas.shakeAndVibrate(500, 1, 250);
      }
   }

   public static final void takeDamage(int healthDamage, int armorDamage) {
      if (!invulnerable) {
         StringBuffer message = Hud.newMessage();
         if (Combat.activeTarget == null && Combat.critical) {
            message.append("Crit! ");
         }

         boolean dogDied = false;
         // With weapons 9 to 11 selected, ammo[5] acts as the dog's health and it takes the whole
         // hit.
         if ((currentWeapon == 9 || currentWeapon == 10 || currentWeapon == 11) && ammo[5] > 0) {
            // The dog absorbs the whole hit
            Combat.onDogDamaged();
            message.append("Dog took ");
            ammo[5] = (byte)(ammo[5] - (healthDamage + armorDamage));
            if (ammo[5] <= 0) {
               Thing thing;
               if (dogTarget != null) {
                  (thing = World.things[(dogTarget.flags & '\uffff') - 1]).maxX = thing.maxX & -73728 | 16777216;
                  thing.maxX |= 1024;
                  thing.maxX |= dogTarget.info.typeId;
                  // Clears bit 17, the other bit countKilledEntities tests.
                  dogTarget.flags &= -131073;
                  thing.minX = GameCanvas.targetX;
                  thing.minY = GameCanvas.targetY;
                  World.linkThing(thing);
               } else {
                  byte soundType;
                  if (currentWeapon == 11) {
                     soundType = 22;
                  } else if (currentWeapon == 10) {
                     soundType = 21;
                  } else {
                     soundType = 20;
                  }

                  EntityManager.playSound(soundType, (byte)2, GameCanvas.targetX, GameCanvas.targetY);
               }

               ammo[5] = 0;
               // -3585 clears bits 9, 10 and 11, the three dog weapons.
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

         Hud.postMessage();
         if (healthDamage + armorDamage != 0) {
            int armorBefore;
            // Armor absorbs first, and any damage beyond it carries over to health.
            if ((armorBefore = stats.getArmor()) < armorDamage) {
               healthDamage += armorDamage - stats.getArmor();
               stats.setArmor(0);
            } else {
               stats.setArmor(armorBefore - armorDamage);
            }

            // Health as a fraction of max health, scaled to 0..256
            int ratioBefore = (stats.getHealth() << 16) / (stats.getMaxHealth() << 8);
            int ratioAfter;
            // At most one alert per hit, in priority order. None is shown when the hit takes
            // health to zero or below.
            if ((ratioAfter = (stats.getHealth() - healthDamage << 16) / (stats.getMaxHealth() << 8)) > 0) {
               if (ratioBefore > 26 && ratioAfter <= 26) {
                  (message = Hud.beginMessageSlot(true)).append(Localizer.localize("Near Death!"));
                  Hud.commitMessage(true);
               } else if (ratioBefore > 78 && ratioAfter <= 78) {
                  (message = Hud.beginMessageSlot(true)).append(Localizer.localize("Low Health!"));
                  Hud.commitMessage(true);
               } else if (armorBefore > 0 && stats.getArmor() == 0) {
                  (message = Hud.beginMessageSlot(true)).append(Localizer.localize("Armor Gone!"));
                  Hud.commitMessage(true);
               }
            }

            addHealth(-healthDamage);
            if (GameCanvas.state == 3) {
               GameCanvas.setState(1);
            }

            // Health is clamped to 0 before die.
            if (stats.getHealth() <= 0) {
               stats.setHealth(0);
               die();
            }
         }
      }
   }

   public static final void die() {
      // The state 12 guard keeps a second death from counting time or deaths twice.
      if (GameCanvas.state != 12) {
         totalTime = totalTime + (System.currentTimeMillis() - levelStartTime);
         totalTicks += levelTicks;
         deathCount++;
         Sound.playEffect(0);
         GameCanvas.shakeAndVibrate(0, 0, 750);
         GameCanvas.setState(12);
      }
   }

   public static final boolean fireWeapon(Entity target) {
      // Firing is blocked only while weapons are stashed and the current weapon is not owned.
      if (pendingWeapons == 0 || (weaponMask & 1 << currentWeapon) != 0) {
         WeaponInfo weapon = WeaponInfo.profiles[currentWeapon];
         byte available = ammo[weapon.type];
         // A weapon with ammoCost 0 always fires.
         if (weapon.ammoCost > 0 && available - weapon.ammoCost < 0) {
            Hud.pushMessage("Not enough ammo!", true);
            return false;
         } else {
            available = (byte)(available - weapon.ammoCost);
            ammo[weapon.type] = available;
            Combat.begin(null, target);
            return true;
         }
      } else {
         return false;
      }
   }

   public static final boolean useDogCollar() {
      int endX = GameCanvas.currentX + GameCanvas.stepX;
      int endY = GameCanvas.currentY + GameCanvas.stepY;
      // Only the first object found one step ahead is considered.
      EntityManager.collectObjectsAlongLine(GameCanvas.currentX, GameCanvas.currentY, endX, endY, null, 22151);
      if (EntityManager.hitCount == 0) {
         Hud.queueMessage("No dog within range");
         return false;
      } else {
         Entity hit = EntityManager.visibleHits[0];
         // Only category 1 with subtype 1 is accepted.
         if (hit.info.category != 1) {
            Hud.queueMessage("Bad target for Dog Collar");
            return false;
         } else if (hit.info.subtype != 1) {
            StringBuffer message;
            (message = Hud.newMessage()).append("Dog Collar won't fit ");
            message.append((Object) hit.info.name);
            message.append('\u007f');
            Hud.postMessage();
            return false;
         } else {
            dogTarget = hit;
            // The dog weapons are removed while the capture runs; state 11 follows a 200 ms
            // transition.
            weaponMask &= -3585;
            Combat.setupSummonIcon(-1);
            GameCanvas.transitionStep = 0;
            GameCanvas.transitionEndTime = GameCanvas.frameTime + 200L;
            GameCanvas.setState(11);
            return true;
         }
      }
   }

   public static final void useItem(byte itemId) {
      ItemDef item = ItemDef.findByCategoryAndSubtype((byte)4, itemId);
      // Items 25 to 29 map to slots 0 to 4; any other id is out of range. Nothing happens when the
      // count in that slot is zero.
      byte slot = (byte)(itemId - 25);
      if (powerupTimers[slot] != 0) {
         switch(item.subtype) {
            case 25:
            case 26:
               addHealth(item.value);
               Sound.playEffect(1);
               break;
            case 27:
               addHealth(200);
               addArmor(200);
               Sound.playEffect(1);
               break;
            case 28:
               Hud.queueMessage("Berserker activated!");
               // The colours are saved only when berserk is not already active, so a stacked use
               // keeps the untinted pair. Each use adds 31 ticks.
               if (berserkTimer == 0) {
                  savedBuffer1Color = World.buffer1Colors[0];
                  savedBuffer2Color = World.buffer2Colors[0];
                  int[] colors1 = World.buffer1Colors;
                  int[] colors2 = World.buffer2Colors;
                  // Blend the first color halfway towards red, then copy it to the rest
                  colors1[0] = (colors1[0] & 16711422) + 16646144 >> 1 | -16777216;
                  colors2[0] = (colors2[0] & 16711422) + 16646144 >> 1 | -16777216;

                  for (int index = 1; index < World.colorCount; index++) {
                     colors1[index] = colors1[0];
                     colors2[index] = colors2[0];
                  }
               }

               berserkTimer += 31;
               GameCanvas.refresh();
               Sound.playEffect(1);
               break;
            case 29:
               // The collar uses a charge only if a dog was actually collared. It returns before
               // EntityManager.startGame.
               if (!useDogCollar()) {
                  return;
               }

               powerupTimers[slot]--;
               return;
         }

         powerupTimers[slot]--;
         EntityManager.startGame();
      }
   }

   public static final boolean addItem(int itemId, int count) {
      int slot = itemId - 25;
      // Capped at 99. It fails only when already full, so a partial fill still returns true.
      if (powerupTimers[slot] == 99) {
         return false;
      } else {
         int total;
         if ((total = powerupTimers[slot] + count) > 99) {
            total = 99;
         }

         powerupTimers[slot] = (byte)total;
         return true;
      }
   }

   public static final boolean addAmmo(int ammoType, int count) {
      // Same 99 cap as addItem.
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
      for (weapon = startWeapon - 1; weapon >= 0; weapon--) {
         WeaponInfo info = WeaponInfo.profiles[weapon];
         byte available = ammo[info.type];
         // A weapon is usable when owned and it has ammo or costs none. If no weapon qualifies,
         // the selection does not change.
         if ((weaponMask & 1 << weapon) != 0 && (available > 0 || info.ammoCost == 0)) {
            selectWeapon(weapon);
            return;
         }
      }

      if (currentWeapon == startWeapon && startWeapon != 11) {
         for (weapon = 11; weapon > startWeapon; weapon--) {
            WeaponInfo info = WeaponInfo.profiles[weapon];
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
      // Weapons run from 0 to 11; the search wraps around to 0.
      for (weapon = startWeapon + 1; weapon <= 11; ++weapon) {
         WeaponInfo info = WeaponInfo.profiles[weapon];
         byte available = ammo[info.type];
         if ((weaponMask & 1 << weapon) != 0 && (available > 0 || info.ammoCost == 0)) {
            selectWeapon(weapon);
            return;
         }
      }

      if (currentWeapon == startWeapon && startWeapon != 0) {
         for (weapon = 0; weapon < startWeapon; ++weapon) {
            WeaponInfo info = WeaponInfo.profiles[weapon];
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
      long hours = (minutes = millis / 60000L) / 60L;
      long remainingMinutes = minutes % 60L;
      StringBuffer text;
      (text = GameCanvas.debugText).setLength(0);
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
