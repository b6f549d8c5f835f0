package com.sybase.messaging.common;

/**
 * Internal list of setting IDs to indicate different types of setting
 *
 */
class SettingID
{
    static final int PROPERTY_TIMESTAMP = 0;
    static final int EMULATOR_DEVICE_ID = 1;
    static final int RESTART_FLAG = 3;
    static final int RESTORE_DEFAULTS = 4;
}
