#!/usr/bin/env bash
# Unpacks the AARs that maven-dependency-plugin copied into target/aar (and target/aar-test), puts
# their classes into target/classes (and target/test-classes), has Debian's aapt make R for the app
# and for each library with resources, and the resource package with the assets, and tells
# Robolectric where the manifest and that package are.
set -euo pipefail
cd "$(dirname "$0")/.."
base=$PWD
framework=$1
target=$base/target

unpack() { # AAR folder, class folder
    mkdir -p "$2"
    for f in "$1"/*.aar; do
        d=${f%.aar}
        rm -rf "$d" && mkdir -p "$d"
        (cd "$d" && jar xf "$f")
        for j in "$d"/classes.jar "$d"/libs/*.jar; do
            if [ -f "$j" ]; then (cd "$2" && jar xf "$j"); fi
        done
    done
}
unpack "$target/aar" "$target/classes"
unpack "$target/aar-test" "$target/test-classes"

# The libraries with resources, dependents before dependencies: the leftmost -S wins.
res=(-S src/main/res)
packages=()
for name in material appcompat appcompat-resources viewpager2 recyclerview transition coordinatorlayout cardview core; do
    res+=(-S "$target/aar/$name/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$target/aar/$name/AndroidManifest.xml" | head -n 1)")
done
mkdir -p "$target/generated-sources/r"
aapt package -f -m --auto-add-overlay -I "$framework" -M src/main/AndroidManifest.xml "${res[@]}" \
    -A src/main/assets -J "$target/generated-sources/r" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" -F "$target/priratix.ap_"

config=$target/test-classes/com/android/tools
mkdir -p "$config"
cat > "$config/test_config.properties" <<PROPERTIES
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/priratix.ap_
android_custom_package=com.priratix.priratix
PROPERTIES
