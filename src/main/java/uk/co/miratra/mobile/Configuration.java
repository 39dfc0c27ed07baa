/*
 * Holds app-wide constants and shared static state. These are fixed service URLs and URL roots
 * that callers complete by appending a value such as a token, channel code or offset. It also
 * holds a mutable channel list and a helper that splits a comma-separated channel package string
 * into a list.
 */
package uk.co.miratra.mobile;

import java.util.ArrayList;

public class Configuration {

    /**
     * A mutable static flag that starts as true and can be read or changed by any class in the
     * app.
     */
    public static boolean bOnTopPackage = true;

    // Config items across app (incl. URLs)
    public static final String chanCodesURL           = "http://www.tvportal.example/rayon/GtvGetChanCodes.aspx?m=a";
    public static final String chanListURL            = "http://www.tvportal.example/rayon/GtvGetChanListV02.aspx?m=a";

    public static final String signupUrl              = "https://www.tvportal.example/signup-start.aspx";

    public static final String chanIconListUrl        = "http://www.tvportal.example/rayon/GtvGetIconList.aspx";
    public static final String fallbackIconUrl        = "http://www.tvportal.example/images/portal-logo.png";
    /**
     * Each UrlRoot ending in = expects the caller to append the parameter value, as AcctMenu does
     * with the device token.
     */
    public static final String progInfoUrlRoot        = "http://www.tvportal.example/rayon/GtvGetOneChan.aspx?chan=";
    public static final String epgByDayUrlRoot        = "http://www.tvportal.example/rayon/GtvGetEpgDay.aspx?offset=";
    public static final String epgByTimeUrlRoot       = "http://www.tvportal.example/rayon/GtvGetEpgSlotV02.aspx?m=a&slot=";
    public static final String epgChanUrlRoot         = "http://www.tvportal.example/rayon/GtvGetEpgChanV02.aspx?chan=";
    public static final String epgSearchUrlRoot       = "http://www.tvportal.example/rayon/GtvDoEpgLookupV02.aspx?q="; // Search by Program

    public static final String freeSampleUrl          = "https://www.tvportal.example/rayon/FreeSampleAndVar/var.m3u8";
    public static final String freeSampleTabletUrl    = "https://www.tvportal.example/rayon/FreeSampleAndVarAll/var.m3u8";
    /**
     * Stream roots end in a slash and act as path prefixes, so callers append a path segment
     * rather than a query value.
     */
    public static final String chanUrlTabletRoot      = "https://www.tvportal.example/rayon/variantANDall/";
    public static final String chanUrlRoot            = "https://www.tvportal.example/rayon/variantAND/";
    public static final String playbackUrlRoot        = "https://www.tvportal.example/rayon/variantPBA/";

    public static final String tokenCheckUrlRoot      = "https://www.tvportal.example/rayon/AndInitToken14.aspx?token=";
    public static final String loginUrlRoot           = "https://www.tvportal.example/rayon/AndLoginTry14.aspx?email=";

    public static final String upgradeUrl             = "https://www.tvportal.example/Upgrade.aspx";

    public static final String  chanFavesUrlRoot      = "http://www.tvportal.example/rayon/GtvGetFavesList.aspx?list=";

    /**
     * Shared by all code in the process and starts empty. Being static, it lasts as long as the
     * process does.
     */
    public static ArrayList<String> chansInPackage = new ArrayList<>();

    // Split a comma separated list of channel codes
    public static ArrayList <String> getChanPackArray(String chanPackStr)
    {
        ArrayList<String> tempArrLstStr = new ArrayList<>();
        String[]          tempStr;

        // String.split drops trailing empty strings but keeps inner ones and does not trim. For
        // example, "A, B,,C,," gives ["A", " B", "", "C"]. A null argument throws
        // NullPointerException.
        tempStr = chanPackStr.split(",");
        for(int i = 0; i < tempStr.length; i++) tempArrLstStr.add(tempStr[i]);

        // A new list is built on each call, so callers can change it without affecting
        // chansInPackage.
        return tempArrLstStr;
    }

    public static final String mainHelpUrl            = "http://www.tvportal.example/mock/AndHelpMainV03.htm";
    public static final String unregHelpUrl           = "http://www.tvportal.example/mock/AndHelpUnregV03.htm";
    public static final String lostPwdUrl             = "https://www.tvportal.example/mock/AndLostPassword.aspx";

    /**
     * The account page roots take the device token as the last query value, and AcctMenu appends
     * it directly.
     */
    public static final String acctStatusUrlRoot      = "https://www.tvportal.example/mock/AndAcctStatus.aspx?token=";
    public static final String acctChangeBankUrlRoot  = "https://www.tvportal.example/mock/AndChangeBank.aspx?token=";
    public static final String acctHistUrlRoot        = "https://www.tvportal.example/mock/AndAcctHistory.aspx?token=";
}
