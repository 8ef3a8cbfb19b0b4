#!/usr/bin/env bash
# Stand-in for a remote calculation server reached over SSH (none can be had here): a real sshd
# on 127.0.0.1 port 22, a test user with a password, and in the user's home the WELVITIX_server
# layout the client expects: qsub.sh/qstat.sh/qdel.sh emulating a SLURM-like queue on this
# machine, cpserver.jar with the server commands (stubs/java/com/commonplatform/plugin) and the
# project's own classes with the stand-in engine, and jre_local/bin/java linked to this java.
# Run as root from anywhere in the checkout; it builds the classes first. The user and password
# are WELVITIX_SSH_USER and WELVITIX_SSH_PASSWORD (default welvitix / welvitix-test).
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
repo=$(cd "$here/../.." && pwd)
user=${WELVITIX_SSH_USER:-welvitix}
password=${WELVITIX_SSH_PASSWORD:-welvitix-test}

if ! command -v sshd >/dev/null && [ ! -x /usr/sbin/sshd ]; then
  apt-get update -qq
  DEBIAN_FRONTEND=noninteractive apt-get install -y -qq openssh-server
fi
id "$user" >/dev/null 2>&1 || useradd -m -s /bin/bash "$user"
echo "$user:$password" | chpasswd

(cd "$repo" && mvn -q -B -ntp test-compile dependency:build-classpath -Dmdep.outputFile=target/cp.txt)

home=$(getent passwd "$user" | cut -d: -f6)
server="$home/WELVITIX_server"
rm -rf "$server/lib" "$server/cpserver.jar"
mkdir -p "$server/lib" "$server/tmp" "$server/queue" "$server/jre_local/bin"
cp -r "$repo/target/classes" "$server/lib/classes"
cp -r "$repo/target/test-classes" "$server/lib/stubs"
classpath="lib/classes/ lib/stubs/"
for jar in $(tr ':' ' ' < "$repo/target/cp.txt"); do
  cp "$jar" "$server/lib/"
  classpath="$classpath lib/$(basename "$jar")"
done
manifest=$(mktemp)
echo "Class-Path: $classpath" | fold -w 70 | sed '2,$s/^/ /' > "$manifest"
jar cfm "$server/cpserver.jar" "$manifest"
rm -f "$manifest"
ln -sf "$(readlink -f "$(command -v java)")" "$server/jre_local/bin/java"
cp "$here/qsub.sh" "$here/qstat.sh" "$here/qdel.sh" "$here/submit.sh" "$server/"
chmod +x "$server"/*.sh
ln -sf "$server/submit.sh" /usr/local/bin/qsub
chown -R "$user:" "$home"

mkdir -p /run/sshd
ssh-keygen -A >/dev/null
if ! pgrep -x sshd >/dev/null; then
  /usr/sbin/sshd -o ListenAddress=127.0.0.1 -o PasswordAuthentication=yes -o KbdInteractiveAuthentication=yes
fi
echo "stand-in SSH server ready: $user@127.0.0.1, $server"
