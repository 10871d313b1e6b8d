/*
 * Builds the entry arrays for the game's menu screens and maps a choice on each screen to the next
 * screen number. changeScreen(screen) writes the shared GameFlow fields (menuItems, menuType,
 * cursor, scroll, backState, menuReturn) and the HudRenderer header text. handleCommand(screen,
 * index) then acts on the chosen row, for example loading a level, saving, buying or toggling a
 * flag, and returns the screen to show next. Static fields carry state between the two calls: the
 * inventory section starts, the saved inventory and vendor positions, the chosen item slot, and
 * the vendor row waiting for confirmation, which is kept in confirmDialogItems[0].extra.
 */
import java.io.InputStream;

public final class Menu
{
	/**
	 * A spacer is a null slot in an entry array. handleCommand checks the selected entry for null
	 * before it reads extra, so a spacer row yields extra 0.
	 */
	public static final TextEntry spacer = null;
	/**
	 * One instance is shared by the sound, shop, status and inventory menus. Changing its title in
	 * one place changes it everywhere: changeScreen screen 36 sets it to null because each
	 * vendor's row 0 has price 0.
	 */
	public static final TextEntry backItem = new TextEntry("Back", 0);
	/**
	 * Scroll and cursor of the vendor list. handleCommand resets them to 0 when a vendor is opened
	 * and stores them when a row is picked. changeScreen screen 36 restores them when the shop is
	 * shown again after a purchase dialog.
	 */
	public static int savedScroll;
	public static int savedCursor;
	// Vendor stock: for each vendor, the shopItems() rows it lists and their prices (0 = no price).
	public static final Object[] vendorStock = {
			new int[] {0, 1, 2, 3, 6, 8, 9, 10, 11}, new int[] {0, 0, 10, 25, 0, 5, 8, 10, 15},
			new int[] {0, 6, 8, 9, 10, 11}, new int[] {0, 0, 5, 8, 10, 15},
			new int[] {0, 12, 13, 14, 15, 16}, new int[] {0, 0, 50, 50, 50, 50},
			new int[] {0, 1, 2, 3, 4, 5, 6, 8, 9, 10, 11, 12, 13, 14, 15, 16},
			new int[] {0, 0, 10, 25, 100, 50, 0, 5, 8, 10, 15, 0, 50, 50, 50, 50}
	};
	/**
	 * Shared array for screens 7 and 23. Row 0 is Back, row 1 is vibrate and row 2 is sound. The
	 * title of rows 1 and 2 is "" when the setting is on and "off" when it is off; both
	 * changeScreen and handleCommand rewrite these titles in place.
	 */
	public static final TextEntry[] soundMenuItems = {
			Menu.backItem,
			new TextEntry("Vibrate:", "", 0),
			new TextEntry("Sound:", "", 0)
	};
	/**
	 * Index into PlayerState2.itemCounts, equal to the item subtype minus 25. It is set from the
	 * inventory row picked in handleCommand screen 25, or from a kind-1 shop row in changeScreen
	 * screen 37, and is -1 for other purchases. Screen 26 adds 25 back to look the item up.
	 */
	public static byte itemSlot;
	/**
	 * Row index just after the Notebook row in the inventory array built by changeScreen screen
	 * 25. Notebook therefore sits at itemStart - 1.
	 */
	public static int itemStart;
	/**
	 * First weapon row in the inventory, which is 2 (after Back and the header). It is set to 999
	 * when no weapons are held, so no index can reach it.
	 */
	public static int weaponStart;
	/**
	 * Row index of the Credits entry. Every inventory row from here on only redisplays the
	 * inventory.
	 */
	public static int otherStart;
	/**
	 * Inventory cursor and scroll, stored on every inventory selection. changeScreen screen 25 and
	 * the cancel path of screen 26 use them to put the player back on the same row.
	 */
	public static int lastCursor;
	public static int lastScroll;
	/**
	 * Shared yes/no dialog with two header rows, then Yes (extra 1) and a blank row (extra 0).
	 * Each caller overwrites row 0's text before showing it. The vendor flow also keeps the chosen
	 * shop row in row 0's extra. Handlers treat index 2 as the Yes row.
	 */
	public static final TextEntry[] confirmDialogItems = {
			new TextEntry(null, 3),
			new TextEntry(null, 3),
			new TextEntry("Yes", null, 2, 1),
			new TextEntry("", null, 2, 0)
	};
	/**
	 * Level to load when a completion screen (11 or 12) is confirmed. It must be set before those
	 * screens are acted on; it is cleared right after the load.
	 */
	public static StringBuffer pendingMapName;

	/**
	 * Rows are padded to the same width. handleCommand screen 1 acts on the row index: 0 start, 1
	 * sound options, 2 help, 3 exit.
	 */
	public static final TextEntry[] mainMenuItems() {
		return new TextEntry[]
				{
						new TextEntry("Start Game", 2),
						new TextEntry("Options   ", 2),
						new TextEntry("Help/About", 2),
						new TextEntry("Exit      ", 2)};
	}

	/**
	 * handleCommand screen 27 switches on each row's extra, not on its position. Leaving out "Go
	 * To Junction" on map 1 therefore does not shift what the later rows do.
	 */
	public static final TextEntry[] deathMenuItems() {
		if (MapRenderer.mapNumber == 1) {
			return new TextEntry[]
					{
							new TextEntry("Try again?", 3),
							spacer,
							new TextEntry("Load Saved Game", null, 2, 0),
							new TextEntry("Retry Sector   ", null, 2, 2),
							new TextEntry("Main Menu      ", null, 2, 3)};
		} else {
			return new TextEntry[]
					{
							new TextEntry("Try again?", 3),
							spacer,
							new TextEntry("Load Saved Game", null, 2, 0),
							new TextEntry("Go To Junction ", null, 2, 1),
							new TextEntry("Retry Sector   ", null, 2, 2),
							new TextEntry("Main Menu      ", null, 2, 3)
					};
		}
	}

	/**
	 * Yes has extra 1 and leads to loadGame(3) in handleCommand screen 28. The blank row has extra
	 * 4, so any other choice returns to the death menu.
	 */
	public static final TextEntry[] loadConfirmItems() {
		return new TextEntry[]
				{
						new TextEntry("This will take ", 3),
						new TextEntry("you to Junction", 3),
						new TextEntry("before the 2nd ", 3),
						new TextEntry("invasion. Are  ", 3),
						new TextEntry("you sure?      ", 3),
						spacer,
						new TextEntry("Yes ", null, 2, 1),
						new TextEntry("", null, 2, 4)
				};
	}

	/**
	 * Extras 0, 1 and 2 mean save then quit, quit without saving, and cancel. handleCommand screen
	 * 24 reads them only when the game menu was the back target.
	 */
	public static final TextEntry[] saveConfirmItems() {
		return new TextEntry[]
				{
						new TextEntry("Go to Main Menu?", 3),
						spacer,
						new TextEntry("Save Game ", null, 2, 0),
						new TextEntry("", null, 2, 1),
						new TextEntry("Cancel    ", null, 2, 2)
				};
	}

	/**
	 * handleCommand screen 6 uses the index: 0 loads the saved game, 1 starts a new game (asking
	 * first if a save exists), and anything else returns to backState.
	 */
	public static final TextEntry[] continueMenuItems() {
		return new TextEntry[]
				{
						new TextEntry("Continue", 2),
						new TextEntry("New Game", 2),
						new TextEntry("Back    ", 2)
				};
	}

	public static final TextEntry[] readHelpItems() {
		TextEntry[] helpItems = null;
		try {
			final StringBuffer stringBuffer = new StringBuffer(18);
			final InputStream resourceAsStream = MapRenderer.resourceClass.getResourceAsStream("/help.txt");
			// the file starts with the line count as two decimal digits
			final int tens = resourceAsStream.read() - 48;
			final int ones = resourceAsStream.read() - 48;
			final int lineCount = tens * 10 + ones;
			// Discards the single byte that follows the two count digits.
			resourceAsStream.read();
			helpItems = new TextEntry[lineCount];
			int index = 0;
			while (index < lineCount) {
				while (true) {
					final int ch = resourceAsStream.read();
					// CR is skipped, so CRLF and LF line endings both end a line at the LF.
					if (ch == 13) {
						continue;
					}
					if (ch != -1) {
						if (ch == 10) {
							helpItems[index] = new TextEntry(stringBuffer.toString(), 0);
							stringBuffer.setLength(0);
							break;
						}
						if ((char) ch == '~') {
							stringBuffer.append('\u0080');
						} else if ((char) ch == '\u00a7') {
							stringBuffer.append(DoomRPG.instance.getAppProperty("MIDlet-Version"));
						} else {
							stringBuffer.append((char) ch);
						}
					} else {
						// At end of stream, setting index to lineCount makes the ++index below
						// exit the outer loop as well.
						index = lineCount;
						break;
					}
				}
				++index;
			}
			resourceAsStream.close();
		} catch (Exception e) {
			DoomRPG.showError("Menu.getHelpItems:" + e.getMessage());
		}
		return helpItems;
	}

