/*
 * Manages one banner slot: it builds banner services for the BANNERS module, adds their views
 * hidden to the AdSystem banners layout, and displays the first available service from a priority
 * list that Refresh takes from server data. Show starts a timer that asks every prioritized
 * service for content and Hide stops it, while activity start and stop events pause and resume
 * that timer. Service events may switch the displayed banner and are forwarded to the optional
 * IBanners listener through AdSystem.AddCallback, so they run at once or when ExecuteCallbacks
 * drains the queue. View changes are posted to the layout's thread.
 */
package com.obvovel.adsystem;

import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.CheckResult;
import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.obvovel.adsystem.modulesservices.IBannersService;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

@Keep
public class Banners extends Module {
	final @Nullable IBanners listener;
	private @Nullable Timer timer = null;
	/**
	 * The timer runs only while both show and appActive are true.
	 */
	private boolean show = false;
	private boolean appActive = true;
	/**
	 * The service whose banner is displayed, or null when none is.
	 */
	private @Nullable IBannersService currentProvider = null;
	/**
	 * Refresh replaces this list as a whole instead of mutating it, so a timer pass already
	 * iterating keeps walking the list it started with.
	 */
	private @NonNull List<IBannersService> priorities = new LinkedList<>();
	private @NonNull IBannersService[] banners = new IBannersService[0];

	@Keep
	public Banners(final @NonNull Communicator communicator, final @Nullable IBanners listener, final @NonNull Map<Integer, Object> params) {
		super(communicator, "Banners");

		this.listener = listener;

		// AdSystem holds listeners weakly; this field keeps the listener alive for as long as the
		// module exists.
		GetAdSystem().AddListener(adsystemService);

		final LinearLayout layout = GetAdSystem().GetBannersLayout();

		// Without a layout no services are built, so banners stays empty and Refresh can never
		// fill priorities.
		if(layout != null) {
			{
				List<IBannersService> potentiallyBanners = Provider.BuildAll(Parameters.EModule.BANNERS, params, IBannersService.class);
				banners = potentiallyBanners.toArray(new IBannersService[potentiallyBanners.size()]);
			}

			for(final IBannersService banner : banners) {
				banner.BannersAddListener(bannersService);

				// The view is attached as GONE so nothing appears until ShowBanner picks this
				// service.
				layout.post(new Runnable() {
					@Override
					public void run() {
						layout.addView(banner.BannersGetView());
						banner.BannersGetView().setVisibility(View.GONE);
					}
				});
			}
		}

		PostInit();
	}

	@Override
	@Keep
	public void Release() {
		// Undoes the constructor's registrations, stops the timer and clears all state before the
		// base release.
		GetAdSystem().RemoveListener(adsystemService);

		for(final IBannersService banner : banners) {
			banner.BannersRemoveListener(bannersService);
		}

		if(timer != null) {
			timer.cancel();
		}

		timer = null;

		currentProvider = null;
		banners = new IBannersService[0];
		priorities = new LinkedList<>();

		super.Release();
	}

	@Keep
	public void Show() {
		final LinearLayout layout = GetAdSystem().GetBannersLayout();

		if(layout != null) {
			// A repeated Show while already shown does nothing; if there is no layout, show stays
			// false.
			if(!show) {
				show = true;
				StartSchedule();

				layout.post(new Runnable() {
					@Override
					public void run() {
						layout.setVisibility(View.VISIBLE);
						layout.bringToFront();
					}
				});

				ShowBanner();
			}
		}
	}

	@Keep
	public void Hide() {
		final LinearLayout layout = GetAdSystem().GetBannersLayout();

		// show is cleared even when there is no layout, so later ShowBanner calls return early.
		show = false;

		if(timer != null) {
			timer.cancel();
		}

		timer = null;

		if(layout == null) return;

		layout.post(new Runnable() {
			@Override
			public void run() {
				layout.setVisibility(View.GONE);
			}
		});

		HideBanner();
	}

	@CheckResult
	@Keep
	public boolean AllowedToShow() {
		return show;
	}

	/**
	 * Picks the first non-null service in priorities that reports BannersAvailable; with [A, B]
	 * where only B is available, B is shown and becomes currentProvider. If none is available,
	 * nothing changes.
	 */
	private void ShowBanner() {
		if(!AllowedToShow()) {
			return;
		}

		final View bannersView = GetAdSystem().GetBannersLayout();

		if(bannersView == null) {
			return;
		}

		for (final IBannersService banner : priorities) {
			if (banner != null && banner.BannersAvailable()) {
				currentProvider = banner;
				banner.BannersShow();

				bannersView.post(new Runnable() {
					@Override
					public void run() {
						View bannerView = banner.BannersGetView();
						bannerView.setVisibility(View.VISIBLE);
						bannerView.setBackgroundColor(Color.TRANSPARENT);
						bannerView.bringToFront();
						bannerView.refreshDrawableState();
					}
				});

				return;
			}
		}
	}

	private void HideBanner() {
		final View bannersView = GetAdSystem().GetBannersLayout();

		// The final local lets the posted runnable hide this provider's view even if
		// currentProvider changes before it runs.
		final IBannersService hiddenProvider = currentProvider;

		if(hiddenProvider == null || bannersView == null) {
			return;
		}

		currentProvider = null;

		hiddenProvider.BannersHide();

		bannersView.post(new Runnable() {
			@Override
			public void run() {
				hiddenProvider.BannersGetView().setVisibility(View.GONE);
			}
		});
	}

