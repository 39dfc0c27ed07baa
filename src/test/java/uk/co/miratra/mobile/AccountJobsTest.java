/*
 * Drives the signed-out and signed-in menus through Device, which starts screens and taps, types
 * and presses on the top one, against the TvPortal server that AppRunner starts. Each test builds
 * a fresh Device. signedIn stores TOKEN before launch, so the launcher opens the main menu. One
 * test stops and restarts the shared portal to provoke the connection error. Another writes
 * reminders through DataLayer and reads them back through HelperSQL.
 */
package uk.co.miratra.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.EditText;

import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlertDialog;

import portal.TvPortal;

/** Start, signed-out menu, sign-in, main menu, account, web pages, upgrade offers. */
@RunWith(AppRunner.class)
public class AccountJobsTest {

    /**
     * The token the portal returns for a good sign-in; the sign-in test checks that exactly this
     * value is stored.
     */
    static final String TOKEN = "TK7f3a9c21";

    static Device signedIn() {
        Device d = new Device();
        // Stored before launch, because the launcher reads the token only in its onCreate.
        new PrefStore(d.app).PutString("TokenAC", TOKEN);
        return d.launch();
    }

    @Test
    public void startRoutesOnTheTokenAndPurgesOldReminders() {
        Device d = new Device().launch();
        assertTrue(ImageLoader.getInstance().isInited());
        assertTrue(d.top() instanceof UnregMenu);
        assertTrue(signedIn().top() instanceof MainMenu);

        DataLayer dl = new DataLayer(d.app);
        dl.dbOpen();
        long now = System.currentTimeMillis();
        // Reminders 25 and 23 hours old: only the older must be purged, so the cut-off lies
        // between 23 and 25 hours.
        dl.CreateReminder("ONE", "Channel One", "Old", now - 25 * 3600000L);
        dl.CreateReminder("ONE", "Channel One", "New", now - 23 * 3600000L);
        dl.dbClose();
        // Calling onCreate again on the same application runs the start-up purge without a new
        // launch.
        d.app.onCreate();
        Cursor c = new HelperSQL(d.app).getReadableDatabase().rawQuery("select ProgName from REMIND", null);
        assertEquals(1, c.getCount());
        c.moveToFirst();
        assertEquals("New", c.getString(0));
        c.close();
    }

    @Test
    public void signedOutMenuOpensEachScreenAndPage() {
        Device d = new Device().launch();
        assertTrue(d.tap(R.id.btnSignIn).top() instanceof Login);
        assertTrue(d.back().tap(R.id.btnFreeSample).top() instanceof FreeSample);
        assertEquals(Configuration.signupUrl, d.back().tap(R.id.btnSignUp).page());
        assertEquals(Configuration.lostPwdUrl, d.back().tap(R.id.btnLostPwd).page());
        assertEquals(Configuration.unregHelpUrl, d.back().tap(R.id.btnUnregHelp).page());
    }

    @Test
    public void signInChecksTheFieldsThenTheAccount() throws Exception {
        Device d = new Device().launch().tap(R.id.btnSignIn);
        // Each row holds an email, a password and the name of the string resource expected as the
        // error. A "pwd" name is checked on the password field, the others on the email field.
        String[][] wrong = {{"a@b.", "x", "email_reqd"}, {"viewer@example.com", "", "pwd_reqd"}, {"viewer.example", "x", "email_invalid"}};
        for (String[] w : wrong) {
            d.type(R.id.editEmail, w[0]).type(R.id.editPwd, w[1]).tap(R.id.btnOK);
            EditText field = (EditText) d.view(w[2].startsWith("pwd") ? R.id.editPwd : R.id.editEmail);
            // Resolves the resource name to its id at run time, so each row can name it as text.
            int msg = d.app.getResources().getIdentifier(w[2], "string", d.app.getPackageName());
            assertEquals(d.app.getString(msg), field.getError().toString());
        }

        d.type(R.id.editEmail, "viewer@example.com").type(R.id.editPwd, "wrong").tap(R.id.btnOK);
        // A wrong password brings an alert mentioning the failed login; its positive button closes
        // it.
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("login attempt has failed"));
        d.dialogButton(DialogInterface.BUTTON_POSITIVE);

