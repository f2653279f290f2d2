/*
 * On first launch, unpacks zip packs stored in the app's assets onto device storage and reports
 * progress to a listener on the main thread. decompresssionDatapack reads the "notfirst" flag from
 * the "savegame" preferences. If the flag is set, it reports success at once. Otherwise it starts
 * a worker thread, or reuses the previous one if that thread is still running or still has final
 * messages queued. The worker posts start, progress, completion or error messages to a
 * DecompressionHandler on the main looper, which passes them to a weakly held listener. The
 * business object is a singleton, so mListener, mContext and mThread are shared across calls.
 */
package com.sellerel;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * 数据包解压的业务类
 *
 */
public class DecompressionDatapackBusiness {

    /**
     * Message codes run in sequence from 10000: start, progress, completed, error;
     * DecompressionHandler switches on these four values.
     */
    public static final int COMPRESSION_START = 10000;
    public static final int COMPRESSION_HANDLING = COMPRESSION_START + 1;
    public static final int COMPRESSION_COMPLETED = COMPRESSION_START + 2;
    public static final int COMPRESSION_ERROR = COMPRESSION_START + 3;

    /**
     * Bundle keys: the percent in a progress message and the e.toString() text in an error
     * message.
     */
    public static final String COMPRESSION_PROGRESS = "COMPRESSION_PROGRESS";
    public static final String COMPRESSION_FAIL = "COMPRESSION_FAIL";

    /**
     * Bundle key for the progress label, "资源包:" followed by the current entry name.
     */
    public static final String COMPRESSION_DATAPACKFILENAME = "COMPRESSION_DATAPACKFILENAME";

    /**
     * Read by the worker's constructor, so it must be assigned before a new thread is created, as
     * decompresssionDatapack does.
     */
    private DecompressionListener mListener;
    /**
     * Read by the worker for asset access and storage paths; each call replaces it.
     */
    private Context mContext;
    private DecompressionDatapackThread mThread;//最近一次启动的解压线程

    /**
     * 得到单例
     */
    public static DecompressionDatapackBusiness getInstance() {
        // The holder class is initialised on first use, so the JVM creates the instance once, on
        // the first call.
        return SingletonHolder.instance;
    }

    /**
     * 私有类，用来持有单例
     */
    private static class SingletonHolder {
        static final DecompressionDatapackBusiness instance = new DecompressionDatapackBusiness();
    }

    /**
     * 开始解压数据包
     */
    public void decompresssionDatapack(Context context,
                                       DecompressionListener listener) {
        // Both fields are assigned even when the flag is set and no worker starts.
        mListener = listener;
        mContext = context;//用来获取解压文件的路径
        SharedPreferences preferences = context.getSharedPreferences("savegame", Context.MODE_PRIVATE);
        boolean notfirst = preferences.getBoolean("notfirst", false);
        if (!notfirst) {
            // Reuses a thread that is alive, or one that has finished but whose completed or error
            // message the main thread has not yet handled. For example, if the screen is recreated
            // in between, only the handler's listener is swapped, so the outcome still reaches the
            // new screen.
            if (mThread != null && (mThread.isAlive()
                    || mThread.mHandler.hasMessages(COMPRESSION_COMPLETED)
                    || mThread.mHandler.hasMessages(COMPRESSION_ERROR))) {
                // 界面重建时解压仍未结束：不再另起线程，其余的消息交给新的监听
                mThread.mHandler.mListener = new WeakReference<>(listener);
            } else {
                Log.d(getClass().getSimpleName(), "解压线程开始！");

                // The new thread's handler captures the current mListener when the thread is
                // constructed.
                mThread = new DecompressionDatapackThread();
                mThread.start();
            }
        } else {
            // Called synchronously on the caller's thread, with no worker and no start or progress
            // callbacks.
            mListener.DecompressionSuccess();
        }

    }


    /**
     * A non-static inner class, so run() reads the outer mContext at run time. It extracts each
     * pack and sends every result through mHandler.
     */
    private class DecompressionDatapackThread extends Thread {
        private DecompressionHandler mHandler;
        /**
         * Highest percent already posted for the current pack. It is reset per pack so each pack
         * counts up from zero.
         */
        int lastProgress = 0;


