/*
 * Drives an AlarmScheduler against Robolectric's shadow AlarmManager, firing each pending alarm by
 * hand and running the main looper so the samplers run. It checks that the earliest fire time is
 * the one set with the manager and that a repeating sampler is set again after it fires. It also
 * checks that cancelling calls reset and leaves no alarm behind.
 */
package unnamed;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class AlarmSchedulerTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> fired = new ArrayList<>();

    /**
     * Records each sample and each reset by name in fired, so the order of calls can be compared
     * as one string.
     */
    private Sampler sampler(final String name) {
        return new Sampler() {
            public void sample() {
                fired.add(name);
            }

            public void reset() {
                fired.add(name + " reset");
            }
        };
    }

    /**
     * send() only posts the work to the SamplingHandler on the main looper; idle() runs it before
     * the test looks at fired.
     */
    private ShadowAlarmManager.ScheduledAlarm fireNext(ShadowAlarmManager alarms) throws Exception {
        ShadowAlarmManager.ScheduledAlarm next = alarms.peekNextScheduledAlarm();
        next.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        return next;
    }

    @Test
    public void firesInFireTimeOrderAndRequeuesRepeats() throws Exception {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService("alarm"));
        AlarmScheduler scheduler = new AlarmScheduler(3, new SamplingHandler(Looper.getMainLooper()), app);
        long now = System.currentTimeMillis();
        // The trigger times asserted below follow from these arguments. The "once" sampler, whose
        // interval is -1, fires at now+1000. The "repeating" sampler fires at now+2000 and then at
        // no earlier than now+60000.
        scheduler.scheduleFrom(1, sampler("repeating"), 60000, 2000, now);
        scheduler.scheduleFrom(2, sampler("once"), -1, 1000, now);
        assertEquals(now + 1000, alarms.peekNextScheduledAlarm().getTriggerAtMs());

        fireNext(alarms);
        assertEquals(now + 2000, alarms.peekNextScheduledAlarm().getTriggerAtMs());
        fireNext(alarms);
        // Only a lower bound is checked here, since the repeat lands at least one 60000 ms
        // interval past now.
        long again = alarms.peekNextScheduledAlarm().getTriggerAtMs();
        assertTrue(again >= now + 60000);
        fireNext(alarms);
        assertEquals("[once, repeating, repeating]", fired.toString());

        scheduler.cancel(1);
        // Cancelling the repeating sampler calls its reset. With the one-shot already gone, no
        // alarm is left pending.
        assertEquals("[once, repeating, repeating, repeating reset]", fired.toString());
        assertNull(alarms.peekNextScheduledAlarm());
    }
}
