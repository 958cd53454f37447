# Boot script of the station stand-in: one command a line (see standin.StationLauncher).
station Plant
add / Services Folder
add /Services UserService UserService
add /Services PlatformService SystemPlatformService
add /Services EdgeConnector ValsarixEdgeConnectorService saasBaseUrl=http://127.0.0.1:8480 saasApiToken=edge-token edgeBoxUid=box-0001 heartbeatIntervalSec=10 jobPollIntervalSec=5
add / Drivers Folder
fieldbus fieldbus.json
