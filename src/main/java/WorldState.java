/*
 * Holds the live state of one level: a 400-slot actor pool, a 32x32 grid of per-cell actor lists,
 * two rings of actors with bodies, eight animation channels, and the trigger lists attached to map
 * cells. After a map loads, initLevel builds the pool and grid from MapRenderer's things and wall
 * segments, and resetWorld clears them again. Trigger scans run from checkCellTrigger through
 * runTriggers to runEvent and change map data, doors, colours and player state. Turns walk the
 * ring reached from activeTail through updateObjects, tickObjects or updateMovement. saveGame
 * writes Config, player and World records through RecordStore, and loadGame and loadWorld read
 * them back onto a level that initLevel has rebuilt in the same slot order.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Every member is static, so all callers share one world and the class is never instantiated.
 */
public final class WorldState {
   /**
    * initLevel lays the pool out as follows: slot 0 is the shared blocker, slot 1 is the object
    * reported for the player's cell, then come the level's things, then eight spawn slots from
    * firstSpawnIndex, then wall actors from firstWallIndex through lastWallIndex. objectCount counts
    * the slots in use. Saves refer to slots by index, so a save only loads back onto the same
    * level built the same way. The low 16 bits of an actor's flags are a 1-based index into
    * MapRenderer.things, or into wallSegs when 0x200000 is set; 0 means neither.
    */
   public static final Actor[] objectPool = new Actor[400];
   public static int objectCount;
   /**
    * Each cell holds the head of a doubly linked list through Actor.cellNext and Actor.cellPrev.
    * Flag 0x4000000 marks an actor that is in one of these lists.
    */
   public static final Actor[] objectGrid = new Actor[1024];
   /**
    * collectObjectsAlongLine fills this from index 0. Only the first hitCount entries belong to
    * the latest call; later entries keep older values until resetWorld nulls them.
    */
   public static final Actor[] visibleHits = new Actor[8];
   public static int hitCount;
   /**
    * Entry i of bodyPool and entry i of statsPool are handed out together by initLevel, with
    * bodyCount as the next free index for both.
    */
   public static final PlayerState[] bodyPool = new PlayerState[100];
   public static final Stats[] statsPool = new Stats[100];
   public static int bodyCount;
   /**
    * Packs cell x in bits 0-4, cell y in bits 5-9 and heading from bit 10. applyPendingEvent and
    * loadGame set it, and restorePlayerPosition reads it.
    */
   public static int portalKey;
   /**
    * While true, updateObjects and updateMovement return at once, so no actor thinks or moves.
    */
   public static boolean aiDisabled;
   /**
    * Actors with bodies sit in one of two circular rings through body.next and body.prev.
    * The ring reached from activeHead holds actors with flag 0x80000 clear, and the
    * ring reached from activeTail holds those with it set. updateObjects and tickObjects walk only
    * the activeTail ring; updateSpawnPortal picks from the activeHead ring.
    */
   public static Actor activeHead;
   public static Actor activeTail;
   /**
    * updateObjects clears this each turn. When it is non-null after movement, updateMovement and
    * tickGame start a battle between it and its body's attackTarget instead of ending the turn.
    */
   public static Actor pendingObject;
   /**
    * Event 37 sets this to the current frame time plus the event's param.
    */
   public static long eventTime;
   public static int firstWallIndex;
   public static int lastWallIndex;
   public static int firstSpawnIndex;
   /**
    * Only written by saveWorld and read back by loadWorld.
    */
   public static int nextDropSlot;
   /**
    * While true, checkCellTrigger returns false without scanning, so no cell trigger can fire.
    */
   public static boolean inputBlocked;
   /**
    * checkCellTrigger clears this on entry. Events 8, 10, 26 and 39 set it when they stop a scan.
    */
   public static boolean transitionPending;
   /**
    * Event 10 points this at one of MapRenderer.messages, and resetWorld clears it.
    */
   public static StringBuffer expectedCode;
   /**
    * Holds the key of the trigger list whose event stopped the scan: events 8, 10, 26, 37 and 39
    * store their source, while event 23 and resetWorld store 0.
    */
   public static int eventSource;
   public static boolean scanStopped;
   public static int stopIndex;
   public static int stopMask;
   /**
    * startTurn sets this and endTurn clears it. updateMovement does nothing while it is false.
    */
   public static boolean turnRunning;
   /**
    * startTurn clears this, and tickGame sets it after its first updateObjects call, so actors
    * think once per turn.
    */
   public static boolean updatesStarted;
   /**
    * tickObjects runs only while this is true and leaves it true only if some actor still stepped.
    */
   public static boolean updatesPending;
   public static boolean stateLoaded;
   /**
    * loadGame sets this. While it is true, restorePlayerPosition skips PlayerState2.startLevel and
    * the start-cell trigger scan.
    */
   public static boolean restoredFromSave;
   /**
    * The two results of computeDirection: index 0 is a mask within 0xf0 and index 1 is a mask
    * within 0x0f.
    */
   public static final int[] directionOut = new int[2];
   public static long levelMemoryUsed;
   /**
    * initPools fills all eight entries. stopAllAnims still checks each one for null, so it can run
    * before that.
    */
   public static final Mover[] animChannels = new Mover[8];
   /**
    * 0 means no frame change is scheduled. startAnim and updateAnims set it to the earliest
    * upcoming one.
    */
   public static long nextAnimTime;
   /**
    * Event 2 stores its param here. applyPendingEvent consumes it and resets it to 0, and 0 means
    * nothing is pending.
    */
   public static int pendingEvent;
   /**
    * The actor last moved to the portal. updateSpawnPortal waits while that actor's getPrimaryA
    * stays above 0. Saves store it as a pool index.
    */
   public static Actor portalCursor;
   public static boolean portalActive = false;
   public static int portalDelay;
   /**
    * initLevel sets both entries to 300. This class does nothing else with them except save and
    * load.
    */
   public static final int[] targetHealth = new int[2];
   public static int targetsSynced;
   public static int targetsDestroyed;
   /**
    * True while any channel started by startAnim may still be running. updateAnims returns at once
    * while it is false.
    */
   public static boolean animsPlaying;
   public static boolean weaponTrackPending;
   /**
    * When true, a type 1 startAnim plays "/7.mid" and arms weaponTrackPending.
    */
   public static boolean explosionSounds;
   /**
    * Event 27 fills these four fields. A full saveGame writes them as the "Player" record and then
    * clears pendingMap.
    */
   public static int nextMapX;
   public static int nextMapY;
   public static int nextMapHeading;
   public static StringBuffer pendingMap;
   /**
    * loadPlayer reads the level name into this, and loadGame loads that level and then sets the
    * field back to null.
    */
   public static String savedLevelName;
   public static int loadedSlot;

   /**
    * Searches the names listed by RecordStore. A null list counts as no stores.
    */
   private static boolean hasRecordStore(String name) {
      String[] names;
      if((names = RecordStore.listRecordStores()) != null) {
         for(int i = 0; i < names.length; ++i) {
            if(name.equals(names[i])) {
               return true;
            }
         }
      }

      return false;
   }

   /**
    * Repeats the delete, showing an error on each failure, until the name no longer appears in the
    * store list.
    */
   private static void deleteRecordStore(String name) {
      while(hasRecordStore(name)) {
         try {
            RecordStore.deleteRecordStore(name);
         } catch (RecordStoreException ex) {
            DoomRPG.showError(new StringBuffer().append("Failed to delete record store \'").append(name).append("\': ").append(ex.toString()).toString());
         }
      }

   }

   /**
    * Turns any exception or error into null, so callers only need to test the result for null.
    */
   private static RecordStore openRecordStore(String name, boolean create) {
      try {
         return RecordStore.openRecordStore(name, create);
      } catch (Exception ex) {
         return null;
      } catch (Error err) {
         return null;
      }
   }

   /**
    * Returns only the first record the enumeration yields. With no filter or comparator the order
    * is not fixed, so saveRecord keeps exactly one record in each store. Returns null for an empty
    * store or on any failure.
    */
   private static byte[] readFirstRecord(RecordStore store) {
      try {
         RecordEnumeration records;
         if(!(records = store.enumerateRecords(null, null, false)).hasNextElement()) {
            return null;
         }

         return store.getRecord(records.nextRecordId());
      } catch (Exception ex) {
         return null;
      } catch (Error err) {
         return null;
      }
   }

   /**
    * Failures while closing are shown as errors but not thrown, so the callers carry on.
    */
   private static void closeRecordStore(RecordStore store) {
      try {
         store.closeRecordStore();
      } catch (Exception ex) {
         DoomRPG.showError(new StringBuffer().append("Game.close exception closing record store: ").append(ex.toString()).toString());
      } catch (Error err) {
         DoomRPG.showError(new StringBuffer().append("Game.close error closing record store: ").append(err.toString()).toString());
      }
   }

   /**
    * Returns null when the store does not exist or holds no record.
    */
   private static byte[] loadRecord(String name) {
      byte[] data = null;
      RecordStore store;
      if((store = openRecordStore(name, false)) != null) {
         data = readFirstRecord(store);
         closeRecordStore(store);
      }

      return data;
   }

   /**
    * Deleting the old store first leaves the new store with a single record, which is the one
    * readFirstRecord returns. If the store cannot be created, nothing is stored under the name.
    */
   private static void saveRecord(String name, byte[] data) {
      deleteRecordStore(name);
      RecordStore store;
      if((store = openRecordStore(name, true)) != null) {
         try {
            store.addRecord(data, 0, data.length);
         } catch (Exception ex) {
            DoomRPG.showError(new StringBuffer().append("Game.saveRecord \'").append(name).append("\' exception: ").append(ex.toString()).toString());
         } catch (Error err) {
            DoomRPG.showError(new StringBuffer().append("Game.saveRecord \'").append(name).append("\' error: ").append(err.toString()).toString());
         }

         closeRecordStore(store);
      }

   }

   /**
    * Must run before initLevel, resetWorld, startAnim or placeSprite, since they use these entries
    * without null checks.
    */
   public static final void initPools() {
      for(int i = 0; i < 400; ++i) {
         objectPool[i] = new Actor();
      }

      for(int i = 0; i < 100; ++i) {
         bodyPool[i] = new PlayerState();
      }

      for(int i = 0; i < 100; ++i) {
         statsPool[i] = new Stats();
      }

      for(int i = 0; i < 8; ++i) {
         animChannels[i] = new Mover();
      }

   }

   /**
    * An actor at the head of its cell's list makes its successor the new head. Otherwise its
    * neighbours are joined around it. An actor that is in no list (both links null and not the
    * head of its tile) only gets flag 0x4000000 cleared. loadWorld relies on this when it unlinks
    * every saved slot.
    */
   public static final void unlinkObject(Actor actor) {
      // actor.tile keeps the cell index after unlinking, so toggleDoor and loadWorld can link the
      // actor back to the same cell later.
      if(actor == objectGrid[actor.tile]) {
         objectGrid[actor.tile] = actor.cellNext;
      } else if(actor.cellPrev != null) {
         actor.cellPrev.cellNext = actor.cellNext;
      }

      if(actor.cellNext != null) {
         actor.cellNext.cellPrev = actor.cellPrev;
      }

      actor.cellNext = null;
      actor.cellPrev = null;
      actor.flags &= 0xfbffffff;
   }

   /**
    * Pushes the actor onto the front of its cell's list. The cell index is y * 32 + x, so (3, 2)
    * becomes 67. The actor's old neighbours are not updated, so it must not already be in a list.
    */
   public static final void linkObject(Actor actor, int cellX, int cellY) {
      short tile = (short)(cellY * 32 + cellX);
      Actor cellHead = objectGrid[tile];
      actor.cellNext = cellHead;
      if(cellHead != null) {
         cellHead.cellPrev = actor;
      }

      actor.cellPrev = null;
      actor.tile = tile;
      objectGrid[tile] = actor;
      actor.flags |= 0x4000000;
   }

