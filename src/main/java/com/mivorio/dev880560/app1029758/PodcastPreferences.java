package com.mivorio.dev880560.app1029758;

import android.content.Context;

/** The user's player settings. */
final class PodcastPreferences {
    private PodcastPreferences() {
    }

    /** @return the chosen player type, STREAM when none is set */
    static PlayerType getPlayerType(Context context) {
        String name = context.getSharedPreferences("com.mivorio.dev880560.app1029758.PodcastPreferences", Context.MODE_PRIVATE)
            .getString("PLAYER_TYPE", PlayerType.STREAM.name());
        // valueOf throws IllegalArgumentException if the stored name matches no PlayerType
        // constant.
        return PlayerType.valueOf(name);
    }
}
