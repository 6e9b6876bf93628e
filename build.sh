#!/bin/sh
# Compiles Capacitor's Android source and stubs/ with the app, unpacks the AARs onto the class path,
# and has aapt make the R classes and target/app.apk that Robolectric reads.
set -eu
npm ci --no-audit --no-fund --loglevel=error
cap=node_modules/@capacitor/android/capacitor/src/main
gen=target/generated-sources/android
rm -rf "$gen" && mkdir -p "$gen" target/classes
cp -r "$cap/java/." stubs/. "$gen/"
res="-S src/main/res -S $cap/res" pkgs=""
for file in target/aar/*.aar; do
  aar="${file%.aar}" && rm -rf "$aar" && mkdir "$aar"
  (cd "$aar" && jar xf "../$(basename "$file")" && cd ../../classes && jar xf "../../$aar/classes.jar")
  if [ -f "$aar/res/values/values.xml" ]; then
    sed -i -e 's/<id name=/<item type="id" name=/' -e '/<attr name="android:lStar"\/>/d' "$aar/res/values/values.xml"
    res="$res -S $aar/res"
    pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml")"
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk $res -A "$cap/assets" \
  --custom-package com.getcapacitor.android --extra-packages "${pkgs#:}" -J "$gen" -F target/app.apk
