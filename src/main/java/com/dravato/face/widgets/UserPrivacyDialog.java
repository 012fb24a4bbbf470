package com.dravato.face.widgets;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.dravato.face.R;
import com.dravato.face.ui.activities.WebActivity;

/**
 * First-launch consent to the terms and the privacy policy (both open in the web page screen).
 */
public class UserPrivacyDialog extends BaseDialog {

    public UserPrivacyDialog(Context context) {
        super(context, R.layout.dialog_confirm, R.string.dlg_privacy_title, R.string.dlg_privacy_content,
                R.string.dlg_privacy_agree, R.string.dlg_privacy_not_agree);
        linkPolicies(text(R.id.dlg_content));
    }

    public void setAgreeClick(View.OnClickListener listener) {
        bind(R.id.dlg_ok, listener);
    }

    public void setNotAgreeClick(View.OnClickListener listener) {
        bind(R.id.dlg_cancel, listener);
    }

    /** Makes every 《用户协议》 and 《隐私政策》 in the text open its page; the text starts at the left. */
    static void linkPolicies(TextView view) {
        view.setGravity(Gravity.START);
        Context context = view.getContext();
        String text = view.getText().toString();
        SpannableString spannable = new SpannableString(text);
        int color = ContextCompat.getColor(context, R.color.dlg_accent);
        link(spannable, text, context.getString(R.string.dlg_terms), color,
                context.getString(R.string.dlg_terms_title), context.getString(R.string.dlg_url_terms));
        link(spannable, text, context.getString(R.string.dlg_privacy), color,
                context.getString(R.string.dlg_privacy_page_title), context.getString(R.string.dlg_url_privacy));
        view.setText(spannable);
        view.setMovementMethod(LinkMovementMethod.getInstance());
        view.setHighlightColor(Color.TRANSPARENT);
    }

    private static void link(SpannableString spannable, String text, String word, int color,
                             String title, String url) {
        for (int at = text.indexOf(word); at >= 0; at = text.indexOf(word, at + word.length())) {
            spannable.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    Intent intent = new Intent(widget.getContext(), WebActivity.class);
                    intent.putExtra("web_title", title);
                    intent.putExtra("web_url", url);
                    widget.getContext().startActivity(intent);
                }

                @Override
                public void updateDrawState(TextPaint paint) {
                    paint.setColor(color);
                    paint.setUnderlineText(false);
                }
            }, at, at + word.length(), SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }
}
