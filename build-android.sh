#!/usr/bin/env bash
# Run by Maven with JAVA_HOME: AAR and R classes, res.apk (aapt), and the native stand-in.
set -e
T=target
mkdir -p $T/aar-x $T/gen $T/classes $T/native
RES=()
for aar in $T/aar/*.aar; do
  d=$T/aar-x/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$d"
  if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -d $T/classes; fi
  if [ -d "$d/res" ]; then RES+=(-S "$d/res"); fi
done
aapt package -f -m -J $T/gen -M src/main/AndroidManifest.xml "${RES[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --auto-add-overlay \
  --extra-packages androidx.appcompat:androidx.appcompat.resources:androidx.core -F $T/res.apk
javac -nowarn -d $T/classes $(find $T/gen -name R.java)
gcc -shared -fPIC -Wall -I"$1/include" -I"$1/include/linux" stubs/native-lib.c -o $T/native/libnative-lib.so
gcc -shared -xc /dev/null -o $T/native/libopenxr_loader.so
