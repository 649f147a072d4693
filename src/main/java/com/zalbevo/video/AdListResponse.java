package com.zalbevo.video;

import java.util.ArrayList;
import java.util.List;

/**
 * The ad server's reply; code 1 is success, -1 a reply that is no list.
 */
class AdListResponse {
    int code = -1;
    String message = "";
    int interval;
    String trackId = "";
    final List<AdItem> items = new ArrayList<AdItem>();

    int getCode() {
        return code;
    }

    String getMessage() {
        return message;
    }

    List<AdItem> getItems() {
        return items;
    }
}
