#!/bin/bash
# Packages src/main/res with Debian's aapt against the unpacked AARs, puts the AARs' classes
# on the class path and writes the file through which Robolectric finds the package.
set -e
cd "$(dirname "$0")/.."
T=target
FW=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/aar $T/classes $T/test-classes/com/android/tools $T/generated-sources/r
for a in $T/aars/*.aar; do
  n=$(basename "$a" .aar)
  [ -d $T/aar/$n ] || unzip -qo "$a" -d $T/aar/$n
done
pkgs=""
res=""
for d in $T/aar/*/; do
  name=$(basename "$d")
  name=${name##*.}
  dest=$T/classes
  [ "${name##*.}" = monitor ] && dest=$T/test-classes
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $dest
  for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d $dest; done
  if [ -s "$d/R.txt" ] && [ "${name##*.}" != monitor ]; then
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    pkgs="$pkgs:$p"
    [ -d "$d/res" ] && res="$res -S $d/res"
  fi
done
rm -rf $T/generated-sources/r/*
aapt package -f -m --auto-add-overlay --extra-packages "${pkgs#:}" \
  -M src/main/AndroidManifest.xml -S src/main/res $res $( [ -d src/main/assets ] && echo -A src/main/assets ) \
  -I $FW -J $T/generated-sources/r -F $T/resources.ap_
rm -rf $T/generated-sources/r/com/drabeto
cat > $T/test-classes/com/android/tools/test_config.properties <<P
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.drabeto.borrow
P
