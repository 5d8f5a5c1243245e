#!/bin/sh
# Unpacks the AAR dependencies (classes and resources) and makes R and the resource table with Debian's aapt.
# $1: the build directory (target by default).
set -e
T=${1:-target}; RES="-S src/main/res"; PKGS=""; ASSETS=""
[ ! -d src/main/assets ] || ASSETS="-A src/main/assets"
for a in $T/aar/*.aar; do
  n=$T/aar/$(basename $a .aar); mkdir -p $n
  unzip -qo -d $n $a classes.jar 'res/*' AndroidManifest.xml || [ $? -eq 11 ]
  [ ! -f $n/classes.jar ] || unzip -qo -d $T/classes $n/classes.jar
  [ ! -d $n/res ] || RES="$RES -S $n/res"
  PKGS="$PKGS:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $n/AndroidManifest.xml)"
done
mkdir -p $T/generated-sources/r
aapt package -f -m --auto-add-overlay -J $T/generated-sources/r -M src/main/AndroidManifest.xml $RES $ASSETS \
  -I /usr/share/android-framework-res/framework-res.apk -F $T/resources.ap_ --extra-packages "${PKGS#:}"