   /**
    * Before unlinking, a wall actor runs the trigger list of its segment's midpoint cell with mask
    * 256, and a thing actor marks its thing with 0x10000, which initLevel treats as not placed in
    * the grid. For a segment from (0, 0) to (128, 0), the midpoint is (64, 0), which is cell (1,
    * 0).
    */
   public static final void removeObject(Actor actor) {
      if((actor.flags & 0xffff) != 0) {
         if((actor.flags & 0x200000) != 0) {
            Line seg = MapRenderer.wallSegs[(actor.flags & 0xffff) - 1];
            checkCellTrigger(seg.start.x + (seg.end.x - seg.start.x) / 2, seg.start.y + (seg.end.y - seg.start.y) / 2, 256);
         } else {
            MapRenderer.things[(actor.flags & 0xffff) - 1].typeFlags |= 0x10000;
         }
      }

      unlinkObject(actor);
   }

   // Walks the grid cells from one point toward another and gathers the objects whose category is in the mask.
   public static final void collectObjectsAlongLine(int fromX, int fromY, int toX, int toY, Actor ignore, int mask) {
      int stepX = 0;
      int stepY = 0;
      int steps = 0;
      // Each cell is 64 units wide. Both end cells are clamped into 0..31, so lines that start or
      // end off the map still scan edge cells.
      int cellFromX = fromX >> 6;
      int cellFromY = fromY >> 6;
      int cellToX = toX >> 6;
      int cellToY = toY >> 6;
      if(cellFromX < 0) {
         cellFromX = 0;
      } else if(cellFromX >= 32) {
         cellFromX = 31;
      }

      if(cellFromY < 0) {
         cellFromY = 0;
      } else if(cellFromY >= 32) {
         cellFromY = 31;
      }

      if(cellToX < 0) {
         cellToX = 0;
      } else if(cellToX >= 32) {
         cellToX = 31;
      }

      if(cellToY < 0) {
         cellToY = 0;
      } else if(cellToY >= 32) {
         cellToY = 31;
      }

      // steps counts the cells on the path, both ends included. When both axes change, the y span
      // sets the count, and each step moves one cell on each axis. From cell (2, 5) to (2, 8),
      // stepY is 1, steps is 4 and the cells visited are 162, 194, 226 and 258. If both ends are
      // in the same cell, steps stays 0 and nothing is scanned.
      if(cellFromX > cellToX) {
         stepX = -1;
         steps = cellFromX - cellToX + 1;
      } else if(cellFromX < cellToX) {
         stepX = 1;
         steps = cellToX - cellFromX + 1;
      }

      if(cellFromY > cellToY) {
         stepY = -1;
         steps = cellFromY - cellToY + 1;
      } else if(cellFromY < cellToY) {
         stepY = 1;
         steps = cellToY - cellFromY + 1;
      }

      hitCount = 0;
      int cellStep = stepY * 32 + stepX;
      // The player is not in the grid, so the player's cell is worked out from GameScreen's target
      // position.
      int playerCell = (GameScreen.targetY >> 6) * 32 + (GameScreen.targetX >> 6);
      int cell = cellFromY * 32 + cellFromX;

      while(--steps >= 0 && hitCount < 8) {
         Actor actor;
         // A cell headed by the shared blocker ends the scan with only that blocker recorded.
         if((actor = objectGrid[cell]) == objectPool[0]) {
            visibleHits[hitCount++] = actor;
            return;
         }

         // With mask bit 256, reaching the player's cell records objectPool[1] and ends the scan.
         if((mask & 256) != 0 && cell == playerCell) {
            visibleHits[hitCount++] = objectPool[1];
            return;
         }

         // The steps >= 0 test lets a door crossing, which sets steps to -1, end both loops right
         // after that door is recorded.
         for(; actor != null && steps >= 0 && hitCount < visibleHits.length; actor = actor.cellNext) {
            byte category = actor.info.category;
            if((mask & 1 << category) != 0 && actor != ignore) {
               // Actors of categories 14 and 15 are recorded only when their thing has 0x20000 and
               // the line crosses the thing's y (flags 0x180000) or x (flags 0x600000). A crossing
               // means starting at or before the line and ending strictly past it. For example,
               // fromY 100, toY 200 and doorY 128 records the door and stops the scan. Otherwise
               // continue skips the actor.
               if(category == 14 || category == 15) {
                  Node thing;
                  int thingFlags;
                  if(((thingFlags = (thing = MapRenderer.things[(actor.flags & 0xffff) - 1]).typeFlags) & 0x20000) != 0) {
                     int doorX = thing.x;
                     int doorY = thing.y;
                     if((thingFlags & 0x180000) != 0) {
                        if(fromY <= doorY && toY > doorY || fromY >= doorY && toY < doorY) {
                           steps = -1;
                        }
                     } else if((thingFlags & 0x600000) != 0 && (fromX <= doorX && toX > doorX || fromX >= doorX && toX < doorX)) {
                        steps = -1;
                     }
                  }

                  if(steps != -1) {
                     continue;
                  }
               }

               visibleHits[hitCount++] = actor;
            }
         }

         // Moves to the next cell along the line: +32 for one row down, -1 for one column left, or
         // both at once on a diagonal.
         cell += cellStep;
      }
   }

   /**
    * Builds the pool and grid for the freshly loaded map. The first pass only counts: 10 reserved
    * slots (blocker, player, eight spawn slots) plus every thing and wall segment that will get an
    * actor, so objectCount ends equal to the slots filled below. levelMemoryUsed ends as the free
    * memory the build used.
    */
   public static final void initLevel() {
      // Per-level portal and target state starts fresh on every build.
      portalActive = false;
      targetsDestroyed = 0;
      targetsSynced = 0;
      targetHealth[1] = 300;
      targetHealth[0] = 300;
      portalCursor = null;
      // Collecting garbage first makes the freeMemory reading a stable baseline for the difference
      // taken at the end.
      System.gc();
      levelMemoryUsed = DoomRPG.runtime.freeMemory();
      objectCount = 10;
      bodyCount = 0;

      // This counting pass must apply the same tests as the building pass below, or objectCount
      // would not match the slots filled.
      for(int i = 0; i < MapRenderer.things.length; ++i) {
         Node thing;
         if(((thing = MapRenderer.things[i]).typeFlags & 0x1000000) == 0) {
            int typeId = thing.typeFlags & 0x1ff;
            // Flag 0x40000 moves the type id into the range wall segments use, which is 305 plus a
            // texture id.
            if((thing.typeFlags & 0x40000) != 0) {
               typeId += 305;
            }

            // A thing gets an actor when a definition exists for its type or when it has flag
            // 0x20000.
            if(EntityDef.findByTypeId(typeId) != null || (thing.typeFlags & 0x20000) != 0) {
               ++objectCount;
            }
         }
      }

      // These tests match the wall loop below: a definition for 305 + texId, or any of lineFlags
      // 0x18.
      for(int i = 0; i < MapRenderer.wallSegs.length; ++i) {
         Line seg = MapRenderer.wallSegs[i];
         if(EntityDef.findByTypeId(305 + seg.texId) != null) {
            ++objectCount;
         } else if((seg.lineFlags & 0x18) != 0) {
            ++objectCount;
         }
      }

      int next = 0;
      // Slot 0 gets the category 9 definition, and slot 1 gets the category 8 definition that
      // findObjectMatching and collectObjectsAlongLine return for the player's cell.
      objectPool[0].info = EntityDef.findByCategoryAndSubtype((byte)9, (byte)0);
      ++next;
      objectPool[1].info = EntityDef.findByCategoryAndSubtype((byte)8, (byte)0);
      ++next;
      EntityDef doorDef = EntityDef.findByCategoryAndSubtype((byte)14, (byte)0);
      EntityDef altDoorDef = EntityDef.findByCategoryAndSubtype((byte)15, (byte)0);
      int progress = 0;

      for(int i = 0; i < MapRenderer.things.length; ++i) {
         Node thing;
         // Things with 0x1000000 get no actor in this build. Clearing the flag means they are
         // counted and built on the next initLevel.
         if(((thing = MapRenderer.things[i]).typeFlags & 0x1000000) != 0) {
            thing.typeFlags &= 0xfeffffff;
         } else {
            // The progress display is redrawn once every 40 built things.
            if(++progress == 40) {
               GameScreen.drawProgress();
               progress = 0;
            }

            int typeId = thing.typeFlags & 0x1ff;
            if((thing.typeFlags & 0x40000) != 0) {
               typeId += 305;
            }

            EntityDef def;
            if((def = EntityDef.findByTypeId(typeId)) != null || (thing.typeFlags & 0x20000) != 0) {
               Actor actor;
               (actor = objectPool[next++]).flags = i + 1 & 0xffff;
               if(def != null) {
                  actor.info = def;
                  // Category-1 actors take a body and stats from bodyPool and statsPool at
                  // bodyCount; each pool has 100 entries.
                  if(actor.info.category == 1) {
                     actor.body = bodyPool[bodyCount];
                     actor.body.stats = statsPool[bodyCount];
                     actor.body.reset();
                     ++bodyCount;
                     actor.flags |= 0x80000;
                     dequeueActive(actor);
                  }

                  actor.syncBody();
                  // thing.owner lets event 7 find the actor again from its thing.
                  thing.owner = actor;
               } else if(typeId == 216) {
                  actor.info = altDoorDef;
               } else {
                  actor.info = doorDef;
               }

               // Only the first matching flag applies: 0x200000 gives x - 64, 0x100000 gives y -
               // 64, 0x80000 gives y + 32 and 0x400000 gives x + 32. loadWorld relinks such actors
               // by their saved tile, because their cell differs from the thing's own position.
               int x = thing.x;
               int y = thing.y;
               if((thing.typeFlags & 0x200000) != 0) {
                  x -= 64;
               } else if((thing.typeFlags & 0x100000) != 0) {
                  y -= 64;
               } else if((thing.typeFlags & 0x80000) != 0) {
                  y += 32;
               } else if((thing.typeFlags & 0x400000) != 0) {
                  x += 32;
               }

               // Things marked 0x10000 still get a slot but stay out of the grid until something
               // links them.
               if((thing.typeFlags & 0x10000) == 0) {
                  linkObject(actor, x >> 6, y >> 6);
               }
            }
         }
      }

      firstSpawnIndex = next;

      // The eight spawn slots index past the level's own things (enemyThingStart + i + 1), and their
      // enemy things are kept out of the grid.
      for(int i = 0; i < 8; ++i) {
         Actor actor;
         (actor = objectPool[next++]).flags = MapRenderer.enemyThingStart + i + 1 & 0xffff;
         // These slots get no info here. saveWorld writes -1 for a spawn slot that still has none.
         MapRenderer.enemyThings[i].typeFlags |= 0x10000;
      }

      firstWallIndex = next;

      for(int i = 0; i < MapRenderer.wallSegs.length; ++i) {
         Line seg = MapRenderer.wallSegs[i];
         EntityDef def;
         // A segment with no definition of its own but with any of lineFlags 0x18 shares the
         // blocker's definition.
         if((def = EntityDef.findByTypeId(305 + seg.texId)) == null && (seg.lineFlags & 0x18) != 0) {
            def = objectPool[0].info;
         }

         if(def != null) {
            Actor actor;
            (actor = objectPool[next++]).info = def;
            // The low bits hold the segment index plus one, and 0x200000 marks the index as
            // pointing into wallSegs.
            actor.flags = i + 1 & 0xffff | 0x200000;
            actor.syncBody();
            // The midpoint is pushed one unit by lineFlags 0x800, 0x2000, 0x1000 or 0x4000, so a
            // midpoint lying on a cell border falls in a chosen cell. A segment from (128, 0) to
            // (128, 128) has midpoint (128, 64). With 0x4000, x becomes 127, which puts it in cell
            // (1, 1) rather than (2, 1).
            int x = seg.start.x + (seg.end.x - seg.start.x) / 2;
            int y = seg.start.y + (seg.end.y - seg.start.y) / 2;
            if((seg.lineFlags & 0x800) != 0) {
               --y;
            } else if((seg.lineFlags & 0x2000) != 0) {
               ++x;
            } else if((seg.lineFlags & 0x1000) != 0) {
               ++y;
            } else if((seg.lineFlags & 0x4000) != 0) {
               --x;
            }

            linkObject(actor, x >> 6, y >> 6);
         }
      }

      // Wall actors run from firstWallIndex to lastWallIndex, the range toggleDoor and setDoorState
      // search.
      lastWallIndex = next - 1;

      // Solid tiles without a wall object are blocked by the shared blocker object.
      for(int i = 0; i < objectGrid.length; ++i) {
         if((objectGrid[i] == null || (objectGrid[i].flags & 0x200000) == 0) && (MapRenderer.tileFlags[i] & 1) != 0) {
            objectGrid[i] = objectPool[0];
         }
      }

      levelMemoryUsed -= DoomRPG.runtime.freeMemory();
   }

