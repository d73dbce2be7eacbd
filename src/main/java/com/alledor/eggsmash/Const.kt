/*
 * Shared compile-time constants: Firestore collection and key names, string keys such as GAME_OBJ
 * and IS_HOST, Firebase Analytics event names and two app-update request codes. Each const val is
 * inlined at every use, so its value, not its name, is what reaches Firestore or Analytics.
 */
package com.alledor.eggsmash

object Const {

    const val BASE_URL = "https://fcm.googleapis.com"
    const val CONTENT_TYPE = "application/json"

    //Firestore Collection
    const val COLLECTION_GAMES = "games"
    const val COLLECTION_USERS = "users"
    /**
     * Changing a collection name makes the app read and write a different Firestore collection.
     */
    const val COLLECTION_GAME_ROOM = "game-room"

    //Firestore Keys
    const val GAME_ID = "gameID"
    /**
     * The guest key's stored value is "player", not "guest".
     */
    const val GUEST_ID = "player"

    const val DEBUG_TAG = "EGG_SMASH##"
    const val CLICKS = 40
    const val GAME_OBJ = "game_object"
    const val EGG_ID = "egg_obj"
    const val OLD_GAME_ID = "old_game_id"
    const val IS_HOST = "isHost"
    const val REMATCH_ID = "rematch_id"
    const val USER_ID = "user_id"
    const val LANGUAGE = "language"
    const val ENCODED_BITMAP = "encoded_bitmap"
    const val IS_HOST_WINNER = "is_host_winner"
    const val GAME_ID_WAITING = "game_id_waiting"
    /**
     * PATTERN_NAME holds "pattern_id", so search by that value when tracing it.
     */
    const val PATTERN_NAME = "pattern_id"
    const val FRIEND_ADDED = "friend_added"
    const val IS_MY_PROFILE = "is_my_profile"
    const val IS_GAME_ROOM = "isGameRoom"

    //Firebase analytics events names
    // User
    const val LOG_OUT = "user_logout"

    //Eggs
    const val EGG_CREATED = "egg_created"
    const val PATTERN_ADDED = "pattern_added"
    const val EGG_DELETED = "egg_deleted"
    const val EGG_SAVED = "egg_saved"
    const val EGG_WANT_TO_SAVE = "egg_want_to_save"

    //Game
    const val GAME_STARTED_ROOM = "game_started_from_room"
    /**
     * Each way to begin a game has both a started and a created event: room, friend, rematch and
     * link.
     */
    const val GAME_CREATED_FROM_ROOM = "game_created_from_room"

    const val GAME_STARTED_FRIEND = "game_started_with_friend"
    const val GAME_CREATED_WITH_FRIEND = "game_created_with_friend"

    const val GAME_STARTED_REMATCH = "game_rematch_started"
    const val GAME_CREATED_FROM_REMATCH = "game_rematch_created"

    const val GAME_STARTED_LINK = "game_started_from_link"
    const val GAME_CREATED_FROM_LINK = "game_created_from_link"

    const val GAME_FINISHED = "game_finished"
    const val FROM_HOME = "from_home"
    const val IS_FROM_PICK_EGG = "isFromPickEgg"

    //Yodo
    const val YODO_APP_KEY = "04XMrq9v1a"

    //Update app
    const val APP_UPDATE_CODE_IMMEDIATE = 1000
    /**
     * The two codes differ, so the two update kinds can be told apart.
     */
    const val APP_UPDATE_CODE_FLEXIBLE = 2000

}
