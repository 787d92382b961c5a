#!/usr/bin/env bash
# Run by Maven (exec-maven-plugin, generate-sources) from the project directory, after maven-dependency-plugin
# wrote the AAR lists to target/aar/*.list. See /work/shared/ANDROID-BUILD.md.
#  1. unpacks every AAR: classes.jar and libs/*.jar into target/classes (test-only AARs: target/test-classes)
#  2. copies each AAR's res/ with the rewrites aapt v1 needs
#  3. builds the `android` shim package for framework names newer than API 29 (ids from android-all)
#  4. links all resources in one aapt call into target/resources.ap_ (+ target/aapt/R.txt)
#  5. writes each library package's R.java from its own R.txt with the linked ids
#  6. fails if any entry of the hand-written R.java differs from the linked ids
set -euo pipefail

T=target
A=$T/aar
FW=/usr/share/android-framework-res/framework-res.apk
APP_R=src/main/java/kr/evrorel/qrwidget/R.java
command -v aapt >/dev/null && [ -f "$FW" ] || { echo "needs: apt-get install -y aapt android-framework-res unzip" >&2; exit 1; }

rm -rf "$A/x" "$A/res" "$A/shim" "$T/aapt" "$T/generated-sources/lib-r"
mkdir -p "$A/x" "$A/res" "$A/shim/res/values" "$T/aapt" "$T/classes" "$T/test-classes" "$T/generated-sources/lib-r"

# 1. unpack
aars() { tr ':' '\n' < "$A/$1.list" | grep . || true; }
main_aars=$(aars main)
for aar in $(aars test); do
  d=$A/x/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$d"
  out=$T/classes; grep -qxF "$aar" <<<"$main_aars" || out=$T/test-classes
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qo "$jar" -d "$out"; fi
  done
done

# 2. AAR res, rewritten for aapt v1 (in the copies only)
res_args=()
for aar in $main_aars; do
  n=$(basename "$aar" .aar)
  [ -n "$(ls -A "$A/x/$n/res" 2>/dev/null)" ] || continue
  cp -r "$A/x/$n/res" "$A/res/$n"
  res_args+=(-S "$A/res/$n")
