#!/usr/bin/env python3
"""Packs the readable resource listings into the binary resources of the jar.

Run from the repository root:  python3 tools/pack.py

Every listing src/main/resources/res/N.txt whose name N is a number holds one value
a line, `TYPE VALUE  # what it is`; blank lines and lines starting with `#` are
skipped. TYPE is one of
    i8 u8 i16 i32   a signed byte, an unsigned byte, a signed short, a signed int
    tid             an id read through GameUtil.pickTable (GameController.pickRandomValue)
    tidA tidB tidC  an id read through GameUtil.tableA, tableB, tableC
    ground          the ground of map listing VALUE, in TileLayer.load's format (see ground())
Values are decimal or 0x hex, optionally negative. Each listing becomes N.bin beside
it, every value packed big-endian. The distinct tid values of all listings (taken
in numeric order of N, then line order) form pickTable, and the tidA/tidB/tidC values
form tableA/tableB/tableC; in N.bin a tid value is replaced by its i16 index into
its table. The four tables are written to res/ids.bin, in the order pickTable,
tableA, tableB, tableC, each as `i16 count, count x i16`, and listed readably in
res/ids.txt. A bad line stops the tool with its file and line number.
"""
import os
import struct
import sys

RES = os.path.join('src', 'main', 'resources', 'res')

# type -> (struct format, lowest value, highest value)
PLAIN = {
    'i8': ('>b', -0x80, 0x7f),
    'u8': ('>B', 0, 0xff),
    'i16': ('>h', -0x8000, 0x7fff),
    'i32': ('>i', -0x80000000, 0x7fffffff),
}
# id type -> table name, in the order of ids.bin
TABLES = [('tid', 'pickTable'), ('tidA', 'tableA'), ('tidB', 'tableB'), ('tidC', 'tableC')]

# the ground: void tiles around a map's diamond, left and right, above and below (so that any view
# inside the layer is covered); the kinds of a cell's ground.
PAD_X, PAD_Y = 8, 20
GROUND_KINDS = 5


def ground(entries):
    """The ground of a map listing (i8 width, i8 height, i32 price, i8 rectangle count x {i8 x, i8 y,
    i8 w, i8 h, u8 flags}, ...) in TileLayer.load's format: i32 0, i32 columns, i32 rows, i32 0,
    i32 0, columns x rows i8 tiles of 16 x 8 pixels, i32 0 column and i32 0 row triples.

    A cell is a 32 x 16 pixel diamond; cell (0, 0)'s top corner is at tile (height + PAD_X, PAD_Y).
    Tile (i, j) is tile (tx, ty) = (i - PAD_X - height, j - PAD_Y) of the map's pixels. With tx + ty
    even its diagonal runs from top-left to bottom-right, between cell (k, m - 1) above and (k, m)
    below, k = (tx + ty) / 2, m = (ty - tx) / 2; with tx + ty odd it runs from bottom-left to
    top-right, between (k - 1, m) above and (k, m) below, k = (tx + ty + 1) / 2,
    m = (ty - tx - 1) / 2. The sheet /img/2100.png holds the 25 pairs of ground kinds of the first
    diagonal, then the 25 of the second. A kind: 0 void (outside the map), 1 floor, 2 floor of an
    odd zone, 3 outside (0x10), 4 wall (0x40).
    """
    values = [value for _, value, _ in entries]
    w, h, rects = values[0], values[1], values[3]
    cells = [0] * (w * h)
    for r in range(rects):
        x0, y0, rw, rh, flags = values[4 + 5 * r:9 + 5 * r]
        for y in range(max(y0, 0), min(y0 + rh, h)):
            for x in range(max(x0, 0), min(x0 + rw, w)):
                cells[y * w + x] = flags

    def kind(cx, cy):
        if not (0 <= cx < w and 0 <= cy < h):
            return 0
        flags = cells[cy * w + cx]
        return 4 if flags & 0x40 else 3 if flags & 0x10 else 2 if flags & 1 else 1

    columns, rows = w + h + 2 * PAD_X, w + h + 2 * PAD_Y
    out = bytearray(struct.pack('>5i', 0, columns, rows, 0, 0))
    for j in range(rows):
        ty = j - PAD_Y
        for i in range(columns):
            tx = i - PAD_X - h
            if (tx + ty) % 2 == 0:
                k, m = (tx + ty) // 2, (ty - tx) // 2
                tile = kind(k, m - 1) * GROUND_KINDS + kind(k, m)
            else:
                k, m = (tx + ty + 1) // 2, (ty - tx - 1) // 2
                tile = GROUND_KINDS * GROUND_KINDS + kind(k - 1, m) * GROUND_KINDS + kind(k, m)
            out.append(tile)
    return out + struct.pack('>2i', 0, 0)


