/*
 * Parses a JSON string of ad settings once, in the constructor, and exposes the section inline
 * start row and frequency as raw strings. Each stays an empty string when the input is empty or
 * cannot be parsed, and optString also gives an empty string for a missing key.
 */
package com.calvabex.model;

import android.text.TextUtils;

import org.json.JSONObject;

/**
 * Class for managing Ad properties. Right now, it supports Section Inline Ads only.
 */
public class AdProperties {

  private String sSectionInlineStartRow = "", sSectionInlineFreq = "";

  public AdProperties(String sAdProperties) {
    try {
      if (!TextUtils.isEmpty(sAdProperties)) {
        JSONObject jsonObject = new JSONObject(sAdProperties);
        sSectionInlineStartRow = jsonObject.optString("section_inline_start_row");
        sSectionInlineFreq = jsonObject.optString("section_inline_freq");
      }
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }

  public String getSectionInlineStartRow() {
    return sSectionInlineStartRow;
  }

  public String getSectionInlineFreq() {
    return sSectionInlineFreq;
  }
}
