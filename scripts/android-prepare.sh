#!/usr/bin/env bash
# Build step run by Maven (generate-sources): puts the AARs' classes on the class paths, compiles
# the app's and the libraries' resources with Debian's aapt into the apk Robolectric loads, writes
# an R class for each library package, and builds the native engine stand-in (stubs/libfeem.c).
set -euo pipefail
cd "$(dirname "$0")/.."
CAP=${1:-node_modules/@capacitor/android/capacitor/src/main}
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aar" "$T/aar-res" "$T/generated-sources/r" "$T/native"
mkdir -p "$T/aar" "$T/aar-res" "$T/generated-sources/r" "$T/native" "$T/classes" "$T/test-classes/com/android/tools"

# Unpacks one AAR's classes (classes.jar and libs/*.jar) into a class folder; prints
# "package=R.txt" when it has resource symbols.
unpack() {
  local aar=$1 classes=$2 name dir
  name=$(basename "$aar" .aar)
  dir="$T/aar/$name"
  unzip -qo "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$classes" -x 'META-INF/MANIFEST.MF' 'module-info.class' 'META-INF/versions/*' >/dev/null 2>&1
  done
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    cp -r "$dir/res" "$T/aar-res/$name"
  fi
  if [ -s "$dir/R.txt" ]; then
    echo "$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)=$dir/R.txt"
  fi
}

packages=""
for aar in "$T"/aars/main/*.aar; do
  packages="$packages $(unpack "$aar" "$T/classes")"
done
for aar in "$T"/aars/all/*.aar; do
  [ -f "$T/aars/main/$(basename "$aar")" ] && continue
  packages="$packages $(unpack "$aar" "$T/test-classes")"
done

# aapt v1 with the API-29 framework: <id name="x"/> becomes an id item, and android:lStar (newer than
# the framework) becomes a local attribute so ColorStateListItem_android_lStar still exists.
find "$T/aar-res" -path '*/values*' -name '*.xml' -print0 | xargs -0 -r sed -i -E \
  -e 's#<id name="([^"]*)"[[:space:]]*/>#<item name="\1" type="id"/>#g' \
  -e 's#android:lStar#lStar#g'
find "$T/aar-res" -type d -name 'values*-v3[1-9]' -prune -exec rm -rf {} +

res_args=(-S src/main/res -S "$CAP/res")
for d in "$T"/aar-res/*; do res_args+=(-S "$d"); done
mkdir -p "$T/aapt-gen" "$T/assets"
cp -r "$CAP/assets/." "$T/assets/"
aapt package -f --auto-add-overlay --non-constant-id --no-version-vectors \
  -M src/main/AndroidManifest.xml "${res_args[@]}" -A "$T/assets" \
  -I "$FRAMEWORK" -J "$T/aapt-gen" -F "$T/resources.ap_"

# One R per library package with the merged ids; the app keeps its own R.java.
python3 scripts/library-r.py "$T/aapt-gen/R.java" "$T/generated-sources/r" 'com.getcapacitor.android=*' $packages

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/$T/assets
android_custom_package=com.zalletor.airsend.android
PROPS

JAVA_HOME_DIR=$(dirname "$(dirname "$(readlink -f "$(which javac)")")")
gcc -shared -fPIC -O1 -I"$JAVA_HOME_DIR/include" -I"$JAVA_HOME_DIR/include/linux" \
  -o "$T/native/libfeem.so" stubs/libfeem.c
gcc -shared -fPIC -o "$T/native/libc++_shared.so" -x c /dev/null
