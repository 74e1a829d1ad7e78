/*
 * Keeps a registry of ad units keyed by AdUnitId and routes load, show, availability and reward
 * queries to them, with subclasses supplying CreateAdUnit to build each unit. SetAdUnitIds
 * reconciles the registry with a wanted list. The other calls look a unit up under the map's lock
 * and then act on it outside that lock. Load and Show also lock on the unit itself, so its state
 * checks and the call that changes that state happen together. ResetIfObsolete runs before every
 * state check in Load, Show and IsAvailable.
 */
package com.obvovel.adsystem.adunits;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

public abstract class AdUnitsService
{
	@NonNull
	protected final Map<AdUnitId, AdUnit> adUnits = new HashMap<>();

	public abstract AdUnit CreateAdUnit(@NonNull final AdUnitId id);

	public void Load(@Nullable final AdUnitId id)
	{
		final AdUnit unit;
		// The map lock covers only the lookup, so no unit method ever runs while the map lock is
		// held.
		synchronized (adUnits)
		{
			unit = adUnits.get(id);
		}
		if (unit != null)
		{
			synchronized (unit)
			{
				unit.ResetIfObsolete();
				// Does nothing while the unit already has an ad ready, a request in flight or an
				// ad on screen, so repeated calls for one id don't stack up Load calls under this
				// lock.
				if (!(unit.IsLoaded() || unit.IsLoading() || unit.IsShowing()))
				{
					unit.Load();
				}
			}
		}
	}

	public boolean Show(@Nullable final AdUnitId id)
	{
		final Map<AdUnitId, AdUnit> adUnitsCopy;
		synchronized (adUnits)
		{
			adUnitsCopy = new HashMap<>(adUnits);
		}
		AdUnit unit = null;
		// A null id means any unit: the first loaded one in HashMap iteration order is taken, and
		// that order is not fixed.
		if (id == null)
		{
			for (final AdUnit unitCandidate : adUnitsCopy.values())
			{
				if (unitCandidate.IsLoaded())
				{
					unit = unitCandidate;
					break;
				}
			}
		}
		else
		{
			unit = adUnitsCopy.get(id);
		}
		if (unit != null)
		{
			synchronized (unit)
			{
				unit.ResetIfObsolete();
				// Short-circuit order matters: Show is called only if the unit is loaded and not
				// already showing, and either failed check returns false without calling it.
				return unit.IsLoaded() && !unit.IsShowing() && unit.Show();
			}
		}
		else
		{
			return false;
		}
	}

	public boolean IsAvailable(@Nullable final AdUnitId id)
	{
		final Map<AdUnitId, AdUnit> adUnitsCopy;
		synchronized (adUnits)
		{
			adUnitsCopy = new HashMap<>(adUnits);
		}
		AdUnit unit = null;
		if (id == null)
		{
			for (final AdUnit unitCandidate : adUnitsCopy.values())
			{
				if (unitCandidate.IsLoaded())
				{
					unit = unitCandidate;
					break;
				}
			}
		}
		else
		{
			unit = adUnitsCopy.get(id);
		}
		if(unit != null)
		{
			unit.ResetIfObsolete();
		}
		// A candidate picked as loaded is checked again after ResetIfObsolete, so the answer
		// reflects the unit's state after the reset.
		return unit != null && unit.IsLoaded();
	}

	public void SetAdUnitIds(@NonNull final List<AdUnitId> ids)
	{
		synchronized (adUnits)
		{
			// First pass drops units whose id is absent from the new list; ids.contains is a
			// linear scan, so the cost grows with both sizes.
			for (final Iterator<Map.Entry<AdUnitId, AdUnit>> itr = adUnits.entrySet().iterator(); itr.hasNext(); )
			{
				if (!ids.contains(itr.next().getKey()))
				{
					itr.remove();
				}
			}
			// Only missing ids get a new unit, so units kept from before keep their state, and a
			// duplicate id in the list creates just one unit.
			for (final AdUnitId id : ids)
			{
				if (!adUnits.containsKey(id))
				{
					adUnits.put(id, CreateAdUnit(id));
				}
			}
		}
	}

	public void OnPlayerIdChanged(@Nullable final String playerId)
	{
		synchronized (adUnits)
		{
			for (final AdUnit unit : adUnits.values())
			{
				// Applied under the map lock to the units registered now; units added later by
				// SetAdUnitIds don't receive it from here.
				unit.SetPlayerId(playerId);
			}
		}
	}

	@Nullable
	public String GetRewardCurrency(@Nullable final AdUnitId id)
	{
		final AdUnit unit;
		synchronized (adUnits)
		{
			unit = adUnits.get(id);
		}
		if (unit != null)
		{
			return unit.GetRewardCurrency();
		}
		return null;
	}

	public float GetRewardAmount(@Nullable final AdUnitId id)
	{
		final AdUnit unit;
		synchronized (adUnits)
		{
			unit = adUnits.get(id);
		}
		if (unit != null)
		{
			return unit.GetRewardAmount();
		}
		// Unknown or null id gives 0.0f, just as GetRewardCurrency gives null.
		return 0.0f;
	}

	public @NonNull Map<AdUnitId, AdUnit> GetAdUnits(){
		synchronized (adUnits)
		{
			return new HashMap<>(adUnits);
		}
	}

	@NonNull
	public ArrayList<AdUnitId> GetAllAdUnitIds()
	{
		final ArrayList<AdUnitId> adUnitsIdsList = new ArrayList<AdUnitId>();

		synchronized (adUnits)
		{
			adUnitsIdsList.addAll(adUnits.keySet());
		}

		return adUnitsIdsList;
	}

	@NonNull
	public JSONArray GetAllAdUnitIdsJson()
	{
		final JSONArray adUnitsIdsJson = new JSONArray();

		synchronized (adUnits)
		{
			// Each id is stored as its toString() form, in HashMap key order.
			for(AdUnitId adUnitId : adUnits.keySet())
			{
				adUnitsIdsJson.put(adUnitId.toString());
			}
		}

		return adUnitsIdsJson;
	}

	public interface AdUnit
	{
		AdUnitId GetId();

		void ResetIfObsolete();

		boolean IsLoaded();

		boolean IsLoading();

		boolean IsShowing();

		void Load();

		boolean Show();

		void SetPlayerId(@Nullable final String playerId);

		float GetRewardAmount();

		@Nullable
		String GetRewardCurrency();
	}

}
