/*
 * Groups plain data holders with public fields and no logic beyond two constructors. Several
 * requests embed a SessionRequest, which in turn embeds a DeviceData, alongside a separate
 * SessionID string. UserEventRequest and TouchRequest inherit SessionID, LogType and RunTime from
 * LogBase. SdkStatus.fromParams reads the ConfigItem pairs.
 */
package com.dalnorex.clicktalesdk.model;

public class ApiModels {

	/**
	 * Carries no data; an instance has no fields at all.
	 */
	public static class EmptyModel {

	}

	public static class DeviceTokenRequest {
		public String DeviceToken;
		public String DeviceUDID;
		public int DeviceType;
		public String SessionID;
		public SessionRequest Session;
	}

	public static class UserIdRequest {
		public String SessionID;
		public String UserID;
		public SessionRequest Session;
	}

	public static class IdResponse {
		public String id;
	}

	public static class DeviceData {
		public String SystemVersion;
		public String UDID;
		public int DeviceType;
		public String DeviceName;
		public String DeviceModel;
		public long FirstSeenDate;
		public String CarrierName;
		public int ConnectionType;
		public String DeviceToken;

		/**
		 * Copies each argument into the matching field unchanged, with no checks, so nulls pass
		 * through.
		 */
		public DeviceData(String systemVersion, String udid, int deviceType,
				String deviceName, String deviceModel, long firstSeenDate,
				String carrierName, int connectionType, String deviceToken) {
			this.SystemVersion = systemVersion;
			this.UDID = udid;
			this.DeviceType = deviceType;
			this.DeviceName = deviceName;
			this.DeviceModel = deviceModel;
			this.FirstSeenDate = firstSeenDate;
			this.CarrierName = carrierName;
			this.ConnectionType = connectionType;
			this.DeviceToken = deviceToken;
		}
	}

	public static class SessionRequest {
		public double RecordingQuality;
		public String PreferredLanguage;
		public String AppVersion;
		public int BatteryLevel;
		public String OSTimeZone;
		public int BatteryState;
		public String SessionID;
		public DeviceData Device;
		public String SDK;
		public int Orientation;
		public double RecordingFPS;
		public long CreatedDate;
		public String UserID;
	}

	public static class UserEventRequest extends LogBase {
		public String UserKey;
		public String UserCategory;
		public long TrackingTime;
		public SessionRequest Session;
	}

	public static class CrashReportRequest {
		public String SessionID;
		public long TrackingTime;
		public String Reason;
		public String CrashData;
	}

	public static class TouchPoint {
		public double X;
		public double Y;

		/**
		 * Float arguments widen to double fields without loss, so coordinates keep float
		 * precision.
		 */
		public TouchPoint(float x, float y) {
			this.X = x;
			this.Y = y;
		}
	}

	public static class LogBase {
		public String SessionID;
		public int LogType;
		public double RunTime;
	}

	/**
	 * Wraps a payload of any type together with session, URL and method strings; nothing here
	 * fills or checks them.
	 */
	public static class BulkItem<T> {
		public T FE_JSON;
		public String FE_SESSIONID;
		public String FE_URL;
		public String FE_METHOD;
	}

	public static class TouchRequest extends LogBase {
		public long TrackingDateTime;
		public int ActionType;
		public TouchPoint Touch;
		public float Scale;
	}

	public static class ConfigRequest {
		public String FeType;
		public int DeviceType;
		public String OSVersion;
		public String AppVersion;
		public String DeviceID;
	}

	/**
	 * fromParams switches on ID and parses Value as a boolean, int or float to match it, so a
	 * Value that does not fit its ID's type throws there.
	 */
	public static class ConfigItem {
		public int ID;
		public String Value;
	}
}
