# Run by Maven (pom.xml) in target/: unpacks the AARs that copy-dependencies put in aars/,
# adds their classes to classes/, makes R with Debian's aapt and tells Robolectric where the
# manifest and the resources are.   Usage: bash aapt.sh <project dir> <framework-res.apk>
set -e
base=$1
res="-S $base/src/main/res"
packages=""
mkdir -p classes/com/android/tools generated-sources/r
for aar in aars/*/*.aar; do
    dir=${aar%.aar}
    rm -rf "$dir" && unzip -qo "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d classes -x 'META-INF/*'
    if [ -d "$dir/res" ]; then
        # aapt 1 wants ids as items, and knows no android:lStar (API 31)
        find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i \
            -e 's|<id name="\([^"]*\)"/>|<item type="id" name="\1"/>|g' \
            -e 's|<attr name="android:lStar"/>|<attr name="android_lStar" format="float"/>|g' {} +
        res="$res -S $dir/res"
        packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)"
    fi
done
aapt package -f -m --auto-add-overlay -I "$2" -M "$base/src/main/AndroidManifest.xml" $res \
    --extra-packages "${packages#:}" -J generated-sources/r -F app.ap_
cat > classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$PWD/app.ap_
android_custom_package=com.example.appgt85
EOF