   /**
    * Clears every reference other classes hold into the pool, then the rings, hits and grid. Every
    * one of the 400 slots is reset, not only the first objectCount.
    */
   public static final void resetWorld() {
      stopAllAnims();
      PlayerState2.pendingMonster = null;
      PlayerState2.dogTarget = null;
      BattleAction.target = null;
      BattleAction.attacker = null;

      for(int i = 0; i < GameScreen.effectQueue.length; ++i) {
         GameScreen.effectQueue[i] = null;
      }

      GameScreen.effectCount = 0;
      GameScreen.pendingObject = null;
      activeHead = null;
      activeTail = null;
      pendingObject = null;
      portalCursor = null;
      eventSource = 0;
      expectedCode = null;

      for(int i = 0; i < 8; ++i) {
         visibleHits[i] = null;
      }

      for(int i = 0; i < 1024; ++i) {
         objectGrid[i] = null;
      }

      int length = objectPool.length;

      for(int i = 0; i < length; ++i) {
         Actor.reset(objectPool[i]);
      }

   }

   // The key packs the trigger level, the trigger flags, the trigger count and the offset into the trigger table.
   public static final boolean runTriggers(int key, int start, int mask) {
      boolean fired = false;
      // Field layout: level in bits 25-28, flags in bits 29-31, trigger count in bits 19-24 and
      // table offset in bits 10-18. Each trigger is three ints (event type, param, condition
      // word), so both count and base are multiplied by 3. A count of 2 and an offset of 5 give
      // triggers[15..20].
      int level = (key & 0x1e000000) >> 25;
      int keyFlags = (key & 0xe0000000) >> 29;
      int count = 3 * ((key & 0x1f80000) >> 19);
      int base = 3 * ((key & 0x7fc00) >> 10);
      // A list with flag bit 1 set does not run for scans whose mask has 0x400. This includes the
      // 0x40f scan restorePlayerPosition runs on level start.
      if((keyFlags & 1) != 0 && (mask & 0x400) != 0) {
         return false;
      }

      scanStopped = false;
      int levelBit;
      // At level 0, a trigger must have none of bits 16-24 set. At level n, it must have bit 16 +
      // n - 1 set, so level 3 needs 0x40000.
      if(level == 0) {
         levelBit = 0;
      } else if(level == 1) {
         levelBit = 65536;
      } else {
         levelBit = 65536 << level - 1;
      }

      // One held key is folded into the mask, checked in the order 8, 4, 1, 2 of keysHeld. A
      // trigger with key bits in 0xf000 fires only when they equal that single key bit.
      if((PlayerState2.keysHeld & 8) != 0) {
         mask |= 0x8000;
      } else if((PlayerState2.keysHeld & 4) != 0) {
         mask |= 0x4000;
      } else if((PlayerState2.keysHeld & 1) != 0) {
         mask |= 0x2000;
      } else if((PlayerState2.keysHeld & 2) != 0) {
         mask |= 0x1000;
      }

      int keyMask = mask & 0xf000;
      int[] triggers = MapRenderer.triggers;

      // start is a trigger index within the list, so a scan can resume partway through. offset
      // counts ints from the list's base.
      for(int offset = start * 3; offset < count; offset += 3) {
         int trigger = triggers[base + offset + 2];
         // A trigger fires only when it passes the level test, when its key bits are clear or
         // equal the held key bit, and when its condition shares at least one bit with the mask.
         if((levelBit != 0 ? (trigger & levelBit) != 0 : (trigger & 0x1ff0000) == 0) && ((trigger & 0xf000) == 0 || (trigger & 0xf000) == keyMask) && (mask & trigger) != 0) {
            if(runEvent(key, triggers[base + offset], triggers[base + offset + 1], trigger, mask)) {
               fired = true;
               // A condition word of 0 shares no bits with any mask, so a cleared one-shot trigger
               // never fires again. saveWorld stores these zeros as used triggers.
               if((trigger & 0x200) != 0) {
                  triggers[base + offset + 2] = 0;
               }
            }

            // An event that sets scanStopped ends the scan; the stopping trigger number and the mask
            // are kept in stopIndex and stopMask.
            if(scanStopped) {
               stopIndex = offset / 3;
               stopMask = mask;
               scanStopped = false;
               return fired;
            }
         }
      }

      return fired;
   }

   /**
    * next is read before pickup, so the walk continues even if pickup unlinks the actor. With all
    * false, only actors of categories 10 and 11 are picked up. Returns whether any pickup ran.
    */
   public static final boolean pickupAt(int x, int y, boolean all) {
      boolean picked = false;

      Actor next;
      for(Actor actor = getObjectAt(x, y); actor != null; actor = next) {
         next = actor.cellNext;
         if(all || actor.info.category == 11 || actor.info.category == 10) {
            actor.pickup();
            picked = true;
         }
      }

      return picked;
   }

   /**
    * Runs the trigger list of the cell under (x, y). Only cells with tile flag 8 have one, and its
    * key is held in MapRenderer.cellTriggers. Returns false while input is blocked or when (x, y)
    * is outside the map.
    */
   public static final boolean checkCellTrigger(int x, int y, int mask) {
      if(inputBlocked) {
         return false;
      }

      // Cleared before the scan, so afterwards it shows whether an event in this scan asked for a
      // transition.
      transitionPending = false;
      int cellX = x >> 6;
      int cellY = y >> 6;
      if(cellX >= 0 && cellX < 32 && cellY >= 0 && cellY < 32) {
         int cell = cellY * 32 + cellX;
         int index;
         if((MapRenderer.tileFlags[cell] & 8) != 0 && (index = MapRenderer.findIndexByKey(cell)) != -1 && runTriggers(MapRenderer.cellTriggers[index], 0, mask)) {
            return true;
         }

         return false;
      }

      return false;
   }

   /**
    * Layout of pendingEvent: the low byte is the index of the map name in messages, bits 8-30
    * become portalKey, and the sign bit picks how the level ends. When the bit is set, the name
    * goes to Menu.pendingMapName and flow moves to screen 12 for "/endgame.bsp" or screen 11
    * otherwise. When it is clear, the named level loads at once.
    */
   public static final void applyPendingEvent() {
      if(pendingEvent == 0) {
         return;
      }

      int messageIndex = pendingEvent & 0xff;
      portalKey = (pendingEvent & 0x7fffffff) >> 8;
      if((pendingEvent & 0x80000000) != 0) {
         PlayerState2.endLevel(true);
         Menu.pendingMapName = MapRenderer.messages[messageIndex];
         if(MapRenderer.messages[messageIndex].toString().compareTo("/endgame.bsp") == 0) {
            GameFlow.goTo(12);
         } else {
            GameFlow.goTo(11);
         }
      } else {
         PlayerState2.endLevel(false);
         GameScreen.loadLevel(MapRenderer.messages[messageIndex].toString());
      }

      pendingEvent = 0;
   }

