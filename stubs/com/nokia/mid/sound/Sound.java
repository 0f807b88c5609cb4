/*
 * Stand-in for the Nokia UI API's Sound, the phone's tone player (a device), which no registry
 * serves: it takes the tone data and stays silent.
 */
package com.nokia.mid.sound;

public class Sound {

    public Sound(byte[] data, int type) {
    }

    /**
     * Silent here, whereas Nokia's Sound plays the tone on the phone.
     */
    public void play(int loop) {
    }

    public void stop() {
    }
}