	private void StartSchedule() {
		if(!show || !appActive) {
			return;
		}

		// Prevents a second timer when Show and OnStart both call this.
		if(timer != null) {
			return;
		}

		timer = new Timer();
		// The first pass runs at once, then every 30 * 1000 = 30000 ms on the Timer thread, not
		// the UI thread.
		timer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				for(final IBannersService banner : priorities) {
					if(Communicator().LogLevelEnabled(Parameters.ELogLevels.ALL)) {
						Log.d("AdSystem: Banners", "Requesting " + ((Provider)banner).GetName() + " for content.");
					}

					banner.BannersRefresh();
				}
			}
		}, 0, 30 * 1000);
	}

	@Override
	public void Refresh(final int refreshType, final @NonNull JSONObject data) {
		// A comma-separated list of provider names; "A,B" gives priorities [A, B] in that order.
		// Unknown names are skipped, and a missing key gives an empty string and so an empty list.
		final String bannerNames = data.optString("Banner");

		final List<IBannersService> newPriorities = new LinkedList<>();

		if(!bannerNames.isEmpty()) {
			for(final String name : bannerNames.split(",")) {
				IBannersService bannersService = null;

				for (final IBannersService banner : banners) {
					if (((Provider)banner).RespondsTo(name)) {
						bannersService = banner;
						break;
					}
				}

				if (bannersService != null) {
					newPriorities.add(bannersService);
				} else if(Communicator().LogLevelEnabled(Parameters.ELogLevels.ALL)) {
					Log.e("AdSystem: Banners", "System received request for banner from unknown provider: "+name);
				}
			}
		}

		priorities = newPriorities;

		// Also true when currentProvider is null, since no null is ever added; HideBanner then
		// returns early and ShowBanner tries the new list.
		if(!priorities.contains(currentProvider)) {
			HideBanner();
			ShowBanner();
		}
	}

	@Override
	public void RefreshFromCache(@NonNull JSONObject json, long timestamp, long ttl) {
		// The cached timestamp and ttl are ignored; cached data is applied as a refresh of type 0.
		Refresh(0, json);
	}

	@Override
	public @NonNull JSONObject BuildRefreshQuery(int refreshType, final @NonNull JSONObject query, boolean extend) {
		if(extend) {
			Utils.JSONExtendParams(query, banners);
		}

		return query;
	}

	public interface IBanners {
		void OnBannersLoaded(final @NonNull Parameters.EProviders provider);
		void OnBannersLoadFailed(final @NonNull Parameters.EProviders provider);
		void OnBannersOpen(final @NonNull Parameters.EProviders provider);
		void OnBannersClose(final @NonNull Parameters.EProviders provider);
	}

	@NonNull
	private final IBanners bannersService = new IBanners() {
		@Override
		public void OnBannersOpen(final @NonNull Parameters.EProviders provider) {
			if(Communicator().LogLevelEnabled(Parameters.ELogLevels.ALL))
			{
				Log.d("AdSystem: Banners", "OnBannersOpen("+provider+")");
			}

			GetAdSystem().AddCallback(new Runnable() {
				public void run() {
					if (listener != null) listener.OnBannersOpen(provider);
				}
			});
		}

		@Override
		public void OnBannersClose(final @NonNull Parameters.EProviders provider) {
			if(Communicator().LogLevelEnabled(Parameters.ELogLevels.ALL))
			{
				Log.d("AdSystem: Banners", "OnBannersClose("+provider+")");
			}

			GetAdSystem().AddCallback(new Runnable() {
				public void run() {
					if (listener != null) listener.OnBannersClose(provider);
				}
			});
		}

		@Override
		public void OnBannersLoaded(final @NonNull Parameters.EProviders provider) {
			if(Communicator().LogLevelEnabled(Parameters.ELogLevels.ALL))
			{
				Log.d("AdSystem: Banners", "OnBannersLoaded("+provider+")");
			}

			// Switches only when the loaded provider ranks above the current one: with [A, B] and
			// B displayed, a load from A hides B and reshows, which picks A. A load from B itself
			// hits B first and stops.
			for(final IBannersService banner : priorities) {
				if(banner == currentProvider) {
					break;
				}

				if(((Provider)banner).GetId() == provider.asInt()) {
					HideBanner();
					ShowBanner();
					break;
				}
			}

			GetAdSystem().AddCallback(new Runnable() {
				public void run() {
					if (listener != null) listener.OnBannersLoaded(provider);
				}
			});
		}

		@Override
		public void OnBannersLoadFailed(final @NonNull Parameters.EProviders provider) {
			if(Communicator().LogLevelEnabled(Parameters.ELogLevels.ALL))
			{
				Log.d("AdSystem: Banners", "OnBannersLoadFailed("+provider+")");
			}

			// A failure only matters for the displayed provider; the banner is then reselected
			// from the priority list.
			if(currentProvider != null && ((Provider)currentProvider).GetId() == provider.asInt()) {
				HideBanner();
				ShowBanner();
			}

			GetAdSystem().AddCallback(new Runnable() {
				public void run() {
					if (listener != null) listener.OnBannersLoadFailed(provider);
				}
			});
		}
	};

	@NonNull
	private final AdSystem.IAdSystemNotification adsystemService = new AdSystem.IAdSystemNotification() {
		@Override
		public void OnStart() {
			appActive = true;
			StartSchedule();
		}

		@Override
		public void OnStop() {
			// show is left true, so the next OnStart restarts the timer.
			appActive = false;

			if(timer != null) {
				timer.cancel();
			}

			timer = null;
		}
	};
}
