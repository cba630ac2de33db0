#!/usr/bin/env bash
# Resource step of the Maven build (pom.xml, generate-sources), run from the project root with
# Capacitor's src/main folder as $1. Debian's aapt v1 builds one resource table from the app's,
# Capacitor's and the AARs' resources:
#   target/generated-sources/r  R classes for Capacitor and each AAR (the app keeps its own R.java)
#   target/app.ap_              the app's resources and assets
#   target/test.ap_             the same plus src/test/res, which Robolectric loads
# It also unpacks each AAR's classes.jar into target/classes for javac and surefire.
set -euo pipefail
cap=$1
t=target
framework=/usr/share/android-framework-res/framework-res.apk
rm -rf "$t/res" "$t/assets" "$t/generated-sources/r"
mkdir -p "$t/res" "$t/assets" "$t/generated-sources/r" "$t/classes" "$t/test-classes/com/android/tools"

sources=(-S src/main/res -S "$cap/res")
packages=com.getcapacitor.android
for file in "$t"/aar/*.aar; do
  name=$(basename "$file" .aar)
  aar=$t/aar/$name
  rm -rf "$aar" && unzip -qo "$file" -d "$aar"
  [ -f "$aar/classes.jar" ] && unzip -qo "$aar/classes.jar" -d "$t/classes"
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && packages="$packages:$pkg"
  [ -d "$aar/res" ] || continue
  # aapt v1 (API 29) refuses <id name=.../>, android:lStar and values-v30 and up.
  cp -r "$aar/res" "$t/res/$name"
  rm -rf "$t/res/$name"/values-v3[0-9]*
  find "$t/res/$name" -name '*.xml' -exec sed -i \
    -e 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' \
    -e '/<attr name="android:lStar"\s*\/>/d' {} +
  sources+=(-S "$t/res/$name")
done

cp -r src/main/assets/. "$cap/assets/." "$t/assets/"

table() {
  aapt package -f --auto-add-overlay --extra-packages "$packages" -I "$framework" \
    -M src/main/AndroidManifest.xml -A "$t/assets" "$@"
}
table -m -J "$t/generated-sources/r" "${sources[@]}" -F "$t/app.ap_"
# The app's R is the committed src/main/java/ir/garrolin/app/R.java.
rm "$t/generated-sources/r/ir/garrolin/app/R.java"
table "${sources[@]}" -S src/test/res -F "$t/test.ap_"

cat > "$t/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$PWD/$t/test.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/$t/assets
android_custom_package=ir.garrolin.app
EOF
