/*
 * Holds native ad tracker URL lists mapped from JSON for presentation, clicks from the native view
 * and clicks that trigger the playable. Each getter passes its list through ListUtil.nonNull
 * instead of returning the raw field.
 */
package com.sytalia.entity;

import com.sytalia.utils.ListUtil;
import com.sytalia.utils.json.annotation.JsonField;

import java.util.List;

public class NativeTrackers {
    @JsonField(name = "native_present_trackers")
    List<String> nativePresentTrackers;

    @JsonField(name = "click_from_native_trackers")
    List<String> clickFromNativeTrackers;

    @JsonField(name = "click_trigger_playable_trackers")
    List<String> clickTriggerPlayableTrackers;

    public List<String> getNativePresentTrackers() {
        return ListUtil.nonNull(nativePresentTrackers);
    }

    public List<String> getClickFromNativeTrackers() {
        return ListUtil.nonNull(clickFromNativeTrackers);
    }

    public List<String> getClickTriggerPlayableTrackers() {
        return ListUtil.nonNull(clickTriggerPlayableTrackers);
    }
}
