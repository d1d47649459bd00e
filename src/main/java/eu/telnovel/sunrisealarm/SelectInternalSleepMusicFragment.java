/*
 * Supplies the fixed list of built-in sleep sounds by overriding initTracks from the shared picker
 * base, in the same form as the alarm music list. Each entry gives a string id, a title, a credit
 * line, a file name, a remote address and a number.
 */
package eu.telnovel.sunrisealarm;

import java.util.ArrayList;

public class SelectInternalSleepMusicFragment extends SelectMusicPickerFragment {


    @Override
    protected void initTracks() {

        // Replaces any earlier list on each call; entries keep the order in which they are added,
        // with string ids running from "0" to "8".
        tracks = new ArrayList<Track>();
        tracks.add(new Track("0", "Angelic Pad", "Music: freesound.org", "angelic-pad.mp3",
                "http://media.example/angelic-pad.mp3", 17408879));
        tracks.add(new Track("1", "Rain and rolling thunder", "Music: freesound.org",
                "rain-and-rolling-thunder.mp3",
                "http://media.example/rain-and-rolling-thunder.mp3", 23582426));
        tracks.add(new Track("2", "On the nightbus", "Music: freesound.org", "nightbus.mp3",
                "http://media.example/nightbus.mp3", 28557105));
        tracks.add(new Track("3", "Car driving in Los Angeles", "Music: freesound.org", "car-driving.mp3",
                "http://media.example/car-driving.mp3", 9075899));
        tracks.add(new Track("4", "Airport ambience", "Music: freesound.org", "airport-ambience.mp3",
                "http://media.example/airport-ambience.mp3", 19402127));
        tracks.add(new Track("5", "Tokyo train", "Music: freesound.org", "tokyo-train.mp3",
                "http://media.example/tokyo-train.mp3", 8798920));
        tracks.add(new Track("6", "At the lake", "Music: freesound.org", "lake.mp3",
                "http://media.example/lake.mp3", 28717890));
        tracks.add(new Track("7", "Surf sounds", "Music: freesound.org", "surf-sounds.mp3",
                "http://media.example/surf-sounds.mp3", 19562913));
        tracks.add(new Track("8", "Ultra-soft noise", "Music: freesound.org", "ultra-soft-noise.mp3",
                "http://media.example/ultra-soft-noise.mp3", 24056810));

    }

}
