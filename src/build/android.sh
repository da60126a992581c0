#!/usr/bin/env bash
# Build step (run by Maven at generate-sources): unpacks the AARs that Maven copied to
# target/aar-files, puts their classes into target/classes (left out of the jar), and makes the R
# classes with Debian's aapt: io.fenteno's for the library, every library package's for the tests
# (the libraries read their own R at run time). The example's presentations, and the tests' own,
# are linked as assets for the paywall's "template" argument. It also writes the test_config that
# tells Robolectric where the manifest and the linked resources are.
set -euo pipefail
framework_res=$1
root=$(cd "$(dirname "$0")/../.." && pwd)
target=$root/target
cd "$root"

rm -rf "$target/aar" "$target/aapt" "$target/generated-sources/r" "$target/generated-test-sources/r"
mkdir -p "$target/aar" "$target/aapt/r" "$target/classes" "$target/generated-sources/r/io/fenteno" \
  "$target/generated-test-sources" "$target/test-classes/com/android/tools"

res_args=()
packages=()
for aar in "$target"/aar-files/*.aar; do
  dir=$target/aar/$(basename "$aar" .aar)
  unzip -q -o "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$target/classes"
  done
  if [ -d "$dir/res" ]; then
    # aapt1 reads neither of these aapt2 forms; rewritten without changing their meaning
    find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i -E \
      -e 's#<id name="([^"]*)"/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr format="[^"]*" name="(android:[^"]*)"/>#<attr name="\1"/>#g' \
      -e 's#<attr name="(android:[^"]*)" format="[^"]*"/>#<attr name="\1"/>#g' {} +
    res_args+=(-S "$dir/res")
  fi
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done

assets=()
[ -d "$root/example/data/presentations" ] && assets=(-A "$root/example/data/presentations")
[ -d "$root/src/test/assets" ] && assets+=(-A "$root/src/test/assets")
aapt package -f -m --auto-add-overlay --non-constant-id \
  -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" "${assets[@]}" \
  -I "$framework_res" --extra-packages "$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd:)" \
  -J "$target/aapt/r" -F "$target/aapt/resources.ap_"

mv "$target/aapt/r/io/fenteno/R.java" "$target/generated-sources/r/io/fenteno/R.java"
mv "$target/aapt/r" "$target/generated-test-sources/r"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/aapt/resources.ap_
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_custom_package=io.fenteno
PROPS
