/*
 * Checks MoEvent's reset modes without Robolectric: a set auto-reset event satisfies one wait and
 * then clears, while a manual-reset event created set stays set after a wait.
 */
package com.sybase.mo;

import static org.junit.Assert.*;

import org.junit.Test;

/**
 * MoEvent's reset modes; plain JUnit, as the event needs no Android.
 */
public class MoEventTest
{
    @Test
    public void anAutoResetEventSetBeforeTheWaitReleasesOneWait()
    {
        MoEvent oEvent = new MoEvent(false, false);
        oEvent.set();
        assertEquals(MoEvent.eWaitResults.Ok, oEvent.waitForEvent(0));
        assertFalse(oEvent.isSet());
        // Times out because the first wait cleared the event.
        assertEquals(MoEvent.eWaitResults.TimedOut, oEvent.waitForEvent(10));

        MoEvent oManual = new MoEvent(true, true);
        assertEquals(MoEvent.eWaitResults.Ok, oManual.waitForEvent(0));
        assertTrue("a manual-reset event stays set", oManual.isSet());
    }
}
