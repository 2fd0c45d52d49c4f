#!/bin/bash
# Stand-in for the ticket printer, a device these machines lack. CUPS, Debian's real print
# system, is the host that Java's PrintServiceLookup and PrinterJob talk to; the raw queue
# DATAMAX-E4205 sends its jobs to 127.0.0.1:9100, where a listener stands in for the printer:
#   nc -lk 127.0.0.1 9100 >> printed.ps
# Can be run again and again, on a new machine and on one where CUPS already runs.
set -e
QUEUE=DATAMAX-E4205

if ! command -v cupsd >/dev/null || ! command -v lpr >/dev/null || ! command -v lp >/dev/null \
        || ! command -v nc >/dev/null; then
    apt-get update
    DEBIAN_FRONTEND=noninteractive apt-get install -y cups cups-client cups-bsd netcat-openbsd
fi

running() { lpstat -r 2>/dev/null | grep -qx "scheduler is running"; }
running || cupsd
for i in $(seq 1 30); do
    running && break
    sleep 1
done
running

lpadmin -p "$QUEUE" -E -v socket://127.0.0.1:9100
cancel -a "$QUEUE" 2>/dev/null || true
