#!/bin/bash
# Stand-in for the server's queue status script: squeue-style lines for the running jobs of the
# emulated queue, or only for the job given; a finished job is forgotten.
queue="$(cd "$(dirname "$0")" && pwd)/queue"
for record in "$queue"/[0-9]*; do
  [ -e "$record" ] || continue
  n=$(basename "$record")
  [ -n "$1" ] && [ "$1" != "$n" ] && continue
  if kill -0 "$(cat "$record")" 2>/dev/null; then
    printf '  %s batch start.sh %s R 0:01 1 localhost\n' "$n" "$(id -un)"
  else
    rm -f "$record"
  fi
done
exit 0
