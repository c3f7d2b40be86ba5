#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aars, puts their classes into target/classes, links
# the app's and the AARs' resources with Debian's aapt into R sources and a resource package, and
# writes the class-path file through which Robolectric finds the manifest and that package.
# Usage (from the pom): android.sh <project dir> <target dir> <app package>
set -euo pipefail
base=$1 target=$2 package=$3
aars=$target/aar gen=$target/gen-res/values
rm -rf "$aars" "$target/gen-res" "$target/generated-sources/r"
mkdir -p "$aars" "$gen" "$target/generated-sources/r" "$target/classes/com/android/tools"

packages=()
res_args=()
for aar in "$target"/aars/*.aar; do
  dir=$aars/$(basename "$aar" .aar)
  unzip -q -o "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$target/classes"
  done
  if [ -d "$dir/res" ]; then
    # aapt v1 takes ids only as <item type="id">, and no format on a re-declared android: attr.
    find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
      -e 's/<id name=/<item type="id" name=/g' \
      -e 's/(<attr name="android:[^"]*") format="[^"]*"/\1/g' \
      -e 's/<attr format="[^"]*" (name="android:[^"]*")/<attr \1/g' {} +
    res_args+=(-S "$dir/res")
  fi
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done

# Layouts may use @id/x before any @+id/x declares it: declare every such id once.
{
  echo '<?xml version="1.0" encoding="utf-8"?>'
  echo '<resources>'
  grep -rhoE '@id/[A-Za-z0-9_]+' "$base/src/main/res" "$aars"/*/res 2>/dev/null \
    | sed 's#@id/##' | sort -u | sed 's#.*#  <item type="id" name="&"/>#'
  echo '</resources>'
} > "$gen/ids.xml"

extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay \
  -M "$base/src/main/AndroidManifest.xml" \
  -S "$base/src/main/res" -S "$target/gen-res" "${res_args[@]}" \
  -A "$base/src/main/assets" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$target/generated-sources/r" --extra-packages "$extra" \
  -F "$target/app.ap_"

cat > "$target/classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/app.ap_
android_custom_package=$package
PROPS
