#!/usr/bin/env bash
# Android build steps that Maven has no plugin for, run by the pom in generate-sources:
#  0. each AAR that Maven copied into target/aar is unpacked, its classes into target/classes;
#  1. aapt makes com.example.ekycplugin.R and resources.ap_ (src/main/assets uncompressed), and
#     test_config.properties points Robolectric at them;
#  2. each unpacked AAR's R.txt becomes that library's R class, for the tests and the example;
#  3. native-lib is built for this machine with cmake.
# Usage: android-build.sh TARGET_DIR FRAMEWORK_RES_APK JAVA_HOME
set -euo pipefail
root=$(cd "$(dirname "$0")/.." && pwd)
target=$1 framework=$2 java_home=$3

for aar in "$target"/aar/*.aar; do
  dir=${aar%.aar}
  [ -d "$dir" ] && continue
  mkdir -p "$dir" "$target/classes"
  (cd "$dir" && "$java_home/bin/jar" xf "$aar" classes.jar R.txt AndroidManifest.xml)
  (cd "$target/classes" && "$java_home/bin/jar" xf "$dir/classes.jar")
done
rm -rf "$target/classes/META-INF"

mkdir -p "$target/generated-sources/aapt" "$target/test-classes/com/android/tools"
aapt package -f -m -J "$target/generated-sources/aapt" -M "$root/src/main/AndroidManifest.xml" \
  -S "$root/src/main/res" -A "$root/src/main/assets" -I "$framework" -0 tflite \
  -F "$target/resources.ap_"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_merged_resources=$root/src/main/res
android_merged_assets=$root/src/main/assets
android_resource_apk=$target/resources.ap_
android_custom_package=com.example.ekycplugin
PROPS

# An app gives each resource one id across all libraries' R classes; R.txt only holds 0x0, so ids
# are numbered here per (type, name), and each styleable array lists its attrs' ids. AARs that
# share a package share its R.
for txt in "$target"/aar/*/R.txt; do
  [ -s "$txt" ] || continue
  printf '%s %s\n' "$txt" "$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$(dirname "$txt")/AndroidManifest.xml" | head -n 1)"
done > "$target/aar/packages.txt"
awk -v out="$target/generated-test-sources/aar-r" '
  NR == FNR { pkg[$1] = $2; next }
  FNR == 1 { p = pkg[FILENAME]; pkgs[p] = 1 }
  (p, $0) in dup { next }
  { dup[p, $0] = 1 }
  $1 == "int[]" { arr[p, $3] = 1; arrs[p] = arrs[p] " " $3; next }
  $2 == "styleable" { idx[p, $3] = $4; idxs[p] = idxs[p] " " $3; next }
  { if (!(($2, $3) in id)) { if (!($2 in type)) type[$2] = ++types
      id[$2, $3] = sprintf("0x7f%02x%04x", type[$2], ++count[$2]) }
    body[p, $2] = body[p, $2] "    public static final int " $3 " = " id[$2, $3] ";\n"
    if (!((p, $2) in seen)) { seen[p, $2] = 1; ptypes[p] = ptypes[p] " " $2 } }
  END {
    for (p in pkgs) {
      n = split(idxs[p], names, " ")
      for (i = 1; i <= n; i++) {
        k = split(names[i], part, "_"); a = part[1]; best = ""
        for (j = 2; j <= k; j++) { if ((p, a) in arr) { best = a; rest = substr(names[i], length(a) + 2) } a = a "_" part[j] }
        if (best == "") continue
        elem[p, best, idx[p, names[i]]] = (("attr", rest) in id) ? id["attr", rest] : "0"
        size[p, best] = size[p, best] > idx[p, names[i]] + 1 ? size[p, best] : idx[p, names[i]] + 1
        body[p, "styleable"] = body[p, "styleable"] "    public static final int " names[i] " = " idx[p, names[i]] ";\n"
      }
      n = split(arrs[p], names, " ")
      for (i = 1; i <= n; i++) {
        v = ""; for (j = 0; j < size[p, names[i]]; j++) v = v (j ? ", " : "") elem[p, names[i], j]
        body[p, "styleable"] = body[p, "styleable"] "    public static final int[] " names[i] " = { " v " };\n"
      }
      if (n && !((p, "styleable") in seen)) ptypes[p] = ptypes[p] " styleable"
      dir = p; gsub(/\./, "/", dir); dir = out "/" dir; system("mkdir -p " dir); f = dir "/R.java"
      printf "package %s;\n\npublic final class R {\n", p > f
      k = split(ptypes[p], ts, " ")
      for (i = 1; i <= k; i++) printf "  public static final class %s {\n%s  }\n", ts[i], body[p, ts[i]] > f
      print "}" > f; close(f)
    }
  }' "$target/aar/packages.txt" "$target"/aar/*/R.txt

cmake -S "$root/src/main/cpp" -B "$target/native-build" -DCMAKE_BUILD_TYPE=Release \
  -DJAVA_HOME="$java_home" -DCMAKE_LIBRARY_OUTPUT_DIRECTORY="$target/native" > /dev/null
cmake --build "$target/native-build" > /dev/null
