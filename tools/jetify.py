#!/usr/bin/env python3
"""Unpacks an AAR's classes.jar into a class folder, pointing the old support-library names that
material-dialogs 0.9.6.0 and materialprogressbar 1.4.2 still use at their AndroidX classes
(class constant pools and the AAR's layout XML). Usage: jetify.py AAR_DIR CLASSES_DIR"""
import os, re, struct, sys, zipfile

MOVES = [
    ("android/support/annotation/", "androidx/annotation/"),
    ("android/support/v4/content/ContextCompat", "androidx/core/content/ContextCompat"),
    ("android/support/v4/content/res/ResourcesCompat", "androidx/core/content/res/ResourcesCompat"),
    ("android/support/v4/graphics/drawable/DrawableCompat", "androidx/core/graphics/drawable/DrawableCompat"),
    ("android/support/v4/graphics/ColorUtils", "androidx/core/graphics/ColorUtils"),
    ("android/support/v4/util/SimpleArrayMap", "androidx/collection/SimpleArrayMap"),
    ("android/support/v4/view/animation/PathInterpolatorCompat", "androidx/core/view/animation/PathInterpolatorCompat"),
    ("android/support/v7/widget/AppCompat", "androidx/appcompat/widget/AppCompat"),
    ("android/support/v7/widget/TintTypedArray", "androidx/appcompat/widget/TintTypedArray"),
    ("android/support/v7/widget/", "androidx/recyclerview/widget/"),
]

def move(name):
    for old, new in MOVES:
        name = name.replace(old, new)
    return name

def jetify_class(data):
    count = struct.unpack(">H", data[8:10])[0]
    out, i, k = [data[:10]], 10, 1
    while k < count:
        tag = data[i]
        if tag == 1:
            n = struct.unpack(">H", data[i + 1:i + 3])[0]
            s = move(data[i + 3:i + 3 + n].decode("utf-8", "surrogatepass")).encode("utf-8", "surrogatepass")
            out.append(bytes([1]) + struct.pack(">H", len(s)) + s)
            i += 3 + n
        else:
            size = {3: 4, 4: 4, 5: 8, 6: 8, 7: 2, 8: 2, 9: 4, 10: 4, 11: 4, 12: 4, 15: 3, 16: 2, 17: 4, 18: 4, 19: 2, 20: 2}[tag]
            out.append(data[i:i + 1 + size])
            i += 1 + size
            k += 1 if tag in (5, 6) else 0
        k += 1
    out.append(data[i:])
    return b"".join(out)

aar, classes = sys.argv[1], sys.argv[2]
with zipfile.ZipFile(os.path.join(aar, "classes.jar")) as jar:
    for entry in jar.namelist():
        if entry.endswith("/"):
            continue
        data = jar.read(entry)
        if entry.endswith(".class") and b"android/support/" in data:
            data = jetify_class(data)
        path = os.path.join(classes, entry)
        os.makedirs(os.path.dirname(path), exist_ok=True)
        with open(path, "wb") as f:
            f.write(data)
for root, _, files in os.walk(os.path.join(aar, "res")):
    for name in files:
        path = os.path.join(root, name)
        if name.endswith(".xml"):
            text = open(path, encoding="utf-8").read()
            if "android.support." in text:
                open(path, "w", encoding="utf-8").write(re.sub(r"android\.support\.[\w.]+", lambda m: move(m.group(0).replace(".", "/")).replace("/", "."), text))
