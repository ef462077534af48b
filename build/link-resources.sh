#!/usr/bin/env bash
# Puts the AARs' classes on the class paths and links the app's, Capacitor's and the AARs' res with
# Debian's aapt, for javac and for Robolectric's binary resources.
#   $1  the build directory (target)   $2  Capacitor's src/main in node_modules
set -euo pipefail
target=$1
capacitor=$2
app=$(cd "$(dirname "$0")/../src/main" && pwd)
framework=/usr/share/android-framework-res/framework-res.apk

unpacked=$target/aar/unpacked
rm -rf "$unpacked" "$target/generated-sources/r" "$target/aapt-r"
mkdir -p "$unpacked" "$target/classes" "$target/test-classes/com/android/tools" \
  "$target/generated-sources/r" "$target/aapt-r"

resources=(-S "$app/res" -S "$capacitor/res")
packages=com.getcapacitor.android
for aar in "$target"/aar/test/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$unpacked/$name
  unzip -q -o "$aar" -d "$dir"
  # AARs of the app's own dependencies join the main classes; the rest only serve the tests.
  classes=$target/test-classes
  [ -f "$target/aar/main/$name.aar" ] && classes=$target/classes
  for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$classes"
  done
  if [ -d "$dir/res" ]; then
    # aapt v1 knows no <id name="x"/> tag.
    find "$dir/res" -name '*.xml' -path '*values*' \
      -exec sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' {} +
    resources+=(-S "$dir/res")
  fi
  package=$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  [ -n "$package" ] && packages=$packages:$package
done

aapt package -f -m --auto-add-overlay --non-constant-id \
  -M "$app/AndroidManifest.xml" "${resources[@]}" -A "$capacitor/assets" \
  -I "$framework" --extra-packages "$packages" \
  -J "$target/aapt-r" -F "$target/resources.ap_"

# The app keeps its own R.java (src/main/java); the libraries get aapt's.
(cd "$target/aapt-r" && find . -name R.java ! -path './com/brivanix/zapyasyncai/*' \
  -exec cp --parents {} "$target/generated-sources/r/" \;)

cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$app/AndroidManifest.xml
android_merged_resources=$app/res
android_merged_assets=$capacitor/assets
android_resource_apk=$target/resources.ap_
android_custom_package=com.brivanix.zapyasyncai
EOF
