/*
 * Checks the premium flag against a BillingClient whose owned product the test sets with
 * ownProductForTest. setUp signs in and only creates MainActivity, so each test can prepare the
 * store or the flag before start triggers the wall's purchase check. stored is the default
 * SharedPreferences, where the PREMIUMBOOL key holds the saved flag. acknowledged queries in-app
 * purchases and reports whether the first is acknowledged, and false when there are none. buy
 * opens the premium menu on WallFragment and confirms the dialog.
 */
package mibelio.chatapplib;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.appcompat.app.AlertDialog;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import hima.app.alpaga.mamatomo.Fixtures;
import hima.app.alpaga.mamatomo.MainActivity;
import mibelio.chatapplib.data.Preferences;
import mibelio.chatapplib.fragment.WallFragment;

/** The premium flag follows the store: checked on the wall's start and bought from its dialog. */
@RunWith(RobolectricTestRunner.class)
public class PremiumTest {
    private ActivityController<MainActivity> controller;
    private SharedPreferences stored;

    @Before
    public void setUp() {
        Fixtures.signedIn("premium-user", "はな");
        // create() only: the check that runs on start must wait until the test has set the store
        // up.
        controller = Robolectric.buildActivity(MainActivity.class).create();
        stored = PreferenceManager.getDefaultSharedPreferences(controller.get());
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
    }

    private boolean acknowledged() {
        List<Purchase> owned = BillingClient.newBuilder(controller.get()).build()
                .queryPurchases(BillingClient.SkuType.INAPP).getPurchasesList();
        // An empty list gives false before get(0) could fail.
        return !owned.isEmpty() && owned.get(0).isAcknowledged();
    }

    @Test
    public void ownedProductMakesPremiumOnStart() throws Exception {
        BillingClient.ownProductForTest(Preferences.SKU);
        controller.start().resume().visible();
        // Polled until the flag, the acknowledgement and the saved preference all agree.
        assertTrue(Fixtures.waitFor(() -> Preferences.isPremium && acknowledged()
                && stored.getBoolean("PREMIUMBOOL", false)));
    }

    private void buy() {
        WallFragment wall = (WallFragment) controller.get().getSupportFragmentManager().findFragmentById(R.id.content);
        // true means the wall handled menuPremium and showed its dialog.
        assertTrue(wall.onOptionsItemSelected(new RoboMenuItem(R.id.menuPremium)));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Fixtures.idle();
    }

    @Test
    public void unpaidStoreClearsPremiumUntilBought() throws Exception {
        Preferences.isPremium = true;
        controller.start().resume().visible();
        // The key's presence shows the check finished; its outcome turned the forced flag off.
        assertTrue(Fixtures.waitFor(() -> stored.contains("PREMIUMBOOL")));
        assertFalse(Preferences.isPremium);

        // Buying from an unpaid store is cancelled and leaves the flag off.
        Preferences.isPremium = true;
        buy();
        assertFalse(Preferences.isPremium);

        BillingClient.ownProductForTest(Preferences.SKU);
        // With the product owned, buying sets the flag, saves it and acknowledges the purchase.
        buy();
        assertTrue(Preferences.isPremium);
        assertTrue(stored.getBoolean("PREMIUMBOOL", false));
        assertTrue(acknowledged());
    }
}