        String extDataPath;//外部数据绝对路径
        String dataPath;//内部数据绝对路径

        public DecompressionDatapackThread() {
            // Each thread gets its own handler, bound to the main looper, so listener callbacks
            // run on the UI thread.
            mHandler = new DecompressionHandler(mListener);
        }

        @Override
        public void run() {
            super.run();
            try {
                // Sent before any I/O, so the listener sees DecompressionStart even if the next
                // step throws.
                mHandler.sendEmptyMessage(COMPRESSION_START);//解压开始

                // Entries are written under the parents of the cache and files directories, which
                // are the app's external and internal roots. Without external storage the cache
                // directory is null, and the exception is reported below.
                extDataPath = mContext.getExternalCacheDir().getParent();
                dataPath = mContext.getFilesDir().getParent();

                // Only the top level of assets is listed. Names matching exactly "extdata.save" or
                // "data.save" are kept, in listing order.
                String[] srclist = mContext.getAssets().list("");//获取assets目录下的所有文件及目录名
                for (String s : srclist) {
                    Log.d(getClass().getSimpleName(), "解压目录：" + s);
                }
                List<String> data = new ArrayList<>();
                for (String s : srclist) {
                    if (s.equals("extdata.save")) {
                        data.add(s);
                        Log.d(getClass().getSimpleName(), "目标文件：" + s);
                    }
                    if (s.equals("data.save")) {
                        data.add(s);
                        Log.d(getClass().getSimpleName(), "目标文件：" + s);
                    }
                }
                String savePath;
                // If neither pack exists, the loop is skipped and completion is still reported.
                if (data.size() > 0) {//有外部数据包和内部数据包，进行遍历解压
                    for (int i = 0; i < data.size(); i++) {
                        //每个数据包解压都是独立的，需要有独立的进度显示和刷新
                        lastProgress = 0;
                        long zipnow = 0;
                        InputStream inputStream = mContext.getAssets().open(data.get(i));
                        // available() is taken as the pack's total size, and progress is measured
                        // by how far it drops as the zip reader consumes bytes.
                        long ziplength = inputStream.available();

                        ZipInputStream inZip = new ZipInputStream(inputStream);

                        // 对于7.0以上使用GBK编码的特殊处理
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            // On API 24 and later, a second reader with GBK entry-name decoding
                            // wraps the same asset stream and replaces the first one before
                            // anything is read.
                            inZip = new ZipInputStream(inputStream, Charset.forName("GBK"));
                        }
                        //外部路径
                        if (data.get(i).equals("extdata.save")) {
                            // extdata.save goes under the external root and data.save under the
                            // internal root.
                            savePath = extDataPath;
                        } else {//内部路径
                            savePath = dataPath;
                        }

                        ZipEntry zipEntry;
                        String szName = "";
                        while ((zipEntry = inZip.getNextEntry()) != null) {
                            szName = zipEntry.getName();

                            // Directory entry names end in "/", which is removed before mkdirs;
                            // for example "maps/city/" becomes "maps/city".
                            if (zipEntry.isDirectory()) {
                                //获取部件的文件夹名
                                szName = szName.substring(0, szName.length() - 1);
                                File folder = new File(savePath + File.separator + szName);
                                folder.mkdirs();
                            } else {
                                // The path is the root plus the entry name. createNewFile throws
                                // if the parent directory does not exist yet, and that sends the
                                // whole run to the error path.
                                File file = new File(savePath + File.separator + szName);
                                file.createNewFile();
                                Log.e(getClass().getSimpleName(), "解压路径:" + file.getPath());

                                // 创建文件写入流
                                FileOutputStream fos = new FileOutputStream(file);

                                // 把解压出来的文件写到指定路径文件中
                                byte[] buffer = new byte[1024 * 1024];
                                int len;
                                // Reads up to one MiB of decompressed data at a time and
                                // recomputes the percent after each chunk.
                                while ((len = inZip.read(buffer)) != -1) {
                                    zipnow = ziplength - inputStream.available();
                                    // Divides the pack bytes read so far by the pack's available()
                                    // count: 512 KB read of 2048 KB gives 25. A zero length throws
                                    // ArithmeticException, which the catch below reports.
                                    int progress = (int) (zipnow * 100 / ziplength);
                                    // Posts only when the percent has risen, so repeated values
                                    // cost no messages.
                                    updateProgress(progress, "资源包:" + szName);
                                    fos.write(buffer, 0, len);
                                    fos.flush();
                                }
                                fos.close();
                            }
                        }

                        inZip.close();
                    }
                }
                // Reached only after every pack is written; any exception skips it and reports an
                // error instead.
                mHandler.sendEmptyMessage(COMPRESSION_COMPLETED);//完成解压
            } catch (Exception e) {
                e.printStackTrace();
                Log.d(getClass().getSimpleName(), e.toString());
                Log.d(getClass().getSimpleName(), String.valueOf(e.getMessage()));

                // 出错时通知Handler
                Bundle bundlefail = new Bundle();
                // The error text is the exception's toString(), meaning its class name plus its
                // message.
                bundlefail.putString(
                        COMPRESSION_FAIL,
                        e.toString());

                Message msg_fail = new Message();
                msg_fail.what = COMPRESSION_ERROR;
                msg_fail.setData(bundlefail);

                mHandler.sendMessage(msg_fail);//解压失败

            }


        }

