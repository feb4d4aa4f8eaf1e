#!/bin/sh
# Unpacks the AARs copied to target/aar-files, compiles src/main/res with their resources (Debian's aapt) into
# target/resources.ap_, generates R for the app and every library package, and writes Robolectric's
# test_config.properties into target/test-config.
set -e
T="$1"
B="$(cd "$(dirname "$0")/.." && pwd)"
RES="" ASSETS="" PKGS="app:app.auth:app.ui:app.mobile.commons"
for f in "$T"/aar-files/*.aar; do
  d="$T/aar/$(basename "$f" .aar)"
  if [ ! -d "$d" ] || [ "$f" -nt "$d" ]; then rm -rf "$d"; mkdir -p "$d"; (cd "$d" && jar xf "$f"); fi
  [ -f "$d/classes.jar" ] || (cd "$d" && jar cf classes.jar AndroidManifest.xml)
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    RES="$RES -S $d/res"
    PKGS="$PKGS:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
  fi
  if [ -d "$d/assets" ]; then ASSETS="$ASSETS -A $d/assets"; fi
done
mkdir -p "$T/generated-sources/r" "$T/test-config/com/android/tools"
aapt package -f -m --auto-add-overlay -M "$B/src/main/AndroidManifest.xml" -S "$B/src/main/res" $RES $ASSETS \
  -I /usr/share/android-framework-res/framework-res.apk -F "$T/resources.ap_" -J "$T/generated-sources/r" \
  --extra-packages "$PKGS"
cat > "$T/test-config/com/android/tools/test_config.properties" <<EOP
android_resource_apk=$T/resources.ap_
android_merged_manifest=$B/src/main/AndroidManifest.xml
android_custom_package=com.coinsglobal.poreceipts
EOP
