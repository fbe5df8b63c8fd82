package com.mivorio.dev455392.app972920;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The listener statistics of a live stream, as its server's status page (7.html) gives them in
 * its body: "current listeners,stream status,peak listeners,max listeners,unique listeners,
 * bitrate,song title".
 */
class ListenerStats {
    private static final ListenerStats EMPTY = new ListenerStats();
    private static final Pattern BODY = Pattern.compile("<body>(.*)</body>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    int currentListeners;
    /** The stream status: non-zero while a source feeds the stream. */
    int online;
    int peakListeners;
    int maxListeners;
    int uniqueListeners;
    int bitrate;
    private String songTitle = "";

    /**
     * No statistics. It is one shared instance: the pages compare with it by reference.
     */
    static ListenerStats empty() {
        return EMPTY;
    }

    String getSongTitle() {
        return songTitle;
    }

    /**
     * Reads a status page into these fields. Returns 0, -1 when the page has no body, or -3 when
     * the body is not the seven fields (the song title, the last one, may hold commas).
     */
    int parse(String html) {
        Matcher body = BODY.matcher(html);
        if (!body.find()) {
            return -1;
        }
        String[] fields = body.group(1).trim().split(",", 7);
        if (fields.length < 7) {
            return -3;
        }
        try {
            currentListeners = Integer.parseInt(fields[0].trim());
            online = Integer.parseInt(fields[1].trim());
            peakListeners = Integer.parseInt(fields[2].trim());
            maxListeners = Integer.parseInt(fields[3].trim());
            uniqueListeners = Integer.parseInt(fields[4].trim());
            bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return -3;
        }
        songTitle = fields[6];
        return 0;
    }
}
