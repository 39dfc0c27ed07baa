package uk.co.miratra.mobile;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Wraps the REMIND reminders table. Call dbOpen before any other method and dbClose afterwards.
 */
public class DataLayer {

    private HelperSQL helpSQL;
    private SQLiteDatabase db;

    public DataLayer(Context myCtxt) {
        helpSQL = new HelperSQL(myCtxt);
    }

    /**
     * May create or upgrade the schema through HelperSQL, and throws if the database cannot be
     * opened.
     */
    public void dbOpen() throws SQLException {
        db = helpSQL.getWritableDatabase();
    }

    public void dbClose() {
        // Closing the helper closes the database too, so db is unusable until dbOpen runs again.
        helpSQL.close();
    }

    /**
     * StartTime is stored as epoch milliseconds; the queries compare it against Date.getTime().
     */
    public void CreateReminder(String chanCode, String chanName, String progName, long startTime) {

        // Create a new row of values to insert
        ContentValues newValues = new ContentValues(4);

        // Assign values for each row
        newValues.put("ChanCode", chanCode);
        newValues.put("ChanName", chanName);
        newValues.put("ProgName", progName);
        newValues.put("StartTime", startTime) ;

        // Insert the row to our reminder table
        db.insert("REMIND", "StartTime", newValues);

    }

    public void DeleteOldRows() {

        // 60 * 60 * 24 * 1000 = 86,400,000 ms, which still fits in an int before the long
        // subtraction.
        String delQuery = "delete from REMIND where StartTime < " + Long.toString(new Date().getTime() - (60 * 60 * 24 * 1000)); // Keep the last 24 hours on
        db.execSQL(delQuery);

    }

    public boolean HasFutureReminders() {

        // 60 * 15 * 1000 = 900,000 ms. The count includes reminders already marked done.
        String theQuery = "select count(*) as TheCount from REMIND" +
                          " where StartTime > " + Long.toString(new Date().getTime() - (60 * 15 * 1000)); // From 15 minutes ago or later

        Cursor myCursor = db.rawQuery(theQuery, null);

        if (myCursor != null)
        {
            // count(*) always yields exactly one row, so column 0 always holds a value.
            myCursor.moveToFirst(); // Move to top
            if (myCursor.getInt(0) > 0) // If any rows
            {
                myCursor.close();
                return true;
            }

            // If here, nothing to do, just return
            myCursor.close();
            return false;

        }
        else
        {
            return false;
        }
    }

    /**
     * Returns at most one reminder not yet done whose start is within 600,000 ms (10 minutes)
     * either side of now, taking the lowest RemID first. It returns null when there is none.
     */
    public RemindProg GetNextReminder() {

        Date rightNow = new Date();

        // The range in which we will look to auto schedule
        long intervalBefore = rightNow.getTime() - (60 * 10 * 1000); // Grab stuff from up to 10 minutes previous
        long intervalAfter  = rightNow.getTime() + (60 * 10 * 1000); // And up to 10 mins ahead

        String theQuery = "select RemID, ChanCode, ChanName, ProgName, StartTime" +
                          " from REMIND" +
                          " where DoneYN != 1 and StartTime > " + Long.toString(intervalBefore) +
                          " and StartTime < " + Long.toString(intervalAfter) +
                          " order by RemID limit 1"; // Grab only ONE

        Cursor myCursor = db.rawQuery(theQuery, null);

        // Take the single row, if any, and convert it to a RemindProg object
        if (myCursor != null)
        {
            if (myCursor.getCount() > 0) {

                myCursor.moveToFirst(); // Move to top

                // Create a program object, based on the information from the db
                RemindProg nextProg = new RemindProg(
                        myCursor.getString(1),
                        myCursor.getString(2),
                        myCursor.getString(3),
                        MilliTimeToHHMM(myCursor.getString(4)));

                // Make note of the ID, so can use in query to mark the reminder as done
                int remID = myCursor.getInt(0);

                myCursor.close();

                // Mark the one fielded now as having been fielded - no point re-prompting
                theQuery = "update REMIND" +
                        " set DoneYN = 1" +
                        " where RemID = " + Integer.toString(remID);

                // Marking the reminder done here means the next call within the window moves on to
                // the next reminder instead of prompting again.
                db.execSQL(theQuery);

                return nextProg;

            } else {
                myCursor.close();
                return null;
            }
        }
        else
            return null;
    }

    /**
     * Non-numeric text throws NumberFormatException. The output is 24-hour time in the device's
     * default time zone.
     */
    private String MilliTimeToHHMM(String sMilliTime)
    {
        long remTime = Long.parseLong(sMilliTime);
        // Format the reminder start time as HH:mm
        return new SimpleDateFormat("HH:mm", Locale.UK).format(new Date(remTime));
    }

}
