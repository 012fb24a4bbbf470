// Stand-in for JVerification (cn.jiguang.verifysdk.api), written from the app's callers:
// the look of the auth page; the builder keeps every value under its setter's name.
package cn.jiguang.verifysdk.api;

import android.view.View;
import android.view.animation.Animation;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class JVerifyUIConfig {

    private final Map<String, Object> values;
    private final List<View> customViews;

    private JVerifyUIConfig(Builder builder) {
        values = Collections.unmodifiableMap(new LinkedHashMap<>(builder.values));
        customViews = Collections.unmodifiableList(new ArrayList<>(builder.customViews));
    }

    /** The value given to setter {@code name} (e.g. "LogBtnText"), or null. */
    public Object get(String name) {
        return values.get(name);
    }

    public List<View> getCustomViews() {
        return customViews;
    }

    public static class Builder {
        private final Map<String, Object> values = new LinkedHashMap<>();
        private final List<View> customViews = new ArrayList<>();

        private Builder put(String name, Object value) {
            values.put(name, value);
            return this;
        }

        public Builder setAuthBGImgPath(String path) { return put("AuthBGImgPath", path); }
        public Builder setNavHidden(boolean hidden) { return put("NavHidden", hidden); }
        public Builder setStatusBarTransparent(boolean transparent) { return put("StatusBarTransparent", transparent); }
        public Builder setStatusBarColorWithNav(boolean withNav) { return put("StatusBarColorWithNav", withNav); }
        public Builder setLogoWidth(int width) { return put("LogoWidth", width); }
        public Builder setLogoHeight(int height) { return put("LogoHeight", height); }
        public Builder setLogoHidden(boolean hidden) { return put("LogoHidden", hidden); }
        public Builder setLogoOffsetY(int offset) { return put("LogoOffsetY", offset); }
        public Builder setLogoImgPath(String path) { return put("LogoImgPath", path); }
        public Builder setNumberColor(int color) { return put("NumberColor", color); }
        public Builder setNumFieldOffsetY(int offset) { return put("NumFieldOffsetY", offset); }
        public Builder setNumberTextBold(boolean bold) { return put("NumberTextBold", bold); }
        public Builder setNumberSize(Number size) { return put("NumberSize", size); }
        public Builder setLogBtnText(String text) { return put("LogBtnText", text); }
        public Builder setLogBtnTextColor(int color) { return put("LogBtnTextColor", color); }
        public Builder setLogBtnImgPath(String path) { return put("LogBtnImgPath", path); }
        public Builder setLogBtnTextSize(int size) { return put("LogBtnTextSize", size); }
        public Builder setLogBtnHeight(int height) { return put("LogBtnHeight", height); }
        public Builder setLogBtnTextBold(boolean bold) { return put("LogBtnTextBold", bold); }
        public Builder setLogBtnOffsetY(int offset) { return put("LogBtnOffsetY", offset); }
        public Builder setAppPrivacyOne(String name, String url) { return put("AppPrivacyOne", new String[]{name, url}); }
        public Builder setAppPrivacyTwo(String name, String url) { return put("AppPrivacyTwo", new String[]{name, url}); }
        public Builder setAppPrivacyColor(int baseColor, int linkColor) { return put("AppPrivacyColor", new int[]{baseColor, linkColor}); }
        public Builder setPrivacyText(String start, String and1, String and2, String end) {
            return put("PrivacyText", new String[]{start, and1, and2, end});
        }
        public Builder setPrivacyTopOffsetY(int offset) { return put("PrivacyTopOffsetY", offset); }
        public Builder setPrivacyCheckboxSize(int size) { return put("PrivacyCheckboxSize", size); }
        public Builder setPrivacyTextSize(int size) { return put("PrivacyTextSize", size); }
        public Builder enableHintToast(boolean enable, Toast toast) { return put("HintToast", enable ? toast : null); }
        public Builder setUncheckedImgPath(String path) { return put("UncheckedImgPath", path); }
        public Builder setCheckedImgPath(String path) { return put("CheckedImgPath", path); }
        public Builder setSloganHidden(boolean hidden) { return put("SloganHidden", hidden); }
        public Builder setPrivacyNavColor(int color) { return put("PrivacyNavColor", color); }
        public Builder setLoadingView(View view, Animation animation) { return put("LoadingView", view); }

        /** Adds a view to the auth page; {@code finishFlag} closes the page on click. */
        public Builder addCustomView(View view, boolean finishFlag, JVerifyUIClickCallback callback) {
            customViews.add(view);
            return this;
        }

        public JVerifyUIConfig build() {
            return new JVerifyUIConfig(this);
        }
    }
}
