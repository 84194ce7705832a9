#!/bin/sh
# Run by Maven at generate-sources: puts the AARs' classes on the class path (main ones in
# target/classes, test-only ones in target/test-classes), makes R with Debian's aapt from the app's
# and the AARs' resources, and tells Robolectric where the manifest and the resources are.
set -e
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf $T/aar $T/generated-sources/r
mkdir -p $T/aar $T/classes $T/test-classes $T/generated-sources/r
res=""
packages=""
for aar in $T/aars/main/*.aar $T/aars/test/*.aar; do
    name=$(basename "$aar" .aar)
    dest=classes
    case "$aar" in
        $T/aars/test/*) [ -f "$T/aars/main/$name.aar" ] && continue; dest=test-classes ;;
    esac
    dir=$T/aar/$name
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$T/$dest"
    done
    [ $dest = classes ] || continue
    if [ -d "$dir/res" ]; then
        # Debian's aapt cannot read aapt2's <id name="x"/> in values: write it as <item type="id">.
        find "$dir/res" -path '*/values*' -name '*.xml' \
            -exec sed -i 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' {} +
        res="$res -S $dir/res"
    fi
    if [ -f "$dir/R.txt" ]; then
        package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
        packages="$packages${packages:+:}$package"
    fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $res \
    -I $FRAMEWORK -J $T/generated-sources/r --extra-packages "$packages" -F $T/resources.ap_

mkdir -p $T/test-classes/com/android/tools
cat > $T/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.or.web.adsfarm
EOF
