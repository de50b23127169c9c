#!/usr/bin/env bash
# Unpacks the AARs that the build copied to <target>/aar-files, puts their classes on the class paths
# (target/classes; androidx.test:monitor in target/test-classes, for the tests only), makes the R classes
# (the app's and each AAR's package) and the resource package with Debian's aapt, then points Robolectric
# at the manifest and that package. Called by the build: scripts/aapt.sh <target dir>
set -euo pipefail
target=$1
base=$(cd "$(dirname "$0")/.." && pwd)
gen=$target/generated-sources/r
mkdir -p "$gen" "$target/test-classes/com/android/tools" "$target/classes"
for file in "$target"/aar-files/*.aar; do
  name=$(basename "$file" .aar)
  dir=$target/aars/$name
  if [ ! -f "$dir/AndroidManifest.xml" ]; then
    mkdir -p "$dir" && (cd "$dir" && jar xf "$file")
    classes=$target/classes
    if [ "$name" = monitor ]; then classes=$target/test-classes; fi
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      if [ -f "$jar" ]; then (cd "$classes" && jar xf "$jar"); fi
    done
  fi
done
rm -rf "$target/classes/META-INF/MANIFEST.MF"
res=() pkgs=()
for aar in "$target"/aars/*/; do
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -n 1)")
  if [ -d "$aar/res" ] && [ -n "$(ls -A "$aar/res")" ]; then
    # aapt1 knows <item type="id" name="x"/>, not the short <id name="x"/>
    find "$aar/res" -path '*/values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
    res+=(-S "$aar/res")
  fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m -J "$gen" -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res[@]}" \
  --auto-add-overlay --extra-packages "$extra" \
  -I /usr/share/android-framework-res/framework-res.apk -F "$target/resources.ap_"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=videodownloader.pinterest.video.download.pinterestdownloader
PROPS
