/*
 * Maps a report's sender, reported user and motive to the form fields "from", "reported" and
 * "motive" of a request body.
 */
package com.ixmetec.uri;

import com.ixmetec.model.Report;

import java.util.HashMap;
import java.util.Map;

public class ReportURI {

    public static Map<String, String> getReportParams(Report report) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("from", report.getFrom());
        params.put("reported", report.getReported());
        params.put("motive", report.getMotive());
        return params;
    }
}
