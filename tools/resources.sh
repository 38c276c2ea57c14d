#!/usr/bin/env bash
# Android resources for the Maven build (Robolectric is the Android host):
#   1. the AARs' classes go on the class paths (target/classes; androidx.test:monitor to test-classes),
#   2. Debian's aapt links the app's res/ and the AARs' res/ against framework-res.apk into
#      target/novatalk.ap_, which Robolectric reads (com/android/tools/test_config.properties),
#   3. aapt's R for the library packages goes to target/generated-sources/r; the app keeps its own R.java.
# Usage: tools/resources.sh TARGET_DIR FRAMEWORK_APK
set -eu
target=$1 framework=$2
base=$(cd "$(dirname "$0")/.." && pwd)

unpack() { # $1 aar, $2 class output
  local dir=$target/aar-unpacked/$(basename "$1" .aar)
  rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$1" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$2"
  for jar in "$dir"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d "$2"; done
  return 0
}

mkdir -p "$target/classes" "$target/test-classes"
for aar in "$target"/aar/*.aar; do unpack "$aar" "$target/classes"; done
for aar in "$target"/aar-test/*.aar; do unpack "$aar" "$target/test-classes"; done

# Library res/ rewritten for aapt v1, which does not know these newer forms.
rm -rf "$target/libres" && mkdir -p "$target/libres"
resdirs=() packages=()
for dir in "$target"/aar-unpacked/*/; do
  name=$(basename "$dir")
  [ "$name" = monitor ] && continue
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] || continue
  cp -r "$dir/res" "$target/libres/$name"
  find "$target/libres/$name" -path '*/values*/*.xml' -exec perl -pi \
    -e 's#<id name="([^"]+)" ?/>#<item type="id" name="$1"/>#g;' \
    -e 's#<attr format="[^"]*" (name="android:[^"]*")#<attr $1#g; s#(<attr name="android:[^"]*") format="[^"]*"#$1#g' {} +
  find "$target/libres/$name" -path '*/layout*/*.xml' -exec sed -i 's#"@id/#"@+id/#g' {} +
  resdirs+=(-S "$target/libres/$name")
done

rm -rf "$target/generated-sources/r" && mkdir -p "$target/generated-sources/r"
aapt package -f -m --auto-add-overlay \
  -M "$base/src/main/AndroidManifest.xml" \
  -I "$framework" \
  -S "$base/src/main/res" "${resdirs[@]}" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -J "$target/generated-sources/r" \
  -F "$target/novatalk.ap_"
rm -f "$target/generated-sources/r/com/example/novatalk/R.java"
