package com.obvovel.adsystem;

import android.content.Intent;
import android.util.Log;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.obvovel.adsystem.adunits.AdUnitId;
import com.obvovel.adsystem.modulesservices.IVideoService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.json.JSONObject;

@Keep
public class Video extends Module {
	@Keep
	public Video(@NonNull Communicator communicator, @Nullable IVideo listener, @NonNull Map<Integer, Object> parameters)
	{
		super(communicator, "Video");

		if (listener != null)
		{
			listeners.AddThreadSafe(listener);
		}

		try
		{
			// A missing entry unboxes null and throws; the catch keeps the default of true.
			usePlayerIdForRewards = (int)parameters.get(Parameters.EKey.VIDEO_DO_NOT_USE_PLAYER_ID_FOR_REWARDS) != 1;
		}
		catch (Exception e)
		{
			// setting not present, leave default
		}

		AdSystem.GetInstance().AddListener(adsystemService);

		//initialize providers
		List<?> providers = Provider.BuildAll(Parameters.EModule.VIDEO, parameters, IVideoService.class);
		videoServices = providers.toArray(new IVideoService[providers.size()]);
		//add listener
		for (IVideoService provider : videoServices)
		{
			provider.VideoAddListener(serviceListener);
		}

		// Autoload needs the key present with a value of exactly 1; any other value turns it off.
		automaticVideoLoading = (parameters.containsKey(Parameters.EKey.VIDEO_AUTOMATIC_LOADING)
				&& ((int)parameters.get(Parameters.EKey.VIDEO_AUTOMATIC_LOADING) == 1) );

		//Check if the Player Id is already set
		String existingPlayerId = AdSystem.GetInstance().GetPlayerId();
		// The AdSystem listener is already registered, so an id set earlier is replayed here to
		// mark it as set and notify providers.
		if (existingPlayerId != null)
		{
			adsystemService.OnPlayerIdSet(existingPlayerId);
		}

		PostInit();
	}

	@Keep
	@Override
	public void Release() {
		//remove listener
		for (IVideoService provider : videoServices)
		{
			// Listeners are removed while videoServices still holds the providers; the array is
			// emptied afterwards.
			provider.VideoRemoveListener(serviceListener);
		}
		//remove listener
		AdSystem.GetInstance().RemoveListener(adsystemService);

		listeners = new Delegates<>();
		videoServices = new IVideoService[0];
		priorities = new LinkedList<>();
		// Each category is registered on its provider too.
		for (VideoCategories videoCategories : videoCategoriesByProviders.values())
		{
			videoCategories.RemoveAllCategories();
		}
		videoCategoriesByProviders.clear();
		super.Release();
	}

	public interface IVideo {
		void OnVideoLoadFailed(@NonNull Parameters.EProviders provider, AdUnitId videoId, @NonNull Map<String,String> additionalParams);

		void OnVideoLoad(@NonNull Parameters.EProviders provider, AdUnitId videoId, @NonNull Map<String,String> additionalParams);

		void OnVideoOpen(@NonNull Parameters.EProviders provider, AdUnitId videoId, @NonNull Map<String,String> additionalParams);

		void OnVideoOpenFailed(@NonNull Parameters.EProviders provider, AdUnitId videoId, @NonNull Map<String,String> additionalParams);

		void OnVideoClose(@NonNull Parameters.EProviders provider, AdUnitId videoId,  @NonNull Map<String,String> additionalParams);

		void OnVideoReward(@NonNull Parameters.EProviders provider, String currency, int value, AdUnitId videoId,  @NonNull Map<String,String> additionalParams);

		void OnVideoProviderInitialized(@NonNull Parameters.EProviders provider, @NonNull Map<String,String> additionalParams);

		void OnVideoImpressionSuccess(@NonNull Parameters.EProviders provider, AdUnitId videoId, @NonNull Map<String,String> additionalParams);

		default void OnAdRevenueEvent(@NonNull Parameters.EProviders provider, AdUnitId videoId, @NonNull Map<String,String> additionalParams, @NonNull Map<String, Object> nativeParams) {};

		class ParameterNames {
			public static final String RESPONSE_ID        = "response_id";
			public static final String MEDIATION_PROVIDER = "mediation_provider";
		}
	}

