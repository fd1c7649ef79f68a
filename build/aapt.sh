#!/usr/bin/env bash
# Build step (app module, generate-sources): Debian's aapt compiles src/main/res, the AARs' res and
# src/main/assets into target/app.ap_ with the R classes of the app's packages and of each AAR, puts
# each AAR's classes.jar on the class path (test-scope AARs on the test class path) and writes the
# test_config.properties that tells Robolectric where the manifest and the resource apk are.
set -euo pipefail
app=$(cd "$(dirname "$0")/../app" && pwd)
src=$(cd "$app/../src/main" && pwd)
target="$app/target"
gen="$target/generated-sources/r"
packages="com.wk.mobilesignaar:com.pelverix.pdf.reader:com.tellafen.identity:com.artifex.mupdf:com.elnovex.epen:com.wk.checkupdatelibrary"
args=()
mkdir -p "$gen" "$target/classes" "$target/test-classes/com/android/tools"
for kind in aar aar-test; do
  into=classes; [ "$kind" = aar-test ] && into=test-classes
  for aar in "$target/$kind"/*.aar; do
    dir="${aar%.aar}"
    [ -d "$dir" ] || (mkdir -p "$dir" && cd "$dir" && unzip -qo "$aar")
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$jar" ] && (cd "$target/$into" && unzip -qo "$jar" -x 'META-INF/*' || [ $? = 11 ])
    done
    if [ "$kind" = aar ] && [ -d "$dir/res" ]; then
      args+=(-S "$dir/res")
      packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)"
    fi
  done
done
assets=()
[ -d "$src/assets" ] && assets=(-A "$src/assets")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$src/AndroidManifest.xml" -S "$src/res" "${args[@]}" "${assets[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$packages" -J "$gen" -F "$target/app.ap_"
# the manifest declares a permission, so aapt writes a Manifest class; src/main's own one stands for it
rm -f "$gen/com/wk/mobilesign/Manifest.java"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$src/AndroidManifest.xml
android_resource_apk=$target/app.ap_
android_custom_package=com.wk.mobilesign
PROPS
