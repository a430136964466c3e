// Stand-in for the social network's Android SDK (com.vk.sdk.api): an error of an SDK operation.
package com.vk.sdk.api;

public class VKError {
    public static final int VK_API_ERROR = -101;
    public static final int VK_CANCELED = -102;

    public final int errorCode;
    public final String errorMessage;

    public VKError(int errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }
}
