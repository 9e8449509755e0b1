#!/usr/bin/env bash
# Run by Maven (generate-sources) once maven-dependency-plugin has copied the AARs to target/aar.
# Their classes.jar goes to target/classes; their res/ and the app's go to Debian's aapt, which
# writes the resource apk and the R classes of the AARs' packages; Robolectric finds both
# through com/android/tools/test_config.properties. The app's R is src/main/java's own R.java,
# whose numbers res/values/public.xml keeps.
set -e
t=target
rm -rf $t/aar/x $t/generated-sources/r
mkdir -p $t/aar/x $t/classes $t/generated-sources/r $t/test-classes/com/android/tools
res=(-S src/main/res) packages=
for aar in $t/aar/*.aar; do
    d=$t/aar/x/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $t/classes
    # this aapt takes no <id name="x"/>
    [ -f "$d/res/values/values.xml" ] && sed -i 's/<id name="\([^"]*\)"\/>/<item type="id" name="\1"\/>/g' "$d/res/values/values.xml"
    [ -d "$d/res" ] && res+=(-S "$d/res")
    [ -s "$d/R.txt" ] && packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -F $t/resources.apk \
    -J $t/generated-sources/r --extra-packages "${packages#:}"
rm $t/generated-sources/r/com/elneren/wemaxerp/R.java
cat > $t/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.apk
android_custom_package=com.elneren.wemaxerp
EOF
