#!/usr/bin/env bash
# Run by pom.xml (generate-sources). Unzips the AARs that maven-dependency-plugin copied to
# target/aar, puts their classes into target/classes (Maven puts no AAR on a classpath), and runs
# Debian's aapt over the app's, Capacitor's and the AARs' resources: it writes the libraries' R
# classes (the given io.lornerex.phone.R stays the app's) and target/app.apk with the assets,
# which Robolectric reads through src/test/resources/com/android/tools/test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
CAP=node_modules/@capacitor/android/capacitor/src/main
rm -rf $T/aar-x $T/assets $T/lstar
mkdir -p $T/aar-x $T/assets $T/classes $T/generated-sources/aapt $T/lstar/res/values

res=(-S src/main/res -S $CAP/res)
pkgs=()
for aar in $T/aar/*.aar; do
    d=$T/aar-x/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d $T/classes
    done
    if [ -s "$d/R.txt" ]; then
        pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
    fi
    if [ -d "$d/res" ]; then
        # aapt v1 reads no <id name="x"/> in values files.
        find "$d/res" -path '*/values*/*.xml' -exec sed -i 's#<id name="\([^"]*\)"\s*/>#<item name="\1" type="id"/>#g' {} +
        res+=(-S "$d/res")
    fi
done

# android:lStar (API 31) is unknown to Debian's framework-res: a second -I declares it with its real id.
echo '<manifest package="android"/>' > $T/lstar/AndroidManifest.xml
echo '<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/></resources>' \
    > $T/lstar/res/values/lstar.xml
aapt package -f -x -M $T/lstar/AndroidManifest.xml -S $T/lstar/res -F $T/lstar/lstar.apk 2> $T/aapt.log || { cat $T/aapt.log; exit 1; }

cp -r src/main/assets/. $CAP/assets/. $T/assets/
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -A $T/assets \
    -I /usr/share/android-framework-res/framework-res.apk -I $T/lstar/lstar.apk \
    -F $T/app.apk -m -J $T/generated-sources/aapt \
    --custom-package com.getcapacitor.android --extra-packages "$extra" 2> $T/aapt.log \
    || { cat $T/aapt.log; exit 1; }
