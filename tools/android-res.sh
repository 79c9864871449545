#!/bin/sh
# Run by Maven (antrun, generate-sources). Args: <basedir> <build dir> <extra R packages, colon-separated>.
# Unpacks the AARs copied to <build>/aar, links app + AAR res with aapt -> generated-sources/r and app.ap_.
# The code keeps obfuscated R references (R.a.b, differing per package): a resource named
# <last package segment, no '_'>_<letter>_<field> (an upper-case letter of the field written '_' + lower case)
# becomes field <field> of class R.<letter> in that package's R, with the same id.
set -eu; BASE=$1; OUT=$2; EXTRA=${3:-}; AAR=$OUT/aar; FW=/usr/share/android-framework-res/framework-res.apk
RES_ARGS=""; PKGS=$EXTRA
for a in "$AAR"/*.aar; do
  [ -f "$a" ] || continue; d="$a.d"
  if [ ! -d "$d" ] || [ "$a" -nt "$d" ]; then
    rm -rf "$d"; mkdir -p "$d"; (cd "$d" && jar xf "$a")
    for v in "$d"/res/values*/*.xml; do      # aapt v1 knows no <id name="x"/> (aapt2 syntax)
      if [ -f "$v" ]; then sed -i 's#<id name="\([^"]*\)"[ ]*/>#<item type="id" name="\1"/>#g' "$v"; fi; done
  fi
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    RES_ARGS="$RES_ARGS -S $d/res"
    PKGS="${PKGS:+$PKGS:}$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)"; fi
done
R="$OUT/generated-sources/r"; NEW="$OUT/r-new"; rm -rf "$NEW"; mkdir -p "$NEW"
ASSETS=""; if [ -d "$BASE/src/main/assets" ]; then ASSETS="-A $BASE/src/main/assets"; fi
aapt package -f -m --auto-add-overlay --no-version-vectors -M "$BASE/src/main/AndroidManifest.xml" \
  -S "$BASE/src/main/res" $RES_ARGS $ASSETS -I "$FW" -J "$NEW" ${PKGS:+--extra-packages $PKGS} -F "$OUT/app.ap_"
MAIN=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$BASE/src/main/AndroidManifest.xml" | head -n 1)
for p in $MAIN $(echo "$EXTRA" | tr ':' ' '); do
  f="$NEW/$(echo "$p" | tr . /)/R.java"; tag=$(echo "${p##*.}" | tr -d _)
  awk -v tag="$tag" '
    { line[++n] = $0 }
    $0 ~ "public static final int " tag "_[a-z]_[a-z_]+=0x" {
      split($5, kv, "="); name = substr(kv[1], length(tag) + 2); letter = substr(name, 1, 1)
      field = substr(name, 3); out = ""
      while ((i = index(field, "_")) > 0) { out = out substr(field, 1, i - 1) toupper(substr(field, i + 1, 1)); field = substr(field, i + 2) }
      body[letter] = body[letter] "        public static final int " out field "=" kv[2] "\n"
    }
    END {
      while (line[n] !~ /^}/) n--
      for (i = 1; i < n; i++) print line[i]
      for (l in body) printf "    public static final class %s {\n%s    }\n", l, body[l]
      print "}"
    }' "$f" > "$f.tmp" && mv "$f.tmp" "$f"
done
if diff -r -q "$NEW" "$R" >/dev/null 2>&1; then rm -rf "$NEW"   # swap only on change: no needless recompile
else rm -rf "$R"; mkdir -p "$(dirname "$R")"; mv "$NEW" "$R"; fi
