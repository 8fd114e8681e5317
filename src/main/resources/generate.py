#!/usr/bin/env python3
"""Writes the game's data files (jar root resources) next to this script.

Run: python3 src/main/resources/generate.py   (Python 3 only, no other packages)
Formats: the ones the game reads (texts, fonts, image packs, sheets, levels, sounds).
All art is a plain placeholder: solid colours, outlines and a small bitmap font.
"""
import os, struct, zlib, math

DIR = os.path.dirname(os.path.abspath(__file__))


def save(name, data):
    with open(os.path.join(DIR, name), 'wb') as f:
        f.write(data)


def le(fmt, *v): return struct.pack('<' + fmt, *v)
def be(fmt, *v): return struct.pack('>' + fmt, *v)
def numbered(entries): return b''.join(le('I', len(e)) for e in entries) + b''.join(entries)

# ---------------------------------------------------------------- PNG image packs


def chunk(t, d): return be('I', len(d)) + t + d + be('I', zlib.crc32(t + d) & 0xffffffff)


def plte(cols, transparent):
    c = chunk(b'PLTE', b''.join(bytes([v >> 16, v >> 8 & 255, v & 255]) for v in cols))
    return c + chunk(b'tRNS', b'\x00') if transparent else c


def pack(palettes, w, h, images, transparent=True):
    """Image pack: palettes = lists of 0xRRGGBB, images = rows of palette indices (8 bit)."""
    pals = [plte(p, transparent) for p in palettes]
    out = bytes([len(pals)]) + le('H', len(pals[0])) + b''.join(pals)
    out += b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', be('IIBBBBB', w, h, 8, 3, 0, 0, 0)) + chunk(b'IEND', b'')
    out += bytes([len(images)])
    for px in images:
        d = chunk(b'IDAT', zlib.compress(b''.join(b'\0' + bytes(px[y * w:(y + 1) * w]) for y in range(h)), 9))
        out += le('H', len(d)) + d
    return out

