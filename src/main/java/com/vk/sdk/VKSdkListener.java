/*
 * Callback base for SDK events: subclasses must implement the captcha, access-denied,
 * app-selection and token-expiry handlers, while the three token notifications default to doing
 * nothing.
 */
package com.vk.sdk;

import com.vk.sdk.api.VKError;

/**
 * Base class for receiving callbacks from VkSdk
 */
public abstract class VKSdkListener {
	public abstract void onCaptchaError(VKError captchaError);
	
	public abstract void onAccessDenied(VKError authorizationError);

    public void onReceiveNewToken(VKAccessToken newToken) {}

    public void onAcceptUserToken(VKAccessToken token) {}

    public void onRenewAccessToken(VKAccessToken token) {}


	public abstract void onAppSelected(String appId);

	public abstract void onTokenExpired(VKAccessToken oldToken);
}
