#!/bin/bash
# Build step run by Maven (antrun, generate-sources). Unpacks the AARs that maven-dependency-plugin
# copied to target/aars: their classes go on the class path (target/classes; androidx.test's monitor
# into target/test-classes), their res to aapt. patternlock and Picasso are built on the old support
# library, so jetifier rewrites them to AndroidX first. Debian's aapt then makes R for the app and
# each library package, and the resource apk that Robolectric loads through test_config.properties.
# $1: the class path of jetifier-processor (the antrun plugin's dependencies).
set -euo pipefail
t=target
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p $t/classes $t/test-classes/com/android/tools $t/generated-sources/r $t/aar
res=() packages=()
for aar in $t/aars/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$t/aar/$name
    if [ ! -d "$dir" ]; then
        if [[ $name == library-* || $name == picasso-* ]]; then
            java -cp "$1" build/Jetify.java "$aar" "$t/aar/$name-jetified.aar"
            aar=$t/aar/$name-jetified.aar
        fi
        unzip -q -o "$aar" -d "$dir"
        classes=$t/classes
        [[ $name == monitor-* ]] && classes=$t/test-classes
        [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$classes" -x 'META-INF/*'
    fi
    if [ -d "$dir/res" ]; then res+=(-S "$dir/res"); fi
    if [ -f "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -A src/main/assets -I $framework -J $t/generated-sources/r -F $t/resources.ap_ --extra-packages "$extra"
cat > $t/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=com.dev.applicationlock
PROPS
