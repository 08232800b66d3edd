package at.velrelia.ar.view;

import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

/**
 * This class contains a view which holds the preview image of a camera
 * 
 */
public class CameraView extends SurfaceView implements SurfaceHolder.Callback {
	protected Camera mCamera;
	protected boolean running = false;
	protected SurfaceHolder mHolder;

	public CameraView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mHolder = getHolder();
		mHolder.addCallback(this);
		// Push-buffer surfaces are required for camera preview on older platform versions.
		mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	}

	public CameraView(Context context) {
		super(context);
		mHolder = getHolder();
		mHolder.addCallback(this);
		mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	}

	private Rect getPreviewRect(int width, int height) {
		try {
			Class<Camera.Parameters> parclass = Camera.Parameters.class;
			Method getList;
			// Looked up by reflection; where the platform lacks it, the requested view size is
			// used unchanged.
			getList = parclass.getMethod("getSupportedPreviewSizes");
			return findPreviewSize(width, height, getList);
		}
		catch (NoSuchMethodException e) {
			return new Rect(0, 0, width, height);
		}

	}

	/*
	 * get Supported Preview sizes for this device and find the size whose width
	 * matches the screen width most closely
	 */
	@SuppressWarnings("unchecked")
	private Rect findPreviewSize(int width, int height, Method getList) {
		Camera.Size bigEnough = null;
		try {
			List<Camera.Size> sizes = (List<Camera.Size>) getList.invoke(mCamera.getParameters());
			int fittingWidth = Integer.MAX_VALUE;
			for (Camera.Size size : sizes) {
				// Picks the supported size whose width is closest to the view width; height is
				// ignored and ties keep the earlier size. Example: width 800 with sizes 640, 854
				// and 1280 gives 854.
				int diff = Math.abs(width - fittingWidth);
				int newDiff = Math.abs(width - size.width);
				if (diff > newDiff) {
					fittingWidth = size.width;
					bigEnough = size;
				}
			}
			if (bigEnough != null) {
				return new Rect(0, 0, bigEnough.width, bigEnough.height);
			}
			else {
				// Reached only for an empty size list.
				return new Rect(0, 0, width, height);
			}
		}
		catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
		catch (IllegalAccessException e) {
			e.printStackTrace();
		}
		catch (InvocationTargetException e) {
			e.printStackTrace();
		}
		// Reflection failures fall back to the requested view size.
		return new Rect(0, 0, width, height);
	}

	public Camera getCamera() {
		return mCamera;
	}

	public void pause() {
		if (mCamera != null) {
			mCamera.stopPreview();
			running = false;
		}
	}

	public void resume() {
		// The running flag keeps startPreview from being called twice.
		if (mCamera != null && !this.running) {
			mCamera.startPreview();
			this.running = true;
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
		try {
			if (w > 0 && h > 0) {
				// Only a landscape surface with an open camera is configured and started; portrait
				// leaves the preview off.
				if (w > h && mCamera != null) {
					// then landscape
					Camera.Parameters parameters = mCamera.getParameters();
					Rect prev = getPreviewRect(w, h);
					parameters.setPreviewSize(prev.width(), prev.height());
					mCamera.setParameters(parameters);
					mCamera.startPreview();
					this.running = true;
				}
			}
		}
		catch (Exception e) {
			// camera setup failed, preview stays off
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// The Surface has been created, acquire the camera and tell
		// it where to draw.
		try {
			mCamera = Camera.open();
			holder.setFormat(PixelFormat.TRANSLUCENT);
			mCamera.setPreviewDisplay(holder);
		}
		catch (Exception e) {
			// Releasing here frees the camera device; the null field then turns pause, resume and
			// surfaceChanged into no-ops.
			if (mCamera != null) {
				mCamera.release();
				mCamera = null;
			}
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Surface will be destroyed when we return, so stop the preview.
		// Because the CameraDevice object is not a shared resource, it's very
		// important to release it when the activity is paused.
		if (mCamera != null) {
			mCamera.stopPreview();
			mCamera.release();
			mCamera = null;
			this.running = false;
		}
	}

}
