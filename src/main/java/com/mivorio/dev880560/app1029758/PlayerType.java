package com.mivorio.dev880560.app1029758;

/** How the player gets a track. */
enum PlayerType {
    /**
     * STREAM is also what a user without a stored setting gets.
     */
    STREAM
}
