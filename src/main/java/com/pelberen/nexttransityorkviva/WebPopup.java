package com.pelberen.nexttransityorkviva;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

/**
 * Popup showing one of the transit agency's web pages under a title, with a back button that
 * closes it.
 */
public abstract class WebPopup extends NBDialog {

	private int titleID;
	private String url;

	protected WebPopup(Context context, int titleID, String url) {
		this.context = context;
		this.titleID = titleID;
		this.url = url;
	}

	@Override
	public void open() {
		dialog = new Dialog(context, android.R.style.Theme_Translucent);
		dialog.getWindow().getAttributes().windowAnimations = R.style.DialogFadeAnimation;
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setCancelable(true);
		dialog.setContentView(R.layout.web_popup);

		((TextView) dialog.findViewById(R.id.title)).setText(titleID);

		// Links open inside the popup rather than in a browser.
		WebView webView = (WebView) dialog.findViewById(R.id.web_view);
		webView.setWebViewClient(new WebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.loadUrl(url);

		Button backButton = (Button) dialog.findViewById(R.id.back_button);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dialog.dismiss();
			}
		});

		dialog.show();
	}

}
