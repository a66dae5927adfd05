#!/usr/bin/env python3
"""Writes every resource the game reads into src/main/resources/ (run from the project root).

The content is placeholder data: every image is one flat colour, every text row holds its own
id in digits, every tune is one short note. Only the font sheet draws real pixels (the digits,
'-' and ','), so that row ids can be read on screen. Byte layouts: the loaders in GameCanvas and Sprite.
All data is big-endian.
"""
import os
import struct
import zlib

OUT = os.path.join('src', 'main', 'resources')

# ------------------------------------------------------------------ writer helpers


def s8(*v):
    return bytes(x & 0xff for x in v)


def s16(*v):
    return b''.join(struct.pack('>h', x) for x in v)


def utf(s):
    e = s.encode('utf-8')
    return struct.pack('>H', len(e)) + e


def crc(b):
    return zlib.crc32(b) & 0xffffffff


def chunk(kind, data):
    return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', crc(kind + data))


def png(w, h, rows, plte, trns=None):
    """A plain 8-bit indexed PNG file; rows = h byte strings of w palette indices."""
    raw = b''.join(b'\x00' + r for r in rows)
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 3, 0, 0, 0))
            + chunk(b'PLTE', b''.join(bytes(c) for c in plte))
            + (chunk(b'tRNS', trns) if trns else b'')
            + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))


def flat_png(w, h, rgb):
    return png(w, h, [bytes(w)] * h, [rgb])


# The one palette of /Pal.bin. Index 0 is always transparent (buildImage adds a tRNS of one 0).
COLOURS = [
    ('clear', (0, 0, 0)), ('white', (255, 255, 255)), ('black', (0, 0, 0)),
    ('ground', (96, 160, 64)), ('ground2', (128, 184, 80)), ('special', (160, 150, 96)),
    ('water', (64, 112, 208)), ('road0', (150, 150, 150)), ('road1', (196, 164, 112)),
    ('road2', (88, 88, 100)), ('bridge', (140, 90, 40)),
    ('bldA', (200, 60, 50)), ('bldB', (232, 140, 40)), ('bldC', (150, 70, 170)), ('bldD', (40, 170, 170)),
    ('dark', (0x5E, 0x66, 0x79)), ('cream', (0xFF, 0xF5, 0xBF)), ('gold', (0xD7, 0xA1, 0x57)),
    ('yellow', (255, 225, 128)), ('ok', (60, 200, 60)), ('no', (220, 40, 40)), ('grey', (200, 200, 200)),
    ('pink', (240, 140, 180)), ('sky', (140, 200, 240)), ('brown', (110, 70, 40)),
]
C = {name: i for i, (name, _) in enumerate(COLOURS)}


def pal_bin():
    payload = b''.join(bytes(rgb) for _, rgb in COLOURS)
    blk = payload + struct.pack('>I', crc(b'PLTE' + payload))
    return s8(1) + s16(len(blk)) + blk


def frame(w, h, colour):
    """One frame-pack record: w, h, palette 0, spare, pixels, Adler-32 and IDAT CRC-32."""
    pixels = bytes([C[colour]]) * (w * h)
    scan = b''.join(b'\x00' + pixels[y * w:(y + 1) * w] for y in range(h))
    n = len(scan)
    ad = zlib.adler32(scan) & 0xffffffff
    z = bytes([0x78, 0xDA, 1, n & 255, n >> 8, ~n & 255, (~n >> 8) & 255]) + scan + struct.pack('>I', ad)
    return s8(w, h, 0, 0) + pixels + struct.pack('>II', ad, crc(b'IDAT' + z))


def pack(frames):
    """u8 count, count x u16 absolute offset, then count x {s16 length, record}."""
    recs = [frame(*f) for f in frames]
    pos, offs = 1 + 2 * len(recs), []
    for r in recs:
        offs.append(pos)
        pos += 2 + len(r)
    assert pos < 65536
    return s8(len(recs)) + b''.join(struct.pack('>H', o) for o in offs) + b''.join(s16(len(r)) + r for r in recs)


# ------------------------------------------------------------------ map tiles: /t, /bt, /0

