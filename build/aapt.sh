#!/usr/bin/env bash
# Unpacks the AAR dependencies and makes R for the app and its libraries with Debian's aapt2.
# Usage: aapt.sh <basedir> <target>
set -euo pipefail
base=$1
target=$2
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$target/classes" "$target/flat" "$target/generated-sources/r" "$target/test-classes/com/android/tools"
packages=()
resources=()
for aar in "$target"/aar/*.aar; do
    [ -e "$aar" ] || continue
    name=$(basename "$aar" .aar)
    dir="$target/aar/$name"
    if [ ! -d "$dir" ]; then
        mkdir -p "$dir"
        unzip -q -o "$aar" -d "$dir"
        [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$target/classes" -x 'META-INF/*'
        if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
            aapt2 compile --dir "$dir/res" -o "$target/flat/$name.zip"
        fi
    fi
    if [ -f "$target/flat/$name.zip" ]; then
        resources+=(-R "$target/flat/$name.zip")
        packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
    fi
done
aapt2 compile --dir "$base/src/main/res" -o "$target/flat/app.zip"
extra=$(IFS=:; echo "${packages[*]}")
aapt2 link --auto-add-overlay ${extra:+--extra-packages "$extra"} \
    --java "$target/generated-sources/r" \
    --manifest "$base/src/main/AndroidManifest.xml" \
    -A "$base/src/main/assets" \
    -I "$framework" "${resources[@]}" -R "$target/flat/app.zip" \
    -o "$target/resources.ap_"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$target/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=jp.gartador.modssendai
EOF
