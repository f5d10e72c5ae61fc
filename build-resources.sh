#!/bin/sh -e
# Unpacks the AARs (classes -> target/classes, res -> aapt) and builds the resource APK that
# Robolectric reads, with Capacitor's and each library's R classes in target/gen.
[ -d node_modules/@capacitor/android ] || npm ci --no-audit --no-fund
T=target C=node_modules/@capacitor/android/capacitor/src/main
mkdir -p $T/classes $T/gen $T/assets
S="" P=com.getcapacitor.android
for f in $T/aar/*.aar; do
  d=${f%.aar}; rm -rf $d; unzip -qo $f -d $d
  [ -f $d/classes.jar ] && unzip -qo $d/classes.jar -d $T/classes
  if [ -d $d/res ]; then
    S="$S -S $d/res"  # aapt v1 lacks <id> tags; API-29 framework-res lacks android:lStar
    find $d/res -path '*/values*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/' \
      -e 's/"android:lStar"/"android_lStar" format="float"/' {} +
  fi
  P=$P:$(grep -o 'package="[^"]*"' $d/AndroidManifest.xml | cut -d'"' -f2)
done
cp -r src/main/assets/. $C/assets/. $T/assets/
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res -S $C/res $S \
  -A $T/assets -I /usr/share/android-framework-res/framework-res.apk -F $T/resources.ap_ -J $T/gen \
  --custom-package com.getcapacitor.android --extra-packages $P
