import android.app.Activity;
import org.cocos2dx.cpp.AppActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: acts as Android and the engine would, starting the host stand-in activity and then
 * each entry point of the program, and prints what each one produced.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    static void say(String what) {
        System.out.println("[example] " + what);
    }

    @Test
    public void run() throws Exception {
        // Routes android.util.Log output to stdout, so the program's log lines interleave with the
        // "[example]" lines.
        ShadowLog.stream = System.out;
        Activity host = Robolectric.buildActivity(AppActivity.class).setup().get();
        say("host activity " + host.getClass().getName() + " resumed: " + !host.isFinishing());
        MeasurementExample.run(host);
        PushExample.run(host);
        // The parts share one host and run in this order. Each later part starts from the state
        // the earlier ones left.
        AudioExample.run(host);
        MeasurementPushExample.run(host);
        FacadeExample.run(host);
        PublishingExample.run(host);
    }
}
