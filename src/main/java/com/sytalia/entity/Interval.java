/*
 * Holds two interval values whose defaults of 30 and 60 match the fallbacks AdConfig uses when no
 * Interval exists.
 */
package com.sytalia.entity;

import com.sytalia.utils.json.annotation.JsonField;

public class Interval {
    @JsonField(name = "default")
    int defaultInterval = 30;
    @JsonField(name = "no_content")
    int noContentInterval = 60;

    public int getDefaultInterval() {
        return defaultInterval;
    }

    public int getNoContentInterval() {
        return noContentInterval;
    }
}