   /**
    * Runs one trigger event. It returns false only when a door toggle is refused or a key check
    * finds the key (case 41), so runTriggers neither counts the trigger as fired nor clears a
    * one-shot trigger. Packed params put their first byte lowest, then bits 8-15, then 16-23.
    */
   public static final boolean runEvent(int source, int type, int param, int trigger, int mask) {
      switch(type) {
      case 1:
         // Teleport: param holds cell x, cell y and heading. The target is placed at the centre of
         // the cell, and the current position is offset from it by GameScreen's cosHeading and
         // sinHeading shifted down 16.
         GameScreen.targetX = (param & 0xff) * 64 + 32;
         GameScreen.targetY = (param >> 8 & 0xff) * 64 + 32;
         GameScreen.targetHeading = GameScreen.currentHeading = param >> 16 & 0xff;
         GameScreen.currentX = GameScreen.targetX - (GameScreen.cosHeading >> 16);
         GameScreen.currentY = GameScreen.targetY - (-GameScreen.sinHeading >> 16);
         GameScreen.requestUpdate();
         // Passing -1 for the origin makes computeDirection report all directions.
         computeDirection(-1, -1, -1, -1);
         break;
      case 2:
         // Stored for applyPendingEvent, which is called later.
         pendingEvent = param;
         break;
      case 3:
         // Runs another cell's trigger list with mask 256. The cell is given by the param's low
         // two bytes.
         checkCellTrigger(64 * (param & 0xff), 64 * (param >> 8 & 0xff), 256);
         break;
      case 4:
         HudRenderer.queueMessage(MapRenderer.messages[param].toString());
         break;
      case 5:
         HudRenderer.queueMessage("Pain!");
         PlayerState2.showHitIndicator(null);
         // The param is applied as damage with no armor damage.
         PlayerState2.takeDamage(param, 0);
         break;
      case 6:
      case 15:
      case 16:
      case 17:
         // A refused toggle returns false, so runTriggers neither counts the trigger as fired nor
         // clears a one-shot.
         if(!toggleDoor(type, param, mask)) {
            return false;
         }
         break;
      case 7: {
         Node thing;
         (thing = MapRenderer.things[param & 0xffff]).typeFlags = thing.typeFlags & ~0x11e00 | (param >> 16 & 0xff) << 9;
         if(thing.owner != null) {
            Actor first;
            // Mask 4098 is 1 << 1 | 1 << 12, so it matches categories 1 and 12. The second lookup
            // runs after the first activate.
            if((first = findObjectMatching(thing.x, thing.y, 4098)) != null) {
               first.activate();
            }

            Actor second;
            if((second = findObjectMatching(thing.x, thing.y, 4098)) != null) {
               second.activate();
            }

            linkObject(thing.owner, thing.x >> 6, thing.y >> 6);
         }
         break;
      }
      case 8:
      case 26:
         // Event 8 passes true to showMessage and event 26 passes false. Both stop the scan and
         // record the source.
         GameScreen.showMessage(MapRenderer.messages[param], type == 8);
         scanStopped = true;
         eventSource = source;
         transitionPending = true;
         break;
      case 9:
         revealAll();
         break;
      case 10: {
         int textIndex = param & 0xff;
         int promptIndex = param >> 8 & 0xff;
         // The expected answer and the prompt are message indices in the param's low two bytes.
         expectedCode = MapRenderer.messages[textIndex];
         eventSource = source;
         GameScreen.showPrompt(MapRenderer.messages[promptIndex]);
         scanStopped = true;
         transitionPending = true;
         break;
      }
      case 11:
      case 19:
      case 20: {
         int index;
         // The key is x + y * 32. Param 0x020305 addresses cell (5, 3), which is key 101, and
         // event 11 sets its level to 2. Event 19 raises the level up to 9, and event 20 lowers it
         // down to 0.
         if((index = MapRenderer.findIndexByKey((param & 0xff) + (param >> 8 & 0xff) * 32)) != -1) {
            int lookup;
            int level = ((lookup = MapRenderer.cellTriggers[index]) & 0x1e000000) >> 25;
            if(type == 11) {
               level = (byte)(param >> 16 & 0xff);
            } else if(type == 19) {
               if(level < 9) {
                  ++level;
               }
            } else if(type == 20 && level > 0) {
               --level;
            }

            // Only level bits 25-28 change, so the list's count and offset stay intact.
            MapRenderer.cellTriggers[index] = lookup & 0xe1ffffff | level << 25;
         }
         break;
      }
      case 12:
         setDoorState(param, true, false);
         break;
      case 13:
         setDoorState(param, false, false);
         break;
      case 14:
         // Event 14 flips the lock: a segment with 0x400 is unlocked, and any other segment is
         // locked.
         if((MapRenderer.wallSegs[param].lineFlags & 0x400) != 0) {
            setDoorState(param, false, false);
            break;
         }

         setDoorState(param, true, false);
         break;
      case 18: {
         Actor next;
         // Every non-wall actor in the cell that is not category 1 has its thing marked 0x10000
         // and is taken out of the grid.
         for(Actor actor = getObjectAt((param & 0xff) << 6, (param >> 8 & 0xff) << 6); actor != null; actor = next) {
            next = actor.cellNext;
            if((actor.flags & 0x200000) == 0 && actor.info.category != 1) {
               MapRenderer.things[(actor.flags & 0xffff) - 1].typeFlags |= 0x10000;
               unlinkObject(actor);
            }
         }
         break;
      }
      case 21:
      case 22: {
         int rewardIndex = param & 0xff;
         int amount = param >> 8 & 0xff;
         // Event 21 adds the amount from bits 8-15 to the stat chosen by the low byte, and event
         // 22 subtracts it.
         PlayerState2.addStat(rewardIndex, type == 21 ? amount : -amount);
         break;
      }
      case 23: {
         int resourceIndex = param & 0xff;
         int amount = param >> 8 & 0xff;
         int messageIndex = param >> 16;
         // If the player lacks the resource, the rest of the list is skipped with no source
         // recorded. The message is shown only if it is non-empty.
         if(!PlayerState2.hasEnough(resourceIndex, amount)) {
            scanStopped = true;
            eventSource = 0;
            if(MapRenderer.messages[messageIndex].length() > 0) {
               GameScreen.showMessage(MapRenderer.messages[messageIndex], false);
            }
         }
         break;
      }
      case 24: {
         StringBuffer message;
         // An empty message clears HudRenderer.pendingMessage instead of setting it.
         if((message = MapRenderer.messages[param]).length() != 0) {
            HudRenderer.pendingMessage = message;
            break;
         }

         HudRenderer.pendingMessage = null;
         break;
      }
      case 25:
         // The animation type comes from bits 16-23 and plays at the centre of the cell given by
         // the low two bytes.
         startAnim(param >> 16 & 0xff, ((param & 0xff) << 6) + 32, ((param >> 8 & 0xff) << 6) + 32);
         break;
      case 27: {
         int mapIndex = param & 0xff;
         int position;
         // Param map 4, cell x 10, cell y 12 and heading 2 gives nextMapX 672, nextMapY 800 and
         // pendingMap messages[4].
         nextMapX = (position = param >> 8) & 0xff;
         nextMapX = 32 + (nextMapX << 6);
         nextMapY = position >> 8 & 0xff;
         nextMapY = 32 + (nextMapY << 6);
         nextMapHeading = position >> 16 & 0xff;
         pendingMap = MapRenderer.messages[mapIndex];
         break;
      }
      case 28:
         GameScreen.moveBlocked = true;
         break;
      case 29: {
         // Three 12-bit fields. They are passed in the order low, high, middle.
         int lowBits = param & 0xfff;
         int rest;
         int midBits = (rest = param >> 12) & 0xfff;
         int highBits = rest >> 12;
         GameScreen.shakeAndVibrate(lowBits, highBits, midBits);
         break;
      }
      case 30:
         if(PlayerState2.berserkTimer != 0) {
            PlayerState2.savedFloorColor = param;
            // 16646144 is 0xfe0000. Clearing each channel's low bit lets the sum be halved without
            // carrying across channels, so the result averages the colour with 0xfe0000: 0x204060
            // becomes 0x8f2030. The unblended value is kept in savedFloorColor.
            param = (param & 0xfefefe) + 16646144 >> 1 | 0xff000000;
         }

         // Every column gets the same value, which is why saveWorld stores only element 0.
         for(int i = 0; i < MapRenderer.screenWidth; ++i) {
            MapRenderer.floorColors[i] = param;
         }
         break;
      case 31:
         if(PlayerState2.berserkTimer != 0) {
            PlayerState2.savedCeilingColor = param;
            // Same blend as case 30; the unblended value goes to savedCeilingColor.
            param = (param & 0xfefefe) + 16646144 >> 1 | 0xff000000;
         }

         for(int i = 0; i < MapRenderer.screenWidth; ++i) {
            MapRenderer.ceilingColors[i] = param;
         }
         break;
      case 32:
         // A non-zero param stashes weapons, and zero restores them.
         if(param != 0) {
            PlayerState2.stashWeapons();
            break;
         }

         PlayerState2.restoreWeapons();
         break;
      case 33:
         GameFlow.screenArg = param;
         GameFlow.goTo(35);
         break;
      case 34: {
         // Packed as 5 bits of cell x, 5 bits of cell y, 3 bits of frame, then the type id.
         // Matching things get new type and frame bits, and their actors leave the grid.
         int cellX = param & 0x1f;
         int rest;
         int cellY = (rest = param >> 5) & 0x1f;
         int high;
         byte frame = (byte)((high = rest >> 5) & 7);
         int typeId = high >> 3;
         Actor next;
         for(Actor actor = getObjectAt(cellX << 6, cellY << 6); actor != null; actor = next) {
            next = actor.cellNext;
            if((actor.flags & 0x200000) == 0 && actor.info.category != 1) {
               Node thing;
               (thing = MapRenderer.things[(actor.flags & 0xffff) - 1]).typeFlags = thing.typeFlags & ~0x1fff | typeId | frame << 9;
               unlinkObject(actor);
            }
         }
         break;
      }
      case 35: {
         // The low three bytes are red, green and blue. Bits 24-28 choose the effect and the top
         // three bits give the slot. Every kind, known or not, switches GameScreen to state 13.
         int red = param & 0xff;
         int green = param >> 8 & 0xff;
         int blue = param >> 16 & 0xff;
         int kind = param >> 24 & 0x1f;
         int slot = param >> 29;
         int color = 0xff000000 | red << 16 | green << 8 | blue;
         if(kind == 0) {
            BattleAction.overkill = false;
            BattleAction.showAttackEffect(slot, color, 30);
         } else if(kind == 1) {
            BattleAction.setupAttackIcon(slot, color);
         } else if(kind == 2) {
            BattleAction.setupSpellIcon(color);
         } else if(kind == 3) {
            BattleAction.setupSummonIcon(color);
         }

         GameScreen.setState(13);
         break;
      }
      case 36:
         GameScreen.requestUpdate();
         GameScreen.forceUpdate = true;
         GameScreen.findTargetUnderCursor();
         break;
      case 37:
         scanStopped = true;
         eventSource = source;
         // Stops the scan and records when the delay that param gives will have passed.
         eventTime = GameScreen.frameTime + param;
         break;
      case 38: {
         portalActive = true;
         portalCursor = null;
         // The first delay is 0, 1 or 2 calls of updateSpawnPortal.
         portalDelay = (DoomRPG.random.nextInt() & 0xff) % 3;
         int count = objectCount;
         int marked = 0;

         // Marks with 0x40000 at most two category 12 subtype 4 actors among the first objectCount
         // slots. damageSpotAt only affects actors that carry this flag.
         for(int i = 0; i < count; ++i) {
            Actor actor;
            if((actor = objectPool[i]).info != null && actor.info.category == 12 && actor.info.subtype == 4) {
               actor.flags |= 0x40000;
               if(++marked == 2) {
                  break;
               }
            }
         }
         break;
      }
      case 39: {
         int bit;
         // The search starts at bit (param >> 16) - 1 and looks for a set bit of completedMask.
         // The message from the low 16 bits appears and the scan stops only when no bit from there
         // up to the last location is set.
         for(bit = ((param & ~0xffff) >> 16) - 1; bit < PlayerState2.locationNames.length && (PlayerState2.completedMask & 1 << bit) == 0; ++bit) {
         }

         if(bit == PlayerState2.locationNames.length) {
            GameScreen.showMessage(MapRenderer.messages[param & 0xffff], false);
            scanStopped = true;
            eventSource = source;
            transitionPending = true;
         }
         break;
      }
      case 40:
         // The message goes in front of the notebook text, followed by "||".
         PlayerState2.notebookText.insert(0, new StringBuffer().append((Object)MapRenderer.messages[param]).append("||").toString());
         break;
      case 41:
         // Params 0 to 3 check keysHeld bits 1, 2, 4 and 8. A missing key queues a message and
         // stops the scan. A held key, or any other param, returns false.
         if(param == 0 && (PlayerState2.keysHeld & 1) == 0) {
            HudRenderer.queueMessage("Need Green Key");
         } else if(param == 1 && (PlayerState2.keysHeld & 2) == 0) {
            HudRenderer.queueMessage("Need Yellow Key");
         } else if(param == 2 && (PlayerState2.keysHeld & 4) == 0) {
            HudRenderer.queueMessage("Need Blue Key");
         } else {
            if(param != 3 || (PlayerState2.keysHeld & 8) != 0) {
               return false;
            }

            HudRenderer.queueMessage("Need Red Key");
         }

         scanStopped = true;
         break;
      default:
         break;
      }

      return true;
   }

   /**
    * Returns the head of the cell's list, which may be the shared blocker, or null outside the
    * 32x32 grid.
    */
   public static final Actor getObjectAt(int x, int y) {
      int cellX = x >> 6;
      int cellY = y >> 6;
      if(cellX >= 0 && cellX < 32 && cellY >= 0 && cellY < 32) {
         return objectGrid[cellY * 32 + cellX];
      }

      return null;
   }

   /**
    * Returns the first actor in the cell whose category bit is in mask. With bit 256, the player's
    * cell returns objectPool[1] before the list is looked at.
    */
   public static final Actor findObjectMatching(int x, int y, int mask) {
      if((mask & 256) != 0 && x >> 6 == GameScreen.targetX >> 6 && y >> 6 == GameScreen.targetY >> 6) {
         return objectPool[1];
      }

      for(Actor actor = getObjectAt(x, y); actor != null; actor = actor.cellNext) {
         if((mask & 1 << actor.info.category) != 0) {
            return actor;
         }
      }

      return null;
   }

   /**
    * Moves an actor out of the activeHead ring and into the activeTail ring, just before
    * activeTail, so a walk from activeTail reaches it last. An actor already flagged 0x80000 is
    * left alone. A body with next null is in no ring and is only inserted.
    */
   public static final void enqueueActive(Actor actor) {
      PlayerState body = actor.body;
      if((actor.flags & 0x80000) != 0) {
         return;
      }

      if(body.next != null) {
         // Removing the only member empties the ring. A removed head hands the head over to its
         // successor.
         if(actor == activeHead && body.next == activeHead) {
            activeHead = null;
         } else {
            if(actor == activeHead) {
               activeHead = body.next;
            }

            body.next.body.prev = body.prev;
            body.prev.body.next = body.next;
         }
      }

      // An empty ring gets the actor as its sole member, linked to itself.
      if(activeTail == null) {
         body.next = actor;
         body.prev = actor;
         activeTail = actor;
      } else {
         body.prev = activeTail.body.prev;
         body.next = activeTail;
         activeTail.body.prev.body.next = actor;
         activeTail.body.prev = actor;
      }

      actor.flags |= 0x80000;
   }

   /**
    * Moves an actor back from the activeTail ring to the end of the activeHead ring. It mirrors
    * enqueueActive, with the flag test and the two rings swapped.
    */
   public static final void dequeueActive(Actor actor) {
      PlayerState body = actor.body;
      if((actor.flags & 0x80000) == 0) {
         return;
      }

      if(body.next != null) {
         if(actor == activeTail && body.next == activeTail) {
            activeTail = null;
         } else {
            if(actor == activeTail) {
               activeTail = body.next;
            }

            body.next.body.prev = body.prev;
            body.prev.body.next = body.next;
         }
      }

      if(activeHead == null) {
         body.next = actor;
         body.prev = actor;
         activeHead = actor;
      } else {
         body.prev = activeHead.body.prev;
         body.next = activeHead;
         activeHead.body.prev.body.next = actor;
         activeHead.body.prev = actor;
      }

      actor.flags &= ~0x80000;
   }

