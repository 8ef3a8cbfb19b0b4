#!/bin/bash
# Stand-in for the server's job delete script: kills the emulated queue's job and forgets it.
record="$(cd "$(dirname "$0")" && pwd)/queue/$1"
[ -e "$record" ] || exit 0
kill -TERM -- "-$(cat "$record")" 2>/dev/null
rm -f "$record"
exit 0
