#!/usr/bin/env bash
# Unpacks the AARs that Maven copied into target/aars (test-only ones into target/test-aars), puts
# their classes on the class path, and links the app's and the libraries' resources with aapt2 into
# target/resources.ap_ and R.java, as Robolectric's test_config.properties then names them.
set -e
framework_res=$1
T=target
mkdir -p $T/aar $T/flat $T/generated-sources/r $T/classes $T/test-classes/com/android/tools
unpack() { # aar, folder that takes its classes
    local n=$(basename $1 .aar)
    [ -d $T/aar/$n ] && return
    unzip -qo $1 -d $T/aar/$n
    for j in $T/aar/$n/classes.jar $T/aar/$n/libs/*.jar; do
        [ -f $j ] && unzip -qo $j -d $2
    done
    return 0
}
for f in $T/aars/*.aar; do unpack $f $T/classes; done
for f in $T/test-aars/*.aar; do
    [ -f $T/aars/$(basename $f) ] || unpack $f $T/test-classes
done
libs=() packages=com.alledor.eggsmash
for f in $T/aars/*.aar; do
    d=$T/aar/$(basename $f .aar)
    if [ -d $d/res ]; then
        [ -f $T/flat/$(basename $d).zip ] || aapt2 compile --dir $d/res -o $T/flat/$(basename $d).zip
        libs+=(-R $T/flat/$(basename $d).zip)
    fi
    if [ -s $d/R.txt ]; then
        packages=$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1)
    fi
done
rm -f $T/flat/app.zip
aapt2 compile --dir src/main/res -o $T/flat/app.zip
aapt2 link -I $framework_res --manifest src/main/AndroidManifest.xml --auto-add-overlay \
    --java $T/generated-sources/r --extra-packages $packages -o $T/resources.ap_ "${libs[@]}" -R $T/flat/app.zip
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.alledor.eggsmash
PROPS
