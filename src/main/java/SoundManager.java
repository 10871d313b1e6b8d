import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

/**
 * Handles playback of music and sound effects for the game.
 * <p>
 * Supports preloading MIDI resources, playing, stopping and resuming
 * the current track. Includes debug rendering for player states.
 * </p>
 */
public final class SoundManager {
    // -------------------------------------------------------------------------
    // Players/slots
    // -------------------------------------------------------------------------
    /** Sound player slots: 0 = "/n.mid", 1 = "/p.mid", 2 = current track */
    public static final Player[] players = new Player[3];

    /** Timestamps of when each slot was last prefetched (used to pick the least recently used slot) */
    public static final long[] lastPrefetchTimes = new long[3];

    // -------------------------------------------------------------------------
    // Playback flags & settings
    // -------------------------------------------------------------------------
    /** Whether sound is globally enabled */
    public static boolean enabled = false;

    /** Set by the -S-Minimal property */
    public static boolean minimal = false;

    /** Set by the -S-Limited property */
    public static boolean limited = false;

    /** If true, the current track should loop */
    public static boolean looping;

    /** Slot played last while limited */
    private static int lastSlot = -1;

    /**
     * Maximum number of prefetched/realized players kept besides the requested one.
     */
    public static int maxPrefetched = 1;
    /**
     * Limit on other players left in REALIZED state; prefetchSlot checks it only when the prefetch
     * limit is also reached.
     */
    public static int maxRealized = 1;

    /** The file path of the currently loaded track */
    public static String currentTrack;

    /**
     * Slot 1 may always play. Slot 0 needs neither minimal nor limited. Slot 2 must not be
     * minimal, and while limited only the "/t.mid" track may play.
     */
    private static boolean canPlay(int slot) {
        if(slot == 2) {
            if(!minimal && (!limited || "/t.mid".equals(currentTrack))) {
                return true;
            }
        } else if(slot != 0){
            return true;
        } else if(!minimal && !limited) {
            return true;
        }

        return false;
    }

    // -------------------------------------------------------------------------
    // Lifecycle control
    // -------------------------------------------------------------------------

    /**
     * Stop and close all sound players.
     * Use when shutting down audio or freeing memory.
     */
    public static final void stopAll() {
        closeSlot(1);
        closeSlot(0);
        closeSlot(2);

        // Clearing looping lets playSlot accept slots 0 and 1 again.
        looping = false;
    }

    /**
     * Close a single player slot (free resources).
     * @param slot player slot index
     */
    private static void closeSlot(int slot) {
        // Nulling the slot makes prefetchSlot create a fresh player for it next time.
        if(players != null && players[slot] != null) {
            players[slot].close();
            players[slot] = null;
        }
    }

    /**
     * Prefetch slots 0 and 1 to reduce latency when played.
     */
    public static final void prefetchBackground() {
        prefetchSlot(0);
        prefetchSlot(1);
    }

