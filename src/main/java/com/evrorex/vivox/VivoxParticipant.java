package com.evrorex.vivox;

/**
 * Someone in the joined voice channel, and whether they are talking right now.
 */
public class VivoxParticipant {

    private final String name;
    private final boolean speaking;

    public VivoxParticipant(String name, boolean speaking) {
        this.name = name;
        this.speaking = speaking;
    }

    public String getName() {
        return name;
    }

    public boolean isSpeaking() {
        return speaking;
    }
}
