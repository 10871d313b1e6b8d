#!/usr/bin/env python3
"""Writes the thirteen map files (*.bsp) into src/main/resources/.

    python3 tools/gen_maps.py              write every map
    python3 tools/gen_maps.py --describe   also print each map's cells, lines, things and triggers

Standard library only. The format is the one MapRenderer.loadMap/loadMapData reads; everything
is little-endian and every coordinate is stored divided by 8. A map is a 32 x 32 grid of 64-unit
cells, and cell (x, y) is index y*32 + x.

How a map is described here
---------------------------
A map is drawn as an ASCII grid, one character per cell, row 0 at the top (north):

    '#'   solid cell (tile bit 0 set); gets no walls of its own
    'X'   exit closet: solid like '#', but drawn, so the open exit door shows a small room behind
    other walkable cell; letters are only labels for the comments ('P' start, 'D' door, ...)

Walls are made from the grid: every edge between a walkable (or 'X') cell and a '#' cell gets a
one-sided wall facing the walkable side, wound clockwise as the renderer needs (north wall
west->east, east wall north->south, south wall east->west, west wall south->north). Straight runs
of equal walls are merged. Doors, locked doors, secret walls, exits and textured wall panels are
placed on cell edges by the helpers of class Level, which also keep the wall objects' cells right.
The BSP is a k-d tree cut on cell boundaries, so that whole rooms are culled and monsters only
wake up (MapRenderer.drawThing) when the player can actually see them.

Entity numbers used (ENTITIES in tools/gen_tables.py, which writes entities.db for EntityDef.load):
    17 monster (1,0)       20 dog (1,1), the one the dog collar captures   23..34 monsters (1,2..13)
    60..71 weapons 0..11   72 green key (3,24) value 0
    95 health  96 armor  99 credits 5  100 credits 25  101 small medkit  102 large medkit
    91 berserk  92 dog collar  81/83/85/87 ammo (6,1..4)  82/84/86/88 ammo boxes (16,1..4)
Wall indices used: 1..6 plain walls, 20 vendor panel, 7 exit, 9 locked door, 10 door.

The intro map (/intro.bsp, "Entrance", the start map)
-----------------------------------------------------
    x:  0123456789012345
    y0  ################
    y1  #...#....#######      A = x1..3 y1..3   start room
    y2  #P..D....#######      B = x5..8 y1..3   hall
    y3  #...#....S$#####      C = x5..8 y5..7   kennel
    y4  ######L#########      secret closet = (9,3),(10,3)
    y5  #####....#######      exit corridor = (10,6)..(12,6)
    y6  #####....K...X##
    y7  #####....#######
    y8  ################

    cell      what                                                    how to trigger it
    (1,2)  P  player start, heading 0 (east); no triggers here
    (2,2)     text box "Welcome..." (event 8, one-shot)                walk onto it
    (2,1)     armor +10 (thing 96)                                     walk onto it
    (2,3)     bullets (thing 81, ammo (6,1))                           walk onto it
    (4,2)  D  plain door, line on the west edge of (4,2), wall index 10 use from (3,2) facing east
                                                                      (or from (5,2) facing west)
    (5,1)     shotgun (thing 63, weapon 3; opens a text box)           walk onto it
    (7,1)     monster (thing 17, (1,0))
    (9,1)     vendor panel on the east wall of (8,1), wall index 20;  use from (8,1) facing east
              event 33 with param 0 (vendor 0), cell (9,1) is solid
    (8,2)     green key (thing 72)                                     walk onto it
    (5,3)     dog collar (thing 92, item (4,29))                       walk onto it
    (6,3)     credits +5 (thing 99)                                    walk onto it
    (9,3)  S  secret wall on the east edge of (8,3) (no door bit),    use from (8,3) facing east
              "Found Secret!"; behind it credits +25 (thing 100) at (10,3)
    (6,4)  L  locked door on the north edge of (6,4), wall index 9;   use from (6,3) facing south
              event 41 (needs the green key, "Need Green Key") then the toggle
    (6,5)     text box with the door code (event 8, one-shot)         walk onto it (from (6,4))
    (5,7)     small medkit (thing 101, item (4,25))                   walk onto it
    (7,7)     health +10 (thing 95)                                    walk onto it
    (8,7)     dog (thing 20, (1,1), value 294)
    (9,6)  K  code door on the west edge of (9,6), wall index 10;     use from (8,6) facing east,
              event 10 (code "3141", digits only) then a one-shot     then type 3 1 4 1
              toggle, so the door stays open
    (11,6)    box of bullets (thing 82, (16,1))                        walk onto it
    (13,6) X  exit: line with wall index 7 on the east edge of (12,6); use from (12,6) facing east
              event 2 = message "/junction.bsp" | bit 31 ("Completed!"),
              then the exit toggle; both one-shot
    Lines (indices into the line table, as events 6/12..17 take them; checked by intro()):
        0 door (4,2)   14 locked door (6,4)   15 secret wall (9,3)   23 code door (9,6)   28 exit
    Things (0-based thing indices, as event 7 takes them), see INTRO_THINGS:
        0 armor (2,1)   1 bullets (2,3)   2 shotgun (5,1)   3 monster (7,1)   4 green key (8,2)
        5 dog collar (5,3)   6 credits 5 (6,3)   7 credits 25 (10,3)   8 small medkit (5,7)
        9 health (7,7)   10 dog (8,7)   11 box of bullets (11,6)
    Messages: 0 welcome text, 1 code note, 2 "3141", 3 code prompt, 4 "/junction.bsp".
`--describe` prints these tables for every map.

The other maps
--------------
    sectors, reactor (SMALL_GRID)        junction, junction_destroyed (JUNCTION_GRID, rows 17..21)
    x:  0123456                          x:  22222222 (x 22..29)
    y0  #######                              23456789
    y1  #.....#                          y17 .....###
    y2  #P....X                          y18 .....###
    y3  #.....#                          y19 ......X#
    y4  #######                          y20 ...P.###
                                         y21 .....###
Every map is a small room whose exit (wall index 7, the 'X' closet on the east) leads to the next
one: Entrance -> /junction.bsp (2) -> /level01.bsp .. /level07.bsp (3..9, "Sector 1".."Sector 7")
-> /junction_destroyed.bsp (10, "Junction") -> /reactor.bsp (11) -> /endgame.bsp. All exits set
bit 31 (the "Completed!" screen); for "/endgame.bsp" WorldState.applyPendingEvent shows the ending
instead (GameFlow.goTo(12)).
    sectors: start (1,2) facing east, exit used from (5,2) facing east; a monster at (4,1) (typeId
        23, 24, 25, 26, 27, 29, 30 for sectors 1..7) and a pickup at (3,3).
    reactor: as a sector, with monsters 31 at (4,1) and 32 at (4,3), a large medkit at (2,3) and
        vendor 3's panel on the north wall of (3,1).
    junctions: start (25,20) facing north, the cell where Menu puts the player when it saves at
        the junction (world 1632,1312); exit used from (27,19) facing east; vendor panel on the
        north wall of (24,17) (vendor 1 in the junction, 2 in the destroyed one); health at
        (22,21), bullets at (22,17).
    /items.bsp (map number 0): every pickup on show in a 9x5 room (start (1,5) facing north); its
        exit at (9,5) loads /junction.bsp directly (bit 31 clear, so no completion bit is set).
    /endgame.bsp (map number 0): laid out for the end parade, see endgame() below.
"""