	/**
	 * notebookText holds lines that each end with '|' (code 124). The array gets a title row and a
	 * spacer, plus one row per '|'. An empty segment becomes a spacer, and text after the last '|'
	 * is dropped. For example, "a||b|" has 3 separators, giving 5 rows: title, spacer, "a",
	 * spacer, "b".
	 */
	public static final TextEntry[] notebookItems() {
		final String notes = PlayerState2.notebookText.toString();
		int position = 0;
		int start = 0;
		int separator;
		int count = 2;
		// First pass only counts separators so the array can be sized exactly.
		while ((separator = notes.indexOf(124, start)) != -1) {
			++count;
			start = separator + 1;
		}
		int entry = 0;
		final TextEntry[] array = new TextEntry[count];
		array[entry++] = new TextEntry(MapRenderer.mapName + " notes...", 0);
		array[entry++] = Menu.spacer;
		// Second pass fills the rows in order. Each segment runs from position up to the next '|'.
		while ((separator = notes.indexOf(124, position)) != -1) {
			if (separator == position) {
				array[entry++] = Menu.spacer;
			} else {
				array[entry++] = new TextEntry(notes.substring(position, separator), 0);
			}
			position = separator + 1;
		}
		return array;
	}

	/**
	 * Each extra is the screen that handleCommand screen 20 returns for that row. It reads the
	 * extra from a fresh copy by index, so the row order here must stay in step with its special
	 * cases: 2 save, 3 load, 4 automap, 8 main menu. A 0 (Resume, Automap) returns to gameplay.
	 */
	public static final TextEntry[] gameMenuItems() {
		return new TextEntry[]
				{
						new TextEntry("Resume Game", null, 0, 0),
						new TextEntry("Inventory", null, 0, 25),
						new TextEntry("Save Game", null, 0, 39),
						new TextEntry("Load Game", null, 0, 40),
						new TextEntry("Automap", null, 0, 0),
						new TextEntry("Status", null, 0, 22),
						new TextEntry("Help/About", null, 0, 14),
						new TextEntry("Options", null, 0, 23),
						new TextEntry("Main Menu", null, 0, 24)};
	}

	/**
	 * Each extra packs an id above bit 16 and a kind in the low byte. Kind 1 is an item whose id
	 * is its entity subtype, kind 2 is ammo with the ammo type as id, and kind 3 is a stat with id
	 * 1 to 4. For example, 0x1A0001 is item subtype 26 and 131074 (0x20002) is ammo type 2.
	 * vendorStock refers to these rows by position, so inserting a row shifts every vendor.
	 */
	public static final TextEntry[] shopItems() {
		return new TextEntry[]
				{
						Menu.backItem,
						new TextEntry(GameFlow.getText("ITEMS"), 3),
						new TextEntry("Sm Medkit", null, 0, 0x190001),
						new TextEntry("Lg Medkit", null, 0, 0x1A0001),
						new TextEntry("Soul Sphere", null, 0, 0x1B0001),
						new TextEntry("Berserker", null, 0, 0x1C0001),
						new TextEntry(GameFlow.getText("AMMO"), 3),
						new TextEntry("", null, 0, 2),
						new TextEntry("10x Bullets", null, 0, 65538),
						new TextEntry("10x Shells", null, 0, 131074),
						new TextEntry("10x Cells", null, 0, 262146),
						new TextEntry("3x Rockets", null, 0, 196610),
						new TextEntry(GameFlow.getText("STATS"), 3),
						new TextEntry("+1 Accuracy", null, 0, 262147),
						new TextEntry("+1 Agility", null, 0, 131075),
						new TextEntry("+1 Strength", null, 0, 196611),
						new TextEntry("+1 Defense", null, 0, 65539)
				};
	}

	/**
	 * Rows in the order that handleCommand screen 38 switches on: Store0 to Store3 are rows 3 to
	 * 6.
	 */
	public static final TextEntry[] developerItems() {
		return buildItems(10, "Back\nVars\nBenchmark\nStore0\nStore1\nStore2\nStore3\nForce Error\nPrint Monsters\nPrint Memory\n");
	}

	/**
	 * Row order matches handleCommand screen 29: Cheats, Change Map, Stats, Developer.
	 */
	public static final TextEntry[] debugItems() {
		return buildItems(5, "Back\nCheats\nChange Map\nStats\nDeveloper\n");
	}

	/**
	 * Labels only. changeScreen screen 34 fills in the titles by row index 0 to 7.
	 */
	public static final TextEntry[] statisticsItems() {
		return buildItems(8, "Pos:\nkTotal:\nkUsed:\nkInFree:\nkCurFree:\nkMap:\nkSound:\nkPNG:\n");
	}

	/**
	 * Splits lines at each '\n' (code 10) into rows of type 0. Every row must end with '\n',
	 * because text after the last one is dropped. count must be at least the number of lines or
	 * the store goes past the array end; any extra slots stay null. For example, debugItems passes
	 * 5 for its five lines.
	 */
	public static final TextEntry[] buildItems(final int count, final String lines) {
		final TextEntry[] array = new TextEntry[count];
		int index = 0;
		int lineEnd = 0;
		int lineStart = 0;
		while ((lineEnd = lines.indexOf(10, lineStart)) != -1) {
			final String substring = lines.substring(lineStart, lineEnd);
			array[index++] = new TextEntry(substring, 0);
			lineStart = lineEnd + 1;
		}
		return array;
	}

	/**
	 * Row order matches handleCommand screen 33: 1 noclip through 7 give map.
	 */
	public static final TextEntry[] cheatItems() {
		return buildItems(8, "Back\nNoclip\nDisable AI\nGive all\nGive ammo\nGod mode\nLevel up\nGive map\n");
	}

	/**
	 * Row i matches case i in handleCommand screen 32, which holds the level file loaded for it.
	 */
	public static final TextEntry[] mapItems() {
		return buildItems(14, "Back\nIntro\nJunction\nSector 1\nSector 2\nSector 3\nSector 4\nSector 5\nSector 6\nSector 7\nDes. Junction\nReactor\nCredits\nItems\n");
	}

	/**
	 * Ten rows: Back, then r_frames with the current stepDivisor appended, then eight toggles. The
	 * second row's text is later rewritten by handleCommand when the value changes.
	 */
	public static final TextEntry[] varItems() {
		final StringBuffer sb = new StringBuffer();
		sb.append("Back\n");
		sb.append("r_frames ");
		sb.append(GameScreen.stepDivisor);
		sb.append("\nr_speeds\nr_skipCull\nr_skipStretch\nr_skipBSP\nr_skipLines\nr_skipSprites\nr_onlyRender\ns_debug\n");
		return buildItems(10, sb.toString());
	}

	/**
	 * Must return exactly the number of rows that fillStatusItems writes for the same flags.
	 * Sector adds 6 rows and player adds 10. Overall adds 4, a kills header with one row per set
	 * bit or a single "None", then a second header with one row per set bit or "None". For
	 * example, kills mask 0b101 with secrets mask 0 gives 4 + 1 + 2 + 1 + 1 = 9.
	 */
	public static final int countStatusLines(final boolean sector, final boolean player, final boolean overall) {
		int count = 0;
		if (sector) {
			count += 6;
		}
		if (player) {
			count += 10;
		}
		if (overall) {
			count += 4;
			// Only bits below locationNames.length are counted, the same range fillStatusItems
			// walks.
			for (int i = 0; i < PlayerState2.locationNames.length; ++i) {
				if ((PlayerState2.allKilledMask & 1 << i) != 0x0) {
					++count;
				}
				if ((PlayerState2.allSecretsMask & 1 << i) != 0x0) {
					++count;
				}
			}
			++count;
			if (PlayerState2.allKilledMask == 0) {
				++count;
			}
			++count;
			if (PlayerState2.allSecretsMask == 0) {
				++count;
			}
		}
		return count;
	}

