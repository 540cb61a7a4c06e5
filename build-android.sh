#!/bin/bash
# Puts the aars' classes on the classpath and compiles the app's resources with Debian's aapt
# into R.java and the resource package that Robolectric reads. Called by Maven (generate-sources)
# with the target folder; the aars were copied there by maven-dependency-plugin.
set -euo pipefail
cd "$(dirname "$0")"
T="$1"
X="$T/aar-x"
rm -rf "$X" "$T/assets" "$T/generated-sources/r"
mkdir -p "$X" "$T/assets" "$T/generated-sources/r" "$T/classes" "$T/test-classes"

# unpack AAR INTO: the aar's classes.jar and libs/*.jar into the class folder INTO
unpack() {
    local dir="$X/$(basename "$1" .aar)"
    unzip -qo "$1" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$2"
    done
    rm -f "$2/module-info.class" "$2/META-INF/MANIFEST.MF"
}

res_args=(-S src/main/res)
packages=()
for aar in "$T"/aars/main/*.aar; do
    unpack "$aar" "$T/classes"
    dir="$X/$(basename "$aar" .aar)"
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        # aapt (v1) reads neither <id name=".."/> nor a format on a redeclared android: attr
        find "$dir/res" -path '*/values*' -name '*.xml' -exec perl -pi -e '
            s#<id name="([^"]*)"\s*/>#<item type="id" name="$1"/>#g;
            s#(<attr[^>]*name="android:[^"]*"[^>]*?)\s+format="[^"]*"#$1#g;
            s#(<attr[^>]*?)\s+format="[^"]*"([^>]*name="android:)#$1$2#g;' {} +
        res_args+=(-S "$dir/res")
    fi
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
    [ -d "$dir/assets" ] && cp -r "$dir/assets/." "$T/assets/"
done
for aar in "$T"/aars/test/*.aar; do
    [ -f "$T/aars/main/$(basename "$aar")" ] || unpack "$aar" "$T/test-classes"
done
[ -d src/main/assets ] && cp -r src/main/assets/. "$T/assets/"

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk \
    "${res_args[@]}" -A "$T/assets" -J "$T/generated-sources/r" \
    --extra-packages "$extra" -F "$T/resources.ap_"
