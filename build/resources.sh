#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aars (their classes into target/classes), links the
# app's and the libraries' resources with aapt (R classes of the libraries into
# target/generated-sources/aapt) and tells Robolectric where the linked resources are.
set -euo pipefail
cd "$(dirname "$0")/.."
out=target/generated-sources/aapt
rm -rf target/aar "$out"
mkdir -p target/aar "$out" target/classes target/test-classes/com/android/tools
resources=()
packages=()
for aar in target/aars/*.aar; do
  dir=target/aar/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d target/classes
  done
  if [ -d "$dir/res" ]; then
    # aapt v1 knows neither the <id name=…/> shorthand nor android:lStar (API 31).
    find "$dir/res" -path '*values*' -name '*.xml' -exec sed -i -E \
      -e 's#<id name=("[^"]*")\s*/>#<item type="id" name=\1/>#g' \
      -e '/<attr name="android:lStar"\s*\/>/d' {} +
    resources+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${resources[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$out" \
  --custom-package com.google.ar.core.examples.kotlin.helloar.gen \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" -F target/resources.ap_
# The libraries' compiled code reads the styleable index under its android: name.
grep -rl 'ColorStateListItem_lStar' "$out" | xargs -r sed -i -E \
  's/(int ColorStateListItem_lStar\s*=\s*([0-9]+);)/\1 public static final int ColorStateListItem_android_lStar = \2;/'
cat > target/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_resources=$PWD/src/main/res
android_merged_assets=$PWD/src/main/assets
android_resource_apk=$PWD/target/resources.ap_
android_custom_package=com.google.ar.core.examples.kotlin.helloar
PROPS
