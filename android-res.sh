#!/usr/bin/env bash
# Maven's generate-sources step for the Android parts: unpacks the AARs that copy-dependencies left
# in target/aar onto the class path, links the resources with Debian's aapt into R and
# target/resources.ap_, and tells Robolectric where the manifest and resources are.
set -e
cd "$(dirname "$0")"
t=target
rm -rf $t/aar-x && mkdir -p $t/aar-x $t/classes $t/test-classes/com/android/tools $t/generated-sources/r
res=() && pkgs=()
for aar in $t/aar/*.aar; do
    name=$(basename "$aar" .aar)
    d=$t/aar-x/$name
    unzip -q -o "$aar" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d $t/classes
    done
    # androidx resources clash with the support library's attributes
    case $name in androidx.*) ;; *) [ -d "$d/res" ] && res+=(-S "$d/res") ;; esac
    [ -s "$d/R.txt" ] && pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")")
done
aapt package -f -m --auto-add-overlay --extra-packages "$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd:)" \
    -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J $t/generated-sources/r -F $t/resources.ap_
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.cyberia.labyrinth\n' \
    "$PWD/src/main/AndroidManifest.xml" "$PWD/$t/resources.ap_" > $t/test-classes/com/android/tools/test_config.properties
