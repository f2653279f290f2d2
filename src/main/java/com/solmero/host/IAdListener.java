/*
 * Callbacks for an ad result: a reward object or an error object.
 */
package com.solmero.host;

public interface IAdListener {
    void onAdReward(Object reward);
    void onAdFail(Object error);

}