done
# <macro name="m">v</macro> and @macro/m: inlined; <id name=".."/>: <item type="id">; <dimen>30%</dimen>: fraction;
# <attr format=".." name="android:x"/>: no format; "@id/x" outside values: "@+id/x"
perl -0pi -e '
  BEGIN { for (glob("'"$A"'/res/*/values*/*.xml")) { open F, $_; local $/; $_ = <F>;
          $m{$1} = $2 while /<macro name="([^"]+)">([^<]*)<\/macro>/g } }
  s/[ \t]*<macro name="[^"]+">[^<]*<\/macro>\n?//g;
  s/\@macro\/([A-Za-z0-9_.]+)/$m{$1} \/\/ die "unknown macro $1 in $ARGV\n"/ge;
  s/<id name="([^"]+)"\s*\/>/<item type="id" name="$1"\/>/g;
  s/<dimen name="([^"]+)">([^<]*%)<\/dimen>/<item type="dimen" format="fraction" name="$1">$2<\/item>/g;
  s/(<attr\b[^>]*?)\s+format="[^"]*"([^>]*name="android:)/$1$2/g;
  s/(<attr\b[^>]*name="android:[^"]*"[^>]*?)\s+format="[^"]*"/$1/g;
  s/"\@id\//"\@+id\//g unless $ARGV =~ m{/values[^/]*/[^/]+$};
' $(find "$A/res" -name '*.xml')

# 3. shim package `android` with the framework names newer than API 29 that the AARs use (android:attr/lStar and
#    the android:color/system_* that framework-res lacks), each pinned to its id in android-all's android.R
android_all=$(cat "$A/android-all.list")
{ echo '<resources>'
  { aapt dump resources "$FW" | grep -oE ' android:color/system_[a-z0-9_]+:' | sed 's/.*\//old /; s/:$//'
    javap -constants -cp "$android_all" 'android.R$attr' 'android.R$color'; } | awk '
    $1 == "old" { old[$2] = 1 }
    /^public final class android.R\$/ { t = $4; sub(/.*\$/, "", t) }
    / static final int / { n = $5; v = $7; sub(/;/, "", v)
      if ((t == "attr" && n == "lStar") || (t == "color" && n ~ /^system_/ && !(n in old))) {
        printf "<public type=\"%s\" name=\"%s\" id=\"0x%08x\"/>\n", t, n, v
        print (t == "attr" ? "<attr name=\"" n "\" format=\"float\"/>" : "<color name=\"" n "\">#ff000000</color>") } }'
  echo '</resources>'; } > "$A/shim/res/values/values.xml"
echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > "$A/shim/AndroidManifest.xml"
aapt package -f -x -M "$A/shim/AndroidManifest.xml" -S "$A/shim/res" -F "$A/shim.apk"

# 4. one link: the app's res first, then every AAR's; manifest copy without the flag aapt v1 refuses
sed 's/[[:space:]]*android:foregroundServiceType="shortService"//' src/main/AndroidManifest.xml > "$T/AndroidManifest.xml"
aapt package -f --auto-add-overlay --no-version-vectors -M "$T/AndroidManifest.xml" \
  -S src/main/res "${res_args[@]}" -I "$FW" -I "$A/shim.apk" \
  -F "$T/resources.ap_" -m -J "$T/aapt" --output-text-symbols "$T/aapt" 2> "$T/aapt/link.log" \
  || { cat "$T/aapt/link.log" >&2; exit 1; }
# the shim's ids lie past framework-res's tables: aapt warns at each use (full log: target/aapt/link.log)
grep -vE '^ResourceType W|^warning: Package not found for resource #01' "$T/aapt/link.log" >&2 || true
# 4b. the APK the update-server stand-in (stubs/UpdateServer.java) serves to the tests: the same link as 8 / 1.6.0
mkdir -p "$T/update-server"
aapt package -f --auto-add-overlay --no-version-vectors -M "$T/AndroidManifest.xml" -S src/main/res "${res_args[@]}" \
  -I "$FW" -I "$A/shim.apk" --version-code 8 --version-name 1.6.0 --replace-version \
  -F "$T/update-server/app-update.apk" 2> "$T/aapt/update-link.log" || { cat "$T/aapt/update-link.log" >&2; exit 1; }

# 5. R classes of the libraries: their own R.txt, the linked ids
for aar in $main_aars; do
  d=$A/x/$(basename "$aar" .aar)
  [ -s "$d/R.txt" ] || continue
  pkg=$(tr '\n' ' ' < "$d/AndroidManifest.xml" | sed 's/.*<manifest[^>]*package="\([^"]*\)".*/\1/')
  mkdir -p "$T/generated-sources/lib-r/${pkg//.//}"
  awk -v pkg="$pkg" '
    FNR == NR { k = $2 " " $3; $1 = $2 = $3 = ""; sub(/^ +/, ""); id[k] = $0; next }
    { k = $2 " " $3; v = $0; sub(/^[^ ]+ [^ ]+ [^ ]+ /, "", v)
      if (k in id) v = id[k]; else print pkg ": not linked: " k > "/dev/stderr"
      if (!($2 in body)) types[++nt] = $2
      body[$2] = body[$2] "    public static final " $1 " " $3 " = " v ";\n" }
    END { print "package " pkg ";\n\npublic final class R {"
          for (i = 1; i <= nt; i++) printf "  public static final class %s {\n%s  }\n", types[i], body[types[i]]
          print "}" }' "$T/aapt/R.txt" "$d/R.txt" > "$T/generated-sources/lib-r/${pkg//.//}/R.java"
done

# 6. every entry of the app's R.java must have exactly the linked id
awk 'FNR == NR { id[$2 " " $3] = $4; next }
     /static final class/ { t = $5 }
     /public static int .* = 0x/ { n = $4; v = $6; sub(/;/, "", v); k = t " " n; c++
       if (!(k in id)) { print "R.java: " k " is not in the linked resources"; bad++ }
       else if (tolower(id[k]) != tolower(v)) { print "R.java: " k " is " v ", linked as " id[k]; bad++ } }
     END { if (bad) { print bad " R.java entries differ from the linked ids (src/main/res/values/public.xml)"; exit 1 }
           print "R.java: all " c " ids match the linked resources" }' "$T/aapt/R.txt" "$APP_R"
