#!/bin/bash
# Run by the pom before compiling: unpacks the AARs that Maven copied to target/aars (it puts none
# on a class path), links their resources with src/main/res into one resource apk through Debian's
# aapt, writes an R class for each AAR that has resources, and tells Robolectric where the apk is.
set -e
cd "$(dirname "$0")/target"
rm -rf aar generated-sources/r
mkdir -p aar classes generated-sources/r test-classes/com/android/tools
res=() pkgs=()
for f in aars/*.aar; do
  d=aar/$(basename "$f" .aar)
  unzip -qo "$f" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -qo "$j" -d classes
  done
  if [ -d "$d/res" ]; then
    # aapt 1 rejects the <id name=".."/> shorthand.
    find "$d/res" -path '*values*' -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
    res+=(-S "$d/res")
  fi
  [ -s "$d/R.txt" ] && pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2)")
done
aapt package -f --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -F resources.ap_ -J aar --custom-package "${pkgs[0]}"
# aapt writes one R.java for all of them: copy it into each package.
for p in "${pkgs[@]}"; do
  mkdir -p "generated-sources/r/${p//.//}"
  sed "s/^package .*/package $p;/" aar/R.java > "generated-sources/r/${p//.//}/R.java"
done
echo "android_resource_apk=$PWD/resources.ap_" > test-classes/com/android/tools/test_config.properties
