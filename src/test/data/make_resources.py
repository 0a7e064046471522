#!/usr/bin/env python3
"""Writes every binary resource the game opens into src/main/resources.

Run: python3 src/test/data/make_resources.py (from anywhere; standard library only).
Formats (readers in src/main/java/game): chunk table = GameUtil.readChunkTable, *_data =
AnimationData.loadData, map = MapLoader.loadMap, npcs = GameCanvas.loadMapObjects, event =
GameCanvas.loadScripts + ScriptReader.readOp, equip_data/part_N = EquipPart, music = SoundManager.
Images are flat one-colour 8-bit RGB PNGs; the tracks are silent MIDI files.
"""
import os
import struct
import zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', '..', 'main', 'resources')


def put(name, data):
    path = os.path.join(OUT, name)
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, 'wb') as f:
        f.write(data)


def png(w, h, colour):
    def chunk(kind, body):
        return struct.pack('>I', len(body)) + kind + body + struct.pack('>I', zlib.crc32(kind + body))
    raw = (b'\0' + bytes.fromhex(colour) * w) * h
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))


def s16(v):
    return struct.pack('>h', v)


def pack(chunks):
    """Chunk table: s8 count - 100, then [s16 length][bytes] per chunk."""
    return bytes([(len(chunks) - 100) & 0xFF]) + b''.join(s16(len(c)) + c for c in chunks)


def anim_data(parts, count, first=(), steps=None):
    """*_data: modules (one per image part), frames 0 and 1 (every module; frame 1 one pixel lower)
    and `count` animations, each frame 0 then frame 1 for 4 game frames; the animations in `first`
    hold frame 0 for 24 game frames, and animation a of `steps` is steps[a] steps of one game frame."""
    def table(rows):
        return s16(len(rows)) + b''.join(s16(len(r)) + b''.join(s16(v) for v in r) for r in rows)
    modules = [[slot, 0, 0, w, h] for slot, w, h, dx, dy in parts]
    frames = [sum(([m, p[3], p[4] + bob, 0] for m, p in enumerate(parts)), []) for bob in (0, 1)]
    steps = steps or {}
    return table(modules) + table(frames) + table([sum(([k % 2, 1] for k in range(steps[a])), []) if a in steps
                                                   else [0, 24 if a in first else 4, 1, 4] for a in range(count)])


def art(name, data, slots, w, h, dx, dy, colour, count, first=(), steps=None):
    """A pack of one flat image per slot and its data file."""
    put(name, pack([png(w, h, colour)] * len(slots)))
    if data:
        put(data, anim_data([(s, w, h, dx, dy) for s in slots], count, first, steps))


# ---------------------------------------------------------------- images and animation data
# pack name, data name, image slots (GameData.imageSlots), size, offset from the actor, colour,
# number of animation ids (above the largest id the code asks of that group)
art('start_animation', 'start_data', [64, 65, 66], 48, 64, -24, -32, '3060c0', 4)
art('npc_animation', 'npc_data', [29, 30, 31], 24, 40, 0, -16, '40b060', 90)
art('npc_self_animation', 'npc_self_data', [32, 33], 24, 40, 0, -16, '4070d0', 32)
for area in 'ABCDE':
    art(area, area + '_data', [8, 9, 10], 72, 72, 0, -48, 'a07040', 8)
# the sub-weapon swing (animations 0..3, by facing) must outlast its hits on frames 11..19
art('vision_animation', 'vision_data', [11, 12], 24, 24, -12, -12, 'f0f0a0', 64, range(4))
art('bullet_animation', 'bullet_data', [15, 17], 8, 8, 8, 8, 'ffff00', 64)
art('item_animation', 'item_data', [24, 25], 16, 16, 4, 4, 'ffa000', 40)
art('shadow_animation', 'shadow_data', [26], 24, 8, 0, 20, '202020', 4)
art('mix_animation', 'mix_data', [27, 28], 24, 24, 0, 0, '00e0e0', 16)
art('number_animation', 'number_data', [21], 8, 10, 0, 0, 'ffffff', 40)
for way in ('in', 'out'):
    art('loading_animation_' + way, 'loading_data_' + way, [22, 23], 64, 64, -32, -32, '6080ff', 4)
for k in range(4):
    art('trap_pic_%d' % k, 'trap_data_%d' % k, [34, 35, 36], 24, 24, 0, 0, 'c000c0', 32)
ENEMY_COLOURS = ['d04040', 'd08040', 'd0d040', '80d040', '40d0d0', '4080d0', '8040d0', 'd040d0', '904040']
for t, colour in enumerate(ENEMY_COLOURS):  # Enemy.spawn: entry 0 -> images[44 + t], data "t"
    art('enemy_animation_%d' % t, '%d' % t, [44 + t], 48, 48, 0, -24, colour, 48)
