/*
 * The app's start here (README): starts the cloud portal replacement, launches the manifest's
 * launcher activity under Robolectric (the Android host's part and no more: the key store, Bluetooth
 * with the beacon stand-in, the app's BeaconService bound, the OAuth providers' token exchange
 * pointed at the replacement's token endpoint), follows the
 * activities the app opens, and prints the activity reached and the texts on its screen.
 * Run with: mvn -q -B test -Dtest=standin.Start -Dsurefire.failIfNoSpecifiedTests=false
 */
package standin;

import android.app.Activity;

import com.bratavio.bluzone.Fragments.OAuth.OAuthProviders;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        KeyStoreProvider.install();
        Beacons.installHost();
        PortalServer portal = new PortalServer();
        portal.start();
        System.out.println("Cloud portal replacement: " + portal.baseUrl());
        OAuthProviders.overrideTokenEndpoint(portal.tokenEndpoint());
        Activity activity = Host.follow(Host.launch(Host.launcherIntent()));
        System.out.println("Activity: " + activity.getClass().getName());
        for (String text : Host.screenTexts(activity)) {
            System.out.println("  " + text);
        }
        portal.stop();
    }
}