   /**
    * Each call either waits, ends the portal, or moves one actor from the activeHead ring to a
    * free cell in row 15. It waits while the last spawned actor's getPrimaryA is above 0 and while
    * portalDelay counts down.
    */
   public static final void updateSpawnPortal() {
      if(!portalActive) {
         return;
      }

      if(portalCursor != null && portalCursor.body.stats.getPrimaryA() > 0) {
         return;
      }

      if(portalDelay-- > 0) {
         return;
      }

      boolean found = false;
      portalCursor = activeHead;
      if(portalCursor != null) {
         int candidates = 0;

         // The first pass only counts candidates: actors with getPrimaryA above 0 whose thing
         // lacks 0x10000. With no candidates, the portal shuts off.
         do {
            Node thing = MapRenderer.things[(portalCursor.flags & 0xffff) - 1];
            if(portalCursor.body.stats.getPrimaryA() > 0 && (thing.typeFlags & 0x10000) == 0) {
               ++candidates;
            }

            portalCursor = portalCursor.body.next;
         } while(portalCursor != activeHead);

         if(candidates == 0) {
            portalActive = false;
            return;
         }

         // pick is 0-based among the candidates, so with 3 candidates a pick of 1 takes the second
         // one met in ring order.
         int pick = (DoomRPG.random.nextInt() & 0xfff) % candidates;
         portalCursor = activeHead;
         Node thing;

         do {
            thing = MapRenderer.things[(portalCursor.flags & 0xffff) - 1];
            if(portalCursor.body.stats.getPrimaryA() > 0 && (thing.typeFlags & 0x10000) == 0) {
               if(pick-- == 0) {
                  found = true;
                  break;
               }
            }

            portalCursor = portalCursor.body.next;
         } while(portalCursor != activeHead);

         // x 1056 and y 992 lie in cell (16, 15). It tries cell 16, then cell 15, then cell 17,
         // and skips the spawn when all three hold an actor in mask 65415.
         int spawnX = 1056;
         if(findObjectMatching(1056, 992, 65415) != null) {
            spawnX -= 64;
            if(findObjectMatching(spawnX, 992, 65415) != null) {
               spawnX = 1120;
               if(findObjectMatching(spawnX, 992, 65415) != null) {
                  found = false;
               }
            }
         }

         // The actor moves position in the grid and on the map, but it stays in the activeHead
         // ring.
         if(found) {
            unlinkObject(portalCursor);
            portalCursor.body.goalX = spawnX;
            portalCursor.body.goalY = 992;
            thing.x = portalCursor.body.goalX;
            thing.y = portalCursor.body.goalY;
            thing.typeFlags &= ~0x10000;
            MapRenderer.linkThing(thing);
            linkObject(portalCursor, spawnX >> 6, 15);
            startAnim(2, spawnX, 992);
            GameScreen.requestUpdate();
            StringBuffer message;
            (message = HudRenderer.nextMessageSlot()).append("Portal spawns ");
            message.append((Object)portalCursor.info.name);
            message.append("!");
            HudRenderer.commitDefaultMessage();
         }

         // After each attempt, the next one waits 1 to 4 calls.
         portalDelay = 1 + (DoomRPG.random.nextInt() & 0xff) % 4;
      }
   }

   /**
    * next is read before think, so a think that moves the actor to the other ring does not change
    * which actor the walk visits next.
    */
   public static final void updateObjects() {
      if(aiDisabled) {
         return;
      }

      updateSpawnPortal();
      pendingObject = null;
      if(activeTail != null) {
         Actor actor = activeTail;
         Actor next;

         do {
            next = actor.body.next;
            actor.think();
            actor = next;
         } while(next != activeTail);
      }
   }

   /**
    * updatesPending stays true only while some actor in the activeTail ring still reports a step.
    */
   public static final void tickObjects() {
      boolean moving = false;
      if(!updatesPending) {
         return;
      }

      if(activeTail != null) {
         Actor actor = activeTail;

         do {
            if(actor.stepTowardTarget()) {
               moving = true;
            }
         } while((actor = actor.body.next) != activeTail);
      }

      updatesPending = moving;
   }

   public static final void restorePlayerPosition() {
      int cellX;
      int cellY;
      int heading;
      // Without a portal key, the map start is used: startCell is a cell index (x = mod 32, y = div
      // 32) and startHeading the heading. A key is used once, then cleared; cell (5, 7) with
      // heading 2 is 5 | 7 << 5 | 2 << 10 = 2277.
      if(portalKey == 0) {
         cellX = MapRenderer.startCell % 32;
         cellY = MapRenderer.startCell / 32;
         heading = MapRenderer.startHeading;
      } else {
         cellX = portalKey & 0x1f;
         cellY = portalKey >> 5 & 0x1f;
         heading = portalKey >> 10 & 0xff;
         portalKey = 0;
      }

      // The player stands at the centre of the chosen cell with matching current and target
      // values, so no movement is left in progress.
      GameScreen.currentX = GameScreen.targetX = cellX * 64 + 32;
      GameScreen.currentY = GameScreen.targetY = cellY * 64 + 32;
      GameScreen.targetHeading = heading;
      GameScreen.currentHeading = heading;
      MapRenderer.eyeHeight = 4;
      GameScreen.findTargetUnderCursor();
      if(!restoredFromSave) {
         PlayerState2.startLevel();
         // A fresh start runs the start cell's trigger list with mask 0x40f plus the facing bits.
         // Lists flagged to skip 0x400 scans do not run.
         checkCellTrigger(GameScreen.currentX, GameScreen.currentY, 0x40f | GameScreen.facingBits());
      }

   }

   /**
    * Only one axis is reported, and x is checked first. From (0, 0) to (64, 64) gives 32 and 8.
    * Equal points give 0 and 0. An origin of (-1, -1) gives 240 and 15, which means every
    * direction.
    */
   public static final void computeDirection(int fromX, int fromY, int toX, int toY) {
      int sideMask = 0;
      int dirMask = 0;
      if(fromX == -1 && fromY == -1) {
         sideMask = 240;
         dirMask = 15;
      } else if(fromX < toX) {
         sideMask = 32;
         dirMask = 8;
      } else if(fromX > toX) {
         sideMask = 128;
         dirMask = 2;
      } else if(fromY > toY) {
         sideMask = 16;
         dirMask = 4;
      } else if(fromY < toY) {
         sideMask = 64;
         dirMask = 1;
      }

      directionOut[0] = sideMask;
      directionOut[1] = dirMask;
   }

   /**
    * Sets the three flags that writeBitmap saves: 128 on segments without 32, 0x10000000 on every
    * thing, and 16 on tiles with flag 4.
    */
   public static final void revealAll() {
      int length = MapRenderer.wallSegs.length;

      for(int i = 0; i < length; ++i) {
         if((MapRenderer.wallSegs[i].lineFlags & 32) == 0) {
            MapRenderer.wallSegs[i].lineFlags |= 128;
         }
      }

      length = MapRenderer.things.length;

      for(int i = 0; i < length; ++i) {
         MapRenderer.things[i].typeFlags |= 0x10000000;
      }

      for(int y = 0; y < 32; ++y) {
         for(int x = 0; x < 32; ++x) {
            byte flags;
            if(((flags = MapRenderer.tileFlags[y * 32 + x]) & 4) != 0) {
               MapRenderer.tileFlags[y * 32 + x] = (byte)(flags | 16);
            }
         }
      }

   }

   /**
    * Refused when the segment has 0x400. Type 15 only acts when 0x40 is clear, and type 16 only
    * when it is set. Type 6 with mask 1280 is refused when bits 0x58 equal exactly 0x40. Otherwise
    * 0x40 flips.
    */
   public static final boolean toggleDoor(int type, int segIndex, int mask) {
      Line seg;
      if(((seg = MapRenderer.wallSegs[segIndex]).lineFlags & 0x400) != 0) {
         return false;
      }

      if(type == 15 && (seg.lineFlags & 0x40) != 0) {
         return false;
      }

      if(type == 16 && (seg.lineFlags & 0x40) == 0) {
         return false;
      }

      if((seg.lineFlags & 0x58) == 64 && type == 6 && mask == 1280) {
         return false;
      }

      seg.lineFlags ^= 0x40;
      GameScreen.addEffect(seg);

      // The segment's wall actor leaves the grid while 0x40 is set and goes back to its saved tile
      // while 0x40 is clear. Only the first actor found for the segment is changed.
      for(int index = firstWallIndex; index <= lastWallIndex; ++index) {
         Actor actor;
         if(((actor = objectPool[index]).flags & 0xffff) - 1 == segIndex) {
            if((seg.lineFlags & 0x40) != 0) {
               unlinkObject(actor);
            } else {
               linkObject(actor, actor.tile % 32, actor.tile / 32);
            }
            break;
         }
      }

      return true;
   }

   /**
    * Clears updatesStarted, so the first tickGame or updateMovement of this turn runs
    * updateObjects.
    */
   public static final void startTurn() {
      PlayerState2.tick();
      turnRunning = true;
      updatesStarted = false;
      GameScreen.forceUpdate = true;
   }

   /**
    * Hits only one target: the player when the point is in the player's current cell, otherwise
    * the first actor in the cell matching mask 22151, and only if that actor carries 0x40000.
    */
   public static final void damageSpotAt(int x, int y, int damage, int armorDamage, boolean sparePlayer, boolean reduced) {
      if(GameScreen.currentX >> 6 == x >> 6 && GameScreen.currentY >> 6 == y >> 6) {
         if(!sparePlayer) {
            PlayerState2.showHitIndicator(null);
            if(reduced) {
               // Multiplying by 192 and shifting right by 8 keeps three quarters, rounded down, so
               // 10 becomes 7.
               damage = damage * 192 >> 8;
               armorDamage = armorDamage * 192 >> 8;
            }

            if(damage + armorDamage > 0) {
               PlayerState2.takeDamage(damage, armorDamage);
            }
         }
      } else {
         Actor actor;
         if((actor = findObjectMatching(x, y, 22151)) != null && (actor.flags & 0x40000) != 0) {
            // Actors with bodies take the damage and get a HUD report. Those whose getPrimaryA
            // falls to 0 or below are also activated.
            if(actor.body != null) {
               actor.applyDamage(damage, armorDamage);
               StringBuffer message;
               (message = HudRenderer.nextMessageSlot()).append((Object)actor.info.name);
               message.append(" took ");
               message.append(damage + armorDamage);
               message.append(" damage!");
               if(actor.body.stats.getPrimaryA() <= 0) {
                  message.append(" ");
                  message.append((Object)actor.info.name);
                  message.append(" died!");
                  HudRenderer.commitDefaultMessage();
                  actor.activate();
               } else {
                  HudRenderer.commitDefaultMessage();
               }

               return;
            }

            // Bodiless actors are activated unless they are category 10 or category 12 subtype 3
            // or 4.
            if(actor.info.category != 10) {
               if(actor.info.category == 12 && actor.info.subtype == 3) {
                  return;
               }

               if(actor.info.category == 12 && actor.info.subtype == 4) {
                  return;
               }

               actor.activate();
            }
         }
      }

   }

