/*
 * Builds the server inputs for messages. receivedURL adds the recipient, URL-encoded, and the date
 * to the prefixed server URL as query text. getParams maps a message's server id, sender and
 * recipient to the form fields the server reads.
 */
package com.ixmetec.uri;

import com.ixmetec.config.Configuration;
import com.ixmetec.model.Message;

import java.util.HashMap;
import java.util.Map;

public class MessageURI {

    public static String receivedURL(String to, Long date, String prefix) {
        return Configuration.buildUrlQuery(Configuration.getURL(prefix), "?to=" + UserURI.encode(to) + "&date=" + date);
    }

    public static Map<String, String> getParams(Message message) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("idMessage", message.idServer);
        params.put("from", message.from);
        params.put("to", message.to);
        return params;
    }
}
