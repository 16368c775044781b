#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aars: their classes join target/classes, and their
# res join the app's and Capacitor's in one resource table that Debian's aapt builds, writing the
# libraries' R classes on the way (the app's own R.java is committed and pinned by public.xml).
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
CAP=node_modules/@capacitor/android/capacitor/src/main
R=$T/generated-sources/r
rm -rf $T/aar $R
mkdir -p $T/aar $T/classes $R
res=(-S src/main/res -S $CAP/res)
pkgs=com.getcapacitor.android
for aar in $T/aars/*.aar; do
    d=$T/aar/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -qo "$jar" -d $T/classes; fi
    done
    [ -d "$d/res" ] || continue
    # aapt v1 knows neither the <id name="x"/> shorthand nor API 31's android:lStar.
    find "$d/res" -name '*.xml' -exec sed -i \
        -e 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' \
        -e 's/<attr name="android:lStar"\/>/<attr format="float" name="android_lStar"\/>/' {} +
    res+=(-S "$d/res")
    pkgs+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
done
# The API-29 framework that aapt knows has no "specialUse" service type (API 34): aapt gets a copy
# without it; the tests read the manifest itself.
sed 's/ android:foregroundServiceType="specialUse"//' src/main/AndroidManifest.xml > $T/AndroidManifest.xml
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M $T/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk \
    "${res[@]}" -A $CAP/assets -J $R --extra-packages "$pkgs" -F $T/app.ap_
rm $R/com/brasania/translator/R.java
