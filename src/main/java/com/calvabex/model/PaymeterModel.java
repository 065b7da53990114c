/*
 * Holds the metered paywall settings, parsed once from the app config. From the user's stored
 * count of free stories viewed, it decides whether more free content is allowed and whether the
 * paywall dialog should appear. The config is a list of steps keyed by view count, and the last
 * step's count is the monthly free limit. canUseFreeContent resets the stored count when the month
 * changes, and incrementFreeContentUsedCount adds one view. shallShowPaymeter and
 * getPaymeterConfig map a count to a step. Any parse failure turns the whole paywall off.
 */
package com.calvabex.model;

import android.text.TextUtils;

import com.calvabex.mflib_common.R;
import com.calvabex.utils.AppConfig;
import com.calvabex.utils.MFApp;
import com.calvabex.utils.UserPrefs;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Singleton class to take care of operations in metered paywall
 */
public class PaymeterModel {

    /**
     * Created eagerly when the class loads, so the config is read at that point.
     */
    private static PaymeterModel paymeterModel = new PaymeterModel();

    /**
     * The free-story limit. It is the last config entry's count, or -1 after a parse failure,
     * which canUsePaymeter treats as disabled.
     */
    private int totalFreeCount;
    //If a value exists for key, that's index at which paymeter should be displayed
    private HashMap<Integer, PaymeterConfig> paymeterConfigMap = null;

    //Initialise the paymeter config
    private PaymeterModel() {
        String configJSON = AppConfig.getPaymeterConfig();

        if (configJSON != null && configJSON.length() > 0) {
            try {
                // Expects an object whose "paymeter_config" array holds objects with a "count" and
                // optional "login_button_text" and "message" to "message4" keys. A missing count
                // makes getInt throw.
                JSONArray jsonArray = new JSONObject(configJSON).getJSONArray("paymeter_config");
                int size = jsonArray.length();
                if (size > 0) {
                    paymeterConfigMap = new HashMap<Integer, PaymeterConfig>(size);
                    // Uses the last element's count as the limit, so the array is expected in
                    // ascending count order: counts 3, 5 and 8 give a limit of 8.
                    totalFreeCount = jsonArray.getJSONObject(size - 1).getInt("count");
                    for (int i = 0; i < size; i++) {

                        if (!jsonArray.isNull(i)) {

                            PaymeterConfig paymeterModel = new PaymeterConfig();

                            JSONObject jsonObject = jsonArray.getJSONObject(i);

                            paymeterModel.index = jsonObject.getInt("count");
                            paymeterModel.loginButtonText = jsonObject.optString("login_button_text");
                            String msg = jsonObject.optString("message");
                            // Each of the five message keys adds exactly one entry, empty when
                            // missing. Slot 0 is "message" and slot 4 is "message4" at every step.
                            if (!TextUtils.isEmpty(msg)) {
                                paymeterModel.messageList.add(msg);
                            }
                            else {
                                paymeterModel.messageList.add("");
                            }

                            String msg1 = jsonObject.optString("message1");
                            if (!TextUtils.isEmpty(msg1)) {
                                paymeterModel.messageList.add(msg1);
                            }
                            else {
                                paymeterModel.messageList.add("");
                            }
                            String msg2 = jsonObject.optString("message2");
                            if (!TextUtils.isEmpty(msg2)) {
                                paymeterModel.messageList.add(msg2);
                            }
                            else {
                                paymeterModel.messageList.add("");
                            }
                            String msg3 = jsonObject.optString("message3");
                            if (!TextUtils.isEmpty(msg3)) {
                                paymeterModel.messageList.add(msg3);
                            }
                            else {
                                paymeterModel.messageList.add("");
                            }
                            String msg4 = jsonObject.optString("message4");
                            if (!TextUtils.isEmpty(msg4)) {
                                paymeterModel.messageList.add(msg4);
                            }
                            else {
                                paymeterModel.messageList.add("");
                            }
                            // An entry with a count already seen replaces the earlier one. A null
                            // array element is skipped.
                            paymeterConfigMap.put(paymeterModel.index, paymeterModel);
                        }
                    }
                }
            }
            catch (Exception e) {
                e.printStackTrace();
                // something went wrong while parsing JSON. Disable paymeter for now.
                paymeterConfigMap = null;
                // The map is reset as well, because the failure may come after some entries were
                // already stored.
                totalFreeCount = -1;
            }
        }
    }

