package com.umeng.newxp.view.handler.ewall.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

/**
 * This class wraps up completing some arbitrary long running work when loading a bitmap to an
 * ImageView. It handles things like using a memory and disk cache, running the work in a background
 * thread and setting a placeholder image.
 */
public abstract class ImageWorker {
    /**
     * The worker shows loadingImage while a task runs, takes hits from the memory cache on the UI
     * thread, and does disk lookups and processBitmap on BackgroundTask.EXECUTOR.
     */
    private static final String TAG = "ImageWorker";
    private static final int FADE_DURATION = 200;
    
    private ImageCache imageCache;
    private ImageCache.ImageCacheParams cacheParams;
    private Bitmap loadingImage;
    private boolean fadeIn = true;
    /**
     * When set, new disk lookups and processBitmap calls are skipped, and finished results are not
     * shown.
     */
    private boolean exitTasksEarly = false;
    /**
     * Guarded by pauseWorkLock. While true, background tasks block in decodeImage until it is
     * cleared or they are cancelled.
     */
    protected boolean pauseWork = false;
    private final Object pauseWorkLock = new Object();
    
    protected Resources resources;

    /**
     * Codes passed to CommandTask so that cache flush, clear, close and destroy run off the
     * calling thread.
     */
    private static final int CMD_CLEAR = 0;
    private static final int CMD_FLUSH = 1;
    private static final int CMD_CLOSE = 2;
    private static final int CMD_DESTROY = 3;

    protected ImageWorker(Context context) {
        resources = context.getResources();
    }

    /**
     * Load an image
     */
    public void loadImage(Object data, ImageView imageView) {
        // Null data leaves the ImageView and any task already bound to it untouched.
        if (data == null) {
            return;
        }

        BitmapDrawable value = null;

        // Try the memory cache first.
        if (imageCache != null) {
            // The key is String.valueOf(data), the same key used for the disk cache. Data objects
            // with equal string forms therefore share one entry.
            value = imageCache.getBitmapFromMemCache(String.valueOf(data));
        }

        if (value != null) {
            // Found in the memory cache, display it right away.
            imageView.setImageDrawable(value);
        } else if (cancelPotentialWork(data, imageView)) {
            // We must create a new task to load the bitmap.
        	final BitmapWorkerTask task = new BitmapWorkerTask(imageView);
            // The view must hold this AsyncDrawable before the task starts. The background thread
            // checks that binding and skips all work if it does not find it.
            final AsyncDrawable asyncDrawable = new AsyncDrawable(resources, loadingImage, task);
            imageView.setImageDrawable(asyncDrawable);

            // Start the task to load the bitmap.
            task.executeOnExecutor(BackgroundTask.EXECUTOR, data);
        }
    }

    /**
     * Sets the placeholder bitmap shown while an image loads.
     */
    public void setLoadingImage(Bitmap bitmap) {
        loadingImage = bitmap;
    }

    public void setLoadingImageResource(int id) {
        // Decoded once at full size. The result serves both as the placeholder and as the
        // background behind the fade.
        loadingImage = BitmapFactory.decodeResource(resources, id);
    }

    /**
     * Adds an ImageCache to this worker and flushes it in the background.
     */
    public void addImageCache(FragmentManager fragmentManager,
            ImageCache.ImageCacheParams cacheParams) {
        this.cacheParams = cacheParams;
        imageCache = ImageCache.findOrCreateCache(fragmentManager, this.cacheParams);

        // The flush runs in the background after the cache is attached.
        new CommandTask().execute(CMD_FLUSH);
    }

    /**
     * Adds an {@link ImageCache} to this {@link ImageWorker} to handle disk and memory bitmap
     * caching.
     * 
     * @param activity The {@link FragmentActivity} whose fragment manager holds the cache.
     * @param diskCacheDirectoryName See
     *            {@link ImageCache.ImageCacheParams#ImageCacheParams(Context, String)} .
     */
    public void addImageCacheForActivity(FragmentActivity activity, String diskCacheDirectoryName) {
        cacheParams = new ImageCache.ImageCacheParams(activity, diskCacheDirectoryName);
        imageCache = ImageCache.findOrCreateCache(activity.getSupportFragmentManager(), cacheParams);

        new CommandTask().execute(CMD_FLUSH);
    }
    
    /**
     * Set the fade in behavior for the ImageView after data is loaded onto the background thread.
     * Defaults to true.
     * 
     * @param fadeIn True to enable fading (default), false to disable fading
     */
    public void setFadeIn(boolean fadeIn) {
        this.fadeIn = fadeIn;
    }

    public void setExitTasksEarly(boolean exitTasksEarly) {
        this.exitTasksEarly = exitTasksEarly;
        // Unpausing wakes any blocked tasks so they can see the exit flag and return.
        setPauseWork(false);
    }

    /**
     * Subclasses should override this to define any processing work that must
     * happen to produce the final bitmap. This will be executed in a background
     * thread and be long-running. For example, you could resize a large bitmap
     * here, or pull down an image from the network.
     * 
     * @param data The data to identify which image to process, as provided by
     *            {@link ImageWorker#loadImage(Object, ImageView)}
     * @return The processed bitmap
     */
    protected abstract Bitmap processBitmap(Object data);

