package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

/**
 * Stand-in for the Google Mobile Ads SDK's AdView (an ad service, not served here): a banner that
 * loads for any non-empty ad unit id and then draws itself as a plain green strip of the ad's size,
 * over whatever background it is given.
 */
public class AdView extends View
{
	private AdSize adSize = AdSize.SMART_BANNER;
	private String adUnitId;
	private AdListener listener;
	private boolean loaded = false;

	public AdView(Context context) { super(context); }

	public void setAdSize(AdSize adSize) { this.adSize = adSize; }

	public void setAdUnitId(String adUnitId) { this.adUnitId = adUnitId; }

	public void setAdListener(AdListener listener) { this.listener = listener; }

	public void loadAd(AdRequest request)
	{
		new Handler(Looper.getMainLooper()).post(() -> {
			if(listener == null) return;
			if(adUnitId == null || adUnitId.isEmpty()){
				listener.onAdFailedToLoad(new LoadAdError(LoadAdError.ERROR_CODE_INVALID_REQUEST, "Invalid ad unit ID", AdError.DOMAIN));
				return;
			}
			loaded = true;
			invalidate();
			listener.onAdLoaded();
		});
	}

	public void pause() { }

	public void resume() { }

	@Override
	protected void onDraw(Canvas canvas)
	{
		if(loaded) canvas.drawColor(Color.rgb(0x2e, 0x7d, 0x32));
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		float dp = getResources().getDisplayMetrics().density;
		int width = adSize.getWidth() == AdSize.FULL_WIDTH ? MeasureSpec.getSize(widthMeasureSpec) : (int) (adSize.getWidth() * dp);
		int height = (int) ((adSize.getHeight() == AdSize.AUTO_HEIGHT ? 50 : adSize.getHeight()) * dp);
		setMeasuredDimension(width, height);
	}
}
