#!/usr/bin/env bash
# Called by exec-maven-plugin in generate-sources (after maven-dependency-plugin has
# copied every AAR of the graph to target/aar/main and target/aar/test).
#  1. unzips each AAR; its classes.jar (+ libs/*.jar) go into target/classes
#     (test-only AARs into target/test-classes), so javac, kotlinc and surefire see them;
#  2. runs Debian's aapt over the app's res + every AAR's res, generating R.java for the
#     app package and (--extra-packages) for every library package that has an R.txt,
#     and a binary resource package target/android/resources.ap_;
#  3. writes com/android/tools/test_config.properties for Robolectric (binary resources).
set -euo pipefail

BASEDIR=${BASEDIR:-$(cd "$(dirname "$0")/.." && pwd)}
TARGET=${TARGET:-$BASEDIR/target}
AAPT=${AAPT:-aapt}
FRAMEWORK_RES=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
FRAMEWORK_EXT=${FRAMEWORK_EXT:-$TARGET/framework-ext}   # "none" = link against framework-res.apk only
MIN_SDK=${MIN_SDK:-21}
TARGET_SDK=${TARGET_SDK:-33}
A=$TARGET/android              # work dir: unzipped AARs, manifest, resources.ap_, R.txt
GEN=$TARGET/generated-sources/r

rm -rf "$A" "$GEN"
mkdir -p "$A/aar" "$GEN" "$TARGET/classes" "$TARGET/test-classes/com/android/tools"

unzip_to() { # zip dest
  if command -v unzip >/dev/null; then unzip -qo "$1" -d "$2"
  else (cd "$2" && jar xf "$1"); fi
}
pkg_of() { sed -n 's/.*package="\([^"]*\)".*/\1/p' "$1" | head -n1; }

