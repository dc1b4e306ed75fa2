#!/bin/sh
# A small stand-in for the native launcher template of the executable compiler
# (com.melmedor.ExecutableCompiler), written from its callers. The compiler replaces each name
# between two at signs below with a value of the config file, as a quoted shell word, and writes
# the result as the executable. In JAR-in-executable mode it appends a tar.gz of the embedded
# files, which starts PAYLOAD_OFFSET bytes into the file.
#
@VERSION_INFO@
LAUNCHER_TYPE=@LAUNCHER_TYPE@
MAIN_CLASS=@MAIN_CLASS@
# Path lists hold one entry per line as kind:path. Kinds: a (archive or directory), s (directory
# scanned for JAR and ZIP files), e (environment variable holding a path list); an upper-case kind
# stops the start if the entry is missing. Relative paths are relative to the executable's
# directory, or to the unpacked files in JAR-in-executable mode.
CLASS_PATH=@CLASS_PATH@
MODULE_PATH=@MODULE_PATH@
NATIVE_LIBRARY_DIRECTORIES=@NATIVE_LIBRARY_DIRECTORIES@
SPLASH_IMAGE=@SPLASH_IMAGE@
# The splash screen's text lines as launcher properties, one id=value per line; the launcher
# classes in LAUNCHER_CLASS_PATH draw them before the main class runs
SPLASH_TEXT=@SPLASH_TEXT@
LAUNCHER_CLASS_PATH=@LAUNCHER_CLASS_PATH@
# Shell words, quoted as on a command line
VM_PARAMETERS=@VM_PARAMETERS@
ARGUMENTS=@ARGUMENTS@
WORKING_DIRECTORY=@WORKING_DIRECTORY@
STDERR_FILE=@STDERR_FILE@
STDOUT_FILE=@STDOUT_FILE@
# One entry per line: envVar:NAME, directory:PATH or path
SEARCH_SEQUENCE=@SEARCH_SEQUENCE@
MIN_VERSION=@MIN_VERSION@
MAX_VERSION=@MAX_VERSION@
REQUIRE_64BIT=@REQUIRE_64BIT@
PREFERRED_VM=@PREFERRED_VM@
REQUIRE_ADMIN=@REQUIRE_ADMIN@
DPI_AWARE=@DPI_AWARE@
SERVICE_NAME=@SERVICE_NAME@
SERVICE_DESCRIPTION=@SERVICE_DESCRIPTION@
MESSAGE_JRE_NOT_FOUND=@MESSAGE_JRE_NOT_FOUND@
MESSAGE_JRE_VERSION=@MESSAGE_JRE_VERSION@
MESSAGE_JRE_64=@MESSAGE_JRE_64@
MESSAGE_ADMIN=@MESSAGE_ADMIN@
PAYLOAD_OFFSET=@PAYLOAD_OFFSET@

fail() {
    echo "$1" >&2
    exit 1
}

