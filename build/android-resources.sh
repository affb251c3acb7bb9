#!/usr/bin/env bash
# Build step run by Maven in generate-sources: unpacks the aars that dependency:copy-dependencies
# put in target/aars onto the class path (target/classes), makes R and the resource package with
# Debian's aapt, and writes the config through which Robolectric finds the app.
set -euo pipefail
cd "$(dirname "$0")/.."
base=$(pwd)
t=target
mkdir -p $t/classes $t/test-classes/com/android/tools $t/generated-sources/r
for aar in $t/aars/*.aar; do
    dir=${aar%.aar}
    rm -rf "$dir"
    unzip -q -o "$aar" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then
        unzip -q -o "$dir/classes.jar" -d $t/classes
    fi
done
aapt package -f -m -J $t/generated-sources/r -M src/main/AndroidManifest.xml -S src/main/res \
    -S $t/aars/appcompat-v7/res -S $t/aars/recyclerview-v7/res --auto-add-overlay \
    --extra-packages android.support.v7.appcompat:android.support.v7.recyclerview \
    -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk -F $t/resources.ap_
cat > $t/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$base/$t/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$base/src/main/assets
android_custom_package=com.melnerel.suara.pemanggil.ikan.tuna.manjur.terbaru
PROPS
