#!/usr/bin/env bash
# Build step, run by Maven before compiling: unpacks the AARs that copy-dependencies left in target/aars, puts
# their classes on the class path, packages the app's and the AARs' resources with Debian's aapt into
# target/app.apk, compiles the AARs' R classes and tells Robolectric where the manifest and resources are.
set -e
cd target
res= packages=
for aar in aars/*/*.aar; do
  dir=aar/$(basename $aar .aar)
  mkdir -p $dir && unzip -qo $aar -d $dir
  classes=classes; [[ $aar == aars/test/* ]] && classes=test-classes
  for jar in $dir/classes.jar $dir/libs/*.jar; do [ ! -f $jar ] || unzip -qo $jar -d $classes; done
  if [ -d $dir/res ]; then
    res="$res -S $dir/res"
    packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $dir/AndroidManifest.xml)"
  fi
done
# aapt 1 reads neither <id name=...> nor the android:lStar attribute of newer framework versions.
sed -i -e 's/<id name=/<item type="id" name=/' -e '/<attr name="android:lStar"\/>/d' aar/*/res/values/values.xml
mkdir -p r test-classes/com/android/tools
aapt package -f --auto-add-overlay --non-constant-id -M ../src/main/AndroidManifest.xml -S ../src/main/res $res \
  -I /usr/share/android-framework-res/framework-res.apk -F app.apk -m -J r \
  --custom-package androidx.core --extra-packages ${packages#:}
javac -nowarn -d classes $(find r -name R.java)
cat > test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$(realpath ../src/main/AndroidManifest.xml)
android_resource_apk=$PWD/app.apk
android_custom_package=com.tech.dubeyinst
EOF
