/*
 * Turns an ad response JSONObject into an AdConfig. The whole object is first mapped through
 * JsonParser via its string form. Flat keys then override fields when response_target is "preview"
 * or "yumi_self", and the two targets read the same settings under different keys (scb, sfcb, sgsb
 * versus the show_* names). setVideoCloseButton runs last on every non-null result, after all
 * overrides.
 */
package com.sytalia.entity;

import android.text.TextUtils;

import com.sytalia.utils.json.JsonParser;

import org.json.JSONObject;

public class AdResponseParser {
    private final JSONObject json;

    public AdResponseParser(JSONObject json) {
        this.json = json;
    }

    public AdConfig parse() {
        if (json == null) {
            // A null input yields null rather than an empty config.
            return null;
        }
        JsonParser parser = new JsonParser();
        AdConfig adConfig = parser.parse(json.toString(), AdConfig.class);
        if (adConfig == null) {
            // If mapping produces no object, an empty AdConfig still receives the overrides below.
            adConfig = new AdConfig();
        }

        String responseTarget = json.optString("response_target");

        if(TextUtils.equals(responseTarget, "preview")){
            adConfig.setVideoUrl(json.optString("video_page_url"));
            adConfig.setLandingPageUrl(json.optString("landing_page_url"));
            adConfig.setClickActionTargetUrl(json.optString("target_url"));
            // Missing numeric keys fall back to -1, and missing string keys come back from
            // optString as an empty string.
            adConfig.setShowReplayButton(json.optInt("show_replay_button", -1));
            adConfig.setShowCloseButtonCountdown(json.optInt("scb", -1));
            adConfig.setForceCloseButton(json.optInt("sfcb", -1));
            adConfig.setShowInstallButtonCountdown(json.optInt("sgsb", -1));
            int source = json.optInt("source", 0);
            adConfig.setSource(source);
            // Source 1 fixes the force-close value at 15, replacing the sfcb value read above.
            if (source == 1) {
                adConfig.setForceCloseButton(15);
                adConfig.setAddJs(json.optString("add_js"));
            } else {
                adConfig.setAddJs(null);
            }
        }

        if(TextUtils.equals(responseTarget, "yumi_self")){
            adConfig.setVideoUrl(json.optString("video_page_url"));
            adConfig.setLandingPageUrl(json.optString("landing_page_url"));
            adConfig.setShowReplayButton(json.optInt("show_replay_button", -1));
            adConfig.setShowCloseButtonCountdown(json.optInt("show_close_button", -1));
            adConfig.setForceCloseButton(json.optInt("show_force_close_button", -1));
            adConfig.setShowInstallButtonCountdown(json.optInt("show_goto_store_button", -1));
            adConfig.setRequestId(json.optString("web_data"));
            adConfig.setSource(-1915059772);
        }

        adConfig.setVideoCloseButton();

        return adConfig;
    }
}
