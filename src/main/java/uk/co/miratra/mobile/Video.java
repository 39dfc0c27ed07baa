package uk.co.miratra.mobile;

import java.net.URI;

/**
 * One channel of a grid: its code, icon and the "HH:mm-HH:mm Title" strings of the programmes on
 * now and next.
 */
public class Video {

	public String code;
	public URI icon;
	public String nowInfo;
	public String nextInfo;

	public Video(String sCode, URI uIcon, String sNow, String sNext) {
		code = sCode;
		icon = uIcon;
		nowInfo = sNow;
		nextInfo = sNext;
	}
}
