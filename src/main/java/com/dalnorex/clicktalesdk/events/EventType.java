package com.dalnorex.clicktalesdk.events;

/**
 * Stored events keep this enum's ordinal as their type and are read back by ordinal, so new
 * constants go at the end and existing ones never move.
 */
public enum EventType {
    USER_ID,
    PAGE_VIEW,
    USER_EVENT,
    OPEN_PUSH_NOTIFICATION,
    TOUCH,
    GCM_TOKEN,
    GCM_TOKEN_EVENT,
    USER_ID_EVENT,
    APP_BECOME_ACTIVE,
    ORIENTATION_CHANGE,
    MOVED_TO_BACKGROUND,
    TERMINATED,
    LOCATION,
    PASSWORD_FIELDS,
    SECURE_VIEWS,
    BATTERY_LEVEL,
    CRASH_REPORT
}
