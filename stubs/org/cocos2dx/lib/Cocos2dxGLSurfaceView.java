/*
 * Stand-in for the cocos2d-x engine's game view, which is not rebuilt here: a GLSurfaceView that
 * takes focus as the engine's does, without the engine's renderer.
 */
package org.cocos2dx.lib;

import android.content.Context;
import android.opengl.GLSurfaceView;

public class Cocos2dxGLSurfaceView extends GLSurfaceView {

    public Cocos2dxGLSurfaceView(Context context) {
        // The engine's view also requests an OpenGL ES 2 context.
        super(context);
        setFocusableInTouchMode(true);
    }
}
