#!/usr/bin/env bash
# Run by Maven (pom.xml, generate-sources). Unpacks the AARs that Maven copied to target/aar: their
# classes go to target/classes (main) or target/test-classes (test only). Then one aapt run links
# the app's resources with every AAR's: R.java for the app and each library, and the resource APK
# that Robolectric reads (src/test/resources/com/android/tools/test_config.properties).
set -euo pipefail
target=$1
generated=$2
base=$(cd "$(dirname "$0")/.." && pwd)
aars=$target/aar
rm -rf "$generated"
mkdir -p "$generated" "$target/classes" "$target/test-classes"
resources=()
packages=()
for aar in "$aars"/main/*.aar "$aars"/test/*.aar; do
  dir=$aars/unpacked/$(basename "$aar" .aar)
  [ -d "$dir" ] && continue # the test folder repeats the main AARs
  mkdir -p "$dir"
  unzip -q -o "$aar" -d "$dir"
  classes=$target/classes
  [[ $aar == "$aars"/test/* ]] && classes=$target/test-classes
  [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$classes"
  if [[ $aar == "$aars"/main/* && -d $dir/res ]]; then
    # aapt v1 reads no aapt2 <id name="x"/>
    find "$dir/res" -path '*/values*' -name '*.xml' \
      -exec sed -i 's#<id name="\([^"]*\)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
    resources+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
  -M "$base/src/main/AndroidManifest.xml" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -S "$base/src/main/res" "${resources[@]}" \
  -A "$base/src/main/assets" \
  --extra-packages "$extra" \
  -J "$generated" \
  -F "$target/resources.ap_"
