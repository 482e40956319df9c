/*
 * Robolectric tests that open the app's screens through an AppHost and check the setup flow after
 * sign-in. Each test first sets the state that decides which setup step is still missing: sign-in,
 * the phone and storage permissions, the usage-access app op, and what ShadowVpnService.prepare
 * returns. It then opens a screen, clicks its buttons, and checks which screen or system intent
 * comes next and whether the screen finishes. The usage-access mode and the VPN prepare result are
 * reset before every test.
 */
package com.welvotia.vivo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Process;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.welvotia.vivo.ui.about.AboutActivity;
import com.welvotia.vivo.ui.core.CoreLoaderActivity;
import com.welvotia.vivo.ui.login.LoginActivity;
import com.welvotia.vivo.ui.main.MainActivity;
import com.welvotia.vivo.ui.permission.MeteringPermissionsActivity;
import com.welvotia.vivo.ui.permission.PermissionEducationFragment;
import com.welvotia.vivo.ui.permission.SettingsEducationFragment;
import com.welvotia.vivo.ui.permission.UsageAccessPermissionActivity;
import com.welvotia.vivo.ui.setup.SetupDoneActivity;
import com.welvotia.vivo.ui.setup.SetupPreviewActivity;
import com.welvotia.vivo.ui.vpn.VpnSetupActivity;
import com.welvotia.vivo.utils.SharedPreferencesUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowVpnService;

import java.util.List;