case "$0" in
    */*) EXE_DIR=$(cd "$(dirname "$0")" && pwd) ;;
    *) EXE_DIR=$(cd "$(dirname "$(command -v "$0")")" && pwd) ;;
esac
EXE="$EXE_DIR/$(basename "$0")"

if [ "$LAUNCHER_TYPE" = SERVICE ]; then
    PID_FILE="$EXE_DIR/.$SERVICE_NAME.pid"
    case "$1" in
        start)
            shift
            nohup "$EXE" run "$@" > /dev/null 2>&1 &
            echo $! > "$PID_FILE"
            exit 0 ;;
        stop)
            [ -f "$PID_FILE" ] && kill "$(cat "$PID_FILE")" && rm -f "$PID_FILE"
            exit $? ;;
        status)
            if [ -f "$PID_FILE" ] && kill -0 "$(cat "$PID_FILE")" 2> /dev/null; then
                echo "$SERVICE_NAME ($SERVICE_DESCRIPTION) is running"
                exit 0
            fi
            echo "$SERVICE_NAME ($SERVICE_DESCRIPTION) is not running"
            exit 3 ;;
        run)
            shift ;;
        *)
            echo "Usage: $0 start|stop|status|run [arguments]" >&2
            exit 2 ;;
    esac
fi

[ "$REQUIRE_ADMIN" = true ] && [ "$(id -u)" != 0 ] && fail "$MESSAGE_ADMIN"
[ -n "$STDERR_FILE" ] && exec 2>> "$EXE_DIR/$STDERR_FILE"
[ -n "$STDOUT_FILE" ] && exec >> "$EXE_DIR/$STDOUT_FILE"

# Compares the version $1, cut to as many parts as $2 has if $3 is "cut", with $2: prints -1, 0 or 1
version_compare() {
    awk -v a="$1" -v b="$2" -v cut="$3" 'BEGIN {
        n = split(a, x, /[._+-]/); m = split(b, y, /[._+-]/)
        if (cut == "cut" && n > m) n = m
        for (i = 1; i <= (n > m ? n : m); i++) {
            if (x[i] + 0 < y[i] + 0) { print -1; exit }
            if (x[i] + 0 > y[i] + 0) { print 1; exit }
        }
        print 0
    }'
}

try_java() {
    [ -x "$1" ] || return 1
    version=$("$1" -version 2>&1 | awk -F'"' '/version/ { print $2; exit }')
    if { [ -n "$MIN_VERSION" ] && [ "$(version_compare "$version" "$MIN_VERSION")" -lt 0 ]; } ||
            { [ -n "$MAX_VERSION" ] && [ "$(version_compare "$version" "$MAX_VERSION" cut)" -gt 0 ]; }; then
        JAVA_MESSAGE=$MESSAGE_JRE_VERSION
        return 1
    fi
    if [ "$REQUIRE_64BIT" = true ] && ! "$1" -version 2>&1 | grep -q 64-Bit; then
        JAVA_MESSAGE=$MESSAGE_JRE_64
        return 1
    fi
    JAVA=$1
}

find_java() {
    JAVA_MESSAGE=$MESSAGE_JRE_NOT_FOUND
    while IFS= read -r entry; do
        case "$entry" in
            envVar:*) home=$(eval "printf %s \"\${${entry#envVar:}:-}\"")
                [ -n "$home" ] && try_java "$home/bin/java" && return 0 ;;
            directory:*) dir=${entry#directory:}
                case "$dir" in /*) ;; *) dir="$EXE_DIR/$dir" ;; esac
                try_java "$dir/bin/java" && return 0 ;;
            path) try_java "$(command -v java)" && return 0 ;;
        esac
    done <<EOF
$SEARCH_SEQUENCE
EOF
    fail "$JAVA_MESSAGE"
}

# Prints the entries of the path list $1 joined with ':'
build_path() {
    result=
    while IFS= read -r entry; do
        [ -z "$entry" ] && continue
        kind=${entry%%:*}
        value=${entry#*:}
        case "$value" in /*) ;; *) [ "$kind" != e ] && [ "$kind" != E ] && value="$BASE_DIR/$value" ;; esac
        case "$kind" in
            a|A) if [ -e "$value" ]; then result="$result${result:+:}$value"
                elif [ "$kind" = A ]; then fail "Path entry $value was not found."; fi ;;
            s|S) [ -d "$value" ] || { [ "$kind" = S ] && fail "Directory $value was not found."; continue; }
                for file in "$value"/*.jar "$value"/*.zip; do
                    [ -f "$file" ] && result="$result${result:+:}$file"
                done ;;
            e|E) list=$(eval "printf %s \"\${$value:-}\"")
                if [ -n "$list" ]; then result="$result${result:+:}$list"
                elif [ "$kind" = E ]; then fail "Environment variable $value is not set."; fi ;;
        esac
    done <<EOF
$1
EOF
    printf %s "$result"
}

BASE_DIR=$EXE_DIR
if [ "$(expr "$PAYLOAD_OFFSET" + 0)" -gt 0 ]; then
    BASE_DIR=$(mktemp -d "${TMPDIR:-/tmp}/$(basename "$0").XXXXXX") || exit 1
    tail -c +"$(expr "$PAYLOAD_OFFSET" + 1)" "$EXE" | tar xzf - -C "$BASE_DIR" || fail "Cannot unpack $EXE"
fi

find_java
CP=$(build_path "$CLASS_PATH") || exit 1
MP=$(build_path "$MODULE_PATH") || exit 1
LIBS=
while IFS= read -r dir; do
    [ -z "$dir" ] && continue
    case "$dir" in /*) ;; *) dir="$BASE_DIR/$dir" ;; esac
    LIBS="$LIBS${LIBS:+:}$dir"
done <<EOF
$NATIVE_LIBRARY_DIRECTORIES
EOF
if [ -n "$LIBS" ]; then
    LD_LIBRARY_PATH="$LIBS${LD_LIBRARY_PATH:+:}${LD_LIBRARY_PATH:-}"
    export LD_LIBRARY_PATH
fi
[ -n "$WORKING_DIRECTORY" ] && { cd "$EXE_DIR/$WORKING_DIRECTORY" || exit 1; }

eval "set -- $ARGUMENTS \"\$@\""
set -- "$MAIN_CLASS" "$@"
if [ -n "$SPLASH_TEXT" ]; then
    set -- com.install4j.runtime.launcher.UnixLauncher "$(basename "$EXE")" "$@"
    while IFS= read -r line; do
        set -- "-D$line" "$@"
    done <<EOF
$SPLASH_TEXT
EOF
    CP="$CP${CP:+:}$LAUNCHER_CLASS_PATH"
fi
[ -n "$CP" ] && set -- -cp "$CP" "$@"
[ -n "$MP" ] && set -- --module-path "$MP" --add-modules ALL-MODULE-PATH "$@"
case "$SPLASH_IMAGE" in /*) ;; ?*) SPLASH_IMAGE="$BASE_DIR/$SPLASH_IMAGE" ;; esac
[ -n "$SPLASH_IMAGE" ] && set -- "-splash:$SPLASH_IMAGE" "$@"
[ -n "$LIBS" ] && set -- "-Djava.library.path=$LIBS" "$@"
[ "$DPI_AWARE" = false ] && set -- -Dsun.java2d.uiScale=1 "$@"
eval "set -- $VM_PARAMETERS \"\$@\""
case "$PREFERRED_VM" in
    CLIENT) set -- -client "$@" ;;
    SERVER) set -- -server "$@" ;;
esac

if [ "$BASE_DIR" = "$EXE_DIR" ]; then
    exec "$JAVA" "$@"
fi
"$JAVA" "$@" &
child=$!
trap 'kill $child 2> /dev/null' INT TERM
wait $child
status=$?
rm -rf "$BASE_DIR"
exit $status
