#!/bin/sh
# Run by Maven before compiling, in place of Android's Gradle plugin: installs Capacitor from npm,
# unpacks the AARs Maven copied and links all resources with Debian's aapt.
set -e
[ -d node_modules ] || npm ci
cap=$PWD/node_modules/@capacitor/android/capacitor/src/main
cd target
mkdir -p tmp r assets
res= pkgs=
unpack() { # the AAR, where its classes go
  d=${1%.aar}
  rm -rf $d && unzip -qo $1 -d $d && unzip -qo $d/classes.jar -d $2
  if [ -d $d/res ]; then
    # aapt 1 knows ids only as items.
    find $d/res -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
    res="$res -S $d/res"
    pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)"
  fi
}
for a in aar/*.aar; do unpack $a classes; done
for j in aar/*.jar; do unzip -qo $j -d classes; done
aapt package -f -x -M ../stubs/lstar/AndroidManifest.xml -S ../stubs/lstar/res -F lstar.apk
cp -r ../src/main/assets/. $cap/assets/. assets/
aapt package -f --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res -S $cap/res $res \
  -I /usr/share/android-framework-res/framework-res.apk -I lstar.apk -A assets -m -J r -F resources.ap_ \
  --custom-package com.getcapacitor.android --extra-packages ${pkgs#:} 2>aapt.log || { cat aapt.log; exit 1; }
for a in testaar/*.aar; do unpack $a test-classes; done
