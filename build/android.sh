#!/usr/bin/env bash
# Build step run by Maven (generate-sources): the AARs copied to target/aar are unpacked, their
# classes go into target/classes, and Debian's aapt links the app's and the AARs' resources into
# R classes and a resources apk that Robolectric reads.
set -euo pipefail
target=$1
base=$(cd "$target/.." && pwd)
cd "$target"
rm -rf gen-r aar-x && mkdir -p classes gen-r aar-x test-classes/com/android/tools
res=() pkgs=()
for aar in aar/*.aar; do
  dir=aar-x/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && (cd classes && unzip -qo "../$dir/classes.jar")
  [ -d "$dir/res" ] && res+=(-S "$dir/res")
  [ -d "$dir/res" ] && [ -n "$(ls "$dir/res")" ] && pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done
extra=$(IFS=:; echo "agency.ratin.ratinads:${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J gen-r --extra-packages "$extra" -F resources.ap_
cat > test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=xyz.foxinia.igdownloader
PROPS
