#!/bin/bash
# Unpacks the AAR dependencies (classes into target/classes, res for aapt) and makes R and the
# resource package Robolectric reads, with Debian's aapt.
set -e
T=target; mkdir -p $T/test $T/classes $T/aar $T/generated-sources/r $T/test-classes/com/android/tools
S=(); P=()
for a in $T/aars/*.aar; do
  n=$(basename "$a" .aar); d=$T/aar/$n
  if [ ! -d "$d" ]; then mkdir -p "$d"; (cd "$d" && jar xf "../../../$a"); (cd $T/classes && jar xf "../aar/$n/classes.jar"); fi
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    # aapt1 reads no <id> tag: written as the <item type="id"> it knows.
    find "$d/res" -name '*.xml' -path '*values*' -exec sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
    # nor attributes newer than Debian's framework-res (API 29) in styleables.
    find "$d/res" -name '*.xml' -path '*values*' -exec sed -i -E '/<attr name="android:(lStar|fontVariationSettings|ttcIndex)"[[:space:]]*\/>/d' {} +
    S+=(-S "$d/res"); P+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2)")
  fi
done
X=$(IFS=:; echo "${P[*]}")
# Tests host composables in ComponentActivity, as Compose's ui-test-manifest would merge it in;
# Robolectric reads the activities from the manifest packed in app.ap_.
sed 's#</application>#<activity android:name="androidx.activity.ComponentActivity" android:exported="true"/></application>#' \
  src/main/AndroidManifest.xml > $T/test/AndroidManifest.xml
aapt package -f -m --auto-add-overlay -J $T/generated-sources/r -M $T/test/AndroidManifest.xml -S src/main/res "${S[@]}" \
  -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk ${X:+--extra-packages $X} -F $T/app.ap_
cat > $T/test-classes/com/android/tools/test_config.properties <<P
android_resource_apk=$PWD/$T/app.ap_
android_merged_manifest=$PWD/$T/test/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_custom_package=com.fenbedor.golden_shine_app
P