	/**
	 * Check if any of video provider has available advertisements.
	 * @param category Category matching to the desired ads. Null allowed for logic used in earlier versions.
	 * @return true if a video is available.
	 */
	@Keep
	public boolean IsAvailable(@Nullable String category)
	{
		// Providers are checked in priority order and the first available one wins.
		for (IVideoService service : priorities)
		{
			if (category != null)
			{
				Category videoCategory = GetVideoCategory(category, service);
				if (videoCategory != null && videoCategory.VideoAvailable()) {
					return true;
				}
			}
			else
			{
				if (service.VideoAvailable(null)) {
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Show video.
	 * @param category Category matching to the desired ads. Null allowed for logic used in earlier versions.
	 */
	@Keep
	public void Show(@Nullable String category)
	{
		boolean videoShown = false;
		for (IVideoService provider : priorities)
		{
			if (category != null)
			{
				Category videoCategory = GetVideoCategory(category, provider);
				//if available => show
				if (videoCategory != null && videoCategory.VideoAvailable()) {
					//show video
					videoShown = videoCategory.VideoShow();
					break;
				}
			}
			else
			{
				if (provider.VideoAvailable(null)) {
					//show video
					videoShown = provider.VideoShow(null);
					break;
				}
			}
		}

		//if video was not shown and listener was not called by providers - call manually
		if (!videoShown) {
			HashMap<String, String> additionalParams = new HashMap<>();
			serviceListener.OnVideoOpenFailed(Parameters.EProviders.UNKNOWN, new AdUnitId("", category == null ? "" : category), additionalParams);
		}
	}

	/**
	 * Load video.
	 * @param category Category matching to the desired ads. Null allowed for logic used in earlier versions.
	 */
	@Keep
	public void Load(@Nullable String category)
	{
		if(DelayVideoLoadIfPlayerIdNotSet(category)) {
			Log.d(LOG_TAG, "Player ID not set - delaying video load for category '" + category + "'.");
			return;
		}

		// A null category is handed to LoadAll and counts as requested. A named category stays
		// unrequested when no initialized provider has it, so a category known only to
		// uninitialized providers is also logged as non-existent.
		boolean videoLoadRequested = category == null;
		if (category == null) {
			LoadAll();
		} else {
			for (IVideoService provider : priorities)
			{
				Category videoCategory = GetVideoCategory(category,provider);
				// If providers are not initialised, the video will not load
				if (!provider.IsInitializedForVideos())
				{
					Log.d(LOG_TAG, "Tried to request video load from not initialized provider (" + provider.GetServiceName() + ") \u2013 ignoring");
					continue;
				}
				//force preload of movie - begin downloading but do not show after it's ready
				if (videoCategory != null)
				{
					videoCategory.VideoLoad();
					videoLoadRequested = true;
				}
			}
		}

		// Requesting load on non-existent category doesn't crash by itself,
		// but it should show warning
		if (!videoLoadRequested)
		{
			Log.e(LOG_TAG, "Received video load request for non-existent category '" + category + "'! Ignoring.");
		}
	}

	/**
	 * Get available ad reward currency
	 * @param category Category matching to the desired ads. Null allowed for logic used in earlier versions.
	 */
	@Keep
	@Nullable public String GetRewardCurrency(@Nullable String category)
	{
		// Same provider order and the same per-category id order as Show, so the currency belongs
		// to the ad Show would pick.
		for (IVideoService provider : priorities)
		{
			if (category != null) {
				Category videoCategory = GetVideoCategory(category, provider);
				if (videoCategory != null && videoCategory.VideoAvailable()) {
					return videoCategory.GetRewardCurrency();
				}
			} else {
				if (provider.VideoAvailable(null)) {
					return provider.GetRewardCurrency(null);
				}
			}
		}

		return null;
	}

	/**
	 * Get available ad reward amount.
	 * @param category Category matching to the desired ads. Null allowed for logic used in earlier versions.
	 */
	@Keep
	public float GetRewardAmount(@Nullable String category)
	{
		// Follows Show's selection as well; 0 means no ad is available.
		for (IVideoService provider : priorities)
		{
			if (category != null) {
				Category videoCategory = GetVideoCategory(category, provider);
				if (videoCategory != null && videoCategory.VideoAvailable()) {
					return videoCategory.GetRewardAmount();
				}
			} else {
				if (provider.VideoAvailable(null)) {
					return provider.GetRewardAmount(null);
				}
			}
		}

		return 0;
	}

	@Keep
	public void AddListener(@NonNull IVideo listener, boolean threadSafe)
	{
		if (threadSafe)
		{
			listeners.AddThreadSafe(listener);
		} else {
			listeners.Add(listener);
		}
	}

	private void LoadAll() {
		// Checked here too because Refresh and video close call LoadAll directly, bypassing Load.
		if(DelayVideoLoadIfPlayerIdNotSet(null))
		{
			return;
		}

		// The category map is read under its lock, but loads are issued outside it. A provider
		// without categories gets a raw load with a null id.
		for (IVideoService provider : priorities)
		{
			VideoCategories videoCategories;

			// Lock access to videoCategoriesByProviders collection
			synchronized (videoCategoriesByProviders) {
				videoCategories = videoCategoriesByProviders.get(provider);
			}

			// If providers are not initialised, the video will not load
			if (!provider.IsInitializedForVideos())
			{
				Log.d(LOG_TAG, "Tried to request video from not initialized provider (" + provider.GetServiceName() + ") \u2013 ignoring");
				continue;
			}

			if (videoCategories != null) {
				for (Category category: videoCategories.GetAllCategories()) {
					category.VideoLoad();
				}
			} else {
				//force preload of movie - begin downloading but do not show after it's ready
				provider.VideoLoad(null);
			}
		}
	}

	/**
	 * Replays the requests held back until a player id arrived, then empties the queue.
	 * OnPlayerIdSet already holds pendingLoadLock when it calls this. Java monitors are reentrant,
	 * so this block and the nested DelayVideoLoadIfPlayerIdNotSet calls take the lock again
	 * without blocking.
	 */
	private void LoadPendingVideos()
	{
		synchronized (pendingLoadLock)
		{
			// Request to load all pending categories
			if(allCategoriesPendingLoad)
			{
				LoadAll();
			}
			else
			{
				// Request to load each of the pending categories
				for(String category : categoriesPendingLoad)
				{
					Load(category);
				}
			}

			categoriesPendingLoad.clear();
			allCategoriesPendingLoad = false;
		}
	}

	/**
	 * Returns null for a null category and for a provider with no categories.
	 */
	private @Nullable Category GetVideoCategory(String category, IVideoService provider) {
		Category videoCategory = null;

		if (category != null) {
			//lock access to videoCategoriesByProviders collection
			synchronized (videoCategoriesByProviders) {
				if (videoCategoriesByProviders.containsKey(provider)) {
					videoCategory = videoCategoriesByProviders.get(provider).GetCategory(category);
				}
			}
		}

		return videoCategory;
	}

	/**
	 * Every prioritized provider receives its full id list. One without categories gets an empty
	 * list, which replaces its earlier ids.
	 */
	private void PassVideoUnitIdsToProviders()
	{
		synchronized (videoCategoriesByProviders)
		{
			for (IVideoService provider : priorities)
			{
				if (videoCategoriesByProviders.containsKey(provider)) {
					provider.SetVideoUnitIds(videoCategoriesByProviders.get(provider).GetAllVideoIds());
				} else {
					provider.SetVideoUnitIds(new ArrayList<>());
				}
			}
		}
	}

	/**
	 * Providers missing from the refreshed "adkeys" object lose all their categories, and those
	 * category listeners are unregistered. Providers that are present get their categories updated
	 * in place, so existing Category objects and their load chains survive.
	 */
	private void ParseVideoUnitIdsFromJSON(@NonNull JSONObject params)
	{
		synchronized (videoCategoriesByProviders)
		{
			ArrayList<IVideoService> providersToUpdate = new ArrayList<>();
			JSONObject videoUnit = params.optJSONObject(JSON_REFRESH_VIDEO_AD_KEY);

			//GET Unit Ids from the refresh data if they are present
			if (videoUnit != null)
			{
				Iterator<String> keys = videoUnit.keys();
				while (keys.hasNext()) {
					String provName = keys.next();
					IVideoService provider = null;
					for (IVideoService prov : priorities) {
						if (prov instanceof Provider && ((Provider) prov).RespondsTo(provName))
						{
							provider = prov;
							break;
						}
					}

					if (provider != null)
					{
						providersToUpdate.add(provider);
						JSONObject adCategories = videoUnit.optJSONObject(provName);

						// If provider was already defined, update it with new params
						if (videoCategoriesByProviders.containsKey(provider))
						{
							videoCategoriesByProviders.get(provider).UpdateCategories(adCategories);
						}
						// Provider is added first time, create it and add to map
						else
						{
							VideoCategories videoCategories = new VideoCategories(adCategories, provider, listeners);
							videoCategoriesByProviders.put(provider, videoCategories);
						}
					}
				}
			}

			// Remove providers not present in the refresh data
			Iterator<Map.Entry<IVideoService, VideoCategories>> providers = videoCategoriesByProviders.entrySet().iterator();
			while (providers.hasNext())
			{
				Map.Entry<IVideoService, VideoCategories> entry = providers.next();
				IVideoService provider = entry.getKey();
				VideoCategories videoCategories = entry.getValue();

				if(!providersToUpdate.contains(provider))
				{
					videoCategories.RemoveAllCategories();
					providers.remove();
				}
			}
		}
	}

	/**
	 * Returns true when loads must wait for a player id, and records the request. A null category
	 * means load everything: it replaces the individual entries, and later categories are no
	 * longer recorded. The LinkedHashSet drops duplicate categories and replays them in request
	 * order.
	 */
	private boolean DelayVideoLoadIfPlayerIdNotSet(String category)
	{
		boolean delay = false;
			synchronized (pendingLoadLock)
			{
				// Check if the new player id was already set
				delay = usePlayerIdForRewards && !playerIdWasSet;

				if(delay)
				{
					// Player ID is not set. We cannot load ads yet, so we are recording their categories.
					// If all categories are pending, no need to keep the individual ones
					if(!allCategoriesPendingLoad)
					{
						// Record that all categories are pending load
						if(category == null)
						{
							allCategoriesPendingLoad = true;
							categoriesPendingLoad.clear();
						}
						else
						{
							categoriesPendingLoad.add(category);
						}
					}
				}
			}
		return delay;
	}

	/**
	 * The order used for showing is replaced first. Only providers not yet asked to initialize are
	 * initialized, so repeated refreshes do not initialize twice.
	 */
	private void SetNewProviderPriorities(List<IVideoService> newPriorities)
	{
		// Update the priority order first - to be used when video is chosen for showing
		priorities = newPriorities;

		for(IVideoService prov : priorities)
		{
			if (!prov.WasInitializationRequested())
			{
				prov.Initialize();
			}
		}
	}

	/**
	 * One category of one provider. Video ids live in a TreeMap keyed by priority, so the lowest
	 * number is tried first and every copy of the ids comes out in ascending priority. Two ids
	 * with the same priority cannot coexist: the later put replaces the earlier. Each Category
	 * registers itself on the service, so it receives events for every id of that service and
	 * filters them by membership.
	 */
	public class Category implements IVideo {
		public Category(@NonNull String categoryName, @NonNull IVideoService videoService, Delegates<IVideo> listeners) {
			//init
			this.name = categoryName;
			this.videoService = videoService;
			this.listeners = listeners;

			//register self as providerListener
			videoService.VideoAddListener(this);
		}

		public void UnregisterVideoServiceListener() {
			//remove self as listener
			videoService.VideoRemoveListener(this);
		}

		public void PutVideoId(AdUnitId videoId, int priority) {
			synchronized (lock) {
				prioritizedVideoIds.put(priority, videoId);
			}
		}

		public boolean ContainsVideoId(String videoId) {
			boolean contains;
			synchronized (lock) {
				contains = prioritizedVideoIds.containsValue(videoId);
			}
			return contains;
		}

		public @NonNull ArrayList<AdUnitId> GetAllVideoIds() {
			ArrayList<AdUnitId> value;
			synchronized (lock) {
				 value = new ArrayList<>(prioritizedVideoIds.values());
			}
			return value;
		}

		public void ReplaceAllVideoIds(@Nullable Map<Integer, AdUnitId> videoIds) {
			synchronized (lock) {
				prioritizedVideoIds.clear();
				if (videoIds != null) {
					prioritizedVideoIds.putAll(videoIds);
				}
			}
		}

		public boolean VideoAvailable() {
			//makes new array with current values
			for (AdUnitId videoId : GetAllVideoIds()) {
				if (videoService.VideoAvailable(videoId)) {
					return true;
				}
			}
			return false;
		}

		public boolean VideoShow() {
			//makes new array with current values
			for (AdUnitId videoId : GetAllVideoIds()) {
				//find first available ad
				if (videoService.VideoAvailable(videoId)) {
					return videoService.VideoShow(videoId);
				}
			}
			return false;
		}

		public void VideoLoad() {
			// Nothing is loaded while an id is already available. Clearing the chain makes a later
			// load restart at the lowest priority.
			if (VideoAvailable()) {
				synchronized (lock) {
					priorityBeingLoaded = null;
				}
				return;
			}

			AdUnitId videoId;
			// A chain in progress is kept unless a refresh removed its priority; otherwise loading
			// restarts at the lowest key. With ids at priorities 1, 5 and 1000, a fresh call loads
			// the id at 1.
			synchronized (lock) {
				//if not available trigger load
				//check if restart not needed
				if (priorityBeingLoaded == null || !prioritizedVideoIds.containsKey(priorityBeingLoaded)) {
					//get and assign highest priority to load (it's low num)
					priorityBeingLoaded = prioritizedVideoIds.firstKey();
				}
				videoId = prioritizedVideoIds.get(priorityBeingLoaded);
			}
			videoService.VideoLoad(videoId);
		}

		/**
		 * Uses the first available id in priority order, the same one VideoShow would open.
		 */
		public @Nullable String GetRewardCurrency() {
			//makes new array with current values
			for (AdUnitId videoId : GetAllVideoIds()) {
				//find first available ad
				if (videoService.VideoAvailable(videoId)) {
					return videoService.GetRewardCurrency(videoId);
				}
			}
			return null;
		}

		public float GetRewardAmount() {
			//makes new array with current values
			for (AdUnitId videoId : GetAllVideoIds()) {
				//find first available ad
				if (videoService.VideoAvailable(videoId)) {
					return videoService.GetRewardAmount(videoId);
				}
			}
			return 0f;
		}

		@Override
		public void OnVideoLoad(@NonNull Parameters.EProviders provider, AdUnitId videoId, @NonNull Map<String, String> additionalParams) {
			if (videoId == null) {
				return;
			}
			synchronized (lock) {
				if (prioritizedVideoIds.containsValue(videoId)) {
					priorityBeingLoaded = null;
				}
			}
		}

		@Override
		public void OnVideoLoadFailed(@NonNull final Parameters.EProviders provider, final AdUnitId videoId, @NonNull final Map<String, String> additionalParams) {
			if (videoId == null) {
				return;
			}

			Integer nextPriorityBeingLoaded;
			synchronized (lock) {
				//if this video id is not in category
				if (!prioritizedVideoIds.containsValue(videoId)) {
					return;
				}
				if (priorityBeingLoaded != null) {
					nextPriorityBeingLoaded = prioritizedVideoIds.higherKey(priorityBeingLoaded);
					priorityBeingLoaded = nextPriorityBeingLoaded;
				} else {
					nextPriorityBeingLoaded = null;
				}
			}
			if (nextPriorityBeingLoaded != null) {
				//continue with next ad
				VideoLoad();
			} else {
				//no more ads to check - report fail
				listeners.ForEach(new Delegates.Action<IVideo>() {
					@Override
					public void perform(@NonNull IVideo listener) {
						listener.OnVideoLoadFailed(provider, videoId, additionalParams);
					}
				});
			}
		}

		@Override public void OnVideoOpen(@NonNull Parameters.EProviders provider, AdUnitId videoId, @NonNull Map<String, String> additionalParams) { }

		@Override public void OnVideoOpenFailed(@NonNull Parameters.EProviders provider, AdUnitId videoId, @NonNull Map<String, String> additionalParams) { }

		@Override public void OnVideoClose(@NonNull Parameters.EProviders provider, AdUnitId videoId, @NonNull Map<String, String> additionalParams) { }

		@Override public void OnVideoReward(@NonNull Parameters.EProviders provider, String currency, int value, AdUnitId videoId, @NonNull Map<String, String> additionalParams) { }

		@Override public void OnVideoProviderInitialized(@NonNull Parameters.EProviders provider, @NonNull Map<String, String> additionalParams) { }

		@Override public void OnVideoImpressionSuccess(@NonNull Parameters.EProviders provider, AdUnitId videoId, @NonNull Map<String, String> additionalParams) { }

		//private
		@NonNull
		private final TreeMap<Integer, AdUnitId> prioritizedVideoIds = new TreeMap<>();
		@NonNull
		private final IVideoService videoService;
		@NonNull
		private final String name;

		private final Object lock = new Object();
		private @Nullable Integer priorityBeingLoaded = null;
		@NonNull
		private final Delegates<IVideo> listeners;
	}

	public class VideoCategories {
		public VideoCategories(@NonNull JSONObject categoriesJSON, @NonNull final IVideoService videoService, Delegates<IVideo> listeners) {
			//init
			this.videoService = videoService;
			this.listeners = listeners;
			//create categories from provided json object
			Map<String, ArrayList<Entry>> categorizedEntries = GetCategorizedEntriesFromJson(categoriesJSON);
			for (Map.Entry<String, ArrayList<Entry>> kv : categorizedEntries.entrySet()) {
				CreateCategoryIfNotExists(kv.getKey(), kv.getValue());
			}

		}

		/**
		 * Categories missing from the new JSON are unregistered and removed, existing ones get
		 * their ids replaced wholesale, and new ones are created. All of this happens under the
		 * categories lock, so readers never see a half-updated map.
		 */
		public void UpdateCategories(@NonNull JSONObject categoriesJSON) {
			//get categorized entries
			Map<String, ArrayList<Entry>> categorizedEntries = GetCategorizedEntriesFromJson(categoriesJSON);

			//lock categories
			synchronized (this.videoCategories) {
				//get current category names
				Set<String> names = categorizedEntries.keySet();

				//for each old category
				Iterator<Map.Entry<String, Category>> oldCategoryIterator = videoCategories.entrySet().iterator();
				while (oldCategoryIterator.hasNext()) {
					Map.Entry<String, Category> e = oldCategoryIterator.next();
					String categoryName = e.getKey();
					Category category = e.getValue();
					//if old is not included in the new ones
					if (!names.contains(categoryName)) {
						category.UnregisterVideoServiceListener();
						oldCategoryIterator.remove();
					}
				}

				//iterate all entries from the new ones and decide if to create or just replace
				for (Map.Entry<String, ArrayList<Entry>> kv : categorizedEntries.entrySet()) {
					String name = kv.getKey();
					ArrayList<Entry> entries = kv.getValue();
					if (!ReplaceExistingCategoryEntries(name, entries)) {
						CreateCategoryIfNotExists(name, entries);
					}
				}
			}
		}

		public void RemoveAllCategories() {
			synchronized (this.videoCategories) {
				for(Category category : videoCategories.values())
				{
					category.UnregisterVideoServiceListener();
				}
				// Empty the video categories
				videoCategories.clear();
			}
		}

		public @Nullable Category GetCategory(@NonNull String categoryName) {
			Category category;
			synchronized (this.videoCategories) {
				category = videoCategories.get(categoryName);
			}
			return category;
		}

		public @NonNull ArrayList<Category> GetAllCategories() {
			//lock and return copy of values
			ArrayList<Category> categories;
			synchronized (this.videoCategories) {
				categories = new ArrayList<>(videoCategories.values());
			}
			return categories;
		}

		public @NonNull ArrayList<AdUnitId> GetAllVideoIds() {
			ArrayList<AdUnitId> allIds = new ArrayList<AdUnitId>();
			synchronized (this.videoCategories) {
				for(Category category : videoCategories.values()) {
					allIds.addAll(category.GetAllVideoIds());
				}
			}
			return allIds;
		}

		 public class Entry {
			 /**
			  * Key format is "<category>_p<priority>". "rewarded_p2" gives category "rewarded"
			  * with priority 2, and plain "rewarded" gives category "rewarded" with priority 1000.
			  * lastIndexOf splits at the final separator, so "a_pb_p3" gives category "a_pb" with
			  * priority 3.
			  */
			 public Entry(String key, String videoId) {
				 int separatorIndex = key.lastIndexOf(PRIORITY_SEPARATOR);

				 // A malformed suffix makes the whole key the category name, with priority 1000.
				 // So "x_p", with nothing after the separator, becomes category "x_p", and "x_p0",
				 // below the minimum of 1, becomes category "x_p0". NumberFormatException is an
				 // IllegalArgumentException, so a non-numeric suffix such as "x_pabc" falls into
				 // the same catch.
				 try {
					 if (separatorIndex == -1) { throw new IllegalArgumentException(); }
					 if (separatorIndex + PRIORITY_SEPARATOR.length() >= key.length()) { throw new IllegalArgumentException(); }
					 int priority = Integer.parseInt(key.substring(separatorIndex + PRIORITY_SEPARATOR.length()));
					 if (priority < MIN_PRIORITY_VALUE) { throw new IllegalArgumentException(); }

					 this.videoId = new AdUnitId(videoId, key.substring(0, separatorIndex));
					 this.priority = priority;
				 }
				 catch (IllegalArgumentException e) {
					 this.videoId = new AdUnitId(videoId, key);
					 this.priority = DEFAULT_PRIORITY;
				 }
			 }

			 private static final int DEFAULT_PRIORITY = 1000;
			 private static final int MIN_PRIORITY_VALUE = 1;
			 private static final String PRIORITY_SEPARATOR = "_p";

			 private AdUnitId videoId;
			 private int priority;

			 public AdUnitId GetVideoId() {
				 return videoId;
			 }

			 public int GetVideoIdPriority() {
				 return priority;
			 }
		 }

		//Parse category entries from provided JSON
		private @NonNull Map<String, ArrayList<Entry>> GetCategorizedEntriesFromJson(@NonNull JSONObject categoriesJSON) {
			//for each category, in each key (video id) add separate element for building
			Map<String, ArrayList<Entry>> entryNamesSeparated = new HashMap<>();
			//parse json and add entries to hashmap with separation to categories
			Iterator<String> categoriesIterator = categoriesJSON.keys();
			while (categoriesIterator.hasNext()) {
				//get category
				String categoryKey = categoriesIterator.next();
				String videoId = categoriesJSON.optString(categoryKey);

				Entry entry = new Entry(categoryKey, videoId);

				//get priority and add to map if needed
				String categoryName = entry.GetVideoId().GetCategory();
				if (!entryNamesSeparated.containsKey(categoryName)) {
					entryNamesSeparated.put(categoryName, new ArrayList<Entry>());
				}
				//add entry to key value
				entryNamesSeparated.get(categoryName).add(entry);
			}

			return entryNamesSeparated;
		}

		//synchronized: method locks within!
		private boolean CreateCategoryIfNotExists(@NonNull String name, @NonNull ArrayList<Entry> entries) {
			boolean existed;
			//lock categories as we might already start to accept events
			synchronized (this.videoCategories) {
				existed = videoCategories.containsKey(name);
				if (!existed) {
					//create category
					Category category = new Category(name, videoService, listeners);
					//put in the collection
					videoCategories.put(name, category);

					for (int i = 0, endi = entries.size(); i < endi; ++i) {
						Entry e = entries.get(i);
						category.PutVideoId(e.GetVideoId(), e.GetVideoIdPriority());
					}
				}
				return !existed;
			}
		}

		//synchronized: method locks within!
		private boolean ReplaceExistingCategoryEntries(@NonNull String name, @NonNull ArrayList<Entry> newEntries) {
			boolean existed;
			//get category
			Category category;
			synchronized (this.videoCategories) {
				category = videoCategories.get(name);
			}
			existed = category != null;
			//if exists
			if (existed) {
				// Ids are rebuilt from scratch. If two entries share a priority, only the last one
				// put is kept.
				Map<Integer, AdUnitId> videoIds = new HashMap<>();
				for (int i = 0, endi = newEntries.size(); i < endi; ++i) {
					Entry e = newEntries.get(i);
					videoIds.put(e.GetVideoIdPriority(), e.GetVideoId());
				}
				category.ReplaceAllVideoIds(videoIds);
			}
			return existed;
		}

		//collection of categories
		@NonNull
		private final Map<String, Category> videoCategories = new HashMap<>();
		@NonNull
		private final Delegates<IVideo> listeners;
		//service
		@NonNull
		private final IVideoService videoService;
	}

	//communication with video service
	@NonNull
	private final IVideo serviceListener = new IVideo() {
		@Override
		public void OnVideoLoadFailed(@NonNull final Parameters.EProviders provider, final AdUnitId videoId, @NonNull final Map<String, String> additionalParams) {
			Log.d(LOG_TAG, String.format(LOG_FAILED_TO_LOAD_VIDEO_FORMAT, videoId,  provider.GetName()));

			//check if non categorized
			IVideoService videoService = null;
			for (IVideoService service : videoServices) { //videoService is in providers
				if (service.GetServiceName().equals(provider.GetName())) {
					videoService = service;
					break;
				}
			}
			if (videoService != null) {
				boolean categoryProvider;
				synchronized (videoCategoriesByProviders) {
					categoryProvider = videoCategoriesByProviders.containsKey(videoService);
				}
				// categories on the provider are in charge, not raw providers
				if (!categoryProvider) {
					//if raw providers get notified - notify
					listeners.ForEach(new Delegates.Action<IVideo>() {
						@Override
						public void perform(@NonNull IVideo listener) {
							listener.OnVideoLoadFailed(provider, videoId, additionalParams);
						}
					});
				}
			}
		}

		@Override
		public void OnVideoLoad(@NonNull final Parameters.EProviders provider, final AdUnitId videoId, @NonNull final Map<String, String> additionalParams) {
			Log.d(LOG_TAG, String.format(LOG_LOADED_VIDEO_FORMAT, videoId,  provider.GetName()));

			//send event to the modules
			listeners.ForEach(new Delegates.Action<IVideo>() {
				@Override
				public void perform(@NonNull IVideo listener) {
					listener.OnVideoLoad(provider, videoId, additionalParams);
				}
			});
		}

		@Override public void OnVideoOpen(@NonNull final Parameters.EProviders provider, final AdUnitId videoId, @NonNull final Map<String, String> additionalParams) {
			Log.d(LOG_TAG, String.format(LOG_OPENED_VIDEO_FORMAT, videoId,  provider.GetName()));
			//send event to the modules
			listeners.ForEach(new Delegates.Action<IVideo>() {
				@Override
				public void perform(@NonNull IVideo listener) {
					listener.OnVideoOpen(provider, videoId, additionalParams);
				}
			});
		}

		@Override public void OnVideoOpenFailed(@NonNull final Parameters.EProviders provider, final AdUnitId videoId, @NonNull final Map<String, String> additionalParams) {
			Log.d(LOG_TAG, String.format(LOG_FAILED_TO_OPEN_VIDEO_FORMAT, videoId,  provider.GetName()));

			//send event to the modules
			listeners.ForEach(new Delegates.Action<IVideo>() {
				@Override
				public void perform(@NonNull IVideo listener) {
					listener.OnVideoOpenFailed(provider, videoId, additionalParams);
				}
			});
		}

		@Override
		public void OnVideoClose(@NonNull final Parameters.EProviders provider, final AdUnitId videoId, @NonNull final Map<String, String> additionalParams) {
			Log.d(LOG_TAG, String.format(LOG_CLOSED_VIDEO_FORMAT, videoId,  provider.GetName()));
			// With autoload on, reloading starts before listeners hear about the close.
			if (automaticVideoLoading)
				LoadAll();

			//send event to the modules
			listeners.ForEach(new Delegates.Action<IVideo>() {
				@Override
				public void perform(@NonNull IVideo listener) {
					listener.OnVideoClose(provider, videoId, additionalParams);
				}
			});
		}

		@Override
		public void OnVideoReward(@NonNull final Parameters.EProviders provider, final String rewardCurrency, final int rewardValue, final AdUnitId videoId, @NonNull final Map<String, String> additionalParams) {
			Log.d(LOG_TAG, String.format(LOG_REWARDED_VIDEO_FORMAT, videoId, rewardCurrency, rewardValue,  provider.GetName()));

			// The Events module may be absent. Then no tracking is sent, but listeners are still
			// notified.
			Events eventsModule = (Events) AdSystem.GetInstance().GetCommunicator().GetModule(Parameters.EModule.GetName(Parameters.EModule.EVENTS));
            // Track event
			if (eventsModule != null)
			{
				String mediationProvider = additionalParams.get("mediatedProvider");
				if (mediationProvider == null) {
					mediationProvider = "none";
				}

				Map<String, String> eventParameters = new HashMap<>();
				eventParameters.put("provider", provider.GetName());
				eventParameters.put("adUnitId", videoId.GetStringId() != null ? videoId.GetStringId() : "");
				eventParameters.put("rewardType", rewardCurrency != null ? rewardCurrency : "");
				eventParameters.put("rewardAmount", Integer.toString(rewardValue));
				eventParameters.put("mediatedProvider", mediationProvider);

				// additionalParams are merged last, so a provider key with the same name replaces
				// the defaults set above.
				eventParameters.putAll(additionalParams);

				eventsModule.SendEvent(Parameters.EProviders.ADJUST.asInt(), "AdReward", eventParameters, null);
			}

			//send event to the modules
			listeners.ForEach(new Delegates.Action<IVideo>() {
				@Override
				public void perform(@NonNull IVideo listener) {
					listener.OnVideoReward(provider, rewardCurrency, rewardValue, videoId, additionalParams);
				}
			});
		}

		@Override
		public void OnVideoProviderInitialized(@NonNull final Parameters.EProviders provider, @NonNull final Map<String, String> additionalParams) {
			Log.d(LOG_TAG, String.format(LOG_INITIALIZED_PROVIDER_FORMAT, provider.GetName()));

			//send event to the modules
			listeners.ForEach(new Delegates.Action<IVideo>() {
				@Override
				public void perform(@NonNull IVideo listener) {
					listener.OnVideoProviderInitialized(provider, additionalParams);
				}
			});
		}

		@Override
		public void OnVideoImpressionSuccess(@NonNull Parameters.EProviders provider, AdUnitId videoId, @NonNull Map<String, String> additionalParams) {
			// Get mediation provider from params
			String mediationProvider = additionalParams.get("mediatedProvider");
			mediationProvider = mediationProvider==null ? "none" : mediationProvider;

			String adUnitId = videoId.GetStringId() != null ? videoId.GetStringId() : "";
			Log.d(LOG_TAG, String.format(LOG_IMPRESSION_VIDEO_FORMAT, videoId, provider.GetName(), mediationProvider));

			Events eventsModule = (Events) AdSystem.GetInstance().GetCommunicator().GetModule(Parameters.EModule.GetName(Parameters.EModule.EVENTS));

			// Track event
			if (eventsModule != null)
			{
				Map<String, String> eventParameters = new HashMap<>();
				eventParameters.put("provider", provider.GetName());
				eventParameters.put("adUnitId", adUnitId);
				eventParameters.put("mediatedProvider", mediationProvider);

				// Provider keys override the defaults here as well.
				eventParameters.putAll(additionalParams);

				eventsModule.SendEvent(Parameters.EProviders.ADJUST.asInt(), "AdImpression", eventParameters, null);
			}

			// Add adUnitId to forwarded parameters
			final Map<String, String> adUnitIdParameter = new HashMap<>(additionalParams);
			adUnitIdParameter.put("adUnitId", adUnitId);

			//send event to the modules
			listeners.ForEach(new Delegates.Action<IVideo>() {
				@Override
				public void perform(@NonNull IVideo listener) {
					listener.OnVideoImpressionSuccess(provider, videoId, adUnitIdParameter);
				}
			});
		}

		@Override
		public void OnAdRevenueEvent(@NonNull final Parameters.EProviders provider, AdUnitId videoId, @NonNull final Map<String, String> additionalParams, @NonNull final Map<String, Object> nativeParams) {
			String adUnitId = videoId.GetStringId() != null ? videoId.GetStringId() : "";
			Log.d(LOG_TAG, String.format(LOG_AD_REVENUE_EVENT_FORMAT, videoId, provider.GetName()));

			Events eventsModule = (Events) AdSystem.GetInstance().GetCommunicator().GetModule(Parameters.EModule.GetName(Parameters.EModule.EVENTS));

			// Track event
			if (eventsModule != null)
			{
				eventsModule.SendEvent(Parameters.EProviders.ADJUST.asInt(), "__AdRevenue", additionalParams, nativeParams);
			}

			Map<String, String> allParams = additionalParams != null ? new HashMap<>(additionalParams) : new HashMap<String, String>();
			// Native values are added as strings and replace same-named entries from
			// additionalParams.
			for (Map.Entry<String, Object> entry : nativeParams.entrySet()) {
				allParams.put(entry.getKey(), entry.getValue().toString());
			}

			//send event to the modules
			listeners.ForEach(new Delegates.Action<IVideo>() {
				@Override
				public void perform(@NonNull IVideo listener) {
					listener.OnAdRevenueEvent(provider, videoId, allParams, nativeParams);
				}
			});
		}
	};

	//communication with adsystem
	@NonNull
	private final AdSystem.IAdSystemNotification adsystemService = new AdSystem.IAdSystemNotification() {
		@Override public void OnCreate() { }

		@Override public void OnStart() { }

		@Override public void OnResume() { }

		@Override public void OnPause() { }

		@Override public void OnStop() { }

		@Override public void OnDestroy() { }

		@Override public void OnActivityResult(int requestCode, int resultCode, Intent data) { }

		//player id has changed and we have player id support so we notify services and load all currently queued advertisement load requests
		@Override
		public void OnPlayerIdSet(String playerId)
		{
			Log.d(LOG_TAG, "OnPlayerIdSet: Received new player ID: \"" + playerId + "\".");

			if (!usePlayerIdForRewards)
			{
				Log.d(LOG_TAG, "OnPlayerIdSet: usePlayerIdForRewards = false. Player ID is ignored.");
				return;
			}

			synchronized ( pendingLoadLock )
			{
				// The update runs on the first call or when the id differs, and the null-aware
				// comparison counts null to non-null as a change. A repeated identical id is
				// ignored, so providers are not notified twice and pending loads are not replayed
				// twice.
				if (!playerIdWasSet || (Video.this.playerId == null ? playerId != null : ! Video.this.playerId.equals(playerId)))
				{
					// playerIdWasSet must be true before LoadPendingVideos. The replayed Load
					// calls check it through DelayVideoLoadIfPlayerIdNotSet; while it is false
					// they would be queued again into the set being iterated.
					playerIdWasSet = true;
					Video.this.playerId = playerId;
					Log.d(LOG_TAG,"OnPlayerIdSet: Updated player ID.");

					for (IVideoService provider : videoServices)
					{
						provider.VideoOnPlayerIdChanged(playerId);
					}

					// Load all pending ads after notifying providers
					LoadPendingVideos();
				}
				else
				{
					Log.d(LOG_TAG, "OnPlayerIdSet: Player ID hasn't changed. Ignoring new player ID.");
				}
			}
		}

		@Override
		public void OnRemotePushNotificationsTokenSet(String token) { }
	};

	/**
	 * Priorities are set first because ParseVideoUnitIdsFromJSON matches provider names only
	 * against priorities, so a provider missing from the priority string gets no categories. Ids
	 * are passed on after parsing, and autoload runs last so it sees the new categories.
	 */
	@Override
	public void Refresh(int code, @NonNull JSONObject params)
	{
		//PRIORITIES
		String prioritiesString = params.optString(JSON_REFRESH_VIDEO_KEY);
		List<IVideoService> arrangedPriorities = new LinkedList<>();

		// An empty or missing priority string leaves the list empty. IsAvailable, Show and Load
		// then find no provider until the next refresh.
		if (!prioritiesString.isEmpty()) {
			// Names may be separated by commas or pipes: "A,B|C" gives A, B, C in that priority
			// order. Unknown names are skipped and logged only at the ALL log level.
			String[] idSplit = prioritiesString.split("[,|]");
			for (String prov : idSplit) {
				//find provider
				IVideoService provider = null;
				for (IVideoService prov2 : videoServices) {
					if (((Provider) prov2).RespondsTo(prov)) {
						provider = prov2;
						break;
					}
				}
				if (provider != null) {
					//if found then add to priorities
					arrangedPriorities.add(provider);
				} else if (Communicator().LogLevelEnabled(Parameters.ELogLevels.ALL)) {
					//if not then ERROR log that system received provider but doesn't have it
					Log.e(LOG_TAG, LOG_RECEIVED_UNKNOWN_PROVIDER_PRIORITY_FORMAT + prov);
				}
			}
		}

		//set new provider priorities
		SetNewProviderPriorities(arrangedPriorities);

		//VIDEO UNIT IDS
		ParseVideoUnitIdsFromJSON(params);

		//set new video ids for providers
		PassVideoUnitIdsToProviders();

		//load all ads if set to
		if(automaticVideoLoading)
		{
			LoadAll();
		}
	}

	/**
	 * Cached data is applied like a live refresh with code 0; the time values are not used.
	 */
	@Override
	public void RefreshFromCache(@NonNull JSONObject params, long rtime, long etime) {
		Refresh(0, params);
	}

	@Override
	public @NonNull JSONObject BuildRefreshQuery(int code, @NonNull JSONObject params, boolean encryptRequests) {
		// Provider parameters are added only when requests are encrypted.
		if (encryptRequests) {
			Utils.JSONExtendParams(params, videoServices);
		}
		return params;
	}

	//////////////////
	//constants
	//////////////////
	private static final String LOG_TAG = "AdSystem: Video";
	private static final String JSON_REFRESH_VIDEO_KEY = "Video";
	private static final String JSON_REFRESH_VIDEO_AD_KEY = "adkeys";
	private static final String LOG_LOADED_VIDEO_FORMAT = "Loaded video %s, provider: %s.";
	private static final String LOG_FAILED_TO_LOAD_VIDEO_FORMAT = "Failed to load video %s, provider: %s.";
	private static final String LOG_OPENED_VIDEO_FORMAT = "Opening video %s, provider: %s.";
	private static final String LOG_FAILED_TO_OPEN_VIDEO_FORMAT = "Failed to open video %s, provider: %s.";
	private static final String LOG_CLOSED_VIDEO_FORMAT = "Closed video %s, provider: %s.";
	private static final String LOG_REWARDED_VIDEO_FORMAT = "Received reward for video %s. Reward name: %s, amount: %d, provider: %s.";
	private static final String LOG_INITIALIZED_PROVIDER_FORMAT = "Initialized provider %s.";
	private static final String LOG_IMPRESSION_VIDEO_FORMAT = "Successful video impression. Video: %s, provider: %s, mediated provider: %s.";
	private static final String LOG_AD_REVENUE_EVENT_FORMAT = "Ad revenue event. Video: %s, provider: %s.";
	private static final String LOG_RECEIVED_UNKNOWN_PROVIDER_PRIORITY_FORMAT = "System received request for video from unknown provider: ";

	//////////////////
	//private fields
	//////////////////
	@NonNull
	private Delegates<IVideo> listeners = new Delegates<>();
	@NonNull
	private IVideoService[] videoServices = new IVideoService[0];
	@NonNull
	private List<IVideoService> priorities = new LinkedList<>();
	@NonNull
	private final Map<IVideoService, VideoCategories> videoCategoriesByProviders = new HashMap<>();

	// Used to cache all pending Video ad load requests (Categories). The set is used to check if
	// a specific category load was already recorded. Once all categories are requested to load
	// later, the list of all previous requests is not needed anymore and will be cleared.
	private Set<String> categoriesPendingLoad = new LinkedHashSet<>();
	private boolean allCategoriesPendingLoad = false;
	private final Object pendingLoadLock = new Object();
	private @Nullable String playerId = null;
	private boolean playerIdWasSet = false;

	private boolean usePlayerIdForRewards = true;
	private final boolean automaticVideoLoading;
}
