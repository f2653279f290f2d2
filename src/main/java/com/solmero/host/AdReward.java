/*
 * Implements IAdListener with both callbacks left empty.
 */
package com.solmero.host;

public class AdReward implements IAdListener {
    @Override
    public void onAdReward(Object reward) {

    }

    @Override
    public void onAdFail(Object error) {

    }
}
