#!/usr/bin/env python3
"""Writes a values/public.xml that declares the layouts' ids and pins every resource of src/main/res that the committed R.java
names to R.java's id, so that aapt's table and the committed R class agree.
Usage: public_ids.py R.java RES_DIR OUT_FILE"""
import os, re, sys

r_java, res_dir, out = sys.argv[1:4]
ids = {}
kind = None
for line in open(r_java):
    m = re.match(r"\s*public static final class (\w+)", line)
    if m:
        kind = m.group(1)
    m = re.match(r"\s*public static int (\w+) = (0x[0-9a-f]+);", line)
    if m and kind:
        ids[(kind, m.group(1))] = m.group(2)

present = {}
for folder in os.listdir(res_dir):
    kind = folder.split("-")[0]
    for name in os.listdir(os.path.join(res_dir, folder)):
        path = os.path.join(res_dir, folder, name)
        if kind == "values":
            text = open(path, encoding="utf-8").read()
            for tag, res in re.findall(r'<(string|color|integer|style|dimen|bool|array|string-array)\s+name="([^"]+)"', text):
                present[(tag.replace("string-array", "array"), res.replace(".", "_"))] = res
            for res in re.findall(r'<item\s+type="id"\s+name="([^"]+)"', text):
                present[("id", res)] = res
        else:
            present[(kind, name.split(".")[0])] = name.split(".")[0]
            if name.endswith(".xml"):
                for res in re.findall(r'@\+id/(\w+)', open(path, encoding="utf-8").read()):
                    present[("id", res)] = res

lines = ['<?xml version="1.0" encoding="utf-8"?>', "<resources>"]
# aapt v1 checks public ids before it reads the layouts' @+id, so those ids are declared here too.
for key in sorted(present):
    if key[0] == "id" and key in ids:
        lines.append(f'  <item type="id" name="{present[key]}" />')
for key in sorted(present):
    if key in ids:
        lines.append(f'  <public type="{key[0]}" name="{present[key]}" id="{ids[key]}" />')
lines.append("</resources>")
os.makedirs(os.path.dirname(out), exist_ok=True)
open(out, "w").write("\n".join(lines) + "\n")
