#!/usr/bin/env python3
"""Writes every resource of the game except the maps (*.bsp, see gen_maps.py).

Output: src/main/resources/ next to this tools/ folder. Standard library only.
All binary resources are little-endian, as MapRenderer.readShort/readInt and
GameScreen.readShort/readInt read them.

  a.png .. r.png       blank placeholders, one flat colour each
  *.mid                silent Standard MIDI files (format 0, one track)
  help.txt             read by Menu.readHelpItems
  entities.db          read by EntityDef.load
  sintable.bin         read by MapRenderer.initialize
  palettes.bin         read by MapRenderer.loadPalettes
  mappings.bin         read by MapRenderer.loadMappings
  wtexels.bin          wall texels, read by MapRenderer.loadTexels
  bitshapes.bin        sprite masks, read by MapRenderer.initialize/loadBitShapes
  stexels.bin          sprite texels, read by MapRenderer.loadTexels

Conventions the map generator relies on:
  wall index 0..127 -> wall texture id (7 exit, 9 locked door, 10 door, 91/92 switch,
  everything else plain); sprite index i (0..255) owns flat ids 3i, 3i+1, 3i+2;
  the entity typeIds in ENTITIES below.
"""

import math
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "resources")


def write(name, data):
    with open(os.path.join(OUT, name), "wb") as f:
        f.write(data)


# ---------------------------------------------------------------- images

# name: (width, height, RGB). Sizes are those the drawing code needs (drawRegion
# throws when a region leaves the image).
IMAGES = {
    "a": (144, 192, (0xE0, 0xE0, 0xE0)),  # font sheet, 16x16 glyph cells of 9x12
    "b": (6, 48, (0xFF, 0xFF, 0x00)),     # automap player icon, 8 rows of 6x6
    "c": (192, 128, (0x20, 0x20, 0x60)),  # intro far layer / credits backdrop
    "d": (191, 128, (0x20, 0x50, 0x20)),  # intro middle layer
    "e": (128, 128, (0x50, 0x30, 0x20)),  # intro foreground overlay
    "f": (9, 9, (0xFF, 0x40, 0x40)),      # intro target marker
    "g": (128, 512, (0x40, 0x40, 0x40)),  # splash, 4 pages of 128x128
    "j": (128, 128, (0x60, 0x20, 0x20)),  # title/menu image
    "k": (20, 20, (0x50, 0x50, 0x58)),    # HUD bar tile
    "l": (18, 180, (0xC0, 0x90, 0x70)),   # status portrait, 9 frames of 18x20
    "m": (13, 117, (0x40, 0xA0, 0x40)),   # status icons, 9 of 13x13
    "n": (18, 54, (0xFF, 0x00, 0x00)),    # damage arrows, 3 of 18x18
    "o": (12, 17, (0x30, 0x30, 0x30)),    # compass plate
    "p": (7, 7, (0xFF, 0xC0, 0x00)),      # small key icon
    "q": (7, 14, (0xA0, 0xA0, 0xFF)),     # scroll arrows, 2 of 7x7
    "r": (16, 96, (0x80, 0x00, 0x00)),    # gib particles, 6 of 16x16
}


def png(width, height, rgb):
    def chunk(kind, body):
        return struct.pack(">I", len(body)) + kind + body + struct.pack(">I", zlib.crc32(kind + body))
    row = b"\x00" + bytes(rgb) * width  # filter byte 0, then RGB pixels
    return (b"\x89PNG\r\n\x1a\n"
            + chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(row * height, 9))
            + chunk(b"IEND", b""))


# ---------------------------------------------------------------- sounds

# SoundManager slots (n, p), tracks (t, i, e, m) and the weapon sounds "/" + w + ".mid".
MIDI_NAMES = ["n", "p", "t", "i", "e", "m"] + [str(w) for w in range(12)]


