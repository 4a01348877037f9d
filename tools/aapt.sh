#!/usr/bin/env bash
# Build step (generate-sources): puts each unpacked AAR's classes.jar into target/classes and links
# src/main/res with the AARs' res/ by Debian's aapt into R classes and the resources apk Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")/.."
out=target; aars=$out/aars; res=$out/aar-res
rm -rf "$res" "$out/generated-sources/r" "$out/aar"; mkdir -p "$res" "$out/classes" "$out/generated-sources/r"
args=(); pkgs=()
for aar in "$aars"/*.aar; do
  name=$(basename "$aar" .aar); dir=$out/aar/$name
  mkdir -p "$dir"; unzip -qo "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$out/classes"
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  if [ -d "$dir/res" ]; then
    cp -r "$dir/res" "$res/$name"
    # aapt v1 refuses <id name="..."/> in values: write it as an item of type id
    find "$res/$name" -path '*values*' -name '*.xml' -exec sed -i 's/<id name="\([^"]*\)"[^>]*\/>/<item type="id" name="\1"\/>/g' {} +
    args+=(-S "$res/$name")
  fi
done
extra=$(printf '%s\n' "${pkgs[@]}" | grep -v '^com.syvorio.mahjong$' | sort -u | paste -sd:)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${args[@]}" -A src/main/assets \
  --extra-packages "$extra" -J "$out/generated-sources/r" -F "$out/resources.ap_"
