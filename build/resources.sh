#!/bin/sh
# Run by Maven in generate-sources, after the AARs are copied to target/aar: puts their classes in
# target/classes, makes R and the resource apk with Debian's aapt, and tells Robolectric where they are.
set -e
top=$(pwd)
cd target
res= pkgs=
for aar in aar/*.aar; do
  d=${aar%.aar}
  rm -rf "$d" && unzip -qo "$aar" -d "$d"
  unzip -qo "$d/classes.jar" -d classes -x 'META-INF/*'
  if [ -d "$d/res" ]; then
    res="$res -S $d/res"
    pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)"
  fi
done
rm -rf r && mkdir -p r test-classes/com/android/tools
aapt package -f -m -J r -M "$top/src/main/AndroidManifest.xml" -S "$top/src/main/res" $res -A "$top/src/main/assets" \
  --auto-add-overlay --extra-packages "${pkgs#:}" -I /usr/share/android-framework-res/framework-res.apk -F res.apk
# src/main/java/com/google/android/material/R$xml.java stands for material's nested class R.xml.
sed -i '/public static final class xml {/,/}/d' r/com/google/android/material/R.java
cat > test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_resource_apk=$top/target/res.apk
android_merged_assets=$top/src/main/assets
android_custom_package=com.devforfun.rusbesounds
PROPS
