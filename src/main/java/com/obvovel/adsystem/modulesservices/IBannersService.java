package com.obvovel.adsystem.modulesservices;

import android.view.View;

import androidx.annotation.NonNull;

import com.obvovel.adsystem.Banners;

/**
 * Operations a banner provider service exposes to the Banners module.
 */
public interface IBannersService
{
	void BannersShow();
	void BannersHide();
	void BannersRefresh();
	boolean BannersAvailable();
	View BannersGetView();
	void BannersAddListener(@NonNull Banners.IBanners listener);
	void BannersRemoveListener(@NonNull Banners.IBanners listener);
}
