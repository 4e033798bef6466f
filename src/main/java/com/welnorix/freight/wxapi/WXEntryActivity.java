/*
 * Handles callbacks that the WeChat app sends back through the OpenSDK. onCreate and onNewIntent
 * pass the intent to an IWXAPI, which parses it and calls onReq or onResp on this activity.
 */
package com.welnorix.freight.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

	private IWXAPI iWXAPI;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		 if (iWXAPI == null) {
			iWXAPI = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", true);

		 }
		 try {
			 Intent intent = getIntent();
			// Exceptions from parsing are only printed, so a malformed intent does not crash
			// activity creation.
			iWXAPI.handleIntent(intent, this);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
 
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Keeps getIntent current; iWXAPI here depends on onCreate having created it first.
		setIntent(intent);
		iWXAPI.handleIntent(intent, this);
	}

	@Override
	public void onReq(BaseReq req) {
 
	}

	@Override
	public void onResp(BaseResp baseresp) {
	    // Only a reply to a mini-program launch closes the activity; any other response type
	    // leaves it open.
	    if (baseresp.getType() == ConstantsAPI.COMMAND_LAUNCH_WX_MINIPROGRAM) {
	        finish();
	    }
	}

}
