#!/usr/bin/env python3
"""Writes the placeholder resources in src/main/resources (run from the project root).

Byte layouts are the ones GameHelper reads (all little-endian):
  /999        u32 count, then per file: u32 name length, name, u32 size
  bundle /N   u16 entries, u16 chunks (1), u16 first entry (0), u32 offsets[entries + 1]
              (from the file start), then the entries; each entry starts with a lead byte (0)
  sprite      readObject values, see the comment at the top of Sprite.java
  text table  u32 count, u32 end offsets[count], the ASCII bytes
"""
import os
import struct

OUT = os.path.join("src", "main", "resources")
os.makedirs(OUT, exist_ok=True)


# ---- GameHelper.readObject values

def length(tag, n):
    return bytes([tag | 8]) + struct.pack("<H", n) if n > 255 else bytes([tag, n])


def shorts(values):  # short[] of 16-bit values
    return length(0x11, len(values)) + b"".join(struct.pack("<h", v) for v in values)


def shorts2(rows):  # short[][]
    return length(0x25, len(rows)) + b"".join(shorts(r) for r in rows)


def ints(values):  # int[] of 32-bit values
    return length(0x22, len(values)) + b"".join(struct.pack("<i", v) for v in values)


def chars(text):  # byte[]
    return length(0x00, len(text)) + text.encode("ascii")


def sprite(modules, frames, anims, palettes, font=None):
    """modules [(w, h)], frames [[(module, x, y)]], anims [[(frame, time)]], palettes [rgb]."""
    data = shorts([v for m in modules for v in m])
    data += shorts2([[v for p in f for v in p] for f in frames])
    data += shorts2([[v for s in a for v in s] for a in anims])
    data += ints(palettes)
    if font:
        glyphs, metrics = font
        data += chars(glyphs) + shorts(metrics)
    return data


def bundle(entries):
    head = struct.pack("<HHH", len(entries), 1, 0)
    offset = len(head) + 4 * (len(entries) + 1)
    table = []
    for e in entries:
        table.append(offset)
        offset += 1 + len(e)
    table.append(offset)
    return head + b"".join(struct.pack("<I", o) for o in table) + b"".join(b"\0" + e for e in entries)


def strings(texts):
    data = [t.encode("ascii") for t in texts]
    ends, end = [], 0
    for d in data:
        end += len(d)
        ends.append(end)
    return struct.pack("<I", len(data)) + b"".join(struct.pack("<I", e) for e in ends) + b"".join(data)


def box(w, h, colour, x=0, y=0):  # one module in one frame, shown by anim 0
    return sprite([(w, h)], [[(0, x, y)]], [[(0, 1)]], [colour])


# ---- fonts (/1): one module per printable character

GLYPHS = "".join(chr(c) for c in range(33, 127))


def font(height, width, small, space, line):
    modules = []
    for c in GLYPHS:
        w = 2 if c in ".,:;!'|`" else width - 2 if c in "iljI1()[]" else width + 1 if c in "MWmw" else width
        modules.append((w, small if c.islower() else height))
    return sprite(modules, [], [], [0xFFFFFF, 0xA0A0A0, 0xFFD800], (GLYPHS, [space, line, 1]))


FONT_BIG = font(10, 7, 7, 4, 14)
FONT_SMALL = font(8, 5, 6, 3, 12)


# ---- fighter sheets (/5../10): boxes typed by the ...Speeds tables (module 0 body, 1 fist,
# 2 guard, 3 crouching body, 4 foot, 5 lying body)

