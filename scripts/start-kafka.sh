#!/usr/bin/env bash
# Starts a local Apache Kafka broker (KRaft mode, one node that is broker and controller) on
# localhost:${KAFKA_PORT:-9092}, unless something answers there already. Its jars come from
# Maven Central through scripts/kafka-broker-pom.xml; its data lives under ${KAFKA_DATA:-/tmp/expression-server-kafka}.
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
port=${KAFKA_PORT:-9092}
data=${KAFKA_DATA:-/tmp/expression-server-kafka}
answers() { (exec 3<>"/dev/tcp/localhost/$1") 2>/dev/null; }
if answers "$port"; then
  echo "Kafka: something answers on localhost:$port already"
  exit 0
fi
mkdir -p "$data"
mvn -q -B -Dstyle.color=never -f "$here/kafka-broker-pom.xml" dependency:build-classpath -Dmdep.outputFile="$data/classpath"
cp=$(cat "$data/classpath")
cat > "$data/server.properties" <<PROPS
process.roles=broker,controller
node.id=1
controller.quorum.voters=1@localhost:$((port + 1))
listeners=PLAINTEXT://localhost:$port,CONTROLLER://localhost:$((port + 1))
advertised.listeners=PLAINTEXT://localhost:$port
controller.listener.names=CONTROLLER
listener.security.protocol.map=PLAINTEXT:PLAINTEXT,CONTROLLER:PLAINTEXT
log.dirs=$data/logs
offsets.topic.replication.factor=1
transaction.state.log.replication.factor=1
transaction.state.log.min.isr=1
group.initial.rebalance.delay.ms=0
PROPS
if [ ! -f "$data/logs/meta.properties" ]; then
  java -cp "$cp" kafka.tools.StorageTool format -t "$(java -cp "$cp" kafka.tools.StorageTool random-uuid)" \
    -c "$data/server.properties" > "$data/format.log" 2>&1
fi
nohup java -Xmx512m -cp "$cp" kafka.Kafka "$data/server.properties" > "$data/broker.log" 2>&1 &
for _ in $(seq 1 60); do
  if answers "$port"; then
    echo "Kafka: started on localhost:$port"
    exit 0
  fi
  sleep 1
done
echo "Kafka: did not start; see $data/broker.log" >&2
exit 1
