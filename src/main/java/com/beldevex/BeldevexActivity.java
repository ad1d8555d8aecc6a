/*
 * Hosts a full-screen web view that loads the site's app pages. It adds a hidden menu of page
 * shortcuts and asks the user to confirm before any phone call. A call can start in two ways: the
 * web client catches navigation to a tel: link, or page script calls a bridge exposed as phone,
 * which mHandler moves to the main thread. The shared progressBar is recreated for each
 * navigation. It is hidden once progress passes 60, and the welcome view is removed at the same
 * point. The Back and Menu keys toggle the menu or step back through the page history.
 */
package com.beldevex;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

public class BeldevexActivity extends Activity implements View.OnClickListener{

	/**
	 * Bridge calls arrive on a background thread, so they are posted here before they touch the
	 * web view or show a dialog.
	 */
	Handler mHandler = new Handler();
	/**
	 * Single shared loading dialog: initProgressBar replaces it and onDestroy dismisses it, so at
	 * most one exists at a time.
	 */
	ProgressDialog progressBar;
	final Activity context = this;
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before setContentView, or the window feature request throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE); 
		setContentView(R.layout.main);

		WebView webView = findViewById(R.id.webview);  
		WebSettings webSettings = webView.getSettings();
		webSettings.setAllowFileAccess(false);
		webSettings.setJavaScriptEnabled(true);
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		webSettings.setSupportZoom(true);  //支持缩放
    	webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);    	
    	webView.requestFocusFromTouch();	
    	
    	// Page script calls phone.call with a full tel: URI. The method returns at once and does
    	// its work later on the main thread.
    	webView.addJavascriptInterface(new Object(){
			public void call(final String number){
	    		mHandler.post(new Runnable(){
					@Override
					public void run() {
						// Drops input without the tel: prefix and any call made while the loaded
						// page is on another host. The prefix check also keeps the substring below
						// valid: "tel:12345" is shown as "12345".
						if(!number.startsWith("tel:") || !"www.vendor.example".equals(Uri.parse(webView.getUrl()).getHost()))
							return;
						new AlertDialog.Builder(BeldevexActivity.this)   
							.setIcon(R.drawable.icon_small)
							.setTitle("正在呼叫..")
							.setMessage("您是否要呼叫 "+number.substring(4, number.length())+" ? ")
							.setPositiveButton("呼叫", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int whichButton) {
									// ACTION_CALL dials at once without opening the dialer screen,
									// which is why the dialog asks first.
									startActivity(new Intent(Intent.ACTION_CALL, Uri.parse(number)));
								}
							}
						)
						.setNegativeButton("取消", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int whichButton) {
								}
							}
			        	)
			        	.show();
					}
	    			
	    		});
	    	}    		    	
    	}, "phone");
    	
    	webView.setWebChromeClient(new WebChromeClient(){
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				System.out.println("progress = "+newProgress);
				// Above 60 percent the page counts as usable. hide keeps the dialog object, so
				// initProgressBar dismisses it later before making a new one.
				if(newProgress > 60){
					findViewById(R.id.welcome).setVisibility(View.GONE);
					if(progressBar != null)
						progressBar.hide();
				}
			}        	
        });
    	
    	webView.setWebViewClient(new WebViewClient(){
			@Override
			public void onPageFinished(WebView view, String url) {
			}    		
    		@Override
    		public void onLoadResource(WebView view, String url) {
    			super.onLoadResource(view, url);
    		}
    		
    		@Override
    		public boolean shouldOverrideUrlLoading (WebView view, final String url){
    			// A tel: link never navigates; it opens the same confirmation dialog that the
    			// bridge uses.
    			if(url.startsWith("tel:")){
	    			new AlertDialog.Builder(BeldevexActivity.this)   
					.setIcon(R.drawable.icon_small)
					.setTitle("正在呼叫..")
					.setMessage("您是否要呼叫 "+url.substring(4, url.length())+" ? ")
					.setPositiveButton("呼叫", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							startActivity(new Intent(Intent.ACTION_CALL, Uri.parse(url)));
						}
					}
					)
					.setNegativeButton("取消", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
						}
					}
					)
					.show();
	    		}else{
	    			// Every other link loads in this view behind a fresh loading dialog. Returning
	    			// true stops the web view from loading it a second time on its own.
	    			initProgressBar(BeldevexActivity.this);//显示加载框
	    			view.loadUrl(url);
	    		}
    			return true;
    		}
    	});
    	
    	webView.loadUrl("http://www.vendor.example/app/index.php");
    	
    	//记录欢迎界面已播放
    	SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
    	SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("welcome_played", true);
        // commit writes the flag synchronously before onCreate goes on.
        editor.commit();
        
        findViewById(R.id.history).setOnClickListener(this);
        findViewById(R.id.favorite).setOnClickListener(this);
        findViewById(R.id.feedback).setOnClickListener(this);
        findViewById(R.id.about).setOnClickListener(this);
        findViewById(R.id.update).setOnClickListener(this);
        findViewById(R.id.exit).setOnClickListener(this);
        
        // Shown last so the dialog covers the first page load started above.
        initProgressBar(this);//显示加载框
	}

	protected void initProgressBar(Context ctx) {
		// Dismissing the old dialog first stops a hidden one from keeping its window when a new
		// page starts.
		if(progressBar != null)
			progressBar.dismiss();
		progressBar = new ProgressDialog(ctx);
		progressBar.setMessage("正在努力加载数据...");
        progressBar.setProgress(0);
        progressBar.setMax(100);
        // Indeterminate mode shows no numeric progress, so the 0 and 100 set above have no visible
        // effect.
        progressBar.setIndeterminate(true);
        Window window = progressBar.getWindow();
    	WindowManager.LayoutParams lp = window.getAttributes();
    	lp.alpha = 1f;
    	// A dim amount of 0 keeps the page behind the dialog fully visible while it loads.
    	lp.dimAmount=0;
    	window.setAttributes(lp);
        progressBar.show();
	}
	
	@Override
	protected void onDestroy() {
		// Dismissed here so the dialog window is not left attached to a destroyed activity.
		if(progressBar != null)
			progressBar.dismiss();
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) { 
		// Back and Menu are always reported as handled, so Back never closes the activity, even
		// when there is no history. Other keys get the default handling.
		boolean handled = true;
		if(keyCode == KeyEvent.KEYCODE_BACK){
			WebView webView = findViewById(R.id.webview); 
			LinearLayout menu = findViewById(R.id.menu);
			if(menu.getVisibility() == View.VISIBLE){
				menu.setVisibility(View.GONE);
			}else{
				if(webView.canGoBack()) {                	
		    		webView.goBack();
		    	}
			}
		}else if(keyCode == KeyEvent.KEYCODE_MENU){
			LinearLayout menu = findViewById(R.id.menu);
			if(menu.getVisibility() == View.VISIBLE){
				menu.setVisibility(View.GONE);
			}else{
				menu.setVisibility(View.VISIBLE);
			}
        }else{
        	handled = super.onKeyDown(keyCode, event);
        }
        return handled;
    }

	public void onClick(View v) {
		WebView webView = findViewById(R.id.webview);
		switch (v.getId()) {
		case R.id.history:
			webView.loadUrl("http://www.vendor.example/app/browse.php");
			break;
		case R.id.favorite:
			webView.loadUrl("http://www.vendor.example/app/collection.php");
			break;
		case R.id.feedback:
			webView.loadUrl("http://www.vendor.example/app/feedback.php");
			break;
		case R.id.about:
			webView.loadUrl("http://www.vendor.example/app/about.php");
			break;
		case R.id.update:
			webView.loadUrl("http://www.vendor.example/app/update.php");
			break;
		case R.id.exit:
			finish();
			break;
		}
		// Every menu button, exit included, also closes the menu.
		findViewById(R.id.menu).setVisibility(View.GONE);
	}
}
