#!/usr/bin/env bash
# Unpacks the AARs Maven copied to target/aar, puts their classes on the class path
# (target/classes, test AARs into target/test-classes) and runs Debian's aapt to write R
# for the app and every library package, plus target/app.apk that Robolectric loads.
set -euo pipefail
cd "$(dirname "$0")/.."
x=target/aar-x
rm -rf "$x" && mkdir -p "$x/test" target/classes target/test-classes target/generated-sources/r
for a in target/aar/*.aar; do
  d="$x/$(basename "$a" .aar)"; unzip -qo "$a" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d target/classes; done
  [ -f "$d/res/values/values.xml" ] && sed -i 's/<id name=/<item type="id" name=/g' "$d/res/values/values.xml"
done
for a in target/aar/test/*.aar; do
  [ -f "$a" ] && [ ! -f "target/aar/$(basename "$a")" ] || continue
  d="$x/test/$(basename "$a" .aar)"; unzip -qo "$a" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d target/test-classes
done
res=(); pkgs=()
for d in "$x"/*/; do
  [ -f "$d/AndroidManifest.xml" ] || continue
  [ -d "$d/res" ] && res+=(-S "$d/res")
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1); [ -n "$p" ] && pkgs+=("$p")
done
assets=(); [ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay -I /usr/share/android-framework-res/framework-res.apk \
  -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" "${assets[@]}" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J target/generated-sources/r -F target/app.apk
