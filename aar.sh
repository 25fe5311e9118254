#!/usr/bin/env bash
# Build step, run by Maven at generate-sources (see pom.xml): unpacks every AAR that Maven
# copied to target/aar, puts their classes into target/classes, makes R (the app's and the
# libraries') and the resource apk with Debian's aapt, and writes the test_config.properties through which Robolectric finds them.
set -euo pipefail
mkdir -p "$1"
target="$(cd "$1" && pwd)"
base="$(cd "$(dirname "$0")" && pwd)"
aars="$target/aar"; classes="$target/classes"; gen="$target/generated-sources/r"
mkdir -p "$classes" "$gen" "$target/test-classes/com/android/tools"
res=(); pkgs=()
for a in "$aars"/*.aar; do
  d="${a%.aar}/"
  rm -rf "$d" && mkdir -p "$d" && (cd "$d" && jar xf "$a")
  for j in "$d"classes.jar "$d"libs/*.jar; do
    if [ -f "$j" ]; then (cd "$classes" && jar xf "$j"); fi
  done
  if [ -d "$d"res ] && [ -n "$(ls -A "$d"res)" ]; then
    res+=(-S "$d"res)
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d"AndroidManifest.xml | head -n 1)")
  fi
done
rm -rf "$classes/META-INF"
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" \
  "${res[@]}" -I /usr/share/android-framework-res/framework-res.apk -J "$gen" \
  -F "$target/resources.ap_" --extra-packages "$extra"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=vn.tordarix.vgame
PROPS
