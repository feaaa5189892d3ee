#!/usr/bin/env bash
# Build step, run by Maven at generate-sources: puts the classes of the AARs that
# copy-dependencies left in target/aar on the class path, and makes R and the resource
# package with Debian's aapt, for the app and for each AAR's own package.
set -e
t=$PWD/target
mkdir -p "$t/aar-x" "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r"
res=()
pkgs=()
for aar in "$t"/aar/*.aar; do
  d=$t/aar-x/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$d"
  case $aar in
    */androidx.test.*) classes=$t/test-classes ;;
    *) classes=$t/classes ;;
  esac
  unzip -qo "$d/classes.jar" -d "$classes"
  if [ -d "$d/res" ]; then res+=(-S "$d/res"); fi
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")")
done
aapt package -f -m -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -A src/main/assets \
  --auto-add-overlay --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$t/generated-sources/r" -F "$t/resources.ap_"
# Tells Robolectric where the app's resources and manifest are.
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$t/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.renlara.fserve
PROPS
