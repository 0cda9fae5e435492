#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the AARs that maven-dependency-plugin copied,
# puts their classes on the class paths, and makes R and the resource apk with Debian's aapt,
# then points Robolectric at them (com/android/tools/test_config.properties).
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
CAP=node_modules/@capacitor/android/capacitor/src/main
APP_ID=com.garleria.vfxeditor
res=(-S src/main/res -S "$CAP/res")
packages=com.getcapacitor.android

unpack() { # $1: folder of .aar files, $2: classes folder
    mkdir -p "$2"
    for aar in "$1"/*.aar; do
        [ -e "$aar" ] || continue
        dir="$T/aars/$(basename "$aar" .aar)"
        rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -e "$jar" ] && unzip -qo "$jar" -d "$2"
        done
        if [ -d "$dir/res" ]; then
            # aapt v1 knows neither <id name=".."/> nor the API 31 attribute android:lStar.
            find "$dir/res" -path '*values*' -name '*.xml' -exec sed -i \
                -e 's#<id name="\([^"]*\)"/>#<item type="id" name="\1"/>#g' \
                -e 's#<attr name="android:lStar"/>#<attr name="android_lStar" format="float"/>#g' {} +
            res+=(-S "$dir/res")
        fi
        pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
        [ -n "$pkg" ] && packages="$packages:$pkg"
    done
}
unpack "$T/aar/main" "$T/classes"
unpack "$T/aar/test" "$T/test-classes"

sed "s/\${applicationId}/$APP_ID/g" src/main/AndroidManifest.xml > "$T/AndroidManifest.xml"
rm -rf "$T/assets" && mkdir -p "$T/assets" && cp -r "$CAP/assets/." "$T/assets/"
[ -d src/main/assets ] && cp -r src/main/assets/. "$T/assets/"
mkdir -p "$T/generated-sources/r"
aapt package -f -m --auto-add-overlay --no-version-vectors "${res[@]}" -M "$T/AndroidManifest.xml" \
    -A "$T/assets" -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$packages" -J "$T/generated-sources/r" -F "$T/resources.ap_"

mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<CONF
android_merged_manifest=$PWD/$T/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=$APP_ID
CONF