/** Every screen with its resources, and the setup screens after sign-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.ServiceStarts.class)
public class SetupScreensTest {
    /**
     * JUnit makes a new test instance for each test method, so each test gets its own host.
     */
    private final AppHost host = new AppHost();

    /** As after a fresh install: no usage access, no VPN consent asked. */
    @Before
    public void freshInstall() {
        // MODE_DEFAULT is neither allowed nor ignored, so the usage-access screen counts the op as
        // not granted.
        setUsageAccess(AppOpsManager.MODE_DEFAULT);
        // The prepare result is static shadow state. Resetting it to null means VpnService.prepare
        // reports no consent dialog, so a VPN consent set by one test does not carry into the
        // next.
        ShadowVpnService.setPrepareResult(null);
    }

    @Test
    public void everyScreenOpensWithItsResources() throws Exception {
        // CoreLoaderActivity is listed so that opening it is checked too. The `||` below skips its
        // view check, so a null toolbar lookup on that screen never fails.
        for (Class<? extends Activity> screen : List.of(CoreLoaderActivity.class, LoginActivity.class,
                SetupPreviewActivity.class, MeteringPermissionsActivity.class, UsageAccessPermissionActivity.class,
                VpnSetupActivity.class, SetupDoneActivity.class, MainActivity.class, AboutActivity.class)) {
            Activity activity = host.open(screen).get();
            // AboutActivity has a header label where the other screens have a toolbar.
            View toolbarOrHeader = activity.findViewById(screen == AboutActivity.class ? R.id.headerLabel : R.id.toolbar);
            // The screen's simple name is the failure message, so a failing run names the screen
            // that broke.
            assertTrue(screen.getSimpleName(), screen == CoreLoaderActivity.class || toolbarOrHeader.isShown());
        }
    }

    @Test
    public void previewShowsTheSetupAndContinuesToThePermissionsStillMissing() throws Exception {
        host.signIn();
        host.open(CoreLoaderActivity.class);
        // In a fresh install the permissions are not granted yet, so the loader leads to the
        // preview rather than the main screen.
        Activity preview = host.openStarted();
        assertEquals(SetupPreviewActivity.class, preview.getClass());
        assertEquals("Almost there", text(preview, R.id.titleTxtView));

        // Continue skips to the first step still missing, the metering permissions here, and
        // finishes the preview so back does not return to it.
        preview.findViewById(R.id.continueBtn).performClick();
        assertEquals(MeteringPermissionsActivity.class, host.nextScreen());
        assertTrue(preview.isFinishing());
    }

    @Test
    public void meteringPermissionsEducateThenMoveOnWhenGranted() throws Exception {
        // setupTo leaves the two runtime permissions ungranted but allows usage access, so this
        // screen is the step to handle.
        setupTo(MeteringPermissionsActivity.class);
        FragmentActivity screen = host.open(MeteringPermissionsActivity.class).get();
        screen.findViewById(R.id.continueBtn).performClick();
        assertTrue(screen.findViewById(R.id.permissionsEducationDialog).isShown());
        // While the education dialog is up, continue is disabled, so the flow cannot be clicked
        // twice.
        assertFalse(screen.findViewById(R.id.continueBtn).isEnabled());

        screen.findViewById(R.id.tellMeMoreBtn).performClick();
        // Idling runs the pending fragment transaction. Without it, findFragmentById would not yet
        // see the education fragment.
        host.idle();
        assertTrue(screen.getSupportFragmentManager().findFragmentById(R.id.content) instanceof PermissionEducationFragment);
        screen.getSupportFragmentManager().popBackStackImmediate();

        // Denied with "never ask again": only the settings can grant it now.
        screen.onRequestPermissionsResult(1, new String[] {Manifest.permission.READ_PHONE_STATE},
                new int[] {PackageManager.PERMISSION_DENIED});
        // Idling again lets the denial's fragment transaction run, so the settings fragment below
        // is in R.id.content.
        host.idle();
        SettingsEducationFragment settings = (SettingsEducationFragment) screen.getSupportFragmentManager().findFragmentById(R.id.content);
        settings.requireView().findViewById(R.id.continueBtn).performClick();
        // That fragment's continue sends the user to this app's details page in the system
        // settings.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(host.app).getNextStartedActivity().getAction());
        screen.getSupportFragmentManager().popBackStackImmediate();

        // Allow asks for both permissions in one request, phone state first and storage second.
        screen.findViewById(R.id.allowBtn).performClick();
        String[] asked = shadowOf(screen).getLastRequestedPermission().requestedPermissions;
        assertEquals(List.of(Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE), List.of(asked));
        // The grants are made in the shadow app before the result arrives, so a permission check
        // made by the screen on the result also passes.
        shadowOf(host.app).grantPermissions(asked);
        screen.onRequestPermissionsResult(1, asked, new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertEquals(SetupDoneActivity.class, host.nextScreen());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void meteringPermissionsGrantedInTheSettingsMoveOnOnce() throws Exception {
        setupTo(MeteringPermissionsActivity.class);
        ActivityController<MeteringPermissionsActivity> controller = host.open(MeteringPermissionsActivity.class);
        controller.get().findViewById(R.id.continueBtn).performClick();
        controller.get().findViewById(R.id.allowBtn).performClick();
        // Robolectric records a runtime permission request as a started activity with this action,
        // which shows that allow asked the system.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(host.app).getNextStartedActivity().getAction());

        // Granted in the system settings: the screen finds it when it starts again.
        shadowOf(host.app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // A full pause, stop, restart and resume cycle lets the screen check the grants when it
        // comes back to the front.
        controller.pause().stop().restart().resume();
        assertEquals(SetupDoneActivity.class, host.nextScreen());
        controller.pause().stop().restart().resume();
        // A second return to the screen starts nothing more, so the move on happens only once.
        assertNull(host.nextScreen());
    }

    @Test
    public void usageAccessOpensTheSettingsAndComesBackOnceGranted() throws Exception {
        host.signIn();
        // With both permissions granted, only usage access (reset in freshInstall) is still
        // missing.
        shadowOf(host.app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ActivityController<UsageAccessPermissionActivity> controller = host.open(UsageAccessPermissionActivity.class);
        controller.get().findViewById(R.id.continueBtn).performClick();
        controller.get().findViewById(R.id.allowBtn).performClick();
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowOf(host.app).getNextStartedActivity().getAction());

        // Another op change that grants nothing brings nothing back.
        setUsageAccess(AppOpsManager.MODE_IGNORED);
        // Switching the op to IGNORED is still an op change, but it grants nothing, so no screen
        // is started.
        assertNull(host.nextScreen());

        setUsageAccess(AppOpsManager.MODE_ALLOWED);
        // Once allowed, the app starts its own usage-access screen again. The intent is delivered
        // by hand through newIntent, as Android would deliver it to the running screen.
        Intent back = shadowOf(host.app).getNextStartedActivity();
        assertEquals(UsageAccessPermissionActivity.class.getName(), back.getComponent().getClassName());
        controller.newIntent(back);
        assertEquals(SetupDoneActivity.class, host.nextScreen());
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void vpnScreenAsksForConsentAndMovesOnOnlyWhenGiven() throws Exception {
        // setupTo makes prepare return a consent intent, so VPN consent is the step still missing.
        setupTo(VpnSetupActivity.class);
        Activity screen = host.open(VpnSetupActivity.class).get();

        screen.findViewById(R.id.continueBtn).performClick();
        Intent consent = shadowOf(host.app).getNextStartedActivity();
        assertEquals("android.net.vpn.CONSENT", consent.getAction());
        // A cancelled consent leaves the user on this screen, with nothing started.
        shadowOf(screen).receiveResult(consent, Activity.RESULT_CANCELED, null);
        assertNull(host.nextScreen());
        assertFalse(screen.isFinishing());

        screen.findViewById(R.id.continueBtn).performClick();
        // Clearing the prepare result before the OK result means a later prepare call finds
        // consent given. The second continue click still fired the consent intent that is received
        // here.
        ShadowVpnService.setPrepareResult(null);
        shadowOf(screen).receiveResult(shadowOf(host.app).getNextStartedActivity(), Activity.RESULT_OK, null);
        assertEquals(SetupDoneActivity.class, host.nextScreen());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void setupDoneIsShownOnceAndShowsTheDevicesOnThePanelSite() throws Exception {
        // With permissions, usage access and (from freshInstall) a null prepare result, every step
        // is done.
        setupTo(SetupDoneActivity.class);
        Activity screen = host.open(SetupDoneActivity.class).get();
        assertEquals("Welvotia Meter is set up", text(screen, R.id.titleTxtView));
        // Opening this screen records in the shared preferences that it was shown.
        assertTrue(SharedPreferencesUtils.INSTANCE.wasInstallationDoneViewShownBefore(host.app));

        screen.findViewById(R.id.seeMyDevicesBtn).performClick();
        Intent browser = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // The button opens the device page on the panel site with a plain VIEW intent, and the
        // address is checked exactly.
        assertEquals("http://127.0.0.1:8099/panel/1001", browser.getDataString());

        host.open(CoreLoaderActivity.class);
        // Because the done screen was shown before, the loader goes straight to the main screen.
        assertEquals(MainActivity.class, host.nextScreen());
    }

    /** Signed in, with every step before the given screen done. */
    private void setupTo(Class<? extends Activity> screen) {
        host.signIn();
        // Only the metering-permissions screen is reached with the permissions still missing.
        // Every other target gets them granted so that it is not skipped past.
        if (screen != MeteringPermissionsActivity.class) {
            shadowOf(host.app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        setUsageAccess(AppOpsManager.MODE_ALLOWED);
        // Only the VPN screen needs a consent intent. Other targets keep the null prepare result
        // from freshInstall, which counts as consent given.
        if (screen == VpnSetupActivity.class) {
            ShadowVpnService.setPrepareResult(new Intent("android.net.vpn.CONSENT"));
        }
    }

    private void setUsageAccess(int mode) {
        AppOpsManager appOps = (AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE);
        // The op is set for this process's uid and the app's own package, the pair the app checks
        // for usage access.
        appOps.setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), host.app.getPackageName(), mode);
    }

    private static String text(Activity activity, int id) {
        // Throws if the id is missing or the view is not a TextView.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
