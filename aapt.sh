#!/usr/bin/env bash
# Run by Maven (generate-sources; target/aars lists the AARs of the build): unpacks the AARs,
# links the app's resources and theirs with Debian's aapt (v1), writes R for the library
# packages (the app's own R.java is a source), and Robolectric's test_config.properties.
set -euo pipefail
cd "$(dirname "$0")"
T=$PWD/target R=target/generated-sources/r
rm -rf $T/aar-x $T/aar-classes $R
mkdir -p $T/aar-x $T/aar-classes/META-INF $R $T/assets $T/test-classes/com/android/tools
res=(-S src/main/res) pkgs=()
for aar in $(tr : " " < $T/aars); do
  n=$(basename "$aar" .aar); d=$T/aar-x/$n
  unzip -qo "$aar" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] || continue
    unzip -qo "$j" -d $T/aar-classes -x 'META-INF/*.kotlin_module' 2>/dev/null || [ $? = 11 ]
    # several AARs share a META-INF/*.kotlin_module name: keep each under a name of its own
    for m in $(unzip -Z1 "$j" 'META-INF/*.kotlin_module' 2>/dev/null); do
      unzip -p "$j" "$m" > "$T/aar-classes/META-INF/$n-${m#META-INF/}"
    done
  done
  if [ -s "$d/R.txt" ] && [ -d "$d/res" ]; then
    # aapt v1 lacks aapt2's <id name=""/> and API 31's android:lStar
    find "$d/res" -name '*.xml' -path '*/values*' -exec sed -i -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr name="android:lStar"\s*/>#<attr format="float" name="android_lStar"/>#g' {} +
    res+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
# the manifest the tests see: the app's, plus the ComponentActivity that compose ui-test's manifest adds
sed 's#</application>#  <activity android:name="androidx.activity.ComponentActivity" android:exported="true"/>\n  </application>#' \
  src/main/AndroidManifest.xml > $T/AndroidManifest.xml
aapt package -f -m --auto-add-overlay -0 ttf -M $T/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J $R -F $T/resources.ap_
# the app's R.java stays the source one: its pinned ids (res/values/public.xml) must be aapt's
app=$R/cz/torrezo/weather/R.java
awk '/ class /{for(i=1;i<NF;i++) if($i=="class") t=$(i+1)} /static int/{sub(/;/,"",$6); print t, $4, $6}' \
  src/main/java/cz/torrezo/weather/R.java | while read -r t n v; do
  g=$(awk -v t="$t" -v n="$n" '/ class /{c=(index($0, "class " t " ")>0)} c && index($0, "int " n "="){sub(/.*=/,""); sub(/;.*/,""); print; exit}' $app)
  [ -n "$g" ] && [ "$((g))" = "$v" ] || { echo "aapt.sh: R.$t.$n is ${g:-missing} in aapt's R, $v in R.java" >&2; exit 1; }
done
rm $app
cat > $T/test-classes/com/android/tools/test_config.properties <<P
android_merged_manifest=$T/AndroidManifest.xml
android_merged_assets=$T/assets
android_resource_apk=$T/resources.ap_
android_custom_package=cz.torrezo.weather
P
