/*
 * Shows the photos attached to a post and supplies their file paths for upload. onEnter resets the
 * lists. Given a map with a camera path or a gallery selection, it shows the progress bar and
 * starts a PhotoTask that compresses each image off the UI thread. When the task finishes, it
 * merges its paths into photoUrls and previewUrls, fills the preview slots in the layout and opens
 * KBViewPhotoFragment on tap. Only the task held in mPhotoTask applies its results, so a newer
 * onEnter makes older tasks discard theirs.
 */
package com.alvoria.kaixinbaby.ugc;

import android.content.Context;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.alvoria.kaixinbaby.R;
import com.alvoria.kaixinbaby.bizman.KBImageMan;
import com.alvoria.kaixinbaby.fragment.KBViewPhotoFragment;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;

public class KBUgcWidgetPhoto extends KBUgcWidget {

    private ProgressBar mProgressBar;

    private ArrayList<String> photoUrls;
    private ArrayList<String> previewUrls;

    /**
     * The task whose results count; onEnter replaces or nulls it so that an older task finishing
     * late can tell it is stale.
     */
    private PhotoTask mPhotoTask;

    public KBUgcWidgetPhoto(Context context) {
        super(context);
    }

    public KBUgcWidgetPhoto(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public KBUgcWidgetPhoto(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    int getContainerId() {
        return R.layout.ugc_widget_photo;
    }

    @Override
    void onInit() {
        mProgressBar = (ProgressBar) findViewById(R.id.ugc_pub_photo_progress);
    }

    @Override
    public boolean blockSubmit() {
        // Submitting is blocked until PhotoTask has published the compressed paths.
        return photoUrls.size() <= 0;
    }

    @Override
    public void onEnter(Object object) {
        super.onEnter(object);

        // Fresh lists on each entry, so photos from an earlier entry are dropped rather than added
        // to.
        photoUrls = new ArrayList<String>();
        previewUrls = new ArrayList<String>();
        mPhotoTask = null;
        if (object != null && object instanceof HashMap) {
            // show the progressbar
            mProgressBar.setVisibility(View.VISIBLE);
            // execute async task
            mPhotoTask = new PhotoTask();
            mPhotoTask.execute((HashMap) object);
        }
    }

    @Override
    public Object getValue() {
        return photoUrls;
    }

    @Override
    public String getKey() {
        return SUBMIT_KEY_UFILE;
    }

    class PhotoTask extends AsyncTask<HashMap, Void, Integer> {
        /**
         * Results gather in task-local lists off the UI thread and reach the widget's lists only
         * in onPostExecute.
         */
        private final ArrayList<String> taskPhotoUrls = new ArrayList<String>();
        private final ArrayList<String> taskPreviewUrls = new ArrayList<String>();

        @Override
        protected Integer doInBackground(HashMap... params) {

            // A camera path takes precedence, and the gallery list is read only when there is
            // none. With neither, the task finishes with no photos.
            if (params[0].get("photo_camera") != null) {

                // taken by the camera
                String path = (String) params[0].get("photo_camera");

                // compress and save
                path = KBImageMan.compressAndSave(path, 800, 80);

                taskPhotoUrls.add(path);
                taskPreviewUrls.add("file://" + path);
            } else if (params[0].get("photo_selection") != null) {

                // selected from gallery
                @SuppressWarnings("unchecked")
                ArrayList<String> selection = (ArrayList<String>) params[0].get("photo_selection");

                for (String path : selection) {
                    // compress and save
                    path = KBImageMan.compressAndSave(path, 800, 80);

                    taskPhotoUrls.add(path);
                    taskPreviewUrls.add("file://" + path);
                }
            }
            // The result value is unused; onPostExecute reads the task-local lists instead.
            return null;
        }

        @Override
        protected void onPostExecute(Integer integer) {
            super.onPostExecute(integer);
            // A stale task drops its results and hides the progress bar only when no newer task is
            // running, leaving the bar up for a newer one.
            if (this != mPhotoTask) {
                if (mPhotoTask == null) {
                    mProgressBar.setVisibility(View.INVISIBLE);
                }
                return;
            }
            photoUrls.addAll(taskPhotoUrls);
            previewUrls.addAll(taskPreviewUrls);
            ViewGroup viewGroup = (ViewGroup) container.findViewById(R.id.home_ugc_widget_photo_list);
            // Child index i doubles as the photo index and counts every child. For example, with 3
            // previews and 6 slot layouts at indices 0-5, slots 0-2 show photos and 3-5 stay
            // hidden. Each slot is cleared first so nothing from an earlier load lingers.
            for (int i = 0; i < viewGroup.getChildCount(); i++) {
                if (viewGroup.getChildAt(i) instanceof RelativeLayout) {
                    RelativeLayout layout = (RelativeLayout) viewGroup.getChildAt(i);

                    layout.setVisibility(View.INVISIBLE);

                    ImageView imageView = (ImageView) layout.getChildAt(0);
                    imageView.setImageBitmap(null);
                    imageView.setOnClickListener(null);
                    // The tag carries the slot index, so a tap opens the viewer at this photo
                    // within previewUrls.
                    imageView.setTag(i);
                    if (i < previewUrls.size()) {
                        ImageLoader.getInstance().displayImage(previewUrls.get(i), imageView);
                        imageView.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                KBViewPhotoFragment.showUrls(getContext(), previewUrls, (Integer) v.getTag());
                            }
                        });

                        layout.setVisibility(View.VISIBLE);
                    }
                }
            }

            // hide the progressbar
            mProgressBar.setVisibility(View.INVISIBLE);
        }
    }
}
