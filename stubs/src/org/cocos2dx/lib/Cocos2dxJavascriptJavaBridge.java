// Stand-in for the Cocos2d-x engine's JavaScript bridge: the game's script engine is not here,
// so each script handed to it is printed (and kept for a test to read).
package org.cocos2dx.lib;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Cocos2dxJavascriptJavaBridge {
    public static final List<String> evaluated = Collections.synchronizedList(new ArrayList<String>());

    public static int evalString(String value) {
        System.out.println("evalString " + value);
        evaluated.add(value);
        return 1;
    }
}