# ---------------------------------------------------------------- character table and font
# 5x7 glyphs, rows of 5 pixels ('#' = ink); g p q y hang 2 rows below the baseline.
FONT = r'''
! ..#.. ..#.. ..#.. ..#.. ..#.. ..... ..#..  " .#.#. .#.#. ..... ..... ..... ..... .....
# .#.#. .#.#. ##### .#.#. ##### .#.#. .#.#.  $ ..#.. .#### #.#.. .###. ..#.# ####. ..#..
% ##... ##..# ...#. ..#.. .#... #..## ...##  & .##.. #..#. #.#.. .#... #.#.# #..#. .##.#
' ..#.. ..#.. ..... ..... ..... ..... .....  ( ...#. ..#.. .#... .#... .#... ..#.. ...#.
) .#... ..#.. ...#. ...#. ...#. ..#.. .#...  * ..... ..#.. #.#.# .###. #.#.# ..#.. .....
+ ..... ..#.. ..#.. ##### ..#.. ..#.. .....  , ..... ..... ..... ..... .##.. ..#.. .#...
- ..... ..... ..... ##### ..... ..... .....  . ..... ..... ..... ..... ..... .##.. .##..
/ ..... ....# ...#. ..#.. .#... #.... .....  0 .###. #...# #..## #.#.# ##..# #...# .###.
1 ..#.. .##.. ..#.. ..#.. ..#.. ..#.. .###.  2 .###. #...# ....# ...#. ..#.. .#... #####
3 ##### ...#. ..#.. ...#. ....# #...# .###.  4 ...#. ..##. .#.#. #..#. ##### ...#. ...#.
5 ##### #.... ####. ....# ....# #...# .###.  6 ..##. .#... #.... ####. #...# #...# .###.
7 ##### ....# ...#. ..#.. .#... .#... .#...  8 .###. #...# #...# .###. #...# #...# .###.
9 .###. #...# #...# .#### ....# ...#. .##..  : ..... .##.. .##.. ..... .##.. .##.. .....
; ..... .##.. .##.. ..... .##.. ..#.. .#...  < ...#. ..#.. .#... #.... .#... ..#.. ...#.
= ..... ..... ##### ..... ##### ..... .....  > .#... ..#.. ...#. ....# ...#. ..#.. .#...
? .###. #...# ....# ...#. ..#.. ..... ..#..  @ .###. #...# ....# .##.# #.#.# #.#.# .###.
A .###. #...# #...# ##### #...# #...# #...#  B ####. #...# #...# ####. #...# #...# ####.
C .###. #...# #.... #.... #.... #...# .###.  D ###.. #..#. #...# #...# #...# #..#. ###..
E ##### #.... #.... ####. #.... #.... #####  F ##### #.... #.... ####. #.... #.... #....
G .###. #...# #.... #.### #...# #...# .####  H #...# #...# #...# ##### #...# #...# #...#
I .###. ..#.. ..#.. ..#.. ..#.. ..#.. .###.  J ..### ...#. ...#. ...#. ...#. #..#. .##..
K #...# #..#. #.#.. ##... #.#.. #..#. #...#  L #.... #.... #.... #.... #.... #.... #####
M #...# ##.## #.#.# #.#.# #...# #...# #...#  N #...# #...# ##..# #.#.# #..## #...# #...#
O .###. #...# #...# #...# #...# #...# .###.  P ####. #...# #...# ####. #.... #.... #....
Q .###. #...# #...# #...# #.#.# #..#. .##.#  R ####. #...# #...# ####. #.#.. #..#. #...#
S .#### #.... #.... .###. ....# ....# ####.  T ##### ..#.. ..#.. ..#.. ..#.. ..#.. ..#..
U #...# #...# #...# #...# #...# #...# .###.  V #...# #...# #...# #...# #...# .#.#. ..#..
W #...# #...# #...# #.#.# #.#.# #.#.# .#.#.  X #...# #...# .#.#. ..#.. .#.#. #...# #...#
Y #...# #...# .#.#. ..#.. ..#.. ..#.. ..#..  Z ##### ....# ...#. ..#.. .#... #.... #####
[ .###. .#... .#... .#... .#... .#... .###.  \ ..... #.... .#... ..#.. ...#. ....# .....
] .###. ...#. ...#. ...#. ...#. ...#. .###.  ^ ..#.. .#.#. #...# ..... ..... ..... .....
_ ..... ..... ..... ..... ..... ..... #####  ` .#... ..#.. ..... ..... ..... ..... .....
a ..... ..... .###. ....# .#### #...# .####  b #.... #.... #.##. ##..# #...# #...# ####.
c ..... ..... .###. #.... #.... #...# .###.  d ....# ....# .##.# #..## #...# #...# .####
e ..... ..... .###. #...# ##### #.... .###.  f ..##. .#..# .#... ###.. .#... .#... .#...
g .#### #...# #...# #...# .#### ....# .###.  h #.... #.... #.##. ##..# #...# #...# #...#
i ..#.. ..... .##.. ..#.. ..#.. ..#.. .###.  j ...#. ..... ..##. ...#. ...#. #..#. .##..
k #.... #.... #..#. #.#.. ##... #.#.. #..#.  l .##.. ..#.. ..#.. ..#.. ..#.. ..#.. .###.
m ..... ..... ##.#. #.#.# #.#.# #...# #...#  n ..... ..... #.##. ##..# #...# #...# #...#
o ..... ..... .###. #...# #...# #...# .###.  p ####. #...# #...# #...# ####. #.... #....
q .#### #...# #...# #...# .#### ....# ....#  r ..... ..... #.##. ##..# #.... #.... #....
s ..... ..... .###. #.... .###. ....# ####.  t .#... .#... ###.. .#... .#... .#..# ..##.
u ..... ..... #...# #...# #...# #..## .##.#  v ..... ..... #...# #...# #...# .#.#. ..#..
w ..... ..... #...# #...# #.#.# #.#.# .#.#.  x ..... ..... #...# .#.#. ..#.. .#.#. #...#
y #...# #...# #...# #...# .#### ....# .###.  z ..... ..... ##### ...#. ..#.. .#... #####
{ ...#. ..#.. ..#.. .#... ..#.. ..#.. ...#.  | ..#.. ..#.. ..#.. ..#.. ..#.. ..#.. ..#..
} .#... ..#.. ..#.. ...#. ..#.. ..#.. .#...  ~ ..... ..... .#... #.#.# ...#. ..... .....
Ä #...# ..... .###. #...# ##### #...# #...#  Ö #...# ..... .###. #...# #...# #...# .###.
Ü #...# ..... #...# #...# #...# #...# .###.  ä .#.#. ..... .###. ....# .#### #...# .####
ö .#.#. ..... .###. #...# #...# #...# .###.  ü .#.#. ..... #...# #...# #...# #..## .##.#
ß .##.. #..#. #..#. #.#.. #..#. #..#. #.##.'''
_T = FONT.split()
GLYPHS = dict((_T[i], _T[i + 1:i + 8]) for i in range(0, len(_T), 8))
CHARS = ' \u00a0' + ''.join(chr(c) for c in range(0x21, 0x7f)) + 'ÄÖÜäöüß'
CW, CH = 7, 9                       # atlas cell; glyph rows 0-6 sit on the baseline, 7-8 hang below


