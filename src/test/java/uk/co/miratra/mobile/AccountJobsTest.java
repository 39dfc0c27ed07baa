package uk.co.miratra.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Jobs 1 to 7: start, signed-out menu, sign-in, main menu, account, web pages, upgrade offers. */
@RunWith(AppRunner.class)
public class AccountJobsTest {

    @Test
    public void startRoutesOnTheTokenAndPurgesOldReminders() {
        Device d = new Device().launch();
        assertTrue(d.top() instanceof UnregMenu);

        new PrefStore(d.app).PutString("TokenAC", "TK7f3a9c21");
        assertTrue(new Device().launch().top() instanceof MainMenu);

        DataLayer dl = new DataLayer(d.app);
        dl.dbOpen();
        long now = System.currentTimeMillis();
        dl.CreateReminder("ONE", "Channel One", "Old", now - 25 * 3600000L);
        dl.CreateReminder("ONE", "Channel One", "New", now - 23 * 3600000L);
        dl.dbClose();
        d.app.onCreate();
        SQLiteDatabase db = new HelperSQL(d.app).getReadableDatabase();
        Cursor c = db.rawQuery("select ProgName from REMIND", null);
        assertEquals(1, c.getCount());
        c.moveToFirst();
        assertEquals("New", c.getString(0));
        c.close();
    }
}
