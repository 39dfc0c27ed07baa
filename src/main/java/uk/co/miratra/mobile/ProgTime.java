/*
 * Holds one programme entry, with begin and end as "HH:mm" strings plus channel and programme
 * text, and works out how many minutes its bar should span. One constructor carries padding and a
 * first-programme flag; the other carries a day name and date, with padding 0.
 */
package uk.co.miratra.mobile;

public class ProgTime {

	public String beginTime, endTime, chanCode, chanName, progName, progDesc;
	public int minsPadding;
	public boolean firstProg;
	
	public String dayName, dateBegin;
	
	public ProgTime(String bTime, String eTime, String cCode, String cName, String pName, String pDesc, int iPadding, boolean bFirst) {
		beginTime = bTime;
		endTime = eTime;
		chanCode = cCode;
		chanName = cName;
		progName = pName;
		progDesc = pDesc;
		
		minsPadding = iPadding;
		firstProg = bFirst;
		
		// must have empty strings
		dayName = "";
		dateBegin = "";
	}
	
	public ProgTime(String bTime, String eTime, String cCode, String cName, String pName, String pDesc, String sDayName, String sDateBegin) {
		beginTime = bTime;
		endTime = eTime;
		chanCode = cCode;
		chanName = cName;
		progName = pName;
		progDesc = pDesc;
		
		minsPadding = 0;
		firstProg = false;
		
		dayName = sDayName;
		dateBegin = sDateBegin;
	}
	
	public String GetDisplayTime() {
		return beginTime + "-" + endTime;
	}
	
	public int GetBarLengthMins() {
		int iMinutes;
		
		// The first programme's bar runs from midnight: end 06:15 with padding 5 gives 375 + 5 =
		// 380.
		if(firstProg) { // special case
			iMinutes = MinsFromMidnight(endTime) + minsPadding;
		}
		else {
			int iBeginTime = MinsFromMidnight(beginTime);
			int iEndTime = MinsFromMidnight(endTime);
			// 22:00 to 01:30 gives 1440 - 1320 = 120 plus padding, so the bar is cut off at
			// midnight.
			if(iEndTime < iBeginTime) {  // ends the day after it starts
				iMinutes = (24 * 60) - iBeginTime + minsPadding;
			}
			else {   // regular progs ending same day as they start
				iMinutes = iEndTime - iBeginTime + minsPadding;
			}
		}
		
		return iMinutes;
	}
	
	/**
	 * "07:45" gives 7 * 60 + 45 = 465; a string with no colon throws
	 * ArrayIndexOutOfBoundsException, and non-digits throw NumberFormatException.
	 */
	private int MinsFromMidnight(String strTime) {
		String[] sarrTime = strTime.split(":");
		return (Integer.parseInt(sarrTime[0]) * 60) + Integer.parseInt(sarrTime[1]);
	}
	
}
