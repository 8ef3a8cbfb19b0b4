#!/bin/bash
# Stand-in for the server's submit script. Run in WELVITIX_server/tmp/<procID> as
# qsub.sh <procID> <max processes> <max nodes> <server folder>; writes the job script start.sh,
# which runs the uploaded procedure, and submits it to the emulated queue.
SERVER=$(cd ../.. && pwd)
SCRIPTFILE="$PWD/start.sh"
echo '#!/bin/bash' > $SCRIPTFILE
echo "#PBS -l nodes=1:ppn=1" >> $SCRIPTFILE
echo 'module() { echo "module $*"; }' >> $SCRIPTFILE
# load module handle
echo "cd '$SERVER' || exit 1" >> $SCRIPTFILE
echo "./jre_local/bin/java -cp cpserver.jar com.commonplatform.plugin.ProcedureManagerRemoteControl RUN tmp/$1 > tmp/$1/.stdout 2> tmp/$1/.stderr" >> $SCRIPTFILE
# like a batch scheduler, the job's status files appear when it ends
echo "mv tmp/$1/.stdout tmp/$1/stdout.txt; mv tmp/$1/.stderr tmp/$1/stderr.txt" >> $SCRIPTFILE
exec "$SERVER/submit.sh" "$SCRIPTFILE"