def silent_midi():
    track = (b"\x00\xFF\x51\x03\x07\xA1\x20"  # tempo 500000 us per quarter note
             + b"\x60\xFF\x2F\x00")           # end of track after 96 ticks (half a second)
    return (b"MThd" + struct.pack(">IHHH", 6, 0, 1, 96)
            + b"MTrk" + struct.pack(">I", len(track)) + track)


# ---------------------------------------------------------------- help text

# Keys as GameScreen.keyToAction/digitActions map them. Byte 0xA7 becomes MIDlet-Version.
HELP_LINES = [
    b"2/8: Forward/Back",
    b"4/6: Turn",
    b"1/3: Strafe",
    b"5: Use/Attack",
    b"7: Next weapon",
    b"*: Prev weapon",
    b"9: Pass turn",
    b"0: Menu",
    b"#: Automap",
    b"",
    b"Version \xA7",
]


def help_txt():
    return b"%02d\n" % len(HELP_LINES) + b"".join(line + b"\n" for line in HELP_LINES)


# ---------------------------------------------------------------- entities

WEAPON_NAMES = ["Axe", "Extinguisher", "Pistol", "Shotgun", "Chaingun", "Super Shotgun",
                "Plasma Gun", "Rocket Launcher", "BFG", "Dog", "Dog", "Dog"]
KEY_NAMES = ["Green Key", "Yellow Key", "Blue Key", "Red Key"]

# (typeId, category, subtype, value, name)
ENTITIES = [
    (300, 9, 0, 0, "Wall"),          # blocker of solid cells
    (301, 8, 0, 0, "You"),           # the player's stand-in
    (302, 14, 0, 0, "Door"),         # thing-door
    (303, 15, 0, 0, "Gate"),         # thing-door of type 216
    (314, 0, 1, 0, "Locked Door"),   # wall index 9 (305 + 9)
    (315, 0, 2, 0, "Door"),          # wall index 10 (305 + 10)
    (17, 1, 0, 256, "Monster 0"),
    (20, 1, 1, 294, "Dog"),          # dog values pick weapons 9, 10, 11
    (21, 1, 1, 467, "Dog"),
    (22, 1, 1, 640, "Dog"),
]
ENTITIES += [(21 + s, 1, s, 256, "Monster %d" % s) for s in range(2, 14)]       # 23..34
ENTITIES += [(60 + w, 5, w, 0 if w == 0 else 10, WEAPON_NAMES[w]) for w in range(12)]
ENTITIES += [(72 + k, 3, 24, k, KEY_NAMES[k]) for k in range(4)]
ENTITIES += [
    (95, 3, 20, 10, "Health"),
    (96, 3, 21, 10, "Armor"),
    (99, 3, 22, 5, "Credits"),
    (100, 3, 23, 25, "Credits"),
    (101, 4, 25, 10, "Sm Medkit"),
    (102, 4, 26, 25, "Lg Medkit"),
    (110, 4, 27, 0, "Soul Sphere"),
    (91, 4, 28, 0, "Berserker"),
    (92, 4, 29, 0, "Dog Collar"),
    (89, 6, 0, 5, "Halon"),          # ammo: value = amount
    (81, 6, 1, 8, "Bullets"),
    (83, 6, 2, 4, "Shells"),
    (85, 6, 3, 2, "Rockets"),
    (87, 6, 4, 10, "Cells"),
    (82, 16, 1, 20, "Box of Bullets"),  # boxes: even typeIds, drawn as 4 copies of typeId-1
    (84, 16, 2, 10, "Box of Shells"),
    (86, 16, 3, 5, "Box of Rockets"),
    (88, 16, 4, 25, "Box of Cells"),
]


def entities_db():
    data = struct.pack("<h", len(ENTITIES))
    for type_id, category, subtype, value, name in ENTITIES:
        assert len(name) <= 16 and name.isascii()
        data += struct.pack("<hbbi16s", type_id, category, subtype, value, name.encode("ascii"))
    return data


# ---------------------------------------------------------------- sine table

