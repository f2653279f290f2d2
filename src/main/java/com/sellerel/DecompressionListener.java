/*
 * Callbacks for pack extraction, invoked by DecompressionHandler on the main thread.
 */
package com.sellerel;

/**
 * 资源包解压的接口，通过接口的方式通知主界面
 *
 */

public interface DecompressionListener {

    void DecompressionSuccess();

    void DecompressionFail(String err);

    void DecompressionProgress(int progress,String progressMess);

    void DecompressionStart();
}
