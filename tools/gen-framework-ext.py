#!/usr/bin/env python3
"""Generator (run by tools/android-prepare.sh into target/framework-ext) of an 'android' resource package that
declares, with their real public IDs, the framework resources added after the API
level of Debian's framework-res.apk (API 29), e.g. android:attr/lStar and
android:color/system_accent1_100.  aapt links against framework-res.apk AND this
package (-I twice); at run time Robolectric's real SDK-35 framework answers those IDs.

usage: tools/gen-framework-ext.py path/to/android-all-15-*.jar [framework-res.apk]
Needs javap (JDK) and aapt.  Output: $FRAMEWORK_EXT_OUT/{AndroidManifest.xml,res/values/*.xml}"""
import os, re, subprocess, sys

jar = sys.argv[1]
fwres = sys.argv[2] if len(sys.argv) > 2 else "/usr/share/android-framework-res/framework-res.apk"
out = os.environ.get("FRAMEWORK_EXT_OUT") or os.path.join(os.path.dirname(os.path.abspath(__file__)), "framework-ext")

dump = subprocess.run(["aapt", "dump", "resources", fwres], capture_output=True, text=True).stdout
have = set()
for m in re.finditer(r"spec resource 0x[0-9a-f]+ android:([a-z]+)/(\S+?):", dump):
    have.add((m.group(1), m.group(2).replace(".", "_")))

TYPES = ["anim", "animator", "array", "attr", "bool", "color", "dimen", "drawable", "fraction",
         "id", "integer", "interpolator", "layout", "mipmap", "plurals", "raw", "string",
         "style", "transition", "xml"]
DEFS = {"attr": '<attr name="{n}"/>', "color": '<color name="{n}">#ff000000</color>',
        "string": '<string name="{n}"></string>', "id": '<item type="id" name="{n}"/>',
        "bool": '<bool name="{n}">false</bool>', "dimen": '<dimen name="{n}">0dp</dimen>',
        "array": '<array name="{n}"/>', "drawable": '<drawable name="{n}">#00000000</drawable>',
        "integer": '<integer name="{n}">0</integer>', "style": '<style name="{n}" parent=""/>'}
FORMATS = {"lStar": "float"}   # give a real format where it matters
rows = []
for t in TYPES:
    r = subprocess.run(["javap", "-constants", "-cp", jar, f"android.R${t}"], capture_output=True, text=True)
    for m in re.finditer(r"public static final int (\w+) = (-?\d+);", r.stdout):
        n, v = m.group(1), int(m.group(2)) & 0xFFFFFFFF
        if (t, n) in have:
            continue
        if t not in DEFS:
            print(f"skip {t}/{n} (no simple definition)", file=sys.stderr)
            continue
        if t == "id" and any(h == ("id", n) for h in have):
            continue
        rows.append((t, n, v))
# ids that were private in API 29 and became public later under another ID clash; skip them
dump_names = {(m.group(1), m.group(2)) for m in re.finditer(r"resource 0x[0-9a-f]+ android:([a-z]+)/(\S+?):", dump)}
rows = [r for r in rows if (r[0], r[1]) not in dump_names]
rows.sort(key=lambda r: r[2])
os.makedirs(os.path.join(out, "res", "values"), exist_ok=True)
with open(os.path.join(out, "AndroidManifest.xml"), "w") as f:
    f.write('<?xml version="1.0" encoding="utf-8"?>\n<manifest xmlns:android='
            '"http://schemas.android.com/apk/res/android" package="android"/>\n')
with open(os.path.join(out, "res", "values", "public.xml"), "w") as f:
    f.write('<?xml version="1.0" encoding="utf-8"?>\n<resources>\n')
    for t, n, v in rows:
        f.write(f'  <public type="{t}" name="{n}" id="0x{v:08x}"/>\n')
    f.write("</resources>\n")
with open(os.path.join(out, "res", "values", "values.xml"), "w") as f:
    f.write('<?xml version="1.0" encoding="utf-8"?>\n<resources>\n')
    for t, n, v in rows:
        d = DEFS[t].format(n=n)
        if t == "attr" and n in FORMATS:
            d = f'<attr name="{n}" format="{FORMATS[n]}"/>'
        f.write("  " + d + "\n")
    f.write("</resources>\n")
print(f"{len(rows)} resources written to {out}")
