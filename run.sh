#!/usr/bin/env bash
# Starts the Team server stand-in (./run.sh server [seed.json]) or the desktop program (./run.sh desktop [workspace]).
# The desktop program runs under Equinox from the built bundles and the Eclipse jars of the local Maven repository.
set -euo pipefail
cd "$(dirname "$0")"
top=$PWD
if [ -z "${JAVA_HOME:-}" ]; then
    case "$(uname -m)" in aarch64|arm64) arch=arm64 ;; *) arch=amd64 ;; esac
    JAVA_HOME=$(ls -d /usr/lib/jvm/temurin-25-jdk-$arch 2>/dev/null || ls -d /usr/lib/jvm/temurin-2*-jdk-* | head -1)
fi
export JAVA_HOME PATH="$JAVA_HOME/bin:$PATH"
mvn() { command mvn -B -q "$@"; }

case "${1:-}" in
server)
    mvn -DskipTests install -pl stubs/team-server -am
    mvn -f stubs/team-server/pom.xml dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
    exec java -cp "stubs/team-server/target/classes:$(cat stubs/team-server/target/classpath.txt)" teamserver.TeamServer "${2:-stubs/team-server/seed.json}"
    ;;
desktop)
    workspace=$(realpath -m "${2:-$HOME/team-workspace}")
    rt=$top/target/runtime
    mvn -DskipTests install
    rm -rf "$rt"
    mkdir -p "$rt/plugins" "$rt/configuration" "$rt/batik"
    mvn -f com.renritor.app.team/pom.xml dependency:copy-dependencies -DincludeScope=runtime -DoutputDirectory="$rt/plugins"
    cp com.renritor.app.team/target/com.renritor.app.team-1.0.0.jar "$rt/plugins/"
    for artifact in org.apache.felix:org.apache.felix.scr:2.2.12 org.eclipse.platform:org.eclipse.equinox.event:1.7.100 \
        org.osgi:org.osgi.service.component:1.5.1 org.osgi:org.osgi.util.function:1.2.0 org.osgi:org.osgi.util.promise:1.3.0 \
        commons-jxpath:commons-jxpath:1.4.0 org.eclipse.platform:org.eclipse.equinox.launcher:1.6.900; do
        mvn dependency:copy -Dartifact="$artifact" -DoutputDirectory="$rt/plugins"
    done
    rm -f "$rt"/plugins/commons-jxpath-1.3.jar
    mv "$rt"/plugins/org.eclipse.equinox.launcher-*.jar "$rt/launcher.jar"
    # Batik's CSS engine and its helpers are no bundles: one wrapper bundle embeds them.
    mv "$rt"/plugins/batik-*.jar "$rt"/plugins/xml-apis-ext-*.jar "$rt"/plugins/xmlgraphics-commons-*.jar \
        "$rt"/plugins/commons-logging-*.jar "$rt/batik/"
    (
        cd "$rt/batik"
        jars=$(ls *.jar | paste -sd, -)
        packages=$(for j in *.jar; do jar tf "$j"; done | grep '\.class$' | sed 's|/[^/]*$||' | sort -u | tr / . \
            | sed 's/^org\.w3c\.css\.sac\(\.helpers\)\?$/&;version="1.3.0"/' | paste -sd, -)
        printf 'Manifest-Version: 1.0\nBundle-ManifestVersion: 2\nBundle-SymbolicName: org.apache.batik.css\nBundle-Version: 1.17.0\nBundle-ClassPath: .,%s\nExport-Package: %s\n' \
            "$jars" "$packages" | awk '{ print substr($0, 1, 70); for (i = 71; i <= length($0); i += 69) print " " substr($0, i, 69) }' > MANIFEST.MF
        jar cfm ../plugins/org.apache.batik.css-1.17.0.jar MANIFEST.MF *.jar
    )
    bundles=""
    for j in "$rt"/plugins/*.jar; do
        name=$(unzip -p "$j" META-INF/MANIFEST.MF | tr -d '\r' | sed -n 's/^Bundle-SymbolicName: *\([^;]*\).*/\1/p')
        case "$name" in
            ""|org.eclipse.osgi) continue ;;
            org.apache.felix.scr|org.eclipse.equinox.common|org.eclipse.equinox.event) bundles+="reference:file:$j@2:start," ;;
            org.eclipse.core.runtime) bundles+="reference:file:$j@start," ;;
            *) bundles+="reference:file:$j," ;;
        esac
    done
    cat > "$rt/configuration/config.ini" <<INI
osgi.bundles=${bundles%,}
osgi.bundles.defaultStartLevel=4
eclipse.application=com.renritor.app.team.application
INI
    # The workbench's restart ends the program with exit code 23: start it again.
    while :; do
        status=0
        java -Dosgi.framework="file:$(ls "$rt"/plugins/org.eclipse.osgi-*.jar)" -jar "$rt/launcher.jar" \
            -configuration "$rt/configuration" -data "$workspace" -consoleLog || status=$?
        [ "$status" -eq 23 ] || exit "$status"
    done
    ;;
*)
    echo "usage: $0 server [seed.json] | desktop [workspace]" >&2
    exit 2
    ;;
esac
