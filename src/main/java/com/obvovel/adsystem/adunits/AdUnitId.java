/*
 * Holds an ad unit's provider id and its category, compared by value: two instances with the same
 * pair are equal and hash alike, so they act as one key in maps and sets.
 */
package com.obvovel.adsystem.adunits;

import androidx.annotation.NonNull;

import java.util.Objects;

/**
 * An ad unit's id at its provider with the game's category for it; equal by value.
 */
public class AdUnitId {
	@NonNull private final String stringId;
	@NonNull private final String category;

	public AdUnitId(@NonNull String stringId, @NonNull String category) {
		this.stringId = stringId;
		this.category = category;
	}

	@NonNull
	public String GetStringId() {
		return stringId;
	}

	@NonNull
	public String GetCategory() {
		return category;
	}

	@Override
	public boolean equals(Object other) {
		if (this == other) return true;
		if (!(other instanceof AdUnitId)) return false;
		AdUnitId id = (AdUnitId) other;
		return stringId.equals(id.stringId) && category.equals(id.category);
	}

	@Override
	public int hashCode() {
		return Objects.hash(stringId, category);
	}

	@NonNull
	@Override
	public String toString() {
		// Category comes first, so category "reward" with id "u1" prints as "reward:u1".
		return category + ":" + stringId;
	}
}
