/*
 * Stand-in for SoundFile of the Cassette library (Processing for Android), which no registry
 * serves: a small working replacement with the two members the sketch calls. It reads the named
 * WAV file through the sketch's createInput and plays it with javax.sound.sampled. Where the
 * machine has no audio line, play() writes one line on standard error naming the sound instead,
 * and the game goes on.
 */
package cassette.audiofiles;

import java.io.BufferedInputStream;
import java.io.InputStream;

import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;

import processing.core.PApplet;

/**
 * Each play() re-reads the file through createInput and opens a new Clip, so repeated calls never
 * share loaded audio.
 */
public class SoundFile {
    private final PApplet parent;
    private final String name;

    public SoundFile(PApplet parent, String name) {
        this.parent = parent;
        this.name = name;
    }

    public void play() {
        try (InputStream in = parent.createInput(name)) {
            Clip clip = AudioSystem.getClip();
            clip.open(AudioSystem.getAudioInputStream(new BufferedInputStream(in)));
            clip.start();
        } catch (Exception | LinkageError e) {
            System.err.println("sound: " + name + " (no audio line: " + e + ")");
        }
    }
}
