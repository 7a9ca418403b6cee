#!/usr/bin/env bash
# Unpacks the AAR dependencies (classes into target/classes), then compiles their
# resources with the app's own through aapt, which writes the R classes and the
# resource package that Robolectric loads.
# Usage: build-res.sh <build dir> <framework-res.apk>
set -euo pipefail
cd "$(dirname "$0")"
out=$1
framework=$2
mkdir -p "$out/classes" "$out/generated-sources/r" "$out/assets/h5"
cp stubs/h5/index.html "$out/assets/h5/index.html" 2>/dev/null || true
res_args=()
packages=com.syvivel.common
for aar in "$out"/aars/*.aar; do
    dir="$out/aar-unpacked/$(basename "$aar" .aar)"
    if [ ! -d "$dir" ]; then
        mkdir -p "$dir"
        unzip -q -o "$aar" -d "$dir"
    fi
    if [ -f "$dir/classes.jar" ]; then
        unzip -q -o "$dir/classes.jar" -d "$out/classes"
    fi
    if [ -d "$dir/res" ]; then
        res_args+=(-S "$dir/res")
    fi
    if [ -s "$dir/R.txt" ]; then
        pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
        packages="$packages:$pkg"
    fi
done
aapt package -f -m --auto-add-overlay --extra-packages "$packages" \
    -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
    -A "$out/assets" -I "$framework" \
    -J "$out/generated-sources/r" -F "$out/resources.ap_"
