/*
 * Holds one reminder's channel code, channel name, programme name and start time as strings.
 */
package uk.co.miratra.mobile;

public class RemindProg {
	public String ProgName, ChanName, ChanCode, ProgTime;

	public RemindProg(String cCode, String cName, String pName, String pTime) {
		ChanCode = cCode;
		ChanName = cName;
		ProgName = pName;
		ProgTime = pTime;
	} 
}
