#!/bin/bash
# Stand-in for a batch scheduler's submit command (a SLURM-like queue emulated on this machine).
# Usage: submit.sh [-l resource]... <job script>. The job starts at once in a session of its own,
# its output going to <script name>.o<N> and .e<N> in the login folder; prints the job number N.
while [ "$1" = "-l" ]; do shift 2; done
queue="$(cd "$(dirname "$(readlink -f "$0")")" && pwd)/queue"
mkdir -p "$queue"
n=$(( $(cat "$queue/next" 2>/dev/null || echo 0) + 1 ))
echo "$n" > "$queue/next"
script=$(readlink -f "$1")
name=$(basename "$script")
nohup setsid bash "$script" > "$HOME/$name.o$n" 2> "$HOME/$name.e$n" < /dev/null &
echo $! > "$queue/$n"
echo "Submitted batch job $n"
