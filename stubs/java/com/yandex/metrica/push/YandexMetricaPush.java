// Stand-in for Yandex Metrica Push (com.yandex.metrica.push): the push service is not rebuilt; only the
// payload extra name used by the silent push receiver remains.
package com.yandex.metrica.push;

import android.content.Context;

public final class YandexMetricaPush {
    /** Intent extra holding the push payload. */
    public static final String EXTRA_PAYLOAD = ".extra.payload";

    /** No push service is connected, so there is nothing to set up. */
    public static void init(Context context) {
    }
}
