/*
 * Entry MIDlet: builds the GameScreen and leaves lifecycle handling to BaseMidlet.
 */
package com.ixtatec.jenga;

import unnamed.BaseMidlet;
import unnamed.GameScreen;

public class Jenga extends BaseMidlet {
    public Jenga() {
        super(new GameScreen());
    }

    public void destroyApp(boolean b) {
        super.destroyApp(b);
    }
}