art('map_cannon_animation', 'map_cannon_data', [60], 16, 16, 16, -32, '806020', 48)
for k in range(7):
    art('enemy_vision_%d' % k, None, [53 + k], 24, 24, 0, 0, 'ff8080', 0)
# the bosses' hit boxes; map 54's boss descends and rises in animation 6, moving on its steps 0..3
# and 10..13 and shaking the view on steps 0 and 10, so it has 20 steps of one game frame
for b, (w, h) in enumerate([(200, 230), (200, 230), (60, 100)]):
    art('boss_%d_animation' % b, 'boss_%d_data' % b, [18, 19, 20], w, h, 0, -h, '800040', 16, steps={6: 20} if b == 0 else None)

# the player mech (group 4 parts, 28 cannon, 24 drones) for every level the code can ask
art('self_vision_animation', 'self_vision_data_1', [5, 6], 16, 8, 4, -22, 'e0e040', 32)
for level in range(5):
    art('self_body_animation_%d' % (level + 1), 'self_body_data_%d' % (level + 1), [0, 1, 2, 4],
        24, 40, 0, -16, '3060c0', 32)
for level in range(6):
    art('wing_animation_%d' % (level + 1), 'wing_data_%d' % (level + 1), [7], 36, 16, -6, -12, '30a0c0', 32)
GUN_DATA = ['machine_gun_data_%d' % n for n in range(1, 5)] + ['shot_gun_%d' % n for n in range(1, 6)] \
    + ['laser_gun_%d' % n for n in range(1, 5)]
for level, data in enumerate(GUN_DATA):
    put('gun/%d.png' % level, png(12, 12, 'c03030'))
    put(data, anim_data([(3, 12, 12, 14, 0)], 32))
for level in range(5):
    put('self_map_cannon/%d.png' % level, png(12, 12, 'c07030'))
    put('self_map_cannon_data_%d' % level, anim_data([(13, 12, 12, -6, -20), (14, 6, 6, -3, -17)], 32))
    put('f_cannon/%d.png' % level, png(12, 12, 'c050c0'))
    put('f_cannon_data_%d' % level, anim_data([(63, 12, 12, 0, 0)], 40))
put('self_map_cannon/blue_light.png', png(6, 6, '4080ff'))
put('self_map_cannon/yellow_light.png', png(6, 6, 'ffd040'))

# pictures opened by path
for k in range(8):
    put('portrait/%d' % k, png(100, 120, 'd0a080'))
put('finish_pic', png(200, 150, 'e0c040'))
put('logo0.png', png(200, 120, '204080'))
put('logo1.png', png(200, 120, '206040'))
put('logo/exit.png', png(120, 60, '804020'))
put('frame/newfolder/hp.png', png(240, 28, '302030'))
put('test_0.png', png(384, 160, '101828'))  # boss maps 54, 55: as wide as the map (16 tiles)
put('test_1.png', png(384, 160, '281018'))
for k in range(14):
    put('small_map/%d.png' % k, png(128, 352, '305030'))
for area, n in (('E', 1), ('A', 3), ('B', 4), ('C', 4), ('D', 4)):  # town backdrops
    for k in range(n):
        put('%s%d.png' % (area, k), png(480, 96, '203040'))
# map_img: one 24x24 tileset per area type (map header byte = entry)
TILESETS = ['3a7d2c', '7a6a55', 'c8d8e8', 'a83218', '8a8a9a', '503070']
put('map_img', pack([png(24, 24, c) for c in TILESETS]))

# ---------------------------------------------------------------- music: 8 silent MIDI tracks
MIDI = b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', 5) + bytes([0x8C, 0x00, 0xFF, 0x2F, 0x00])
put('music', pack([MIDI] * 8))  # end of track after 1536 ticks: 8 silent seconds

