/*
 * Hosts the app's services inside a Robolectric test. Each service is created once, when first
 * asked for, and kept in a map by class name, so every intent and the player binding reach the
 * same instance. The constructor resets the local broadcast manager, fixes the length of every
 * track and binds AudioService. run() then delivers the recorded startService intents to
 * onStartCommand with rising start ids. After each intent it idles the intent services' worker
 * loopers and the main looper, so posted work is done before the next round. A new AppHost brings
 * a new player with an empty service map.
 */
package com.velvinia.instrumentalmusic;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.ListView;

import java.io.IOException;
import java.net.BindException;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import shoutcast.ShoutcastServer;

/**
 * The part of the Android host that Robolectric leaves out: it starts no service. This one builds the app's
 * services as they are asked for, binds AudioService for the screens, and hands each recorded startService
 * intent to its service's onStartCommand. The media decoder is Robolectric's shadow (every track 3 s long).
 */
public final class AppHost
{
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The key is the class name, because run() gets the service from the intent's component.
     */
    private final Map<String, Service> services = new HashMap<>();
    /**
     * One counter serves all services, so every delivered intent gets its own start id, starting
     * at 1.
     */
    private int startId;

    public AppHost()
    {
        // The support library's broadcast manager is a static that Robolectric does not reset between tests.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // Every data source reports a 3000 ms duration with no preparation delay, the two
        // arguments of ShadowMediaPlayer.MediaInfo.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        // Creating the player first puts it in the map, so player() and the screens' binding share
        // one instance.
        AudioService player = (AudioService) service(AudioService.class.getName());
        // Robolectric hands this binder to every bindService call aimed at AudioService's
        // component.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                player.onBind(new Intent(app, AudioService.class)));
    }

    public AudioService player()
    {
        return (AudioService) service(AudioService.class.getName());
    }

    /** Serves the screens' network entries with the README's stand-in server, unless something already serves them. */
    public static void serveNetworkEntries() throws IOException
    {
        try
        {
            ShoutcastServer.main(new String[0]);
        }
        catch (BindException e)
        {
            // served already: by the stand-in server started as the README says, or for an earlier test
        }
    }

    /** The intent with which the dashboard opens its entry. */
    public Intent openFromDashboard(int entry)
    {
        // setupActivity takes the dashboard through create, start and resume, so its list has rows
        // to click.
        DashboardActivity dashboard = Robolectric.setupActivity(DashboardActivity.class);
        shadowOf((ListView) dashboard.findViewById(android.R.id.list)).performItemClick(entry);
        // Returns the intent recorded by the click, or null if the click started nothing.
        return shadowOf(dashboard).getNextStartedActivity();
    }

    /** Delivers every service intent started so far, and what those start in turn, then runs the main looper. */
    public void run()
    {
        // Delivery stops after 50 rounds, so services that keep starting one another cannot loop
        // forever.
        for (int round = 0; round < 50; round++)
        {
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null)
            {
                // Main-thread work can start more services, so the main looper is idled once more
                // before run() gives up on an empty queue.
                shadowOf(Looper.getMainLooper()).idle();
                intent = shadowOf(app).getNextStartedService();
                if (intent == null)
                {
                    return;
                }
            }
            // Flags 0 marks a first delivery, neither a retry nor a redelivery.
            service(intent.getComponent().getClassName()).onStartCommand(intent, 0, ++startId);
            // Running the workers now lets an intent service's broadcasts and new startService
            // calls appear before the next round.
            waitForWorkers();
        }
    }

    /** Lets the intent services' worker threads finish their work, then runs what they posted to the main thread. */
    public void waitForWorkers()
    {
        for (Service service : services.values())
        {
            if (service instanceof IntentService)
            {
                // Reads IntentService's private worker looper. The queued onHandleIntent calls run
                // only when this looper is idled.
                Looper worker = ReflectionHelpers.getField(service, "mServiceLooper");
                shadowOf(worker).idle();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Service service(String className)
    {
        Service service = services.get(className);
        if (service == null)
        {
            try
            {
                // create() runs onCreate before the service is stored, just as onCreate comes
                // before onStartCommand or onBind on a device.
                service = Robolectric.buildService(Class.forName(className).asSubclass(Service.class)).create().get();
            }
            catch (ClassNotFoundException e)
            {
                // An intent that names a class the test classpath lacks fails the test here.
                throw new IllegalStateException(e);
            }
            services.put(className, service);
        }
        return service;
    }
}
