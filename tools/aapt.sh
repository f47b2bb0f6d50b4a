#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aars (classes into target/classes), runs Debian's aapt
# over the app's resources and every AAR's, and tells Robolectric where the resource table is.
set -euo pipefail
target=$1 gen=$2
base=$(cd "$target/.." && pwd)
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$target/classes" "$gen" "$target/aar"
res_args=() packages=()
# The app's assets and the AARs' (Iconify's fonts) go into one folder for aapt and Robolectric.
assets="$target/merged-assets"
rm -rf "$assets" && mkdir -p "$assets"
[ -d "$base/src/main/assets" ] && cp -r "$base/src/main/assets/." "$assets/"
for aar in "$target"/aars/*.aar; do
  dir="$target/aar/$(basename "$aar" .aar)"
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$target/classes"
  fi
  [ -d "$dir/assets" ] && cp -r "$dir/assets/." "$assets/"
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(IFS=:; echo "${packages[*]}")
stubs_res=()
[ -d "$base/stubs/res" ] && stubs_res=(-S "$base/stubs/res")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${stubs_res[@]}" "${res_args[@]}" -A "$assets" \
  --extra-packages "$extra" -I "$framework" -J "$gen" -F "$target/resources.ap_"
# The app's own com.selnebex.SMSAddict.Manifest stays; aapt's would clash with it.
rm -f "$gen/com/selnebex/SMSAddict/Manifest.java"
mkdir -p "$target/classes/com/android/tools"
cat > "$target/classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$assets
android_custom_package=com.selnebex.SMSAddict
PROPS