	/**
	 * Writes into GameFlow.menuItems starting at index, in the order player, sector, overall, and
	 * returns the next free index. The caller must size the array first with countStatusLines
	 * using the same flags. elapsed is read once, so the sector and overall times agree.
	 */
	public static final int fillStatusItems(final boolean sector, final boolean player, final boolean overall, int index) {
		final long elapsed = System.currentTimeMillis() - PlayerState2.levelStartTime;
		if (player) {
			GameFlow.menuItems[index++] = new TextEntry(GameFlow.getText("PLAYER"), 3);
			GameFlow.menuItems[index++] = new TextEntry("Health:", Integer.toString(PlayerState2.stats.getPrimaryA()) + "/" + PlayerState2.stats.getPrimaryB(), 0);
			GameFlow.menuItems[index++] = new TextEntry("Armor:", Integer.toString(PlayerState2.stats.getPrimaryC()) + "/" + PlayerState2.stats.getPrimaryD(), 0);
			GameFlow.menuItems[index++] = new TextEntry("Credits:", Integer.toString(PlayerState2.funds), 0);
			GameFlow.menuItems[index++] = new TextEntry("Level:", Integer.toString(PlayerState2.level), 0);
			GameFlow.menuItems[index++] = new TextEntry("", Integer.toString(PlayerState2.xp) + "/" + PlayerState2.xpToNextLevel, 0);
			GameFlow.menuItems[index++] = new TextEntry("Defense:", Integer.toString(PlayerState2.stats.getSecondaryA()), 0);
			GameFlow.menuItems[index++] = new TextEntry("Strength:", Integer.toString(PlayerState2.stats.getSecondaryB()), 0);
			GameFlow.menuItems[index++] = new TextEntry("Agility:", Integer.toString(PlayerState2.stats.getSecondaryC()), 0);
			GameFlow.menuItems[index++] = new TextEntry("Accuracy:", Integer.toString(PlayerState2.stats.getSecondaryD()), 0);
		}
		if (sector) {
			// Each of these arrays is shown as first/second, as in "Monsters: 3/10".
			final int[] monsters = PlayerState2.countKilledEntities();
			final int[] secrets = PlayerState2.countMarkedLines();
			GameFlow.menuItems[index++] = new TextEntry(GameFlow.getText("THIS SECTOR"), 3);
			GameFlow.menuItems[index++] = new TextEntry("Time:", PlayerState2.formatTime(elapsed), 0);
			GameFlow.menuItems[index++] = new TextEntry("Secrets:", "" + secrets[0] + "/" + secrets[1], 0);
			GameFlow.menuItems[index++] = new TextEntry("Monsters:", "" + monsters[0] + "/" + monsters[1], 0);
			GameFlow.menuItems[index++] = new TextEntry("Moves:", Integer.toString(PlayerState2.levelTicks), 0);
			GameFlow.menuItems[index++] = new TextEntry("XP Gained:", Integer.toString(PlayerState2.levelXp), 0);
		}
		if (overall) {
			GameFlow.menuItems[index++] = new TextEntry(GameFlow.getText("OVERALL"), 3);
			// The overall totals add the current level's elapsed time and moves to the stored
			// totals.
			GameFlow.menuItems[index++] = new TextEntry("Time:", PlayerState2.formatTime(PlayerState2.totalTime + elapsed), 0);
			GameFlow.menuItems[index++] = new TextEntry("Moves:", Integer.toString(PlayerState2.totalTicks + PlayerState2.levelTicks), 0);
			GameFlow.menuItems[index++] = new TextEntry("Deaths:", Integer.toString(PlayerState2.deathCount), 0);
			GameFlow.menuItems[index++] = new TextEntry(GameFlow.getText("100% KILLS"), 3);
			if (PlayerState2.allKilledMask != 0) {
				for (int i = 0; i < PlayerState2.locationNames.length; ++i) {
					if ((PlayerState2.allKilledMask & 1 << i) != 0x0) {
						GameFlow.menuItems[index++] = new TextEntry(PlayerState2.locationNames[i], "", 0);
					}
				}
			} else {
				GameFlow.menuItems[index++] = new TextEntry("None", 0);
			}
			GameFlow.menuItems[index++] = new TextEntry("", 3);
			if (PlayerState2.allSecretsMask != 0) {
				for (int j = 0; j < PlayerState2.locationNames.length; ++j) {
					if ((PlayerState2.allSecretsMask & 1 << j) != 0x0) {
						GameFlow.menuItems[index++] = new TextEntry(PlayerState2.locationNames[j], "", 0);
					}
				}
			} else {
				GameFlow.menuItems[index++] = new TextEntry("None", 0);
			}
		}
		return index;
	}

