#!/usr/bin/env bash
# Installs Capacitor and the AARs' classes; aapt merges res and assets and writes R for Capacitor and the AARs.
set -euo pipefail
shopt -s nullglob
npm ci
cap=node_modules/@capacitor/android/capacitor/src/main
res=(-S src/main/res -S $cap/res) pkgs=
for aar in target/dependency/*.aar; do
  d=${aar%.aar}; rm -rf "$d"; unzip -q "$aar" -d "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do unzip -qo "$jar" -d target/classes; done
  [ -s "$d/R.txt" ] || continue
  # aapt v1 reads neither <id name=…/> nor android:lStar (newer than API 29)
  mkdir -p "$d/res"; find "$d/res" -name values.xml -exec sed -i 's/<id name=/<item type="id" name=/; /<attr name="android:lStar"\/>/d' {} +
  res+=(-S "$d/res") pkgs+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")
done
# the debug build's merged manifest
sed 's/<application /&android:debuggable="true" /' src/main/AndroidManifest.xml > target/AndroidManifest.xml
mkdir -p target/r
aapt package -f -m --auto-add-overlay -M target/AndroidManifest.xml "${res[@]}" -A src/main/assets -A $cap/assets \
  -I /usr/share/android-framework-res/framework-res.apk -J target/r -F target/resources.ap_ \
  --custom-package com.getcapacitor.android --extra-packages "${pkgs#:}"
# androidx.core reads ColorStateListItem_android_lStar: give it lStar's index
sed -i 's/^\( *public static final int ColorStateListItem_\)lStar = \(.*\)$/&\n\1android_lStar = \2/' target/r/androidx/core/R.java