# ---------------------------------------------------------------- equip_data/part_0..3
def equip(tag, names, start, base, attack=None):
    """base = per-tier (max HP, max energy, attack, defence); part i has (i + 1) x base, +10%/level;
    attack, when given, is each part's attack instead."""
    n = len(names)
    ids = range(n)
    def strings(v):
        return s16(len(v)) + b''.join(bytes([len(s)]) + s.encode('utf-16-be') for s in v)
    def arr(v, fmt):
        return s16(len(v)) + b''.join(struct.pack(fmt, x) for x in v)
    mins = [[b * (i + 1) for i in ids] for b in base]
    if attack:
        mins[2] = attack
    out = strings(names) + strings([tag] * n)
    out += arr([3] * n, 'b')                                         # maxLevels: level cap
    out += arr([1 if i in (0, 1, start) else 3 * i for i in ids], 'b')  # requiredLevels: player level
    out += arr([i % 5 for i in ids], 'b') + arr([0] * n, 'b')        # colorIds, partFlags
    for stat in mins:
        out += arr(stat, '<h')
    for stat in mins:
        out += arr([v // 10 for v in stat], '<h')
    out += arr([100 * (i + 1) ** 2 for i in ids], '<i')              # prices
    assert len(out) <= 1000
    return out


NUM = lambda word, k: ['%s%d' % (word, i + 1) for i in range(k)]
put('equip_data/part_0', equip('装甲', NUM('装甲', 5), 4, (200, 0, 0, 20)))
put('equip_data/part_1', equip('机翼', NUM('机翼', 6), 4, (0, 100, 0, 10)))
# the lasers (from level 27) are the guns that get through the defence of 1000 of map 56's boss
put('equip_data/part_2', equip('主炮', NUM('机枪', 4) + NUM('散弹炮', 5) + NUM('激光炮', 4), 8, (0, 0, 60, 0),
                               [60 * (i + 1) for i in range(9)] + [1400, 1600, 1800, 2000]))
put('equip_data/part_3', equip('副炮', NUM('副炮', 5) + NUM('浮游炮', 5), 4, (0, 0, 100, 0)))

# ---------------------------------------------------------------- the world: map, npcs
W, H = 16, 20
# The boss arenas 54 and 55 are entered by their south gate (GameData.mapLinks), so the mech faces up
# at the boss, which starts on tile (3, 0) with a body 200 wide (columns 3..11) and comes down to
# rest with its bottom near row 8. Only those columns are open: the mech stays under the boss,
# whose underside stops its rises. Map 56 is 20 wide: its boss stands on column 9 and summons
# minions on columns 3 and 16.
SIZES = {56: (20, H)}
ARENAS = (54, 55)


def size(m):
    return SIZES.get(m, (W, H))


def links(m):
    """[(direction, warp tile x, y)] of the gates of map m: up, down, left, right."""
    w, h = size(m)
    return [(0, 8, 0), (1, 8, h - 1), (2, 0, 10), (3, w - 1, 10)]


ROCKS = [(3, 4), (11, 4), (3, 14), (11, 14)]                      # 2x2 rocks on battle maps


def area(m):
    return 0 if m < 16 else 1 if m < 29 else 2 if m < 36 else 3 if m < 44 else 4 if m < 54 else 5


def neighbours(m):
    """[(direction, target map)] from GameData.mapLinks (columns 1..4: up, down, left, right)."""
    return [(d, t) for d, t in enumerate(LINKS_TABLE[m][1:5]) if t != -1]


def read_links():
    src = open(os.path.join(OUT, '..', 'java', 'game', 'GameData.java'), encoding='utf-8').read()
    body = src[src.index('mapLinks = {'):]
    body = body[:body.index('};')]
    return [[int(v) for v in row.split('}')[0].split(',')] for row in body.split('{')[2:]]


LINKS_TABLE = read_links()
assert len(LINKS_TABLE) == 57


def map_chunk(m):
    W, H = size(m)
    blocked = set()
    gaps = set()
    for d, t in neighbours(m):
        _, x, y = links(m)[d]
        gaps |= {(x + k, y) if d < 2 else (x, y + k) for k in (-1, 0, 1)}
    for x in range(W):
        for y in range(H):
            if (x in (0, W - 1) or y in (0, H - 1) or m in ARENAS and not 3 <= x <= 11) and (x, y) not in gaps:
                blocked.add((x, y))
    if area(m) < 4:
        blocked |= {(x + i, y + j) for x, y in ROCKS for i in (0, 1) for j in (0, 1)}
    ground = bytes([0, 0, W, H, 24, 24, 0]) + bytes([0xFF] * (W * H))           # empty: black floor
    walls = bytes([0, 0, W, H, 24, 24, 1, 3, 0, 0, 0])                           # record: kind 3, cell 0
    walls += bytes(0 if (x, y) in blocked else 0xFF for y in range(H) for x in range(W))
    return bytes([W, H, 1, area(m)]) + ground + walls


def obj(kind, x, y, data):
    return s16(0) + bytes([kind, 0, x, y]) + s16(len(data)) + bytes(data) + bytes(4)


ENEMY_TYPES = [(0, 1), (2, 3), (4, 5), (6, 7, 8)]


def objects(m):
    if m == 53:   # the shopkeeper first: enemies[0], the NPC that op 46 (9, 0) waits on
        return [obj(9, 4, 7, [0, 0, 1, 1, 1]), obj(25, 3, 6, [0, 0, 0])]
    if area(m) == 4:
        return [obj(25, 3, 6, [0, 0, 0])]
    if area(m) == 5:
        return []
    types = ENEMY_TYPES[area(m)]
    return [obj(3, x, y, [types[(m + i) % len(types)], 1]) for i, (x, y) in enumerate([(4, 8), (11, 12), (7, 5)])]


def warps(m):
    out = []
    for d, t in neighbours(m):
        back = [e for e, (dd, tt) in enumerate(neighbours(t)) if tt == m]
        assert len(back) == 1, (m, t)
        _, x, y = links(m)[d]
        out.append(bytes([x, y, d + 1, t, back[0]]) + bytes(4))
    return out


def npcs_block(m):
    o, w = objects(m), warps(m)
    body = s16(len(o)) + b''.join(o) + bytes(2) + s16(len(w)) + b''.join(w)
    return s16(len(body)) + body


put('map', pack([map_chunk(m) for m in range(57)]))
put('npcs', bytes([57]) + b''.join(npcs_block(m) for m in range(57)))

# ---------------------------------------------------------------- event: the scripts
def op(code, *values):
    return bytes([code, len(values)]) + bytes(v & 0xFF for v in values)


def say(code, *texts):
    return bytes([code, len(texts)]) + b''.join(struct.pack('>i', len(t)) + t.encode('utf-16-be') for t in texts)


def challenge(x, y, yes, no):
    """Op 25 and its jump table [yes][no] (offsets from the table's end); yes jumps (op 26) past no."""
    head = op(41, x, y) + say(25, '是', '否')
    end = len(head) + 4 + len(yes) + 3 + len(no)
    return head + s16(0) + s16(len(yes) + 3) + yes + bytes([26]) + s16(end) + no


MISSION = (1, 0)   # rarity, power
SCRIPTS = {
    53: [
        # 0: a new game: once the intro (script 7) is over, place the player (it starts at -17, 9)
        #    and greet it; runs once
        op(64, 53, 7) + op(6, 8, 15) + say(18, '沈云龙', '欢迎回到基地。西边是商店，北门外很危险，东边的吴程程有事找你。'),
        # 1: the signpost south of the square: a message, then the picture. A dismissed message
        #    stays over the map until its script ends, so no script ends on op 24 (op 35 ends it)
        op(41, 8, 12) + say(24, '基地广场：四个门通向四方的城镇。') + say(24, '有图') + op(35),
        # 2: on the way to the north gate: a yes/no challenge
        challenge(8, 4, op(29, 0, 1), say(24, '量力而行，准备好了再来。')) + op(35),
        # 3: the story begins as soon as the greeting is read, so no new game walks around it: the
        #    mech breaks down. A finished script 3 on map 53 starts over every map load at level 1
        #    with the first parts (GameCanvas.advanceLoadPhase) until script 4 of map 48 has run
        op(64, 53, 0) + say(18, '沈云龙', '警报！机甲系统故障，一切都要从头开始了。去北方的48号基地修好它。'),
        # 4: the mission offer east of the square (duration = this script, re-armed on quitting)
        op(41, 12, 10) + say(18, '吴程程', '帮我把这封信送到西门的4，10处，好吗？')
        + say(48, '送信', '把信送到西门(4，10)。', '50') + op(47, *MISSION, 0, 50, 53, 4, 0)
        + op(49, 1, 5) + op(50, 0, 4, 10, 50, 0, 0) + op(33),
        # 5: the hand-in, once the mission is complete
        op(51, *MISSION) + op(41, 12, 10) + op(56, *MISSION),
    ],
    # 4: the mech is repaired on arrival, which ends the story's start over (scripts 0..3 do nothing)
    48: [op(35)] * 4 + [say(18, '沈云龙', '机甲修好了，从这里重新出发吧。')],
    50: [op(58, *MISSION) + op(41, 4, 10) + say(18, '沈云龙', '信收到了，回基地交任务吧。')],
}


def event_block(m):
    # last on every map: op 53 marks the map visited for the small map; the second op 53 waits there
    scripts = SCRIPTS.get(m, []) + [op(53) + op(53)]
    if m == 53:   # 7: a new game's intro; op 27 of script 7 on map 53 plays it, then loads map 53
        scripts.append(op(27, 53, 8, 15, 2))
        # 8: the shop: fire next to the shopkeeper; the op 39 loop never sets the done flag
        scripts.append(op(46, 9, 0) + op(19, 13) + op(19, 14) + op(19, 15) + op(19, 27) + op(39, 100))
    body = bytes([len(scripts)]) + b''.join(s16(len(s)) + s for s in scripts)
    return s16(len(body)) + body


put('event', bytes([57]) + b''.join(event_block(m) for m in range(57)))
