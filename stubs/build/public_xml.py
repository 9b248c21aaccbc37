#!/usr/bin/env python3
"""Build helper, not app code: writes the public.xml that pins every resource res/ defines to the id
R.java gives it, and declares each R.id as an id item, so that aapt's table matches the project's R.java.
Usage: public_xml.py R.java res-dir out.xml"""
import os, re, sys
from xml.etree import ElementTree

r_java, res_dir, out = sys.argv[1:4]
ids, kind = {}, None
for line in open(r_java, encoding="utf-8"):
    m = re.match(r"\s*public static final class (\w+)", line)
    if m:
        kind = m.group(1)
    m = re.match(r"\s*public static final int (\w+) = (-?\d+);", line)
    if m and kind != "styleable":
        ids.setdefault(kind, {})[m.group(1)] = int(m.group(2))

VALUE_TAGS = {"string": "string", "color": "color", "dimen": "dimen", "style": "style", "attr": "attr",
              "bool": "bool", "integer": "integer", "array": "array", "string-array": "array",
              "integer-array": "array", "drawable": "drawable", "plurals": "plurals"}
defined = {}
for folder in sorted(os.listdir(res_dir)):
    kind = folder.split("-")[0]
    path = os.path.join(res_dir, folder)
    for name in sorted(os.listdir(path)):
        if kind != "values":
            defined.setdefault(kind, set()).add(name.split(".")[0])
            continue
        for el in ElementTree.parse(os.path.join(path, name)).getroot().iter():
            tag = el.get("type") if el.tag == "item" else VALUE_TAGS.get(el.tag)
            if tag and el.get("name") and el.tag != "public" and ":" not in el.get("name"):
                defined.setdefault(tag, set()).add(el.get("name"))
defined["id"] = set(ids.get("id", {}))

lines = ['<?xml version="1.0" encoding="utf-8"?>', "<resources>"]
lines += ['  <item type="id" name="%s"/>' % n for n in sorted(ids.get("id", {}))]
for kind in sorted(defined):
    for name in sorted(defined[kind]):
        value = ids.get(kind, {}).get(name.replace(".", "_"))
        if value is not None:
            lines.append('  <public type="%s" name="%s" id="0x%08x"/>' % (kind, name, value & 0xffffffff))
lines.append("</resources>")
with open(out, "w", encoding="utf-8") as f:
    f.write("\n".join(lines) + "\n")