        // With the shared portal stopped, the next sign-in cannot connect. The finally restarts it
        // even if the assertion fails, so later tests still have a server.
        TvPortal.shared().stop();
        try {
            d.tap(R.id.btnSignIn).type(R.id.editEmail, "viewer@example.com").type(R.id.editPwd, "secret123").tap(R.id.btnOK);
            assertEquals("Internet Connection Problem", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        } finally {
            TvPortal.shared().start();
        }
        d.dialogButton(DialogInterface.BUTTON_POSITIVE);

        // With the portal back, the right password reaches the main menu and stores TOKEN.
        d.tap(R.id.btnSignIn).type(R.id.editEmail, "viewer@example.com").type(R.id.editPwd, "secret123").tap(R.id.btnOK);
        assertTrue(d.top() instanceof MainMenu);
        assertEquals(TOKEN, new PrefStore(d.app).GetString("TokenAC"));
    }

    @Test
    public void mainMenuOpensEachScreenAndOffersTheUpgradeOffTheTopPackage() {
        Device d = signedIn();
        assertTrue(d.tap(R.id.btnChanList).top() instanceof IboxChanList);
        assertTrue(d.back().tap(R.id.btnChanGuide).top() instanceof EpgGrid);
        assertTrue(d.back().tap(R.id.btnFavourites).top() instanceof FavesEdit);
        // Once a favourite is stored, the same button opens the favourites grid instead of the
        // editor.
        new PrefStore(d.app).PutString("FaveChanList", "ONE");
        assertTrue(d.back().tap(R.id.btnFavourites).top() instanceof Favourites);
        assertTrue(d.back().tap(R.id.btnMyAccount).top() instanceof AcctMenu);
        // Help opens a page outside Configuration's constants, so only the path's end is checked.
        assertTrue(d.back().tap(R.id.btnHelp).page().endsWith("/mock/AndHelpMainV03.htm"));

        assertEquals(View.VISIBLE, d.back().view(R.id.btnUpgrade).getVisibility());
        // Once the account is on the top package, a new launch hides the upgrade button.
        new PrefStore(d.app).PutBoolean("OnTopPackage", true);
        assertEquals(View.GONE, signedIn().view(R.id.btnUpgrade).getVisibility());
    }

    @Test
    public void accountPagesCarryTheTokenAndSignOutForgetsIt() {
        Device d = signedIn().tap(R.id.btnMyAccount);
        // Each account page's URL is its root with the token appended.
        assertEquals(Configuration.acctStatusUrlRoot + TOKEN, d.tap(R.id.btnAcctStatus).page());
        assertEquals(Configuration.acctHistUrlRoot + TOKEN, d.back().tap(R.id.btnAcctHist).page());
        d.back().tap(R.id.btnAcctSignOut);
        assertTrue(d.top() instanceof UnregMenu);
        // Sign-out removes the token key itself, not just its value.
        assertFalse(new PrefStore(d.app).KeyExists("TokenAC"));
    }

    @Test
    public void webViewerShowsThePageNamed() {
        // Starts WebViewer alone, with its action and extra, and no menu behind it.
        Device d = new Device().start(new Intent("uk.co.miratra.mobile.WebViewer").putExtra("theURL", Configuration.mainHelpUrl));
        assertEquals(Configuration.mainHelpUrl, d.page());
    }

    @Test
    public void upgradeOffersOpenTheUpgradePageOrCancel() {
        // Cancel must close the upgrade dialog without opening a page.
        Device d = signedIn().tap(R.id.btnUpgrade).dialogButton(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals(Configuration.upgradeUrl, d.tap(R.id.btnUpgrade).dialogButton(DialogInterface.BUTTON_POSITIVE).page());

        // For this account, grid item 0 brings the play-time offer, whose message differs from the
        // menu's.
        d.back().tap(R.id.btnChanList).item(R.id.gridView1, 0);
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("not in your package"));
        d.dialogButton(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        // Item 1 brings the same offer, and its positive button opens the upgrade page.
        assertEquals(Configuration.upgradeUrl, d.item(R.id.gridView1, 1).dialogButton(DialogInterface.BUTTON_POSITIVE).page());
    }
}
