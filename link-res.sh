#!/usr/bin/env bash
# Run by Maven at generate-sources: puts each AAR's classes into target/classes and links the app's
# res with the libraries' res through Debian's aapt, which writes R.java for the app and for every
# library whose classes read their own R. Writes Robolectric's test_config.properties too.
set -euo pipefail
cd "$(dirname "$0")"
t=$PWD/target
rm -rf "$t/aar-x" "$t/generated-sources/r"
mkdir -p "$t/aar-x" "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r"
extra=()
for aar in "$t"/aars/*.aar; do
  d=$t/aar-x/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$d"
  if [ -f "$d/classes.jar" ]; then
    unzip -qo "$d/classes.jar" -d "$t/classes"
    pkg=$(perl -ne 'print $1 if /package="([^"]+)"/' "$d/AndroidManifest.xml")
    unzip -p "$d/classes.jar" | grep -ca "${pkg//.//}/R\\\$" > /dev/null && extra+=("$pkg")
  fi
  # aapt v1 reads neither <id name=, a forward "@id/, nor a format on an android: attr in a styleable.
  [ -d "$d/res" ] && find "$d/res" -name '*.xml' -exec perl -pi -e \
    's/<id name=/<item type="id" name=/g; s/"\@id\//"\@+id\//g; s/(<attr name="android:[^"]*")\s+format="[^"]*"/$1/g; s/<attr format="[^"]*" (name="android:)/<attr $1/g' {} +
done
# The first -S wins: the app's res, then libraries with the most resources (users before used).
res=(-S src/main/res)
for d in $(for r in "$t"/aar-x/*/R.txt; do echo "$(wc -l < "$r") $(dirname "$r")"; done | sort -rn | cut -d' ' -f2); do
  [ -d "$d/res" ] && res+=(-S "$d/res")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" \
  --extra-packages "$(IFS=:; echo "${extra[*]}")" -J "$t/generated-sources/r" -F "$t/salarie.ap_"
find "$t/generated-sources/r" -name R.java -exec perl -0pi -e 's#/\*.*?\*/##gs' {} +
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$t/salarie.ap_
android_custom_package=com.solrilor.salarie
PROPS
