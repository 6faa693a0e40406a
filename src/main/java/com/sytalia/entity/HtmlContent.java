/*
 * Holds native HTML markup and a boxed ratio that can be null, which NativeAdInfo.getRatio checks
 * before using it.
 */
package com.sytalia.entity;

import com.sytalia.utils.json.annotation.JsonField;

public class HtmlContent {

    @JsonField(name = "html_content")
    String htmlContent;
    @JsonField(name = "ratios")
    Double ratio;

    public String getHtmlContent() {
        return htmlContent;
    }

    public Double getRatio() {
        return ratio;
    }
}