def sintable():
    # 16.16 fixed point; round() gives exactly 0, 65536, 0, -65536 at 0, 64, 128, 192.
    values = [round(65536 * math.sin(2 * math.pi * i / 256)) for i in range(256)]
    assert values[0] == 0 and values[64] == 65536 and values[128] == 0 and values[192] == -65536
    return struct.pack("<256i", *values)


# ---------------------------------------------------------------- palettes

# Each palette is 16 copies of one colour; texture/sprite ids refer to a palette by its
# start colour index (16 * position in this list).
PALETTE_COLOURS = [
    ("wall", (0x80, 0x80, 0x80)),
    ("exit", (0x20, 0xC0, 0x20)),
    ("locked door", (0xC0, 0x20, 0x20)),
    ("door", (0x90, 0x60, 0x30)),
    ("switch", (0xC0, 0xC0, 0x20)),
    ("monster", (0xA0, 0x40, 0x30)),
    ("monster attacking", (0xFF, 0x70, 0x40)),
    ("corpse", (0x50, 0x10, 0x10)),
    ("dog", (0xC0, 0x90, 0x50)),
    ("weapon pickup", (0xFF, 0x90, 0x00)),
    ("item", (0x30, 0xC0, 0xC0)),
    ("green key", (0x00, 0xFF, 0x00)),
    ("yellow key", (0xFF, 0xFF, 0x00)),
    ("blue key", (0x30, 0x30, 0xFF)),
    ("red key", (0xFF, 0x00, 0x00)),
    ("effect", (0xFF, 0xD0, 0x40)),
    ("view weapon", (0x60, 0x60, 0x70)),
    ("view weapon firing", (0xB0, 0xB0, 0xC0)),
    ("decoration", (0x70, 0x50, 0x90)),
]
PAL = {name: 16 * i for i, (name, _) in enumerate(PALETTE_COLOURS)}


def rgb565(r, g, b):
    # Red in the low bits, blue in the high bits (MapRenderer.loadPalettes).
    return (r >> 3) | (g >> 2) << 5 | (b >> 3) << 11


def palettes():
    colours = [rgb565(*rgb) for _, rgb in PALETTE_COLOURS for _ in range(16)]
    return struct.pack("<i", 2 * len(colours)) + struct.pack("<%dH" % len(colours), *colours)


# ---------------------------------------------------------------- walls

TEXEL = 8                 # every texel of every texture and sprite has this value
WALL_DATA_SIZE = 2048     # one 64x64 texture, 4 bits per texel; every wall id uses it (offset 0)

# Wall texture ids: position in this list. 16 spare plain ids follow, so a wall-texture
# thing drawn with a frame (wallTexMap[type] + 0..15) stays inside wallTexInfo.
WALL_IDS = ["wall", "exit", "locked door", "door", "switch"] + ["wall"] * 15
WALL_MAP_COUNT = 128
WALL_INDEX_IDS = {7: 1, 9: 2, 10: 3, 91: 4, 92: 4}   # wall index -> wall texture id; others 0


def wtexels():
    return struct.pack("<i", WALL_DATA_SIZE) + bytes([TEXEL | TEXEL << 4]) * WALL_DATA_SIZE


# ---------------------------------------------------------------- sprites

class Shape:
    """A filled box of columns min_x..max_x and rows min_y..max_y (0..63, centre column 32,
    row 63 = floor)."""

    def __init__(self, min_x, max_x, min_y, max_y):
        self.min_x, self.max_x, self.min_y, self.max_y = min_x, max_x, min_y, max_y
        self.width = max_x - min_x + 1
        self.height = max_y - min_y + 1
        self.row_bytes = (self.height + 7) // 8
        self.texels = self.width * self.height          # opaque pixels
        self.texel_bytes = (self.texels + 1) // 2       # rounded up to an even texel count
        # Shorts after conversion: header 4, W column offsets, per column one run (2) + end (1).
        self.conv_shorts = 4 + self.width + self.width * (2 * 1 + 1)

    def mask(self):
        column = sum(1 << r for r in range(self.height)).to_bytes(self.row_bytes, "little")
        return column * self.width

    def data(self, texel_base):
        return (struct.pack("<iHHBBBB", texel_base, 0, self.conv_shorts,
                            self.min_x, self.max_x, self.min_y, self.max_y)
                + self.mask())