    /**
     * Return the {@link ImageCache} used by this {@link ImageWorker}.
     * 
     * @see #addImageCache(android.support.v4.app.FragmentManager,
     *      ImageCache.ImageCacheParams)
     */
    protected ImageCache getImageCache() {
        return imageCache;
    }

    /**
     * Cancels any pending work attached to the provided ImageView.
     */
    public static void cancelWork(ImageView imageView) {
        final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);
        if (bitmapWorkerTask != null) {
            bitmapWorkerTask.cancel(true);
        }
    }

    /**
     * Returns true if the current work has been canceled or if there was no work in progress on
     * this image view. Returns false if the work in progress deals with the same data. The work is
     * not stopped in that case.
     */
    public static boolean cancelPotentialWork(Object data, ImageView imageView) {
        final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);

        if (bitmapWorkerTask != null) {
            final Object bitmapData = bitmapWorkerTask.data;
            // task.data is only set once doInBackground starts. A queued task that has not run yet
            // is cancelled even when it was asked for the same data.
            if (bitmapData == null || !bitmapData.equals(data)) {
                bitmapWorkerTask.cancel(true);
            } else {
                // The same work is already in progress.
                return false;
            }
        }
        // No task associated with the ImageView, or an existing task was cancelled
        return true;
    }

    /**
     * @param imageView Any imageView
     * @return Retrieve the currently active work task (if any) associated with this imageView. null
     *         if there is no such task.
     */
    private static BitmapWorkerTask getBitmapWorkerTask(ImageView imageView) {
        if (imageView != null) {
            final Drawable drawable = imageView.getDrawable();
            if (drawable instanceof AsyncDrawable) {
                final AsyncDrawable asyncDrawable = (AsyncDrawable) drawable;
                return asyncDrawable.getBitmapWorkerTask();
            }
        }
        // This covers a null view and a view whose drawable is not an AsyncDrawable.
        return null;
    }

    /**
     * The actual AsyncTask that will asynchronously process the image.
     */
    private class BitmapWorkerTask extends BackgroundTask {
        /**
         * Written on the background thread in decodeImage and read on the UI thread by
         * cancelPotentialWork.
         */
        private Object data;
        /**
         * Weak, so a pending task does not keep a detached or discarded view alive.
         */
        private final WeakReference<ImageView> imageViewReference;

        public BitmapWorkerTask(ImageView imageView) {
            imageViewReference = new WeakReference<ImageView>(imageView);
        }

        // Decode image in background.

        @Override
        protected Object doInBackground(Object[] params) {
            return decodeImage(params);
        }

        @Override
        protected void onPostExecute(Object result) {
            // A null result, meaning no bitmap, is handled by attachDrawable.
            attachDrawable((BitmapDrawable) result);
        }

        @Override
        protected void onCancelled(Object drawable) {
            onCancelledNotify((BitmapDrawable) drawable);

        }

        protected BitmapDrawable decodeImage(Object[] params) {
            data = params[0];
            final String dataString = String.valueOf(data);
            Bitmap bitmap = null;

            // Wait here if work is paused and the task is not cancelled
            synchronized (pauseWorkLock) {
                // A loop rather than a single wait. Any wakeup, including an ignored interrupt,
                // rechecks both the pause flag and cancellation.
                while (pauseWork && !isCancelled()) {
                    try {
                        pauseWorkLock.wait();
                    } catch (InterruptedException e) {}
                }
            }

            // If the image cache is available and this task has not been cancelled by another
            // thread and the ImageView that was originally bound to this task is still bound back
            // to this task and our "exit early" flag is not set, then try and fetch the bitmap from
            // the cache
            if (imageCache != null && !isCancelled() && getAttachedImageView() != null
                    && !exitTasksEarly) {
                // Checking getAttachedImageView skips the lookup when a recycled view has since
                // been bound to other data.
                bitmap = imageCache.getBitmapFromDiskCache(dataString);
            }

            // If the bitmap was not found in the cache and the task is still wanted,
            // let the subclass produce it.
            if (bitmap == null && !isCancelled() && getAttachedImageView() != null
                    && !exitTasksEarly) {
                try {
                    // Any exception from the subclass is logged and treated as a missing bitmap.
                    bitmap = processBitmap(params[0]);
                } catch (Exception e) {
                    Log.e(TAG, "fetch image failed." + e.toString());
                }
            }

            // If the bitmap was processed and the image cache is available, then add the processed
            // bitmap to the cache for future use. Note we don't check if the task was cancelled
            // here.
            if (bitmap != null) {
                BitmapDrawable drawable = null;
                // Below Honeycomb a RecyclingBitmapDrawable is used; from Honeycomb on, a plain
                // BitmapDrawable.
                if (ApiCompat.hasHoneycomb()) {
                    drawable = new BitmapDrawable(resources, bitmap);
                } else {
                    drawable = new RecyclingBitmapDrawable(resources, bitmap);
                }
                
                if (imageCache != null) {
                    // This runs even for cancelled tasks, so a later request for the same data can
                    // be served from the cache.
                    imageCache.addBitmapToCache(dataString, drawable);
                }
                return drawable;
            }

            return null;
        }

        protected void attachDrawable(BitmapDrawable value) {
            // The result is still cached, but it is not displayed if the task was cancelled or the
            // exit flag is set.
            if (isCancelled() || exitTasksEarly) {
                value = null;
            }
            // Null when the view now belongs to another task. This keeps a stale image out of a
            // reused view.
            final ImageView imageView = getAttachedImageView();
            if (value != null && imageView != null) {
                fadeInImage(imageView, value);
            }
        }

        protected void onCancelledNotify(BitmapDrawable drawable) {
            super.onCancelled(drawable);
            synchronized (pauseWorkLock) {
                // Wakes threads blocked in the pause loop so a cancelled task stops waiting.
                pauseWorkLock.notifyAll();
            }
        }

        /**
         * Returns the ImageView associated with this task as long as the ImageView's task still
         * points to this task as well. Returns null otherwise.
         */
        private ImageView getAttachedImageView() {
            final ImageView imageView = imageViewReference.get();
            // Identity check: the view's current AsyncDrawable must still point to this exact
            // task.
            if (this == getBitmapWorkerTask(imageView)) {
                return imageView;
            }

            return null;
        }
    }

    /**
     * A custom {@link Drawable} that will be attached to the imageView while the work is in
     * progress. Contains a
     * reference to the actual worker task, so that it can be stopped if a new binding is required,
     * and makes sure that only the last started worker task can bind its result.
     */
    private static class AsyncDrawable extends BitmapDrawable {
        /**
         * Weak, so the placeholder drawable does not keep a finished task alive.
         */
        private final WeakReference<BitmapWorkerTask> taskReference;

        public AsyncDrawable(Resources res, Bitmap bitmap, BitmapWorkerTask bitmapWorkerTask) {
            super(res, bitmap);
            taskReference = new WeakReference<BitmapWorkerTask>(bitmapWorkerTask);
        }

        public BitmapWorkerTask getBitmapWorkerTask() {
            return taskReference.get();
        }
    }

    /**
     * Called when the processing is complete and the final bitmap should be set on the ImageView.
     */
    private void fadeInImage(ImageView imageView, Drawable drawable) {
        if (fadeIn) {
            // Transition drawable with a transparent drwabale and the final drwabale
            final TransitionDrawable td = new TransitionDrawable(new Drawable[] {
                    new ColorDrawable(android.graphics.Color.TRANSPARENT), drawable
            });
            
            // The placeholder stays as the background while the new image fades in over it.
            imageView.setBackgroundDrawable(new BitmapDrawable(resources, loadingImage));
            imageView.setImageDrawable(td);
            // The fade lasts FADE_DURATION, which is 200 ms.
            td.startTransition(FADE_DURATION);
        } else {
            imageView.setImageDrawable(drawable);
        }
    }

    /**
     * Pause any ongoing background work. This can be used as a temporary
     * measure to improve performance. For example background work could
     * be paused when a ListView or GridView is being scrolled using a
     * {@link android.widget.AbsListView.OnScrollListener} to keep
     * scrolling smooth.
     * <p>
     * If work is paused, be sure setPauseWork(false) is called again
     * before your fragment or activity is destroyed (for example during
     * {@link android.app.Activity#onPause()}), or there is a risk the
     * background thread will never finish.
     */
    public void setPauseWork(boolean pauseWork) {
        synchronized (pauseWorkLock) {
            this.pauseWork = pauseWork;
            // Only unpausing notifies waiters. Pausing takes effect the next time a task reaches
            // the loop.
            if (!this.pauseWork) {
                pauseWorkLock.notifyAll();
            }
        }
    }

    protected void flushCache() {
        if (imageCache != null) {
            imageCache.flush();
        }
    }

    protected void clearCache() {
        if (imageCache != null) {
            imageCache.clearCache();
        }
    }

    protected void closeCache() {
        if (imageCache != null) {
            imageCache.close();
        }
    }

    protected void destroyCache() {
        if (imageCache != null) {
            imageCache.destroy();
            // Once the reference is cleared, later loads and cache commands skip the cache
            // entirely.
            imageCache = null;
        }
    }

    public void clearCacheAsync() {
        new CommandTask().execute(CMD_CLEAR);
    }

    public void closeCacheAsync() {
        new CommandTask().execute(CMD_CLOSE);
    }

    public void destroyCacheAsync() {
        new CommandTask().execute(CMD_DESTROY);
    }

    protected class CommandTask extends BackgroundTask {

        @Override
        protected Object doInBackground(Object[] params) {
            return processCommand(params);
        }

        protected Void processCommand(Object... cmd) {
            // The unboxing cast throws if the argument is not an Integer. Unknown codes do
            // nothing.
            switch ((Integer) cmd[0]) {
                case CMD_CLEAR:
                    clearCache();
                    break;
                case CMD_CLOSE:
                    closeCache();
                    break;
                case CMD_FLUSH:
                    flushCache();
                    break;
                case CMD_DESTROY:
                    destroyCache();
                    break;
            }
            return null;
        }

    }
}
