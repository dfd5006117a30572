/*
 * Stand-in for the cocos2d-x bridge from Java into the game's Lua, which is not in this project.
 * Each call is logged (function and value) under this class's name and returns 0.
 */
package org.cocos2dx.lib;

import android.util.Log;

public class Cocos2dxLuaJavaBridge {

    public static int callLuaGlobalFunctionWithString(String luaFunctionName, String value) {
        Log.d("Cocos2dxLuaJavaBridge", luaFunctionName + " " + value);
        return 0;
    }

    /**
     * No Lua runs here, whereas cocos2d-x's method is native and calls into Lua.
     */
    public static int callLuaFunctionWithString(int luaFunctionId, String value) {
        Log.d("Cocos2dxLuaJavaBridge", luaFunctionId + " " + value);
        return 0;
    }
}
