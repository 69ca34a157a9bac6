#!/usr/bin/env bash
# Unpacks the AARs that Maven copied, puts their classes where the compilers and Surefire see them,
# compiles their resources with the app's by Debian's aapt (which writes R) and tells Robolectric
# where the compiled resources are. Run by Maven in generate-sources.
set -euo pipefail
cd "$(dirname "$0")/.."
target=$PWD/target
framework=/usr/share/android-framework-res/framework-res.apk
gen=$target/generated-sources/r
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$gen"

res_args=()
packages=()
for file in "$target"/aar-files/*.aar; do
  aar=$target/aars/$(basename "$file" .aar)
  if [ ! -d "$aar" ]; then
    mkdir -p "$aar"
    unzip -qo "$file" -d "$aar"
    # Two textual fixes that Debian's aapt (API 29) needs.
    if [ -f "$aar/res/values/values.xml" ]; then
      sed -i -e 's|<id name="\([^"]*\)"/>|<item type="id" name="\1"/>|g' \
             -e '/<attr name="android:lStar"\/>/d' "$aar/res/values/values.xml"
    fi
  fi
  for jar in "$aar"/classes.jar "$aar"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$target/classes"
  done
  [ -d "$aar/res" ] && res_args+=(-S "$aar/res")
  package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -n 1)
  # The first commit holds these packages' R classes with fixed values.
  case "$package" in
    ""|androidx.fragment|androidx.lifecycle.runtime|androidx.drawerlayout|androidx.recyclerview) ;;
    *) packages+=("$package") ;;
  esac
done

extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)
aapt package -f -m -J "$gen" -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  -A src/main/assets --auto-add-overlay --extra-packages "$extra" -I "$framework" \
  -F "$target/resources.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.ixvitec.online
PROPS