   /**
    * The centre cell itself is never hit. Without sparePlayer, the four edge neighbours take full
    * damage and the four diagonals take half, and the diagonals are skipped when both halves are
    * 0. With sparePlayer, all eight neighbours take full damage and the sixteen cells two away
    * take half, so damage 7 gives 3 there.
    */
   public static final void explodeArea(int x, int y, int damage, int armorDamage, boolean sparePlayer, boolean reduced) {
      if(!sparePlayer) {
         damageSpotAt(x - 64, y, damage, armorDamage, sparePlayer, reduced);
         damageSpotAt(x + 64, y, damage, armorDamage, sparePlayer, reduced);
         damageSpotAt(x, y - 64, damage, armorDamage, sparePlayer, reduced);
         damageSpotAt(x, y + 64, damage, armorDamage, sparePlayer, reduced);
         int halfDamage = damage >> 1;
         int halfArmor = armorDamage >> 1;
         if(halfDamage != 0 || halfArmor != 0) {
            damageSpotAt(x - 64, y + 64, halfDamage, halfArmor, sparePlayer, reduced);
            damageSpotAt(x + 64, y + 64, halfDamage, halfArmor, sparePlayer, reduced);
            damageSpotAt(x + 64, y - 64, halfDamage, halfArmor, sparePlayer, reduced);
            damageSpotAt(x - 64, y - 64, halfDamage, halfArmor, sparePlayer, reduced);
         }
      } else {
         damageSpotAt(x - 64, y, damage, armorDamage, sparePlayer, reduced);
         damageSpotAt(x + 64, y, damage, armorDamage, sparePlayer, reduced);
         damageSpotAt(x, y - 64, damage, armorDamage, sparePlayer, reduced);
         damageSpotAt(x, y + 64, damage, armorDamage, sparePlayer, reduced);
         damageSpotAt(x - 64, y + 64, damage, armorDamage, sparePlayer, reduced);
         damageSpotAt(x + 64, y + 64, damage, armorDamage, sparePlayer, reduced);
         damageSpotAt(x + 64, y - 64, damage, armorDamage, sparePlayer, reduced);
         damageSpotAt(x - 64, y - 64, damage, armorDamage, sparePlayer, reduced);
         int halfDamage = damage >> 1;
         int halfArmor = armorDamage >> 1;
         damageSpotAt(x - 128, y - 128, halfDamage, halfArmor, sparePlayer, reduced);
         damageSpotAt(x - 64, y - 128, halfDamage, halfArmor, sparePlayer, reduced);
         damageSpotAt(x, y - 128, halfDamage, halfArmor, sparePlayer, reduced);
         damageSpotAt(x + 64, y - 128, halfDamage, halfArmor, sparePlayer, reduced);
         damageSpotAt(x + 128, y - 128, halfDamage, halfArmor, sparePlayer, reduced);
         damageSpotAt(x - 128, y + 128, halfDamage, halfArmor, sparePlayer, reduced);
         damageSpotAt(x - 64, y + 128, halfDamage, halfArmor, sparePlayer, reduced);
         damageSpotAt(x, y + 128, halfDamage, halfArmor, sparePlayer, reduced);
         damageSpotAt(x + 64, y + 128, halfDamage, halfArmor, sparePlayer, reduced);
         damageSpotAt(x + 128, y + 128, halfDamage, halfArmor, sparePlayer, reduced);
         damageSpotAt(x - 128, y - 64, halfDamage, halfArmor, sparePlayer, reduced);
         damageSpotAt(x - 128, y, halfDamage, halfArmor, sparePlayer, reduced);
         damageSpotAt(x - 128, y + 64, halfDamage, halfArmor, sparePlayer, reduced);
         damageSpotAt(x + 128, y - 64, halfDamage, halfArmor, sparePlayer, reduced);
         damageSpotAt(x + 128, y, halfDamage, halfArmor, sparePlayer, reduced);
         damageSpotAt(x + 128, y + 64, halfDamage, halfArmor, sparePlayer, reduced);
      }
   }

   /**
    * Clearing the flags frees every channel for placeSprite and startAnim, and the two play flags
    * stop updateAnims and the weapon reselect.
    */
   public static final void stopAllAnims() {
      for(int i = 0; i < 8; ++i) {
         if(animChannels[i] != null) {
            animChannels[i].flags = 0;
            animChannels[i].thing = null;
         }
      }

      animsPlaying = false;
      weaponTrackPending = false;
   }

   /**
    * Takes the first channel with flag bit 0x1 clear and places a fixed sprite there (type 3),
    * which updateAnims does not animate and saveWorld stores. With all eight channels busy,
    * nothing happens. Channel i always uses MapRenderer.animThings[i].
    */
   public static final void placeSprite(byte typeId, byte frame, int x, int y) {
      int index;
      for(index = 0; index < 8 && (animChannels[index].flags & 1) != 0; ++index) {
      }

      if(index == 8) {
         return;
      }

      Mover channel;
      (channel = animChannels[index]).frame = frame;
      channel.type = 3;
      channel.flags = 1;
      channel.thing = MapRenderer.animThings[index];
      channel.thing.typeFlags = typeId | frame << 9;
      channel.thing.x = x;
      channel.thing.y = y;
      MapRenderer.linkThing(channel.thing);
   }

   /**
    * type must be 1 or more, since Mover.frameTimes and frameCounts are indexed by type - 1.
    */
   public static final Mover startAnim(int type, int x, int y) {
      // The search for a free channel matches placeSprite's, so fixed sprites and animations share
      // the eight channels.
      int index;
      for(index = 0; index < 8 && (animChannels[index].flags & 1) != 0; ++index) {
      }

      // With every channel busy, the one started longest ago is reused.
      if(index == 8) {
         long oldestAge = 0L;
         int oldest = 0;

         for(int i = 0; i < 8; ++i) {
            Mover candidate = animChannels[i];
            long age;
            // Age is measured from each channel's last startTime, so the oldest start wins,
            // whether that channel is still playing or a fixed sprite.
            if((age = GameScreen.frameTime - candidate.startTime) > oldestAge) {
               oldestAge = age;
               oldest = i;
            }
         }

         index = oldest;
      }

      Mover channel;
      (channel = animChannels[index]).frame = -1;
      channel.type = type;
      channel.thing = MapRenderer.animThings[index];
      // Clears bits 16 and up, including the 0x10000 that updateAnims set when this channel last
      // finished, so the thing is drawn again.
      channel.thing.typeFlags &= 0xffff;
      channel.thing.x = x;
      channel.thing.y = y;
      channel.flags = 1;
      if(nextAnimTime == 0L || nextAnimTime > channel.startTime) {
         nextAnimTime = channel.startTime + Mover.frameTimes[type - 1];
      }

      // Types 1, 2, 4 and 5 set fixed type and frame bits on the thing. Types 1 and 4 also shake
      // the screen. Any other type keeps the thing's low bits.
      switch(channel.type) {
      case 1:
         channel.thing.typeFlags = channel.thing.typeFlags & ~0x1fff | 0xc1;
         if(explosionSounds) {
            weaponTrackPending = true;
            SoundManager.playTrack("/7.mid", false);
            SoundManager.playSlot(2);
         }

         GameScreen.shakeAndVibrate(200, 2, 0);
         break;
      case 2:
         channel.thing.typeFlags = channel.thing.typeFlags & ~0x1fff | 0xc6 | 0x400;
         break;
      case 4:
         channel.thing.typeFlags = channel.thing.typeFlags & ~0x1fff | 0xc2;
         GameScreen.shakeAndVibrate(450, 1, 0);
         break;
      case 5:
         channel.thing.typeFlags = channel.thing.typeFlags & ~0x1fff | 0xc5;
         break;
      default:
         break;
      }

      // Set with the system clock, while updateAnims measures against GameScreen.frameTime and
      // skips the channel while the difference is negative.
      channel.startTime = System.currentTimeMillis();
      MapRenderer.linkThing(channel.thing);
      animsPlaying = true;
      return channel;
   }

   /**
    * Flag bits: 0x1 playing, 0x2 finished, 0x4 no explosion. A channel shows frame elapsed /
    * frameTime; with frameTime 100 and 4 frames, elapsed 250 shows frame 2 (type 2 counts down and
    * shows 1), and the channel ends at 400.
    */
   public static final void updateAnims() {
      if(!animsPlaying) {
         return;
      }

      int active = 0;
      nextAnimTime = 0L;

      for(int i = 0; i < 8; ++i) {
         Mover channel;
         // Fixed sprites (type 3) and finished channels are skipped, but they still hold the
         // playing bit.
         if(((channel = animChannels[i]).flags & 1) != 0 && (channel.flags & 2) == 0 && channel.type != 3) {
            ++active;
            byte frameCount = Mover.frameCounts[channel.type - 1];
            int elapsed;
            if((elapsed = (int)(GameScreen.frameTime - channel.startTime)) >= 0) {
               short frameTime = Mover.frameTimes[channel.type - 1];
               if(elapsed >= frameTime * frameCount) {
                  // At the end, the thing is hidden with 0x10000. A type 1 channel without bit 4
                  // then damages the area around it by 5 to 15, applied to both damage and armor.
                  channel.thing.typeFlags |= 0x10000;
                  if((channel.flags & 4) == 0 && channel.type == 1) {
                     int damage = 5 + (DoomRPG.random.nextInt() & 0xff) % 11;
                     explodeArea(channel.thing.x, channel.thing.y, damage, damage, false, false);
                  }

                  // The playing bit clears and the finished bit sets, so the channel is free again
                  // for startAnim and placeSprite.
                  channel.flags = channel.flags & ~1 | 2;
                  GameScreen.requestUpdate();
               } else {
                  byte frame = (byte)(elapsed / frameTime);
                  channel.thing.typeFlags &= ~0x1e00;
                  if(channel.type == 2) {
                     channel.thing.typeFlags |= frameCount - frame - 1 << 9;
                  } else {
                     channel.thing.typeFlags |= frame << 9;
                  }

                  if(channel.frame != frame) {
                     channel.frame = frame;
                     GameScreen.requestUpdate();
                  }

                  // nextAnimTime becomes the earliest next frame change among playing channels.
                  if(nextAnimTime == 0L || channel.startTime + (frame + 1) * frameTime < nextAnimTime) {
                     nextAnimTime = channel.startTime + (frame + 1) * frameTime;
                  }
               }
            }
         }
      }

      animsPlaying = active != 0;
      // When the last channel ends after a type 1 start with explosion sounds, selectWeapon runs
      // once.
      if(!animsPlaying && weaponTrackPending) {
         PlayerState2.selectWeapon(PlayerState2.currentWeapon);
         weaponTrackPending = false;
      }
   }

   /**
    * readTables must read the tables in this same order.
    */
   private static void writeTables(DataOutputStream out) throws IOException {
      writeBitmap(out, 0, MapRenderer.wallSegs.length);
      writeBitmap(out, 1, MapRenderer.things.length);
      writeBitmap(out, 2, MapRenderer.tileFlags.length);
   }

   private static void readTables(DataInputStream in) throws IOException {
      readBitmap(in, 0);
      readBitmap(in, 1);
      readBitmap(in, 2);
   }

   /**
    * One bit per entry, lowest bit first, in length / 8 + 1 bytes. 20 entries use 3 bytes, with
    * entry 9 in bit 1 of byte 1. The tile table skips the length because readBitmap takes it from
    * tileFlags.length.
    */
   private static void writeBitmap(DataOutputStream out, int table, int length) throws IOException {
      GameScreen.drawProgress();
      byte[] bits = new byte[length / 8 + 1];

      for(int i = 0; i < length; ++i) {
         if(getBitmapFlag(table, i)) {
            bits[i / 8] |= 1 << i % 8;
         }
      }

      if(table != 2) {
         out.writeInt(length);
      }

      out.write(bits);
      System.gc();
   }

   /**
    * Bits only set flags and never clear them, so flags already set before the load remain.
    */
   private static void readBitmap(DataInputStream in, int table) throws IOException {
      int length = MapRenderer.tileFlags.length;
      if(table != 2) {
         length = in.readInt();
      }

      byte[] bits = new byte[length / 8 + 1];
      in.readFully(bits);

      for(int i = 0; i < length; ++i) {
         if((bits[i / 8] & 1 << i % 8) != 0) {
            setBitmapFlag(table, i);
         }
      }

      System.gc();
   }

   /**
    * These are the same three flags that revealAll sets and that setBitmapFlag restores.
    */
   private static boolean getBitmapFlag(int table, int index) {
      switch(table) {
      case 0:
         if((MapRenderer.wallSegs[index].lineFlags & 128) != 0) {
            return true;
         }

         return false;
      case 1:
         if((MapRenderer.things[index].typeFlags & 0x10000000) != 0) {
            return true;
         }

         return false;
      case 2:
         if((MapRenderer.tileFlags[index] & 16) != 0) {
            return true;
         }

         return false;
      default:
         return false;
      }
   }

   private static void setBitmapFlag(int table, int index) {
      switch(table) {
      case 0:
         MapRenderer.wallSegs[index].lineFlags |= 128;
         return;
      case 1:
         MapRenderer.things[index].typeFlags |= 0x10000000;
         return;
      case 2:
         MapRenderer.tileFlags[index] |= 16;
         break;
      default:
         break;
      }

   }

