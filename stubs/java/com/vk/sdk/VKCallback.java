// Stand-in for the social network's Android SDK (com.vk.sdk): result callback of SDK operations.
package com.vk.sdk;

import com.vk.sdk.api.VKError;

public interface VKCallback<T> {
    void onResult(T res);

    void onError(VKError error);
}