def fighter(w, h, colour):
    c = h * 3 // 5
    modules = [(w, h), (26, 10), (8, h // 2), (w, c), (30, 12), (h, 18)]
    frames = [
        [(0, 0, -h)],                                 # 0 stand
        [(0, 0, -h), (1, w - 4, -h * 3 // 4)],        # 1 punch
        [(0, 0, -h), (4, w - 4, -h // 2)],            # 2 kick
        [(3, 0, -c)],                                 # 3 crouch
        [(3, 0, -c), (4, w - 4, -14)],                # 4 low attack
        [(0, 0, -h), (2, w - 2, 4 - h)],              # 5 guard
        [(3, 0, -c), (2, w - 2, -c)],                 # 6 low guard
        [(3, 0, -h)],                                 # 7 air
        [(3, 0, -h), (4, w - 4, -h // 2)],            # 8 air attack
        [(0, -6, -h)],                                # 9 hurt
        [(5, w // 2 - h // 2, -18)],                  # 10 down
    ]
    poses = {2: 1, 3: 1, 4: 1, 32: 1, 33: 1, 34: 1, 36: 1, 40: 1, 43: 1, 45: 1, 46: 1,
             14: 2, 15: 2, 16: 2, 5: 3, 8: 3, 28: 3, 11: 4, 12: 4, 13: 4, 17: 4, 18: 4, 19: 4,
             7: 5, 6: 6, 9: 7, 20: 7, 35: 7, 38: 7, 21: 8, 22: 8, 23: 8, 24: 8, 25: 8, 26: 8,
             27: 9, 37: 9, 41: 9, 42: 9, 29: 10, 30: 10, 31: 10, 44: 10, 49: 10, 50: 10}
    anims = []
    for action in range(51):  # one anim per action id, 4 steps each
        pose = poses.get(action, 0)
        rest = {1: 0, 2: 0, 4: 3, 8: 7}.get(pose, pose)
        anims.append([(rest, 2), (pose, 2), (pose, 2), (rest, 2)])
    return sprite(modules, frames, anims, [colour, colour])


FIGHTERS = [(41, 93, 0xF0F0F0), (49, 87, 0x3060FF), (46, 97, 0x40B040),
            (41, 94, 0xE03030), (56, 119, 0xC08040), (41, 100, 0x9040A0)]

# ---- effects and HUD (/12)

EFFECTS = sprite(
    [(16, 16), (24, 24), (10, 6), (6, 6)],
    [[(0, -8, -8)], [(1, -12, -12)], [], [(2, -5, 0)], [(2, -5, -6)], [(2, -5, -12)],
     [(3, -12, -6), (3, 6, -6)], [(3, -3, -9)]],
    [[(0, 1), (1, 1), (0, 1), (2, 1)], [(1, 1), (0, 1), (1, 1), (2, 1)],  # bursts
     [(3, 1), (4, 1), (5, 1)],                                           # score popups
     [(6, 3), (7, 3)],                                                   # dizzy
     [(0, 1), (1, 1), (2, 1)]],                                          # projectile hit
    [0xFFFF80])


def shot(colour):
    return sprite([(20, 12), (16, 10), (28, 20)],
                  [[(0, 0, -6)], [(1, 2, -5)], [(2, -4, -10)], []],
                  [[(0, 1), (1, 1), (0, 1), (1, 1)], [(2, 1), (2, 1), (3, 1), (3, 1)]],
                  [colour])


GAUGE_LEVELS = sprite([(4, 12), (6, 12), (8, 12), (10, 12), (20, 6)],
                      [[(m, 0, 0)] for m in range(5)], [[(0, 1)]], [0xFFFFFF])

# ---- menus and HUD pieces (/13 #5): arrows, round marks, shadows, bar edges

E = []
HUD = sprite(
    [(12, 6), (12, 6), (32, 14), (12, 8), (6, 10), (30, 5), (40, 5), (10, 10), (8, 8),
     (100, 2), (100, 1)],
    [[(0, -6, 0)], [(3, 0, 0)], [(2, 0, 0)], E, [(1, -6, 0)], E, [(4, -6, -5)], [(4, 0, -5)],
     E, E, E, [(5, -15, 12)], [(6, -20, 12)], E, E, E, E, E, E, [(7, 0, 0)], [(7, 0, 0)]],
    [[(0, 6), (3, 4)], [(4, 6), (3, 4)], [(3, 1)], [(3, 1)], [(3, 1)], [(3, 1)],
     [(6, 6), (3, 4)], [(7, 6), (3, 4)]],
    [0xF0C000])

# ---- touch pad (/13 #6, sprites 25 and 28): frame 0 the six keys, 1..8 one key lit,
# 9..20 the right-hand buttons (13, 17 and 20 lit)

KEYS = [(48, 2), (48, 74), (8, 46), (93, 46), (6, 2), (93, 2), (6, 74), (93, 74)]
PAD = sprite([(16, 16), (24, 24), (30, 30)],
             [[(0, x, y) for x, y in KEYS[:6]]] + [[(1, x - 4, y - 4)] for x, y in KEYS]
             + [[(2 if f in (13, 17, 20) else 0, 0, 0)] for f in range(9, 21)],
             [[(0, 1)]], [0x707070])

# ---- character select (/11)

SELECT = sprite(
    [(57, 28), (57, 14), (65, 36), (8, 8)],
    [[(0, 0, 0)]] * 6 + [[(1, 0, 14)]] * 6 + [[(1, 0, 7)], [(3, 0, 0)], [(3, 57, 0)], E, E]
    + [[(2, 0, 0)]] * 7,
    [[(13, 6), (15, 4)], [(14, 6), (15, 4)]],
    [0x60A0E0])
PORTRAITS = sprite([(70, 110), (60, 100)], [[(0, -35, -110)]] * 6 + [[(1, -30, -100)]] * 6,
                   [[(0, 1)]], [0xE0A060, 0x60A0E0])

# ---- stages (/14../19): one 320 x 200 backdrop each

STAGE_COLOURS = [0x304060, 0x503040, 0x305030, 0x404040, 0x604020, 0x202050]

# ---- text tables (/20)

T = {1: "Arcade fighting game ",
     2: ". Six fighters, one ladder: beat every rival to see the ending. All pictures are "
        "plain boxes. Press left and right to turn the pages.",
     3: "Beat your rival in two rounds out of three. Walk with left and right, jump with up "
        "and crouch with down. Hold back to guard. Use the number keys to punch and kick. "
        "Hits fill your gauge; a full level lets you throw a super move.\nPress the menu key "
        "to pause.",
     5: "Play", 7: "Options", 8: "High scores", 9: "Help", 10: "About", 11: "More games",
     12: "More games are waiting for you online.", 13: "Exit", 14: "Select your fighter",
     18: "On", 19: "Off", 20: "Yes", 21: "No", 22: "Back", 26: "Damage", 27: "Timer",
     28: "Sound", 31: "Clear data", 32: "How to play", 33: "Controls", 36: "Get ready",
     37: "Total", 39: "Combo", 40: "pts", 41: "First hit", 42: "Hi", 43: "Round", 44: "Fight",
     46: "Time over", 49: "Double KO", 50: "Draw", 51: "Perfect", 52: "Time bonus",
     54: "Life bonus", 55: "High scores", 56: "1st", 57: "2nd", 58: "3rd", 59: "4th", 60: "5th",
     63: "Exit the game?", 64: "Quit to the main menu?", 66: "A saved game was found.",
     68: "Enable sound?", 69: "All saved progress will be lost. Are you sure?", 70: "Resume",
     71: "Main menu", 76: "Extras", 78: "Select stage", 79: "Versus", 80: "About",
     81: "Low", 82: "Normal", 83: "High", 84: "Score", 85: "Press fire to start",
     86: "Select", 87: "Back", 88: "Next", 89: "Continue", 90: "New game", 91: "Temple",
     92: "Harbor", 93: "Bridge", 94: "Market", 95: "Cave", 96: "Random", 146: "Scoring",
     147: "Supers", 148: "Specials", 149: "Guard", 150: "Moves", 152: "Draw game. Fight the match again?", 157: "Press fire"}
TIPS = [("Guard", "Hold back to block high attacks."),
        ("Low guard", "Hold down and back to block low attacks."),
        ("Combos", "Hit again quickly to chain a combo."),
        ("Gauge", "Every hit you land fills your gauge."),
        ("Supers", "A full gauge level powers a super move."),
        ("Throws", "Step in close to grab your rival."),
        ("Distance", "Keep your rival at the end of your reach."),
        ("Jumping", "A jump attack can get past a low guard."),
        ("Timer", "When time runs out the healthier fighter wins."),
        ("Dizzy", "Too many hits in a row leave a fighter dizzy."),
        ("Recover", "Press keys quickly to shake off a dizzy spell."),
        ("Shots", "A projectile can be blocked but still drains the gauge."),
        ("Corners", "Avoid being pushed into the corner."),
        ("Patience", "Wait for a miss, then strike back."),
        ("Score", "Perfect rounds earn a large life bonus."),
        ("First hit", "Landing the first hit of a round scores extra points."),
        ("Options", "Change damage and timer in the options menu."),
        ("Saving", "Your progress is saved after every match."),
        ("Versus", "In versus mode you pick both fighters."),
        ("Practice", "Every fighter has a different reach. Try them all.")]
for n, (title, body) in enumerate(TIPS + TIPS[:3]):
    T[100 + n], T[123 + n] = body, title
MAIN = [T.get(n, "(unused)") for n in range(158)]
PAGES = ["Left and right walk, up jumps, down crouches. Hold back to guard. The number keys "
         "punch and kick; the menu key pauses the fight.",
         "Each fighter has light, medium and heavy punches and kicks, standing, crouching and "
         "in the air.",
         "Special moves are short key patterns, such as down, forward and punch.",
         "Super moves need a full gauge level. Stronger supers use more levels.",
         "Guarding stops most damage. Low attacks must be blocked crouching.",
         "Throws work only up close and cannot be guarded.",
         "Points come from hits, combos, the first hit, time left and life left."]
NAMES = ["RYU", "CHUN-LI", "CHARLIE", "KEN", "SAGAT", "AKUMA"]  # as Portraits.fighterNames
QUOTES = [["Train harder and come back.", "A fair fight. I learned from it."],
          ["Speed beats strength every time.", "You fought well, but not well enough."],
          ["Discipline wins fights.", "Stand up and try again."],
          ["Was that your best move?", "Nice try. Ready for another round?"],
          ["You are not strong enough yet.", "Come back when you have grown."],
          ["Your spirit is too weak.", "There is no mercy in this ring."]]

# ---- files

FILES = {
    "1": bundle([FONT_BIG, FONT_BIG, FONT_SMALL]),
    # 44 sound blocks of 20 bytes (loaded when at least 20); the content is not played
    "2": bundle([bytes([n]) + bytes(19) for n in range(44)]),
    "11": bundle([SELECT, PORTRAITS, box(100, 60, 0x40A040, -50, 20)]),
    "12": bundle([GAUGE_LEVELS, box(16, 16, 0x80FFFF, -8, -8), box(88, 1, 0xC0C0C0, 0, 8), EFFECTS]
                 + [shot(c) for c in (0x40C0FF, 0xFF80C0, 0x80FF80, 0x40C0FF, 0xFFA040, 0xC040FF)]),
    "13": bundle([sprite([(24, 10)], [[(0, 0, 0)], []], [[(0, 6), (1, 4)]], [0xFF4040]),
                  box(240, 320, 0x3060C0, -120, -160), box(160, 28, 0x2050A0, -80, 6),
                  box(240, 320, 0x102030), box(8, 8, 0x808080), HUD, PAD]),
    "20": bundle([strings(MAIN), strings(NAMES), strings(PAGES)] + [strings(q) for q in QUOTES]),
}
for k, (w, h, colour) in enumerate(FIGHTERS):
    FILES[str(5 + k)] = bundle([fighter(w, h, colour)])
for k, colour in enumerate(STAGE_COLOURS):
    FILES[str(14 + k)] = bundle([box(320, 200, colour)])

index = struct.pack("<I", len(FILES))
for name, data in FILES.items():
    index += struct.pack("<I", len(name)) + name.encode("ascii") + struct.pack("<I", len(data))
    with open(os.path.join(OUT, name), "wb") as f:
        f.write(data)
with open(os.path.join(OUT, "999"), "wb") as f:
    f.write(index)
