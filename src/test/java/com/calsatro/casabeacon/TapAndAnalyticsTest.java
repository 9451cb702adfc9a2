/*
 * Checks what a tapped notification opens and what analytics hit it sends. Taps are simulated by
 * running NotificationIntentSvc on an attachment JSON string like the one the app caches, then
 * reading the next started activity. The package manager shadow installs packages and activity
 * filters, which choose among three outcomes. These are a web link, the named app's ParseActivity,
 * and the store page when the package is absent. Hits go to LocalServer's /collect path as form
 * bodies and are decoded with LocalServer.hits.
 */
package com.calsatro.casabeacon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.Uri;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.Map;

/** NotificationIntentSvc on a tapped notification, and the DworxAnalytics events. */
@RunWith(RobolectricTestRunner.class)
public class TapAndAnalyticsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowPackageManager packages = shadowOf(app.getPackageManager());
    private LocalServer server;

    @Before
    public void start() throws Exception {
        server = new LocalServer();
    }

    @After
    public void stop() {
        server.stop();
    }

    /**
     * Starts from a full attachment and overrides only the package name and extra, so every other
     * field stays valid.
     */
    private Intent tap(String packageName, String extra) throws Exception {
        JSONObject attachment = LocalServer.attachment("EDD1EBEAC04E5DEFA017", "0000000000A1", "Offer")
                .put("package_name", packageName).put("package_extra", extra);
        return tap(attachment.toString());
    }

    private Intent tap(String attachment) {
        Intent tapped = new Intent(app, NotificationIntentSvc.class).putExtra("attachment", attachment);
        Robolectric.buildIntentService(NotificationIntentSvc.class, tapped).create().handleIntent();
        // Returns null when the tap started no activity.
        return shadowOf(app).getNextStartedActivity();
    }

    /**
     * Registering an activity with a filter lets intent resolution find it in the shadow package
     * manager.
     */
    private void addActivity(ComponentName component, IntentFilter filter) {
        packages.addActivityIfNotPresent(component);
        packages.addIntentFilterForActivity(component, filter);
    }

    @Test
    public void webLinkOpensAndSendsClick() throws Exception {
        // Starting an activity from a service needs FLAG_ACTIVITY_NEW_TASK, hence the check below.
        Intent opened = tap("com.android.chrome", "https://shop.test/offer");

        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(Uri.parse("https://shop.test/offer"), opened.getData());
        assertTrue((opened.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertTrue(LocalServer.await(() -> server.bodies("/collect").size() == 1));
        Map<String, String> click = server.hits().get(0);
        // The click's label is the attachment title.
        assertEquals("Click", click.get("ea"));
        assertEquals("Offer", click.get("el"));
    }

    @Test
    public void installedPackageGetsItsParseActivity() throws Exception {
        PackageInfo shop = new PackageInfo();
        shop.packageName = "com.example.shop";
        packages.installPackage(shop);
        // The package is installed but has no launcher activity yet; the tap is still expected to
        // target its ParseActivity by explicit component.
        Intent bare = tap("com.example.shop", "shop://orders/ready/42");
        assertEquals(new ComponentName("com.example.shop", "com.example.shop.ParseActivity"), bare.getComponent());
        assertTrue((bare.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        addActivity(new ComponentName("com.example.shop", "com.example.shop.MainActivity"), launcher);

        // With a launcher activity present, the tap becomes a browsable VIEW of the extra, still
        // aimed at ParseActivity.
        Intent opened = tap("com.example.shop", "shop://orders/ready/42");
        assertEquals(new ComponentName("com.example.shop", "com.example.shop.ParseActivity"), opened.getComponent());
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertTrue(opened.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertEquals("shop://orders/ready/42", opened.getDataString());
        // Without "://" or without a path after the host, the extra is passed on as it is.
        assertEquals("shop:orders", tap("com.example.shop", "shop:orders").getDataString());
        assertEquals("shop://orders", tap("com.example.shop", "shop://orders").getDataString());
        // All four taps since the first install each send one Click hit.
        assertTrue(LocalServer.await(() -> server.bodies("/collect").size() == 4));

        // An installed package with an empty extra opens nothing.
        assertNull(tap("com.example.shop", ""));
    }

    @Test
    public void missingPackageOpensStoreThenWebStore() throws Exception {
        // A missing package opens its store page with a market: URI, given any activity may start.
        assertEquals("market://details?id=com.example.missing", tap("com.example.missing", "").getDataString());

        // From here on, an intent that no activity resolves fails to start. The market: intent now
        // fails, so the web store page must be opened through the registered https browser.
        shadowOf(app).checkActivities(true);
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("https");
        addActivity(new ComponentName("com.example.browser", "com.example.browser.Browser"), web);
        assertEquals("https://play.google.com/store/apps/details?id=com.example.missing",
                tap("com.example.missing", "").getDataString());
    }

    @Test
    public void malformedAttachmentDoesNothing() throws Exception {
        // An attachment with no package name starts nothing and must send no hit.
        assertNull(tap("{\"title\": \"no package\"}"));
        LocalServer.settle();
        assertTrue(server.hits().isEmpty());
    }

    @Test
    public void eventIsFormPostedWithDeviceIdAndGivenDimensions() throws Exception {
        long before = System.currentTimeMillis() / 1000;
        // The null fourth dimension is expected to be left out of the form, not sent empty.
        new DworxAnalytics(app).sendNotifEvent("View", "Fresh coffee", "geo-1", null, "cust-9");

        assertTrue(LocalServer.await(() -> server.bodies("/collect").size() == 1));
        Map<String, String> hit = server.hits().get(0);
        assertEquals("1", hit.get("v"));
        assertEquals("UA-XXXXXXXX-X", hit.get("tid"));
        assertFalse(hit.get("cid").isEmpty());
        assertEquals("event", hit.get("t"));
        assertEquals("AndroidNotify", hit.get("ec"));
        assertEquals("View", hit.get("ea"));
        assertEquals("Fresh coffee", hit.get("el"));
        // cd1 must be the event time in Unix seconds, within 5 s of the test's own clock.
        assertTrue(Math.abs(Long.parseLong(hit.get("cd1")) - before) <= 5);
        assertEquals("geo-1", hit.get("cd2"));
        // A null dimension leaves no key at all, not an empty value.
        assertFalse(hit.containsKey("cd3"));
        assertEquals("cust-9", hit.get("cd4"));
    }
}
