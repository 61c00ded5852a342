/*
 * Stand-in for the JSR-135 (MMAPI) MIDIControl interface, which no Maven
 * package of the MIDP host serves. Only the member the game calls is declared;
 * the host's players do not hand out this control, so callers fall back.
 */
package javax.microedition.media.control;

import javax.microedition.media.Control;

/**
 * Declares only shortMidiEvent, unlike the MMAPI interface, which also has constants such as
 * NOTE_ON and methods such as setProgram.
 */
public interface MIDIControl extends Control {
    void shortMidiEvent(int type, int data1, int data2);
}
