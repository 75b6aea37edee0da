#!/bin/sh
# Unpacks the support-library AARs onto the class path and makes R with Debian's aapt (run by Maven).
set -e
T=target
rm -rf $T/aar && mkdir -p $T/aar $T/classes $T/test-classes/com/android/tools $T/generated-sources/r
res="-S src/main/res"; pkgs=""
for scope in compile runtime test; do
  [ -d $T/aars/$scope ] || continue
  dest=$T/classes; [ $scope = test ] && dest=$T/test-classes
  for a in $T/aars/$scope/*.aar; do
    d=$T/aar/$(basename $a .aar); unzip -qo $a -d $d
    for j in $d/classes.jar $d/libs/*.jar; do [ -f $j ] && unzip -qo $j -d $dest; done
    [ $scope = test ] && continue
    [ -d $d/res ] && res="$res -S $d/res"
    if [ -s $d/R.txt ]; then
      p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1)
      case ":$pkgs:" in *":$p:"*) ;; *) pkgs="$pkgs:$p";; esac
    fi
  done
done
rm -rf $T/classes/META-INF $T/test-classes/META-INF
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml $res -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk -J $T/generated-sources/r \
  --extra-packages ${pkgs#:} -F $T/app.apk
cat > $T/test-classes/com/android/tools/test_config.properties <<P
android_merged_manifest=$(pwd)/src/main/AndroidManifest.xml
android_resource_apk=$(pwd)/$T/app.apk
android_custom_package=com.velviria.jusgo
P
