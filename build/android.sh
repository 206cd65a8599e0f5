#!/usr/bin/env bash
# The Android part of the Maven build, run in generate-sources (see pom.xml):
#  1. copies src/main/java to target/app-src, leaving out the files that README.md lists
#     between the "not-built" markers, each with its reason;
#  2. drops the generated twins of the GraphQL classes that the first commit holds;
#  3. unpacks the AARs that maven-dependency-plugin copied to target/aars: their classes into
#     target/classes (target/test-classes for the test-only ones), their res/ for aapt;
#  4. runs aapt over the app's and the AARs' resources: R classes into
#     target/generated-sources/r, the compiled resources into target/resources.ap_ (Robolectric
#     reads them through src/test/resources/com/android/tools/test_config.properties).
set -euo pipefail
base="$1"
target="$base/target"
cd "$base"

# 1. Sources of the build (Kotlin and kapt start afresh each time: they are not incremental here)
rm -rf "$target/app-src" "$target/kotlin-classes" "$target/generated-sources/kapt" "$target/kaptStubs" \
  "$target/classes/prilatia"
mkdir -p "$target/app-src"
cp -a src/main/java/. "$target/app-src/"
sed -n '/<!-- not-built:start -->/,/<!-- not-built:end -->/p' README.md \
  | grep -oE '^- `[^`]+`' | sed -E 's/^- `([^`]+)`/\1/' > "$target/not-built.txt" || true
while read -r path; do
  [ -n "$path" ] && rm -f "$target/app-src/${path#src/main/java/}"
done < "$target/not-built.txt"

# 2. The committed GraphQL classes are the ones built
gql="$target/generated-sources/graphql/prilatia/net/optixapp"
rm -f "$gql/ProductSalesQuery.java" "$gql/fragment/TaxSummaryItemFragment.java" \
  "$gql/fragment/ProductSaleNoPaymentFragment.java"

# 3. AARs
aars="$target/aars"
res_dirs=()
packages=()
mkdir -p "$target/classes" "$target/test-classes" "$target/aar-res"
for aar in "$aars"/*.aar; do
  name="$(basename "$aar" .aar)"
  out="$target/aar-res/$name"
  case "$name" in
    monitor-*|tracing-*|espresso-*) classes="$target/test-classes"; test_only=1 ;;
    *) classes="$target/classes"; test_only=0 ;;
  esac
  if [ ! -f "$out/.done" ] || [ "$aar" -nt "$out/.done" ] || [ ! -d "$classes/META-INF" ]; then
    rm -rf "$out"
    mkdir -p "$out"
    unzip -q -o "$aar" -d "$out"
    if [ -f "$out/classes.jar" ]; then
      unzip -q -o "$out/classes.jar" -d "$classes" -x 'META-INF/MANIFEST.MF'
    fi
    for jar in "$out"/libs/*.jar; do
      [ -f "$jar" ] && unzip -q -o "$jar" -d "$classes" -x 'META-INF/MANIFEST.MF'
    done
    mkdir -p "$classes/META-INF"
    touch "$out/.done"
  fi
  if [ "$test_only" = 0 ] && [ -d "$out/res" ] && [ -n "$(ls -A "$out/res")" ]; then
    res_dirs+=(-S "$out/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$out/AndroidManifest.xml" | head -1)")
  fi
done

# 4. Resources
rm -rf "$target/generated-sources/r"
mkdir -p "$target/generated-sources/r"
extra="$(IFS=:; echo "${packages[*]}")"
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml \
  -S src/main/res "${res_dirs[@]}" "${assets[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$target/generated-sources/r" \
  -F "$target/resources.ap_" \
  --extra-packages "$extra"