	/**
	 * Resets the cursor and clears the header text first, then sets up the requested screen. A
	 * screen number with no case leaves only those two resets. backState is the screen that Back
	 * and several handlers return to.
	 */
	public static final void changeScreen(final int screen) {
		GameFlow.cursor = 0;
		HudRenderer.defaultMessage.setLength(0);
		switch (screen) {
			case 1 -> {
				GameFlow.menuType = 4;
				GameFlow.menuItems = mainMenuItems();
				// The main menu and the continue menu keep lastMenu as menuReturn. The other
				// screens set menuReturn to null.
				GameFlow.menuReturn = GameFlow.lastMenu;
				GameFlow.scroll = 0;
				GameFlow.cursor = 0;
				GameFlow.backState = 3;
			}
			case 2 -> {
				GameFlow.menuType = 5;
				GameFlow.menuItems = readHelpItems();
				GameFlow.cursor = 0;
				GameFlow.scroll = 0;
				GameFlow.menuReturn = null;
				GameFlow.backState = 1;
			}
			case 3 -> {
				GameFlow.menuType = 6;
				GameFlow.menuItems = Menu.confirmDialogItems;
				GameFlow.menuItems[0].text = "Exit Doom RPG?";
				GameFlow.menuReturn = null;
				GameFlow.scroll = 0;
				// The cursor starts on the blank row of the shared dialog, so Yes (index 2) must
				// be picked deliberately.
				GameFlow.cursor = 3;
				GameFlow.backState = 1;
			}
			case 4 -> {
				GameFlow.menuType = 6;
				GameFlow.menuItems = Menu.confirmDialogItems;
				GameFlow.menuItems[0].text = "Erase saved game?";
				GameFlow.menuReturn = null;
				GameFlow.scroll = 0;
				GameFlow.cursor = 3;
				GameFlow.backState = 1;
			}
			case 5 -> {
				GameFlow.menuType = 6;
				GameFlow.menuItems = Menu.confirmDialogItems;
				GameFlow.menuItems[0].text = "Are you sure?";
				GameFlow.menuReturn = null;
				GameFlow.scroll = 0;
				GameFlow.cursor = 3;
				GameFlow.backState = 1;
			}
			case 6 -> {
				GameFlow.menuType = 4;
				GameFlow.menuItems = continueMenuItems();
				GameFlow.menuReturn = GameFlow.lastMenu;
				GameFlow.scroll = 0;
				GameFlow.cursor = 0;
				GameFlow.backState = 1;
			}
			// Screen 23 is the options page opened from the game menu, so Back goes to 20. Screen
			// 7 returns to the main menu (1).
			case 7, 23 -> {
				if (screen == 23) {
					HudRenderer.defaultMessage.append("Options");
					GameFlow.backState = 20;
					GameFlow.menuType = 1;
				} else {
					GameFlow.backState = 1;
					GameFlow.menuType = 4;
				}
				GameFlow.cursor = 0;
				GameFlow.scroll = 0;
				GameFlow.menuItems = Menu.soundMenuItems;
				// A title of "" shows the setting as on and "off" as off.
				GameFlow.menuItems[1].title = GameScreen.vibrateEnabled ? "" : "off";
				GameFlow.menuItems[2].title = (SoundManager.enabled ? "" : "off");
			}
			case 8 -> {
				GameFlow.menuType = 6;
				GameFlow.cursor = 0;
				GameFlow.scroll = 0;
				GameFlow.menuItems = new TextEntry[] {new TextEntry("Go To Junction", null, 2, 0), new TextEntry("Main Menu     ", null, 2, 1)};
				GameFlow.backState = -1;
			}
			case 9 -> {
				GameFlow.menuType = 6;
				GameFlow.cursor = 0;
				GameFlow.scroll = 0;
				GameFlow.menuItems = new TextEntry[] {
						new TextEntry("Quit to Main Menu?", 3), Menu.spacer, new TextEntry("Quit  ", null, 2, 1), new TextEntry("Cancel", null, 2, 2)};
				GameFlow.backState = 8;
			}
			case 10 -> {
				Menu.confirmDialogItems[0].text = "Enable sounds?";
				GameFlow.menuItems = Menu.confirmDialogItems;
				GameFlow.menuType = 3;
				GameFlow.scroll = 0;
				// The cursor starts on the Yes row; handleCommand screen 10 enables sound only for
				// index 2.
				GameFlow.cursor = 2;
				GameFlow.backState = -1;
				GameFlow.scroll = 0;
				GameFlow.menuType = 4;
				GameFlow.menuReturn = GameFlow.lastMenu;
			}
			case 11 -> {
				// Three rows above the stats (map name, "Completed!", spacer) and three below
				// (spacer and two prompt lines) give 6 + 6 = 12 rows. The stats fill rows 3 to 8
				// and the return value 9 places the footer at 9 to 11.
				GameFlow.menuItems = new TextEntry[6 + countStatusLines(true, false, false)];
				GameFlow.menuItems[0] = new TextEntry(MapRenderer.mapName.toString(), 2);
				GameFlow.menuItems[1] = new TextEntry("Completed!", 2);
				GameFlow.menuItems[2] = Menu.spacer;
				int next = fillStatusItems(true, false, false, 3);
				GameFlow.menuItems[next++] = Menu.spacer;
				GameFlow.menuItems[next++] = new TextEntry("Press OK to", 2);
				GameFlow.menuItems[next] = new TextEntry("continue   ", 2);
				SoundManager.playTrack("/e.mid", true);
				SoundManager.playSlot(2);
				// Discards queued key presses before the completion screen is shown.
				GameScreen.keyQueueSize = 0;
				GameFlow.scroll = 0;
				GameFlow.cursor = 0;
				GameFlow.menuType = 5;
				GameFlow.menuReturn = null;
				GameFlow.backState = -1;
			}
			case 12 -> {
				GameFlow.menuItems = new TextEntry[6 + countStatusLines(true, false, true)];
				GameFlow.menuItems[0] = new TextEntry(MapRenderer.mapName.toString(), 2);
				GameFlow.menuItems[1] = new TextEntry("Completed!", 2);
				GameFlow.menuItems[2] = Menu.spacer;
				int next = fillStatusItems(true, false, true, 3);
				GameFlow.menuItems[next++] = Menu.spacer;
				GameFlow.menuItems[next++] = new TextEntry("Press OK to", 2);
				GameFlow.menuItems[next] = new TextEntry("continue   ", 2);
				SoundManager.playTrack("/e.mid", true);
				SoundManager.playSlot(2);
				GameFlow.scroll = 0;
				GameFlow.cursor = 0;
				GameFlow.menuType = 5;
				GameFlow.menuReturn = null;
				GameFlow.backState = -1;
			}
			case 13 -> {
				HudRenderer.defaultMessage.append("Notebook");
				GameFlow.menuItems = notebookItems();
				GameFlow.menuType = 5;
				GameFlow.backState = 25;
				GameFlow.menuReturn = null;
				GameFlow.scroll = 0;
				GameFlow.cursor = 0;
			}
			case 14 -> {
				HudRenderer.defaultMessage.append("Help");
				GameFlow.menuItems = readHelpItems();
				GameFlow.menuType = 5;
				GameFlow.backState = 20;
				GameFlow.scroll = 0;
				GameFlow.cursor = 1;
			}
			case 20 -> {
				HudRenderer.defaultMessage.append("Game Menu");
				GameFlow.menuItems = gameMenuItems();
				GameFlow.scroll = 0;
				GameFlow.cursor = 1;
				GameFlow.menuType = 1;
				GameFlow.backState = 0;
			}
			case 22 -> {
				HudRenderer.defaultMessage.append("Status");
				// The sector section is left out on map number 2, and the array size is computed
				// with the same flag.
				final boolean showSector = MapRenderer.mapNumber != 2;
				GameFlow.menuItems = new TextEntry[1 + countStatusLines(showSector, true, true)];
				int entry = 0;
				GameFlow.menuItems[entry++] = Menu.backItem;
				fillStatusItems(showSector, true, true, entry);
				GameFlow.cursor = 0;
				GameFlow.scroll = 0;
				GameFlow.menuType = 1;
				GameFlow.backState = 20;
			}
			case 24 -> {
				HudRenderer.defaultMessage.append("Confirm Quit");
				// Coming from the game menu offers Save / Quit / Cancel. Otherwise the shared
				// yes/no dialog is used. handleCommand screen 24 makes the same backState test to
				// read the answer.
				if (GameFlow.backState == 20) {
					GameFlow.menuItems = saveConfirmItems();
				} else {
					GameFlow.menuItems = Menu.confirmDialogItems;
					GameFlow.menuItems[0].text = "Quit to Main Menu?";
				}
				GameFlow.scroll = 0;
				GameFlow.cursor = 0;
				GameFlow.menuType = 6;
			}
			case 25 -> {
				HudRenderer.defaultMessage.append("Inventory");
				// The counting below must match the rows built afterwards: Back, then a weapons
				// header plus one row per weapon bit 0 to 11, then the Items header, Notebook and
				// each held item, then the Other header, Credits and each key bit. For example,
				// weapons 0 and 2, one item and one key give 10 rows.
				int count = 0;
				int entry = 0;
				final boolean hasWeapons = PlayerState2.weaponMask != 0;
				++count;
				if (hasWeapons) {
					++count;
					for (int j = 0; j <= 11; ++j) {
						if ((PlayerState2.weaponMask & 1 << j - 0) != 0x0) {
							++count;
						}
					}
				}
				++count;
				++count;
				for (int k = 0; k < PlayerState2.itemCounts.length; ++k) {
					if (PlayerState2.itemCounts[k] > 0) {
						++count;
					}
				}
				++count;
				++count;
				if ((PlayerState2.keysHeld & 0x1) != 0x0) {
					++count;
				}
				if ((PlayerState2.keysHeld & 0x8) != 0x0) {
					++count;
				}
				if ((PlayerState2.keysHeld & 0x4) != 0x0) {
					++count;
				}
				if ((PlayerState2.keysHeld & 0x2) != 0x0) {
					++count;
				}
				final StringBuffer sb = new StringBuffer(16);
				final TextEntry[] items = new TextEntry[count];
				items[entry++] = Menu.backItem;
				if (hasWeapons) {
					sb.append(GameFlow.getText("WEAPONS"));
					items[entry++] = new TextEntry(sb.toString(), 3);
					// The first weapon row follows Back and the WEAPONS header.
					Menu.weaponStart = 2;
					for (int l = 0; l <= 11; ++l) {
						if ((PlayerState2.weaponMask & 1 << l) != 0x0) {
							final EntityDef weapon = EntityDef.findByCategoryAndSubtype((byte) 5, (byte) l);
							sb.setLength(0);
							if (l != 0) {
								final AttackProfile attackProfile = AttackProfile.profiles[l];
								// A weapon's ammo count is found through its attack profile's ammo
								// type. Weapon 0 has no profile lookup and shows "--".
								sb.append(PlayerState2.ammo[attackProfile.type]);
								items[entry++] = new TextEntry(weapon.name.toString(), sb.toString(), 0, l);
							} else {
								sb.append("--");
								items[entry++] = new TextEntry(weapon.name.toString(), sb.toString(), 0, l);
							}
						}
					}
				} else {
					Menu.weaponStart = 999;
				}
				sb.setLength(0);
				sb.append(GameFlow.getText("ITEMS"));
				items[entry++] = new TextEntry(sb.toString(), 3);
				items[entry++] = new TextEntry("Notebook", "--", 0);
				// Notebook sits just before this index, which is how handleCommand screen 25
				// recognises it.
				Menu.itemStart = entry;
				for (int subtype = 25; subtype <= 29; ++subtype) {
					final byte amount;
					if ((amount = PlayerState2.itemCounts[subtype - 25]) > 0) {
						sb.setLength(0);
						sb.append(amount);
						final EntityDef item = EntityDef.findByCategoryAndSubtype((byte) 4, (byte) subtype);
						// The row's extra is the itemCounts index, which becomes itemSlot when the
						// row is chosen.
						items[entry++] = new TextEntry(item.name.toString(), sb.toString(), 0, subtype - 25);
					}
				}
				sb.setLength(0);
				sb.append(GameFlow.getText("OTHER"));
				items[entry++] = new TextEntry(sb.toString(), 3);
				Menu.otherStart = entry;
				items[entry++] = new TextEntry("Credits", Integer.toString(PlayerState2.funds), 0);
				// Key bits: 1 green, 2 yellow, 4 blue, 8 red.
				if ((PlayerState2.keysHeld & 0x1) != 0x0) {
					items[entry++] = new TextEntry("Green Key", "--", 0);
				}
				if ((PlayerState2.keysHeld & 0x2) != 0x0) {
					items[entry++] = new TextEntry("Yellow Key", "--", 0);
				}
				if ((PlayerState2.keysHeld & 0x4) != 0x0) {
					items[entry++] = new TextEntry("Blue Key", "--", 0);
				}
				if ((PlayerState2.keysHeld & 0x8) != 0x0) {
					items[entry] = new TextEntry("Red Key", "--", 0);
				}
				GameFlow.menuType = 1;
				GameFlow.menuItems = items;
				GameFlow.scroll = Menu.lastScroll;
				GameFlow.cursor = Menu.lastCursor;
				// move the cursor back onto a selectable entry
				if (GameFlow.cursor >= items.length || (items[GameFlow.cursor].flags & 0x1) != 0x0) {
					do {
						--GameFlow.cursor;
					} while (GameFlow.cursor >= items.length || (items[GameFlow.cursor].flags & 0x1) != 0x0);
					if (GameFlow.scroll > GameFlow.cursor) {
						GameFlow.scroll = GameFlow.cursor;
					}
				}
				// Pulls scroll back so the cursor row is on the last visible line. With
				// visibleItems 5 and cursor 7, scroll becomes 3, and it never goes below 0.
				if (GameFlow.cursor + GameFlow.scroll > items.length) {
					GameFlow.scroll = GameFlow.cursor - GameFlow.visibleItems + 1;
					if (GameFlow.scroll < 0) {
						GameFlow.scroll = 0;
					}
				}
				GameFlow.backState = 20;
			}
			case 26 -> {
				// Medkits (subtypes 25 and 26) are refused at full health (primary A equal to B).
				// Subtype 27 is refused only when both health and armor are full. Other items are
				// always offered.
				int canUse = 1;
				final EntityDef item = EntityDef.findByCategoryAndSubtype((byte) 4, (byte) (25 + Menu.itemSlot));
				if (item.subtype == 25 || item.subtype == 26) {
					if (PlayerState2.stats.getPrimaryA() == PlayerState2.stats.getPrimaryB()) {
						canUse = 0;
					}
				} else if (item.subtype == 27 && PlayerState2.stats.getPrimaryA() == PlayerState2.stats.getPrimaryB() && PlayerState2.stats.getPrimaryC() == PlayerState2.stats.getPrimaryD()) {
					canUse = 0;
				}
				if (canUse != 0) {
					HudRenderer.defaultMessage.append("Confirm item use");
					Menu.confirmDialogItems[0].text = "Use " + item.name + "?";
					GameFlow.menuItems = Menu.confirmDialogItems;
					GameFlow.menuType = 6;
					GameFlow.scroll = 0;
					// The cursor starts on the Yes row, whose extra 1 makes handleCommand use the
					// item.
					GameFlow.cursor = 2;
				} else {
					HudRenderer.defaultMessage.append("Unable to use");
					if (item.subtype == 25 || item.subtype == 26) {
						GameFlow.menuItems = new TextEntry[] {new TextEntry("Health full.", null, 3, 0), Menu.spacer, new TextEntry("Back", 2)};
					} else if (item.subtype == 27) {
						GameFlow.menuItems = new TextEntry[] {new TextEntry("Health and armor", null, 3, 0), new TextEntry("full.           ", null, 3, 0), Menu.spacer, new TextEntry("Back", 2)};
					}
					GameFlow.menuType = 6;
					GameFlow.scroll = 0;
					// The refusal dialog opens with the cursor on its last row, Back.
					GameFlow.cursor = GameFlow.menuItems.length - 1;
				}
				GameFlow.backState = 25;
			}
			case 27 -> {
				HudRenderer.defaultMessage.append("You died!");
				GameFlow.menuItems = deathMenuItems();
				GameFlow.menuType = 6;
				GameFlow.scroll = 0;
				GameFlow.cursor = 0;
				GameFlow.backState = 27;
			}
			case 28 -> {
				HudRenderer.defaultMessage.append("Confirm load");
				GameFlow.menuItems = loadConfirmItems();
				GameFlow.menuType = 6;
				GameFlow.cursor = 0;
				GameFlow.scroll = 0;
				GameFlow.backState = 27;
			}
			case 29 -> {
				HudRenderer.defaultMessage.append("Debug");
				GameFlow.menuItems = debugItems();
				GameFlow.cursor = 0;
				GameFlow.scroll = 0;
				GameFlow.menuType = 1;
				// With a map loaded (bspNodes set), Back returns to the game menu; otherwise it
				// returns to the main menu.
				if (MapRenderer.bspNodes != null) {
					GameFlow.backState = 20;
				} else {
					GameFlow.backState = 1;
				}
			}
			case 30 -> {
				HudRenderer.defaultMessage.append("Vars");
				GameFlow.menuItems = varItems();
				GameFlow.cursor = 0;
				GameFlow.scroll = 0;
				GameFlow.menuType = 1;
				GameFlow.backState = 38;
			}
			case 32 -> {
				HudRenderer.defaultMessage.append("Maps");
				GameFlow.menuItems = mapItems();
				GameFlow.cursor = 0;
				GameFlow.scroll = 0;
				GameFlow.menuType = 1;
				GameFlow.backState = 29;
			}
			case 33 -> {
				HudRenderer.defaultMessage.append("Cheats");
				GameFlow.menuItems = cheatItems();
				GameFlow.cursor = 0;
				GameFlow.scroll = 0;
				GameFlow.menuType = 1;
				GameFlow.backState = 29;
			}
			case 34 -> {
				HudRenderer.defaultMessage.append("Statistics");
				GameFlow.cursor = 0;
				GameFlow.scroll = 0;
				GameFlow.menuType = 1;
				GameFlow.menuItems = statisticsItems();
				// A collection is requested before the memory figures are read.
				System.gc();
				// Position values are divided by 64, and byte counts are rounded up to KiB by
				// adding 1023 before dividing by 1024. For example, 1025 bytes shows as 2.
				GameFlow.menuItems[0].title = Integer.toString(GameScreen.currentX >> 6) + " " + (GameScreen.currentY >> 6);
				GameFlow.menuItems[1].title = Long.toString((DoomRPG.runtime.totalMemory() + 0x3FFL) / 1024L);
				GameFlow.menuItems[2].title = Long.toString((DoomRPG.freeMemoryAtStart - DoomRPG.runtime.freeMemory() + 0x3FFL) / 1024L);
				GameFlow.menuItems[3].title = Long.toString((DoomRPG.freeMemoryAtStart + 0x3FFL) / 1024L);
				GameFlow.menuItems[4].title = Long.toString((DoomRPG.runtime.freeMemory() + 0x3FFL) / 1024L);
				GameFlow.menuItems[5].title = Long.toString((MapRenderer.mapLoadMemoryUsed + 0x3FFL) / 1024L);
				if (SoundManager.enabled) {
					GameFlow.menuItems[6].title = "";
				} else {
					GameFlow.menuItems[6].title = "";
				}
				GameFlow.menuItems[7].title = Integer.toString((GameScreen.memoryUsed + 1023) / 1024);
				GameFlow.backState = 29;
			}
			case 35 -> {
				HudRenderer.defaultMessage.append("Item Vendor");
				GameFlow.menuType = 6;
				// vendorStock holds one pair of arrays per vendor (rows, prices), so its length /
				// 2 = 4 vendors. An index outside 0 to 3 is reset to 0 so screen 36 can index the
				// pair.
				if (GameFlow.vendorIndex < 0 || GameFlow.vendorIndex + 1 > Menu.vendorStock.length / 2) {
					GameFlow.vendorIndex = 0;
				}
				GameFlow.scroll = 0;
				GameFlow.cursor = 0;
				// Yes has extra 0, which handleCommand screen 35 turns into the shop screen.
				GameFlow.menuItems = new TextEntry[] {new TextEntry("Would you like", 3), new TextEntry("", 3), new TextEntry("chase?        ", 3), Menu.spacer, new TextEntry("Yes", null, 2, 0), new TextEntry("", null, 2, 1)};
				GameFlow.backState = 0;
			}
			case 36 -> {
				HudRenderer.defaultMessage.append(PlayerState2.funds);
				HudRenderer.defaultMessage.append(" Credits");
				GameFlow.menuType = 1;
				GameFlow.scroll = Menu.savedScroll;
				GameFlow.cursor = Menu.savedCursor;
				// Row i of the shop is shopItems()[rows[i]], titled with prices[i], or with null
				// when the price is 0. For example, vendor 1 has rows {0,6,8,9,10,11} and prices
				// {0,0,5,8,10,15}: Back, the AMMO header, then four ammo rows priced 5, 8, 10 and
				// 15. Row 0 of every vendor is Back.
				int[] array = (int[]) Menu.vendorStock[GameFlow.vendorIndex * 2];
				final int[] array2 = (int[]) Menu.vendorStock[GameFlow.vendorIndex * 2 + 1];
				final TextEntry[] shopEntries = shopItems();
				GameFlow.menuItems = new TextEntry[array.length];
				for (int i = 0; i < array.length; ++i) {
					GameFlow.menuItems[i] = shopEntries[array[i]];
					if (array2[i] > 0) {
						GameFlow.menuItems[i].title = Integer.toString(array2[i]);
					} else {
						GameFlow.menuItems[i].title = null;
					}
				}
				GameFlow.backState = 0;
			}
			case 37 -> {
				// The chosen shop row's index was stored in the shared dialog's row 0 extra by
				// handleCommand screen 36; the price is read back from that row's title.
				final TextEntry textEntry = GameFlow.menuItems[Menu.confirmDialogItems[0].extra];
				final int price = Integer.parseInt(textEntry.title);
				int owned = 0;
				// Splits the packed extra into kind and id. Kind-1 ids are turned into an
				// itemCounts index and kept in itemSlot.
				final int kind = textEntry.extra & 0xFF;
				int id = textEntry.extra >> 16;
				Menu.itemSlot = -1;
				if (kind == 1) {
					id -= 25;
					Menu.itemSlot = (byte) id;
					owned = PlayerState2.itemCounts[id];
				} else if (kind == 2) {
					owned = PlayerState2.ammo[id];
				} else {
					// Stat ids 1 to 4 read Defense (A), Agility (C), Strength (B) and Accuracy
					// (D), matching the shop labels.
					switch (id) {
						case 1 -> owned = PlayerState2.stats.getSecondaryA();
						case 2 -> owned = PlayerState2.stats.getSecondaryC();
						case 3 -> owned = PlayerState2.stats.getSecondaryB();
						case 4 -> owned = PlayerState2.stats.getSecondaryD();
						default -> {
						}
					}
				}
				// The price is checked before the 99 cap. Both refusals open with the cursor on
				// Back, and the offer opens on Yes (index 2) for handleCommand screen 37.
				if (price > PlayerState2.funds) {
					HudRenderer.defaultMessage.append("Not enough credits");
					GameFlow.menuItems = new TextEntry[] {new TextEntry("You do not have", 3), new TextEntry("enough credits!", 3), Menu.spacer, new TextEntry("Back", 2)};
					GameFlow.menuType = 6;
					GameFlow.scroll = 0;
					GameFlow.cursor = 3;
				} else if (owned == 99) {
					HudRenderer.defaultMessage.append("Cannot purchase");
					GameFlow.menuItems = new TextEntry[] {new TextEntry("You have too ", 3), new TextEntry("many already!", 3), Menu.spacer, new TextEntry("Back", 2)};
					GameFlow.menuType = 6;
					GameFlow.scroll = 0;
					GameFlow.cursor = 3;
				} else {
					HudRenderer.defaultMessage.append("Confirm Purchase");
					GameFlow.menuItems = new TextEntry[] {new TextEntry("Buy " + textEntry.text + "?", 3), Menu.spacer, new TextEntry("Yes", 2), new TextEntry("", 2)};
					GameFlow.menuType = 6;
					GameFlow.scroll = 0;
					GameFlow.cursor = 0;
				}
				GameFlow.backState = 36;
			}
			case 38 -> {
				HudRenderer.defaultMessage.append("Developer");
				GameFlow.menuItems = developerItems();
				GameFlow.cursor = 0;
				GameFlow.scroll = 0;
				GameFlow.menuType = 1;
				GameFlow.backState = 29;
			}
			case 40 -> {
				HudRenderer.defaultMessage.append("Confirm Load");
				GameFlow.menuType = 6;
				GameFlow.menuItems = Menu.confirmDialogItems;
				GameFlow.menuItems[0].text = "Load Game?";
				GameFlow.scroll = 0;
				GameFlow.cursor = 2;
				GameFlow.backState = 20;
			}
			case 41 -> {
				GameFlow.menuType = 6;
				GameFlow.menuItems = new TextEntry[] {new TextEntry("No Saved Game", 3), null, new TextEntry("Back         ", 2)};
				GameFlow.scroll = 0;
				GameFlow.cursor = 2;
			}
			default -> {
			}
		}
	}

