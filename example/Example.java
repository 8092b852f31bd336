import android.app.Activity;
import android.app.Application;

import com.apptimize.Apptimize;
import com.apptimize.ApptimizeConfig;
import com.apptimize.ApptimizeOptions;
import com.apptimize.RealtimeServerStub;

import java.util.Properties;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The host's part: an app on a Robolectric Application uses the library against the stand-in realtime server. */
@RunWith(RobolectricTestRunner.class)
public class Example
{
    @Test
    public void run() throws Exception
    {
        Application app = RuntimeEnvironment.getApplication();
        try (RealtimeServerStub server = new RealtimeServerStub())
        {
            ApptimizeConfig.url = server.getUrl();
            Properties properties = new Properties();
            properties.setProperty("debug", "true");

            Apptimize.setUserAttribute("plan", "gold");
            System.out.println("setUserAttribute(plan, gold) before the start: done");
            Apptimize.setup(app, "example-app-key", new ApptimizeOptions(), properties);
            System.out.println("setup: started, realtime URL " + server.getUrl());
            Apptimize.setUserAttribute("level", 3);
            System.out.println("setUserAttribute(level, 3): done");
            Apptimize.track("purchase", 9.5);
            System.out.println("track(purchase, 9.5): done");
            Apptimize.track("signup");
            System.out.println("track(signup): done");
            Apptimize.addOnExperimentsProcessedListener(() -> System.out.println("listener: experiments processed"));
            System.out.println("addOnExperimentsProcessedListener: done");
            System.out.println("getInteger(discount, 10) = " + Apptimize.getInteger("discount", 10));
            System.out.println("getStringValue() = " + Apptimize.getStringValue());
            Apptimize.refresh();
            System.out.println("refresh: done");

            Robolectric.buildActivity(Activity.class).setup();
            Thread.sleep(1000);
            System.out.println("stand-in saw: " + server.connections.get() + " connection(s), "
                    + server.received.size() + " frame(s)");
        }
    }
}