    public static PaymeterModel getInstance() {
        if (paymeterModel == null) {
            paymeterModel = new PaymeterModel();
        }
        return paymeterModel;
    }

    /**
     * Returns whether a usable paymeter configuration exists
     */
    public boolean canUsePaymeter() {
        // False when the config is absent, empty or failed to parse.
        return paymeterConfigMap != null && totalFreeCount >= 0;
    }

    /**
     * Checks whether paymeter exists and shall be shown.
     */
    public boolean shallShowPaymeter() {
        if (canUsePaymeter() && MFApp.getContext().getResources().getBoolean(R.bool.showPaymeterPopup)) {
            int viewedCount = UserPrefs.getFreeStoryViewedCount();
            // Example with steps 3 and 8 (limit 8): at 2 viewed, key 3 exists and the dialog
            // shows. At 4 viewed it does not. From 8 viewed on it shows every time.
            return paymeterConfigMap.containsKey(viewedCount + 1) || viewedCount >= totalFreeCount;
        }

        return false;
    }

    public int getTotalFreeCount() {
        return totalFreeCount;
    }

    /**
     * Call this only after canUsePaymeter is true; with a null map the lookup throws.
     */
    public PaymeterConfig getPaymeterConfig(int index) {
        // Config keys count views from 1 while index counts from 0, so index 2 looks up key 3.
        int i = index + 1;

        //If there's a match directly
        if (paymeterConfigMap.containsKey(i)) {
            return paymeterConfigMap.get(i);
        }

        //If we exceeded the index count, map it to last registered index
        if (index >= totalFreeCount) {
            return paymeterConfigMap.get(totalFreeCount);
        }

        return null;
    }

    public boolean canUseFreeContent() {
        try {
            if (canUsePaymeter()) {
                int freeStoriesViewCount = UserPrefs.getFreeStoryViewedCount();
                int month = UserPrefs.getLastFreeStoryViewedInMonth();
                Calendar cal = Calendar.getInstance();
                int currentMont = cal.get(Calendar.MONTH);
                // Compares only the month numbers 0 to 11, without the year.
                if (month != currentMont) /*Moved to new month*/ {
                    freeStoriesViewCount = 0;
                    UserPrefs.setFreeStoryViewedCount(0);
                    UserPrefs.setLastFreeStoryViewedInMonth(currentMont);
                }
                // Example with a limit of 8: 7 viewed returns true, and 8 returns false.
                return freeStoriesViewCount < totalFreeCount;
            }
        }
        catch (Exception e) {
            // Any exception while reading or writing the preferences falls through and refuses
            // free content.
            e.printStackTrace();
        }
        return false;
    }

    public void incrementFreeContentUsedCount() {
        // Leaves the stored month alone; only canUseFreeContent resets the count for a new month.
        UserPrefs.setFreeStoryViewedCount(UserPrefs.getFreeStoryViewedCount() + 1);
    }

    /**
     * One paywall step: the view count it applies to, the login button text (empty when the key is
     * missing) and five messages in key order.
     */
    public static class PaymeterConfig {
        private int index;
        private String loginButtonText = null;

        private ArrayList<String> messageList = new ArrayList<String>();

        public int getIndex() {
            return index;
        }

        public String getLoginButtonText() {
            return loginButtonText;
        }

        /**
         * Returns the stored list itself, so a caller's changes alter this step.
         */
        public final ArrayList<String> getMessageList() {
            return messageList;
        }
    }
}
