/*
 * Wraps Play Games sign-in status, achievements and the player id for one activity. onCreate
 * initializes the SDK and asks asynchronously whether the user is signed in. Until a positive
 * answer arrives, submitted achievements are queued in pendingAchievements, and that answer
 * flushes the queue. Achievement names from callers resolve to Play Games ids through string
 * resources of the same name, and names without such a resource are skipped. getPlayerID starts a
 * fetch and returns the id stored by a fetch that has already completed.
 */
package com.obvovel.chefscore;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.games.GamesSignInClient;
import com.google.android.gms.games.PlayGames;
import com.google.android.gms.games.PlayGamesSdk;
import com.google.android.gms.tasks.OnSuccessListener;

import java.util.ArrayList;

public class GooglePlay {

    /**
     * Submissions made while not signed in; emptied only by flushPendingAchievements.
     */
    private final ArrayList<Achievement> pendingAchievements;
    private final Activity activity;
    private String playerId = "";
    /**
     * Set only by the authentication check in onCreate; it stays false before that check completes
     * or if it fails, so submits made meanwhile are queued.
     */
    private boolean isSignedIn = false;

    /**
     * Request code used when launching the achievements screen.
     */
    private static final int RC_ACHIEVEMENT_UI = 9003;

    private static final String TAG = "PlayGames";


    public static class Achievement {
        public String achievementID;
        /**
         * -1 marks a plain unlock. The flush sets any other progress as steps, as a submit made
         * while signed in does.
         */
        public int progress;

        private Achievement() {
        }
    }

    public GooglePlay(Activity activity) {
        this.activity = activity;
        this.pendingAchievements = new ArrayList<>();
    }

    public void onCreate(Bundle savedInstanceState) {
        // Initialize the PlayGamesSdk
        PlayGamesSdk.initialize(activity);

        // Check if the user is already signed in
        GamesSignInClient gamesSignInClient = PlayGames.getGamesSignInClient(activity);
        gamesSignInClient.isAuthenticated().addOnCompleteListener(task -> {
            // A failed task counts as not signed in, the same as an unauthenticated result.
            boolean isAuthenticated =
                    (task.isSuccessful() && task.getResult().isAuthenticated());

            isSignedIn = isAuthenticated;
            if (isSignedIn)
            {
                Log.v(TAG, "Authentication successful");
                // Flush the achievements submitted before login
                flushPendingAchievements();

            }
            else {
                Log.v(TAG, "Authentication failed");
            }
        });
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void showAchievements() {
        PlayGames.getAchievementsClient(activity)
                .getAchievementsIntent()
                .addOnSuccessListener(new OnSuccessListener<Intent>() {
                    @Override
                    public void onSuccess(Intent intent) {
                        activity.startActivityForResult(intent, RC_ACHIEVEMENT_UI);
                    }
                });
    }

    public void submitAchievementIncremental(String achievementID, int progress) {
        if (isSignedIn) {
            String effectiveId = mapToAchievementID(achievementID);
            // An unknown name resolves to "" and the call is dropped, not queued.
            if (!effectiveId.isEmpty()) {
                Log.v(TAG, "PlayGames: setSteps " + achievementID + " " + effectiveId + "progress: " + progress);
                PlayGames.getAchievementsClient(activity).setSteps(effectiveId, progress);
            }
        } else {
            Achievement ach = new Achievement();
            ach.achievementID = achievementID;
            ach.progress = progress;
            pendingAchievements.add(ach);
        }
    }

    public void submitAchievement(String achievementID) {
        if (isSignedIn) {
            String effectiveId = mapToAchievementID(achievementID);
            if (!effectiveId.isEmpty()) {
                Log.v(TAG, "PlayGames: unlock " + achievementID + " " + effectiveId);
                PlayGames.getAchievementsClient(activity).unlock(effectiveId);
            }
        } else {
            Achievement ach = new Achievement();
            ach.achievementID = achievementID;
            // Queued as -1, so the flush unlocks instead of setting steps.
            ach.progress = -1;
            pendingAchievements.add(ach);
        }
    }

    public String getPlayerID() {
        PlayGames.getPlayersClient(activity)
                .getCurrentPlayer()
                .addOnCompleteListener(task -> {
                    if (task.isSuccessful() && task.getResult() != null) {
                        playerId = task.getResult().getPlayerId();
                    } else {
                        Log.w(TAG, "Failed to fetch Player ID", task.getException());
                    }
                });
        // The fetch is asynchronous, so this returns playerId as it stands at call time, which is
        // "" until some fetch has completed; a failed fetch leaves the old value.
        return playerId;
    }

    // Resolves the achievement name to the Google Play achievement ID stored in string resources
    private String mapToAchievementID(String achievementID) {
        // getIdentifier returns 0 when no string resource has this name, which yields "".
        int id = activity.getResources().getIdentifier(achievementID, "string", activity.getPackageName());
        if (id != 0) {
            return activity.getString(id);
        }

        return "";
    }

    // Submits the achievements queued while the user was not signed in
    private void flushPendingAchievements() {
        if (pendingAchievements.isEmpty()) {
            return;
        }

        Log.v(TAG, "PlayGames: Flushing " + pendingAchievements.size() + " achievements");
        for (Achievement ach : pendingAchievements) {
            String effectiveId = mapToAchievementID(ach.achievementID);
            if (!effectiveId.isEmpty()) {
                // Any negative progress, not only -1, takes the unlock branch; 0 and above set
                // steps, e.g. progress 5 calls setSteps(id, 5).
                if (ach.progress >= 0) {
                    PlayGames.getAchievementsClient(activity).setSteps(effectiveId, ach.progress);
                    Log.v(TAG, "PlayGames: setSteps " + ach.achievementID + "progress: " + ach.progress);
                } else {
                    PlayGames.getAchievementsClient(activity).unlock(effectiveId);
                    Log.v(TAG, "PlayGames: unlock " + ach.achievementID);
                }
            }
        }
        // Cleared after the loop, so names that failed to resolve are dropped, not kept for a
        // later flush.
        pendingAchievements.clear();
    }
}