def fail(where, message):
    sys.exit('pack.py: %s: %s' % (where, message))


def parse(path):
    """Returns the (type, value, where) entries of one listing."""
    entries = []
    with open(path, encoding='utf-8') as f:
        for number, line in enumerate(f, 1):
            where = '%s:%d' % (path, number)
            text = line.split('#', 1)[0].strip()
            if not text:
                continue
            parts = text.split()
            if len(parts) != 2:
                fail(where, 'expected `TYPE VALUE`, got %r' % line.rstrip('\n'))
            kind, raw = parts
            if kind not in PLAIN and kind not in dict(TABLES) and kind != 'ground':
                fail(where, 'unknown type %r' % kind)
            try:
                value = int(raw, 0)
            except ValueError:
                fail(where, 'bad number %r' % raw)
            low, high = PLAIN[kind][1:] if kind in PLAIN else PLAIN['i16'][1:]
            if not low <= value <= high:
                fail(where, '%s value %d out of range %d..%d' % (kind, value, low, high))
            entries.append((kind, value, where))
    return entries


def main():
    if not os.path.isdir(RES):
        fail(RES, 'not found; run from the repository root')
    names = sorted((n for n in os.listdir(RES) if n.endswith('.txt') and n[:-4].isdigit()),
                   key=lambda n: int(n[:-4]))
    if not names:
        fail(RES, 'no numbered listings')
    tables = dict((kind, []) for kind, _ in TABLES)
    listings = []
    for name in names:
        path = os.path.join(RES, name)
        entries = parse(path)
        for kind, value, where in entries:
            if kind in tables and value not in tables[kind]:
                tables[kind].append(value)
        listings.append((name[:-4], entries))
    by_number = dict(listings)

    for kind, table in TABLES:
        if len(tables[kind]) > 0x7fff:
            fail(kind, '%s has more than 32767 ids' % table)

    for number, entries in listings:
        out = bytearray()
        for kind, value, where in entries:
            if kind == 'ground':
                if str(value) not in by_number:
                    fail(where, 'no listing %d' % value)
                out += ground(by_number[str(value)])
            elif kind in tables:
                out += struct.pack('>h', tables[kind].index(value))
            else:
                out += struct.pack(PLAIN[kind][0], value)
        with open(os.path.join(RES, number + '.bin'), 'wb') as f:
            f.write(out)
        print('res/%s.bin: %d values, %d bytes' % (number, len(entries), len(out)))

    out = bytearray()
    lines = ['# generated by tools/pack.py from the numbered listings of this folder; do not edit',
             '# ids.bin: four id tables, each `i16 count, count x i16`: pickTable (tid), tableA (tidA),',
             '# tableB (tidB), tableC (tidC). A tid in N.bin is the index of its value in the table.']
    for kind, table in TABLES:
        values = tables[kind]
        out += struct.pack('>h', len(values))
        lines.append('')
        lines.append('i16 %d  # %s count (%s values)' % (len(values), table, kind))
        for index, value in enumerate(values):
            out += struct.pack('>h', value)
            lines.append('i16 %d  # %s[%d]' % (value, table, index))
    with open(os.path.join(RES, 'ids.bin'), 'wb') as f:
        f.write(out)
    with open(os.path.join(RES, 'ids.txt'), 'w', encoding='utf-8') as f:
        f.write('\n'.join(lines) + '\n')
    print('res/ids.bin: %s' % ', '.join('%s %d' % (t, len(tables[k])) for k, t in TABLES))


if __name__ == '__main__':
    main()
