#!/usr/bin/env bash
# Mesh relay example (run as root, after "mvn -B -q -DskipTests package"): makes a network
# namespace "bacdev" holding the BACnet device stand-in at 10.77.0.2/24, joined to this host by a
# veth pair whose host end is 10.77.0.1/24, runs standin.MeshRelayExample against it, then removes
# the namespace and the pair again. No other address is used.
set -euo pipefail
cd "$(dirname "$0")/.."
CP="target/valsarix-connector.jar:$(cat target/classpath.txt)"
cleanup() { if [ -n "${DEVICE_PID:-}" ]; then kill "$DEVICE_PID" 2>/dev/null || true; fi; ip netns del bacdev 2>/dev/null || true; ip link del vbac0 2>/dev/null || true; }
trap cleanup EXIT
cleanup
ip netns add bacdev
ip link add vbac0 type veth peer name vbac1
ip link set vbac1 netns bacdev
ip addr add 10.77.0.1/24 dev vbac0
ip link set vbac0 up
ip netns exec bacdev ip addr add 10.77.0.2/24 dev vbac1
ip netns exec bacdev ip link set vbac1 up
ip netns exec bacdev ip link set lo up
ip netns exec bacdev java -cp "$CP" standin.BacnetDevice --instance 1234 --port 47808 --name "AHU-7 Controller" &
DEVICE_PID=$!
sleep 1.5
java -cp "$CP" standin.MeshRelayExample --lan 10.77.0.1/24 --port 47808
