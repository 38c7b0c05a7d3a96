/*
 * Stand-in for the Facebook SDK 3 (com.facebook.widget.WebDialog), a sign-in service no registry
 * serves: the app-requests dialog. It shows the title, the message and the friends the request
 * goes to; Send completes with the request id and each recipient under "to[i]", Cancel with an
 * error.
 */
package com.facebook.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.FacebookException;
import com.facebook.Session;

import java.util.UUID;

public class WebDialog extends Dialog {

    public interface OnCompleteListener {
        void onComplete(Bundle values, FacebookException error);
    }

    public static class RequestsDialogBuilder {
        private final Context context;
        private final Bundle params;
        private OnCompleteListener listener;

        /**
         * The session is ignored here, while the SDK's builder uses it to sign the request with
         * its access token.
         */
        public RequestsDialogBuilder(Context context, Session session, Bundle params) {
            this.context = context;
            this.params = params;
        }

        public RequestsDialogBuilder setOnCompleteListener(OnCompleteListener listener) {
            this.listener = listener;
            return this;
        }

        public WebDialog build() {
            return new WebDialog(context, params, listener);
        }
    }

    private final OnCompleteListener listener;
    private boolean completed = false;

    private WebDialog(Context context, final Bundle params, OnCompleteListener listener) {
        super(context);
        this.listener = listener;
        setTitle(params.getString("title"));
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView message = new TextView(context);
        message.setText(params.getString("message"));
        layout.addView(message);
        final String to = params.getString("to", "");
        TextView recipients = new TextView(context);
        recipients.setText("To: " + to);
        layout.addView(recipients);
        Button send = new Button(context);
        send.setText("Send");
        send.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Bundle values = new Bundle();
                values.putString("request", UUID.randomUUID().toString());
                // With no "to" parameter, splitting "" gives one empty id, so the values hold an
                // empty to[0].
                String[] ids = to.split(",");
                for (int i = 0; i < ids.length; i++) {
                    values.putString("to[" + i + "]", ids[i]);
                }
                complete(values, null);
            }
        });
        layout.addView(send);
        Button cancel = new Button(context);
        cancel.setText("Cancel");
        cancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Cancel gives a plain FacebookException here, while the SDK reports it as
                // FacebookOperationCanceledException.
                complete(null, new FacebookException("User canceled the request"));
            }
        });
        layout.addView(cancel);
        setContentView(layout);
    }

    private void complete(Bundle values, FacebookException error) {
        dismiss();
        if (!completed && listener != null) {
            completed = true;
            listener.onComplete(values, error);
        }
    }
}
