// Stand-in for the Umeng social share SDK, which can't be had here: a sign-in result handler.
// Sign-in services are not rebuilt, so it does nothing with the result.
package com.umeng.socialize.sso;

import android.content.Intent;

public class UMSsoHandler {
    public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
    }
}
