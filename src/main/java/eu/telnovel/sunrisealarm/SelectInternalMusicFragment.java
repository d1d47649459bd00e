/*
 * Supplies a fixed list of built-in tracks to the music picker by overriding initTracks, which
 * fills the inherited tracks list. Each entry is built from a string id, a display title, a credit
 * line, a file name, a remote address and a number, all written directly in the code.
 */
package eu.telnovel.sunrisealarm;

import java.util.ArrayList;

public class SelectInternalMusicFragment extends SelectMusicPickerFragment {

    @Override
    protected void initTracks() {

        // A new list is created on each call, so calling initTracks again replaces the earlier
        // entries instead of adding duplicates.
        tracks = new ArrayList<Track>();
        // Ids are written as strings for each entry rather than taken from the entry's position,
        // so reordering the add calls changes the list order but not any id.
        tracks.add(new Track("0", "Relaxing meditation", "Music: www.bensound.com", "bensound-relaxing.mp3",
                "http://media.example/bensound-relaxing.mp3", 4033097));
        tracks.add(new Track("1", "Slow Motion", "Music: www.bensound.com", "bensound-slowmotion.mp3",
                "http://media.example/bensound-slowmotion.mp3", 2897920));
        tracks.add(new Track("2", "Energy", "Music: www.bensound.com", "bensound-energy.mp3",
                "http://media.example/bensound-energy.mp3", 2513920));
        tracks.add(new Track("3", "Cute", "Music: www.bensound.com", "bensound-cute.mp3",
                "http://media.example/bensound-cute.mp3", 2718354));
        tracks.add(new Track("4", "Acoustic Breeze", "Music: www.bensound.com", "bensound-acousticbreeze.mp3",
                "http://media.example/bensound-acousticbreeze.mp3", 2200869));
        tracks.add(new Track("5", "A Day To Remember", "Music: www.bensound.com",
                "bensound-adaytoremember.mp3",
                "http://media.example/bensound-adaytoremember.mp3", 3906352));
        tracks.add(new Track("6", "Memories", "Music: www.bensound.com", "bensound-memories.mp3",
                "http://media.example/bensound-memories.mp3", 3224137));
        tracks.add(new Track("7", "Better Days", "Music: www.bensound.com", "bensound-betterdays.mp3",
                "http://media.example/bensound-betterdays.mp3", 2153691));
        tracks.add(new Track("9", "Tomorrow", "Music: www.bensound.com", "bensound-tomorrow.mp3",
                "http://media.example/bensound-tomorrow.mp3", 4127453));
        tracks.add(new Track("10", "November", "Music: www.bensound.com", "bensound-november.mp3",
                "http://media.example/bensound-november.mp3", 2968870));
        tracks.add(new Track("11", "Piano Moment", "Music: www.bensound.com", "bensound-pianomoment.mp3",
                "http://media.example/bensound-pianomoment.mp3", 1542217));
        tracks.add(new Track("12", "New Dawn", "Music: www.bensound.com", "bensound-newdawn.mp3",
                "http://media.example/bensound-newdawn.mp3", 4388785));
        tracks.add(new Track("13", "Straight", "Music: www.bensound.com", "bensound-straight.mp3",
                "http://media.example/bensound-straight.mp3", 3543289));
        tracks.add(new Track("14", "Little Planet", "Music: www.bensound.com", "bensound-littleplanet.mp3",
                "http://media.example/bensound-littleplanet.mp3", 5555201));
        tracks.add(new Track("15", "India", "Music: www.bensound.com", "bensound-india.mp3",
                "http://media.example/bensound-india.mp3", 3554013));
        // The list order is the order of the add calls; the last two entries use a different
        // credit string from the rest.
        tracks.add(new Track("16", "Roadside Village in Colombia", "Music: freesound.org",
                "roadside-village-saravena-colombia.mp3",
                "http://media.example/roadside-village-saravena-colombia.mp3", 10138479));
        tracks.add(new Track("17", "Nightingale", "Music: freesound.org", "nightingale.mp3",
                "http://media.example/nightingale.mp3", 32854015));
    }
}
