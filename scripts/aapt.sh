#!/bin/bash
# Compile app + AAR resources with Debian's aapt (v1) against Debian's framework-res.apk (API 29).
# Inputs: src/main/AndroidManifest.xml, src/main/res, target/aar/aars.txt (from scripts/aars.groovy)
# Outputs: target/generated-sources/r/**/R.java (app + every AAR package), target/resources.ap_,
#          target/robolectric-config/com/android/tools/test_config.properties (on surefire's class path)
set -euo pipefail
cd "$(dirname "$0")/.."
B=$PWD/target
APP_PKG=co.ixtara.reader
FW=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null || { echo "aapt missing: run scripts/setup-ci.sh" >&2; exit 1; }
[ -f "$FW" ] || { echo "$FW missing: run scripts/setup-ci.sh" >&2; exit 1; }
GEN=$B/generated-sources/r
rm -rf "$GEN" "$B/resources.ap_"; mkdir -p "$GEN" "$B/robolectric-config/com/android/tools"
RES=(-S src/main/res); PKGS=()
while read -r pkg dir scope; do
  [ "$scope" = test ] && continue                                  # test-only AARs (androidx.test) have no res
  [ -n "$(ls -A "$dir/res" 2>/dev/null)" ] && RES+=(-S "$dir/res")  # -S order = priority (first wins)
  [ -s "$dir/R.txt" ] && PKGS+=("$pkg")                             # library code reads <pkg>.R only if R.txt non-empty
done < "$B/aar/aars.txt"
# aapt v1 fix-ups of aapt2-era AAR sources (only the unpacked copies under target/aar, idempotent):
#  <id name="x"/>                       -> <item type="id" name="x"/>
#  <attr format=".." name="android:y"/> (format on a framework attr in a styleable) -> <attr name="android:y"/>
#  <dimen name="x">30%</dimen>          -> <item type="dimen" format="fraction" name="x">30%</item>
#  <attr name="android:lStar"/> in core's ColorStateListItem styleable (API 31 attr) -> removed; after aapt,
#    R.styleable.ColorStateListItem_android_lStar is generated as an alias of ColorStateListItem_lStar
#  @id/x used before/without its @+id/x  -> declare every library id in target/aar-ids/res/values/ids.xml
#  res/*-v30 and newer qualifier dirs (need framework resources > API 29) -> removed
find "$B/aar" -mindepth 3 -maxdepth 3 -path '*/res/*' -type d -regextype egrep -regex '.*-v(3[0-9]|[4-9][0-9])(-.*)?$' -exec rm -rf {} +
find "$B/aar" -path '*/res/values*/*.xml' -print0 | xargs -0 -r sed -i -E \
  -e 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
  -e 's#<attr format="[^"]*" name="(android:[^"]+)"#<attr name="\1"#g' \
  -e 's#<attr name="(android:[^"]+)" format="[^"]*"#<attr name="\1"#g' \
  -e 's#<attr name="android:lStar"[[:space:]]*/>##g' \
  -e 's#<dimen name="([^"]+)">([0-9.]+%p?)</dimen>#<item type="dimen" format="fraction" name="\1">\2</item>#g'
mkdir -p "$B/aar-ids/res/values"
{ echo '<?xml version="1.0" encoding="utf-8"?>'; echo '<resources>'
  find "$B/aar" -path '*/res/*' -name '*.xml' ! -path '*/res/values*' -print0 | xargs -0 -r grep -ohE '@\+?id/[A-Za-z0-9_.]+' \
    | sed -E 's#@\+?id/##' | sort -u | sed -E 's#.*#  <item type="id" name="&"/>#'
  echo '</resources>'; } > "$B/aar-ids/res/values/ids.xml"
RES+=(-S "$B/aar-ids/res")
EXTRA=$(printf '%s\n' "${PKGS[@]}" | sort -u | paste -sd:)
set -x
aapt package -f -m --auto-add-overlay --no-version-vectors \
  --min-sdk-version 26 --target-sdk-version 34 \
  -M src/main/AndroidManifest.xml -I "$FW" "${RES[@]}" -A src/main/assets \
  -J "$GEN" --extra-packages "$EXTRA" -F "$B/resources.ap_"
{ set +x; } 2>/dev/null
grep -rlZ 'int ColorStateListItem_lStar' "$GEN" | xargs -0 -r sed -i -E \
  's#^(\s*public static (final )?int ColorStateListItem_lStar\s*=\s*([0-9]+);)#\1\n        public static final int ColorStateListItem_android_lStar = \3;#'
cat > "$B/robolectric-config/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_resource_apk=$B/resources.ap_
android_custom_package=$APP_PKG
PROPS
echo "aapt.sh: $(find "$GEN" -name R.java | wc -l) R.java files, $(stat -c %s "$B/resources.ap_") bytes resources.ap_"
