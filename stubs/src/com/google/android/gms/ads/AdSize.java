package com.google.android.gms.ads;

/** Stand-in for the Google Mobile Ads SDK's AdSize (an ad service, not served here), in dp; -1 is the full width, -2 an automatic height. */
public final class AdSize
{
	public static final int FULL_WIDTH = -1;
	public static final int AUTO_HEIGHT = -2;
	public static final AdSize SMART_BANNER = new AdSize(FULL_WIDTH, AUTO_HEIGHT);

	private final int width;
	private final int height;

	public AdSize(int width, int height)
	{
		this.width = width;
		this.height = height;
	}

	public int getWidth() { return width; }

	public int getHeight() { return height; }
}
