#!/usr/bin/env bash
# Does for this Maven build what the Android Gradle plugin does: unpacks the AARs' classes into
# target/classes, makes R and the resources apk with aapt, and tells Robolectric where they are.
set -euo pipefail
t=target cap=node_modules/@capacitor/android/capacitor/src/main
rm -rf $t/aar $t/gen $t/assets
mkdir -p $t/classes/com/android/tools $t/gen $t/assets $t/aar
res=(-S src/main/res -S $cap/res -S node_modules/@codetrix-studio/capacitor-google-auth/android/src/main/res)
pkgs=com.getcapacitor.android:com.codetrixstudio.capacitor.GoogleAuth.capacitorgoogleauth
for aar in $t/aars/*.aar; do
  d=$t/aar/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qqo "$jar" -d $t/classes
  done
  [ -d "$d/res" ] || continue
  # aapt v1 knows neither aapt2's <id> tag nor attributes newer than its Android 10 framework.
  find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -e 's/<id name="\([^"]*\)"[^>]*\/>/<item type="id" name="\1"\/>/g' -e '/<attr name="android:lStar"/d' {} +
  res+=(-S "$d/res")
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  # coordinatorlayout's R stands in src/main/java with its own ids.
  if [ "$p" != androidx.coordinatorlayout ] && unzip -p "$d/classes.jar" | grep -aF "${p//.//}/R\$" >/dev/null; then pkgs+=":$p"; fi
done
cp -r $cap/assets/. src/main/assets/. $t/assets/
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -A $t/assets \
  -I /usr/share/android-framework-res/framework-res.apk -J $t/gen -F $t/resources.ap_ --extra-packages "$pkgs"
# androidx.core reads android:lStar's index, which an Android 10 aapt cannot give: its own lStar stands in.
find $t/gen -name R.java -exec sed -i 's/^\( *public static final int ColorStateListItem_\)lStar = \([0-9]*\);/&\n\1android_lStar = \2;/' {} +
cat > $t/classes/com/android/tools/test_config.properties <<END
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/$t/assets
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=ph.norrira.app
END