   /**
    * Format: the slot count, then per slot its flags and tile. Thing slots add the high flag half,
    * position and frame, followed by one branch: body stats, spawn-slot category and subtype (or
    * -1), category and subtype for flag 0x8000000, or else the type id. Wall slots add lineFlags
    * and, for any of 0x1c, texture and endpoints. loadWorld tests the branches in this same order.
    */
   public static final void saveWorld() throws Exception {
      ByteArrayOutputStream buffer = new ByteArrayOutputStream();
      DataOutputStream out;
      (out = new DataOutputStream(buffer)).writeInt(objectCount);

      for(int i = 0; i < objectCount; ++i) {
         Actor actor = objectPool[i];
         out.writeInt(actor.flags);
         out.writeShort(actor.tile);
         if((actor.flags & 0xffff) != 0) {
            if((actor.flags & 0x200000) == 0) {
               Node thing = MapRenderer.things[(actor.flags & 0xffff) - 1];
               // Bits 16-31 of typeFlags, as a short. The low bits are not stored as a block: the frame
               // (bits 9-12) and type id (bits 0-8) follow separately, and the rest keep the
               // loaded level's values.
               out.writeShort((thing.typeFlags & ~0xffff) >> 16);
               out.writeInt(thing.x);
               out.writeInt(thing.y);
               out.writeByte((thing.typeFlags & 0x1e00) >> 9);
               if(actor.body != null) {
                  PlayerState body = actor.body;
                  out.writeInt(body.stats.id);
                  out.writeInt(body.stats.primaryStats);
                  out.writeInt(body.stats.secondaryStats);
               } else if(i >= firstSpawnIndex && i < firstSpawnIndex + 8) {
                  if(actor.info != null) {
                     out.writeByte(actor.info.category);
                     out.writeByte(actor.info.subtype);
                  } else {
                     out.writeByte(-1);
                  }
               } else if((actor.flags & 0x8000000) != 0) {
                  out.writeByte(actor.info.category);
                  out.writeByte(actor.info.subtype);
               } else {
                  out.writeShort(thing.typeFlags & 0x1ff);
               }
            } else {
               Line seg = MapRenderer.wallSegs[(actor.flags & 0xffff) - 1];
               out.writeInt(seg.lineFlags);
               if((seg.lineFlags & 0x1c) != 0) {
                  out.writeShort(seg.texId);
                  out.writeInt(seg.start.x);
                  out.writeInt(seg.start.y);
                  out.writeInt(seg.start.z);
                  out.writeInt(seg.end.x);
                  out.writeInt(seg.end.y);
                  out.writeInt(seg.end.z);
               }
            }
         }
      }

      writeTables(out);
      GameScreen.drawProgress();
      out.writeInt(targetHealth[0]);
      out.writeInt(targetHealth[1]);
      out.writeInt(targetsDestroyed);
      out.writeInt(targetsSynced);
      out.writeBoolean(portalActive);
      out.writeInt(portalDelay);
      // The cursor is stored as a pool index, and -1 stands for null.
      out.writeInt(objectIndexOf(portalCursor));
      out.writeInt(nextDropSlot);
      GameScreen.drawProgress();
      // Only channels of type 3, as placed by placeSprite, are saved; loadWorld recreates them
      // through placeSprite.
      int channelCount = animChannels.length;
      int fixedCount = 0;

      for(int i = 0; i < channelCount; ++i) {
         Mover channel;
         if(((channel = animChannels[i]).flags & 1) != 0 && (channel.flags & 2) == 0 && channel.type == 3) {
            ++fixedCount;
         }
      }

      GameScreen.drawProgress();
      out.writeInt(fixedCount);

      for(int i = 0; i < channelCount; ++i) {
         Mover channel;
         if(((channel = animChannels[i]).flags & 1) != 0 && (channel.flags & 2) == 0 && channel.type == 3) {
            out.writeByte(channel.thing.typeFlags & 0x1ff);
            out.writeByte((channel.thing.typeFlags & 0x1e00) >> 9);
            out.writeInt(channel.thing.x);
            out.writeInt(channel.thing.y);
         }
      }

      GameScreen.drawProgress();
      // Only the first column of each colour is stored. Events 30 and 31 fill every column with
      // one value, and loadWorld spreads it again.
      out.writeInt(MapRenderer.ceilingColors[0]);
      out.writeInt(MapRenderer.floorColors[0]);
      int lookupCount = MapRenderer.cellTriggers.length;

      // Per lookup entry: its level and the indices of the triggers already used up.
      for(int i = 0; i < lookupCount; ++i) {
         int lookup = MapRenderer.cellTriggers[i];
         out.writeByte((lookup & 0x1e000000) >> 25);
         int cleared = 0;
         int count = 3 * ((lookup & 0x1f80000) >> 19);
         int base = 3 * ((lookup & 0x7fc00) >> 10);

         for(int offset = 0; offset < count; offset += 3) {
            if(MapRenderer.triggers[base + offset + 2] == 0) {
               ++cleared;
            }
         }

         out.writeInt(cleared);

         for(int offset = 0; offset < count; offset += 3) {
            if(MapRenderer.triggers[base + offset + 2] == 0) {
               out.writeInt(offset / 3);
            }
         }
      }

      // The record replaces any earlier World store.
      byte[] data = buffer.toByteArray();
      out.close();
      System.gc();
      saveRecord("World", data);
      GameScreen.drawProgress();
   }

   /**
    * Slots, things and segments are matched by index, so this must run after initLevel has rebuilt
    * the same level. Any exception is shown as an error, and whatever was read before it stays
    * applied.
    */
   public static final void loadWorld() {
      try {
         byte[] data;
         if((data = loadRecord("World")) == null) {
            throw new RecordStoreException("Unable to load \'World\'");
         }

         DataInputStream in;
         int count = (in = new DataInputStream(new ByteArrayInputStream(data))).readInt();

         for(int i = 0; i < count; ++i) {
            Actor actor;
            // Unlinked before the flags are overwritten, so the grid loses the actor's initLevel
            // position and takes only the saved one.
            unlinkObject(actor = objectPool[i]);
            actor.flags = in.readInt();
            actor.tile = in.readShort();
            if((actor.flags & 0xffff) != 0) {
               if((actor.flags & 0x200000) == 0) {
                  // readShort sign-extends, but shifting left 16 drops the extension, so bits
                  // 16-31 of typeFlags come back exactly as written.
                  Node thing;
                  (thing = MapRenderer.things[(actor.flags & 0xffff) - 1]).typeFlags = thing.typeFlags & 0xffff | in.readShort() << 16;
                  thing.x = in.readInt();
                  thing.y = in.readInt();
                  thing.typeFlags = thing.typeFlags & ~0x1e00 | in.readByte() << 9;
                  if(actor.body != null) {
                     PlayerState body;
                     (body = actor.body).stats.id = in.readInt();
                     body.stats.primaryStats = in.readInt();
                     body.stats.secondaryStats = in.readInt();
                     body.goalX = thing.x;
                     body.goalY = thing.y;
                     // A saved 0x80000 means the actor was in the activeTail ring. Clearing the
                     // flag lets enqueueActive move it there from the ring initLevel put it in.
                     if((actor.flags & 0x80000) != 0) {
                        actor.flags &= ~0x80000;
                        enqueueActive(actor);
                     }
                  } else if(i >= firstSpawnIndex && i < firstSpawnIndex + 8) {
                     byte category;
                     if((category = in.readByte()) != -1) {
                        actor.info = EntityDef.findByCategoryAndSubtype(category, in.readByte());
                        thing.owner = actor;
                        // The thing's type id follows the restored definition, so drawing matches
                        // the spawned actor.
                        thing.typeFlags = thing.typeFlags & ~0x1ff | actor.info.typeId;
                     }
                  } else if((actor.flags & 0x8000000) != 0) {
                     actor.info = EntityDef.findByCategoryAndSubtype(in.readByte(), in.readByte());
                     thing.typeFlags = thing.typeFlags & ~0x1ff | actor.info.typeId;
                  } else {
                     thing.typeFlags = thing.typeFlags & ~0x1ff | in.readShort();
                  }

                  // Only actors saved while in the grid are linked. Things with any of the
                  // initLevel offset flags (0x780000) use the saved tile, and all others use the
                  // thing's position.
                  if((actor.flags & 0x4000000) != 0) {
                     if((thing.typeFlags & 0x780000) != 0) {
                        linkObject(actor, actor.tile % 32, actor.tile / 32);
                     } else {
                        linkObject(actor, thing.x >> 6, thing.y >> 6);
                     }
                  }

                  MapRenderer.linkThing(thing);
               } else {
                  Line seg;
                  (seg = MapRenderer.wallSegs[(actor.flags & 0xffff) - 1]).lineFlags = in.readInt();
                  if((seg.lineFlags & 0x1c) != 0) {
                     seg.texId = in.readShort();
                     seg.start.x = in.readInt();
                     seg.start.y = in.readInt();
                     seg.start.z = in.readInt();
                     seg.end.x = in.readInt();
                     seg.end.y = in.readInt();
                     seg.end.z = in.readInt();
                     // Door textures 9 and 10 are rebuilt from the saved lock bit with force set,
                     // so the wall actor's definition matches as well.
                     if(seg.texId == 10 || seg.texId == 9) {
                        setDoorState((actor.flags & 0xffff) - 1, (seg.lineFlags & 0x400) != 0, true);
                     }
                  }

                  if((actor.flags & 0x4000000) != 0) {
                     linkObject(actor, actor.tile % 32, actor.tile / 32);
                  }
               }
            }
         }

         readTables(in);
         targetHealth[0] = in.readInt();
         targetHealth[1] = in.readInt();
         targetsDestroyed = in.readInt();
         targetsSynced = in.readInt();
         portalActive = in.readBoolean();
         portalDelay = in.readInt();
         portalCursor = getObjectByIndex(in.readInt());
         // Actor.findKeyCarrier runs when the save recorded two destroyed targets.
         if(targetsDestroyed == 2) {
            Actor.findKeyCarrier();
         }

         nextDropSlot = in.readInt();
         int fixedCount = in.readInt();

         for(int i = 0; i < fixedCount; ++i) {
            // Java evaluates arguments left to right, so the two bytes and two ints are read in
            // the order saveWorld wrote them.
            placeSprite(in.readByte(), in.readByte(), in.readInt(), in.readInt());
         }

         int ceilingColor = in.readInt();
         int floorColor = in.readInt();

         for(int i = 0; i < MapRenderer.screenWidth; ++i) {
            MapRenderer.ceilingColors[i] = ceilingColor;
            MapRenderer.floorColors[i] = floorColor;
         }

         int lookupCount = MapRenderer.cellTriggers.length;

         for(int i = 0; i < lookupCount; ++i) {
            byte level = in.readByte();
            // Only level bits 25-28 are replaced. The list's offset still comes from the loaded
            // map, and each saved index clears that trigger's condition word.
            MapRenderer.cellTriggers[i] = MapRenderer.cellTriggers[i] & 0xe1ffffff | level << 25;
            int base = 3 * ((MapRenderer.cellTriggers[i] & 0x7fc00) >> 10);
            int cleared = in.readInt();

            for(int j = 0; j < cleared; ++j) {
               int triggerIndex = in.readInt();
               MapRenderer.triggers[base + triggerIndex * 3 + 2] = 0;
            }
         }
      } catch (Exception ex) {
         DoomRPG.showError(new StringBuffer().append("saveWorldState:").append(ex.toString()).toString());
      }
   }

   /**
    * Format: version 18, the vibrate flag, then the step divisor. loadConfig and hasSavedGame
    * reject other versions.
    */
   public static final void saveConfig(boolean quickSave) throws Exception {
      ByteArrayOutputStream buffer = new ByteArrayOutputStream();
      DataOutputStream out;
      (out = new DataOutputStream(buffer)).writeInt(18);
      out.writeBoolean(GameScreen.vibrateEnabled);
      out.writeInt(GameScreen.stepDivisor);
      saveRecord("Config", buffer.toByteArray());
   }

   public static final void loadConfig() throws Exception {
      byte[] data;
      if((data = loadRecord("Config")) == null) {
         throw new RecordStoreException("Unable to load \'Config\'");
      }

      DataInputStream in;
      // Throws on a missing record or a wrong version, and changes no setting in either case.
      if((in = new DataInputStream(new ByteArrayInputStream(data))).readInt() != 18) {
         throw new RecordStoreException("Invalid configuration save version");
      }

      GameScreen.vibrateEnabled = in.readBoolean();
      GameScreen.setStepSize(in.readInt());
   }

