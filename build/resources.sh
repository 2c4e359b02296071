#!/usr/bin/env bash
# Run by Maven at generate-sources. Maven puts no AAR on a class path: this unpacks the AARs that
# the dependency plugin copied (target/aars, target/test-aars) into target/classes and
# target/test-classes, compiles the app's resources with the libraries' by Debian's aapt into
# target/resources.ap_, generates R classes for the library packages, and writes the
# test_config.properties through which Robolectric finds the manifest and the resources.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
fw=/usr/share/android-framework-res/framework-res.apk
rm -rf $t/aar $t/generated-sources/aapt
mkdir -p $t/aar $t/classes $t/test-classes/com/android/tools $t/generated-sources/aapt

unpack() { # AAR, class folder
  local d=$t/aar/$(basename "$1" .aar) j
  mkdir -p "$d" && unzip -qo "$1" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -qo "$j" -d "$2"
  done
  return 0
}

res=(-S src/main/res)
pkgs=()
for a in $t/aars/*.aar; do
  unpack "$a" $t/classes
  d=$t/aar/$(basename "$a" .aar)
  [ -d "$d/res" ] || continue
  # aapt 1 takes ids only as items, and knows no attribute newer than API 29 (android:lStar).
  find "$d/res" -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/g' \
    -e 's/ android:lStar="[^"]*"//g' -e '/<attr name="android:lStar"/d' {} +
  res+=(-S "$d/res")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
  case $pkg in
    # these R classes are checked in
    com.elrivel.distancesdk|androidx.coordinatorlayout|androidx.recyclerview) ;;
    *) pkgs+=("$pkg") ;;
  esac
done
for a in $t/test-aars/*.aar; do
  [ -f "$t/aars/$(basename "$a")" ] || unpack "$a" $t/test-classes
done

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -I $fw \
  -J $t/generated-sources/aapt --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F $t/resources.ap_

cat > $t/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=th.co.garvanor.touchpoint
PROPS
