#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the support library's AARs, puts their classes
# in target/classes, and runs Debian's aapt over the app's and the AARs' resources. That writes the
# R classes (the app's and each AAR package's) and target/resources.ap_, which Robolectric loads.
# Usage: bash src/build/aapt.sh <framework-res.apk>
set -euo pipefail
frameworkRes=$1
target=target
rm -rf "$target/aar" && mkdir -p "$target/aar" "$target/classes" "$target/generated-sources/r"
resArgs=()
packages=()
for aar in "$target"/aars/*.aar; do
    dir="$target/aar/$(basename "$aar" .aar)"
    unzip -q -o "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$target/classes" -x 'META-INF/*'
    [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] && resArgs+=(-S "$dir/res")
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done
unzip -q -o -j "$target"/test-aars/monitor-*.aar classes.jar -d "$target/test-aars"
mv "$target/test-aars/classes.jar" "$target/test-aars/monitor-classes.jar"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml -S src/main/res "${resArgs[@]}" \
    -I "$frameworkRes" -J "$target/generated-sources/r" -F "$target/resources.ap_" \
    ${extra:+--extra-packages "$extra"}
