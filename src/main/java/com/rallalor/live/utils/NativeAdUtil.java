/*
 * Binds a Facebook NativeAd's title, cover, icon and call-to-action into a caller-supplied layout
 * and registers that layout with the ad. Cover and icon are downloaded on separate background
 * threads, scaled to the given widths, and posted back on the UI thread only when the context is
 * an Activity. Each ImageView is tagged with its image URL before the download starts, so a late
 * result is dropped if the view has since been tagged for another ad.
 */
package com.rallalor.live.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.cc.promote.ads.NativeAdHolder;
import com.facebook.ads.NativeAd;
import com.rallalor.live.common.BitmapUtils;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class NativeAdUtil {
    /**
     * Returns false on every path. The image threads keep running after return, so the title,
     * button text and registration are in place before any picture arrives.
     */
    public static boolean bindNativeAd(final Context context, final NativeAd nativeAd,
                                       final View view, final ImageView iconView,
                                       final ImageView coverView, final Button btnNext,
                                       TextView txtTitle, final int coverViewWidth, final int iconViewWidth) {
        if (txtTitle != null && !TextUtils.isEmpty(nativeAd.getAdTitle())) {
            txtTitle.setText(nativeAd.getAdTitle());
        }

        // The UI-thread callback compares against this tag, so rebinding the same view to another
        // ad makes a download still running for the old ad have no effect.
        if (coverView != null && nativeAd.getAdCoverImage() != null && nativeAd.getAdCoverImage().getUrl() != null) {
            coverView.setTag(nativeAd.getAdCoverImage().getUrl());
        }

        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    URL url = new URL(nativeAd.getAdCoverImage().getUrl());
                    Log.e("NativeAd", "cover url=" + nativeAd.getAdCoverImage().getUrl());
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    conn.setConnectTimeout(10 * 1000);
                    // Allows 10 seconds to connect and 30 to read. Any reply other than 200 leaves
                    // the views untouched.
                    conn.setReadTimeout(30 * 1000);
                    conn.setRequestMethod("GET");
                    if (conn.getResponseCode() == 200) {
                        try (InputStream in = conn.getInputStream()) {
                            // Read from the connection once the response has arrived. This value,
                            // not the requested URL, is what must equal the view's tag.
                            final String targetUrl = conn.getURL().toString();
                            // 将得到的返回值构建为bmp
                            Bitmap temp = BitmapFactory.decodeStream(in);
                            // The full-size decode is recycled once scaled. bp is checked with
                            // isRecycled afterwards, so if scaling returned the decoded bitmap
                            // itself, the recycle above causes it to be skipped.
                            final Bitmap bp = BitmapUtils.scaleBitmapToWidth(context, coverViewWidth, temp);
                            if (temp != null) temp.recycle();

                            // 向主线程发送数据，以此来在UI上更新
                            if (bp != null && !bp.isRecycled() && context instanceof Activity) {
                                ((Activity) context).runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            // Runs on the UI thread, the same thread that sets the
                                            // tags, so it sees the latest binding. The whole ad
                                            // view is made visible only here, once a cover is
                                            // actually shown.
                                            if (bp != null && !bp.isRecycled() && TextUtils.equals(targetUrl, coverView.getTag().toString())) {
                                                coverView.setImageBitmap(bp);
                                                view.setVisibility(View.VISIBLE);
                                            }
                                        } catch (OutOfMemoryError e) {
                                            e.printStackTrace();
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });

                            }
                        } catch (OutOfMemoryError e) {
                            e.printStackTrace();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    conn.disconnect();

                } catch (Exception e) {

                    e.printStackTrace();
                }

            }
        }).start();

        // An icon width of 0 skips the icon completely, leaving the icon view and its tag
        // unchanged.
        if (iconViewWidth != 0) {
            if (iconView != null) iconView.setTag(nativeAd.getAdIcon().getUrl());
            new Thread(new Runnable() {

                @Override
                public void run() {
                    try {
                        URL url = new URL(nativeAd.getAdIcon().getUrl());
                        Log.e("NativeAd", "icon url=" + nativeAd.getAdIcon().getUrl());
                        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                        conn.setConnectTimeout(10 * 1000);
                        conn.setReadTimeout(30 * 1000);
                        conn.setRequestMethod("GET");
                        if (conn.getResponseCode() == 200) {
                            try (InputStream in = conn.getInputStream()) {
                                final String targetUrl = conn.getURL().toString();
                                // 将得到的返回值构建为bmp
                                Bitmap temp = BitmapFactory.decodeStream(in);
                                final Bitmap bp = BitmapUtils.scaleBitmapToWidth(context, iconViewWidth, temp);
                                if (temp != null) temp.recycle();

                                // 向主线程发送数据，以此来在UI上更新
                                if (bp != null && !bp.isRecycled() && context instanceof Activity) {
                                    ((Activity) context).runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                // Uses the same stale-tag guard as the cover, but a
                                                // loaded icon does not change the container's
                                                // visibility.
                                                if (bp != null && !bp.isRecycled() && TextUtils.equals(targetUrl, iconView.getTag().toString())) {
                                                    iconView.setImageBitmap(bp);
                                                }
                                            } catch (OutOfMemoryError e) {
                                                e.printStackTrace();
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    });

                                }
                            } catch (OutOfMemoryError e) {
                                e.printStackTrace();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        conn.disconnect();

                    } catch (Exception e) {

                        e.printStackTrace();
                    }

                }
            }).start();
        }

        btnNext.setText(nativeAd.getAdCallToAction());
        // Hands the whole layout, not just the button, to the ad SDK for click handling.
        nativeAd.registerViewForInteraction(view);

        return false;
    }

    /**
     * An ad passes only when the holder and its ad are non-null and the cover URL, icon URL, title
     * and body are all non-empty.
     */
    public static boolean hasValidAd(NativeAdHolder holder) {
        if (holder == null || holder.nativeAd == null || holder.nativeAd.getAdCoverImage() == null || TextUtils.isEmpty(holder.nativeAd.getAdCoverImage().getUrl()) || TextUtils.isEmpty(holder.nativeAd.getAdIcon().getUrl()) || TextUtils.isEmpty(holder.nativeAd.getAdTitle()) || TextUtils.isEmpty(holder.nativeAd.getAdBody()))
            return false;
        return true;
    }
}
