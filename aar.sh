#!/usr/bin/env bash
# Run by Maven: unpacks the AARs' classes (androidx.test's for the tests), makes R and the resource apk for Robolectric.
set -e
cd "$(dirname "$0")/target"
mkdir -p classes test-classes/com/android/tools r
res=()
for aar in aar/*.aar; do
  x=x/$(basename "$aar" .aar)
  mkdir -p "$x" && unzip -qo "$aar" -d "$x"
  [ -z "$(ls -A "$x/res" 2>/dev/null)" ] || res+=(-S "$x/res")
  out=classes; [[ $aar != aar/androidx.test.* ]] || out=test-classes
  [ ! -f "$x/classes.jar" ] || unzip -qo "$x/classes.jar" -d "$out"
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J r -F res.apk \
  --extra-packages android.support.v7.appcompat:android.support.compat:android.support.coordinatorlayout:android.support.mediacompat
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.example.vdlo.smbrow\n' \
  "$PWD/../src/main/AndroidManifest.xml" "$PWD/res.apk" > test-classes/com/android/tools/test_config.properties
