/*
 * Shows a remote image in a zoomable image view, downloading it off the main thread while a
 * horizontal progress bar tracks the bytes read. setUrl starts an ImageLoadTask whose background
 * step opens the URL and decodes a Bitmap through a stream wrapper that reports progress.
 * onProgressUpdate moves the bar, and onPostExecute then hides the bar and reveals the image. The
 * image view stays hidden until the task finishes, so the bar is the only visible child while
 * loading, and any failure shows the app logo instead.
 */
package com.fenrilin.touchgallery.GalleryWidget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.gallaza.moulinrouge.R;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class UrlTouchImageView2 extends RelativeLayout {
    
    /**
     * Created in init and kept hidden until a load completes; callers reach it through
     * getImageView.
     */
    protected TouchImageView2 mImageView;
    protected ProgressBar mProgressBar;
    protected Context mContext;
	
    public UrlTouchImageView2(Context ctx) {
        super(ctx);
        mContext = ctx;
        init();
    }

    public UrlTouchImageView2(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);
        mContext = ctx;
        init();
    }
    
    public TouchImageView2 getImageView(){
        
        return mImageView;
    }

    protected void init()
    {
        // Added before the progress bar, so the bar is drawn above it in the RelativeLayout.
        mImageView = new TouchImageView2(mContext);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        mImageView.setLayoutParams(params);
        this.addView(mImageView);
        mImageView.setVisibility(GONE);
        
        mProgressBar = new ProgressBar(mContext, null, android.R.attr.progressBarStyleHorizontal);
        RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        params2.addRule(RelativeLayout.CENTER_VERTICAL);
        // These margins are raw pixels, not dp, so the visible inset changes with screen density.
        params2.setMargins(30, 0, 30, 0);
        mProgressBar.setLayoutParams(params2);
        mProgressBar.setIndeterminate(false);
        // A max of 100 matches the percentage published from the download listener.
        mProgressBar.setMax(100);
        this.addView(mProgressBar);
    }

	public void setUrl(String url) {
		// Each call starts a separate task, and results are applied in whichever order the tasks
		// finish.
		new ImageLoadTask().execute(url);
	}
	
	public class ImageLoadTask extends AsyncTask<String, Integer, Bitmap> {

		@Override
		protected Bitmap doInBackground(String... args) {
			// Stays null if any step below throws, which onPostExecute treats as a failed
			// download.
			Bitmap image = null;
            try {
            	URL imageUrl = new URL(args[0]);
            	URLConnection ucon = imageUrl.openConnection();
            	ucon.connect();
            	InputStream is = ucon.getInputStream();
            	// URLConnection reports -1 when the server sends no length, and that value is
            	// passed to the wrapper unchanged.
            	int lengthOfFile = ucon.getContentLength();
            	
            	InputStreamWrapper bis = new InputStreamWrapper(is, 8192,lengthOfFile);
            	bis.setProgressListener(new InputStreamWrapper.InputStreamProgressListener() {
					@Override
					public void onProgress(float progress,
							long totalBytesRead, long totalLength) {
						// Turns the fraction into a percent by truncation, so 0.427 becomes 42.
						publishProgress((int)(progress*100));		
					}
				});
            	
            	image = BitmapFactory.decodeStream(bis);
            	bis.close();
            	is.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
            return image;
		}
		
		@Override
	    protected void onPostExecute(Bitmap result) {

            // BitmapFactory also returns null for bytes it cannot decode, so unreadable content
            // lands here as well.
            if (result==null){
                // Fall back to the app logo when the download fails
                mImageView.setScaleType(ImageView.ScaleType.CENTER);
                Bitmap bigger = BitmapFactory.decodeResource(UrlTouchImageView2.this.getResources(),R.drawable.logo);
                mImageView.setImageBitmap( bigger);
            }
            else{
                // MATRIX places the bitmap with the view's image matrix, unlike the CENTER used
                // for the logo.
                mImageView.setScaleType(ImageView.ScaleType.MATRIX);
                mImageView.setImageBitmap( result);                
            }
            mImageView.setVisibility(VISIBLE);
            mProgressBar.setVisibility(GONE);
		}
		
		@Override
	    protected void onProgressUpdate(Integer... progress) {
	        mProgressBar.setProgress(progress[0]);
	    }
	}
}
