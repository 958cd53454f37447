# Boot script of the station stand-in: one command a line (see standin.StationLauncher).
station Plant
add / Services Folder
add /Services UserService UserService
add /Services PlatformService SystemPlatformService
add /Services EdgeConnector ValsarixEdgeConnectorService saasBaseUrl=http://127.0.0.1:8480 saasApiToken=edge-token edgeBoxUid=box-0001 heartbeatIntervalSec=10 jobPollIntervalSec=5
add / Drivers Folder
fieldbus fieldbus.json

# Alarm delivery: the service, a schedule of hours, two users with profiles, a recipient.
add /Services AlarmDelivery ValsarixAlarmDeliveryService portalBaseUrl=http://127.0.0.1:8480 deviceUuid=6f1c2d3e-4b5a-4c6d-8e7f-0a1b2c3d4e5f alarmPassword=alarm-secret
add / Schedules Folder
add /Schedules Always BooleanSchedule
set /Schedules/Always weekly daily 00:00-24:00
add /Schedules Never BooleanSchedule
add /Services/UserService alice User email=alice@example.com cellPhoneNumber=+1-613-555-0143
add /Services/UserService/alice valsarixAlarmNotifications ValsarixAlarmNotificationProfile email=hours emailHours=station:|slot:/Schedules/Always sms=hours smsHours=station:|slot:/Schedules/Always
add /Services/UserService bob User email=bob@example.com
add /Services/UserService/bob valsarixAlarmNotifications ValsarixAlarmNotificationProfile email=hours emailHours=station:|slot:/Schedules/Never
add / Alarms Folder
add /Alarms Operators ValsarixAlarmRecipient users=station:|slot:/Services/UserService/alice,station:|slot:/Services/UserService/bob

# Remote view: the web service's HTTPS port, and the view tunnel service (import a .valsarix file to configure it).
add /Services WebService WebService httpsEnabled=true httpsPort=4911
add /Services ViewTunnel ViewTunnelService