SHAPES = {
    "tall": Shape(16, 48, 24, 63),    # monsters, effects, decorations
    "small": Shape(24, 40, 48, 63),   # pickups
    # First-person weapons (drawScaledSprite): column 32 is drawn at the view centre plus the
    # weapon's origin x, row r at 88 - (64 - originY - r) * viewWidth/128, so with originY 15
    # rows 28..48 show at the bottom of the view and lower rows are clipped.
    "weapon": Shape(20, 44, 28, 63),
}
SHAPE_ORDER = ["tall", "small", "weapon"]   # file order = ascending texelBase

FLAT_MAP_COUNT = 256
FLAT_INFO_COUNT = 3 * FLAT_MAP_COUNT        # sprite index i owns flat ids 3i, 3i+1, 3i+2


def sprite_look(index, frame):
    """(shape, palette) of frame 0..2 of sprite index 0..255."""
    if 240 <= index <= 251:
        return "weapon", "view weapon firing" if frame == 1 else "view weapon"
    if 72 <= index <= 75:
        return "small", ["green key", "yellow key", "blue key", "red key"][index - 72]
    if 60 <= index <= 71:
        return "small", "weapon pickup"
    if 81 <= index <= 110:
        return "small", "item"
    if index in (193, 194, 197, 198):
        return "tall", "effect"
    if 17 <= index <= 54:
        if frame == 2:
            return "tall", "corpse"
        if frame == 1:
            return "tall", "monster attacking"
        return "tall", "dog" if 20 <= index <= 22 else "monster"
    return "tall", "decoration"


def sprite_tables():
    """bitshapes.bin, stexels.bin and the shape offset of each shape."""
    shape_data, offsets, texel_base = b"", {}, 2 * WALL_DATA_SIZE  # texels start after the walls
    texel_data = b""
    for name in SHAPE_ORDER:
        shape = SHAPES[name]
        offsets[name] = len(shape_data)
        shape_data += shape.data(texel_base)
        texel_base += 2 * shape.texel_bytes
        texel_data += bytes([TEXEL | TEXEL << 4]) * shape.texel_bytes
    bitshapes = struct.pack("<i", len(shape_data)) + shape_data
    stexels = struct.pack("<i", len(texel_data)) + texel_data
    return bitshapes, stexels, offsets


def mappings(shape_offsets):
    data = struct.pack("<4i", len(WALL_IDS), FLAT_INFO_COUNT, WALL_MAP_COUNT, FLAT_MAP_COUNT)
    for palette in WALL_IDS:
        data += struct.pack("<ii", 0, PAL[palette])       # texel offset 0: the one texture
    for flat in range(FLAT_INFO_COUNT):
        shape, palette = sprite_look(flat // 3, flat % 3)
        data += struct.pack("<ii", shape_offsets[shape], PAL[palette])
    data += struct.pack("<%dh" % WALL_MAP_COUNT, *[WALL_INDEX_IDS.get(i, 0) for i in range(WALL_MAP_COUNT)])
    data += struct.pack("<%dh" % FLAT_MAP_COUNT, *[3 * i for i in range(FLAT_MAP_COUNT)])
    return data


# ---------------------------------------------------------------- main

def main():
    os.makedirs(OUT, exist_ok=True)
    for name, (width, height, rgb) in IMAGES.items():
        write(name + ".png", png(width, height, rgb))
    for name in MIDI_NAMES:
        write(name + ".mid", silent_midi())
    write("help.txt", help_txt())
    write("entities.db", entities_db())
    write("sintable.bin", sintable())
    write("palettes.bin", palettes())
    write("wtexels.bin", wtexels())
    bitshapes, stexels, offsets = sprite_tables()
    write("bitshapes.bin", bitshapes)
    write("stexels.bin", stexels)
    write("mappings.bin", mappings(offsets))


if __name__ == "__main__":
    main()