import os
import struct
import sys

CELL = 64
GRID = 32

# Line flag bits (MapRenderer.loadMapData; GameScreen slides doors).
TWO_SIDED = 0x0001
DOOR = 0x0004
PUSH_PLUS = 0x0008      # wall object; line shifted +3; a secret wall moves toward +
PUSH_MINUS = 0x0010     # same toward -
ALONG_X = 0x0100        # horizontal line
ALONG_Y = 0x0200        # vertical line
LINK_N, LINK_E, LINK_S, LINK_W = 0x0800, 0x2000, 0x1000, 0x4000   # wall object cell side bits

# Trigger control bits (WorldState.runTriggers).
ON_ENTER = 0x000F       # arriving from any direction
ON_USE = 0x0100         # "use" while facing the cell
ONCE = 0x0200           # one-shot

# Event types (WorldState.runEvent).
EV_LEVEL_CHANGE = 2
EV_DOOR = 6
EV_TEXT_BOX = 8
EV_CODE_LOCK = 10
EV_VENDOR = 33
EV_NEED_KEY = 41
COMPLETED = 0x80000000  # event 2: go through the "Completed!" screen (or the ending)

# Headings (the map's start heading, read by WorldState.restorePlayerPosition).
EAST, NORTH, WEST, SOUTH = 0, 64, 128, 192

# Wall indices.
WALL_PLAIN = 1
WALL_VENDOR = 20
WALL_EXIT = 7
WALL_LOCKED = 9
WALL_DOOR = 10

# Entity typeIds / sprite indices (ENTITIES in tools/gen_tables.py).
MONSTER = 17
DOG = 20
MONSTERS = [17, 20, 21, 22] + list(range(23, 35))
WEAPON_SHOTGUN = 63
WEAPONS = list(range(60, 72))
KEY_GREEN = 72
KEYS = [72, 73, 74, 75]
HEALTH, ARMOR, CREDITS5, CREDITS25 = 95, 96, 99, 100
SMALL_MEDKIT, LARGE_MEDKIT, SUPER_ITEM, BERSERK, DOG_COLLAR = 101, 102, 110, 91, 92
AMMO = [89, 81, 83, 85, 87]
AMMO_BULLETS = 81
AMMO_BOXES = [82, 84, 86, 88]
AMMO_BOX_BULLETS = 82

INTRO_CODE = "3141"

# (dx, dy) of the four sides of a cell.
SIDES = {"n": (0, -1), "e": (1, 0), "s": (0, 1), "w": (-1, 0)}


class Line:
    """A wall line in world units, exactly as it goes into the file (before the +-3 load shift)."""

    def __init__(self, x0, y0, x1, y1, tex, flags=0, name=None):
        self.x0, self.y0, self.x1, self.y1 = x0, y0, x1, y1
        self.tex = tex
        self.flags = flags
        self.name = name
        self.index = None           # set once the BSP has fixed the line order

    def loaded(self):
        """Coordinates after MapRenderer.loadMapData's +-3 shift of lines with 0x8/0x10."""
        dx = dy = 0
        shift = 3 if self.flags & PUSH_PLUS else -3 if self.flags & PUSH_MINUS else 0
        if self.flags & ALONG_Y:
            dx = shift
        elif self.flags & ALONG_X:
            dy = shift
        return self.x0 + dx, self.y0 + dy, self.x1 + dx, self.y1 + dy

    def describe(self):
        return "(%d,%d)-(%d,%d) wall %d flags 0x%04X%s" % (
            self.x0, self.y0, self.x1, self.y1, self.tex, self.flags,
            "  " + self.name if self.name else "")


