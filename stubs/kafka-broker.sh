#!/usr/bin/env bash
# Not part of the service: starts one real Apache Kafka broker (KRaft, broker and controller in one
# process) on 127.0.0.1:PORT, only for trying the service by hand. Its data stays in target/kafka-PORT.
# Usage: bash stubs/kafka-broker.sh PORT     (e.g. 9092 for the source, 9093 for the target)
set -euo pipefail
port=${1:?usage: kafka-broker.sh PORT}
cd "$(dirname "$0")/.."
dir=$PWD/target/kafka-$port
mkdir -p "$dir"
[ -s target/kafka.classpath ] || mvn -B -q dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile=target/kafka.classpath
cp=$(cat target/kafka.classpath)
cat >"$dir/server.properties" <<PROPS
process.roles=broker,controller
node.id=1
controller.quorum.voters=1@127.0.0.1:$((port + 10000))
listeners=PLAINTEXT://127.0.0.1:$port,CONTROLLER://127.0.0.1:$((port + 10000))
controller.listener.names=CONTROLLER
log.dirs=$dir/data
offsets.topic.replication.factor=1
transaction.state.log.replication.factor=1
group.initial.rebalance.delay.ms=0
PROPS
kafka() { java -Dlogback.configurationFile="$PWD/stubs/broker-logback.xml" -cp "$cp" "$@"; }
[ -d "$dir/data" ] || kafka kafka.tools.StorageTool format -t "$(kafka kafka.tools.StorageTool random-uuid)" -c "$dir/server.properties"
kafka kafka.Kafka "$dir/server.properties"
