package com.ixmetec.config;

import android.Manifest;

import com.ixmetec.utils.Utils;

public class Configuration {

    public static final boolean IN_PRODUCTION = true;

    /**
     * Whether the current user is displayed as well
     */
    public static final boolean DISPLAY_YOURSELF = false;

    /**
     * Use for getting more precise location
     */
    public static final boolean USE_PRECISE_LOCATION = false;

    public static final int THREAD_SLEEP_TIME = 400;

    /**
     * The max number of pictures downloaded
     */
    public static final int MAX_PICTURE_DOWNLOAD = 15;

    /**
     * When we talk to the server we use a url consisting of an IP that identifies the
     * server to talk to along with a port on which it is listening to.
     * The host is read once from the system property ixmetec.host.
     */
    private static final String IP = System.getProperty("ixmetec.host", "203.0.113.10");
    public static final String ADDRESS = "http://" + IP;
    public static final Integer PORT = 5000;
    public static final String XMPP_HOST = IP;
    public static String URL_PATH = ADDRESS+":"+PORT;
    public static final Integer XMPP_PORT = 5223;


    public static String getURL(String prefix){
        return URL_PATH+prefix+ Utils.getLocale()+"/";
    }

    /**
     * Appends the query to the url.
     */
    public static String buildUrlQuery(String url, String query){
        return String.format("%s%s", url, query);
    }

    /**
     * The shared preference filename
     */
    public static final String SP_FILENAME = "USER_LOGIN";

    /**
     * The code by which we get the status of login activity
     */
    public static final int LOGIN_REQUEST_CODE = 1;

    /**
     * The code by which we get the status of the Exit activity
     */
    public static final int EXIT_REQUEST_CODE = 3;

    /**
     * The code by which we get the result of the Exit activity
     */
    public static final int EXIT_REQUEST_RESULT = EXIT_REQUEST_CODE+1;

    /**
     * The code by which we get the status of Facebook login
     */
    public static final int FACEBOOK_LOGIN = EXIT_REQUEST_RESULT+1;

    /**
     * The request code of the config page
     */
    public static final int CONFIG_REQUEST_CODE = FACEBOOK_LOGIN+1;

    /**
     * Position of the friend request item in the menu
     */
    public static final int MENU_ITEM_FRIEND_REQUEST_POS = 1;


    /**
     * The logout result code
     */
    public static final int LOGOUT_RESULT = 2;

    /**
     * Response Status from server
     */
    public static final int AUTH_DENIED = 401;

    /**
     * Code returned when leaving the config page
     */
    public static final int EXIT_CONFIG_REQUEST_CODE = 7;

    /**
     * Code returned to ask for the logout
     */
    public static final int EXIT_CONFIG_LOGOUT = EXIT_CONFIG_REQUEST_CODE+1;
    /**
     * The Id of the notification to cancel or create
     */
    public static final int NOTIFICATION_ID = 1;

    public static final Long VIBRATION_TIME = new Long(800);

    /******************************* LOCATION ****************************/
    /**
     * Request code for the fine location permission
     */
    public static final int PERMISSION_LOCATION_CODE = 1;

    /**
     * Access location type
     */
    public static final String ACCESS_LOCATION_TYPE = Manifest.permission.ACCESS_FINE_LOCATION;


    /******************************* TAB OPTION HANDLING ******************/
    /**
     * The tab positions
     */

    public static final int POSITION_CONF = 0;

    public static final int POSITION_TALK = POSITION_CONF+1;

    public static final int POSITION_SEARCH = POSITION_TALK+1;

    /****************** MAPS *************************/

    /**
     * Default zoom level of the map
     */
    public static final float ZOOM_LEVEL = 14.0f;
}
