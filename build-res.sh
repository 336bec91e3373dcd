#!/bin/bash
# build-res.sh <':'-separated .aar files> <build dir> [framework .apk]   (run in the project dir)
# Unpacks the AARs (classes -> classes/), patches aapt2-only resource syntax so Debian's aapt (v1)
# accepts it, generates final R.java for the app, the chat library and every AAR package, and the .ap_
# + config that Robolectric's binary resource mode loads.
set -euo pipefail; shopt -s nullglob
T=${2:-$PWD/target}; FW=${3:-/usr/share/android-framework-res/framework-res.apk}
rm -rf "$T/aar" "$T/generated-sources/r"; mkdir -p "$T/aar" "$T/classes" "$T/generated-sources/r"
API=$(aapt dump badging "$FW" | sed -n "s/^sdkVersion:'\([0-9]*\)'/\1/p")
res=(); pkgs=(mibelio.chatapplib)
IFS=: read -ra aars <<< "$1"
for f in "${aars[@]}"; do
  d=$T/aar/$(basename "$f" .aar); unzip -qo "$f" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do unzip -qo "$j" -d "$T/classes"; done
  pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
  [ -d "$d/res" ] || continue
  for q in "$d"/res/*-v[0-9]*; do [ "${q##*-v}" -le "$API" ] || rm -rf "$q"; done  # newer than the framework
  find "$d/res" -path '*/values*/*.xml' -exec sed -i -E 's/<id name=/<item type="id" name=/g
    s/<attr format="[^"]*" name="android:/<attr name="android:/g
    s|<dimen name="([^"]+)">([0-9.]+%)</dimen>|<item name="\1" type="dimen" format="fraction">\2</item>|g' {} +
  find "$d/res" -path '*/layout*/*.xml' -exec sed -i 's|"@id/|"@+id/|g' {} +  # forward id references
  res+=(-S "$d/res")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -I "$FW" \
  -J "$T/generated-sources/r" --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F "$T/app.ap_"
mkdir -p "$T/test-classes/com/android/tools"  # Robolectric reads this; only android_resource_apk is required
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=hima.app.alpaga.mamatomo\n' \
  "$T/app.ap_" "$PWD/src/main/AndroidManifest.xml" > "$T/test-classes/com/android/tools/test_config.properties"
