#!/usr/bin/env bash
# Unpacks every AAR that Maven copied to target/aars: its classes go to target/classes (androidx.test
# ones, which only the tests use, to target/test-classes), its res/ to aapt, which makes the R classes
# and the resource package that Robolectric loads.
set -euo pipefail
cd "$(dirname "$0")/.."
target=target
rm -rf "$target/aar" "$target/generated-sources/r"
mkdir -p "$target/aar" "$target/classes" "$target/test-classes" "$target/generated-sources/r"

res_dirs=()
packages=()
# appcompat-v7 first: the leftmost -S wins where values clash.
for aar in $(find "$target/aars" -name '*.aar' | sort | awk '/appcompat-v7/ {print; next} {rest = rest $0 "\n"} END {printf "%s", rest}'); do
  name=$(basename "$(dirname "$(dirname "$aar")")")-$(basename "$(dirname "$aar")")
  dir="$target/aar/$(echo "$aar" | md5sum | cut -c1-8)-$name"
  mkdir -p "$dir"
  unzip -q -o "$aar" -d "$dir"
  dest="$target/classes"
  case "$aar" in */androidx/test/*) dest="$target/test-classes" ;; esac
  for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$dest"
  done
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_dirs+=(-S "$dir/res")
  fi
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk \
  -S src/main/res "${res_dirs[@]}" \
  --extra-packages "$extra" \
  -J "$target/generated-sources/r" -F "$target/kids-zone.ap_"
