#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the support library AARs that Maven copied to
# target/aar, puts their classes on the class path, makes R and the resource table with Debian's aapt,
# and writes the file through which Robolectric finds the app's resources, manifest and assets.
set -euo pipefail
cd "$(dirname "$0")/.."
base=$(pwd)
gen=target/generated-sources/r
mkdir -p "$gen" target/classes target/test-classes/com/android/tools
res_args=(-S src/main/res)
packages=()
for aar in target/aar/*.aar; do
  dir=${aar%.aar}
  rm -rf "$dir" && mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
  case "$(basename "$dir")" in
    monitor-*|espresso-*) dest=target/test-classes ;;
    *) dest=target/classes ;;
  esac
  [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$dest"
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] && [ "$dest" = target/classes ]; then
    res_args+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -J "$gen" -M src/main/AndroidManifest.xml "${res_args[@]}" \
  -A src/main/assets --extra-packages "$extra" \
  -I /usr/share/android-framework-res/framework-res.apk -F target/resources.ap_
cat > target/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$base/target/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$base/src/main/assets
android_custom_package=com.callera.nissasabyanfull
PROPS