	/**
	 * Clears the menu return links. A new game resets the player, then either calls setState(7)
	 * or, when skipIntro is set, loads startMap directly. Otherwise the game saved in slot 1 is
	 * loaded.
	 */
	public static final void returnToMenu(final boolean newGame) {
		GameFlow.lastMenu = null;
		GameFlow.menuReturn = null;
		if (newGame) {
			PlayerState2.reset();
			if (!GameScreen.skipIntro) {
				GameScreen.setState(7);
			} else {
				GameScreen.loadLevel(GameScreen.startMap);
			}
		} else {
			WorldState.loadGame(1);
		}
	}

	/**
	 * Acts on row index of the given screen and returns the screen to show next. extra is read
	 * from the selected row when it is not a spacer, and several screens switch on it instead of
	 * the index. A case that ends without returning falls to the final return 0, which is also the
	 * result after levels are loaded.
	 */
	public static final int handleCommand(final int screen, final int index) {
		int extra = 0;
		if (GameFlow.menuItems[index] != null) {
			extra = GameFlow.menuItems[index].extra;
		}
		switch (screen) {
			case 1 -> {
				// Start Game offers Continue/New Game when a save exists, and otherwise starts a
				// new game at once.
				if (index == 0) {
					if (WorldState.hasSavedGame()) {
						return 6;
					}
					returnToMenu(true);
				} else if (index == 1) {
					return 7;
				} else if (index == 2) {
					return 2;
				} else if (index == 3) {
					return 3;
				}
			}
			case 2 -> {
				return 1;
			}
			case 3 -> {
				// Index 2 is Yes in the shared dialog and index 3 is the blank row.
				// notifyDestroyed is the MIDP call that tells the platform the MIDlet has ended.
				switch (index) {
					case 2 -> {
						DoomRPG.instance.notifyDestroyed();
						return 3;
					}
					case 3 -> {
						return 1;
					}
				}
			}
			// Erasing a save takes two confirmations: screen 4 leads to "Are you sure?" (5), and
			// only its Yes deletes all saves and starts a new game.
			case 4 -> {
				switch (index) {
					case 2 -> {
						return 5;
					}
					case 3 -> {
						return 1;
					}
				}
			}
			case 5 -> {
				switch (index) {
					case 2 -> {
						WorldState.deleteAllSaves();
						Menu.returnToMenu(true);
					}
					case 3 -> {
						return 1;
					}
				}
			}
			case 6 -> {
				if (index == 0) {
					returnToMenu(false);
				} else if (index == 1) {
					// Choosing New Game over an existing save asks for the erase confirmation
					// first.
					if (WorldState.hasSavedGame()) {
						return 4;
					}
					returnToMenu(true);
				} else {
					return GameFlow.backState;
				}
			}
			case 7, 23 -> {
				switch (index) {
					case 0 -> {
						return GameFlow.backState;
					}
					case 1 -> {
						// Each toggle rewrites its own row title and returns keepState to stay on
						// the page. An exception while saving the config is ignored, so the toggle
						// still takes effect.
						GameScreen.vibrateEnabled = !GameScreen.vibrateEnabled;
						if (GameScreen.vibrateEnabled) {
							DoomRPG.display.vibrate(500);
							GameFlow.menuItems[index].title = "";
						} else {
							GameFlow.menuItems[index].title = "off";
						}
						try {
							WorldState.saveConfig(false);
						} catch (Exception ex) {
						}
						GameFlow.needsRefresh = true;
						return GameFlow.keepState;
					}
					case 2 -> {
						SoundManager.enabled = !SoundManager.enabled;
						if (SoundManager.enabled) {
							SoundManager.prefetchBackground();
							// In-game (back target 20) or when minimal is set, "/m.mid" is played
							// in slot 1. Otherwise "/t.mid" is played in slot 2, the same pair
							// screen 10 uses.
							if (SoundManager.minimal || GameFlow.backState == 20) {
								SoundManager.playTrack("/m.mid", false);
								SoundManager.playSlot(1);
							} else {
								SoundManager.playTrack("/t.mid", true);
								SoundManager.playSlot(2);
							}
							GameFlow.menuItems[index].title = "";
						} else {
							GameFlow.menuItems[index].title = "off";
							SoundManager.stopTrack();
							SoundManager.stopAll();
						}
						GameFlow.needsRefresh = true;
						return GameFlow.keepState;
					}
				}
			}
			case 8 -> {
				// Screen 8 reads extra: 0 loads the junction map and 1 asks whether to quit.
				if (extra == 0) {
					GameScreen.loadLevel("/junction.bsp");
				} else if (extra == 1) {
					return 9;
				}
			}
			case 9 -> {
				// Cancel (extra 2) goes back to screen 8. Any other choice returns to the title
				// and the main menu.
				if (extra == 2) {
					return 8;
				}
				if (extra == 0) {
					WorldState.saveGame("/junction.bsp", 1632, 1312, 0, false);
				}
				GameScreen.returnToTitle();
				return 1;
			}
			case 10 -> {
				if (index == 2) {
					SoundManager.enabled = true;
					SoundManager.prefetchBackground();
					SoundManager.playTrack("/t.mid", true);
					SoundManager.playSlot(2);
				}
				return 1;
			}
			case 11, 12 -> {
				// The level named by pendingMapName is loaded, then the name is cleared so a later
				// completion screen needs a new one.
				GameScreen.loadLevel(Menu.pendingMapName.toString());
				Menu.pendingMapName = null;
				return 0;
			}
			case 13 -> {
				return 25;
			}
			case 14 -> {
				return 20;
			}
			case 20 -> {
				// Every game-menu choice sets the back target to the game menu first, so the
				// screens opened from here return to it.
				GameFlow.backState = 20;
				if (index == 2) {
					// Saves at the current level with the target position and heading, then
					// returns 0.
					WorldState.saveGame(GameScreen.currentLevel, GameScreen.targetX, GameScreen.targetY, GameScreen.targetHeading, true);
					HudRenderer.queueMessage("Game Saved");
					return 0;
				}
				if (index == 3) {
					if (WorldState.hasSavedGame()) {
						return 40;
					}
					return 41;
				} else {
					if (index == 4) {
						GameScreen.setState(3);
					} else if (index == 8) {
						GameFlow.backState = 20;
					}
					return Menu.gameMenuItems()[index].extra;
				}
			}
			case 22 -> {
				return 20;
			}
			case 24 -> {
				// Uses the same backState test as changeScreen screen 24 to know which layout is
				// showing. In the Save / Quit / Cancel layout, extra 0 saves before quitting and
				// extra 1 quits without saving.
				if (GameFlow.backState == 20) {
					if (extra == 0) {
						WorldState.saveGame(GameScreen.currentLevel, GameScreen.targetX, GameScreen.targetY, GameScreen.targetHeading, true);
					} else if (extra == 2) {
						return GameFlow.backState;
					}
					GameScreen.returnToTitle();
				} else {
					if (index != 2) {
						return GameFlow.backState;
					}
					GameScreen.returnToTitle();
				}
				return 1;
			}
			case 25 -> {
				// The position is stored before branching so any later inventory screen reopens on
				// this row.
				Menu.lastCursor = GameFlow.cursor;
				Menu.lastScroll = GameFlow.scroll;
				if (index == 0) {
					return 20;
				}
				// The tests run from the highest section start down, because the row ranges are
				// ordered weaponStart < itemStart < otherStart.
				if (index >= Menu.otherStart) {
					return 25;
				}
				if (index == Menu.itemStart - 1) {
					return 13;
				}
				if (index >= Menu.itemStart) {
					// The row's extra is its itemCounts index, and screen 26 asks whether to use
					// that item.
					Menu.itemSlot = (byte) GameFlow.menuItems[index].extra;
					return 26;
				}
				if (index >= Menu.weaponStart) {
					PlayerState2.selectWeapon(GameFlow.menuItems[index].extra);
					return 0;
				}
			}
			case 26 -> {
				if (GameFlow.menuType == 1) {
					return 25;
				}
				// Extra 1 is the Yes row of the shared dialog. Any other choice restores the
				// inventory position and returns to it.
				if (extra == 1) {
					final EntityDef item = EntityDef.findByCategoryAndSubtype((byte) 4, (byte) (25 + Menu.itemSlot));
					PlayerState2.useItem(item.subtype);
				} else {
					GameFlow.cursor = Menu.lastCursor;
					GameFlow.scroll = Menu.lastScroll;
					return 25;
				}
			}
			case 27 -> {
				// The death menu is switched on extra so its rows act the same whether or not Go
				// To Junction is present.
				switch (GameFlow.menuItems[index].extra) {
					case 0 -> {
						if (WorldState.hasSavedGame()) {
							WorldState.loadGame(1);
						} else {
							return 41;
						}
					}
					case 1 -> {
						// From map numbers 10 and up, going to the junction first asks through
						// screen 28. Otherwise loadGame(3) runs directly.
						if (MapRenderer.mapNumber >= 10) {
							return 28;
						}
						WorldState.loadGame(3);
					}
					case 2 -> {
						// Retrying on map 1 resets the player and reloads the intro map; other
						// maps use loadGame(2).
						if (MapRenderer.mapNumber == 1) {
							PlayerState2.reset();
							GameScreen.loadLevel("/intro.bsp");
						} else {
							WorldState.loadGame(2);
						}
					}
					case 3 -> {
						return 24;
					}
					default -> {
					}
				}
			}
			case 28 -> {
				if (extra == 1) {
					WorldState.loadGame(3);
				} else {
					return 27;
				}
			}
			case 29 -> {
				switch (index) {
					case 0 -> {
						return GameFlow.backState;
					}
					case 1 -> {
						return 33;
					}
					case 2 -> {
						return 32;
					}
					case 3 -> {
						return 34;
					}
					case 4 -> {
						return 38;
					}
				}
			}
			case 30 -> {
				switch (index) {
					case 0 -> {
						return GameFlow.backState;
					}
					case 1 -> {
						// r_frames cycles from 1 to 30 and wraps: 30 + 1 gives 31, which becomes
						// 1. The row text and the saved config are updated to match.
						int stepDivisor = GameScreen.stepDivisor + 1;
						if (stepDivisor > 30) {
							stepDivisor = 1;
						}
						GameScreen.setStepSize(stepDivisor);
						GameFlow.menuItems[index].text = "r_frames " + stepDivisor;
						GameFlow.needsRefresh = true;
						try {
							WorldState.saveConfig(false);
						} catch (Exception ex2) {
						}
						return 30;
					}
					case 2 -> {
						GameScreen.showTiming = !GameScreen.showTiming;
						HudRenderer.queueMessage("r_speeds " + (GameScreen.showTiming ? "" : "off"));
						return 30;
					}
					case 3 -> {
						MapRenderer.skipCull = !MapRenderer.skipCull;
						HudRenderer.queueMessage("r_skipCull " + (MapRenderer.skipCull ? "" : "off"));
						// Renderer toggles set forceUpdate after flipping their flag.
						GameScreen.forceUpdate = true;
						return 30;
					}
					case 4 -> {
						MapRenderer.skipColumnDraw = !MapRenderer.skipColumnDraw;
						HudRenderer.queueMessage("r_skipStretch " + (MapRenderer.skipColumnDraw ? "" : "off"));
						GameScreen.forceUpdate = true;
						return 30;
					}
					case 5 -> {
						MapRenderer.useListRender = !MapRenderer.useListRender;
						HudRenderer.queueMessage("" + (MapRenderer.useListRender ? "" : "off"));
						GameScreen.forceUpdate = true;
						return 30;
					}
					case 6 -> {
						MapRenderer.skipSegments = !MapRenderer.skipSegments;
						HudRenderer.queueMessage("r_skipLines " + (MapRenderer.skipSegments ? "" : "off"));
						GameScreen.forceUpdate = true;
						return 30;
					}
					case 7 -> {
						MapRenderer.skipThings = !MapRenderer.skipThings;
						HudRenderer.queueMessage("r_skipSprites " + (MapRenderer.skipThings ? "" : "off"));
						GameScreen.forceUpdate = true;
						return 30;
					}
					case 8 -> {
						GameScreen.animating = !GameScreen.animating;
						HudRenderer.queueMessage("r_onlyRender " + (GameScreen.animating ? "" : "off"));
						GameScreen.forceUpdate = true;
						return 30;
					}
					case 9 -> {
						GameScreen.showSoundDebug = !GameScreen.showSoundDebug;
						HudRenderer.queueMessage("s_debug " + (GameScreen.showSoundDebug ? "" : "off"));
						return 30;
					}
				}
			}
			case 32 -> {
				switch (index) {
					case 0 -> {
						return GameFlow.backState;
					}
					case 1 -> {
						GameScreen.loadLevel("/intro.bsp");
					}
					case 2 -> {
						GameScreen.loadLevel("/junction.bsp");
					}
					case 3 -> {
						GameScreen.loadLevel("/level01.bsp");
					}
					case 4 -> {
						GameScreen.loadLevel("/level02.bsp");
					}
					case 5 -> {
						GameScreen.loadLevel("/level03.bsp");
					}
					case 6 -> {
						GameScreen.loadLevel("/level04.bsp");
					}
					case 7 -> {
						GameScreen.loadLevel("/level05.bsp");
					}
					case 8 -> {
						GameScreen.loadLevel("/level06.bsp");
					}
					case 9 -> {
						GameScreen.loadLevel("/level07.bsp");
					}
					case 10 -> {
						GameScreen.loadLevel("/junction_destroyed.bsp");
					}
					case 11 -> {
						GameScreen.loadLevel("/reactor.bsp");
					}
					case 12 -> {
						GameScreen.loadLevel("/endgame.bsp");
					}
					case 13 -> {
						GameScreen.loadLevel("/items.bsp");
					}
				}
			}
			case 33 -> {
				switch (index) {
					case 0 -> {
						return GameFlow.backState;
					}
					case 1 -> {
						PlayerState2.noclip = !PlayerState2.noclip;
						HudRenderer.queueMessage(PlayerState2.noclip ? "noclip on" : "noclip off");
						return 33;
					}
					case 2 -> {
						WorldState.aiDisabled = !WorldState.aiDisabled;
						HudRenderer.queueMessage(WorldState.aiDisabled ? "AI off" : "");
						return 33;
					}
					case 3 -> {
						PlayerState2.weaponMask = 2559;
						// 15 sets all four key bits. Ammo types 0 to 5 each get 10, items 25 to 29
						// each get 5, and 20 credits are added.
						PlayerState2.keysHeld = 15;
						for (int i = 0; i < 6; ++i) {
							PlayerState2.addAmmo(i, 10);
						}
						for (int i = 25; i <= 29; ++i) {
							PlayerState2.addItem(i, 5);
						}
						PlayerState2.addFunds(20);
						HudRenderer.queueMessage("give all");
						return 33;
					}
					case 4 -> {
						for (int i = 0; i < 6; ++i) {
							PlayerState2.addAmmo(i, 10);
						}
						HudRenderer.queueMessage("give ammo");
						return 33;
					}
					case 5 -> {
						PlayerState2.invulnerable = !PlayerState2.invulnerable;
						HudRenderer.queueMessage(PlayerState2.invulnerable ? "" : "");
						return 33;
					}
					case 6 -> {
						PlayerState2.levelUp();
						// Shows the new level in the row's text and sets needsRefresh.
						GameFlow.menuItems[index].text = "Level up: " + PlayerState2.level;
						GameFlow.needsRefresh = true;
						return 33;
					}
					case 7 -> {
						WorldState.revealAll();
						return 33;
					}
				}
			}
			case 34 -> {
				return 29;
			}
			case 35 -> {
				if (GameFlow.menuItems[index].extra == 0) {
					// Opening a vendor starts the list at the top.
					Menu.savedCursor = 0;
					Menu.savedScroll = 0;
					return 36;
				}
			}
			case 36 -> {
				if (index == 0) {
					return 0;
				}
				// Keeps the shop position for the return trip, and parks the chosen row index in
				// the shared dialog's row 0 extra for screens 37 (changeScreen and handleCommand).
				Menu.savedCursor = GameFlow.cursor;
				Menu.savedScroll = GameFlow.scroll;
				Menu.confirmDialogItems[0].extra = index;
				return 37;
			}
			case 37 -> {
				if (index == 2) {
					// The row is found again through vendorStock with the stored index, because
					// menuItems now holds the confirmation dialog. The price is subtracted before
					// the goods are added.
					final int shopIndex = ((int[]) Menu.vendorStock[GameFlow.vendorIndex * 2])[Menu.confirmDialogItems[0].extra];
					final int price = ((int[]) Menu.vendorStock[GameFlow.vendorIndex * 2 + 1])[Menu.confirmDialogItems[0].extra];
					final TextEntry textEntry = shopItems()[shopIndex];
					final int kind = textEntry.extra & 0xFF;
					final byte id = (byte) (textEntry.extra >> 16 & 0xFF);
					PlayerState2.addFunds(-price);
					if (kind == 1) {
						PlayerState2.addItem(id, 1);
					} else if (kind == 2) {
						// Rocket ammo (id 3) adds 3 and every other ammo type adds 10, matching
						// the "3x" and "10x" labels.
						if (id == 3) {
							PlayerState2.addAmmo(id, 3);
						} else {
							PlayerState2.addAmmo(id, 10);
						}
					} else if (kind == 3) {
						switch (id) {
							case 1 -> {
								PlayerState2.stats.setSecondaryA(PlayerState2.stats.getSecondaryA() + 1);
							}
							case 2 -> {
								PlayerState2.stats.setSecondaryC(PlayerState2.stats.getSecondaryC() + 1);
							}
							case 3 -> {
								PlayerState2.stats.setSecondaryB(PlayerState2.stats.getSecondaryB() + 1);
							}
							case 4 -> {
								PlayerState2.stats.setSecondaryD(PlayerState2.stats.getSecondaryD() + 1);
							}
						}
					}
				}
				// Every answer returns to the shop, which reopens at the saved position.
				return 36;
			}
			case 38 -> {
				switch (index) {
					case 0 -> {
						return GameFlow.backState;
					}
					case 1 -> {
						return 30;
					}
					case 2 -> {
						GameScreen.startProfiling();
					}
					case 3, 4, 5, 6 -> {
						// Rows Store0 to Store3 pick vendors 0 to 3 and open the vendor prompt.
						GameFlow.vendorIndex = index - 3;
						return 35;
					}
					case 7 -> {
						DoomRPG.showError("Forced");
					}
					case 8 -> {
						return 0;
					}
					case 9 -> {
						return 0;
					}
				}
			}
			case 40 -> {
				// Index 2 is Yes in the shared dialog and loads slot 1. Any other choice returns
				// to the game menu.
				if (index == 2) {
					WorldState.loadGame(1);
					HudRenderer.queueMessage("Game Loaded");
				} else {
					return 20;
				}
			}
			case 41 -> {
				// The "No Saved Game" notice returns to whatever backState is current.
				return GameFlow.backState;
			}
			default -> {
			}
		}
		return 0;
	}
}
