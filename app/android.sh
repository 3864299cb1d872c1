#!/usr/bin/env bash
# Android build steps that Maven has no plugin for here (see README "Build").
#   android.sh bootstrap <local-repo>  makes the AAR libraries usable by Maven: strips <type>aar</type> from cached
#                                      POMs, installs each AAR's classes.jar as a jar and extracts its res/ and R.txt.
#   android.sh resources <local-repo>  links src/main/res with the libraries' res through Debian's aapt, writes the
#                                      libraries' R classes and checks that the committed R.java matches aapt's ids.
set -euo pipefail
APP=$(cd "$(dirname "$0")" && pwd)
ROOT=$(dirname "$APP")
REPO=${2:-$HOME/.m2/repository}
OUT=$APP/target/aar
MVN="mvn -B -q -Dmaven.repo.local=$REPO"
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk

collect() {
  $MVN -f "$APP/pom.xml" org.apache.maven.plugins:maven-dependency-plugin:3.8.1:collect \
    -DoutputFile="$OUT/collect.txt" >"$OUT/collect.log" 2>&1
}

strip_aar_types() { # prints how many POMs it changed
  local n=0 f
  while IFS= read -r f; do
    sed -i 's#<type>aar</type>##g' "$f"
    rm -f "$f.sha1" "$f.md5"
    n=$((n + 1))
  done < <(grep -rl --include='*.pom' '<type>aar</type>' "$REPO" || true)
  echo "$n"
}

bootstrap() {
  mkdir -p "$OUT"
  local stamp
  stamp=$(cat "$APP/pom.xml" "$0" | sha256sum | cut -d' ' -f1)
  if [ -f "$OUT/.stamp" ] && [ "$(cat "$OUT/.stamp")" = "$stamp" ]; then return 0; fi
  local pass ok=0
  for pass in 1 2 3 4 5 6; do
    if collect; then ok=1; fi
    local changed
    changed=$(strip_aar_types)
    if [ "$ok" = 1 ] && [ "$changed" = 0 ]; then break; fi
    ok=0
  done
  if [ "$ok" != 1 ]; then cat "$OUT/collect.log"; echo "bootstrap: dependency collect failed" >&2; exit 1; fi

  # Every collected G:A:V whose POM says packaging aar is an AAR module.
  : >"$OUT/aars.txt"
  local g a v pom
  while read -r g a v; do
    pom="$REPO/${g//.//}/$a/$v/$a-$v.pom"
    if [ -f "$pom" ] && grep -q '<packaging>aar</packaging>' "$pom"; then echo "$g $a $v" >>"$OUT/aars.txt"; fi
  done < <(grep -oE '^ +[^: ]+:[^: ]+:[^: ]+(:[^: ]+)?:[^: ]+:(compile|provided|runtime|test|system)' "$OUT/collect.txt" \
    | sed -E 's/^ +//' | awk -F: '{ if (NF == 6) print $1, $2, $5; else print $1, $2, $4 }' | sort -u)

  # Fetch the missing .aar files in one Maven run.
  local deps="" execs="" i=0
  while read -r g a v; do
    deps+="<dependency><groupId>$g</groupId><artifactId>$a</artifactId><version>$v</version><type>aar</type>"
    deps+="<exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>"
  done <"$OUT/aars.txt"
  cat >"$OUT/fetch-pom.xml" <<EOF
<project xmlns="http://maven.apache.org/POM/4.0.0"><modelVersion>4.0.0</modelVersion>
<groupId>local</groupId><artifactId>aar-fetch</artifactId><version>1</version><packaging>pom</packaging>
<dependencies>$deps</dependencies></project>
EOF
  $MVN -f "$OUT/fetch-pom.xml" org.apache.maven.plugins:maven-dependency-plugin:3.8.1:resolve >/dev/null

  # Install each classes.jar under the module's own coordinates and extract res/, R.txt and the manifest.
  : >"$OUT/packages.txt"
  while read -r g a v; do
    local aar="$REPO/${g//.//}/$a/$v/$a-$v.aar" dir="$OUT/$g-$a"
    rm -rf "$dir" && mkdir -p "$dir"
    (cd "$dir" && unzip -qo "$aar" 'classes.jar' 'R.txt' 'AndroidManifest.xml' 'res/*' 2>/dev/null || true)
    if [ ! -f "$dir/classes.jar" ]; then (cd "$dir" && mkdir -p empty && jar cf classes.jar -C empty . && rmdir empty); fi
    i=$((i + 1))
    execs+="<execution><id>i$i</id><phase>validate</phase><goals><goal>install-file</goal></goals><configuration>"
    execs+="<file>$dir/classes.jar</file><groupId>$g</groupId><artifactId>$a</artifactId><version>$v</version>"
    execs+="<packaging>jar</packaging><generatePom>false</generatePom></configuration></execution>"
    if [ -d "$dir/res" ]; then
      # aapt 1 rejects aapt2's <id name=".."/> and Debian's framework-res (API 29) has no android:lStar.
      find "$dir/res" -name '*.xml' -path '*values*' -print0 | xargs -0 -r sed -i -E \
        -e 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' -e '/<attr name="android:lStar"/d'
    fi
    if [ -s "$dir/R.txt" ]; then
      sed -nE 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -1 >>"$OUT/packages.txt"
    fi
  done <"$OUT/aars.txt"
  cat >"$OUT/install-pom.xml" <<EOF
<project xmlns="http://maven.apache.org/POM/4.0.0"><modelVersion>4.0.0</modelVersion>
<groupId>local</groupId><artifactId>aar-install</artifactId><version>1</version><packaging>pom</packaging>
<build><plugins><plugin><groupId>org.apache.maven.plugins</groupId><artifactId>maven-install-plugin</artifactId>
<version>3.1.3</version><executions>$execs</executions></plugin></plugins></build></project>
EOF
  $MVN -f "$OUT/install-pom.xml" validate >/dev/null
  echo "$stamp" >"$OUT/.stamp"
}

resources() {
  local gen="$APP/target/generated-sources/r" res_args=() d
  rm -rf "$gen" && mkdir -p "$gen"
  for d in "$OUT"/*/res; do [ -d "$d" ] && res_args+=(-S "$d"); done
  aapt package -f -m --auto-add-overlay --non-constant-id -M "$ROOT/src/main/AndroidManifest.xml" \
    -S "$ROOT/src/main/res" "${res_args[@]}" -I "$FRAMEWORK" -F "$APP/target/resources.ap_" -J "$gen" \
    --extra-packages "$(sort -u "$OUT/packages.txt" | paste -sd:)"
  # The app's own R is the committed R.java: its ids must be the ones aapt assigned.
  local app_r="$gen/com/valvinor/finances/nativeapp/R.java" committed="$ROOT/src/main/java/com/valvinor/finances/nativeapp/R.java"
  ids() { tr -d '\r' <"$1" | awk '/class [a-z_]+ \{/ { split($0, w, "class "); split(w[2], c, " "); cls = c[1] }
    /int [A-Za-z_0-9]+ *= *0x/ { sub(/.*int /, ""); sub(/;.*/, ""); gsub(/ /, ""); print cls "." $0 }' | sort; }
  local missing
  missing=$(comm -23 <(ids "$committed") <(ids "$app_r"))
  if [ -n "$missing" ]; then echo "R.java ids differ from aapt's:" >&2; echo "$missing" >&2; exit 1; fi
  rm -f "$app_r"
}

case "${1:-}" in
  bootstrap) bootstrap ;;
  resources) resources ;;
  *) echo "usage: android.sh bootstrap|resources [local-repo]" >&2; exit 2 ;;
esac