def edge_line(cell, side, tex, flags=0, name=None, facing_in=True):
    """The line on one side of a cell, visible from inside the cell (clockwise winding).

    With facing_in=False it runs the other way, visible from the neighbouring cell.
    """
    x, y = cell
    left, top, right, bottom = x * CELL, y * CELL, (x + 1) * CELL, (y + 1) * CELL
    ends = {"n": (left, top, right, top), "e": (right, top, right, bottom),
            "s": (right, bottom, left, bottom), "w": (left, bottom, left, top)}[side]
    if not facing_in:
        ends = (ends[2], ends[3], ends[0], ends[1])
    axis = ALONG_X if side in "ns" else ALONG_Y
    return Line(ends[0], ends[1], ends[2], ends[3], tex, flags | axis, name)


def side_between(a, b):
    """The side of cell a that touches the neighbouring cell b."""
    for side, (dx, dy) in SIDES.items():
        if (a[0] + dx, a[1] + dy) == b:
            return side
    raise ValueError("cells %s and %s are not neighbours" % (a, b))


def sliding_line(a, b, tex, flags, name):
    """The edge between neighbouring cells a and b as a line that can slide open.

    Doors slide from start toward end, so the line runs north->south (seen from the west) or
    west->east (seen from the south). Returns the line and the cell its midpoint falls in (the
    east or south one of the two).
    """
    side = side_between(a, b)
    first, second = (a, b) if side in "es" else (b, a)      # first = west or north cell
    if side in "ew":
        line = edge_line(second, "w", tex, flags, name, facing_in=False)   # N->S
    else:
        line = edge_line(first, "s", tex, flags, name, facing_in=False)    # W->E
    return line, second