# Tile images in /t order: (name, tile id, colour). Shape i of /bt shows image i; /ts<n> are empty,
# so map cells and b entries use these indices directly.
#   tile 1/3 buildable ground, 2 special ground (class 7, not buildable), 4/5 river (class 2: a road
#   on 4 becomes bridge 33, a road on 5 becomes bridge 32), 8..35 roads (8..15 level 0, 16..23
#   level 1, 24..31 level 2, 34/35 level-0 transition pieces), 64..67 buildings A-D. Negative ids
#   mark the non-origin cells of a building (bit 1: origin one column left, bit 3: one row up).
ROAD_COLOUR = {0: 'road0', 1: 'road1', 2: 'road2'}
TILES = [('ground', 1, 'ground'), ('special', 2, 'special'), ('ground2', 3, 'ground2'),
         ('river4', 4, 'water'), ('river5', 5, 'water')]
TILES += [(code, code, 'bridge' if code in (32, 33) else ROAD_COLOUR[0 if code > 33 else (code - 8) // 8])
          for code in range(8, 36)]
TILES += [('A', 64, 'bldA'), ('B', 65, 'bldB'), ('B-2', -2, 'bldB'), ('B-8', -8, 'bldB'),
          ('B-10', -10, 'bldB'), ('C', 66, 'bldC'), ('D', 67, 'bldD'), ('D-8', -8, 'bldD')]
TILES += [('Z', 48, 'yellow'), ('H1', 49, 'pink'), ('ZB', 50, 'ok'), ('H2', 51, 'sky'), ('ZA', 52, 'no'),
          ('H3', 53, 'brown'),
          ('K1', 68, 'gold'), ('K1-2', -2, 'gold'), ('K1-8', -8, 'gold'), ('K1-10', -10, 'gold'),
          ('K2', 69, 'grey'), ('K2-8', -8, 'grey'), ('K6', 70, 'white'),
          ('K8', 71, 'dark'), ('K8-2', -2, 'dark'), ('K8-8', -8, 'dark'), ('K8-10', -10, 'dark'),
          ('F', 72, 'cream'), ('U', 73, 'black')]
SH = {name: i for i, (name, _, _) in enumerate(TILES)}


def tile_files():
    sets, t = [], s8(0, len(TILES))
    for name, tid, colour in TILES:
        if not sets or sets[-1] != colour:     # consecutive images of one colour share a set
            sets.append(colour)
        t += s8(len(sets) - 1, 0, 0) + s16(0, tid)    # set, mode 0, no style pair, tile id
    bt = s8(0, len(TILES)) + b''.join(s8(i, 0, 0, 0) for i in range(len(TILES)))
    return t, bt, pack([(16, 16, c) for c in sets])


def map_file(rows, legend):
    """/m<n>: header, W, H, 3 spare, W columns of H cells (bottom to top) x {shape, 0}, 0, 0."""
    w, h = len(rows[0]), len(rows)
    cells = b''.join(s8(SH[legend[rows[h - 1 - j][x]]], 0) for x in range(w) for j in range(h))
    return s8(0, w, h, 0, 0, 0) + cells + s8(0, 0)


# Road pieces by connection: '>' 14 right only, '=' 11 left+right, '<' 12 left only, 'n' 13 down
# only, 'I' 10 up+down, 'u' 15 up only; bridges 'H' 33 (across river 4), 'P' 32 (across river 5).
LEGEND = {'.': 'ground', ',': 'ground2', 's': 'special', '|': 'river4', '~': 'river5',
          '>': 14, '=': 11, '<': 12, 'n': 13, 'I': 10, 'u': 15, 'H': 33, 'P': 32}

LEVEL_MAP = ['........................',
             '..................,,,,..',
             '..................,,,,..',
             '.................|,,,,..',
             '.................|......',
             '.................|......',
             '.................|......',
             '.................|......',
             '.................|......',
             '.>===============H====<.',
             '.................|......',
             '.................|......',
             '.................|......',
             '.................|......',
             '...sss...........|......',
             '...sss...........|......',
             '.................|......',
             '.................|......',
             '.................|......',
             '.................|......']
TITLE_MAP = (['............'] * 4 + ['.....n......'] + ['.....I......'] * 2 + ['~~~~~P~~~~~~']
             + ['.....I......'] * 5 + ['.....u......'] + ['............'] * 2
             + ['..,,,,......'] * 2 + ['............'] * 6)
ENDING_MAP = ['............'] * 8 + ['.>========<.'] + ['............'] * 11

# ------------------------------------------------------------------ b and /sb (buildings, roads)

# b row -> road code it stamps: the inverse of mapIndex (GameCanvas.mapIndex), so placeRoadPiece,
# updateRoadPiece and a saved game's (code, x, y) list all stamp the matching road tile.
MAP_INDEX = {8: 12, 9: 5, 10: 10, 11: 11, 12: 7, 13: 9, 14: 6, 15: 8, 16: 56, 17: 58, 18: 60, 19: 62,
             20: 54, 21: 48, 22: 50, 23: 52, 24: 57, 25: 59, 26: 61, 27: 63, 28: 55, 29: 49, 30: 51,
             31: 53, 32: 33, 33: 34, 34: 13, 35: 14}
# Building rows: b row -> footprint cells (dx, dy, shape); the first entry is the origin. The code
# fixes some rows: 17 sells flags (info panel), 21 is a zone that grows into a house of level 1
# (25, 45), 2 (29, 44) and 3 (26, 43, 46, 47); 22, 23 and 24 give the zones' capacities.
BUILDINGS = {15: [(0, 0, 'A')],
             16: [(0, 0, 'B'), (1, 0, 'B-2'), (0, 1, 'B-8'), (1, 1, 'B-10')],
             17: [(0, 0, 'F')],
             19: [(0, 0, 'D'), (0, 1, 'D-8')],
             20: [(0, 0, 'C')],
             21: [(0, 0, 'Z')],
             22: [(0, 0, 'H1')],
             23: [(0, 0, 'ZB')],
             24: [(0, 0, 'ZA')],
             25: [(0, 0, 'H1')], 45: [(0, 0, 'H1')],
             29: [(0, 0, 'H2')], 44: [(0, 0, 'H2')],
             26: [(0, 0, 'H3')], 43: [(0, 0, 'H3')], 46: [(0, 0, 'H3')], 47: [(0, 0, 'H3')],
             35: [(0, 0, 'K1'), (1, 0, 'K1-2'), (0, 1, 'K1-8'), (1, 1, 'K1-10')],
             36: [(0, 0, 'K2'), (0, 1, 'K2-8')],
             37: [(0, 0, 'K6')],
             38: [(0, 0, 'K8'), (1, 0, 'K8-2'), (0, 1, 'K8-8'), (1, 1, 'K8-10')],
             39: [(0, 0, 'U')]}


def b_table():
    rows = [[(0, 0, 'ground')] for _ in range(64)]   # 0, 2: ground put back on demolition
    rows[1] = [(0, 0, 'special')]                     # layer 1: ground under a col-12 = 18 item
    rows[3] = [(0, 0, 'river4')]                      # under a removed bridge 33
    rows[4] = [(0, 0, 'river5')]                      # under a removed bridge 32
    for code, row in MAP_INDEX.items():
        rows[row] = [(0, 0, code)]
    for row, cells in BUILDINGS.items():
        rows[row] = cells
    out = s8(len(rows))
    for cells in rows:                                # dy is stored negated
        out += s8(len(cells)) + b''.join(s8(dx, -dy, SH[shape]) for dx, dy, shape in cells)
    return out


# /sb rows: tile id, then columns 0..11 and 14:
#   0 footprint (0 1x1, 1 1x2, 3 2x2), 1 start hp, 2 -, 3 build-panel group, 4 cost/10, 5 upkeep,
#   6 text (name row 2*c6, description row 2*c6+1), 7 effect kind, 8 amount, 9 limit (-1 none),
#   10 spawns units (the city's events 3 and 4 pick it), 11 unlock tier (99 hides), 14 /97 image.
# Column 12 (the b row) comes from the b rows whose first tile has this tile id: road level 0 is
# tile 10 -> b row 10, level 1 tile 18 -> row 60, level 2 tile 26 -> row 61 (values 10/60/61 make
# the build panel start a road drag); A..D come from BUILDINGS.
SB = [
    (0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -1, 0, 99, -1),      # row 0: empty cell, hidden
    (10, 0, 0, 0, 0, 1, 0, 104, 0, 0, -1, 0, 0, 4),      # road, 10 a cell
    (18, 0, 0, 0, 0, 2, 0, 105, 0, 0, -1, 0, 0, 5),      # road level 1, 20 a cell
    (26, 0, 0, 0, 0, 3, 0, 106, 0, 0, -1, 0, 0, 6),      # road level 2, 30 a cell
    (64, 0, 100, 0, 1, 20, 1, 100, 4, 5, -1, 0, 0, 0),   # A 1x1, 200, +5 morale
    (65, 3, 100, 0, 1, 50, 2, 101, 10, 10, -1, 0, 0, 1),  # B 2x2, 500, +10 score
    (66, 0, 100, 0, 2, 30, 1, 102, 9, 5, -1, 0, 1, 2),   # C 1x1, +5 energy, locked until tier 1
    (67, 1, 100, 0, 2, 127, 3, 103, 7, -125, 1, 0, 0, 3),  # D 1x2, 1270, at most one, -125 kills
    (68, 3, 100, 0, 4, 30, 2, 107, 1, 60, -1, 0, 0, 7),  # 8  K1 2x2 store: chargeCapacity +1000, monthlyCharge +1200
    (69, 1, 100, 0, 4, 30, 2, 108, 2, 60, -1, 0, 0, 8),  # 9  K2 1x2: bonusB +1200
    (48, 0, 100, 0, 3, 2, 0, 109, 5, 0, -1, 0, 0, 9),    # 10 residential zone (b row 21)
    (49, 0, 100, 0, 3, 0, 0, 110, 5, 2, -1, 0, 99, 10),  # 11 house level 1 (rows 22 25 45); c8 = capacity
    (51, 0, 100, 0, 3, 0, 0, 111, 5, 0, -1, 0, 99, 11),  # 12 house level 2 (rows 29 44)
    (53, 0, 100, 0, 3, 0, 0, 112, 5, 0, -1, 0, 99, 12),  # 13 house level 3 (rows 26 43 46 47)
    (70, 0, 100, 0, 4, 20, 1, 113, 6, 10, -1, 0, 0, 13), # 14 K6 morale +10
    (71, 3, 100, 0, 5, 100, 5, 114, 8, 3, 1, 0, 0, 14),  # 15 K8 landmark 2x2, 3 flags, at most one
    (72, 0, 100, 0, 5, 30, 1, 115, 0, 0, -1, 0, 0, 15),  # 16 flag seller (b row 17)
    (73, 0, 100, 0, 5, 20, 1, 116, 0, 0, -1, 1, 0, 16),  # 17 U: column 10 set
    (50, 0, 100, 0, 3, 2, 0, 119, 5, 2, -1, 0, 0, 17),   # 18 zone at b row 23 (zoneTile23Count)
    (52, 0, 100, 0, 3, 2, 0, 118, 5, 2, -1, 0, 0, 18),   # 19 zone at b row 24 (zoneTile24Count)
]
ITEM_COLOURS = (['bldA', 'bldB', 'bldC', 'bldD', 'road0', 'road1', 'road2', 'gold', 'grey', 'yellow', 'pink',
                 'sky', 'brown', 'white', 'dark', 'cream', 'black', 'ok', 'no'] + ['grey'] * 10)

# ------------------------------------------------------------------ text, font, tables


def p0():
    """/P0: 5 page offsets, pages 0-3 empty, page 4 = rows 0..316, each its own id in digits."""
    pages = [s16(0, 0)] * 4 + [s16(0, 317) + b''.join(utf(str(i)) for i in range(317))]
    table, pos = b'', 10
    for p, body in enumerate(pages):
        table += s16(pos - (2 * p + 2))
        pos += len(body)
    return table + b''.join(pages)


GLYPHS = {'0': '111101101101111', '1': '010110010010111', '2': '111001111100111',
          '3': '111001111001111', '4': '101101111001001', '5': '111100111001111',
          '6': '111100111101111', '7': '111001001010010', '8': '111101111101111',
          '9': '111101111001111', '-': '000000111000000', ',': '000000000010100'}


def font():
    """/fn0 metrics and the /fn0.png sheet: 3x5 black digits with a white outline, 5x7 cells."""
    chars = '0123456789-,'
    fn = s8(8, 7, 3) + s16(len(chars))
    grid = [[0] * (6 * len(chars)) for _ in range(7)]
    for n, ch in enumerate(chars):
        fn += struct.pack('>H', ord(ch)) + s8(5, 7, 6 * n, 0, 7)   # w, h, srcX, srcY, raise
        on = {(1 + i % 3, 1 + i // 3) for i, bit in enumerate(GLYPHS[ch]) if bit == '1'}
        for y in range(7):
            for x in range(5):
                near = any((x + dx, y + dy) in on for dx in (-1, 0, 1) for dy in (-1, 0, 1))
                grid[y][6 * n + x] = 1 if (x, y) in on else (2 if near else 0)
    sheet = png(len(grid[0]), 7, [bytes(r) for r in grid], [(0, 0, 0), (0, 0, 0), (255, 255, 255)], b'\x00')
    return fn, sheet


def z_table():
    """/Z: 10 levels, all on map /m0, party of 5 (ids 1..5, home 1). The winning event comes after a
    year (52 weeks), or after two in levels 2..8, the ones free play picks from, so that a city of
    zones has the time to grow past the 1200 the unit and shot events need. Parties 3 (attack type
    1) and 4 (type 0) have power 50, so that the route map offers fire and ice on them."""
    recs = []
    for lv in range(10):
        weeks = 26 if 2 <= lv <= 8 else 13
        r = s8(0, 0) + s16(1) + s8(1, 1)            # map 0, levelType, year 1, month 1, week 1
        r += s8(1, lv % 4, weeks, weeks)             # home id, mapEffectFlags, event week and step / 4
        r += s16(2000) + s8(1, 1, 1, 1) + s16(250)  # target, score weights, money 2500
        r += s8(40, 36, 80, 28, 40, 36, 60, 32)      # the stats startLevel also sets
        r += s8(5)
        for pid in range(1, 6):                      # id, cost/10, attack type, power/10, skill,
            r += s8(pid) + s16(50) + s8(pid % 2, 5 if pid in (3, 4) else 0, 1, 1, 0, 1, 0x40 if pid == 2 else 0, 50)
        recs.append(r)                               # secondary, move timer, reset, flags, chance
    out, pos = s8(10), 1 + 2 * 10
    for i, r in enumerate(recs):
        out += s16(pos - (3 + 2 * i))
        pos += len(r)
    return out + b''.join(recs)


# /V: track i fires on condition i (isTrackReady): {interval in weeks (0 = every tick), type,
# text row, banner}. Type 2 shows the row; type 1 shows it and wins the level, type 0 loses it.
# Track 18 is the scheduled event of /Z (week 52 or 104): surviving wins. Track 0 (money below
# -3000 for 32 weeks) loses. A track of interval k fires in weeks k-1, 2k-1, ... while its
# condition holds. The city's events: track 10 (always) type 3, units on a building that spawns
# them; track 2 (no zone left to grow) type 4, a unit moving out of one, which starts in the
# second year (week 49, 74, 99); track 14 (more people than the zones' capacity) type 5, shots at
# houses; types 3 and 5 act only at cityPopulation 1200 or more. Track 12 (the store does not cover the
# city) type 6, the popup; track 16 (the type-2 buildings do not cover it) type 7, the countdown.
V_TRACKS = [(1, 0), (4, 2), (25, 4), (4, 2), (4, 2), (4, 2), (8, 2), (1, 2), (4, 2), (1, 2), (12, 3), (1, 2),
            (20, 6), (4, 2), (15, 5), (4, 2), (22, 7), (4, 2), (0, 1), (1, 2), (1, 2), (1, 2), (4, 2)]


def v_table():
    return s8(len(V_TRACKS)) + b''.join(
        s8(iv, kind) + s16(170 + i) + s8(i % 4) for i, (iv, kind) in enumerate(V_TRACKS))


def dm():
    """Route map: 2 path groups, 5 labels, 5 markers and 5 locations (ids 1..5 as in /Z)."""
    locs = [(1, 6, 15), (2, 26, 12), (3, 16, 38), (4, 6, 62), (5, 27, 66)]   # id, x (*4 px), y (*2 px)
    xy = {i: (x, y) for i, x, y in locs}
    paths = [(0x8B5A2B, [(1, [1, 2, 3]), (0, [3, 4, 5])]), (0x4070D0, [(0, [2, 5])])]
    out = s8(len(paths))
    for rgb, group in paths:
        out += struct.pack('>i', rgb) + s8(len(group))
        for flag, ids in group:
            out += s8(flag) + s16(len(ids)) + b''.join(s8(*xy[i]) for i in ids)
    out += s8(len(locs)) + b''.join(s8(len(str(i)), 0) + str(i).encode() + s8(x + 1, y + 3) for i, x, y in locs)
    out += s8(len(locs)) + b''.join(s8(t, x, y) for t, (_, x, y) in zip((0, 2, 3, 4, 5), locs))
    out += s8(len(locs)) + b''.join(s8(i, x, y) for i, x, y in locs)
    return out


# ------------------------------------------------------------------ scene menus mn0, mn1, mn2

def menu(scenes):
    """scenes: [(back, [(type, [data...]), ...]), ...]; data = row, y, [target, actions...]."""
    out = s16(len(scenes))
    for back, entries in scenes:
        out += s16(back, len(entries))
        for kind, data in entries:
            out += s16(kind, len(data), *data)
    return out


MN0 = [(-2, [(0, [20, 40]),                    # "sound?" header
             (1, [21, 80, -1, 0, 11]),         # on, then to the title
             (1, [22, 96, -1, 1, 11])])]       # off, then to the title
MN1 = [(-2, [(0, [30, 16]),                    # 0: title main menu, below the title images
             (1, [31, 62, -1, 6, 2, 8]),       # new game: free play off, prepare, load
             (1, [32, 73, 1]),                 # choose level -> scene 1
             (1, [33, 84, -1, 5, 3, 8]),       # free play: on, random level, load
             (1, [34, 95, -1, 7]),             # continue the saved game
             (2, [35, 106, -1, 0, 1]),         # sound on / off (rows 35, 36)
             (1, [37, 117, 2]),                # help -> scene 2
             (1, [38, 128, 3]),                # scores -> scene 3
             (1, [39, 139, -1, 10]),           # about box
             (1, [40, 150, -2])]),             # exit (leaves through the exit screen)
       (-1, [(0, [41, 20]),                    # 1: level selector
             (5, [42, 50, -1, 6, 2, 8]),
             (1, [43, 90, 0])]),               # back to scene 0
       (-1, [(0, [44, 14]),                    # 2: help page
             (3, [58, 30, -1, 120])]),
       (-1, [(0, [45, 14]),                    # 3: best score per level, and the total
             (7, [46, 30, 8]),
             (8, [47, 140])])]
MN2 = [(-2, [(0, [50, 20]),                    # 0: in-game menu
             (1, [51, 40, -2]),                # resume (closes the overlay)
             (1, [52, 56, -1, 4]),             # restart the level
             (2, [53, 72, -1, 0, 1]),          # sound on / off (rows 53, 54)
             (1, [55, 88, 1]),                 # help -> scene 1
             (1, [56, 104, -1, 11])]),         # save and quit to the title
       (-1, [(0, [57, 20]),                    # 1: help page
             (3, [59, 36, -1, 110])])]

# ------------------------------------------------------------------ sprites /01 /a1 /02 /a2

# Sequence -> (w, h, colour, dx, dy); sequences 3, 4 and 12 play once for 500 ms, the rest hold.
SEQS = [(8, 12, 'yellow', 0, 0), (8, 12, 'yellow', 0, 0), (4, 4, 'white', 6, 6),
        (16, 16, 'grey', 0, 0), (32, 32, 'grey', 0, 0), (12, 8, 'black', 0, 0),
        (10, 14, 'brown', 3, 1), (8, 8, 'white', 0, 0), (8, 12, 'pink', 0, 0),
        (8, 8, 'ok', 4, 4), (8, 12, 'sky', 0, 0), (8, 12, 'sky', 0, 0),
        (32, 32, 'no', 0, 0), (32, 16, 'white', 0, 0), (8, 12, 'ok', 0, 0),
        (12, 12, 'yellow', -6, -6), (8, 8, 'gold', 0, 0), (8, 12, 'pink', 0, 0),
        (10, 14, 'brown', 3, 1), (20, 20, 'brown', 6, 6), (16, 16, 'gold', 0, 0),
        (8, 8, 'no', -4, -4), (10, 10, 'gold', 0, 0), (8, 12, 'yellow', 0, 0),
        (8, 12, 'ok', 0, 0)]
ONE_SHOT = (3, 4, 12)


def sprite(seqs, one_shot):
    """/0<id> pack and /a<id> table: frame rows {set, mode, dx, dy}, then sequences."""
    sets = sorted(set(f[:3] for f in seqs))
    frames = sorted(set(seqs), key=lambda f: (sets.index(f[:3]), f[3:]))   # sets non-decreasing
    a = s8(len(frames)) + b''.join(s8(sets.index(f[:3]), 0, f[3], f[4]) for f in frames)
    a += s8(len(seqs))
    for n, f in enumerate(seqs):
        a += s8(0 if n in one_shot else 1, 1, frames.index(f)) + s16(500 if n in one_shot else 0)
    return pack(sets), a


def midi():
    """Format 0, one track: one short middle C, then End of Track."""
    trk = bytes([0, 0x90, 60, 64, 0x60, 0x80, 60, 0, 0, 0xFF, 0x2F, 0])
    return b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(trk)) + trk


# ------------------------------------------------------------------ everything


def resources():
    t, bt, tiles = tile_files()
    fn, sheet = font()
    f01, a1 = sprite([(10, 13, 'brown', 0, 0)], ())
    f02, a2 = sprite(SEQS, ONE_SHOT)
    r = {
        'Pal.bin': pal_bin(),
        'Sty.bin': s8(2, 1, 0, 0xFF, 1, 0, 0xFF),   # styles 0 and 1 match no palette: no-op swaps
        '0': tiles, 't': t, 'bt': bt,
        'm0': map_file(LEVEL_MAP, LEGEND), 'm1': map_file(TITLE_MAP, LEGEND), 'm2': map_file(ENDING_MAP, LEGEND),
        'ts0': s8(0, 0), 'ts1': s8(0, 0), 'ts2': s8(0, 0),
        'b': b_table(),
        'sb': s8(len(SB)) + b''.join(s8(*row) for row in SB),
        '94': pack([(8, 8, c) for c in ('no', 'dark', 'gold', 'ok', 'sky', 'pink')]),
        '95': pack([(24, 24, 'sky'), (24, 24, 'gold'), (24, 24, 'no')]),
        '96': pack([(8, 8, 'grey')] * 3 + [(8, 8, c) for c in ('no', 'ok', 'sky', 'gold', 'pink')]),
        '97': pack([(24, 24, c) for c in ITEM_COLOURS]),
        '98': pack([(8, 10, 'gold'), (8, 8, 'ok'), (8, 8, 'dark'), (6, 9, 'brown'), (10, 10, 'no'),
                    (16, 16, 'white'), (9, 6, 'brown'), (8, 8, 'grey'), (6, 9, 'brown'), (9, 6, 'brown')]),
        '99': pack([(8, 8, c) for c in ('ok', 'ok', 'yellow', 'no')] + [(8, 8, 'gold')] * 3
                   + [(14, 8, 'dark'), (16, 16, 'sky'), (14, 8, 'dark')] + [(16, 16, 'sky')] * 15),
        '01': f01, 'a1': a1, '02': f02, 'a2': a2,
        'fn0': fn, 'fn0.png': sheet,
        'I': s8(1) + utf('0'),
        'P0': p0(), 'Z': z_table(), 'V': v_table(), 'DM': dm(),
        'mn0': menu(MN0), 'mn1': menu(MN1), 'mn2': menu(MN2),
        'B.png': flat_png(64, 32, (200, 60, 50)), 'D.png': flat_png(64, 32, (64, 112, 208)),
        'C.png': flat_png(120, 100, (96, 160, 64)), 'Splash.png': flat_png(120, 100, (88, 88, 100)),
        'J.png': flat_png(80, 40, (232, 140, 40)), 'L09': flat_png(100, 12, (150, 70, 170)),
        'L01': flat_png(24, 12, (40, 170, 170)), 'L02': flat_png(32, 40, (110, 70, 40)),
        'VI': flat_png(60, 40, (60, 200, 60)), 'DF': flat_png(60, 40, (220, 40, 40)),
    }
    for name in ('s01', 's18', 's19', 's20', 's22'):
        r[name] = midi()
    return r


def main():
    os.makedirs(OUT, exist_ok=True)
    for name, data in sorted(resources().items()):
        with open(os.path.join(OUT, name), 'wb') as f:
            f.write(data)
        print('%-10s %6d' % (name, len(data)))


if __name__ == '__main__':
    main()
