/*
 * Holds one alert entry as parsed from the alert table feed: its action, title, description text,
 * optional video URL and four display colours kept as colour strings. Each colour setter keeps its
 * default unless the new value is non-empty and accepted by Color.parseColor. equals compares
 * every field except videoVastUrl, and hashCode uses only alertTitle. Both call methods on
 * alertTitle directly, and equals does the same on alertDescriptionText, so an item needs those
 * fields set before it is compared or hashed.
 */
package com.calvabex.alerttable;

import android.graphics.Color;
import android.text.TextUtils;

import java.util.Objects;

public class AlertTableItem {

    private String action;
    /**
     * Each colour field starts with a default, so an entry whose feed colour is missing or invalid
     * still has a colour to render.
     */
    private String alertBgColor = "#960000";
    private String alertTitle;
    private String alertTitleColor = "#FFFFFF";
    private String alertDescriptionText;
    /**
     * Read and written through getAlertTableBgColor and setAlertTableBgColor, not accessors named
     * after the field.
     */
    private String alertDescriptionTextBgColor = "#000000";
    private String textColor = "#FFFFFF";
    private String videoVastUrl = null;

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getAlertBgColor() {
        return alertBgColor;
    }

    public void setAlertBgColor(String alertBgColor) {
        // A null or empty value leaves the current colour unchanged. parseColor is called only to
        // validate the string; it accepts forms such as "#RRGGBB" or "#AARRGGBB". A value like
        // "#12345" makes it throw, the exception is printed, and the old value stays.
        if (!TextUtils.isEmpty(alertBgColor)) {
            try {
                Color.parseColor(alertBgColor);
                this.alertBgColor = alertBgColor;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public String getAlertTitle() {
        return alertTitle;
    }

    public void setAlertTitle(String alertTitle) {
        this.alertTitle = alertTitle;
    }

    public String getAlertTitleColor() {
        return alertTitleColor;
    }

    public void setAlertTitleColor(String alertTitleColor) {
        // Same validation as setAlertBgColor: empty or unparseable input keeps the existing title
        // colour.
        if (!TextUtils.isEmpty(alertTitleColor)) {
            try {
                Color.parseColor(alertTitleColor);
                this.alertTitleColor = alertTitleColor;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public String getAlertDescriptionText() {
        return alertDescriptionText;
    }

    public void setAlertDescriptionText(String alertDescriptionText) {
        this.alertDescriptionText = alertDescriptionText;
    }

    public String getAlertTableBgColor() {
        return alertDescriptionTextBgColor;
    }

    public void setAlertTableBgColor(String alertDescriptionTextBgColor) {
        // Same validation as the other colour setters, applied to the description background
        // field.
        if (!TextUtils.isEmpty(alertDescriptionTextBgColor)) {
            try {
                Color.parseColor(alertDescriptionTextBgColor);
                this.alertDescriptionTextBgColor = alertDescriptionTextBgColor;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public String getTextColor() {
        return textColor;
    }

    public void setTextColor(String textColor) {
        // Same validation as the other colour setters: empty or unparseable input keeps the
        // existing text colour.
        if (!TextUtils.isEmpty(textColor)) {
            try {
                Color.parseColor(textColor);
                this.textColor = textColor;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        AlertTableItem that = (AlertTableItem) o;
        // videoVastUrl is left out, so two items that differ only in their video URL count as
        // equal.
        return Objects.equals(action, that.action) && Objects.equals(alertBgColor, that.alertBgColor) &&
                alertTitle.equals(that.alertTitle) && Objects.equals(alertTitleColor, that.alertTitleColor) &&
                alertDescriptionText.equals(that.alertDescriptionText) && Objects.equals(alertDescriptionTextBgColor, that.alertDescriptionTextBgColor) &&
                Objects.equals(textColor, that.textColor);
    }

    @Override
    public int hashCode() {
        // This stays consistent with equals because equal items always share the same alertTitle.
        return alertTitle.hashCode();
    }

    public String getVideoVastUrl() {
        return videoVastUrl;
    }

    public void setVideoVastUrl(String videoVastUrl) {
        this.videoVastUrl = videoVastUrl;
    }
}
