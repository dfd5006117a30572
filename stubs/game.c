/* Stand-in for the native game library (the cocos2d-x engine and the game's Lua), which is not
 * rebuilt here. It is empty: built into libgame.so, it only lets System.loadLibrary("game") load. */
