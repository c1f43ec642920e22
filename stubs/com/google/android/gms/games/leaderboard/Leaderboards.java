// Stand-in for Google Play Games services (not served here): keeps each client's all-time scores in memory,
// per leaderboard id, so that a load returns what was submitted.
package com.google.android.gms.games.leaderboard;

import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.GamesStatusCodes;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

public class Leaderboards {
	private final Map<GoogleApiClient, Map<String, Long>> scores = new WeakHashMap<GoogleApiClient, Map<String, Long>>();

	public interface LoadPlayerScoreResult extends Result {
		LeaderboardScore getScore();
	}

	/**
	 * Span and collection are ignored here: one stored score per board is returned, unlike Play
	 * Games, which loads the asked variant.
	 */
	public synchronized PendingResult<LoadPlayerScoreResult> loadCurrentPlayerLeaderboardScore(
			GoogleApiClient client, String leaderboardId, int span, int leaderboardCollection) {
		final Long raw = scoresOf(client).get(leaderboardId);
		return new PendingResult<LoadPlayerScoreResult>(new LoadPlayerScoreResult() {
			public Status getStatus() {
				return new Status(GamesStatusCodes.STATUS_OK);
			}

			public LeaderboardScore getScore() {
				return raw == null ? null : new LeaderboardScore(raw);
			}
		});
	}

	public synchronized void submitScore(GoogleApiClient client, String leaderboardId, long score) {
		Map<String, Long> board = scoresOf(client);
		Long best = board.get(leaderboardId);
		// Only a higher score replaces the kept one, even for boards that Play Games ranks
		// lower-is-better.
		if (best == null || score > best)
			board.put(leaderboardId, score);
		Log.i("Games", "submitScore " + leaderboardId + " " + score);
	}

	private Map<String, Long> scoresOf(GoogleApiClient client) {
		Map<String, Long> board = scores.get(client);
		if (board == null) {
			board = new HashMap<String, Long>();
			scores.put(client, board);
		}
		return board;
	}
}
