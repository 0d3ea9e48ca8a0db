# Run by Maven: puts the AARs' classes on the class path and packages the resources with
# Debian's aapt into target/res.apk, with R for the library packages in target/r.
set -e
cd target
rm -rf aar
mkdir -p aar r classes test-classes/com/android/tools
res= pkgs=
for f in $(tr : ' ' < aars.txt); do
  d=aar/$(basename $f .aar)
  unzip -qo $f -d $d
  [ ! -f $d/classes.jar ] || unzip -qo $d/classes.jar -d classes
  [ -n "$(ls $d/res 2>/dev/null)" ] || continue
  grep -rl '<id name=' $d/res | xargs -r sed -i 's/<id name=/<item type="id" name=/'
  res="$res -S $d/res"
  pkgs="$pkgs:$(grep -o 'package="[^"]*"' $d/AndroidManifest.xml | cut -d'"' -f2)"
done
aapt package -f --auto-add-overlay -M ../src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S ../src/main/res $res -F res.apk \
  -m -J r --custom-package androidx.appcompat --extra-packages ${pkgs#:}
echo android_resource_apk=target/res.apk > test-classes/com/android/tools/test_config.properties
