#!/usr/bin/env python3
"""Gives the packaged strings the type id 1 that R.java names (0x7f01xxxx).

Debian's aapt always makes attr type 1 and strings type 2; this app has no attrs, so the string
type takes id 1 in the resource table of the package given as the argument, and the references
in its binary manifest follow.
Usage: keep_r_ids.py resources.ap_
"""
import struct, sys, zipfile


def swapped(type_id):
    return {1: 2, 2: 1}.get(type_id, type_id)


def patch(arsc):
    data = bytearray(arsc)
    pkg = struct.unpack_from("<H", data, 2)[0]  # the table header's size: the first chunk after it
    pos = pkg + struct.unpack_from("<I", data, pkg + 4)[0]  # skip the global string pool
    chunk_end = pos + struct.unpack_from("<I", data, pos + 4)[0]
    header = struct.unpack_from("<H", data, pos + 2)[0]
    types = pos + struct.unpack_from("<I", data, pos + 268)[0]
    count, _, flags, strings = struct.unpack_from("<IIII", data, types + 8)
    offsets = [struct.unpack_from("<I", data, types + 28 + 4 * i)[0] for i in range(count)]

    def name(i):
        at = types + strings + offsets[i]
        if flags & 0x100:  # UTF-8
            at += 2 if data[at] < 0x80 else 3
            return bytes(data[at:at + data[at - 1]]).decode()
        length = struct.unpack_from("<H", data, at)[0]
        return bytes(data[at + 2:at + 2 + 2 * length]).decode("utf-16-le")

    names = [name(i) for i in range(count)]
    if names[:2] != ["attr", "string"]:
        sys.exit(f"unexpected resource types {names}")
    struct.pack_into("<II", data, types + 28, offsets[1], offsets[0])
    at = pos + header
    while at < chunk_end:
        kind, _, size = struct.unpack_from("<HHI", data, at)
        if kind in (0x0201, 0x0202):  # type and type spec chunks
            data[at + 8] = swapped(data[at + 8])
        at += size
    return bytes(data)


def patch_manifest(xml):
    data = bytearray(xml)
    at = struct.unpack_from("<H", data, 2)[0]
    while at < len(data):
        kind, header, size = struct.unpack_from("<HHI", data, at)
        if kind == 0x0102:  # start element: its attributes' typed values
            start, width, count = struct.unpack_from("<HHH", data, at + header + 8)
            for attr in range(at + header + start, at + header + start + width * count, width):
                if data[attr + 15] == 0x01 and data[attr + 19] == 0x7f:  # a reference into this package
                    data[attr + 18] = swapped(data[attr + 18])
        at += size
    return bytes(data)


PATCHES = {"resources.arsc": patch, "AndroidManifest.xml": patch_manifest}
path = sys.argv[1]
with zipfile.ZipFile(path) as zin:
    entries = [(info, zin.read(info)) for info in zin.infolist()]
with zipfile.ZipFile(path, "w") as zout:
    for info, content in entries:
        zout.writestr(info, PATCHES.get(info.filename, bytes)(content))