LIB_RES=() LIB_ASSETS=() EXTRA=()
for scope in main test; do
  dest=$TARGET/classes; [ "$scope" = test ] && dest=$TARGET/test-classes
  for aar in "$TARGET/aar/$scope"/*.aar; do
    [ -e "$aar" ] || continue
    d=$A/aar/$(basename "$aar" .aar)
    mkdir -p "$d"; unzip_to "$aar" "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -f "$j" ] && unzip_to "$j" "$dest"
    done
    [ "$scope" = main ] || continue
    [ -n "$(ls -A "$d/res" 2>/dev/null)" ] && LIB_RES+=(-S "$d/res")
    [ -n "$(ls -A "$d/assets" 2>/dev/null)" ] && LIB_ASSETS+=(-A "$d/assets")
    [ -s "$d/R.txt" ] && EXTRA+=("$(pkg_of "$d/AndroidManifest.xml")")
  done
done
rm -rf "$TARGET/classes/META-INF/MANIFEST.MF"

# aapt2-only syntax in library resources (<macro>, <id>, duplicate styleable attrs) -> aapt v1
[ ${#LIB_RES[@]} -gt 0 ] && python3 "$BASEDIR/tools/aar-res-fix.py" $(printf '%s\n' "${LIB_RES[@]}" | grep -v '^-S$')

# Manifest: the app's own (no merge of library manifests); add package/uses-sdk if absent.
M=$A/AndroidManifest.xml
cp "$BASEDIR/src/main/AndroidManifest.xml" "$M"
APP_PACKAGE=${APP_PACKAGE:-$(pkg_of "$M")}
grep -q 'package=' "$M" || perl -0pi -e "s/<manifest\\b/<manifest package=\"$APP_PACKAGE\"/" "$M"
sed -i "s/\${applicationId}/$APP_PACKAGE/g" "$M"
grep -q '<uses-sdk' "$M" || perl -0pi -e \
  "s|(<manifest\\b[^>]*>)|\$1\n    <uses-sdk android:minSdkVersion=\"$MIN_SDK\" android:targetSdkVersion=\"$TARGET_SDK\"/>|" "$M"

# framework-res.apk of Debian is API 29: add the public IDs of API 30-35 resources
# (android:attr/lStar, android:color/system_*, ...) as a second 'android' package.
INCLUDES=(-I "$FRAMEWORK_RES")
if [ "$FRAMEWORK_EXT" != none ]; then
  [ -f "$FRAMEWORK_EXT/res/values/public.xml" ] || FRAMEWORK_EXT_OUT=$FRAMEWORK_EXT \
    python3 "$BASEDIR/tools/gen-framework-ext.py" "$ANDROID_ALL" "$FRAMEWORK_RES" >/dev/null
  "$AAPT" package -f -x -M "$FRAMEWORK_EXT/AndroidManifest.xml" -S "$FRAMEWORK_EXT/res" -F "$A/framework-ext.apk"
  INCLUDES+=(-I "$A/framework-ext.apk")
fi

APP_RES=() APP_ASSETS=()
if [ -d "$BASEDIR/src/main/res" ]; then   # a copy, so the same fixes apply to the app's res
  cp -r "$BASEDIR/src/main/res" "$A/app-res"; APP_RES=(-S "$A/app-res")
  python3 "$BASEDIR/tools/aar-res-fix.py" "$A/app-res"
  # the first-commit R classes of androidx.recyclerview and play-core's client keep their numbers: pin them
  # (not the attrs: aapt v1 needs attr as the first type, so RecyclerView's own XML attributes stay unread)
  python3 - "$A/app-res/values/pinned-ids.xml" "$BASEDIR"/src/main/java/androidx/recyclerview/R.java \
      "$BASEDIR"/src/main/java/com/google/android/play/core/client/R.java <<'PY'
import re, sys
out, t = ['<resources>'], None
for line in open(sys.argv[2]).read().splitlines() + open(sys.argv[3]).read().splitlines():
    t = (re.findall(r'class (\w+) \{', line) or [t])[0]
    for name, num in re.findall(r'int (\w+) = (\d+);', line) if t not in ('attr', 'styleable') else []:
        out.append('<public type="%s" name="%s" id="0x%08x"/>' % (t, name.replace('_', '.') if t == 'style' else name, int(num)))
open(sys.argv[1], 'w').write('\n'.join(out + ['</resources>']))
PY
fi
[ -d "$BASEDIR/src/main/assets" ] && APP_ASSETS=(-A "$BASEDIR/src/main/assets")
EXTRA_PKGS=$(printf '%s\n' "${EXTRA[@]}" | grep -vxE "$APP_PACKAGE|androidx.recyclerview|com.google.android.play.core.client" | sort -u | paste -sd: -)

# aapt prints harmless "entry count inconsistent" warnings for the two 'android' packages
"$AAPT" package -f -m --auto-add-overlay --no-crunch \
  -M "$M" "${INCLUDES[@]}" \
  "${APP_RES[@]}" "${LIB_RES[@]}" "${APP_ASSETS[@]}" "${LIB_ASSETS[@]}" \
  --min-sdk-version "$MIN_SDK" --target-sdk-version "$TARGET_SDK" \
  ${EXTRA_PKGS:+--extra-packages "$EXTRA_PKGS"} \
  --output-text-symbols "$A" -J "$GEN" -F "$A/resources.ap_" \
  2> >(grep -vE 'ResTable_typeSpec entry count inconsistent|is beyond type entryCount|is larger than entry count|Package not found for resource #0101' >&2)

cat > "$TARGET/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$M
android_resource_apk=$A/resources.ap_
android_custom_package=$APP_PACKAGE
EOF
echo "android-prepare: $(ls "$TARGET/aar/main" | wc -l) main AARs, $(ls "$TARGET/aar/test" 2>/dev/null | wc -l) test AARs," \
     "R for $APP_PACKAGE + $(echo "$EXTRA_PKGS" | tr ':' '\n' | grep -c .) library packages -> $A/resources.ap_"
