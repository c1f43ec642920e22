// Stand-in for Google Play Games services (not served here): the leaderboard variants that are asked for.
package com.google.android.gms.games.leaderboard;

public interface LeaderboardVariant {
	int TIME_SPAN_ALL_TIME = 2;
	int COLLECTION_PUBLIC = 0;
}