    /**
     * Tries prefetch up to five times, 10 ms apart. After the fifth MediaException it returns
     * quietly and the player may remain below PREFETCHED.
     */
    private static void prefetchPlayer(Player player) {
        for (int i = 0; i < 5; i++) {
            try {
                player.prefetch();
                break;
            } catch (MediaException ex) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Create and prefetch the player of a slot, freeing the least recently
     * used other player when the prefetch limit is reached.
     */
    public static final void prefetchSlot(int slot) {
        if (!enabled) {
            return;
        }

        if(!canPlay(slot)) {
            return;
        }

        // If already present and already prefetched, nothing to do.
        if (players[slot] != null) {
            // MMAPI states rise CLOSED < UNREALIZED < REALIZED < PREFETCHED < STARTED, so a
            // started player also counts as prefetched here.
            if (players[slot].getState() >= Player.PREFETCHED) {
                return;
            }
        }

        // Count other players that are prefetched or realized
        int prefetchedCount = 0;
        int realizedCount = 0;
        // Only the other two slots count toward the limits; the requested slot is handled below.
        for (int i = 0; i < 3; i++) {
            // Skip the slot we are processing
            if (i == slot) {
                continue;
            }

            if (players[i] != null) {
                if (players[i].getState() >= Player.PREFETCHED) {
                    // Count players that are prefetched or started.
                    prefetchedCount++;
                } else if (players[i].getState() >= Player.REALIZED) {
                    realizedCount++;
                }
            }
        }

        // If the maximum number of prefetched players is reached, free the least-recently-used one
        if(prefetchedCount == SoundManager.maxPrefetched) {
            // Evicts the other non-null slot with the oldest lastPrefetchTimes entry; an entry reset
            // to 0 makes that slot the first choice.
            long lastMin = Long.MAX_VALUE;
            Player p;
            int index = -1;
            for (int i = 0; i < 3; i++) {
                p = players[i];

                if (i == slot) {
                    continue;
                }

                if (p != null) {
                    if(lastPrefetchTimes[i] < lastMin) {
                        lastMin = lastPrefetchTimes[i];
                        index = i;
                    }
                }
            }

            p = players[index];
            if (p.getState() >= Player.PREFETCHED) {
                // deallocate drops the player back to REALIZED, releasing its prefetched resources
                // while keeping it reusable.
                p.deallocate();

                if(realizedCount == SoundManager.maxRealized) {
                    // The replacement is the third slot, neither index nor slot: {0,1} gives 2,
                    // {0,2} gives 1, {1,2} gives 0.
                    int replacementIndex = 0;
                    if((index == 0 && slot == 1) || (index == 1 && slot == 0)) {
                        replacementIndex = 2;
                    } else if((index == 0 && slot == 2) || (index == 2 && slot == 0)) {
                        replacementIndex = 1;
                    }

                    players[replacementIndex].close();
                    players[replacementIndex] = null;
                    lastPrefetchTimes[replacementIndex] = 0;
                }
            } else {
                // Here the oldest player is below PREFETCHED; it is closed only when the realized
                // limit is reached, and the third slot is deallocated either way.
                if(realizedCount == SoundManager.maxRealized) {
                    p.close();
                    players[index] = null;
                    lastPrefetchTimes[index] = 0;
                }

                int replacementIndex = 0;
                if((index == 0 && slot == 1) || (index == 1 && slot == 0)) {
                    replacementIndex = 2;
                } else if((index == 0 && slot == 2) || (index == 2 && slot == 0)) {
                    replacementIndex = 1;
                }

                players[replacementIndex].deallocate();
            }
        }

        try {
            if (players[slot] == null) {
                String sndFile = null;
                switch(slot) {
                    case 0:
                        sndFile = "/n.mid";
                        break;
                    case 1:
                        sndFile = "/p.mid";
                        break;
                    case 2:
                        // Without a current track, slot 2 has nothing to load, so nothing is
                        // prefetched or timestamped.
                        if(currentTrack == null) {
                            return;
                        }

                        sndFile = currentTrack;
                        break;
                }

                // Any failure to open the resource or create the player is swallowed below,
                // leaving the slot empty.
                InputStream audio = MapRenderer.resourceClass.getResourceAsStream(sndFile);

                players[slot] = Manager.createPlayer(audio, "audio/midi");
            }

            prefetchPlayer(players[slot]);
            // The timestamp feeds the least-recently-used choice above; it is set even when all
            // five prefetch attempts failed.
            lastPrefetchTimes[slot] = System.currentTimeMillis();
        } catch (Exception exception) {
        }
    }

    public static final void playSlot(final int slot) {
        if (!enabled) {
            return;
        }

        if(!canPlay(slot)) {
            return;
        }

        // While a looping track is set, slots 0 and 1 are ignored so they cannot interrupt it.
        if(looping && slot != 2) {
            return;
        }

        // When limited, only the track is stopped. Otherwise every started player stops so at
        // most one plays at a time; while minimal nothing is stopped.
        if(limited) {
            stopTrack();
        } else {
            if (!minimal) {
                for(int i = 0; i < 3; i++) {
                    if(players[i] != null) {
                        if(players[i].getState() == Player.STARTED) {
                            try {
                                players[i].stop();
                            } catch (Exception ignored) {
                            }
                        }
                    }
                }
            }
        }

        // While limited, changing to another slot closes every player first; repeating the same
        // slot reuses what is loaded.
        if(limited && lastSlot != slot) {
            stopAll();
            lastSlot = slot;

            // Short pause after closing all players
            try {
                Thread.sleep(30L);
            } catch (InterruptedException ignored) {
            }
        }

        SoundManager.prefetchSlot(slot);

        try {
            if(looping) {
                // -1 loops without end; setLoopCount is rejected on a started player, so it comes
                // before start.
                players[slot].setLoopCount(-1);
            }

            // If prefetchSlot left the slot empty, the resulting NullPointerException is swallowed
            // along with any MediaException.
            players[slot].start();
        } catch (Exception exception) {
        }
    }

    /**
     * Play a track file (uses slot 2). Closes the previous track before playing another one.
     * @param fn resource filename for the track
     * @param loop whether to loop playback
     */
    public static final void playTrack(String fn, boolean loop) {
        // Close previous track if present; the same track keeps its player and looping.
        if (players[2] != null && !fn.equals(currentTrack)) {
            players[2].close();
            players[2] = null;
            SoundManager.looping = false;
            System.gc();
        }

        // Do not reload the same track while its player is loaded; an empty slot 2 reloads it.
        if (players[2] != null && fn.equals(currentTrack)) {
            return;
        }

        // currentTrack is set before canPlay(2) because that check reads it for "/t.mid". It is
        // kept even when disabled or blocked, so a later prefetchSlot(2) can load it.
        currentTrack = fn;
        if(!canPlay(2)) {
            return;
        }

        if (!enabled) {
            return;
        }

        try {
            InputStream audio = MapRenderer.resourceClass.getResourceAsStream(fn);
            players[2] = Manager.createPlayer(audio, "audio/midi");
            audio = null;

            // looping changes only when the player was created.
            SoundManager.looping = loop;
        } catch (Exception exception) {
        }

        // Prefetch the new track
        SoundManager.prefetchSlot(2);

    }

    /**
     * Stop the currently playing track (player 2).
     */
    public static final void stopTrack() {
        if (!enabled) {
            return;
        }

        // stop keeps the player prefetched and at its current media time, so resumeTrack continues
        // from there.
        if (players[2] != null) {
            try {
                players[2].stop();
            } catch (Exception exception) {
            }
        }
    }

    /**
     * Returns whether the track is currently started.
     * @return true if the track is looping and the player is in STARTED state
     */
    public static final boolean isTrackPlaying() {
        if (!enabled) {
            return false;
        }

        if (!looping) {
            return false;
        }

        if (players[2] == null) {
            return false;
        }

        // STARTED is the highest state, so this is a STARTED test; a non-looping track always
        // reports false.
        return players[2].getState() >= Player.STARTED;
    }

    /**
     * Resume the loaded track (player 2).
     */
    public static final void resumeTrack() {
        if (!enabled) {
            return;
        }

        try {
            // An empty slot 2 throws NullPointerException here, which is swallowed.
            players[2].start();
        } catch (Exception exception) {
        }
    }

    /**
     * Draw the state of one of the players to a Graphics context (debug utility).
     * Shows REALIZED / PREFETCHED / STARTED states.
     *
     * @param g     Graphics to draw into
     * @param id    Short identifier string (prefix)
     * @param index player slot index
     * @param y     Y coordinate to draw text
     */
    public static final void drawPlayerState(final Graphics g, final String id, int index, final int y) {
        final StringBuffer message = new StringBuffer();

        message.setLength(0);
        message.append(id);

        if (players[index] == null) {
            message.append("null");
        } else {
            final Player player = players[index];
            // Labels are cut to six characters.
            switch(player.getState()) {
                case Player.CLOSED:
                    message.append("CLOSED");
                    break;
                case Player.UNREALIZED:
                    message.append("UNRLZD");
                    break;
                case Player.REALIZED:
                    message.append("RLIZED");
                    break;
                case Player.PREFETCHED:
                    message.append("PRFTCH");
                    break;
                case Player.STARTED:
                    message.append("STRTED");
                    break;
                default:
                    message.append("ERROR(");
                    message.append(player.getState());
                    message.append(")");
                    break;
            }
        }

        GameScreen.drawText(g, message.toString(), 0, y, 0);
    }
}
