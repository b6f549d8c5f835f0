package com.sybase.mo;

import java.lang.reflect.Field;

import org.robolectric.RuntimeEnvironment;

import com.sybase.messaging.common.AndroidContext;
import com.sybase.messaging.common.AppLogDatabase;
import com.sybase.messaging.common.ClientConfig;
import com.sybase.messaging.common.ClientConfigDatabase;
import com.sybase.messaging.common.ServerKeysDatabase;
import com.sybase.messaging.traveler.persist.TmServerKeys;

/**
 * Shared test helper: puts the library's process-wide singletons back into a first-run state on
 * the current Robolectric application (new data directory, no data password, empty config, logs
 * and server keys). Call resetClientState() at the start of every Robolectric test.
 */
public final class TestSupport
{
    private TestSupport()
    {
    }

    public static void resetClientState() throws Exception
    {
        // The context must be in place before any database or config class is (re)built.
        AndroidContext.setContext(RuntimeEnvironment.getApplication());

        // Database singletons still hold the previous test's files; release() throws when none is open.
        try { ClientConfigDatabase.release(); } catch (NullPointerException x) { }
        try { AppLogDatabase.release(); } catch (NullPointerException x) { }
        try { ServerKeysDatabase.release(); } catch (NullPointerException x) { }

        // resetForTesting() keeps the DATAENC handle and the salt, so both are dropped as well.
        DataEncryption.resetForTesting();
        setStatic(DataEncryption.class, "s_oMyDb", null);
        setStatic(DataEncryption.class, "s_sSalt", null);

        setStatic(AppLog.class, "s_oLog", null);
        ClientConfig.reset();
        MocaLog.resetAll();
        TmServerKeys.clearKeysFromStore();
    }

    private static void setStatic(Class<?> oClass, String sField, Object oValue) throws Exception
    {
        Field oField = oClass.getDeclaredField(sField);
        oField.setAccessible(true);
        oField.set(null, oValue);
    }
}
