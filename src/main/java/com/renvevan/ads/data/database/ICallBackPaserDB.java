/*
 * Callback pair: onSuccess when finished, onError with a message string.
 */
package com.renvevan.ads.data.database;

public interface ICallBackPaserDB {
    void onSuccess();
    void onError(String mess);
}