def font_files():
    aw, ah = 16 * CW, (len(CHARS) + 15) // 16 * CH
    px = bytearray(aw * ah)
    recs = b''
    for code, ch in enumerate(CHARS):
        if ch not in GLYPHS:
            continue
        cx, cy = code % 16 * CW, code // 16 * CH
        rows = GLYPHS[ch]
        sy = 2 if ch in 'gpqy' else 0
        cols = [x for x in range(5) if any(r[x] == '#' for r in rows)]
        for y, r in enumerate(rows):
            for x in range(5):
                if r[x] == '#':
                    px[(cy + sy + y) * aw + cx + x] = 1
        # code, width (ink + 2: one pixel gap at spacing -1), height, srcX, srcY, top above baseline
        recs += bytes([code, cols[-1] - cols[0] + 3, CH, cx + cols[0], cy, 7])
    metrics = bytes([11, 8, 5]) + be('H', len(recs) // 6) + recs
    picture = pack([[0, c] for c in (0xFFFFFF, 0xFFE040, 0x90D8FF)], aw, ah, [px])
    table = be('H', len(CHARS)) + b''.join(be('H', ord(c)) for c in CHARS)
    return numbered([table, metrics, picture, metrics, picture])

# ---------------------------------------------------------------- texts (English, German)
# id|English|German ; "\n" = line break, {n} = escape row n. Ids not listed read "Text <id>".
TEXTS = r'''
3|More games|Mehr Spiele
5|Visit the website?|Webseite besuchen?
6|The hero is home at last and the night is over. Well done, and thanks for playing!|Der Held ist endlich zu Hause und die Nacht ist vorbei. Gut gemacht und danke fürs Spielen!
7|Key hints on|Tastenhilfe an
8|Key hints off|Tastenhilfe aus
11|Continue|Weiter
12|Options|Optionen
13|Exit|Beenden
14|Language|Sprache
15|Select|Wählen
16|New game|Neues Spiel
17|Start a new game? Your progress will be lost.|Neues Spiel starten? Der Fortschritt geht verloren.
18|About|Über
19|Exit the game?|Spiel beenden?
20|Menu|Menü
21|Restart|Neustart
22|Main menu|Hauptmenü
23|Quit level|Level verlassen
24|Quit this level?|Level verlassen?
25|Restart this level?|Level neu starten?
26|Resume|Fortsetzen
27|Select level|Level wählen
28|Info|Info
31|Sound|Ton
33|Vibration on|Vibration an
34|Vibration off|Vibration aus
35|Help|Hilfe
46|A small jump and run game. Run, jump and collect coins on your way to the flag.|Ein kleines Jump and Run. Laufe, springe und sammle Münzen auf dem Weg zur Fahne.
47|All pictures and sounds are simple placeholders.|Alle Bilder und Töne sind einfache Platzhalter.
52|Night falls on the valley. Help the hero find the way home through ten levels.|Es wird Nacht im Tal. Hilf dem Helden, durch zehn Level nach Hause zu finden.
53|Reach the flag at the end of each level. Coins are a bonus. Passing the middle of a level saves your place.|Erreiche die Fahne am Ende jedes Levels. Münzen sind ein Bonus. Die Mitte eines Levels speichert deinen Platz.
54|4 or Left: walk left|4 oder Links: nach links
118|6 or Right: walk right|6 oder Rechts: nach rechts
119|2 or Up: jump|2 oder Oben: springen
120|5 or Fire: jump|5 oder Feuer: springen
121|5: next page of a message|5: nächste Seite einer Nachricht
122|Right soft key: menu|Rechte Softtaste: Menü
123|*: change the sound|*: Ton ändern
124|#: vibration on or off|#: Vibration an oder aus
125|Health: bottom left|Gesundheit: unten links
126|Coins: bottom right|Münzen: unten rechts
127|Spikes and enemies hurt.|Stacheln und Gegner tun weh.
128|Jump on enemies to beat them.|Springe auf Gegner, um sie zu besiegen.
55|Jump on enemies from above to beat them. Avoid spikes. Read the signs for tips.|Springe von oben auf Gegner, um sie zu besiegen. Meide Stacheln. Lies die Schilder.
71|Sound: off, music or effects.|Ton: aus, Musik oder Effekte.
72|Vibration: buzz on or off.|Vibration: Summen an oder aus.
73|Key hints: show keys next to some objects.|Tastenhilfe: zeigt Tasten neben manchen Dingen.
75|Language: change the language of all texts.|Sprache: wechselt die Sprache aller Texte.
76|Your choices are saved.|Deine Wahl wird gespeichert.
77|In a level, * changes the sound.|Im Level ändert * den Ton.
78|In a level, # turns vibration on or off.|Im Level schaltet # die Vibration.
79|Turn them off if you know the keys.|Schalte sie aus, wenn du die Tasten kennst.
80|Key hints show which key to press next to some objects.|Die Tastenhilfe zeigt neben manchen Dingen, welche Taste hilft.
81|Select|Wählen
82|No|Nein
83|Back|Zurück
84|OK|OK
85|Menu|Menü
86|Coins|Münzen
87|Items|Dinge
88|Score|Punkte
89|Time|Zeit
90|Enemies|Gegner
91|Story|Geschichte
92|Goal|Ziel
93|Controls|Steuerung
94|Tips|Tipps
96|Key hints|Tastenhilfe
98|Play with sound?|Mit Ton spielen?
99|Sound off|Ton aus
100|Music|Musik
101|Effects|Effekte
103|Sound|Ton
104|Vibration|Vibration
105|Press 5|Drücke 5
129|Press 5|Drücke 5
145|[5]|[5]
150|Walk with 4 and 6, jump with 2. Collect the coins and reach the flag.|Laufe mit 4 und 6, springe mit 2. Sammle die Münzen und erreiche die Fahne.
151|Jump over the spikes. They hurt!|Springe über die Stacheln. Sie tun weh!
152|Jump on an enemy from above to beat it.|Springe von oben auf einen Gegner, um ihn zu besiegen.
153|High steps ahead. Jump from the edge.|Hohe Stufen voraus. Springe von der Kante.
154|Many spikes here. Take your time.|Hier sind viele Stacheln. Lass dir Zeit.
155|It is dark in the cave. Watch your step.|In der Höhle ist es dunkel. Pass auf.
156|The tower is guarded. Stay calm.|Der Turm wird bewacht. Bleib ruhig.
157|Hurry! The flag must be reached in time.|Beeil dich! Erreiche die Fahne rechtzeitig.
158|The castle gate is near.|Das Burgtor ist nah.
159|The last run. Good luck!|Der letzte Lauf. Viel Glück!
203|OK|OK
204|Welcome! Press 5 to play.|Willkommen! Drücke 5 zum Spielen.
205|Your code:\n{9}|Dein Code:\n{9}
206|Welcome back!|Willkommen zurück!
207| | 
208|Level complete!|Level geschafft!
209|Level failed. Try again?|Level verloren. Nochmal?
210|Time is up. Try again?|Die Zeit ist um. Nochmal?
211|Done! Play again?|Geschafft! Nochmal spielen?
212|Yes|Ja
213|No|Nein
214|Back|Zurück
215|Loading|Lädt
216|Press 5|Drücke 5
219|Skip|Weiter
222|Paused\nPress 5 to go on|Pause\nWeiter mit Taste 5
223|[5]|[5]
226|Saving failed. Continue without saving?|Speichern fehlgeschlagen. Ohne Speichern weiter?
227|Up|Oben
228|Down|Unten
229|Left|Links
230|Right|Rechts
231|Fire|Feuer
232|: |: 
'''
LEVELS = [  # English name, German name, sign text, map: 80 columns, see level_files()
    ('First steps', 'Erste Schritte', 150, 'P.s....o..o..1..o.11...o....o..1..o......k...o..o..e.....1.....o.11..o......g..'),
    ('Spikes', 'Stacheln', 151, 'P.s...o..vv..o...o..vv..o..1....v..o....k..o..vv...o..1..o..vv..o....o....g..'),
    ('Enemies', 'Gegner', 152, 'P.s....o...e.....o..1..o...e......o.....k..o...e.....o..11..o...e....o....g..'),
    ('Steps', 'Stufen', 153, 'P.s...o.1.o.12.o.2.o.21..o..1.22.1..o..k..1.2.o.21..o..12.o...e....o...g..'),
    ('Spike pits', 'Stachelgruben', 154, 'P.s..o..vv.o..vvv..o..1..vv..o..e......k...o..vvv..o..1.vv..o...e...o....g..'),
    ('Cave', 'Höhle', 155, 'P.s...o..1..e..o..vv..o..11..o....e...k..o..1..vv..o....e..o..11..o..e....g..'),
    ('Tower', 'Turm', 156, 'P.s..o..1.12.o.2..e..o..vv..o.12.21..o..k...e..o..1.22.o..vv..o..e..o...g..'),
    ('Race', 'Wettlauf', 157, 'P.st..o....o....o...1...o....o....k...o....o...1....o....o....o.....g..'),
    ('Castle', 'Burg', 158, 'P.s..o..e..o..vv..o..12..o..e..o...k..o..vv..o..e..1..o..vv..o..e..o...g..'),
    ('Last run', 'Letzter Lauf', 159, 'P.s..o.vv.o..e..1.o.12.o..vvv..o..e..k..o..vv..o.21..e..o..vvv..o..e..o.g..'),
]


def packs():
    en, de = {}, {}
    for line in TEXTS.strip('\n').split('\n'):
        i, a, b = line.split('|')
        en[int(i)], de[int(i)] = a, b
    for n, (a, b, _, _) in enumerate(LEVELS):
        en[36 + n], de[36 + n] = '%d %s' % (n + 1, a), '%d %s' % (n + 1, b)
    out = []
    for t in (en, de):
        sec = be('hh', 0, 246)
        for i in range(246):
            s = t.get(i, 'Text %d' % i).replace('\\n', '\n')
            e = bytearray()
            while s:
                if s[0] == '{':
                    j = s.index('}')
                    e += bytes([255, int(s[1:j])])
                    s = s[j + 1:]
                else:
                    e.append(254 if s[0] == '\n' else CHARS.index(s[0]))
                    s = s[1:]
            sec += be('h', len(e)) + e
        # 13 section offsets: section 0 holds every text, sections 1-12 are empty
        body = sec + be('hh', 0, 0) * 12
        starts = [26] + [26 + len(sec) + 4 * k for k in range(12)]
        out.append(b''.join(be('H', starts[s] - 2 * s - 2) for s in range(13)) + body)
    return out

# ---------------------------------------------------------------- sprite sheets
# One palette for all sheets: index 0 transparent.
SPAL = [0, 0x101010, 0xFFFFFF, 0xFFD800, 0xE03020, 0x30B040, 0x3050E0, 0x8B5A2B, 0x909090, 0xFF9000,
        0x102050, 0x90D0FF, 0xF0C8A0, 0x404040]


def shape(kind, w, h, c1, c2):
    """Pixels of one module: 'box' outline c1 + fill c2, 'disc', 'tl','tr','tu','td' triangles."""
    px = []
    for y in range(h):
        for x in range(w):
            edge = x in (0, w - 1) or y in (0, h - 1)
            if kind == 'box':
                v = c1 if edge else c2
            elif kind == 'disc':
                d = ((x + .5 - w / 2) / (w / 2)) ** 2 + ((y + .5 - h / 2) / (h / 2)) ** 2
                v = 0 if d > 1 else c1 if d > .55 else c2
            else:
                horiz = kind in ('tl', 'tr')
                a = {'tl': w - 1 - x, 'tr': x, 'tu': h - 1 - y, 'td': y}[kind]
                c = abs((y + .5) / h - .5) if horiz else abs((x + .5) / w - .5)
                v = c1 if a <= (1 - 2 * c) * (w if horiz else h) else 0
            px.append(v)
    return px


def art(rows, cmap):
    return len(rows[0]), len(rows), [cmap.get(ch, 0) for r in rows for ch in r]


def sheet(mods, frames=(), anims=None):
    """mods: (w, h, pixels, dx, dy); frame i = module i at (dx, dy); frames: extra frames as
    lists of (module, dx, dy); anims: lists of frame numbers (default one per frame)."""
    iw, ih = sum(m[0] for m in mods), max(m[1] for m in mods)
    img = bytearray(iw * ih)
    d = le('H', len(mods))
    x0 = 0
    for w, h, px, _, _ in mods:
        for y in range(h):
            img[y * iw + x0:y * iw + x0 + w] = bytes(px[y * w:(y + 1) * w])
        d += le('BHHHH', 0, x0, 0, w, h)
        x0 += w
    fr = [[(i, m[3], m[4])] for i, m in enumerate(mods)] + list(frames)
    d += le('H', len(fr))
    for f in fr:
        d += bytes([len(f)]) + b''.join(le('HhhB', *p, 0) for p in f) + b'\0\0'
    anims = anims if anims is not None else [[i] for i in range(len(fr))]
    d += le('H', len(anims)) + b''.join(bytes([len(a)]) + b''.join(le('HB', f, 2) for f in a) for a in anims)
    return [d, pack([SPAL], iw, ih, [img])]


def box(w, h, c1, c2, dx=None, dy=None, kind='box'):
    return (w, h, shape(kind, w, h, c1, c2), -(w // 2) if dx is None else dx, -h if dy is None else dy)


def generic(c):
    mods = [box(16, 16, c, 0) for _ in range(8)]
    return sheet(mods, anims=[[a % 8, (a + 1) % 8] for a in range(40)])


PLAYER = ['....1111....', '...1cccc1...', '...1c1c11...', '...1cccc1...', '....1cc1....', '...177771...',
          '..17777771..', '.1c177771c1.', '.1c177771c1.', '..1177771...', '...166661...', '...166661...',
          '...16..61...', '...16..61...', '...16..61...', '..116..611..', '..111..111..']
PLAYER_WALK = PLAYER[:12] + ['...16..61...', '..16....61..', '..16....61..', '.116....611.', '.111....111.']


def player_sheet():
    cm = {'1': 1, 'c': 12, '7': 7, '6': 6}
    poses = [PLAYER, PLAYER_WALK, PLAYER, PLAYER_WALK, PLAYER, PLAYER]
    mods = []
    for n, p in enumerate(poses):
        w, h, px = art(p, dict(cm, **({'7': 4} if n == 4 else {'7': 3} if n == 5 else {})))
        mods.append((w, h, px, -6, -17))
    return sheet(mods, anims=[[0], [0, 1], [1], [3], [4], [5]])


def hud_sheet():
    # frames are anchored at the bottom-left screen corner; the HUD strip is the bottom 36 px
    m = [box(20, 20, 2, 12, 4, -30), box(20, 20, 2, 11, 4, -30), box(64, 8, 2, 0, 27, -14),
         box(62, 6, 13, 13, 28, -13), box(62, 6, 3, 3, 28, -13)]
    m += [(24, 6, [2 if x in (0, 23) or y in (0, 5) else 4 if x * 10 <= k * 22 else 0
                   for y in range(6) for x in range(24)], 28, -30) for k in range(11)]
    m += [box(10, 24, 2, 0, 0, 0), box(8, 20, 2, 5, 1, 2)]
    return sheet(m, anims=[[i] for i in range(5)] + [[5 + k] for k in range(11)] + [[16], [17]])


def ui_sheet():
    m = [box(4, 4, 2, 2, -2, -2), box(10, 6, 3, 0, -5, -6, 'tu'), box(10, 6, 9, 0, -5, -6, 'tu'),
         box(10, 6, 3, 0, -5, 0, 'td'), box(10, 6, 9, 0, -5, 0, 'td'), box(4, 8, 8, 8, -2, -4),
         box(6, 12, 2, 3, -3, -6), box(6, 4, 2, 8, -3, -2), box(8, 10, 1, 8, 0, -5),
         box(10, 10, 1, 3, -5, -12, 'disc'), box(10, 10, 1, 9, -5, -12, 'disc'),
         box(7, 7, 3, 3, -3, -3, 'disc'), box(5, 5, 3, 3, -2, -2, 'disc'), box(4, 4, 3, 3, -2, -2, 'disc'),
         box(6, 9, 3, 0, 0, -4, 'tl'), box(6, 9, 9, 0, 0, -4, 'tl'), box(6, 9, 3, 0, 0, -4, 'tr'),
         box(6, 9, 9, 0, 0, -4, 'tr'), box(8, 8, 2, 6, -4, -8)]
    a = [[0]] * 39
    for k, f in {4: 18, 10: 1, 11: 2, 12: 3, 13: 4, 14: 5, 15: 6, 37: 7, 38: 7, 19: 8, 29: 11, 30: 12,
                 31: 13, 32: 14, 33: 15, 34: 16, 35: 17}.items():
        a[k] = [f]
    a[24] = [9, 10]
    return sheet(m, anims=a)


def cursor_sheet():
    m = [box(6, 9, 3, 0, 0, 0, 'tr'), box(6, 9, 3, 0, 0, 0, 'tl')]
    fr = [[(0, -76 + o, -5), (1, 70 - o, -5)] for o in (0, 1, 2, 3, 2, 1)]
    return sheet(m, fr, [[2, 3, 4, 5, 6, 7]])


def sheets():
    s = {6: sheet([box(240, 6, 3, 3, 0, 0), box(240, 6, 10, 10, 0, 0), box(16, 16, 2, 3, -8, -8, 'disc'),
                   box(16, 16, 2, 9, -8, -8, 'disc')]),
         2: sheet([box(6, 6, 11, 6, -2, -2), box(6, 6, 11, 6, -4, -2), box(6, 6, 11, 6, -2, -4),
                   box(6, 6, 11, 6, -4, -4), box(4, 2, 11, 11, 0, 0), box(12, 4, 11, 6, -6, -2),
                   box(12, 4, 11, 6, -6, -2)], anims=[[0], [1], [2], [3], [6], [5]]),
         8: sheet([box(32, 32, 3, 2, -16, -16, 'disc')]),
         37: cursor_sheet(), 0: player_sheet(), 17: player_sheet(), 3: hud_sheet(), 36: ui_sheet(),
         13: sheet([box(48, 16, 2, 2, 0, 0, 'disc')]), 5: sheet([box(240, 8, 6, 6, -120, 0)]),
         44: sheet([box(64, 64, 2, 0, -32, -32, 'disc'), box(60, 60, 2, 0, -30, -30, 'disc')]),
         4: sheet([box(10, 10, 9, 3, -5, -12, 'disc'), box(6, 10, 9, 3, -3, -12, 'disc')],
                  anims=[[0, 1]]),
         7: sheet([box(14, 12, 1, 4, -7, -12), box(14, 11, 1, 4, -7, -11)], anims=[[0, 1]]),
         9: sheet([box(2, 32, 1, 1, -1, -32), box(14, 10, 1, 5, 1, -32)], [[(0, -1, -32), (1, 1, -32)]],
                  [[2]]),
         10: sheet([box(14, 10, 1, 7, -7, -16), box(2, 6, 7, 7, -1, -6)], [[(0, -7, -16), (1, -1, -6)]],
                   [[2]]),
         11: sheet([box(12, 12, 1, 2, -6, -14, 'disc')])}
    cols = [3, 4, 5, 6, 9, 11, 8, 12]
    files = {}
    for slot, src in enumerate(SLOTS):
        if slot in s:
            files[src // 2] = s[slot]
        else:
            files.setdefault(src // 2, generic(cols[slot % 8]))
    return [files.get(k) or generic(2) for k in range(45)]


SLOTS = [10, 0, 2, 12, 14, 58, 0, 6, 4, 16, 18, 20, 22, 24, 26, 28, 30, 32, 34, 36, 38, 40, 42, 44, 46,
         48, 50, 52, 54, 56, 60, 62, 64, 66, 68, 70, 72, 8, 74, 76, 78, 0, 80, 82, 84, 0, 86, 88]

# ---------------------------------------------------------------- tiles and levels
# tiles: 0 sky, 1 earth, 2 grass on earth, 3 stone block, 4 spikes (hazard), 5 wood, 6 back wall
THEMES = [[0x88C8F0, 0x8B5A2B, 0x6B4020, 0x40B040, 0xA0A0A0, 0x606060, 0xD0D0E0, 0xC08040, 0x805020, 0x7090B0],
          [0x202830, 0x605040, 0x403020, 0x708050, 0x807060, 0x403830, 0xC0C0C0, 0xA07040, 0x604020, 0x303840],
          [0x6080A0, 0x707070, 0x505050, 0x909090, 0xB0B0B0, 0x606060, 0xE0E0E0, 0xA06030, 0x603010, 0x8090A0],
          [0x101840, 0x405060, 0x283040, 0x305860, 0x707890, 0x404860, 0xB0B0D0, 0x806040, 0x503020, 0x182050]]


def tile(n, x, y):
    if n == 1 or n == 2 and y > 3:
        return 2 if (x * 7 + y * 5) % 13 == 0 else 1
    if n == 2:
        return 3
    if n == 3:
        return 5 if x == 15 or y == 15 else 4
    if n == 4:
        return 6 if y >= 6 and abs(x % 8 - 3.5) <= (y - 6) / 2.5 else 0
    if n == 5:
        return (8 if y in (0, 5) or x % 8 == 0 else 7) if y < 6 else 0
    if n == 6:
        return 5 if y % 8 == 0 or (x + (y // 8) * 8) % 16 == 0 else 9
    return 0


FLAGS = {1: 0x21, 2: 0x21, 3: 0x21, 4: 0x41, 5: 0x21}
COLS, ROWS, TOP = 80, 20, 16          # ground surface is row 16 unless raised


def level_files(n):
    name, _, sign, plan = LEVELS[n]
    plan = ('#' + plan).ljust(COLS, '.')[:COLS - 1] + '#'   # walls at both edges: outside the map is empty
    tiles = bytearray(COLS * ROWS)
    objs = []

    def rec(kind, x, y, slot, extra=b'', variant=0):
        objs.append(bytes([kind]) + le('hh', x, y) + bytes([variant, slot, 0, 0]) + extra)
    for c, ch in enumerate(plan):
        top = 0 if ch == '#' else TOP - (int(ch) if ch.isdigit() else 0)
        for r in range(top, ROWS):
            tiles[r * COLS + c] = 2 if r == top else 1
        if ch == 'v':
            tiles[TOP * COLS + c], tiles[(TOP + 1) * COLS + c] = 4, 2
        x, y = c * 16 + 8, top * 16 + 8
        if ch == 'P':
            objs.insert(0, bytes([0]) + le('hh', x, y) + bytes([0, 0, 0, 0, 0, 0]))
        elif ch == 'o':
            rec(127, x, y - (16 if c % 3 else 40), 4, variant=c if n == 8 else 0)   # level 8: item types
        elif ch == 'e':
            rec(50, x, y - 8, 7, bytes([1, 4, 0, 0, 0]) + le('hh', 0, 0) + b'\0')
        elif ch == 'k':
            objs.append(bytes([99]) + le('hh', c * 16, y - 64) + bytes([16, 64]))
        elif ch == 'g':
            rec(128, x, y, 9)
        elif ch == 's':
            objs.append(bytes([11]) + le('hh', x, y) + bytes([sign, 10, 0, 0]))
        elif ch == 't':
            rec(203, x, y, 11, b'\0\0')
    for c in range(COLS):                 # back wall decoration behind castle and tower levels
        for r in range(2, 6) if n in (6, 8) else ():
            tiles[r * COLS + c] = 6
    weather = {3: 3, 6: 1}.get(n, 0)      # header value 1: rain with lightning (Tower), 3: clouds (Steps)
    mp = b'\0' * 4 + bytes([4, 0, weather, 0, 0, 0, 0]) + le('HH', COLS, ROWS) + b'\0\0' + bytes(tiles)
    fl = bytearray(260)
    for t, f in FLAGS.items():
        fl[4 + t] = f
    return numbered([mp, bytes(fl), b'\0' * 6 + bytes([len(objs)]) + b''.join(objs)])

# ---------------------------------------------------------------- sounds


def midi(notes, prog):
    trk = b'\0\xc0' + bytes([prog])
    for p, d in notes:
        trk += b'\0\x90' + bytes([p, 96 if p else 0]) + bytes([d]) + b'\x80' + bytes([p, 0])
    trk += b'\0\xff\x2f\0'
    return b'MThd' + be('IHHH', 6, 0, 1, 48) + b'MTrk' + be('I', len(trk)) + trk


def wav(f0, f1, ms):
    n = 8 * ms
    pcm, ph = bytearray(), 0.0
    for i in range(n):
        ph += (f0 + (f1 - f0) * i / n) / 8000
        pcm.append(128 + int((40 if ph % 1 < .5 else -40) * (1 - i / n)))
    return b'RIFF' + le('I', 36 + n) + b'WAVEfmt ' + le('IHHIIHH', 16, 1, 1, 8000, 8000, 1, 8) + b'data' + le('I', n) + pcm


def tune(s, d=24):
    return [(int(p), d) for p in s.split()]


SOUNDS = {0: midi(tune('60 64 67 72 67 64 60 55 57 60 64 60'), 0), 1: midi(tune('60 62 64 65 67 65 64 62 60 67 60'), 80),
          2: midi(tune('57 60 64 60 57 64 62 59'), 81), 3: midi(tune('48 51 55 51 48 55 53 50', 36), 48),
          4: midi(tune('64 67 71 67 64 62 60 62'), 80), 5: midi(tune('52 55 59 64 59 55 52 47', 30), 81),
          14: midi(tune('60 64 67 72', 12) + [(72, 48)], 56), 15: midi(tune('67 64 60 55', 16) + [(48, 48)], 56)}
EFFECTS = {6: (400, 900, 90), 7: (900, 300, 80), 8: (300, 150, 150), 9: (700, 700, 40), 10: (500, 1200, 120),
           11: (600, 900, 100), 12: (800, 800, 30), 13: (1000, 1400, 60), 16: (300, 600, 70), 17: (600, 300, 60),
           18: (1200, 1600, 80), 19: (200, 100, 120)}


def main():
    save('c.p', bytes([100, 100, 0, 0, 0]))
    save('I', bytes([2, 1]) + b''.join(bytes([i]) + be('H', len(s)) + s.encode() for i, s in
                                       enumerate(['English', 'Deutsch'])))
    for i, p in enumerate(packs()):
        save('PACK%d' % i, p)
    save('fn0', font_files())
    title = [0 if y < 48 - 30 * (1 - ((x - 88) / 88) ** 2) ** .5 else 5 for y in range(48) for x in range(176)]
    moon = [3 if (x - 48) ** 2 + (y - 32) ** 2 < 576 else 2 if x in (0, 95) or y in (0, 63) else 0
            for y in range(64) for x in range(96)]
    save('i0', numbered([pack([SPAL], 176, 48, [title]), pack([SPAL], 96, 64, [moon])]))
    save('t0', numbered([pack([th], 16, 16, [[tile(n, x, y) for y in range(16) for x in range(16)]
                                             for n in range(7)], False) for th in THEMES]))
    for k, s in enumerate(sheets()):
        save('s%d' % k, numbered(s))
    for n in range(10):
        save('l%d' % n, level_files(n))
    for n in range(20):
        save('a%d' % n, SOUNDS[n] if n in SOUNDS else wav(*EFFECTS[n]))


main()
