/*
 * Builds what user requests send: headers that name the signed-in user, the user's fields as form
 * params, the friend-request params, and the info and search URLs. Query values go through encode
 * before they are added to a URL built by Configuration.buildUrlQuery.
 */
package com.ixmetec.uri;

import android.content.Context;

import com.ixmetec.config.Configuration;
import com.ixmetec.model.User;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class UserURI {

    /**
     * The headers that name the signed-in user on every request.
     */
    public static Map<String, String> getUserHeaders(User user) {
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("X-User-Id", user.id);
        headers.put("X-Token", user.token);
        return headers;
    }

    /**
     * The user's fields under the names the server reads; password and token are added only when
     * asked for.
     */
    public static Map<String, String> getUserParams(User user, boolean withPassword, boolean withToken) {
        Map<String, String> params = new HashMap<String, String>();
        // The keys are the server's names and differ from some field names, such as "_id" for id
        // and "profilePicUrl" for profilePictureUrl.
        params.put("_id", user.id);
        params.put("name", user.name);
        params.put("email", user.email);
        params.put("interests", user.interests);
        params.put("interestsNormalized", user.interestsNormalized);
        // Numbers and flags go as text, so a latitude of -23.5 is sent as "-23.5".
        params.put("latitude", String.valueOf(user.latitude));
        params.put("longitude", String.valueOf(user.longitude));
        params.put("city", user.city);
        params.put("country", user.country);
        params.put("state", user.state);
        params.put("sex", user.sex);
        params.put("mapVisibility", String.valueOf(user.mapVisibility));
        params.put("profilePicUrl", user.profilePictureUrl);
        params.put("displayName", user.displayName);
        params.put("presence", String.valueOf(user.presence));
        params.put("accountType", String.valueOf(user.accountType));
        if (withPassword) params.put("password", user.password);
        if (withToken) params.put("token", user.token);
        // Volley can't encode a null value
        for (Map.Entry<String, String> entry : params.entrySet()) {
            // setValue replaces a value in place without changing the map's structure, so this is
            // allowed inside the loop.
            if (entry.getValue() == null) entry.setValue("");
        }
        return params;
    }

    public static Map<String, String> getUserParamsFriendRequest(String idFrom, String idTo) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("idFrom", idFrom);
        params.put("idTo", idTo);
        return params;
    }

    public static Map<String, String> getUserParamsFriendRequest(String idFrom, String idTo, boolean accept) {
        // The same two ids, plus "accept" as "true" or "false".
        Map<String, String> params = getUserParamsFriendRequest(idFrom, idTo);
        params.put("accept", String.valueOf(accept));
        return params;
    }

    public static String getUserInfo(Context context, String id) {
        // The id is URL-encoded before it is added as the query.
        return Configuration.buildUrlQuery(Configuration.getURL("/user/info/"), "?id=" + encode(id));
    }

    public static String interestsUserUrl(String interests, String country) {
        // For example, "São Paulo" goes into the query as "S%C3%A3o+Paulo".
        return Configuration.buildUrlQuery(Configuration.getURL("/user/search/"),
                "?interests=" + encode(interests) + "&country=" + encode(country));
    }

    /**
     * Percent-encodes in UTF-8 and turns spaces into "+"; if encoding throws, the value is
     * returned unencoded.
     */
    static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (Exception e) {
            return value;
        }
    }
}
