#!/usr/bin/env bash
# The Android steps of the Maven build (called by maven-antrun-plugin in generate-sources):
# unpacks the AARs and merges their jars into the class folders, runs Debian's aapt over the
# app's and the AARs' resources (R.java for every package, and the resource apk Robolectric
# reads), copies the app's sources less the kept-out list, and writes Robolectric's config.
set -euo pipefail
base=$1
target=$2
framework=/usr/share/android-framework-res/framework-res.apk

unpack() { # $1 folder of .aar files, $2 class folder to merge their jars into
    [ -d "$1" ] || return 0
    mkdir -p "$2"
    for aar in "$1"/*.aar; do
        [ -e "$aar" ] || continue
        out=$target/aar/$(basename "$aar" .aar)
        if [ ! -f "$out/.done" ] || [ "$aar" -nt "$out/.done" ]; then
            rm -rf "$out"
            mkdir -p "$out"
            unzip -qo "$aar" -d "$out"
            for jar in "$out"/classes.jar "$out"/libs/*.jar; do
                [ -f "$jar" ] && { unzip -qo "$jar" -x "META-INF/*" -d "$2" || [ $? -eq 11 ]; }
            done
            touch "$out/.done"
        fi
    done
}
unpack "$target/aars" "$target/classes"
unpack "$target/test-aars" "$target/test-classes"

# aapt: the app's res first, then each compile AAR's res; every AAR package gets an R too
res_args=(-S "$base/src/main/res")
packages=com.nordenia.stencil.lib:com.twilio.twiliochat
for aar in "$target"/aars/*.aar; do
    out=$target/aar/$(basename "$aar" .aar)
    if [ -d "$out/res" ] && [ -n "$(ls -A "$out/res")" ]; then
        res_args+=(-S "$out/res")
        packages=$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$out/AndroidManifest.xml" | head -n 1)
    fi
done
asset_args=()
[ -d "$base/src/main/assets" ] && asset_args=(-A "$base/src/main/assets")
rm -rf "$target/generated-sources/r"
mkdir -p "$target/generated-sources/r"
aapt package -f -m --auto-add-overlay --no-version-vectors -M "$base/src/main/AndroidManifest.xml" -I "$framework" \
    "${res_args[@]}" "${asset_args[@]}" -J "$target/generated-sources/r" -F "$target/resources.ap_" \
    --extra-packages "$packages"

# the sources that compile: src/main/java less build/kept-out.txt
rm -rf "$target/app-src"
cp -rp "$base/src/main/java" "$target/app-src"
if [ -f "$base/build/kept-out.txt" ]; then
    grep -v '^\s*\(#\|$\)' "$base/build/kept-out.txt" | while read -r f; do
        rm -f "$target/app-src/$f"
    done || true
fi

mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.nordenia.level
EOF