   /**
    * Writes Config, then "Player2" with the given position, then World. A full save (quickSave
    * false) also writes "Player" with event 27's destination, or with "/junction.bsp" at 0, 0, 0
    * when none is pending. Any failure is shown as an error.
    */
   public static final void saveGame(String levelName, int x, int y, int heading, boolean quickSave) {
      try {
         if(GameScreen.fontImage != null) {
            Graphics graphics = GameScreen.graphics;
            GameScreen.fillBackground(-16777216);
            graphics.setColor(-1);
            GameScreen.drawText(graphics, "Saving...", GameScreen.centerX, GameScreen.centerY - 24, 17);
            GameScreen.drawSoftKeys(null, null);
            GameScreen.instance.flushGraphics();
         }

         // Images are unloaded during the save and loaded again after it.
         GameScreen.unloadImages(false);
         GameScreen.drawProgress();
         saveConfig(quickSave);
         GameScreen.drawProgress();
         savePlayer("Player2", levelName, x, y, heading);
         GameScreen.drawProgress();
         saveWorld();
         if(!quickSave) {
            if(pendingMap != null) {
               GameScreen.drawProgress();
               savePlayer("Player", pendingMap.toString(), nextMapX, nextMapY, nextMapHeading);
               pendingMap = null;
            } else {
               GameScreen.drawProgress();
               savePlayer("Player", "/junction.bsp", 0, 0, 0);
            }
         }

         System.gc();
         GameScreen.loadImages(false);
      } catch (Exception ex) {
         DoomRPG.showError(new StringBuffer().append("saveState:").append(ex.toString()).toString());
      }
   }

   /**
    * -1 maps back to null, the same way objectIndexOf encodes null.
    */
   public static final Actor getObjectByIndex(int index) {
      if(index != -1) {
         return objectPool[index];
      }

      return null;
   }

   /**
    * Searches only the first objectCount slots. Actors outside them, and null, give -1.
    */
   public static final int objectIndexOf(Actor actor) {
      if(actor != null) {
         for(int i = 0; i < objectCount; ++i) {
            if(actor == objectPool[i]) {
               return i;
            }
         }
      }

      return -1;
   }

   /**
    * The field order must match loadPlayer exactly. Time in the level is stored as elapsed
    * milliseconds, and loadPlayer turns it back into a start time, so 90000 ms elapsed gives a
    * levelStartTime 90000 before the moment of loading.
    */
   public static final void savePlayer(String recordName, String levelName, int x, int y, int heading) throws Exception {
      ByteArrayOutputStream buffer = new ByteArrayOutputStream();
      DataOutputStream out;
      (out = new DataOutputStream(buffer)).writeUTF(levelName);
      out.writeInt(x);
      out.writeInt(y);
      out.writeInt(heading);
      out.writeInt(PlayerState2.stats.primaryStats);
      out.writeInt(PlayerState2.stats.secondaryStats);
      out.writeInt(PlayerState2.keysHeld);
      out.writeInt(PlayerState2.weaponMask);
      out.writeInt(PlayerState2.currentWeapon);
      out.writeInt(PlayerState2.funds);
      out.writeInt(PlayerState2.level);
      out.writeInt(PlayerState2.xp);
      out.writeLong(PlayerState2.totalTime);
      out.writeLong(System.currentTimeMillis() - PlayerState2.levelStartTime);
      out.writeInt(PlayerState2.totalTicks);
      out.writeInt(PlayerState2.levelTicks);
      out.writeInt(PlayerState2.levelXp);
      out.writeInt(PlayerState2.deathCount);
      out.writeInt(PlayerState2.completedMask);
      out.writeInt(PlayerState2.allKilledMask);
      out.writeInt(PlayerState2.allSecretsMask);
      out.writeInt(PlayerState2.berserkTimer);
      out.writeInt(PlayerState2.stashedWeapons);
      out.writeInt(PlayerState2.savedCeilingColor);
      out.writeInt(PlayerState2.savedFloorColor);
      out.writeInt(objectIndexOf(PlayerState2.dogTarget));

      for(int i = 0; i < 6; ++i) {
         out.writeByte(PlayerState2.ammo[i]);
      }

      for(int i = 0; i < 5; ++i) {
         out.writeByte(PlayerState2.itemCounts[i]);
      }

      out.writeUTF(PlayerState2.notebookText.toString());
      saveRecord(recordName, buffer.toByteArray());
   }

   /**
    * Throws when the record is missing. The saved position goes to both current and target, so the
    * player is not left mid-move.
    */
   public static final void loadPlayer(String recordName) throws Exception {
      byte[] data;
      if((data = loadRecord(recordName)) == null) {
         throw new RecordStoreException(new StringBuffer().append("Unable to load \'").append(recordName).append("\'").toString());
      }

      DataInputStream in;
      savedLevelName = (in = new DataInputStream(new ByteArrayInputStream(data))).readUTF();
      GameScreen.targetX = GameScreen.currentX = in.readInt();
      GameScreen.targetY = GameScreen.currentY = in.readInt();
      GameScreen.targetHeading = GameScreen.currentHeading = in.readInt();
      PlayerState2.stats.primaryStats = in.readInt();
      PlayerState2.stats.secondaryStats = in.readInt();
      PlayerState2.keysHeld = in.readInt();
      PlayerState2.weaponMask = in.readInt();
      PlayerState2.currentWeapon = in.readInt();
      PlayerState2.funds = in.readInt();
      PlayerState2.level = in.readInt();
      PlayerState2.xp = in.readInt();
      PlayerState2.totalTime = in.readLong();
      PlayerState2.levelStartTime = System.currentTimeMillis() - in.readLong();
      PlayerState2.totalTicks = in.readInt();
      PlayerState2.levelTicks = in.readInt();
      PlayerState2.levelXp = in.readInt();
      PlayerState2.deathCount = in.readInt();
      PlayerState2.completedMask = in.readInt();
      PlayerState2.allKilledMask = in.readInt();
      PlayerState2.allSecretsMask = in.readInt();
      PlayerState2.berserkTimer = in.readInt();
      PlayerState2.stashedWeapons = in.readInt();
      PlayerState2.savedCeilingColor = in.readInt();
      PlayerState2.savedFloorColor = in.readInt();
      PlayerState2.dogTarget = getObjectByIndex(in.readInt());

      for(int i = 0; i < 6; ++i) {
         PlayerState2.ammo[i] = in.readByte();
      }

      for(int i = 0; i < 5; ++i) {
         PlayerState2.itemCounts[i] = in.readByte();
      }

      PlayerState2.notebookText = new StringBuffer(in.readUTF());
   }

   /**
    * Slot 1 reads "Player2" and any other slot reads "Player". Slot 2 reloads
    * GameScreen.currentLevel.
    */
   public static final void loadGame(int slot) {
      try {
         if(slot == 1) {
            loadPlayer("Player2");
         } else {
            loadPlayer("Player");
         }

         loadedSlot = slot;
         PlayerState2.xpToNextLevel = PlayerState2.xpForLevel(PlayerState2.level);
         if(slot == 2) {
            GameScreen.loadLevel(GameScreen.currentLevel);
         } else {
            // A saved non-zero position becomes portalKey, so restorePlayerPosition uses it over
            // the map start. For x 352, y 480 and heading 3, this is 5 | 7 << 5 | 3 << 10 = 3301.
            // The 0, 0 position that saveGame writes for "/junction.bsp" keeps the map start.
            if(GameScreen.currentX != 0 && GameScreen.currentY != 0) {
               portalKey = GameScreen.currentX >> 6 & 0x1f | (GameScreen.currentY >> 6 & 0x1f) << 5 | (GameScreen.currentHeading & 0xff) << 10;
            }

            GameScreen.loadLevel(savedLevelName);
            savedLevelName = null;
         }

         stateLoaded = false;
         restoredFromSave = true;
      } catch (Exception ex) {
         DoomRPG.showError(new StringBuffer().append("loadState:").append(ex.toString()).toString());
      }
   }

   /**
    * A save counts only when a World store exists and Config begins with version 18. A stream that
    * fails to close also counts as no save.
    */
   public static final boolean hasSavedGame() {
      boolean valid = false;
      byte[] data;
      if(hasRecordStore("World") && (data = loadRecord("Config")) != null) {
         DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));

         try {
            valid = in.readInt() == 18;
         } catch (IOException ex) {
            valid = false;
         }

         try {
            in.close();
         } catch (IOException ex) {
            valid = false;
            DoomRPG.showError(new StringBuffer().append("Game.hasSavedState failed to close stream: ").append(ex.toString()).toString());
         }
      }

      return valid;
   }

   /**
    * Removes all four records that saveGame writes.
    */
   public static final void deleteAllSaves() {
      deleteRecordStore("Config");
      deleteRecordStore("Player");
      deleteRecordStore("Player2");
      deleteRecordStore("World");
   }

   /**
    * Copies each stepping actor's body position into its thing, repeating while chasePlayer
    * returns true, then relinks the thing for drawing. Returns true when pendingObject is waiting;
    * otherwise calls endTurn and returns false.
    */
   public static final boolean updateMovement() {
      if(aiDisabled) {
         return false;
      }

      if(!turnRunning) {
         return false;
      }

      // updatesStarted is read here but not set, so tickGame may still call updateObjects once.
      if(!updatesStarted) {
         updateObjects();
      }

      if(activeTail != null) {
         Actor actor = activeTail;

         do {
            // The low flag bits point at the actor's thing, which is the one its body position is
            // copied to.
            Node thing = MapRenderer.things[(actor.flags & 0xffff) - 1];

            do {
               thing.x = actor.body.goalX;
               thing.y = actor.body.goalY;
            } while(actor.chasePlayer());

            MapRenderer.linkThing(thing);
            GameScreen.requestUpdate();
         } while((actor = actor.body.next) != activeTail);
      }

      if(pendingObject != null) {
         BattleAction.begin(pendingObject, pendingObject.body.attackTarget);
         return true;
      }

      endTurn();
      return false;
   }

   /**
    * The soft keys are restored, as the game waits for input again.
    */
   public static final void endTurn() {
      turnRunning = false;
      GameScreen.drawSoftKeys("Menu", "Map");
   }

   /**
    * Run once per step of a turn. It returns true while any actor is still moving. When movement
    * stops, it either starts the pending battle or ends the turn.
    */
   public static final boolean tickGame() {
      if(!updatesStarted) {
         updateObjects();
         updatesStarted = true;
      }

      tickObjects();
      if(!updatesPending) {
         GameScreen.findTargetUnderCursor();
         if(pendingObject != null) {
            BattleAction.begin(pendingObject, pendingObject.body.attackTarget);
         } else {
            endTurn();
         }
      }

      return updatesPending;
   }

   /**
    * Sets or clears the lock bit 0x400. With force, or when the texture shows the other state, the
    * texture switches (9 locked, 10 unlocked) and the wall actor gets definition (0, 1) or (0, 2)
    * to match. Without force, a segment whose texture is neither 9 nor 10 only changes its lock
    * bit.
    */
   public static final void setDoorState(int segIndex, boolean locked, boolean force) {
      Line seg = MapRenderer.wallSegs[segIndex];
      if(locked) {
         seg.lineFlags |= 0x400;
      } else {
         seg.lineFlags &= ~0x400;
      }

      if(locked && (force || seg.texId == 10)) {
         seg.texId = 9;

         for(int index = firstWallIndex; index <= lastWallIndex; ++index) {
            Actor actor;
            if(((actor = objectPool[index]).flags & 0xffff) - 1 == segIndex) {
               actor.info = EntityDef.findByCategoryAndSubtype((byte)0, (byte)1);
               GameScreen.requestUpdate();
               break;
            }
         }

         return;
      }

      if(!locked && (force || seg.texId == 9)) {
         seg.texId = 10;

         for(int index = firstWallIndex; index <= lastWallIndex; ++index) {
            Actor actor;
            if(((actor = objectPool[index]).flags & 0xffff) - 1 == segIndex) {
               actor.info = EntityDef.findByCategoryAndSubtype((byte)0, (byte)2);
               GameScreen.requestUpdate();
               return;
            }
         }
      }
   }
}
