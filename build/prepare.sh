#!/usr/bin/env bash
# Unpacks the support library AARs that Maven copied to target/aars, links the resources with
# Debian's aapt (R.java and target/resources.apk) and points Robolectric at the linked apk.
set -euo pipefail
cd "$(dirname "$0")/.."
root=$(pwd)
t=${1:-$root/target}
rm -rf "$t/aar" "$t/generated-sources/aapt"
mkdir -p "$t/aar" "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/aapt" src/main/assets
res_args=(-S src/main/res)
for aar in "$t"/aars/*.aar; do
    name=$(basename "$aar" .aar)
    dir="$t/aar/$name"
    unzip -q -o "$aar" -d "$dir"
    # Test-only AARs (androidx.test, brought by Robolectric) go on the test class path alone.
    case "$name" in androidx.test*) out="$t/test-classes" ;; *) out="$t/classes" ;; esac
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$out"
    done
    case "$name" in androidx.test*) ;; *) [ -d "$dir/res" ] && res_args+=(-S "$dir/res") ;; esac
done
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml "${res_args[@]}" -A src/main/assets \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages android.support.v7.appcompat:android.support.compat:android.support.mediacompat:android.support.v7.recyclerview:android.support.coordinatorlayout \
    -J "$t/generated-sources/aapt" -F "$t/resources.apk"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.apk
android_custom_package=com.evretec.smoke.detector.sounds
PROPS
