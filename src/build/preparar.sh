#!/usr/bin/env bash
# Saca de cada AAR sus clases y sus recursos, arma R y el apk de recursos con aapt, le dice a
# Robolectric dónde están, y hace el certificado de los servidores de prueba (stubs/).
set -euo pipefail
T="$1"; RAIZ="$(cd "$(dirname "$0")/../.." && pwd)"
mkdir -p "$T/aar-clases" "$T/aar-res" "$T/generated-sources/r" "$T/test-classes/com/android/tools"
RES=(-S "$RAIZ/src/main/res"); PAQUETES=()
for aar in "$T"/aar/*.aar; do
  n="$(basename "$aar" .aar)"; d="$T/aar-res/$n"
  # Cada AAR se abre una sola vez por carpeta de trabajo.
  if [ ! -f "$d/AndroidManifest.xml" ]; then
    mkdir -p "$d"
    unzip -qo "$aar" 'classes.jar' 'res/*' AndroidManifest.xml -d "$d" 2>/dev/null || true
    if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -d "$T/aar-clases"; fi
    # aapt no lee <id name=…/>: es lo mismo que <item type="id" name=…/>.
    if [ -d "$d/res" ]; then find "$d/res" -path '*values*' -name '*.xml' \
      -exec sed -i 's/<id name=\("[^"]*"\)[^>]*\/>/<item type="id" name=\1\/>/g' {} +; fi
  fi
  PAQUETES+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  if [ -d "$d/res" ]; then RES+=(-S "$d/res"); fi
done
EXTRA="$(printf '%s\n' "${PAQUETES[@]}" | grep -v '^$' | sort -u | paste -sd: -)"
aapt package -f -m --auto-add-overlay -M "$RAIZ/src/main/AndroidManifest.xml" "${RES[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$T/generated-sources/r" \
  --custom-package com.talritec.cascara --extra-packages "$EXTRA" -F "$T/recursos.apk"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<FIN
android_merged_manifest=$RAIZ/src/main/AndroidManifest.xml
android_resource_apk=$T/recursos.apk
android_custom_package=com.talritec.cascara
FIN
[ -f "$T/llaves.p12" ] || keytool -genkeypair -alias nube -keyalg RSA -keysize 2048 -validity 3650 \
  -dname CN=app.example -ext SAN=dns:app.example,dns:cuenta.example,dns:localhost \
  -storetype PKCS12 -keystore "$T/llaves.p12" -storepass cascara -keypass cascara >/dev/null 2>&1