        /**
         * Requires strictly higher values. A value equal to or below lastProgress is dropped,
         * which limits each pack to at most 100 progress messages.
         */
        private void updateProgress(int progress, String displayMess) {
            if (progress > lastProgress) {//判断是否比上次的进度大
                lastProgress = progress;
                Bundle bundle = new Bundle();
                bundle.putInt(COMPRESSION_PROGRESS, progress);
                bundle.putString(COMPRESSION_DATAPACKFILENAME, displayMess);
                // 数据通知
                Message msg = new Message();// 消息对象
                msg.what = COMPRESSION_HANDLING;
                msg.setData(bundle);
                mHandler.sendMessage(msg);
            }
        }
    }

    /**
     * A static class, so it holds no reference to the business object. Its listener field is
     * reassigned from outside when a running worker is adopted by a new screen.
     */
    private static class DecompressionHandler extends Handler {
        private WeakReference<DecompressionListener> mListener;

        public DecompressionHandler(DecompressionListener listener) {
            super(Looper.getMainLooper());
            mListener = new WeakReference<>(listener);
        }

        @Override
        public void handleMessage(Message msg) {
            // If the listener has been garbage-collected, the message is dropped without any
            // callback.
            DecompressionListener listener = mListener.get();
            if (listener != null) {
                switch (msg.what) {
                    case COMPRESSION_START:
                        listener.DecompressionStart();
                        break;
                    case COMPRESSION_HANDLING:
                        // 进度不超过100时才通知
                        Bundle bundle = msg.getData();
                        int progress =
                                bundle.getInt(COMPRESSION_PROGRESS);

                        // Percents above 100 are not forwarded.
                        if (progress <= 100) {
                            listener.DecompressionProgress(
                                    bundle.getInt(COMPRESSION_PROGRESS),bundle.getString(COMPRESSION_DATAPACKFILENAME));
                        }
                        break;
                    case COMPRESSION_COMPLETED:
                        listener.DecompressionSuccess();
                        break;
                    case COMPRESSION_ERROR:
                        Bundle errBundle = msg.getData();
                        String errMessage = errBundle
                                .getString(COMPRESSION_FAIL);

                        // isEmpty covers both null and the empty string, and either case falls
                        // back to the fixed text.
                        if (!TextUtils.isEmpty(errMessage)) {
                            listener.DecompressionFail("数据包解压出现错误:" + errMessage);
                        } else {
                            listener.DecompressionFail("数据包解压出现错误");
                        }
                        break;
                }
            }
        }
    }

}
