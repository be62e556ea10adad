#!/usr/bin/env bash
# Run by Maven in generate-sources: unpacks the AARs that copy-dependencies put in target/aar,
# puts the support library's classes into target/classes and makes R with Debian's aapt.
set -e
cd "$(dirname "$0")/target"
for aar in aar/*.aar; do
  dir=${aar%.aar}
  rm -rf "$dir" && mkdir -p "$dir"
  (cd "$dir" && jar xf "../$(basename "$aar")")
done
mkdir -p classes aapt/gen
for jar in aar/com.android.support.*/classes.jar aar/com.android.support.*/libs/*.jar; do
  [ -f "$jar" ] && (cd classes && jar xf "../$jar")
done
rm -rf classes/META-INF
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res \
  -S aar/com.android.support.appcompat-v7/res -I /usr/share/android-framework-res/framework-res.apk \
  -J aapt/gen --extra-packages android.support.v7.appcompat -F aapt/resources.ap_