class Level:
    """One map: the grid, its special lines, things, triggers and messages; to_bytes() writes it."""

    def __init__(self, path, name, number, grid, start, heading,
                 floor=(0x30, 0x30, 0x30), ceiling=(0x50, 0x50, 0x58), sky=(0, 0, 0),
                 wall=WALL_PLAIN):
        self.path = path
        self.name = name
        self.number = number
        rows = grid.strip("\n").split("\n")
        self.rows = [r.ljust(GRID, "#")[:GRID] for r in rows] + ["#" * GRID] * (GRID - len(rows))
        self.start = start
        self.heading = heading
        self.floor, self.ceiling, self.sky = floor, ceiling, sky
        self.wall = wall
        self.wall_textures = {}      # (cell, side) -> wall index of that grid wall
        self.special_lines = []      # doors, secret walls, exits, extra walls
        self.special_edges = set()   # frozenset of the two cells of each special line
        self.things = []             # (cell, type, flags)
        self.triggers = {}           # cell index -> [(event, param, control)]
        self.messages = []
        self.lines = None            # final line list, in BSP order
        self.nodes = None

    # --- grid ---------------------------------------------------------------------------------

    def char(self, cell):
        x, y = cell
        if 0 <= x < GRID and 0 <= y < GRID:
            return self.rows[y][x]
        return "#"

    def walkable(self, cell):
        return self.char(cell) not in "#X"

    def drawn(self, cell):
        return self.char(cell) != "#"

    # --- content ------------------------------------------------------------------------------

    def message(self, text):
        """Index of a message, added once."""
        assert all(32 <= ord(c) < 127 for c in text), "7-bit ASCII only: %r" % text
        if text not in self.messages:
            self.messages.append(text)
        return self.messages.index(text)

    def thing(self, cell, type_id, flags=0):
        assert self.walkable(cell), "thing %d on a solid cell %s" % (type_id, cell)
        self.things.append((cell, type_id, flags))

    def trigger(self, cell, event, param, control):
        """Adds a trigger to a cell; param may be a Line, which becomes its index at write time."""
        self.triggers.setdefault(cell[1] * GRID + cell[0], []).append((event, param, control))

    def texture(self, cell, side, tex):
        """Gives one grid wall (the given side of a walkable cell) another wall index."""
        x, y = cell
        dx, dy = SIDES[side]
        assert self.walkable(cell) and not self.drawn((x + dx, y + dy))
        self.wall_textures[(cell, side)] = tex

    def _special(self, a, b, line):
        self.special_edges.add(frozenset((a, b)))
        self.special_lines.append(line)
        return line

    def door(self, door_cell, from_cell, tex=WALL_DOOR, name=None):
        """A sliding door on the edge between from_cell and door_cell.

        Its wall object (entity 305+10, or 305+9 for the locked-door texture) sits in door_cell
        and blocks it while the door is shut; "use" facing door_cell runs door_cell's triggers,
        from either side. Doors are two-sided so both rooms see them. Without the 0x8/0x10 bits a
        "use" never shuts an open door again (WorldState.toggleDoor), and the door does not count
        as a secret.
        """
        assert self.walkable(door_cell) and self.walkable(from_cell)
        line, mid_cell = sliding_line(door_cell, from_cell, tex, DOOR | TWO_SIDED, name)
        if mid_cell != door_cell:
            # move the object from the midpoint's cell into door_cell (west or north of it)
            line.flags |= LINK_W if line.flags & ALONG_Y else LINK_N
        return self._special(door_cell, from_cell, line)

    def secret(self, from_cell, secret_cell, tex=None, name=None):
        """A secret wall: looks like the wall, "use" facing secret_cell pushes it away.

        No door bit, so toggling it slides it 32 units away and shrinks it ("Found Secret!").
        The push bit (0x8 toward +, 0x10 toward -) gives it a blocking wall object, which the
        +-3 shift puts in secret_cell.
        """
        side = side_between(from_cell, secret_cell)
        push = PUSH_PLUS if side in "es" else PUSH_MINUS
        line = edge_line(from_cell, side, self.wall if tex is None else tex, push, name)
        return self._special(from_cell, secret_cell, line)

    def exit(self, from_cell, closet, next_path, completed=True, name="exit"):
        """The exit: a door line with wall index 7 between from_cell and the 'X' closet.

        The closet holds the triggers: event 2 sets the pending level change, then the exit line
        opens; when it has finished opening, applyPendingEvent loads next_path.
        """
        assert self.char(closet) == "X" and self.walkable(from_cell)
        line, _ = sliding_line(from_cell, closet, WALL_EXIT, DOOR, name)
        if side_between(from_cell, closet) in "ws":
            line.flags |= TWO_SIDED      # the player sees the line from its back side
        if not completed and not self.messages:
            self.message("")    # param 0 would mean "nothing", so the path must not be message 0
        param = self.message(next_path) | (COMPLETED if completed else 0)
        assert param != 0, "event 2 with param 0 does nothing"
        self.trigger(closet, EV_LEVEL_CHANGE, param, ON_USE | ONCE)
        self.trigger(closet, EV_DOOR, line, ON_USE | ONCE)
        return self._special(from_cell, closet, line)

    def wall_between(self, a, b, tex=None):
        """A plain two-sided wall between two walkable cells (it does not block movement)."""
        side = side_between(a, b)
        line = edge_line(a, side, self.wall if tex is None else tex, TWO_SIDED)
        return self._special(a, b, line)

    def vendor(self, stand_cell, panel_side, vendor_index):
        """A vendor panel on a wall: "use" facing it opens the shop (screen 35) of vendor_index."""
        x, y = stand_cell
        dx, dy = SIDES[panel_side]
        self.texture(stand_cell, panel_side, WALL_VENDOR)
        self.trigger((x + dx, y + dy), EV_VENDOR, vendor_index, ON_USE)

    # --- building -----------------------------------------------------------------------------

    def grid_lines(self):
        """Walls of every drawn cell toward solid cells, merged into straight runs."""
        segments = []
        for y in range(GRID):
            for x in range(GRID):
                if not self.drawn((x, y)):
                    continue
                for side, (dx, dy) in SIDES.items():
                    other = (x + dx, y + dy)
                    if frozenset(((x, y), other)) in self.special_edges:
                        continue
                    if self.drawn(other):
                        assert self.walkable((x, y)) == self.walkable(other), \
                            "edge %s-%s between a room and a closet needs an exit" % ((x, y), other)
                        continue
                    tex = self.wall_textures.get(((x, y), side), self.wall)
                    segments.append(edge_line((x, y), side, tex))
        # merge runs: same direction and texture, the end of one is the start of the next
        merged = []
        by_start = {}
        for s in segments:
            by_start[(s.x0, s.y0, s.x1 - s.x0, s.y1 - s.y0, s.tex)] = s
        used = set()
        for s in segments:
            if id(s) in used:
                continue
            dx, dy = s.x1 - s.x0, s.y1 - s.y0
            # only start a run at a segment nothing continues into
            if (s.x0 - dx, s.y0 - dy, dx, dy, s.tex) in by_start:
                continue
            run = Line(s.x0, s.y0, s.x1, s.y1, s.tex, s.flags)
            used.add(id(s))
            nxt = by_start.get((run.x1, run.y1, dx, dy, s.tex))
            while nxt is not None:
                used.add(id(nxt))
                run.x1, run.y1 = nxt.x1, nxt.y1
                nxt = by_start.get((run.x1, run.y1, dx, dy, s.tex))
            merged.append(run)
        assert len(used) == len(segments)
        return merged

    def build(self):
        lines = self.special_lines + self.grid_lines()
        self.lines, self.nodes = build_bsp(lines, self.drawn_bounds())
        for i, line in enumerate(self.lines):
            line.index = i
        self.check()

    def drawn_bounds(self):
        xs = [x for y in range(GRID) for x in range(GRID) if self.drawn((x, y))]
        ys = [y for y in range(GRID) for x in range(GRID) if self.drawn((x, y))]
        return min(xs), min(ys), max(xs) + 1, max(ys) + 1

    def check(self):
        sx, sy = self.start
        assert self.walkable(self.start), "start cell must be walkable"
        start_index = sy * GRID + sx
        for event, _, _ in self.triggers.get(start_index, []):
            assert event not in (4, 8, 10, 24, 26, 39), "UI event on the start cell is lost"
        for y in range(GRID):
            for x in range(GRID):
                if self.walkable((x, y)):
                    assert 1 <= x <= 30 and 1 <= y <= 30, "walkable cell %s on the border" % ((x, y),)
        assert len(self.things) <= 380, "too many actors"
        assert sum(1 for t in self.things if t[1] in MONSTERS) <= 100, "too many monsters"
        assert len(self.messages) <= 256
        for line in self.lines:
            for v in (line.x0, line.y0, line.x1, line.y1):
                assert 0 <= v <= 2040 and v % 8 == 0
            if line.flags & DOOR:
                lx0, ly0, lx1, ly1 = line.x0, line.y0, line.x1, line.y1
                assert abs(lx1 - lx0) + abs(ly1 - ly0) == CELL, "door lines are one cell long"
                assert (lx0 < lx1) if line.flags & ALONG_X else (ly0 < ly1), "doors slide start->end"
        for cell, trigs in self.triggers.items():
            assert 1 <= len(trigs) <= 63
            for event, param, control in trigs:
                if event == EV_CODE_LOCK:
                    assert not control & ONCE, "a one-shot code lock would unlock for good"
                    assert self.messages[param & 0xFF].isdigit()

    # --- writing ------------------------------------------------------------------------------

    def to_bytes(self):
        if self.lines is None:
            self.build()
        out = bytearray()
        name = self.name.encode("ascii")
        assert len(name) <= 16
        out += name.ljust(16, b"\0")
        out += bytes(self.floor) + bytes(self.ceiling) + bytes(self.sky)
        sx, sy = self.start
        out += struct.pack("<bhB", self.number, sy * GRID + sx, self.heading & 0xFF)

        out += struct.pack("<h", len(self.nodes))
        for node in self.nodes:
            box = [v // 8 for v in node["box"]]
            out += struct.pack("<BBBBBBhh", box[0], box[1], box[2], box[3],
                               node["kind"], node["split"] // 8, node["a"], node["b"])

        out += struct.pack("<h", len(self.lines))
        for line in self.lines:
            out += struct.pack("<BBBBhH", line.x0 // 8, line.y0 // 8, line.x1 // 8, line.y1 // 8,
                               line.tex, line.flags)

        out += struct.pack("<h", len(self.things))
        for (x, y), type_id, flags in self.things:
            out += struct.pack("<BBBH", x * 8 + 4, y * 8 + 4, type_id, flags)

        # cell trigger index, sorted by cell, then the triggers in the same order
        keys, records = [], []
        for cell in sorted(self.triggers):
            trigs = self.triggers[cell]
            keys.append(cell | len(records) << 10 | len(trigs) << 19)
            for event, param, control in trigs:
                if isinstance(param, Line):
                    param = param.index
                records.append((event, param, control))
        assert len(records) < 512
        out += struct.pack("<h", len(keys))
        for key in keys:
            out += struct.pack("<I", key)
        out += struct.pack("<h", len(records))
        for event, param, control in records:
            out += struct.pack("<bII", event, param & 0xFFFFFFFF, control & 0xFFFFFFFF)

        out += struct.pack("<h", len(self.messages))
        for text in self.messages:
            data = text.encode("ascii")
            out += struct.pack("<h", len(data)) + data

        tiles = bytearray(256)
        for y in range(GRID):
            for x in range(GRID):
                if not self.walkable((x, y)):
                    i = y * GRID + x
                    tiles[i >> 2] |= 1 << ((i & 3) * 2)
        out += tiles
        return bytes(out)

    def describe(self):
        sx, sy = self.start
        print("%s  \"%s\"  map number %d  start (%d,%d) heading %d" % (
            self.path, self.name, self.number, sx, sy, self.heading))
        print("    x: " + "".join(str(x % 10) for x in range(GRID)))
        for y, row in enumerate(self.rows):
            if any(self.drawn((x, y)) for x in range(GRID)) or any(
                    self.drawn((x, y + d)) for x in range(GRID) for d in (-1, 1)):
                print("  y%2d  %s" % (y, row))
        print("  lines:")
        for line in self.lines:
            print("    %3d  %s" % (line.index, line.describe()))
        print("  things:")
        for i, ((x, y), type_id, flags) in enumerate(self.things):
            print("    %3d  cell (%d,%d) type %d%s" % (i, x, y, type_id, " flags 0x%X" % flags if flags else ""))
        print("  triggers:")
        for cell in sorted(self.triggers):
            for event, param, control in self.triggers[cell]:
                shown = "line %d" % param.index if isinstance(param, Line) else "0x%X" % param
                print("    cell (%d,%d) event %d param %s control 0x%X" % (
                    cell % GRID, cell // GRID, event, shown, control))
        print("  messages:")
        for i, text in enumerate(self.messages):
            print("    %3d  %r" % (i, text))
        print("  BSP nodes: %d" % len(self.nodes))
        print()


def build_bsp(lines, bounds):
    """A k-d tree over the lines, cut on cell boundaries; returns (lines in leaf order, nodes).

    A line belongs to the "<= split" side (B) when it lies entirely at or before the cut, else
    to the "> split" side (A); no line may cross a cut. Leaves list their lines contiguously.
    Node boxes are the node's region widened by 40 units (the +-3 door shift, a secret wall's
    32-unit push and sprites 32 units around their cell centres stay inside), which can only
    make culling more careful.
    """
    nodes = []
    ordered = []

    def span(line, axis):
        x0, y0, x1, y1 = line.loaded()
        return (min(x0, x1), max(x0, x1)) if axis == 0 else (min(y0, y1), max(y0, y1))

    def region_box(region):
        x0, y0, x1, y1 = region
        m = 40
        return [max(0, x0 * CELL - m), max(0, y0 * CELL - m),
                min(2040, x1 * CELL + m), min(2040, y1 * CELL + m)]

    def make(region, group):
        index = len(nodes)
        nodes.append(None)
        best = None
        if len(group) > 6:
            for axis in (0, 1):
                lo, hi = (region[0], region[2]) if axis == 0 else (region[1], region[3])
                for k in range(lo + 1, hi):
                    s = k * CELL
                    before, after, ok = [], [], True
                    for line in group:
                        a, b = span(line, axis)
                        if b <= s:
                            before.append(line)
                        elif a >= s:
                            after.append(line)
                        else:
                            ok = False
                            break
                    if ok and before and after:
                        score = max(len(before), len(after))
                        if best is None or score < best[0]:
                            best = (score, axis, k, before, after)
        if best is None:
            nodes[index] = {"box": region_box(region), "kind": 0, "split": 0,
                            "a": len(ordered) if group else 0, "b": len(group)}
            ordered.extend(group)
            return index
        _, axis, k, before, after = best
        x0, y0, x1, y1 = region
        if axis == 0:
            low, high = (x0, y0, k, y1), (k, y0, x1, y1)
        else:
            low, high = (x0, y0, x1, k), (x0, k, x1, y1)
        child_b = make(low, before)
        child_a = make(high, after)
        nodes[index] = {"box": region_box(region), "kind": 1 if axis == 0 else 2,
                        "split": k * CELL, "a": child_a, "b": child_b}
        return index

    make(bounds, list(lines))
    assert len(ordered) == len(lines)
    return ordered, nodes


def read_back(data):
    """Parses a map file the way MapRenderer.loadMap/loadMapData read it (for the self-check)."""
    pos = 29
    header = data[:29]

    def take(fmt):
        nonlocal pos
        values = struct.unpack_from(fmt, data, pos)
        pos += struct.calcsize(fmt)
        return values

    m = {"number": struct.unpack_from("<b", header, 25)[0],
         "start": struct.unpack_from("<h", header, 26)[0]}
    m["nodes"] = [take("<BBBBBBhh") for _ in range(take("<h")[0])]
    m["lines"] = [take("<BBBBhH") for _ in range(take("<h")[0])]
    m["things"] = [take("<BBBH") for _ in range(take("<h")[0])]
    m["keys"] = [take("<I")[0] for _ in range(take("<h")[0])]
    m["triggers"] = [take("<bii") for _ in range(take("<h")[0])]
    m["messages"] = []
    for _ in range(take("<h")[0]):
        n = take("<h")[0]
        m["messages"].append(data[pos:pos + n].decode("ascii"))
        pos += n
    tiles = data[pos:pos + 256]
    pos += 256
    assert pos == len(data), "trailing bytes"
    m["solid"] = [tiles[i >> 2] >> ((i & 3) * 2) & 1 for i in range(1024)]
    return m


def wall_object_cell(line):
    """The cell WorldState.initLevel links a line's wall object to (after the +-3 shift)."""
    x0, y0, x1, y1, _, flags = line
    x0, y0, x1, y1 = x0 * 8, y0 * 8, x1 * 8, y1 * 8
    shift = 3 if flags & PUSH_PLUS else -3 if flags & PUSH_MINUS else 0
    if flags & ALONG_Y:
        x0, x1 = x0 + shift, x1 + shift
    elif flags & ALONG_X:
        y0, y1 = y0 + shift, y1 + shift
    x, y = x0 + (x1 - x0) // 2, y0 + (y1 - y0) // 2
    if flags & LINK_N:
        y -= 1
    elif flags & LINK_E:
        x += 1
    elif flags & LINK_S:
        y += 1
    elif flags & LINK_W:
        x -= 1
    return (y >> 6) * GRID + (x >> 6)


def self_check(data):
    """Reads the written bytes back and checks what the game relies on."""
    m = read_back(data)
    solid = m["solid"]
    assert not solid[m["start"]]
    cells = [k & 1023 for k in m["keys"]]
    assert cells == sorted(set(cells)), "trigger cells must be sorted and unique"
    for i, node in enumerate(m["nodes"]):
        if node[4] == 0:
            assert node[6] + node[7] <= len(m["lines"])
        else:
            assert i < node[6] < len(m["nodes"]) and i < node[7] < len(m["nodes"])
    for key in m["keys"]:
        cell, first, count = key & 1023, key >> 10 & 511, key >> 19 & 63
        x, y = cell % GRID, cell // GRID
        near = [(y + dy) * GRID + x + dx for dx, dy in SIDES.values()]
        for event, param, control in m["triggers"][first:first + count]:
            if control & ON_USE:
                assert any(not solid[n] for n in near), "nobody can face cell %d" % cell
            if control & ON_ENTER:
                assert not solid[cell], "nobody can enter cell %d" % cell
            if event in (EV_DOOR, 12, 13, 14, 15, 16, 17):
                line = m["lines"][param]
                if line[4] == WALL_EXIT:
                    assert solid[cell] and line[5] & DOOR
                else:
                    # "use" facing the cell of the line's wall object opens it
                    assert wall_object_cell(line) == cell, "line %d object not in cell %d" % (param, cell)
                    assert not solid[cell], "a door or secret cell must be walkable"
            if event == EV_LEVEL_CHANGE:
                assert param != 0 and m["messages"][param & 0xFF].endswith(".bsp")
    for x, y, type_id, flags in m["things"]:
        assert not solid[(y >> 3) * GRID + (x >> 3)], "thing %d on a solid cell" % type_id
    return m


# --- the maps ---------------------------------------------------------------------------------

INTRO_GRID = """
################
#...#....#######
#P..D....#######
#...#....S$#####
######L#########
#####....#######
#####....K...X##
#####....#######
################
"""

# Intro line indices (the k-d tree fixes the line order; intro() checks these).
INTRO_LINES = {"door": 0, "locked door": 14, "secret wall": 15, "code door": 23, "exit": 28}

# Intro things, in thing-index order: (cell, typeId, what).
INTRO_THINGS = [
    ((2, 1), ARMOR, "armor +10"),
    ((2, 3), AMMO_BULLETS, "bullets"),
    ((5, 1), WEAPON_SHOTGUN, "shotgun"),
    ((7, 1), MONSTER, "monster (1,0)"),
    ((8, 2), KEY_GREEN, "green key"),
    ((5, 3), DOG_COLLAR, "dog collar"),
    ((6, 3), CREDITS5, "credits +5"),
    ((10, 3), CREDITS25, "credits +25, behind the secret wall"),
    ((5, 7), SMALL_MEDKIT, "small medkit"),
    ((7, 7), HEALTH, "health +10"),
    ((8, 7), DOG, "dog (1,1) value 294"),
    ((11, 6), AMMO_BOX_BULLETS, "box of bullets"),
]


def intro():
    m = Level("/intro.bsp", "Entrance", 1, INTRO_GRID, (1, 2), EAST,
              floor=(0x38, 0x30, 0x28), ceiling=(0x48, 0x48, 0x58), sky=(0, 0, 0))
    for cell, type_id, _ in INTRO_THINGS:
        m.thing(cell, type_id)

    # start room A: a text box one step from the start (the start cell's check runs while the
    # level loads, so a text box there would not show), then the plain door to the hall
    m.trigger((2, 2), EV_TEXT_BOX,
              m.message("Welcome to the|base. Keys: 2/8|move, 4/6 turn,|5 use or attack,|0 menu."),
              ON_ENTER | ONCE)
    door = m.door((4, 2), (3, 2), name="door")
    m.trigger((4, 2), EV_DOOR, door, ON_USE)

    # hall B: vendor panel, secret wall, and the locked door that needs the green key
    m.vendor((8, 1), "e", 0)
    locked = m.door((6, 4), (6, 3), WALL_LOCKED, name="locked door")
    m.trigger((6, 4), EV_NEED_KEY, 0, ON_USE)            # 0 = green; stops the scan without it
    m.trigger((6, 4), EV_DOOR, locked, ON_USE)
    secret = m.secret((8, 3), (9, 3), name="secret wall")
    m.trigger((9, 3), EV_DOOR, secret, ON_USE | ONCE)

    # kennel C: the note with the code, and the code door (the type-10 trigger stays reusable so
    # that a wrong code can be retried; the toggle after it is one-shot, so the door stays open)
    m.trigger((6, 5), EV_TEXT_BOX,
              m.message("A note on the|wall: the exit|door code is|" + INTRO_CODE + "."),
              ON_ENTER | ONCE)
    code_door = m.door((9, 6), (8, 6), name="code door")
    code = m.message(INTRO_CODE)
    prompt = m.message("Door locked.|Enter the code:")
    m.trigger((9, 6), EV_CODE_LOCK, code | prompt << 8, ON_USE)
    m.trigger((9, 6), EV_DOOR, code_door, ON_USE | ONCE)

    # exit corridor
    exit_line = m.exit((12, 6), (13, 6), "/junction.bsp")

    m.build()
    for name, line in (("door", door), ("locked door", locked), ("secret wall", secret),
                       ("code door", code_door), ("exit", exit_line)):
        assert line.index == INTRO_LINES[name], "intro %s is line %d, the comments say %d" % (
            name, line.index, INTRO_LINES[name])
    return m


SMALL_GRID = """
#######
#.....#
#.....X
#.....#
#######
"""


def small_room(path, name, number, next_path, things=(), vendor=None, colours=None, wall=WALL_PLAIN,
               completed=True):
    """Cells (1,1)..(5,3); start (1,2) facing east, exit on the east edge of (5,2)."""
    floor, ceiling = colours or ((0x30, 0x30, 0x30), (0x50, 0x50, 0x58))
    m = Level(path, name, number, SMALL_GRID, (1, 2), EAST, floor=floor, ceiling=ceiling,
              wall=wall)
    for cell, type_id in things:
        m.thing(cell, type_id)
    if vendor is not None:
        m.vendor((3, 1), "n", vendor)
    m.exit((5, 2), (6, 2), next_path, completed)
    m.build()
    return m


JUNCTION_GRID = "\n".join(["#" * 32] * 17) + """
######################.....#####
######################.....#####
######################......X###
######################.....#####
######################.....#####
""" + "\n".join(["#" * 32] * 10)


def junction(path, name, number, next_path, vendor, colours, wall):
    """A 5x5 hall at x 22..26, y 17..21 plus (27,19); start (25,20), Menu's junction position."""
    m = Level(path, name, number, JUNCTION_GRID, (25, 20), NORTH,
              floor=colours[0], ceiling=colours[1], wall=wall)
    assert m.walkable((1632 >> 6, 1312 >> 6))
    m.vendor((24, 17), "n", vendor)
    m.thing((22, 21), HEALTH)
    m.thing((22, 17), AMMO_BULLETS)
    m.exit((27, 19), (28, 19), next_path)
    m.build()
    return m


ITEMS_GRID = """
###########
#.........#
#.........#
#.........#
#.........#
#.........X
###########
"""


def items():
    """Every pickup on show; the exit loads /junction.bsp directly."""
    m = Level("/items.bsp", "Items", 0, ITEMS_GRID, (1, 5), NORTH, wall=3)
    pickups = ([HEALTH, ARMOR, CREDITS5, CREDITS25, SMALL_MEDKIT, LARGE_MEDKIT, SUPER_ITEM,
                BERSERK, DOG_COLLAR] + AMMO + AMMO_BOXES + KEYS + WEAPONS[:9])   # 9..11 are dogs
    cells = [(x, y) for y in range(1, 5) for x in range(1, 10)]
    for cell, type_id in zip(cells, pickups):
        m.thing(cell, type_id)
    assert len(pickups) <= len(cells)
    m.exit((9, 5), (10, 5), "/junction.bsp", completed=False)
    m.build()
    return m


ENDGAME_GRID = """
###################
##.....############
####P##############
#................##
###################
"""


def endgame():
    """The end parade (GameScreen.updateTransition / updateTransitionSlot, state 15).

    The player stands at (4,2) facing north into the corridor (2,1)..(6,1). The parade takes the
    monster with a body in cell (start x+2, start y-1) = (6,1) as its puppet: it walks to (4,1)
    in front of the player, is shown dying, and leaves to (2,1); then it takes the look (info) of
    the next monster in row start y+1 = 3, from x = 1 on: (1,3), (2,3), ... Every monster type is
    in that row, one per cell, the head of its cell. The row ends at the solid cell (17,3); the
    next row's first cell (1,4) is solid too, so the parade then frees the map and shows the
    credits (state 16). Row 3 is walled off from the player (a wall between (4,2) and (4,3)) and
    lies behind the player's back, so its monsters are never drawn and never wake up.
    """
    m = Level("/endgame.bsp", "The End", 0, ENDGAME_GRID, (4, 2), NORTH,
              floor=(0x20, 0x10, 0x10), ceiling=(0x30, 0x18, 0x18), wall=6)
    sx, sy = m.start
    m.thing((sx + 2, sy - 1), MONSTER)
    parade = [MONSTER] + [t for t in MONSTERS if t != MONSTER]
    for i, type_id in enumerate(parade):
        m.thing((1 + i, sy + 1), type_id)
    assert not m.walkable((1 + len(parade), sy + 1)) and not m.walkable((1, sy + 2))
    m.wall_between((sx, sy), (sx, sy + 1))
    m.build()
    return m


SECTOR_COLOURS = [
    ((0x30, 0x30, 0x30), (0x50, 0x50, 0x58)),
    ((0x28, 0x30, 0x28), (0x40, 0x50, 0x40)),
    ((0x30, 0x28, 0x20), (0x58, 0x48, 0x38)),
    ((0x20, 0x28, 0x30), (0x38, 0x48, 0x58)),
    ((0x30, 0x20, 0x20), (0x50, 0x30, 0x30)),
    ((0x28, 0x28, 0x20), (0x48, 0x48, 0x30)),
    ((0x20, 0x20, 0x28), (0x30, 0x30, 0x48)),
]


def all_maps():
    maps = [intro(),
            junction("/junction.bsp", "Junction", 2, "/level01.bsp", 1,
                     ((0x28, 0x28, 0x28), (0x40, 0x40, 0x48)), 2)]
    paths = ["/level%02d.bsp" % n for n in range(1, 8)] + ["/junction_destroyed.bsp"]
    for n in range(1, 8):
        # a monster of a harder kind in each sector, and something to pick up. Kinds (1,7)
        # (typeId 28, spawns the two things after it when it dies) and the bosses are left out.
        monster = [23, 24, 25, 26, 27, 29, 30][n - 1]
        pickup = [AMMO_BULLETS, HEALTH, ARMOR, AMMO_BOX_BULLETS, CREDITS5, SMALL_MEDKIT, 83][n - 1]
        maps.append(small_room(paths[n - 1], "Sector %d" % n, 2 + n, paths[n],
                               things=[((4, 1), monster), ((3, 3), pickup)],
                               colours=SECTOR_COLOURS[n - 1], wall=1 + n % 6))
    maps.append(junction("/junction_destroyed.bsp", "Junction", 10, "/reactor.bsp", 2,
                         ((0x30, 0x20, 0x18), (0x38, 0x20, 0x20)), 5))
    maps.append(small_room("/reactor.bsp", "Reactor", 11, "/endgame.bsp",
                           things=[((4, 1), 31), ((4, 3), 32), ((2, 3), LARGE_MEDKIT)],
                           vendor=3, colours=((0x38, 0x28, 0x10), (0x58, 0x30, 0x10)), wall=4))
    maps.append(endgame())
    maps.append(items())
    return maps


def main():
    here = os.path.dirname(os.path.abspath(__file__))
    out_dir = os.path.join(here, "..", "src", "main", "resources")
    os.makedirs(out_dir, exist_ok=True)
    for m in all_maps():
        data = m.to_bytes()
        self_check(data)
        with open(os.path.join(out_dir, m.path.lstrip("/")), "wb") as f:
            f.write(data)
        if "--describe" in sys.argv:
            m.describe()
        else:
            print("%-24s %5d bytes  %2d lines  %2d things  %2d BSP nodes" % (
                m.path, len(data), len(m.lines), len(m.things), len(m.nodes)))


if __name__ == "__main__":
    main()
